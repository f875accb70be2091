package br.com.prisara.devel.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Text;

import br.com.prisara.util.WIMap;

/**
 * Cabeçalho (HEAD) do layout de uma página. Trabalha sobre o próprio elemento HEAD do layout,
 * cujos filhos espelham o HTML: TITLE, META (HTTP-EQUIV, CONTENT), LINK (REL, TYPE, HREF),
 * SCRIPT (TYPE, SRC) e TEMPLATE (arquivo de modelo da página).
 */
public class Header
{
	private final Element element;

	public Header()
	{
		element = new Element("HEAD");
	}

	/**
	 * @param head o elemento HEAD do layout; pode ser null
	 */
	public Header(Element head)
	{
		element = head;
	}

	public Element getElement()
	{
		return element;
	}

	/**
	 * @return uma cópia (sem pai) do elemento, ou null
	 */
	public Element cloneElement()
	{
		return element == null ? null : (Element) element.clone();
	}

	public void setCSSLink(String href)
	{
		if (element == null || href == null || getCSSFileNames().contains(href))
		{
			return;
		}
		Element link = new Element("LINK");
		link.setAttribute("REL", "stylesheet");
		link.setAttribute("TYPE", "text/css");
		link.setAttribute("HREF", href);
		element.addContent(link);
	}

	public void setJSLink(String src)
	{
		if (element == null || src == null || getJSFileNames().contains(src))
		{
			return;
		}
		Element script = new Element("SCRIPT");
		script.setAttribute("TYPE", "text/javascript");
		script.setAttribute("SRC", src);
		element.addContent(script);
	}

	public void addMeta(String httpEquiv, String content)
	{
		if (element == null)
		{
			return;
		}
		Element meta = new Element("META");
		meta.setAttribute("HTTP-EQUIV", httpEquiv == null ? "" : httpEquiv);
		meta.setAttribute("CONTENT", content == null ? "" : content);
		element.addContent(meta);
	}

	public void setTitle(String title)
	{
		if (element == null)
		{
			return;
		}
		Element t = element.getChild("TITLE");
		if (t == null)
		{
			t = new Element("TITLE");
			element.addContent(0, t);
		}
		t.setText(title == null ? "" : title);
	}

	public String getTitle()
	{
		if (element == null)
		{
			return "";
		}
		String title = element.getChildText("TITLE");
		return title == null ? "" : title;
	}

	/**
	 * @return o HTML do conteúdo do cabeçalho, sem as tags HEAD
	 */
	public String getInnerHTML()
	{
		StringBuffer sb = new StringBuffer();
		if (element == null)
		{
			return "";
		}
		for (Iterator it = element.getChildren().iterator(); it.hasNext();)
		{
			Element child = (Element) it.next();
			if (child.getName().equalsIgnoreCase("TEMPLATE"))
			{
				continue;
			}
			toHTML(child, sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	public List getCSSFileNames()
	{
		return attrValues("LINK", "HREF");
	}

	public List getJSFileNames()
	{
		return attrValues("SCRIPT", "SRC");
	}

	/**
	 * @return o arquivo de modelo próprio da página; "" usa o modelo padrão do projeto
	 */
	public String getTemplate()
	{
		if (element == null)
		{
			return "";
		}
		String template = element.getChildText("TEMPLATE");
		return template == null ? "" : template.trim();
	}

	public void setTemplate(String fileName)
	{
		if (element == null)
		{
			return;
		}
		if (fileName == null || fileName.trim().equals(""))
		{
			element.removeChildren("TEMPLATE");
			return;
		}
		Element t = element.getChild("TEMPLATE");
		if (t == null)
		{
			t = new Element("TEMPLATE");
			element.addContent(t);
		}
		t.setText(fileName.trim());
	}

	/**
	 * Coloca no contexto os campos do formulário de propriedades do cabeçalho: TITLE, TEMPLATE,
	 * CSSLINKS e JSLINKS (um endereço por linha) e o modelo do formulário (templateFileName).
	 */
	public void getProperties(WIMap context)
	{
		context.put("TITLE", getTitle());
		context.put("TEMPLATE", getTemplate());
		context.put("CSSLINKS", join(getCSSFileNames()));
		context.put("JSLINKS", join(getJSFileNames()));
		context.put("templateFileName", "utigen03.html");
	}

	/**
	 * Aplica o formulário de propriedades do cabeçalho. Um campo ausente mantém a propriedade.
	 */
	public void setProperties(WIMap context)
	{
		if (element == null)
		{
			return;
		}
		if (context.containsKey("TITLE"))
		{
			setTitle(context.get("TITLE"));
		}
		if (context.containsKey("TEMPLATE"))
		{
			setTemplate(context.get("TEMPLATE"));
		}
		if (context.containsKey("CSSLINKS"))
		{
			element.removeChildren("LINK");
			List lines = lines(context.get("CSSLINKS"));
			for (int i = 0; i < lines.size(); i++)
			{
				setCSSLink((String) lines.get(i));
			}
		}
		if (context.containsKey("JSLINKS"))
		{
			removeScriptLinks();
			List lines = lines(context.get("JSLINKS"));
			for (int i = 0; i < lines.size(); i++)
			{
				setJSLink((String) lines.get(i));
			}
		}
	}

	private List attrValues(String name, String attr)
	{
		List result = new ArrayList();
		if (element == null)
		{
			return result;
		}
		for (Iterator it = element.getChildren().iterator(); it.hasNext();)
		{
			Element child = (Element) it.next();
			if (child.getName().equalsIgnoreCase(name))
			{
				String value = attribute(child, attr);
				if (!value.equals(""))
				{
					result.add(value);
				}
			}
		}
		return result;
	}

	private void removeScriptLinks()
	{
		List remove = new ArrayList();
		for (Iterator it = element.getChildren().iterator(); it.hasNext();)
		{
			Element child = (Element) it.next();
			if (child.getName().equalsIgnoreCase("SCRIPT") && !attribute(child, "SRC").equals(""))
			{
				remove.add(child);
			}
		}
		for (int i = 0; i < remove.size(); i++)
		{
			((Element) remove.get(i)).detach();
		}
	}

	private static String attribute(Element e, String name)
	{
		for (Iterator it = e.getAttributes().iterator(); it.hasNext();)
		{
			Attribute a = (Attribute) it.next();
			if (a.getName().equalsIgnoreCase(name))
			{
				return a.getValue();
			}
		}
		return "";
	}

	private static String join(List list)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			if (i > 0)
			{
				sb.append('\n');
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	private static List lines(String text)
	{
		List result = new ArrayList();
		String[] parts = text.split("[\r\n]+");
		for (int i = 0; i < parts.length; i++)
		{
			if (!parts[i].trim().equals(""))
			{
				result.add(parts[i].trim());
			}
		}
		return result;
	}

	/** Escreve o elemento como HTML; META, LINK e BASE não têm tag de fechamento. */
	private static void toHTML(Element e, StringBuffer sb)
	{
		String name = e.getName();
		sb.append('<').append(name);
		for (Iterator it = e.getAttributes().iterator(); it.hasNext();)
		{
			Attribute a = (Attribute) it.next();
			sb.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
		}
		sb.append('>');
		String upper = name.toUpperCase();
		if (upper.equals("META") || upper.equals("LINK") || upper.equals("BASE"))
		{
			return;
		}
		boolean raw = upper.equals("SCRIPT") || upper.equals("STYLE");
		for (Iterator it = e.getContent().iterator(); it.hasNext();)
		{
			Object c = it.next();
			if (c instanceof Element)
			{
				toHTML((Element) c, sb);
			}
			else if (c instanceof Text)
			{
				String text = ((Text) c).getText();
				sb.append(raw || c instanceof CDATA ? text : escape(text, false));
			}
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s, boolean attribute)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '&')
			{
				sb.append("&amp;");
			}
			else if (c == '<')
			{
				sb.append("&lt;");
			}
			else if (c == '>')
			{
				sb.append("&gt;");
			}
			else if (c == '"' && attribute)
			{
				sb.append("&quot;");
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

package br.com.prisara.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Funções auxiliares sobre elementos JDOM. Um elemento pai nulo é aceito em todas elas.
 */
public class XMLFunction
{
	/**
	 * @return o primeiro filho direto childName cujo atributo attr vale value, ou null
	 */
	public static Element getChildByAttribute(Element parent, String childName, String attr, String value)
	{
		if (parent == null || childName == null)
		{
			return null;
		}
		for (Iterator it = parent.getChildren(childName).iterator(); it.hasNext();)
		{
			Element child = (Element) it.next();
			if (matches(child, attr, value))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * @return os filhos diretos (de qualquer nome) cujo atributo attr vale value, em ordem
	 */
	public static List getElemsByAttr(Element parent, String attr, String value, boolean flag)
	{
		List result = new ArrayList();
		if (parent == null)
		{
			return result;
		}
		// Only direct children are scanned, unlike getElemsByName, which walks all levels.
		for (Iterator it = parent.getChildren().iterator(); it.hasNext();)
		{
			Element child = (Element) it.next();
			if (matches(child, attr, value))
			{
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * @return todos os descendentes (em qualquer nível) com o nome dado, em ordem de documento
	 */
	public static List getElemsByName(Element root, String name, boolean flag)
	{
		List result = new ArrayList();
		if (root == null || name == null)
		{
			return result;
		}
		// getDescendants does not include root itself, even when root has the name asked for.
		for (Iterator it = root.getDescendants(new ElementFilter(name)); it.hasNext();)
		{
			// Collected into a list, so removeRecursiveChild can detach elements without
			// disturbing the live descendant iterator.
			result.add(it.next());
		}
		return result;
	}

	public static String getElemValue(Element parent, String child)
	{
		if (parent == null || child == null)
		{
			return "";
		}
		Element e = parent.getChild(child);
		// A missing child reads as "", never null; the text is returned untrimmed.
		return e == null ? "" : e.getText();
	}

	public static String getElemValue(Element parent, String child, String grandChild)
	{
		if (parent == null || child == null)
		{
			return "";
		}
		// A missing child gives a null parent, which the two-argument overload turns into "".
		return getElemValue(parent.getChild(child), grandChild);
	}

	public static void setElemValue(Element parent, String child, String value)
	{
		Element e = getOrCreate(parent, child);
		if (e != null)
		{
			e.setText(value == null ? "" : value);
		}
	}

	public static void setElemValue(Element parent, String child, String grandChild, String value)
	{
		// The intermediate child is created when absent, so a grandchild value always gets its
		// full path.
		setElemValue(getOrCreate(parent, child), grandChild, value);
	}

	public static String getCDATAValue(Element parent, String child)
	{
		// getText also returns the content of CDATA sections, so the plain reader serves for both
		// forms.
		return getElemValue(parent, child);
	}

	/**
	 * Cria ou substitui o filho para que contenha só uma seção CDATA com o texto.
	 */
	public static void setCDATAValue(Element parent, String child, String text)
	{
		Element e = getOrCreate(parent, child);
		if (e == null)
		{
			return;
		}
		// Text, CDATA and child elements are all removed, so only the new value remains.
		e.removeContent();
		String value = text == null ? "" : text;
		// Either way getCDATAValue reads the same text back.
		if (value.indexOf("]]>") != -1)
		{
			// "]]>" não pode ficar dentro de uma seção CDATA: vai como texto comum (escapado).
			e.setText(value);
			return;
		}
		e.addContent(new CDATA(value));
	}

	public static String getAttrValue(Element e, String attr)
	{
		if (e == null || attr == null)
		{
			return "";
		}
		String value = e.getAttributeValue(attr);
		return value == null ? "" : value;
	}

	public static void setAttrValue(Element e, String attr, String value)
	{
		if (e == null || attr == null)
		{
			return;
		}
		// A null value is stored as an empty attribute; the attribute is never removed here.
		e.setAttribute(attr, value == null ? "" : value);
	}

	public static String elementToString(Element e)
	{
		if (e == null)
		{
			return "";
		}
		return new XMLOutputter(Format.getRawFormat()).outputString(e);
	}

	/**
	 * Acrescenta child dentro de parent/container, criando container quando não existe.
	 */
	public static void addChild(Element parent, String container, Element child)
	{
		Element c = getOrCreate(parent, container);
		if (c == null || child == null)
		{
			return;
		}
		// JDOM refuses to add content that still has a parent, so it is detached from its old
		// place first.
		if (child.getParent() != null)
		{
			child.detach();
		}
		c.addContent(child);
	}

	/**
	 * Remove todos os descendentes name cujo atributo attr vale value.
	 */
	public static void removeRecursiveChild(Element parent, String name, String attr, String value)
	{
		List list = getElemsByName(parent, name, false);
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			Element e = (Element) it.next();
			if (matches(e, attr, value))
			{
				e.detach();
			}
		}
	}

	private static boolean matches(Element e, String attr, String value)
	{
		if (attr == null)
		{
			return false;
		}
		String v = e.getAttributeValue(attr);
		// A missing attribute never matches, even when value is null.
		return v != null && v.equals(value);
	}

	private static Element getOrCreate(Element parent, String name)
	{
		if (parent == null || name == null)
		{
			return null;
		}
		// Only the first child with this name is used; a new one is appended after the existing
		// content.
		Element e = parent.getChild(name);
		if (e == null)
		{
			e = new Element(name);
			parent.addContent(e);
		}
		return e;
	}
}

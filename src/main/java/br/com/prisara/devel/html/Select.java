/*
 * Builds the HTML text of a select field. Attributes and options are collected in the order they
 * are added and are rendered only when toString is called, with values and option texts escaped
 * through StringAHtml.
 */
package br.com.prisara.devel.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import br.com.prisara.util.StringAHtml;

/**
 * Construtor de um campo HTML &lt;select&gt;.
 */
public class Select
{
	private final String name;
	/**
	 * LinkedHashMap writes attributes in the order they were first set; setting the same name
	 * again replaces its value without moving it.
	 */
	private final Map attributes = new LinkedHashMap();
	private final List options = new ArrayList();

	/**
	 * @param name o nome (atributo name) do select
	 */
	public Select(String name)
	{
		this.name = name == null ? "" : name;
	}

	/**
	 * Define um atributo da tag select.
	 */
	public void setAtrribute(String name, String value)
	{
		if (name != null)
		{
			attributes.put(name, value == null ? "" : value);
		}
	}

	public void addOption(String value, String text, boolean selected)
	{
		// Each option is a three-item array of value, text and a flag that is "selected" or "". A
		// null value or text becomes "".
		options.add(new String[] {value == null ? "" : value, text == null ? "" : text,
			selected ? "selected" : ""});
	}

	/**
	 * @return o HTML do select com as suas opções
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<select name=\"").append(escape(name)).append('"');
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			sb.append(' ').append(e.getKey()).append("=\"").append(escape((String) e.getValue())).append('"');
		}
		sb.append(">\n");
		for (int i = 0; i < options.size(); i++)
		{
			String[] opt = (String[]) options.get(i);
			sb.append("<option value=\"").append(escape(opt[0])).append('"');
			// Only a non-empty flag adds the selected attribute.
			if (!opt[2].equals(""))
			{
				sb.append(" selected");
			}
			sb.append('>').append(escape(opt[1])).append("</option>\n");
		}
		sb.append("</select>");
		return sb.toString();
	}

	private static String escape(String s)
	{
		return StringAHtml.textToHtml(s, false, false);
	}
}

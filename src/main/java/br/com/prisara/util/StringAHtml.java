/*
 * Escapes text for HTML through escape and reverses it with htmlToText, which uses decode for a
 * fixed set of named entities plus numeric ones. The instance only holds a non-null text for
 * textToHtmlFull; the other conversions are static.
 */
package br.com.prisara.util;

/**
 * Conversão de texto para HTML e de HTML para texto.
 */
public class StringAHtml
{
	private final String text;

	public StringAHtml(String s)
	{
		text = s == null ? "" : s;
	}

	/**
	 * Escapa também os caracteres fora do ASCII como &amp;#n;.
	 */
	public String textToHtmlFull()
	{
		return escape(text, true);
	}

	/**
	 * Escapa &amp;, &lt;, &gt;, aspas e apóstrofo. Espaços e quebras de linha ficam como estão.
	 */
	public static String textToHtml(String s, boolean a, boolean b)
	{
		return escape(s, false);
	}

	/**
	 * Decodifica as entidades de textToHtml e textToHtmlFull, mais &amp;nbsp;.
	 */
	public static String htmlToText(String s, boolean a, boolean b)
	{
		if (s == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// An entity is decoded only when its ';' lies at most 10 characters after '&'. An
			// unknown or malformed entity is copied as plain text one character at a time, so
			// "&foo;" stays "&foo;".
			if (end != -1 && end - i <= 10)
			{
				String ent = s.substring(i + 1, end);
				String dec = decode(ent);
				if (dec != null)
				{
					sb.append(dec);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String decode(String ent)
	{
		String low = ent.toLowerCase();
		if (low.equals("amp"))
		{
			return "&";
		}
		if (low.equals("lt"))
		{
			return "<";
		}
		if (low.equals("gt"))
		{
			return ">";
		}
		if (low.equals("quot"))
		{
			return "\"";
		}
		if (low.equals("apos"))
		{
			return "'";
		}
		if (low.equals("nbsp"))
		{
			return " ";
		}
		if (low.startsWith("#") && low.length() > 1)
		{
			try
			{
				int code;
				if (low.charAt(1) == 'x')
				{
					code = Integer.parseInt(low.substring(2), 16);
				}
				else
				{
					code = Integer.parseInt(low.substring(1));
				}
				// Decimal and hex forms both work: "&#39;" and "&#x27;" give "'". An invalid
				// number or code point throws inside the try and leaves the entity as text.
				return new String(Character.toChars(code));
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
		return null;
	}

	private static String escape(String s, boolean full)
	{
		if (s == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					// Full mode writes each char above 127 as its decimal UTF-16 value, so "é"
					// becomes "&#233;".
					if (full && c > 127)
					{
						sb.append("&#").append((int) c).append(';');
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}

/*
 * A mutable text buffer whose query methods delegate to static helpers, and those helpers treat
 * null input as empty or as no match instead of throwing. split cuts on every occurrence of a
 * literal separator. piece and pieceAsList build on split, and change and count build on find.
 * Instance methods such as change and mid return new strings and leave the buffer unchanged; only
 * set and append modify it.
 */
package br.com.prisara.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ferramentas de texto: métodos estáticos e um pequeno buffer de texto.
 * Índices começam em 0 (mid inclui os dois limites); peças começam em 1.
 */
public class StringA
{
	/**
	 * Never null: each constructor and set replace a null source with an empty buffer.
	 */
	private StringBuffer texto;

	public StringA()
	{
		texto = new StringBuffer();
	}

	public StringA(String text)
	{
		texto = new StringBuffer(text == null ? "" : text);
	}

	public StringA(StringA other)
	{
		texto = new StringBuffer(other == null ? "" : other.toString());
	}

	public void set(String text)
	{
		texto = new StringBuffer(text == null ? "" : text);
	}

	public String toString()
	{
		return texto.toString();
	}

	public int length()
	{
		return texto.length();
	}

	public void append(String s)
	{
		if (s != null)
		{
			texto.append(s);
		}
	}

	public int indexOf(String s)
	{
		return indexOf(s, 0);
	}

	public int indexOf(String s, int from)
	{
		if (s == null)
		{
			return -1;
		}
		// This delegates to String.indexOf, so a negative from acts as 0 and a from past the end
		// gives -1.
		return texto.toString().indexOf(s, from);
	}

	public int lastIndexOf(String s)
	{
		if (s == null)
		{
			return -1;
		}
		return texto.toString().lastIndexOf(s);
	}

	public String mid(int from, int to)
	{
		return mid(texto.toString(), from, to);
	}

	public String piece(String sep, int n)
	{
		return piece(texto.toString(), sep, n);
	}

	public List pieceAsList(String sep, int from, int to, boolean flag)
	{
		return pieceAsList(texto.toString(), sep, from, to, flag);
	}

	public String change(String from, String to)
	{
		return change(texto.toString(), from, to);
	}

	public String change(String from, String to, boolean caseSensitive)
	{
		return change(texto.toString(), from, to, caseSensitive);
	}

	public String change(char from, char to)
	{
		return change(texto.toString(), from, to);
	}

	public String clearLineBreak()
	{
		return clearLineBreak(texto.toString());
	}

	public int count(String sub, boolean caseSensitive)
	{
		return count(texto.toString(), sub, caseSensitive);
	}

	/**
	 * Os dois limites são inclusivos: mid("abcdef", 1, 3) dá "bcd". Limites fora do texto são
	 * ajustados e um intervalo invertido dá "".
	 */
	public static String mid(String s, int from, int to)
	{
		if (s == null || s.length() == 0)
		{
			return "";
		}
		if (from < 0)
		{
			from = 0;
		}
		// Out-of-range bounds are clamped: mid("abc", -2, 10) gives "abc", while a from past the
		// end leaves to below from and gives "".
		if (to > s.length() - 1)
		{
			to = s.length() - 1;
		}
		if (to < from)
		{
			return "";
		}
		return s.substring(from, to + 1);
	}

	/**
	 * A n-ésima peça (a partir de 1) do texto separado por sep, ou "" quando não existe.
	 */
	public static String piece(String s, String sep, int n)
	{
		List pieces = split(s, sep);
		// With s "a;b;;c" and sep ";" the pieces are "a", "b", "" and "c", so n = 3 gives "" and n
		// = 5 also gives "".
		if (n < 1 || n > pieces.size())
		{
			return "";
		}
		return (String) pieces.get(n - 1);
	}

	/**
	 * As peças de from até to, unidas por sep; to = 0 vai até a última peça.
	 */
	public static String piece(String s, String sep, int from, int to)
	{
		List pieces = split(s, sep);
		if (from < 1)
		{
			from = 1;
		}
		// A from beyond the last piece makes the loop run zero times and gives "". Pieces are
		// rejoined with the same sep, so piece("a;b;c", ";", 2, 0) gives "b;c".
		if (to == 0 || to > pieces.size())
		{
			to = pieces.size();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = from; i <= to; i++)
		{
			if (i > from)
			{
				sb.append(sep);
			}
			sb.append((String) pieces.get(i - 1));
		}
		return sb.toString();
	}

	/**
	 * As peças de from até to como lista; (0,0) dá todas as peças e to = 0 vai até a última.
	 */
	public static List pieceAsList(String s, String sep, int from, int to, boolean flag)
	{
		List result = new ArrayList();
		// An empty or null text gives an empty list here, whereas split would yield one empty
		// piece.
		if (s == null || s.length() == 0)
		{
			return result;
		}
		List pieces = split(s, sep);
		if (from < 1)
		{
			from = 1;
		}
		if (to == 0 || to > pieces.size())
		{
			to = pieces.size();
		}
		for (int i = from; i <= to; i++)
		{
			result.add(pieces.get(i - 1));
		}
		return result;
	}

	public static String change(String s, String from, String to)
	{
		return change(s, from, to, true);
	}

	public static String change(String s, String from, String to, boolean caseSensitive)
	{
		if (s == null)
		{
			return "";
		}
		if (from == null || from.length() == 0)
		{
			return s;
		}
		if (to == null)
		{
			to = "";
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		// Matches are replaced left to right without overlap, and the search resumes after the
		// matched text, so change("aaa", "aa", "b") gives "ba" and the inserted text is never
		// rescanned.
		int pos = find(s, from, 0, caseSensitive);
		while (pos != -1)
		{
			sb.append(s.substring(start, pos)).append(to);
			start = pos + from.length();
			pos = find(s, from, start, caseSensitive);
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	public static String change(String s, char from, char to)
	{
		if (s == null)
		{
			return "";
		}
		return s.replace(from, to);
	}

	/**
	 * Troca cada caractere de chars por repl (ou o remove, quando repl é "").
	 */
	public static String changeChars(String s, String chars, String repl)
	{
		if (s == null)
		{
			return "";
		}
		if (chars == null || chars.length() == 0)
		{
			return s;
		}
		if (repl == null)
		{
			repl = "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Each listed character is handled on its own: changeChars("a-b_c", "-_", "") gives
			// "abc".
			if (chars.indexOf(c) != -1)
			{
				sb.append(repl);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String clearLineBreak(String s)
	{
		if (s == null)
		{
			return "";
		}
		// Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b" with two spaces.
		return s.replace('\r', ' ').replace('\n', ' ');
	}

	public static int count(String s, char c)
	{
		if (s == null)
		{
			return 0;
		}
		int n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == c)
			{
				n++;
			}
		}
		return n;
	}

	public static int count(String s, String sub, boolean caseSensitive)
	{
		if (s == null || sub == null || sub.length() == 0)
		{
			return 0;
		}
		int n = 0;
		int pos = find(s, sub, 0, caseSensitive);
		while (pos != -1)
		{
			n++;
			// Counting resumes after each match, so overlapping matches are not counted: "aaaa"
			// with "aa" gives 2.
			pos = find(s, sub, pos + sub.length(), caseSensitive);
		}
		return n;
	}

	/**
	 * Troca '\\' por '/' e tira as barras do início.
	 */
	public static String formatSubDir(String path)
	{
		if (path == null)
		{
			return "";
		}
		String result = path.replace('\\', '/');
		// Backslashes are converted before the leading slashes are removed, so "\\dir\\sub"
		// becomes "dir/sub".
		while (result.startsWith("/"))
		{
			result = result.substring(1);
		}
		return result;
	}

	private static List split(String s, String sep)
	{
		List pieces = new ArrayList();
		if (s == null)
		{
			s = "";
		}
		// A null or empty separator leaves the whole text as a single piece.
		if (sep == null || sep.length() == 0)
		{
			pieces.add(s);
			return pieces;
		}
		int start = 0;
		int pos = s.indexOf(sep);
		while (pos != -1)
		{
			pieces.add(s.substring(start, pos));
			start = pos + sep.length();
			pos = s.indexOf(sep, start);
		}
		// The remainder is always added, so a trailing separator yields a trailing empty piece:
		// "a;" splits into "a" and "".
		pieces.add(s.substring(start));
		return pieces;
	}

	private static int find(String s, String sub, int from, boolean caseSensitive)
	{
		if (caseSensitive)
		{
			return s.indexOf(sub, from);
		}
		// Each start position is tested with regionMatches; when sub is longer than s, last is
		// negative and the loop never runs.
		int last = s.length() - sub.length();
		for (int i = Math.max(from, 0); i <= last; i++)
		{
			if (s.regionMatches(true, i, sub, 0, sub.length()))
			{
				return i;
			}
		}
		return -1;
	}
}

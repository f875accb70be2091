/*
 * Orders objects by their toString text, with null placed before any non-null value.
 */
package br.com.prisara.util;

import java.util.Comparator;

/**
 * Comparador de textos, opcionalmente sem diferenciar maiúsculas de minúsculas.
 */
public class StringComparator implements Comparator
{
	private boolean ignoreCase;

	public StringComparator()
	{
		ignoreCase = false;
	}

	public void setIgnoreCase(boolean ignore)
	{
		ignoreCase = ignore;
	}

	public int compare(Object a, Object b)
	{
		if (a == null || b == null)
		{
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String s1 = a.toString();
		String s2 = b.toString();
		if (ignoreCase)
		{
			int res = s1.compareToIgnoreCase(s2);
			// Ties when ignoring case fall back to case-sensitive order, so "A" and "a" never
			// compare equal and "A" sorts first.
			return res != 0 ? res : s1.compareTo(s2);
		}
		return s1.compareTo(s2);
	}
}

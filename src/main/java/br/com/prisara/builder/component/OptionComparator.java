package br.com.prisara.builder.component;

import java.util.Comparator;

/**
 * Orders option tags such as "<option value='x' selected>Text</option>" by their visible text,
 * ignoring case. Equal texts fall back to the whole tag, so the order is total.
 */
public class OptionComparator implements Comparator {

	public OptionComparator() {
	}

	public int compare(Object a, Object b) {
		// Null compares as an empty tag.
		String sa = (a == null) ? "" : a.toString();
		String sb = (b == null) ? "" : b.toString();
		int ret = text(sa).compareToIgnoreCase(text(sb));
		if (ret == 0) {
			// The tie-break is case-sensitive on the whole tag, so 0 is returned only for equal
			// strings. Distinct options with the same text therefore stay apart in sorted sets.
			ret = sa.compareTo(sb);
		}
		return ret;
	}

	/**
	 * The text after the first '>' and before any "</option>".
	 */
	private static String text(String option) {
		// Without '>', indexOf gives -1 and the whole string is used.
		String txt = option.substring(option.indexOf('>') + 1);
		// Searched in lower case, so "</OPTION>" ends the text too.
		int end = txt.toLowerCase().indexOf("</option>");
		if (end != -1) {
			txt = txt.substring(0, end);
		}
		return txt;
	}
}

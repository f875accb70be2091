package br.com.prisara.builder.component;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.xml.Inputter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Registry of the builder plug-ins, read from every plugin.xml on the builder class path (see
 * Plugin for the descriptor format). The jar of a plug-in is Directory.bldPlugins(root ID).
 */
public class Plugins {

	/**
	 * The components offered in the pre-page ("PRE") or post-page ("POS") menus: every component
	 * whose WHERE list names that place, ignoring case. Never null.
	 */
	public static List getPlugins(String prjId, String where) {
		List ret = new ArrayList();
		List docs = getDocuments();
		for (int i = 0; i < docs.size(); i++) {
			Iterator it = ((Document) docs.get(i)).getRootElement().getChildren("COMPONENT").iterator();
			while (it.hasNext()) {
				Element comp = (Element) it.next();
				// WHERE is upper-cased, stripped of blanks and wrapped in commas, so "PRE" never
				// matches "PREX". For example, " pre , pos" gives ",PRE,POS,".
				String places = "," + comp.getAttributeValue("WHERE", "").toUpperCase().replaceAll("\\s", "") + ",";
				if (places.indexOf("," + where.toUpperCase() + ",") != -1) {
					ret.add(new Plugin(comp));
				}
			}
		}
		return ret;
	}

	/**
	 * The descriptor whose root NAMESPACE equals namespace, or null.
	 */
	public static Document getJarByNamespace(String namespace) {
		List docs = getDocuments();
		for (int i = 0; i < docs.size(); i++) {
			Document doc = (Document) docs.get(i);
			// The first descriptor in getPluginDefs order wins. A missing NAMESPACE counts as "".
			if (doc.getRootElement().getAttributeValue("NAMESPACE", "").equals(namespace)) {
				return doc;
			}
		}
		return null;
	}

	/**
	 * The parsed descriptors; unreadable ones are skipped.
	 */
	private static List getDocuments() {
		List ret = new ArrayList();
		String[] defs = BldFunction.getPluginDefs();
		for (int i = 0; i < defs.length; i++) {
			// Every call parses every descriptor again. Nothing is cached.
			Document doc = new Inputter().input(defs[i]);
			if (doc != null) {
				ret.add(doc);
			}
		}
		return ret;
	}
}

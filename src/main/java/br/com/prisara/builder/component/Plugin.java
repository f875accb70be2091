package br.com.prisara.builder.component;

import org.jdom.Element;

/**
 * One component of a builder plug-in. It wraps a COMPONENT element of the plug-in descriptor
 * (plugin.xml), whose root PLUGIN carries the NAMESPACE:
 * <pre>
 * &lt;PLUGIN ID="jar file name" NAMESPACE="ns"&gt;
 *   &lt;COMPONENT ID="id" TYPE="CONNECTOR" WHERE="PRE,POS" TITLE="menu label"/&gt;
 * &lt;/PLUGIN&gt;
 * </pre>
 */
public class Plugin {

	private Element element;

	Plugin(Element element) {
		this.element = element;
	}

	public String getNamespace() {
		Element root = element.getParentElement();
		return (root == null) ? "" : attr(root, "NAMESPACE");
	}

	public String getId() {
		return attr(element, "ID");
	}

	/**
	 * The component type without its final "S", e.g. "CONNECTOR".
	 */
	public String getType() {
		return attr(element, "TYPE");
	}

	public String getTitle() {
		return attr(element, "TITLE");
	}

	private static String attr(Element ele, String name) {
		String value = ele.getAttributeValue(name);
		return (value == null) ? "" : value;
	}
}

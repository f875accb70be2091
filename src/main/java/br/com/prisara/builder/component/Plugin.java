package br.com.prisara.builder.component;

import br.com.prisara.xml.XMLFunction;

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
		// The namespace sits on the PLUGIN root, so every component of one descriptor shares it.
		Element root = element.getParentElement();
		return XMLFunction.getAttrValue(root, "NAMESPACE");
	}

	public String getId() {
		return XMLFunction.getAttrValue(element, "ID");
	}

	/**
	 * The component type without its final "S", e.g. "CONNECTOR".
	 */
	public String getType() {
		return XMLFunction.getAttrValue(element, "TYPE");
	}

	public String getTitle() {
		return XMLFunction.getAttrValue(element, "TITLE");
	}
}

/*
 * Keeps a project's wizard settings as one WIZARD XML element whose DATATYPE children link a
 * component name to a comma-separated list of types. Each instance takes the element from a static
 * cache keyed by project id, or else reads wiz/wizard.xml under the project definitions.
 * setComponent edits the element and writes it back, and a successful write puts the element in
 * the cache. getType and getComponent look up that element in opposite directions.
 */
package br.com.prisara.builder.component;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class WizComponent {

	/**
	 * Shared by all instances and filled only by a successful write, so a project read from file
	 * stays uncached until it is written.
	 */
	protected static WIMap components = new WIMap();
	
	protected Element element;
	
	private ProjectBuilder prj;
	
	public WizComponent(AbstractProject project) {
		this.prj = (ProjectBuilder) project;
		
		element = new Element("WIZARD");
		read();
	}
	
	private WizComponent(Element element, AbstractProject project) {
		// The public constructor reads from cache or file first; a non-null element then replaces
		// that result, which is how cloneMe hands over its cloned copy.
		this(project);
		if (element != null)
			this.element = element;
	}
	
	public WizComponent cloneMe() {
		return new WizComponent((Element) this.element.clone(), this.prj);
	}
	
	/**
	 * Define a Componente para um determinado tipo de dado
	 * @param component
	 * @param type
	 */
	public void setComponent(String component, String type) {
		Element comp = XMLFunction.getChildByAttribute(this.element, "DATATYPE", "COMPONENT", component);
		
		// A missing entry is created only for a non-empty type, since an empty type means removing
		// the entry.
		if (comp == null && !type.equals("")) {
			comp = new Element("DATATYPE");
			comp.setAttribute("COMPONENT", component);
			element.addContent(comp);
		}
		
		if (type.equals(""))
			element.removeContent(comp);
		else
			XMLFunction.setAttrValue(comp, "TYPE", type);
		
		write();
	}
	
	/**
	 * Retorna o tipo de dado definido para o componente
	 *
	 */
	public String getType(String component) {
		String ret = "";
		Element comp = XMLFunction.getChildByAttribute(element, "DATATYPE", "COMPONENT", component);
		if (comp != null)
			ret = comp.getAttributeValue("TYPE");
		return ret;
	}	

	/**
	 * Verifica qual é o componente padrão para o tipo passado
	 */
	public String getComponent(String type) {
		String ret = "";
		List list = element.getChildren("DATATYPE");
		Iterator i = list.iterator();
		// Commas on both sides match whole list items: "int" matches TYPE "long,int" via
		// ",long,int,", but not "integer".
		type = "," + type + ",";
		while(i.hasNext()) {
			Element ele = null;
			try {
				ele = (Element) i.next();
			} catch (ClassCastException err) {}
			if (ele == null)
				continue;
			
			String value = ele.getAttributeValue("TYPE");
			// A DATATYPE without TYPE ends the search with "", even if later entries would match.
			if (value == null)
				return ret;
			
			value = "," + value + ",";
			if (value.indexOf(type) == -1)
				continue;
			
			ret = ele.getAttributeValue("COMPONENT");
			if (ret == null)
				ret = "";
			break;
		}
		return ret;
	}
	
	/**
	 * Grava os componentes definidos no projeto
	 *
	 */
	public boolean write() {
		// Evita gravar arquivo vazio
		if (element.getChildren().size() == 0)
			return false;
		
		String fullpath = Directory.prjDef(this.prj, "wiz" + "/" + "wizard.xml");
		
		new File(Directory.prjDef(this.prj, "wiz")).mkdirs();
		Outputter outputter = new Outputter();
		
		// An element read from file keeps its document; a new element gets wrapped in one.
		Document doc = element.getDocument();
		if (doc == null) {
			doc = new Document(element);
		}
		boolean ok = outputter.output(doc, new File(fullpath));
		
		if (ok) {
			components.putObj(this.prj.getId(), element);
		}
		return ok;
	}
	
	/**
	 * Lê os componentes definidos no projeto
	 *
	 */
	private void read() {
		if (components.containsKey(this.prj.getId())) {
			element = (Element) components.getObj(this.prj.getId());
		} else {
			readFile();
		}
	}
	
	/**
	 * Skips the cache; when the file can't be read, the element stays as it was.
	 */
	public void readFile() {
		Inputter inputter = new Inputter();
		Document doc = inputter.input(new File(Directory.prjDef(this.prj, "wiz" + "/" + "wizard.xml")));
		if (doc == null)
			return;

		element = doc.getRootElement();
	}
}

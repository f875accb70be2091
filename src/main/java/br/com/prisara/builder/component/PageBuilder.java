package br.com.prisara.builder.component;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.Page;
import br.com.prisara.devel.Directory;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The builder-side page definition, saved as definitions/pages/&lt;id&gt;.xml. Its layout is
 * layouts/&lt;id&gt;.xml and its hand-made HTML, when there is one, layouts/&lt;id&gt;.html.
 */
public class PageBuilder extends Page {

	/**
	 * HTML given by setContent, saved by write() as the .html twin; null when not set.
	 */
	private String content;

	public PageBuilder(String id) {
		super(id);
	}

	/**
	 * Wraps a definition read from disk (loader and cloneMe).
	 */
	PageBuilder(Element root) {
		super(root);
	}

	public void setProject(ProjectBuilder project) {
		super.setProject(project);
	}

	/**
	 * The page source with its pipes: the HTML given by setContent, else the .html twin, else the
	 * layout rendered for WSP and merged into the page template; "" when there is none.
	 */
	public String getContent() {
		// Text given by setContent wins, even when it is "".
		if (content != null) {
			return content;
		}
		AbstractProject prj = getProject();
		if (prj == null) {
			return "";
		}
		// A hand-made .html twin takes precedence over the layout.
		File html = new File(Directory.prjLayout(prj, getId() + ".html"));
		if (html.isFile()) {
			return new FileIO(html.getPath(), 'r').readText();
		}
		Element root = readLayout();
		if (root == null) {
			return "";
		}
		WIMap map = new WIMap();
		// Set before rendering, so the layout renders for WSP.
		map.put("wi.iswsp", "true");
		Layout lay = new Layout(root, this, map);
		lay.makeHTML(map, true);
		// Outside the builder only the rendered body is returned, without the template merge.
		if (!(prj instanceof ProjectBuilder)) {
			return map.get("body.content");
		}
		StringWriter sw = new StringWriter();
		BldFunction.producer(lay, (ProjectBuilder) prj, map, sw);
		return sw.toString();
	}

	/**
	 * The page's HTML, saved by write() as the .html twin.
	 */
	public void setContent(String content) {
		// Null becomes "", so after any call write() saves a twin and getLayout returns null.
		this.content = (content == null) ? "" : content;
	}

	/**
	 * DEFINITION/GRIDTEMPLATE: "gridId" or "x,gridId" when the page is a grid template, else "".
	 */
	public String getAsGridTemplate() {
		return XMLFunction.getElemValue(getElement(), "DEFINITION", "GRIDTEMPLATE");
	}

	/**
	 * DEFINITION/USEPERSISTONWIZARD: the layout wizard generates a Persist connector instead of SQL
	 * updates.
	 */
	public boolean isUsePersistOnWizard() {
		String flag = XMLFunction.getElemValue(getElement(), "DEFINITION", "USEPERSISTONWIZARD");
		return flag.equalsIgnoreCase("ON") || flag.equalsIgnoreCase("true");
	}

	public boolean hasLayout() {
		return getProject() != null && new File(Directory.prjLayout(getProject(), getId() + ".xml")).isFile();
	}

	/**
	 * A new Layout over the layout file. Without one, null for a page with its own HTML, otherwise
	 * a new Layout that generates the layout.
	 */
	public Layout getLayout(WIMap ctx) {
		Element root = readLayout();
		if (root != null) {
			return new Layout(root, this, ctx);
		}
		// A page with its own HTML gets no generated layout.
		if (content != null || (getProject() != null
				&& new File(Directory.prjLayout(getProject(), getId() + ".html")).isFile())) {
			return null;
		}
		return new Layout(null, this, ctx);
	}

	/**
	 * Ids of the combos named by |combo.&lt;id&gt;| pipes of the page HTML.
	 */
	public List getHtmlCombos() {
		return getPipeIds("|combo.");
	}

	/**
	 * Ids of the grids named by |grid.&lt;id&gt;[.x]| pipes of the page HTML.
	 */
	public List getHtmlGrids() {
		return getPipeIds("|grid.");
	}

	/**
	 * Saves the definition, with its pre- and post-page actions, and the .html twin when
	 * setContent was used. Does nothing for a page without a project.
	 */
	public void write() {
		AbstractProject prj = getProject();
		if (prj == null) {
			return;
		}
		ProjectElementsBuilder.save(getElement(), Directory.prjPage(prj, getId() + ".xml"), prj);
		if (content != null) {
			new FileIO(Directory.prjLayout(prj, getId() + ".html"), 'w').writeText(content);
		}
	}

	/**
	 * The distinct ids after prefix (matched ignoring case) up to the next '|', '?' or, for grids,
	 * '.'.
	 */
	private List getPipeIds(String prefix) {
		List ids = new ArrayList();
		String text = getContent();
		// The lower-case copy is used only to find the prefix. The id is cut from the original
		// text, keeping its case.
		String low = text.toLowerCase();
		int pos = low.indexOf(prefix);
		while (pos != -1) {
			// The id runs to the next pipe, or to the end of the text. For example,
			// "|grid.g1.x?a=1|" gives "g1.x?a=1", then "g1.x", then "g1".
			int end = text.indexOf('|', pos + 1);
			if (end == -1) {
				end = text.length();
			}
			String id = StringA.piece(text.substring(pos + prefix.length(), end), "?", 1);
			if (prefix.equals("|grid.")) {
				id = StringA.piece(id, ".", 1);
			}
			if (!id.equals("") && !ids.contains(id)) {
				ids.add(id);
			}
			// Resumes after the closing pipe, so that pipe is not read as the start of a new pipe.
			pos = low.indexOf(prefix, end + 1);
		}
		return ids;
	}

	/**
	 * The root of the layout file, read under Layout.sync; null when there is none.
	 */
	private Element readLayout() {
		if (getProject() == null) {
			return null;
		}
		Document doc;
		// The file is read under the same lock as other code that holds Layout.sync.
		synchronized (Layout.sync) {
			doc = new Inputter().input(new File(Directory.prjLayout(getProject(), getId() + ".xml")));
		}
		return (doc == null) ? null : doc.getRootElement();
	}
}

package br.com.prisara.builder.component;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.Databases;
import br.com.prisara.component.ProjectElementsMap;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.WIVersion;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * The builder's editable model of one project: the live root of definitions/project.xml (or of
 * the copy under WI-CVS/&lt;cvsUser&gt;). Besides what AbstractProject keeps, the root holds
 * JAVAPACKAGE, LOGSDIR, PREPOSPAGE, TIMEZONE, TEMPLATE, REQUESTSCOPE, MAKECOMPATIBLE, VERSION,
 * HOSTS/HOST and DBLOG/{DATABASE,TABLE,COLUMNS/COLUMN@ID}. The element maps are loaded from
 * their definition folders the first time they are asked for.
 */
public class ProjectBuilder extends AbstractProject {

	/**
	 * Element maps by definition folder; also the lock of the lazy members.
	 */
	private final Map maps = new HashMap();
	private DatabasesBuilder databases;
	private HostsBuilder hosts;

	/**
	 * A new project, not yet on disk.
	 */
	public ProjectBuilder(String id) {
		super(id, null);
	}

	/**
	 * Wraps the root of an existing project.xml; id is the project folder name.
	 */
	public ProjectBuilder(String id, Element root) {
		super(id, root);
	}

	/**
	 * Saves project.xml, stamped with the builder version, creating the folders it needs, and
	 * writes the web-app files (web.xml, taglibs, ...) that are missing.
	 */
	public void write() {
		// Stamped before saving, so the file records the builder that wrote it.
		setText("VERSION", WIVersion.VERSION);
		ProjectElementsBuilder.save(getElement(), Directory.prjDef(this, "project.xml"), this);
		// Runs after project.xml is saved.
		BldFunction.makeWebAppFiles(this);
	}

	/**
	 * Dotted version of the builder that last saved the project, "" when unknown.
	 */
	public String getVersion() {
		return getText("VERSION");
	}

	public String getJavaPackage() {
		return getText("JAVAPACKAGE");
	}

	public void setJavaPackage(String javaPackage) {
		setText("JAVAPACKAGE", javaPackage);
	}

	/**
	 * The custom logs folder, "" for the default WEB-INF/logs.
	 */
	public String getlogsdir() {
		return getText("LOGSDIR");
	}

	public void setLogsdir(String logsdir) {
		setText("LOGSDIR", logsdir);
	}

	/**
	 * The id (without ".wsp") of the page that holds the pre and post logic of every page.
	 */
	public String getPrePosPage() {
		return getText("PREPOSPAGE");
	}

	public void setPrePosPage(String prePosPage) {
		setText("PREPOSPAGE", prePosPage);
	}

	public String getTimezone() {
		return getText("TIMEZONE");
	}

	public void setTimezone(String timezone) {
		setText("TIMEZONE", timezone);
	}

	/**
	 * The default page template file name, "" for none.
	 */
	public String getTemplate() {
		return getText("TEMPLATE");
	}

	public void setTemplate(String template) {
		setText("TEMPLATE", template);
	}

	public boolean isRequestScope() {
		// Only the exact text "ON" is true. "on", "" and any other value are false.
		return getText("REQUESTSCOPE").equals("ON");
	}

	public void setRequestScope(boolean requestScope) {
		// Always written as ON or OFF.
		setText("REQUESTSCOPE", requestScope ? "ON" : "OFF");
	}

	/**
	 * When true the generated JSP leaves out the c and fmt tag libraries.
	 */
	public boolean isMakeCompatible() {
		return getText("MAKECOMPATIBLE").equals("ON");
	}

	public void setMakeCompatible(boolean makeCompatible) {
		setText("MAKECOMPATIBLE", makeCompatible ? "ON" : "OFF");
	}

	/**
	 * The files of the templates folder, then those of the ancestors that this project does not
	 * have, marked with &#187;. Hidden files (.cvsignore) are left out.
	 */
	public String[] getTemplates() {
		List names = new ArrayList();
		Set seen = new HashSet();
		List lineage = getLineage();
		// Index 0 is this project, whose files are listed unmarked. The seen set lets the nearest
		// project win a name, so callers must strip the &#187; marker before using it.
		for (int i = 0; i < lineage.size(); i++) {
			AbstractProject prj = (AbstractProject) lineage.get(i);
			String[] files = Function.listDir(Directory.prjDef(prj, "templates"), "*", false);
			for (int j = 0; j < files.length; j++) {
				// Names starting with '.' are hidden files and are left out.
				if (!files[j].startsWith(".") && seen.add(files[j])) {
					names.add((i == 0 ? "" : "&#187;") + files[j]);
				}
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The text of the project template, "" when none is set or it is missing.
	 */
	public String getTemplateContent() {
		return getTemplateContent(getTemplate());
	}

	/**
	 * The text of templates/&lt;name&gt;, from this project or else its nearest ancestor; "" when
	 * not found.
	 */
	public String getTemplateContent(String name) {
		if (name == null || name.trim().equals("")) {
			return "";
		}
		List lineage = getLineage();
		for (int i = 0; i < lineage.size(); i++) {
			String fl = Directory.prjDef((AbstractProject) lineage.get(i), "templates/" + name);
			// An empty path from prjDef is skipped, as is a name that is not a file.
			if (!fl.equals("") && new File(fl).isFile()) {
				return new FileIO(fl, 'r').readText();
			}
		}
		return "";
	}

	public String getDBLogDatabase() {
		return XMLFunction.getElemValue(getElement(), "DBLOG", "DATABASE");
	}

	public void setDBLogDatabase(String database) {
		XMLFunction.setElemValue(getElement(), "DBLOG", "DATABASE", database);
	}

	public String getDBLogTable() {
		return XMLFunction.getElemValue(getElement(), "DBLOG", "TABLE");
	}

	public void setDBLogTable(String table) {
		XMLFunction.setElemValue(getElement(), "DBLOG", "TABLE", table);
	}

	/**
	 * The log columns, in insertion order.
	 */
	public Collection getDBLogColumnsId() {
		return new ArrayList(getDBLogColumnsMap().keySet());
	}

	/**
	 * The value expression of a log column, e.g. |wi.sql.query|; "" when absent.
	 */
	public String getDBLogColumn(String col) {
		Element ele = XMLFunction.getChildByAttribute(getDBLogColumns(false), "COLUMN", "ID", col);
		return (ele == null) ? "" : ele.getText();
	}

	/**
	 * Column to value, in insertion order.
	 */
	public Map getDBLogColumnsMap() {
		Map map = new LinkedHashMap();
		Element cols = getDBLogColumns(false);
		if (cols != null) {
			Iterator it = cols.getChildren("COLUMN").iterator();
			while (it.hasNext()) {
				Element ele = (Element) it.next();
				map.put(XMLFunction.getAttrValue(ele, "ID"), ele.getText());
			}
		}
		return map;
	}

	/**
	 * Adds the column at the end, or replaces its value in place.
	 */
	public void addDBLogColumn(String col, String value) {
		Element cols = getDBLogColumns(true);
		Element ele = XMLFunction.getChildByAttribute(cols, "COLUMN", "ID", col);
		if (ele == null) {
			// New columns go last, which gives the insertion order of getDBLogColumnsMap.
			ele = new Element("COLUMN").setAttribute("ID", col);
			cols.addContent(ele);
		}
		// Null is stored as empty text.
		ele.setText(value == null ? "" : value);
	}

	public void removeDBLogColumn(String col) {
		Element cols = getDBLogColumns(false);
		Element ele = XMLFunction.getChildByAttribute(cols, "COLUMN", "ID", col);
		// Only the first COLUMN with the id is removed. addDBLogColumn never creates a second one.
		if (ele != null) {
			cols.removeContent(ele);
		}
	}

	/**
	 * Clears the log database, table and columns.
	 */
	public void removeDBLog() {
		// Removes every DBLOG child, so the database, table and columns all go at once.
		getElement().removeChildren("DBLOG");
	}

	public ProjectElementsMap getPages() {
		return elements("pages");
	}

	public ProjectElementsMap getCombos() {
		return elements("combos");
	}

	public ProjectElementsMap getGrids() {
		return elements("grids");
	}

	public ProjectElementsMap getEvents() {
		return elements("events");
	}

	public ProjectElementsMap getDownloads() {
		return elements("downloads");
	}

	public ProjectElementsMap getUploads() {
		return elements("uploads");
	}

	public ProjectElementsMap getWebServices() {
		return elements("webservices");
	}

	/**
	 * The project's own grid ids of type "SQL", "HTML" or "XMLOUT", as a new list.
	 */
	public List getGrids(String type) {
		// The cast holds because elements() always builds a ProjectElementsBuilder.
		return new ArrayList(((ProjectElementsBuilder) getGrids()).keySet(type, false));
	}

	/**
	 * The project's own event ids of type "SELECT" or "UPDATE", as a new list.
	 */
	public List getEvents(String type) {
		return new ArrayList(((ProjectElementsBuilder) getEvents()).keySet(type, false));
	}

	/**
	 * The project's own download ids of type "LOCAL", "FTP" or "DATABASE", as a new list.
	 */
	public List getDownloads(String type) {
		return new ArrayList(((ProjectElementsBuilder) getDownloads()).keySet(type, false));
	}

	/**
	 * The project's own upload ids of type "LOCAL", "FTP" or "DATABASE", as a new list.
	 */
	public List getUploads(String type) {
		return new ArrayList(((ProjectElementsBuilder) getUploads()).keySet(type, false));
	}

	/**
	 * Reads the page definition again (its layout is read on each use) and replaces the cached
	 * page.
	 */
	public void reloadPage(String pageId) {
		((ProjectElementsBuilder) getPages()).load(pageId + ".xml");
	}

	public Databases getDatabases() {
		// Created under the maps lock, so concurrent callers share one instance.
		synchronized (maps) {
			if (databases == null) {
				databases = new DatabasesBuilder(this);
			}
			return databases;
		}
	}

	public HostsBuilder getHosts() {
		synchronized (maps) {
			if (hosts == null) {
				hosts = new HostsBuilder(this);
			}
			return hosts;
		}
	}

	/**
	 * This project followed by its ancestors, each project once.
	 */
	List getLineage() {
		List list = new ArrayList();
		Set ids = new HashSet();
		AbstractProject prj = this;
		// The walk stops at the first id seen twice, so a parent cycle ends. For example, A→B→A
		// gives [A, B].
		while (prj != null && ids.add(prj.getId())) {
			list.add(prj);
			prj = prj.getParent();
		}
		return list;
	}

	/**
	 * The element map of a definition folder ("pages", "combos", "grids", "events", "downloads",
	 * "uploads", "webservices"), created and loaded on first use.
	 */
	ProjectElementsBuilder elements(String kind) {
		// One map per kind, shared by all callers. The lock keeps two threads from building two
		// maps.
		synchronized (maps) {
			ProjectElementsBuilder map = (ProjectElementsBuilder) maps.get(kind);
			if (map == null) {
				map = new ProjectElementsBuilder(this, kind);
				maps.put(kind, map);
			}
			return map;
		}
	}

	/**
	 * DBLOG/COLUMNS, created when asked to; otherwise null when absent.
	 */
	private Element getDBLogColumns(boolean create) {
		Element log = getElement().getChild("DBLOG");
		// With create, a missing DBLOG and COLUMNS are built. Without it, null is returned when
		// either is absent.
		if (log == null && create) {
			log = new Element("DBLOG");
			getElement().addContent(log);
		}
		Element cols = (log == null) ? null : log.getChild("COLUMNS");
		if (cols == null && create) {
			cols = new Element("COLUMNS");
			// log is not null here, because create just built it when it was missing.
			log.addContent(cols);
		}
		return cols;
	}

	private String getText(String name) {
		return XMLFunction.getElemValue(getElement(), name);
	}

	private void setText(String name, String value) {
		XMLFunction.setElemValue(getElement(), name, value);
	}
}

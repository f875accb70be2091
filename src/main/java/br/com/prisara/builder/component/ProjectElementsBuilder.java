package br.com.prisara.builder.component;

import br.com.prisara.component.AbstractDownload;
import br.com.prisara.component.AbstractEvent;
import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.AbstractUpload;
import br.com.prisara.component.Combo;
import br.com.prisara.component.DownloadDatabase;
import br.com.prisara.component.DownloadFtp;
import br.com.prisara.component.DownloadLocal;
import br.com.prisara.component.EventSelect;
import br.com.prisara.component.EventUpdate;
import br.com.prisara.component.GridHtml;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.GridXmlOut;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.ProjectElementsMap;
import br.com.prisara.component.UploadDatabase;
import br.com.prisara.component.UploadFtp;
import br.com.prisara.component.UploadLocal;
import br.com.prisara.component.WebService;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.Function;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The editable elements of one kind of one project, loaded from the kind's definition folder:
 * grids/&lt;sql|xmlout|html/subtype&gt;/, events/&lt;select|update&gt;/,
 * downloads|uploads/&lt;local|ftp|database&gt;/, combos/, webservices/ and pages/ (where the id is
 * the path, e.g. "adm/cad"). The class of a typed element comes from the root TYPE attribute.
 * Lookups with the inherited flag also search the parent projects.
 */
public class ProjectElementsBuilder extends ProjectElementsMap {

	private ProjectBuilder project;
	private String kind;

	/**
	 * id -> path of the element's file relative to the kind folder.
	 */
	private Map files = new HashMap();

	ProjectElementsBuilder(ProjectBuilder project, String kind) {
		super(project);
		this.project = project;
		this.kind = kind;
		// Each name is a path relative to the kind folder, ending in ".xml", which is the form
		// load expects.
		String[] names = Function.listDir(Directory.prjDef(project, kind), "*.xml", false, true);
		for (int i = 0; i < names.length; i++) {
			load(names[i]);
		}
	}

	/**
	 * The own ids whose type path ("SQL", "HTML/Calendar", "LOCAL"...) starts with typePath, ""
	 * meaning all, plus, when inherited, those of the parents that are not already present. A new
	 * set.
	 */
	public Set keySet(String typePath, boolean inherited) {
		Set ret = new LinkedHashSet();
		String tp = typePath.toUpperCase();
		// The set keeps insertion order and ignores an id already added by an earlier project of
		// the lineage, so an own element hides a parent's element with the same id.
		List lineage = inherited ? project.getLineage() : Collections.singletonList(project);
		for (int i = 0; i < lineage.size(); i++) {
			ProjectElementsBuilder map = elementsOf(lineage.get(i));
			// Lineage entries that are not a ProjectBuilder have no map and are skipped.
			if (map == null) {
				continue;
			}
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String path = map.typePath((ProjectElement) entry.getValue()).toUpperCase();
				// The match covers whole segments only: "HTML" matches "HTML" and "HTML/Calendar",
				// but "HTM" matches neither.
				if (tp.equals("") || path.equals(tp) || path.startsWith(tp + "/")) {
					ret.add(entry.getKey());
				}
			}
		}
		return ret;
	}

	/**
	 * The own element, or, when inherited, the first one found up the parent chain; null when
	 * absent.
	 */
	public ProjectElement getElement(String id, boolean inherited) {
		List lineage = inherited ? project.getLineage() : Collections.singletonList(project);
		for (int i = 0; i < lineage.size(); i++) {
			ProjectElementsBuilder map = elementsOf(lineage.get(i));
			ProjectElement ele = (map == null) ? null : map.getElement(id);
			if (ele != null) {
				return ele;
			}
		}
		return null;
	}

	/**
	 * Saves the element's definition file, and deletes the file it had before when its type moved
	 * it to another folder.
	 */
	public void write(ProjectElement e) {
		String rel = folder(e) + e.getId() + ".xml";
		String old = (String) files.get(e.getId());
		// A changed type moves the file, e.g. a grid from "sql/x.xml" to "html/x.xml", so the old
		// file is deleted before the new one is saved.
		if (old != null && !old.equals(rel)) {
			delete(old);
		}
		// The recorded path is updated so that a later removeElement deletes the file at its new
		// place.
		files.put(e.getId(), rel);
		save(e.getElement(), Directory.prjDef(project, kind + "/" + rel), project);
	}

	/**
	 * Removes the element from the map and deletes its definition file.
	 */
	public void removeElement(String id) {
		ProjectElement e = getElement(id);
		String rel = (String) files.remove(id);
		// An element with no recorded file falls back to the path its type implies.
		if (rel == null && e != null) {
			rel = folder(e) + id + ".xml";
		}
		remove(id);
		if (rel != null) {
			delete(rel);
		}
	}

	/**
	 * Reads one definition file (path relative to the kind folder) and puts its element, replacing
	 * any cached one with that id. A file that cannot be read is skipped.
	 */
	void load(String rel) {
		Document doc = new Inputter().input(new File(Directory.prjDef(project, kind + "/" + rel)));
		if (doc == null) {
			return;
		}
		Element root = doc.getRootElement();
		// Strips the ".xml" suffix (4 characters).
		String id = rel.substring(0, rel.length() - 4);
		String type = root.getAttributeValue("TYPE", "").toUpperCase();
		// Pages keep the whole path as id. Other kinds keep only the file name, and with no TYPE
		// attribute they take the type from the first folder: grids "html/calendar/agenda.xml"
		// gives type "HTML" and id "agenda".
		if (!kind.equals("pages") && id.indexOf('/') != -1) {
			if (type.equals("")) {
				type = id.substring(0, id.indexOf('/')).toUpperCase();
			}
			id = id.substring(id.lastIndexOf('/') + 1);
		}
		// An unknown kind makes create return null, and the file is not put.
		ProjectElement e = create(root, type);
		if (e != null) {
			e.setId(id);
			putElement(e);
			files.put(id, rel);
		}
	}

	/**
	 * Writes the element tree to path and, for a new file of a CVS user's copy, adds it to CVS.
	 */
	static boolean save(Element root, String path, AbstractProject prj) {
		if (path.equals("")) {
			return false;
		}
		File fl = new File(path);
		boolean isNew = !fl.exists();
		// Creates the type folders a new or moved element needs.
		fl.getParentFile().mkdirs();
		Document doc = root.getDocument();
		// A detached root gets a new Document, which attaches it to that document.
		if (doc == null) {
			doc = new Document(root);
		}
		boolean ok = new Outputter().output(doc, fl);
		// Only a file that did not exist before this write is added to CVS, and only when the
		// project has a CVS user.
		if (ok && isNew && !prj.getCvsUser().equals("")) {
			new CvsFunction().add(fl.getAbsolutePath());
		}
		return ok;
	}

	private ProjectElement create(Element root, String type) {
		if (kind.equals("pages")) {
			return new PageBuilder(root);
		} else if (kind.equals("combos")) {
			return new Combo(root);
		} else if (kind.equals("webservices")) {
			return new WebService(root);
		} else if (kind.equals("grids")) {
			// A type without its own class falls back to the default subclass of the kind.
			if (type.equals("HTML")) return new GridHtml(root);
			if (type.equals("XMLOUT")) return new GridXmlOut(root);
			return new GridSql(root);
		} else if (kind.equals("events")) {
			if (type.equals("UPDATE")) return new EventUpdate(root);
			return new EventSelect(root);
		} else if (kind.equals("downloads")) {
			if (type.equals("FTP")) return new DownloadFtp(root);
			if (type.equals("DATABASE")) return new DownloadDatabase(root);
			return new DownloadLocal(root);
		} else if (kind.equals("uploads")) {
			if (type.equals("FTP")) return new UploadFtp(root);
			if (type.equals("DATABASE")) return new UploadDatabase(root);
			return new UploadLocal(root);
		}
		return null;
	}

	/**
	 * The element's type path: "SQL", "XMLOUT", "HTML/&lt;subtype&gt;", "SELECT", "LOCAL"..., or ""
	 * for untyped kinds.
	 */
	private String typePath(ProjectElement e) {
		String type = "";
		if (e instanceof AbstractGrid) {
			type = ((AbstractGrid) e).getType();
			// The subtype is appended only for HTML grids with a non-empty WIType, e.g.
			// "HTML/Calendar".
			if (e instanceof GridHtml && !((GridHtml) e).getWIType().equals("")) {
				type += "/" + ((GridHtml) e).getWIType();
			}
		} else if (e instanceof AbstractEvent) {
			type = ((AbstractEvent) e).getType();
		} else if (e instanceof AbstractDownload) {
			type = ((AbstractDownload) e).getType();
		} else if (e instanceof AbstractUpload) {
			type = ((AbstractUpload) e).getType();
		}
		return type;
	}

	/**
	 * The element's folder relative to the kind folder, "" or ending in '/'.
	 */
	private String folder(ProjectElement e) {
		String path = typePath(e).toLowerCase();
		// "HTML/Calendar" becomes "html/calendar/".
		return path.equals("") ? "" : path + "/";
	}

	private void delete(String rel) {
		String path = Directory.prjDef(project, kind + "/" + rel);
		if (!new File(path).exists()) {
			return;
		}
		// Without a CVS user the file is deleted directly; otherwise it is removed through CVS.
		if (project.getCvsUser().equals("")) {
			new File(path).delete();
		} else {
			new CvsFunction().remove(path);
		}
	}

	/**
	 * The map of the same kind of another project of the lineage.
	 */
	private ProjectElementsBuilder elementsOf(Object prj) {
		return (prj instanceof ProjectBuilder) ? ((ProjectBuilder) prj).elements(kind) : null;
	}
}

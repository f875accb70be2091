/*
 * Handles one builder request for project grids, choosing the work from the "action" value in a
 * WIMap and rendering result pages through DevelFunction.makeHTML into a PrintWriter. Grids are
 * read from and written to the project's grid collection, and come in three kinds: SQL, HTML and
 * XML output. Saving actions change a grid and then switch to a display action, so a single
 * request both stores the change and shows the result. For linear grids, write splits the single
 * content template into start, row, register and end segments, persists the grid, generates its
 * JSP and pushes the segments down to child grids that share its content. sharedGrid and
 * clearParentRef keep a parent's child list and a child's shared-grid reference in step. newStyle
 * creates or copies grid style fragment files in the builder-wide or project wiz directory.
 */
package br.com.prisara.builder.component;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.builder.CoreWizard;
import br.com.prisara.builder.JspGenerator;
import br.com.prisara.builder.Menu;
import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.GridHtml;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.GridXmlOut;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.integration.ProducerParam;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringComparator;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;


/**
 * Each instance serves one request: it reads parameters from wiMap, writes page variables back
 * into it, and sends its output to out.
 */
@SuppressWarnings("unchecked")
public class GridBuilder {
	/**
	 * Output stream for rendered pages and raw grid content.
	 */
	private PrintWriter out;
	/**
	 * Request parameters. It also carries the variables that the HTML templates read.
	 */
	private WIMap wiMap;
	/**
	 * Project whose grid collection every action reads and writes. It is taken once, when the
	 * builder is constructed.
	 */
	private ProjectBuilder project;

	/**
	 * The cast requires the current project to be a ProjectBuilder, otherwise construction throws
	 * ClassCastException.
	 */
	public GridBuilder(WIMap wiMap, PrintWriter out) {
		this.wiMap = wiMap;
		this.out = out;
		this.project = (ProjectBuilder) DevelParams.getProject();
	}

	/**
	 * The action tests run in a fixed order, and saving actions rewrite the action so that a later
	 * display branch also runs. For example, "saveColumns" writes the grid and becomes
	 * "showGridWizard", which renders grdwiz00.html. The databases combo is filled with no
	 * selection before any branch runs, and select may replace it with one that has the grid's
	 * database selected.
	 */
	public void execute() {
		String action = wiMap.get("action");
		wiMap.put("databases", BldFunction.getDatabasesCombo(this.project, "", wiMap));
		if (action.equals("menu")) {
			getMenu();
			return;
		}
		if (action.equals("saveTemplate")) {
			saveTemplate();
			// Falls through so the template editor is shown again with the saved content.
			action = "showTemplate";
		}

		if (action.equals("showTemplate")) {
			showTemplate();
			return;
		}

		if (action.equals("saveColumns")) {
			AbstractGrid grid = GridLayout.saveColumns(this.wiMap, this.project);
			if (grid != null) {
				this.write(grid);
			}
			action = "showGridWizard";
		}
		if (action.equals("showGridWizard")) {
			DevelFunction.makeHTML(wiMap, out, "grdwiz00.html");
			return;
		}
		if (action.equals("showTreeview")) {
			GridLayout.showTreeview(this.wiMap, this.project, this.out);
			return;
		}
		// Saving parameters continues to "showTemplateFile". That test comes after showParameters
		// and showColumns, so neither of those branches catches this request.
		if (action.equals("saveParameters")) {
			AbstractGrid grid = GridLayout.saveParameters(this.wiMap, this.project);
			if (grid != null) {
				this.write(grid);
			}
			action = "showTemplateFile";
		}
		if (action.equals("showParameters")) {
			GridLayout.showParameters(this.wiMap, this.project, this.out);
			return;
		}
		if (action.equals("showColumns")) {
			GridLayout.showColumns(this.wiMap, this.project, this.out);
			return;
		}

		if (action.equals("showTemplateFile")) {
			showTemplateFile();
			return;
		}

		if (action.equals("newStyle")) {
			this.newStyle();
			return;
		}

		// Only actions not handled above reach this point. An empty grtype is treated as an SQL
		// grid both here and in the page choice at the end.
		String tp = wiMap.get("grtype");
		if (tp.equals("")) {
			tp = "SQLS";
			wiMap.put("grtype", tp);
		}

		// After saving, select reloads the stored grid into the form variables, so the page shows
		// what was persisted.
		if (action.equals("save")) {
			save();
			action = "select";
		}

		if (action.equals("select")) {
			select();
		}

		// Removal sets "reload" and then falls through to render the list page for the current
		// grtype.
		if (action.equals("remove")) {
			((ProjectElementsBuilder) this.project.getGrids()).removeElement(wiMap.get("id"));
			wiMap.put("reload", "true");
		}

		if (action.equals("show")) {
			show();
		} else {
			// grtype is read again because select may have replaced it with the stored grid's own
			// type plus "S". The page is prjgrd04 for XMLOUTS, prjgrd01 for SQLS and prjgrd03 for
			// any other value.
			tp = wiMap.get("grtype");
			String fileName = (tp.equals("XMLOUTS") ? "prjgrd04.html"
					: (tp.equals("SQLS") ? "prjgrd01.html" : "prjgrd03.html"));
			DevelFunction.makeHTML(wiMap, out, fileName);
		}
	}

	/**
	 * Runs only when "do" is "save" and a name is given. A "$" prefix targets the builder-wide wiz
	 * directory, and "#" (also the default) targets the project's wiz directory. For example, name
	 * "blue" becomes "#blue" and produces files such as grid.blue.head.xml under the project wiz/
	 * directory. The style list page is rendered in every case.
	 */
	private void newStyle() {
		if (wiMap.get("do").equals("save")) {
			String name = wiMap.get("name");
			if (!name.equals("")) {
				if (!name.startsWith("$") && !name.startsWith("#")) {
					name = "#" + name;
				}
				String to = null;
				// Drops the one-character prefix. This leaves the bare style name used inside the
				// fragment file names.
				String nameTo = name.substring(1);

				if (name.startsWith("$")) {
					to = Directory.bldWiz("");
				} else if (name.startsWith("#")) {

					to = Directory.prjDef(this.project, "wiz/");
					// The project wiz directory is created on demand. The builder directory is
					// not.
					new File(to).mkdirs();
				}

				String copyFrom = wiMap.get("copyFrom");
				if (copyFrom.equals("")) {
					// Without a source style, six fragment files are written, each holding a WIZ
					// document with an empty CDATA content block.
					String[] frags = new String[] { "detail", "detailCell", "foot", "head", "headCell", "noRegister" };
					StringBuffer content = new StringBuffer();
					content.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
					content.append("\n<WIZ>\n");
					content.append("<CONTENT><![CDATA[]]></CONTENT>\n");
					content.append("</WIZ>");

					for (int i = 0; i < frags.length; i++) {
						String target = "grid." + nameTo + "." + frags[i] + ".xml";
						// Skips any target that resolves outside the chosen directory, for example
						// a name containing a path separator or "..".
						if (!isInsideDir(to, target)) {
							continue;
						}
						new FileIO(to + target, 'w').writeText(content.toString());
					}

				} else {
					// Reads the source directory from the copyFrom prefix in the same way as the
					// new name.
					String nameFrom = copyFrom.substring(1);
					String from = null;
					if (copyFrom.startsWith("$")) {
						from = Directory.bldWiz("");
					} else if (copyFrom.startsWith("#")) {
						from = Directory.prjDef(this.project, "wiz/");
					}
					String[] files = Function.listDir(from, "grid." + nameFrom
							+ ".*.xml", true);

					for (int i = 0; i < files.length; i++) {
						// Renames each matching file by replacing its prefix. For example, copying
						// "$std" to "blue" turns grid.std.head.xml into grid.blue.head.xml.
						String f = "grid." + nameTo + files[i].substring(("grid." + nameFrom).length());
						if (!isInsideDir(from, files[i]) || !isInsideDir(to, f)) {
							continue;
						}
						Function.copyFile(from + files[i], to + f);
					}
				}
			}
		}
		this.wiMap.put("styles", getGridStyles(""));
		DevelFunction.makeHTML(this.wiMap, out, "prjgrd06.html");
	}

	/**
	 * Canonicalizes both paths and accepts only a target strictly below the base. A separator is
	 * appended to the base path, so a sibling such as "wiz2" or the base itself does not match.
	 * fileName is joined to base without a separator, so base must already end with one. Null
	 * arguments and IOException both give false.
	 */
	private static boolean isInsideDir(String base, String fileName) {
		if (base == null || fileName == null) {
			return false;
		}
		try {
			File dir = new File(base).getCanonicalFile();
			File target = new File(base + fileName).getCanonicalFile();
			return target.getPath().startsWith(dir.getPath() + File.separator);
		} catch (IOException err) {
			return false;
		}
	}

	/**
	 * Prints the linear grid's unique content inside a minimal centered page that sets designMode.
	 * It prints nothing for an unknown id, a non-linear grid or empty content.
	 */
	private void showTemplateFile() {
		AbstractGrid grid = (AbstractGrid) this.project.getGrids().getElement(
				wiMap.get("id"));
		if (grid == null) {
			return;
		}
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear gridLinear = (AbstractGridLinear) grid;
			String content = gridLinear.getContentUnique();
			if (!content.equals("")) {
				this.out
						.println("<script>var designMode=true;</script><html><body><center>");
				this.out.println(content);
				this.out.println("</center></body></html>");
			}
		}
	}

	/**
	 * Stores the edited template from the editor form, then persists it through write. Edited
	 * content replaces any style, and a grid that shared another grid's content is detached from
	 * that parent first.
	 */
	private void saveTemplate() {
		AbstractGrid grid = (AbstractGrid) this.project.getGrids().getElement(
				wiMap.get("id"));
		if (grid == null) {
			return;
		}
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear gridLinear = (AbstractGridLinear) grid;
			gridLinear.setStyle("");
			StringA source = new StringA();
			if (!gridLinear.getContentSharedGrid().equals("")) {
				clearParentRef(gridLinear);
			}
			if (wiMap.get("file").equals("simple")) {
				source.set(wiMap.get("pageSource"));
				// Character 160 (non-breaking space) is replaced with an ordinary space in each
				// submitted field.
				source.set(source.change((char) 160, ' '));
				// The "simple" form goes through makeUnique, which also segments the content and
				// passes it on to child grids.
				makeUnique(gridLinear, source.toString());
			} else if (wiMap.get("file").equals("multiple")) {
				source.set(wiMap.get("start"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentStart(source.toString());

				source.set(wiMap.get("rowStart"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentRowStart(source.toString());

				source.set(wiMap.get("register"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentRegister(source.toString());

				source.set(wiMap.get("noRegister"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentNoRegister(source.toString());

				source.set(wiMap.get("noRow"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentNoRow(source.toString());

				source.set(wiMap.get("rowEnd"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentRowEnd(source.toString());

				source.set(wiMap.get("end"));
				source.set(source.change((char) 160, ' '));
				gridLinear.setContentEnd(source.toString());

				// The unique content is cleared so that segmentContent, called again inside write,
				// returns early and keeps the seven segments just set.
				gridLinear.setContentUnique("");
			}
		} else {
			// Any grid that is not linear is cast to GridXmlOut. The "file" value picks whether
			// the source becomes its XML template or its header.
			GridXmlOut gridXml = (GridXmlOut) grid;

			StringA source = new StringA();

			source.set(wiMap.get("pageSource"));
			source.set(source.change((char) 160, ' '));
			if (wiMap.get("file").equals("template")) {
				gridXml.setXmlTemplate(source.toString());
			} else if (wiMap.get("file").equals("header")) {
				gridXml.setHeader(source.toString());
			}

		}
		this.write(grid);
	}

	/**
	 * Removes this grid's id from its content parent's child list and persists the parent if it
	 * exists. The reference is cleared in either case, but the caller must still persist
	 * gridLinear itself.
	 */
	private void clearParentRef(AbstractGridLinear gridLinear) {
		String parentId = gridLinear.getContentSharedGrid();

		AbstractGridLinear parent = (AbstractGridLinear) this.project.getGrids()
				.getElement(parentId);
		if (parent != null) {
			parent.removeChildGrid(gridLinear.getId());
			this.write(parent);
		}
		gridLinear.setContentSharedGrid("");

	}

	/**
	 * A positive register line stores the content as unique content and segments it. Zero, or a
	 * value that parses to zero or less, clears all content and puts the whole text into the
	 * register segment. The same content is applied recursively to every child grid found.
	 */
	public void makeUnique(AbstractGridLinear gridLinear, String content) {
		int regLine = Function.parseInt(gridLinear.getRegisterLine());
		if (regLine > 0) {
			gridLinear.setContentUnique(content);
			segmentContent(gridLinear);
		} else {
			gridLinear.clearContents();
			gridLinear.setContentRegister(content);
		}
		String children[] = gridLinear.getChildrenGrids();
		for (int i = 0; i < children.length; i++) {
			AbstractGridLinear child = (AbstractGridLinear) project.getGrids()
					.getElement(children[i]);
			if (null != child) {
				this.makeUnique(child, content);
			}
		}

	}

	/**
	 * Linear grids are segmented before being persisted and before their JSP is generated, so the
	 * stored segments always match the unique content when it is non-empty.
	 */
	public void write(AbstractGrid grid) {
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear gridLinear = (AbstractGridLinear) grid;
			this.segmentContent(gridLinear);
			((ProjectElementsBuilder) project.getGrids()).write(grid);
			new JspGenerator(project.getId(), project.getCvsUser()).makeGrid(grid
					.getId());
			// children sharing this grid's content receive a copy of its segments
			String children[] = gridLinear.getChildrenGrids();
			for (int i = 0; i < children.length; i++) {
				AbstractGridLinear child = (AbstractGridLinear) project
						.getGrids().getElement(children[i]);

				if (null != child) {
					child.setContentStart(gridLinear.getContentStart());
					child.setContentRowStart(gridLinear.getContentRowStart());
					child.setContentRegister(gridLinear.getContentRegister());
					child.setContentNoRegister(gridLinear.getContentNoRegister());
					child.setContentNoRow(gridLinear.getContentNoRow());
					child.setContentRowEnd(gridLinear.getContentRowEnd());
					child.setContentEnd(gridLinear.getContentEnd());
					// The child's unique content is cleared, so its own segmentContent in the
					// recursive write returns early and keeps the copied segments.
					child.setContentUnique("");

					this.write(child);
				}
			}

		} else {
			((ProjectElementsBuilder) project.getGrids()).write(grid);
			new JspGenerator(project.getId(), project.getCvsUser()).makeGrid(grid
					.getId());

		}
	}

	/**
	 * Fills the editor fields for the requested part and renders the matching editor page. The
	 * form posts back to saveTemplate with the same id. Nothing is rendered for an unknown id.
	 */
	private void showTemplate() {
		String fileType = this.wiMap.get("file");
		String fileName = "";
		AbstractGrid grid = (AbstractGrid) this.project.getGrids().getElement(
				this.wiMap.get("id"));
		if (grid == null) {
			return;
		}
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear gridLinear = (AbstractGridLinear) grid;
			String style = gridLinear.getStyle();
			if (!style.equals("")) {
				this.wiMap.put("hasStyle", "true");
			}
			// "simple" edits the single unique content in pagedi01.html. "multiple" edits the
			// seven segments in prjgrd02.html.
			if (fileType.equals("simple")) {
				DevelFunction.putHTML(this.wiMap, "pageSource", gridLinear
						.getContentUnique());
				fileName = "pagedi01.html";
			} else if (fileType.equals("multiple")) {
				DevelFunction.putHTML(this.wiMap, "start", gridLinear
						.getContentStart());
				DevelFunction.putHTML(this.wiMap, "rowStart", gridLinear
						.getContentRowStart());
				DevelFunction.putHTML(this.wiMap, "register", gridLinear
						.getContentRegister());
				DevelFunction.putHTML(this.wiMap, "noRegister", gridLinear
						.getContentNoRegister());
				DevelFunction.putHTML(this.wiMap, "noRow", gridLinear
						.getContentNoRow());
				DevelFunction.putHTML(this.wiMap, "rowEnd", gridLinear
						.getContentRowEnd());
				DevelFunction.putHTML(this.wiMap, "end", gridLinear
						.getContentEnd());

				fileName = "prjgrd02.html";
			}
		} else {
			GridXmlOut gridXml = (GridXmlOut) grid;

			String content = "";

			if (fileType.equals("template")) {
				content = gridXml.getXmlTemplate();
			} else if (fileType.equals("header")) {
				content = gridXml.getHeader();
			}
			// Only "&" is escaped in XML content, so that entities in the template survive being
			// placed in the editor page.
			content = StringA.change(content, "&", "&amp;");
			this.wiMap.put("pageSource", content);
			fileName = "pagedi01.html";
		}
		this.wiMap.put("toolBarPage", BldFunction.makeProjToolBar(this.wiMap));

		this.wiMap.put("frmAction", "ProjComp?type=grid&action=saveTemplate&id="
				+ grid.getId());

		DevelFunction.makeHTML(this.wiMap, this.out, fileName);
	}

	/**
	 * Prints a grid's raw stored content: unique content for linear grids, the template for XML
	 * output grids. An unknown id prints nothing.
	 */
	private void show() {
		String id = wiMap.get("id");
		AbstractGrid grid = (AbstractGrid) project.getGrids().getElement(id);
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear grlin = (AbstractGridLinear) grid;
			out.println(grlin.getContentUnique());
			out.flush();
		} else if (project.getGrids().getElement(id) instanceof GridXmlOut) {
			GridXmlOut grXML = (GridXmlOut) grid;
			out.println(grXML.getTemplate());
			out.flush();
		}
	}

	/**
	 * Loads a grid into form variables for editing. oldID records the id being edited, so save can
	 * tell a rename from a clash. An unknown id yields a blank GridSql with no id, and in that
	 * case the id variables are removed and grtype is left unchanged.
	 */
	private void select() {
		String id = wiMap.get("id");
		wiMap.put("oldID", id);
		wiMap.put("gridTypes", getGridTypes(""));
		String type = "SQL";
		AbstractGrid grid = (AbstractGrid) project.getGrids().getElement(id);
		if (grid == null) {
			wiMap.remove("id");
			wiMap.remove("oldID");
			grid = new GridSql("");
		} else {
			type = grid.getType();
			// grtype uses the type name plus "S". For example, "HTML" becomes "HTMLS", which
			// matches the values tested in save and execute.
			wiMap.put("grtype", type + "S");
		}

		// Default filter characters for SQL and HTML grids. For a stored SQL grid, the filter is
		// replaced below by its own value.
		if (!type.equals("XMLOUT")) {
			DevelFunction.putHTML(wiMap, "filter", "%*?'\"");
		}
		// A blank placeholder skips this block because its id is empty.
		if (type.equals("SQL") && !grid.getId().equals("")) {
			GridSql gridSql = (GridSql) grid;
			DevelFunction.putHTML(wiMap, "filter", gridSql.getSqlFilter());
			DevelFunction.putHTML(wiMap, "SQL", gridSql.getSql());
			DevelFunction.putHTML(wiMap, "database", gridSql.getDatabase());
			wiMap.put("databases", BldFunction.getDatabasesCombo(project, gridSql
					.getDatabase(), wiMap));
			DevelFunction.putHTML(wiMap, "hSize", gridSql.getColSize());
			wiMap.put("hDispositionCombo", getHDispositionCombo(gridSql
					.getColDisp()));
			DevelFunction.putHTML(wiMap, "color", gridSql.getColor());
			DevelFunction.putHTML(wiMap, "limit", gridSql.getLimit());
			DevelFunction.putHTML(wiMap, "ignorevars", gridSql.getIgnoreVars());
			if (gridSql.isRecursive()) {
				DevelFunction.putHTML(wiMap, "isrecursive", "checked");
			}
			DevelFunction.putHTML(wiMap, "regLine", gridSql.getRegisterLine());
			String gridsCombo = BldFunction.getSharedGridsCombo(project, gridSql
					.getContentSharedGrid(), grid.getType(), "", wiMap, grid
					.getId(), true);
			// Removes the "SQLS," prefix from option values, so "value='SQLS,list'" becomes
			// "value='list'" and the form posts bare grid ids.
			gridsCombo = StringA.change(gridsCombo, "value='SQLS,", "value='");
			wiMap.put("grids", gridsCombo);
			if (!gridSql.getContentSharedGrid().equals("")) {
				wiMap.put("modelShared", "checked");
			}
		} else if (type.equals("HTML")) {
			GridHtml gridHtml = (GridHtml) project.getGrids()
					.getElement(id);
			DevelFunction.putHTML(wiMap, "hSize", gridHtml.getColSize());
			wiMap.put("hDispositionCombo", getHDispositionCombo(gridHtml
					.getColDisp()));
			DevelFunction.putHTML(wiMap, "color", gridHtml.getColor());
			DevelFunction.putHTML(wiMap, "limit", gridHtml.getLimit());
			DevelFunction.putHTML(wiMap, "regLine", gridHtml.getRegisterLine());
			wiMap.put("gridTypes", getGridTypes(gridHtml.getWIType()));

			wiMap.put("grids", BldFunction.getSharedGridsCombo(project, gridHtml
					.getContentSharedGrid(), grid.getType(), gridHtml
					.getWIType(), wiMap, grid.getId(), true));
			if (!gridHtml.getContentSharedGrid().equals("")) {
				wiMap.put("modelShared", "checked");
			}
		} else if (type.equals("XMLOUT")) {
			GridXmlOut gridXml = (GridXmlOut) project.getGrids()
					.getElement(id);
			DevelFunction.putHTML(wiMap, "header", gridXml.getHeader());
			DevelFunction.putHTML(wiMap, "root", gridXml.getRoot());
			DevelFunction.putHTML(wiMap, "child", gridXml.getChild());
			DevelFunction.putHTML(wiMap, "database", gridXml.getDatabase());
			wiMap.put("databases", BldFunction.getDatabasesCombo(project, gridXml
					.getDatabase(), wiMap));
			DevelFunction.putHTML(wiMap, "filter", gridXml.getSqlFilter());
			DevelFunction.putHTML(wiMap, "SQL", gridXml.getSql());
			DevelFunction.putHTML(wiMap, "identation", gridXml.getIdentation());
			DevelFunction.putHTML(wiMap, "template", gridXml.getXmlTemplate());
		}

		if (grid.getId().equals("")) {
			wiMap.put("make", "checked");
			wiMap.put("regLine", "2");
		}
		DevelFunction.putHTML(wiMap, "ident", grid.getId());
		DevelFunction.putHTML(wiMap, "descri", grid.getDescription());
		DevelFunction.putHTML(wiMap, "execute", grid.getExecute());
		if (grid instanceof AbstractGridLinear) {
			AbstractGridLinear gridLin = (AbstractGridLinear) grid;
			// The model radio is set only when the grid element has a CONTENT child. Non-empty
			// unique content means simple, otherwise any non-empty segment means multiple.
			if (grid.getElement().getChild("CONTENT") != null) {
				if (!gridLin.getContentUnique().equals("")) {
					wiMap.put("modelSimple", "checked");
				} else if ((gridLin.getContentEnd()
						+ gridLin.getContentNoRegister() + gridLin.getContentNoRow()
						+ gridLin.getContentRegister() + gridLin.getContentRowEnd()
						+ gridLin.getContentRowStart() + gridLin.getContentStart())
						.length() > 0) {
					wiMap.put("modelMultiple", "checked");
				}
			}
			wiMap.put("styles", getGridStyles(gridLin.getStyle()));
			wiMap.put("gridStyle", gridLin.getStyle());
			// prjgrd05.html is rendered into a string and stored as the "template" variable for
			// the outer page.
			StringWriter sw = new StringWriter();
			DevelFunction.makeHTML(wiMap, sw, "prjgrd05.html");
			wiMap.put("template", sw.toString());
		}
	}

	/**
	 * Creates or updates a grid from the form for the kind named by grtype, applies the common
	 * fields, optionally runs the CoreWizard generator, then segments and writes the grid.
	 */
	private void save() {
		boolean novo = wiMap.get("novo").equalsIgnoreCase("true");
		String oldID = wiMap.get("oldID");
		String id = wiMap.get("id");
		// The prefix test ignores case, and the id becomes the piece that follows "grid.".
		if (id.toLowerCase().startsWith("grid.")) {
			id = StringA.piece(id, "grid.", 2);
			wiMap.put("id", id);
		}
		Object element = project.getGrids().getElement(id);
		boolean canAdd = true;
		// Another grid already using the requested id means a clash. In that case an alert is
		// shown, the old id is restored, and nothing is created or written. For example, renaming
		// "a" to "b" while "b" exists keeps "a" unchanged.
		if (element != null
				&& !((AbstractGrid) element).getId().equals(oldID)) {
			DevelFunction.alert(out, DevelFunction
					.i18n(wiMap, "J\u00e1 existe um grid com esse identificador."));
			canAdd = false;
			id = oldID;
			wiMap.put("id", oldID);
			wiMap.put("fileUnique", "");
		}

		final String tipo = wiMap.get("grtype");
		if (canAdd && tipo.equals("SQLS")) {
			// A new or renamed grid is cloned from the grid under oldID when there is one, so its
			// settings carry over to the new id. Otherwise an empty grid of the kind is created.
			if (novo || element == null) {
				GridSql newGrid;

				newGrid = ((GridSql) this.project.getGrids().getElement(oldID));
				if (newGrid == null) {
					newGrid = new GridSql(id);
				} else {
					newGrid = (GridSql) newGrid.cloneMe();
					newGrid.setId(id);
				}
				this.project.getGrids().putElement(newGrid);
			}

			GridSql gridSql = (GridSql) this.project.getGrids().getElement(id);
			if (gridSql != null) {
				gridSql.setSql(wiMap.get("SQL"));
				gridSql.setSqlFilter(wiMap.get("filter"));
				gridSql.setDatabase(wiMap.get("database"));
				gridSql.setColSize(wiMap.get("hSize"));
				gridSql.setColDisp(wiMap.get("hDispositon"));
				gridSql.setColor(wiMap.get("color"));
				String style = wiMap.get("gridStyle");
				// A changed, non-empty style forces "make", so CoreWizard regenerates the content
				// from the new style.
				if (!gridSql.getStyle().equals(style) && !style.equals("")) {
					wiMap.put("make", "on");
				}
				gridSql.setStyle(style);
				gridSql.setLimit(wiMap.get("limit"));
				gridSql.setIgnoreVars(wiMap.get("ignorevars"));
				// Only the exact value "ON" marks the grid recursive.
				gridSql.setRecursive(wiMap.get("isrecursive").equals("ON"));
				gridSql.setRegisterLine(wiMap.get("regLine"));
				sharedGrid(gridSql);
			}
			// element is switched to the grid now stored under id, which the common steps below
			// use.
			element = gridSql;
		}
		if (canAdd && tipo.equals("HTMLS")) {
			if (novo || element == null) {
				GridHtml newGrid;
				newGrid = (GridHtml) this.project.getGrids().getElement(oldID);

				if (newGrid == null) {
					newGrid = new GridHtml(id);
				} else {
					newGrid = (GridHtml) newGrid.cloneMe();
					newGrid.setId(id);
				}
				// The HTML subtype is set when the grid is created and again on every save below.
				newGrid.setWIType(wiMap.get("gridType"));
				this.project.getGrids().putElement(newGrid);
			}

			GridHtml gridHtml = (GridHtml) this.project.getGrids().getElement(id);
			if (gridHtml != null) {
				gridHtml.setColSize(wiMap.get("hSize"));
				gridHtml.setColDisp(wiMap.get("hDispositon"));
				gridHtml.setColor(wiMap.get("color"));
				gridHtml.setLimit(wiMap.get("limit"));
				gridHtml.setRegisterLine(wiMap.get("regLine"));
				gridHtml.setWIType(wiMap.get("gridType"));
				sharedGrid(gridHtml);
			}
			element = gridHtml;
		}
		if (canAdd && tipo.equals("XMLOUTS")) {
			if (novo || element == null) {
				GridXmlOut newGrid;
				newGrid = (GridXmlOut) this.project.getGrids()
						.getElement(oldID);

				if (newGrid == null) {
					newGrid = new GridXmlOut(id);
				} else {
					newGrid = (GridXmlOut) newGrid.cloneMe();
					newGrid.setId(id);
				}
				this.project.getGrids().putElement(newGrid);
			}

			GridXmlOut gridXml = (GridXmlOut) this.project.getGrids().getElement(
					id);
			if (gridXml != null) {
				gridXml.setRoot(wiMap.get("root"));
				gridXml.setChild(wiMap.get("child"));
				gridXml.setSql(wiMap.get("sql"));
				String dbold = gridXml.getDatabase().trim();
				String dbnow = wiMap.get("database").trim();
				// An empty database clears the filter and the SQL. When a database is assigned to
				// a grid that had none and the filter is blank, the default filter is used. For
				// example, old "" and new "main" with filter "" gives the filter "%*?'\"". The
				// filter is set again below from wiMap, so the value put into wiMap is the one
				// that persists.
				if (dbnow.equals("")) {
					wiMap.put("filter", "");
					gridXml.setSqlFilter("");
					wiMap.put("sql", "");
					gridXml.setSql("");
				} else if (dbold.equals("") && wiMap.get("filter").trim().equals("")) {
					wiMap.put("filter", "%*?'\"");
					gridXml.setSqlFilter("%*?'\"");
				}
				gridXml.setDatabase(dbnow);
				gridXml.setSqlFilter(wiMap.get("filter"));
				gridXml.setIdentation(wiMap.get("identation"));
			}
			element = gridXml;
		}
		if (canAdd && element != null) {
			((AbstractGrid) element).setDescription(wiMap.get("descri"));
			((AbstractGrid) element).setExecute(wiMap.get("execute"));
		}
		// The generator runs only when "make" is on and the grid is XML output or has a register
		// line. It uses the builder session kept in wiMap under "bld-session".
		if (canAdd
				&& wiMap.get("make").equalsIgnoreCase("on")
				&& (element instanceof GridXmlOut || !wiMap.get("regLine").equals(""))) {
			new CoreWizard((WISession) wiMap.getObj("bld-session"), wiMap,
					this.project).doGrid((AbstractGrid) element);
		}
		if (canAdd) {
			if (element instanceof AbstractGridLinear) {
				segmentContent((AbstractGridLinear) element);
			}
			write((AbstractGrid) element);
		}

	}

	/**
	 * Links the grid to the parent chosen in "sharedGrid". It copies the parent's content, adds
	 * the grid to the parent's child list once, and detaches it from a different earlier parent.
	 * An empty or unknown parent id copies nothing, but the reference is still set to it.
	 */
	private void sharedGrid(final AbstractGridLinear grid) {
		String parentId = wiMap.get("sharedGrid");
		String oldParentId = grid.getContentSharedGrid();
		ProjectElementsBuilder grids = (ProjectElementsBuilder) this.project
				.getGrids();
		AbstractGridLinear parent = (AbstractGridLinear) grids
				.getElement(parentId);
		if (parent != null) {

			Element content = parent.getElement().getChild("CONTENT");
			if (null != content) {
				// The clone is needed because a JDOM element can belong to only one parent. The
				// copy also leaves the parent's own content untouched.
				content = (Element) content.clone();
				// The child list belongs only to the parent, so it is removed from the copy.
				content.removeChild("CHILDRENGRIDS");
				grid.getElement().removeChild("CONTENT");
				grid.getElement().addContent(content);
			}

			if (Arrays.asList(parent.getChildrenGrids()).indexOf(grid.getId()) == -1) {
				parent.addChildGrid(grid.getId());
				this.write(parent);
			}
		}
		if (wiMap.get("model").equals("multiple")) {
			// With the multiple model, the unique content is cleared so that later segmentation
			// keeps the segments.
			grid.setContentUnique("");
		}
		// A grid whose parent changes, or is emptied, is detached from the parent it had before.
		if (!oldParentId.equals("") && !oldParentId.equals(parentId)) {
			// clearParentRef reads the parent id from the grid, so the old id is set back just
			// before the call. The new id is set afterwards.
			grid.setContentSharedGrid(oldParentId);
			clearParentRef(grid);
		}
		grid.setContentSharedGrid(parentId);
	}

	/**
	 * Builds the left-hand menu as three tables for SQL, HTML and XML output grids. Each table has
	 * a "new" link and a case-insensitively sorted list with the current id marked. The page is
	 * rendered with action "select".
	 */
	private void getMenu() {
		StringBuffer menu = new StringBuffer();

		menu.append("<table border=0 cellspacing=0>");
		menu
				.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','grid','&grtype=SQLS')\">");
		menu.append("Grids SQL</a></td></tr>\r");

		// Grids are copied into a new list before sorting, so the collection returned by the
		// project is not reordered.
		List list = new ArrayList(this.project.getGrids("SQL"));
		StringComparator sc = new StringComparator();
		sc.setIgnoreCase(true);
		Collections.sort(list, sc);
		// The SQL list passes no grtype, and execute treats an empty grtype as SQLS.
		Menu.makeMenuList(menu, list, this.wiMap.get("id"), "grid", null);

		menu.append("</table>");

		menu.append("<table border=0 cellspacing=0>");

		menu
				.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','grid','&grtype=HTMLS')\">");
		menu.append("Grids HTML</a></td></tr>\r");

		list = new ArrayList(this.project.getGrids("HTML"));
		Collections.sort(list, sc);
		Menu.makeMenuList(menu, list, this.wiMap.get("id"), "grid",
				"grtype=HTMLS");

		menu.append("</table>");


		menu.append("<table border=0 cellspacing=0>");
		menu
				.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','grid','&grtype=XMLOUTS')\">");
		menu.append("Grids XMLOut</a></td></tr>\r");

		list = new ArrayList(this.project.getGrids("XMLOUT"));
		Collections.sort(list, sc);
		Menu.makeMenuList(menu, list, this.wiMap.get("id"), "grid", "grtype=XMLOUTS");

		menu.append("</table>");


		this.wiMap.put("projDefMenu", menu.toString());
		this.wiMap.put("action", "select");
		DevelFunction.makeHTML(this.wiMap, out, "prjfra03.html");
	}

	// Splits the unique content into start, row start, register, row end,
	// no-row and end segments around the register line of the outer table.
	public void segmentContent(final AbstractGridLinear grid) {
		if (grid == null) {
			return;
		}
		int regLine = 1;

		try {
			regLine = Integer.parseInt(grid.getRegisterLine().trim());
			if (regLine < 1) {
				regLine = 1;
			}
		} catch (NumberFormatException err) {
		}
		String content = grid.getContentUnique();
		if (content.equals("")) {
			return;
		}
		StringBuffer tabStart = new StringBuffer();
		StringBuffer tabRowStart = new StringBuffer();
		StringBuffer tabRegister = new StringBuffer();
		StringBuffer tabRowEnd = new StringBuffer();
		StringBuffer tabNoRow = new StringBuffer();
		StringBuffer tabEnd = new StringBuffer();
		ProducerParam prod = new ProducerParam();
		prod.setWIMap(this.wiMap);

		// The column size sets how many times the horizontal parts are repeated or widened. Values
		// below 1 become 1.
		int hQuant = Function.parseInt(grid.getColSize());
		if (hQuant < 1) {
			hQuant = 1;
		}

		try {
			BufferedReader in = new BufferedReader(new StringReader(content));
			String linha = new String();

			// Lines before the first one containing "<table" are skipped and dropped.
			while (linha != null && linha.toLowerCase().indexOf("<table") == -1) {
				linha = in.readLine();
			}

			int tablecount = 0;
			int regident = 0;
			int regrowpos = 0;
			boolean exit = false;
			while (!exit && linha != null) {
				String segment = null;
				String linhalow = linha.toLowerCase();
				int from = -1;
				int pos = linha.length();
				segment = new String();
				while (segment != null) {
					// Finds the nearest of the five tag starts after the current position. With
					// none, the segment runs to the end of the line.
					int tb = linhalow.indexOf("<table", from + 1);
					int tr = linhalow.indexOf("<tr", from + 1);
					int td = linhalow.indexOf("<td", from + 1);
					int tre = linhalow.indexOf("</tr", from + 1);
					int tbe = linhalow.indexOf("</table", from + 1);

					if (tb > -1 && tb < pos) {
						pos = tb;
					}
					if (tr > -1 && tr < pos) {
						pos = tr;
					}
					if (td > -1 && td < pos) {
						pos = td;
					}
					if (tre > -1 && tre < pos) {
						pos = tre;
					}
					if (tbe > -1 && tbe < pos) {
						pos = tbe;
					}

					segment = StringA.mid(linha, from, pos - 1);

					if (segment.toLowerCase().startsWith("<table")) {
						tablecount++;
					}
					if (tablecount == 1) {
						if (segment.toLowerCase().startsWith("</table")) {
							// Closing the outer table jumps the counter past no-row, so the
							// closing tag goes to end even when the table has fewer rows.
							regident = regLine + 2;
						}
						if (segment.toLowerCase().startsWith("<tr")) {
							regident++;
						}
					}

					if (regident < regLine) {
						tabStart.append(segment);
						// A segment that reaches the end of its line keeps the line break as
						// "\r\n".
						if (pos == linha.length()) {
							tabStart.append("\r\n");
						}
					}
					if (regident == regLine) {
						if (tablecount == 1) {
							if (segment.toLowerCase().startsWith("<td")) {
								regrowpos = 1;
							}
							if (segment.toLowerCase().startsWith("</tr")) {
								regrowpos = 2;
							}
						}
						if (regrowpos == 0) {
							tabRowStart.append(segment);
							if (pos == linha.length()) {
								tabRowStart.append("\r\n");
							}
						} else if (regrowpos == 1) {
							tabRegister.append(segment);
							if (pos == linha.length()) {
								tabRegister.append("\r\n");
							}
						} else if (regrowpos == 2) {
							tabRowEnd.append(segment);
							if (pos == linha.length()) {
								tabRowEnd.append("\r\n");
							}
						}

					}
					if (regident == regLine + 1) {
						tabNoRow.append(segment);
						if (pos == linha.length()) {
							tabNoRow.append("\r\n");
						}
					}
					if (regident > regLine + 1) {
						tabEnd.append(segment);
						if (pos == linha.length()) {
							tabEnd.append("\r\n");
						}
					}

					// When the outermost table closes, reading stops. Lines after that one are not
					// kept in any segment.
					if (segment.toLowerCase().startsWith("</table")) {
						if (--tablecount == 0) {
							segment = null;
							exit = true;
						}
					}
					if (pos == linha.length()) {
						segment = null;
					}
					from = pos;
					pos = linha.length();
				}
				linha = in.readLine();
			}
			in.close();
		} catch (FileNotFoundException err) {
		} catch (IOException err) {
		}
		// A start section holding several cells has those cells repeated hQuant times. With one
		// cell or none, the first cell's colspan is multiplied instead. For example, hQuant 3
		// turns a single "<td>" heading into one spanning three columns.
		int startcols = horizontalNumCol(tabStart.toString());

		if (startcols > 1) {
			grid.setContentStart(horizontalMultCol(tabStart.toString(), hQuant));
		} else {
			grid
					.setContentStart(horizontalUniCol(tabStart.toString(), hQuant));
		}
		grid.setContentRowStart(tabRowStart.toString());
		grid.setContentRegister(tabRegister.toString());
		grid.setContentRowEnd(tabRowEnd.toString());
		// The no-row part is always widened by colspan rather than by repeating cells.
		grid.setContentNoRow(horizontalUniCol(tabNoRow.toString(), hQuant));

		int endcols = horizontalNumCol(tabEnd.toString());

		if (endcols > 1) {
			grid.setContentEnd(horizontalMultCol(tabEnd.toString(), hQuant));
		} else {
			grid.setContentEnd(horizontalUniCol(tabEnd.toString(), hQuant));
		}

		// The empty-record content is rebuilt from the register on every segmentation.
		String empty = clearContent(grid.getContentRegister());
		grid.setContentNoRegister(empty);
	}

	// Removes nested tables and keeps only empty cells of the register.
	private String clearContent(String register) {
		int i = register.toLowerCase().indexOf("<table");
		int j;
		while (i > -1) {
			// Pairs the first "</table" with the nearest "<table" before it, which is the
			// innermost table that closes first. Each pass removes one such table with its tags,
			// and the loop repeats until no "<table" remains.
			j = register.toLowerCase().indexOf("</table");
			if (j == -1) {
				j = register.length();
			}
			j = register.toLowerCase().indexOf(">", j + 1);
			i = register.toLowerCase().lastIndexOf("<table", j);
			if (j == -1) {
				j = register.length();
			}
			register = StringA.mid(register, 0, i - 1)
					+ StringA.mid(register, j + 1, register.length());
			i = register.toLowerCase().indexOf("<table");
		}

		// Each remaining td opening tag keeps its attributes and gets a non-breaking space, e.g.
		// "<td class='x'>A</td>" yields "<td class='x'>&nbsp;</td>". A register without cells
		// yields an empty string.
		StringBuffer empty = new StringBuffer();
		String origTD;
		i = register.toLowerCase().indexOf("<td");
		j = 0;
		while (i > -1) {
			j = register.indexOf(">", i);
			if (j == -1) {
				j = register.length();
			}
			origTD = StringA.mid(register, i, j);
			empty.append(origTD + "&nbsp;</td>\r\n");
			i = register.toLowerCase().indexOf("<td", j);
		}
		return empty.toString();
	}

	/**
	 * Counts top-level cells: the first "<td" (or "<th" when there is none) counts as 1, each
	 * later one adds 1, and a nested table before the next cell is skipped. For example,
	 * "<td>A</td><td><table><tr><td>x</td></tr></table></td>" counts 2. Empty text or text without
	 * cells counts 1.
	 */
	private int horizontalNumCol(String txt) {
		if (txt == null) {
			txt = "";
		}
		String txtlow = txt.toLowerCase();
		if (txt.length() == 0) {
			return 1;
		}
		int count = 1;
		int ini = txtlow.indexOf("<td");
		if (ini == -1) {
			ini = txtlow.indexOf("<th");
		}
		if (ini == -1) {
			return 1;
		}

		int from = ini + 1;
		int next = -1;
		int tpos = 0;
		int etpos = 0;
		boolean search = true;

		while (search) {
			next = txtlow.indexOf("<td", from);
			if ((tpos = txtlow.indexOf("<table", from)) > -1 && (next == -1 || tpos < next)) {
				etpos = txtlow.indexOf("</table", tpos + 1);
				if (etpos == -1) {
					etpos = txtlow.length();
				}
				from = etpos + 1;
			}
			next = txtlow.indexOf("<td", from);
			if (next == -1) {
				next = txtlow.indexOf("<th", from);
			}
			if (next == -1) {
				search = false;
			} else {
				count++;
				from = next + 1;
			}
		}
		return count;
	}


	/**
	 * Widens only the first cell. An existing colspan is multiplied by hQuant, and otherwise
	 * colspan='hQuant' is added. For example, with hQuant 3, "<td colspan='2'>" becomes
	 * colspan='6' and "<td>x</td>" becomes "<td colspan='3'>x</td>". An unparsable colspan counts
	 * as 1.
	 */
	private String horizontalUniCol(String txt, final int hQuant) {
		if (txt == null) {
			txt = "";
		}
		if (txt.length() == 0) {
			return txt;
		}
		if (hQuant == 1) {
			return txt;
		}

		String txtlow = txt.toLowerCase();

		int ini = txtlow.indexOf("<td");
		if (ini == -1) {
			ini = txtlow.indexOf("<th");
		}
		if (ini == -1) {
			return txt;
		}

		int inifin = txtlow.indexOf(">", ini);
		int span = txtlow.indexOf("colspan=", ini);

		int spanfin = txtlow.indexOf(" ", span + 9);
		if (spanfin == -1 || spanfin > inifin) {
			spanfin = inifin;
		}

		StringA resp = new StringA();
		String aux = txt;
		String snum;
		int num = 1;
		// The colspan found must lie inside the first cell's opening tag. A colspan found in a
		// later cell is ignored.
		if (span >= ini && span <= inifin) {
			snum = StringA.mid(aux, span + 8, spanfin - 1);
			snum = StringA.changeChars(snum, "\"' ", "");
			try {
				num = Integer.parseInt(snum);
			} catch (NumberFormatException err) {
			}
			num *= hQuant;
			resp.append(StringA.mid(aux, 0, span - 1));
			resp.append("colspan='" + num + "' ");
			resp.append(StringA.mid(aux, spanfin, aux.length()));

		} else {
			resp.append(StringA.mid(aux, 0, inifin - 1) + " ");
			resp.append("colspan='" + hQuant + "'");
			resp.append(StringA.mid(aux, inifin, aux.length()));
		}

		return resp.toString();
	}

	/**
	 * Repeats everything from the first cell start through the ">" of the last closing cell tag
	 * hQuant times, keeping the text before and after. For example, hQuant 2 turns
	 * "<tr><td>A</td><td>B</td></tr>" into "<tr><td>A</td><td>B</td><td>A</td><td>B</td></tr>".
	 */
	private String horizontalMultCol(String txt, final int hQuant) {
		if (txt == null) {
			txt = "";
		}
		if (hQuant == 1) {
			return txt;
		}
		String txtlow = txt.toLowerCase();
		int ini = txtlow.indexOf("<td");
		if (ini == -1) {
			ini = txtlow.indexOf("<th");
		}
		int end;
		int pend;
		if (ini == -1) {
			return txt;
		}
		end = txtlow.lastIndexOf("</td");
		if (end == -1) {
			end = txtlow.lastIndexOf("</th");
		}
		pend = txt.length();
		if (end == -1) {
			end = txtlow.length();
		} else {
			if (txtlow.indexOf(">", end) > -1) {
				pend = txtlow.indexOf(">", end);
			}
		}
		String inicio = StringA.mid(txt, 0, ini - 1);
		String segmento = StringA.mid(txt, ini, pend);
		String fim = StringA.mid(txt, pend + 1, txt.length());
		String mseg = "";
		for (int i = 1; i <= hQuant; i++) {
			mseg += segmento;
		}
		return inicio + mseg + fim;
	}

	private String getGridStyles(String selected) {
		return GridBuilder.getGridStyles(selected, this.project, this.wiMap);
	}

	/**
	 * Lists styles that have a grid.<name>.head.xml fragment, "$"-prefixed from the builder wiz
	 * directory and "#"-prefixed from the project one. The second dot-separated piece of the file
	 * name is taken as the style name. A TreeSet sorts the names and drops duplicates. The first
	 * option has an empty value and stands for no style, and the option equal to selected is
	 * marked.
	 */
	public static String getGridStyles(String selected, ProjectBuilder project, WIMap wiMap) {
			Set styles = new TreeSet();

			String[] bldStyles = Function.listDir(Directory.bldWiz(""),
					"grid.*.head.xml", false);
			for (int i = 0; i < bldStyles.length; i++) {
				String style = StringA.piece(bldStyles[i], ".", 2);
				styles.add("$" + style);
			}
			String[] prjStyles = Function.listDir(
					Directory.prjDef(project, "wiz/"), "grid.*.head.xml",
					false);
			for (int i = 0; i < prjStyles.length; i++) {
				String style = StringA.piece(prjStyles[i], ".", 2);
				styles.add("#" + style);
			}

			StringBuffer ret = new StringBuffer();
			ret.append("<option value=''>").append(i18n(wiMap, "Nenhum"));
			Iterator i = styles.iterator();
			while (i.hasNext()) {
				String style = (String) i.next();
				String sel = "";
				if (style.equals(selected)) {
					sel = " selected";
				}
				ret.append("<option value='").append(style).append("'");
				ret.append(sel).append(">").append(style);
			}
			return ret.toString();
		}

	

	/**
	 * Builds a placeholder option followed by one option per HTML grid subtype. The option equal
	 * to selected is marked.
	 */
	private String getGridTypes(String selected) {
		StringBuffer ret = new StringBuffer();

		ret.append("<option value=''>[");
		ret.append(DevelFunction.i18n(this.wiMap, "Selecione")).append("...]\r\n");
		String[] types = GridHtml.SUBTYPES;

		for (int i = 0; i < types.length; i++) {
			String sel = selected.equals(types[i]) ? " selected" : "";
			ret.append("<option value='").append(types[i]);
			ret.append("'").append(sel).append(">").append(types[i]);
			ret.append("\r");
		}

		return ret.toString();
	}


	/**
	 * Only "H" or "V" marks an option as selected. Any other value leaves both options unselected.
	 */
	private String getHDispositionCombo(String type) {
		StringBuffer resp = new StringBuffer();

		resp.append("<option "
				+ (type.equals("H") ? "selected " : "") + "value='H'>Horizontal</option>");
		resp.append("<option "
				+ (type.equals("V") ? "selected " : "") + "value='V'>Vertical</option>");

		return resp.toString();
	}

	/**
	 * Static wrapper, so that the static getGridStyles can translate its label.
	 */
	private static String i18n(WIMap myMap, String text) {
		return DevelFunction.i18n(myMap, text);
	}

	

}

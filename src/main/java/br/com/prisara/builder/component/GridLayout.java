package br.com.prisara.builder.component;

import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.layout.Layout;
import br.com.prisara.layout.UserField;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.XMLFunction;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Wizard of the grid layouts: a linear grid whose style was applied by the wizard keeps a LAYOUT
 * whose USERFIELDs are named head, head-&lt;col&gt;, detail, detail-&lt;col&gt;, noRegister and
 * foot. A column is hidden by taking its entries out of INDEX (the USERFIELDs stay, so it can be
 * shown again). The screens post to ProjComp?type=grid with the grid id: the column list to
 * saveColumns (col_n, show_n, title_n, order_n, count) and the parameter form to saveParameters
 * (pf_n = SEQ of the field, pn_n = parameter, pv_n = value, count).
 */
public class GridLayout {

	/**
	 * The opening markup shared by every screen. The stylesheet link is relative to the page.
	 */
	private static final String HEAD = "<html><head><link rel='stylesheet' type='text/css' href='builder.css'></head><body>";

	/**
	 * Renders the grid's LAYOUT again into its single content; a grid without a LAYOUT is left
	 * unchanged.
	 */
	public static void makeLayout(AbstractGridLinear grid) {
		// Only SQL grids carry a LAYOUT.
		if (!(grid instanceof GridSql) || ((GridSql) grid).getLayout() == null) {
			return;
		}
		// Works on a clone, so pruning the dangling entries below never changes the stored INDEX.
		Element layout = (Element) ((GridSql) grid).getLayout().clone();
		// A copy of the live child list, so removing entries does not disturb the loop.
		List entries = new ArrayList(getIndex(layout).getChildren());
		for (int i = 0; i < entries.size(); i++) {
			Element entry = (Element) entries.get(i);
			if (getField(layout, entry) == null) {
				getIndex(layout).removeContent(entry);
			}
		}
		// A throwaway page, named by the current time, to render the layout with. It gets the
		// project only when that is a builder project.
		PageBuilder page = new PageBuilder("wi.grid." + System.currentTimeMillis());
		if (grid.getProject() instanceof ProjectBuilder) {
			page.setProject((ProjectBuilder) grid.getProject());
		}
		WIMap map = new WIMap();
		new Layout(layout, page, map).makeHTML(map, true);
		grid.setContentUnique(map.get("body.content"));
	}

	/**
	 * Applies the posted column choices (shown, head title, order) to the grid's LAYOUT and renders
	 * it again. Null when the grid has no LAYOUT or nothing was posted.
	 */
	public static AbstractGrid saveColumns(WIMap ctx, ProjectBuilder prj) {
		GridSql grid = getGrid(ctx, prj);
		// A count of zero or less means no rows were posted.
		int count = Function.parseInt(ctx.get("count"));
		if (grid == null || count <= 0) {
			return null;
		}
		Element layout = grid.getLayout();
		List shown = new ArrayList();
		for (int i = 1; i <= count; i++) {
			String col = ctx.get("col_" + i);
			Element head = findField(layout, "head-" + col);
			// A column without a head field has no title input, so its title is left alone.
			if (head != null && ctx.containsKey("title_" + i)) {
				new UserField(head).setParameter("nome", ctx.get("title_" + i));
			}
			// An unchecked box is not posted, so that column is left out of shown and stays
			// hidden.
			if (ctx.get("show_" + i).equalsIgnoreCase("ON")) {
				// Each entry is {order typed, row number, column name}.
				shown.add(new Object[] {new Integer(Function.parseInt(ctx.get("order_" + i))), new Integer(i), col});
			}
		}
		// Sorts by the typed order, and by row number when orders tie. For example, orders 2,1,2
		// on rows 1,2,3 give rows 2,1,3.
		Collections.sort(shown, new Comparator() {
			public int compare(Object a, Object b) {
				Object[] x = (Object[]) a, y = (Object[]) b;
				int ret = ((Integer) x[0]).compareTo((Integer) y[0]);
				return (ret != 0) ? ret : ((Integer) x[1]).compareTo((Integer) y[1]);
			}
		});
		// INDEX is rebuilt: the column entries follow their head and detail anchors, in the new order.
		Element index = getIndex(layout);
		// Detaches every node of INDEX. Text nodes are skipped below, so they are not put back.
		List entries = new ArrayList(index.removeContent());
		List heads = columnEntries(layout, shown, "head-");
		List details = columnEntries(layout, shown, "detail-");
		for (int i = 0; i < entries.size(); i++) {
			if (!(entries.get(i) instanceof Element)) {
				continue;
			}
			Element entry = (Element) entries.get(i);
			Element field = getField(layout, entry);
			String name = XMLFunction.getElemValue(field, "NAME");
			// Old column entries and entries whose field is gone are dropped. The shown columns
			// come back through heads and details.
			if (field == null || isColumn(name)) {
				continue;
			}
			index.addContent(entry);
			if (name.equals("head")) {
				index.addContent(heads);
				// Cleared so the same entries are not added again after the loop. Only the first
				// anchor receives them.
				heads.clear();
			} else if (name.equals("detail")) {
				index.addContent(details);
				details.clear();
			}
		}
		// Without a head anchor the head columns go first. Without a detail anchor the detail
		// columns go last.
		index.addContent(0, heads);
		index.addContent(details);
		// The grid's own layout element was changed in place, so rendering now picks up the new
		// INDEX.
		makeLayout(grid);
		return grid;
	}

	/**
	 * Stores the posted parameter values in the grid's style fields and renders the LAYOUT again.
	 * Null when the grid has no LAYOUT or nothing was posted.
	 */
	public static AbstractGrid saveParameters(WIMap ctx, ProjectBuilder prj) {
		GridSql grid = getGrid(ctx, prj);
		int count = Function.parseInt(ctx.get("count"));
		if (grid == null || count <= 0) {
			return null;
		}
		Element group = grid.getLayout().getChild("USERFIELDS");
		for (int i = 1; i <= count; i++) {
			// pf_n holds the SEQ of the field, looked up among USERFIELDS/USERFIELD.
			Element field = XMLFunction.getChildByAttribute(group, "USERFIELD", "SEQ", ctx.get("pf_" + i));
			String name = ctx.get("pn_" + i);
			// Rows with no parameter name are skipped.
			if (field != null && !name.equals("")) {
				new UserField(field).setParameter(name, ctx.get("pv_" + i));
			}
		}
		makeLayout(grid);
		return grid;
	}

	/**
	 * The column list: shown, head title and order of each column, posting to saveColumns.
	 */
	public static void showColumns(WIMap ctx, ProjectBuilder prj, PrintWriter out) {
		GridSql grid = getGrid(ctx, prj);
		if (grid == null) {
			noLayout(ctx, out);
			return;
		}
		Element layout = grid.getLayout();
		List cols = new ArrayList();
		List visible = new ArrayList();
		// A column counts as visible when one of its fields is in INDEX. The columns only in
		// USERFIELDS are appended after these, unchecked.
		List fields = getVisibleFields(layout);
		for (int i = 0; i < fields.size(); i++) {
			addColumn(cols, XMLFunction.getElemValue((Element) fields.get(i), "NAME"));
		}
		visible.addAll(cols);
		Iterator it = getGroup(layout).getChildren("USERFIELD").iterator();
		while (it.hasNext()) {
			addColumn(cols, XMLFunction.getElemValue((Element) it.next(), "NAME"));
		}
		StringBuffer html = startForm("saveColumns", grid);
		html.append("<tr><th>").append(i18n(ctx, "Coluna"));
		html.append("</th><th>").append(i18n(ctx, "Exibir")).append("</th><th>").append(i18n(ctx, "T\u00edtulo"));
		html.append("</th><th>").append(i18n(ctx, "Ordem")).append("</th></tr>\r\n");
		for (int i = 0; i < cols.size(); i++) {
			String col = (String) cols.get(i);
			// Rows are numbered from 1, matching the loop of saveColumns. The default order is the
			// row number, so saving unchanged keeps the order.
			String n = (i + 1) + "";
			Element head = findField(layout, "head-" + col);
			html.append("<tr><td>").append(esc(col)).append("<input type='hidden' name='col_").append(n);
			html.append("' value='").append(esc(col)).append("'></td><td><input type='checkbox' name='show_");
			html.append(n).append("' value='ON'").append(visible.contains(col) ? " checked" : "").append("></td><td>");
			if (head != null) {
				html.append("<input name='title_").append(n).append("' value='");
				html.append(esc(XMLFunction.getElemValue(head, "PARAMETERS", "nome"))).append("'>");
			}
			html.append("</td><td><input name='order_").append(n).append("' size='3' value='").append(n);
			html.append("'></td></tr>\r\n");
		}
		endForm(html, cols.size(), ctx, out);
	}

	/**
	 * The parameter form of the shown style fields (only the field of SEQ "seq" when given),
	 * posting to saveParameters.
	 */
	public static void showParameters(WIMap ctx, ProjectBuilder prj, PrintWriter out) {
		GridSql grid = getGrid(ctx, prj);
		if (grid == null) {
			noLayout(ctx, out);
			return;
		}
		StringBuffer html = startForm("saveParameters", grid);
		int count = 0;
		List fields = getVisibleFields(grid.getLayout());
		for (int i = 0; i < fields.size(); i++) {
			Element field = (Element) fields.get(i);
			String seq = XMLFunction.getAttrValue(field, "SEQ");
			// An empty seq lists every shown field.
			if (!ctx.get("seq").equals("") && !ctx.get("seq").equals(seq)) {
				continue;
			}
			html.append("<tr><th colspan='2'>").append(esc(XMLFunction.getElemValue(field, "NAME")));
			html.append("</th></tr>\r\n");
			List names = getParameterNames(field);
			for (int j = 0; j < names.size(); j++) {
				String name = (String) names.get(j);
				// The count runs across all fields, so each pf_n, pn_n and pv_n is unique in the
				// form.
				count++;
				html.append("<tr><td>").append(esc(name)).append("<input type='hidden' name='pf_").append(count);
				html.append("' value='").append(esc(seq)).append("'><input type='hidden' name='pn_").append(count);
				html.append("' value='").append(esc(name)).append("'></td><td><input name='pv_").append(count);
				html.append("' size='40' value='").append(esc(XMLFunction.getElemValue(field, "PARAMETERS", name)));
				html.append("'></td></tr>\r\n");
			}
		}
		endForm(html, count, ctx, out);
	}

	/**
	 * The tree of the shown fields: the grid links to its column list, each field to its
	 * parameters; column fields sit under their head or detail.
	 */
	public static void showTreeview(WIMap ctx, ProjectBuilder prj, PrintWriter out) {
		GridSql grid = getGrid(ctx, prj);
		if (grid == null) {
			noLayout(ctx, out);
			return;
		}
		String link = "ProjComp?type=grid&amp;id=" + esc(grid.getId()) + "&amp;action=";
		StringBuffer html = new StringBuffer(HEAD);
		html.append("<ul><li><a href='").append(link).append("showColumns'>").append(esc(grid.getId()));
		html.append("</a><ul>\r\n");
		boolean inColumns = false;
		List fields = getVisibleFields(grid.getLayout());
		for (int i = 0; i < fields.size(); i++) {
			Element field = (Element) fields.get(i);
			String name = XMLFunction.getElemValue(field, "NAME");
			// Opens a nested list when a run of column fields starts, and closes it when the run
			// ends.
			if (isColumn(name) != inColumns) {
				html.append(inColumns ? "</ul>\r\n" : "<ul>\r\n");
				inColumns = !inColumns;
			}
			html.append("<li><a href='").append(link).append("showParameters&amp;seq=");
			html.append(esc(XMLFunction.getAttrValue(field, "SEQ"))).append("'>").append(esc(name));
			html.append("</a></li>\r\n");
		}
		// Closes a nested list still open after the last field.
		html.append(inColumns ? "</ul>" : "").append("</ul></li></ul></body></html>");
		out.println(html.toString());
		out.flush();
	}

	/**
	 * The SQL grid of request key "id" when it has a LAYOUT, else null.
	 */
	private static GridSql getGrid(WIMap ctx, ProjectBuilder prj) {
		// With no project, no grid is found.
		ProjectElement ele = (prj == null) ? null : prj.getGrids().getElement(ctx.get("id"));
		if (ele instanceof GridSql && ((GridSql) ele).getLayout() != null) {
			return (GridSql) ele;
		}
		return null;
	}

	private static void noLayout(WIMap ctx, PrintWriter out) {
		out.println(HEAD + i18n(ctx, "Este grid n\u00e3o tem um layout de estilo.") + "</body></html>");
		out.flush();
	}

	private static Element getIndex(Element layout) {
		Element index = layout.getChild("INDEX");
		// A missing INDEX is created and attached, so every caller gets a live one.
		if (index == null) {
			index = new Element("INDEX");
			layout.addContent(index);
		}
		return index;
	}

	private static Element getGroup(Element layout) {
		Element group = layout.getChild("USERFIELDS");
		// A missing group gives a detached empty element, so lookups find nothing and the layout
		// is not changed.
		return (group == null) ? new Element("USERFIELDS") : group;
	}

	/**
	 * The element an INDEX entry (group name and SEQ) points to, or null.
	 */
	private static Element getField(Element layout, Element entry) {
		// The entry's name is the group, and the child tag is that name minus its last letter. For
		// example, USERFIELDS gives USERFIELD, matched by SEQ.
		String group = entry.getName();
		return XMLFunction.getChildByAttribute(layout.getChild(group), group.substring(0, group.length() - 1),
				"SEQ", XMLFunction.getAttrValue(entry, "SEQ"));
	}

	/**
	 * The fields of the INDEX entries, in display order.
	 */
	private static List getVisibleFields(Element layout) {
		List fields = new ArrayList();
		Iterator it = getIndex(layout).getChildren().iterator();
		while (it.hasNext()) {
			Element field = getField(layout, (Element) it.next());
			if (field != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static Element findField(Element layout, String name) {
		Iterator it = getGroup(layout).getChildren("USERFIELD").iterator();
		while (it.hasNext()) {
			Element field = (Element) it.next();
			if (XMLFunction.getElemValue(field, "NAME").equals(name)) {
				return field;
			}
		}
		return null;
	}

	private static boolean isColumn(String name) {
		return name.startsWith("head-") || name.startsWith("detail-");
	}

	private static void addColumn(List cols, String name) {
		if (isColumn(name)) {
			// The column is what follows the first '-'. For example, "head-price" gives "price"
			// and "detail-a-b" gives "a-b".
			String col = name.substring(name.indexOf('-') + 1);
			if (!cols.contains(col)) {
				cols.add(col);
			}
		}
	}

	/**
	 * New INDEX entries for the prefix fields of the shown columns, in order.
	 */
	private static List columnEntries(Element layout, List shown, String prefix) {
		List entries = new ArrayList();
		for (int i = 0; i < shown.size(); i++) {
			Element field = findField(layout, prefix + ((Object[]) shown.get(i))[2]);
			if (field != null) {
				// Entries are named USERFIELDS, the form getField resolves.
				entries.add(new Element("USERFIELDS").setAttribute("SEQ", XMLFunction.getAttrValue(field, "SEQ")));
			}
		}
		return entries;
	}

	/**
	 * The parameter names of a style field: the stored ones, then those of its component's wiz
	 * markers not yet listed (ignoring case).
	 */
	private static List getParameterNames(Element field) {
		List names = new ArrayList();
		List lower = new ArrayList();
		List keys = new ArrayList();
		Element params = field.getChild("PARAMETERS");
		if (params != null) {
			Iterator it = params.getChildren().iterator();
			while (it.hasNext()) {
				keys.add(((Element) it.next()).getName());
			}
		}
		// The stored PARAMETERS names come first, so their spelling wins when the wiz markers
		// repeat a name in another case.
		keys.addAll(UserField.getWizMap(new UserField(field).getContent()).keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			// The name is the key up to the first dot, or the second piece when the first starts
			// with '['. Names starting with '{' are skipped.
			String name = StringA.piece(key, ".", 1);
			if (name.startsWith("[")) {
				name = StringA.piece(key, ".", 2);
			}
			if (!name.equals("") && !name.startsWith("{") && !lower.contains(name.toLowerCase())) {
				lower.add(name.toLowerCase());
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Start of a form that posts to ProjComp?type=grid with the action and the grid id.
	 */
	private static StringBuffer startForm(String action, GridSql grid) {
		StringBuffer html = new StringBuffer(HEAD);
		html.append("<form method='post' action='ProjComp?type=grid&amp;action=").append(action).append("&amp;id=");
		return html.append(esc(grid.getId())).append("'><table>\r\n");
	}

	/**
	 * Closes a form of startForm with the count of rows and the submit button, and prints it.
	 */
	private static void endForm(StringBuffer html, int count, WIMap ctx, PrintWriter out) {
		// count tells the save action how many numbered rows to read.
		html.append("</table><input type='hidden' name='count' value='").append(count).append("'>");
		html.append("<input type='submit' class='button' value='").append(i18n(ctx, "Gravar"));
		html.append("'></form></body></html>");
		out.println(html.toString());
		out.flush();
	}

	private static String esc(String s) {
		return StringAHtml.textToHtml(s, false, false);
	}

	private static String i18n(WIMap ctx, String text) {
		return DevelFunction.i18n(ctx, text);
	}
}

/*
 * Generates a complete CRUD page for one database table of the current project: a form layout, a
 * pre-page that loads the grid, combo and record being edited, and a post-page that updates,
 * inserts or deletes. execute stores the request map, database aliases, project, primary keys and
 * imported keys in fields; createPage then loads the column settings into fields and hands the
 * same state to every builder method. createPrePage must run before createPosPage, because the
 * post-page is skipped when the pre-page got no object. The page and layout are written to disk, a
 * JSP is generated, and the layout file's timestamp is returned in tmp.pagina.data.
 */
package br.com.prisara.wicrud;

import br.com.prisara.builder.JspGenerator;
import br.com.prisara.builder.component.GridBuilder;
import br.com.prisara.builder.component.GridLayout;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.component.Combo;
import br.com.prisara.component.ComboRef;
import br.com.prisara.component.GridRef;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.KillElement;
import br.com.prisara.component.ObjectElement;
import br.com.prisara.component.Page;
import br.com.prisara.component.RedirConditional;
import br.com.prisara.component.UpdateElement;
import br.com.prisara.database.ResultSet;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.exception.WIException;
import br.com.prisara.exception.UserException;
import br.com.prisara.integration.AbstractConnector;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.InterfaceHeaders;
import br.com.prisara.layout.FormField;
import br.com.prisara.layout.Layout;
import br.com.prisara.layout.TextField;
import br.com.prisara.layout.UserField;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class CreateLayoutPos extends AbstractConnector {

    /**
     * Request variables (table, tmp.obj.*, wicrud.*, con.*); read by every builder and used to
     * resolve the SQL variables.
     */
    private WIMap wiMap;

    private ProjectBuilder project;

    /**
     * Supplies the "aplicacao" alias for the application tables and the "wicrud" alias for the
     * stored column settings.
     */
    private DatabaseAliases dba;

    /**
     * Primary key column names of the table; combo, grid, delete and max-id code use only the
     * first entry as the record id.
     */
    private List pkeys;

    /**
     * Imported keys of the table; getFormFields takes the part of an entry before its first dot as
     * the referenced table, and getGridSql turns its "->" into the join's equality.
     */
    private Set fkeys;

    /**
     * Column settings as CampoFormulario objects, in in_ordem order; filled by createPage before
     * any method that iterates over it runs.
     */
    private List fields;

    private JspGenerator jspGenerator;

    /**
     * Loads all shared state first, so none of the builder methods may be called before this.
     */
    public void execute(WIMap wiMap, DatabaseAliases dba, InterfaceHeaders ih)
            throws UserException {
        this.dba = dba;
        this.wiMap = wiMap;
        this.project =
                new ProjectsBuilder().get(wiMap
                        .get("currentproject"));
        // Registers the project with DevelParams before any builder runs.
        DevelParams.setProject(project);

        pkeys = DevelFunction.getPrimaryKeys(dba.get("aplicacao"), wiMap
                .get("table"));
        // Wrapping the keys in a HashSet drops duplicates, but the iteration order becomes
        // unspecified, so getFormFields takes whichever matching key it meets first.
        fkeys =
                new HashSet(DevelFunction.getImportedKeys(dba.get("aplicacao"),
                        wiMap.get("table")));

        this.jspGenerator = new JspGenerator(project.getId(), project
                .getCvsUser());

        createPage();
    }

    /**
     * Cria a página e o layout sendo editada.
     */
    private void createPage() {
        // The page id is trimmed because it also names the layout file and the generated JSP.
        String pageId = wiMap.get("tmp.obj.nm_pagina").trim();
        PageBuilder page = new PageBuilder(pageId);
        page.setProject(project);
        page.setTitle(wiMap.get("tmp.obj.ds_tabela").trim());
        // JSF is turned on only when wicrud.jsf equals "true", ignoring case; any other value,
        // including empty, leaves it off.
        page.setJsf(wiMap.get("wicrud.jsf").equalsIgnoreCase("true"));
        page.setMime("html");
        page.setBrowserCache("false");
        page.setNoLogin("OFF");
        page.setSecurity("OFF");
        page.setSysPage("OFF");

        // Drops any existing layout of this page, so the page is rebuilt from a fresh LAYOUT
        // element with empty HEAD and INDEX children.
        Layout.remove(page);
        Element layoutElement = new Element("LAYOUT");
        layoutElement.getChildren().add(new Element("HEAD"));
        layoutElement.getChildren().add(new Element("INDEX"));
        Layout layout = new Layout(layoutElement, page, wiMap);
        layout.getHeader().setTemplate(wiMap.get("wicrud.template"));

        // Must come before the three create calls, since all of them iterate over fields.
        this.fields = getFormFields();

        // The pre-page is built first because createPosPage checks the pre-page's objects to
        // decide whether to add anything.
        createPrePage(page);

        createPageLayout(layout);

        createPosPage(page);

        // Grava as modificações em disco
        layout.write();
        page.write();
        project.getPages().putElement(page);

        this.jspGenerator.makePage(page.getId(), true);

        wiMap.put("tmp.pagina.data", getDateTime(project, page.getId()));
    }

    /**
     * Returns the last-modified time of the page's layout XML as "yyyy-MM-dd HH:mm:ss" in the
     * default time zone, or an empty string when the file does not exist.
     */
    protected static String getDateTime(ProjectBuilder project, String pageId) {
        String pagePath =
                Directory.prjLayout(project, pageId + ".xml");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = "";
        File file = new File(pagePath);
        if (file.exists()) {
            date = sdf.format(new Date(file.lastModified()));
        }
        return date;
    }

    /**
     * Pega os campos que o usuário incluiu no formulário na tela anterior, e
     * cria o formulário.
     */
    private void createPageLayout(Layout layout) {
        // Inclui o header
        layout.getHeader().setCSSLink("/|wi.proj.id|/css/crud.css");
        layout.getHeader().setJSLink("/|wi.proj.id|/js/crud.js");

        // Same object name that createObject fills, so each form field shows the value loaded for
        // the record being edited.
        String wiObj = "tmp.edt";

        // Formulário
        FormField form = new FormField();
        form.setAction("/|wi.proj.id|/|wi.page.id|.wsp");
        form.setName(wiObj);
        form.setWIObject(wiObj);
        form.setLabel("Objeto " + wiObj);
        form.setMethod("post");
        form.setNewLine(true);
        // Appending at layout.size() keeps the elements in the order they are created: form,
        // hiddens, fields, buttons, grid.
        layout.setLayoutElement(layout.size(), form);

        insertHiddens(layout);

        // Inclui os campos do formulário
        boolean first = true;

        boolean filtrar = false;
        boolean alterar = false;
        boolean excluir = !wiMap.get("tmp.obj.in_excluir").equals("");

        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            // Columns that are neither edited nor filtered are left out of the form; grid-only
            // columns appear only in the grid.
            if (!(cf.isObjeto() || cf.isFiltro())) {
                continue;
            }
            // Não inclui os campos auto-incremento
            if (cf.isAutoIncremento()) {
                continue;
            }

            // The flags collect over the placed fields: any filter field shows the search button,
            // and any edited field shows new and save.
            filtrar = (filtrar || cf.isFiltro());
            alterar = (alterar || cf.isObjeto());

            UserField usr = new UserField();
            usr.setNewLine(true);
            String fldName = wiObj + "." + cf.getNome();
            usr.setName(fldName);
            // Each field is rendered by the user component named in the column's nm_tipo_coluna
            // setting.
            usr.setDataType("USR:#" + cf.getElemento() + ".xml");
            // Only the component configured as wicrud.comboComponent gets a comboid, which points
            // at the combo variable that the combo id names.
            if (wiMap.get("wicrud.comboComponent").equals(cf.getElemento())) {
                usr.setParameter("comboid", "|combo." + cf.getComboId() + "|");
            }
            usr.setParameter("valor", "|" + fldName + "|");
            usr.setParameter("legenda", cf.getLegenda());
            if (cf.isObrigatorio()) {
                usr.setParameter("obrigatorio", "true");
            }
            if (cf.isFiltro()) {
                usr.setParameter("filtro", "true");
            }
            // The first placed field gets class "completo" and every later one "baixo".
            usr.setParameter("class", first ? "completo" : "baixo");
            layout.setLayoutElement(layout.size(), usr);
            first = false;
        }
        // The delete button shows only when deletion was requested and at least one edited,
        // non-auto-increment field was placed.
        excluir = excluir && alterar;

        UserField crudBtn = new UserField();
        crudBtn.setNewLine(true);
        crudBtn.setName("Botões CRUD");
        crudBtn.setDataType("USR:#" + wiMap.get("wicrud.buttonComponent")
                + ".xml");
        // Booleans become the strings "true" or "false" through string concatenation.
        crudBtn.setParameter("mostrapesq", filtrar + "");
        crudBtn.setParameter("mostranovo", alterar + "");
        crudBtn.setParameter("mostrasalvar", alterar + "");
        crudBtn.setParameter("mostraexcluir", excluir + "");
        layout.setLayoutElement(layout.size(), crudBtn);

        // The grid is placed under the same condition, a non-empty grid style, that makes
        // createPrePage build it.
        if (!wiMap.get("tmp.obj.nm_estilo").equals("")) {
            String gridId = wiMap.get("tmp.obj.nm_grid");
            UserField grid = new UserField();
            grid.setNewLine(true);
            grid.setName("Grid " + gridId);
            grid.setDataType("USR:#" + wiMap.get("wicrud.gridComponent")
                    + ".xml");
            grid.setParameter("gridid", gridId);
            layout.setLayoutElement(layout.size(), grid);
        }
    }

    private void insertHiddens(Layout layout) {

        // vars and values are paired by index, so both arrays must keep the same length and order;
        // wi.page.prev carries the current page id and the rest carry their own values.
        String[] vars =
                new String[] { "wi.page.prev", "wi.token",
                        "tmp.acao", "tmp.id" };

        String[] values =
                new String[] { "|wi.page.id|", "|wi.token|", "|tmp.acao|",
                        "|tmp.id|" };

        for (int i = 0; i < vars.length; i++) {
            TextField t = new TextField();
            t.setName(vars[i]);
            t.setNewLine(true);
            t.setType("4");
            t.setValue(values[i]);
            layout.addTextField(t);
        }
    }

    /**
     * A pré-página pode conter grids, combos e objetos. No caso ela apenas
     * executará o que for necessário para o formulário da página.
     */
    private void createPrePage(Page page) {
        // Grid, combo and object are added in that order; each is built and saved to the project
        // as it is created.
        AbstractPageAction prePage = page.getPrePage();

        // Se tem estilo de grid, cria grid
        if (!wiMap.get("tmp.obj.nm_estilo").equals("")) {
            prePage.addGridRef(createGrid());
        }

        // Se tem combo, cria combo
        if (wiMap.get("tmp.obj.in_combo").equals("1")) {
            prePage.addComboRef(createCombo());
        }

        // Cria objeto para recuperar dados para alteração
        ObjectElement oe = createObject();
        // createObject returns null when no column is marked as object, and then the pre-page has
        // no object and createPosPage adds nothing.
        if (null != oe) {
            prePage.addObject(oe);
        }
    }

    /**
     * Cria o combo para a WSP.
     */
    private ComboRef createCombo() {
        String comboId = wiMap.get("tmp.obj.nm_combo");
        Combo combo = new Combo(comboId);
        combo.setDatabase(wiMap.get("con.nm_database"));
        combo.setDescription("Combo " + comboId);

        // The first primary key column is the combo's key.
        String key = (String) pkeys.get(0);
        combo.setKey("|" + key + "|");

        String value = wiMap.get("tmp.obj.ds_combo").trim();
        // A description containing pipes is used as a text template; splitting on "|" puts the
        // variable names at odd indexes. For "|nome| - |sigla|" the split gives "", "nome", " - ",
        // "sigla", so the select list becomes "nome, sigla".
        if (value.indexOf("|") > -1) {
            combo.setText(value);

            String[] vars = value.split("\\|");
            String s = "";
            for (int i = 0; i < vars.length; i++) {
                if (i % 2 != 0) {
                    if (!"".equals(s)) {
                        s += ", ";
                    }
                    s += vars[i];
                }
            }
            value = s;
        } else {
            // A plain column name is wrapped in pipes to become the combo text.
            combo.setText("|" + value + "|");
        }

        // ORDER BY 2 sorts by the first description column; with key id and value nome the SQL is
        // "SELECT id, nome FROM t ORDER BY 2".
        String sql =
                "SELECT " + key + ", " + value + "\nFROM " + wiMap.get("table")
                        + "\nORDER BY 2";
        combo.setSql(sql);
        combo.setSqlFilter("%*?'");

        // The combo is registered in the project and written, then its JSP is generated.
        project.getCombos().putElement(combo);
        ((ProjectElementsBuilder) project.getCombos()).write(combo);

        ComboRef comboRef = new ComboRef();
        comboRef.setCondition("true");
        comboRef.setId(comboId);

        jspGenerator.makeCombo(comboId);

        return comboRef;
    }

    /**
     * Cria objeto suporte ao formulário. tmp.edt.
     */
    private ObjectElement createObject() {
        ObjectElement oe = new ObjectElement();
        oe.setDescription("Objeto tmp.edt");
        // The record is loaded for every action except the search action "pesq".
        oe.setCondition("|tmp.acao|!=pesq");
        oe.setDatabase(wiMap.get("con.nm_database"));
        oe.setWIObj("tmp.edt");
        oe.setSqlFilter("%*?'");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        boolean first = true;
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            // Unlike the form, this select also includes auto-increment object columns.
            if (!cf.isObjeto()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append(",\n  ");
            }
            sb.append(cf.getNome());
        }
        // No object column means no SELECT list, so null is returned instead of invalid SQL.
        if (first) {
            return null;
        }

        String table = wiMap.get("table");
        sb.append("\nFROM " + table);

        // Every primary key column is compared with the same tmp.id value; with keys a and b the
        // clause is "a = ?|tmp.id| AND b = ?|tmp.id|". No primary key means no WHERE clause at
        // all.
        StringBuilder where = new StringBuilder();
        it = pkeys.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(id).append(" = ?|tmp.id|");
        }
        if (where.length() > 0) {
            sb.append("\nWHERE ").append(where);
        }

        oe.setSql(sb.toString());

        return oe;
    }

    /**
     * Cria um grid no projeto.
     * 
     * @return A referência ao grid.
     */
    private GridRef createGrid() {
        String gridId = wiMap.get("tmp.obj.nm_grid");
        WIMap myMap = setGridParameters(gridId);
        // The first primary key is given to the grid under wi.startup.id.
        myMap.put("wi.startup.id", (String) pkeys.get(0));

        // The builder's output goes to a StringWriter that is never read, so it is thrown away.
        PrintWriter sw = new PrintWriter(new StringWriter());
        GridBuilder gridBld = new GridBuilder(myMap, sw);
        try {
            gridBld.execute();
        } catch (Exception e) {
            // Any builder failure is turned into a WIException that keeps only the message.
            throw new WIException(e.getMessage());
        }

        // The grid is read back from the project by id after the builder saved it, then its
        // columns are adjusted and it is written again.
        GridSql grid = (GridSql) project.getGrids().get(gridId);
        changeHeaders(grid);
        grid.setIgnoreVars("tmp.resp");

        gridBld.write(grid);

        GridRef gridRef = new GridRef();
        gridRef.setCondition("true");
        gridRef.setDescription(grid.getDescription());
        gridRef.setId(gridId);

        return gridRef;
    }

    /**
     * Monta o mapa de parâmetros necessários à criação de um grid no projeto.
     * 
     * @param gridId O id do grid.
     * @return O mapa com os parâmetros.
     */
    private WIMap setGridParameters(String gridId) {
        // Grid-specific keys are put into the map returned by cloneMe, and that map is passed to
        // GridBuilder.
        WIMap myMap = wiMap.cloneMe();

        myMap.put("id", gridId);
        myMap.put("oldId", gridId);
        myMap.put("action", "save");
        myMap.put("database", wiMap.get("con.nm_database"));
        myMap.put("descri", "Grid " + gridId);
        myMap.put("filter", "%*?'\"");
        myMap.put("gridstyle", wiMap.get("tmp.obj.nm_estilo"));
        myMap.put("grtype", "SQLS");
        myMap.put("limit", "10");
        myMap.put("make", "on");
        myMap.put("model", "simple");
        myMap.put("nprj", project.getId());
        myMap.put("regline", "2");
        // The grid SQL is built from fields, so this needs getFormFields to have run.
        myMap.put("sql", getGridSql());
        myMap.put("type", "grid");
        // The builder gets a session wrapped around the current HTTP request.
        myMap.putObj("bld-session", new WISession(getParams().getHttpRequest()));

        return myMap;
    }

    private void changeHeaders(GridSql grid) {
        Element layout = grid.getLayout();
        Element cols = layout.getChild("USERFIELDS");
        Iterator i = cols.getChildren().iterator();
        while (i.hasNext()) {
            Element usr = (Element) i.next();
            String name = usr.getChildText("NAME");

            // Column user fields are named "head-X" or "detail-X"; X is the text between the first
            // and second hyphen, so "head-nome" gives tipo "head" and campo "nome".
            if (name.startsWith("head-") || name.startsWith("detail-")) {
                String tipo = name.split("-")[0];
                String campo = name.split("-")[1];
                CampoFormulario cf = null;
                Iterator it = fields.iterator();
                while (it.hasNext()) {
                    CampoFormulario c = (CampoFormulario) it.next();
                    // A column may match either the field name or the description column taken
                    // from a referenced table.
                    if (campo.equals(c.getNome())
                            || campo.equals(c.getCampoDescricao())) {
                        cf = c;
                        break;
                    }
                }
                // Columns with no matching field, or whose field is not marked for the grid, are
                // removed through the iterator, which allows removal while iterating.
                if (null == cf || !cf.isGrid()) {
                    i.remove();
                    continue;
                }
                // Only header cells get the field's legend as caption; detail cells are left as
                // they are.
                if (tipo.equals("head")) {
                    Element nome = usr.getChild("PARAMETERS").getChild("nome");
                    nome.setText(cf.getLegenda());
                }
                continue;
            }
            // The plain "detail" row gets the first primary key as its id parameter.
            if (name.equals("detail")) {
                UserField u = new UserField(usr);
                u.setParameter("id", "|" + pkeys.get(0) + "|");
            }
        }

        // The grid layout is rebuilt after the user fields change.
        GridLayout.makeLayout(grid);
    }

    /**
     * Monta a sql necessária aos campos do grid.
     * 
     * @return A sql do grid.
     */
    private String getGridSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");

        StringBuilder where = new StringBuilder();

        boolean firstSelect = true;
        boolean firstWhere = true;
        Set tabelas = new HashSet();
        StringBuilder from = new StringBuilder(wiMap.get("table"));

        // PostgreSQL uses ILIKE for matching that ignores case; other connections use LIKE.
        String like =
                wiMap.get("con.nm_conexao").equals("POSTGRESQL") ? "ILIKE"
                        : "LIKE";

        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            String tabela = wiMap.get("table");

            // Primary key columns are always selected, even when they are not marked for the grid.
            if (cf.isGrid() || cf.isChavePrimaria()) {

                if (firstSelect) {
                    firstSelect = false;
                } else {
                    sql.append(",\n  ");
                }

                // A column with a referenced table and a description column selects that
                // description through a LEFT JOIN, so rows with no match are kept.
                if (null != cf.getTabelaOrigem()
                        && !"".equals(cf.getCampoDescricao())) {
                    tabela = cf.getTabelaOrigem();
                    int i = 1;
                    // Gera um alias único quando a mesma tabela é referenciada mais de uma vez
                    while (tabelas.contains(tabela)) {
                        tabela = cf.getTabelaOrigem() + "_" + (i++);
                    }
                    sql.append(tabela).append(".");
                    sql.append(cf.getCampoDescricao());

                    String fKey = cf.getFKey().replace("->", " = ");

                    from.append("\n  LEFT JOIN ");
                    from.append(cf.getTabelaOrigem());
                    if (i > 1) {
                        sql.append(" as ");
                        sql.append(cf.getNome());

                        // replaceFirst treats the table name as a regular expression and changes
                        // only its first occurrence in the join condition.
                        fKey =
                                fKey.replaceFirst(cf.getTabelaOrigem(), tabela);
                        from.append(" ").append(tabela);
                    }
                    from.append(" ON ");
                    from.append(fKey);
                } else {
                    sql.append(tabela).append(".").append(cf.getNome());
                }
                tabelas.add(tabela);
            }

            // Each filter is wrapped in an OR with an empty-value test, so an empty field matches
            // every row. A VARCHAR column nome on PostgreSQL gives "(t.nome ILIKE
            // '%|tmp.edt.nome|%' OR '|tmp.edt.nome|' = '')"; other types use equality.
            if (cf.isFiltro()) {
                if (firstWhere) {
                    firstWhere = false;
                } else {
                    where.append("\n  AND ");
                }
                String campo = wiMap.get("table") + "." + cf.getNome();
                // Only VARCHAR columns get pattern matching; any other type, CHAR included, is
                // compared with equality.
                if (cf.getSqlType() == java.sql.Types.VARCHAR) {
                    where.append("(").append(campo);
                    where.append(" ").append(like).append(" '%|tmp.edt.");
                    where.append(cf.getNome()).append("|%'");
                } else {
                    where.append("(").append(campo);
                    where.append(" = ?|tmp.edt.");
                    where.append(cf.getNome()).append("|");
                }
                where.append(" OR '|tmp.edt.").append(cf.getNome()).append(
                        "|' = '')");
            }
        }

        sql.append("\nFROM ").append(from.toString());

        if (where.length() > 0) {
            sql.append("\nWHERE ").append(where);
        }

        return sql.toString();
    }

    private List getFormFields() {
        List list = new ArrayList();

        // Column settings come from the "wicrud" alias, and table structure comes from the
        // "aplicacao" alias.
        DatabaseHandler dh = dba.get("wicrud");
        String query =
                "SELECT nm_coluna, ds_legenda, nm_tipo_coluna, in_obrigatorio,"
                        + " in_filtro, in_objeto, in_buscaid, in_grid FROM"
                        + " coluna_tabela where nm_tabela = ?|table| and"
                        + " nm_database = ?|con.nm_database|"
                        + " ORDER BY in_ordem";

        try {
            DatabaseHandler dhAplic = dba.get("aplicacao");
            // The table is queried only to read its ResultSetMetaData for auto-increment and SQL
            // type.
            ResultSet set =
                    dhAplic.execute("select * from |table|", wiMap, 0, 1);
            ResultSetMetaData metaData = set.getMetaData();

            ResultSet rs = dh.execute(query, wiMap);

            while (rs.next() > 0) {
                CampoFormulario cf = new CampoFormulario();
                cf.setNome(rs.column("nm_coluna"));
                cf.setLegenda(rs.column("ds_legenda"));
                cf.setElemento(rs.column("nm_tipo_coluna"));
                // Each flag is true only when its column holds "s" in either case.
                cf.setObrigatorio(rs.column("in_obrigatorio")
                        .equalsIgnoreCase("s"));
                cf.setFiltro(rs.column("in_filtro").equalsIgnoreCase("s"));
                cf.setObjeto(rs.column("in_objeto").equalsIgnoreCase("s"));
                cf.setBuscaId(rs.column("in_buscaid").equalsIgnoreCase("s"));
                cf.setGrid(rs.column("in_grid").equalsIgnoreCase("s"));

                cf.setChavePrimaria(pkeys.contains(cf.getNome()));

                // Each configured column must exist in the table; its index is used to read the
                // metadata.
                int i = set.columnIndex(cf.getNome());

                cf.setAutoIncremento(metaData.isAutoIncrement(i));
                cf.setSqlType(metaData.getColumnType(i));

                if (null != fkeys) {
                    String column = wiMap.get("table") + "." + cf.getNome();
                    Iterator it = fkeys.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        // A key matches when it ends with "table.column" of this field, and only
                        // the first match is used.
                        if (key.endsWith(column)) {
                            String tabela = key.split("\\.")[0];
                            cf.setTabelaOrigem(tabela);
                            cf.setFKey(key);
                            // Looks up the referenced table's combo id and description column,
                            // which the form's combo and the grid's join use.
                            String sql =
                                    "select nm_combo, ds_combo from tabela"
                                            + " where nm_tabela = '" + tabela
                                            + "' and nm_database ="
                                            + " ?|con.nm_database|";
                            // The lookup runs on a cloned handler that is connected separately
                            // while rs is still being read, and the finally block closes it even
                            // if the lookup throws.
                            DatabaseHandler clone = dh.cloneMe();
                            clone.connect();
                            try {
                                ResultSet rsCombo = clone.execute(sql, wiMap);
                                rsCombo.next();

                                cf.setComboId(rsCombo.column(1));
                                cf.setCampoDescricao(rsCombo.column(2));
                            } finally {
                                clone.close();
                            }
                            clone = null;
                            break;
                        }
                    }
                }

                list.add(cf);
            }

        } catch (Exception e) {
            // Any failure during loading becomes a WIException with only the original message.
            throw new WIException(e.getMessage());
        }

        return list;
    }

    /**
     * Cria a lista de updates a executar. Item updates da pós-página.
     * 
     * @param page A página com o formulário.
     */
    private void createPosPage(Page page) {
        AbstractPageAction prePage = page.getPrePage();

        // OK. Se não tem objetos a preencher, não há como inserir/alterar.
        if (prePage.getObjects().isEmpty()) {
            return;
        }

        AbstractPageAction posPage = page.getPosPage();

        // wi.token.ok != true então volta ao formulário.
        RedirConditional redir = new RedirConditional();
        // A re-submission whose token check failed goes back to the form before any update runs.
        redir.setCondition("|wi.token.ok|!=true");
        redir
                .setDescription("Condição de re-submissão."
                        + " (Caso wi.token.ok = false não processa demais"
                        + " itens).");
        redir.setGo("/|wi.proj.id|/|wi.page.id|.wsp");
        posPage.addRedir(redir);

        // Documento update de alteração.
        UpdateElement ue = new UpdateElement();
        ue.setAutoCommit("ON");
        // Update and insert split on tmp.id: with action "ins" and tmp.id 7 the update runs; with
        // tmp.id empty the insert runs.
        String condition = "|tmp.acao|=ins && |tmp.id|!=";

        ue.setCondition(condition);
        ue.setDatabase(wiMap.get("con.nm_database"));
        ue.setDescription("Atualização dos dados da entidade "
                + wiMap.get("table"));
        ue.setNoMessage("Ocorreu um erro durante a atualização.<br>"
                + "Procure o administrador do e reporte o erro abaixo."
                + "<br>Erro: |wi.sql.msg|");
        ue.setMessageTrue("Atualização efetuada com sucesso.");
        ue.setSql(getUpdateSql());
        ue.setSqlFilter("'\"<>");
        ue.setWIObj("tmp.resp");

        posPage.addUpdate(ue);

        // Documento update de inclusão.
        ue = new UpdateElement();
        ue.setAutoCommit("ON");
        condition = "|tmp.acao|=ins && |tmp.id|=";
        ue.setCondition(condition);
        ue.setDatabase(wiMap.get("con.nm_database"));
        ue.setDescription("Inserção dos dados da entidade "
                + wiMap.get("table"));
        ue.setNoMessage("Ocorreu um erro durante a inserção.<br>"
                + "Procure o administrador do e reporte o erro abaixo."
                + "<br>Erro: |wi.sql.msg|");
        ue.setMessageTrue("Inserção efetuada com sucesso.");
        ue.setSql(getInsertSql());
        ue.setSqlFilter("'\"<>");
        ue.setWIObj("tmp.resp");

        posPage.addUpdate(ue);

        // Objeto de recuperação do id gerado na inclusão.
        ObjectElement oe = new ObjectElement();
        // Uses the insert condition, so the new key is read back only after an insert.
        oe.setCondition(condition);
        oe
                .setDescription("Objeto que recupera chave auto-incremento recém"
                        + " inserida no banco.");
        // Selects MAX of the key as id into object tmp, so the new key comes back as tmp.id.
        oe.setWIObj("tmp");
        oe.setDatabase(wiMap.get("con.nm_database"));
        oe.setSql(getObjectSql());
        oe.setSqlFilter("%*?'");

        posPage.addObject(oe);

        // Delete removes rows by the first primary key only, then clears the tmp.edt. values so
        // the form shows no deleted record.
        if (!wiMap.get("tmp.obj.in_excluir").equals("")) {
            // Documento update de exclusão.
            ue = new UpdateElement();
            ue.setDatabase(wiMap.get("con.nm_database"));
            ue.setDescription("Exclusão de registros da entidade "
                    + wiMap.get("table"));
            ue.setNoMessage("Ocorreu um erro durante a exclusão.<br>"
                    + "Procure o administrador do e reporte o erro abaixo."
                    + "<br>Erro: |wi.sql.msg|");
            ue.setMessageTrue("Exclusão efetuada com sucesso.");
            ue.setSqlFilter("'\"<>");
            ue.setWIObj("tmp.resp");

            condition = "|tmp.acao|=excluir && |tmp.id|!=";
            ue.setCondition(condition);

            StringBuilder sqlRemove = new StringBuilder();
            sqlRemove.append("DELETE FROM ");
            sqlRemove.append(wiMap.get("table")).append("\nWHERE ");
            sqlRemove.append(pkeys.get(0)).append(" = ?|tmp.id|");
            ue.setSql(sqlRemove.toString());

            posPage.addUpdate(ue);

            // Documento Kill excluir dados do bean.
            KillElement k = new KillElement();
            k.setCondition(condition);
            k.setDescription("Remove dados do registro excluido");
            k.setWIObj("tmp.edt.");
            posPage.addKill(k);
        }
    }

    private String getUpdateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(wiMap.get("table")).append("\n");
        sb.append("  SET ");

        boolean first = true;
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            // Primary key columns are left out of SET and appear only in WHERE, so a record's key
            // is never changed.
            if (!cf.isObjeto() || this.pkeys.indexOf(cf.getNome()) != -1) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append(",\n    ");
            }

            sb.append(cf.getNome()).append(" = ?|tmp.edt.");
            sb.append(cf.getNome()).append("|");
        }

        StringBuilder where = new StringBuilder();
        it = pkeys.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(id).append(" = ?|tmp.id|");
        }

        // With fields nome, email and key id the result is "UPDATE t SET nome = ?|tmp.edt.nome|,
        // email = ?|tmp.edt.email| WHERE id = ?|tmp.id|".
        if (where.length() > 0) {
            sb.append("\n  WHERE ").append(where);
        }

        return sb.toString();
    }

    private String getInsertSql() {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();

        boolean first = true;
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            // Auto-increment columns are left out so the database assigns them.
            if (!cf.isObjeto() || cf.isAutoIncremento()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                names.append(",\n  ");
                values.append(",\n  ");
            }

            names.append(cf.getNome());
            values.append("?|tmp.edt.").append(cf.getNome()).append("|");
        }

        // With fields nome and email the statement is "INSERT INTO t(nome, email) VALUES
        // (?|tmp.edt.nome|, ?|tmp.edt.email|)", with line breaks after each comma.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(wiMap.get("table")).append("(\n  ");
        sb.append(names).append(")\nVALUES (\n  ");
        sb.append(values).append(")");

        return sb.toString();
    }

    /**
     * Reads the newest key value, narrowed by the columns marked in_buscaid to the values just
     * submitted; with no such column it takes the table-wide maximum.
     */
    private String getObjectSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT MAX(").append(pkeys.get(0)).append(") as id");
        sb.append("\n  FROM ").append(wiMap.get("table"));

        boolean first = true;
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            CampoFormulario cf = (CampoFormulario) it.next();
            if (!cf.isBuscaId()) {
                continue;
            }
            if (first) {
                first = false;
                sb.append("\n  WHERE ");
            } else {
                sb.append("\n    AND ");
            }

            sb.append(cf.getNome()).append(" = ?|tmp.edt.");
            sb.append(cf.getNome()).append("|");
        }

        // MAX yields a single row, so ORDER BY 1 DESC does not change the result.
        sb.append("\n  ORDER BY 1 DESC");

        return sb.toString();
    }

}

/*
 * Drives the grid jobs of the ProjComp servlet over HTTP against one BuilderTomcat shared by all
 * tests. The server holds project gp and an H2 database dbh2 with tables cliente and pedido. Each
 * test saves grids under its own ids, then checks the page returned, the definition under
 * WEB-INF/definitions/grids and the JSPs under grids/<id>. save and sqlGrid put fixed form fields
 * before the caller's name and value pairs, while read and def resolve files in the project
 * folder. Since server and project are shared, ids must differ between tests.
 */
package br.com.prisara.grid;

import static org.junit.Assert.*;

import br.com.prisara.BuilderTomcat;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of ProjComp?type=grid (GridBuilder) on project "gp" with an H2 database "dbh2".
 */
public class GridBuilderTest
{
    static BuilderTomcat t;
    static File prj;
    /**
     * The JDBC URL is kept so the connection test can find H2's trace file and open a connection
     * of its own.
     */
    static String url;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        t.newProject("gp");
        // h2 creates the database with the two tables and returns its URL, which database
        // registers in the project as dbh2.
        t.database("dbh2", url = t.h2("grid", "create table cliente(id int primary key, nome varchar(40), cidade varchar(40))",
                "create table pedido(num int primary key, total decimal(10,2))"));
        prj = new File(t.webapps, "gp");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    /**
     * Form fields travel as a flat array of name and value pairs, the eight fixed entries first
     * and then more, with oldID equal to id. For example save("x", "SQLS", "a", "1") posts
     * action=save, id=x, oldID=x, grtype=SQLS, a=1.
     */
    static String save(String id, String grtype, String... more) throws Exception
    {
        String[] pairs = new String[more.length + 8];
        String[] head = {"action", "save", "id", id, "oldID", id, "grtype", grtype};
        System.arraycopy(head, 0, pairs, 0, 8);
        System.arraycopy(more, 0, pairs, 8, more.length);
        return t.post("ProjComp?type=grid", pairs);
    }

    /**
     * sqlGrid adds the query, database dbh2 and make=on in front of more, and always saves type
     * SQLS.
     */
    static String sqlGrid(String id, String sql, String... more) throws Exception
    {
        String[] pairs = new String[more.length + 6];
        String[] head = {"SQL", sql, "database", "dbh2", "make", "on"};
        System.arraycopy(head, 0, pairs, 0, 6);
        System.arraycopy(more, 0, pairs, 6, more.length);
        return save(id, "SQLS", pairs);
    }

    static String read(String path) throws Exception
    {
        return BuilderTomcat.read(new File(prj, path));
    }

    static String def(String path) throws Exception
    {
        // The kind folder is part of path, so def("sql/cli") reads
        // WEB-INF/definitions/grids/sql/cli.xml.
        return read("WEB-INF/definitions/grids/" + path + ".xml");
    }

    @Test
    public void menuListsGridsOfEachType() throws Exception
    {
        sqlGrid("mcli", "select nome from cliente", "regLine", "2");
        save("mnav", "HTMLS", "gridType", "Navigator");
        String menu = t.get("ProjComp?type=grid&action=menu");
        // The menu's new-grid entry passes XMLOUTS as type. SQL grids are selected without a type
        // argument, while other grids pass theirs.
        assertTrue(menu.contains("select('*novo*','grid','&grtype=XMLOUTS')"));
        assertTrue(menu.contains("select('mcli','grid')"));
        assertTrue(menu.contains("select('mnav','grid','&grtype=HTMLS')"));
        assertTrue(menu.contains("function select(id, type, extra)"));
    }

    @Test
    public void selectShowsTheGridOrABlankForm() throws Exception
    {
        sqlGrid("scli", "select nome from cliente", "regLine", "2", "descri", "Clientes");
        String page = t.get("ProjComp?type=grid&action=select&id=scli");
        // The edit form carries the grid's id as oldID; for *novo* a blank XMLOut form comes up
        // with make checked.
        assertTrue(page.contains("<input type=\"hidden\" name=\"oldID\" value=\"scli\">"));
        assertTrue(page.contains(">select nome from cliente</textarea>"));
        assertTrue(page.contains("<option selected value='dbh2'>"));
        assertTrue(page.contains("value=\"Clientes\""));
        page = t.get("ProjComp?type=grid&action=select&id=*novo*&grtype=XMLOUTS");
        assertTrue(page.contains("<b>Grid XMLOut</b>"));
        assertTrue(page.contains("name=\"make\" value=\"on\" checked"));
    }

    @Test
    public void saveMakesTheGridFromTheColumnsOfItsSql() throws Exception
    {
        sqlGrid("cli", "select id, nome from cliente", "regLine", "2");
        String xml = def("sql/cli");
        // Headers and variables come from the query's result columns as H2 reports them, upper
        // case: id gives ID, nome gives NOME.
        assertTrue(xml.contains("<th>ID</th>"));
        assertTrue(xml.contains("<ROWSTART><![CDATA[<tr style='|grid.bgcolor|'>"));
        assertTrue(read("grids/cli/register.jsp").contains("<td><wi:out var=\"NOME\"/>&nbsp;</td>"));
        assertTrue(read("grids/cli/grid.jsp").contains("sql=\"select id, nome from cliente\""));
        // slip 22: with register line 1 the detail row gets the row colour too
        sqlGrid("cli1", "select nome from cliente", "regLine", "1");
        assertTrue(def("sql/cli1").contains("<ROWSTART><![CDATA[<tr style='|grid.bgcolor|'>"));
    }

    @Test
    public void saveWithAStyleBuildsTheLayoutFromItsFragments() throws Exception
    {
        // The style's fragments are files such as grid.simples.headCell.xml. The definition refers
        // to them through USR:$ entries, and they build START and one NAME per column, such as
        // detail-NOME.
        sqlGrid("est", "select id, nome from cliente", "regLine", "2", "gridStyle", "$simples");
        String xml = def("sql/est");
        assertTrue(xml.contains("<STYLE>$simples</STYLE>"));
        assertTrue(xml.contains("<DATATYPE>USR:$grid.simples.headCell.xml</DATATYPE>"));
        assertTrue(xml.contains("<NAME>detail-NOME</NAME>"));
        // The generated layout separates lines with \r\n, so assertions on it must include them.
        assertTrue(xml.contains("<START><![CDATA[<table cellspacing='0' border='1'>\r\n<tr>\r\n<th>ID</th>"));
        assertTrue(read("grids/est/norow.jsp").contains("Nenhum registro selecionado"));
    }

    @Test
    public void saveMakesHtmlAndXmlOutGrids() throws Exception
    {
        // hSize 7 spreads the register over seven columns, giving the head cell colspan 7;
        // calendar definitions go under html/calendar.
        save("cal", "HTMLS", "gridType", "Calendar", "regLine", "2", "hSize", "7", "make", "on");
        String xml = def("html/calendar/cal");
        assertTrue(xml.contains("<TYPE>Calendar</TYPE>"));
        assertTrue(xml.contains("<REGISTER><![CDATA[<td>|dia|</td>]]></REGISTER>"));
        assertTrue(xml.contains("<th colspan='7'>"));
        save("xped", "XMLOUTS", "SQL", "select num, total from pedido", "database", "dbh2",
             "root", "pedidos", "child", "pedido", "make", "on");
        // An XMLOut template holds a rowid tag and one tag per column; root and child name the
        // enclosing elements in grid.jsp.
        assertTrue(def("xmlout/xped").contains("<XMLTEMPLATE><![CDATA[<rowid>|rowid|</rowid>\r\n<NUM>|NUM|</NUM>"));
        assertTrue(read("grids/xped/grid.jsp").contains("root=\"pedidos\""));
    }

    @Test
    public void removeDeletesTheDefinition() throws Exception
    {
        sqlGrid("rem", "select nome from cliente", "regLine", "2");
        assertTrue(new File(prj, "WEB-INF/definitions/grids/sql/rem.xml").exists());
        // remove deletes the definition file, and the grid drops out of the menu.
        t.post("ProjComp?type=grid", "action", "remove", "id", "rem");
        assertFalse(new File(prj, "WEB-INF/definitions/grids/sql/rem.xml").exists());
        assertFalse(t.get("ProjComp?type=grid&action=menu").contains("'rem'"));
    }

    @Test
    public void showPrintsTheContent() throws Exception
    {
        sqlGrid("shw", "select nome from cliente", "regLine", "2");
        // show prints the layout with column placeholders such as |NOME|; showTemplateFile wraps
        // it in a design-mode page.
        assertTrue(t.get("ProjComp?type=grid&action=show&id=shw").contains("<td>|NOME|&nbsp;</td>"));
        assertTrue(t.get("ProjComp?type=grid&action=showTemplateFile&id=shw")
                .startsWith("<script>var designMode=true;</script><html><body><center>"));
    }

    @Test
    public void templateEditorsSaveOneTextOrSevenSegments() throws Exception
    {
        sqlGrid("tpl", "select nome from cliente", "regLine", "2", "gridStyle", "$simples");
        // file=simple shows the whole layout as one escaped text; the hasStyletrue class marks a
        // grid still built from a style.
        String page = t.get("ProjComp?type=grid&action=showTemplate&file=simple&id=tpl");
        assertTrue(page.contains("<p class=\"hasStyletrue\">"));
        assertTrue(page.contains("action=\"ProjComp?type=grid&action=saveTemplate&id=tpl\""));
        assertTrue(page.contains("&lt;th&gt;NOME&lt;/th&gt;"));
        // The single text is split into the grid's segments: the cell of the second row becomes
        // REGISTER, and STYLE is emptied so the layout no longer comes from style fragments.
        t.post("ProjComp?type=grid&action=saveTemplate&id=tpl", "file", "simple",
               "pageSource", "<table>\n<tr><td>T</td></tr>\n<tr><td>|NOME|</td></tr>\n<tr><td>-</td></tr>\n</table>");
        String xml = def("sql/tpl");
        assertTrue(xml.contains("<STYLE></STYLE>"));
        assertTrue(xml.contains("<REGISTER><![CDATA[<td>|NOME|</td>]]></REGISTER>"));
        // The multiple form posts the seven segments by name; the returned page shows them again
        // escaped, and noRow is written into norow.jsp.
        page = t.post("ProjComp?type=grid&action=saveTemplate&id=tpl", "file", "multiple", "start", "<table>",
                      "rowStart", "<tr>", "register", "<td>|NOME|</td>", "noRegister", "<td></td>",
                      "noRow", "<tr><td>vazio</td></tr>", "rowEnd", "</tr>", "end", "</table>");
        assertTrue(page.contains("<textarea name=\"noRow\" rows=\"3\" cols=\"90\">&lt;tr&gt;&lt;td&gt;vazio"));
        assertTrue(def("sql/tpl").contains("<UNIQUE />"));
        assertTrue(read("grids/tpl/norow.jsp").endsWith("<w:setGridElement><tr><td>vazio</td></tr></w:setGridElement>"));
        save("xtp", "XMLOUTS", "SQL", "select num from pedido", "database", "dbh2", "make", "on");
        // For an XMLOut grid the header text is shown back in the textarea exactly as saved.
        t.post("ProjComp?type=grid&action=saveTemplate&id=xtp", "file", "header", "pageSource", "<?xml version=\"1.0\"?>");
        assertTrue(t.get("ProjComp?type=grid&action=showTemplate&file=header&id=xtp")
                .contains("<textarea name=\"pageSource\" rows=\"25\" cols=\"100\"><?xml version=\"1.0\"?></textarea>"));
    }

    @Test
    public void gridWizardEditsColumnsAndParameters() throws Exception
    {
        sqlGrid("wiz", "select id, nome, cidade from cliente", "regLine", "2", "gridStyle", "$simples");
        assertTrue(t.get("ProjComp?type=grid&action=showGridWizard&id=wiz")
                .contains("ProjComp?type=grid&action=showColumns&id=wiz"));
        // the column and parameter forms post back to saveColumns and saveParameters
        String form = t.get("ProjComp?type=grid&action=showColumns&id=wiz");
        assertTrue(form.contains("name='col_3' value='CIDADE'") && form.contains("action=saveColumns&amp;id=wiz'>"));
        // count says how many col_n groups to read. CIDADE lacks show_n and is left out, and
        // order_n sets the column order, so NOME (order 1) comes before ID (order 2), now titled
        // Codigo.
        String page = t.post("ProjComp?type=grid&action=saveColumns&id=wiz", "count", "3",
                             "col_1", "ID", "show_1", "ON", "title_1", "Codigo", "order_1", "2",
                             "col_2", "NOME", "show_2", "ON", "title_2", "Nome", "order_2", "1",
                             "col_3", "CIDADE", "title_3", "Cidade", "order_3", "3");
        assertTrue(page.contains("Assistente de layout do grid wiz"));
        String start = read("grids/wiz/start.jsp");
        assertTrue(start.contains("<th>Nome</th>\n<th>Codigo</th>\n</tr>"));
        assertFalse(start.contains("Cidade"));
        String tree = t.get("ProjComp?type=grid&action=showTreeview&id=wiz");
        // seq=9 is the noRegister entry of the tree view, and its form starts with the style's
        // empty-result text.
        assertTrue(tree.contains("action=showParameters&amp;seq=9'>noRegister</a>"));
        form = t.get("ProjComp?type=grid&action=showParameters&id=wiz&seq=9");
        assertTrue(form.contains("<input name='pv_1' size='40' value='Nenhum registro selecionado'>")
                && form.contains("action=saveParameters&amp;id=wiz'>"));
        // Each parameter is sent as pf_n with the fragment seq, pn_n with the name and pv_n with
        // the value; the new value shows in the page and in norow.jsp.
        page = t.post("ProjComp?type=grid&action=saveParameters&id=wiz", "count", "1",
                      "pf_1", "9", "pn_1", "texto", "pv_1", "Nada encontrado");
        assertTrue(page.contains("<td align='center'>Nada encontrado</td>"));
        assertTrue(read("grids/wiz/norow.jsp").contains("Nada encontrado"));
        // An id with no saved grid gets a message instead of the column form.
        assertTrue(t.get("ProjComp?type=grid&action=showColumns&id=cli1x").contains("n\u00e3o tem um layout"));
    }

    @Test
    public void newStyleMakesABlankStyleOrCopiesOne() throws Exception
    {
        File wiz = new File(prj, "WEB-INF/definitions/wiz");
        // A name given without # gets one, and a blank style has fragment files with empty
        // content.
        String page = t.post("ProjComp?type=grid&action=newStyle", "do", "save", "name", "azul", "copyFrom", "");
        assertTrue(page.contains("<option value='#azul'>#azul"));
        assertTrue(BuilderTomcat.read(new File(wiz, "grid.azul.detailCell.xml")).contains("<CONTENT><![CDATA[]]></CONTENT>"));
        // slip 43: copying "d" takes only the files of style "d" and renames only the style part
        t.post("ProjComp?type=grid&action=newStyle", "do", "save", "name", "#d", "copyFrom", "$simples");
        t.post("ProjComp?type=grid&action=newStyle", "do", "save", "name", "#dx", "copyFrom", "");
        // "#dx" shares the prefix "#d", so copying "#d" must not take its files. A rename that
        // changed every d would give names starting with griz, and taking #dx's files would give
        // grid.zx ones; neither may appear.
        t.post("ProjComp?type=grid&action=newStyle", "do", "save", "name", "#z", "copyFrom", "#d");
        assertTrue(new File(wiz, "grid.z.headCell.xml").exists());
        assertEquals(6, wiz.list((d, n) -> n.startsWith("grid.z")).length);
        assertEquals(0, wiz.list((d, n) -> n.startsWith("griz") || n.startsWith("grid.zx")).length);
        // The copied fragment keeps the text of $simples, passed on through #d.
        assertTrue(BuilderTomcat.read(new File(wiz, "grid.z.headCell.xml")).contains("<th>|wiz.nome.text=|</th>"));
    }

    @Test
    public void aGridWhoseSqlFailsIsNotSaved() throws Exception
    {
        // When H2 rejects the query the page shows H2's message and no form, and neither the
        // definition nor the grid folder is created.
        String page = sqlGrid("bad", "select nada from tabela_inexistente", "regLine", "2");
        assertTrue(page, page.contains("Table \"TABELA_INEXISTENTE\" not found"));
        assertFalse(page.contains("<form"));
        assertFalse(new File(prj, "WEB-INF/definitions/grids/sql/bad.xml").exists());
        assertFalse(new File(prj, "grids/bad").exists());
    }

    @Test
    public void horizontalColumnsWidenOrRepeatTheHead() throws Exception
    {
        // slip 42: an unquoted colspan is multiplied by the number of columns
        save("h42", "SQLS", "SQL", "select nome from cliente", "database", "dbh2", "regLine", "2", "hSize", "3");
        t.post("ProjComp?type=grid&action=saveTemplate&id=h42", "file", "simple", "pageSource",
               "<table>\n<tr><td colspan=2>T</td></tr>\n<tr><td>|NOME|</td><td>x</td></tr>\n<tr><td>-</td></tr>\n</table>");
        // The unquoted colspan=2 times hSize 3 gives colspan='6'.
        assertTrue(def("sql/h42").contains("<td colspan='6' >T</td>"));
        // slip 44: a head of several cells is repeated, even when a later cell holds a table
        save("h44", "SQLS", "SQL", "select nome from cliente", "database", "dbh2", "regLine", "2", "hSize", "2");
        t.post("ProjComp?type=grid&action=saveTemplate&id=h44", "file", "simple", "pageSource",
               "<table>\n<tr><td>A</td><td><table><tr><td>x</td></tr></table></td></tr>\n<tr><td>|NOME|</td><td>1</td></tr>\n</table>");
        String xml = def("sql/h44");
        // With hSize 2 the head row's cells are written twice, nested table included, and
        // NOREGISTER gets one empty cell per repeat.
        assertTrue(xml.contains("<tr><td>A</td><td><table><tr><td>x</td></tr></table></td><td>A</td><td><table>"));
        assertTrue(xml.contains("<NOREGISTER><![CDATA[<td>&nbsp;</td>\r\n<td>&nbsp;</td>"));
    }

    @Test
    public void wizardWithAFailingSqlClosesItsConnection() throws Exception
    {
        // H2 closes a connection left open once it is collected, and notes it in the trace file
        File trace = new File(url.substring("jdbc:h2:".length()) + ".trace.db");
        closeCollected();
        int before = (int) trace.length();
        assertTrue(sqlGrid("err", "select * from naoexiste", "regLine", "2").contains("Ocorreu um erro ao gerar o modelo do grid"));
        closeCollected();
        // Any connection the failed wizard left open would have been collected by now and noted as
        // "not closed".
        assertFalse(BuilderTomcat.read(trace).substring(before).contains("not closed"));
    }

    static void closeCollected() throws Exception
    {
        // Asks for garbage collection, waits half a second, then opens and closes one connection
        // of its own to the same database.
        System.gc();
        Thread.sleep(500);
        java.sql.DriverManager.getConnection(url, "sa", "").close();
    }

    @Test
    public void sharedGridsFollowTheirParent() throws Exception
    {
        sqlGrid("pa", "select nome from cliente", "regLine", "2");
        sqlGrid("pb", "select num, total from pedido", "regLine", "2");
        save("ch", "SQLS", "SQL", "select nome from cliente", "database", "dbh2", "regLine", "2", "sharedGrid", "pa");
        // Choosing a parent records the child as CHILD in the parent's definition, and the child's
        // form shows a disabled, checked control.
        assertTrue(def("sql/pa").contains("<CHILD ID=\"ch\" />"));
        assertTrue(t.get("ProjComp?type=grid&action=select&id=ch").contains("disabled checked"));
        // slip 45: moving to another parent leaves the first one
        save("ch", "SQLS", "SQL", "select nome from cliente", "database", "dbh2", "regLine", "2", "sharedGrid", "pb");
        assertFalse(def("sql/pa").contains("<CHILD ID=\"ch\" />"));
        assertTrue(def("sql/pb").contains("<CHILD ID=\"ch\" />"));
        t.post("ProjComp?type=grid&action=saveTemplate&id=pa", "file", "simple", "pageSource",
               "<table>\n<tr><td>PA</td></tr>\n<tr><td>|NOME|</td></tr>\n</table>");
        // ch's REGISTER holds |NUM|, a column of pb's query and not of its own. Its layout
        // therefore comes from its current parent pb, and the edit of pa did not reach it.
        assertTrue(def("sql/ch").contains("<REGISTER><![CDATA[<td>|NUM|&nbsp;</td>"));
        // slip 46: a child of a removed parent can still be saved and detached
        t.post("ProjComp?type=grid", "action", "remove", "id", "pb");
        // Saving with an empty sharedGrid after pb is removed still succeeds and stores an empty
        // SHAREDGRID.
        save("ch", "SQLS", "SQL", "select nome from cliente", "database", "dbh2", "regLine", "2", "sharedGrid", "");
        assertTrue(def("sql/ch").contains("<SHAREDGRID></SHAREDGRID>"));
    }
}

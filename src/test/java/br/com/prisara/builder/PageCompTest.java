/*
 * Exercises the PageComp servlet on project pg by posting its form fields and reading back the
 * files it writes. Those are the page and layout definitions under WEB-INF/definitions and the
 * page JSPs, whose names end in _pre and _pos for the component lists. Setup writes template
 * main.html and creates page cad/cliente, with that template and security on, and root page
 * inicio. The tests share the server and the project folder, so these two pages are used across
 * tests while each other test makes pages with its own ids. The helpers put the fixed request
 * fields first and the caller's name/value pairs after them.
 */
package br.com.prisara.builder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.integration.AbstractConnector;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.InterfaceHeaders;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.util.WIMap;

/**
 * The pages servlet on project "pg": page trees, definitions, content, JSP and the refusals.
 */
public class PageCompTest
{
    private static BuilderTomcat tc;
    /**
     * Folder of the deployed project, where the page JSPs sit and where WEB-INF holds the
     * definitions.
     */
    private static File pg;

    @BeforeClass
    public static void setUp() throws Exception
    {
        tc = new BuilderTomcat();
        tc.newProject("pg");
        pg = new File(tc.webapps, "pg");
        // The template is a plain file; pages that select main.html name it in their layout
        // definition.
        BuilderTomcat.write(new File(pg, "WEB-INF/definitions/templates/main.html"), "<html>|body.content|</html>");
        newPage("cad", "cliente", "template", "main.html", "security", "ON");
        // Group "/" is the root, so inicio has no group prefix: its JSP is inicio.jsp and its
        // definition is pages/inicio.xml.
        newPage("/", "inicio");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        tc.stop();
    }

    private static String[] join(String[] a, String[] b)
    {
        // Result is a's entries followed by b's; neither array is changed.
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static String newPage(String group, String id, String... defs) throws Exception
    {
        // Always saves a new pageDef with title "T "+id and mime html; defs adds or overrides
        // further fields. The answer page is returned so that tests can look for alerts.
        return tc.post("PageComp", join(new String[] {"type", "pageDef", "action", "save", "group", group, "id", id, "title", "T " + id, "mime", "html"}, defs));
    }

    /** Posts to the component list (pagePre or pagePos) of the page. */
    private static String comp(String list, String page, String... pairs) throws Exception
    {
        // list is sent as the type field, and pairs choose the action and the component, either by
        // newType for a new one or by comp for an existing one.
        return tc.post("PageComp", join(new String[] {"type", list, "page", page}, pairs));
    }

    /** Jsp of the page: "" (the page), "_pre" or "_pos". */
    private static String jsp(String page, String kind) throws Exception
    {
        // For example jsp("obj", "_pre") reads obj_pre.jsp at the project root.
        return read(page + kind + ".jsp");
    }

    private static String read(String rel) throws Exception
    {
        return BuilderTomcat.read(new File(pg, rel));
    }

    @Test
    public void showPages() throws Exception
    {
        assertTrue(tc.get("Menu?type=tools").contains("<a class='Sub' href='PageComp?type=showPages' target='PrjExpItems'>Páginas</a>"));
        assertTrue(tc.get("PageComp?type=showPages").contains("<frame name=\"wiPagesMenuTree\" src=\"PageComp?type=showPages&action=showPages\">"));
        String groups = tc.get("PageComp?type=showPages&action=showGroups&page=cad/cliente");
        // The group tree has an entry for cad whose link opens that group, and the form carries
        // the group of the selected page.
        assertTrue(groups, groups.contains("tvAdd(\"*\",\"cad\",\"1\",\"javascript:index1('+1');page('/cad');\",\"img0\");")
            && groups.contains("<input type=\"hidden\" name=\"group\" value=\"cad\">"));
        String list = tc.get("PageComp?type=showPages&action=showPages&group=cad");
        assertTrue(list, list.contains("tvAdd(\"*\",\"cliente\",\"1\",\"javascript:index('+1');page('cad/cliente','cad')\");")
            && list.contains("cad [Nova Página]") && list.contains("<option value=\"pagePre\">"));
    }

    @Test
    public void pageDef() throws Exception
    {
        // The title comes from newPage's "T " + id.
        String xml = read("WEB-INF/definitions/pages/cad/cliente.xml");
        assertTrue(xml, xml.contains("<TITLE>T cliente</TITLE>") && xml.contains("<SECURITY>ON</SECURITY>"));
        assertTrue(read("WEB-INF/definitions/layouts/cad/cliente.xml").contains("<TEMPLATE>main.html</TEMPLATE>"));
        assertTrue(read("cad/cliente.jsp").contains("<w:initPage name=\"cad/cliente\">"));
        // Sending page instead of group and id edits the existing page. The redrawn form shows the
        // saved template and error page selected and nologin checked, while security, left out of
        // the post, is unchecked.
        String def = tc.post("PageComp", "type", "pageDef", "action", "save", "page", "cad/cliente", "title", "Clientes",
            "template", "main.html", "nologin", "ON", "errorpagename", "inicio", "jsf", "ON");
        assertTrue(def, def.contains("<td>Identificador</td><td>cad/cliente</td>") && def.contains("value=\"Clientes\"")
            && def.contains("<option selected value='main.html'>") && def.contains("<option selected value='inicio'>")
            && def.contains("name=\"nologin\" value=\"ON\" checked") && def.contains("name=\"security\" value=\"ON\" >"));
        // The jsf flag makes the servlet also write an .xhtml file for the page.
        assertTrue(read("cad/cliente.xhtml").contains("<html>"));
        tc.post("PageComp", "type", "pageDef", "action", "save", "page", "cad/cliente", "title", "Clientes", "template", "main.html");

        String wizard = tc.get("PageComp?type=pageSelect&curpage=cad/cliente&group=cad&pageEvt=pageDef");
        assertTrue(wizard, wizard.contains("href=\"Generator?action=frameSet&pageWizard=cad/cliente&newLayout=false\""));
        // The wizard's select action for element 0 regenerates the page JSP.
        tc.post("Generator", "action", "select", "pageWizard", "cad/cliente", "element", "0");
        assertTrue(read("cad/cliente.jsp").contains("Texto2"));

        newPage("cad", "velha");
        String form = tc.post("PageComp", "type", "pageDef", "action", "remove", "page", "cad/velha");
        assertFalse(new File(pg, "WEB-INF/definitions/pages/cad/velha.xml").exists());
        // After the removal the form for a new page in group cad comes back, with cad/ in front of
        // the id field.
        assertTrue(form, form.contains("cad/<input name='id'"));
    }

    /** An id typed as a path makes the page in that group; an empty part is refused. */
    @Test
    public void pathIdMakesItsGroup() throws Exception
    {
        // The slashes in the id make rel/mensal the group, and the group tree opens it at
        // /rel/mensal.
        newPage("/", "rel/mensal/vendas");
        assertTrue(new File(pg, "WEB-INF/definitions/pages/rel/mensal/vendas.xml").exists());
        assertTrue(tc.get("PageComp?type=showPages&action=showGroups&page=rel/mensal/vendas").contains("page('/rel/mensal');"));
        // rel//x has an empty path part and is rejected.
        assertTrue(newPage("/", "rel//x").contains("alert('Identificador de página inválido.')"));
    }

    /** Removing a page deletes its layout and JSPs, so a page made again with its id starts empty. */
    @Test
    public void removedPageLeavesNoFiles() throws Exception
    {
        newPage("cad", "fornecedor");
        tc.post("PageComp", "type", "pageEdit", "action", "save", "page", "cad/fornecedor", "pageSource", "<p>antigo</p>");
        // A stray _pre.jsp written outside the servlet has to be deleted by the removal too.
        BuilderTomcat.write(new File(pg, "cad/fornecedor_pre.jsp"), "x");
        tc.post("PageComp", "type", "pageDef", "action", "remove", "page", "cad/fornecedor");
        assertFalse(new File(pg, "cad/fornecedor_pre.jsp").exists() || new File(pg, "WEB-INF/definitions/layouts/cad/fornecedor.html").exists());
        newPage("cad", "fornecedor", "template", "main.html");
        assertTrue(read("WEB-INF/definitions/layouts/cad/fornecedor.xml").contains("<TEMPLATE>main.html</TEMPLATE>"));
        // The page made again gets a fresh JSP, without the source saved before the removal.
        assertFalse(read("cad/fornecedor.jsp").contains("antigo"));
    }

    @Test
    public void pageEditAndShowJsp() throws Exception
    {
        String edit = tc.get("PageComp?type=pageSelect&curpage=inicio&group=&pageEvt=pageEdit");
        // The editor shows the layout HTML-escaped; the default layout of a new page includes
        // |wi.page.title|.
        assertTrue(edit, edit.contains("&lt;td class=&quot;title&quot;&gt;|wi.page.title|"));
        tc.post("PageComp", "type", "pageEdit", "action", "save", "page", "inicio", "pageSource", "<p>|combo.uf|</p>");
        assertTrue(read("WEB-INF/definitions/layouts/inicio.html").equals("<p>|combo.uf|</p>"));
        String jsp = tc.get("PageComp?type=pageSelect&curpage=inicio&pageEvt=showJsp");
        // The JSP view turns |combo.uf| into a wi:combo tag and ends the page with w:endPage, all
        // escaped inside a pre block.
        assertTrue(jsp, jsp.contains("&lt;p&gt;&lt;wi:combo name=&quot;uf&quot;/&gt;&lt;/p&gt;&lt;w:endPage/&gt;</pre>"));
    }

    @Test
    public void refusals() throws Exception
    {
        assertTrue(newPage("cad", "").contains("alert('Identificador de página inválido.')"));
        assertTrue(newPage("cad", "a b").contains("alert('Identificador de página inválido.')"));
        assertTrue(newPage("cad", "cliente").contains("alert('Já existe uma página com esse identificador.')"));
        // The id with a space is refused before any definition file is written.
        assertFalse(new File(pg, "WEB-INF/definitions/pages/cad/a b.xml").exists());
        BuilderTomcat.user("visita", "pg", "guest");
        tc.open("visita", "visita", "pg");
        String res = tc.post("PageComp", "type", "pageDef", "action", "remove", "page", "inicio");
        // The admin session is restored before the assertions, so a failure cannot leave the
        // shared session as guest.
        tc.open("admin", "admin", "pg");
        assertTrue(res.contains("alert('Sem permissão para alterar definições do projeto.')"));
        assertTrue(new File(pg, "WEB-INF/definitions/pages/inicio.xml").exists());
    }

    @Test
    public void objectsAndSql() throws Exception
    {
        tc.database("app", tc.h2("pgdb", "create table cliente(id int primary key, nome varchar(30))"));
        newPage("/", "obj");
        String refused = comp("pagePre", "obj", "newType", "OBJECTS", "action", "save", "wiobj", "", "sql", "select 1");
        // When the object name is empty, the form is drawn again with the typed SQL kept in its
        // textarea.
        assertTrue(refused, refused.contains("alert('Preencha o campo Objeto.')") && refused.contains(">select 1</textarea>"));
        String form = comp("pagePre", "obj", "newType", "OBJECTS", "action", "save", "wiobj", "cli", "database", "app",
            "sql", "select * from cliente where id = |tmp.id|");
        assertTrue(form, form.contains("<input name='wiobj' value='cli' size='50'>") && form.contains("<option selected value='app'>"));
        // comp names an existing component as TYPE,sequence; OBJECTS,1 is the object saved just
        // above, now given a new SQL and a filter of a single quote.
        comp("pagePre", "obj", "comp", "OBJECTS,1", "action", "save", "wiobj", "cli", "database", "app", "sql", "select * from cliente", "sqlfilter", "'");
        comp("pagePos", "obj", "newType", "UPDATES", "action", "save", "sql", "update cliente set nome='|cli.nome|'", "database", "app", "autocommit", "ON");
        // Each attribute is written on its own line, and the single quote of sqlfilter is escaped
        // as \'.
        assertTrue(jsp("obj", "_pre"), jsp("obj", "_pre").contains("<wi:object\n  wiobj=\"cli\"\n  database=\"app\"\n  sql=\"select * from cliente\"\n  sqlfilter=\"\\'\"\n/>"));
        assertTrue(jsp("obj", "_pos").contains("<wi:update\n  sql=\"update cliente set nome=\\'|cli.nome|\\'\"\n  database=\"app\"\n  autocommit=\"ON\"\n/>"));
        tc.post("Generator", "action", "reload", "pageWizard", "obj");
        // The generator reload takes fields from the object's query, so the layout gets cli.NOME
        // for the nome column.
        assertTrue(read("WEB-INF/definitions/layouts/obj.xml").contains("<NAME>cli.NOME</NAME>"));
    }

    @Test
    public void references() throws Exception
    {
        tc.post("ProjComp?type=combo", "action", "save", "id", "cidade", "SQL", "select 1");
        tc.post("ProjComp?type=grid", "action", "save", "id", "gcli", "grtype", "SQLS", "SQL", "select 1");
        newPage("/", "ref");
        comp("pagePre", "ref", "newType", "COMBOREFS", "action", "save", "id", "cidade", "selected", "|cli.id|");
        // The grid is chosen by a single field, type,id, whose value joins the grid type and id.
        String grid = comp("pagePre", "ref", "newType", "GRIDREFS", "action", "save", "type,id", "SQLS,gcli");
        assertTrue(grid, grid.contains("<option selected value='SQLS,gcli'>") && grid.contains("javascript:gotoPage(1)")
            && grid.contains("href=\"/pg/ref.wsp\""));
        comp("pagePre", "ref", "newType", "SETS", "action", "save", "wiobj", "tmp.a", "iftrue", "1", "recursive", "ON");
        // Sequences count across the whole list: COMBOREFS,1, GRIDREFS,2, SETS,3. Moving SETS,3 to
        // position 1 puts it before COMBOREFS,1.
        String order = comp("pagePre", "ref", "comp", "SETS,3", "action", "order", "position", "1");
        assertTrue(order, order.indexOf("'SETS,3'") < order.indexOf("'COMBOREFS,1'") && order.contains("name=\"position\" value=\"1\""));
        assertTrue(tc.get("PageComp?type=SETS&page=ref&goto=1").contains("id='pagePre_COMBOREFS,1' style='font-weight:bold'"));
        comp("pagePre", "ref", "comp", "COMBOREFS,1", "action", "remove");
        String pre = jsp("ref", "_pre");
        // With the combo reference removed, the pre JSP has the set ahead of the grid reference
        // and no comboref tag at all.
        assertTrue(pre, pre.indexOf("<wi:set\n  wiobj=\"tmp.a\"\n  iftrue=\"1\"") < pre.indexOf("<wi:gridref\n  type=\"SQLS\"\n  id=\"gcli\"")
            && !pre.contains("comboref"));
    }

    @Test
    public void redirects() throws Exception
    {
        newPage("/", "red");
        // newSub chooses the redirect kind. A conditional redirect is wrapped in wi:if with its
        // condition, and the SQL kind carries when and sql as attributes.
        comp("pagePre", "red", "newType", "REDIRS", "newSub", "CONDITIONALS", "action", "save", "go", "inicio.wsp", "condition", "|tmp.x|=1");
        String sql = comp("pagePre", "red", "newType", "REDIRS", "newSub", "SQLS", "action", "save", "go", "x.wsp", "when", "FOUND", "sql", "select 1");
        assertTrue(sql, sql.contains("<input name='when' value='FOUND' size='50'>"));
        String pre = jsp("red", "_pre");
        assertTrue(pre, pre.contains("<wi:if test=\"|tmp.x|=1\">") && pre.contains("<wi:redir\n  type=\"CONDITIONAL\"\n  go=\"inicio.wsp\""));
        assertTrue(pre.contains("<wi:redir\n  type=\"SQL\"\n  go=\"x.wsp\"\n  when=\"FOUND\"\n  sql=\"select 1\""));
    }

    @Test
    public void filesAndMail() throws Exception
    {
        newPage("/", "arq");
        // The LOCALS subtype is written as type="LOCAL" in the tag, as the JSP check below shows.
        comp("pagePre", "arq", "newType", "LISTFILES", "newSub", "LOCALS", "action", "save", "directory", "/tmp", "mask", "*.txt");
        comp("pagePre", "arq", "newType", "COOKIES", "newSub", "WRITES", "action", "save", "name", "ck", "value", "1");
        comp("pagePos", "arq", "newType", "EMAILS", "newSub", "SENDMAILS", "action", "save", "to", "a@b.c", "htmlcontent", "<b>oi</b>", "mime", "ON");
        String pre = jsp("arq", "_pre");
        assertTrue(pre, pre.contains("<wi:listfile\n  type=\"LOCAL\"\n  directory=\"/tmp\"\n  mask=\"*.txt\"") && pre.contains("<wi:cookie\n  type=\"WRITE\"\n  name=\"ck\""));
        // The HTML content is written into the attribute as it was typed.
        assertTrue(jsp("arq", "_pos").contains("<wi:sendmail\n  to=\"a@b.c\"\n  htmlcontent=\"<b>oi</b>\"\n  mime=\"ON\""));
        // The page definition stores the mail as a SENDMAIL entry with SEQ 1, its place in the
        // post list.
        assertTrue(read("WEB-INF/definitions/pages/arq.xml").contains("<SENDMAIL SEQ=\"1\">"));
    }

    /** A connector class of the project, with one input parameter. */
    public static class Conn extends AbstractConnector
    {
        /**
         * Left empty: the tests only use the class's declared parameters, never run it.
         */
        public void execute(WIMap wiMap, DatabaseAliases aliases, InterfaceHeaders headers)
        {
        }

        public JavaParameter[] getInputParameters()
        {
            // A single input parameter, cliente, which the connector form shows as the field
            // jParam.cliente.
            return new JavaParameter[] {new JavaParameter("cliente", "Cliente", "")};
        }
    }

    @Test
    public void java() throws Exception
    {
        // Puts the class loader of Conn under the context attribute classloader of project pg; the
        // connector form then shows Conn's parameter, as checked below.
        tc.deploy("pg").getServletContext().setAttribute("classloader", Conn.class.getClassLoader());
        newPage("/", "jav");
        String form = comp("pagePre", "jav", "newType", "CONNECTORS", "action", "save", "classname", Conn.class.getName());
        assertTrue(form, form.contains("<input type=\"text\" name=\"jParam.cliente\" value=\"\">"));
        form = comp("pagePre", "jav", "comp", "CONNECTORS,1", "action", "save", "classname", Conn.class.getName(), "jParam.cliente", "|tmp.id|");
        assertTrue(form, form.contains("name=\"jParam.cliente\" value=\"|tmp.id|\""));
        // The connector tag is followed by one wi:parameter per input parameter, holding the value
        // typed in its field.
        assertTrue(jsp("jav", "_pre"), jsp("jav", "_pre").contains("<wi:connector\n  classname=\"" + Conn.class.getName() + "\"\n>\n<wi:parameter\n  id=\"cliente\"\n  value=\"|tmp.id|\"\n/>"));
    }
}

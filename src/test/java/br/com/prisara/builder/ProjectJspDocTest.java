/*
 * Drives the builder on an embedded Tomcat through ProjComp and Menu requests, then checks the
 * JSP, documentation and helper output it produces for project p1. setUp builds the shared state
 * once: a parent project pai with its own combo, page and layout, and p1, which names pai as
 * parent and holds one combo, three grids, two events, a download, an upload and two pages written
 * straight into its definitions folder. Every test works on that same state through the static tc
 * and p1 fields, so definitions added by one test stay visible to the others, and JUnit does not
 * fix their order. write targets a project's WEB-INF/definitions folder, while read resolves paths
 * under p1.
 */
package br.com.prisara.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.util.WIMap;

/**
 * Whole-project JSP generation, project documentation and the page helpers of BldFunction, on a
 * project "p1" (child of "pai") with pages, combos, grids, events, downloads and uploads.
 */
public class ProjectJspDocTest
{
    /**
     * Shared embedded server, started once in setUp and stopped in tearDown; every test sends its
     * requests through it.
     */
    private static BuilderTomcat tc;
    /**
     * Web-app folder of p1, set only after p1 exists; read resolves its relative paths against it.
     */
    private static File p1;

    @BeforeClass
    public static void setUp() throws Exception
    {
        tc = new BuilderTomcat();
        tc.project("pai", "", "");
        // The parent gets its own combo, page and layout so that the reload test can show cpai.jsp
        // and paipage.jsp being built inside p1 as well.
        write(new File(tc.webapps, "pai"), "combos/cpai.xml", "<COMBO><SQL>select 1</SQL></COMBO>");
        write(new File(tc.webapps, "pai"), "pages/paipage.xml", "<PAGE><DEFINITION><TITLE>Pai</TITLE></DEFINITION></PAGE>");
        write(new File(tc.webapps, "pai"), "layouts/paipage.html", "<html><body>pai</body></html>");
        // The title of the page returned for the new project is checked, so a failed creation
        // stops the whole class before any component is saved.
        String title = tc.newProject("p1");
        assertTrue(title, title.contains("<title>WI 3.3.12 (IncognitaDigital) - localhost - 127.0.0.1</title>"));
        // Saving prjparent makes pai the parent of p1, which is why the parent's combo and page
        // show up in p1's build report and documentation.
        tc.post("ProjComp?type=projdef", "action", "save", "prjparent", "pai", "title", "Proj 1", "template", "main.html", "USER", "admin");
        // The key and text use |name| placeholders; documentsTheProject later finds the text
        // pattern unchanged in combos.html.
        tc.post("ProjComp?type=combo", "action", "save", "id", "cidade", "SQL", "select id,nome from cidade", "key", "|id|", "text", "|id| - |nome|");
        tc.post("ProjComp?type=grid", "action", "save", "id", "gclientes", "grtype", "SQLS", "SQL", "select * from cliente");
        // GCap and ghtml are HTML grids with no SQL; the cliente layout refers to GCap and the
        // cliente prepage lists files into ghtml, so the documentation ties both to that page.
        tc.post("ProjComp?type=grid", "action", "save", "id", "GCap", "grtype", "HTMLS");
        tc.post("ProjComp?type=grid", "action", "save", "id", "ghtml", "grtype", "HTMLS");
        tc.post("ProjComp?type=event", "action", "save", "id", "busca", "evtype", "SELECTS", "SQL", "select * from x");
        tc.post("ProjComp?type=event", "action", "save", "id", "grava", "evtype", "UPDATES", "SQL", "update x set a=1");
        // The description |$df$| uses the function df, which documentationRows expects
        // classes.html to link to vars.html#$df.
        tc.post("ProjComp?type=down", "action", "save", "id", "arq", "dowtype", "LOCALS", "dir", "/tmp", "file", "a.txt", "descri", "|$df$|");
        tc.post("ProjComp?type=upload", "action", "save", "id", "envio", "uptype", "LOCALS", "dir", "/tmp", "file", "b.txt");
        p1 = new File(tc.webapps, "p1");
        // INDEX orders six prepage actions by SEQ, and each SEQ matches one entry in the blocks
        // below; LISTFILES comes twice (SEQ 1 as FTP, SEQ 5 as LOCAL), both filling ghtml.
        write(p1, "pages/cad/cliente.xml", "<PAGE><DEFINITION><TITLE>Clientes</TITLE></DEFINITION><PREPAGE><INDEX>"
            + "<LISTFILES SEQ='1'/><REMOVEFILES SEQ='2'/><COOKIES SEQ='3'/><KILLMAILS SEQ='4'/><LISTFILES SEQ='5'/><DOWNLOADREFS SEQ='6'/></INDEX>"
            + "<LISTFILES><LISTFILE SEQ='1' TYPE='FTP'><GRIDID>ghtml</GRIDID></LISTFILE>"
            + "<LISTFILE SEQ='5' TYPE='LOCAL'><GRIDID>ghtml</GRIDID></LISTFILE></LISTFILES>"
            + "<REMOVEFILES><REMOVEFILE SEQ='2' TYPE='LOCAL'><REMOVEDIR>ON</REMOVEDIR></REMOVEFILE></REMOVEFILES>"
            + "<COOKIES><COOKIE SEQ='3' TYPE='WRITE'><NAME>ck</NAME><DOMAIN>dom.com</DOMAIN><PATH>/cpath</PATH></COOKIE></COOKIES>"
            + "<KILLMAILS><KILLMAIL SEQ='4'><IDLIST>|tmp.ids|</IDLIST></KILLMAIL></KILLMAILS>"
            + "<DOWNLOADREFS><DOWNLOADREF SEQ='6'><ID>arq</ID></DOWNLOADREF></DOWNLOADREFS></PREPAGE></PAGE>");
        // The layout names the combo, two grids and both events; busca is called twice by literal
        // id and once through a variable, which the event documentation must reduce to one link.
        write(p1, "layouts/cad/cliente.html", "<html><body>|combo.cidade| |grid.GCap| |grid.gclientes.link|"
            + " a.selectDB('busca') b.selectDB(e) c.selectDB('busca') d.updateDB('grava')</body></html>");
        write(p1, "pages/inicio.xml", "<PAGE><DEFINITION><TITLE>Inicio</TITLE></DEFINITION></PAGE>");
        // inicio uses only the parent's combo cpai, whose generated tag is checked in inicio.jsp.
        write(p1, "layouts/inicio.html", "<html><body>|combo.cpai|</body></html>");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        tc.stop();
    }

    @Test
    public void regeneratesEveryJspOfTheProjectAndItsParent() throws Exception
    {
        String[] jsps = {"project.jsp", "combos/cidade.jsp", "combos/cpai.jsp", "grids/gclientes/grid.jsp",
            "grids/ghtml/start.jsp", "events/busca.jsp", "events/grava.jsp", "downloads/arq.jsp",
            "uploads/envio.jsp", "cad/cliente.jsp", "cad/cliente_pre.jsp", "inicio.jsp", "paipage.jsp"};
        // The JSPs are deleted first so the isFile checks prove the reload wrote each one; the
        // result of delete is ignored because a file may be missing.
        for (String f : jsps) new File(p1, f).delete();
        // The response is a progress report counted per kind: Combos is 2 (cidade plus the
        // parent's cpai) and Pages is 3 (cad/cliente and inicio plus the parent's paipage).
        String res = tc.post("ProjComp?type=projdef", "action", "reload", "doaction", "on", "makejsps", "on");
        assertTrue(res, res.contains("  Combos\n    1/2: cidade\n    2/2: cpai\n"));
        assertTrue(res, res.contains("  Pages\n    1/3: cad/cliente\n    2/3: inicio\n    3/3: paipage\n"));
        for (String f : jsps) assertTrue(f, new File(p1, f).isFile());
        String page = read("cad/cliente.jsp");
        // Each page JSP is wrapped in an initPage tag named by its path and ends with endPage.
        assertTrue(page, page.contains("<w:initPage name=\"cad/cliente\">") && page.endsWith("<w:endPage/>"));
        // The layout's |combo.cpai| placeholder becomes a wi:combo tag naming the parent's combo.
        assertTrue(read("inicio.jsp").contains("<html><body><wi:combo name=\"cpai\"/></body></html><w:endPage/>"));
    }

    /** A full build reports success; the credentials of ids with parentheses go to their beans. */
    @Test
    public void fullBuildAndCredentialBeans() throws Exception
    {
        // The ids with parentheses are removed right after project.jsp is read, so other tests
        // never see them; the asserts run later on the text already read.
        tc.post("ProjComp?type=dbdef", "action", "save", "id", "z(1)", "conection", "MJAVA", "dbuser", "u", "dbpass", "p");
        tc.post("ProjComp?type=hostdef", "action", "save", "id", "h(1)", "protocol", "SMTP", "hostuser", "u", "hostpass", "p");
        String jsp = read("project.jsp");
        tc.post("ProjComp?type=dbdef", "action", "remove", "id", "z(1)");
        tc.post("ProjComp?type=hostdef", "action", "remove", "id", "h(1)");
        // The parentheses become underscores in the bean name: z(1) gives database_z_1_ and h(1)
        // gives host_h_1_.
        assertTrue(jsp, jsp.contains("<w:setPropertyUser\n  name=\"database_z_1_\" user=\"u\""));
        assertTrue(jsp, jsp.contains("<w:setPropertyUser\n  name=\"host_h_1_\" user=\"u\""));
        // The generator is run directly, outside the servlet, and the test expects true for a full
        // build.
        assertTrue(new JspGenerator("p1", "").makeProject(true));
    }

    @Test
    public void documentsTheProject() throws Exception
    {
        // main.html is the template chosen in setUp; writing it gives the template its own page,
        // templates/main.html, which project.html also names.
        write(p1, "templates/main.html", "<html>|body.content|</html>");
        // The doc request writes the documentation under p1/docs and answers with a link that
        // opens project.html in a new window.
        String res = tc.get("Menu?type=doc");
        assertTrue(res, res.contains("<a href='/p1/docs/project.html' target='_blank'>"));
        for (String f : new String[] {"project", "pages", "pages/cad/cliente", "combos", "grids",
            "events", "downloads", "uploads", "vars", "classes", "templates/main"})
        {
            assertTrue(f, new File(p1, "docs/" + f + ".html").isFile());
        }
        assertTrue(read("docs/project.html").contains("pai</td>"));
        assertTrue(read("docs/pages.html").contains("<a href=\"pages/cad/cliente.html\">cad/cliente</a>"));
        assertTrue(read("docs/combos.html").contains("|id| - |nome|"));
        assertTrue(read("docs/uploads.html").contains("envio"));
    }

    /** The rows and links of the documentation (slips 11-21). */
    @Test
    public void documentationRows() throws Exception
    {
        // Regenerates the documentation so this test does not rely on documentsTheProject having
        // run first.
        tc.get("Menu?type=doc");
        String page = read("docs/pages/cad/cliente.html");
        // Each prepage action becomes a table of rows: the cookie path, the FTP listing, the local
        // removal and its REMOVEDIR flag are checked here.
        assertTrue(page.contains("Path:</td><td width='70%' class=\"texto\">/cpath"));
        assertTrue(page.contains("Listar arquivos (FTP)") && page.contains("Remover arquivos (Local)"));
        assertTrue(page.contains("Remover diretório"));
        // Links from a page under cad climb two folders to reach grids.html.
        assertTrue(page.contains("<a href=\"../../grids.html#ghtml\">"));
        String vars = read("docs/vars.html");
        // tmp.ids comes from the KILLMAIL IDLIST and is listed with the page that uses it, while
        // nome, found only inside the combo text, is expected not to appear as a variable.
        assertTrue(vars, vars.contains("tmp.ids&nbsp;</td><td class='label' height='24'><a class='label' href=\"pages/cad/cliente.html\">cad/cliente</a>&nbsp;</td><td class=\"label\">[apagar emails]"));
        assertFalse(vars, vars.contains("nome&nbsp;"));
        assertTrue(read("docs/classes.html").contains("<a href=\"vars.html#$df\">df</a><td class='texto'>br.com.prisara.function.DateFormat"));
        String grids = read("docs/grids.html");
        String link = "<a href=\"pages/cad/cliente.html\"><b>[cad/cliente] Clientes</b></a>";
        // GCap is documented with the model Múltiplo; the CRLF row breaks are part of the expected
        // text.
        assertTrue(grids.contains("GCap</td></tr>\r\n<tr><td class=\"label\">Modelo:</td><td width='70%' class=\"texto\">Múltiplo</td></tr>\r\n<tr><td class=\"label\">Páginas:"));
        // The first cliente link after the ghtml anchor is also the last one in the file, so the
        // ghtml section names the page once although two LISTFILE entries use that grid.
        assertEquals(grids.indexOf(link, grids.indexOf("name=\"ghtml\"")), grids.lastIndexOf(link));
        String events = read("docs/events.html");
        // The first cliente link is also the last one before the update section, so the page is
        // linked once for the select events although the layout calls busca twice.
        assertEquals(events.indexOf(link), events.lastIndexOf(link, events.indexOf("update do projeto")));
        assertTrue(read("docs/project.html").contains("templates/main.html"));
        // Documenting pai, which has no template file, must not list templates/; logging back into
        // p1 afterwards restores the project the other tests expect.
        tc.get("Login?projeto=pai");
        tc.get("Menu?type=doc");
        assertFalse(BuilderTomcat.read(new File(tc.webapps, "pai/docs/project.html")).contains("templates/"));
        tc.get("Login?projeto=p1");
    }

    /** The BldFunction helpers that build parts of the builder screens. */
    @Test
    public void pageHelpers() throws Exception
    {
        ProjectBuilder prj = new ProjectsBuilder().get("p1");
        WIMap ctx = new WIMap();
        // NPRJ names the current project for the helpers that take a context.
        ctx.put("NPRJ", "p1");
        // Report, JSPF and web-service files are written before reloadProject so the reloaded
        // project lists them.
        write(p1, "reports/vendas.jrxml", "<jasperReport/>");
        write(p1, "jspf/topo.jspf", "<%-- topo --%>");
        write(p1, "webservices/ws1.xml", "<WEBSERVICE><METHODS><METHOD ID='soma'/></METHODS></WEBSERVICE>");
        new ProjectsBuilder().reloadProject("p1");
        prj = new ProjectsBuilder().get("p1");
        // The profile is added only to the element held in memory; getProfilesCombo is given that
        // same project, so it sees prod without a save.
        prj.getElement().addContent(new Element("PROFILES").addContent(new Element("PROFILE").setAttribute("ID", "prod")));
        // lang.def holds name,code pairs after a # line; the expected combo has exactly two
        // options, pt selected.
        BuilderTomcat.write(new File(tc.builderDir, "WEB-INF/lang.def"), "# idiomas\nPortuguês,pt\nEnglish,en\n");
        BuilderDef bld = BuilderDef.read();
        // Full ENGINE logging for p1 is what getLogCombo shows as p1: Completo.
        bld.setLog("ENGINE", "p1", "FULL");
        bld.write();
        BuilderTomcat.user("ana", "p1", "user");
        // Two databases are saved so getDatabasesCombo lists bldlog before app.
        tc.post("ProjComp?type=dbdef", "action", "save", "id", "app", "conection", "MJAVA");
        tc.post("ProjComp?type=dbdef", "action", "save", "id", "bldlog", "conection", "MJAVA");

        // The helpers end options with CRLF, CR or LF depending on the helper, so each expected
        // string keeps its exact line ending.
        assertTrue(BldFunction.getComboPages(prj, "inicio", ctx).endsWith("<option value='cad/cliente'>cad/cliente\r\n<option selected value='inicio'>inicio\r\n"));
        assertEquals("<option>prod</option>\r\n", BldFunction.getProfilesCombo(prj));
        assertTrue(BldFunction.getReportsCombo(prj, "vendas", ctx).endsWith("<option value='vendas' selected>vendas\n"));
        // Download and upload options carry type and id in the value, e.g. LOCAL,arq.
        assertTrue(BldFunction.getDownloadsCombo(prj, "arq", ctx).endsWith("<option selected value='LOCAL,arq'>arq\r"));
        assertTrue(BldFunction.getUploadsCombo(prj, "", ctx).endsWith("<option value='LOCAL,envio'>envio\r"));
        assertEquals("<option value='user,ana'>ana  (user)\r", BldFunction.getUsersInProjectCombo("p1"));
        assertTrue(BldFunction.getGroupsCombo("user").contains("<option selected value='user'>user\r"));
        assertEquals("<option selected value='pt'>Português\r<option value='en'>English\r", BldFunction.getLangsCombo("pt"));
        assertEquals("<option value='p1,FULL'>p1: Completo\r", BldFunction.getLogCombo("ENGINE", ctx));
        assertTrue(BldFunction.getFunctionsCombo(prj).contains("<option value='df,br.com.prisara.function.DateFormat'>[df] - br.com.prisara.function.DateFormat\r"));
        assertEquals("\n<option selected value='topo'>topo</option>", BldFunction.getJspfCombo(prj, "topo"));
        // The parent's combo cpai is marked with &#187; before its name, while p1's own cidade is
        // not.
        assertTrue(BldFunction.getCombosCombo(prj, "cpai", ctx).endsWith("<option value='cidade'>cidade\r<option selected value='cpai'>&#187;cpai\r"));
        assertTrue(BldFunction.getDatabasesCombo(prj, "", ctx, false, true).startsWith("<option value='bldlog'>bldlog\r\n<option value='app'>"));

        StringWriter sw = new StringWriter();
        // Writes tree-view script lines to the writer, one tvAdd per web-service method, here soma
        // of ws1.
        BldFunction.getWebServiceNames(ctx, new PrintWriter(sw));
        assertTrue(sw.toString(), sw.toString().contains("tvAdd(\"1\",\"soma\",\"2\",\"javascript:index('+2');service('ws1','soma');\");"));

        Calendar cal = Calendar.getInstance();
        // stringToDate reads day/month/year; Calendar months start at zero, so 31/01/2021 gives
        // 2021-0-31.
        cal.setTime(BldFunction.stringToDate("31/01/2021"));
        assertEquals("2021-0-31", cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH));
        // The expected text is formatted the same way, in the JVM's default medium style, so the
        // check holds under any locale; an empty input gives an empty string.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()), BldFunction.showDate("31/01/2021"));
        assertEquals("", BldFunction.showDate(""));
    }

    private static void write(File prj, String rel, String text) throws Exception
    {
        // rel is relative to the project's WEB-INF/definitions folder, e.g. pages/inicio.xml.
        BuilderTomcat.write(new File(prj, "WEB-INF/definitions/" + rel), text);
    }

    private static String read(String rel) throws Exception
    {
        // Documentation is read in the platform charset and every other file, such as the JSPs, in
        // ISO-8859-1, so accented text compares as written.
        return new String(Files.readAllBytes(new File(p1, rel).toPath()), rel.startsWith("docs") ? Charset.defaultCharset().name() : "ISO-8859-1");
    }
}

/*
 * Tests the version update that the ProjComp servlet runs for type projdef and WIUpdate runs
 * directly, plus Update2to3's conversion of a 2.x project. One BuilderTomcat, logged in as admin,
 * serves the class. oldProject makes a folder whose project.xml declares 3.0.3, and each test adds
 * the files an update step rewrites, then checks them afterwards. The write and read helpers
 * resolve paths inside a given folder and delegate to BuilderTomcat.
 */
package br.com.prisara.builder.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.util.Encrypter;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WIVersion;

/**
 * Project version update (one project and all) with the web app stopped and started through
 * Tomcat's manager, and the conversion of a 2.x project folder.
 */
public class ProjectUpdateTest
{
    private static BuilderTomcat tc;
    private static Tomcat manager;

    @BeforeClass
    public static void setUp() throws Exception
    {
        tc = new BuilderTomcat();
        // The Tomcat instance is kept so a project can be added as a running web app and its state
        // checked after the update.
        manager = tc.manager();
        tc.login("admin", "admin");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        tc.stop();
    }

    @Test
    public void updatesAProjectOfAnOlderVersion() throws Exception
    {
        // Each file feeds one update step checked below. Old js files get a backup with the
        // .30003.old suffix built from 3.0.3, web.xml is renamed, the grid loses $default, and the
        // page's JSP template becomes an include of scriptlet.jsp.
        File prj = oldProject("velho");
        write(prj, "js/treeview.js", "old");
        write(prj, "compileReports.jsp", "old");
        write(prj, "WEB-INF/web.xml", "<web-app/>");
        write(prj, "WEB-INF/definitions/grids/sql/lista.xml", "<GRID TYPE=\"SQL\"><STYLE>$default</STYLE></GRID>");
        write(prj, "WEB-INF/definitions/jspf/cab.jspf", "<% wiMap.put(\"a\", \"b\"); %>");
        write(prj, "WEB-INF/definitions/pages/inicio.xml", "<PAGE><PREPAGE><INDEX><JSPELEMENTS SEQ=\"1\"/></INDEX>"
            + "<JSPELEMENTS><JSPELEMENT SEQ=\"1\"><TEMPLATE>cab</TEMPLATE></JSPELEMENT></JSPELEMENTS></PREPAGE></PAGE>");
        Context ctx = manager.addWebapp("/velho", prj.getAbsolutePath());
        // Opening the project through Login makes it the one the following projdef show request
        // works on.
        tc.get("Login?projeto=velho");

        String res = tc.get("ProjComp?type=projdef&action=show");
        // The project is a started web app, so the update reports stopping it before the files
        // change and starting it after; ctx must end STARTED.
        assertTrue(res, res.contains("Parando a aplicação WEB ...OK") && res.contains("Iniciando a aplicação WEB ...OK"));
        assertTrue(res, res.contains("  Grids\n    1/1: lista\n") && res.contains("  Pages\n    1/1: inicio\n"));
        assertTrue(res, res.contains("O arquivo web.xml foi renomeado para web.xml.30003.old"));
        assertEquals(LifecycleState.STARTED, ctx.getState());
        assertTrue(read(prj, "WEB-INF/definitions/project.xml").contains("<VERSION>" + WIVersion.VERSION + "</VERSION>"));
        assertTrue(new File(prj, "js/treeview.js.30003.old").isFile());
        assertTrue(new File(prj, "WEB-INF/web.xml.30003.old").isFile());
        assertFalse(read(prj, "WEB-INF/definitions/grids/sql/lista.xml").contains("$default"));
        assertTrue(read(prj, "WEB-INF/definitions/pages/inicio.xml").contains("<CODE><![CDATA[<%@ include file='/scriptlet.jsp' %>]]></CODE>"));
        assertTrue(read(prj, "inicio_pre.jsp").contains("<%@ include file='/scriptlet.jsp' %>"));
        assertTrue(new File(prj, "scriptlet.jsp").isFile());

        // A second show finds the project already at the current version, so nothing is stopped
        // again.
        res = tc.get("ProjComp?type=projdef&action=show");
        assertFalse(res, res.contains("Parando a aplicação WEB"));
    }

    /** The web.xml notice of a recent version, and the backups of a CVS user's copy (slips 61, 62). */
    @Test
    public void updateNoticeAndCvsCopy() throws Exception
    {
        File prj = oldProject("recente");
        // The backup suffix keeps the first version part and pads each later part to two digits:
        // 3.3.11 gives 30311, as 3.0.3 gave 30003.
        write(prj, "WEB-INF/definitions/project.xml", "<PROJECT><VERSION>3.3.11</VERSION></PROJECT>");
        write(prj, "WEB-INF/web.xml", "<web-app/>");
        tc.get("Login?projeto=recente");
        assertTrue(tc.get("ProjComp?type=projdef&action=show").contains("O arquivo web.xml foi renomeado para web.xml.30311.old"));

        // The copy sits under WI-CVS/<user> with a CVS directory. WIUpdate.execute is called
        // directly with a ProjectsBuilder for that user, so the project resolves to this copy.
        File copy = new File(oldProject("cvs"), "WI-CVS/ana");
        write(copy, "WEB-INF/definitions/project.xml", "<PROJECT><VERSION>3.0.3</VERSION></PROJECT>");
        write(copy, "js/treeview.js", "old");
        new File(copy, "CVS").mkdir();
        WIMap map = new WIMap();
        // execute writes its progress to the writer stored under bld-out; here it goes to a
        // StringWriter nobody reads.
        map.putObj("bld-out", new PrintWriter(new StringWriter()));
        map.put("updateall", "true");
        WIUpdate.execute(map, new ProjectsBuilder("ana").get("cvs"));
        assertEquals("old", read(copy, "js/treeview.js.30003.old"));
    }

    @Test
    public void updatesAllProjects() throws Exception
    {
        oldProject("antigo1");
        oldProject("antigo2");
        // update with no project id migrates every project folder, printing a heading per project
        // and a closing line.
        String res = tc.post("ProjComp?type=projdef", "action", "update");
        assertTrue(res, res.contains("<b>Migrando antigo1</b>") && res.contains("<b>Migrando antigo2</b>") && res.endsWith("<b>Finalizado</b>\n"));
        assertEquals(WIVersion.VERSION, new ProjectsBuilder().get("antigo1").getVersion());
        assertTrue(read(new File(tc.webapps, "antigo2"), "WEB-INF/definitions/project.xml").contains(WIVersion.VERSION));

        // A user with the admin group on one project only may not update all projects; the admin
        // login is restored for the other tests.
        BuilderTomcat.user("ze", "antigo1", "admin");
        tc.login("ze", "ze");
        tc.get("Login?projeto=antigo1");
        assertTrue(tc.post("ProjComp?type=projdef", "action", "update").contains("Usuário sem permissão para migrar todos projetos"));
        tc.login("admin", "admin");
    }

    @Test
    public void converts2xProject() throws Exception
    {
        // The 2.x source lies outside webapps, and the target is a new webapps folder. wi2 is the
        // 2.x installation folder passed last; its builder/wiz files end up as XML in the builder
        // folder.
        File src = new File(Files.createTempDirectory("wsp2x").toFile(), "antigo");
        File wi2 = Files.createTempDirectory("wi2").toFile();
        write(wi2, "builder/wiz/botao.wsp", "<input type=button>");
        write(src, "WEB-INF/project.wil", "<PROJECT><TITLE>Antigo</TITLE>"
            + "<DATABASES><DATABASE ID=\"banco\"><TYPE>MJAVA</TYPE><USER NAME=\"sa\" PASS=\"7365677265646f\"/>"
            + "<RELATIONSHIPS><REL>a</REL></RELATIONSHIPS><MESSAGES/></DATABASE></DATABASES>"
            + "<HOSTS><HOST ID=\"ftp\"><USER PASS=\"6b6579\"/></HOST></HOSTS>"
            + "<COMBOS><COMBO ID=\"Cidade.Sul\"><SQL>select 1</SQL></COMBO></COMBOS>"
            + "<GRIDS><GRID ID=\"Lista\"><SQL>select 2</SQL></GRID></GRIDS></PROJECT>");
        write(src, "WEB-INF/project.ini", "# ini\n[mail]\nhost=a=b\n");
        write(src, "WEB-INF/wil/cliente.wil", "<PAGE><DEFINITION><TITLE>Cliente</TITLE></DEFINITION><PREPAGE><INDEX><CONNECTORS SEQ=\"1\"/></INDEX>"
            + "<CONNECTORS><CONNECTOR SEQ=\"1\"><CLASSNAME>webintegrator.x.Conn</CLASSNAME></CONNECTOR></CONNECTORS></PREPAGE></PAGE>");
        write(src, "WEB-INF/wil/consulta.wil", "<PAGE><EXECQUERY><GRIDTEMPLATE>Lista</GRIDTEMPLATE></EXECQUERY></PAGE>");
        write(src, "WEB-INF/wsp/cliente.wsp", "<html><body>|combo.Cidade.Sul?x=1| |grid.Lista|</body></html>");
        write(src, "WEB-INF/wsp/img/logo.txt", "logo");
        write(src, "WEB-INF/layout/menu.xml", "<LAYOUT DISABLED=\"ON\"><FILE>menu.wsp</FILE></LAYOUT>");
        write(src, "WEB-INF/wsp/menu.wsp", "|grid.Lista.rows?x=1|");
        File trg = new File(tc.webapps, "antigo");
        StringWriter out = new StringWriter();

        // changeProject returns true when the folder holds a 2.x project. The checks below follow
        // what it moves: database and host passwords re-encoded with Encrypter.encodeDES,
        // relationships into dbmetadata.xml, combos and grids into files of their own, and wsp
        // assets to the project root.
        assertTrue(Update2to3.changeProject(src.getPath(), trg.getPath(), new PrintWriter(out), wi2.getPath()));
        String xml = read(trg, "WEB-INF/definitions/project.xml");
        assertTrue(xml, xml.contains("<USER ID=\"sa\" PASS=\"" + new Encrypter("segredo").encodeDES() + "\""));
        assertTrue(xml, xml.contains("<USER PASS=\"" + new Encrypter("key").encodeDES() + "\""));
        // "host=a=b" in section [mail] becomes PARAM mail.host with value "a=b", so only the first
        // '=' splits key from value.
        assertTrue(xml, xml.contains("<PARAM ID=\"mail.host\">a=b</PARAM>") && !xml.contains("COMBOS"));
        assertTrue(read(trg, "WEB-INF/definitions/dbmetadata.xml").contains("<REL>a</REL>"));
        assertTrue(read(trg, "WEB-INF/definitions/combos/cidade_sul.xml").contains("select 1"));
        assertTrue(read(trg, "WEB-INF/definitions/grids/sql/lista.xml").contains("select 2"));
        // Ids are lowered and dots become underscores, Cidade.Sul giving cidade_sul. Every
        // reference in layouts, JSPs and page XML follows, with the query part after '?' kept.
        assertEquals("<html><body>|combo.cidade_sul?x=1| |grid.lista|</body></html>", read(trg, "WEB-INF/definitions/layouts/cliente.html"));
        // Connector class names move from the webintegrator package to br.com.prisara, keeping the
        // rest of the name.
        assertTrue(read(trg, "WEB-INF/definitions/pages/cliente.xml").contains("<CLASSNAME>br.com.prisara.x.Conn</CLASSNAME>"));
        assertEquals("logo", read(trg, "img/logo.txt"));
        assertEquals("|grid.lista.rows?x=1|", read(trg, "WEB-INF/definitions/layouts/menu.html"));
        xml = read(trg, "WEB-INF/definitions/layouts/menu.xml");
        assertFalse(xml, xml.contains("DISABLED") || xml.contains("FILE"));
        assertTrue(read(trg, "js/treeview.js").contains("function tvAdd(parent, label, id, link)"));
        assertTrue(new File(tc.builderDir, "WEB-INF/wiz/botao.xml").isFile());
        assertTrue(read(trg, "cliente.jsp").contains("<wi:combo name=\"cidade_sul?x=1\"/> <wi:grid name=\"lista\"/>"));
        assertTrue(new File(trg, "combos/cidade_sul.jsp").isFile());
        assertTrue(read(trg, "WEB-INF/definitions/pages/consulta.xml").contains("<GRIDTEMPLATE>lista</GRIDTEMPLATE>"));

        // Given the wi2 folder, which holds no 2.x project definition, changeProject returns
        // false.
        assertFalse(Update2to3.changeProject(wi2.getPath(), trg.getPath(), new PrintWriter(out), wi2.getPath()));
    }

    /** A project folder whose project.xml says 3.0.3. */
    private static File oldProject(String id) throws Exception
    {
        File prj = new File(tc.webapps, id);
        write(prj, "WEB-INF/definitions/project.xml", "<PROJECT><TITLE>" + id + "</TITLE><VERSION>3.0.3</VERSION></PROJECT>");
        return prj;
    }

    private static void write(File dir, String rel, String text) throws Exception
    {
        BuilderTomcat.write(new File(dir, rel), text);
    }

    private static String read(File dir, String rel) throws Exception
    {
        return BuilderTomcat.read(new File(dir, rel));
    }
}

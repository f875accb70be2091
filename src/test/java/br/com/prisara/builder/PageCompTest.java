package br.com.prisara.builder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * The pages servlet on project "pg": page trees, definitions, content, JSP and the refusals.
 */
public class PageCompTest
{
    private static BuilderTomcat tc;
    private static File pg;

    @BeforeClass
    public static void setUp() throws Exception
    {
        tc = new BuilderTomcat();
        tc.newProject("pg");
        pg = new File(tc.webapps, "pg");
        BuilderTomcat.write(new File(pg, "WEB-INF/definitions/templates/main.html"), "<html>|body.content|</html>");
        newPage("cad", "cliente", "template", "main.html", "security", "ON");
        newPage("/", "inicio");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        tc.stop();
    }

    private static String newPage(String group, String id, String... defs) throws Exception
    {
        String[] pairs = {"type", "pageDef", "action", "save", "group", group, "id", id, "title", "T " + id, "mime", "html"};
        String[] all = new String[pairs.length + defs.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(defs, 0, all, pairs.length, defs.length);
        return tc.post("PageComp", all);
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
        assertTrue(groups, groups.contains("tvAdd(\"*\",\"cad\",\"1\",\"javascript:index1('+1');page('/cad');\",\"img0\");")
            && groups.contains("<input type=\"hidden\" name=\"group\" value=\"cad\">"));
        String list = tc.get("PageComp?type=showPages&action=showPages&group=cad");
        assertTrue(list, list.contains("tvAdd(\"*\",\"cliente\",\"1\",\"javascript:index('+1');page('cad/cliente','cad')\");")
            && list.contains("cad [Nova Página]") && list.contains("<option value=\"pagePre\">"));
    }

    @Test
    public void pageDef() throws Exception
    {
        String xml = read("WEB-INF/definitions/pages/cad/cliente.xml");
        assertTrue(xml, xml.contains("<TITLE>T cliente</TITLE>") && xml.contains("<SECURITY>ON</SECURITY>"));
        assertTrue(read("WEB-INF/definitions/layouts/cad/cliente.xml").contains("<TEMPLATE>main.html</TEMPLATE>"));
        assertTrue(read("cad/cliente.jsp").contains("<w:initPage name=\"cad/cliente\">"));
        String def = tc.post("PageComp", "type", "pageDef", "action", "save", "page", "cad/cliente", "title", "Clientes",
            "template", "main.html", "nologin", "ON", "errorpagename", "inicio", "jsf", "ON");
        assertTrue(def, def.contains("<td>Identificador</td><td>cad/cliente</td>") && def.contains("value=\"Clientes\"")
            && def.contains("<option selected value='main.html'>") && def.contains("<option selected value='inicio'>")
            && def.contains("name=\"nologin\" value=\"ON\" checked") && def.contains("name=\"security\" value=\"ON\" >"));
        assertTrue(read("cad/cliente.xhtml").contains("<html>"));
        tc.post("PageComp", "type", "pageDef", "action", "save", "page", "cad/cliente", "title", "Clientes", "template", "main.html");

        String wizard = tc.get("PageComp?type=pageSelect&curpage=cad/cliente&group=cad&pageEvt=pageDef");
        assertTrue(wizard, wizard.contains("href=\"Generator?action=frameSet&pageWizard=cad/cliente&newLayout=false\""));
        tc.post("Generator", "action", "select", "pageWizard", "cad/cliente", "element", "0");
        assertTrue(read("cad/cliente.jsp").contains("Texto2"));

        newPage("cad", "velha");
        String form = tc.post("PageComp", "type", "pageDef", "action", "remove", "page", "cad/velha");
        assertFalse(new File(pg, "WEB-INF/definitions/pages/cad/velha.xml").exists());
        assertTrue(form, form.contains("cad/<input name='id'"));
    }

    @Test
    public void pageEditAndShowJsp() throws Exception
    {
        String edit = tc.get("PageComp?type=pageSelect&curpage=inicio&group=&pageEvt=pageEdit");
        assertTrue(edit, edit.contains("&lt;td class=&quot;title&quot;&gt;|wi.page.title|"));
        tc.post("PageComp", "type", "pageEdit", "action", "save", "page", "inicio", "pageSource", "<p>|combo.uf|</p>");
        assertTrue(read("WEB-INF/definitions/layouts/inicio.html").equals("<p>|combo.uf|</p>"));
        String jsp = tc.get("PageComp?type=pageSelect&curpage=inicio&pageEvt=showJsp");
        assertTrue(jsp, jsp.contains("&lt;p&gt;&lt;wi:combo name=&quot;uf&quot;/&gt;&lt;/p&gt;&lt;w:endPage/&gt;</pre>"));
    }

    @Test
    public void refusals() throws Exception
    {
        assertTrue(newPage("cad", "").contains("alert('Identificador de página inválido.')"));
        assertTrue(newPage("cad", "a b").contains("alert('Identificador de página inválido.')"));
        assertTrue(newPage("cad", "cliente").contains("alert('Já existe uma página com esse identificador.')"));
        assertFalse(new File(pg, "WEB-INF/definitions/pages/cad/a b.xml").exists());
        BuilderTomcat.user("visita", "pg", "guest");
        tc.open("visita", "visita", "pg");
        String res = tc.post("PageComp", "type", "pageDef", "action", "remove", "page", "inicio");
        tc.open("admin", "admin", "pg");
        assertTrue(res.contains("alert('Sem permissão para alterar definições do projeto.')"));
        assertTrue(new File(pg, "WEB-INF/definitions/pages/inicio.xml").exists());
    }
}

/*
 * Checks two helpers of the builder screens: DevelFunction.makeHTML, which fills a named HTML
 * template from a WIMap, and the Directory methods that build a project's paths under the folder
 * BuilderTomcat.tempBuilder prepares.
 */
package br.com.prisara.devel;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.util.WIMap;

/**
 * The rules the builder screens rest on: template keys and the paths of a project.
 */
public class DevelRulesTest
{
    @Test
    public void makeHtmlReplacesKeysIgnoringCaseAndLeavesUnknownOnesEmpty()
    {
        WIMap map = new WIMap();
        map.put("nprj", "Loja |x|");
        map.put("ID", "vendas");
        StringWriter out = new StringWriter();
        // Template keys are matched regardless of case, so the map's ID fills the database link. A
        // value is inserted as it is, so the "|x|" inside it is not replaced again, and keys
        // missing from the map become empty.
        DevelFunction.makeHTML(map, out, "tlbprj01.html");
        String html = out.toString();
        assertTrue(html.contains("<td>Loja |x|</td>"));
        assertTrue(html.contains("DBExplorer?combodb=vendas'"));
        assertTrue(html.contains("class=\"cvs\""));
        assertTrue(html.contains("<td></td>"));
        assertFalse(html.contains("|isCvs|") || html.contains("|dbRelation|"));
    }

    @Test
    public void projectPathsWithAndWithoutCvsUser() throws Exception
    {
        // Backslashes are turned into slashes because the Directory paths compared below use
        // forward slashes.
        String base = BuilderTomcat.tempBuilder().getParent().replace('\\', '/');
        ProjectBuilder p = new ProjectBuilder("loja");
        assertEquals(base, Directory.prjsDir());
        assertEquals(base + "/loja", Directory.prjPath(p));
        assertEquals(base + "/loja/WEB-INF/definitions", Directory.prjDef(p));
        assertEquals(base + "/loja/WEB-INF/definitions/wiz/", Directory.prjDef(p, "/wiz/"));
        assertEquals(base + "/loja/WEB-INF/definitions/pages/adm/cad.xml", Directory.prjPage(p, "adm/cad.xml"));

        // With a CVS user set, the project path moves to WI-CVS/<user> inside the project folder,
        // and every definition path follows it.
        p.setCvsUser("ana");
        assertEquals(base + "/loja/WI-CVS/ana", Directory.prjPath(p));
        assertEquals(base + "/loja/WI-CVS/ana/WEB-INF/definitions/project.xml", Directory.prjDef(p, "project.xml"));
        assertEquals(base + "/loja/WI-CVS", Directory.prjPath("loja", "WI-CVS"));
    }
}

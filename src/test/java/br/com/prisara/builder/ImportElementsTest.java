/*
 * Checks copying elements from project orig into the current project dest. Setup creates both
 * projects, gives orig an H2 database, two combos, a grid, a download, an upload and an event,
 * plus page adm/cadcli that refers to combo cmbuf and grid grdcli. The final Login post makes dest
 * current, and the tests then post masks to ImportElements. They read the report table and the
 * files written under dest's WEB-INF/definitions, and check the alerts shown for invalid input.
 */
package br.com.prisara.builder;

import static br.com.prisara.BuilderTomcat.read;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.ComboRef;

/**
 * ImportElements (utiimp02.html, utiimp03.html) copying elements of project "orig" into project "dest".
 */
public class ImportElementsTest
{
    private static BuilderTomcat t;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        t.newProject("dest");
        t.newProject("orig");
        // Only orig gets the database h2db, so importing cmbcli, which uses it, has to bring the
        // database along.
        t.database("h2db", t.h2("orig"));
        t.post("ProjComp?type=combo&action=save", "id", "cmbcli", "SQL", "select id, nome from cliente", "key", "id",
                "text", "nome", "database", "h2db");
        t.post("ProjComp?type=combo&action=save", "id", "cmbuf", "SQL", "select uf from estado", "key", "uf", "text", "uf");
        t.post("ProjComp?type=grid&action=save", "id", "grdcli", "grtype", "SQLS", "SQL", "select * from cliente");
        t.post("ProjComp?type=down&action=save", "id", "dwnnota", "dowtype", "LOCALS", "dir", "/tmp", "file", "nota.txt");
        t.post("ProjComp?type=upload&action=save", "id", "upfoto", "uptype", "LOCALS", "dir", "/tmp");
        t.post("ProjComp?type=event&action=save", "id", "evcli", "evtype", "SELECTS", "SQL", "select 1");
        // page adm/cadcli: a combo reference in its pre-page and a grid in its HTML
        ProjectBuilder orig = new ProjectsBuilder().get("orig");
        PageBuilder page = new PageBuilder("adm/cadcli");
        page.setProject(orig);
        ComboRef ref = new ComboRef();
        ref.setId("cmbuf");
        page.getPrePage().addComboRef(ref);
        page.setContent("<html><body>|grid.grdcli|</body></html>");
        page.write();
        orig.reloadPage("adm/cadcli");
        // Chooses dest as the current project; the import always writes into the current project.
        t.post("Login", "projeto", "dest");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    @Test
    public void importByMasks() throws Exception
    {
        assertTrue(t.get("ImportElements?frameset=on").contains("<frame name=\"wiImport\" src=\"ImportElements\">"));
        String form = t.get("ImportElements");
        // The source combo lists the other projects only, never the current one.
        assertTrue(form.contains("<option value='orig'>") && !form.contains("<option value='dest'>"));
        assertTrue(form.contains("<input type=\"checkbox\" name=\"newbds\" checked>"));

        // adm/cad* matches adm/cadcli, cmbc* matches cmbcli but not cmbuf, and * takes every
        // event. newrefs also imports what the imported pages refer to, and newbds imports the
        // databases the imported elements use.
        String page = t.post("ImportElements", "action", "execute", "projeto", "orig", "pages", "adm/cad*",
                "combos", "cmbc*", "grids", "grdcli", "downloads", "dwnnota", "uploads", "upfoto", "events", "*",
                "newrefs", "on", "newbds", "on");
        assertTrue(page.contains("<b>Páginas Importadas</b> (1)"));
        // The page row lists the elements it pulled in through references: combo cmbuf and grid
        // grdcli.
        assertTrue(page.contains(">adm/cadcli</td><td class='textoC'>Importada<br>Combo cmbuf: importado<br>Grid grdcli: importado</td>"));
        assertTrue(page.contains(">cmbcli</td><td class='textoC'>Importado<br>Bancos de dados: h2db</td>"));
        // grdcli was already copied as a reference of the page, so its own mask reports it as
        // already imported instead of copying it twice.
        assertTrue(page.contains(">grdcli</td><td class='textoC'>Já importado</td>"));
        assertTrue(page.contains(">dwnnota</td><td class='textoC'>Importado</td>"));
        assertTrue(page.contains(">upfoto</td><td class='textoC'>Importado</td>"));
        assertTrue(page.contains(">evcli</td><td class='textoC'>Importado</td>"));

        File def = new File(t.webapps, "dest/WEB-INF/definitions");
        // Files land in folders by element kind and subtype, for example grids/sql for an SQLS
        // grid and events/select for a SELECTS event.
        String[] files = {"pages/adm/cadcli.xml", "layouts/adm/cadcli.html", "combos/cmbcli.xml", "combos/cmbuf.xml",
            "grids/sql/grdcli.xml", "downloads/local/dwnnota.xml", "uploads/local/upfoto.xml", "events/select/evcli.xml"};
        for (int i = 0; i < files.length; i++)
        {
            assertTrue(files[i], new File(def, files[i]).isFile());
        }
        assertTrue(read(new File(def, "combos/cmbcli.xml")).contains("select id, nome from cliente"));
        // The database pulled in with cmbcli is added to dest's project.xml.
        assertTrue(read(new File(def, "project.xml")).contains("<DATABASE ID=\"h2db\">"));

        // a second run replaces what exists; a mask without match adds no row
        page = t.post("ImportElements", "action", "execute", "projeto", "orig", "combos", "cmbuf,nada");
        assertTrue(page.contains("<b>Combos Importadas</b> (1)") && page.contains(">cmbuf</td><td class='textoC'>Substituído</td>"));
    }

    @Test
    public void invalidInputRedrawsTheFormWithTheReason() throws Exception
    {
        String page = t.post("ImportElements", "action", "execute", "projeto", "", "combos", "*");
        // The alert is placed before the form, and the form is drawn again so the input can be
        // corrected.
        assertTrue(page.startsWith("<script>alert('Escolha o projeto de origem.')</script>"));
        assertTrue(page.contains("<form method=\"post\" action=\"ImportElements\">"));
        assertTrue(t.post("ImportElements", "action", "execute", "projeto", "dest", "combos", "*")
                .contains("alert('O projeto de origem deve ser diferente do projeto corrente.')"));
        assertTrue(t.post("ImportElements", "action", "execute", "projeto", "orig")
                .contains("alert('Informe as máscaras dos elementos a importar.')"));
        page = t.post("ImportElements", "action", "execute", "projeto", "orig", "grids", "x*");
        // A mask that matches no grid still gives the section, with a count of 0 and a message
        // instead of rows.
        assertTrue(page.contains("(0)</td></tr>") && page.contains("Nenhum grid atende às máscaras"));
    }
}

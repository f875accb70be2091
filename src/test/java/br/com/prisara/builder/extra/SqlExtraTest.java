/*
 * Drives the extra/sqlmanager.jsp and extra/sqlcounter.jsp pages against one project, "sq", shared
 * by the three tests. start builds it once: a combo through the ProjComp servlet and a page with
 * three SQL-bearing actions through PageBuilder, then edits the saved XML and deploys. The export
 * test checks that each SQL is numbered into sql.ndx and sqlN.sql files, and that edited files go
 * back into the definitions. The other tests check the per-file counter table and the refusal
 * shown to a user who is not master.
 */
package br.com.prisara.builder.extra;

import static br.com.prisara.BuilderTomcat.read;
import static br.com.prisara.BuilderTomcat.write;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.ObjectElement;
import br.com.prisara.component.UpdateElement;

/**
 * SqlManager (export, import) and SqlCounter started by extra/sqlmanager.jsp and extra/sqlcounter.jsp.
 */
public class SqlExtraTest
{
    private static BuilderTomcat t;
    private static File page;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        t.newProject("sq");
        t.post("ProjComp?type=combo&action=save", "id", "cmb", "SQL", "select id, nome from cliente", "key", "id", "text", "nome");
        // page "cad": pre-page OBJECT 1; pos-page UPDATE 1 and OBJECT 1 (SEQ numbered per element type, slip 64)
        PageBuilder p = new PageBuilder("cad");
        p.setProject(new ProjectsBuilder().get("sq"));
        ObjectElement pre = new ObjectElement();
        pre.setSql("select * from cliente where id = |id|");
        p.getPrePage().addObject(pre);
        UpdateElement upd = new UpdateElement();
        upd.setSql("update cliente set nome = |nome| where id = |id|");
        p.getPosPage().addUpdate(upd);
        ObjectElement pos = new ObjectElement();
        pos.setSql("select max(id) from cliente");
        p.getPosPage().addObject(pos);
        p.write();
        page = new File(t.webapps, "sq/WEB-INF/definitions/pages/cad.xml");
        // Every SEQ="2" in the saved page becomes SEQ="1", so the exporter meets the per-type
        // numbering the comment above describes; the index below must still list each of the
        // page's three SQLs once.
        write(page, read(page).replace("SEQ=\"2\"", "SEQ=\"1\""));
        t.deploy("sq");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    @Test
    public void exportAndImport() throws Exception
    {
        File dir = new File(t.webapps.getParentFile(), "sqls");
        String out = t.post("extra/sqlmanager.jsp", "folder", dir.getPath(), "do", "export");
        // Each SQL is listed as file;position, with positions counted from 0 inside the file: one
        // in the combo, three in the page. sql.ndx puts before each line the n of its sqlN.sql
        // file, so sql3.sql holds the third entry, the page's update.
        assertTrue(out.contains("combos/cmb.xml;0\npages/cad.xml;0\npages/cad.xml;1\npages/cad.xml;2\n"));
        assertEquals("1;combos/cmb.xml;0\n2;pages/cad.xml;0\n3;pages/cad.xml;1\n4;pages/cad.xml;2\n",
                read(new File(dir, "sql.ndx")).replace("\r", ""));
        assertEquals("update cliente set nome = |nome| where id = |id|", read(new File(dir, "sql3.sql")));

        write(new File(dir, "sql3.sql"), "update cliente set nome = upper(|nome|) where id = |id|");
        write(new File(dir, "sql4.sql"), "select count(*) from cliente");
        // Import reads the sqlN.sql files back through sql.ndx. The output lists the two edited
        // page entries, and the untouched pre-page select keeps its text.
        out = t.post("extra/sqlmanager.jsp", "folder", dir.getPath(), "do", "import");
        assertTrue(out.contains("pages/cad.xml;1\npages/cad.xml;2\n"));
        String xml = read(page);
        assertTrue(xml.contains("<SQL>select * from cliente where id = |id|</SQL>"));
        assertTrue(xml.contains("<SQL>update cliente set nome = upper(|nome|) where id = |id|</SQL>"));
        assertTrue(xml.contains("<SQL>select count(*) from cliente</SQL>"));

        // An empty folder and a folder without sql.ndx are each answered with a message in the
        // page rather than an error.
        assertTrue(t.post("extra/sqlmanager.jsp", "folder", "", "do", "export").contains("Preencha o diretório"));
        assertTrue(t.post("extra/sqlmanager.jsp", "folder", dir.getPath() + "/nada", "do", "import")
                .contains("Arquivo sql.ndx não encontrado"));
    }

    @Test
    public void counter() throws Exception
    {
        String out = t.get("extra/sqlcounter.jsp").replace("\r", "");
        // The cad.xml row is matched cell by cell, so any change to column order or cell markup
        // breaks it; three cells read 1/1, as many as the page has SQL elements.
        assertTrue(out.contains("<td>pages/cad.xml</td>\n<td align='center' bgcolor='e0e0e0'>1/1</td>\n<td align='center'>0/0</td>\n"
                + "<td align='center'>0/0</td>\n<td align='center'>0/0</td>\n<td align='center' bgcolor='e0e0e0'>1/1</td>\n"
                + "<td align='center'>0/0</td>\n<td align='center'>1/1</td>\n<td>0/0</td>"));
        assertTrue(out.contains("<td>combos/cmb.xml</td>\n<td align='center' bgcolor='e0e0e0'>1/1</td>"));
    }

    @Test
    public void onlyMasterRuns() throws Exception
    {
        // A user holding the admin group on sq only; the refusal below shows this is not enough
        // for the extra pages.
        BuilderTomcat.user("ana", "sq", "admin");
        File dir = new File(t.webapps.getParentFile(), "ana");
        try
        {
            t.open("ana", "ana", "sq");
            String refusal = "<script>alert('Usuário sem permissão!')</script>\n<script>top.window.location=\"/wi3/Login\"</script>";
            assertTrue(t.get("extra/sqlcounter.jsp").replace("\r", "").contains(refusal));
            assertTrue(t.post("extra/sqlmanager.jsp", "folder", dir.getPath(), "do", "export").replace("\r", "").contains(refusal));
            // The export folder must not exist, showing the refusal came before anything was
            // written.
            assertFalse(dir.exists());
        }
        finally
        {
            // The other tests share the static server, so the admin session is restored whatever
            // the assertions did.
            t.open("admin", "admin", "sq");
        }
    }
}

/*
 * Tests how ProjectBuilder saves and reloads a project definition, and how a child project's
 * element lists find entries of its parent. Both tests work in the builder folder that
 * BuilderTomcat.tempBuilder prepares. The project folders sit in that folder's parent, and load
 * reads a project.xml back from there.
 */
package br.com.prisara.builder.component;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.component.Combo;
import br.com.prisara.util.WIVersion;
import br.com.prisara.xml.Inputter;

/**
 * The project's definitions under Directory.prjDef: project.xml, and the inherited lookup.
 */
public class ProjectBuilderTest
{
    private static File w;

    @BeforeClass
    public static void builderDir() throws Exception
    {
        // The project folders are siblings of the builder folder, so load resolves project ids
        // against this parent directory.
        w = BuilderTomcat.tempBuilder().getParentFile();
    }

    /** The project as the builder loads it from disk. */
    private static ProjectBuilder load(String id)
    {
        return new ProjectBuilder(id, new Inputter().input(new File(w, id + "/WEB-INF/definitions/project.xml")).getRootElement());
    }

    @Test
    public void projectIsWrittenAndReadBackWithTheVersion() throws Exception
    {
        ProjectBuilder prj = new ProjectBuilder("loja");
        // A new project has an empty version until written; write stamps WIVersion.VERSION, and
        // the reload shows the stamp reached the file.
        assertEquals("", prj.getVersion());
        prj.write();
        assertEquals(WIVersion.VERSION, prj.getVersion());
        assertEquals(WIVersion.VERSION, load("loja").getVersion());
    }

    @Test
    public void parentElementsAreFoundOnlyWithTheInheritedFlag() throws Exception
    {
        ProjectBuilder base = new ProjectBuilder("base");
        base.write();
        Combo ufs = new Combo("ufs");
        ufs.setSql("select uf from estado");
        Combo cidades = new Combo("cidades");
        ProjectElementsBuilder baseCombos = (ProjectElementsBuilder) base.getCombos();
        baseCombos.putElement(ufs);
        baseCombos.write(ufs);
        baseCombos.putElement(cidades);

        ProjectBuilder filho = new ProjectBuilder("filho");
        filho.setParentId("base");
        filho.setParent(base);
        Combo own = new Combo("cidades");
        own.setSql("select nome from cidade");
        ProjectElementsBuilder combos = (ProjectElementsBuilder) filho.getCombos();
        combos.putElement(own);

        // With the flag false only the child's own combos count, so "ufs", defined only in base,
        // is not found. With it true the parent's entry is returned, while "cidades", defined in
        // both, resolves to the child's own combo. keySet follows the same rule: one key without
        // inheritance, two with it.
        assertNull(combos.getElement("ufs", false));
        assertSame(ufs, combos.getElement("ufs", true));
        assertSame(own, combos.getElement("cidades", true));
        assertEquals("[cidades]", combos.keySet("", false).toString());
        assertEquals(2, combos.keySet("", true).size());
        assertTrue(combos.keySet("", true).contains("ufs"));
    }
}

/*
 * Exercises BuilderDef, which keeps CVS settings, the web app password, per-project log levels and
 * the list of CVS projects in builder.def. It also reads the languages of lang.def, copied here
 * from the web app sources. addCvsProject and removeCvsProject save the file themselves, while the
 * other setters wait for write.
 */
package br.com.prisara.devel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * Builder settings (builder.def) and the languages of lang.def, through BuilderDef directly.
 */
public class BuilderDefTest
{
    @Test
    public void settingsLogsAndCvsProjectsAreWrittenAndReadBack() throws Exception
    {
        File bld = BuilderTomcat.tempBuilder();
        Files.copy(Paths.get("src/main/webapp/WEB-INF/lang.def"), new File(bld, "WEB-INF/lang.def").toPath());
        File def = new File(bld, "WEB-INF/builder.def");

        BuilderDef b = BuilderDef.read();
        assertTrue(def.isFile());
        // a CVS project added before any CVS setting makes the CVS section
        b.addCvsProject("loja");
        assertTrue(BuilderTomcat.read(def).contains("<PROJECT ID=\"loja\""));

        b.setCvsUser("ana");
        b.setCvsPass("s3nha");
        b.setCvsServer("cvs.local");
        b.setCvsRepository("/srv/cvs");
        b.setWebAppPass("t0mcat");
        assertEquals(1, b.setLog("BUILDER", "demo", "full"));
        assertEquals(1, b.setLog("SQL", "demo", "simple"));
        // An unknown level is refused with 0, and the SQL entry stays SIMPLE; accepted levels are
        // stored upper case.
        assertEquals(0, b.setLog("SQL", "demo", "loud"));
        b.write();
        String text = BuilderTomcat.read(def);
        // Neither password is written in plain text, yet the reread below returns both, so they
        // are stored in a reversible form.
        assertFalse(text.contains("s3nha") || text.contains("t0mcat"));

        def.setLastModified(def.lastModified() - 5000);
        b = BuilderDef.read();
        assertEquals("s3nha", b.getCvsPass());
        assertEquals("t0mcat", b.getWebAppPass());
        // The CVS root is assembled as :pserver:user:password@server:repository from the four
        // settings.
        assertEquals(":pserver:ana:s3nha@cvs.local:/srv/cvs", b.getCvsRoot());
        assertEquals("FULL", b.getLog("BUILDER", "demo"));
        assertEquals("[demo,SIMPLE]", b.getLogs("SQL").toString());
        assertEquals(1, b.removeLog("BUILDER", "demo"));
        // A second removal finds nothing and returns -6.
        assertEquals(-6, b.removeLog("BUILDER", "demo"));
        assertEquals("", b.getLog("BUILDER", "demo"));

        b.addCvsProject("demo");
        b.addCvsProject("loja");
        b.removeCvsProject("demo");
        def.setLastModified(def.lastModified() - 5000);
        b = BuilderDef.read();
        assertFalse(b.isCvsProject("demo"));
        assertTrue(b.isCvsProject("loja"));
        // The removal of this log was never followed by write, yet it is gone. Saving the CVS
        // project changes stored the whole in-memory state, not just the project list.
        assertEquals("", b.getLog("BUILDER", "demo"));
        b.removeCvsProject("loja");
        def.setLastModified(def.lastModified() - 5000);
        assertFalse(BuilderDef.read().isCvsProject("loja"));

        // getLanguages returns label and code pairs in lang.def's order, with the entry coded
        // browser first.
        assertEquals("[Navegador,browser, Português,pt, English,en]", BuilderDef.getLanguages().toString());
    }
}

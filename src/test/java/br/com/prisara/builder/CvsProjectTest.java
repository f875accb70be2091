package br.com.prisara.builder;

import static br.com.prisara.BuilderTomcat.read;
import static br.com.prisara.BuilderTomcat.write;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.devel.BuilderDef;

/**
 * The CVS screen (ProjComp?type=cvs) against a real pserver of Debian's cvs on 127.0.0.1:2401, started
 * here over a repository in a temporary folder. The jobs run in order on the project "crm", worked on
 * by the builder users admin and bia.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CvsProjectTest
{
    private static BuilderTomcat host;
    private static ServerSocket server;
    private static File prjDir;
    private static File work;
    /**
     * root is the CVSROOT the test itself uses through cvs() to check the repository, with the
     * same account that builder.def gets.
     */
    private static String root;

    @BeforeClass
    public static void start() throws Exception
    {
        File base = Files.createTempDirectory("cvstest").toFile();
        File repo = new File(base, "repo");
        // cvs init creates the repository and its CVSROOT folder, which the passwd file is written
        // into.
        run(base, "cvs", "-d", repo.getPath(), "init");
        String sysUser = System.getProperty("user.name");
        // DES crypt of "secret"; the pserver does not run as root, so root maps to nobody
        write(new File(repo, "CVSROOT/passwd"), "builder:abNANd1rDfiNc:" + (sysUser.equals("root") ? "nobody" : sysUser) + "\n");
        // The repository must be readable and writable by whichever account the pserver maps to.
        run(base, "chmod", "-R", "a+rwX", base.getPath());
        startServer(repo.getPath());
        root = ":pserver:builder:secret@127.0.0.1:" + repo.getPath();

        // BuilderTomcat sets wi.builder.dir, so BuilderDef.read must come after it to reach the
        // builder copy under test.
        host = new BuilderTomcat();
        BuilderDef bld = BuilderDef.read();
        bld.setCvsServer("127.0.0.1");
        bld.setCvsRepository(repo.getPath());
        bld.setCvsUser("builder");
        bld.setCvsPass("secret");
        bld.write();

        new ProjectBuilder("crm").write();
        prjDir = new File(host.webapps, "crm");
        work = new File(prjDir, "WI-CVS/admin");
        write(new File(prjDir, "js/funcs.js"), "function a()\n{\n    return 1;\n}\n");
        write(new File(prjDir, "js/crm/menu.js"), "var menu = 1;\n");
        write(new File(prjDir, "css/site.css"), "body {\n    color: black;\n}\n");
        // ahome and home are both used so t2 can check that "home.jsp" gets its own ignore entry
        // although "ahome.jsp" ends with it.
        for (String page : new String[] {"ahome", "home"})
        {
            write(new File(prjDir, "WEB-INF/definitions/pages/" + page + ".xml"), "<PAGE/>");
            write(new File(prjDir, "WEB-INF/definitions/layouts/" + page + ".html"), "<html><body>" + page + "</body></html>");
        }
        BuilderTomcat.user("bia", "crm", "admin");
        // The admin session opened here is the one t1 uses.
        login("admin");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.stop();
        server.close();
    }

    @Test
    public void t1Import() throws Exception
    {
        assertTrue(host.get("ProjComp?type=cvs").contains("name=\"action\" value=\"import\""));
        String log = host.post("ProjComp", "type", "cvs", "action", "import");
        // Imported files appear as N lines under crm/, and the checkout into admin's work area
        // (WI-CVS/admin) as U lines.
        assertTrue(log, log.contains("N crm/js/crm/menu.js") && log.contains("U admin/js/funcs.js"));
        assertTrue(BuilderDef.read().isCvsProject("crm"));
        assertTrue(new File(work, "CVS/Entries").isFile());
        String page = host.get("ProjComp?type=cvs");
        assertTrue(page.contains("value=\"update\"") && page.contains("<div style=\"display:none\">"));
    }

    @Test
    public void t2Ignore() throws Exception
    {
        // the JSPs generated into the work area after the import are ignored, "home.jsp" after "ahome.jsp" too
        assertTrue(new File(work, "home.jsp").isFile());
        // The dry run "cvs -n update" prints "? " for each unknown file; none may appear.
        assertTrue(Arrays.asList(read(new File(work, ".cvsignore")).split("\n")).containsAll(Arrays.asList("ahome.jsp", "home.jsp")));
        assertFalse(cvs(work, "-n", "update").contains("? "));
    }

    @Test
    public void t3Diff() throws Exception
    {
        // Edits made through editTxt land in admin's work area; t4 shows the shared copy changes
        // only on commit.
        edit("js/crm/menu.js", "var menu = 2;\n");
        edit("css/site.css", "body {\n    color: blue;\n}\n");
        String page = host.get("ProjComp?type=cvs");
        assertTrue(page, page.contains("<option value='css/site.css'>") && page.contains("<option value='js/crm/menu.js'>"));
        page = host.get("ProjComp?type=cvs&action=diff&fileName=js/crm/menu.js");
        assertTrue(page, page.contains("Arquivo: js/crm/menu.js") && page.contains("-var menu = 1;\n+var menu = 2;"));
        // %3Cb%3E decodes to "<b>", which must come back escaped as &lt;b&gt;.
        page = host.get("ProjComp?type=cvs&action=diff&fileName=%3Cb%3Enovo.js");
        assertTrue(page, page.contains("&lt;b&gt;novo.js") && !page.contains("<b>novo.js"));
    }

    @Test
    public void t4Commit() throws Exception
    {
        String log = host.post("ProjComp", "type", "cvs", "action", "commit", "message", "cor azul");
        assertTrue(log, log.contains("<--  admin/css/site.css"));
        // only the committed files go to the shared copy
        assertTrue(log, log.contains("Exportando arquivos alterados:\nU crm/css/site.css\nU crm/js/crm/menu.js\n\n"));
        assertTrue(read(new File(prjDir, "css/site.css")).contains("blue"));
        assertEquals("var menu = 2;\n", read(new File(prjDir, "js/crm/menu.js")));
        // Revision 1.2 is this commit; its log message starts with a USER and IP line before the
        // text typed.
        assertTrue(cvs(work, "log", "-r1.2", "css/site.css").contains("\nUSER: admin IP: 127.0.0.1\ncor azul\n"));
        assertTrue(host.get("ProjComp?type=cvs").contains("<div style=\"display:none\">"));
    }

    @Test
    public void t5CheckoutProject() throws Exception
    {
        // the first screen bia opens on the CVS project checks out her own work area
        login("bia");
        // The checkout gives bia a commit button and her own copy of the blue version.
        assertTrue(host.get("ProjComp?type=cvs").contains("value=\"commit\""));
        assertTrue(read(new File(prjDir, "WI-CVS/bia/css/site.css")).contains("blue"));
    }

    @Test
    public void t6Update() throws Exception
    {
        // The session is still bia's from t5, so bia commits green and admin then updates.
        edit("css/site.css", "body {\n    color: green;\n}\n");
        host.post("ProjComp", "type", "cvs", "action", "commit", "message", "verde");
        login("admin");
        String log = host.post("ProjComp", "type", "cvs", "action", "update");
        assertTrue(log, log.contains("U css/site.css"));
        assertTrue(read(new File(work, "css/site.css")).contains("green"));
    }

    @Test
    public void t7Conflict() throws Exception
    {
        edit("js/funcs.js", "function a()\n{\n    return 1;\n}\n    x = 1;\n    y = 1;\n");
        login("bia");
        edit("js/funcs.js", "function a()\n{\n    return 1;\n}\n    x = 2;\n");
        host.post("ProjComp", "type", "cvs", "action", "commit", "message", "x2");
        login("admin");
        String page = host.get("ProjComp?type=cvs");
        // The conflict paragraph is shown and the commit form is hidden.
        assertTrue(page, page.contains("<option value='js/funcs.js(*)'>") && page.contains("<p style=\"display:\">"));
        assertTrue(page.contains("<form method=\"post\" action=\"ProjComp\" style=\"display:none\">"));

        // the conflict ends the file: CVS side "x = 2;" (1 line), local side 2 lines from line 5
        page = host.get("ProjComp?type=cvs&action=diff&fileName=js/funcs.js(*)");
        assertTrue(page, page.contains(">\n    x = 2;</pre><textarea name='diff.5_1' rows='2' style='width:100%'>\n    x = 1;\n    y = 1;</textarea>"
            + "<input type='hidden' name='len.5' value='2'><pre></pre>\n<input type='submit'"));
        File file = new File(work, "js/funcs.js");
        page = host.post("ProjComp", "type", "cvs", "action", "saveConflicts", "fileName", file.getPath(),
            "diff.5_1", "    x = 3;\n    y = 3;", "len.5", "2");
        assertTrue(page.contains("opener.location.reload();"));
        String resolved = "function a()\n{\n    return 1;\n}\n    x = 3;\n    y = 3;\n";
        assertEquals(resolved, read(file));
        page = host.get("ProjComp?type=cvs");
        // Once resolved, the file is listed without (*) and the commit form is shown again.
        assertTrue(page, page.contains("<option value='js/funcs.js'>") && page.contains("value=\"commit\""));
        assertFalse(page.contains("style=\"display:none\">\n<input type=\"hidden\" name=\"type\" value=\"cvs\">\n<input type=\"hidden\" name=\"action\" value=\"commit\""));
        host.post("ProjComp", "type", "cvs", "action", "commit", "message", "x3");
        assertEquals(resolved, read(new File(prjDir, "js/funcs.js")));
    }

    @Test
    public void t8AddRemove() throws Exception
    {
        // a new combo of a CVS user is added to CVS, a removed one removed, and the commit passes both on
        host.post("ProjComp", "type", "combo", "action", "save", "id", "clientes", "oldID", "", "SQL", "select 1");
        waitFor("WEB-INF/definitions/combos/clientes.xml(+)");
        host.post("ProjComp", "type", "cvs", "action", "commit", "message", "combo");
        File shared = new File(prjDir, "WEB-INF/definitions/combos/clientes.xml");
        assertTrue(shared.isFile());
        host.post("ProjComp", "type", "combo", "action", "remove", "id", "clientes");
        waitFor("WEB-INF/definitions/combos/clientes.xml(-)");
        String log = host.post("ProjComp", "type", "cvs", "action", "commit", "message", "sem combo");
        assertTrue(log, log.contains("new revision: delete;"));
        assertFalse(shared.exists());
    }

    @Test
    public void t9Errors() throws Exception
    {
        // The path points into the shared project copy, not a work area, so the save fails and the
        // file keeps its green content.
        String page = host.post("ProjComp", "type", "cvs", "action", "saveConflicts", "fileName", new File(prjDir, "css/site.css").getPath(),
            "diff.1_1", "x", "len.1", "1");
        assertTrue(page.contains("Ocorreu um erro ao acessar o CVS"));
        assertTrue(read(new File(prjDir, "css/site.css")).contains("green"));
        // With the server socket closed, the next screen gets no answer from CVS.
        server.close();
        assertTrue(host.get("ProjComp?type=cvs").contains("O servidor CVS não respondeu"));
    }

    private static void login(String user) throws Exception
    {
        host.open(user, user, "crm");
    }

    private static void edit(String file, String content) throws Exception
    {
        host.post("ProjComp", "type", "editTxt", "action", "save", "file", file, "content", content);
    }

    /** The CVS add or remove runs in the background: waits until the screen lists the file. */
    private static void waitFor(String option) throws Exception
    {
        // Up to 40 polls of 500 ms, about 20 seconds; the assert below then gives a clear failure
        // if the file never shows.
        for (int i = 0; i < 40 && !host.get("ProjComp?type=cvs").contains("<option value='" + option + "'>"); i++)
        {
            Thread.sleep(500);
        }
        assertTrue(host.get("ProjComp?type=cvs").contains("<option value='" + option + "'>"));
    }

    /** A loop standing for inetd: each connection runs "cvs pserver" with the socket as its input and output. */
    private static void startServer(final String repo) throws IOException
    {
        server = new ServerSocket();
        // Reuse must be set before bind so a new run can bind 2401 while an old connection
        // lingers.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 2401));
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // The loop ends only when closing the server socket makes accept throw.
                    while (true)
                    {
                        Socket s = server.accept();
                        // -f skips the user's .cvsrc, and --allow-root must match the repository
                        // path the client sends.
                        Process p = new ProcessBuilder("cvs", "-f", "--allow-root=" + repo, "pserver").start();
                        pipe(s.getInputStream(), p.getOutputStream());
                        pipe(p.getInputStream(), s.getOutputStream());
                    }
                }
                catch (IOException closed)
                {
                    // server stopped
                }
            }
        };
        // As a daemon, the thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    private static void pipe(final InputStream in, final OutputStream out)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                byte[] b = new byte[8192];
                try
                {
                    // read gives -1 at end of stream; each chunk is flushed at once so the request
                    // and reply exchange does not stall in a buffer.
                    for (int n; (n = in.read(b)) > 0;)
                    {
                        out.write(b, 0, n);
                        out.flush();
                    }
                }
                catch (IOException e)
                {
                    // the other side closed
                }
                // Closing the output passes end of stream on: the pserver sees its input end, or
                // the socket closes after the process output ends.
                try { out.close(); } catch (IOException e) { }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static String cvs(File dir, String... args) throws Exception
    {
        // For example, cvs(work, "log", "-r1.2", "css/site.css") runs "cvs -f -d<root> log -r1.2
        // css/site.css" in work.
        List cmd = new ArrayList(Arrays.asList("cvs", "-f", "-d" + root));
        cmd.addAll(Arrays.asList(args));
        return run(dir, (String[]) cmd.toArray(new String[0]));
    }

    private static String run(File dir, String... cmd) throws Exception
    {
        // stderr is merged and all output is read before waitFor, so the process cannot block on a
        // full pipe; the output is the message if the exit code is not 0.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        InputStream in = p.getInputStream();
        for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
        String out = buf.toString("ISO-8859-1");
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}

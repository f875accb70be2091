/*
 * Tests the event applet over HTTP against one embedded Tomcat, started once for the class, with
 * two contexts. /demo maps EventConnector at /EventConnector. /broken answers every POST with a
 * reply that opens a wievent element but never closes it. Each test builds an applet whose
 * document base points at one context and port, so the applet's requests reach the servlet chosen.
 * Port 0 lets the system pick a free port, which is read back after start.
 */
package br.com.prisara.applet;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.engine.EventConnector;

/** The event applet against the EventConnector stand-in (needs a display: Xvfb in CI). */
public class EventTest
{
    private static Tomcat tomcat;
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        tomcat = new Tomcat();
        File base = Files.createTempDirectory("wi3applet").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(0);
        // Both contexts use the temporary folder as their base; they have no web.xml and serve
        // only the servlet mapped by hand.
        Context demo = tomcat.addContext("/demo", base.getAbsolutePath());
        Tomcat.addServlet(demo, "ev", new EventConnector());
        demo.addServletMappingDecoded("/EventConnector", "ev");
        Context broken = tomcat.addContext("/broken", base.getAbsolutePath());
        Tomcat.addServlet(broken, "ev", new HttpServlet()
        {
            protected void doPost(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException
            {
                // The reply has no closing wievent tag; errorStatuses expects the applet to report
                // this as "Communication Integrity Error".
                res.getWriter().println("<wievent>\n<status code=\"1\">OK</status>");
            }
        });
        broken.addServletMappingDecoded("/EventConnector", "ev");
        // The connector must exist before start for the server to listen; only after start does
        // getLocalPort give the real port.
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tomcat.stop();
    }

    /**
     * The stub gives only the parameters Project and SessionID and returns null for any other name
     * and for the applet context; init runs after setStub so the stub is already in place.
     */
    private static Event applet(final String project, final int serverPort, final String session)
    {
        Event ev = new Event();
        ev.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase()
            {
                try { return new URL("http://localhost:" + serverPort + "/" + project + "/page.wsp"); }
                catch (Exception e) { throw new RuntimeException(e); }
            }
            public URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name)
            {
                if (name.equals("Project")) return project;
                if (name.equals("SessionID")) return session;
                return null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        ev.init();
        return ev;
    }

    @Test
    public void writesReadsSelectsAndUpdates()
    {
        Event ev = applet("demo", port, "s1");
        // The values carry markup, quotes, an ampersand, a leading space and a newline, and must
        // come back unchanged.
        ev.writeobj("nome", " Ana <b>&\"x\"</b>");
        ev.writeobj("cidade", "Rio\nde Janeiro");
        assertEquals(1, ev.status(true));
        assertEquals("OK", ev.statusmsg());
        ev.preread("NOME");
        ev.commit();
        assertEquals(" Ana <b>&\"x\"</b>", ev.readobj("nome"));

        ev.selectdb("clientes");
        assertEquals(1, ev.rowcount());
        assertEquals(1, ev.next());
        assertEquals("Rio\nde Janeiro", ev.column("CIDADE"));
        // Positional columns "1" and "2" are compared as a set because the test does not rely on
        // their order.
        assertEquals(new HashSet(Arrays.asList(" Ana <b>&\"x\"</b>", "Rio\nde Janeiro")),
                new HashSet(Arrays.asList(ev.column("1"), ev.column("2"))));
        // Past the only row, next gives 0; go(1) returns to it, and go(2) gives 0 and leaves
        // columns reading as empty.
        assertEquals(0, ev.next());
        assertEquals(1, ev.go(1));
        assertEquals(0, ev.go(2));
        assertEquals("", ev.column("cidade"));

        ev.updatedb("gravaCliente");
        assertEquals(1, ev.status(true));
        // the other parameters go again with the update (the select's row comes back), the update only once
        assertEquals(1, ev.rowcount());
        ev.selectdb("clientes");
        assertEquals("OK", ev.statusmsg());

        // A second session, s2, must not see the value written under s1.
        Event other = applet("demo", port, "s2");
        other.preread("nome");
        other.commit();
        assertEquals("", other.readobj("nome"));
    }

    @Test
    public void errorStatuses() throws Exception
    {
        // Nothing listens on port 1, so the request cannot connect.
        Event noServer = applet("demo", 1, "s1");
        assertEquals(-1, noServer.status(true));
        assertEquals("Connection Error", noServer.statusmsg());

        Event truncated = applet("broken", port, "s1");
        assertEquals(-1, truncated.status(true));
        assertEquals("Communication Integrity Error", truncated.statusmsg());
    }
}

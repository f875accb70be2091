package br.com.prisara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;

import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.util.Crypto;
import br.com.prisara.util.WIVersion;

/**
 * Test host: an embedded Tomcat serving a copy of src/main/webapp as /wi3 inside a temporary webapps
 * folder (the builder's projects are created beside it), a browser-like client with one session, and
 * the setup the tests share: projects, H2 databases, builder users and Tomcat's manager.
 */
public class BuilderTomcat
{
    public final File webapps;
    public final File builderDir;
    private final Tomcat tomcat = new Tomcat();
    private Tomcat manager;

    public BuilderTomcat() throws Exception
    {
        File base = Files.createTempDirectory("wi3test").toFile();
        webapps = new File(base, "webapps");
        builderDir = new File(webapps, "wi3");
        // The builder runs from a copy, so tests can write its WEB-INF files without touching the
        // source tree.
        copy(Paths.get("src/main/webapp"), builderDir.toPath());
        // Set before the webapp starts; tempBuilder sets the same property for tests that run
        // without a server.
        System.setProperty("wi.builder.dir", builderDir.getAbsolutePath());
        tomcat.setBaseDir(new File(base, "tc").getAbsolutePath());
        // Port 0 lets the system pick a free port; send and manager read the actual one from the
        // connector.
        tomcat.setPort(0);
        tomcat.getHost().setAppBase(webapps.getAbsolutePath());
        // Cross-context lets the builder reach the project contexts deployed beside it in the same
        // host.
        tomcat.addWebapp("/wi3", builderDir.getAbsolutePath()).setCrossContext(true);
        // Creates the default connector; without it the embedded Tomcat starts without listening
        // on any port.
        tomcat.getConnector();
        tomcat.start();
        // One JVM-wide cookie store, so every request sends the same JSESSIONID and a login lasts
        // between calls.
        CookieHandler.setDefault(new CookieManager());
    }

    /** Deploys the project folder webapps/id as the context /id. */
    public Context deploy(String id)
    {
        Context c = tomcat.addWebapp("/" + id, new File(webapps, id).getAbsolutePath());
        c.setCrossContext(true);
        return c;
    }

    public void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        if (manager != null)
        {
            manager.stop();
            manager.destroy();
        }
        // A fresh store drops the session, so the next BuilderTomcat does not start out logged in.
        CookieHandler.setDefault(new CookieManager());
    }

    /** GET of a builder URL such as "Login" or "ProjComp?type=...". */
    public String get(String path) throws Exception
    {
        return send(path, null);
    }

    /** POST of name/value pairs to a builder URL. */
    public String post(String path, String... pairs) throws Exception
    {
        StringBuilder body = new StringBuilder();
        // Names and values are taken two at a time; an odd trailing name is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            if (body.length() > 0) body.append('&');
            // Percent-encoded as ISO-8859-1: "ã" goes as %E3, so the body is plain ASCII and its
            // UTF-8 bytes in send are the same.
            body.append(URLEncoder.encode(pairs[i], "ISO-8859-1")).append('=').append(URLEncoder.encode(pairs[i + 1], "ISO-8859-1"));
        }
        return send(path, body.toString());
    }

    public String login(String user, String pass) throws Exception
    {
        return post("Login", "user", user, "pass", pass);
    }

    /** Logs in and opens the project from the login screen. */
    public String open(String user, String pass, String prj) throws Exception
    {
        return post("Login", "user", user, "pass", pass, "projeto", prj);
    }

    /** admin creates the project id through ProjComp and has it open; returns the page. */
    public String newProject(String id) throws Exception
    {
        login("admin", "admin");
        return post("ProjComp?type=new", "prjNew", id);
    }

    /** Defines the database id (H2, user sa) in the open project. */
    public String database(String id, String url) throws Exception
    {
        return post("ProjComp?type=dbdef&action=save", "id", id, "conection", "H2", "alias", url, "dbuser", "sa");
    }

    /** An H2 file database beside webapps (user sa, no password), after the statements given; its JDBC URL. */
    public String h2(String name, String... statements) throws Exception
    {
        // The H2 files live in the temporary base folder beside webapps, one per name.
        String url = "jdbc:h2:" + new File(webapps.getParentFile(), "h2/" + name).getAbsolutePath();
        // Auto-commit is on and the connection closes here, so the statements are stored before
        // the URL is handed to the builder.
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement())
        {
            for (String sql : statements) s.execute(sql);
        }
        return url;
    }

    /** Writes project.xml of the project id, of the current version, with the title and other children given. */
    public File project(String id, String title, String children) throws Exception
    {
        File prj = new File(webapps, id);
        // Title and children are inserted unescaped, so they must already be well-formed XML.
        write(new File(prj, "WEB-INF/definitions/project.xml"), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<PROJECT><TITLE>"
                + title + "</TITLE><VERSION>" + WIVersion.VERSION + "</VERSION>" + children + "</PROJECT>");
        return prj;
    }

    /**
     * Tomcat's manager (text interface, no login) in a second Tomcat over the same webapps folder, so that
     * projects are deployed, started, stopped and removed for real; builder.def points at it.
     */
    public Tomcat manager() throws Exception
    {
        File dir = new File(webapps.getParentFile(), "manager");
        dir.mkdirs();
        manager = new Tomcat();
        manager.setBaseDir(dir.getAbsolutePath());
        manager.setPort(0);
        StandardHost host = (StandardHost) manager.getHost();
        host.setAppBase(webapps.getAbsolutePath());
        // Nothing is deployed on its own: projects appear in this Tomcat only when the manager or
        // a test deploys them.
        host.setAutoDeploy(false);
        host.setDeployOnStartup(false);
        host.addLifecycleListener(new HostConfig());
        Context ctx = manager.addContext("/manager", dir.getAbsolutePath());
        // ManagerServlet only works in a privileged context.
        ctx.setPrivileged(true);
        Tomcat.addServlet(ctx, "manager", "org.apache.catalina.manager.ManagerServlet");
        // Only the plain-text interface is mapped, and no security constraint is set, so no login
        // is asked.
        ctx.addServletMappingDecoded("/text/*", "manager");
        manager.getConnector();
        manager.start();
        // The real port is known only after start.
        managerPort(String.valueOf(manager.getConnector().getLocalPort()));
        return manager;
    }

    /** Sets builder.def's web-app manager to localhost:port. */
    public static void managerPort(String port)
    {
        BuilderDef bld = BuilderDef.read();
        bld.setWebAppUser("wi3");
        bld.setWebAppPass("wi3");
        bld.setWebAppServer("localhost");
        bld.setWebAppPort(port);
        bld.write();
    }

    /** Adds the builder user (the password is the name) to the group of the project. */
    public static void user(String user, String prj, String group)
    {
        AccessDef acc = new AccessDef().read();
        acc.addUser(user);
        // Stored hashed; the password to log in with is the user name itself.
        acc.setPass(user, Crypto.encodeMD5(user));
        acc.addUserToGroup(user, prj, group);
        acc.write();
    }

    /** For tests without a server: a builder folder wi3 with its WEB-INF in a new temporary folder, as wi.builder.dir. */
    public static File tempBuilder() throws IOException
    {
        // Canonical, so the property holds the path the file system reports even where the
        // temporary folder sits behind a symlink.
        File bld = new File(Files.createTempDirectory("wi3").toFile().getCanonicalFile(), "wi3");
        new File(bld, "WEB-INF").mkdirs();
        System.setProperty("wi.builder.dir", bld.getPath());
        return bld;
    }

    /** A text file as the builder reads and writes it (ISO-8859-1). */
    public static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    public static void write(File f, String text) throws IOException
    {
        // Missing parent folders are created; an existing file is replaced whole.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    private String send(String path, String body) throws Exception
    {
        int port = tomcat.getConnector().getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/wi3/" + path).openConnection();
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        // Error responses are read too, so a test can assert on a 4xx or 5xx body instead of
        // getting an IOException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
            in.close();
        }
        // UTF-8 only when the Content-Type names it; otherwise ISO-8859-1, as the builder writes.
        String cs = c.getContentType() != null && c.getContentType().toLowerCase().contains("utf-8") ? "UTF-8" : "ISO-8859-1";
        return buf.toString(cs);
    }

    /** Copies the folder from, with all it holds, to the folder to. */
    public static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> s = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) s::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                // Files.walk lists a folder before what it holds, so each target folder exists
                // before files are copied into it.
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

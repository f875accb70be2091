package br.com.prisara;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Test host: an embedded Tomcat serving a copy of src/main/webapp as /wi3 inside a temporary webapps
 * folder (the builder's projects are created beside it), and a browser-like client with one session.
 */
public class BuilderTomcat
{
    public final File webapps;
    public final File builderDir;
    private final Tomcat tomcat = new Tomcat();
    public int port;

    public BuilderTomcat() throws Exception
    {
        File base = Files.createTempDirectory("wi3test").toFile();
        webapps = new File(base, "webapps");
        builderDir = new File(webapps, "wi3");
        copy(Paths.get("src/main/webapp"), builderDir.toPath());
        System.setProperty("wi.builder.dir", builderDir.getAbsolutePath());
        tomcat.setBaseDir(new File(base, "tc").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getHost().setAppBase(webapps.getAbsolutePath());
        tomcat.addWebapp("/wi3", builderDir.getAbsolutePath()).setCrossContext(true);
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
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
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(pairs[i], "ISO-8859-1")).append('=').append(URLEncoder.encode(pairs[i + 1], "ISO-8859-1"));
        }
        return send(path, body.toString());
    }

    public String login(String user, String pass) throws Exception
    {
        return post("Login", "user", user, "pass", pass);
    }

    private String send(String path, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/wi3/" + path).openConnection();
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
            in.close();
        }
        String cs = c.getContentType() != null && c.getContentType().toLowerCase().contains("utf-8") ? "UTF-8" : "ISO-8859-1";
        return buf.toString(cs);
    }

    private static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> s = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) s::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

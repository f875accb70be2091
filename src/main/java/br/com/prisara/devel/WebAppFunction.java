package br.com.prisara.devel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * Controls the project web-apps through the Tomcat manager text interface
 * (<code>http://&lt;server&gt;:&lt;port&gt;/manager/text/...</code>), with the WEBAPPS user, password,
 * server and port of builder.def.
 * Every operation returns "" on success, otherwise the manager reply or the error text.
 */
public class WebAppFunction
{
    private static final WebAppFunction instance = new WebAppFunction();

    private WebAppFunction()
    {
    }

    public static WebAppFunction getInstance()
    {
        return instance;
    }

    /**
     * Deploys W/&lt;prjId&gt; as the context /&lt;prjId&gt;.
     */
    public String install(String prjId)
    {
        return command("deploy", "path=/" + encode(prjId) + "&war=" + encode("file:" + Directory.prjsDir() + "/" + prjId));
    }

    /**
     * Starts the context /&lt;prjId&gt;; when it is already running, reloads it if reloadIfRunning.
     */
    public String start(String prjId, boolean reloadIfRunning)
    {
        String state = state(prjId);
        if (state.startsWith("!")) return state.substring(1);
        if (state.equals("running"))
        {
            return (reloadIfRunning ? command("reload", "path=/" + encode(prjId)) : "");
        }
        return command("start", "path=/" + encode(prjId));
    }

    /**
     * Stops the context /&lt;prjId&gt;. With notRunningOk, a context that is not running counts as stopped.
     */
    public String stop(String prjId, boolean notRunningOk)
    {
        if (notRunningOk)
        {
            String state = state(prjId);
            if (state.startsWith("!")) return state.substring(1);
            if (!state.equals("running")) return "";
        }
        return command("stop", "path=/" + encode(prjId));
    }

    /**
     * Undeploys the context /&lt;prjId&gt; (nothing to do when it is not deployed).
     */
    public String remove(String prjId)
    {
        String state = state(prjId);
        if (state.startsWith("!")) return state.substring(1);
        if (state.equals("")) return "";
        return command("undeploy", "path=/" + encode(prjId));
    }

    /**
     * State of the context in the manager list: "running", "stopped", "" when not deployed, or "!"+error.
     */
    private String state(String prjId)
    {
        String[] reply = new String[1];
        String err = call("list", "", reply);
        if (!err.equals("")) return "!" + err;
        StringTokenizer lines = new StringTokenizer(reply[0], "\r\n");
        String prefix = "/" + prjId + ":";
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            if (line.startsWith(prefix))
            {
                String state = line.substring(prefix.length());
                int pos = state.indexOf(':');
                return (pos == -1 ? state : state.substring(0, pos));
            }
        }
        return "";
    }

    private String command(String cmd, String query)
    {
        return call(cmd, query, new String[1]);
    }

    /**
     * Runs one manager command; the reply text goes into reply[0].
     * @return "" when the reply starts with "OK", otherwise the reply or the error text
     */
    private String call(String cmd, String query, String[] reply)
    {
        reply[0] = "";
        BuilderDef bld = BuilderDef.read();
        String user = bld.getWebAppUser().trim();
        if (user.equals(""))
        {
            return "Usuário do gerenciador de aplicações web não configurado (builder.def, WEBAPPS/USER).";
        }
        String server = bld.getWebAppServer().trim();
        String port = bld.getWebAppPort().trim();
        if (server.equals("")) server = "localhost";
        if (port.equals("")) port = "8080";
        HttpURLConnection con = null;
        try
        {
            URL url = new URL("http://" + server + ":" + port + "/manager/text/" + cmd
                    + (query.equals("") ? "" : "?" + query));
            con = (HttpURLConnection) url.openConnection();
            String auth = user + ":" + bld.getWebAppPass();
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
            con.setConnectTimeout(10000);
            con.setReadTimeout(120000);
            int code = con.getResponseCode();
            InputStream in = (code < 400 ? con.getInputStream() : con.getErrorStream());
            String text = "";
            if (in != null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1)
                {
                    bytes.write(buf, 0, n);
                }
                in.close();
                text = new String(bytes.toByteArray(), "UTF-8");
            }
            reply[0] = text;
            if (code != HttpURLConnection.HTTP_OK)
            {
                return "HTTP " + code + " " + con.getResponseMessage() + " (" + url + ")";
            }
            if (text.startsWith("OK")) return "";
            return (text.trim().equals("") ? "Resposta vazia do gerenciador (" + url + ")" : text.trim());
        }
        catch (Exception e)
        {
            return e.toString();
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }
}

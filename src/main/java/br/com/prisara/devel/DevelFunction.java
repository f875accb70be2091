/*
 * Static helpers for the builder's servlets. makeHTML, getVars and both getDatabaseHandler
 * overloads share one pipe scanner (scan) that substitutes |name| variables and can translate
 * |$wi.i18n(...)$| pipes. writeTable drives the DB Explorer: it reads JDBC metadata or query
 * results, keeps at most PAGE_SIZE rows per page, and hands them to htmlTable, which adds
 * next-page links, or to csvTable. stripQuery relies on indexOfClause and isWordAt to find SQL
 * clauses outside quotes and parentheses. The class keeps no state between calls; it has only the
 * two constants.
 */
package br.com.prisara.devel;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.component.Database;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.integration.LogsGenerator;
import br.com.prisara.util.AbstractLog;
import br.com.prisara.util.Function;
import br.com.prisara.util.I18N;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

/**
 * Builder-side helpers: templates, alerts, i18n, database handlers and the error log.
 */
public class DevelFunction
{
    /** Charset of the builder pages (response and request). */
    private static final String CHARSET = "ISO-8859-1";
    /** Rows per page of the DB Explorer. */
    private static final int PAGE_SIZE = 50;

    /**
     * Renders the builder template /pages/&lt;template&gt;: <code>|$wi.i18n(text)$|</code> is translated and
     * every <code>|name|</code> is replaced by ctx.get(name), in one pass (values are not scanned again).
     * An empty template name renders nothing.
     */
    public static void makeHTML(WIMap ctx, Writer out, String template)
    {
        // A null or empty template name or a null writer returns before the page resource is read.
        if (template == null || template.equals("") || out == null) return;
        String text = Directory.bldPageAsResource(template);
        try
        {
            // translate is true, so |$wi.i18n(...)$| pipes become translated text and other
            // |$...$| pipes are written back verbatim; values from ctx are inserted as they are,
            // without escaping.
            out.write(scan(text, ctx, true, null));
            out.flush();
        }
        catch (Exception e)
        {
            // Write and flush failures are logged, not thrown, so the caller goes on even when the
            // client is gone.
            getErrorLog().write("DevelFunction", "makeHTML " + template, e);
        }
    }

    /**
     * Puts the value HTML-escaped (&amp; &lt; &gt; " ').
     */
    public static void putHTML(WIMap ctx, String key, String value)
    {
        if (ctx == null) return;
        // The stored value is already escaped, and makeHTML inserts values unchanged, so a
        // template shows it as literal text.
        ctx.put(key, escape(value));
    }

    /**
     * @return the translation of text by the context's I18N ("wi.i18n"), or text itself
     */
    public static String i18n(WIMap ctx, String text)
    {
        if (text == null) return "";
        if (ctx == null) return text;
        // Only an I18N object under "wi.i18n" translates; any other value, or none, returns the
        // text unchanged.
        Object i18n = ctx.getObj("wi.i18n");
        if (i18n instanceof I18N)
        {
            return ((I18N) i18n).get(text);
        }
        return text;
    }

    /**
     * Writes a JavaScript alert with the message.
     */
    public static void alert(PrintWriter out, String msg)
    {
        if (out == null) return;
        // jsText turns apostrophes and line breaks into escapes, so msg cannot end the
        // single-quoted literal early.
        out.println("<script>alert('" + jsText(msg) + "')</script>");
        out.flush();
    }

    /**
     * Writes a JavaScript alert shown after delayMs milliseconds.
     */
    public static void alert(PrintWriter out, String msg, int delayMs)
    {
        if (out == null) return;
        // delayMs is written as a plain number; 1500 gives setTimeout(..., 1500).
        out.println("<script>setTimeout(function(){alert('" + jsText(msg) + "');}, " + delayMs + ")</script>");
        out.flush();
    }

    /**
     * HTML content type with the builder charset and no-cache headers.
     */
    public static void setHeaders(HttpServletResponse res)
    {
        res.setContentType("text/html; charset=" + CHARSET);
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Expires", "0");
    }

    /**
     * @return true when W/&lt;prjId&gt;/WEB-INF/definitions/project.xml exists
     */
    public static boolean isProject(String prjId)
    {
        if (prjId == null || prjId.equals("")) return false;
        String path = Directory.prjPath(prjId, "WEB-INF/definitions/project.xml");
        // An empty path from prjPath counts as no project.
        if (path.equals("")) return false;
        return new File(path).isFile();
    }

    /**
     * @return the builder error log, B/WEB-INF/logs/builder-errors.log
     */
    public static AbstractLog getErrorLog()
    {
        String bld = Directory.getBuilderDir();
        // Without a builder folder the log goes to the temporary directory.
        String dir = (bld.equals("") ? Function.tmpDir() : bld + "/WEB-INF/logs");
        return LogsGenerator.getInstance(dir, "builder-errors.log");
    }

    /**
     * A handler (not connected) for db, with the project variables of the session
     * ("bld-properties", sub-map "prjvars.") and the settings of its WAR profile ("bld-warprofile").
     */
    public static DatabaseHandler getDatabaseHandler(Database db, WISession session)
    {
        // vars stays null when the session holds no properties map; scan then drops every |name|
        // pipe from alias, user and password.
        WIMap vars = null;
        String profile = "";
        if (session != null)
        {
            Object props = session.getAttribute("bld-properties");
            if (props instanceof WIMap)
            {
                Object prjVars = ((WIMap) props).getObj("prjvars.");
                // A "prjvars." sub-map supplies the variables when present; otherwise the whole
                // properties map does.
                vars = (prjVars instanceof WIMap ? (WIMap) prjVars : (WIMap) props);
            }
            // profile stays "" when no String is stored, and the Database getters are then called
            // with "".
            if (session.getAttribute("bld-warprofile") instanceof String) profile = (String) session.getAttribute("bld-warprofile");
        }
        // The session is read first, but a null db still yields a null handler.
        if (db == null) return null;
        // translate is false, so |$...$| pipes in the connection settings are kept as written.
        return new DatabaseHandler(db.getId(), db.getType(profile), scan(db.getAlias(profile), vars, false, null),
                scan(db.getUser(profile), vars, false, null), scan(db.getPass(profile), vars, false, null));
    }

    /**
     * A handler (not connected) for db; the |variables| of alias, user and password come from vars.
     */
    public static DatabaseHandler getDatabaseHandler(Database db, WIMap vars)
    {
        if (db == null) return null;
        // A null vars removes each |name| pipe from the three settings instead of leaving it in
        // place.
        return new DatabaseHandler(db.getId(), db.getType(), scan(db.getAlias(), vars, false, null),
                scan(db.getUser(), vars, false, null), scan(db.getPass(), vars, false, null));
    }

    /**
     * Makes a page SQL runnable for a metadata-only probe: the body of its WHERE clause becomes
     * "1 = 2"; a following GROUP BY, HAVING or ORDER BY is kept.
     */
    public static String stripQuery(String wiSql)
    {
        if (wiSql == null) return "";
        // Because indexOfClause skips quoted text and parentheses, a WHERE inside a subquery or a
        // string is not taken as the main one.
        int where = indexOfClause(wiSql, "where", null, 0);
        if (where == -1) return wiSql;
        // 5 is the length of "where"; the body starts right after the keyword.
        int bodyStart = where + 5;
        int end = wiSql.length();
        // end becomes the earliest of GROUP BY, HAVING and ORDER BY that follows the body; "select
        // a from t where x = |v| order by a" gives "select a from t where 1 = 2 order by a".
        int pos = indexOfClause(wiSql, "group", "by", bodyStart);
        if (pos != -1 && pos < end) end = pos;
        pos = indexOfClause(wiSql, "having", null, bodyStart);
        if (pos != -1 && pos < end) end = pos;
        pos = indexOfClause(wiSql, "order", "by", bodyStart);
        if (pos != -1 && pos < end) end = pos;
        // The old condition, with any |variables| in it, is dropped, so the probe needs no values
        // and returns no rows.
        return wiSql.substring(0, bodyStart) + " 1 = 2 " + wiSql.substring(end);
    }

    /**
     * @return the names of the plain |name| variables of text, as written (function pipes excluded)
     */
    public static Set getVars(String text)
    {
        // LinkedHashSet keeps first-seen order and drops repeats: "|a| |b| |a|" gives [a, b].
        Set vars = new LinkedHashSet();
        // With no map nothing is substituted and the scanned text is thrown away; only the
        // collected names are kept.
        scan(text, null, false, vars);
        return vars;
    }

    /**
     * HTML rows of a connector-parameter form: one input &lt;prefix&gt;&lt;varId&gt; per parameter,
     * input parameters first and then output parameters, each group under a caption.
     */
    public static String getParametersPage(JavaParameter[] in, JavaParameter[] out, WIMap values, String prefix)
    {
        StringBuffer sb = new StringBuffer();
        // An empty or null group is skipped whole, caption included.
        appendParameters(sb, in, values, prefix, "Parâmetros de entrada");
        appendParameters(sb, out, values, prefix, "Parâmetros de saída");
        return sb.toString();
    }

    /**
     * Renders one DB Explorer result as an HTML table (or CSV text when ctx "format" is not "table").
     * kind 1: tables of the type what; kind 2: columns of the table what; kind 3: the rows of the SQL what.
     * @param page 1-based page ({@value #PAGE_SIZE} rows each); CSV has every row
     * @return the table, "" when there is no handler or no result set, or the escaped error text
     */
    public static String writeTable(String what, DatabaseHandler dbh, int kind, int[] cols, WIMap ctx,
            WISession session, WIMap params, int page)
    {
        if (dbh == null) return "";
        if (page < 1) page = 1;
        String format = (ctx == null ? "" : ctx.get("format"));
        // Only a missing or "table" format gives HTML; any other value, such as "csv", gives CSV.
        boolean csv = !format.equals("") && !format.equalsIgnoreCase("table");
        // HTML page 3 starts after row (3 - 1) * 50 = 100; CSV starts at row 0.
        int from = (csv ? 0 : (page - 1) * PAGE_SIZE);
        String[] header;
        List rows = new ArrayList();
        boolean more = false;
        try
        {
            // The handler is connected on demand; if it is still not connected, its error message,
            // or a translated default when blank, is returned.
            if (!dbh.isConnected()) dbh.connect();
            if (!dbh.isConnected())
            {
                String msg = dbh.getErrorMessage();
                if (msg.trim().equals("")) msg = i18n(ctx, "Falha ao conectar com o banco de dados");
                return escape(msg);
            }
            if (kind == 1)
            {
                Connection con = dbh.getDatabaseConnection().getConnection();
                if (con == null) return escape(i18n(ctx, "Metadados do banco de dados indisponíveis"));
                DatabaseMetaData md = con.getMetaData();
                // what is a single table type for getTables; null lists tables of every type, and
                // "%" matches every table name.
                java.sql.ResultSet rs = md.getTables(null, null, "%", (what == null ? null : new String[] {what}));
                try
                {
                    ResultSetMetaData rmd = rs.getMetaData();
                    // A null cols means every column of the JDBC result, 1 to count.
                    int[] use = columns(cols, rmd.getColumnCount());
                    header = new String[use.length];
                    for (int i = 0; i < use.length; i++)
                    {
                        header[i] = rmd.getColumnLabel(use[i]);
                    }
                    // n counts every row read so the first from rows are skipped; one row read
                    // past a full page sets more, which adds the next-page link without counting
                    // the total.
                    int n = 0;
                    while (rs.next())
                    {
                        if (n++ < from) continue;
                        if (!csv && rows.size() == PAGE_SIZE)
                        {
                            more = true;
                            break;
                        }
                        String[] row = new String[use.length];
                        for (int i = 0; i < use.length; i++)
                        {
                            row[i] = rs.getString(use[i]);
                        }
                        rows.add(row);
                    }
                }
                finally
                {
                    // The JDBC result set is closed in finally, so it closes on errors as well.
                    rs.close();
                }
            }
            else
            {
                br.com.prisara.database.ResultSet rs;
                if (kind == 2)
                {
                    // kind 2 reads the column structure of table what from the handler.
                    rs = dbh.listMetaStruct(what);
                }
                else
                {
                    // Only the execute call is timed; the result goes into ctx "dbtime".
                    long before = System.currentTimeMillis();
                    if (csv)
                    {
                        rs = dbh.execute(what, params);
                    }
                    else
                    {
                        // PAGE_SIZE + 1 rows are requested from row from + 1; the extra row shows
                        // whether another page exists.
                        rs = dbh.execute(what, params, from + 1, PAGE_SIZE + 1);
                    }
                    dbTimeMessage(ctx, System.currentTimeMillis() - before);
                    // The start row was already handed to execute, so from is reset to 0 and the
                    // loop below skips nothing.
                    from = 0;
                }
                if (rs == null) return "";
                String[] names = rs.columnNames();
                // A missing result or one with no columns yields "" rather than an empty table.
                if (names == null || names.length == 0) return "";
                int[] use = columns(cols, names.length);
                header = new String[use.length];
                for (int i = 0; i < use.length; i++)
                {
                    // Indexes outside 1..names.length give a blank header, and column(int) returns
                    // "" for them as well.
                    header[i] = (use[i] >= 1 && use[i] <= names.length ? names[use[i] - 1] : "");
                }
                int n = 0;
                // next() returns 0 past the last row, so the loop tests > 0 rather than a boolean.
                while (rs.next() > 0)
                {
                    if (n++ < from) continue;
                    if (!csv && rows.size() == PAGE_SIZE)
                    {
                        more = true;
                        break;
                    }
                    String[] row = new String[use.length];
                    for (int i = 0; i < use.length; i++)
                    {
                        row[i] = rs.column(use[i]);
                    }
                    rows.add(row);
                }
            }
        }
        catch (Exception e)
        {
            // The handler's error message is preferred to the exception text; either one is
            // escaped before it is returned.
            String msg = dbh.getErrorMessage();
            if (msg == null || msg.trim().equals(""))
            {
                msg = (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return escape(msg.trim());
        }
        if (csv) return csvTable(header, rows);
        return htmlTable(what, dbh, kind, cols, ctx, header, rows, more, page);
    }

    /**
     * Puts the elapsed-time message of a database command into ctx ("dbtime").
     */
    public static void dbTimeMessage(WIMap ctx, long elapsedMs)
    {
        if (ctx == null) return;
        String time;
        // Times below a second stay in ms: 850 gives "850 ms".
        if (elapsedMs < 1000)
        {
            time = elapsedMs + " ms";
        }
        else
        {
            // Milliseconds are padded to three digits after a comma: 5007 gives "5,007 s" and 1234
            // gives "1,234 s".
            String ms = String.valueOf(elapsedMs % 1000);
            while (ms.length() < 3)
            {
                ms = "0" + ms;
            }
            time = (elapsedMs / 1000) + "," + ms + " s";
        }
        ctx.put("dbtime", i18n(ctx, "Tempo de execução") + ": " + time);
    }

    /**
     * @return the primary-key column names of table, in KEY_SEQ order (never null)
     */
    public static List getPrimaryKeys(DatabaseHandler dbh, String table)
    {
        List keys = new ArrayList();
        if (dbh == null || table == null || table.equals("")) return keys;
        try
        {
            DatabaseMetaData md = metaData(dbh);
            if (md == null) return keys;
            // The table name is tried as given, then in upper and then in lower case, stopping at
            // the first form that yields keys, since databases store identifiers in different
            // cases.
            String[] names = {table, table.toUpperCase(), table.toLowerCase()};
            for (int t = 0; t < names.length && keys.isEmpty(); t++)
            {
                // The TreeMap orders a composite key by KEY_SEQ: seq 2 "b" and seq 1 "a" give [a,
                // b].
                TreeMap bySeq = new TreeMap();
                java.sql.ResultSet rs = md.getPrimaryKeys(null, null, names[t]);
                try
                {
                    while (rs.next())
                    {
                        bySeq.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME"));
                    }
                }
                finally
                {
                    rs.close();
                }
                keys.addAll(bySeq.values());
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not thrown, and the list is returned as it stands.
            getErrorLog().write("DevelFunction", "getPrimaryKeys " + table, e);
        }
        return keys;
    }

    /**
     * @return one "&lt;pkTable&gt;.&lt;pkColumn&gt;-&gt;&lt;fkTable&gt;.&lt;fkColumn&gt;" per imported key column of table
     */
    public static Collection getImportedKeys(DatabaseHandler dbh, String table)
    {
        List keys = new ArrayList();
        if (dbh == null || table == null || table.equals("")) return keys;
        try
        {
            DatabaseMetaData md = metaData(dbh);
            if (md == null) return keys;
            // As in getPrimaryKeys, the name is retried in upper and in lower case until one form
            // yields keys.
            String[] names = {table, table.toUpperCase(), table.toLowerCase()};
            for (int t = 0; t < names.length && keys.isEmpty(); t++)
            {
                java.sql.ResultSet rs = md.getImportedKeys(null, null, names[t]);
                try
                {
                    while (rs.next())
                    {
                        // A composite foreign key gives one entry per column, e.g.
                        // "customer.id->orders.customer_id".
                        keys.add(rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME") + "->"
                                + rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"));
                    }
                }
                finally
                {
                    rs.close();
                }
            }
        }
        catch (Exception e)
        {
            getErrorLog().write("DevelFunction", "getImportedKeys " + table, e);
        }
        return keys;
    }

    /**
     * Copies the builder's report runtime (B/WEB-INF/lib/wi-report-*.jar) into projectDir/WEB-INF/lib.
     */
    public static void copyReportFiles(String projectDir)
    {
        if (projectDir == null || projectDir.equals("")) return;
        String bld = Directory.getBuilderDir();
        if (bld.equals("")) return;
        String lib = bld + "/WEB-INF/lib";
        // Each jar matching the pattern is copied under the same name into the project's lib
        // folder.
        String[] jars = Function.listDir(lib, "wi-report-*.jar", false);
        for (int i = 0; i < jars.length; i++)
        {
            Function.copyFile(lib + "/" + jars[i], projectDir + "/WEB-INF/lib/" + jars[i], true);
        }
    }

    /**
     * Asks the restarted project web-app to compile its reports (compileReports.jsp?since=&lt;sinceMillis&gt;).
     * Does nothing when the project has no report; prints the progress to out and never throws.
     */
    public static void updateReports(PrintWriter out, ProjectBuilder prj, long sinceMillis)
    {
        try
        {
            if (prj == null) return;
            String[] reports = Function.listDir(Directory.prjReportDef(prj, ""), "*.jrxml", false);
            // A project without .jrxml definitions sends no request and prints nothing.
            if (reports.length == 0) return;
            if (out != null)
            {
                out.print("Atualizando relatórios ...");
                out.flush();
            }
            BuilderDef bld = BuilderDef.read();
            String server = bld.getWebAppServer().trim();
            String port = bld.getWebAppPort().trim();
            // Blank settings fall back to localhost and port 8080.
            if (server.equals("")) server = "localhost";
            if (port.equals("")) port = "8080";
            URL url = new URL("http://" + server + ":" + port + "/" + prj.getId() + "/compileReports.jsp?since="
                    + sinceMillis);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Connecting may take 10 s; reading the answer may take up to two minutes.
            con.setConnectTimeout(10000);
            con.setReadTimeout(120000);
            int code = con.getResponseCode();
            // Codes of 400 or more are read from the error stream; the body is read to its end and
            // discarded.
            InputStream in = (code < 400 ? con.getInputStream() : con.getErrorStream());
            if (in != null)
            {
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1)
                {
                    // the page's output is not shown
                }
                in.close();
            }
            con.disconnect();
            if (out != null)
            {
                // Only 200 prints OK; any other code prints its number.
                out.println(code == HttpURLConnection.HTTP_OK ? "OK" : "Erro HTTP " + code);
                out.flush();
            }
        }
        catch (Throwable e)
        {
            // Any failure, errors included, is printed escaped to out instead of being thrown.
            if (out != null)
            {
                out.println(escape(e.toString()));
                out.flush();
            }
        }
    }

    /**
     * The pipe grammar: |$...$| function pipes are copied (|$wi.i18n(text)$| is translated when translate is
     * true); |name| (non-empty, no whitespace) is replaced by map.get(name) and collected into vars; any other
     * '|' is kept as it is.
     */
    private static String scan(String text, WIMap map, boolean translate, Set vars)
    {
        // Trace with x = "1": "a |x| b |$f(1)$| c | d" gives "a 1 b |$f(1)$| c | d"; the last pipe
        // has no closing pipe, so it is kept.
        if (text == null) return "";
        int len = text.length();
        StringBuffer out = new StringBuffer(len + 64);
        int i = 0;
        while (i < len)
        {
            int p = text.indexOf('|', i);
            if (p == -1)
            {
                out.append(text.substring(i));
                break;
            }
            out.append(text.substring(i, p));
            if (p + 1 < len && text.charAt(p + 1) == '$')
            {
                // A "|$" with no later "$|" emits only the pipe and scanning resumes right after
                // it.
                int end = text.indexOf("$|", p + 2);
                if (end != -1)
                {
                    String fn = text.substring(p + 2, end);
                    if (translate && fn.startsWith("wi.i18n(") && fn.endsWith(")"))
                    {
                        // 8 is the length of "wi.i18n("; "|$wi.i18n(Salvar)$|" becomes i18n(map,
                        // "Salvar").
                        out.append(i18n(map, fn.substring(8, fn.length() - 1)));
                    }
                    else
                    {
                        out.append(text.substring(p, end + 2));
                    }
                    i = end + 2;
                    continue;
                }
                out.append('|');
                i = p + 1;
                continue;
            }
            int end = text.indexOf('|', p + 1);
            String name = (end == -1 ? "" : text.substring(p + 1, end));
            // A candidate name with whitespace is not a variable; only its opening pipe is
            // emitted, so its closing pipe can open the next name: "a | b|v|" yields "a | b"
            // followed by the value of v.
            if (name.equals("") || hasWhitespace(name))
            {
                out.append('|');
                i = p + 1;
                continue;
            }
            // Names are collected whether or not a map is given; with no map the pipe is removed
            // from the output.
            if (vars != null) vars.add(name);
            if (map != null) out.append(map.get(name));
            i = end + 1;
        }
        return out.toString();
    }

    static boolean hasWhitespace(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (Character.isWhitespace(s.charAt(i))) return true;
        }
        return false;
    }

    static String escape(String s)
    {
        // Used for the values of putHTML, the error texts of writeTable, and the cells, links and
        // form fields built here.
        return StringAHtml.textToHtml(s, false, false);
    }

    /**
     * Text for a single-quoted JavaScript string: ' becomes \' and line breaks become \n.
     * Backslashes are kept, so a literal \n in msg stays a line break.
     */
    private static String jsText(String msg)
    {
        // A null message becomes an empty alert text.
        if (msg == null) return "";
        StringBuffer sb = new StringBuffer(msg.length() + 8);
        for (int i = 0; i < msg.length(); i++)
        {
            char c = msg.charAt(i);
            if (c == '\'')
            {
                sb.append("\\'");
            }
            else if (c == '\r')
            {
                sb.append("\\n");
                // A "\r\n" pair gives a single \n and a lone \r also gives \n, so "a\r\nb" becomes
                // a\nb.
                if (i + 1 < msg.length() && msg.charAt(i + 1) == '\n') i++;
            }
            else if (c == '\n')
            {
                sb.append("\\n");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String url(String s)
    {
        try
        {
            // Form encoding in UTF-8 turns spaces into '+': "my table" gives "my+table".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void appendParameters(StringBuffer sb, JavaParameter[] params, WIMap values, String prefix,
            String caption)
    {
        if (params == null || params.length == 0) return;
        if (prefix == null) prefix = "";
        sb.append("<tr><td colspan=\"2\"><b>").append(escape(caption)).append("</b></td></tr>\n");
        for (int i = 0; i < params.length; i++)
        {
            JavaParameter jp = params[i];
            if (jp == null) continue;
            // A non-empty value from values wins; otherwise the parameter's own value is shown.
            String value = (values == null ? "" : values.get(jp.getVarId()));
            if (value.equals("")) value = jp.getValue();
            // A blank description falls back to the variable id for the label.
            String label = (jp.getDescription().equals("") ? jp.getVarId() : jp.getDescription());
            sb.append("<tr><td title=\"").append(escape(jp.getHint())).append("\">").append(escape(label));
            // Field names, hints and values are all escaped, so quotes in them cannot end the
            // attribute.
            sb.append("</td><td><input type=\"text\" name=\"").append(escape(prefix + jp.getVarId()));
            sb.append("\" value=\"").append(escape(value)).append("\"></td></tr>\n");
        }
    }

    /**
     * Position of the SQL keyword first (followed by second when not null) at or after from, outside quotes
     * and parentheses, ignoring case; -1 when absent.
     */
    private static int indexOfClause(String sql, String first, String second, int from)
    {
        char quote = 0;
        int depth = 0;
        // Quote and depth state are tracked from index 0 even when from is larger, so a from that
        // falls inside a string is still read right.
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            if (quote != 0)
            {
                // A doubled quote such as 'it''s' closes and reopens the string, with the same net
                // effect.
                if (c == quote) quote = 0;
                continue;
            }
            if (c == '\'' || c == '"')
            {
                quote = c;
                continue;
            }
            if (c == '(')
            {
                depth++;
                continue;
            }
            if (c == ')')
            {
                if (depth > 0) depth--;
                continue;
            }
            // Only keywords at depth 0 and at or after from count.
            if (i < from || depth > 0 || !isWordAt(sql, i, first)) continue;
            if (second == null) return i;
            int j = i + first.length();
            while (j < sql.length() && Character.isWhitespace(sql.charAt(j)))
            {
                j++;
            }
            // j > i + first.length() demands whitespace between the two words: "group by" matches,
            // "groupby" does not.
            if (j > i + first.length() && isWordAt(sql, j, second)) return i;
        }
        return -1;
    }

    private static boolean isWordAt(String sql, int pos, String word)
    {
        if (!sql.regionMatches(true, pos, word, 0, word.length())) return false;
        // '.', '|' and '$' count as word characters, so "t.where" and "|where|" are not taken as
        // the keyword.
        if (pos > 0 && isWordChar(sql.charAt(pos - 1))) return false;
        int end = pos + word.length();
        return end >= sql.length() || !isWordChar(sql.charAt(end));
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '|' || c == '$';
    }

    private static int[] columns(int[] cols, int count)
    {
        // Given cols are returned as they are; only a null cols builds the list 1..count.
        if (cols != null) return cols;
        int[] all = new int[count];
        for (int i = 0; i < count; i++)
        {
            all[i] = i + 1;
        }
        return all;
    }

    private static String csvTable(String[] header, List rows)
    {
        StringBuffer sb = new StringBuffer();
        csvLine(sb, header);
        for (int r = 0; r < rows.size(); r++)
        {
            csvLine(sb, (String[]) rows.get(r));
        }
        return sb.toString();
    }

    private static void csvLine(StringBuffer sb, String[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0) sb.append(';');
            String v = (values[i] == null ? "" : values[i]);
            // A value holding ';', '"' or a line break is quoted and its quotes doubled: a"b gives
            // "a""b" and x;y gives "x;y".
            if (v.indexOf(';') != -1 || v.indexOf('"') != -1 || v.indexOf('\r') != -1 || v.indexOf('\n') != -1)
            {
                StringBuffer q = new StringBuffer("\"");
                for (int k = 0; k < v.length(); k++)
                {
                    char c = v.charAt(k);
                    if (c == '"') q.append('"');
                    q.append(c);
                }
                v = q.append('"').toString();
            }
            sb.append(v);
        }
        // Fields are joined by ';' and every line ends with CRLF.
        sb.append("\r\n");
    }

    private static String htmlTable(String what, DatabaseHandler dbh, int kind, int[] cols, WIMap ctx,
            String[] header, List rows, boolean more, int page)
    {
        // The database id is URL-encoded once and reused by every link.
        String db = url(dbh.getId());
        StringBuffer sb = new StringBuffer();
        sb.append("<table class=\"grid\" border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n<tr>");
        for (int i = 0; i < header.length; i++)
        {
            sb.append("<th>").append(escape(header[i])).append("</th>");
        }
        sb.append("</tr>\n");
        if (rows.isEmpty())
        {
            // colspan is at least 1 even when there are no header columns.
            sb.append("<tr><td colspan=\"").append(Math.max(header.length, 1)).append("\">");
            sb.append(escape(i18n(ctx, "Nenhum registro encontrado"))).append("</td></tr>\n");
        }
        for (int r = 0; r < rows.size(); r++)
        {
            String[] row = (String[]) rows.get(r);
            sb.append("<tr>");
            for (int i = 0; i < row.length; i++)
            {
                String v = (row[i] == null ? "" : row[i]);
                sb.append("<td>");
                // Only when cols is given, a cell selected from JDBC getTables column 3,
                // TABLE_NAME, gets links to its contents and to its structure.
                if (kind == 1 && cols != null && cols[i] == 3 && !v.equals(""))
                {
                    // The table name is URL-encoded for the query and then HTML-escaped for the
                    // attribute.
                    String t = escape(url(v));
                    sb.append("<a href=\"DBExplorer?sql=conteudo&amp;tabela=").append(t);
                    sb.append("&amp;combodb=").append(escape(db)).append("\">").append(escape(v)).append("</a> ");
                    sb.append("<a href=\"DBExplorer?sql=estrutura&amp;tabela=").append(t);
                    sb.append("&amp;combodb=").append(escape(db)).append("\">(");
                    sb.append(escape(i18n(ctx, "Estrutura"))).append(")</a>");
                }
                else if (v.equals(""))
                {
                    // &nbsp; keeps empty cells visible in the bordered grid.
                    sb.append("&nbsp;");
                }
                else
                {
                    sb.append(escape(v));
                }
                sb.append("</td>");
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
        if (more)
        {
            StringBuffer link = new StringBuffer("DBExplorer?");
            if (kind == 1)
            {
                link.append("combotipo=").append(url(what));
            }
            else if (kind == 2)
            {
                link.append("sql=estrutura&tabela=").append(url(what));
            }
            else
            {
                // For query results the link repeats ctx "sql" when set, otherwise what; selUpd
                // defaults to "SEL".
                String sql = (ctx == null ? "" : ctx.get("sql"));
                if (sql.equals("")) sql = what;
                link.append("sql=").append(url(sql));
                if (ctx != null && !ctx.get("tabela").equals(""))
                {
                    link.append("&tabela=").append(url(ctx.get("tabela")));
                }
                String selUpd = (ctx == null ? "" : ctx.get("selUpd"));
                link.append("&selUpd=").append(url(selUpd.equals("") ? "SEL" : selUpd));
            }
            // dbexpnext carries the next page, page + 1.
            link.append("&combodb=").append(db).append("&dbexpnext=").append(page + 1);
            // The whole link is escaped once, so its '&' separators become &amp; inside the
            // attribute.
            sb.append("<a href=\"").append(escape(link.toString())).append("\">");
            sb.append(escape(i18n(ctx, "Próxima página"))).append(" &gt;&gt;</a>\n");
        }
        return sb.toString();
    }

    /**
     * The JDBC metadata of the handler's connection (connecting it when needed), or null.
     */
    private static DatabaseMetaData metaData(DatabaseHandler dbh) throws Exception
    {
        // Connects on demand, the same way as writeTable.
        if (!dbh.isConnected()) dbh.connect();
        Connection con = dbh.getDatabaseConnection().getConnection();
        return (con == null ? null : con.getMetaData());
    }

}

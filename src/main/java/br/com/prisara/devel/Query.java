package br.com.prisara.devel;

import br.com.prisara.util.WIMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The DB Explorer's current SQL and the values the user gave to its parameters.
 * Parameters are the WI variables <code>|name|</code> of the SQL (except <code>wi.*</code>).
 * Kept in the HTTP session under "sql-query".
 */
public class Query implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient WIMap context;
    private String sql = "";
    private WIMap params = new WIMap();

    /**
     * @param ctx the map that receives the parameter inputs (key "parameters")
     */
    public Query(WIMap ctx)
    {
        this.context = ctx;
    }

    /**
     * Replaces the request map on a later request.
     */
    public void setWIMap(WIMap ctx)
    {
        this.context = ctx;
        // the "wi." values are added again by the caller at each execution
        params.remove("wi.");
    }

    public void setSQL(String sql)
    {
        this.sql = (sql == null ? "" : sql);
    }

    /**
     * Stores the value posted as param.&lt;name&gt;.
     */
    public void putParam(String name, String value)
    {
        if (name == null || name.equals("")) return;
        params.put(name, value);
    }

    /**
     * Puts into the request map, under "parameters", one input "param.&lt;name&gt;" for each distinct
     * parameter of the current SQL, filled with the stored value.
     * @return the same HTML
     */
    public String getParametersPage()
    {
        StringBuffer rows = new StringBuffer();
        Set seen = new HashSet();
        for (Iterator it = DevelFunction.getVars(sql).iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            String lower = name.toLowerCase();
            if (lower.startsWith("wi.") || !seen.add(lower)) continue;
            rows.append("<tr><td>").append(DevelFunction.escape(name)).append("</td>");
            rows.append("<td><input type=\"text\" name=\"param.").append(DevelFunction.escape(name));
            rows.append("\" value=\"").append(DevelFunction.escape(params.get(name))).append("\"></td></tr>\n");
        }
        String html = "";
        if (rows.length() > 0)
        {
            html = "<table>\n" + rows + "</table>\n";
        }
        if (context != null)
        {
            context.put("parameters", html);
        }
        return html;
    }

    /**
     * @return the stored name-&gt;value map (live)
     */
    public WIMap getParameters()
    {
        return params;
    }

    /**
     * Turns each bare <code>|name|</code> that is outside quotes, not <code>wi.*</code> and not
     * <code>|$...$|</code> into <code>?|name|</code>, so that its value is bound.
     */
    public String convertParams(String sql)
    {
        if (sql == null) return "";
        StringBuffer out = new StringBuffer(sql.length() + 16);
        boolean inQuote = false;
        int i = 0;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (c == '\'')
            {
                inQuote = !inQuote;
                out.append(c);
                i++;
                continue;
            }
            if (c != '|' || inQuote)
            {
                out.append(c);
                i++;
                continue;
            }
            if (i + 1 < sql.length() && sql.charAt(i + 1) == '$')
            {
                int end = sql.indexOf("$|", i + 2);
                if (end != -1)
                {
                    out.append(sql.substring(i, end + 2));
                    i = end + 2;
                    continue;
                }
                out.append(c);
                i++;
                continue;
            }
            int end = sql.indexOf('|', i + 1);
            String name = (end == -1 ? "" : sql.substring(i + 1, end));
            if (name.equals("") || DevelFunction.hasWhitespace(name))
            {
                out.append(c);
                i++;
                continue;
            }
            boolean bound = (i > 0 && sql.charAt(i - 1) == '?');
            if (!bound && !name.toLowerCase().startsWith("wi."))
            {
                out.append('?');
            }
            out.append('|').append(name).append('|');
            i = end + 1;
        }
        return out.toString();
    }
}

package br.com.prisara.engine;

import br.com.prisara.applet.StringA;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * STAND-IN for the runtime's EventConnector servlet (/<project>/EventConnector), which belongs to the
 * runtime host program and is not part of this code base. It speaks the event applet's wire protocol
 * only: it decodes the posted pairs, keeps the written objects per session id, answers
 * tmp.wievent.read with the stored value, tmp.wievent.select with the session's objects as one row,
 * and tmp.wievent.update with a status. It runs no event definition and no SQL.
 */
public class EventConnector extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private final Hashtable sessions = new Hashtable();

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        String sid = req.getParameter("JSESSIONID");
        Map objects = (Map) sessions.get(sid == null ? "" : sid);
        if (objects == null)
        {
            objects = new LinkedHashMap();
            sessions.put(sid == null ? "" : sid, objects);
        }
        String read = "", update = "", select = "";
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements())
        {
            String raw = (String) names.nextElement();
            if (raw.equals("JSESSIONID")) continue;
            String name = decode(raw);
            String value = decode(req.getParameter(raw));
            if (name.equals("tmp.wievent.read")) read = value;
            else if (name.equals("tmp.wievent.update")) update = value;
            else if (name.equals("tmp.wievent.select")) select = value;
            else objects.put(name.toLowerCase(), value);
        }
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println("<wievent>");
        if (!update.equals(""))
        {
            out.println("<status code=\"1\">" + StringA.getWil("update " + update) + "</status>");
        }
        else
        {
            out.println("<status code=\"1\">OK</status>");
        }
        if (!read.equals(""))
        {
            String value = (String) objects.get(read.toLowerCase());
            out.println("<read id=\"" + StringA.getWil(read) + "\">" + StringA.getWil(value == null ? "" : value) + "</read>");
        }
        if (!select.equals(""))
        {
            out.println("<div>");
            int seq = 1;
            for (Iterator i = objects.entrySet().iterator(); i.hasNext(); seq++)
            {
                Map.Entry e = (Map.Entry) i.next();
                out.println("<span seq=\"" + seq + "\" id=\"" + StringA.getWil((String) e.getKey()) + "\">"
                        + StringA.getWil((String) e.getValue()) + "</span>");
            }
            out.println("</div>");
        }
        out.println("</wievent>");
    }

    private static String decode(String text)
    {
        StringA aux = new StringA();
        aux.setXml(text);
        return aux.toString();
    }
}

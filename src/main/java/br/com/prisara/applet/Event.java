/*
 * Bridges a web page and a server-side EventConnector servlet. Script calls queue named values and
 * read, update or select requests in a shared parameter map. commit posts the whole map as a form
 * body to the page's host under the project path, with the session id as JSESSIONID in the query.
 * The reply is parsed line by line into a status code and message, a table of read objects, and a
 * list of rows that next, go and column walk with a cursor. Each commit clears earlier results
 * first; with autocommit on, writeobj, updatedb and readobj commit at once, while selectdb and
 * status(true) always do.
 */
package br.com.prisara.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Interface for Comunication with WI framework
**/
public class Event extends Applet {

  private static final long serialVersionUID = 1L;
  private String project;
  private String sessionId;
  private boolean autocommit;
  /**
   * Result code of the last commit: 0 when cleared, -1 when the connection or reply failed, -2
   * when the reply could not be decoded, otherwise the number sent by the server.
   */
  private int status;
  private String statusMsg;
  /**
   * Values from <read> lines keyed by lowercased id, filled only by receiveData.
   */
  private Hashtable objects;
  /**
   * One Hashtable per <div> line, each mapping both the sequence attribute and the lowercased
   * column name of its spans to the value.
   */
  private List sqlrows;
  /**
   * Zero-based index into sqlrows, or -1 when no row is current, in which case column returns an
   * empty string.
   */
  private int sqlcursor;
  /**
   * Outgoing name/value pairs; unlike the results, they survive commit and are posted again every
   * time.
   */
  private Map parameters;
  public Event() {
    parameters = new HashMap();
    autocommit = false;
    clearResults();
  }
  public void init() {
    this.setSize(new Dimension(10, 10));
    this.setLayout(new BorderLayout());
    // Session, project and autocommit come from the page parameters before the label is built;
    // each name is tried capitalized, then lowercase, then defaults to empty.
    parameters();
    String wilabel = getParameter("WIlabel");
    if (wilabel == null) {
      wilabel = getParameter("wilabel");
    }
    if (wilabel == null) {
      wilabel = "";
    }
    Label label = new Label(wilabel);
    label.setFont(new Font("Arial", Font.BOLD, 20));
    label.setBackground(Color.white);
    label.setAlignment(Label.CENTER);
    add(label);
  }
  private void clearResults() {
    status = 0;
    statusMsg = "";
    objects = new Hashtable();
    sqlrows = new ArrayList();
    sqlcursor = -1;
  }
  private void parameters() {
    sessionId = getParameter("SessionID");
    if (sessionId == null) {
      sessionId = getParameter("sessionid");
    }
    if (sessionId == null) {
      sessionId = "";
    }
    project = getParameter("Project");
    if (project == null) {
      project = getParameter("project");
    }
    if (project == null) {
      project = "";
    }
    String auto = getParameter("AutoCommit");
    if (auto == null) {
      auto = getParameter("autocommit");
    }
    if (auto == null) {
      auto = "";
    }
    // Only the word true, in any case and with surrounding spaces, turns autocommit on; any other
    // value leaves it false.
    if (auto.trim().toLowerCase().equals("true")) {
      autocommit = true;
    }
  }
  public void autocommit(boolean auto) {
    this.autocommit = auto;
  }
  public void writeobj(String name, String value) {
    if (name == null || value == null) {
      return;
    }
    // Both name and value are entity-escaped before storage and CGI-encoded again when commit
    // sends them.
    name = StringA.getWil(name);
    value = StringA.getWil(value);
    parameters.put(name, value);
    if (autocommit) {
      commit();
    }
  }
  public void preread(String name) {
    if (name == null) {
      return;
    }
    name = StringA.getWil(name);
    // Each call replaces the single pending read name; readobj uses this before committing when
    // autocommit is on.
    parameters.put("tmp.wievent.read", name);
  }
  public void updatedb(String name) {
    if (name == null) {
      return;
    }
    name = StringA.getWil(name);
    parameters.put("tmp.wievent.update", name);
    if (autocommit) {
      commit();
    }
  }
  public void selectdb(String name) {
    if (name == null) {
      return;
    }
    name = StringA.getWil(name);
    parameters.put("tmp.wievent.select", name);
    // Selecting commits whatever autocommit says, so the rows are available right after the call.
    commit();
  }
  public int rowcount() {
    return sqlrows.size();
  }
  /**
   * Advances the cursor and returns the 1-based number of the new row; past the end it resets to
   * -1 and returns 0. With two rows, successive calls give 1, 2, 0, so looping until 0 visits each
   * row once.
   */
  public int next() {
    if (sqlcursor < sqlrows.size() - 1) {
      sqlcursor++;
      return (sqlcursor + 1);
    } else {
      sqlcursor = -1;
      return 0;
    }
  }
  public int go(int row) {
    // Rows are numbered from 1, so go(1) selects index 0; any number outside 1..rowcount clears
    // the cursor and returns 0.
    if (row >= 1 && row <= sqlrows.size()) {
      sqlcursor = row - 1;
      return row;
    } else {
      sqlcursor = -1;
      return 0;
    }
  }
  public String column(String field) {
    if (sqlcursor == -1) {
      return "";
    }
    if (field == null) {
      field = "";
    }
    Hashtable myrow = (Hashtable) this.sqlrows.get(sqlcursor);
    String value = null;
    // Lookup is by lowercase, matching the lowercased column names stored per row; a sequence
    // attribute also works as a key when it has no uppercase letters.
    if (myrow.containsKey(field.toLowerCase())) {
      value = (String) myrow.get(field.toLowerCase());
    }
    if (value == null) {
      value = "";
    }
    return value;
  }
  public int status(boolean realtime) {
    if (realtime) {
      commit();
    }
    return status;
  }
  public String statusmsg() {
    return statusMsg;
  }
  public String readobj(String name) {
    if (name == null) {
      return "";
    }
    // With autocommit the read is requested and committed first, which discards earlier read
    // objects before the reply fills the table again.
    if (autocommit) {
      preread(name);
      commit();
    }
    // Stored ids are lowercased but not trimmed, while the lookup name is both lowercased and
    // trimmed.
    name = name.toLowerCase().trim();
    if (!objects.containsKey(name)) {
      return "";
    }
    String resp = (String) objects.get(name);
    if (resp == null) {
      resp = "";
    }
    return resp;
  }
  private String hostserver() {
    String dbase = getDocumentBase().toString();
    int cont = 0;
    int pos = 0;
    while (cont < 3) {
      if (dbase.charAt(pos) == '/') {
        cont++;
      }
      pos++;
    }
    return dbase.substring(0, pos - 1);
  }
  public void commit() {
    // Every commit discards the previous status, read objects and rows before the request; the
    // outgoing parameters are kept and sent again each time, except the update, which runs once.
    clearResults();
    URLConnection urlcon = null;
    boolean sts = false;
    int count = 0;
    // Up to three attempts are made to open the connection and write the body; a failure restarts
    // the whole write.
    while (count < 3 && sts == false) {
      count++;
      try {
        String comp = "JSESSIONID=" + sessionId;
        String host = hostserver();
        if (host.startsWith("https://")) {
          System.out.println("WIEvent DOES NOT SUPPORT HTTPS");
        }
        URL url = new URL(host + "/" + project + "/EventConnector?"+comp);
        urlcon = url.openConnection();
        urlcon.setDoOutput(true);
        urlcon.setDoInput(true);
        urlcon.setUseCaches(false);
        urlcon.setDefaultUseCaches(false);
        urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlcon.setRequestProperty("Accept-Charset", "iso-8859-1,*,utf-8");
        PrintStream out = new PrintStream(urlcon.getOutputStream());
        Iterator i = parameters.keySet().iterator();
        while (i.hasNext()) {
          String key = (String) i.next();
          String value = (String) parameters.get(key);
          value = StringA.getCgi(value);
          // Keys and values are CGI-encoded and every pair ends in '&', so the body carries a
          // trailing separator.
          out.print(StringA.getCgi(key) + "=" + value + "&");
        }
        out.flush();
        out.close();
        // The update request is dropped only after a successful write, so a failed attempt sends
        // it again.
        parameters.remove("tmp.wievent.update");
        sts = true;
      } catch (IOException err) {
        sts = false;
      }
    }
    // After three failed writes no reply is read, and the results stay cleared apart from the
    // error.
    if (sts == false) {
      status = -1;
      statusMsg = "Connection Error";
      return;
    }
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(urlcon.getInputStream()));
      StringBuffer received = new StringBuffer();
      String resp = "";
      while ((resp = in.readLine()) != null) {
        received.append(resp + "\r\n");
      }
      in.close();
      // A reply without the closing wievent tag is treated as cut short and is not parsed.
      if (received.toString().indexOf("</wievent>") == -1) {
        status = -1;
        statusMsg = "Communication Integrity Error";
        return;
      }
      receiveData(received.toString());
    } catch (IOException err) {
      status = -1;
      statusMsg = "Servlet EventConnector Not Found";
    }
  }
  /**
   * Only lines starting with <status, <read, <div or <span count, with no leading spaces. From
   * each, the quoted attributes and the text between the first '>' and the next '<' are taken, and
   * the text is entity-decoded through StringA.setXml.
   */
  private void receiveData(String received) {
    try {
      BufferedReader in = new BufferedReader(new StringReader(received));
      StringA aux = new StringA();
      String line = null;
      while ((line = in.readLine()) != null) {
        if (line.startsWith("<status")) {
          int p1 = line.indexOf("\"");
          int p2 = line.indexOf("\"", p1 + 1);
          // mid takes inclusive ends, hence p2 - 1; for <status id="3">ok</status> the code
          // becomes 3 and the message ok.
          String id = StringA.mid(line, p1 + 1, p2 - 1);
          try {
            status = Integer.parseInt(id);
          } catch (NumberFormatException err) {
            status = -2;
            statusMsg = "Error Getting Status";
          }
          p1 = line.indexOf(">");
          p2 = line.indexOf("<", p1);
          aux.setXml(StringA.mid(line, p1 + 1, p2 - 1));
          statusMsg = aux.toString();
          continue;
        }
        if (line.startsWith("<read")) {
          int p1 = line.indexOf("\"");
          int p2 = line.indexOf("\"", p1 + 1);
          aux.setXml(StringA.mid(line, p1 + 1, p2 - 1));
          String id = aux.toString();
          p1 = line.indexOf(">");
          p2 = line.indexOf("<", p1);
          aux.setXml(StringA.mid(line, p1 + 1, p2 - 1));
          // Ids are lowercased so readobj finds them regardless of case.
          objects.put(id.toLowerCase(), aux.toString());
          continue;
        }
        if (line.startsWith("<div")) {
          sqlrows.add(new Hashtable());
          continue;
        }
        if (line.startsWith("<span")) {
          // A span carries two quoted attributes, a sequence and then a column name, and its text
          // is the value: <span a="1" b="Name">x</span> stores x under 1 and under name in the
          // current row.
          int p1 = line.indexOf("\"");
          int p2 = line.indexOf("\"", p1 + 1);
          String seq = StringA.mid(line, p1 + 1, p2 - 1);
          p1 = line.indexOf("\"", p2 + 1);
          p2 = line.indexOf("\"", p1 + 1);
          aux.setXml(StringA.mid(line, p1 + 1, p2 - 1));
          String id = aux.toString().toLowerCase();
          p1 = line.indexOf(">");
          p2 = line.indexOf("<", p1);
          aux.setXml(StringA.mid(line, p1 + 1, p2 - 1));
          String value = aux.toString();
          int size = sqlrows.size();
          // Spans seen before any div have no row and are dropped.
          if (size > 0) {
            Hashtable actual = (Hashtable) sqlrows.get(size - 1);
            actual.put(seq, value);
            actual.put(id, value);
          }
          continue;
        }
      } // LOOP
      in.close();
    } catch (IOException err) {
      status = -2;
      statusMsg = "Error Decoding Received Data";
    }
    // A status still at 0 after parsing is taken as no status line, so a reply must carry a
    // nonzero status to count as received.
    if (status == 0) {
      status = -2;
      statusMsg = "Status Tag Not Found";
    }
  }
}

/*
 * Generates a static HTML documentation set for a project under its docs directory. The output is
 * a project summary, one file per content page, and index files for combos, grids, events,
 * downloads, uploads, variables and Java classes. geraDocProj drives the run. Each generator opens
 * its own file through getWriter, writes the shared header with headerHTML, emits label/value rows
 * through tableLine and finishes with endHTML. Every tableLine call also scans its value for
 * pipe-delimited variables and records them in vars, tagged with the current element, so the
 * variables and classes files have to be written after all the others. vars and myClasses are
 * never cleared, so a second run on the same instance keeps the entries of the first.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.component.AbstractCookie;
import br.com.prisara.component.AbstractDownload;
import br.com.prisara.component.AbstractFileList;
import br.com.prisara.component.AbstractFileRemove;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.component.AbstractRedir;
import br.com.prisara.component.AbstractUpload;
import br.com.prisara.component.Combo;
import br.com.prisara.component.ComboRef;
import br.com.prisara.component.Connector;
import br.com.prisara.component.CookieRead;
import br.com.prisara.component.CookieWrite;
import br.com.prisara.component.Database;
import br.com.prisara.component.DownloadDatabase;
import br.com.prisara.component.DownloadFtp;
import br.com.prisara.component.DownloadLocal;
import br.com.prisara.component.DownloadRef;
import br.com.prisara.component.EventSelect;
import br.com.prisara.component.EventUpdate;
import br.com.prisara.component.FileIn;
import br.com.prisara.component.FileListFtp;
import br.com.prisara.component.FileRemoveFtp;
import br.com.prisara.component.GridHtml;
import br.com.prisara.component.GridRef;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.Host;
import br.com.prisara.component.JavaGrid;
import br.com.prisara.component.KillElement;
import br.com.prisara.component.ListElement;
import br.com.prisara.component.MailGet;
import br.com.prisara.component.MailKill;
import br.com.prisara.component.MailList;
import br.com.prisara.component.MailSend;
import br.com.prisara.component.ObjectElement;
import br.com.prisara.component.PosPageAction;
import br.com.prisara.component.PrePageAction;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.RedirSql;
import br.com.prisara.component.SetElement;
import br.com.prisara.component.UpdateElement;
import br.com.prisara.component.UploadDatabase;
import br.com.prisara.component.UploadFtp;
import br.com.prisara.component.UploadLocal;
import br.com.prisara.component.UploadRef;
import br.com.prisara.component.WIObjectGrid;
import br.com.prisara.component.WebServiceClient;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.StringComparator;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Create one instance per documentation run: the constructor only keeps the context, and all
 * output starts from geraDocProj.
 */
public class CoreDoc
{
  /**
   * Each entry is "variable~page~element~field", built by findPipe from the variable text, the
   * current element value and the row label. Project-level elements start with " ~", so their page
   * field is a single space. geraDocVars sorts this list in place, and geraDocJava then relies on
   * that order.
   */
  private List vars = new ArrayList();
  /**
   * Entries are "className~page~element", added by makeConnector and makeJavaGrid. Sorting them in
   * geraDocJava groups the rows by class and then by page.
   */
  private ArrayList myClasses = new ArrayList();
  /**
   * Context tag attached to every variable findPipe finds: "pageId~[kind] detail" inside page
   * docs, " ~[kind] id" for project-level items. Each generator has to assign it before its
   * tableLine calls, or the variables are credited to the previous element.
   */
  private String element = "";
  /**
   * Prefix that leads from the file being written back to docs/: "" except while geraDocPage
   * writes docs/pages/&lt;id&gt;.html.
   */
  private String path = "";


  // objeto que conterá os parâmetros passados pelo usuário
  private WIMap context;



  /**
   * The context is used for every i18n lookup and is also written to by geraDocJava under the
   * "coredoc" key.
   */
  public CoreDoc(WIMap context)
  {
    this.context = context;
  }


  /**
   * Entry point: writes docs/project.html, then calls every other generator in a fixed order.
   * geraDocVars must follow all the generators that call tableLine, because they fill vars.
   * geraDocJava runs last because it reads vars after geraDocVars has sorted it, and it reads
   * myClasses, which the page docs fill. An exception from any generator is logged and ends the
   * run, so the files after it are not written.
   */
  protected void geraDocProj(ProjectBuilder prj)
  {
    // cria o diretório docs
    File docsDir = new File(Directory.prjPath(prj) + "/docs");
    // CVS registration happens only when the directory is created here, so an existing docs
    // directory is not added again.
    if (!docsDir.exists())
    {
      docsDir.mkdirs();
      // se há usuário de CVS configurado
      if (!prj.getCvsUser().equals(""))
        new CvsFunction().add(docsDir.getAbsolutePath());
    }

    // project.html stays open while the generators called below open, fill and close their own
    // files.
    FileWriter out = getWriter(prj, "project.html");
    try
    {
      // Empty path because project.html sits at the root of docs/, next to the files it links to.
      headerHTML(prj, "", out);
      title(i18n("Definições do projeto"), out);

      // tableLine drops rows whose value is empty or "0", so a project without a parent gets no
      // line here.
      tableLine(i18n("Projeto pai") + " (" + i18n("herança") + ")", prj.getParentId(), out);
      tableLine(i18n("Página inicial"), prj.getLoginPage(), out);
      // Keeps the template name up to the first dot: "main.htm" becomes "main". That links to
      // templates/main.html, which copyTemplates creates with the same naming rule.
      String template = StringA.piece(prj.getTemplate(), ".", 1);
      if (!template.equals(""))
        tableLine(i18n("Modelo das páginas"), "templates/" + template, true, out);

      // Deletes and rebuilds docs/templates on every run.
      copyTemplates(prj);

      // só faz sentido se tiver banco de dados
      if (!prj.getLoginDatabase().equals(""))
      {
        // This block is written only when a login database is set.
        title(i18n("Login"), out);
        // Tags any variables found in the login rows, for example inside the SQL, as project-level
        // login entries.
        element = " ~[" + i18n("login") + "]";
        // The boolean becomes the text "true" or "false", which isOn then renders as Sim or Não.
        tableLine(i18n("Usuário BD"), isOn("" + prj.getLoginType().equalsIgnoreCase("DBUSER")), out);
        tableLine(i18n("Banco de dados"), prj.getLoginDatabase(), out);
        tableLine(i18n("MD5 para senhas"), isOn(prj.getLoginMD5()), out);
        tableLine(i18n("Instrução SQL"), prj.getLoginSql(), out);
        tableLine(i18n("Mensagem de erro"), prj.getLoginMessage(), out);
      }

      // Bancos de dados
      List dbs = prj.getDatabases().get();
      // begin puts the section title only before the first database and a separator before each
      // later one; with no databases, nothing is written.
      boolean begin = true;
      Iterator i = dbs.iterator();
      while (i.hasNext())
      {
        if (begin)
        {
          title(i18n("Bancos de dados") + ":", out);
          begin = false;
        }
        else separator(out);
        Database db = (Database)i.next();
        element = " ~[" + i18n("banco de dados") + "] " + db.getId();
        tableLine(i18n("ID"), db.getId(), out);
        tableLine(i18n("Descrição"), db.getDescription(), out);
        tableLine(i18n("Conexão"), db.getType(), out);
        tableLine(i18n("Alias"), db.getAlias(), out);
        tableLine(i18n("Usuário"), db.getUser(), out);
        // Numeric getters are concatenated with "" to fit the String parameter. A value of 0 then
        // becomes "0", and tableLine drops the row.
        tableLine(i18n("Time-out da conexão"), db.getConnectionTimeout() + "", out);
        tableLine(i18n("Máximo de conexões"), db.getMaxConnections(), out);
        tableLine(i18n("Time-out de log"), db.getDBTimeLog() + "", out);
        // time-out para query
        tableLine(i18n("Time-out de consulta"), db.getQueryTimeout() + "", out);
        tableLine(i18n("Mensagem do Time-out de consulta"), db.getQTMessage(), out);
      }

      // Hosts
      List hosts = prj.getHosts().get();
      begin = true;
      Iterator hostIt = hosts.iterator();
      while (hostIt.hasNext())
      {
        if (begin)
        {
          title(i18n("Servidores:"), out);
          begin = false;
        }
        else separator(out);
        Host host = (Host)hostIt.next();
        element = " ~[" + i18n("servidor") + "] " + host.getId();
        tableLine(i18n("ID"), host.getId(), out);
        tableLine(i18n("Descrição"), host.getDescription(), out);
        tableLine(i18n("Protocolo"), host.getProtocol(), out);
        tableLine(i18n("Endereço"), host.getAddress(), out);
        tableLine(i18n("Usuário"), host.getUser(), out);
        // The password row is written only when the whole value is wrapped in pipes, e.g.
        // "|dbpass|", so findPipe records it as a variable. Any other value is left out of the
        // page.
        if (host.getPass().startsWith("|") && host.getPass().endsWith("|"))
          tableLine(i18n("Senha"), host.getPass(), out);
      }

      //
      // Páginas de conteúdo
      //
      geraDocPages(prj);

      //
      // Combos
      //
      geraDocCombos(prj);

      //
      // Grids
      //
      geraDocGrids(prj);

      //
      // Eventos
      //
      geraDocEvents(prj);

      //
      // Downloads
      //
      geraDocDownloads(prj);

      //
      // Uploads
      //
      geraDocUploads(prj);

      //
      // Variaveis
      //
      geraDocVars(prj);

      //
      // Classes java
      //
      geraDocJava(prj);

      // endHTML already closes out; the close in finally then acts on a closed FileWriter, where
      // closing again has no effect.
      endHTML(out);
    }
    catch (Exception e)
    {
      // The failure goes to both stderr and the development error log; the generators not yet
      // reached are skipped.
      e.printStackTrace(System.err);
      DevelFunction.getErrorLog().write("CoreDoc", "Error writing file", e);
    }
    finally
    {
      try{ out.close(); } catch (IOException e1) {}
    }
  }


  /**
   * Writes classes.html in two parts. The first is a table of the functions found among the
   * variables, entries starting with "$", each linked to its anchor in vars.html and mapped to its
   * registered class. The second has one section per Java class used by a connector or Java grid,
   * with its parameters and every page element that uses it. Expects vars already sorted by
   * geraDocVars.
   */
  private void geraDocJava(ProjectBuilder prj)
    throws Exception
  {
    FileWriter out = getWriter(prj, "classes.html");
    if (out == null) return;
    headerHTML(prj, "", out);

    String before = "";
    boolean begin = true;
    for(int i = 0; i < vars.size(); i++)
    {
      // Field 1 of a vars entry is the variable text itself; e.g. a "|$upper(|x|)$|" reference is
      // stored as "$upper(|x|)$".
      String var = StringA.piece(vars.get(i).toString(), "~", 1);
      // se chegou em alguma função pública, chega de funções internas
      if (var.substring(0, 1).compareTo("$") > 0) break;
      if (var.startsWith("$"))
      {
        // For "$upper(|x|)$" this takes "$upper". With no parenthesis the whole text stays, e.g.
        // "$f$", and its trailing "$" is removed next.
        String name = StringA.piece(var, "(", 1);
        // "|$f$|", without parentheses, keeps its closing "$"
        if (name.length() > 1 && name.endsWith("$")) name = name.substring(0, name.length() - 1);
        // tira o cifrão do início
        name = name.substring(1);
        // não inclui funções internas (API)
        if (!before.equals(name) && !name.startsWith("wi."))
        {
          // begin writes the section title and table header only once, before the first function
          // row.
          if (begin)
          {
            title(i18n("Funções"), out);
            // Closes the header table and opens a bordered two-column table. The function rows
            // stay in it until the "</table>" written after the loop.
            out.write("</table><table width='100%' cellspacing='0' cellpadding='3' border='1'><tr>");
            out.write("<td class='label' width='30%'><b>ID</b></td><td class='label'><b>");
            out.write(i18n("Classe"));
            out.write("</b>");
            begin = false;
          }
          // Because vars is sorted, equal names are adjacent, so remembering the last one lists
          // each function once even when it is used in many places.
          before = name;
          // The anchor "$name" matches the one geraDocVars writes; e.g. "#$upper" for the variable
          // "$upper(|x|)$".
          out.write("<tr><td><a href=\"vars.html#$" + name + "\">");
          out.write(name);
          out.write("</a><td class='texto'>");

          // An empty class name means the project has no class registered for this function, and a
          // red marker is shown instead.
          String className = prj.getFunction(name);
          if ("".equals(className))
            className = "<b style='color:red'>** " + i18n("Não registrada") +" **</b>";
          out.write(className);
        }
      }
    }


    // Closes the functions table, even when it was never opened by a row, and opens a borderless
    // table for the class sections.
    out.write("</table><table width='100%' cellspacing='0' border='0'><tr>");

    // lista somente as classes cujo uso seja referenciado
    Collections.sort(myClasses);
    // prevClass and prevPage drive the grouping. A new class writes its header and resets
    // prevPage, and a new page within a class writes a separator and the page link.
    String prevClass = "";
    String prevPage = "";
    for(int i = 0; i < myClasses.size(); i++)
    {
      // The entries were sorted as whole strings starting with class and then page, so all rows
      // for one class, and within it for one page, are next to each other.
      List info = StringA.pieceAsList(myClasses.get(i).toString(), "~", 0, 0, false);

      // campos:
      // 1. nome da classe
      // 2. nome da página
      // 3. elemento na página (objeto java, declaração, etc.)

      // informação da classe java
      if (!prevClass.equals(info.get(0).toString()))
      {
        prevClass = info.get(0).toString();
        title("<a name='" + prevClass + "'></a>" + prevClass, out);
        prevPage = "";
        // Set in the shared context before the parameter lookups, which receive that same context.
        context.put("coredoc", "true");
        // Either array may be null; the loops below test for that and then write no rows.
        JavaParameter[] inputParams = BldFunction.getInputParameters(context, prevClass);
        JavaParameter[] outputParams = BldFunction.getOutputParameters(context, prevClass);
        StringBuffer resp = new StringBuffer();
        // Each parameter becomes a table row nested inside the value cell that tableLine writes.
        // The hint follows the description after a colon only when it is not empty.
        for(int j = 0; inputParams != null && j < inputParams.length; j++)
        {
          if (j == 0) resp.append("");
          resp.append("\n<tr>");
          JavaParameter jp = inputParams[j];
          resp.append("<td class='label' style='vertical-align:top; padding-left:5px; width:170px'>");
          resp.append(jp.getVarId()).append("</td>");
          resp.append("<td class='label' style='padding-left:5px'>");
          resp.append(jp.getDescription());
          if (!jp.getHint().equals("")) resp.append(": ").append(jp.getHint());
          resp.append("</td></tr>");
        }
        // The header and the rows both go through tableLine with an empty label, so no colon is
        // written, and findPipe also scans the descriptions.
        if (resp.length() > 0)
        {
          tableLine("", "<b>Parâmetros de entrada</b>", out);
          tableLine("", resp.toString(), out);
        }

        // Reuses the buffer for the output parameters; resetting its length to zero keeps the
        // input rows out of this section.
        resp.setLength(0);
        for(int j = 0; outputParams != null && j < outputParams.length; j++)
        {
          if (j == 0) resp.append("");
          resp.append("\n<tr>");
          JavaParameter jp = outputParams[j];
          resp.append("<td class='label' style='vertical-align:top; padding-left:5px; width:170px'>");
          resp.append(jp.getVarId()).append("</td>");
          resp.append("<td class='label' style='padding-left:5px'>");
          resp.append(jp.getDescription()).append("</td></tr>");
        }
        if (resp.length() > 0)
        {
          String text = "<b>Parâmetros de saída</b>";
          // The <br> separates the output header from the input block, and is added only when an
          // input block was written.
          if (inputParams != null && inputParams.length > 0) text = "<br>" + text;
          tableLine("", text, out);
          tableLine("", resp.toString(), out);
        }
      }

      // informação de onde a classe é usada
      if (!prevPage.equals(info.get(1).toString()))
      {
        // A change of page starts a new block with the page linked. Further elements of the same
        // page get a row with a blank label instead.
        separator(out);
        prevPage = info.get(1).toString();
        // doLink turns e.g. "cad/x" into a link to pages/cad/x.html; path is "" here because
        // classes.html sits at the docs root.
        tableLine(i18n("Página"), prevPage, true, out);
        tableLine(i18n("Elemento"), info.get(2).toString(), out);
      }
      else tableLine("&nbsp;", info.get(2).toString(), out);
    }

    // Also closes the writer opened at the start of this method.
    endHTML(out);
  }


  /**
   * Opens docs/<fileName> for writing after creating its parent directories, replacing any
   * existing content. It returns null when Directory.prjPath gives an empty path, or when opening
   * fails; in that case the IOException is only logged. A file that did not exist before is added
   * to CVS when the project has a CVS user.
   */
  private FileWriter getWriter(ProjectBuilder prj, String fileName)
  {
    String prjPath = Directory.prjPath(prj, "docs/" + fileName);
    if (prjPath.equals("")) return (null);

    /* cria subdiretórios se não existir  */
    BldFunction.makeSubDirs(prjPath);

    FileWriter fw = null;
    try
    {
      // Existence has to be checked before the FileWriter creates the file; afterwards every file
      // would look existing, and new files would never reach CVS.
      boolean exists = new File(prjPath).exists();
      fw = new FileWriter(prjPath);
      // se este é um novo arquivo e há usuário de CVS configurado
      if (!exists && !prj.getCvsUser().equals(""))
        new CvsFunction().add(prjPath);
    }
    catch (IOException e)
    {
      DevelFunction.getErrorLog().write("CoreDoc", "Error writing file", e);
    }
    return fw;
  }

  // utilitários para verificar se alguma coisa é "ON"
  private String isOn(String key)
  {
    // Only "", "OFF" and "false" (any case) count as off. Anything else, including "0" or "no",
    // yields "Sim".
    return (!key.equals("")
            && !key.equalsIgnoreCase("OFF")
            && !key.equalsIgnoreCase("false") ? "Sim":"Não");
  }

  /**
   * Same rule as isOn. The onclick resets the box to checked so it cannot be unticked. The off
   * case writes "&nbsp;" so the cell is not empty.
   */
  private String isOnChk(String key)
  {
    return (!key.equals("")
            && !key.equalsIgnoreCase("OFF")
            && !key.equalsIgnoreCase("false") ? "<input type='checkbox' checked onclick='this.checked=true'>":"&nbsp;");
  }

  /**
   * Writes the HTML head and styles, a title block with the project id, title and generation time,
   * and a navigation row. It then opens the table that title and tableLine write into and that
   * endHTML closes. path prefixes every navigation link, so files nested under pages/ still reach
   * the root files.
   */
  private void headerHTML(ProjectBuilder prj, String path, Writer out)
    throws Exception
  {
    out.write("<HTML>\r\n<HEAD>\r\n<meta http-equiv=\"pragma\" content=\"no-cache\">\r\n");
    out.write("<meta http-equiv=\"expires\" content=\"0\">\r\n");
    out.write("<TITLE>" + i18n("Documentação do Projeto") + "</TITLE>\r\n");
    out.write("<style type=\"text/css\">\r\n");
    out.write(".title, .texto, .label, .page\r\n");
    out.write("{FONT: 10pt  Verdana,Arial;  vertical-align:top; color:#000088;}\r\n");
    out.write(".label {font-size:8pt}\r\n");
    out.write(".texto {font-weight:bold;}\r\n");
    out.write(".title {font-size:8pt; font-weight:bold;text-align:center; color:#000; padding-bottom: 3px;background-color:#eee; border: thin outset #eee;}\r\n");
    out.write("a,a:LINK,a:VISITED,a:ACTIVE\r\n");
    out.write("{font:normal 10pt Verdana;color: #000088; text-decoration: none;}\r\n");
    out.write("a:HOVER {color: #d0b870; text-decoration: underline;}\r\n");
    out.write("a.label,a.label:LINK,a.label:VISITED,a.label:ACTIVE {font:normal 8pt Verdana;color: #000088; text-decoration: none;}\r\n");
    out.write("</style></HEAD><BODY onload='focus();'>\r\n");
    // título
    out.write("<table width='100%'>\r\n<tr><td class=\"title\" colspan=\"");
    out.write("5\" style='font-size:12pt; padding:10px'>" + i18n("WEBINTEGRATOR - Documentação de projeto") + "</td></tr>\r\n");
    out.write("<tr><td width='10%' class=\"label\">" + i18n("Projeto") + ": </td><td class=\"texto\">" + prj.getId() + "</td>\r\n");
    out.write("<td width='10%' class=\"label\">" + i18n("Título") + ": </td><td class=\"texto\">" + prj.getTitle());
    out.write("</td><td nowrap width='10%' height='40' class='label' style='text-align:right'>\r\n");
    // Current date and time in the default locale, with a medium date and a short time.
    out.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
    out.write("<!--Gerar-->\r\n</td></tr></table>\r\n");
    // cabeçalho
    out.write("<hr><table width=\"100%\" border=\"0\" cellpadding=\"2\" ><tr>\r\n");
    out.write("<td align=\"center\"><a href=\"" + path + "project.html\">" + i18n("Projeto") + "</a></td>\r\n");
    // se tiver páginas
    if (prj.getPages().size() > 0)
      showLink(out, path, "pages", "Páginas");
    // se tiver combos
    if (prj.getCombos().size() > 0)
      showLink(out, path, "combos", "Combos");
    // se tiver grids
    int items = prj.getGrids("HTML").size() + prj.getGrids("SQL").size();
    // A section link appears only when at least one item of a listed type exists; e.g. a project
    // whose only download is one FTP download still gets the Downloads link.
    if (items > 0)
      showLink(out, path, "grids", "Grids");
    // se tiver eventos
    items = prj.getEvents("SELECT").size() + prj.getEvents("UPDATE").size();
    if (items > 0)
      showLink(out, path, "events", "Eventos");
    // se tiver downloads
    items = prj.getDownloads("LOCAL").size();
    items += prj.getDownloads("DATABASE").size();
    items += prj.getDownloads("FTP").size();
    if (items > 0)
      showLink(out, path, "downloads", "Downloads");
    // se tiver uploads
    items = prj.getUploads("LOCAL").size();
    items += prj.getUploads("DATABASE").size();
    items += prj.getUploads("FTP").size();
    if (items > 0)
      showLink(out, path, "uploads", "Uploads");
    // The Variables and Java classes links are always written, matching geraDocProj, which always
    // calls both generators.
    showLink(out, path, "vars", "Variáveis");
    // classes java
    showLink(out, path, "classes", "Classes Java");
    out.write("</tr></table><hr><table width=\"100%\" border=\"0\">");
  }


  /**
   * Writes one navigation cell linking to path + file + ".html". The label is translated here, so
   * callers pass the untranslated text.
   */
  private void showLink(Writer out, String path, String file, String label)
    throws Exception
  {
    out.write("<td align=\"center\"><a href=\"");
    out.write(path); out.write(file); out.write(".html\">");
    out.write(i18n(label));
    out.write("</a></td>\r\n");
  }

  /**
   * Writes an empty spacer row and then a full-width title row, both spanning the two columns of
   * the label/value table.
   */
  private void title(String text, Writer out)
    throws Exception
  {
    out.write("<tr><td colspan=\"2\">&nbsp;</td></tr>\r\n");
    out.write("<tr><td class=\"title\" colspan=\"2\">");
    out.write(text); out.write("</td></tr>\r\n");
  }

  /**
   * Same markup as title, but returned as a string instead of written.
   */
  private String getTitle(String text)
  {
    StringBuffer ret = new StringBuffer();
    ret.append("<tr><td colspan=\"2\">&nbsp;</td></tr>\r\n");
    ret.append("<tr><td class=\"title\" colspan=\"2\">").append(text).append("</td></tr>\r\n");
    return (ret.toString());
  }


  /**
   * Scans text for pipe-delimited references and adds each to vars with the current element and
   * the label. A plain "|name|" reads up to the next pipe. A "|$...$|" function reads up to the
   * "$|" that balances all nested "|$" openings; its inner text is scanned recursively, and the
   * whole function text is recorded as well. Blank names and "-" are ignored.
   */
  private void findPipe(String label, String text)
  {
    // se for combo não localiza os links
    if (element.startsWith(" ~[" + i18n("combo") + "] ")
        && (label.equals(i18n("Texto")) || label.equals(i18n("Chave"))))
        return;
    // Worked example for "a |x| b": the pipe at 2 gives end 4 and the name "x". start then becomes
    // 4, so the closing pipe is not read as a new opening, and the search from 5 finds nothing.
    int end = 0, ct1, ct2, subFunc;
    StringA src = new StringA(text);
    int start = -1;
    while (true)
    {
      // start + 1 steps past the pipe just handled; after each match, start holds the index of the
      // closing pipe.
      start = src.indexOf("|", start + 1);
      if (start == -1) break;
      // se for "|$", ou seja, uma função WI
      if (src.mid(start, start + 1).equals("|$"))
      {
        // salva a posição para iniciar a busca
        subFunc = start + 2;
        // Worked example for "|$f(|x|)$|": the first "$|" is at 8, and the span 0..9 holds one
        // "|$" and one "$|", so the loop stops with end 8. The inner "$f(|x|)" then yields "x",
        // and the whole "$f(|x|)$" is recorded too.
        ct1 = ct2 = 0;
        // verifica os pares de "|$" e "$|"; no início são iguais
        do
        {
          // procura o final para checar se todas as funções WI internas foram fechadas
          end = src.indexOf("$|", subFunc);
          // se localizou "$|"
          if (end > -1)
          {
            // verifica quantas ocorrências de cada tipo
            String aux = src.mid(start, end + 1);
            // Counts over the span from the opening pipe to the candidate "$|". When nested
            // functions leave more openings than closings, the search moves past this "$|" and
            // tries the next one.
            ct1 = StringA.count(aux, "|$", true);
            ct2 = StringA.count(aux, "$|", true);
            // recoloca o ponteiro de busca depois do último "$|"
            subFunc = end + 2;
          }
        }
        // ou não localizou mais nenhum "$|" ou a quantidade de "|$" for igual a
        // quantidade de "$|"
        while (end > -1 && ct1 != ct2);
        // se achou o parâmetro final
        if (end > -1)
        {
          // localiza os sub-parâmetros
          findPipe(label, src.mid(start + 1, end - 1));
          // incrementa o ponteiro para pegar o pipe final
          end++;
        }
        // ou se localizou abriu mais funções internas do que fechou
        else end = text.length();
      }
      else
      {
        // A plain variable ends at the next pipe; without a closing pipe, the rest of the text is
        // taken.
        end = src.indexOf("|", start + 1);
        // se não tem delimitadores corta até o final
        if (end == -1) end = src.length();
      }
      // nome da variável sem os delimitadores "|"
      String varName = src.mid(start + 1, end - 1);
      // se não for "em branco" adiciona aos parâmetros
      if (!varName.trim().equals("") && !varName.trim().equals("-"))
      {
        // Converted with textToHtml before storage, since the vars entries are later written
        // straight into HTML.
        varName = StringAHtml.textToHtml(varName, false, true);
        // element already contains "page~kind", so the stored entry has four fields: variable,
        // page, element and label.
        vars.add(varName + "~" + element + "~" + label);
      }
      // The scan resumes from the end of the reference just read, so nested pipes already consumed
      // are not read again at this level.
      start = end;
    }
  }


  /**
   * Writes one label/value row and records the variables in the value. Empty values and "0"
   * produce neither a row nor a scan. With doLink, the value is read as a page or template
   * reference. "cad/cliente.wsp" links to path + "pages/cad/cliente.html". "templates/main" links
   * to path + "templates/main.html" and shows as "main".
   */
  private void tableLine(String label, String text, boolean doLink, Writer out)
    throws Exception
  {
    // se não tiver nada, não coloca a linha
    if (text.equals("") || text.equals("0")) return;

    // The scan runs on the raw text, before line breaks become <br>, so that markup never ends up
    // inside a variable name.
    findPipe(label, text);

    text = StringA.change(text, "\r\n", "<br>\r\n");
    out.write("<tr><td class=\"label\">");
    // An empty label gets no colon; the parameter blocks in geraDocJava depend on this.
    out.write(label); if (!"".equals(label)) out.write(":");
    out.write("</td><td width='70%' class=\"texto\">");
    if (doLink)
    {
      // Keeps the part before ".wsp"; a value without that suffix is used whole.
      String link = StringA.piece(text, ".wsp", 1);
      // se for modelo
      if (text.startsWith("templates/"))
        out.write("<a href=\"" + path);
      else
        out.write("<a href=\"" + path + "pages/");
      out.write(link);
      out.write(".html\">");
      out.write("<b>");
      if (text.startsWith("templates/"))
        text = StringA.piece(text, "templates/", 2);
      out.write(text);
      out.write("</b></a></td></tr>\r\n");
    }
    else
    {
      out.write(text);
      out.write("</td></tr>\r\n");
    }
  }


  /**
   * Plain row, without a link.
   */
  private void tableLine(String label, String text, Writer out)
    throws Exception
  {
    tableLine(label, text, false, out);
  }


  private void separator(Writer out)
    throws Exception
  {
    out.write("<tr><td colspan=\"2\"><hr></td></tr><tr>\r\n");
  }


  /**
   * Closes the table opened by headerHTML and then the writer, so nothing may be written to out
   * after this call.
   */
  private void endHTML(Writer out)
    throws Exception
  {
    out.write("</table></BODY></HTML>");
    out.close();
  }


  /**
   * Writes pages.html, an index table of all pages sorted without regard to case. Each page's own
   * file is written through geraDocPage as the index goes, so the page variables and Java classes
   * are collected during this call.
   */
  protected void geraDocPages(ProjectBuilder prj)
    throws Exception
  {
    FileWriter out = getWriter(prj, "pages.html");
    if (out == null) return;
    headerHTML(prj, "", out);
    title(i18n("Páginas do projeto"), out);
    // Closes the header's table and opens a five-column bordered table: ID, title and three flags.
    out.write("</table><form><table width='100%' cellspacing='0' border='1'><tr>");
    out.write("<td class='label'><b>ID</b></td><td class='label'><b>");
    out.write(i18n("Título"));
    out.write("</b></td>");
    // identifica quais são paginas de seguranca e quais são paginas
    // de sistema
    out.write("<td width='10%' align='center' class='label'>"); out.write(i18n("Segurança ativa")); out.write("</td>");
    out.write("<td width='10%' align='center' class='label'>"); out.write(i18n("Acessa sem login")); out.write("</td>");
    out.write("<td width='10%' align='center' class='label'>"); out.write(i18n("Página de sistema")); out.write("</td>");
    out.write("</tr>");
    // ordena lista
    List list = new ArrayList(prj.getPages().keySet());
    // tira "*novo*" da lista
    list.remove("*novo*");
    // Case-insensitive comparator, so "Cadastro" and "cadastro" sort next to each other.
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    PageBuilder page = null;
    for(int i = 0; i < list.size(); i++)
    {
      page = (PageBuilder)prj.getPages().getElement(list.get(i).toString());
      // Keys with no page element behind them are skipped.
      if (page != null)
      {
        // geraDocPage changes path while it runs and sets it back to "" at its end. The links in
        // this row use a literal "pages/" prefix either way.
        geraDocPage(prj, page);
        out.write("<td class='page' height='24'><a href=\"pages/"); out.write(page.getId()); out.write(".html\">");
        out.write(page.getId()); out.write("</a></td>");
        out.write("<td class='page'>"); out.write(page.getTitle()); out.write("&nbsp;</td>");
        // identifica quais são paginas de seguranca e quais são paginas
        // de sistema
        out.write("<td class='page' align='center'>"); out.write(isOnChk(page.getSecurity())); out.write("</td>");
        out.write("<td class='page' align='center'>"); out.write(isOnChk(page.getNoLogin())); out.write("</td>");
        out.write("<td class='page' align='center'>"); out.write(isOnChk(page.getSysPage())); out.write("</td>");
        out.write("</tr>");
      }
    }
    out.write("</form>");
    endHTML(out);
  }


  //
  // Combos
  //
  protected void geraDocCombos(ProjectBuilder prj)
    throws Exception
  {
    // Writes combos.html. It first maps each lower-cased combo id to the set of page ids that use
    // it, taken from pre-page combo references and from combos found in the page HTML. A Set keeps
    // each page only once.
    FileWriter out = getWriter(prj, "combos.html");
    if (out == null) return;
    headerHTML(prj, "", out);
    title(i18n("Combos do projeto"), out);
    // prepara lista de páginas por combo
    Map combos = new HashMap();
    Iterator i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      AbstractPageAction pre = page.getPrePage();
      for(int j = 0; j < pre.getComboRefs().size(); j++)
      {
        ComboRef ref = (ComboRef)pre.getComboRefs().get(j);
        // Keys are lower-cased so that "Estados" in a page and "estados" in the project match; the
        // lookup below lower-cases as well.
        Set pgs = (Set)combos.get(ref.getId().toLowerCase());
        if (pgs == null) pgs = new HashSet();
        pgs.add(page.getId());
        combos.put(ref.getId().toLowerCase(), pgs);
      }
      List cmbHTML = page.getHtmlCombos();
      for(int j = 0; j < cmbHTML.size(); j++)
      {
        String cmb = cmbHTML.get(j).toString().toLowerCase();
        Set pgs = (Set)combos.get(cmb);
        if (pgs == null) pgs = new HashSet();
        pgs.add(page.getId());
        combos.put(cmb, pgs);
      }
    }
    // ordena lista
    List list = new ArrayList(prj.getCombos().keySet());
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    // Combos are written in sorted order, with a separator before every combo but the first.
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx > 0) separator(out);
      Combo ele = (Combo)prj.getCombos().getElement(list.get(idx).toString());
      // For combos, findPipe skips the Chave and Texto rows, so their contents are not recorded as
      // variables.
      element = " ~[" + i18n("combo") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Chave"), ele.getKey(), out);
      tableLine(i18n("Texto"), ele.getText(), out);
      tableLine(i18n("Banco de Dados"), ele.getDatabase(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      // mostra as páginas onde a combo é chamada
      Set set = (Set)combos.get(ele.getId().toLowerCase());
      List aux = null;
      // A combo no page uses gets an empty list and no Páginas row.
      if (set != null) aux = new ArrayList(set);
      else aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        // Page links are relative to docs/, where combos.html sits.
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    endHTML(out);
  }


  //
  // Grids
  //
  protected void geraDocGrids(ProjectBuilder prj)
    throws Exception
  {
    // Writes grids.html with SQL grids first and HTML grids second, each followed by the pages
    // that use it. The two sections build separate usage maps. The HTML one also counts Java
    // grids, WI object grids and file listings bound to a grid, and uses lists with a contains
    // check instead of sets.
    FileWriter out = getWriter(prj, "grids.html");
    if (out == null) return;
    headerHTML(prj, "", out);
    // prepara lista de páginas por grid
    Map grids = new HashMap();
    Iterator i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      AbstractPageAction pre = page.getPrePage();
      for(int j = 0; j < pre.getGridRefs().size(); j++)
      {
        GridRef ref = (GridRef)pre.getGridRefs().get(j);
        Set pgs = (Set)grids.get(ref.getId().toLowerCase());
        if (pgs == null) pgs = new HashSet();
        pgs.add(page.getId());
        grids.put(ref.getId().toLowerCase(), pgs);
      }
      List grdHTML = page.getHtmlGrids();
      for(int j = 0; j < grdHTML.size(); j++)
      {
        String grd = grdHTML.get(j).toString().toLowerCase();
        Set pgs = (Set)grids.get(grd);
        if (pgs == null) pgs = new HashSet();
        pgs.add(page.getId());
        grids.put(grd, pgs);
      }
    }
    // ordena lista
    List list = prj.getGrids("SQL");
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx > 0) separator(out);
      GridSql ele = (GridSql)prj.getGrids().getElement(list.get(idx).toString());
      element = " ~[" + i18n("grid SQL") + "] " + ele.getId();
      // The anchor lets links such as grids.html#gridId, written by makeListFile, land on this
      // row; the ID label itself is not translated.
      tableLine("<a name=" + ele.getId() + "></a>ID", ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Qtd. de linhas"), ele.getLimit(), out);
      tableLine(i18n("Colunado"), ele.getColSize(), out);
      tableLine(i18n("Disposição das Colunas"), ele.getColDisp(), out);
      tableLine(i18n("Cor das linhas pares"), ele.getColor(), out);
      tableLine(i18n("Banco de Dados"), ele.getDatabase(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      // An empty unique-content value is shown as the multiple model; otherwise the single model
      // is shown with its starting line.
      if (ele.getContentUnique().equals(""))
        tableLine(i18n("Modelo"), "Múltiplo", out);
      else
      {
        tableLine(i18n("Modelo"), "Único", out);
        tableLine(i18n("Início na linha"), ele.getRegisterLine(), out);
      }
      // mostra as páginas onde o grid é chamado
      Set set = (Set)grids.get(ele.getId().toLowerCase());
      List aux = new ArrayList();
      if (set != null)
        aux = new ArrayList(set);
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }

    //
    // Grids HTML
    //
    grids = new HashMap();
    // Rebuilds the usage map from every page, this time for the HTML grids section.
    i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      AbstractPageAction pre = page.getPrePage();
      for(int j = 0; j < pre.getGridRefs().size(); j++)
      {
        GridRef ref = (GridRef)pre.getGridRefs().get(j);
        List pgs = (List)grids.get(ref.getId().toLowerCase());
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(ref.getId().toLowerCase(), pgs);
      }
      for(int j = 0; j < pre.getJavaGrids().size(); j++)
      {
        JavaGrid ref = (JavaGrid)pre.getJavaGrids().get(j);
        List pgs = (List)grids.get(ref.getGridId().toLowerCase());
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(ref.getGridId().toLowerCase(), pgs);
      }
      for(int j = 0; j < pre.getWIObjectGrids().size(); j++)
      {
        WIObjectGrid ref = (WIObjectGrid)pre.getWIObjectGrids().get(j);
        List pgs = (List)grids.get(ref.getGridId().toLowerCase());
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(ref.getGridId().toLowerCase(), pgs);
      }
      // FileList locais
      for(int j = 0; j < pre.getListFiles("LOCALS").size(); j++)
      {
        AbstractFileList ref = (AbstractFileList)pre.getListFiles("LOCALS").get(j);
        List pgs = (List)grids.get(ref.getGridId().toLowerCase());
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(ref.getGridId().toLowerCase(), pgs);
      }
      // FileList remotos
      for(int j = 0; j < pre.getListFiles("FTPS").size(); j++)
      {
        AbstractFileList ref = (AbstractFileList)pre.getListFiles("FTPS").get(j);
        List pgs = (List)grids.get(ref.getGridId().toLowerCase());
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(ref.getGridId().toLowerCase(), pgs);
      }
      List grdHTML = page.getHtmlGrids();
      for(int j = 0; j < grdHTML.size(); j++)
      {
        String grd = grdHTML.get(j).toString().toLowerCase();
        List pgs = (List)grids.get(grd);
        if (pgs == null) pgs = new ArrayList();
        if (!pgs.contains(page.getId())) pgs.add(page.getId());
        grids.put(grd, pgs);
      }
    }
    // ordena lista
    list = prj.getGrids("HTML");

    // The HTML grids title is written only when at least one HTML grid exists.
    if (list.size() > 0) title(i18n("Grids HTML do projeto"), out);
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx > 0) separator(out);
      GridHtml ele = (GridHtml)prj.getGrids().getElement(list.get(idx).toString());
      element = " ~[" + i18n("grid HTML") + "] " + ele.getId();
      tableLine("<a name=\"" + ele.getId() + "\"></a>ID", ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Qtd. de linhas"), ele.getLimit(), out);
      tableLine(i18n("Colunado"), ele.getColSize(), out);
      tableLine(i18n("Disposição das Colunas"), ele.getColDisp(), out);
      tableLine(i18n("Tipo"), ele.getWIType(), out);
      if (ele.getContentUnique().equals(""))
        tableLine(i18n("Modelo"), "Múltiplo", out);
      else
      {
        tableLine(i18n("Modelo"), "Único", out);
        tableLine(i18n("Início na linha"), ele.getRegisterLine(), out);
      }
      // mostra as páginas onde o grid é chamado
      List aux = (List)grids.get(ele.getId().toLowerCase());
      // A grid that no page uses ends with an empty list and no Páginas row.
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    endHTML(out);
  }


  //
  // Downloads
  //
  protected void geraDocDownloads(ProjectBuilder prj)
    throws Exception
  {
    // Writes downloads.html in three sections: local, FTP and database. The usage map is keyed
    // first by download type and then by the id exactly as written in the reference, so the
    // lookups use the element id with the same case. References to ids the project does not define
    // are skipped.
    FileWriter out = getWriter(prj, "downloads.html");
    if (out == null) return;
    headerHTML(prj, "", out);
    // prepara lista de páginas por download
    Map downs = new HashMap();
    Iterator i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      AbstractPageAction pre = page.getPrePage();
      for(int j = 0; j < pre.getDownloadRefs().size(); j++)
      {
        DownloadRef ref = (DownloadRef)pre.getDownloadRefs().get(j);
        List pgs = null;
        // The type comes from the project's download element, not from the reference.
        ProjectElement ele = prj.getDownloads().getElement(ref.getId());
        if (ele != null)
        {
          String type = ((AbstractDownload)ele).getType();
          // Pages are looked up only when the type map already existed; a map created just now
          // cannot hold any.
          Map dtype = (Map)downs.get(type);
          if (dtype == null)
          {
            dtype = new HashMap();
            downs.put(type, dtype);
          }
          else pgs = (List)dtype.get(ref.getId());
          if (pgs == null) pgs = new ArrayList();
          if (!pgs.contains(page.getId())) pgs.add(page.getId());
          dtype.put(ref.getId(), pgs);
        }
      }
    }
    // downloads para arquivos locais
    List list = prj.getDownloads("LOCAL");
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      // Title before the first item and a separator before each later one; a type with no
      // downloads writes nothing.
      if (idx == 0) title(i18n("Downloads locais do projeto"), out);
      else separator(out);
      DownloadLocal ele = (DownloadLocal)prj.getDownloads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("download local") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Diretório"), ele.getDirectory(), out);
      tableLine(i18n("Arquivo"), ele.getFile(), out);
      tableLine(i18n("Processa variáveis"), isOn(ele.getActivePage()), out);
      tableLine(i18n("Tipo (mime)"), ele.getMime(), out);
      tableLine(i18n("Arquivo não encontrado"), ele.getNoFile(), out);
      // mostra as páginas onde o download é chamado
      List aux = null;
      // When no reference of this type exists, locals stays empty and aux null, which is then
      // replaced by an empty list.
      Map locals = (Map)downs.get("LOCAL");
      if (locals == null) locals = new HashMap();
      else aux = (List)locals.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    // downloads para arquivos FTP
    list = prj.getDownloads("FTP");
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Downloads FTP do projeto"), out);
      else separator(out);
      DownloadFtp ele = (DownloadFtp)prj.getDownloads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("download FTP") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Servidor"), ele.getHostId(), out);
      tableLine(i18n("Diretório"), ele.getDirectory(), out);
      tableLine(i18n("Arquivo"), ele.getFile(), out);
      tableLine(i18n("Processa variáveis"), isOn(ele.getActivePage()), out);
      tableLine(i18n("Tipo (mime)"), ele.getMime(), out);
      tableLine(i18n("Arquivo não encontrado"), ele.getNoFile(), out);
      // mostra as páginas onde o download é chamado
      List aux = null;
      Map ftps = (Map)downs.get("FTP");
      if (ftps == null) ftps = new HashMap();
      else aux = (List)ftps.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        // In this section, pages are listed as "[id] title" text lines, one per page.
        pgs += "[" + page.getId() + "] " + page.getTitle() + "\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    // downloads para arquivos de BD
    list = prj.getDownloads("DATABASE");
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Downloads BD do projeto"), out);
      else separator(out);
      DownloadDatabase ele = (DownloadDatabase)prj.getDownloads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("download DB") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Banco de dados"), ele.getDatabase(), out);
      tableLine(i18n("Campo"), ele.getField(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      tableLine(i18n("Processa variáveis"), isOn(ele.getActivePage()), out);
      tableLine(i18n("Tipo (mime)"), ele.getMime(), out);
      tableLine(i18n("Arquivo não encontrado"), ele.getNoFile(), out);
      // mostra as páginas onde o download é chamado
      List aux = null;
      Map dbs = (Map)downs.get("DATABASE");
      if (dbs == null) dbs = new HashMap();
      else aux = (List)dbs.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    endHTML(out);
  }


  //
  // Uploads
  //
  protected void geraDocUploads(ProjectBuilder prj)
    throws Exception
  {
    // Writes uploads.html with the same layout as downloads.html: local, FTP and database
    // sections, and a usage map keyed by upload type and then by the exact id from the reference.
    FileWriter out = getWriter(prj, "uploads.html");
    if (out == null) return;
    headerHTML(prj, "", out);
    // prepara lista de páginas por upload
    Map ups = new HashMap();
    Iterator i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      AbstractPageAction pre = page.getPrePage();
      for(int j = 0; j < pre.getUploadRefs().size(); j++)
      {
        UploadRef ref = (UploadRef)pre.getUploadRefs().get(j);
        List pgs = null;
        ProjectElement ele = prj.getUploads().getElement(ref.getId());
        if (ele != null)
        {
          // As with downloads, the type comes from the project's upload element.
          String type = ((AbstractUpload)ele).getType();
          Map dtype = (Map)ups.get(type);
          if (dtype == null)
          {
            dtype = new HashMap();
            ups.put(type, dtype);
          }
          else pgs = (List)dtype.get(ref.getId());
          if (pgs == null) pgs = new ArrayList();
          if (!pgs.contains(page.getId())) pgs.add(page.getId());
          dtype.put(ref.getId(), pgs);
        }
      }
    }
    // uploads para arquivos locais
    List list = prj.getUploads("LOCAL");
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Uploads locais do projeto"), out);
      else separator(out);
      UploadLocal ele = (UploadLocal)prj.getUploads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("upload local") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Cria diretório"), isOn(ele.getCreateDir()), out);
      tableLine(i18n("Diretório"), ele.getDirectory(), out);
      tableLine(i18n("Arquivo"), ele.getFile(), out);
      tableLine(i18n("Campo do formulário"), ele.getFormField(), out);
      // mostra as páginas onde o upload é chamado
      List aux = null;
      Map locals = (Map)ups.get("LOCAL");
      if (locals == null) locals = new HashMap();
      else aux = (List)locals.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    // uploads para arquivos FTP
    list = prj.getUploads("FTP");
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Uploads FTP do projeto"), out);
      else separator(out);
      UploadFtp ele = (UploadFtp)prj.getUploads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("upload FTP") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Cria diretório"), isOn(ele.getCreateDir()), out);
      tableLine(i18n("Servidor"), ele.getHostId(), out);
      tableLine(i18n("Diretório"), ele.getDirectory(), out);
      tableLine(i18n("Arquivo"), ele.getFile(), out);
      tableLine(i18n("Campo do formulário"), ele.getFormField(), out);
      // mostra as páginas onde o upload é chamado
      List aux = null;
      Map ftps = (Map)ups.get("FTP");
      if (ftps == null) ftps = new HashMap();
      else aux = (List)ftps.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    // uploads para arquivos de BD
    list = prj.getUploads("DATABASE");
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Uploads BD do projeto"), out);
      else separator(out);
      UploadDatabase ele = (UploadDatabase)prj.getUploads().getElement(list.get(idx).toString());
      element = " ~[" + i18n("upload DB") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Banco de dados"), ele.getDatabase(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      tableLine(i18n("Campo do formulário"), ele.getFormField(), out);
      // mostra as páginas onde o upload é chamado
      List aux = null;
      Map dbs = (Map)ups.get("DATABASE");
      if (dbs == null) dbs = new HashMap();
      else aux = (List)dbs.get(ele.getId());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    endHTML(out);
  }


  //
  // Events
  //
  protected void geraDocEvents(ProjectBuilder prj)
    throws Exception
  {
    // Writes events.html. Pages are linked to events by searching the page content for
    // ".selectDB(" and ".updateDB(" calls, ignoring case. The quoted id inside each call is taken
    // as the event name, and the map keys are lower-cased.
    FileWriter out = getWriter(prj, "events.html");
    if (out == null) return;
    headerHTML(prj, "", out);

    // prepara lista de páginas por evento
    Map events = new HashMap();
    Iterator i = prj.getPages().keySet().iterator();
    while (i.hasNext())
    {
      String pgid = (String)i.next();
      PageBuilder page = (PageBuilder)prj.getPages().getElement(pgid);
      if (page == null) continue;
      String pageHTML = page.getContent();

      //
      // Procura EventSelect
      //
      int ini = 0, fim = 0;
      // The search runs on a lower-cased copy, but the id is cut from the original, which has the
      // same indexes, and only then lower-cased for the key.
      String aux = pageHTML.toLowerCase();
      while (ini != -1)
      {
        // Worked example for x.selectDB('busca'): ".selectdb(" is 10 characters, so ini + 10 is
        // the opening quote, ini + 11 the first letter and fim - 1 the closing quote.
        // substring(ini + 11, fim - 1) is therefore "busca".
        ini = aux.indexOf(".selectdb(", ini);
        fim = aux.indexOf(")", ini);
        // a call with no argument or a one-letter one, x.selectDB(e), has no quoted id
        if (ini != -1 && fim > ini + 11)
        {
          Map select = (Map)events.get("SELECT");
          List pgs = null;
          String evt = pageHTML.substring(ini + 11, fim - 1);
          if (select == null)
          {
            select = new HashMap();
            events.put("SELECT", select);
          }
          else pgs = (List)select.get(evt.toLowerCase());
          if (pgs == null) pgs = new ArrayList();
          if (!pgs.contains(page.getId())) pgs.add(page.getId());
          select.put(evt.toLowerCase(), pgs);
        }
        // Continuing from fim moves past this call. When no ")" follows, fim is -1 and the loop
        // ends.
        if (ini != -1) ini = fim;
      }

      //
      // Procura EventUpdate
      //
      ini = 0;
      while (ini != -1)
      {
        // ".updatedb(" is also 10 characters, so the same offsets as for selectDB apply.
        ini = aux.indexOf(".updatedb(", ini);
        fim = aux.indexOf(")", ini);
        if (ini != -1 && fim > ini + 11)
        {
          Map update = (Map)events.get("UPDATE");
          List pgs = null;
          String evt = pageHTML.substring(ini + 11, fim - 1);
          if (update == null)
          {
            update = new HashMap();
            events.put("UPDATE", update);
          }
          else pgs = (List)update.get(evt.toLowerCase());
          if (pgs == null) pgs = new ArrayList();
          if (!pgs.contains(page.getId())) pgs.add(page.getId());
          update.put(evt.toLowerCase(), pgs);
        }
        if (ini != -1) ini = fim;
      }
    }


    // Select events in sorted order; each page lookup lower-cases the event id to match the keys
    // built above.
    List list = prj.getEvents("SELECT");
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Eventos select do projeto"), out);
      else separator(out);
      EventSelect ele = (EventSelect)prj.getEvents().getElement(list.get(idx).toString());
      element = " ~[" + i18n("evento select") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Condição"), ele.getCondition(), out);
      tableLine(i18n("Banco de dados"), ele.getDatabase(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      // mostra as páginas onde o select é chamado
      List aux = null;
      Map selects = (Map)events.get("SELECT");
      if (selects == null) selects = new HashMap();
      else aux = (List)selects.get(ele.getId().toLowerCase());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    // Eventos update
    list = new ArrayList(prj.getEvents("UPDATE"));
    Collections.sort(list, sc);
    for (int idx = 0; idx < list.size(); idx++)
    {
      if (idx == 0) title(i18n("Eventos update do projeto"), out);
      else separator(out);
      EventUpdate ele = (EventUpdate)prj.getEvents().getElement(list.get(idx).toString());
      element = " ~[" + i18n("evento update") + "] " + ele.getId();
      tableLine(i18n("ID"), ele.getId(), out);
      tableLine(i18n("Descrição"), ele.getDescription(), out);
      tableLine(i18n("Condição"), ele.getCondition(), out);
      tableLine(i18n("Banco de dados"), ele.getDatabase(), out);
      tableLine(i18n("Instrução SQL"), ele.getSql(), out);
      tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
      tableLine(i18n("Mensagem OK"), ele.getMessageTrue(), out);
      tableLine(i18n("Mensagem de erro"), ele.getNoMessage(), out);
      tableLine(i18n("Resposta"), ele.getWIObj(), out);
      tableLine(i18n("Quantidade"), ele.getSize(), out);
      tableLine(i18n("Prefixo"), ele.getPrefix(), out);
      tableLine(i18n("Condição para cada linha"), ele.getRowCondition(), out);
      // mostra as páginas onde o update é chamado
      List aux = null;
      Map updates = (Map)events.get("UPDATE");
      // When no page called any update event, an empty map is stored so the lookup pattern below
      // still works.
      if (updates == null)
      {
        updates = new HashMap();
        events.put("UPDATE", updates);
      }
      else aux = (List)updates.get(ele.getId().toLowerCase());
      if (aux == null) aux = new ArrayList();
      Collections.sort(aux, sc);
      String pgs = "";
      for(int k = 0; k < aux.size(); k++)
      {
        PageBuilder page = (PageBuilder)prj.getPages().getElement((String)aux.get(k));
        pgs += "<a href=\"pages/" + page.getId() + ".html\"><b>[" + page.getId();
        pgs += "] " + page.getTitle() + "</b></a>\r\n";
      }
      if (!pgs.equals("")) tableLine(i18n("Páginas"), pgs, out);
    }
    endHTML(out);
  }



  // página
  protected void geraDocPage(ProjectBuilder prj, PageBuilder page)
    throws Exception
  {
    // Writes docs/pages/<pageId>.html with the page's pre-page and post-page actions in their
    // stored order.
    String pageID = page.getId();
    FileWriter out = getWriter(prj, "pages/" + pageID + ".html");
    if (out == null) return;
    // se a página tiver um ou mais "/", tem que ajustar o link para chegar no
    // primeiro nível
    int slashs = StringA.count(pageID, '/');
    // Example: page "adm/user" lives in docs/pages/adm/user.html, so its one slash gives "../../",
    // and every link built from path then reaches docs/.
    path = "../";
    for(int i = 0; i < slashs; i++) path += "../";
    headerHTML(prj, path, out);
    AbstractPageAction pre = page.getPrePage();
    // roda as chaves do HASH como FOR
    for(int i = 0; i < pre.size(); i++)
    {
      if (i == 0) title("[" + page.getId() + "] " + page.getTitle() + ": " + i18n("Pré-Página"), out);
      else separator(out);
      // Entries are keyed "0", "1", and so on. Each value holds the action type and then its
      // sequence key; e.g. "SETS,2" calls makeSet with "2".
      String type = StringA.piece(pre.get(i + ""), ",", 1);
      String seq = StringA.piece(pre.get(i + ""), ",", 2);
      // A type not listed here still gets the title or separator, but no rows.
      if (type.equalsIgnoreCase("REDIRS")) makeRedir(pre, seq, out);
      if (type.equalsIgnoreCase("SENDMAILS")) makeSendMail(pre, seq, out);
      if (type.equalsIgnoreCase("LISTMAILS")) makeListMail(pre, seq, out);
      if (type.equalsIgnoreCase("GETMAILS")) makeGetMail(pre, seq, out);
      if (type.equalsIgnoreCase("KILLMAILS")) makeKillMail(pre, seq, out);
      if (type.equalsIgnoreCase("GRIDREFS")) makeGridRef(pre, seq, out);
      if (type.equalsIgnoreCase("COMBOREFS")) makeComboRef(pre, seq, out);
      if (type.equalsIgnoreCase("DOWNLOADREFS")) makeDownloadRef(pre, seq, out);
      if (type.equalsIgnoreCase("UPLOADREFS")) makeUploadRef(pre, seq, out);
      if (type.equalsIgnoreCase("FILEINS")) makeHTML(pre, seq, out);
      if (type.equalsIgnoreCase("OBJECTS")) makeWIObject(pre, seq, out);
      if (type.equalsIgnoreCase("LISTS")) makeList(pre, seq, out);
      if (type.equalsIgnoreCase("SETS")) makeSet(pre, seq, out);
      if (type.equalsIgnoreCase("KILLS")) makeKill(pre, seq, out);
      if (type.equalsIgnoreCase("WEBSERVICES")) makeWSClient(pre, seq, out);
      if (type.equalsIgnoreCase("UPDATES")) makeUpdate(pre, seq, out);
      if (type.equalsIgnoreCase("LISTFILES")) makeListFile(pre, seq, out);
      if (type.equalsIgnoreCase("REMOVEFILES")) makeRemoveFile(pre, seq, out);
      if (type.equalsIgnoreCase("COOKIES")) makeCookie(pre, seq, out);
      if (type.equalsIgnoreCase("CONNECTORS")) makeConnector(pre, seq, out);
      if (type.equalsIgnoreCase("JAVAGRIDS")) makeJavaGrid(pre, seq, out);
      if (type.equalsIgnoreCase("WIOBJECTGRIDS")) makeWIObjectGrid(pre, seq, out);
    }

    // The post-page dispatch covers fewer types: references, mail listing and reading, file
    // includes, file listings and grids are not handled here.
    pre = page.getPosPage();
    // roda as chaves do HASH como FOR
    for(int i = 0; i < pre.size(); i++)
    {
      if (i == 0) title("[" + page.getId() + "] " + page.getTitle() + ": " + i18n("Pós-Página"), out);
      else separator(out);
      String type = StringA.piece(pre.get(i + ""), ",", 1);
      String seq = StringA.piece(pre.get(i + ""), ",", 2);
      if (type.equalsIgnoreCase("REDIRS")) makeRedir(pre, seq, out);
      if (type.equalsIgnoreCase("SENDMAILS")) makeSendMail(pre, seq, out);
      if (type.equalsIgnoreCase("KILLMAILS")) makeKillMail(pre, seq, out);
      if (type.equalsIgnoreCase("OBJECTS")) makeWIObject(pre, seq, out);
      if (type.equalsIgnoreCase("LISTS")) makeList(pre, seq, out);
      if (type.equalsIgnoreCase("SETS")) makeSet(pre, seq, out);
      if (type.equalsIgnoreCase("KILLS")) makeKill(pre, seq, out);
      if (type.equalsIgnoreCase("WEBSERVICES")) makeWSClient(pre, seq, out);
      if (type.equalsIgnoreCase("UPDATES")) makeUpdate(pre, seq, out);
      if (type.equalsIgnoreCase("REMOVEFILES")) makeRemoveFile(pre, seq, out);
      if (type.equalsIgnoreCase("COOKIES")) makeCookie(pre, seq, out);
      if (type.equalsIgnoreCase("CONNECTORS")) makeConnector(pre, seq, out);
    }

    // Reset before the later generators run, since they write at the docs root and build links
    // without a ../ prefix.
    path = "";
    endHTML(out);
  }


  // desvio SQL
  private void makeRedir(Object obj, String seq, Writer out)
    throws Exception
  {
    // obj is a PrePageAction or else cast to PosPageAction; both offer the same getters used here.
    AbstractRedir redir = null;
    if (obj instanceof PrePageAction)
      redir = ((PrePageAction)obj).getRedir(seq);
    else
      redir = ((PosPageAction)obj).getRedir(seq);
    if (redir == null) return;

    // Shown as "Desvio SQL" for a RedirSql and "Desvio Condicional" for any other redirect.
    String redirType = "Desvio " + (redir instanceof RedirSql ? "SQL" : "Condicional");
    if (obj instanceof PrePageAction)
      element =((PrePageAction) obj).parent.getId() + "~[" + i18n("desvio") + "] " + redirType;
    else
      element =((PosPageAction) obj).parent.getId() + "~[" + i18n("desvio") + "] " + redirType;
    tableLine(i18n("Tipo"), redirType, out);
    if (redir != null)
    {
      tableLine(i18n("Descrição"), redir.getDescription(), out);
      // condição para processar desvio
      tableLine(i18n("Condição"), redir.getCondition(), out);
      // The destination is written as a page link; from a top-level page, "menu.wsp" links to
      // ../pages/menu.html.
      tableLine(i18n("Destino"), redir.getGo(), true, out);
    }
    if (redir instanceof RedirSql)
    {
      RedirSql redirSQL = (RedirSql)redir;
      tableLine(i18n("Objeto"), redirSQL.getWIObj(), out);
      tableLine(i18n("Banco de dados"), redirSQL.getDatabase(), out);
      tableLine(i18n("Instrução SQL"), redirSQL.getSql(), out);
      // The filter is converted with textToHtmlFull first, so findPipe scans the converted text.
      tableLine(i18n("Filtro SQL"), new StringAHtml(redirSQL.getSqlFilter()).textToHtmlFull(), out);
      // "FOUND" in any case gives "Retornar registro", and any other value "Não retornar
      // registro"; both prefixes complete the same suffix.
      tableLine(i18n("Executar se"), (redirSQL.getWhen().equalsIgnoreCase("FOUND")?"R":"Não r") + "etornar registro", out);
    }
  }


  // Mail
  private void makeSendMail(Object obj, String seq, Writer out)
    throws Exception
  {
    MailSend sendMail = null;
    if (obj instanceof PrePageAction)
      sendMail = ((PrePageAction)obj).getSendMail(seq);
    else
      sendMail = ((PosPageAction)obj).getSendMail(seq);

    if (sendMail == null) return;

    // The element tag carries no description, so every send-mail action on a page shares the same
    // tag in vars.
    element = getPage(obj) + "~[" + i18n("enviar email") + "]";
    tableLine(i18n("Tipo"), "Enviar email", out);
    tableLine(i18n("Descrição"), sendMail.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), sendMail.getCondition(), out);
    tableLine(i18n("Servidor"), sendMail.getHostId(), out);
    tableLine(i18n("De"), sendMail.getFrom(), out);
    tableLine(i18n("Nome"), sendMail.getSender(), out);
    tableLine(i18n("Assunto"), sendMail.getSubject(), out);
    tableLine(i18n("Para"), sendMail.getTo(), out);
    tableLine(i18n("Cópia"), sendMail.getCc(), out);
    tableLine(i18n("Cópia Oculta"), sendMail.getBcc(), out);
    tableLine(i18n("Origem (modelo)"), sendMail.getContent(), out);
    tableLine(i18n("Diretório dos anexos"), sendMail.getAttachDir(), out);
    tableLine(i18n("Processa cada cópia"), isOn(sendMail.getEachOne()), out);
    // formato de envio (texto ou html)
    tableLine(i18n("Formato HTML"), isOn(sendMail.getMime()), out);
    tableLine(i18n("Remover anexos"), isOn(sendMail.getAttachRemove()), out);
  }


  // Mail
  private void makeListMail(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    // Only called for pre-page actions, so the page id is read directly from pre.parent.
    MailList mail = pre.getListMail(seq);

    if (mail == null) return;

    // Listed mails go to the grid named in the Grid row.
    element = pre.parent.getId() + "~[" + i18n("listar emails") + "]";
    tableLine(i18n("Tipo"), i18n("Listar emails"), out);
    tableLine(i18n("Descrição"), mail.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), mail.getCondition(), out);
    tableLine(i18n("Servidor"), mail.getHostId(), out);
    tableLine(i18n("Grid"), mail.getGridId(), out);
  }


  // Mail
  private void makeGetMail(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    MailGet mail = pre.getGetMail(seq);

    if (mail == null) return;

    element = pre.parent.getId() + "~[" + i18n("receber emails") + "]";
    tableLine(i18n("Tipo"), "Receber email", out);
    tableLine(i18n("Descrição"), mail.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), mail.getCondition(), out);
    tableLine(i18n("Objeto"), mail.getWIObj(), out);
    tableLine(i18n("ID do email"), mail.getMailId(), out);
    tableLine(i18n("Servidor"), mail.getHostId(), out);
    tableLine(i18n("Grid dos anexos"), mail.getGridAttId(), out);
  }


  // Mail
  private void makeKillMail(Object obj, String seq, Writer out)
    throws Exception
  {
    MailKill mail = null;
    if (obj instanceof PrePageAction)
      mail = ((PrePageAction)obj).getKillMail(seq);
    else
      mail = ((PosPageAction)obj).getKillMail(seq);

    if (mail == null) return;

    element = getPage(obj) + "~[" + i18n("apagar emails") + "]";
    tableLine(i18n("Tipo"), i18n("Apagar emails"), out);
    tableLine(i18n("Descrição"), mail.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), mail.getCondition(), out);
    tableLine(i18n("Servidor"), mail.getHostId(), out);
    tableLine(i18n("IDs dos emails"), mail.getIdList(), out);
  }


  // gridRef
  private void makeGridRef(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    GridRef ref = pre.getGridRef(seq);

    if (ref == null) return;

    // The grid id is part of the element tag, so variables in the condition can be traced to this
    // reference.
    element = pre.parent.getId() + "~[" + i18n("gridRef") + "] " + ref.getId();
    tableLine(i18n("Tipo"), i18n("Referência a grid"), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Tipo de grid"), ref.getType(), out);
    tableLine(i18n("Nome do grid"), ref.getId(), out);
  }


  // ComboRef
  private void makeComboRef(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    ComboRef ref = pre.getComboRef(seq);

    if (ref == null) return;

    element = pre.parent.getId() + "~[" + i18n("comboRef") + "] " + ref.getId();
    tableLine(i18n("Tipo"), i18n("Referência a combo"), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Nome da combo"), ref.getId(), out);
    tableLine(i18n("Selecionado"), ref.getSelected(), out);
    tableLine(i18n("Parâmetro"), ref.getOptionParam(), out);
  }


  // Download
  private void makeDownloadRef(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    DownloadRef ref = pre.getDownloadRef(seq);

    if (ref == null) return;


    element = pre.parent.getId() + "~[" + i18n("downloadRef") + "] " + ref.getId();
    tableLine(i18n("Tipo"), i18n("Referência a download"), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Tipo de download"), ref.getType(), out);
    tableLine(i18n("Nome do download"), ref.getId(), out);
  }


  // Upload
  private void makeUploadRef(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    UploadRef ref = pre.getUploadRef(seq);

    if (ref == null) return;

    element = pre.parent.getId() + "~[" + i18n("uploadRef") + "] " + ref.getId();
    tableLine(i18n("Tipo"), i18n("Referência a upload"), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Tipo de upload"), ref.getType(), out);
    tableLine(i18n("Nome do upload"), ref.getId(), out);
  }


  // HTML
  private void makeHTML(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    FileIn ref = pre.getFileIn(seq);

    if (ref == null) return;

    // The tag uses the description, so two includes with the same description share a tag.
    element = pre.parent.getId() + "~[" + i18n("incluir arquivo") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Incluir arquivo"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objeto"), ref.getWIObj(), out);
    // ativa montagem de página
    tableLine(i18n("Processa variáveis"), isOn(ref.getActivePage()), out);
  }


  // objetos WebIntegrator
  private void makeWIObject(Object obj, String seq, Writer out)
    throws Exception
  {
    ObjectElement ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getObject(seq);
    else
      ref = ((PosPageAction)obj).getObject(seq);

    if (ref == null) return;

    // getPage resolves the owning page for both pre-page and post-page objects.
    element = getPage(obj) + "~[" + i18n("objeto") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Objeto"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objeto"), ref.getWIObj(), out);
    tableLine(i18n("Banco de dados"), ref.getDatabase(), out);
    tableLine(i18n("Filtro SQL"), ref.getSqlFilter(), out);
    tableLine(i18n("Instrução SQL"), ref.getSql(), out);
  }


  // Lists
  private void makeList(Object obj, String seq, Writer out)
    throws Exception
  {
    ListElement ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getList(seq);
    else
      ref = ((PosPageAction)obj).getList(seq);

    if (ref == null) return;

    element = getPage(obj) + "~[" + i18n("lista") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Lista"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objeto"), ref.getWIObj(), out);
    // Início, Separador and Final are the prefix, separator and suffix text of the list, each
    // scanned for variables like any other row.
    tableLine(i18n("Início"), ref.getPre(), out);
    tableLine(i18n("Separador"), ref.getSep(), out);
    tableLine(i18n("Final"), ref.getPos(), out);
    tableLine(i18n("Banco de dados"), ref.getDatabase(), out);
    tableLine(i18n("Filtro SQL"), ref.getSqlFilter(), out);
    tableLine(i18n("Instrução SQL"), ref.getSql(), out);
  }


  // Sets
  private void makeSet(Object obj, String seq, Writer out)
    throws Exception
  {
    SetElement ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getSet(seq);
    else
      ref = ((PosPageAction)obj).getSet(seq);

    if (ref == null) return;

    element = getPage(obj) + "~[" + i18n("gravar") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Gravar variáveis"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objetos"), ref.getWIObj(), out);
    // indica se grava recursivamente
    tableLine(i18n("Recursivo"), isOn(ref.getRecursive()), out);
    // indica a condição lógica para ativar o que está abaixo
    tableLine(i18n("Processa FALSO"), isOn(ref.getEnableFalse()), out);
    // The true and false condition rows are written only when their values are not empty.
    tableLine(i18n("Condição verdadeira"), ref.getIfTrue(), out);
    tableLine(i18n("Condição falsa"), ref.getIfFalse(), out);
  }


  // Kills
  private void makeKill(Object obj, String seq, Writer out)
    throws Exception
  {
    KillElement ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getKill(seq);
    else
      ref = ((PosPageAction)obj).getKill(seq);

    if (ref == null) return;

    // The object field lists which variables this action removes.
    element = getPage(obj) + "~[" + i18n("apagar") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Apagar variáveis"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objetos"), ref.getWIObj(), out);
  }


  // WebServices
  private void makeWSClient(Object obj, String seq, Writer out)
    throws Exception
  {
    WebServiceClient ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getWebServiceClient(seq);
    else
      ref = ((PosPageAction)obj).getWebServiceClient(seq);

    if (ref == null) return;

    // The WebService row shows getWIObj, the same value as the Objeto row above it.
    element = getPage(obj) + "~[" + i18n("webservice") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("WebService"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Servidor") + " (Endpoint)", ref.getHostId(), out);
    tableLine(i18n("Objeto"), ref.getWIObj(), out);
    tableLine(i18n("Url para o WSDL"), ref.getWsdl(), out);
    tableLine(i18n("WebService"), ref.getWIObj(), out);
    tableLine(i18n("Método"), ref.getMethod(), out);
    tableLine(i18n("Parâmetros XML"), ref.getSendXML(), out);
  }


  // Updates (manutenção de dados)
  private void makeUpdate(Object obj, String seq, Writer out)
    throws Exception
  {
    UpdateElement ele = null;
    if (obj instanceof PrePageAction)
      ele = ((PrePageAction)obj).getUpdate(seq);
    else
      ele = ((PosPageAction)obj).getUpdate(seq);

    if (ele == null) return;

    // The Objeto row comes from getObjectID, which is separate from the Resposta row taken from
    // getWIObj.
    element = getPage(obj) + "~[" + i18n("update") + "] " + ele.getDescription();
    tableLine(i18n("Tipo"), i18n("Update"), out);
    tableLine(i18n("Descrição"), ele.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ele.getCondition(), out);
    tableLine(i18n("Banco de dados"), ele.getDatabase(), out);
    tableLine(i18n("Instrução SQL"), ele.getSql(), out);
    tableLine(i18n("Filtro SQL"), ele.getSqlFilter(), out);
    tableLine(i18n("Mensagem OK"), ele.getMessageTrue(), out);
    tableLine(i18n("Mensagem de erro"), ele.getNoMessage(), out);
    tableLine(i18n("Resposta"), ele.getWIObj(), out);
    tableLine(i18n("Quantidade"), ele.getSize(), out);
    tableLine(i18n("Prefixo"), ele.getPrefix(), out);
    tableLine(i18n("Objeto"), ele.getObjectID(), out);
    tableLine(i18n("Condição para cada linha"), ele.getRowCondition(), out);
  }


  /**
   * Documents a file listing. A FileListFtp adds a host row and "FTP" in the type; any other
   * listing is labelled Local.
   */
  private void makeListFile(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    AbstractFileList ref = pre.getListFile(seq);

    if (ref == null) return;

    element = getPage(pre) + "~[" + i18n("listar arquivos") + "] " + ref.getDescription();
    // The type label is built before the null test below, which at this point always passes.
    tableLine(i18n("Tipo"), i18n("Listar arquivos") + " (" + (ref instanceof FileListFtp ? "FTP" : "Local") + ")", out);
    if (ref != null)
    {
      tableLine(i18n("Descrição"), ref.getDescription(), out);
      // condição para processar
      tableLine(i18n("Condição"), ref.getCondition(), out);
      if (ref instanceof FileListFtp)
      {
        FileListFtp listFTP = (FileListFtp)ref;
        tableLine(i18n("Servidor"), listFTP.getHostId(), out);
      }
      tableLine(i18n("Diretório"), ref.getDirectory(), out);
      tableLine(i18n("Máscara"), ref.getMask(), out);
      // Links to the grid's anchor in grids.html through path; e.g. "../grids.html#arquivos" from
      // a top-level page.
      String pgs = "<a href=\"" + path + "grids.html#" + ref.getGridId() + "\"><b>";
      pgs += ref.getGridId() + "</b></a>\r\n";
      tableLine(i18n("Grid"), pgs, out);
    }
  }


  // remover arquivo
  private void makeRemoveFile(Object obj, String seq, Writer out)
    throws Exception
  {
    AbstractFileRemove ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getRemoveFile(seq);
    else
      ref = ((PosPageAction)obj).getRemoveFile(seq);

    if (ref == null) return;

    element = getPage(obj) + "~[" + i18n("remover arquivos") + "] " + ref.getDescription();
    // A FileRemoveFtp adds a host row and "FTP" in the type; any other removal is labelled Local.
    tableLine(i18n("Tipo"), i18n("Remover arquivos") + " (" + (ref instanceof FileRemoveFtp ? "FTP" : "Local") + ")", out);
    if (ref != null)
    {
      tableLine(i18n("Descrição"), ref.getDescription(), out);
      // condição para processar
      tableLine(i18n("Condição"), ref.getCondition(), out);
      if (ref instanceof FileRemoveFtp)
      {
        FileRemoveFtp removeFTP = (FileRemoveFtp)ref;
        tableLine(i18n("Servidor"), removeFTP.getHostId(), out);
      }
      tableLine(i18n("Diretório"), ref.getDirectory(), out);
      tableLine(i18n("Máscara"), ref.getMask(), out);
      tableLine(i18n("Remover diretório"), isOn(ref.getRemoveDir()), out);
    }
  }


  // cookies
  private void makeCookie(Object obj, String seq, Writer out)
    throws Exception
  {
    AbstractCookie ref = null;
    if (obj instanceof PrePageAction)
      ref = ((PrePageAction)obj).getCookie(seq);
    else
      ref = ((PosPageAction)obj).getCookie(seq);

    if (ref == null) return;

    CookieRead ckread = null;
    CookieWrite ckwrite = null;
    // A CookieRead shows its target object; any other cookie is cast to CookieWrite and shows its
    // domain, max age, path and value.
    if (ref instanceof CookieRead)
    {
      element = getPage(obj) + "~[" + i18n("ler cookies") + "] " + ref.getDescription();
      tableLine(i18n("Tipo"), i18n("Ler cookies"), out);
      ckread = (CookieRead)ref;
    }
    else
    {
      element = getPage(obj) + "~[" + i18n("gravar cookies") + "] " + ref.getDescription();
      tableLine(i18n("Tipo"), i18n("Gravar cookies"), out);
      ckwrite = (CookieWrite)ref;
    }
    if (ref != null)
    {
      tableLine(i18n("Descrição"), ref.getDescription(), out);
      // condição para processar
      tableLine(i18n("Condição"), ref.getCondition(), out);
      tableLine(i18n("Nome"), ref.getName(), out);
      if (ref instanceof CookieRead)
        tableLine(i18n("Objeto"), ckread.getWIObj(), out);
      else
      {
        tableLine(i18n("Domínio"), ckwrite.getDomain(), out);
        tableLine(i18n("Validade"), ckwrite.getMaxAge(), out);
        tableLine(i18n("Path"), ckwrite.getPath(), out);
        tableLine(i18n("Valor"), ckwrite.getValue(), out);
      }
    }
  }

  // connector
  private void makeConnector(Object obj, String seq, Writer out)
    throws Exception
  {
    Connector ref = null;
    String where = "";
    if (obj instanceof PrePageAction)
    {
      ref = ((PrePageAction)obj).getConnector(seq);
      where = i18n("Pré-Página");
    }
    else
    {
      ref = ((PosPageAction)obj).getConnector(seq);
      where = i18n("Pós-Página");
    }

    if (ref == null) return;

    // o "Pré-Página" ou "Pós-Página" é colocado entre parênteses na frente do
    // tipo do elemento: "(Pré-Página)"
    element = getPage(obj) + "~(" + where + ")[" + i18n("conector Java") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Conector Java"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    // Links to the class anchor that geraDocJava writes in classes.html for every class stored in
    // myClasses.
    tableLine(i18n("Nome da classe"), "<a href=\"" + path + "classes.html#" + ref.getClassName() + "\"><b>" + ref.getClassName() + "</b></a>", out);
    // parâmetros de entrada
    StringBuffer params = new StringBuffer();
    JavaParameter[] inputParams = ref.getInputParameters();
    // Parameters appear as "id = value" lines joined with <br>; an empty array gives an empty
    // string, and tableLine drops the row.
    for (int i = 0; i < inputParams.length; i++)
    {
      params.append(inputParams[i].getVarId()).append(" = ");
      params.append(inputParams[i].getValue()).append("<br>");
    }
    tableLine(i18n("Parâmetros"), params.toString(), out);

    // armazena a classe para registrar nas funções do projeto
    myClasses.add(ref.getClassName() + "~" + element);
  }




  // Java Grids
  private void makeJavaGrid(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    JavaGrid ref = pre.getJavaGrid(seq);

    if (ref == null) return;

    element = getPage(pre) + "~[" + i18n("grid Java") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Grid Java"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    // Same class link as for connectors; the entry added to myClasses below gives this grid a row
    // under that class in classes.html.
    tableLine(i18n("Nome da classe"), "<a href=\"" + path + "classes.html#" + ref.getClassName() + "\"><b>" + ref.getClassName() + "</b></a>", out);
    tableLine(i18n("Grid"), ref.getGridId(), out);
    // parâmetros de entrada
    StringBuffer params = new StringBuffer();
    JavaParameter[] inputParams = ref.getInputParameters();
    for (int i = 0; i < inputParams.length; i++)
    {
      params.append(inputParams[i].getVarId()).append(" = ");
      params.append(inputParams[i].getValue()).append("<br>");
    }
    tableLine(i18n("Parâmetros"), params.toString(), out);

    // armazena a classe para registrar nas funções do projeto
    myClasses.add(ref.getClassName() + "~" + element);
  }


  // WebIntegrator Grids one line one object
  private void makeWIObjectGrid(AbstractPageAction pre, String seq, Writer out)
    throws Exception
  {
    // Pre-page only, so the page comes from getPage on the AbstractPageAction passed in.
    WIObjectGrid ref = pre.getWIObjectGrid(seq);

    if (ref == null) return;

    element = getPage(pre) + "~[" + i18n("grid Objeto WI") + "] " + ref.getDescription();
    tableLine(i18n("Tipo"), i18n("Grid Objeto WI"), out);
    tableLine(i18n("Descrição"), ref.getDescription(), out);
    // condição para processar
    tableLine(i18n("Condição"), ref.getCondition(), out);
    tableLine(i18n("Objeto WI"), ref.getWIObjName(), out);
    tableLine(i18n("Grid"), ref.getGridId(), out);
  }


  /**
   * Returns the id of the page owning the action; anything that is not a PrePageAction is cast to
   * PosPageAction.
   */
  private String getPage(Object obj)
  {
    String page = "";
    if (obj instanceof PrePageAction)
      page = ((PrePageAction) obj).parent.getId();
    else
      page = ((PosPageAction)obj).parent.getId();

    return (page);
  }


  // variaveis
  private void geraDocVars(ProjectBuilder prj)
    throws Exception
  {
    // Writes vars.html, one row per recorded variable occurrence sorted by the full entry text, so
    // occurrences of the same variable sit together.
    FileWriter fio = getWriter(prj, "vars.html");
    if (fio == null) return;
    headerHTML(prj, "", fio);
    fio.write(getTitle(i18n("Variáveis do projeto:")));
    // This sort also serves geraDocJava, which runs afterwards and depends on this order.
    Collections.sort(vars);
    fio.write("</table><table width='100%' cellspacing='0' border='1'><tr>");
    fio.write("<td class='label'><b>");
    fio.write(i18n("Variável"));
    fio.write("</b></td>");
    fio.write("<td class='label'><b>"); fio.write(i18n("Página")); fio.write("</b></td>");
    fio.write("<td class='label'><b>"); fio.write(i18n("Elemento")); fio.write("</b></td>");
    fio.write("<td class='label'><b>"); fio.write(i18n("Campo")); fio.write("</b></td>");
    String before = "";
    for (int i = 0; i < vars.size(); i++)
    {
      // info = variavel~pagina~elemento~campo
      List fields = StringA.pieceAsList((String)vars.get(i), "~", 0, 0, false);
      String field = (String)fields.get(3);
      String var = fields.get(0).toString();
      String name = StringA.piece(var, "(", 1);
      // For "$upper(|x|)$" the name is "$upper". The anchor keeps the leading "$", matching the
      // "#$upper" links in classes.html.
      if (name.length() > 1 && name.endsWith("$")) name = name.substring(0, name.length() - 1);
      // The anchor is placed only on the first row of each function name, because equal names are
      // adjacent after sorting.
      if (var.startsWith("$") && !before.equals(name))
      {
        var = "<a name='" + name + "'></a>" + var;
        before = name;
      }
      fio.write("<tr><td class=\"label\">");
      fio.write(var);
      fio.write("&nbsp;</td>");
      // Links to pages/<page>.html; project-level entries have a single space as their page field.
      fio.write("<td class='label' height='24'><a class='label' href=\"pages/"); fio.write(fields.get(1).toString());
      fio.write(".html\">");
      fio.write(fields.get(1).toString());
      fio.write("</a>&nbsp;</td>");
      fio.write("<td class=\"label\">"); fio.write(fields.get(2).toString()); fio.write("&nbsp;</td>");
      fio.write("<td class=\"label\">"); fio.write(field); fio.write("&nbsp;</td></tr>\r\n");
    }
    // Same closing markup as endHTML, written directly.
    fio.write("</table></BODY></HTML>");
    fio.close();
  }


  // acessa a lista de variáveis com seus elementos
  protected List getVars()
  {
    // Returns the list itself, not a copy, so callers see later additions and the sort done by
    // geraDocVars.
    return (vars);
  }




  /**
   * Deletes docs/templates and copies every entry of the project's templates definition directory
   * into it as <name before first dot>.html; e.g. "main.htm" becomes docs/templates/main.html.
   */
  private void copyTemplates(ProjectBuilder prj)
  {
    // apaga o diretório
    File dirDocs = new File(Directory.prjPath(prj), "docs/templates");
    // Removing first means templates deleted from the project no longer appear in the docs.
    Function.removeDir(dirDocs.getAbsolutePath(), true);

    File source = new File(Directory.prjDef(prj), "templates");
    File[] fls = source.listFiles();
    // listFiles returns null when the source directory is missing or unreadable; an empty array
    // then copies nothing.
    if (fls == null) fls = new File[0];
    for (int i = 0; i < fls.length; i++)
    {
      // Two templates that differ only after the first dot map to the same .html name.
      String dest = StringA.piece(fls[i].getName(), ".", 1);
      dest = new File(dirDocs, dest + ".html").getAbsolutePath();
      // nome do arquivo é o nome do template + .html
      Function.copyFile(fls[i].getAbsolutePath(), dest, true);
    }
  }


  /**
   * Utilitário para internacionalizar o conteúdo de "text".
   */
  private String i18n(String text)
  {
    // Translates through DevelFunction using the context given to the constructor.
    return (DevelFunction.i18n(context, text));
  }
}

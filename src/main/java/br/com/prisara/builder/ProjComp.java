/*
 * Serves the builder's project-definition screens. Each request is logged in, checked against the
 * user's group for write actions, and then sent by its "type" parameter to one handler per kind of
 * project element: combos, grids, events, database and host definitions, downloads, uploads, init
 * params, text files, the database change log and login settings. Project creation and
 * project-wide saves are handled here too. Most handlers take the current project from
 * DevelParams, change it, persist it with write(), regenerate its JSPs through JspGenerator and
 * render an HTML template from values put into the request's WIMap. The WISession keeps the last
 * selected id per type under "bld-current" keys and the builder properties under "bld-properties".
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.GridBuilder;
import br.com.prisara.builder.component.OptionComparator;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.builder.update.WIUpdate;
import br.com.prisara.component.AbstractDownload;
import br.com.prisara.component.AbstractEvent;
import br.com.prisara.component.AbstractUpload;
import br.com.prisara.component.Combo;
import br.com.prisara.component.Database;
import br.com.prisara.component.DownloadDatabase;
import br.com.prisara.component.DownloadFtp;
import br.com.prisara.component.DownloadLocal;
import br.com.prisara.component.DriversDef;
import br.com.prisara.component.EventSelect;
import br.com.prisara.component.EventUpdate;
import br.com.prisara.component.Host;
import br.com.prisara.component.JdbcAlias;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.ProjectProfile;
import br.com.prisara.component.UploadDatabase;
import br.com.prisara.component.UploadFtp;
import br.com.prisara.component.UploadLocal;
import br.com.prisara.database.CacheFactoryInterface;
import br.com.prisara.database.DatabaseManager;
import br.com.prisara.database.ResultSet;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.WebAppFunction;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.IntFunction;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.StringComparator;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;
import br.com.prisara.util.WIVersion;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds no request state in fields: everything a handler needs travels in the per-request WIMap,
 * the WISession or the project returned by DevelParams.
 */
public class ProjComp extends HttpServlet
{

   private static final long serialVersionUID = 1L;

   /**
    * Overrides the public HttpServletRequest form of service, so GET and POST both arrive here
    * rather than in doGet or doPost. The order is fixed: login, permission downgrade, side-menu
    * refresh, type dispatch, then the "new" and "save" redirections.
    */
   public void service(
         HttpServletRequest  request, 
         HttpServletResponse response
         ) throws IOException         
   { 
      DevelFunction.setHeaders(response);
      PrintWriter out     = response.getWriter();

      WIMap     wiMap = new WIMap();
      wiMap.put("bld-logClass", "Project");
      // Validation fills wiMap with the values read below (type, action, usrGroup, id). On failure
      // only the login output is rendered, with no template name, and nothing else runs.
      if (!Login.validate(wiMap, request, out, getServletContext())) {
    	  DevelFunction.makeHTML(wiMap, out, "");
    	  return;
      }

      String type         = wiMap.get("type");
      String action       = wiMap.get("action");
      wiMap.put("toolBarProj", BldFunction.makeProjToolBar(wiMap));
      // A fresh session is made when the current one is not valid, so every handler below can rely
      // on a usable WISession stored under "bld-session".
      WISession session    = new WISession(request);
      if (!session.isValid()) {
          session.makeSession();
      }
      // databaseDef, hostDef, projectIni, projLogin and getDBLogTableColumns read the session back
      // from this key with getObj rather than from the request.
      wiMap.putObj("bld-session", session);
    	  
      // Permission gate for write actions. A "remove" on projdef is left out here because projDef
      // does its own master check. If the group is neither admin nor master, and either the type
      // is in the protected list or the group is guest, the action is turned into "show", or into
      // "select" for the list editors. The handler then only redisplays. Example: group "user"
      // with type "combo" passes, while the same user with type "dbdef" is blocked.
      if (action.equals("save") || action.equals("saveTemplate") ||
          action.equals("deleteTemplate") || action.equals("change") ||
          action.equals("savemsg") || action.equals("removemsg") ||
          action.equals("saveColumns") || action.equals("saveParameters") ||
          action.equals("loginPage") || action.equals("passPage") ||
          (!type.equals("projdef") && action.equals("remove"))) {
          String usrGroup = wiMap.get("usrGroup").toLowerCase();
          // Each entry ends with a comma and the lower-cased type gets one appended before the
          // search, so only whole names match. "dbdef," is found, while a type "db" would look for
          // "db," and miss. "projectini" is written in lower case so it matches the type
          // "projectIni".
          String noper = "projectini,errorpages,projdef,dbdef,hostdef,";
          if (!usrGroup.equals("admin") && !usrGroup.equals("master") &&
               (noper.indexOf(type.toLowerCase() + ",") != -1 || usrGroup.equalsIgnoreCase("guest"))) {
              DevelFunction.alert(out, i18n(wiMap, "Sem permissão para alterar definições do projeto."));
              action = "show";
              if (type.equalsIgnoreCase("combo"))  action = "select";
              if (type.equalsIgnoreCase("grid"))   action = "select";
              if (type.equalsIgnoreCase("event"))  action = "select";
              if (type.equalsIgnoreCase("down"))   action = "select";
              if (type.equalsIgnoreCase("upload")) action = "select";
              wiMap.put("action", action);
          } 
      } 
      
      String oldId = wiMap.get("oldid");
      // Removing an element, or saving one under a new id (id differs from oldid), changes the
      // list in the side menu, so a script tells that frame to reload. Removal of init params and
      // text files does not change that list and is left out.
      if ((action.equals("remove") && !"projectIni".equals(type) && !"editTxt".equals(type)) || 
          (action.equals("save") && !wiMap.get("id").equals(oldId))) {
          out.println("<script>if (top.frames['wiSideMenu']) {top.frames['wiSideMenu'].frames['PrjExpItems'].location.reload()}</script>");
      }
      
      // These three types are matched by exact string; the numeric codes below come from
      // Constants.parseType.
      if (type.equals("projectIni"))   projectIni  (wiMap, out);
      if (type.equals("editTxt"))      editTxt  (wiMap, out);
      if (type.equals("projectdblog")) projectDBLog(wiMap, out);
      
      // Code 0 is combos, 1 grids and 2 the CvsProject handler. getLastSelected runs before each
      // list editor, so an empty id falls back to the element the user last picked for that type
      // in this session.
      if (Constants.parseType(type) == 0) {
          getLastSelected(wiMap, type, session); 
          combo(wiMap, out); 
      }         
      if (Constants.parseType(type) == 1) {
          getLastSelected(wiMap, type, session);  
          new GridBuilder(wiMap, out).execute();
      }
      if (Constants.parseType(type) == 2) {
          (new CvsProject(wiMap, out)).execute(); 
      }
      if (type.equals("event"))
      {
          getLastSelected(wiMap, type, session);  
          event(wiMap, out);
      }
      // Handlers for project-wide settings do not use the last-selected mechanism; they work on
      // the current project as a whole.
      if (type.equals("projdef"))       projDef(wiMap, out, request);
      if (type.equals("projlogin"))     projLogin(wiMap, out);
      if (type.equals("dbdef"))         databaseDef(wiMap, out);
      if (type.equals("hostdef"))       hostDef(wiMap, out);
      if (type.equals("down"))
      {
          getLastSelected(wiMap, type, session);  
          downDef(wiMap, out);
      }
      if (type.equals("upload"))
      {
          getLastSelected(wiMap, type, session);  
          uploadDef(wiMap, out);
      }  
      
      /*
       * mantem a ultima opcao selecionada de combo, grid ou evento 
       */
      session.setAttribute("bld-current" + type, wiMap.get("id"));
      
      /*
       * Redirecionamento
       */     
      if (type.equals("new"))
      {
          // A false return means createProject has already shown its message, so the request ends.
          // On success the new project becomes the session's project: its builder properties are
          // computed, page and web-service selections are cleared, and the frameset template is
          // rendered with NPRJ set.
          if (!createProject(wiMap, request, out)) return;
          String prjNew = wiMap.get("prjnew");
          ProjectBuilder prj = (new ProjectsBuilder()).get(prjNew);
          WIMap bldProps = new WIMap();
          BldFunction.bldProperties(prj, bldProps);
          session.setAttribute("bld-properties", bldProps);          
          session.setAttribute("bld-prj" , prjNew);
          session.setAttribute("bld-page", "");
          session.setAttribute("bld-wsservice", ""); 
          session.setAttribute("bld-wsmethod",  ""); 
          wiMap.put("NPRJ", prjNew);
          wiMap.putObj("bld-session", session);            
          DevelFunction.makeHTML(wiMap, out, "prjfra00.html");
      }
      
      // Writes the current project and regenerates all its JSPs before redirecting to the tools
      // menu. The "close" parameter is passed through in the redirect URL.
      if (type.equals("save")) 
      {
          String redir = "Menu?";
          redir += "type=tools&close=" + wiMap.get("close");
          ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
          if (prj != null) {
              prj.write();
              JspGenerator jsp = new JspGenerator(prj.getId(), wiMap.get("cvsUser"));            
              jsp.makeProject();
          }
          // sendRedirect follows output written through the same response, so it only takes effect
          // when nothing has been committed yet.
          response.sendRedirect(redir);
      }
      
   } 

   /**
    * Creates a project by copying the whole directory of an existing one, then renames the project
    * id inside WEB-INF/web.xml. Both names are resolved under the projects directory.
    */
   private void copyProject(WIMap wiMap, HttpServletRequest request, PrintWriter out) 
   {
      
       String from = wiMap.get("copyFrom");
       String to   = wiMap.get("prjnew");
       String root = Directory.prjsDir();
       // Both the source and the target must resolve strictly below the projects root. An empty
       // name resolves to the root itself, and a name such as "../x" resolves outside it; in
       // either case the method returns with nothing copied.
       if (!isInside(new File(root), new File(root, from)) ||
           !isInside(new File(root), new File(root, to))) {
           return;
       }
       
       String pathFrom = new File(root, from).getAbsolutePath();
       String pathTo   = new File(root, to  ).getAbsolutePath();
       Function.copyDir(pathFrom, pathTo, true);
       
       String webXmlPath = new File(pathTo, "WEB-INF/web.xml").getAbsolutePath();
       String webXml = new FileIO(webXmlPath, 'R').readText();
       // replaceAll reads the first argument as a regular expression; for names of letters and
       // digits it acts as a literal replace. Example: from "demo" to "shop" turns "demo_" into
       // "shop_" and "Projeto demo" into "Projeto shop".
       webXml = webXml.replaceAll(from + "_", to + "_");
       webXml = webXml.replaceAll("Projeto " + from, "Projeto " + to);
       new FileIO(webXmlPath, 'W').writeText(webXml);       
       
   }

   /**
    * Returns true when the project exists afterwards (created or copied) and false after showing a
    * message. The checks run in this order: master group, name not already used or reserved, then
    * either the copy path or a full creation. Full creation covers adding the project, default
    * functions and init params, the first write, JSP generation, build.xml, and granting the
    * creating user access.
    */
   private boolean createProject(
         WIMap                         context,
         HttpServletRequest            request,
         PrintWriter                   out
         )
   {
        String prjNew = context.get("prjNew");
        // An empty name becomes "default", and the value is written back so later steps and the
        // template see the same name.
        if (prjNew.equals("")) prjNew = "default";
        context.put("prjNew", prjNew);
         
        ProjectsBuilder prjs = new ProjectsBuilder(); 
         
        // The window title is computed before the permission check so that even the refusal page
        // carries it.
        String title = BldFunction.getWindowTitle(request);
        String wnd = "document.title='" + title + "'"; 
        context.put("wndTitle", title);
        context.put("js", wnd);
         
        if (!context.get("usrGroup").equalsIgnoreCase("master")) 
        {
            BldFunction.showMsg(i18n(context, "Sem permissão para criar projetos."), out, context);
            return false;
        }
        
        // Any existing file or folder with that name under the projects directory counts as
        // reserved, as do four fixed names compared case-insensitively. Example: "WiCrud" is
        // refused like "wicrud".
        boolean isWebApp = new File(Directory.prjsDir(), prjNew).exists(); 
        if (isWebApp || prjNew.equalsIgnoreCase("wipatch") || 
                        prjNew.equalsIgnoreCase("wi3") ||
                        prjNew.equalsIgnoreCase("wicrud") ||
                        prjNew.equalsIgnoreCase("wireport")) {
            BldFunction.showMsg(prjNew + " " + i18n(context, "é nome reservado de projeto. Escolha outro nome."), out,  context);
            return false;
        }
        // When a source project is given, the copy replaces the whole creation path.
        // ProjectsBuilder.add, the access grant and JSP generation are all skipped, and the copy's
        // own files are used as they are.
        if (!context.get("copyFrom").equals("")) {
            copyProject(context, request, out);
            return true;
        }
        
        ProjectBuilder prj = new ProjectBuilder(prjNew);
        
        // With no description the title falls back to "Projeto " plus the name, e.g. "Projeto
        // sales".
        if (!context.get("prjDesc").equals("")) {
            prj.setTitle(context.get("prjDesc"));
        } else {
            prj.setTitle("Projeto " + prjNew);
        }
        
        // Result codes: 1 is success and -5 means the name is in use; both of those and any other
        // code except -7 stop with a message. -7 produces no message and creation continues. In
        // that case, if the builder has a web-application user configured, a warning is left in
        // "webappmsg" for the page.
        int ok = prjs.add(prj);
        if (ok != 1) 
        {
            String msg = "";
            if (ok == -5) msg = i18n(context, "Erro ao incluir projeto") + ": " + i18n(context, "Nome já utilizado em outro projeto.");
            else
            if (ok == -7) msg = "";  
            else          msg = i18n(context, "Erro ao incluir projeto") + ": " + ok;
            if (!msg.equals("")) {
                BldFunction.showMsg(msg, out,  context);
                return false;
            } else {
                BuilderDef bld = BuilderDef.read();
                String webUser = bld.getWebAppUser().trim();
                if (ok == -7 && !webUser.equals(""))
                    context.put("webappmsg", i18n(context, "Erro na inicialização da Aplicação Web"));     
            }
        }
        
        BldFunction.chkFunctions(prj);
        // Every newly created project starts with grid.linkIndexSize set to 10.
        prj.addInitParam("grid.linkIndexSize", "10");
        prj.write();
        
        JspGenerator jsp = new JspGenerator(prj.getId(), context.get("cvsUser"));            
        jsp.makeProject();
        
        // build.xml comes from the builder's buildwar.def resource, with each "|project|"
        // placeholder replaced by the project id.
        String buildWar = Directory.bldPageAsResource("buildwar.def");
        buildWar = StringA.change(buildWar, "|project|", prj.getId());
        (new FileIO(Directory.prjPath(prj.getId(), "WEB-INF/build.xml"),'w')).writeText(buildWar);

        String usr = context.get("user");
        AccessDef access = (new AccessDef()).read();
        // The creating user is granted access only after the project files are written, so a
        // failure here returns false with the project already on disk. access.write() runs only on
        // success.
        ok = access.addUserToProject(usr, prjNew);
        if (ok != 1) 
        {
            BldFunction.showMsg(i18n(context, "Erro ao atribuir permissão ao projeto") + ".(" + ok + ")", out,  context);
            return false;
        }
        access.write();
        
        WISession session = new WISession(request);
        if (!session.isValid()) session.makeSession(); 

        return true;
   }

   /**
    * Resolves which element a list editor should show and records that choice in the session under
    * "bld-current" plus the type. On "remove" the stored choice is dropped. An empty id is
    * replaced by the stored one: with id "" and "cities" stored, the editor opens "cities". The
    * marker "*novo*", sent by the menus' "new" links, clears the id so a blank form is shown.
    */
   private void getLastSelected(
                                  WIMap                         context,
                                  String                        type,
                                  WISession                     session
                               )
   {
          String action = context.get("action");
          if (action.equals("remove")) {
              session.removeAttribute("bld-current" + type);
          } else {
              String id = context.get("id");
              if (id.equals("")) {
                  id = (String)session.getAttribute("bld-current" + type);
                  context.put("id", id);
              } else
              if (id.equals("*novo*")) {
                  id = "";
                  context.remove("id");
              }
              // Stores the resolved id, even when empty, so the next request without an id reopens
              // the same element. After "*novo*" this stores an empty choice.
              session.setAttribute("bld-current" + type, id);
          }
   }

   /**
    * Combo editor with four actions. "menu" builds the sorted side list. "save" creates or updates
    * a combo and then shows it. "select" fills the form from the stored combo. "remove" deletes it
    * and blanks the form. Every path ends by rendering the chosen template.
    */
   private void combo(
      WIMap                         context,
      PrintWriter                   out
                     )

   {
      String fileName = "";
      String action = context.get("action");
      StringBuffer mnu = new StringBuffer();
      ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
      
      // Starts with a database list that has no selection; "select" replaces it with one marked
      // for the combo's own database.
      context.put("databases", BldFunction.getDatabasesCombo(prj, "", context));

      if (action.equals("menu"))
      {
         // Combo ids are sorted case-insensitively. The first row links to "*novo*", which
         // getLastSelected turns into an empty form.
         List cbs = new ArrayList(prj.getCombos().keySet());
         StringComparator sc = new StringComparator();
         sc.setIgnoreCase(true);
         Collections.sort(cbs,sc);
         
         mnu.append("<table border=0 cellspacing=0>");
         mnu.append("<tr><td nowrap><a class='Type' href='javascript:select(\"*novo*\",\"combo\")'>Combos</a></td></tr>\r");
         Menu.makeMenuList(mnu, cbs, context.get("id"), "combo", null);      
         mnu.append("</table>");
         context.put("projDefMenu", mnu.toString());
         
         // Only the context's action becomes "select", for the frame template. The local variable
         // stays "menu", so none of the blocks below run.
         context.put("action", "select");
         fileName   = "prjfra03.html";
      }
      
      
      if (action.equals("save"))
      {
         String id = context.get("id");
         // Ids typed with a "combo." prefix (in any case) are stored without it, and the context
         // is updated so the form shows the stored id.
         if (id.toLowerCase().startsWith("combo.")) {
            id = StringA.piece(id, "combo.", 2);
            context.put("id", id);
         }
         
         String sqlFilter = context.get("filter");
         String oldID = context.get("oldID");
         Combo cmb = (Combo)prj.getCombos().getElement(id); 
         
         boolean canAdd = true;         
         // A rename onto an id already used by another combo is refused. Example: editing "a"
         // (oldID "a") and typing "b" while "b" exists gives an alert, the id goes back to "a",
         // and nothing is saved.
         if (cmb != null && !cmb.getId().equals(oldID)) {
             DevelFunction.alert(out, i18n(context, "Já existe uma combo com esse identificador."));
             canAdd = false;
             id = oldID;
             context.put("id", oldID);
         }
         
         // A missing combo is created and registered first, so the update path below serves both
         // new and existing combos. "isNew" lets the template react to creation.
         if (canAdd && cmb == null) 
         {
             //uma nova combo deve ser criada
             cmb = new Combo(id);
             context.put("isNew", "true");
             prj.getCombos().putElement(cmb);
         }   
         
         // Fetches the combo again after a possible insert, so cmb is the registered instance
         // whether it was just created or already existed.
         cmb = (Combo)prj.getCombos().getElement(id);
         if (canAdd && cmb != null) 
         {   
            cmb.setSql(context.get("SQL")); 
            cmb.setKey(context.get("key")); 
            cmb.setText(context.get("text"));
            cmb.setSqlFilter(sqlFilter);
            cmb.setDescription(context.get("descri"));
            cmb.setDatabase(context.get("database"));
            // The combo's JSP is generated from the updated in-memory object before its definition
            // is written to disk.
            JspGenerator jspGen = new JspGenerator(prj.getId(), prj.getCvsUser());
            jspGen.makeCombo(cmb.getId());
            ((ProjectElementsBuilder)prj.getCombos()).write(cmb);      
         }
                
         fileName = "prjcmb01.html";
         // Save carries on into "select", so the saved values are shown again in the same form.
         action = "select";
      }
      
      if (action.equals("select"))
      {
         String id = context.get("id");
         Combo cmb = (Combo)prj.getCombos().getElement(id);
         
         // New forms start with this default filter character set; an existing combo's own filter
         // overwrites it.
         DevelFunction.putHTML(context, "filter", "%*?\'\"");
         DevelFunction.putHTML(context, "oldID", id);
         if (cmb != null) 
         {
            DevelFunction.putHTML(context, "SQL", cmb.getSql());
            DevelFunction.putHTML(context, "ident", cmb.getId());
            DevelFunction.putHTML(context, "key", cmb.getKey());
            DevelFunction.putHTML(context, "text", cmb.getText());
            DevelFunction.putHTML(context, "filter", cmb.getSqlFilter());
            DevelFunction.putHTML(context, "descri", cmb.getDescription());
            DevelFunction.putHTML(context, "database", cmb.getDatabase());
            context.put("databases", BldFunction.getDatabasesCombo(prj, cmb.getDatabase(), context));
         } else {
            // An id with no stored combo is dropped from the context, so the form behaves as a new
            // one.
            context.remove("id");
         }
         
         fileName = "prjcmb01.html";
      }

      // Removal blanks every form field it filled, so the template renders an empty combo form
      // after the delete.
      if (action.equals("remove"))
      {
         String id = context.get("id");
         ((ProjectElementsBuilder)prj.getCombos()).removeElement(id);
         context.remove("id");
         context.remove("SQL");
         context.remove("ident");
         context.remove("key");
         context.remove("text");
         context.remove("filter");
         context.remove("descri");
         context.remove("database");
         
         fileName = "prjcmb01.html";
      }
      DevelFunction.makeHTML(context, out, fileName);
      
   }

   /**
    * Event editor for SELECT and UPDATE events. "menu", "save", "remove" and "select" work like
    * the combo editor. "savemsg", "removemsg" and "showMsg" maintain the error-message list of
    * UPDATE events. The "evtype" value ("SELECTS" or "UPDATES") picks the form template: prjevt02
    * for updates and prjevt01 otherwise.
    */
   private void event(
      WIMap                         context,
      PrintWriter                   out
                     )

   {
      String fileName = "";
      String action = context.get("action");
      StringBuffer mnu = new StringBuffer();
      String id = context.get("id");
      ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
      
      context.put("databases", BldFunction.getDatabasesCombo(prj, "", context));
      context.put("refLabel",  i18n(context, "Evento Update"));
      
      if (action.equals("menu"))
      {
         // Builds two sorted groups, SELECT events then UPDATE events. Each group's header link
         // opens a new event with the matching evtype.
         List list = new ArrayList(prj.getEvents("SELECT"));
         StringComparator sc = new StringComparator();
         sc.setIgnoreCase(true);
         Collections.sort(list,sc);
         mnu.append("<table border=0 cellspacing=0>");
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','event','&evtype=SELECTS')\">");
         mnu.append("<b>Selects</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "event", "evType=SELECTS");

         list = new ArrayList(prj.getEvents("UPDATE"));
         Collections.sort(list,sc);
         mnu.append("<table border=0 cellspacing=0>");
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','event','&evtype=UPDATES')\">");
         mnu.append("<b>Updates</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "event", "evType=UPDATES");
         mnu.append("</table>");
         context.put("projDefMenu", mnu.toString());
         
         context.put("action", "select");
         fileName   = "prjfra03.html";
      }
      
      if (action.equals("save"))
      {
         // Before any event is saved, the project must contain js/wievent.js. It is copied from
         // the builder directory when missing and added to CVS when the project has a CVS user.
         String dest = Directory.prjPath(prj, "js/wievent.js");
     	     if (!(new File(dest)).exists()) {

         	 Function.copyFile(Directory.getBuilderDir() + "/wievent.js", dest, true);
     		 if (!prj.getCvsUser().equals("")) new CvsFunction().add(dest);   		
     	}
     	
         // An empty condition is stored as "true".
         if (context.get("condi").equals("")) context.put("condi","true");
         
         String tp   = context.get("evtype");
         // The template is picked from the submitted evtype here, before the event is looked up.
         fileName = tp.equals("UPDATES") ? "prjevt02.html" : "prjevt01.html";
         String oldID = context.get("oldID");
         Object element = (AbstractEvent)prj.getEvents().getElement(id);
         
         boolean canAdd = true;
         // Same rename rule as for combos: an id already held by a different event cancels the
         // save and restores oldID.
         if (element != null && !((AbstractEvent)element).getId().equals(oldID)) {
             DevelFunction.alert(out, i18n(context, "Já existe um evento com esse identificador."));
             canAdd = false;
             id = oldID;
             context.put("id", oldID);
         }
         
         // A new event is created only for evtype "SELECTS" or "UPDATES". Any other value leaves
         // element null, so nothing is written.
         if (canAdd && element == null)
         {
           //um novo evento deve ser criado
            if (tp.equals("SELECTS")) prj.getEvents().putElement(new EventSelect(id));
            else
            if (tp.equals("UPDATES")) prj.getEvents().putElement(new EventUpdate(id));
         }
         
         if (tp.equals("SELECTS") && canAdd) {
             EventSelect evtsel = (EventSelect)prj.getEvents().getElement(id);
             element = evtsel; 
         }
         
         // Only UPDATE events carry these extra fields. Auto-commit is normalised: "on" in any
         // case becomes "ON", and anything else becomes "OFF".
         if (tp.equals("UPDATES") && canAdd) {
             EventUpdate evtupd = (EventUpdate)prj.getEvents().getElement(id);
             evtupd.setMessageTrue(context.get("msgTrue"));
             evtupd.setPrefix(context.get("prefix"));
             evtupd.setRowCondition(context.get("rowCond"));
             evtupd.setSize(context.get("size"));
             evtupd.setWIObj(context.get("wiObj"));
             evtupd.setAutoCommit(context.get("autoCommit").toUpperCase().equals("ON") ? "ON" : "OFF" );
             element = evtupd;
         }
         
         // Fields common to both kinds are set last, then the definition is written and the
         // event's JSP regenerated.
         if (canAdd && element != null) {
             ((AbstractEvent)element).setSql(context.get("SQL")); 
             ((AbstractEvent)element).setSqlFilter(context.get("filter"));
             ((AbstractEvent)element).setDescription(context.get("descri"));
             ((AbstractEvent)element).setDatabase(context.get("database"));
             ((AbstractEvent)element).setCondition(context.get("condi"));
             
             if (canAdd) {
                ((ProjectElementsBuilder)prj.getEvents()).write((ProjectElement)element);      
                JspGenerator jspGen = new JspGenerator(prj.getId(), prj.getCvsUser());
                jspGen.makeEvent(((AbstractEvent)element).getId());
             }
             
         }   
         
         action = "select";
      }
      
      if (action.equals("remove"))
      {
         ((ProjectElementsBuilder)prj.getEvents()).removeElement(id);
         id = "";
         context.put("id","");
         
         // After a remove the template is chosen from the "ev" parameter, not "evtype", and the
         // emptied id makes "select" show a blank form.
         fileName = context.get("ev").equals("UPDATES") ? "prjevt02.html" : "prjevt01.html";
         action = "select";
      }
      
      
      if (action.equals("select"))
      {
         DevelFunction.putHTML(context, "filter", "'\"<>");
         DevelFunction.putHTML(context, "oldID", id);
         // New forms start with auto-commit checked; an existing UPDATE event replaces this with
         // its stored state.
         context.put("autoCommit", "checked");
         
         if (context.get("evtype").equals("")) 
            context.put("evtype", "SELECTS");
            
         // A stored event decides the form type: its getType() with an "S" appended matches the
         // evtype values, e.g. "UPDATE" gives "UPDATES".
         Object element = (AbstractEvent)prj.getEvents().getElement(id);
         if (element != null) 
            context.put("evtype", ((AbstractEvent)element).getType() + "S");
         
         fileName = context.get("evtype").equals("UPDATES") ? "prjevt02.html" : "prjevt01.html";
         
         if (element instanceof EventSelect) {
            EventSelect evtsel = (EventSelect)prj.getEvents().getElement(id);
            element = evtsel; 
         }
         if (element instanceof EventUpdate) {
            EventUpdate evtupd = (EventUpdate)prj.getEvents().getElement(id);
            DevelFunction.putHTML(context, "msgTrue", evtupd.getMessageTrue());
            DevelFunction.putHTML(context, "noMessage", evtupd.getNoMessage());
            DevelFunction.putHTML(context, "prefix",  evtupd.getPrefix());
            DevelFunction.putHTML(context, "rowCond", evtupd.getRowCondition());
            DevelFunction.putHTML(context, "size",    evtupd.getSize());
            DevelFunction.putHTML(context, "wiObj", evtupd.getWIObj());
            context.put("autoCommit", evtupd.getAutoCommit().equals("ON") ? "checked" : "");
            element = evtupd;
         }
         if (element != null)
         {
            DevelFunction.putHTML(context, "SQL", ((AbstractEvent)element).getSql()); 
            DevelFunction.putHTML(context, "ident", ((AbstractEvent)element).getId());
            DevelFunction.putHTML(context, "filter", ((AbstractEvent)element).getSqlFilter());
            DevelFunction.putHTML(context, "descri", ((AbstractEvent)element).getDescription());
            DevelFunction.putHTML(context, "database", ((AbstractEvent)element).getDatabase());
            context.put("databases", BldFunction.getDatabasesCombo(prj, 
                                                                  ((AbstractEvent)element).getDatabase(),
                                                                  context
                                                                 )
                       );
            DevelFunction.putHTML(context, "condi", ((AbstractEvent)element).getCondition());
         }
      }
      
      // Adds or replaces one error message (code plus text) on an UPDATE event and stores the
      // "noMessage" value. The definition is then written, the JSP regenerated, and the list shown
      // again.
      if (action.equals("savemsg"))
      {
          EventUpdate ref = (EventUpdate)prj.getEvents().getElement(id);
          if (ref != null)
          {
              String cod = context.get("msgCod");
              String txt = context.get("msgText");
              
              ref.setMessageFalse(cod, txt);
              ref.setNoMessage(context.get("noMessage"));
              ((ProjectElementsBuilder)prj.getEvents()).write(ref);
              (new JspGenerator(prj.getId(), context.get("cvsUser"))).makeEvent(ref.getId());
          }
          action = "showMsg";
      }
      
      // Deletes one error message by code, writes the definition, regenerates the JSP and shows
      // the list again.
      if (action.equals("removemsg"))
      {
          EventUpdate ref = (EventUpdate)prj.getEvents().getElement(id);
          if (ref != null)
          {
              String cod = context.get("msgCod");
              ref.removeMessageFalse(cod);
              ((ProjectElementsBuilder)prj.getEvents()).write(ref);
              (new JspGenerator(prj.getId(), context.get("cvsUser"))).makeEvent(ref.getId());
          }
          action = "showMsg";
      }
      
      if (action.equals("showMsg"))
      {
         fileName = "preupd02.html";
         EventUpdate ref = (EventUpdate)prj.getEvents().getElement(id);
         if (ref != null)
         {
            // Builds one option per stored message. Each entry is read as "[code] - text": the
            // part before "] - " minus its first character becomes the option value. Example:
            // "[23000] - Duplicate key" gives the value "23000".
            List v = ref.getMessages();
            StringA msg;
            String mnumsg = "", cod;
            for (int i = 0; i < v.size(); i++)
            {
               msg = new StringA((String)v.get(i));
               cod = msg.piece("] - ", 1).substring(1);
               mnumsg += "<option value='" + cod + "'>" + msg;
            }
            context.put("errors", mnumsg);
            DevelFunction.putHTML(context, "noMessage", ref.getNoMessage());
         }
      }
      
      // The side-menu link points back to this servlet with the current id, so the template can
      // refresh the event list with it highlighted.
      String sideMenu = "ProjComp?";
      sideMenu += "type=event&action=menu&id=";
      sideMenu += context.get("id");
      
      context.put("sideMenu", sideMenu);
      
      DevelFunction.makeHTML(context, out, fileName);
      
   }

   /**
    * Project-settings screen. It handles page-template files (save, show, delete) and the side
    * menu of databases and hosts. It also covers new-project and project-selection pages, saving
    * the project's own settings, removing the project, migrating projects to the current version,
    * opening another project, and reloading or rebuilding the web application. Several actions
    * turn into "show" or "reload" after their work. Only "showTemplate", "update" by a master and
    * "show" during a version update return early; the rest fall through to one final render.
    */
   private void projDef(
      WIMap                         context,
      PrintWriter                   out,
      HttpServletRequest            request
                     )

   {
      String fileName = "prjdef01.html";
      String action = context.get("action");
      StringBuffer mnu = new StringBuffer();
      ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
      // With no current project the method returns without writing any output.
      if (prj == null) return;
      
      // Every template file operation below is confined to this directory: a name that resolves
      // outside it, e.g. "../x.html", is ignored.
      File templatesDir = new File(Directory.prjDef(prj, "/templates"));
      if (action.equals("deleteTemplate")) {
          String name = context.get("template"); 
          name = Directory.prjDef(prj, "/templates/" + name);
          if (isInside(templatesDir, new File(name))) {
              new File(name).delete();
          }
          action = "show";
      }

      if (action.equals("saveTemplate")) {
          String name = context.get("template"); 
          // A name without any dot gets ".html" appended, so "main" is saved as "main.html". A
          // name with a dot anywhere is kept as typed.
          if (name.indexOf(".") == -1) {
              name = name.trim() + ".html";
              context.put("template", name);
          }
          name = Directory.prjDef(prj, "/templates/" + name);
          File template = new File(name);
          // Subfolders inside the templates directory are created as needed before writing.
          if (isInside(templatesDir, template)) {
              (new File(template.getParent())).mkdirs();
              FileIO fio = new FileIO(name, 'w');
              fio.writeText(context.get("content"));
          }
          action = "showTemplate";
      }

      // Opens the template editor and returns at once, skipping the rest of the method. An empty
      // name opens an empty editor.
      if (action.equals("showTemplate")) {
          String name = context.get("template"); 
          if (!name.equals("")) {
              name = Directory.prjDef(prj, "/templates/" + name);
              if (isInside(templatesDir, new File(name))) {
                  FileIO fio = new FileIO(name, 'r');
                  context.put("content", fio.readText());
              }
          }
          context.put("frmAction", "ProjComp?type=projdef");
          context.put("back", "ProjComp?type=projdef&action=show");
          DevelFunction.makeHTML(context, out, "prjted01.html");
          return;
      }
      
      // The menu lists databases in the order the project holds them and hosts sorted
      // case-insensitively. Each entry calls the page's select function with the dbdef or
      // hosttype.
      if (action.equals("menu")) {
          fileName = "prjfra03.html";
          context.put("action", "show");
          
          mnu.append("<table border=0 cellspacing=0>");
          mnu.append("<tr><td nowrap><a href='#' class='Type' onclick=\"select('','dbdef')\">")
             .append(i18n(context, "Banco de dados"))
             .append("</a></td></tr>\r");
          
          List list = new ArrayList(prj.getDatabases().get());
          String[] cbs = new String[list.size()];
          for (int i = 0; i < list.size(); i++) {
             cbs[i] = ((Database)list.get(i)).getId();
          }
          
          for (int i = 0; i < cbs.length; i++) {
             mnu.append("<tr><td nowrap><a href='#' class='Sub' id='");
             mnu.append("dbdef_").append(cbs[i]);
             mnu.append("' onclick=\"select('");
             mnu.append(cbs[i]);
             mnu.append("','dbdef')\">").append(cbs[i]);
             mnu.append("</a></td></tr>\r");
          }
          
          mnu.append("<tr><td nowrap><a href='#' class='Type' onclick=\"select('','hostdef')\">")
             .append(i18n(context, "Servidores"))
             .append("</a></td></tr>\r");
          
          list = new ArrayList(prj.getHosts().get());
          cbs = new String[list.size()];
          for (int i = 0; i < list.size(); i++) {
             cbs[i] = ((Host)list.get(i)).getId();
          }
          
          StringComparator sc = new StringComparator();
          sc.setIgnoreCase(true);          
          Arrays.sort(cbs, sc);
          for (int i = 0; i < cbs.length; i++) {
             mnu.append("<tr><td nowrap><a href='#' class='Sub' id='");
             mnu.append("hostdef_").append(cbs[i]);
             mnu.append("' onclick=\"select('");
             mnu.append(cbs[i]);
             mnu.append("','hostdef')\">").append(cbs[i]).append("</a></td></tr>\r");
          }
          mnu.append("</table>");
          
          context.put("projDefMenu", mnu.toString());
      }
      
      String title = BldFunction.getWindowTitle(request);
      DevelFunction.putHTML(context, "wndTitle", title);
       
      // Only masters reach the new-project form, which offers the existing projects as copy
      // sources. Others get an alert and the settings page.
      if (action.equals("new"))
      {
          if (!context.get("usrGroup").equalsIgnoreCase("master")) {
              DevelFunction.alert(out, i18n(context, "Sem permissão para criar projetos."));
              action = "show"; 
          } else {
              String combo = (new ProjectsBuilder()).getCombo(false, true);
              context.put("options", combo);
              fileName = "prjlog03.html";
              String prjName = "<input name='prjNew' size='20' maxlength='20' onblur='chkName(this)'>";
              context.put("prjName", prjName);
          }
      }
      
      
      // Saves the project's own settings. The access definitions are read first because changing
      // the parent project needs the user's group in that parent.
      if (action.equals("save"))
      {
         AccessDef ac = (new AccessDef()).read();
         
         String parentProject = context.get("prjparent");
         if (parentProject.equals("")) {
             prj.setParentId("");
         } else { 
             // A new parent is accepted only when the user is admin in that parent or a master. On
             // acceptance BldFunction.chkFiles is run with the builder directory and the project
             // path. A refused parent leaves the old one in place, and the other settings are
             // still saved.
             if (!parentProject.equals(prj.getParentId())) {
                 String group  = ac.getUserGroup(context.get("USER"), parentProject);
                 boolean isMaster = ac.isMaster(context.get("USER"));
                 if (!group.equals("admin") && !isMaster) {
                     DevelFunction.alert(out, i18n(context, "Usuário sem permissão no projeto") + " " + parentProject + ".");
                 } else {
                    prj.setParentId(parentProject);
                    BldFunction.chkFiles( Directory.getBuilderDir(), 
                            Directory.prjPath(prj), !prj.getCvsUser().equals(""));
                 }
             }
         }
         
         prj.setTitle(context.get("title"));         
         prj.setJavaPackage(context.get("javapackage"));
         prj.setLogsdir(context.get("logsdir").trim());
         String prepospage = context.get("prepospage").trim();
         
         // A trailing ".wsp" is removed before lookup, so "prepos.wsp" is stored as "prepos".
         if (prepospage.endsWith(".wsp")) prepospage = StringA.piece(prepospage, ".wsp", 1).trim();
         if (!prepospage.equals("")) {
             PageBuilder page = (PageBuilder)prj.getPages().getElement(prepospage);
             if (page == null) {
                 final String msg = "Página com lógica de Pré e Pós não localizada.";
				 DevelFunction.alert(out, msg);
             } else {
                 // The page is marked as a system page only when the pre/post page actually
                 // changes. The name is stored even when the page is not found.
                 if (!prj.getPrePosPage().equals(prepospage)) {
                     page.setSysPage("ON");
                     page.write();
                 }
             }
         }
         prj.setPrePosPage(prepospage);
         prj.setTimezone(context.get("prjtimezone"));
         ac.write();
         prj.setTemplate(context.get("template"));
         // The "persist" checkbox is inverted: an unchecked box (empty value) means request scope.
         prj.setRequestScope(context.get("persist").equals(""));
         prj.setMakeCompatible(context.get("makecompatible").equals("ON"));
         
         // The top frame is reloaded so the new title shows at once; the project is then written
         // and its JSPs regenerated.
         out.println("<script>top.frames[0].location.reload()</script>");
         prj.write();
         JspGenerator jspGen = new JspGenerator(prj.getId(), prj.getCvsUser());
         jspGen.makeProject();
         // With "reloadparent" set, save ends in the "reload" branch, which first shows the reload
         // options page.
         if (context.get("reloadparent").equals("true")) {
             action = "reload"; 
         } else {
             action = "show"; 
         } 
      } 
      
      ProjectsBuilder prjs = new ProjectsBuilder(context.get("cvsUser"));
      if (action.equals("remove"))
      {
         if (!context.get("usrGroup").equalsIgnoreCase("master")) {
             BldFunction.showMsg(i18n(context, "Usuário sem permissão!"), out, context);
         } else {
             // Result codes of the remove: -7 flags a web-application error and redisplays the
             // settings; 1 sends the whole window to the login start page; any other code is shown
             // in an alert.
             int i = prjs.remove(prj.getId());
             switch (i) {
                case -7 :              context.put("webAppError", "true");
                                       action = "show";
                                       break;
                case 1 :               String lg = "<script>window.top.location='";
                                       lg += "Login?start=on'</script>";
                                       out.println(lg);
                                       out.flush();
                                       break;
                default :              String msg = ": [" + i + "]";
                                       DevelFunction.alert(out, i18n(context, "Erro ao remover o projeto") + msg);
             }
         }
      }
      
      // Before the settings are shown, a project whose version differs from WIVersion.VERSION is
      // migrated with WIUpdate, which writes its output through "bld-out". The check is repeated
      // inside the lock on the project, so two concurrent requests do not both migrate it. If
      // another request finished first, the labelled break leaves the block and the form is shown
      // normally. Otherwise the method returns after migrating.
      if (action.startsWith("show") && prj != null)
      {
          check_update : {
	          if (!prj.getVersion().equals(WIVersion.VERSION)) {
	        	  synchronized (prj) {
	        	      if (prj.getVersion().equals(WIVersion.VERSION))
	        		 break check_update;
	        	      context.putObj("bld-out", out);
	        	      WIUpdate.execute(context, prj);
	        	      context.remove("bld-out");
	        	  }
	              return;
	          } 
          }
          DevelFunction.putHTML(context, "id",          prj.getId());
          DevelFunction.putHTML(context, "title",       prj.getTitle());
          DevelFunction.putHTML(context, "javapackage", prj.getJavaPackage());
          DevelFunction.putHTML(context, "logsdir",     prj.getlogsdir());
          DevelFunction.putHTML(context, "prepospage",  prj.getPrePosPage());
          context.put("persist",  prj.isRequestScope() ? "" : "checked");
          context.put("makecompatible",  prj.isMakeCompatible() ? "checked" : "");

          // The link to open the parent is shown only when DevelFunction.isProject accepts the
          // stored parent id.
          if (DevelFunction.isProject(prj.getParentId())) {  
              context.put ("parentLink", "<a tabindex=99 href='ProjComp?type=projdef&action=open&projeto=" + 
                      prj.getParentId() + "' target='_top'>(" + i18n(context, "Abrir") + ")</a>");
          }
                 
          context.put("timezonejava",   TimeZone.getDefault().getID());
          context.put("timezonecombo",  getTimezoneCombo(context, prj));
          context.put("parentcombo",    getParentCombo(context, prj));
          // Reports the id where the parent chain loops back, or an empty value when there is no
          // loop.
          context.put("showloop",       hasParentLoop(prj));
          context.put("templatesCombo", BldFunction.getTemplatesCombo(prj, prj.getTemplate()));
      }
      
      if (action.equals("select"))
      {
         context.put("options", prjs.getCombo(false, true));
         fileName = "prjsel01.html";
      }      
      
      // Migration of every project, masters only. Each project with another version is made the
      // current project while WIUpdate runs and then switched back, under a lock on that project.
      // Progress is streamed as HTML and the method returns without rendering a template.
      if (action.equals("update"))
      {
          AccessDef access = (new AccessDef()).read();
          String user = context.get("user");
          if (access.isMaster(user)) { 
              ProjectsBuilder projs = new ProjectsBuilder();
              context.putObj("bld-out", out);
              context.put("hideOk", "true");
              BldFunction.listingHead(out);
              ProjectBuilder auxPrj;
              List list = projs.get();
              Iterator it = list.iterator();
              while (it.hasNext()) {
                  String prjId = (String) it.next();
                  auxPrj = projs.get(prjId);
                  synchronized (auxPrj) {
                      out.println("<b>Migrando " + prjId + "</b>");
                      if (!auxPrj.getVersion().equals(WIVersion.VERSION)) {
                          DevelParams.setProject(auxPrj);
                          context.put("updateall", "true");
                          WIUpdate.execute(context, auxPrj);
                          DevelParams.setProject(prj);
                      }
                      out.println("<br>");
                  }
              }
              context.remove("bld-out");
              out.println("<b>Finalizado</b>");
              return;
          } else {
              String msg = "Usuário sem permissão para migrar todos projetos";
              DevelFunction.alert(out, i18n(context, msg));
              context.put("options", prjs.getCombo(false, true));
              fileName = "prjsel01.html";
          }
      } 
      
      if (action.equals("open"))
      {
          AccessDef access = (new AccessDef()).read();
          String user = context.get("user");
          String projeto = context.get("projeto");
          
          fileName = "prjfra00.html";
          
          // Masters may open any project, others only ones they hold permission for. Opening
          // clears the page and web-service selections and every "bld-current" choice, then stores
          // the project id, the user's group ("master" for masters) and freshly built builder
          // properties in the session.
          if (access.isMaster(user) || access.hasPermission(user, projeto))
          {
              ProjectBuilder prjOpen = prjs.get(projeto);
              WISession session = new WISession(request);
              
              // remove page
              session.removeAttribute("bld-page");
              session.removeAttribute("bld-wsservice");
              session.removeAttribute("bld-wsmethod");
              session.removeAttribute("pagePath");
              
              // remove session atribs
              Map atts = (Map) session.getHttpSession().getAttribute("webintegrator");
              // The entries are deleted through the iterator of the session's "webintegrator" map,
              // which allows removal while iterating.
              Iterator it = atts.entrySet().iterator();
              while (it.hasNext()) {
                  Map.Entry e = (Map.Entry)it.next();
                  String key = (String)e.getKey();
                  if (key.startsWith("bld-current")) {
                      it.remove();
                  }
              }
              
              session.setAttribute("bld-prj", prjOpen.getId());
              String userGroup= access.getUserGroup(user, prjOpen.getId()); 
              if (access.isMaster(user)) userGroup = "master";
              session.setAttribute("bld-usrGroup", userGroup);
              WIMap bldProps = new WIMap();
              BldFunction.bldProperties(prjOpen, bldProps);
              session.setAttribute("bld-properties", bldProps);
          }
          else
          {
             DevelFunction.alert(out, i18n(context, "Usuário sem permissão para o projeto."));
          }
      }
      
      // Without "doaction" only the page of reload options is shown. Otherwise "removeprj" reloads
      // the project from disk and makes it current. "makejsps" regenerates all JSPs with a
      // progress listing. The web application is restarted unless "makejsps" equals
      // "reloadwebapp". The builder properties are rebuilt, and "precompile" opens the project's
      // precompile.jsp in a new window.
      if (action.equals("reload"))
      {
         if (context.get("doaction").equals("")) {
	     DevelFunction.makeHTML(context, out, "prjdef05.html");         
         } else {    
             boolean hasOk = false;
             if (!context.get("removeprj").equals("")) {
                ProjectBuilder fresh = prjs.reloadProject(prj.getId());
                if (fresh != null) { prj = fresh; DevelParams.setProject(prj); }
             }

             if (!context.get("makejsps").equals("")) {
                 BldFunction.listingHead(out);
                 BldFunction.regenJsp(out, prj, true);
                 hasOk = true;
             } 
                 
             if (!context.get("makejsps").equals("reloadwebapp"))
            	 WebAppFunction.getInstance().start(prj.getId(), true);
             
             WISession session = new WISession(request); 
             WIMap props = new WIMap();
             BldFunction.bldProperties(prj, props);
             session.setAttribute("bld-properties", props);
             
             // The plain success page is printed only when no JSP listing was written, so the two
             // outputs do not overlap.
             if (!hasOk) {
                 out.println("<html><head><link rel='StyleSheet' href='builder.css' type='text/css'>");
                 out.println("</head><body style='font-family:Arial; font-size:10pt; background-color:#f9f9f9'>");
                 out.println("<br><pre>Operações realizadas com sucesso</pre>");
				 out.println("<center><button class='button' onclick=\"location='ProjComp?type=projdef&action=show';\" " +
                         "onmouseover='this.className=\"buttonOver\"' onmouseout='this.className=\"button\"'>ok</button><center></div></body></html>");
             }
             if (!context.get("precompile").equals("")) {
                 out.println("<script>");
                 String server = context.get("wi.server.url");
                 out.println("window.open('" + server + "/" + prj.getId() + "/precompile.jsp')");
                 out.println("</script>");
             }
         }
      }
      else
      {
         // Every action other than "reload" ends here with the template chosen above,
         // prjdef01.html unless a branch changed it.
         DevelFunction.makeHTML(context, out, fileName);
      }
   }   

   /**
    * Login settings of the project. "loginPage" and "passPage" let CoreWizard generate the login
    * or change-password page. "save" stores the login fields, and "show" fills the checkboxes and
    * texts from the project.
    */
   private void projLogin(WIMap context, PrintWriter out)
   {
      String fileName = "prjdef04.html";
      String action = context.get("action");
      ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
      if (prj == null) return;

      if (action.equals("loginPage") || action.equals("passPage"))
      {
          // The project's js folder is created before the wizard runs; the project is written
          // afterwards to keep what the wizard changed.
          new File(Directory.prjPath(prj, "js")).mkdirs();
          CoreWizard wizard = new CoreWizard((WISession)context.getObj("bld-session"), context, prj);
          if (action.equals("loginPage")) wizard.doLoginPage(); else wizard.doPassPage();
          prj.write();
          action = "show";
      }

      if (action.equals("save"))
      {
          boolean isActive = context.get("loginActive").toUpperCase().equals("ON");        
          prj.setLoginSqlFilter(context.get("filter"));
          prj.setLoginActive(isActive ? "ON" : "");
          prj.setLoginMD5(context.get("MD5").toUpperCase().equals("ON")  ? "ON" : "");
          prj.setLoginDatabase(context.get("database"));
          String loginPage = context.get("noLogin").trim();

          // The stored page is compared without its ".wsp", so "login.wsp" stored and "login"
          // typed count as unchanged. When the page does change, an existing expired.jsp is
          // renamed to expired-old.jsp, replacing any earlier one.
          if (!loginPage.equals(StringA.piece(prj.getLoginPage(), ".wsp", 1))) {
              File expiredOld = new File(Directory.prjPath(prj.getId(), "/expired-old.jsp"));
              File expired    = new File(Directory.prjPath(prj.getId(), "/expired.jsp"));
              if (expired.exists()) {
                  expiredOld.delete();
                  expired.renameTo(expiredOld);
              }
          }
          
          if (!loginPage.equals("")) {
              ProjectElementsBuilder pages = (ProjectElementsBuilder)prj.getPages();
              // A page that is not found only triggers an alert; the value is stored anyway. A
              // name with no dot gets ".wsp", e.g. "login" becomes "login.wsp".
              if (!pages.keySet("", true).contains(loginPage)) {
                  DevelFunction.alert(out, "Página de login não localizada.");
              }
              if (loginPage.indexOf(".") == -1) 
                  loginPage += ".wsp";
          }
          prj.setLoginPage(loginPage);
      
          String changePass = context.get("changePass").trim();
          if (!changePass.equals("")) {
              ProjectElementsBuilder pages = (ProjectElementsBuilder)prj.getPages();
              if (!pages.keySet("", true).contains(changePass)) {
                  DevelFunction.alert(out, "Página de alterar senha não localizada.");
              }
              if (changePass.indexOf(".") == -1) 
                  changePass += ".wsp";
          }
          prj.setLoginChangePass(changePass);
          
          prj.setLoginMessage(context.get("loginMsg"));
          prj.setLoginSql(context.get("sql"));
          // The checkbox values are normalised: "on" in any case becomes "DBUSER" for the login
          // type and "ON" for MD5 and active, and anything else becomes an empty value.
          prj.setLoginType(context.get("loginDB").toUpperCase().equals("ON") ? "DBUSER" : "");
          prj.write();
          JspGenerator jspGen = new JspGenerator(prj.getId(), prj.getCvsUser());
          jspGen.makeProject();
          action = "show";
      }
      
      if (action.startsWith("show") && prj != null)
      {
          context.put("databases", BldFunction.getDatabasesCombo(prj, prj.getLoginDatabase(), context));
          // Page names are shown without their ".wsp" so they round-trip through the save branch
          // unchanged.
          String loginPage = StringA.piece(prj.getLoginPage(), ".wsp", 1);
          DevelFunction.putHTML(context, "nologin", loginPage);

          String changePass = StringA.piece(prj.getLoginChangePass(), ".wsp", 1);
          DevelFunction.putHTML(context, "changePass", changePass);

          DevelFunction.putHTML(context, "loginMsg",  prj.getLoginMessage());
          DevelFunction.putHTML(context, "sql",       prj.getLoginSql());
          DevelFunction.putHTML(context, "filter",    prj.getLoginSqlFilter());
          context.put("loginDB",     prj.getLoginType().equals("DBUSER") ? "checked" : "");
          context.put("MD5",         prj.getLoginMD5().equals("ON") ? "checked" : "");
          context.put("loginActive", prj.getLoginActive().equals("ON") ? "checked" : "");
      }      

      DevelFunction.makeHTML(context, out, fileName);
   }   
   
   /**
    * Returns the id of the project whose parent closes a cycle in the parent chain, or an empty
    * value when there is none. Results are cached per project id in the static map from
    * ProjectsBuilder.getPrjLoops, and a null map turns the check off. A cached answer is returned
    * without walking the chain again.
    */
   private String hasParentLoop(ProjectBuilder prj) {
       if (ProjectsBuilder.getPrjLoops() == null) return ""; 
       if (ProjectsBuilder.getPrjLoops().containsKey(prj.getId())) {
           return (String)ProjectsBuilder.getPrjLoops().get(prj.getId());
       }
       Set sequence = new HashSet();
       sequence.add(prj.getId());
       String loop = hasParentLoop(prj, sequence);
       ProjectsBuilder.getPrjLoops().put(prj.getId(), loop);
       return loop;
   }
   
   /**
    * Walks up the parent chain, with sequence holding every id already visited, starting with the
    * first project. Example for A with parent B and B with parent A: sequence {A}, B is added,
    * then B's parent A is found in the set, so "B" is returned. An empty or unknown parent ends
    * the walk with an empty value.
    */
   private String hasParentLoop(ProjectBuilder prj, Set sequence) {
       String parentId = prj.getParentId();
       if (parentId.equals("")) return "";
       ProjectBuilder parent = (new ProjectsBuilder()).get(parentId);
       if (parent == null) {
           return "";
       }
       String pid = parent.getId();
       if (sequence.contains(pid)) return prj.getId(); 
       sequence.add(pid);
       return hasParentLoop(parent, sequence);
   }
   

   /**
    * Database definitions of the project, for the WAR profile chosen in the session (empty when
    * none). "save" and "remove" write the project, regenerate JSPs and then show the form. "show"
    * fills the form. "search" and "change" list or rewrite every DATABASE reference in the
    * definition files.
    */
   private void databaseDef(
                                 WIMap           context,
                                 PrintWriter     out
                            )
   {
      String fileName = "prjdef01.html";
      String action = context.get("action");
      WISession session = (WISession)context.getObj("bld-session");
      String profile = (String)session.getAttribute("bld-warprofile");
      if (profile == null) profile = "";
      ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
      // The password field starts as a masked input; only values the code echoes back switch it to
      // plain text.
      context.put("isPassw", "password");
      if (action.equals("save"))
      {
         /**
          * Grava definição do banco de dados
          */
         String id = context.get("id");
         fileName = "prjdef02.html";
         
         // Saving an unknown id creates and registers a new definition, so save also serves as
         // "add".
         Database db = prj.getDatabases().getDatabase(id);
         if (db == null) {
            db = new Database(id);
            prj.getDatabases().addDatabase(db);
         }
         
         db.setDescription(context.get("descri"));
         db.setType(context.get("conection"), profile);
         db.setAlias(context.get("alias"), profile);

         String usr = context.get("dbuser");
         String pas = context.get("dbpass");
         // Credentials change only when the user name differs or a password was typed.
         // Resubmitting the form with an empty password keeps the stored one.
         if ((!db.getUser(profile).equals(usr)) || (!pas.equals("")))
            db.setUser(usr, pas, profile);

         // A password enclosed in "|" characters is echoed back in a plain text field. Any other
         // password is never sent back to the page.
         if (db.getPass().startsWith("|") && db.getPass().endsWith("|"))   
         {
            DevelFunction.putHTML(context,"dbpass", db.getPass());
            DevelFunction.putHTML(context, "isPassw", "text");
         }
         else
         {
             context.put("dbpass", "");
         }
         
         db.setLoginTimeout(context.get("logintimeout").trim(), profile);
         db.setQueryTimeout(context.get("querytimeout").trim(), profile);
         db.setQTMessage(context.get("qtmessage"), profile);
         db.setConnectionTimeout(context.get("timeout").trim(), profile);
         db.setMaxConnections(context.get("max").trim(), profile);
         // The log threshold defaults to 10; negative or non-numeric input falls back to 10, and
         // the value 10 is removed from the form. Examples: "30" stores 30, while "-3" and "abc"
         // store 10.
         int dbtime = 10;
         try {
             dbtime = Integer.parseInt(context.get("dbtimelog").trim());
             if (dbtime < 0) dbtime = 10; 
         } catch (NumberFormatException err) {;}
         if (dbtime == 10) context.remove("dbtimelog");
         db.setDBTimeLog(dbtime, profile);
         
         // Every type except MJAVA gets a test connection. A failed test only shows an alert; the
         // definition is still saved.
         if (!db.getType().equalsIgnoreCase("MJAVA")) {
             DatabaseHandler dbio = DevelFunction.getDatabaseHandler(db, session);
             dbio.setErrorLog(DevelFunction.getErrorLog());
             dbio.connect();
             boolean ok = dbio.isConnected();
             dbio.close();
         
             if (!ok) {
                String msg = i18n(context, "Não foi possivel estabelecer a conexão com o banco de dados.");
                DevelFunction.alert(out, msg, 100);
             }
         }
         prj.write();
         JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser")); 
         jspGen.makeProject();
         action = "show";
      }
      
      if (action.equals("remove"))
      {
          /**
           * Remove definição do banco de dados
           */
          String id = context.get("id");
          prj.getDatabases().removeDatabase(id);

          context.remove("id");
          prj.write();
          JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
          jspGen.makeProject();
          action = "show";
      }
       
      if (action.equals("show"))
      {
          /**
           * Apresenta dados dp banco de dados na tela
           */
          String id = context.get("id");
          fileName = "prjdef02.html";
         
          Database db = prj.getDatabases().getDatabase(id);
          // An unknown id shows an empty definition, so the form can be used to add one.
          if (db == null) db = new Database();
      
          String dbSelected = "";
	          String pass = db.getPass(profile);
	          if (pass.startsWith("|") && pass.endsWith("|")) {
	              DevelFunction.putHTML(context,"dbpass", pass);
	              DevelFunction.putHTML(context,"isPassw","text");
	          } else {
	              context.put("dbpass", "");
	          }
	          dbSelected = db.getType(profile);
	
	          DevelFunction.putHTML(context, "descri",  db.getDescription());
	          DevelFunction.putHTML(context, "alias",   db.getAlias(profile));
	          DevelFunction.putHTML(context, "dbuser",  db.getUser(profile));
	          DevelFunction.putHTML(context, "logintimeout", db.getLoginTimeout(profile) + "");
	          DevelFunction.putHTML(context, "querytimeout", db.getQueryTimeout(profile) + "");
	          DevelFunction.putHTML(context, "qtmessage", db.getQTMessage(profile));
	          DevelFunction.putHTML(context, "timeout", db.getConnectionTimeout(profile));
	          DevelFunction.putHTML(context, "max", db.getMaxConnections(profile));
	          int dbtime = db.getDBTimeLog(profile);
	          if (dbtime != 10) DevelFunction.putHTML(context, "dbtimelog", dbtime + "");          
	          context.put("conections", getJDBCCombo(dbSelected, context));
	          
	          StringBuffer templates = new StringBuffer();
	          List jdbcs = new ArrayList();
	          try {
	              jdbcs = DriversDef.getJDBCAliases().get();
	          } catch (IOException e) {
	              DevelFunction.getErrorLog().write("ProjComp", "Reading templates", e);
	          }
	          // Emits one JavaScript variable per JDBC alias, named by its upper-cased id, holding
	          // the alias template. Example: alias "mysql" gives "var MYSQL=...;".
	          for (int i = 0; i < jdbcs.size(); i++) {
	              JdbcAlias alias = (JdbcAlias)jdbcs.get(i);
	              String name = alias.getID().trim().toUpperCase();
	              templates.append("var ").append(name)
	                       .append("=\"").append(alias.getTemplate())
	                       .append("\";\n");
	          }
	          context.put("driversTemplates", templates.toString());
      }
      
      // Lists, or with "change" rewrites, every DATABASE element in the project's
      // WEB-INF/definitions XML files whose text equals the database id, ignoring case. For each
      // match it prints the file name once and a description of the owner. Search ends with a
      // results page; change ends by reloading the project from disk. Both return without the
      // normal render.
      if (action.equals("search") || action.equals("change")) {
          /**
           * Localiza ou altera referencias ao banco de dados nas definicoes
           */
    	  BldFunction.listingHead(out);
          String dbid = context.get("id");
          PrintWriter pw = new PrintWriter(out);
          if (action.equals("search")) {
              pw.println("<h4>Localizando banco de dados: " + StringAHtml.textToHtml(dbid, false, false) + "</h4>");            
          } else
          if (action.equals("change")) {
              // For a change, the old id comes from "oldid" and the new one from "id".
              dbid = context.get("oldid");
              pw.println("<h4>Alterando banco de dados: " + StringAHtml.textToHtml(dbid, false, false) + " para " +
                         StringAHtml.textToHtml(context.get("id"), false, false) + "</h4>");            
          }
          pw.println("<h5><font color='red'>Referências em conectores não serão localizadas nem alteradas</font></h5>");            
          pw.flush();
          
          //Lê arquivos de definicao
          ServletContext sc = (ServletContext)context.getObj("wi.servletcontext");
          // The definitions folder is found through the project's own web-application context,
          // looked up by "/" plus the project id.
          ServletContext scPrj = sc.getContext("/" + prj.getId());
          String defDir = scPrj.getRealPath("/WEB-INF/definitions");
          String[] files = Function.listDir(defDir, "*.xml", false, true);
          for (int i = 0; files != null && i < files.length; i++) {
              String file = files[i];
              boolean title = true;
              Inputter xmlIn = new Inputter();
              Document doc = xmlIn.input(new File(defDir, file));
              if (doc != null) {
                  boolean write = false;
                  Element root = doc.getRootElement();
                  List list = XMLFunction.getElemsByName(root, "DATABASE", false);
                  for (Iterator it = list.iterator(); it.hasNext();) {
                      Element node = (Element)it.next();
                      // Matching ignores case, but a change writes the new id exactly as typed.
                      if (node.getText().equalsIgnoreCase(dbid)) {
                          if (action.equals("change")) {
                              node.setText(context.get("id"));
                              write = true;
                          }
                          
                          if (title) {
                              pw.println("<b>" + file + ":</b><br>");
                          }
                          Element pEle = node.getParentElement();
                          String desc = pEle.getChildText("DESCRIPTION");
                          // LOGIN and DBLOG owners get fixed labels; other owners use their
                          // DESCRIPTION child.
                          if (pEle.getName().equals("LOGIN")) desc = "Login";
                          if (pEle.getName().equals("DBLOG")) desc = "Log de alterações do BD";
                          // Walks every ancestor, so a reference nested under a PREPAGE or POSPAGE
                          // gets "(PRE)" or "(POS)" appended, e.g. "Orders (PRE)".
                          while (pEle != null) {
                              if (pEle.getName().equals("PREPAGE"))  desc += " (PRE)";
                              if (pEle.getName().equals("POSPAGE"))  desc += " (POS)";
                              pEle = pEle.getParentElement();
                          }
                          pw.println(desc + "<br>");
                          title = false; 
                      } 
                  }
                  // Each file is saved only when at least one of its references was changed.
                  if (write) {
                      new Outputter().output(doc, new File(defDir, file));
                  }
              } else {
                  pw.println("<b>" + file + ":</b><br>");            
                  pw.println("<font color='red'>Error reading file</font><br>");            
              }
              pw.flush();
          }
          
          if (action.equals("search")) {
        	  context.put("databases", BldFunction.getDatabasesCombo(prj, context.get("id"), context, false, false));
        	  DevelFunction.putHTML(context, "id", dbid);
        	  DevelFunction.makeHTML(context, out, "prjdef06.html");         
          } else {
              pw.println("<br><b>Finalizado com sucesso</b>");
              pw.flush();
              ProjectsBuilder prjs = new ProjectsBuilder();
              prjs.reloadProject(prj.getId());
          }
          return;
      }
      DevelFunction.makeHTML(context, out, fileName);
   }

   /**
    * Builds the option list of connection types from listTypes. A "Select..." placeholder comes
    * first, then the available types, then those whose driver is missing, wrapped in asterisks. If
    * the selected type matches none, a selected "Removed" option keeps the stored value on the
    * form. The selected type is compared upper-cased with each entry's name.
    */
   private String getJDBCCombo(String selected, WIMap context)
   {
      if (selected == null) selected = "";
      StringBuffer missing = new StringBuffer();
      StringBuffer ret     = new StringBuffer("<option value=''>["); 
      ret.append(i18n(context, "Selecione")).append("...]\r\n");  
      String[] dbs = listTypes(context);
      String sel;
      boolean found = false;
      for (int i = 0; i < dbs.length; i++)
      {
         StringA db = new StringA(dbs[i]);
         // Each entry is "text:status:name", e.g. "JDBC - MySQL (5.1):true:MYSQL" gives the text
         // "JDBC - MySQL (5.1)", the status "true" and the name "MYSQL".
         String text = db.piece(":", 1);
         String status = db.piece(":", 2);
         String name = db.piece(":", 3);
         sel = "";
         if (selected.toUpperCase().equals(name)) {
            sel = " selected";
            found = true;
         }  
         if (status.equalsIgnoreCase("false")) {
             missing.append("<option").append(sel).append(" value='").append(name).append("'>*")
                    .append(text).append("*\r");
         } else {
             ret.append("<option").append(sel).append(" value='").append(name).append("'>")
                .append(text).append("\r");
         } 
      }
      if (!found && !selected.trim().equals("")) {
          missing.append("<option selected").append(" value='").append(selected.toUpperCase()).append("'>*[" + i18n(context, "Removido") + "] ")
                 .append(selected)
                 .append("*\r");
      }

      return ret.append(missing).toString();
   }
   
   /**
    * Returns the connection types as "text:status:name" strings, status "true" or "false". Five
    * fixed entries come first: datasource, Caché Factory, MJava, BRSearch and ODBC. One entry per
    * JDBC alias follows. When the driver configuration asks for found drivers only, aliases
    * without a version are left out.
    */
   public String[] listTypes(WIMap context)
   {
	   boolean onlyfound = DriversDef.getJDBCShowOnlyFounds();
       List jdbcs = new ArrayList();
       try {
    	   jdbcs = DriversDef.getJDBCAliases().get();
       } catch (IOException e) {
    	   DevelFunction.getErrorLog().write("ProjComp", "Reading drivers", e);
       }
       
       String name, type, version;
       JdbcAlias alias;
       List aux = new ArrayList();  
       for (int i = 0; i < jdbcs.size(); i++) {
    	   alias = (JdbcAlias)jdbcs.get(i);
           boolean ok = false;
           name    = alias.getDescription().trim();
           // Colons are removed from the description and the id because ":" separates the three
           // fields of each entry.
           name = StringA.changeChars(name, ":", "");
           type    = alias.getID().trim().toUpperCase(); 
           type = StringA.changeChars(type, ":", "");
           version = alias.getVersion();
           // A known driver version marks the alias as available and is appended to its label,
           // e.g. "MySQL (5.1)".
           if (!version.equals("")) {
               name += " (" + version + ")";
               ok = true;
           }
           if (!onlyfound || !version.equals("")) {  
               aux.add("JDBC - " + name + ":" + ok + ":" +  type);
           }
       }
       // The first five slots are filled by hand; the aliases start at index 5.
       int extra = 5; 
       String[] resp = new String[aux.size() + extra];
       resp[0] = "Datasource - Java Container:true:DATASOURCE";
       String cachefactory = i18n(context, "Nativa - Caché Factory") + ":";
       // When the native Caché Factory is installed, its version is read by loading the class by
       // name. Any failure is printed and the label is kept without a version.
       boolean inst = DatabaseManager.isNativeInstalled("CACHEFACTORY");
       if (inst) {
    	  try {
    		  Class cl = Class.forName("br.com.prisara.database.ConnectionCacheFactory");
    		  version = ((CacheFactoryInterface)cl.newInstance()).getVersion();
    		  cachefactory = i18n(context, "Nativa - Caché Factory") + " (" + version + "):";
    	  } catch (Throwable t){
    		  t.printStackTrace(System.out);
    	  }
       }
       resp[1] = cachefactory + inst + ":CACHEFACTORY"; 
       resp[2] = i18n(context, "Nativa - MJava")   +  ":true:MJAVA";
       resp[3] = i18n(context, "Nativa - BRSearch") + ":" + DatabaseManager.isNativeInstalled("BRS") + ":BRS";
       resp[4] = i18n(context, "ODBC - Genérico (não recomendado)") + ":true:ODBC";
       for (int i = 0; i < aux.size(); i++) {
           resp[extra + i] = (String)aux.get(i);
       } 
       return resp;
   }
   
   /**
    * Host definitions for the session's WAR profile. "save" creates or updates a host, "remove"
    * deletes it, and both write the project, regenerate JSPs and show the form. "show" fills the
    * form from the host or from an empty one.
    */
   private void hostDef(
                        WIMap           context,
                        PrintWriter     out
                       )
   {
      String fileName = "prjdef03.html";
      String action = context.get("action");
      WISession session = (WISession)context.getObj("bld-session");
      String profile = (String)session.getAttribute("bld-warprofile");
      if (profile == null) profile = "";
      
      ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
      context.put("protocols", BldFunction.getHostProtCombo("", context));
      context.put("isPassw", "password");
      String id = context.get("id");
      
      if (action.equals("save"))
      {
         Host host = prj.getHosts().getHost(id);
         if (host == null) {
            host = new Host(id);
            prj.getHosts().addHost(host);
         }
         
         host.setDescription(context.get("descri"));
         String usr = context.get("hostuser");
         String pas = context.get("hostpass");
         // As for databases, credentials change only when the user differs or a new password was
         // typed.
         if (!host.getUser(profile).equals(usr) || 
              !pas.equals("")) 
             host.setUser(usr, pas, profile);
         
         // Only a password enclosed in "|" characters is echoed back, in a plain text field.
         if (host.getPass().startsWith("|") && host.getPass().endsWith("|"))   
         { 
             DevelFunction.putHTML(context,"hostPass", host.getPass());
             DevelFunction.putHTML(context, "isPassw", "text");
         }
         else
             context.put("hostPass", "");
         
         // The protocol is set before the port, and the host's own protocol is read back for the
         // check. For FTP and POP3 the port is blanked before it is stored.
         String proto = context.get("protocol");
         host.setProtocol(proto);
         
         host.setAddress(context.get("address"), profile);
         
         proto = host.getProtocol();
         if (proto.equals("FTP") || proto.equals("POP3")) context.put("port", "");
         host.setPort(context.get("port"), profile);
         
         context.put("protocols", BldFunction.getHostProtCombo(host.getProtocol(), context));
         prj.write();
         JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
         jspGen.makeProject();
         action = "show";
      }
      
      if (action.equals("remove"))
      {
         prj.getHosts().removeHost(id);
         context.remove("id");
         prj.write();
         JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
         jspGen.makeProject();
         action = "show";
      }
       
      if (action.equals("show"))
      {
         Host host = prj.getHosts().getHost(id);
         if (host == null) {
            host = new Host();
         }
         String pass = host.getPass(profile);
         if (pass.startsWith("|") && pass.endsWith("|"))   
         {
            DevelFunction.putHTML(context,"hostPass", pass);
            DevelFunction.putHTML(context, "isPassw", "text");
         } 
         else
             context.put("hostPass", "");
         
         DevelFunction.putHTML(context, "descri",  host.getDescription());
         DevelFunction.putHTML(context, "hostUser", host.getUser(profile));
         DevelFunction.putHTML(context, "address", host.getAddress(profile));
         DevelFunction.putHTML(context, "port",    host.getPort(profile));
         context.put("protocols", BldFunction.getHostProtCombo(host.getProtocol(), context));
      }
      
      DevelFunction.makeHTML(context, out, fileName);
      
   }

   /**
    * Download definitions of three kinds, chosen by "dowtype": "LOCALS" (directory and file),
    * "FTPS" (adds a host) and "DBS" (database field read by SQL). Each kind has its own template:
    * prjdow01, 02 and 03. Save and select follow the combo editor: rename collisions are refused,
    * and missing elements are created before their fields are set.
    */
   private void downDef(
                                  WIMap           context,
                                  PrintWriter     out
                                 )

   {
      String fileName = "";
      String action = context.get("action");
      StringBuffer mnu = new StringBuffer();
      ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
      
      context.put("databases", BldFunction.getDatabasesCombo(prj, "", context));
      
      String type = context.get("dowtype");
      String id = context.get("id");
      
      if (action.equals("menu"))
      {
         // The side menu has one sorted group per kind; each header link opens a new download of
         // that kind.
         List list = prj.getDownloads("LOCAL");
         StringComparator sc = new StringComparator();
         sc.setIgnoreCase(true);
         Collections.sort(list,sc);
         mnu.append("<table border=0 cellspacing=0>");
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','down','&dowtype=LOCALS')\">");
         mnu.append("<b>Local</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "down", "downType=LOCALS");
         
         list = prj.getDownloads("FTP");
         Collections.sort(list,sc);
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','down','&dowtype=FTPS')\">");
         mnu.append("<b>FTP</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "down", "downType=FTPS");
         
         list = prj.getDownloads("DATABASE");
         Collections.sort(list,sc);
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','down','&dowtype=DBS')\">");
         mnu.append("<b>Banco de dados</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "down", "downType=DBS");
         mnu.append("</table>");
         context.put("projDefMenu", mnu.toString());
         
         context.put("action", "select");
         fileName   = "prjfra03.html";
      }
      
      if (action.equals("save"))
      {
         /**
          * Grava definição do download
          */
         fileName = "prjdow01.html";
         if (type.equals("FTPS")) fileName = "prjdow02.html";
         if (type.equals("DBS")) fileName = "prjdow03.html";
         Object element = (AbstractDownload)prj.getDownloads().getElement(id);
         String oldID = context.get("oldID");
         
         boolean canAdd = true;
         // A rename onto an id held by another download is refused and the old id is restored.
         if (element != null && !((AbstractDownload)element).getId().equals(oldID)) {
             DevelFunction.alert(out, i18n(context, "Já existe um download com esse identificador."));
             canAdd = false;
             id = oldID;
             context.put("id", oldID);
         } 
         
         // The kind comes from the request, so a stored download is updated through the branch
         // matching "dowtype". Each branch creates the element only when none exists.
         if (canAdd && type.equals("LOCALS"))
         {
            if (element == null) {
               prj.getDownloads().putElement(new DownloadLocal(id));
            }
            DownloadLocal downLoc = (DownloadLocal)prj.getDownloads().getElement(id);
            
            downLoc.setDirectory(context.get("dir"));
            downLoc.setFile(context.get("file"));
            
            element = downLoc;
         }
         
         if (canAdd && type.equals("FTPS"))
         {
            if (element == null) {
               prj.getDownloads().putElement(new DownloadFtp(id));
            }
            DownloadFtp downFTP = (DownloadFtp)prj.getDownloads().getElement(id);
            downFTP.setDirectory(context.get("dir"));
            downFTP.setFile(context.get("file"));
            downFTP.setHostId(context.get("hostID"));
            element = downFTP;
         }
         
         if (canAdd && type.equals("DBS"))
         {
            if (element == null) {
               prj.getDownloads().putElement(new DownloadDatabase(id));
            }
            DownloadDatabase downDB = (DownloadDatabase)prj.getDownloads().getElement(id);
            downDB.setDatabase(context.get("database"));
            downDB.setField(context.get("field"));
            downDB.setSql(context.get("sql"));
            downDB.setSqlFilter(context.get("filter"));
            downDB.setZip(context.get("zip").equalsIgnoreCase("ON"));
            downDB.setBase64(context.get("base64").equalsIgnoreCase("ON"));              
            element = downDB;
         }
         
         // Fields shared by all kinds are set after the kind-specific ones. "activePage" becomes
         // "ON" when checked and empty otherwise.
         if (canAdd && element != null) {
             ((AbstractDownload)element).setDescription(context.get("descri"));
             ((AbstractDownload)element).setActivePage(context.get("activePage").toUpperCase().equals("ON")  ? "ON" : "");
             ((AbstractDownload)element).setMime(context.get("mime"));
             ((AbstractDownload)element).setNoFile(context.get("noFile"));
         }
         
         // The download's JSP is generated before its definition is written to disk.
         if (canAdd && element != null) {   
            JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser")); 
            jspGen.makeDownload(((AbstractDownload)element).getId());
           
            ((ProjectElementsBuilder)prj.getDownloads()).write((ProjectElement)element);      
         }
         action = "select";
      }

      if (action.equals("select"))
      {
         Object element = (AbstractDownload)prj.getDownloads().getElement(id);
         if (element != null) {
            // A stored download decides the template: its type plus "S", with "DATABASES"
            // shortened to "DBS", e.g. "FTP" gives "FTPS". An unknown id keeps the requested kind
            // and drops the id.
            type = ((AbstractDownload)element).getType() + "S";
            if (type.equals("DATABASES")) type = "DBS";
         } else {
            context.remove("id");
         }
         
         fileName = "prjdow01.html";
         if (type.equals("FTPS")) fileName = "prjdow02.html";
         if (type.equals("DBS"))  fileName = "prjdow03.html";
         
         // The host list starts with no selection; an FTP download replaces it with one marked for
         // its own host.
         context.put("hosts", BldFunction.getHostsCombo(prj, "FTP", "", context));
         context.put("oldID", id);
         if (element instanceof DownloadLocal)
         {
            DownloadLocal downLoc = (DownloadLocal)prj.getDownloads().getElement(id);
            DevelFunction.putHTML(context, "dir",  downLoc.getDirectory());
            DevelFunction.putHTML(context, "file", downLoc.getFile());
            element = downLoc;
         }
         if (element instanceof DownloadFtp)
         {
            DownloadFtp downFTP = (DownloadFtp)prj.getDownloads().getElement(id);
            DevelFunction.putHTML(context, "dir",  downFTP.getDirectory());
            DevelFunction.putHTML(context, "file", downFTP.getFile());
            context.put("hosts", BldFunction.getHostsCombo(prj, "FTP", downFTP.getHostId(), context));
            element = downFTP;
         }
         
         // New forms start with this default filter character set; a database download overwrites
         // it with its own filter.
         DevelFunction.putHTML(context, "filter", "%*?\'\"");
         if (prj.getDownloads().getElement(id) instanceof DownloadDatabase)
         {
            DownloadDatabase downDB = (DownloadDatabase)prj.getDownloads().getElement(id);
            context.put("databases", BldFunction.getDatabasesCombo(prj, downDB.getDatabase(), context));
            DevelFunction.putHTML(context, "field", downDB.getField());
            DevelFunction.putHTML(context, "sql", downDB.getSql());
            DevelFunction.putHTML(context, "filter", downDB.getSqlFilter());
            
            String zip = downDB.isZip() ? "checked" : "";
            DevelFunction.putHTML(context, "zip", zip);
            
            String base64 = downDB.isBase64() ? "checked" : "";
            DevelFunction.putHTML(context, "base64", base64);
            
            element = downDB;
         }
         
         if (element != null) {
             DevelFunction.putHTML(context, "ident",   ((AbstractDownload)element).getId());
             DevelFunction.putHTML(context, "descri", ((AbstractDownload)element).getDescription());
             context.put("activePage",  ((AbstractDownload)element).getActivePage().equals("ON") ? "checked" : "");
             DevelFunction.putHTML(context, "mime", ((AbstractDownload)element).getMime());
             DevelFunction.putHTML(context, "noFile", ((AbstractDownload)element).getNoFile());
         }
      }
      
      if (action.equals("remove"))
      {
         fileName = "prjdow01.html";
         if (type.equals("FTPS")) fileName = "prjdow02.html";
         if (type.equals("DBS")) fileName = "prjdow03.html";
         ((ProjectElementsBuilder)prj.getDownloads()).removeElement(id);
         // "reload" tells the template to refresh after the delete; no fields are filled.
         context.put("reload", "true");
      }
      DevelFunction.makeHTML(context, out, fileName);
      
   }   

   
   /**
    * Upload definitions, with the same structure as downDef: kinds "LOCALS", "FTPS" and "DBS"
    * chosen by "uptype", templates prjupl01, 02 and 03, rename collisions refused, and missing
    * elements created before their fields are set.
    */
   private void uploadDef(
                                  WIMap           context,
                                  PrintWriter     out
                                 )
   {
      String fileName = "";
      String action = context.get("action");
      StringBuffer mnu = new StringBuffer();
      ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
      
      context.put("databases", BldFunction.getDatabasesCombo(prj, "", context));
      
      String type = context.get("uptype");
      String id = context.get("id");
      
      if (action.equals("menu"))
      {
         List list = prj.getUploads("LOCAL");
         StringComparator sc = new StringComparator();
         sc.setIgnoreCase(true);
         Collections.sort(list,sc);
         mnu.append("<table border=0 cellspacing=0>");
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','upload','&uptype=LOCALS')\">");
         mnu.append("<b>Local</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "upload", "upType=LOCALS");
         
         list = prj.getUploads("FTP");
         Collections.sort(list,sc);
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','upload','&uptype=FTPS')\">");
         mnu.append("<b>FTP</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "upload", "upType=FTPS");
         
         list = prj.getUploads("DATABASE");
         Collections.sort(list,sc);
         mnu.append("<tr><td nowrap><a class='Type' href='#' onclick=\"select('*novo*','upload','&uptype=DBS')\">");
         mnu.append("<b>").append(i18n(context, "Banco de dados")).append("</b></a></td></tr>\r");
         Menu.makeMenuList(mnu, list, id, "upload", "upType=DBS");
         mnu.append("</table>");
         context.put("projDefMenu", mnu.toString());
         
         context.put("action", "select");
         fileName   = "prjfra03.html";
      }
      
      if (action.equals("save"))
      {
         /**
          * Grava definição do upload
          */
         fileName = "prjupl01.html";
         if (type.equals("FTPS")) fileName = "prjupl02.html";
         if (type.equals("DBS")) fileName = "prjupl03.html";
         Object element = (AbstractUpload)prj.getUploads().getElement(id);
         String oldID = context.get("oldID");
         
         boolean canAdd = true;
         if (element != null && !((AbstractUpload)element).getId().equals(oldID)) {
             DevelFunction.alert(out, i18n(context, "Já existe um upload com esse identificador."));
             canAdd = false;
             id = oldID;
             context.put("id", oldID);
         } 
         
         if (canAdd && type.equals("LOCALS"))
         {
            if (element == null) {
               prj.getUploads().putElement(new UploadLocal(id));
            }
            UploadLocal uplLoc = (UploadLocal)prj.getUploads().getElement(id);
            
            uplLoc.setDirectory(context.get("dir"));
            uplLoc.setFile(context.get("file"));
            // The create-directory flag is stored as "ON" or "OFF", unlike the download flags,
            // which use "ON" or an empty value.
            uplLoc.setCreateDir(context.get("createDir").toUpperCase().equals("ON")  ? "ON" : "OFF");
            
            element = uplLoc;
         }
         
         if (canAdd && type.equals("FTPS"))
         {
            if (element == null) {
               prj.getUploads().putElement(new UploadFtp(id));
            }
            UploadFtp uplFTP = (UploadFtp)prj.getUploads().getElement(id);
            uplFTP.setDirectory(context.get("dir"));
            uplFTP.setFile(context.get("file"));
            uplFTP.setHostId(context.get("hostID"));
            uplFTP.setCreateDir(context.get("createDir").toUpperCase().equals("ON")  ? "ON" : "OFF");
            element = uplFTP;
         }
         
         if (canAdd && type.equals("DBS"))
         {
            if (element == null) {
               prj.getUploads().putElement(new UploadDatabase(id));
            }
            UploadDatabase uplDB = (UploadDatabase)prj.getUploads().getElement(id);
            uplDB.setDatabase(context.get("database"));
            uplDB.setSql(context.get("sql"));
            uplDB.setSqlFilter(context.get("filter"));
            uplDB.setZip(context.get("zip").equalsIgnoreCase("ON"));
            uplDB.setBase64(context.get("base64").equalsIgnoreCase("ON"));            
            element = uplDB;
         }
         
         // Description and form field are shared by all kinds; JSP generation then precedes the
         // write, as for downloads.
         if (canAdd && element != null) {   
             ((AbstractUpload)element).setDescription(context.get("descri"));
             ((AbstractUpload)element).setFormField(context.get("formField"));
         }
         
         if (canAdd && element != null) {   
            JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser")); 
            jspGen.makeUpload(((AbstractUpload)element).getId());
            ((ProjectElementsBuilder)prj.getUploads()).write((ProjectElement)element);      
         }
         action = "select";
      }
      
      if (action.equals("select")) {
         Object element = (AbstractUpload)prj.getUploads().getElement(id);
         if (element != null) {
            // The stored upload's type plus "S" picks the template, with "DATABASES" mapped to
            // "DBS". Unlike downloads, an unknown id is kept in the context.
            type = ((AbstractUpload)element).getType() + "S";
            if (type.equals("DATABASES")) type = "DBS";
         }
         
         fileName = "prjupl01.html";
         if (type.equals("FTPS")) fileName = "prjupl02.html";
         if (type.equals("DBS"))  fileName = "prjupl03.html";
         context.put("oldID", id);
         
         context.put("hosts", BldFunction.getHostsCombo(prj, "FTP", "", context));
         if (element instanceof UploadLocal) {
            UploadLocal uplLoc = (UploadLocal)prj.getUploads().getElement(id);
            DevelFunction.putHTML(context, "dir",   uplLoc.getDirectory());
            DevelFunction.putHTML(context, "file",  uplLoc.getFile());
            context.put("createDir", uplLoc.getCreateDir().equals("ON") ? "checked" : "");
            element = uplLoc;
         }
         if (element instanceof UploadFtp) {
            UploadFtp uplFTP = (UploadFtp)prj.getUploads().getElement(id);
            DevelFunction.putHTML(context, "dir",     uplFTP.getDirectory());
            DevelFunction.putHTML(context, "file",    uplFTP.getFile());
            context.put("hosts", BldFunction.getHostsCombo(prj, "FTP", uplFTP.getHostId(), context));
            context.put("createDir", uplFTP.getCreateDir().equals("ON") ? "checked" : "");
            element = uplFTP;
         }
         
         // New forms start with this default filter character set; a database upload overwrites
         // it.
         DevelFunction.putHTML(context, "filter", "'\"");
         if (element instanceof UploadDatabase)
         {
            UploadDatabase uplDB = (UploadDatabase)prj.getUploads().getElement(id);
            context.put("databases", BldFunction.getDatabasesCombo(prj, uplDB.getDatabase(), context));
            DevelFunction.putHTML(context, "sql", uplDB.getSql());
            DevelFunction.putHTML(context, "filter", uplDB.getSqlFilter());
            
            String zip = uplDB.isZip() ? "checked" : "";
            DevelFunction.putHTML(context, "zip", zip);
            
            String base64 = uplDB.isBase64() ? "checked" : "";
            DevelFunction.putHTML(context, "base64", base64);
            
            element = uplDB;
         }
         
         if (element != null) {
             DevelFunction.putHTML(context, "ident",   ((AbstractUpload)element).getId());
             DevelFunction.putHTML(context, "descri", ((AbstractUpload)element).getDescription());
             DevelFunction.putHTML(context, "formField", ((AbstractUpload)element).getFormField());
         }
      }
      
      if (action.equals("remove")) {
         fileName = "prjupl01.html";
         if (type.equals("FTPS")) fileName = "prjupl02.html";
         if (type.equals("DBS")) fileName = "prjupl03.html";
         ((ProjectElementsBuilder)prj.getUploads()).removeElement(id);
         context.put("reload", "true");
      }
      DevelFunction.makeHTML(context, out, fileName);
      
   }
   
    /**
     * Project init parameters for the session's WAR profile. Save and remove write the project and
     * regenerate JSPs. When the default profile (empty) is being edited, builder properties are
     * rebuilt and the change is spread to every other profile. Select lists the parameters sorted
     * by name.
     */
    private void projectIni(
                                WIMap                         context,
                                PrintWriter                   out
                               )

    {
        String fileName  = "prjini01.html";
        String action    = context.get("action");
        WISession session = (WISession)context.getObj("bld-session");
        String profile = (String)session.getAttribute("bld-warprofile");
        if (profile == null) profile = "";
      
        ProjectBuilder  prj = (ProjectBuilder)DevelParams.getProject();
        if (prj == null) return;
        
        // The session copy of the builder properties is replaced after a change to the default
        // profile, so later pages see the new values.
        WIMap prop = (WIMap)session.getAttribute("bld-properties");
        String checkProfiles = "";

        if (action.equals("save")) {
            String key = context.get("varName");
            // Names starting with "wi.", in any case, are reserved and silently not saved; no
            // profiles are updated for them either.
            if (!key.toLowerCase().startsWith("wi.")) { 
                prj.addInitParam(key, context.get("varValue"), profile);
                prj.write();
                JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
                jspGen.makeProject();
                // Remembers which change ran so the profile pass below knows whether to add or
                // remove.
                checkProfiles = action;
            }
            if (profile.equals("")) {
                prop = new WIMap();
                BldFunction.bldProperties(prj, prop);
                session.setAttribute("bld-properties", prop);
            }
            action        = "select";
        }        
        
        if (action.equals("remove")) {
            prj.removeInitParam(context.get("varName"), profile);
            prj.write();
            JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
            jspGen.makeProject();
            
            if (profile.equals("")) {
                prop = new WIMap();
                BldFunction.bldProperties(prj, prop);
                session.setAttribute("bld-properties", prop);
            }
            checkProfiles = action;
            action        = "select";
        }
        
        // Runs only when the default profile was edited. On save each profile that has no value
        // for the key receives the default's value, and profiles with their own value keep it. On
        // remove the key is removed from every profile. Example: with profiles "test" (empty) and
        // "prod" ("x"), saving "y" sets "test" to "y" and leaves "prod" at "x".
        if (profile.equals("") && !checkProfiles.equals("")) {
            boolean write = false;
            String key = context.get("varName");
            Iterator profiles = prj.getProfiles().iterator();
            while (profiles.hasNext()) {
                ProjectProfile prof = (ProjectProfile)profiles.next();
                if (checkProfiles.equals("save")) {
                    if (prj.getInitParam(key, prof.getId()).equals("")) {
                        prj.addInitParam(key, context.get("varValue"), prof.getId());
                        write = true;
                    }
                } else {
                    write = true;
                    prj.removeInitParam(key, prof.getId());
                }
            }
            if (write) {
                prj.write();
                JspGenerator jspGen = new JspGenerator(prj.getId(), context.get("cvsUser"));
                jspGen.makeProject();
            }
        } 
        
        if (action.equals("select") && prj != null) {
           WIMap initParams = new WIMap();
           IntFunction.loadInitParams(initParams, prj, profile);
           // A TreeSet orders the names alphabetically. Names starting with "wi." are hidden, and
           // values are converted to HTML before being placed in the option text.
           Iterator it = new TreeSet(initParams.keySet()).iterator();
           String vars = "";
           while (it.hasNext()) {
               String key = (String)it.next();
               if (key.startsWith("wi.")) continue;
               String value = initParams.get(key);
               value = StringAHtml.textToHtml(value,true,true);
               vars += "<option value=\"" + key + " = " + value + "\">";
               vars += key + " = " + value + "\r\n";
           }
           context.put("vars", vars);
        }
        
        DevelFunction.makeHTML(context, out, fileName);
    }

    /**
     * Text-file editor rooted at the project directory. "save" writes a file, "remove" deletes one
     * and any parent folders it leaves empty, and "select" loads a file and lists all editable
     * files. Every path is checked with isInside against the project directory.
     */
    private void editTxt(
                            WIMap                         context,
                            PrintWriter                   out
                           )

    {
        String fileName = "prjtxt01.html";
        String action   = context.get("action");

        ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
        if (prj == null) return;
        File dir  = new File(Directory.prjPath(prj, ""));
        // Backslashes are turned into slashes so Windows-style names resolve the same way.
        String file = context.get("file").replace("\\", "/");
        String content = context.get("content");
        if (action.equals("save")) {
            if (!file.trim().equals("")) {
                File aux = new File(dir, file);
                String name = aux.getName();
                // Only names whose last part contains a dot are saved, and missing folders are
                // created. Example: "css/site.css" is written, while "css/site" or a path outside
                // the project only clears the content.
                if (name.indexOf(".") > -1 && isInside(dir, aux)) {
                    aux.getParentFile().mkdirs();
                    (new FileIO(aux.getAbsolutePath(), 'W')).writeText(content);
                } else {
                    content = "";
                } 
            }
            action = "select";
        } 
        
        if (action.equals("remove")) {
            if (!file.trim().equals("")) {
                File aux = new File(dir, file);
                // Deletes the file, then walks upward deleting each folder while it stays inside
                // the project and the delete succeeds. File.delete fails on a non-empty folder,
                // which stops the walk. isInside is false for the project directory itself, so the
                // root is never deleted. Example: removing "a/b/x.txt" also deletes "b" and "a"
                // when they become empty.
                while (isInside(dir, aux) && aux.delete()) {
                    // A pause of half a second separates deleting one entry and trying its parent
                    // folder.
                    try { Thread.sleep(500); } catch (InterruptedException e) {}
                    aux = aux.getParentFile();
                }
            }
            file = "";
            action = "select";
        }        
        
        if (action.equals("select") && prj != null) {
           content = "";
           if (!file.trim().equals("")) {
               File aux = new File(dir, file);
               if (aux.isFile() && isInside(dir, aux)) {
                   content = (new FileIO(aux.getAbsolutePath(), 'R')).readText();
                   // "&" is escaped first so the "&lt;" and "&gt;" produced next are not escaped a
                   // second time.
                   content = content.replace("&", "&amp;");
                   content = content.replace("<", "&lt;");
                   content = content.replace(">", "&gt;");
               }
           }
           context.put("file", file);
           context.put("content", content);
           List fileList = new ArrayList();
           // Collects relative paths of all editable files, starting from the project directory.
           listDir(fileList, dir, dir);
           StringBuffer resp = new StringBuffer();
           String fileItem;
           for (Iterator it = fileList.iterator(); it.hasNext();) {
               fileItem = (String)it.next();
               resp.append("<option>" + fileItem + "</option>\r\n");
           } 
           context.put("fileList", resp.toString());
        } 
        DevelFunction.makeHTML(context, out, fileName);
    }    

    /**
     * Answers whether file lies strictly below base, using canonical paths so ".." and symbolic
     * links are resolved first. A separator is appended to the base, so "/prj/app" does not match
     * "/prj/app2/x", and base itself gives false. If either path cannot be resolved, the answer is
     * false.
     */
    private boolean isInside(File base, File file) {
        try {
            String b = base.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively adds paths relative to root, with forward slashes, for files ending in js, css,
     * xml, txt, htm or html. Each folder's files come before its subfolders, and both are sorted
     * case-insensitively. Folders whose relative path starts with "WEB-INF/definitions" or "docs"
     * are skipped. A prefix match also skips e.g. "docs2".
     */
    private void listDir(List fileList, File dir, File root) {
        File[] list = dir.listFiles();
        // listFiles gives null for a non-folder or a read error; that is treated as an empty
        // folder.
        if (list == null) list = new File[0]; 
        List dirList = new ArrayList();
        List validList = new ArrayList();
        
        for (int i = 0; i < list.length; i++) {
            String full = list[i].getAbsolutePath().replace("\\", "/");
            String begin = root.getAbsolutePath().replace("\\","/") + "/";
            // The root path plus "/" is removed from the full path, e.g. "/srv/app/js/a.js"
            // becomes "js/a.js".
            String relName = full.replace(begin, "");
            if (list[i].isDirectory()) {
                if (!relName.startsWith("WEB-INF/definitions") && 
                    !relName.startsWith("docs")) {
                    dirList.add(list[i]);
                }    
            } else {
                String name = list[i].getName();
                String ext = "js,css,xml,txt,htm,html";
                boolean ok = false;
                // The dot is part of the match, so "page.html" passes through "html" and
                // "page.htm" through "htm", while "xhtml" files do not.
                for (int z = 0; z < ext.split(",").length; z++) {
                    if (name.endsWith("." + ext.split(",")[z])) {
                        ok = true;
                    } 
                }
                if (ok) validList.add(relName);
            }
        }
     
        Collections.sort(validList, lowercaseComparator());
        Collections.sort(dirList, lowercaseComparator());
        fileList.addAll(validList);
        
        for (Iterator it = dirList.iterator(); it.hasNext();) {
            listDir(fileList, (File)it.next(), root);
        }
    }
    
    
    /**
     * Compares any two objects by their lower-cased toString, which for File objects is their
     * path.
     */
    private Comparator lowercaseComparator() {
        return new Comparator() {
            public int compare(Object s1, Object s2) {
                String l1 = s1.toString().toLowerCase();
                String l2 = s2.toString().toLowerCase();
                return l1.compareTo(l2);
            }
        };
    }
    
    /**
     * Settings of the database change log. Save stores the database and table, reads the table's
     * columns and makes the project's log columns match them. Columns the table lacks are dropped,
     * and new ones are added with default values for known names. An optional value for one column
     * is applied last. Select lists the columns for the form.
     */
    private void projectDBLog(
                                WIMap       wiMap,
                                PrintWriter out
                             ) 
   {
	    String fileName  = "prjdbl01.html";
        String action    = wiMap.get("action");
      
        ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
        if (prj == null) return;

        if (action.equals("save")) {
            String database = wiMap.get("database");
            prj.setDBLogDatabase(database);
            String table = wiMap.get("table");
            // Without a database the table is cleared too, so getDBLogTableColumns sees no log
            // configured and returns an empty list.
            if (database.equals("")) table = "";
            prj.setDBLogTable(table);
            
            List dbcols   = getDBLogTableColumns(prj, wiMap, out);
            List prjcols  = new ArrayList(prj.getDBLogColumnsId());
            // Two set differences keep the project in step with the table. Example: project
            // columns {id, x} and table columns {id, y} remove x and add y, and id is left
            // untouched.
            List remove   = new ArrayList(prjcols);
            remove.removeAll(dbcols);
            for (Iterator it = remove.iterator(); it.hasNext();) {
                prj.removeDBLogColumn((String)it.next());
            }
            List add = new ArrayList(dbcols);
            add.removeAll(prjcols);
            for (Iterator it = add.iterator(); it.hasNext();) {
                String key   = (String)it.next();
                String value = "";
                // Known column names, compared case-insensitively, get default value expressions;
                // any other new column starts empty.
                if (key.equalsIgnoreCase("id"))            value = "Register ID (autoincrement)";
                if (key.equalsIgnoreCase("logdate"))       value = "|wi.date.ansi| |wi.date.hms|";  
                if (key.equalsIgnoreCase("databaseid"))    value = "|wi.db.id|";   
                if (key.equalsIgnoreCase("transactionid")) value = "|wi.transaction.id|";   
                if (key.equalsIgnoreCase("sqlstatus"))     value = "|wi.sql.status|";   
                if (key.equalsIgnoreCase("sqlcommand"))    value = "|wi.sql.query|";   
                if (key.equalsIgnoreCase("sqlerror"))      value = "|wi.sql.error|";
                if (key.equalsIgnoreCase("sqlerrormsg"))   value = "|wi.sql.error|";
                if (key.equalsIgnoreCase("sqlparams"))     value = "|wi.sql.params|";   
                prj.addDBLogColumn(key, value);
            }
            
            String col   = wiMap.get("col");
            String valor = wiMap.get("valor");

            // A custom value is accepted only for a column that exists in the table, and it
            // overwrites any default set above.
            if (!col.equals("") && dbcols.contains(col)) {
                prj.addDBLogColumn(col, valor);
            }
            
            prj.write();
            new JspGenerator(prj.getId(), wiMap.get("cvsUser")).makeProject();
            action = "select";
        }        


        if (action.equals("select") && prj != null) { 
            String db = prj.getDBLogDatabase();         
            wiMap.put("databases", BldFunction.getDatabasesCombo(prj, db, wiMap, false, false));
            wiMap.put("table", prj.getDBLogTable());
            wiMap.put("valor", "");
            
            String cols = "";
            int    count = 0;
            for (Iterator it = prj.getDBLogColumnsMap().entrySet().iterator(); it.hasNext();) {
                count++;
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                String key   = (String)entry.getKey();
                String value = (String)entry.getValue();
                // The first eight columns in the map's order are treated as the standard ones.
                // They get a "*" mark and an empty option value, so the form cannot pick them for
                // editing.
                if (count <= 8) key += "*";
                String label = key + " => " + value;
                if (count <= 8) key = "";  //não permite editar as padrões
                cols += "<option value=\"" + key.trim() + "\">";
                cols += label + "\r\n"; 
            }
            wiMap.put("cols", cols);
        }
        
        DevelFunction.makeHTML(wiMap, out, fileName);
   }
    
   /**
    * Returns the log table's column names in table order, or an empty list when no log is
    * configured or the table does not pass validation. A failed connection or an invalid structure
    * shows an alert and clears the project's log settings. The caller then removes every stored
    * log column.
    */
   private List getDBLogTableColumns(
		                                   ProjectBuilder prj,
		                                   WIMap          wiMap,
		                                   PrintWriter    out 
		                            )
   {
       List resp = new ArrayList();
       if (!prj.getDBLogDatabase().equals("") && !prj.getDBLogTable().equals("")) { 
            Database db = prj.getDatabases().getDatabase(prj.getDBLogDatabase());
            
            WISession session = (WISession)wiMap.getObj("bld-session");
            final DatabaseHandler dbio = DevelFunction.getDatabaseHandler(db, session);
            dbio.setErrorLog(DevelFunction.getErrorLog());
            dbio.connect();
            boolean ok = dbio.isConnected();
            if (!ok) {
                String msg = "Não foi possivel estabelecer a conexão com o banco de dados.";
       		    DevelFunction.alert(out, i18n(wiMap, msg));
	       	    prj.removeDBLog();
	       	    
            } else {
                String table = prj.getDBLogTable();
                ResultSet rs = null;
                boolean cok = true;
                try {
                    // The condition "1 = 2" matches no rows, so the query returns only the table's
                    // metadata.
                    String query = "select * from " + table + " where 1 = 2";
                    rs = dbio.execute(query, wiMap);
                    if (rs != null) {
                        ResultSetMetaData md = rs.getMetaData();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String col = md.getColumnName(i);
                            resp.add(col);
                       }
                    }
                    // valida a estrutura da tabela
                    // colunas obrigatórias
                    String names = "id, logdate, databaseid, transactionid, sqlstatus, sqlcommand, sqlerror, sqlparams";
                    // One more than the number of commas, so the eight names give 8.
                    int nsize = StringA.count(names,',') + 1;

                    // The table needs at least eight columns, and the first eight must match the
                    // required names in order, ignoring case. Extra columns after them are
                    // allowed. For a database of type CACHE the error column must be named
                    // "sqlerrormsg" instead of "sqlerror".
                    if (resp.size() < nsize) {
                        cok = false;
                    } else {
                        String name, col;
                        for (int i = 0; i < nsize; i++) {
                            name = StringA.piece(names,",", i + 1).trim();
                            if (db.getType().equals("CACHE") && name.equals("sqlerror")) name = "sqlerrormsg";
                            col  = (String)resp.get(i);
                            if (!col.equalsIgnoreCase(name)) cok = false;
                        }    
                    }
                } catch (Exception err) {
                    // Any error while reading or checking the columns counts as an invalid
                    // structure and is written to the error log.
                    cok = false;
                    DevelFunction.getErrorLog().write(getClass().getName(), dbio.getId(), err);
                } 
                if (!cok) {
                    String msg = "Estrutura da tabela de logs inválida. Consulte documentação."; 
                    DevelFunction.alert(out, i18n(wiMap, msg));
                    prj.removeDBLog();
                    resp = new ArrayList();
                }
             }
             // The connection is closed on both branches once it has been opened.
             dbio.close();
           return resp;
       }
       
       return resp;
   }

   /**
    * Translates a text through DevelFunction for the request's language settings.
    */
   private String i18n(WIMap context, String text) {
	   return DevelFunction.i18n(context, text);
   }
   
   /**
    * Builds the parent-project list: a "None" option first, then one option per other project
    * whose project.xml can be read, sorted by OptionComparator. The stored parent is marked
    * selected. If it is set but not among those options, a selected "not found" option is added so
    * the stored value survives a resubmit.
    */
   private String getParentCombo(
                           WIMap                         context,
                           ProjectBuilder                prj
                          )
   {
       boolean found = false;
       final List options = new ArrayList();
       final ProjectsBuilder    prjs  = new ProjectsBuilder();
       List projs = prjs.get();
       for (int i = 0; i < projs.size(); i++) {
           String name = (String)projs.get(i);
           // The current project is left out so it cannot be chosen as its own parent.
           if (name.equals(prj.getId())) continue; 
           ProjectBuilder docprj = null;
           String fl = Directory.prjPath(name, "WEB-INF/definitions/project.xml");
           Inputter xmlIn = new Inputter();
           Document  doc  = xmlIn.input(new File(fl));    
           if (doc != null) {
               docprj = new ProjectBuilder(name, doc.getRootElement());
           }
           // Projects whose definition file is missing or unreadable are skipped.
           if (docprj == null) continue;
           StringBuffer op = new StringBuffer();
           op.append("<option value='" + name + "'");
           if (prj.getParentId().equals(docprj.getId())) 
           { 
               found = true;
               op.append(" selected");
           }
           op.append(">" + docprj.getTitle() + " (" + name + ")");
           op.append("</option>");
           options.add(op.toString());
       }
       Collections.sort(options, new OptionComparator());
       StringBuffer response = new StringBuffer();
       response.append("<option value=''>&lt;" + i18n(context, "Nenhum") + "&gt;</option>\r\n");  
       for (Iterator iter = options.iterator(); iter.hasNext(); ) {
           String op = (String)iter.next();
           response.append(op + "\r\n");            
       }
       
       if (!found) {
           if (!prj.getParentId().equals("")) {
	           response.append("<option value='" + prj.getParentId() + "'");
	           response.append(" selected"); 
	           response.append(">**" + i18n(context, "Projeto não encontrado") + "** (" + prj.getParentId() + ")");
	           response.append("</option>\r\n");            
           }
       }
       
       return response.toString();
   }
   
   
   /**
    * Lists every time zone id known to Java, sorted alphabetically, after a "None" option. The
    * project's zone is marked selected, and each label reads "(id) display name".
    */
   private String getTimezoneCombo(
           WIMap                         context,
           ProjectBuilder                prj
          )
   {
       String[] ids = TimeZone.getAvailableIDs();
       Arrays.sort(ids);
       TimeZone zone;
       StringBuffer op;
       StringBuffer response = new StringBuffer();
       response.append("<option value=''>&lt;" + i18n(context, "Nenhum") + "&gt;</option>\r\n");  
       for (int i = 0; i < ids.length; i++) {
           zone = TimeZone.getTimeZone(ids[i]);
           op = new StringBuffer();
           op.append("<option value='" + zone.getID() + "'");
           if (prj.getTimezone().equals(zone.getID())) 
           { 
               op.append(" selected");
           }
           op.append(">(" + zone.getID() + ") " + zone.getDisplayName());
           op.append("</option>");
           response.append(op.toString());
       }
       return response.toString();
   }
   
}

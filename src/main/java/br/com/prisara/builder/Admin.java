/*
 * Servlet that lets only master users manage builder users, builder settings and
 * application-server settings. service calls Login.validate, which fills wiMap with the request
 * parameters and session keys, then reads AccessDef and dispatches on the type parameter. Each
 * handler follows the same pattern. When action=save, it copies form fields into BuilderDef or
 * AccessDef and writes the result. It then loads the stored values back into wiMap and renders one
 * template, so the page always shows what was persisted.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.util.Crypto;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Administração do builder, só para usuários master: usuários do builder
 * (type=users), configurações do builder (type=builder) e do servidor de
 * aplicação (type=webapp).
 */
public class Admin extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      DevelFunction.setHeaders(res);
      PrintWriter out = res.getWriter();
      WIMap wiMap = new WIMap();
      // validate returns false when the session has no builder user, after already writing a
      // redirect to Login into out, so nothing more may be written here.
      if (!Login.validate(wiMap, req, out, getServletContext()))
      {
         return;
      }
      AccessDef access = new AccessDef().read();
      // A null AccessDef is treated the same as a non-master user.
      if (access == null || !access.isMaster(wiMap.get("user")))
      {
         BldFunction.showMsg(i18n(wiMap, "Usuário sem permissão!"), out, wiMap);
         return;
      }
      String type = wiMap.get("type");
      // Any type other than webapp or builder, including an empty one, falls through to the users
      // screen.
      if (type.equals("webapp"))
      {
         webapp(wiMap, out);
      }
      else if (type.equals("builder"))
      {
         builder(wiMap, out);
      }
      else
      {
         users(wiMap, out, access);
      }
   }

   /**
    * Servidor de aplicação (show/save). Com <code>wiupdate=show</code> (vindo do
    * WIUpdate), depois de gravar oferece de novo a atualização do projeto.
    */
   private void webapp(WIMap wiMap, PrintWriter out)
   {
      BuilderDef bld = BuilderDef.read();
      // Saving happens before the values are rendered, so the form shows the stored result of this
      // same request.
      if (wiMap.get("action").equals("save"))
      {
         bld.setWebAppType(wiMap.get("webtype"));
         bld.setWebAppServer(wiMap.get("server"));
         bld.setWebAppPort(wiMap.get("port"));
         bld.setWebAppUser(wiMap.get("webuser"));
         bld.setWebAppPass(wiMap.get("webpass"));
         bld.write();
         // Only saves coming from WIUpdate (wiupdate=show) get the link back to the project update
         // screen.
         if (wiMap.get("wiupdate").equals("show"))
         {
            wiMap.put("update", "<a href='ProjComp?type=projdef&action=show'>"
                  + i18n(wiMap, "Atualizar o projeto") + "</a>");
         }
      }
      // wiupdate is echoed into the form so the flag survives the next submit.
      DevelFunction.putHTML(wiMap, "wiupdate", wiMap.get("wiupdate"));
      DevelFunction.putHTML(wiMap, "webtype", bld.getWebAppType());
      DevelFunction.putHTML(wiMap, "server", bld.getWebAppServer());
      DevelFunction.putHTML(wiMap, "port", bld.getWebAppPort());
      // The stored web password is never put back into the form; only webuser is shown.
      DevelFunction.putHTML(wiMap, "webuser", bld.getWebAppUser());
      DevelFunction.makeHTML(wiMap, out, "admweb01.html");
   }

   /**
    * Configurações do builder (show/save): idioma, pasta de logs, deploy,
    * comparação de JSPs, CVS e o modo de log de um projeto (modo vazio remove).
    */
   private void builder(WIMap wiMap, PrintWriter out)
   {
      BuilderDef bld = BuilderDef.read();
      if (wiMap.get("action").equals("save"))
      {
         bld.setLanguage(wiMap.get("language"));
         bld.setLogsdir(wiMap.get("logsdir"));
         bld.setDeploy(wiMap.get("deploy"));
         // An unchecked checkbox sends nothing, which gives OFF; any non-empty value gives ON.
         bld.setCompareJsp(wiMap.get("comparejsp").equals("") ? "OFF" : "ON");
         bld.setCvsServer(wiMap.get("cvsserver"));
         bld.setCvsRepository(wiMap.get("cvsrepository"));
         bld.setCvsUser(wiMap.get("cvslogin"));
         bld.setCvsPass(wiMap.get("cvspass"));
         String logPrj = wiMap.get("logprj");
         // Log settings change only when a project is chosen. For example, logtype=SQL, logprj=p1
         // and an empty logmode removes p1's SQL log entry, while logmode non-empty sets it
         // instead.
         if (!logPrj.equals(""))
         {
            if (wiMap.get("logmode").equals(""))
            {
               bld.removeLog(wiMap.get("logtype"), logPrj);
            }
            else
            {
               bld.setLog(wiMap.get("logtype"), logPrj, wiMap.get("logmode"));
            }
         }
         bld.write();
      }
      wiMap.put("languages", BldFunction.getLangsCombo(bld.getLanguage()));
      DevelFunction.putHTML(wiMap, "logsdir", bld.getLogsdir());
      DevelFunction.putHTML(wiMap, "deploy", bld.getDeploy());
      // This is the reverse of the save mapping: ON re-checks the box.
      wiMap.put("comparejsp", bld.getCompareJsp().equals("ON") ? "checked" : "");
      DevelFunction.putHTML(wiMap, "cvsserver", bld.getCvsServer());
      DevelFunction.putHTML(wiMap, "cvsrepository", bld.getCvsRepository());
      DevelFunction.putHTML(wiMap, "cvslogin", bld.getCvsUser());
      wiMap.put("logBuilder", BldFunction.getLogCombo("BUILDER", wiMap));
      wiMap.put("logEngine", BldFunction.getLogCombo("ENGINE", wiMap));
      wiMap.put("logSql", BldFunction.getLogCombo("SQL", wiMap));
      wiMap.put("projects", new ProjectsBuilder().getCombo(false, true));
      DevelFunction.makeHTML(wiMap, out, "admbld01.html");
   }

   /**
    * Usuários do builder (menu/select/save/remove): senha, descrição, master e o
    * grupo em cada projeto.
    */
   private void users(WIMap wiMap, PrintWriter out, AccessDef access)
   {
      String action = wiMap.get("action");
      // The id is trimmed so surrounding spaces never create a second user entry.
      String id = wiMap.get("id").trim();
      List prjs = new ProjectsBuilder().get();
      if (action.equals("save"))
      {
         // Existing users start with status 1 and go straight to the update; for a new user,
         // addUser's return becomes the status, and anything other than 1 is shown in the alert.
         int i = 1;
         if (!access.getUsers().contains(id))
         {
            i = access.addUser(id);
         }
         if (i == 1)
         {
            // An empty password keeps the stored hash. Otherwise the MD5 form is stored, which is
            // what Login compares against.
            if (!wiMap.get("pass").equals(""))
            {
               access.setPass(id, Crypto.encodeMD5(wiMap.get("pass")));
            }
            access.setUserDescription(id, wiMap.get("descri"));
            access.setMaster(id, !wiMap.get("master").equals(""));
            // For each project, the user is first removed and then re-added only when a group was
            // chosen, so an empty select drops the user from that project.
            for (Iterator it = prjs.iterator(); it.hasNext();)
            {
               String prj = (String) it.next();
               access.removeUserFromProject(id, prj);
               String group = wiMap.get("group." + prj);
               if (!group.equals(""))
               {
                  access.addUserToGroup(id, prj, group);
               }
            }
            access.write();
         }
         else
         {
            DevelFunction.alert(out, i18n(wiMap, "Erro ao gravar o usuário") + ": [" + i + "]");
            // Clearing id keeps the failed user from being preselected in the list below.
            id = "";
         }
      }
      if (action.equals("remove"))
      {
         int i = access.removeUser(id);
         if (i == 1)
         {
            access.write();
         }
         else
         {
            DevelFunction.alert(out, i18n(wiMap, "Erro ao remover o usuário") + ": [" + i + "]");
         }
         // After a remove, id is cleared whether it succeeded or not, so the form opens empty.
         id = "";
      }
      StringBuffer users = new StringBuffer();
      for (Iterator it = access.getUsers().iterator(); it.hasNext();)
      {
         String usr = (String) it.next();
         // The option equal to id is marked selected; the name is HTML-escaped both as value and
         // as label.
         users.append("<option").append(usr.equals(id) ? " selected" : "").append(" value='")
            .append(StringAHtml.textToHtml(usr, false, false)).append("'>")
            .append(StringAHtml.textToHtml(usr, false, false)).append("\r");
      }
      StringBuffer groups = new StringBuffer();
      for (Iterator it = prjs.iterator(); it.hasNext();)
      {
         String prj = (String) it.next();
         // The select name group.<project> is the key read back at save; the leading empty option
         // is what lets a group be cleared.
         groups.append("<tr><td>").append(prj).append("</td><td><select name='group.").append(prj)
            .append("'><option value=''>").append(BldFunction.getGroupsCombo(access.getUserGroup(id, prj)))
            .append("</select></td></tr>\r");
      }
      wiMap.put("users", users.toString());
      wiMap.put("groups", groups.toString());
      DevelFunction.putHTML(wiMap, "id", id);
      DevelFunction.putHTML(wiMap, "descri", access.getUserDescription(id));
      wiMap.put("master", access.isMaster(id) ? "checked" : "");
      // NPRJ is the current project placed in wiMap by Login.validate.
      wiMap.put("prjUsers", BldFunction.getUsersInProjectCombo(wiMap.get("NPRJ")));
      DevelFunction.makeHTML(wiMap, out, "admusr01.html");
   }

   private String i18n(WIMap wiMap, String text)
   {
      return DevelFunction.i18n(wiMap, text);
   }
}

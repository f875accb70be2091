/*
 * Dispatches layout-editing actions for builder pages to a CoreLayout created for each request,
 * chosen by the "action" value. Several actions end by rewriting action to "select" or "", so the
 * chain of ifs runs a second step in the same request: selecting an element or drawing the
 * property page. Guests reach the same steps, but each saving or changing call is skipped or
 * blanked for them.
 */
package br.com.prisara.builder;

import br.com.prisara.devel.DevelFunction;
import br.com.prisara.layout.CoreLayout;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Servlet que gera as jsp */
public class Generator extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      PrintWriter out = res.getWriter();
      WIMap wiMap = new WIMap();
      try
      {
         DevelFunction.setHeaders(res);
         if (!Login.validate(wiMap,req,out,getServletContext()))
         {
            return;
         }
         // Exposes the session wrapper under "bld-session" for the code reached from execute.
         wiMap.putObj("bld-session",new WISession(req));
         execute(req,out,wiMap);
      }
      catch (Exception e)
      {
         // Any failure, including a missing bld-properties session attribute, ends in an alert and
         // an error-log entry.
         e.printStackTrace();
         DevelFunction.alert(out,DevelFunction.i18n(wiMap,"Erro ao abrir o projeto ou a página."));
         DevelFunction.getErrorLog().write("Generator","Error",e);
      }
   }

   private void execute(HttpServletRequest req, PrintWriter out, WIMap wiMap)
   {
      boolean isGuest = false;
      String usrGroup = wiMap.get("usrGroup").toLowerCase();
      if (usrGroup.equalsIgnoreCase("guest")) isGuest = true;

      // Guarda uma cópia das propriedades da sessão
      WISession session = new WISession(req);
      // Requires a bld-properties attribute in the session; without one this line throws and
      // service shows the error alert.
      wiMap.putObj("bld-properties.",((WIMap)session.getAttribute("bld-properties")).cloneMe());
      // An empty copyTo defaults to the current page, which the open action then loads.
      if (wiMap.get("copyTo").equals("")) wiMap.put("copyTo", wiMap.get("pageWizard"));
      String action = wiMap.get("action").trim();
      CoreLayout core = new CoreLayout(wiMap,out);
      // These two actions finish here and skip every later step.
      if (action.equalsIgnoreCase("showGroups"))   { core.showGroups();   return; }
      if (action.equalsIgnoreCase("moveElements")) { core.moveElements(); return; }
      if (action.equalsIgnoreCase("fieldsDef"))
      {
         boolean altera = wiMap.get("do").equals("reload");
         if (!altera)  altera = wiMap.get("do").equals("save");
         // A guest's reload or save inside fieldsDef is blanked, so fieldsDef runs with an empty
         // "do". The action stays "fieldsDef", so no later branch matches.
         if (isGuest && altera) wiMap.put("do","");
         core.fieldsDef();
      }

      // Acessou uma pagina
      if (action.equalsIgnoreCase("open"))
      {
         // Opening a page clears the core map, selects the header element and then continues as
         // "select".
         String page = wiMap.get("copyTo");
         wiMap.put("pageWizard", page);
         core.clearMap();
         core.getWIMap().put("pageWizard", page);
         core.getWIMap().put("ELEMENT","wiHeader");
         action = "select";
      }
      if (action.equalsIgnoreCase("showHTML"))   { core.showHTML();            }
      if (action.equalsIgnoreCase("reload"))
      {
         // Guests skip the layout reload and save, but still go on to "select".
         if (!isGuest)
         {
            BldFunction.getLayout(wiMap,true);
            wiMap.put("ELEMENT","wiHeader");
            if (!core.saveJsp())
            {
               DevelFunction.alert(out, DevelFunction.i18n(wiMap,"Erro ao gravar a página"));
            }
         }
         action = "select";
      }
      if (action.equalsIgnoreCase("makeUpdate"))
      {
         if (!isGuest) core.makePosPage();
         action = "select";
      }
      if (action.equalsIgnoreCase("copyTo"))
      {
         if (!isGuest) core.doCopy();
         action = "select";
      }
      // After selecting an element, non-guests save the JSP. A non-guest reload therefore saves
      // twice: once in the reload step and once here.
      if (action.equalsIgnoreCase("select"))   { core.selectElement(isGuest); if (!isGuest) if (!core.saveJsp()) DevelFunction.alert(out, DevelFunction.i18n(wiMap,"Erro ao gravar a página")); }
      if (action.equalsIgnoreCase("saveProp"))
      {
         if (!isGuest)
         {
            Layout lay = core.getLayout();
            lay.saveProperties(wiMap);
            lay.write();
            if (!core.saveJsp()) DevelFunction.alert(out, DevelFunction.i18n(wiMap,"Erro ao gravar a página"));
         }
         // Both saveProp and delete fall through to the empty action, so the property page is
         // drawn at the end, for guests as well.
         action = "";
      }
      if (action.equalsIgnoreCase("delete"))
      {
         action = "";
         if (!isGuest) core.doDelete();
      }

      if (action.equalsIgnoreCase("frameSet")) { DevelFunction.makeHTML(wiMap, out, "utigen90.html"); }
      // An action that matches none of the names above produces no output.
      if (action.equalsIgnoreCase(""))         { core.makePropPage(); }
   }
}

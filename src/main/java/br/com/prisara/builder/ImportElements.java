/*
 * Handles importing elements from another page. After login it fills a project combo and a flag
 * for projects without a parent, then shows the selection frameset, shows the import form, or runs
 * CoreImportElements. The form is shown again when the run fails; on success this servlet renders
 * nothing more.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.WIMap;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Servlet para Importar Elementos de uma Pagina */

public class ImportElements extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      DevelFunction.setHeaders(res);
      WIMap wiMap = new WIMap();
      PrintWriter out = res.getWriter();
      if (!Login.validate(wiMap,req,out,getServletContext()))
      {
         return;
      }
      CoreImportElements core = new CoreImportElements(wiMap,out);
      String action = wiMap.get("action");
      wiMap.put("comboprojetos",new ProjectsBuilder().getCombo(false,true,wiMap.get("NPRJ")));
      ProjectBuilder nprj = (ProjectBuilder) DevelParams.getProject();
      // "noparent" is checked when the current project has an empty parent id.
      if (nprj.getParentId().equals("")) wiMap.put("noparent","checked");

      /* .: Frame Selecionar :. */
      if (!wiMap.get("frameset").equals(""))
      {
         // A non-empty frameset parameter takes priority over the action.
         DevelFunction.makeHTML(wiMap, out,"utiimp02.html");
         return;
      }

      // Any action other than "execute" only shows the form.
      if (!action.equals("execute"))
      {
         DevelFunction.makeHTML(wiMap, out,"utiimp03.html");
         return;
      }

      if (!core.execute())
      {
         DevelFunction.makeHTML(wiMap, out,"utiimp03.html");
      }
   }
}

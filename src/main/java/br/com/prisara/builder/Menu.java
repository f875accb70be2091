/*
 * Serves the builder's side menu. After login validation it either builds the tools menu as HTML
 * links or regenerates the open project's documentation and links to it. Both branches talk to the
 * prjmnu01.html template only through the menuTitle and menuContent entries they put into the
 * request's WIMap. The static makeMenuList renders a list of element ids as clickable rows that
 * call a client-side select function, and PageComp uses it for its component lists.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WISession;
import br.com.prisara.util.WIMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Menu de ferramentas do builder (type=tools) e geração da documentação
 * do projeto (type=doc).
 */
public class Menu extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   /* Telas do menu de ferramentas: rótulo, URL e frame de destino */
   private static final String[][] TOOLS = {
      {"Definições do projeto",        "ProjComp?type=projdef&action=show",   "wiBuilderMain"},
      {"Login do projeto",             "ProjComp?type=projlogin&action=show", "wiBuilderMain"},
      {"Bancos de dados",              "ProjComp?type=dbdef&action=show",     "wiBuilderMain"},
      {"Servidores",                   "ProjComp?type=hostdef&action=show",   "wiBuilderMain"},
      {"Lista de bancos e servidores", "ProjComp?type=projdef&action=menu",   "PrjExpItems"},
      {"Parâmetros de inicialização",  "ProjComp?type=projectIni&action=select", "wiBuilderMain"},
      {"Editor de textos",             "ProjComp?type=editTxt&action=select", "wiBuilderMain"},
      {"Log de banco de dados",        "ProjComp?type=projectdblog&action=select", "wiBuilderMain"},
      {"Combos",                       "ProjComp?type=combo&action=menu",     "PrjExpItems"},
      {"Grids",                        "ProjComp?type=grid&action=menu",      "PrjExpItems"},
      {"Eventos",                      "ProjComp?type=event&action=menu",     "PrjExpItems"},
      {"Downloads",                    "ProjComp?type=down&action=menu",      "PrjExpItems"},
      {"Uploads",                      "ProjComp?type=upload&action=menu",    "PrjExpItems"},
      {"Páginas",                      "PageComp?type=showPages",             "PrjExpItems"},
      {"Assistente de layout",         "Generator?action=frameSet",           "wiBuilderMain"},
      {"CVS",                          "ProjComp?type=cvs",                   "wiBuilderMain"},
      {"DB Explorer",                  "DBExplorer",                          "wiBuilderMain"},
      {"Importar elementos",           "ImportElements?frameset=on",          "wiBuilderMain"},
      {"Documentação",                 "Menu?type=doc",                       "wiBuilderMain"},
      {"Salvar projeto",               "ProjComp?type=save&close=",           "_self"},
      {"Salvar e fechar projeto",      "ProjComp?type=save&close=on",         "_self"}
   };

   /**
    * Any type other than doc, including a missing one, falls to the tools menu. When validation
    * fails the method returns before the template is rendered.
    */
   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      // Headers are set before the writer is taken and anything is written, because headers can no
      // longer change once the response body is committed.
      DevelFunction.setHeaders(res);
      PrintWriter out = res.getWriter();
      WIMap wiMap = new WIMap();
      if (!Login.validate(wiMap, req, out, getServletContext()))
      {
         return;
      }
      String type = wiMap.get("type");
      if (type.equals("doc"))
      {
         doc(wiMap);
      }
      else
      {
         // Only the tools branch wraps the session, because the WAR profile choice is the only
         // state this servlet keeps between requests.
         tools(wiMap, new WISession(req));
      }
      DevelFunction.makeHTML(wiMap, out, "prjmnu01.html");
   }

   /**
    * Monta o menu de ferramentas. Com <code>close</code> preenchido (após
    * "Salvar e fechar"), volta para a tela inicial. Com perfis de WAR no projeto,
    * mostra a escolha do perfil (vazio = base) e grava <code>warprofile</code> na sessão.
    */
   private void tools(WIMap wiMap, WISession session)
   {
      StringBuffer mnu = new StringBuffer();
      // A non-empty close value, as in the close=on form of the save link, sends the top window
      // back to Login?start=on. The rest of the menu is still built below the script.
      if (!wiMap.get("close").equals(""))
      {
         mnu.append("<script>top.location='Login?start=on'</script>\r");
      }
      mnu.append("<table border=0 cellspacing=0>\r");
      // Each TOOLS row is label, URL and target frame. Only the label goes through i18n, so URLs
      // and frame names stay literal.
      for (int i = 0; i < TOOLS.length; i++)
      {
         mnu.append("<tr><td nowrap><a class='Sub' href='").append(TOOLS[i][1])
            .append("' target='").append(TOOLS[i][2]).append("'>")
            .append(DevelFunction.i18n(wiMap, TOOLS[i][0])).append("</a></td></tr>\r");
      }
      // The administration link is added only when usrGroup is exactly master. The comparison is
      // case-sensitive, and the link comes after every fixed tool.
      if (wiMap.get("usrGroup").equals("master"))
      {
         mnu.append("<tr><td nowrap><a class='Sub' href='Admin?type=users&action=menu' target='wiBuilderMain'>")
            .append(DevelFunction.i18n(wiMap, "Administração")).append("</a></td></tr>\r");
      }
      mnu.append("</table>");
      // The profile selector appears only when a project is open and it has at least one WAR
      // profile.
      ProjectBuilder prj = (ProjectBuilder) DevelParams.getProject();
      if (prj != null && !prj.getProfiles().isEmpty())
      {
         // A submitted warprofile overwrites the session value, even when it is empty (the base
         // profile). A request without the key keeps the earlier choice.
         if (wiMap.containsKey("warprofile")) session.setAttribute("bld-warprofile", wiMap.get("warprofile"));
         // The selected option is marked by text replacement. With bld-warprofile = test,
         // '<option>test</option>' in the combo becomes '<option selected>test</option>'. The
         // blank base option is written outside the combo, so it is never marked, but it stays
         // first and is shown by default.
         String profile = session.getAttribute("bld-warprofile") + "</option>";
         // The form posts only warprofile back to Menu, so that request has no type and goes
         // through this tools branch again.
         mnu.append("<form action='Menu'><select name='warprofile'><option></option>")
            .append(StringA.change(BldFunction.getProfilesCombo(prj), "<option>" + profile, "<option selected>" + profile))
            .append("</select><input type='submit' value='").append(DevelFunction.i18n(wiMap, "Perfil de WAR")).append("'></form>\r");
      }
      wiMap.put("menuTitle", DevelFunction.i18n(wiMap, "Ferramentas"));
      wiMap.put("menuContent", mnu.toString());
   }

   /**
    * Gera a documentação do projeto corrente e coloca o link para ela.
    */
   private void doc(WIMap wiMap)
   {
      // The title is set first, so it shows even when no project is open.
      wiMap.put("menuTitle", DevelFunction.i18n(wiMap, "Documentação"));
      ProjectBuilder prj = (ProjectBuilder) DevelParams.getProject();
      if (prj == null)
      {
         wiMap.put("menuContent", DevelFunction.i18n(wiMap, "Nenhum projeto aberto."));
         return;
      }
      // Documentation is generated again on every type=doc request, before the link is written.
      new CoreDoc(wiMap).geraDocProj(prj);
      // For project id demo and CVS user user1 the link is /demo/WI-CVS/user1/docs/project.html.
      // With an empty CVS user it is /demo/docs/project.html.
      String url = "/" + prj.getId();
      if (!prj.getCvsUser().equals(""))
      {
         url += "/WI-CVS/" + prj.getCvsUser();
      }
      url += "/docs/project.html";
      wiMap.put("menuContent", DevelFunction.i18n(wiMap, "Documentação gerada") + ": <a href='"
            + url + "' target='_blank'>" + url + "</a>");
   }

   /**
    * Acrescenta uma linha por id ao menu lateral de elementos (a tabela e o
    * título do grupo são escritos pelo chamador).
    *
    * @param mnu destino
    * @param ids ids (String) já ordenados
    * @param selectedId id marcado como selecionado; null ou "" para nenhum
    * @param type tipo do elemento, passado para select(id,type)
    * @param extra parâmetros extras (sem o "&amp;" inicial); null para nenhum
    */
   public static void makeMenuList(StringBuffer mnu, List ids, String selectedId, String type, String extra)
   {
      // Every element of ids must be a String, or the cast below throws ClassCastException.
      for (Iterator it = ids.iterator(); it.hasNext();)
      {
         String id = (String) it.next();
         mnu.append("<tr><td nowrap><a href='#' class='Sub' id='").append(type).append("_").append(id).append("'");
         // equals returns false for a null selectedId, so null marks nothing. An empty selectedId
         // marks nothing unless one of the ids is empty.
         if (id.equals(selectedId))
         {
            mnu.append(" style='font-weight:bold'");
         }
         // The click calls select(id, type), plus a third argument when extra is given. For
         // example, id x, type grid and extra action=menu produce
         // select('x','grid','&action=menu').
         mnu.append(" onclick=\"select('").append(id).append("','").append(type).append("'");
         if (extra != null)
         {
            mnu.append(",'&").append(extra).append("'");
         }
         mnu.append(")\">").append(id).append("</a></td></tr>\r");
      }
   }
}

package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.Crypto;
import br.com.prisara.util.I18N;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de login do builder e verificação de login de todos os outros servlets.
 * <p>
 * Sem sessão autenticada mostra o formulário de login (prjlog01.html). Depois do
 * login, com um projeto aberto, mostra o frameset do builder (prjfra00.html);
 * sem projeto (ou com <code>start=on</code>), a tela inicial com a escolha do
 * projeto e, para o master, o link de criação de projeto (prjlog03.html).
 */
public class Login extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      DevelFunction.setHeaders(res);
      PrintWriter out = res.getWriter();
      recordBuilderDir(getServletContext());
      WIMap wiMap = new WIMap();
      putParameters(wiMap, req);
      wiMap.putObj("wi.i18n", new I18N());
      String title = BldFunction.getWindowTitle(req);
      DevelFunction.putHTML(wiMap, "wndTitle", title);
      wiMap.put("js", "document.title='" + title + "'");

      WISession session = new WISession(req);
      AccessDef access = new AccessDef().read();
      String user = sessionUser(session);

      /* .: Envio do formulário: autentica, a não ser que seja só a escolha do projeto :. */
      String formUser = wiMap.get("user").trim();
      // A form post authenticates unless it only sends back the logged-in user with an empty
      // password, which is just a project choice.
      if (req.getParameter("user") != null
            && (user.equals("") || !formUser.equals(user) || !wiMap.get("pass").equals("")))
      {
         // A null access definition, or a user with no stored password, gives "", which is always
         // rejected.
         String pass = (access == null ? "" : access.getPass(formUser));
         if (pass.equals("") || !pass.equals(Crypto.encodeMD5(wiMap.get("pass"))))
         {
            DevelFunction.alert(out, i18n(wiMap, "Usuário ou senha inválidos."));
            showLogin(wiMap, out, formUser, false, false);
            return;
         }
         // The session is created only after the password matches.
         session.makeSession();
         boolean changed = !formUser.equals(user);
         user = formUser;
         session.setAttribute("bld-usr", user);
         session.setAttribute("bld-ip", req.getRemoteAddr());
         // Switching to another user closes the previous user's project so it does not carry over.
         if (changed)
         {
            closeProject(session, access);
         }
      }

      if (user.equals(""))
      {
         showLogin(wiMap, out, "", false, false);
         return;
      }
      boolean master = (access != null && access.isMaster(user));

      // With start set, the project is closed, and the start screen is shown unless a new one is
      // opened.
      if (!wiMap.get("start").equals(""))
      {
         closeProject(session, access);
      }
      // The project is opened before the check below, so a successful open shows the frameset in
      // the same request.
      if (!wiMap.get("projeto").equals(""))
      {
         openProject(wiMap, out, session, access, user, wiMap.get("projeto"));
      }

      /* .: Criação de projeto (master) :. */
      if (wiMap.get("action").equals("new"))
      {
         if (master)
         {
            wiMap.put("options", new ProjectsBuilder().getCombo(false, true));
            wiMap.put("prjName", "<input name='prjNew' size='20' maxlength='20' onblur='chkName(this)'>");
            DevelFunction.makeHTML(wiMap, out, "prjlog03.html");
            return;
         }
         // A non-master gets the alert and continues to the normal screen.
         DevelFunction.alert(out, i18n(wiMap, "Sem permissão para criar projetos."));
      }

      String prj = str(session.getAttribute("bld-prj"));
      // A project kept in the session that no longer exists is closed, and the start screen is
      // shown.
      if (!prj.equals("") && new ProjectsBuilder().get(prj) != null)
      {
         wiMap.put("NPRJ", prj);
         DevelFunction.makeHTML(wiMap, out, "prjfra00.html");
         return;
      }
      closeProject(session, access);
      showLogin(wiMap, out, user, true, master);
   }

   /**
    * Verifica se a sessão pertence a um usuário autenticado do builder e prepara o contexto:
    * os parâmetros da requisição, as chaves da sessão (user, usrGroup, NPRJ, cvsUser, IP, wi.*)
    * e o projeto corrente (DevelParams).
    *
    * @param ctx contexto que recebe as chaves
    * @param req requisição
    * @param out saída (pode ser null); recebe o redirecionamento para o Login quando não há login
    * @param sc contexto do servlet do builder
    * @return true quando há um usuário autenticado
    */
   public static boolean validate(WIMap ctx, HttpServletRequest req, PrintWriter out, ServletContext sc)
   {
      recordBuilderDir(sc);
      putParameters(ctx, req);
      WISession session = new WISession(req);
      String user = sessionUser(session);
      if (user.equals(""))
      {
         if (out != null)
         {
            out.println("<script>top.location.href='Login'</script>");
            out.flush();
         }
         return false;
      }
      String prj = str(session.getAttribute("bld-prj"));
      String cvsUser = "";
      // The CVS user is set only for CVS projects; otherwise it stays empty.
      if (!prj.equals("") && BuilderDef.read().isCvsProject(prj))
      {
         cvsUser = user;
      }
      ctx.put("user", user);
      ctx.put("usrGroup", str(session.getAttribute("bld-usrGroup")));
      ctx.put("NPRJ", prj);
      ctx.put("cvsUser", cvsUser);
      ctx.put("IP", req.getRemoteAddr());
      // A pagePath sent with the request takes precedence over the one in the session.
      if (!ctx.containsKey("pagePath") && session.getAttribute("pagePath") instanceof String)
      {
         ctx.put("pagePath", (String) session.getAttribute("pagePath"));
      }

      String scheme = req.getScheme();
      int port = req.getServerPort();
      String url = scheme + "://" + req.getServerName();
      if (port > 0 && !(scheme.equals("http") && port == 80) && !(scheme.equals("https") && port == 443))
      {
         url += ":" + port;
      }
      ctx.putObj("wi.servletcontext", sc);
      ctx.put("wi.server.url", url);
      ctx.put("wi.server.prot", scheme + "://");
      // This uses the local port, which can differ from the port placed in wi.server.url.
      ctx.put("wi.server.port", String.valueOf(req.getLocalPort()));
      ctx.put("wi.proj.id", prj);
      ctx.putObj("wi.i18n", new I18N());

      // This must run after the keys above are set, because the project is taken from ctx.
      DevelParams.setProject(BldFunction.getProject(ctx));
      return true;
   }

   /**
    * Mostra o formulário de login; autenticado, com a escolha do projeto.
    */
   private void showLogin(WIMap wiMap, PrintWriter out, String user, boolean logged, boolean master)
   {
      DevelFunction.putHTML(wiMap, "user", user);
      wiMap.put("options", logged ? new ProjectsBuilder().getCombo(false, true) : "");
      wiMap.put("newPrj", master ? "<a href='Login?action=new'>" + i18n(wiMap, "Criar novo projeto") + "</a>" : "");
      DevelFunction.makeHTML(wiMap, out, "prjlog01.html");
   }

   /**
    * Abre o projeto para o usuário, se ele tiver permissão.
    */
   private void openProject(WIMap wiMap, PrintWriter out, WISession session, AccessDef access,
                            String user, String prjId)
   {
      boolean master = (access != null && access.isMaster(user));
      if (!master && (access == null || !access.hasPermission(user, prjId)))
      {
         DevelFunction.alert(out, i18n(wiMap, "Usuário sem permissão para o projeto."));
         return;
      }
      ProjectBuilder prj = null;
      if (DevelFunction.isProject(prjId))
      {
         prj = new ProjectsBuilder().get(prjId);
      }
      if (prj == null)
      {
         DevelFunction.alert(out, i18n(wiMap, "Projeto não encontrado."));
         return;
      }
      closeProject(session, access);
      session.setAttribute("bld-prj", prj.getId());
      // A master gets the group "master" in every project.
      session.setAttribute("bld-usrGroup", master ? "master" : access.getUserGroup(user, prjId));
      WIMap bldProps = new WIMap();
      BldFunction.bldProperties(prj, bldProps);
      session.setAttribute("bld-properties", bldProps);
   }

   /**
    * Fecha o projeto da sessão: remove o projeto e os atributos ligados a ele.
    */
   private static void closeProject(WISession session, AccessDef access)
   {
      if (!session.isValid()) return;
      session.removeAttribute("bld-prj");
      session.removeAttribute("bld-page");
      session.removeAttribute("bld-wsservice");
      session.removeAttribute("bld-wsmethod");
      session.removeAttribute("pagePath");
      session.removeAttribute("bld-properties");
      session.removeAttribute("bld-warprofile");
      // Keys starting with "bld-current" are removed through the iterator, so the map is not
      // changed while it is being iterated.
      Map atts = (Map) session.getHttpSession().getAttribute("webintegrator");
      for (Iterator it = atts.keySet().iterator(); it.hasNext();)
      {
         if (((String) it.next()).startsWith("bld-current"))
         {
            it.remove();
         }
      }
      String user = sessionUser(session);
      boolean master = (access != null && access.isMaster(user));
      // With no project open there is no project group, so it is reset to "master" or empty.
      session.setAttribute("bld-usrGroup", master ? "master" : "");
   }

   /**
    * Coloca cada parâmetro da requisição no contexto (valores múltiplos separados por ",").
    */
   private static void putParameters(WIMap ctx, HttpServletRequest req)
   {
      Enumeration names = req.getParameterNames();
      while (names.hasMoreElements())
      {
         String name = (String) names.nextElement();
         String[] values = req.getParameterValues(name);
         StringBuffer value = new StringBuffer();
         // Repeated parameters are joined, e.g. a=1&a=2 puts "1,2" under a.
         for (int i = 0; values != null && i < values.length; i++)
         {
            if (i > 0) value.append(",");
            value.append(values[i]);
         }
         ctx.put(name, value.toString());
      }
   }

   /**
    * Registra o diretório real do builder (a propriedade wi.builder.dir, quando já
    * definida, prevalece; ver Directory).
    */
   private static void recordBuilderDir(ServletContext sc)
   {
      String dir = (sc == null ? null : sc.getRealPath("/"));
      // An existing wi.builder.dir property is never overwritten, so the first value set wins.
      if (dir != null && System.getProperty("wi.builder.dir") == null)
      {
         System.setProperty("wi.builder.dir", dir);
      }
   }

   private static String sessionUser(WISession session)
   {
      return str(session.getAttribute("bld-usr"));
   }

   private static String str(Object value)
   {
      return (value instanceof String ? (String) value : "");
   }

   private static String i18n(WIMap wiMap, String text)
   {
      return DevelFunction.i18n(wiMap, text);
   }
}

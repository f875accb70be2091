package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Páginas do projeto: árvores de grupos e de páginas (type=showPages), e as
 * telas de uma página com a sua toolbar: definições (pageDef), conteúdo
 * (pageEdit), JSP gerada (showJsp) e componentes de pré e pós-página
 * (pagePre, pagePos).
 */
public class PageComp extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      DevelFunction.setHeaders(response);
      PrintWriter out = response.getWriter();
      WIMap wiMap = new WIMap();
      wiMap.put("bld-logClass", "Page");
      if (!Login.validate(wiMap, request, out, getServletContext()))
      {
         return;
      }
      ProjectBuilder prj = (ProjectBuilder) DevelParams.getProject();
      if (prj == null)
      {
         return;
      }
      String type = wiMap.get("type");
      String action = wiMap.get("action");
      if (type.equals("showPages"))
      {
         if (action.equals("showPages"))       BldFunction.getPagesFromGroup(wiMap, out);
         else if (action.equals("showGroups")) BldFunction.getPageGroups(wiMap, out);
         else DevelFunction.makeHTML(wiMap, out, "pagfra01.html");
         return;
      }
      if (type.equals("pageSelect"))
      {
         // página escolhida na árvore (vazia: página nova no grupo), na tela de hWhen
         WISession session = new WISession(request);
         session.setAttribute("bld-page", wiMap.get("curpage"));
         session.setAttribute("pagePath", wiMap.get("group"));
         wiMap.put("page", wiMap.get("curpage"));
         type = wiMap.get("pageEvt");
      }
      if (prj.getPages().getElement(wiMap.get("page")) == null || type.equals(""))
      {
         type = "pageDef";
      }
      wiMap.put("type", type);
      if ((action.equals("save") || action.equals("remove")) && wiMap.get("usrGroup").equalsIgnoreCase("guest"))
      {
         DevelFunction.alert(out, i18n(wiMap, "Sem permissão para alterar definições do projeto."));
         action = "";
      }
      String fileName = "";
      if (type.equals("pageDef"))  fileName = pageDef(wiMap, out, prj, action);
      if (type.equals("pageEdit")) fileName = pageEdit(wiMap, prj, action);
      if (type.equals("showJsp"))  fileName = showJsp(wiMap, prj);
      if (type.equals("pagePre") || type.equals("pagePos")) fileName = pagePrePos(wiMap, prj);
      wiMap.put("toolBarPage", BldFunction.makePageToolBar(wiMap));
      DevelFunction.makeHTML(wiMap, out, fileName);
   }

   /**
    * Definições da página: mostra, grava (a página nova no grupo escolhido) e
    * remove.
    */
   private String pageDef(WIMap context, PrintWriter out, ProjectBuilder prj, String action)
   {
      ProjectElementsBuilder pages = (ProjectElementsBuilder) prj.getPages();
      String id = context.get("page");
      PageBuilder page = (PageBuilder) pages.getElement(id);
      String group = context.get("group");
      if (group.startsWith("/")) group = group.substring(1);
      if (!group.equals("") && !group.endsWith("/")) group += "/";
      if (action.equals("save") && page == null)
      {
         String name = context.get("id");
         id = group + name;
         if (!name.matches("[A-Za-z0-9_-]+"))
         {
            DevelFunction.alert(out, i18n(context, "Identificador de página inválido."));
         }
         else if (pages.getElement(id) != null)
         {
            DevelFunction.alert(out, i18n(context, "Já existe uma página com esse identificador."));
         }
         else
         {
            page = new PageBuilder(id);
            pages.putElement(page);
            context.put("page", id);
            reloadMenu(out);
         }
      }
      if (action.equals("save") && page != null)
      {
         page.setTitle(context.get("title"));
         page.setSecurity(onOff(context, "security"));
         page.setNoLogin(onOff(context, "nologin"));
         page.setSysPage(onOff(context, "syspage"));
         page.setMime(context.get("mime"));
         page.setBrowserCache(context.get("browsercache").equals("true") ? "true" : "false");
         page.setJsf(onOff(context, "jsf").equals("ON"));
         page.setErrorPage(onOff(context, "errorpage").equals("ON"));
         page.setErrorPageName(context.get("errorpagename"));
         pages.write(page);
         // o template fica no cabeçalho do layout; uma página com HTML próprio não o usa
         if (!new File(Directory.prjLayout(prj, id + ".html")).isFile())
         {
            Layout lay = page.getLayout(context);
            lay.getHeader().setTemplate(context.get("template"));
            lay.write();
         }
         new JspGenerator(prj.getId(), prj.getCvsUser()).makePage(id);
      }
      if (action.equals("remove") && page != null)
      {
         pages.removeElement(id);
         page = null;
         context.put("page", "");
         group = id.substring(0, id.lastIndexOf("/") + 1);
         reloadMenu(out);
      }
      if (page == null)
      {
         context.put("group", group);
         context.put("ident", group + "<input name='id' size='30' onblur='chkName(this)'>");
         context.put("mime", "html");
         context.put("templatesCombo", BldFunction.getTemplatesCombo(prj, ""));
         context.put("errorPages", BldFunction.getComboPages(prj, "", context));
         return "pagdef01.html";
      }
      String template = "";
      if (page.hasLayout())
      {
         template = page.getLayout(context).getHeader().getTemplate();
      }
      context.put("ident", id);
      DevelFunction.putHTML(context, "title", page.getTitle());
      DevelFunction.putHTML(context, "mime", page.getMime());
      context.put("security", checked(page.getSecurity().equals("ON")));
      context.put("nologin", checked(page.getNoLogin().equals("ON")));
      context.put("syspage", checked(page.getSysPage().equals("ON")));
      context.put("browsercache", checked(page.getBrowserCache().equals("true")));
      context.put("jsf", checked(page.isJsf()));
      context.put("errorpage", checked(page.isErrorPage()));
      context.put("templatesCombo", BldFunction.getTemplatesCombo(prj, template));
      context.put("errorPages", BldFunction.getComboPages(prj, page.getErrorPageName(), context));
      return "pagdef01.html";
   }

   /**
    * Conteúdo da página (HTML com pipes): mostra e grava, gerando a JSP.
    */
   private String pageEdit(WIMap context, ProjectBuilder prj, String action)
   {
      String id = context.get("page");
      if (action.equals("save"))
      {
         PageBuilder page = (PageBuilder) prj.getPages().getElement(id);
         page.setContent(context.get("pageSource"));
         page.write();
         prj.reloadPage(id);
         new JspGenerator(prj.getId(), prj.getCvsUser()).makePage(id);
      }
      PageBuilder page = (PageBuilder) prj.getPages().getElement(id);
      DevelFunction.putHTML(context, "pageSource", page.getContent());
      return "pagedt01.html";
   }

   /**
    * A JSP gerada da página, como texto.
    */
   private String showJsp(WIMap context, ProjectBuilder prj)
   {
      String id = context.get("page");
      PageBuilder page = (PageBuilder) prj.getPages().getElement(id);
      File jsp = new File(Directory.prjPath(prj), id + (page.isJsf() ? ".xhtml" : ".jsp"));
      String text = jsp.isFile() ? new FileIO(jsp.getPath(), 'r').readText() : "";
      DevelFunction.putHTML(context, "jsp", text);
      return "pagjsp01.html";
   }

   /**
    * Componentes de pré ou pós-página, na ordem de execução.
    */
   private String pagePrePos(WIMap context, ProjectBuilder prj)
   {
      String type = context.get("type");
      PageBuilder page = (PageBuilder) prj.getPages().getElement(context.get("page"));
      AbstractPageAction list = type.equals("pagePre") ? page.getPrePage() : page.getPosPage();
      List ids = new ArrayList();
      for (int i = 0; i < list.size(); i++)
      {
         ids.add(list.get(i + ""));
      }
      StringBuffer mnu = new StringBuffer();
      Menu.makeMenuList(mnu, ids, context.get("comp"), type, null);
      context.put("components", mnu.toString());
      context.put("title", i18n(context, type.equals("pagePre") ? "Pré-página" : "Pós-página"));
      return "pagpre01.html";
   }

   private void reloadMenu(PrintWriter out)
   {
      out.println("<script>if (top.frames['wiSideMenu']) {top.frames['wiSideMenu'].frames['PrjExpItems'].location.reload()}</script>");
   }

   private String onOff(WIMap context, String key)
   {
      return context.get(key).equalsIgnoreCase("ON") ? "ON" : "OFF";
   }

   private String checked(boolean on)
   {
      return on ? "checked" : "";
   }

   private String i18n(WIMap context, String text)
   {
      return DevelFunction.i18n(context, text);
   }
}

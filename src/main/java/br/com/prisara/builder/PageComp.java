/*
 * Drives the builder screens for one project page. service resolves the screen from type,
 * pageSelect, goto and the session, then a single handler reads or changes the page through the
 * project's page elements. The handler returns the template that service renders together with the
 * page toolbar. Saving definitions, content or pre/post components writes the page and regenerates
 * its JSP with JspGenerator, and creating or removing a page reloads the side menu frame. The
 * session keeps the chosen page, its group path and the last pre/post component shown, so the
 * toolbar arrows can step between components across requests.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.component.AbstractActionElement;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
      // With no open project nothing is written to the response.
      if (prj == null)
      {
         return;
      }
      String type = wiMap.get("type");
      String action = wiMap.get("action");
      // Tree requests render their own output and return before any page lookup or toolbar.
      if (type.equals("showPages"))
      {
         if (action.equals("showPages"))       BldFunction.getPagesFromGroup(wiMap, out);
         else if (action.equals("showGroups")) BldFunction.getPageGroups(wiMap, out);
         else DevelFunction.makeHTML(wiMap, out, "pagfra01.html");
         return;
      }
      WISession session = new WISession(request);
      // Choosing an empty curpage stores an empty page, which falls through below to the new-page
      // form of pageDef. pageEvt then names the screen to open.
      if (type.equals("pageSelect"))
      {
         // página escolhida na árvore (vazia: página nova no grupo), na tela de hWhen
         session.setAttribute("bld-page", wiMap.get("curpage"));
         session.setAttribute("pagePath", wiMap.get("group"));
         wiMap.put("page", wiMap.get("curpage"));
         type = wiMap.get("pageEvt");
      }
      String last = (String) session.getAttribute("bld-pageComp");
      // goto restores the type and component that pagePrePos saved as 'type;comp'. For example,
      // pagePre;SQL,2 gives type pagePre and comp SQL,2. This happens only when such a value is in
      // the session.
      if (!wiMap.get("goto").equals("") && last != null)
      {
         // setas da toolbar: vizinho do último componente mostrado
         type = StringA.piece(last, ";", 1);
         wiMap.put("comp", StringA.piece(last, ";", 2));
      }
      // An unknown page or an empty type forces pageDef. pageDef is the only handler that copes
      // with a missing page; the others use the looked-up page without a null check.
      if (prj.getPages().getElement(wiMap.get("page")) == null || type.equals(""))
      {
         type = "pageDef";
      }
      // The resolved type is written back so that the handlers and the toolbar see it.
      wiMap.put("type", type);
      // The guest check ignores case. Clearing action leaves the handlers in display-only mode
      // after the alert.
      if ((action.equals("save") || action.equals("remove") || action.equals("order"))
            && wiMap.get("usrGroup").equalsIgnoreCase("guest"))
      {
         DevelFunction.alert(out, i18n(wiMap, "Sem permissão para alterar definições do projeto."));
         action = "";
      }
      String fileName = "";
      // The types are distinct, so at most one handler runs. If none matches, fileName stays empty
      // when it is passed to makeHTML.
      if (type.equals("pageDef"))  fileName = pageDef(wiMap, out, prj, action);
      if (type.equals("pageEdit")) fileName = pageEdit(wiMap, prj, action);
      if (type.equals("showJsp"))  fileName = showJsp(wiMap, prj);
      if (type.equals("pagePre") || type.equals("pagePos")) fileName = pagePrePos(wiMap, out, prj, action, session);
      // The toolbar is built after the handler because pagePrePos may change type to a component's
      // group.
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
      // Normalises the group to an empty string or a folder ending in a slash. For example, /admin
      // becomes admin/ and a/b/ stays as it is.
      if (group.startsWith("/")) group = group.substring(1);
      if (!group.equals("") && !group.endsWith("/")) group += "/";
      // A new page is created only when the requested page does not exist. With group admin/ and
      // posted id users, the new id is admin/users.
      if (action.equals("save") && page == null)
      {
         String name = context.get("id");
         id = group + name;
         // The name must be one or more segments of letters, digits, underscore or hyphen, joined
         // by single slashes. So users/list passes, while /users, users/ and names with spaces
         // fail.
         if (!name.matches("[A-Za-z0-9_-]+(/[A-Za-z0-9_-]+)*"))
         {
            DevelFunction.alert(out, i18n(context, "Identificador de página inválido."));
         }
         else if (pages.getElement(id) != null)
         {
            DevelFunction.alert(out, i18n(context, "Já existe uma página com esse identificador."));
         }
         else
         {
            // page becomes non-null here, so the next block fills in the definitions during the
            // same save.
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
         // browsercache is stored only as the strings true or false, while the other flags use ON
         // or OFF.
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
         // The page's JSP is regenerated after every successful save.
         new JspGenerator(prj.getId(), prj.getCvsUser()).makePage(id);
      }
      if (action.equals("remove") && page != null)
      {
         pages.removeElement(id);
         String[] files = {Directory.prjLayout(prj, id + ".xml"), Directory.prjLayout(prj, id + ".html"),
               Directory.prjPath(prj, id + ".jsp"), Directory.prjPath(prj, id + ".xhtml"),
               Directory.prjPath(prj, id + "_pre.jsp"), Directory.prjPath(prj, id + "_pos.jsp")};
         // The return value of File.delete is ignored, so files that were never generated do not
         // stop the removal.
         for (int i = 0; i < files.length; i++) new File(files[i]).delete();
         page = null;
         context.put("page", "");
         // The form falls back to the removed page's folder. For example, admin/users gives
         // admin/, and a top-level id gives an empty group.
         group = id.substring(0, id.lastIndexOf("/") + 1);
         reloadMenu(out);
      }
      // page is null when no page was selected, when a new-page save was rejected, or right after
      // a removal. In each case a blank definition form is shown.
      if (page == null)
      {
         context.put("group", group);
         // The group is shown as plain text in front of the input, which takes only the final
         // name.
         context.put("ident", group + "<input name='id' size='30' onblur='chkName(this)'>");
         context.put("mime", "html");
         context.put("templatesCombo", BldFunction.getTemplatesCombo(prj, ""));
         context.put("errorPages", BldFunction.getComboPages(prj, "", context));
         return "pagdef01.html";
      }
      String template = "";
      // The template is read only when the page has a layout; otherwise the combo has nothing
      // selected.
      if (page.hasLayout())
      {
         template = page.getLayout(context).getHeader().getTemplate();
      }
      context.put("ident", id);
      DevelFunction.putHTML(context, "title", page.getTitle());
      DevelFunction.putHTML(context, "mime", page.getMime());
      // Stored ON/OFF and true/false flags become the checked attribute of the form's checkboxes.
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
         // The page is looked up without a null check; service sends unknown pages to pageDef.
         PageBuilder page = (PageBuilder) prj.getPages().getElement(id);
         page.setContent(context.get("pageSource"));
         page.write();
         // The page is reloaded after writing and before the JSP is regenerated. The content shown
         // below comes from a fresh lookup made after the save.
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
      // JSF pages are read from the .xhtml file and the others from .jsp. A missing file shows
      // empty text.
      File jsp = new File(Directory.prjPath(prj), id + (page.isJsf() ? ".xhtml" : ".jsp"));
      String text = jsp.isFile() ? new FileIO(jsp.getPath(), 'r').readText() : "";
      DevelFunction.putHTML(context, "jsp", text);
      return "pagjsp01.html";
   }

   /**
    * Componentes de pré ou pós-página: a lista na ordem de execução, o menu
    * de inclusão e o formulário do componente escolhido (comp = "GRUPO,SEQ")
    * ou novo (newType, newSub), que grava, remove e muda a posição do
    * componente e gera de novo a JSP de pré ou pós-página.
    */
   private String pagePrePos(WIMap context, PrintWriter out, ProjectBuilder prj, String action, WISession session)
   {
      String type = context.get("type");
      boolean pre = type.equals("pagePre");
      String id = context.get("page");
      PageBuilder page = (PageBuilder) prj.getPages().getElement(id);
      // Entries of list are compared with comp, so list.get with a decimal index string gives the
      // same GROUP,SEQ form that comp uses.
      AbstractPageAction list = pre ? page.getPrePage() : page.getPosPage();
      String comp = context.get("comp");
      // Steps from the current component by goto, clamped to the list. In a list of 3 with comp at
      // 1, goto=1 gives 2, and goto=-1 at 0 stays 0. A comp not found leaves pos at size, which
      // clamps to the last entry.
      if (!context.get("goto").equals(""))
      {
         int pos = 0;
         while (pos < list.size() && !list.get(pos + "").equals(comp)) pos++;
         comp = list.get(Math.max(0, Math.min(list.size() - 1, pos + Function.parseInt(context.get("goto")))) + "");
      }
      AbstractActionElement ele = null;
      String[] def = null;
      if (!comp.equals(""))
      {
         // The component's simple class name is matched against column 4 of the definitions, so
         // any element class without a line there shows no form.
         ele = list.getPageElement(StringA.piece(comp, ",", 1), StringA.piece(comp, ",", 2));
         String cls = (ele == null) ? "" : ele.getClass().getName();
         if (ele != null) def = compDef(cls.substring(cls.lastIndexOf('.') + 1), 4);
      }
      else if (!context.get("newType").equals(""))
      {
         // A new component is matched on column 0 as newType,newSub. Nothing is added to the list
         // until it is saved.
         def = compDef(context.get("newType") + "," + context.get("newSub"), 0);
         if (def == null) DevelFunction.alert(out, i18n(context, "Componente sem formulário no builder."));
      }
      // Column 5 holds the field specs, separated by '|'. Each spec is name=label with an optional
      // third part giving the input kind.
      String[] fields = (def == null) ? new String[0] : def[5].split("\\|");
      boolean changed = false;
      if (action.equals("save") && def != null)
      {
         // The first field is required. If its trimmed value is empty, nothing is saved and the
         // alert names its label.
         String[] first = fields[0].split("=");
         if (context.get(first[0].toLowerCase()).trim().equals(""))
         {
            DevelFunction.alert(out, i18n(context, "Preencha o campo") + " " + i18n(context, first[1]) + ".");
         }
         else
         {
            if (ele == null)
            {
               // The element is created only on a valid save. comp becomes group,seq, so the new
               // element stays selected and gets its list position.
               ele = list.addPageElement(def[1], def[2], def[3]);
               comp = def[1] + "," + ele.getSeq();
            }
            ele.setDescription(context.get("description"));
            // An empty condition is stored as true.
            ele.setCondition(context.get("condition").equals("") ? "true" : context.get("condition"));
            for (int i = 0; i < fields.length; i++)
            {
               String[] f = fields[i].split("=");
               String kind = (f.length > 2) ? f[2] : "";
               String value = context.get(f[0].toLowerCase());
               if (kind.equals("check")) value = value.equalsIgnoreCase("ON") ? "ON" : "OFF";
               // For a java field the value is a class name, and its input parameters are written
               // with the values posted under jParam.
               if (kind.equals("java") && !value.equals("")) ele.writeParameters(javaParameters(context, value));
               // A spec may name several comma-separated keys. With names a,b and value x,y, a
               // gets x and b gets y, while a single name gets the whole value, commas included.
               String[] names = f[0].split(",");
               for (int n = 0; n < names.length; n++)
               {
                  ele.write(names[n], (names.length == 1) ? value : StringA.piece(value, ",", n + 1));
               }
            }
            changed = true;
         }
      }
      // Removal clears the selection, so no component form is shown afterwards.
      if (action.equals("remove") && ele != null)
      {
         list.remove(StringA.piece(comp, ",", 1), StringA.piece(comp, ",", 2));
         ele = null;
         def = null;
         comp = "";
         changed = true;
      }
      if (action.equals("order") && ele != null)
      {
         // a posição escolhida (1 a n) vira a ordem de setIndex, com as demais na ordem atual
         List order = new ArrayList();
         String from = "";
         for (int i = 0; i < list.size(); i++)
         {
            if (list.get(i + "").equals(comp)) from = i + "";
            else order.add(i + "");
         }
         // With entries 0..3, comp at 1 and position 3, order is [0,2,3] and to is 2. After the
         // insert it is [0,2,1,3], and index becomes 0,2,1,3, (with a trailing comma). Positions
         // outside 1 to n are clamped.
         int to = Math.max(0, Math.min(order.size(), Function.parseInt(context.get("position")) - 1));
         order.add(to, from);
         String index = "";
         for (int i = 0; i < order.size(); i++) index += order.get(i) + ",";
         list.setIndex(index);
         changed = true;
      }
      // Only the pre-page or the post-page JSP is regenerated, matching the list that changed.
      if (changed)
      {
         ((ProjectElementsBuilder) prj.getPages()).write(page);
         JspGenerator gen = new JspGenerator(prj.getId(), prj.getCvsUser());
         if (pre) gen.makePrePage(id);
         else gen.makePosPage(id);
      }
      // ids is rebuilt after any change, so the menu and the position reflect the new order.
      List ids = new ArrayList();
      for (int i = 0; i < list.size(); i++)
      {
         ids.add(list.get(i + ""));
      }
      StringBuffer mnu = new StringBuffer();
      Menu.makeMenuList(mnu, ids, comp, type, null);
      context.put("components", mnu.toString());
      context.put("comp", comp);
      context.put("listType", type);
      context.put("title", i18n(context, pre ? "Pré-página" : "Pós-página"));
      if (pre) BldFunction.makePrePageMenu(context);
      else BldFunction.makePosPageMenu(context);
      // comp is empty after a removal, so a later goto starts again from the first component.
      session.setAttribute("bld-pageComp", type + ";" + comp);
      if (def != null)
      {
         // com um componente na tela, o tipo é o grupo dele e a toolbar mostra as setas
         context.put("type", def[1]);
         // Positions are 1-based; a new component that has not been saved yet gets 0.
         context.put("position", (ids.indexOf(comp) + 1) + "");
         // An unsaved new component shows the posted values, so a rejected save keeps what the
         // user typed.
         DevelFunction.putHTML(context, "description", (ele == null) ? context.get("description") : ele.getDescription());
         DevelFunction.putHTML(context, "condition", (ele == null) ? context.get("condition") : ele.getCondition());
         StringBuffer rows = new StringBuffer();
         for (int i = 0; i < fields.length; i++)
         {
            rows.append(fieldRow(context, prj, ele, fields[i].split("=")));
         }
         context.put("fields", rows.toString());
         // The component form is rendered into a string first and embedded as compForm in
         // pagpre01.html.
         StringWriter form = new StringWriter();
         DevelFunction.makeHTML(context, form, "pagcmp01.html");
         context.put("compForm", form.toString());
      }
      return "pagpre01.html";
   }

   /**
    * A linha do recurso pagcmp01.def cuja coluna col é key, em colunas; null
    * quando não há.
    */
   private String[] compDef(String key, int col)
   {
      // The resource is read again on each call. Lines split on LF or CRLF, lines starting with #
      // and lines without exactly six columns are skipped, the match ignores case, and the first
      // match wins.
      String[] lines = Directory.bldPageAsResource("pagcmp01.def").split("\r?\n");
      for (int i = 0; i < lines.length; i++)
      {
         String[] def = lines[i].split(";");
         if (!lines[i].startsWith("#") && def.length == 6 && def[col].equalsIgnoreCase(key))
         {
            return def;
         }
      }
      return null;
   }

   /**
    * Uma linha do formulário de componente: rótulo e campo (f = nome,
    * rótulo e combo), com o valor do componente ou o postado.
    */
   private String fieldRow(WIMap context, ProjectBuilder prj, AbstractActionElement ele, String[] f)
   {
      String name = f[0].toLowerCase();
      String kind = (f.length > 2) ? f[2] : "";
      String[] names = f[0].split(",");
      // The field name is lower-cased to match the key that the save step reads. For a multi-name
      // spec, the saved value shown is the one under its last name.
      String value = (ele == null) ? context.get(name) : ele.read(names[names.length - 1]);
      String html = StringAHtml.textToHtml(value, false, false);
      StringBuffer row = new StringBuffer("<tr><td>").append(i18n(context, f[1])).append("</td><td>");
      if (kind.equals("")) row.append("<input name='" + name + "' value='" + html + "' size='50'>");
      else if (kind.equals("text")) row.append("<textarea name='" + name + "' rows='6' cols='60'>" + html + "</textarea>");
      else if (kind.equals("check")) row.append("<input type='checkbox' name='" + name + "' value='ON'" + (value.equals("ON") ? " checked" : "") + ">");
      else if (kind.equals("wsmethod"))
      {
         // The web-service field keeps the method in a hidden input. The iframe is given the
         // element's HOSTID and WSDL, which are empty for a new component.
         row.append("<input type='hidden' name='method' value='" + html + "'>");
         row.append("<iframe style='height:45px;width:300px' frameborder='0' src='FrameComp?type=wsmethod&hostid=")
            .append(ele == null ? "" : ele.read("HOSTID")).append("&urlwsdl=").append(ele == null ? "" : ele.read("WSDL"))
            .append("&method=").append(html).append("'></iframe>");
      }
      else if (kind.equals("java"))
      {
         // The java kind closes its own row and then appends the parameter rows. jParam. is filled
         // from the stored parameters only when the request did not already carry it.
         row.append("<input name='" + name + "' value='" + html + "' size='50'></td></tr>\r");
         if (ele != null && context.getObj("jParam.") == null)
         {
            WIMap values = new WIMap();
            JavaParameter[] params = ele.readParameters();
            for (int i = 0; i < params.length; i++) values.put(params[i].getVarId(), params[i].getValue());
            context.putObj("jParam.", values);
         }
         return row.append(value.equals("") ? "" : BldFunction.showJavaParameters(context, value)).toString();
      }
      else row.append("<select name='" + name + "'>" + combo(context, prj, kind, value) + "</select>");
      return row.append("</td></tr>\r").toString();
   }

   /**
    * As opções da combo do campo, com o valor selecionado.
    */
   private String combo(WIMap context, ProjectBuilder prj, String kind, String value)
   {
      if (kind.equals("databases")) return BldFunction.getDatabasesCombo(prj, value, context);
      if (kind.equals("combos"))    return BldFunction.getCombosCombo(prj, value, context);
      // The grids kind lists SQL grids followed by XMLOUT grids in a single combo.
      if (kind.equals("grids"))     return BldFunction.getGridsCombo(prj, value, "SQL", "", context)
                                          + BldFunction.getGridsCombo(prj, value, "XMLOUT", "", context);
      if (kind.equals("htmlgrids")) return BldFunction.getGridsCombo(prj, value, "HTML", "", context);
      if (kind.equals("downloads")) return BldFunction.getDownloadsCombo(prj, value, context);
      if (kind.equals("uploads"))   return BldFunction.getUploadsCombo(prj, value, context);
      // The jspf combo gets a leading empty option so that no fragment can be chosen.
      if (kind.equals("jspf"))      return "<option value=''>" + BldFunction.getJspfCombo(prj, value);
      // Any other kind takes its second ':' piece as the host filter; for example, hosts:WS passes
      // WS.
      return BldFunction.getHostsCombo(prj, StringA.piece(kind, ":", 2), value, context);
   }

   /**
    * Os parâmetros de entrada da classe, com os valores postados em jParam.
    */
   private JavaParameter[] javaParameters(WIMap context, String className)
   {
      JavaParameter[] params = BldFunction.getInputParameters(context, className);
      WIMap values = (WIMap) context.getObj("jParam.");
      for (int i = 0; i < params.length; i++)
      {
         // Without a posted jParam map, every parameter value is set to an empty string.
         params[i].setValue((values == null) ? "" : values.get(params[i].getVarId()));
      }
      return params;
   }

   private void reloadMenu(PrintWriter out)
   {
      // The reload runs only when the wiSideMenu frame exists, so a page opened outside the
      // builder frameset is left alone.
      out.println("<script>if (top.frames['wiSideMenu']) {top.frames['wiSideMenu'].frames['PrjExpItems'].location.reload()}</script>");
   }

   private String onOff(WIMap context, String key)
   {
      // Any case of on gives ON; every other value, empty included, gives OFF.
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

/*
 * Helpers for the builder's request handlers. Most methods read the current project through
 * getProject, which looks it up by the context keys "NPRJ" and "cvsUser" and may check it out
 * again for another CVS user. They then either return HTML `<option>` markup or build script, menu
 * or toolbar markup and put it in the WIMap context under keys such as "js", "pageMenu" or
 * "elementsNavigator" before a builder template is rendered. Page previews go from producer
 * through getLayout, which caches the Layout under "wi.layout", and getTemplateContent, which
 * picks the template. The page is then filled by replacing pipe-delimited variables. Other methods
 * keep the project's web application files in step with the builder: library jars, descriptors,
 * default assets and regenerated JSPs.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.DatabasesBuilder;
import br.com.prisara.builder.component.GridBuilder;
import br.com.prisara.builder.component.GridLayout;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.Plugin;
import br.com.prisara.builder.component.Plugins;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.Database;
import br.com.prisara.component.Host;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.ProjectProfile;
import br.com.prisara.component.WebService;
import br.com.prisara.component.WebServiceMethod;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.exception.WIException;
import br.com.prisara.integration.AbstractConnector;
import br.com.prisara.integration.IntFunction;
import br.com.prisara.integration.InterfaceParameters;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.integration.Producer;
import br.com.prisara.integration.ProducerParam;
import br.com.prisara.integration.TreeView;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.StringComparator;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WIVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;

/**
 * Funções gerais
 */
public class BldFunction extends DevelFunction {

  /**
   * Monta o combo de Protocolos de Host
   * 
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Protocolos de Host
   */
  public static String getHostProtCombo(String selected, WIMap context) {
    // The list opens with an option that has an empty value and a translated "Selecione" prompt,
    // followed by a fixed set of protocols. The first seven protocols are matched with
    // case-sensitive equals, while SOCKET and WEBSERVICE use equalsIgnoreCase, so "socket" selects
    // Socket but "ftp" selects nothing. selected must not be null because equals is called on it.
    // Options carry no closing tags, and each one ends with \r\n.
    StringBuffer ret = new StringBuffer("<option value=''>[");
    ret.append(i18n(context, "Selecione")).append("...]\r\n");
    String sel = selected.equals("FTP") ? " selected" : "";
    ret.append("<option value='FTP'").append(sel).append(">FTP\r\n");
    sel = selected.equals("POP3") ? " selected" : "";
    ret.append("<option value='POP3'").append(sel).append(">POP3\r\n");
    sel = selected.equals("POP3-SSL") ? " selected" : "";
    ret.append("<option value='POP3-SSL'").append(sel).append(">POP3-SSL\r\n");
    sel = selected.equals("SMTP") ? " selected" : "";
    ret.append("<option value='SMTP'").append(sel).append(">SMTP\r\n");
    sel = selected.equals("SMTP-SSL") ? " selected" : "";
    ret.append("<option value='SMTP-SSL'").append(sel).append(">SMTP-SSL\r\n");
    sel = selected.equals("IMAP") ? " selected" : "";
    ret.append("<option value='IMAP'").append(sel).append(">IMAP\r\n");
    sel = selected.equals("IMAP-SSL") ? " selected" : "";
    ret.append("<option value='IMAP-SSL'").append(sel).append(">IMAP-SSL\r\n");
    sel = selected.equalsIgnoreCase("SOCKET") ? " selected" : "";
    ret.append("<option value='SOCKET'").append(sel).append(">Socket\r\n");
    sel = selected.equalsIgnoreCase("WEBSERVICE") ? " selected" : "";
    ret.append("<option value='WEBSERVICE'").append(sel).append(
        ">WebService\r\n");
    return ret.toString();
  }

  /**
   * Monta o combo de Hosts
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param type
   *          Tipo do Host
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Hosts
   */
  public static String getHostsCombo(ProjectBuilder prj, String type,
      String selected, WIMap context) {
    // A null project gives an empty string, without even the prompt option.
    if (prj == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    ret.append("<option value=''>[").append(i18n(context, "Selecione")).append(
        "...]\r\n");
    // Host ids are sorted case-insensitively, so "Mail" and "ftp" come out as ftp, Mail.
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    List list = new ArrayList(prj.getHosts().getIds());
    Collections.sort(list, sc);
    Host host = null;
    for (int i = 0; i < list.size(); i++) {
      String id = (String) list.get(i);
      host = prj.getHosts().getHost(id);
      if (host != null) {
        // The protocol is upper-cased and any "-SSL" suffix is removed, so a host set to
        // "imap-ssl" is filtered as "IMAP" and appears wherever plain IMAP hosts do.
        String protocol = host.getProtocol().toUpperCase();
        if (protocol.endsWith("-SSL")) {
          protocol = StringA.change(protocol, "-SSL", "");
        }
        // type is tested by substring search, not equality, so one call can accept several
        // protocols. For example, type "POP3,IMAP" lists both POP3 and IMAP hosts, including their
        // SSL variants.
        if (type.indexOf(protocol) > -1) {
          String herd = "";
          if (prj.getHosts().getHost(id) == null) {
            herd = "&#187;";
          }
          // Only an exact, case-sensitive id match is marked selected. These options end with a
          // bare \r rather than \r\n.
          String sel = id.equals(selected) ? "selected " : "";
          ret.append("<option ").append(sel).append("value='").append(id).append(
              "'>").append(herd + id).append("\r");
        }
      }
    }
    return ret.toString();
  }

  /**
   * Monta o combo de Páginas
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Páginas
   */
  public static String getComboPages(AbstractProject prj, String selected,
      WIMap context) {
    if (prj == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    // Page ids are sorted in natural, case-sensitive String order, so upper-case names come before
    // lower-case ones.
    List v = new ArrayList(prj.getPages().keySet());
    Collections.sort(v);
    ret.append("<option value=''>[").append(
        i18n(context, "Selecione a p\u00e1gina")).append("...]\r\n");
    for (int i = 0; i < v.size(); i++) {
      String id = (String) v.get(i);
      // The "*novo*" key is left out of the list.
      if (!id.equals("*novo*")) {
        String herd = "";
        if (!prj.getPages().keySet().contains(id)) {
          herd = "&#187;";
        }
        // Each page option uses the page id both as its value and as its label.
        String sel = id.equals(selected) ? "selected " : "";
        ret.append("<option ").append(sel).append("value='").append(id).append(
            "'>").append(herd + id).append("\r\n");
      }
    }
    return ret.toString();
  }

  /**
   * Monta a árvore de grupos de páginas
   * 
   * @param context
   *          Contexto WI
   * @param out
   *          Writer de saída
   */
  public static void getPageGroups(WIMap context, PrintWriter out) {
    ProjectBuilder prj = getProject(context);
    if (prj == null) {
      return;
    }
    // The current page id is cut back to its folder. StringA.mid keeps everything before the last
    // "/", so "vendas/pedidos/lista" gives "vendas/pedidos". getGroupDir then climbs to the
    // nearest folder that exists on disk.
    String selGroup = context.get("page");
    selGroup = StringA.mid(selGroup, 0, selGroup.lastIndexOf("/") - 1);
    selGroup = getGroupDir(prj, selGroup);
    // The folder is stored as "group", which getPagesFromGroup reads first, so the page list opens
    // on the same folder as the tree.
    context.put("group", selGroup);
    // putPages builds its keys with this map's '~' delimiter, and TreeView turns each
    // '~'-separated key path into nested nodes.
    WIMap pagesMap = new WIMap('~', true);
    putPages(prj, pagesMap, "");
    String tree = TreeView.get(pagesMap, "<b id='rootDir'>  / </b>");
    // The script defines three functions. root() opens the '/' group and highlights the first
    // link, index1() clears that highlight when another node is chosen, and page() loads the
    // PageComp showPages view for a group into the wiPagesMenuTree frame.
    StringBuffer js = new StringBuffer();
    js.append("function root() {\n");
    js.append("page('/');index('+');\n");
    js.append("document.links[0].style.backgroundColor='#cccccc'}\n");
    js.append("function index1(node) {\n");
    js.append("index(node); document.links[0].style.backgroundColor=''}\n");
    js.append("function page(group) {\n");
    js
        .append("parent.frames['wiPagesMenuTree'].location='PageComp?");
    js.append("type=showPages&action=showPages&group='+group");
    js.append("\n}\n");
    // The root node's link is found by the quoted asterisk it carries in the TreeView output. The
    // text javascript:root() is spliced in five characters after where that marker starts, so
    // clicking the root label lists the top-level pages.
    int link = tree.indexOf("\"*\"") + 5;
    tree = StringA.mid(tree, 0, link - 1) + "javascript:root()"
        + StringA.mid(tree, link, tree.length());
    js.append(tree);
    context.put("js", js.toString());
    makeHTML(context, out, "pagtvw01.html");
  }

  /**
   * Coloca as páginas
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param pagesMap
   *          WIMap com as páginas
   * @param prefix
   *          Prefixo
   */
  public static void putPages(ProjectBuilder prj, WIMap pagesMap, String prefix) {
    // Tree keys use the map's delimiter instead of "/" so that TreeView nests them as folders.
    String sep = pagesMap.getDelimiter() + "";
    ProjectElementsBuilder pages = (ProjectElementsBuilder) prj.getPages();
    Set set = new TreeSet(pages.keySet());
    Iterator i = set.iterator();
    while (i.hasNext()) {
      // Pages are visited in sorted order and "*novo*" is skipped. Only folder nodes get entries,
      // so the tree shows groups, not individual pages.
      String page = i.next().toString();
      if (page.equalsIgnoreCase("*novo*")) {
        continue;
      }
      String group = prefix;
      // group becomes the prefix plus the folder part of the page id. StringA.mid keeps the text
      // before the last "/", so page "a/b/c" gives group "a/b", which becomes "a~b" after the
      // separator swap.
      int pos = page.lastIndexOf("/");
      if (pos > -1) {
        group += StringA.mid(page, 0, pos - 1);
      }
      group = StringA.change(group, "/", sep);
      StringA pagePath = new StringA(page);
      pagePath.set(pagePath.mid(0, pagePath.lastIndexOf("/") - 1));
      // Each link value calls index1 with TreeView's |nodeID| token and page() with the folder
      // path, so for "a/b/c" the node "a~b" opens '/a/b'. The trailing \",\"img0 text is carried
      // into the tree markup unchanged.
      pagesMap.put(group + sep + "link", "javascript:index1('+|nodeID|');page('"
          + "/" + pagePath.toString() + "');\",\"img0");
      // begin stays at -1, so each substring starts at 0 and the loop yields every ancestor
      // prefix. For "a~b~c" it registers "a" and then "a~b", each with its own link, so
      // intermediate folders are clickable even if they contain no pages of their own.
      int begin = -1;
      int end = group.indexOf(sep, begin);
      while (end != -1) {
        String parent = group.substring(begin + 1, end);
        pagesMap.put(parent + sep + "link",
            "javascript:index1('+|nodeID|');page('" + "/"
                + StringA.change(parent, sep, "/") + "');\",\"img0");
        end = group.indexOf(sep, end + 1);
      }
    }
  }

  /**
   * Monta a árvore com as páginas do grupo selecionado
   * 
   * @param context
   *          Contexto WI
   * @param out
   *          Writer de saída
   */
  public static void getPagesFromGroup(WIMap context, PrintWriter out) {
    ProjectBuilder prj = getProject(context);
    if (prj == null) {
      return;
    }
    // The group is chosen from the first non-empty of four sources: "group", then the folder of
    // "page", then "pagePath", and finally "/".
    String selGroup = context.get("group");
    if (selGroup.equals("")) {
      selGroup = context.get("page");
      selGroup = StringA.mid(selGroup, 0, selGroup.lastIndexOf("/") - 1);
    }
    if (selGroup.equals("")) {
      if (context.get("pagePath").equals("")) {
        selGroup = "/";
      } else {
        selGroup = context.get("pagePath");
      }
    }
    // A leading "/Páginas/" label is removed by keeping the text after "Páginas", so
    // "/Páginas/vendas" becomes "/vendas".
    if (selGroup.startsWith("/P\u00e1ginas/")) {
      selGroup = StringA.piece(selGroup, "P\u00e1ginas", 2);
    }
    selGroup = getGroupDir(prj, selGroup);
    WIMap pagesHash = new WIMap('~', true);
    // The group is normalised to a prefix form. "/" becomes "" for the root, and anything else
    // loses its leading slash and gets a trailing one, so "/vendas" becomes "vendas/". The
    // trailing slash stops startsWith from also matching a sibling such as "vendas2/".
    if (selGroup.equals("/")) {
      selGroup = "";
    } else {
      if (selGroup.startsWith("/")) {
        selGroup = selGroup.substring(1);
      }
      if (!selGroup.endsWith("/")) {
        selGroup += "/";
      }
    }
    // The slash count acts as the folder depth. A page lies directly inside the group only when
    // its id has the same number of slashes. With "vendas/" (one slash), "vendas/lista" qualifies,
    // but "vendas/x/lista" (two slashes) does not. The root "" has zero slashes and so matches
    // only top-level pages.
    int subGroups = StringA.count(selGroup, '/');
    List pages = new ArrayList(prj.getPages().keySet());
    pages.remove("*novo*");
    Collections.sort(pages);
    for (int i = 0; i < pages.size(); i++) {
      String page = (String) pages.get(i);
      if (page != null && page.startsWith(selGroup)) {
        int sub = StringA.count(page, '/');
        if (sub == subGroups) {
          // Taking the piece after the last slash leaves just the page name, so "vendas/lista"
          // becomes "lista". The full id is rebuilt in the link as selGroup plus that name.
          page = StringA.piece(page, "/", sub + 1);
          String subGroup = selGroup;
          if (subGroup.endsWith("/")) {
            subGroup = subGroup.substring(0, subGroup.length() - 1);
          }
          pagesHash.put(page + "~link", "javascript:index('+|nodeID|');page('"
              + selGroup + page + "','" + subGroup + "')");
        }
      }
    }
    // The title is given back its readable form: "vendas/" is shown as "vendas", and the empty
    // root is shown as "/".
    if (selGroup.endsWith("/") && !selGroup.equals("/")) {
      selGroup = selGroup.substring(0, selGroup.length() - 1);
    } else if (selGroup.equals("")) {
      selGroup = "/";
    }

    String tree = TreeView.get(pagesHash,
        "<span id='tvTitle' class='label'>" + selGroup + " [Nova P\u00e1gina]"
            + "</span>");
    StringBuffer js = new StringBuffer();
    // page() looks for the wiBuilderMain frame, first in its own top window and then in the
    // opener's top window, so the list also works from a pop-up. It loads the PageComp pageSelect
    // view with the page, its group, and the hWhen field of the first form as pageEvt.
    js.append("function page(name,group) {\n  var wnd = false;\n");
    js.append("  if(top.frames['wiBuilderMain']) {\n");
    js.append("    wnd = top;\n  }\n");
    js.append(" else if (top.opener.top.frames['wiBuilderMain']) "
        + "wnd = top.opener.top;");
    js.append("  if (wnd) wnd.frames['wiBuilderMain'].location='PageComp?");
    js.append("type=pageSelect&curpage='+name+'&group='+group+'");
    js.append("&pageEvt='+document.forms[0].hWhen.value\n");
    js.append("\n}\n");
    js.append(tree);
    context.put("js", js.toString());
    makeHTML(context, out, "pagtvw01.html");
  }

  /**
   * Sobe até o diretório de grupo existente mais próximo
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selGroup
   *          Grupo selecionado
   * @return O grupo correspondente a um diretório existente
   */
  private static String getGroupDir(ProjectBuilder prj, String selGroup) {
    // The loop climbs parent folders of definitions/pages/<group> until it reaches an existing
    // directory and records in noDir that it had to climb. A group that exists is returned
    // unchanged.
    boolean noDir = false;
    String projDef = Directory.prjDef(prj);
    File groupDir = new File(projDef, "pages/" + selGroup);
    while (!groupDir.isDirectory()) {
      groupDir = groupDir.getParentFile();
      noDir = true;
    }
    // Reaching the pages root itself maps to "/". Otherwise, after climbing, the group becomes the
    // path after "definitions/pages" without its leading slash. For example, "a/b/c", where only
    // a/b exists on disk, becomes "a/b". Backslashes are turned into "/" first so the comparison
    // also works with Windows paths.
    if (StringA.change(groupDir.getAbsolutePath(), "\\", "/")
        .equals(projDef + "/pages")) {
      selGroup = "/";
    } else if (noDir) {
      selGroup = StringA.change(groupDir.getAbsolutePath(), "\\", "/");
      selGroup = StringA.piece(selGroup, "definitions/pages", 2);
      selGroup = StringA.mid(selGroup, 1, selGroup.length());
    }
    return selGroup;
  }

  /**
   * <p>
   * Monta a árvore de WebServices e seus métodos
   * </p>
   * 
   * @param context
   *          Contexto WI
   * @param out
   *          Writer de saída
   */
  public static void getWebServiceNames(WIMap context, PrintWriter out) {
    ProjectBuilder prj = getProject(context);
    if (prj == null) {
      return;
    }
    // Entries are keyed as the service name, a space, '~' and the method id, which gives a
    // two-level tree of service and method. A service without methods adds no key and so does not
    // appear. Services keep the key set's order and are not sorted here.
    WIMap services = new WIMap('~', true);
    Iterator i = prj.getWebServices().keySet().iterator();
    while (i.hasNext()) {
      String service = i.next().toString();
      if (service.equalsIgnoreCase("*novo*")) {
        continue;
      }
      WebService wserv = (WebService) prj.getWebServices().getElement(service);
      if (wserv == null) {
        continue;
      }
      List methods = wserv.getMethods();
      for (int methodIndex = 0; methodIndex < methods.size(); methodIndex++) {
        WebServiceMethod objmethod = (WebServiceMethod) methods
            .get(methodIndex);
        String method = objmethod.getId();
        String key = service + " ~" + method;
        services.put(key + "~link", "javascript:index('+|nodeID|');service('"
            + service + "','" + method + "');");
      }
    }
    StringBuffer js = new StringBuffer();
    String tree = TreeView.get(services, "<b id='tvTitle'>WebServices</b>");
    js.setLength(0);
    // service() opens the WebServiceComp wsSelect view for the chosen service and method in the
    // builder's wiBuilderMain frame.
    js.append("function service(service,method) {\n");
    js
        .append("top.frames['wiBuilderMain'].location='WebServiceComp?");
    js.append("type=wsSelect&service='+service+'&method='+method");
    js.append("\n}\n").append(tree);

    context.put("js", js.toString());
    makeHTML(context, out, "prjfra05.html");
  }

  /**
   * Combo de Perfis
   * 
   * @param prj
   *          ProjectBuilder WI
   * @return String com o combo de Perfis
   */
  public static String getProfilesCombo(AbstractProject prj) {
    // There is no prompt option and no selection handling. Each option has no value attribute, so
    // the form submits the profile id shown as its text. prj must not be null.
    StringBuffer profiles = new StringBuffer();
    List ls = prj.getProfiles();
    for (int i = 0; i < ls.size(); i++) {
      ProjectProfile prof = (ProjectProfile) ls.get(i);
      String id = prof.getId();
      profiles.append("<option>" + id + "</option>\r\n");
    }
    return profiles.toString();
  }

  /**
   * Monta o combo de Grids
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param type
   *          Tipo do Grid
   * @param subType
   * @param context
   *          Contexto WI
   * @return String com o combo de Grids
   */
  public static String getGridsCombo(ProjectBuilder prj, String selected,
      String type, String subType, WIMap context) {
    // This delegates with no excluded id and with shared grids kept.
    return getSharedGridsCombo(prj, selected, type, subType, context, null,
        false);
  }

  /**
   * Monta o combo de Grids
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param type
   *          Tipo do Grid
   * @param subType
   * @param context
   *          Contexto WI
   * @param exclude
   * @param excludeShared
   * @return String com o combo de Grids
   */
  public static String getSharedGridsCombo(ProjectBuilder prj, String selected,
      String type, String subType, WIMap context, String exclude,
      boolean excludeShared) {
    if (prj == null) {
      return "";
    }
    // A null type is treated as "". subType, on the other hand, must not be null because equals is
    // called on it.
    if (type == null) {
      type = "";
    }
    StringBuffer ret = new StringBuffer();
    ProjectElementsBuilder grids = (ProjectElementsBuilder) prj.getGrids();
    List list = new ArrayList();
    // With an empty subType, grids are looked up by type alone. Otherwise each comma-separated
    // subtype is queried as "type/subtype". For example, type "SQL" with subType "A,B" has one
    // comma, so the loop runs twice, for "SQL/A" and "SQL/B", and both lists are appended.
    if (subType.equals("")) {
      list = new ArrayList(grids.keySet(type, true));
    } else {
      int i;
      int count = StringA.count(subType, ',');
      for (i = 0; i <= count; i++) {
        String aux = type + "/"
            + StringA.piece(subType, ",", i + 1);
        list.addAll(new ArrayList(grids.keySet(aux, true)));
      }
    }
    // All collected ids are sorted case-insensitively, whichever subtype query they came from.
    Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    // XMLOUT lists get no empty prompt, so when nothing matches selected the browser shows the
    // first grid as chosen.
    if (!type.equals("XMLOUT")) {
      ret.append("<option value=''>[").append(i18n(context, "Selecione"))
          .append("...]\r\n");
    }
    // Ids that came from keySet(type, true) but are not in the project's own grid key set get the
    // &#187; prefix in their label. The value attribute never carries this prefix.
    Set myGrids = prj.getGrids().keySet();
    for (int i = 0; i < list.size(); i++) {
      String id = (String) list.get(i);
      if (id.equals(exclude)) {
        continue;
      }
      // With excludeShared, a linear grid whose getContentSharedGrid is non-empty is left out.
      // Grids that are not linear are never dropped by this test.
      if (excludeShared) {
        AbstractGrid ag = (AbstractGrid) grids.get(id);
        if (ag instanceof AbstractGridLinear) {
          AbstractGridLinear agl = (AbstractGridLinear) ag;
          if (!"".equals(agl.getContentSharedGrid())) {
            continue;
          }
        }
      }
      String herd = "";
      if (!myGrids.contains(id)) {
        herd = "&#187;";
      }
      String sel = id.equals(selected) ? "selected " : "";
      ret.append("<option ").append(sel).append("value='");
      // Every type except HTML puts the type plus "S," in front of the value. For example, type
      // "SQL" and id "clientes" give value "SQLS,clientes", while an HTML grid gives just
      // "clientes". The visible label is always the bare id.
      if (!type.equals("HTML")) {
        ret.append(type).append("S,");
      }
      ret.append(id).append("'>").append(herd).append(id).append("\r");
    }
    return ret.toString();
  }

  /**
   * Monta o combo de Relatórios
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Relatórios
   */
  public static String getReportsCombo(ProjectBuilder prj, String selected,
      WIMap context) {
    if (prj == null) {
      return "";
    }
    // Report names come from the *.jrxml files in the project's report definition folder, in the
    // order listDir returns them. They are not sorted here.
    String dir = Directory.prjReportDef(prj, "");
    String[] names = Function.listDir(dir, "*.jrxml", false, true, true);
    StringBuffer ret = new StringBuffer();
    ret.append("<option value=''>[").append(i18n(context, "Selecione"))
        .append("...]\r\n");
    for (int i = 0; i < names.length; i++) {
      // The part before ".jrxml" is both the value and the label, so "vendas.jrxml" becomes
      // "vendas".
      String name = StringA.piece(names[i], ".jrxml", 1);
      String sel = name.equals(selected) ? " selected" : "";
      ret.append("<option value='").append(name);
      ret.append("'").append(sel).append(">");
      ret.append(name).append("\n");
    }
    return ret.toString();
  }

  /**
   * Combo de Downloads
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Downloads
   */
  public static String getDownloadsCombo(ProjectBuilder prj, String selected,
      WIMap context) {
    if (prj == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    // The three storage types are queried in this fixed order, so all LOCAL downloads are listed
    // before any FTP or DATABASE ones, with no sorting across types.
    String[] type = new String[3];
    type[0] = "LOCAL";
    type[1] = "FTP";
    type[2] = "DATABASE";
    ret.append("<option value=''>[").append(i18n(context, "Selecione"))
        .append("...]\r\n");
    ProjectElementsBuilder downs = 
    	(ProjectElementsBuilder) prj.getDownloads();
    for (int j = 0; j < type.length; j++) {
      Iterator i = downs.keySet(type[j], true).iterator();
      while (i.hasNext()) {
        String id = (String) i.next();
        // Null ids are skipped. Ids missing from the project's own download key set get the &#187;
        // prefix in their label.
        if (id != null) {
          String herd = "";
          if (!prj.getDownloads().keySet().contains(id)) {
            herd = "&#187;";
          }
          String sel = id.equals(selected) ? "selected " : "";
          // The DATABASE type is written as "DBS" in the value, so option values look like
          // "LOCAL,x", "FTP,x" or "DBS,x", with the id after the comma.
          String tp = (j == 2) ? "DBS" : type[j];
          ret.append("<option ").append(sel).append("value='").append(tp)
              .append(",").append(id).append("'>").append(herd + id).append(
                  "\r");
        }
      }
    }
    return ret.toString();
  }

  /**
   * Combo de Uploads
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Uploads
   */
  public static String getUploadsCombo(ProjectBuilder prj, String selected,
      WIMap context) {
    if (prj == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    // Uploads follow the same layout as getDownloadsCombo. The three types are listed in order,
    // and the value is the type (DATABASE written as "DBS"), a comma and the id.
    String[] type = new String[3];
    type[0] = "LOCAL";
    type[1] = "FTP";
    type[2] = "DATABASE";
    ret.append("<option value=''>[").append(i18n(context, "Selecione"))
        .append("...]\r\n");
    ProjectElementsBuilder upls = 
    	(ProjectElementsBuilder) prj.getUploads();
    for (int j = 0; j < type.length; j++) {
      Iterator i = upls.keySet(type[j], true).iterator();
      while (i.hasNext()) {
        String id = (String) i.next();
        if (id != null) {
          String herd = "";
          if (!prj.getUploads().keySet().contains(id)) {
            herd = "&#187;";
          }
          String sel = id.equals(selected) ? "selected " : "";
          String tp = (j == 2) ? "DBS" : type[j];
          ret.append("<option ").append(sel).append("value='").append(tp)
              .append(",").append(id).append("'>").append(herd + id).append(
                  "\r");
        }
      }
    }
    return ret.toString();
  }

  /**
   * <p>
   * Combo de usuários ligados ao projeto
   * </p>
   * 
   * @param prj
   *          Nome do projeto
   * @return String com o combo de usuários do projeto
   */
  public static String getUsersInProjectCombo(String prj) {
    // The access definitions are read again on every call. Users are sorted case-insensitively,
    // and only users with permission on the given project produce an option.
    AccessDef ac = new AccessDef().read();
    StringBuffer ret = new StringBuffer();
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    List list = new ArrayList(ac.getUsers());
    Collections.sort(list, sc);
    for (int i = 0; i < list.size(); i++) {
      String id = list.get(i).toString();
      String gr = ac.getUserGroup(id, prj);
      if (ac.hasPermission(id, prj)) {
        // The value combines the user's group and id, as in "admin,maria", and the label shows the
        // id followed by the group in parentheses.
        ret.append("<option value='").append(gr).append(",").append(id).append(
            "'>").append(id).append("  (").append(gr).append(")").append("\r");
      }
    }
    return ret.toString();
  }

  /**
   * <p>
   * Combo de Grupos de acesso
   * </p>
   * 
   * @param selected
   *          Valor do combo selecionado
   * @return String com o combo de Grupos de acesso
   */
  public static String getGroupsCombo(String selected) {
    // Groups are listed in the order getGroups returns them. A group is selected only on an exact,
    // case-sensitive match.
    AccessDef ac = new AccessDef().read();
    List list = ac.getGroups();
    StringBuffer ret = new StringBuffer();
    String[] cbs = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      cbs[i] = (String) list.get(i);
    }
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    for (int i = 0; i < cbs.length; i++) {
      String id = cbs[i];
      String sel = id.equals(selected) ? " selected" : "";
      ret.append("<option").append(sel).append(" value='").append(id).append(
          "'>").append(id).append("\r");
    }
    return ret.toString();
  }

  /**
   * Combo de Idiomas
   * 
   * @param selected
   *          Valor do combo selecionado
   * @return String com o combo de Idiomas
   */
  public static String getLangsCombo(String selected) {
    List list = BuilderDef.getLanguages();
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      // Each language entry is split on commas. The first piece becomes the visible label and the
      // second becomes the option value that selected is compared against.
      StringA line = new StringA((String) list.get(i));
      String lang = line.piece(",", 1);
      String id = line.piece(",", 2);
      String sel = id.equals(selected) ? " selected" : "";
      ret.append("<option").append(sel).append(" value='").append(id).append(
          "'>").append(lang).append("\r");
    }
    return ret.toString();
  }

  /**
   * <p>
   * Combo de Logs
   * </p>
   * 
   * @param type
   *          Tipo de log
   * @param context
   *          Contexto WI
   * @return String com o combo de Logs
   */
  public static String getLogCombo(String type, WIMap context) {
    // Each log entry is split on commas: the first piece names the project, and the second decides
    // the label. "FULL" shows the translated "Completo", and any other value shows "Simples".
    BuilderDef bld = BuilderDef.read();
    List list = bld.getLogs(type);
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      StringA line = new StringA((String) list.get(i));
      String prj = line.piece(",", 1);
      String tp = (line.piece(",", 2).equals("FULL") ? i18n(context, "Completo")
          : i18n(context, "Simples"));
      // The whole entry line is the option value. For example, "loja,FULL" gives value 'loja,FULL'
      // and the label "loja: Completo". No option is marked selected.
      ret.append("<option value=").append("'").append(line).append("'").append(
          ">").append(prj).append(": ").append(tp).append("\r");
    }
    return ret.toString();
  }

  /**
   * <p>
   * Combo de Functions do Engine
   * </p>
   * 
   * @param project
   *          Objeto do Projeto
   * @return String com o combo de Functions do Engine
   */
  public static String getFunctionsCombo(AbstractProject project) {
    StringBuffer ret = new StringBuffer();
    // Functions keep the project's id order. Each option's value is "name,class" and its label is
    // "[name] - class".
    List ids = new ArrayList(project.getFunctionsId());
    for (int i = 0; i < ids.size(); i++) {
      String name = (String) ids.get(i);
      String cla = project.getFunction(name);
      String line = name + "," + cla;
      ret.append("<option value=").append("'").append(line).append("'").append(
          ">").append("[").append(name).append("] - ").append(cla).append("\r");
    }
    return ret.toString();
  }

  /**
   * Cria os subdiretórios
   * 
   * @param fileName
   *          Nome do arquivo
   */
  protected static void makeSubDirs(String fileName) {
    // Everything up to the last "/" of the normalised name is used as a folder, with "/" put in
    // front, and created with all missing parents. For example, "a/b/c.txt" creates the folders
    // for "/a/b". The result of mkdirs is not checked.
    fileName = StringA.formatSubDir(fileName);
    int last = fileName.lastIndexOf("/");
    String sub = "/" + StringA.mid(fileName, 0, last);
    File fl = new File(sub);
    fl.mkdirs();
  }

  /**
   * Monta o título da janela com a versão, o servidor e o seu IP
   * 
   * @param request
   *          Requisição HTTP
   * @return O título da janela
   */
  public static String getWindowTitle(HttpServletRequest request) {
    String title = "WI " + WIVersion.VERSION;
    title += " (IncognitaDigital)";
    // The Host header is preferred, with its port removed, so "builder.local:8080" becomes
    // "builder.local". The server name is used only when the header is missing.
    String srvname = request.getHeader("host");
    if (srvname != null) {
      srvname = StringA.piece(srvname, ":", 1);
    } else {
      srvname = request.getServerName();
    }
    String srvIP = "";
    // Resolving the name performs a DNS lookup on each call. Any failure leaves the address empty.
    try {
      srvIP = InetAddress
          .getByName(srvname).getHostAddress();
    }
    catch (Exception ex) {
    }

    if (srvIP.equals(srvname)) {
      srvIP = "";
    } else {
      srvIP = " - " + srvIP;
    }
    title += " - " + srvname + srvIP;
    return title;
  }

  /**
   * Monta o Menu de Pré-Página
   * 
   * @param context
   *          Contexto WI
   */
  protected static void makePrePageMenu(WIMap context) {
    String proj = context.get("NPRJ");
    // Every entry is a link calling newObj(type, subtype). concat closes a link and adds " - " so
    // that two entries share one line, while end closes the link and breaks the line.
    String ini = "<a title='" + i18n(context, "Adicionar componente")
    + "' href=javascript:newObj(";
    String concat = "</a><a> - </a>";
    String end = "</a><br>\r\n";
    StringBuffer mnu = new StringBuffer();
    mnu.append("<div id='plugins' style='overflow:auto;height:380px'>");
    mnu.append(ini).append("'GRIDREFS','')>").append(i18n(context, "Grid"))
        .append(concat);
    mnu.append(ini).append("'COMBOREFS','')>").append(i18n(context, "Combo"))
        .append(end);
    mnu.append(ini).append("'DOWNLOADREFS','')>").append(
        i18n(context, "Download")).append(concat);
    mnu.append(ini).append("'UPLOADREFS','')>").append(i18n(context, "Upload"))
        .append(end);
    mnu
        .append(ini + "'REPORTREFS','')>").append(
            i18n(context, "Relat\u00f3rio")).append(end);
    mnu.append(ini + "'OBJECTS','')>").append(i18n(context, "Objeto")).append(
        concat);
    mnu.append(ini + "'UPDATES','')>").append(i18n(context, "Update")).append(
        end);
    mnu.append(ini + "'LISTS','')>").append(i18n(context, "Lista")).append(end);
    mnu.append(ini + "'SETS','')>").append(i18n(context, "Gravar")).append(
        concat);
    mnu.append(ini + "'KILLS','')>").append(i18n(context, "Apagar")).append(end);
    mnu.append(ini + "'SOCKETS','')>").append(i18n(context, "Socket")).append(
        end);
    mnu.append(ini + "'WEBSERVICES','')>").append(
        i18n(context, "WebService")).append(end);
    // Grouped actions get a label with no link, followed by two links on the same line that pass a
    // subtype, such as TRANSACTIONS with START and END.
    mnu.append("<a>").append(i18n(context, "Transa\u00e7\u00e3o") + ": </a>");
    mnu.append(ini + "'TRANSACTIONS','START')>").append(
        i18n(context, "Iniciar")).append(concat);
    mnu.append(ini + "'TRANSACTIONS','END')>").append(i18n(context, "Finalizar"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "TreeView") + ": </a>");
    mnu.append(ini + "'TREEVIEWS','MANUALS')>").append(i18n(context, "Manual"))
        .append(concat);
    mnu.append(ini + "'TREEVIEWS','SQLS')>").append(i18n(context, "SQL")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Desvio")).append(": </a>");
    mnu.append(ini + "'REDIRS','CONDITIONALS')>").append(
        i18n(context, "Condicional")).append(concat);
    mnu.append(ini + "'REDIRS','SQLS')>").append(i18n(context, "SQL")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Email")).append(": </a>");
    mnu.append(ini + "'EMAILS','SENDMAILS')>").append(i18n(context, "Enviar"))
        .append(concat);
    mnu.append(ini + "'EMAILS','GETMAILS')>").append(i18n(context, "Receber"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Email")).append(": </a>");
    mnu.append(ini + "'EMAILS','LISTMAILS')>").append(i18n(context, "Listar"))
        .append(concat);
    mnu.append(ini + "'EMAILS','KILLMAILS')>").append(i18n(context, "Apagar"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Arquivo")).append(": </a>");
    mnu.append(ini + "'FILEINS','')>").append(i18n(context, "Importar")).append(
        concat);
    mnu.append(ini + "'FILEOUTS','')>").append(i18n(context, "Exportar")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Listar Arquivos")).append(": </a>");
    mnu.append(ini + "'LISTFILES','LOCALS')>").append(i18n(context, "Local"))
        .append(concat);
    mnu.append(ini + "'LISTFILES','FTPS')>").append(i18n(context, "FTP")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Remover Arquivos")).append(
        ": </a>");
    mnu.append(ini + "'REMOVEFILES','LOCALS')>").append(i18n(context, "Local"))
        .append(concat);
    mnu.append(ini + "'REMOVEFILES','FTPS')>").append(i18n(context, "FTP"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Cookies")).append(": </a>");
    mnu.append(ini + "'COOKIES','READS')>").append(i18n(context, "Ler")).append(
        concat);
    mnu.append(ini + "'COOKIES','WRITES')>").append(i18n(context, "Gravar"))
        .append(end);
    mnu.append(ini + "'CONNECTORS','')>").append(
        i18n(context, "Conector Java")).append(end);
    mnu.append(ini + "'JAVAGRIDS','')>").append(i18n(context, "Grid Java"))
        .append(end);
    mnu.append(ini + "'WIOBJECTGRIDS','')>").append(
        i18n(context, "Grid Objeto WI")).append(end);
    mnu.append(ini + "'JSPELEMENTS','')>").append(
        i18n(context, "C\u00f3digo JSP")).append(end);
    mnu.append(ini + "'ANTSCRIPTS','')>").append("Ant Script").append(end);
    // Plugins registered for this project's "PRE" phase are added after the built-in entries. Each
    // calls newObj with the plugin type plus "S" and an id of the form namespace***id. For
    // example, type CONNECTOR, namespace ns and id p1 give newObj('CONNECTORS','ns***p1'). Plugin
    // titles are inserted as they are.
    List lst = Plugins.getPlugins(proj, "PRE");
    for (int i = 0; i < lst.size(); i++) {
      Plugin plg = (Plugin) lst.get(i);
      String pid = plg.getNamespace() + "***" + plg.getId();
      mnu.append(ini + "'" + plg.getType() + "S','" + pid + "')>").append(
          plg.getTitle()).append(end);
    }
    mnu.append("</div>");
    // The finished menu is stored under "pageMenu" for the page template to place.
    context.put("pageMenu", mnu.toString());
  }

  /**
   * Monta o Menu de Pós-Página
   * 
   * @param context
   *          Contexto WI
   */
  protected static void makePosPageMenu(WIMap context) {
    String proj = context.get("NPRJ");
    String ini = "<a title='" + i18n(context, "Adicionar componente")
    + "' href=javascript:newObj(";
    String concat = "</a><a> - </a>";
    String end = "</a><br>\r\n";
    StringBuffer mnu = new StringBuffer();
    // The post-page menu offers a smaller set than the pre-page menu. It has no Grid, Combo,
    // Download, Report, TreeView, Java grid or mail-receiving entries.
    mnu.append("<div id='plugins' style='overflow:auto;height:380px'>");
    mnu.append(ini + "'UPLOADREFS','')>").append(i18n(context, "Upload"))
        .append(end);
    mnu.append(ini + "'OBJECTS','')>").append(i18n(context, "Objeto")).append(
        concat);
    mnu.append(ini + "'UPDATES','')>").append(i18n(context, "Update")).append(
        end);
    mnu.append(ini + "'LISTS','')>").append(i18n(context, "Lista")).append(end);
    mnu.append(ini + "'SETS','')>").append(i18n(context, "Gravar")).append(
        concat);
    mnu.append(ini + "'KILLS','')>").append(i18n(context, "Apagar")).append(end);
    mnu.append(ini + "'SOCKETS','')>").append(i18n(context, "Socket")).append(
        end);
    mnu.append(ini + "'WEBSERVICES','')>").append(
        i18n(context, "WebService")).append(end);
    mnu.append("<a>").append(i18n(context, "Transa\u00e7\u00e3o") + ": </a>");
    mnu.append(ini + "'TRANSACTIONS','START')>").append(
        i18n(context, "Iniciar")).append(concat);
    mnu.append(ini + "'TRANSACTIONS','END')>").append(i18n(context, "Finalizar"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Desvio")).append(": </a>");
    mnu.append(ini + "'REDIRS','CONDITIONALS')>").append(
        i18n(context, "Condicional")).append(concat);
    mnu.append(ini + "'REDIRS','SQLS')>").append(i18n(context, "SQL")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Email")).append(": </a>");
    mnu.append(ini + "'EMAILS','SENDMAILS')>").append(i18n(context, "Enviar"))
        .append(concat);
    mnu.append(ini + "'EMAILS','KILLMAILS')>").append(i18n(context, "Apagar"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Arquivo")).append(": </a>");
    mnu.append(ini + "'FILEINS','')>").append(i18n(context, "Importar")).append(
        concat);
    mnu.append(ini + "'FILEOUTS','')>").append(i18n(context, "Exportar")).append(
        end);
    mnu.append("<a>").append(i18n(context, "Remover Arquivos")).append(
        ": </a>");
    mnu.append(ini + "'REMOVEFILES','LOCALS')>").append(i18n(context, "Local"))
        .append(concat);
    mnu.append(ini + "'REMOVEFILES','FTPS')>").append(i18n(context, "FTP"))
        .append(end);
    mnu.append("<a>").append(i18n(context, "Cookies")).append(": </a>");
    mnu.append(ini + "'COOKIES','READS')>").append(i18n(context, "Ler")).append(
        concat);
    mnu.append(ini + "'COOKIES','WRITES')>").append(i18n(context, "Gravar"))
        .append(end);
    mnu.append(ini + "'CONNECTORS','')>").append(
        i18n(context, "Conector Java")).append(end);
    mnu.append(ini + "'JSPELEMENTS','')>").append(
        i18n(context, "C\u00f3digo JSP")).append(end);
    mnu.append(ini + "'ANTSCRIPTS','')>").append("Ant Script").append(end);
    // POS-phase plugins are always added with 'CONNECTORS' as the first argument, whatever their
    // own type is, whereas the pre-page menu uses the plugin's type.
    List lst = Plugins.getPlugins(proj, "POS");
    for (int i = 0; i < lst.size(); i++) {
      Plugin plg = (Plugin) lst.get(i);
      String pid = plg.getNamespace() + "***" + plg.getId();
      mnu.append(ini + "'CONNECTORS','" + pid + "')>").append(plg.getTitle())
          .append(end);
    }
    mnu.append("</div>");
    context.put("pageMenu", mnu.toString());
  }

  /**
   * Monta o top frame
   * 
   * @param context
   *          Contexto WI
   * @return String contendo o top frame
   */
  public static String makePageToolBar(WIMap context) {
    ProjectBuilder prj = getProject(context);
    PageBuilder page = (PageBuilder) prj.getPages().getElement(
        context.get("PAGE"));
    if (page != null) {
      // viewPage is the preview address "/project/page.wsp". When a CVS user is set, that user's
      // copy is addressed instead, as "/project/WI-CVS/user/page.wsp". It is empty when the page
      // in "PAGE" is not found.
      String prjPath = prj.getId();
      if (!prj.getCvsUser().equals("")) {
        prjPath += "/WI-CVS/" + prj.getCvsUser();
      }
      String txt = "/" + prjPath + "/" + page.getId() + ".wsp";
      context.put("viewPage", txt);
      // newLayout tells the toolbar template whether the page still has no layout.
      if (!page.hasLayout()) {
        context.put("newLayout", "true");
      } else {
        context.put("newLayout", "false");
      }
    } else {
      context.put("viewPage", "");
    }
    String type = context.get("type");
    StringBuffer ret = new StringBuffer();
    // Previous and next arrows are shown only for element views. The listed page sub-views and an
    // empty type get two blank 20px cells instead, so the toolbar keeps its column widths.
    boolean make = !type.equalsIgnoreCase("pagePre");
    make = make && !type.equalsIgnoreCase("pageDef");
    make = make && !type.equalsIgnoreCase("pageLoad");
    make = make && !type.equalsIgnoreCase("pagePos");
    make = make && !type.equalsIgnoreCase("pageEdit");
    make = make && !type.equalsIgnoreCase("showJsp");
    make = make && !type.equals("");
    if (make) {
      // The arrows call gotoPage with -1 or 1 in the wiBuilderMain frame to step to the previous
      // or next element.
      ret.append("<td style='width:20px'>").append(
          "<a class='tbar' ").append("href=\"javascript:gotoPage(-1)\" ")
          .append("target=\"wiBuilderMain\">").append(
              "<img src=\"images/icons/uparrow.gif\" title=\"").append(
              i18n(context, "Elemento anterior")).append("\" border=\"0\"></a>")
          .append("</td><td style='width:20px'>");
      ret.append("<a class='tbar' href=\"javascript:gotoPage(1)\" "
          + "target=\"wiBuilderMain\">");
      ret.append("<img src=\"images/icons/downarrow.gif\" title=\"").append(
          i18n(context, "Pr\u00f3ximo elemento")).append("\" border=\"0\"></a></td>");
    } else {
      ret.append("<td style='width:20px'>&nbsp;</td>");
      ret.append("<td style='width:20px'>&nbsp;</td>");
    }
    context.put("elementsNavigator", ret.toString());
    return makeToolBar(context, "tlbpag01.html");
  }

  /**
   * <p>
   * Constrói a toolbar de visão do projeto
   * </p>
   * 
   * @param context
   *          Contexto WI
   * @return String com a toolbar de visão do projeto
   */
  public static String makeProjToolBar(WIMap context) {
    // The relations icon is added only when an id is present and the view is "dbdef". It is stored
    // under "dbRelation" for the template.
    if (!context.get("id").equals("")) {
      if (context.get("type").equals("dbdef")) {
        String relation = "<a class='tbar' "
          + "href=\"javascript:abreDBRelations();\">";
        relation += "<img src=\"images/icons/rel.gif\" title=\""
          + i18n(context, "Relacionamentos") + "\"";
        relation += " border=\"0\"></a>";
        context.put("dbRelation", relation);
      }
    }
    // "isCvs" is set to "no" only for projects that are not under CVS. Otherwise the key keeps
    // whatever value the context already held.
    if (!BuilderDef.read().isCvsProject(context.get("NPRJ"))) {
      context.put("isCvs", "no");
    }
    return makeToolBar(context, "tlbprj01.html");
  }

  /**
   * Processa o template de uma toolbar
   * 
   * @param context
   *          Contexto WI
   * @param fileName
   *          Nome do template
   * @return String com a toolbar processada
   */
  protected static String makeToolBar(WIMap context, String fileName) {
    // The named builder page is read as a resource and processed against the context with
    // recursive processing enabled. The output is returned as a String rather than written to a
    // response.
    ProducerParam param = new ProducerParam();
    param.setInput(Directory.bldPageAsResource(fileName));
    param.setWIMap(context);
    param.setRecursive(true);
    new Producer(param).execute();
    return param.getOutput();
  }

  /**
   * <p>
   * Mostra no respectivo Writer a representação em hexadecimal
   * </p>
   * 
   * @param text
   *          Texto
   * @param out
   *          Writer de saída
   */
  protected static void showBytes(String text, PrintWriter out) {
    // text.getBytes uses the platform charset. toHexString widens each signed byte, so bytes of
    // 0x80 and above show as eight digits: 0xC3 appears as "ffffffc3", while 'A' appears as "41".
    // Values are not zero-padded, so 10 shows as "a".
    byte[] bytes = text.getBytes();
    String tmp = "";
    int i = 0;
    while (i < bytes.length) {
      tmp += Integer.toHexString(bytes[i++]) + " ";
    }
    alert(out, tmp);
  }

  /**
   * Mostra a data no formato médio do locale padrão
   * 
   * @param dateDMY
   *          Data. Formato [DD/MM/YYYY]
   * @return String contendo a data formatada
   */
  public static String showDate(String dateDMY) {
    // A null or empty input gives "". Otherwise the date is parsed by stringToDate and formatted
    // in the MEDIUM style of the JVM's default locale.
    if (dateDMY != null && !dateDMY.equals("")) {
      Locale loc = Locale.getDefault();
      Date exp = stringToDate(dateDMY);
      return DateFormat.getDateInstance(DateFormat.MEDIUM, loc).format(exp);
    } else {
      return "";
    }
  }

  /**
   * Converte a data de String para Date
   * 
   * @param dateDMY
   *          Data. Formato [DD/MM/YYYY]
   * @return Objeto Date
   */
  public static Date stringToDate(String dateDMY) {
    if (dateDMY != null && !dateDMY.equals("")) {
      Calendar calendar = Calendar.getInstance();
      // The pieces split on "/" are numbered from 1: piece 3 is the year, piece 2 the month and
      // piece 1 the day. A non-numeric piece throws NumberFormatException.
      int ano = Integer.parseInt(new StringA(dateDMY).piece("/", 3));
      int mes = Integer.parseInt(new StringA(dateDMY).piece("/", 2));
      int dia = Integer.parseInt(new StringA(dateDMY).piece("/", 1));
      // The month is reduced by one because Calendar months start at 0. Only year, month and day
      // are set, so the time of day stays at the current clock time. The default lenient calendar
      // rolls out-of-range values, so day 32 becomes the first day of the following month.
      calendar.set(ano, mes - 1, dia);
      return calendar.getTime();
    } else {
      return null;
    }
  }

  /**
   * <p>
   * Mostra uma mensagem
   * </p>
   * 
   * @param msg
   *          Mensagem
   * @param out
   *          Writer de saída
   * @param context
   *          Contexto WI
   */
  public static void showMsg(String msg, PrintWriter out, WIMap context) {
    // After the alert, the page sends the whole top window to the Login page with start=on, and
    // the same flag is set in the context. The writer is flushed so the redirect reaches the
    // browser at once.
    alert(out, msg);
    context.put("start", "on");
    out.println("<script>top.window.location=\"Login?start=on\"</script>");
    out.flush();
  }

  /**
   * <p>
   * Mostra parâmetros da classe Java
   * </p>
   * 
   * @param context
   *          WIMap
   * @param className
   *          Nome da Classe
   * @return Os parâmetros da classe Java
   */
  public static String showJavaParameters(WIMap context, String className) {
    // Both parameter lists are read by reflection from the project's class and then passed on to
    // be rendered.
    JavaParameter[] inputParams = getInputParameters(context, className);
    JavaParameter[] outputParams = getOutputParameters(context, className);
    return showJavaParameters(context, inputParams, outputParams);
  }

  /**
   * <p>
   * Mostra os parâmetros do Java
   * </p>
   * 
   * @param context
   *          Contexto WI
   * @param inputParams
   *          Parâmetros de Entrada
   * @param outputParams
   *          Parâmetros de Saída
   * @return String Os parâmetros do Java
   */
  public static String showJavaParameters(WIMap context,
      JavaParameter[] inputParams, JavaParameter[] outputParams) {
    // Only when both lists are null is "" returned, with the context left untouched. A single null
    // list is replaced by an empty array.
    if (inputParams == null && outputParams == null) {
      return "";
    }
    if (inputParams == null) {
      inputParams = new JavaParameter[0];
    }
    if (outputParams == null) {
      outputParams = new JavaParameter[0];
    }
    // Current values come from the context's "jParam." sub-map. When that map exists, the
    // "fromBuilder" flag is written into the context's own map rather than a copy.
    WIMap paramValues = (WIMap) context.getObj("jParam.");
    if (paramValues == null) {
      paramValues = new WIMap();
    }
    paramValues.put("fromBuilder", "true");
    // The page is rendered with field names prefixed "jParam.". It is both stored under
    // "parameters" and returned.
    String resp = getParametersPage(inputParams, outputParams, paramValues,
        "jParam.");
    context.put("parameters", resp);
    return resp.toString();
  }

  /**
   * <p>
   * Obtém o objeto da Classe referente ao Projeto
   * </p>
   * 
   * @param context
   *          Contexto WI
   * @param className
   *          Nome da Classe
   * @return Objeto da Classe referente ao Projeto
   */
  public static Class getUserClass(WIMap context, String className) {
    // The context must hold the builder's ServletContext under "wi.servletcontext".
    ServletContext sc = (ServletContext) context
        .getObj("wi.servletcontext");
    // Reaches the project's own web application through its context path, which needs
    // cross-context access. Without that access the call gives null, and an error is raised unless
    // coredoc is "true", in which case null is returned.
    sc = sc.getContext("/" + context.get("wi.proj.id"));
    if (sc == null && !context.get("coredoc").equals("true")) {
      String msg = DevelFunction.i18n(context,
          "WI-Builder n\u00e3o \u00e9 Cross Context");
      throw new br.com.prisara.devel.exception.WIException(msg);
    }
    try {
      // The class is loaded through the loader that the project's web application publishes as its
      // "classloader" attribute. A missing loader or an unknown class gives null, not an
      // exception.
      ClassLoader cl = (sc == null) ? null : (ClassLoader) sc.getAttribute("classloader");
      if (cl == null) {
        return null;
      }
      return cl.loadClass(className);
    }
    catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Obtém os parâmetros de entrada da classe Java
   * 
   * @param context
   *          Contexto WI
   * @param className
   *          Nome da Classe
   * @return Parâmetros de entrada da classe Java
   */
  public static JavaParameter[] getInputParameters(WIMap context,
      String className) {
    return getParameters("Input", context, className);
  }

  /**
   * Obtém os parâmetros de saída da classe Java
   * 
   * @param context
   *          Contexto WI
   * @param className
   *          Nome da Classe
   * @return Parâmetros de saída da classe Java
   */
  public static JavaParameter[] getOutputParameters(WIMap context,
      String className) {
    return getParameters("Output", context, className);
  }

  /**
   * Lê, por reflexão, os parâmetros de entrada ou saída da classe Java
   * 
   * @param type
   *          "Input" ou "Output"
   * @param context
   *          Contexto WI
   * @param className
   *          Nome da Classe
   * @return Os parâmetros lidos até o momento de um eventual erro
   */
  private static JavaParameter[] getParameters(String type, WIMap context,
      String className) {
    List resp = new ArrayList();
    try {
      // The interface and the connector base class are loaded through the same project loader as
      // the user class. isAssignableFrom compares Class objects, and the builder's own copies
      // would not match classes defined by another loader.
      Class cl = getUserClass(context, className);
      Class ip = getUserClass(context,
          InterfaceParameters.class.getName());
      Class ac = getUserClass(context,
          AbstractConnector.class.getName());
      if (cl != null) {
        // The class is instantiated through its no-argument constructor before its type is
        // checked. A class that fits neither parent type gives an empty array.
        Object obj = cl.newInstance();
        if (ip.isAssignableFrom(cl) || ac.isAssignableFrom(cl)) {
          // The method name is "getInputParameters" or "getOutputParameters". Each returned
          // element is read through its own getDescription, getVarId, getValue and getHint
          // methods, which must return Strings, and is copied into a builder-side JavaParameter.
          Method m = cl.getMethod("get" + type + "Parameters");
          Object[] o = (Object[]) m.invoke(obj);
          for (int i = 0; i < o.length; i++) {
            m = o[i].getClass().getMethod("getDescription");
            String desc = (String) m.invoke(o[i]);
            m = o[i].getClass().getMethod("getVarId");
            String varId = (String) m.invoke(o[i]);
            m = o[i].getClass().getMethod("getValue");
            String value = (String) m.invoke(o[i]);
            m = o[i].getClass().getMethod("getHint");
            String hint = (String) m.invoke(o[i]);
            JavaParameter jp = new JavaParameter(varId, desc, hint);
            jp.setValue(value);
            resp.add(jp);
          }
          return (JavaParameter[]) resp.toArray(new JavaParameter[resp.size()]);
        }
      } else {
        // An unknown class is only logged, and the call then returns an empty array.
        getErrorLog().write("BldFunction", className, "Class Not Found: "
            + className);
      }
    }
    catch (Exception err) {
      // Every exception is logged. Only WIException, such as the cross-context error from
      // getUserClass, reaches the caller. Other failures return the parameters gathered before the
      // error.
      getErrorLog().write("BldFunction", className, err);
      if (err instanceof br.com.prisara.devel.exception.WIException) {
        throw (WIException) err;
      }
    }
    return (JavaParameter[]) resp.toArray(new JavaParameter[resp.size()]);
  }

  /**
   * Obtém as definições de plugin dos projetos locais
   * 
   * @return String contendo as definições de plugin dos projetos locais
   */
  public static String[] getPluginDefs() {
    // Every resource named "plugin.xml" visible to the class loader that loaded Login is read, one
    // String per jar or folder, decoded with the platform charset. The first failure ends the scan
    // and keeps the definitions read so far.
    List list = new ArrayList();
    ClassLoader cl = Login.class.getClassLoader();
    try {
      Enumeration en = cl.getResources("plugin.xml");
      while (en.hasMoreElements()) {
        Object element = en.nextElement();
        list.add(new String(loadBytes((URL) element)));
      }
    }
    catch (Exception e) {
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  /**
   * <p>
   * Carregar os bytes
   * </p>
   * 
   * @param url
   *          Objeto URL
   * @return O array de bytes
   */
  public static byte[] loadBytes(URL url) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    InputStream is = null;
    try {
      is = url.openStream();
      // Reads in 10000-byte blocks. An IOException while opening or reading returns the bytes
      // read up to that point, and the stream is closed either way.
      byte[] bytes = new byte[10000];
      int ln = 0;
      while ((ln = is.read(bytes)) > 0) {
        baos.write(bytes, 0, ln);
      }
      baos.flush();
      baos.close();
      is.close();
    }
    catch (IOException e) {
      try { if (is != null) is.close(); } catch (IOException e2) {}
    }
    return baos.toByteArray();
  }

  /**
   * Monta o combo de Templates
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @return String com o combo de Templates
   */
  public static String getTemplatesCombo(ProjectBuilder prj, String selected) {
    // Template names may contain the &#187; marker. It is removed for the value and for the
    // comparison with selected, but kept in the label. Options are not closed and are not
    // separated by line breaks.
    String[] templates = prj.getTemplates();
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < templates.length; i++) {
      ret.append("<option");
      String aux = StringA.change(templates[i], "&#187;", "");
      if (selected.equals(aux)) {
        ret.append(" selected");
      }
      ret.append(" value='");
      ret.append(aux).append("'");
      ret.append(">").append(templates[i]);
    }
    return ret.toString();
  }

  /**
   * Combo JSPF
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @return String com o combo JSPF
   */
  public static String getJspfCombo(ProjectBuilder prj, String selected) {
    // Names come from the *.jspf files in the project's jspf definition folder, with ".jspf"
    // removed. Each option starts on a new line and is closed with </option>.
    String templatesDir = Directory.prjDef(prj, "jspf");
    String[] templates = Function
        .listDir(templatesDir, "*.jspf", true, false, true);
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < templates.length; i++) {
      String name = StringA.piece(templates[i], ".jspf", 1);
      ret.append("\n<option");
      if (selected.equals(name)) {
        ret.append(" selected");
      }
      ret.append(" value='").append(name).append("'>").append(name).append(
          "</option>");
    }
    return ret.toString();
  }

  /**
   * <p>
   * Verifica as funções
   * </p>
   * 
   * @param prj
   */
  public static void chkFunctions(AbstractProject prj) {
    // Each standard engine function whose id has no mapping yet (getFunction gives "") is mapped
    // to the class of the same name in br.com.prisara.function. Existing mappings are left as they
    // are, so a project can point an id at its own class.
    String[] ids = new String[] { "DateFormat", "DecodeDES", "EncodeDES",
        "EncodeMD5", "Eval", "ExtractPassword", "FileCopy", "HtmlFilter", "If",
        "Mkdir", "NumberFormat", "Piece", "Random", "TextFormat",
        "GenericFormat", "Phonetics", "In", "Include" };
    for (int i = 0; i < ids.length; i++) {
      if (prj.getFunction(ids[i]).equals("")) {
        prj.addFunction(ids[i], "br.com.prisara.function." + ids[i]);
      }
    }
    // The short aliases are matched to names by position: tf to TextFormat, df to DateFormat, nf
    // to NumberFormat, gf to GenericFormat and md5 to EncodeMD5. Both arrays must keep the same
    // length and order.
    String[] shortIds = new String[] { "tf", "df", "nf", "gf", "md5" };
    String[] names = new String[] { "TextFormat", "DateFormat", "NumberFormat",
        "GenericFormat", "EncodeMD5" };
    for (int i = 0; i < shortIds.length; i++) {
      if (prj.getFunction(shortIds[i]).equals("")) {
        prj.addFunction(shortIds[i], "br.com.prisara.function." + names[i]);
      }
    }
  }

  /**
   * <p>
   * Copia os libs
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param isUpdate
   *          É uma atualização
   */
  public static void copyLibs(AbstractProject prj, boolean isUpdate) {
    // Jars are copied from the builder's WEB-INF/lib into the project's WEB-INF/lib, which is
    // created if it is missing. A folder that cannot be listed is treated as empty.
    File libDir = new File(Directory.getBuilderDir(), "WEB-INF/lib");
    File destDir = new File(Directory.prjPath(prj), "WEB-INF/lib/");
    destDir.mkdirs();
    File[] bldFiles = libDir.listFiles();
    if (bldFiles == null) {
      bldFiles = new File[0];
    }
    File[] appFiles = destDir.listFiles();
    if (appFiles == null) {
      appFiles = new File[0];
    }
    // A jar is managed when the text before its first "-", plus "-", occurs in this list. For
    // example, "commons-io-x.jar" has prefix "commons", and "commons-" is found. The test is a
    // substring search on the whole list, not an exact match.
    String jars = "ant-,wi-,jdom-,search-,graph-,webservice-,jakarta-,commons-"
        + ",tiles-,extra-";
    String ignore1 = "wi-mjavarepository";
    String ignore2 = "wi-singlesignonrepository";
    // On an update, the two repository jars are withheld unless the project already has them. The
    // loop below clears a name when a matching jar is found in the project. On a first copy both
    // names are cleared, so neither is withheld for this reason.
    if (!isUpdate) {
      ignore1 = "";
      ignore2 = "";
    }
    Set prefs = new HashSet();
    for (int appIndex = 0; appIndex < appFiles.length; appIndex++) {
      String pref = StringA.piece(appFiles[appIndex].getName(), "-", 1);
      if (jars.indexOf(pref + "-") > -1) {
        if (appFiles[appIndex].getName().startsWith(ignore1)) {
          ignore1 = "";
        }
        if (appFiles[appIndex].getName().startsWith(ignore2)) {
          ignore2 = "";
        }
        // Every managed jar already in the project is deleted and its prefix recorded. This stops
        // an older version with a different suffix from remaining next to the new one.
        appFiles[appIndex].delete();
        prefs.add(pref);
      }
    }
    for (int bldIndex = 0; bldIndex < bldFiles.length; bldIndex++) {
      File fl = bldFiles[bldIndex];
      String pref = StringA.piece(fl.getName(), "-", 1);
      if (!fl.getName().endsWith(".jar") || jars.indexOf(pref + "-") == -1) {
        continue;
      }
      if (fl.getName().equals(ignore1 + ".jar")) {
        continue;
      }
      if (fl.getName().equals(ignore2 + ".jar")) {
        continue;
      }
      // Jars that belong only to the builder, those starting with wi-builder- and wi-report-, are
      // never copied into a project.
      if (fl.getName().startsWith("wi-builder-")) {
        continue;
      }
      if (fl.getName().startsWith("wi-report-")) {
        continue;
      }
      File dest = new File(destDir, fl.getName());
      // On an update, only prefixes the project had before are copied back. A project that never
      // had a "graph-" jar does not get one. A first copy brings in every managed jar.
      if (isUpdate && !prefs.contains(pref)) {
        continue;
      }
      Function.copyFile(fl.getAbsolutePath(), dest.getAbsolutePath());
    }
  }

  /**
   * <p>
   * Cabeçalho da listagem do projeto
   * </p>
   * 
   * @param out
   */
  public static void listingHead(PrintWriter out) {
    // The page is the head of a streaming log. A timer scrolls to the bottom every 100 ms while
    // output arrives, and onload scrolls once more and stops the timer. The body and html elements
    // are left open for the caller's output.
    out.println("<html><head>"
        + "<link rel='StyleSheet' href='builder.css' type='text/css'>");
    out
        .println("</head><body style='font-family:Arial; font-size:10pt; "
            + "background-color:#f9f9f9' onload='window."
            + "scroll(0,1000000); clearInterval(sc)'>");
    out.println("<script type='text/javascript'>var sc = setInterval("
        + "'window.scroll(0,1000000);', 100)</script>");
  }

  /**
   * <p>
   * Regenerar o JSP
   * </p>
   * 
   * @param out
   *          Writer de saída
   * @param prj
   *          Objeto do Projeto do WI
   * @param showOk
   *          Mostra o OK
   */
  public static void regenJsp(PrintWriter out, ProjectBuilder prj,
      boolean showOk) {
    // Only grids returned under type "SQL" that are linear and have a non-empty style get new
    // models. Each one has its layout rebuilt, its content segmented and the result written back
    // to its definition.
    List list = prj.getGrids("SQL");
    out.println("<pre>Gerando Modelos dos Grids");
    out.flush();
    for (int i = 0; i < list.size(); i++) {
      String gdId = (String) list.get(i);
      ProjectElement ele = prj.getGrids().getElement(gdId);
      if (!(ele instanceof AbstractGridLinear)) {
        continue;
      }
      AbstractGridLinear grid = (AbstractGridLinear) ele;
      String style = grid.getStyle();
      if (style.equals("")) {
        continue;
      }
      // Each line is flushed as soon as it is written so the browser shows progress during a long
      // regeneration.
      out.println("  " + grid.getId() + " - " + style);
      out.flush();
      try {
        GridLayout.makeLayout(grid);
        new GridBuilder(null, out).segmentContent(grid);
        ((ProjectElementsBuilder) prj.getGrids()).write(grid);
      } catch(NullPointerException err) {
          err.printStackTrace(System.out);
      }
    }
    out.println("<pre>Gerando JSP");
    out.flush();
    // After the grids, the whole project's JSPs are generated for the project's current CVS user,
    // with progress written to the same page.
    JspGenerator gen = new JspGenerator(prj.getId(), prj.getCvsUser());
    gen.setOut(out);
    gen.makeProject(true);
    // With showOk, an OK button returning to the ProjComp projdef view is added and the document
    // opened by listingHead is closed.
    if (showOk) {
      out
          .println("</pre><center><button class='button' "
              + "onclick=\"location='ProjComp?type=projdef&"
              + "action=show';\" onmouseover='this.className=\"buttonOver\"' "
              + "onmouseout='this.className=\"button\"'>ok</button></center>"
              + "</body></html>");
    }
  }

  /**
   * <p>
   * Copia o Jar do ITX
   * </p>
   * 
   * @param prj
   * @param isUpdate
   */
  public static void copyItxJar(String prj, boolean isUpdate) {
    File destDir = new File(Directory.prjPath(prj, "WEB-INF/lib"));
    // The plugin descriptor registered under this fixed namespace names its jar in the root
    // element's ID attribute. The jar is taken from the builder's plugins folder. Without a
    // descriptor nothing happens.
    Document itxDoc = Plugins.getJarByNamespace("prisara.com.br");
    if (itxDoc != null) {
      String itxJar = itxDoc.getRootElement().getAttributeValue("ID");
      File orig = new File(Directory.bldPlugins(itxJar));
      File dest = new File(destDir, itxJar);
      // An update only refreshes a jar the project already has, while a first copy always adds it.
      if (isUpdate && !dest.isFile()) {
        return;
      }
      Function.copyFile(orig.getAbsolutePath(), dest.getAbsolutePath());
    }
  }

  /**
   * <p>
   * Verifica os arquivos
   * </p>
   * 
   * @param sourceDir
   *          Diretório de origem
   * @param targetDir
   *          Diretório de destino
   * @param putInCvs
   *          É para colocar no CVS
   */
  public static void chkFiles(String sourceDir, String targetDir,
      boolean putInCvs) {
    // Each of the five default assets is copied only when it is missing from the target, so
    // project changes are never overwritten. The add and delete icons come from images/icons in
    // the source but are placed in images in the target.
    File f = new File(targetDir, "css/page.css");
    if (!f.exists()) {
      String path = sourceDir + "/page.css";
      Function.copyFile(path, f.getAbsolutePath(), true);
      // With putInCvs, each newly copied file is also added to CVS. Files that already existed are
      // not touched.
      if (putInCvs) {
        new CvsFunction().add(f.getAbsolutePath());
      }
    }
    f = new File(targetDir, "js/page.js");
    if (!f.exists()) {
      String path = sourceDir + "/page.js";
      Function.copyFile(path, f.getAbsolutePath(), true);
      if (putInCvs) {
        new CvsFunction().add(f.getAbsolutePath());
      }
    }
    f = new File(targetDir, "images/save.gif");
    if (!f.exists()) {
      String path = sourceDir + "/images/save.gif";
      Function.copyFile(path, f.getAbsolutePath(), true);
      if (putInCvs) {
        new CvsFunction().add(f.getAbsolutePath());
      }
    }
    f = new File(targetDir, "images/add.gif");
    if (!f.exists()) {
      String path = sourceDir + "/images/icons/add.gif";
      Function.copyFile(path, f.getAbsolutePath(), true);
      if (putInCvs) {
        new CvsFunction().add(f.getAbsolutePath());
      }
    }
    f = new File(targetDir, "images/delete.gif");
    if (!f.exists()) {
      String path = sourceDir + "/images/icons/delete.gif";
      Function.copyFile(path, f.getAbsolutePath(), true);
      if (putInCvs) {
        new CvsFunction().add(f.getAbsolutePath());
      }
    }
  }

  /**
   * Monta o combo de Databases
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Databases
   */
  public static String getDatabasesCombo(ProjectBuilder prj, 
      String selected, WIMap context) {
    // This version offers the WI-JAVA option and keeps the list order unchanged.
    return getDatabasesCombo(prj, selected, context, true, false);
  }

  /**
   * Monta o combo de Databases
   * 
   * @param prj
   *          ProjectBuilder WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @param useJava
   *          Mostra opção Java
   * @param useBld
   *          Mostra opção Builder
   * @return String com o combo de Databases
   */
  public static String getDatabasesCombo(ProjectBuilder prj, String selected,
      WIMap context, boolean useJava, boolean useBld) {
    // A null selected is treated as "". Unlike most combos here, this list has no empty prompt
    // option.
    if (selected == null) {
      selected = "";
    }
    StringBuffer ret = new StringBuffer();
    if (prj == null) {
      return "";
    }
    DatabasesBuilder databases = (DatabasesBuilder)prj.getDatabases();
    Database db = null;
    boolean hasSelected = false;
    List list = databases.get(true);
    // Collections.sort is stable, so the order within each group is kept. For example, [app, bldA,
    // x, bldB] becomes [bldA, bldB, app, x].
    if (useBld) {
      // The "bld" databases come first; every other pair compares as equal.
      Collections.sort(list, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          Database db1 = (Database) o1;
          Database db2 = (Database) o2;
          if (db2.getId().startsWith("bld") && !db1.getId().startsWith("bld")) {
            return 1;
          }
          if (db1.getId().startsWith("bld") && !db2.getId().startsWith("bld")) {
            return -1;
          }
          return 0;
        }
      });
    }
    Iterator i = list.iterator();
    while (i.hasNext()) {
      db = (Database) i.next();
      if (db == null) {
        continue;
      }
      String herd = "";
      // Databases that the project's own getDatabase does not return get the &#187; prefix in
      // their label.
      if (prj.getDatabases().getDatabase(db.getId()) == null) {
        herd = "&#187;";
      }
      String id = db.getId();
      String sel = "";
      // hasSelected records whether the stored value matched one of the listed options.
      if (id.equals(selected)) {
        sel = "selected ";
        hasSelected = true;
      }
      ret.append("<option ").append(sel).append("value='").append(id).append(
        "'>").append(herd + id).append("\r\n");
    }
    if (useJava) {
      String javaSelected = "";
      // WI-JAVA is a pseudo-entry labelled "Java Class" that counts as a match for selected.
      if (selected.equals("WI-JAVA")) {
        hasSelected = true; 
        javaSelected = " selected ";
      }
      ret.append("<option value='WI-JAVA'" + javaSelected + ">" + 
        "Java Class" + "\n");
    }
    // A stored value that matched nothing gets a selected option with an empty value and the label
    // "[Removido] name". The name is HTML-escaped, so the form shows the missing reference but
    // submits empty. This also happens for "WI-JAVA" when useJava is false.
    if (!hasSelected && !selected.equals("")) {
      ret.append("<option selected value=''>[");
      ret.append(i18n(context, "Removido")).append("] ").append(
        StringAHtml.textToHtml(selected, false, false)).append("\r\n");
    }

    return ret.toString();
  }
  
  /**
   * <p>
   * Combo de Combos
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param selected
   *          Valor do combo selecionado
   * @param context
   *          Contexto WI
   * @return String com o combo de Combos
   */
  public static String getCombosCombo(AbstractProject prj, String selected,
      WIMap context) {
    if (prj == null) {
      return "";
    }
    StringBuffer ret = new StringBuffer();
    ret.append("<option value=''>[").append(i18n(context, "Selecione"))
        .append("...]\r\n");
    StringComparator sc = new StringComparator();
    sc.setIgnoreCase(true);
    ProjectElementsBuilder cmbs =
    	(ProjectElementsBuilder)prj.getCombos();
    // Combo ids come from keySet("", true) and are sorted case-insensitively. Ids missing from the
    // project's own combo key set get the &#187; prefix.
    List list = new ArrayList(cmbs.keySet("", true));
    Collections.sort(list, sc);
    for (int i = 0; i < list.size(); i++) {
      String comboId = list.get(i).toString();
      String herd = "";
      if (!prj.getCombos().keySet().contains(comboId)) {
        herd = "&#187;";
      }
      String sel = comboId.equals(selected) ? "selected " : "";
      ret.append("<option ").append(sel).append("value='").append(comboId)
          .append("'>").append(herd).append(comboId).append("\r");
    }
    return ret.toString();
  }

  /**
   * <p>
   * Obtém o Objeto do Projeto, fazendo o checkout quando o usuário CVS muda
   * </p>
   * 
   * @param wiMap
   *          Contexto WI
   * @return O projeto ou null se não existir
   */
  public synchronized static ProjectBuilder getProject(WIMap wiMap) {
    // The method is synchronized on the class, so lookups and checkouts for all requests run one
    // at a time. A new ProjectsBuilder is created for the context's CVS user on each call, and an
    // unknown "NPRJ" gives null.
    String cvsUser = wiMap.get("cvsUser");
    ProjectsBuilder prjs = new ProjectsBuilder(cvsUser);
    ProjectBuilder prj = prjs.get(wiMap.get("NPRJ"));
    // When the project's CVS user differs from the request's, the user is switched and the project
    // is checked out for that user. "wi.needJSP" is then set so callers know to regenerate JSPs.
    // If the checkout fails with IOException, the failure is logged and the project is still
    // returned with the new user set.
    if (prj != null && !prj.getCvsUser().equals(cvsUser)) {
      try {
        prj.setCvsUser(cvsUser);
        new CvsFunction().checkoutProject(prj);
        wiMap.put("wi.needJSP", "true");
      }
      catch (IOException e) {
        getErrorLog().write("DevelFunction", "getProject", e);
      }
    }
    return prj;
  }

  /**
   * <p>
   * Producer do WI
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param wiMap
   *          Contexto WI
   * @param out
   *          Writer de saída
   * @param isWSP
   */
  public static void producer(ProjectBuilder prj, WIMap wiMap, Writer out,
      boolean isWSP) {
    // The preview uses a fresh context instead of the caller's. It starts with the wi.iswsp flag
    // and whatever the layout adds through makeHTML.
    WIMap myContext = new WIMap();
    myContext.put("wi.iswsp", isWSP + "");
    Layout lay = getLayout(wiMap, false);
    lay.makeHTML(myContext, isWSP);

    StringWriter sw = new StringWriter();
    // The first pass fills the chosen template with the layout's own variables, through the
    // Layout-based producer overload.
    producer(lay, prj, myContext, sw);
    StringA page = new StringA(sw.toString());
    if (!isWSP) {
      // For a preview (not WSP), the project variables are cloned from "bld-properties.prjvars."
      // so the shared map is not changed. A clone of the caller's "wi." map is also attached, and
      // that map must be present.
      WIMap bldContext = (WIMap) wiMap.getObj("bld-properties.prjvars.");
      if (bldContext == null) {
        bldContext = new WIMap();
      } else {
        bldContext = bldContext.cloneMe();
      }
      myContext.putAll(bldContext.getAsMap());
      myContext.putObj("wi.", ((WIMap) wiMap.getObj("wi.")).cloneMe());
      IntFunction.loadInitParams(myContext, prj);
      // Question marks inside grid variables are escaped before the variables are collected and
      // the page is processed.
      page.set(changeGrid(page.toString()));
      Set vars = getVars(page.toString());
      sw = new StringWriter();
      // The utigen02.html script is rendered with the caller's context and inserted right after
      // the "<HEAD>" tag.
      makeHTML(wiMap, sw, "utigen02.html");
      String js = sw.toString();
      page.set(page.change("<HEAD>", "<HEAD>" + js, false));
      // Any variable in the page that has no value is set to its own "|name|" text, so the preview
      // shows the placeholder rather than an empty string. For example, an unset |cliente.nome|
      // stays visible as |cliente.nome|.
      for (Iterator iter = vars.iterator(); iter.hasNext();) {
        String key = iter.next().toString();
        if (!myContext.containsKey(key)) {
          myContext.put(key, "|" + key + "|");
        }
      }
      ProducerParam param = new ProducerParam();
      param.setInput(page);
      param.setOutput(out);
      param.setWIMap(myContext);
      param.addProtectedPipe("-");
      new Producer(param).execute();
    } else {
      try {
        out.write(page.toString());
        out.flush();
      }
      catch (Exception ex) {
        getErrorLog().write("WIzard - producer", "Write Error", ex);
      }
    }
  }

  /**
   * <p>
   * Producer do WI
   * </p>
   * 
   * @param lay
   *          Layout da página WI
   * @param prj
   *          Objeto do Projeto do WI
   * @param context
   *          Contexto WI
   * @param out
   *          Writer de saída
   */
  public static void producer(Layout lay, ProjectBuilder prj,
      WIMap context, Writer out) {
    // Substitution is a plain text replacement of "|key|" with its value for every key in the
    // context, taken in key-set order. A value that itself contains another |key| is replaced only
    // if that key comes later in the order. Write errors are ignored, and the writer is not
    // flushed here.
    boolean isWSP = context.get("wi.iswsp").equalsIgnoreCase("true");
    StringA page = new StringA(getTemplateContent(prj, lay, isWSP));
    List keys = new ArrayList(context.keySet());
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.get(i);
      page.set(page.change("|" + key + "|", context.get(key)));
    }
    try {
      out.write(page.toString());
    }
    catch (Exception ex) {
    }
  }

  /**
   * <p>
   * Altera Grids
   * </p>
   * 
   * @param page
   *          Página do WI
   * @return String modificada de Grids
   */
  private static String changeGrid(String page) {
    // Finds each |grid.…| variable regardless of case, using the lower-cased copy only for
    // positions and slicing the original. Every "?" inside such a variable becomes "&#63;", e.g.
    // "x|GRID.a?b|y" becomes "x|GRID.a&#63;b|y". Text outside these variables is copied unchanged.
    String low = page.toLowerCase();
    StringBuffer resp = new StringBuffer();
    int pos = 0;
    int from = 0;
    while ((pos = low.indexOf("|grid.", from)) > -1) {
      resp.append(StringA.mid(page, from, pos - 1));
      // Without a closing pipe, the rest of the page is taken as the variable and a closing pipe
      // is appended.
      int next = page.indexOf("|", pos + 1);
      if (next == -1) {
        next = page.length();
      }
      String key = StringA.mid(page, pos + 1, next - 1);
      key = StringA.change(key, "?", "&#63;");
      resp.append("|" + key + "|");
      from = next + 1;
    }
    resp.append(StringA.mid(page, from, page.length()));
    return resp.toString();
  }

  /**
   * Obtém o Layout da página
   * 
   * @param context
   *          Contexto WI
   * @param reload
   * @return O Layout da página
   */
  public static Layout getLayout(WIMap context, boolean reload) {
    // A Layout already cached under "wi.layout" is returned as it is, so the reload flag has no
    // effect on that path.
    Layout lay = null;
    if (context.getObj("wi.layout") != null) {
      lay = (Layout) context.getObj("wi.layout");
      return lay;
    }
    // The page comes from "pageWizard". A missing project or page gives null, and nothing is
    // cached.
    String pageName = context.get("pageWizard");
    ProjectBuilder prj = getProject(context);
    if (prj == null) {
      return null;
    }
    PageBuilder page = null;
    if (prj.getPages().getElement(pageName) != null) {
      page = (PageBuilder) prj.getPages().getElement(pageName);
    }
    if (page == null) {
      return null;
    }
    // The page's layout is read while holding the shared Layout.sync lock. It is then updated,
    // reloaded if requested, and cached under "wi.layout" for later calls in the same context.
    synchronized (Layout.sync) {
      lay = page.getLayout(context);
    }
    lay.update();
    if (reload) {
      lay.reload();
    }
    context.putObj("wi.layout", lay);
    return lay;
  }

  /**
   * Obtém o conteúdo do template
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param lay
   *          Layout da página WI
   * @param isWSP
   *          É WSP
   * @return Conteúdo do template
   */
  public static String getTemplateContent(ProjectBuilder prj, 
                                          Layout lay, boolean isWSP) {
    String templateContent = "";
    // The page header's template is used when it names one and that template has content.
    // Otherwise the project's default template is used.
    String pageTemplate = lay.getHeader().getTemplate();
    if (pageTemplate.equals("")) {
      templateContent = prj.getTemplateContent();
    } else {
      templateContent = prj.getTemplateContent(pageTemplate);
      if (templateContent.equals("")) {
        templateContent = prj.getTemplateContent();
      }
    }
    // For a preview (not WSP), a template containing a <tiles:insertTemplate tag is set aside and
    // the builder's own utigen20.html is used. The same fallback applies when no template content
    // is found at all.
    if (!isWSP && templateContent.indexOf("<tiles:insertTemplate") > -1) {
      templateContent = "";
    }
    if (templateContent.equals("")) {
      templateContent = Directory.bldPageAsResource("utigen20.html");
    }
    return templateContent;
  }
  
  /**
   * <p>
   * Cria todos os arquivos web relativos ao projeto
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   */
  public static void makeWebAppFiles(AbstractProject prj) {
    if (prj == null) {
    	return;
    }
    File webxml = new File(
      Directory.prjPath(prj.getId(), "/WEB-INF/web.xml"));
    File appxml = new File(
      Directory.prjPath(prj.getId(), "/WEB-INF/application.xml"));
    File jbossxml = new File(
      Directory.prjPath(prj.getId(), "/WEB-INF/jboss-app.xml"));
    String webcont = 
    	new FileIO(webxml.getAbsolutePath(), 'r').readText();
    // web.xml must declare a servlet named after the project plus "_wsp". For project "loja", that
    // is <servlet-name>loja_wsp</servlet-name>. Without it, web.xml and both application
    // descriptors are deleted so that the code below writes them again from the builder's
    // templates.
    if (webcont.indexOf("<servlet-name>" + prj.getId() + "_wsp" + 
      "</servlet-name>") == -1) {
      webxml.delete();
      appxml.delete();
      jbossxml.delete();
    }
	  // Every file below is written only when it is missing, so changes made in the project
	  // survive later calls.
	  if(!webxml.exists()) {
      String content = Directory.bldPageAsResource("web_xml.def");
      content = StringA.change(content, "|project|", prj.getId());
      content = StringA.change(content, "|title|", prj.getTitle());
      new FileIO(webxml.getAbsolutePath(), 'w').writeText(content);
	  }
    File tilesxml = new File(
        Directory.prjPath(prj.getId(), "/WEB-INF/tiles.xml"));
    if (!tilesxml.exists()) {
      String content = Directory.bldPageAsResource("tiles_xml.def");
      new FileIO(tilesxml.getAbsolutePath(), 'w').writeText(content);
    }
    // The project "wipatch" gets only web.xml and tiles.xml.
    if(prj.getId().equals("wipatch")) {
      return;
    }
	  if(!appxml.exists()) {
      String content = Directory.bldPageAsResource("application_xml.def");
      content = StringA.change(content, "|project|", prj.getId());
      new FileIO(appxml.getAbsolutePath(), 'w').writeText(content);
	  }
    if(!jbossxml.exists()) {
      String content = Directory.bldPageAsResource("jboss_xml.def");
      content = StringA.change(content, "|project|", prj.getId());
      new FileIO(jbossxml.getAbsolutePath(), 'w').writeText(content);
	  }
    File errorJsp = 
      new File(Directory.prjPath(prj.getId(), "/error.jsp"));
    if (!errorJsp.exists()) {
      new FileIO(errorJsp.getAbsolutePath(), 'w').
                                   writeText(
                                        Directory.
                                        bldPageAsResource(
                                                      "error_jsp.def"));
    }
    File rerenderJsp = 
      new File(Directory.prjPath(prj.getId(), "/rerender.jsp"));
    if (!rerenderJsp.exists()) {
      new FileIO(rerenderJsp.getAbsolutePath(), 'w').
                                        writeText(
                                        Directory.
                                        bldPageAsResource(
                                                      "rerender_jsp.def"));
    }
    File rerenderJs = new File(Directory.prjPath(prj.getId(), 
                                               "/js/rerender.js"));
    if (!rerenderJs.exists()) {
      // The js folder is created before rerender.js is copied from the builder folder.
      rerenderJs.getParentFile().mkdirs();
      Function.copyFile(Directory.getBuilderDir() + 
                        "/rerender.js",
                        rerenderJs.getAbsolutePath());
    }
    File expiredJsp = new File(Directory.prjPath(prj.getId(), 
                                                 "/expired.jsp"));
    if(!expiredJsp.exists()) {
      String content = Directory.bldPageAsResource("expired_jsp.def");
      String link = "";
      // The |link| placeholder in expired.jsp becomes an anchor to the project's login page in the
      // top frame, with a tmp.rnd query parameter taken from wi.random. With no login page, the
      // placeholder is replaced by an empty string.
      String login = prj.getLoginPage().trim();
      if(!login.equals("")) {
        String token = "?tmp.rnd=<wi:out var=\"wi.random\"/>";
        link = "<a target=\"_top\" href=\"/" + prj.getId() +
        "/" + login + token + "\">";
        link += "Clique aqui para retornar" + "</a>";
      }
      content = StringA.change(content, "|link|", link);
      new FileIO(expiredJsp.getAbsolutePath(), 
                           'w').writeText(content);
    }
    File pcJsp = new File(Directory.prjPath(prj.getId(), 
                                           "/precompile.jsp"));
    if (!pcJsp.exists()) {
      new FileIO(pcJsp.getAbsolutePath(), 'w').writeText(
            Directory.bldPageAsResource("precompile_jsp.def"));
    }
    File pageCss = new File(Directory.prjPath(prj.getId(), 
                                              "css/page.css"));
    if(!pageCss.exists()) {
      String path = Directory.getBuilderDir() + "/page.css";
      Function.copyFile(path, pageCss.getAbsolutePath(), true);
    }
    File dest = new File(Directory.prjPath(prj.getId(), 
      "WEB-INF/build.xml"));
    if(!dest.exists()) {
      String buildWar = Directory.bldPageAsResource("buildwar.def");
      buildWar = StringA.change(buildWar, "|project|", prj.getId());
      new FileIO(dest.getAbsolutePath(), 'w').writeText(buildWar);
    }
    File wiCoreTld = new File(Directory.prjPath(prj.getId(), 
      "/WEB-INF/wicore.tld"));
    if(!wiCoreTld.exists()) {
      String content = Directory.bldPageAsResource("wicore_tld.def");
      new FileIO(wiCoreTld.getAbsolutePath(), 'w').writeText(content);
    }
    File wiTld = new File(Directory.prjPath(prj.getId(), 
      "/WEB-INF/wi.tld"));
    if(!wiTld.exists()) {
      String content = Directory.bldPageAsResource("wi_tld.def");
      new FileIO(wiTld.getAbsolutePath(), 'w').writeText(content);
    }
  }

  /**
   * <p>
   * Propriedades do Builder
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param bldProps
   *          Propriedades de entrada
   */
  public static void bldProperties(AbstractProject prj, WIMap bldProps) {
    // The new map is attached under "prjvars." before it is filled. It then receives the project's
    // WEB-INF/constants.xml and the initial parameters of the project and its parents. producer
    // reads project variables under "bld-properties.prjvars.", which matches when bldProps is that
    // sub-map.
    WIMap prjvars = new WIMap();
    bldProps.putObj("prjvars.", prjvars);
    String cnts = "/WEB-INF/constants.xml";
    File file = new File(Directory.prjPath(prj.getId(), cnts));
    br.com.prisara.engine.Constants.populate(file, prjvars);
    readProperties(prj, prjvars, true);
  }

  /**
   * <p>
   * Ler as propriedades
   * </p>
   * 
   * @param prj
   *          Objeto do Projeto do WI
   * @param context
   *          Contexto WI
   * @param useParent
   *          É para usar o pai
   */
  public static void readProperties(AbstractProject prj, WIMap context,
      boolean useParent) {
    if (prj == null || context == null) {
      return;
    }
    // Parents are handled first and recursively, so the topmost ancestor's parameters are loaded
    // first and this project's last. With useParent false, only this project's parameters are
    // loaded. The parent must be a ProjectBuilder because of the cast.
    ProjectBuilder parent = (ProjectBuilder) prj.getParent();

    if (parent != null && useParent) {
      readProperties(parent, context, true);
    }
    IntFunction.loadInitParams(context, prj);
  }
}

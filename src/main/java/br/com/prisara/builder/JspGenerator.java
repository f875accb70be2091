package br.com.prisara.builder;

import br.com.prisara.builder.component.DatabasesBuilder;
import br.com.prisara.builder.component.HostsBuilder;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractActionElement;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.CompFunction;
import br.com.prisara.component.Database;
import br.com.prisara.component.Host;
import br.com.prisara.component.KillElement;
import br.com.prisara.component.Page;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.ProjectProfile;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.exception.WIException;
import br.com.prisara.integration.JspPipeConverter;
import br.com.prisara.util.Encrypter;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Gerador de páginas JSP.<br>
 * <br>
 * Responsável por criar os códigos JSP. Da mesma forma que o Servlet Generator
 * do Tomcat. Os códigos JSP gerados são todos baseados nas classes do pacote
 * "br.com.prisara.component".
 */
public class JspGenerator {

  /**
   * Escritor, para imprimir mensagens.
   */
  private PrintWriter out;

  /**
   * Projecto que está sendo montado.
   */
  private ProjectBuilder project;

  /**
   * Diretório de destino dos JSPs do projeto.
   */
  private String destDir;

  /**
   * Nome da aplicação web.
   */
  private String webApp;

  /**
   * Indica se deve ser precompilado.
   */
  private boolean preCompile = true;

  /**
   * Conversor de pipes JavaScript para JSP.
   */
  private JspPipeConverter converter = new JspPipeConverter();

  /**
   * Construtor.
   *
   * @param proj Nome do projeto.
   * @param user Nome do usuário do CVS.
   */
  public JspGenerator(String proj, String user) {
    this.project = new ProjectsBuilder(user).get(proj);
    // Static setting, so the last generator constructed decides the project CompFunction uses.
    CompFunction.setProject(this.project);
    this.destDir = Directory.prjPath(this.project);
    this.webApp = proj;
    // A CVS user gets a private web app path. For example, project "loja" with user "dev" becomes
    // "loja/WI-CVS/dev".
    if (!user.equals("")) {
      this.webApp += "/WI-CVS/" + user;
    }
  }

  /**
   * Monta os arquivos de definição do projeto.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeProject() {
    return makeProject(false);
  }

  /**
   * Monta o projeto do início ao fim, mas o compilamento parcial também é
   * possível.
   *
   * @param full Indica que está compilando o projeto todo.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeProject(boolean full) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // monta os arquivos global e específico do projeto
    makeProjectDef("");

    List profiles = this.project.getProfiles();
    for (int i = 0; i < profiles.size(); i++) {
      ProjectProfile profile = (ProjectProfile) profiles.get(i);
      makeProjectDef(profile.getId());
    }

    if (full == false) {
      return true;
    }

    // a pré-compilação deve ser desativada
    this.preCompile = false;

    // estarta de contagem de elementos (Combo, Grid, Event e Page)
    String id;
    ProjectElementsBuilder elements;

    // combos
    out("  Combos");
    elements = (ProjectElementsBuilder) this.project.getCombos();
    // tot counts every id, but num advances only on success, so the last printed number can be
    // lower than tot.
    int tot = elements.keySet("", true).size(), num = 1;
    Iterator comboIt = elements.keySet("", true).iterator();
    while (comboIt.hasNext()) {
      id = (String) comboIt.next();
      if (makeCombo(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // grids
    out("  Grids");
    elements = (ProjectElementsBuilder) this.project.getGrids();
    tot = elements.keySet("", true).size();
    num = 1;
    Iterator gridIt = elements.keySet("", true).iterator();
    while (gridIt.hasNext()) {
      id = (String) gridIt.next();
      if (makeGrid(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // events
    out("  Events");
    elements = (ProjectElementsBuilder) this.project.getEvents();
    tot = elements.keySet("", true).size();
    num = 1;
    Iterator eventIt = elements.keySet("", true).iterator();
    while (eventIt.hasNext()) {
      id = (String) eventIt.next();
      if (makeEvent(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // downloads
    out("  Downloads");
    elements = (ProjectElementsBuilder) this.project.getDownloads();
    tot = elements.keySet("", true).size();
    num = 1;
    Iterator downloadIt = elements.keySet("", true).iterator();
    while (downloadIt.hasNext()) {
      id = (String) downloadIt.next();
      if (makeDownload(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // uploads
    out("  Uploads");
    elements = (ProjectElementsBuilder) this.project.getUploads();
    tot = elements.keySet("", true).size();
    num = 1;
    Iterator uploadIt = elements.keySet("", true).iterator();
    while (uploadIt.hasNext()) {
      id = (String) uploadIt.next();
      if (makeUpload(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // webServices
    out("  WebServices");
    elements = (ProjectElementsBuilder) this.project.getWebServices();
    tot = elements.keySet("", true).size();
    num = 1;
    Iterator webServiceIt = elements.keySet("", true).iterator();
    while (webServiceIt.hasNext()) {
      id = (String) webServiceIt.next();
      if (makeWebService(id)) {
        out("    " + (num++) + "/" + tot + ": " + id);
      }
    }

    // pages
    out("  Pages");
    elements = (ProjectElementsBuilder) this.project.getPages();
    // Sorted copy of the page ids. The "*novo*" entry is left out and never built.
    Set ids = new TreeSet(elements.keySet("", true));
    ids.remove("*novo*");
    tot = ids.size();
    num = 1;
    Iterator pageIt = ids.iterator();
    while (pageIt.hasNext()) {
      id = (String) pageIt.next();
      try {
        if (makePage(id, full)) {
          out("    " + (num++) + "/" + tot + ": " + id);
        }
      } catch (WIException e) {
        // A page that fails is reported in red and still counted, and the build goes on with the
        // next page.
        out("    <span style='color:red'>" + (num++) + "/" + tot + ": " + id + " - Erro: " + e.getMessage() + "</span>");
      }
    }

    return true;
  }

  /**
   * Monta uma página especifica e todas as suas dependencias.
   *
   * @param page ID da página.
   *
   * @return true em caso de sucesso.
   */
  public boolean makePage(String page) {
    return makePage(page, false);
  }

  /**
   * Monta uma página especifica e todas as suas dependencias, a montagem pode
   * ser parcial, para casos de monte do projeto completo.
   *
   * @param pageId ID da página.
   * @param full Indica que está compilando o projeto todo.
   *
   * @return true em caso de sucesso.
   */
  public boolean makePage(String pageId, boolean full) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // pesquisa o objeto page
    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getPages();
    PageBuilder page = (PageBuilder) map.getElement(pageId, true);
    if (page == null) {
      return false;
    }

    return makePage(pageId, page.getContent(), full);
  }

  /**
   * Monta uma página especifica e todas as suas dependencias, a montagem pode
   * ser parcial, para casos de monte do projeto completo.
   *
   * @param pageId ID da página.
   * @param content Conteúdo da página.
   * @param full Indica que está compilando o projeto todo.
   *
   * @return true em caso de sucesso.
   */
  public boolean makePage(String pageId, String content, boolean full) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // pesquisa o objeto page
    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getPages();
    PageBuilder page = (PageBuilder) map.getElement(pageId, true);
    if (page == null) {
      return false;
    }

    // pega o nome do diretório
    String dirPage = page.getId();
    int lst = dirPage.lastIndexOf("/");
    if (lst == -1) {
      lst = 0;
    }

    // verifica se o diretório existe, se não existir cria
    File dir = new File(this.destDir + "/" + StringA.mid(dirPage, 0, lst - 1));
    if (!dir.isDirectory()) {
      dir.mkdir();
      if (!this.project.getCvsUser().equals("")) {
        new CvsFunction().add(dir.getAbsolutePath());
      }
    }

    // xhtml or jsf
    if (page.isJsf() == true) {
      write(this.destDir + "/" + pageId + ".xhtml", content);
      return true;
    }

    // insere o formulário para montagem automática do grid
    content = insertGridForm(content);

    // monta o conteúdo do html/jsp
    String body = this.converter.execute(content).trim();

    // verifica se deve montar também o pre e pos elements da página
    if (full) {
      // Pre and pos files are rebuilt only on a full build. A single-page build leaves them as
      // they are.
      makePrePosPage(page, true);
      makePrePosPage(page, false);
    }

    // define o arquivo de destino da página
    String dest = this.destDir + "/" + pageId + ".jsp";
    // Evaluated before the page is written, because the file exists afterwards.
    boolean putInCvs = (new File(dest).exists() == false) && (!this.project.getCvsUser().equals(""));

    // verifica se a sessão é invalidada pela página
    boolean hasInvalidate = false;
    List kills = page.getPrePage().getKills();
    Iterator it = kills.iterator();
    while (it.hasNext()) {
      KillElement kill = (KillElement) it.next();
      // Any kill whose object contains "wi.session.id" makes the page directive session='false'.
      if (kill.getWIObj().indexOf("wi.session.id") != -1) {
        hasInvalidate = true;
        break;
      }
    }

    // inicializa o StringWriter
    StringWriter memoryCache = new StringWriter();
    PrintWriter fileOut = new PrintWriter(memoryCache);

    // monta o cabeçalho da página
    fileOut.print(startPageComplete("Page", page, false, hasInvalidate));
    // Only the exact value "ON" adds the rerender include. It goes before the last "\n</body>" of
    // the converted body, or at the end when there is none.
    if (page.getRerender().equals("ON")) {
      String tag = "<jsp:include page=\"/rerender.jsp\"/>";
      int index = body.toLowerCase().lastIndexOf("\n</body>");
      if (index > -1) {
        body = body.substring(0, index) + tag + body.substring(index);
      } else {
        body += tag;
      }
    }

    // escreve o conteúdo
    fileOut.print(body);

    // escreve o rodapé da página
    fileOut.print("<w:endPage/>");

    fileOut.close();

    // monta o arquivo JSP da página
    write(dest, memoryCache.toString());

    // adiciona o arquivo novo ao ignore do CVS
    if (putInCvs) {
      new CvsFunction().ignore(dest);
    }

    return true;
  }

  /**
   * Monta a declaração de página para o inicio do código JSP.
   *
   * @param info Informação sobre a página.
   * @param errorPage WSP de página de erro.
   * @param isErrorPage Indica que é uma página de erro.
   * @param hasInvalidate Indica que a sessão é invalidada pela página.
   *
   * @return String contendo a declaração.
   */
  private String startPage(String info, String errorPage, boolean isErrorPage, boolean hasInvalidate) {
    StringBuffer resp = new StringBuffer();
    resp.append("<%@ page info='" + info + "'\n");
    resp.append("  language='java' session='" + (!hasInvalidate) + "' ");
    // isErrorPage takes precedence over errorPage. For example, errorPage "erro" produces
    // errorPage='erro.wsp'. An empty name adds no attribute.
    if (isErrorPage) {
      resp.append("isErrorPage='true' ");
    } else if (!errorPage.equals("")) {
      resp.append("errorPage='" + errorPage + ".wsp' ");
    }
    resp.append("\n%>");
    return resp.toString();
  }

  /**
   * Monta o cabeçalho completo da página.
   *
   * @param pageInfo Informação sobre a página.
   * @param page Classe de componente com definições de página.
   * @param pre Indica que está no contexto de Pre-Page.
   *
   * @param hasInvalidate Indica que a sessão é invalidada pela página.
   * @return String contendo o cabeçalho.
   */
  private String startPageComplete(String pageInfo, Page page, boolean pre, boolean hasInvalidate) {
    StringBuffer resp = new StringBuffer();
    // página de erro
    String errorPage = "";
    boolean isErrorPage = false;
    if (page != null) {
      errorPage = page.getErrorPageName();
      isErrorPage = page.isErrorPage();
    }
    resp.append(startPage(pageInfo, errorPage, isErrorPage, hasInvalidate));

    // taglibs padrão
    if (this.project.isMakeCompatible() == false) {
      resp.append("<%@ taglib\n  prefix='c' uri='http://java.sun.com/jsp/jstl/core'\n%>");
      resp.append("<%@ taglib\n  prefix='fmt' uri='http://java.sun.com/jsp/jstl/fmt'\n%>");
    }
    resp.append("<%@ taglib\n  prefix='tiles' uri='http://tiles.apache.org/tags-tiles'\n%>");
    resp.append("<%@ taglib\n  prefix='w' uri='/wicore'\n%>");
    resp.append("<%@ taglib\n  prefix='wi' uri='/wi'\n%>");

    // A read failure in taglibs.txt is only printed. The header is still built, without the
    // project taglibs.
    try {
      resp.append(projectTaglibs());
    } catch (IOException e) {
      e.printStackTrace();
    }

    // inicializa a página
    if ((page != null) && !pre) {
      resp.append("<w:initPage name=\"" + page.getId() + "\">");
      resp.append("<jsp:useBean\n  id=\"wipage\" ");
      resp.append("type=\"br.com.prisara.component.Page\"\n/>");
      resp.append(CompFunction.setProperties(page, "wipage"));
      resp.append("</w:initPage>");
    }

    return resp.toString();
  }

  /**
   * Monta o código de um combo pelo seu ID.
   *
   * @param combo Nome do combo.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeCombo(String combo) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getCombos();

    return makeProjectElement("Combo", map.getElement(combo, true));
  }

  /**
   * Monta o código e classes de um grid pelo seu ID.
   *
   * @param gridId Nome do grid.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeGrid(String gridId) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // monta o grid
    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getGrids();
    ProjectElement ele = map.getElement(gridId, true);
    boolean ok = makeProjectElement("Grid", ele);

    // monta os arquivos necessários para o render
    if (ok && (ele instanceof AbstractGridLinear)) {
      AbstractGridLinear grid = (AbstractGridLinear) ele;
      String content = grid.getContentStart();
      String dest = this.destDir + "/grids/" + grid.getId() + "/" + "start.jsp";
      makeGridElement(dest, content);
      content = grid.getContentRowStart();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "rowstart.jsp";
      makeGridElement(dest, content);
      content = grid.getContentRegister();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "register.jsp";
      makeGridElement(dest, content);
      content = grid.getContentNoRegister();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "noregister.jsp";
      makeGridElement(dest, content);
      content = grid.getContentRowEnd();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "rowend.jsp";
      makeGridElement(dest, content);
      content = grid.getContentNoRow();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "norow.jsp";
      makeGridElement(dest, content);
      content = grid.getContentEnd();
      dest = this.destDir + "/grids/" + grid.getId() + "/" + "end.jsp";
      makeGridElement(dest, content);
    }

    return ok;
  }

  /**
   * Monta o código de um event pelo seu ID.
   *
   * @param event Nome do event.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeEvent(String event) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getEvents();

    return makeProjectElement("Event", map.getElement(event, true));
  }

  /**
   * Monta o código de um download pelo seu ID.
   *
   * @param download Nome do download.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeDownload(String download) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getDownloads();

    return makeProjectElement("Download", map.getElement(download, true));
  }

  /**
   * Monta o código de um upload pelo seu ID.
   *
   * @param upload Nome do upload.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeUpload(String upload) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getUploads();

    return makeProjectElement("Upload", map.getElement(upload, true));
  }

  /**
   * Monta o código de um webservice pelo seu ID.
   *
   * @param webservice Nome do webservice.
   *
   * @return true em caso de sucesso.
   */
  public boolean makeWebService(String webservice) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getWebServices();

    return makeProjectElement("WebService", map.getElement(webservice, true));
  }

  /**
   * Monta o código de um elemento de projecto pelo seu ID.
   *
   * @param type String com o tipo do elemento.
   *
   * @param ele Elemento de projecto.
   *
   * @return true em caso de sucesso.
   */
  private boolean makeProjectElement(String type, ProjectElement ele) {
    // verifica se o elemento foi recuperado
    if (ele == null) {
      return false;
    }

    // primeiro verifica se o diretório já existe
    String dest = this.destDir + "/" + type.toLowerCase() + "s/" + ele.getId() + ".jsp";
    // Grids get a folder of their own, destDir/grids/<id>/grid.jsp, which also holds their
    // fragment files. For example, Combo "uf" goes to destDir/combos/uf.jsp.
    if (type.equalsIgnoreCase("grid")) {
      dest = this.destDir + "/grids/" + ele.getId() + "/grid" + ".jsp";
    }
    File dir = (new File(dest)).getParentFile();
    // mkdir creates only the last level, so the type folder must already exist or be creatable in
    // one step.
    if (dir.isDirectory() == false) {
      dir.mkdir();
    }

    // inicializa o StringBuffer
    StringBuffer header = new StringBuffer();
    header.append(startPage(type + " Element", "", false, false));

    // taglibs padrão
    header.append("<%@ taglib\n  prefix='w' uri='/wicore'\n%>");
    header.append("<%@ taglib\n  prefix='wi' uri='/wi'\n%>");

    try {
      header.append(projectTaglibs());
    } catch (IOException e) {
      e.printStackTrace();
    }

    header.append(ele.toJSP().trim());

    // gera o arquivo JSP a partir da classe ProjectElement
    write(dest, header.toString());

    return true;
  }

  /**
   * Monta o código de Pre-Page através de um PageID.
   *
   * @param pageId ID da página.
   *
   * @return true em caso de sucesso.
   */
  public boolean makePrePage(String pageId) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // pesquisa o objeto page
    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getPages();
    PageBuilder page = (PageBuilder) map.getElement(pageId, true);
    if (page == null) {
      return false;
    }

    // gera o arquivo JSP de Pre-Page
    makePrePosPage(page, true);

    return true;
  }

  /**
   * Monta o código de Pos-Page através de um PageID.
   *
   * @param pageId ID da página.
   *
   * @return true em caso de sucesso.
   */
  public boolean makePosPage(String pageId) {
    // verifica se foi especificado o projeto
    if (this.project == null) {
      return false;
    }

    // pesquisa o objeto page
    ProjectElementsBuilder map = (ProjectElementsBuilder) this.project.getPages();
    PageBuilder page = (PageBuilder) map.getElement(pageId, true);
    if (page == null) {
      return false;
    }

    // gera o arquivo JSP de Pos-Page
    makePrePosPage(page, false);

    return true;
  }

  /**
   * Monta o código de um Pre-Page ou Pos-Page.
   *
   * @param page Classe de componente com definições de página.
   *
   * @param pre Indica o tipo de monte, se é Pre-Page ou Pos-Page.
   */
  private void makePrePosPage(PageBuilder page, boolean pre) {
    String type = "Pre";

    if (!pre) {
      type = "Pos";
    }

    // For page id "vendas/lista" this gives destDir/vendas/lista_pre.jsp or
    // destDir/vendas/lista_pos.jsp.
    String dest = this.destDir + "/" + page.getId() + "_" + type.toLowerCase() + ".jsp";

    // inicializa o StringWriter
    StringWriter memoryCache = new StringWriter();
    PrintWriter fileOut = new PrintWriter(memoryCache);

    // monta o cabeçalho da página
    String info = type + "-Page Elements";
    // Passes pre=true so the header leaves out the w:initPage block with the page bean. Pre/pos
    // files print their own empty w:initPage tag instead.
    fileOut.print(startPageComplete(info, page, true, false));

    // inicializa o objeto w:initPage
    fileOut.print("<w:initPage/>");

    // recupera a lista de elementos da página
    AbstractPageAction lista = null;

    if (pre) {
      lista = page.getPrePage();
    } else {
      lista = page.getPosPage();
    }

    for (int i = 0; i < lista.size(); i++) {
      // nulo inicial pois o id do objeto já possui 0
      String reg = lista.get(i + "");
      String rType = StringA.piece(reg, ",", 1);
      String rSeq = StringA.piece(reg, ",", 2);

      // pega o elemento de ação
      AbstractActionElement ele = lista.getPageElement(rType, rSeq);
      if (ele != null) {
        String text = ele.toJSP();
        if (!text.equals("")) {
          fileOut.print(ele.toJSP());
        }
      }
    }

    // fecha o StringWriter
    fileOut.print("<w:endPage/>");
    fileOut.close();

    // verifica se deve escrever no arquivo
    boolean write = true;

    // With no elements, an existing pre/pos file is blanked through FileIO, because write()
    // ignores empty content. A new header-only file is never created.
    if (lista.size() == 0) {
      if (new File(dest).exists()) {
        new FileIO(dest, 'W').writeText("");
      }
      write = false;
    }

    // monta o arquivo JSP de Pre-Page ou Pos-Page
    if (write) {
      write(dest, memoryCache.toString());
    }
  }

  /**
   * Monta o código de um elemento de grid.
   *
   * @param dest Nome destino.
   * @param content Conteúdo WebInterpreter.
   *
   * @return true em caso de sucesso.
   */
  private boolean makeGridElement(String dest, String content) {
    // antes verifica se o diretório existe
    File dir = (new File(dest)).getParentFile();
    if (dir.isDirectory() == false) {
      dir.mkdir();
    }

    // inicializa o StringWriter
    StringWriter memoryCache = new StringWriter();
    PrintWriter fileOut = new PrintWriter(memoryCache);

    // monta o cabeçalho da página
    String type = StringA.piece((new File(dest)).getName(), ".jsp", 1);
    String info = "Grid Element - " + type.toUpperCase();
    fileOut.print(startPageComplete(info, null, false, false));

    // Empty content still produces a file holding only the header, so the fragment always exists.
    if (!content.equals("")) {
      fileOut.print("<w:setGridElement>");
      fileOut.print(this.converter.execute(content));
      fileOut.print("</w:setGridElement>");
    }

    // fecha o StringWriter
    fileOut.close();

    // monta o arquivo
    write(dest, memoryCache.toString());

    return true;
  }

  /**
   * Monta os arquivos do projeto, através do objeto "Project" da aplicação, é
   * montado o project.jsp.
   *
   * @param profile Nome do profile.
   *
   * @return boolean, retorna true em caso de sucesso.
   */
  private boolean makeProjectDef(String profile) {
    String dest = this.destDir + "/project.jsp";
    // An empty profile writes project.jsp. For example, profile "prod" writes project-prod.jsp.
    // makeProject writes the empty profile first, then one file per profile.
    if (!profile.equals("")) {
      dest = this.destDir + "/project-" + profile + ".jsp";
    }

    // inicializa o StringWriter
    StringWriter memoryCache = new StringWriter();
    PrintWriter fileOut = new PrintWriter(memoryCache);

    // monta o cabeçalho da página
    fileOut.print(startPage("Project", "", false, false));

    // inicializa o objeto w:initProject
    fileOut.println("<%@ taglib");
    fileOut.println("  prefix='w' uri='/wicore'");
    fileOut.println("%><w:initProject/><jsp:useBean");
    fileOut.print("  id=\"project\" ");
    fileOut.print("type=\"br.com.prisara.component.Project\"\n/>");

    // monta o objeto StringBuffer com as propriedades gerais do projeto
    StringBuffer resp = new StringBuffer();

    CompFunction.setProperty(resp, "project", "title", this.project.getTitle());
    CompFunction.setProperty(resp, "project", "javaPackage", this.project.getJavaPackage());
    CompFunction.setProperty(resp, "project", "timezone", this.project.getTimezone());
    // The version comes from WIVersion, not from the project definition.
    CompFunction.setProperty(resp, "project", "version", WIVersion.VERSION);
    CompFunction.setProperty(resp, "project", "requestScope", this.project.isRequestScope() + "");
    makeProjectLogin(resp);

    // parametros de log
    BuilderDef builder = BuilderDef.read();
    String engineLog = builder.getLog("ENGINE", this.project.getId());
    CompFunction.setProperty(resp, "project", "requestLog", engineLog);

    String sqlLog = builder.getLog("SQL", this.project.getId());
    CompFunction.setProperty(resp, "project", "sqlLog", sqlLog);

    // logsdir
    String logsdir = this.project.getlogsdir();
    CompFunction.setProperty(resp, "project", "logsdir", logsdir);

    // prepospage
    String prepospage = this.project.getPrePosPage();
    CompFunction.setProperty(resp, "project", "prePosPage", prepospage);

    // DBLogDatabase e DBLogTable
    CompFunction.setProperty(resp, "project", "DBLogDatabase", this.project.getDBLogDatabase());
    CompFunction.setProperty(resp, "project", "DBLogTable", this.project.getDBLogTable());

    // imprime o conteúdo do objeto StringBuffer
    fileOut.print(resp.toString().trim());

    // insere todos os parâmetros
    makeInitParams(fileOut, profile);

    // insere todas as functions
    makeFunctions(fileOut);

    // insere todas as colunas de log
    makeDBLogColumns(fileOut);

    // monta os objetos de bancos de dados
    makeDatabaseDef(fileOut, profile);

    // monta os objetos de Hosts
    makeHostDef(fileOut, profile);

    // fecha o StringWriter
    fileOut.close();

    // monta o arquivo
    write(dest, memoryCache.toString());

    return true;
  }

  /**
   * Insere todos os init-params do projeto, globais.
   *
   * @param fileOut Escritor, para a saída do conteúdo.
   *
   * @param profile Nome do profile.
   */
  private void makeInitParams(PrintWriter fileOut, String profile) {
    // pega a lista completa de parametros
    String id, value;
    Set paramIds;
    Map params = new HashMap();
    AbstractProject proj = this.project;

    // Walks from the project up through its parents. The first value found for an id wins, so a
    // child project overrides its parent.
    while (proj != null) {
      // recupera todos os parametros do projeto
      paramIds = proj.getInitParamIds(profile);
      Iterator it = paramIds.iterator();

      while (it.hasNext()) {
        id = (String) it.next();
        value = proj.getInitParam(id, profile);

        if (params.containsKey(id) == false) {
          params.put(id, value);
        }
      }

      // pega a origem do projeto (extended)
      proj = proj.getParent();
    }

    if (params.size() > 0) {
      // recupera todos os parametros do projeto
      Iterator it = new TreeSet(params.keySet()).iterator();

      while (it.hasNext()) {
        id = (String) it.next();
        value = (String) params.get(id);
        value = CompFunction.filterTagAttribute(value);

        fileOut.println("<w:addProjectProperty");
        fileOut.print("  type=\"InitParam\" ");
        fileOut.print("name=\"" + id + "\" ");
        fileOut.println("value=\"" + value + "\"");
        fileOut.print("/>");
      }
    }
  }

  /**
   * Insere todas as functions do projeto.
   *
   * @param fileOut Escritor, para a saída do conteúdo.
   */
  private void makeFunctions(PrintWriter fileOut) {
    // lista todos os ids de funções
    List ids = new ArrayList(this.project.getFunctionsId());

    // An empty function list writes nothing. Functions are written in the order the project
    // returns their ids.
    if ((ids == null) || (ids.size() == 0)) {
      return;
    }

    Iterator it = ids.iterator();
    String id, value;
    while (it.hasNext()) {
      id = (String) it.next();
      value = this.project.getFunction(id);
      value = CompFunction.filterTagAttribute(value);

      fileOut.println("<w:addProjectProperty");
      fileOut.print("  type=\"Function\" ");
      fileOut.print("name=\"" + id + "\" ");
      fileOut.println("value=\"" + value + "\"");
      fileOut.print("/>");
    }
  }

  /**
   * Insere os parâmetros de DBLogColumn do projeto.
   *
   * @param fileOut Escritor, para a saída do conteúdo.
   */
  private void makeDBLogColumns(PrintWriter fileOut) {
    // lista todos os ids de dblogcolumns
    List ids = new ArrayList(this.project.getDBLogColumnsId());

    // An empty list of DBLogColumns writes nothing.
    if ((ids == null) || (ids.size() == 0)) {
      return;
    }

    Iterator it = ids.iterator();
    String id, value;
    while (it.hasNext()) {
      id = (String) it.next();
      value = this.project.getDBLogColumn(id);
      value = CompFunction.filterTagAttribute(value);

      fileOut.println("<w:addProjectProperty");
      fileOut.print("  type=\"DBLogColumn\" ");
      fileOut.print("name=\"" + id + "\" ");
      fileOut.println("value=\"" + value + "\"");
      fileOut.print("/>");
    }
  }

  /**
   * Monta os objetos de Banco de Dados.
   *
   * @param fileOut Escritor, para a saída do conteúdo.
   *
   * @param profile Nome do profile.
   */
  private void makeDatabaseDef(PrintWriter fileOut, String profile) {
    // recupera todos os bancos de dados
    DatabasesBuilder databases = (DatabasesBuilder) this.project.getDatabases();
    List dbList = databases.get(true);

    // pega cada elemento e cria o conteúdo
    Iterator it = dbList.iterator();
    StringBuffer aux = new StringBuffer();
    String pass, user;

    while (it.hasNext()) {
      // pega o objeto wi.db
      aux.setLength(0);
      Database db = (Database) it.next();

      // pega o id do banco, e substitui os caracteres
      String id = StringA.changeChars("database_" + db.getId(), "-()", "_");

      fileOut.println("<w:setProjectElement");
      fileOut.print("  type=\"Database\" name=\"" + id + "\"");
      // realName is emitted only when that replacement changed the id, so the original id can be
      // recovered.
      if (!db.getId().equals(StringA.changeChars(db.getId(), "-()", "_"))) {
        fileOut.print(" realName=\"" + db.getId() + "\"");
      }
      fileOut.println();
      fileOut.println("/><jsp:useBean");
      fileOut.print("  id=\"" + id + "\" ");
      fileOut.println("type=\"br.com.prisara.component.Database\"");
      fileOut.print("/>");

      // gera código para o banco de dados
      CompFunction.setProperty(aux, id, "type", db.getType(profile));
      CompFunction.setProperty(aux, id, "alias", db.getAlias(profile));
      CompFunction.setProperty(aux, id, "loginTimeout", db.getLoginTimeout(profile) + "");
      CompFunction.setProperty(aux, id, "queryTimeout", db.getQueryTimeout(profile) + "");
      CompFunction.setProperty(aux, id, "QTMessage", db.getQTMessage(profile));
      CompFunction.setProperty(aux, id, "connectionTimeout", db.getConnectionTimeout(profile) + "");
      CompFunction.setProperty(aux, id, "maxConnections", db.getMaxConnections(profile));
      CompFunction.setProperty(aux, id, "DBTimeLog", db.getDBTimeLog(profile) + "");

      user = db.getUser(profile);
      // Credentials are emitted only when a user is set. The password is written encoded by
      // Encrypter.encodeDES, not as stored.
      if (user.equals("") == false) {
        pass = db.getPass(profile);
        Encrypter enc = new Encrypter(pass);
        pass = enc.encodeDES();

        aux.append("<w:setPropertyUser\n");
        aux.append("  name=\"" + "database_");
        // Rebuilds the same name as id, so w:setPropertyUser targets the bean declared above.
        aux.append(StringA.changeChars(db.getId(), "-()", "_") + "\" ");
        aux.append("user=\"" + user + "\" pass=\"" + pass + "\"\n");
        aux.append("/>");
      }

      // imprime o conteúdo do StringBuffer
      fileOut.print(aux.toString().trim());
    }
  }

  /**
   * Monta os objetos de Hosts.
   *
   * @param fileOut Escritor, para a saída do conteúdo.
   *
   * @param profile Nome do profile.
   */
  private void makeHostDef(PrintWriter fileOut, String profile) {
    // recupera todos os hosts
    HostsBuilder hosts = this.project.getHosts();
    List hostList = hosts.get(true);

    // pega cada elemento e cria o conteúdo
    Iterator it = hostList.iterator();
    StringBuffer aux = new StringBuffer();
    String pass, user;

    while (it.hasNext()) {
      // pega o objeto wi.host
      aux.setLength(0);
      Host host = (Host) it.next();

      // pega o id do host, e substitui os caracteres
      String id = StringA.changeChars("host_" + host.getId(), "-()", "_");

      fileOut.println("<w:setProjectElement");
      fileOut.print("  type=\"Host\" name=\"" + id + "\"");
      if (!host.getId().equals(StringA.changeChars(host.getId(), "-()", "_"))) {
        fileOut.print(" realName=\"" + host.getId() + "\"");
      }
      fileOut.println();
      fileOut.println("/><jsp:useBean");
      fileOut.print("  id=\"" + id + "\" ");
      fileOut.println("type=\"br.com.prisara.component.Host\"");
      fileOut.print("/>");

      // gera código para o host
      CompFunction.setProperty(aux, id, "protocol", host.getProtocol());
      CompFunction.setProperty(aux, id, "address", host.getAddress(profile));
      CompFunction.setProperty(aux, id, "port", host.getPort(profile));

      user = host.getUser(profile);
      // As with databases, host credentials are written only when a user is set, with the password
      // encoded.
      if (user.equals("") == false) {
        pass = host.getPass(profile);
        Encrypter enc = new Encrypter(pass);
        pass = enc.encodeDES();

        aux.append("<w:setPropertyUser\n");
        aux.append("  name=\"" + "host_");
        aux.append(StringA.changeChars(host.getId(), "-()", "_") + "\" ");
        aux.append("user=\"" + user + "\" pass=\"" + pass + "\"\n");
        aux.append("/>");
      }

      // imprime o conteúdo do StringBuffer
      fileOut.print(aux.toString().trim());
    }
  }

  /**
   * Monta os objetos de Login.
   *
   * @param resp Classe StringBuffer, para receber o conteúdo gerado.
   */
  private void makeProjectLogin(StringBuffer resp) {
    // verifica se a segurança está ativada
    if (this.project.getLoginActive().equals("ON") == false) {
      return;
    }

    CompFunction.setProperty(resp, "project", "loginActive", this.project.getLoginActive());
    CompFunction.setProperty(resp, "project", "loginDatabase", this.project.getLoginDatabase());
    CompFunction.setProperty(resp, "project", "loginSql", this.project.getLoginSql());
    CompFunction.setProperty(resp, "project", "loginSqlFilter", this.project.getLoginSqlFilter());
    CompFunction.setProperty(resp, "project", "loginType", this.project.getLoginType());
    CompFunction.setProperty(resp, "project", "loginMD5", this.project.getLoginMD5());
    CompFunction.setProperty(resp, "project", "loginMessage", this.project.getLoginMessage());
    CompFunction.setProperty(resp, "project", "loginPage", this.project.getLoginPage());
    CompFunction.setProperty(resp, "project", "loginChangePass", this.project.getLoginChangePass());
  }

  /**
   * Escreve o arquivo montado no destino especificado pela String de arquivo
   * "dest".
   *
   * @param dest Nome do arquivo de destino.
   * @param content Conteúdo do arquivo.
   */
  private void write(String dest, String content) {
    // normaliza as quebras de linha e limpa as bordas
    content = StringA.change(content, "\r\n", "\n").trim();

    // se não existir conteúdo então nem cria o arquivo
    if (content.equals("")) {
      return;
    }

    // verifica se o arquivo existe
    boolean putInCvsIgnore = (new File(dest).exists() == false) && (!this.project.getCvsUser().equals(""));

    // lê o conteúdo do arquivo que está em disco
    String oldContent = "";

    // With comparison off, oldContent stays empty, so any non-empty content is always written.
    if (BuilderDef.read().getCompareJsp().equals("ON")) {
      FileIO fileIn = new FileIO(dest, 'R');
      oldContent = fileIn.readText();
      oldContent = StringA.change(oldContent, "\r\n", "\n").trim();
    }

    // compara os conteúdos, se forem iguais não escreve
    if (content.equals(oldContent) == false) {
      // mkdirs creates every missing level, unlike the single-level mkdir calls elsewhere.
      new File(dest).getParentFile().mkdirs();
      new FileIO(dest, 'W').writeText(content);
      if (putInCvsIgnore) {
        new CvsFunction().ignore(dest);
      }
    }

    // adiciona na threada de Precompilamento a url correspondente
    if (this.preCompile && (dest.endsWith(".xhtml") == false)) {
      String url = StringA.change(dest, "\\", "/");
      // Keeps the part of the path after "/webapps". For example, "C:\tomcat\webapps\loja\a.jsp"
      // becomes "/loja/a.jsp" once backslashes are turned into slashes.
      url = StringA.piece(url, "/webapps", 2);

      // adiciona a página corrente no gerenciador
      JspGeneratorThread.addUrl(url);
    }
  }

  /**
   * Insere no final do conteúdo o objeto de montagem automática do grid linear,
   * para poder montar corretamente os links. O objeto só é inserido se o
   * conteúdo referenciar algum link de grid.
   *
   * @param content Conteúdo como ficou após a conversão.
   *
   * @return Retorna conteúdo com a tag.
   */
  private String insertGridForm(String content) {
    int pos = 0, end;
    String linkName;
    boolean found = false;

    String low = content.toLowerCase();

    // procura o link dentro do grid
    int from = 0;
    // Scans tokens that open with "|grid.". Each token ends at the next "|" or at the end of the
    // text. The scan stops at the first token naming a link.
    while (((pos = low.indexOf("|grid.", from)) > -1) && (found == false)) {
      end = low.indexOf("|", pos + 1);
      if (end == -1) {
        end = low.length();
      }
      linkName = StringA.mid(low, pos + 1, end - 1);

      // retira o .linkindexsize para evitar acusar link
      linkName = StringA.change(linkName, ".linkindexsize", "");

      if (linkName.indexOf(".link") > -1) {
        found = true;
      }

      // Resumes after the closing pipe so the same token is not scanned again.
      from = end + 1;
    }

    if (found == false) {
      return content;
    }

    // procura a ultima tag </body, ou </html para recortar
    int bodyEnd = low.lastIndexOf("</body");
    if (bodyEnd == -1) {
      bodyEnd = low.lastIndexOf("</html");
    }
    if (bodyEnd == -1) {
      bodyEnd = low.length();
    }

    // Inserts "|wi.grid.form|" plus a newline just before the last "</body", else before the last
    // "</html", else at the end of the content. The search runs on the lowercased copy, so the
    // tags match in any case.
    return StringA.mid(content, 0, bodyEnd - 1) + "|wi.grid.form|" + "\n" + StringA.mid(content, bodyEnd, content.length());
  }

  /**
   * Altera o escritor de impressão das mensagens.
   *
   * @param out Escritor, pode ser um PrintWriter ou Nulo.
   */
  public void setOut(PrintWriter out) {
    this.out = out;
  }

  /**
   * Indica que a pré-compilação deve ser efetuada.
   *
   * @param preCompile Booleano, para Montar-Pré-Compilar.
   */
  public void setPreCompile(boolean preCompile) {
    this.preCompile = preCompile;
  }

  /**
   * Imprime uma mensagens no destino especificado.
   *
   * @param text Texto para ser impresso.
   */
  private void out(String text) {
    // Messages are dropped when no writer is set. Each line is flushed so progress shows during
    // long builds.
    if (this.out != null) {
      this.out.println(text);
      this.out.flush();
    }
  }

  /**
   * Add the project TagLibs.
   *
   * @return Declarações de taglib do arquivo WEB-INF/taglibs.txt do projeto.
   * @throws IOException em caso de erro na leitura do arquivo.
   */
  private String projectTaglibs() throws IOException {
    StringBuffer resp = new StringBuffer();
    String taglibs = Directory.prjPath(this.project, "/WEB-INF/taglibs.txt");
    File file = new File(taglibs);

    // verifica se o arquivo existe
    if (file.isFile()) {

      // inicializa os leitores
      FileReader fileReader = new FileReader(file);
      // Closing the BufferedReader also closes fileReader.
      try (BufferedReader reader = new BufferedReader(fileReader)) {

        String line = "";
        while ((line = reader.readLine()) != null) {
          if (line.trim().equals("") == false) {
            // Reformats each non-blank line like the built-in taglib declarations. For example,
            // "<%@ taglib prefix='x' uri='/x' %>" becomes "<%@ taglib\n  prefix='x' uri='/x'
            // \n%>". Every occurrence of "taglib" and "%>" in the line is rewritten.
            line = line.trim().replace("taglib", "taglib\n ");
            line = line.trim().replace("%>", "\n%>");

            resp.append(line);
          }
        }
      }
    }

    return resp.toString();
  }
}

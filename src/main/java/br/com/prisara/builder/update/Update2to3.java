package br.com.prisara.builder.update;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.builder.JspGenerator;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.CompFunction;
import br.com.prisara.component.Project;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.Encrypter;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Converte um projeto da versão 2.x para a versão 3.x
 */
public class Update2to3 {

  /**
   * Mapa de elementos HTML (usado em elements2to3)
   */
  protected static Map htmlElements;

  /**
   * Mapa dos arquivos copiados (chave = nome original, valor = nome convertido)
   */
  private static Map fileNames;

  /**
   * Diretório do projeto de origem
   */
  private String srcProj;

  /**
   * Diretório do projeto de destino
   */
  private String trgProj;

  /**
   * Diretório da Wi 2.x
   */
  private String wi2Dir;

  /**
   * Stream de saída das mensagens
   */
  private PrintWriter out;

  /**
   * Mapa dos grids usados (chave = página, valor = nome do grid)
   */
  private Map pageGrid = new HashMap();

  /**
   * Construtor
   * @param srcProj diretório do projeto de origem
   * @param trgProj diretório do projeto de destino
   * @param out stream de saída das mensagens
   * @param wi2Dir Diretório da Wi 2.x
   */
  private Update2to3(String srcProj, String trgProj, PrintWriter out, String wi2Dir) {
    this.srcProj = srcProj;
    this.trgProj = trgProj;
    this.out = out;
    this.wi2Dir = wi2Dir;
  }

  /**
   * Cria novos objetos onde é efetuada a alteração
   * @param src diretório do projeto de origem
   * @param trg diretório do projeto de destino
   * @param out stream de saída das mensagens
   * @param wi2Dir Diretório da Wi 2.x
   * @return boolean true para sucesso
   */
  public static synchronized boolean changeProject(String src, String trg, PrintWriter out, String wi2Dir) {

    // inicia os mapas
    htmlElements = new HashMap();
    fileNames = new HashMap();

    return (new Update2to3(src, trg, out, wi2Dir).changeProject());

  }

  /**
   * Converte um projeto de 2.x para 3.x
   * @return true se a conversão chegou ao fim
   */
  private boolean changeProject() {
    File fromDir;
    File toDir;

    if ((srcProj == null) || (trgProj == null)) {
      return false;
    }

    // From here on srcProj points inside WEB-INF. The later getParent call therefore yields the
    // project root again, because File drops the trailing separator.
    srcProj = srcProj + "/WEB-INF/";

    // verifica se há de fato um projeto para converter
    File prjWil = new File(srcProj, "project.wil");
    if (!prjWil.isFile()) {
      return false;
    }

    out("Removendo arquivos antigos");
    // The target is emptied first, so files from an earlier conversion never mix with this one.
    Function.removeDir(trgProj, true);

    // define a raiz de destino
    File destRoot = new File(trgProj, "WEB-INF/definitions");
    destRoot.mkdirs();
    String pathFrom;
    String pathTo;
    String builder;
    String fullXml;
    ProjectBuilder proj;

    out("Copiando o projeto");
    Function.copyFile(prjWil.toString(), destRoot + "/project.xml");

    out("Copiando arquivos JS e CSS");
    // The builder resources are read from a "wi3" directory that sits next to the target project.
    builder = new File(trgProj).getParent() + "/wi3";
    BldFunction.chkFiles(builder, trgProj, false);

    // arquivo especial JS
    File f = new File(trgProj, "js/treeview.js");
    if (!f.exists()) {
      pathFrom = builder + "/treeview.js";
      pathTo = f.getAbsolutePath();
      Function.copyFile(pathFrom, pathTo, true);
    }

    // copia o diretorio de ícones grafix
    f = new File(trgProj, "images/tv");
    if (!f.isDirectory()) {
      pathTo = f.getAbsolutePath();

      pathFrom = builder + "/images/grafix";
      String files[] = Function.listDir(pathFrom, "*", false, true);
      for (int i = 0; i < files.length; i++) {
        if (files[i].indexOf("CVS") == -1) {
          String from = pathFrom + "/" + files[i];
          String to = pathTo + "/" + files[i];
          Function.copyFile(from, to, true);
        }
      }
    }

    out("Gerando web.xml");
    String projId = (new File(trgProj)).getName();
    proj = (new ProjectsBuilder()).get(projId);
    BldFunction.makeWebAppFiles(proj);

    // colocar elementos de definição em arquivos separados
    out("Decompondo componentes do projeto");
    Elements2to3 prjElements = new Elements2to3(srcProj, destRoot.toString(), out);
    prjElements.execute();

    // pega o mapa gerado das páginas que usam grid
    pageGrid = prjElements.getPageGrid();

    // copia os layouts
    out("Copiando layouts");
    // Layouts are copied and the .wsp files converted before changePipes runs over the layouts
    // directory. Otherwise the new files would keep their old pipes.
    fromDir = new File(srcProj, "/layout");
    if (fromDir.isDirectory()) {
      toDir = new File(destRoot, "/layouts");

      if (fromDir.isDirectory()) {
        copyAll(fromDir, toDir, true);
      }
    }

    // copia as páginas
    out("Copiando páginas (convertendo wsp)");
    fromDir = new File(srcProj, "/wsp");
    if (fromDir.isDirectory()) {
      toDir = new File(destRoot, "/layouts");

      if (fromDir.isDirectory()) {
        convertWsp(fromDir, toDir);
      }
    }

    // Troca os pipes das páginas
    out("Convertendo pipes das páginas");
    changePipes(new File(destRoot, "/layouts"));

    out.println("Migrando componentes do WIzard");
    File wi2wiz = new File(wi2Dir, "builder/wiz");
    changeWizard(wi2wiz, new File(Directory.bldWiz("")), out);

    // Troca os pipes dos componentes globais (os mesmos do Builder)
    out("Convertendo pipes dos componentes globais");
    File wizBuilder = new File(builder, "WEB-INF/wiz");
    changePipes(wizBuilder);

    // copia as páginas
    out("Copiando páginas (wil)");
    // Pages must be in place before changePageElement rewrites their elements.
    fromDir = new File(srcProj, "/wil");
    if (fromDir.isDirectory()) {
      toDir = new File(destRoot, "/pages");

      if (fromDir.isDirectory()) {
        copyAll(fromDir, toDir, true);
      }
    }

    // Troca elementos das páginas
    out("Convertendo elementos das páginas");
    changePageElement(new File(destRoot, "/pages"), "");

    // converte o WIz
    fromDir = new File(srcProj, "/wiz");
    if (fromDir.isDirectory()) {
      toDir = new File(destRoot, "/wiz");

      if (fromDir.isDirectory()) {
        changeWizard(fromDir, toDir, out);
      }
    }

    // Troca os pipes do WIz
    out("Convertendo pipes dos componentes do projeto");
    changePipes(new File(destRoot, "/wiz"));

    // parâmetros do project.ini
    initParams();

    // Copia arquivos gerais
    fromDir = new File(new File(srcProj).getParent());
    // copyAll skips WEB-INF and CVS, so this copies only the public files of the project root.
    if (fromDir.isDirectory()) {
      toDir = new File(trgProj);

      if (fromDir.isDirectory()) {
        copyAll(fromDir, toDir, false);
      }
    }

    // Copia outros diretórios
    fromDir = new File(srcProj);
    File files[] = fromDir.listFiles();
    if (files == null) {
      files = new File[0];
    }
    for (int i = 0; i < files.length; i++) {
      File fl = files[i];

      if (fl.isDirectory()) {
        // Only a directory whose whole name is in this list is skipped, so "doc" is copied.
        String sysDirs = ",CVS,layout,wil,wsp,wiz,docs,";
        if (sysDirs.indexOf("," + fl.getName() + ",") == -1) {
          toDir = new File(trgProj, "WEB-INF/" + fl.getName());
          // The templates directory goes under definitions instead of WEB-INF so that changePipes
          // below can find it.
          if (fl.getName().equals("templates")) {
            toDir = new File(destRoot, "templates");
          }
          copyAll(fl, toDir, false);
        }
      }
    }

    // Troca os pipes dos TEMPLATES
    out("Convertendo pipes dos templates");
    changePipes(new File(destRoot, "templates"));

    // Troca |wi.proj.root| no arquivo project.xml
    fullXml = (new FileIO(destRoot + "/project.xml", 'R')).readText();
    fullXml = StringA.change(fullXml, "|wi.proj.root|", "|wi.proj.path|/WEB-INF", false);
    (new FileIO(destRoot + "/project.xml", 'W')).writeText(fullXml);

    // recarrega o projeto (nao usar new ProjectBuilder...)
    proj = (new ProjectsBuilder()).reloadProject(projId);

    // Passwords are re-encoded on the reloaded element before proj.write saves it.
    changeBDPassword(proj);
    changeHostPassword(proj);

    extractMetadata(proj);

    // chama a function de pós configuração
    BldFunction.chkFunctions(proj);

    // escreve o project.xml
    proj.write();

    // seta o projeto corrente
    DevelParams.setProject(proj);

    out("Migração Concluída");

    out("Gerando JSP");
    JspGenerator jspGen = new JspGenerator(proj.getId(), proj.getCvsUser());
    jspGen.setOut(out);
    jspGen.makeProject(true);

    return true;
  }

  /**
   * Extrai as informações do metadados:<br>
   * 1) Relacionamentos<br>
   * 2) Nomes das colunas<br>
   * @param proj projeto convertido
   */
  private void extractMetadata(ProjectBuilder proj) {

    Element dbs, meta, db, newDb, relations, colNames;
    File dbMeta;
    List list;

    // pega a raiz do projeto
    Element root = proj.getElement();

    // pega os database
    dbs = root.getChild("DATABASES");
    if (dbs == null)
      return;

    // prepara o elemento de destino
    meta = new Element("DBMETADATA");

    // navega
    list = dbs.getChildren("DATABASE");
    for (int i = 0; i < list.size(); i++) {
      db = (Element) list.get(i);
      newDb = new Element("DATABASE");
      newDb.setAttribute("ID", db.getAttributeValue("ID"));

      // Relacionamentos
      relations = db.getChild("RELATIONSHIPS");
      if (relations != null) {
        newDb.addContent((Element) relations.clone());
      }

      // Colunas (NOMECOLUNA)
      colNames = db.getChild("COLNAMES");
      if (colNames != null) {
        newDb.addContent((Element) colNames.clone());
      }

      // se tiver um metadado, adiciona...
      if (newDb.getChildren().size() > 0) {
        meta.addContent(newDb);
      }
    }

    // grava o arquivo de metadados
    if (meta.getChildren().size() > 0) {
      dbMeta = new File(Directory.prjDef(proj, "dbmetadata.xml"));
      (new Outputter()).output(new Document(meta), dbMeta);
    }

  }

  /**
   * Converte os arquivos .wsp em layouts .html e copia os demais arquivos
   * @param orig diretório de origem
   * @param dest diretório de destino
   */
  private void convertWsp(File orig, File dest) {
    String content, filename, name, prj, disabled;
    File lista[], fl;
    Document doc;
    Element root;

    if ((orig == null) || (dest == null)) {
      return;
    }

    lista = orig.listFiles();
    if (lista == null) {
      lista = new File[0];
    }

    for (int i = 0; i < lista.length; i++) {
      fl = lista[i];
      name = fl.getName();

      if (fl.isDirectory()) {
        if ((!name.equals("grids")) && (!name.equals("CVS"))) {
          convertWsp(fl, new File(dest, name));
        }

        // outros arquivos
      } else if (!name.endsWith(".wsp")) {
        copyOtherFiles(fl);

      } else {

        name = StringA.change(name, ".wsp", ".xml");

        filename = (dest.toString() + "/" + name);
        filename = StringA.change(filename, '\\', '/');
        prj = (new File(trgProj)).getName();

        // If no converted .xml exists yet, the .wsp content is always written as .html. If it does
        // exist, the .html is written only when that .xml has DISABLED="ON".
        disabled = "ON";

        // verifica se já migrou
        if ((new File(filename)).isFile()) {
          out("   " + prj + "/" + StringA.piece(filename, "/" + prj + "/", 2));

          doc = (new Inputter()).input(new File(filename));
          if (doc != null) {
            root = doc.getRootElement();

            // pega o estado de 'disabled'
            disabled = root.getAttributeValue("DISABLED");
            if (disabled == null) {
              disabled = "OFF";
            }

            // remove FILE e DISABLED
            root.removeChild("FILE");
            root.removeAttribute("DISABLED");
            (new Outputter()).output(doc, new File(filename));

          }

        }

        // garante o diretório de destino
        dest.mkdirs();

        // grava o .html
        if (disabled.equals("ON")) {

          // pega o conteudo .wsp do arquivo
          content = (new FileIO(fl.toString(), 'r')).readText();

          // grava .html
          filename = StringA.change(filename, ".xml", ".html");
          (new FileIO(filename, 'W')).writeText(content);

        }

      }

    }

  }

  /**
   * Copia os arquivos js ou wsp
   * @param fl arquivo a copiar
   */
  private void copyOtherFiles(File fl) {

    int pos;
    String text;
    if ((fl == null) || (fl.getName().endsWith(".old"))) {
      return;
    }

    String name = fl.getName();
    // The path relative to the target is the part of the source path below WEB-INF/wsp.
    String relativeName = StringA.change(fl.toString(), "\\", "/");
    relativeName = relativeName.substring(StringA.change(new File(srcProj, "wsp").getPath(), "\\", "/").length());

    // precisa tratar casos de js's misturados
    if (name.endsWith(".js")) {

      // se for JS, verifica se tem pipe; se tiver, não copia, gera uma página JS
      text = (new FileIO(fl.toString(), 'r')).readText();
      boolean hasPipe = false;
      // A pipe counts only when the next character is not another pipe, so "||" pairs are skipped
      // by advancing two characters. A pipe as the last character of the file never counts.
      for (int from = 0; (pos = text.indexOf("|", from)) > -1; from = pos+2) {

        // protege, para o caso do pipe ser o último caracter do arquivo
        if ((pos < (text.length()-1)) && (text.charAt(pos+1) != '|')) {
          hasPipe = true;
          break;
        }

      }

      // se tiver um pipe, copia somente para o JSP
      if (hasPipe) {
        name = StringA.piece(name, ".", 1);
        name = "js_" + name + ".wsp";
        createJSLayout(fl, text);
        // An empty relative name makes the raw JS file skip the copy below, because its content
        // now lives in the JS page layout.
        relativeName = "";
      }

    }

    // Every non-.wsp file is recorded. It maps to itself unless it is a JS file with pipes, which
    // maps to "js_<name>.wsp" for changeJS2JSP.
    fileNames.put(fl.getName(), name);

    if (!relativeName.equals("")) {

      File destFile = new File(trgProj, relativeName);
      // An existing target file is never overwritten; it is only reported.
      if (!destFile.isFile()) {
        Function.copyFile(fl.toString(), destFile.toString(), true);
      } else {
        out("Arquivo " + fl + " está inacessível");
      }

    }

  }

  /**
   * Gera o arquivo de definição da página JS...
   * @param fl JS a ser copiado
   * @param text Texto a decompor
   */
  private void createJSLayout(File fl, String text) {

    File dest;
    FileIO fio;

    // Only the part of the name before the first dot is used. Example: "menu.min.js" gives
    // "js_menu.xml".
    String fName = "js_" + StringA.piece(fl.getName(), ".", 1) + ".xml";
    String dir = StringA.formatSubDir(fl.getParent());
    dir = StringA.piece(dir, "WEB-INF/wsp/", 2);

    PageBuilder pg = new PageBuilder("id");
    pg.setTitle("JS page");
    pg.setNoLogin("ON");
    pg.setSecurity("OFF");
    pg.setMime("text/javascript");

    // grava o xml
    dest = new File(trgProj + "/WEB-INF/definitions/pages/" + dir, fName);
    if (dest.getParentFile() != null) {
      dest.getParentFile().mkdirs();
    }
    // The ID attribute is removed before writing, so the page is identified by its file path.
    pg.getElement().removeAttribute("ID");
    (new Outputter()).output(new Document(pg.getElement()), dest);
    out("Arquivo da página JS criado " + dir + "/" + fName);

    // grava o html
    fName = StringA.change(fName, ".xml", ".html");
    dest = new File(trgProj + "/WEB-INF/definitions/layouts/" + dir, fName);
    if (dest.getParentFile() != null) {
      dest.getParentFile().mkdirs();
    }
    fio = new FileIO(dest.getAbsolutePath(), 'W');
    fio.writeText(text);
    fio.close();
    out("Arquivo do layout JS criado " + dir + "/" + fName);

  }

  /**
   * Recursivo que copia toda uma árvore de arquivos e diretórios
   * @param orig Objeto file origem
   * @param dest Objeto file destino
   * @param change Indica se deve trocar .wil por .xml (página)
   */
  private void copyAll(File orig, File dest, boolean change) {
    String content, name, fDest, prj, comp;
    File lista[], fl;

    if ((orig == null) || (dest == null)) {
      return;
    }

    lista = orig.listFiles();
    if (lista == null) {
      lista = new File[0];
    }

    for (int i = 0; i < lista.length; i++) {
      fl = lista[i];
      name = fl.getName();

      if (fl.isDirectory()) {
        if ((!name.equals("WEB-INF")) && // desconsidera as definições
            (!name.equals("CVS"))) {
          copyAll(fl, new File(dest, name), change);
        }

      } else if (!fl.getName().equals("wi.jar")) {

        // Renaming .wil to .xml and replacing the project root pipe apply only to the page and
        // layout trees.
        if (change) { // página
          name = StringA.change(name, ".wil", ".xml");
        }

        dest.mkdirs();
        fDest = new File(dest.toString() + "/" + name).toString();
        fDest = StringA.change(fDest, '\\', '/');
        prj = (new File(trgProj)).getName();
        // comp is used only for the progress message.
        comp = StringA.piece(fDest, "/" + prj + "/", 2);

        out("   " + prj + "/" + comp);
        Function.copyFile(fl.toString(), fDest);

        if (change) {
          content = (new FileIO(fDest, 'R')).readText();
          content = StringA.change(content, "|wi.proj.root|", "|wi.proj.path|/WEB-INF", false);
          (new FileIO(fDest, 'W')).writeText(content);
        }

      }

    }

  }

  /**
   * Converte os arquivos .wsp do diretório em componentes WIZ (.xml)
   * @param orig Objeto file origem
   * @param dest Objeto file destino
   * @param out stream de saída das mensagens
   */
  private static void changeWizard(File orig, File dest, PrintWriter out) {
    File lista[], fl;

    if ((orig == null) || (dest == null)) {
      return;
    }

    lista = orig.listFiles();
    if (lista == null) {
      lista = new File[0];
    }

    Document doc;
    String name, content;

    for (int i = 0; i < lista.length; i++) {
      fl = lista[i];
      if (fl.isFile()) {
        // Every file is listed in the output, but only .wsp files produce a WIZ .xml. The other
        // files are not copied.
        name = StringA.change(fl.getName(), ".wsp", ".xml");
        out.println("   "+name);
        out.flush();

        if (fl.getName().endsWith(".wsp")) {

          content = (new FileIO(fl.toString(), 'r')).readText();
          doc = new Document(new Element("WIZ"));
          XMLFunction.setCDATAValue(doc.getRootElement(), "CONTENT", content);

          dest.mkdirs();
          (new Outputter()).output(doc, new File(dest, name));

        }

      }

    }

  }

  /**
   * Grava os parâmetros do arquivo project.ini no project.xml
   */
  private void initParams() {
    String projIni;
    File prjXml;
    Document doc;
    AbstractProject proj;
    BufferedReader in;
    String line;
    String value;
    String key;
    String prefix;

    // le o arquivo project.xml
    prjXml = new File(trgProj + "/WEB-INF/definitions", "project.xml");
    doc = (new Inputter()).input(prjXml);
    if (doc == null) {
      return;
    }

    // cria o objeto abstrato
    proj = new Project("update", doc.getRootElement());

    // caminho do project.ini de origem
    projIni = (new File(srcProj, "project.ini")).toString();

    in = null;
    try {
      prefix = "";
      in = new BufferedReader(new FileReader(projIni));
      line = null;

      while ((line = in.readLine()) != null) {

        // ignora linhas vazias e comentários
        if (line.trim().equals("") || line.startsWith("#")) {
          continue;
        }

        // A "[name]" line sets a prefix for the keys that follow. Example: "[mail]" then
        // "host=a=b" stores key "mail.host" with value "a=b", because the value keeps everything
        // after the first "=".
        if (line.startsWith("[")) {
          prefix = StringA.piece(line, "[", 2);
          prefix = StringA.piece(prefix, "]", 1).trim();
          continue;
        }

        key = StringA.piece(line, "=", 1);
        value = StringA.piece(line, "=", 2, 0);
        if (!prefix.equals("")) {
          key = prefix + "." + key;
        }

        proj.addInitParam(key, value, "");

      }

    } catch (Exception err) {
    } finally {
      try { if (in != null) in.close(); } catch (Exception err) {}
    }

    // grava o xml
    (new Outputter()).output(doc, prjXml);

  }

  /**
   * Troca a senha antiga dos bancos pela nova codificação
   * @param proj projeto convertido
   */
  private void changeBDPassword(ProjectBuilder proj) {
    Element db;
    Element dbs;
    Element user;
    String id;
    String pass;
    String value;
    String newPass;
    List list;

    // pega a raiz do projeto
    Element root = proj.getElement();

    dbs = root.getChild("DATABASES");
    if (dbs == null)
      return;

    // navega
    list = dbs.getChildren("DATABASE");
    for (int i = 0; i < list.size(); i++) {
      db = (Element) list.get(i);

      // apaga os messages
      db.removeChild("MESSAGES");

      // recodifica a senha do usuario do banco
      user = db.getChild("USER");
      if (user != null) {
        id = user.getAttributeValue("NAME");
        if (id == null) {
          id = "";
        }

        pass = user.getAttributeValue("PASS");
        // A user with an empty name and an empty decoded password is removed. Otherwise NAME
        // becomes ID, and PASS is re-encoded only when the decoded password is non-empty.
        value = (new OldCrypto()).decodeHexPass(pass);

        if (id.equals("") && value.equals("")) {
          db.removeContent(user);

        } else {
          user.removeAttribute("NAME");
          user.removeAttribute("PASS");
          user.setAttribute("ID", id);
          if (!value.equals("")) {
            newPass = (new Encrypter(value)).encodeDES();
            user.setAttribute("PASS", newPass);
          }

        }

      }

    }

  }

  /**
   * Troca a senha antiga dos hosts pela nova codificação
   * @param proj projeto convertido
   */
  private void changeHostPassword(ProjectBuilder proj) {
    Element host, user, hosts;
    String pass, value, newPass;
    List list;
    Element root;

    // pega a raiz do projeto
    root = proj.getElement();

    hosts = root.getChild("HOSTS");
    if (hosts == null)
      return;

    // navega
    list = hosts.getChildren("HOST");
    for (int i = 0; i < list.size(); i++) {
      host = (Element) list.get(i);

      // recodifica a senha do usuario do host
      user = host.getChild("USER");
      if (user != null) {
        pass = user.getAttributeValue("PASS");
        value = (new OldCrypto()).decodeHexPass(pass);

        // If the old password decodes to empty, the host keeps its original PASS attribute.
        if (!value.equals("")) {
          newPass = (new Encrypter(value)).encodeDES();
          user.setAttribute("PASS", newPass);
        }
      }

    }

  }

  /**
   * Troca as instruções dos elementos passados
   * @param dir diretório das páginas
   * @param pageId subdiretório relativo (vazio na raiz)
   */
  private void changePageElement(File dir, String pageId) {
    String texto;
    String origTexto;
    String filename;
    String pgName;
    String grid;
    String prj;
    String id;
    String msg;
    Document doc;
    Element root;
    Element load;
    Element kills;
    Element kill;
    List lista;
    File fl;
    File files[];

    if (dir == null)
      return;

    // nivel das paginas
    files = (new File(dir, pageId)).listFiles();
    if (files == null)
      files = new File[0];
    for (int i = 0; i < files.length; i++) {
      fl = files[i];
      pgName = fl.getName();
      // pgName is the path relative to the pages root, and it is used as the page id for grid and
      // layout lookups. The recursion keeps the same root dir and extends pageId.
      if (!pageId.equals("")) {
        pgName = pageId + "/" + fl.getName();
      }

      if (fl.isDirectory()) {
        changePageElement(dir, pgName);

      } else {
        boolean changed = false;
        if (fl.getName().endsWith(".xml")) {

          // mostra o arquivo em processamento
          filename = StringA.change(fl.toString(), '\\', '/');
          prj = (new File(trgProj)).getName();
          msg = StringA.piece(filename, "/" + prj + "/", 2);
          if (msg.equals("")) {
            msg = fl.getName();
          } else {
            msg = prj + "/" + msg;
          }
          out.print("   " + msg);
          System.out.print("   " + msg);
          out.flush();

          // lê o xml a variável texto receberá a versão normalizada
          // para a tag <HTML> --> <FILEIN>
          origTexto = (new FileIO(fl.toString(), 'r')).readText();
          texto = StringA.change(origTexto, "<HTML", "<FILEIN", true);
          texto = StringA.change(texto, "</HTML", "</FILEIN", true);
          texto = StringA.change(texto, "<CLASSNAME>webintegrator.", "<CLASSNAME>br.com.prisara.");
          if (!(texto.trim().equals(origTexto.trim()))) {
            changed = true;
          }

          doc = (new Inputter()).input(texto);
          if (doc == null) {
            out("Erro no Parse XML de " + fl);
            continue;
          }

          root = doc.getRootElement();

          //
          // SENDMAIL
          //
          Element sendmail;
          Element exec;
          String source;
          String wsp;
          String value;
          List list;

          list = new ArrayList();
          // A page without PREPAGE, POSPAGE or SENDMAILS throws on the chained getChild calls.
          // That exception is caught and simply adds nothing.
          try { list.addAll(root.getChild("PREPAGE").getChild("SENDMAILS").getChildren()); } catch (Exception err) {}
          try { list.addAll(root.getChild("POSPAGE").getChild("SENDMAILS").getChildren()); } catch (Exception err) {}
          if (list.size() > 0) {
            changed = true;
          }

          for (int j = 0; j < list.size(); j++) {

            sendmail = (Element) list.get(j);
            source = sendmail.getChildText("SOURCE");
            value = "";

            // pega o conteudo da pagina wsp e coloca como valor
            if (source != null) {
              wsp = new File(srcProj + "/wsp", source).toString();
              value = (new FileIO(wsp, 'r')).readText();
            }
            XMLFunction.setCDATAValue(sendmail, "HTMLCONTENT", value);

            // se for .wsp, coloca em execute
            if ((source != null) && (source.indexOf(".wsp") > -1)) {
              exec = sendmail.getChild("EXECUTE");
              if (exec == null) {
                exec = new Element("EXECUTE");
                sendmail.addContent(exec);
              }
              exec.setText(StringA.piece(source, ".wsp", 1));
            }

          }

          //
          // KILL (LOADPAGE)
          //
          if (root.getChild("LOADPAGE") != null) {

            load = root.getChild("LOADPAGE");
            kills = load.getChild("KILLS");
            if (kills != null) {

              lista = kills.getChildren();
              if (lista == null)
                lista = new ArrayList();

              if (lista.size() > 0) {
                out.print("(onload)");
                System.out.print("(onload)");
                changed = true;
              }

              for (int k=0; k<lista.size(); k++) {
                kill = (Element) lista.get(k);
                id = StringA.piece(pgName, ".xml", 1);
                changeLoadPage(id, kill);
              }

            }

          }

          //
          // grid do EXECQUERY (se houver)
          //
          grid = (String) pageGrid.get(StringA.piece(pgName, ".xml", 1));
          if (grid != null) {
            XMLFunction.setElemValue(root, "DEFINITION", "GRIDTEMPLATE", grid);
            changed = true;
          }

          //
          // Grava alterações
          //
          if (changed) {
            out("(alterado)");
            new Outputter().output(doc, fl);

          } else {
            out("");
          }

        }

      }

    }

  }

  /**
   * Acrescenta o código de remoção do LOADPAGE ao layout da página
   * @param pageId id da página
   * @param kill elemento KILL
   */
  private void changeLoadPage(String pageId, Element kill) {
    String fNameHtml;
    String fNameXml;
    File html, file;
    FileIO fio;
    String jsp;
    String content;
    Document doc;
    Element root;
    Element index;
    Element gens;
    Element gen;
    Element name;
    Element value;
    List seqs;
    Element seq;
    String snum;
    int max;
    int num;
    Element igen;

    jsp = changeLoadPageCode(kill);

    // se já existe o .html, vai adicionando...
    fNameHtml = "WEB-INF/definitions/layouts/" + pageId + ".html";
    html = new File(trgProj, fNameHtml);
    // An existing .html layout gets the generated JSP appended. Otherwise the code is stored as a
    // generic field in the .xml layout.
    if (html.exists()) {

      fio = new FileIO(html.getAbsolutePath(), 'R');
      content = fio.readText();
      fio = new FileIO(html.getAbsolutePath(), 'W');
      fio.writeText(content + jsp);

    } else {

      fNameXml = "WEB-INF/definitions/layouts/" + pageId + ".xml";
      file = new File(trgProj, fNameXml);

      // pega documento da página
      doc = (new Inputter()).input(file);
      if (doc == null) {
        return;
      }

      // pega uma seq para o campo
      root = doc.getRootElement();

      // The new SEQ is one above the highest numeric SEQ in INDEX, and non-numeric values are
      // ignored. Example: SEQs "1", "3" and "x" give 4. INDEX must exist in the layout.
      max = 0;
      index = root.getChild("INDEX");
      seqs = index.getChildren("GENERICFIELDS");
      for (int i = 0; i < seqs.size(); i++) {
        seq = (Element) seqs.get(i);
        snum = seq.getAttributeValue("SEQ");
        try {
          num = Integer.parseInt(snum);
          if (num > max) {
            max = num;
          }
        }
        catch (NumberFormatException err) {
        }
      }

      // adiciona a seq gerada no indice
      igen = new Element("GENERICFIELDS");
      igen.setAttribute("SEQ", (max + 1) + "");
      index.addContent(igen);

      // pega o elemento
      gens = root.getChild("GENERICFIELDS");
      if (gens == null) {
        gens = new Element("GENERICFIELDS");
        root.addContent(gens);
      }

      // adiciona o campo gerado
      gen = new Element("GENERICFIELD");
      gen.setAttribute("SEQ", (max + 1) + "");
      gens.addContent(gen);

      name = new Element("NAME");
      name.setText("oldPageLoad");
      gen.addContent(name);

      value = new Element("VALUE");
      value.setText(jsp);
      gen.addContent(value);

      // grava no arquivo novamente
      (new Outputter()).output(doc, file);

    }

  }

  /**
   * Gera o código JSP que remove os objetos do KILL
   * @param kill elemento KILL
   * @return código JSP gerado
   */
  private String changeLoadPageCode(Element kill) {
    StringBuffer jsp;
    String desc;
    String cond;
    String obj;
    String id;
    int count;
    boolean conditionTrue;

    desc = kill.getChildText("DESCRIPTION");
    cond = kill.getChildText("CONDITION");
    obj = kill.getChildText("WIOBJ");

    jsp = new StringBuffer();
    jsp.append("\n<%-- " + desc + " --%>\n");

    // A condition of "true" (in any case) is emitted without a wi:if wrapper.
    conditionTrue = cond.equalsIgnoreCase("true");
    if (!conditionTrue) {
      jsp.append("<wi:if test=\"").append(cond).append("\">\n");
    }

    // WIOBJ is a comma list, and each item becomes one wi:remove. Example: "a,b" has count 1 and
    // produces two tags.
    count = StringA.count(obj, ',');
    for (int i=1; i<=(count+1); i++) {
      id = StringA.piece(obj, ",", i);
      id = CompFunction.filterTagAttribute(id);
      jsp.append("<wi:remove var=\""+id+"\"/>\n");
    }

    if (!conditionTrue) {
      jsp.append("</wi:if>\n");
    }

    return jsp.toString();

  }

  /**
   * Troca os pipes do diretorio informado
   * @param dir diretório a converter
   */
  private void changePipes(File dir) {
    String texto;
    String origTexto;
    String filename;
    String msg;
    String prj;
    File files[];
    File fl;

    if (dir == null)
      return;

    // nivel das paginas
    files = dir.listFiles();
    if (files == null)
      files = new File[0];
    for (int i = 0; i < files.length; i++) {
      fl = files[i];

      if (fl.isDirectory()) {
        changePipes(fl);

      } else {

        // mostra o arquivo em processamento
        filename = StringA.change(fl.toString(), '\\', '/');
        prj = (new File(trgProj)).getName();
        msg = StringA.piece(filename, "/" + prj + "/", 2);
        if (msg.equals("")) {
          msg = fl.getName();
        } else {
          msg = prj + "/" + msg;
        }
        out.print("   " + msg);
        System.out.print("   " + msg);
        out.flush();

        // lê o arquivo
        origTexto = (new FileIO(fl.toString(), 'r')).readText();

        // The pipe converters run before the plain replacements, and their order among themselves
        // does not depend on each other. Among the replacements, "/wi2/images/grafix/" must come
        // before "/wi2/images/". Otherwise the general rule would rewrite the grafix paths first
        // and the "tv" mapping would never match.
        texto = changePipesProcessor(origTexto, "|combo.");
        texto = changePipesProcessor(texto, "|grid.");
        texto = changePipesProcessor(texto, ".selectdb(");
        texto = changePipesProcessor(texto, ".updatedb(");

        // demais alterações...
        texto = StringA.change(texto, "|wi.proj.root|", "|wi.proj.path|/WEB-INF", false);
        texto = StringA.change(texto, "|glb.msglog|", "|tmp.msgLogin|");

        //
        // referências aos recursos da wi2
        //
        texto = StringA.change(texto, "webintegrator.applet.Event", "br.com.prisara.applet.Event");
        texto = StringA.change(texto, "/wi2/applets", "/|wi.proj.id|/applets");

        texto = StringA.change(texto, "/wi2/treeview.js", "/|wi.proj.id|/js/treeview.js");
        texto = StringA.change(texto, "/wi2/page.js", "/|wi.proj.id|/js/page.js");
        texto = StringA.change(texto, "/wi2/page.css", "/|wi.proj.id|/css/page.css");

        texto = StringA.change(texto, "/wi2/images/grafix/", "/|wi.proj.id|/images/tv/");
        texto = StringA.change(texto, "/wi2/images/", "/|wi.proj.id|/images/");

        texto = StringA.change(texto, "<param name=\"WIproject\" value=\"|wi.proj.id|\">", "<param name=\"project\" value=\"|wi.proj.id|\">");
        texto = StringA.change(texto, "<param name=\"WIpage\" value=\"|wi.page.id|\">", "");

        String wi3Dir = (new File(trgProj)).getParent() + "/wi3";
        // des.js and des3.js are copied into the target only when a file actually references them.
        if (texto.indexOf("/wi2/des.js") != -1) {
          texto = StringA.change(texto, "/wi2/des.js", "/|wi.proj.id|/js/des.js");
          Function.copyFile(wi3Dir + "/des.js", trgProj + "/js/des.js", true);
        }
        if (texto.indexOf("/wi2/des3.js") != -1) {
          texto = StringA.change(texto, "/wi2/des3.js", "/|wi.proj.id|/js/des3.js");
          Function.copyFile(wi3Dir + "/des3.js", trgProj + "/js/des3.js", true);
        }

        // componentes de usuário
        texto = changeUserComponent(texto);

        // Componentes gerados em JavaScript (da migração)
        texto = changeJS2JSP(texto);

        // This check runs after every replacement, so it reports only references to /wi2 that no
        // rule converted.
        if (texto.indexOf("/wi2") != -1) {
          out("</pre><pre style='color:red; font-weight: bold'>");
          out("**** " + fl.getAbsolutePath() + " contém chamada a /wi2/  ****");
          out("</pre><pre>");
        }

        // Whitespace at the ends is ignored in the comparison, so a file that differs only there
        // is not rewritten.
        if (!(texto.trim().equals(origTexto.trim()))) {
          out("(alterado)");
          (new FileIO(fl.toString(), 'w')).writeText(texto);
        } else {
          out("");
        }

      }

    }

  }

  /**
   * Replace para componentes js2jsp
   * @param text texto a converter
   * @return String
   */
  private String changeJS2JSP(String text) {
    Set keys = fileNames.keySet();
    Iterator it = keys.iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      text = changeJS2JSP(text, key);
    }
    return text;
  }

  /**
   * Troca as referências key.wsp pelo nome mapeado em fileNames
   * @param text texto a converter
   * @param key nome original do arquivo
   * @return String
   */
  private String changeJS2JSP(String text, String key) {
    int from = 0;
    int pos = 0;
    StringBuffer resp = new StringBuffer();
    // Each occurrence of key followed by ".wsp" is replaced by the name recorded for key in
    // fileNames. The text before the match is copied unchanged. The scan then resumes after the
    // key plus the four characters of ".wsp". Example: with "menu.js" mapped to "js_menu.wsp", the
    // text "src=menu.js.wsp" becomes "src=js_menu.wsp".
    while ((pos = text.indexOf(key + ".wsp", from)) > -1) {
      resp.append(StringA.mid(text, from, pos - 1));
      resp.append((String) fileNames.get(key));
      from = pos + key.length() + 4;
    }
    resp.append(StringA.mid(text, from, text.length()));
    return resp.toString();
  }

  /**
   * Troca TYPE="USR:nome.ext" por TYPE="USR:nome.xml" nos componentes de usuário
   * @param text texto a converter
   * @return String
   */
  private String changeUserComponent(String text) {
    int pos;
    String name;
    String p1;
    int last;
    int from = 0;
    StringBuffer resp = new StringBuffer();
    // The offsets 9 and 10 come from the length of TYPE="USR: (10 characters). pos+9 is its last
    // character and pos+10 is where the component name starts. The name ends at the next quote, or
    // at the end of the text if there is none. Example: TYPE="USR:botao.wsp" becomes
    // TYPE="USR:botao.xml". Only the part before the first dot is kept.
    while ((pos = text.indexOf("TYPE=\"USR:", from)) > -1) {
      last = text.indexOf("\"", pos+10);
      if (last == -1)
        last = text.length();
      name = StringA.mid(text, pos+10, last-1);
      p1 = StringA.piece(name, ".", 1);
      resp.append(StringA.mid(text, from, pos+9));
      resp.append(p1 + ".xml\"");
      // Skip the closing quote, because the replacement already wrote its own quote.
      from = last+1;
    }
    resp.append(StringA.mid(text, from, text.length()));
    return resp.toString();
  }

  /**
   * Troca um tipo de pipe
   * @param text texto a converter
   * @param key pipe a trocar
   * @return String
   */
  private String changePipesProcessor(String text, String key) {
    String id, newId, realId;
    String sufix, finalId, p1;
    boolean isPipe = true;
    if (key.endsWith("(")) {
      isPipe = false;
    }
    int pos, last;
    int len;
    int from = 0;
    StringBuffer resp = new StringBuffer();
    // Pipe keys such as "|combo." end at the next pipe, while event keys ending in "(" end at the
    // next ")". The id is lowercased before it is looked up in htmlElements. If the lookup finds
    // nothing, the lowercased id is used as it is.
    while ((pos = text.indexOf(key, from)) > -1) {
      last = text.indexOf("|", pos + 1);
      if (!isPipe) {
        last = text.indexOf(")", pos + 1);
      }
      if (last == -1) {
        last = text.length();
      }
      resp.append(StringA.mid(text, from, pos - 1));
      len = key.length();
      id = StringA.mid(text, pos + len, last - 1).toLowerCase();

      sufix = StringA.piece(id, "?", 2, 0);
      if (!sufix.equals("")) {
        sufix = "?" + sufix;
      }
      id = StringA.piece(id, "?", 1);
      // For grids, only the first dotted part is the component id and the rest goes back as a
      // suffix. Example: "|grid.Clientes.rows|" gives id "clientes" and suffix ".rows". This is
      // written as "|grid.clientes.rows|" unless htmlElements maps "grid.clientes".
      if (key.equals("|grid.")) {
        if (!StringA.piece(id, ".", 2, 0).equals("")) {
          sufix = "." + StringA.piece(id, ".", 2, 0) + sufix;
        }
        id = StringA.piece(id, ".", 1);
      }
      // Event arguments may carry HTML entities and quotes, so they are stripped before lookup.
      // Example: ".selectdb(&quot;Form1&quot;)" gives id "form1". The output is
      // ".selectdb('form1')", or the part after the first dot of the mapped "event." entry.
      if (!isPipe) {
        id = StringAHtml.htmlToText(id, true, true);
        id = StringA.changeChars(id, "\"'", "").trim().toLowerCase();
      }
      if (isPipe) {
        newId = StringA.changeChars(key, "|", "") + id;
        realId = (String) htmlElements.get(newId);
        if (realId == null) {
          realId = newId;
        }
        finalId = "|" + realId + sufix + "|";
      } else {
        newId = (String) htmlElements.get("event." + id);
        if (newId == null) {
          newId = "event." + id;
        }
        p1 = StringA.piece(newId, ".", 2, 0).trim();
        finalId = key + "'" + p1 + "')";
      }
      resp.append(finalId);
      from = last + 1;
    }
    resp.append(StringA.mid(text, from, text.length()));
    return resp.toString();
  }

  /**
   * Escreve texto no stream de saída
   * @param text texto a escrever
   */
  private void out(String text) {
    // Messages also go to the console, but only when an output stream was given.
    if (out != null) {
      out.println(text);
      out.flush();
      System.out.println(text);
    }
  }
    
}

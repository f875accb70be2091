package br.com.prisara.builder.update;

import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Decompõe os componentes do projeto 2.x (combos, grids, eventos, downloads, uploads e
 * webservices, guardados no project.xml copiado do project.wil) em um arquivo por elemento,
 * no formato de diretórios da versão 3.x.
 * <p>
 * Os ids passam para minúsculas; caracteres que não servem para nome de arquivo viram "_", e
 * um id repetido recebe um sufixo numérico. As trocas de id ficam em Update2to3.htmlElements.
 */
public class Elements2to3 {

  /**
   * Contêiner no project.xml, chave de htmlElements (ou null), diretório e tipo padrão
   * (null para elementos sem tipo)
   */
  private static final String[][] KINDS = {
      {"COMBOS", "combo", "combos", null},
      {"GRIDS", "grid", "grids", "SQL"},
      {"EVENTS", "event", "events", "SELECT"},
      {"DOWNLOADS", null, "downloads", "LOCAL"},
      {"UPLOADS", null, "uploads", "LOCAL"},
      {"WEBSERVICES", null, "webservices", null}};

  private String srcWebInf;
  private String destDir;
  private PrintWriter out;

  /**
   * Mapa das páginas que usam grid (chave = página, valor = nome do grid)
   */
  private Map pageGrid = new HashMap();

  /**
   * Construtor
   * @param srcWebInf diretório WEB-INF do projeto 2.x (com "/" no final)
   * @param destDefinitionsDir diretório WEB-INF/definitions do projeto 3.x, que já contém o project.xml
   * @param out stream de saída das mensagens
   */
  public Elements2to3(String srcWebInf, String destDefinitionsDir, PrintWriter out) {
    this.srcWebInf = srcWebInf;
    this.destDir = destDefinitionsDir;
    this.out = out;
  }

  /**
   * Grava cada componente em seu arquivo e o remove do project.xml.
   */
  public void execute() {
    // The map is static and shared. readPageGrids reads the renames that split records here.
    if (Update2to3.htmlElements == null) {
      Update2to3.htmlElements = new HashMap();
    }
    try {
      File prjXml = new File(destDir, "project.xml");
      Document doc = (new Inputter()).input(prjXml);
      if (doc != null) {
        for (int i = 0; i < KINDS.length; i++) {
          split(doc.getRootElement(), KINDS[i]);
        }
        (new Outputter()).output(doc, prjXml);
      }
      // Runs after split so that the renames are already known. It also runs when project.xml
      // could not be read.
      readPageGrids(new File(srcWebInf, "wil"), "");
    } catch (Exception err) {
      out.println("Erro ao decompor os componentes: " + err);
    }
  }

  /**
   * @return mapa de página (id sem extensão) para o nome do grid usado pela consulta da página
   */
  public Map getPageGrid() {
    return pageGrid;
  }

  /**
   * Grava os elementos de um contêiner do project.xml, um por arquivo.
   * @param root raiz do project.xml
   * @param kind linha de KINDS
   */
  private void split(Element root, String[] kind) {
    Element container = root.getChild(kind[0]);
    if (container == null) {
      return;
    }
    // Removing the container means each element ends up only in its own file once project.xml is
    // written back.
    root.removeContent(container);
    // Uniqueness is checked within one container only, so two different kinds can use the same id.
    Set used = new HashSet();
    // Iterates over a copy because detach changes the live child list.
    List items = new ArrayList(container.getChildren());
    for (Iterator it = items.iterator(); it.hasNext();) {
      Element item = (Element) it.next();
      String oldId = item.getAttributeValue("ID");
      if (oldId == null || oldId.trim().equals("")) {
        continue;
      }
      String newId = newId(oldId, used);
      item.detach();
      item.setAttribute("ID", newId);

      String dir = kind[2];
      if (kind[3] != null) {
        String type = item.getAttributeValue("TYPE");
        type = (type == null || type.trim().equals("") ? kind[3] : type.trim().toUpperCase());
        item.removeAttribute("TYPE");
        // TYPE is upper-cased, defaulted from KINDS, and moved to be the first attribute.
        item.getAttributes().add(0, new Attribute("TYPE", type));
        dir += "/" + type.toLowerCase();
        // For HTML grids, the child TYPE text adds a folder: a subtype "Calendar" gives
        // "grids/html/calendar".
        String subtype = item.getChildTextTrim("TYPE");
        if (type.equals("HTML") && subtype != null && !subtype.equals("")) {
          dir += "/" + subtype.toLowerCase();
        }
      }

      File file = new File(destDir, dir + "/" + newId + ".xml");
      file.getParentFile().mkdirs();
      (new Outputter()).output(new Document(item), file);
      out.println("   " + dir + "/" + newId);
      out.flush();

      // Only ids that changed are recorded, both sides with the kind prefix, e.g. "grid.my grid"
      // -> "grid.my_grid".
      if (kind[1] != null && !newId.equals(oldId.toLowerCase())) {
        Update2to3.htmlElements.put(kind[1] + "." + oldId.toLowerCase(), kind[1] + "." + newId);
      }
    }
  }

  /**
   * Id em minúsculas, só com letras, dígitos, "_" e "-", único entre os ids já usados.
   */
  private String newId(String oldId, Set used) {
    String id = oldId.trim().toLowerCase();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      // "Cad.Cliente" becomes "cad_cliente"; repeats become "cad_cliente_1", "cad_cliente_2".
      boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
      buf.append(ok ? c : '_');
    }
    String base = buf.toString();
    id = base;
    for (int n = 1; used.contains(id); n++) {
      id = base + "_" + n;
    }
    used.add(id);
    return id;
  }

  /**
   * Lê as páginas 2.x (wil/**.wil) e guarda o id novo do grid do GRIDTEMPLATE do passo EXECQUERY de cada uma.
   * @param dir diretório das páginas
   * @param prefix subdiretório relativo (vazio na raiz)
   */
  private void readPageGrids(File dir, String prefix) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      String name = prefix + files[i].getName();
      if (files[i].isDirectory()) {
        // CVS administration folders are not scanned.
        if (!files[i].getName().equals("CVS")) {
          readPageGrids(files[i], name + "/");
        }
      } else if (name.endsWith(".wil")) {
        Document doc = (new Inputter()).input(files[i]);
        if (doc == null) {
          continue;
        }
        List queries = XMLFunction.getElemsByName(doc.getRootElement(), "EXECQUERY", false);
        for (Iterator it = queries.iterator(); it.hasNext();) {
          String grid = XMLFunction.getElemValue((Element) it.next(), "GRIDTEMPLATE").trim().toLowerCase();
          if (!grid.equals("")) {
            String renamed = (String) Update2to3.htmlElements.get("grid." + grid);
            // The id drops ".wil", and substring(5) drops the "grid." prefix of the renamed value.
            // Only the first EXECQUERY with a grid counts, because of the break.
            pageGrid.put(name.substring(0, name.length() - 4), renamed == null ? grid : renamed.substring(5));
            break;
          }
        }
      }
    }
  }

}

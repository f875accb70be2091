/*
 * Keeps a page's layout as a JDOM LAYOUT element and builds forms, HTML and post-page database
 * actions from it. An INDEX child lists entries such as TEXTFIELDS with SEQ 3 in display order,
 * and each entry points to the element with the same SEQ inside the group element of that name;
 * addIndex, getLayoutElement, setOrder and removeElement keep the two in step. reload creates
 * fields from the pre-page queries and database metadata, makeHTML renders the entries into a
 * WIMap, and makePosPage derives insert, update and delete actions from the same queries. write
 * and remove change layout files under one static lock, and each constructor call records its
 * instance in a per-thread slot.
 */
package br.com.prisara.layout;

import br.com.prisara.builder.JspGenerator;
import br.com.prisara.builder.component.GridBuilder;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.WizComponent;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.Connector;
import br.com.prisara.component.Database;
import br.com.prisara.component.KillElement;
import br.com.prisara.component.ObjectElement;
import br.com.prisara.component.PosPageAction;
import br.com.prisara.component.SetElement;
import br.com.prisara.component.UpdateElement;
import br.com.prisara.database.ResultSet;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DbMetadata;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.html.Header;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.JavaParameter;
import br.com.prisara.integration.Producer;
import br.com.prisara.integration.ProducerParam;
import br.com.prisara.util.Function;
import br.com.prisara.util.I18N;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class Layout implements Serializable {
  
  private static final long serialVersionUID = 1L;
  /**
   * Lock shared by write and the static remove across every Layout, so file writes and deletions
   * of layout files never run at the same time; it is public, so other code can take the same
   * lock.
   */
  public static Object sync = new Object();

  /**
   * layout.xml document, loaded on first use by getTemplate or write and then shared by all
   * instances as the template passed to Outputter.
   */
  private static Document template;
  /**
   * Root LAYOUT element that holds the INDEX list, the group elements and HEAD; every method reads
   * and edits this tree directly.
   */
  protected Element element;

  protected PageBuilder page;  
  protected WIMap context;  
  /**
   * Set to true only by the constructor when it built a default layout, or through setIsNew.
   */
  private boolean isNew = false;
  
  /**
   * Per-thread slot filled by the constructor and by set; getCurrentInstance returns null on a
   * thread where neither has run.
   */
  private static ThreadLocal thisLayout = new ThreadLocal();
  public static void set(Layout layout) {
    thisLayout.set(layout);
  }  

  /**
   * An element not named LAYOUT is not used; the layout then starts from an empty LAYOUT element.
   */
  public Layout(Element ele, PageBuilder page, WIMap context) {
    if (ele != null && ele.getName().equals("LAYOUT"))
      element = ele;
    else 
      element = new Element("LAYOUT");
    this.page = page;
    this.context = context;
    
    // Defaults are built only when no element was passed and the page id does not start with
    // "wi.grid."; a non-null element with another name gives an empty layout without defaults.
    if ((ele == null) && (page == null || !page.getId().startsWith("wi.grid."))) {
      newLayout();
      isNew = true;
    }
    // Registered after the defaults are built, so getCurrentInstance on this thread sees the
    // finished layout.
    thisLayout.set(this);
  }

  public static Layout getCurrentInstance() {
    return (Layout) thisLayout.get();
  }
  
  /**
   * Loads the template lazily without taking the lock; write loads the same file under sync when
   * the field is still null.
   */
  public static Document getTemplate() {
    File fl;

    if (template == null) {
      fl = new File(Directory.bldConf("layout.xml"));
      template = new Inputter().input(fl);
    }
    return template;
  }
  
  /**
   * Builds a HEAD with no-cache meta tags, the page title placeholder and the project CSS and JS
   * links, then fills the body from the pre-page objects through reload, which also writes the
   * file.
   */
  private void newLayout() {
    Header head;
    GenericField title;
    String pageTemplate;

    head = new Header();
    pageTemplate = ((ProjectBuilder)page.getProject()).getTemplateContent();
    // The project template can turn off either link by containing the marker |head.nopagecss| or
    // |head.nopagejs|; the search ignores case.
    if (pageTemplate.toLowerCase().indexOf("|head.nopagecss|") == -1)
      head.setCSSLink("/|wi.proj.id|/css/page.css");
    if (pageTemplate.toLowerCase().indexOf("|head.nopagejs|") == -1)
      head.setJSLink("/|wi.proj.id|/js/page.js");
    head.addMeta("pragma","no-cache");
    head.addMeta("expires","0");
    head.addMeta("cache-control","no-cache");
    head.setTitle("|wi.page.title|");
    setHeader(head); 

    // Only a project with empty template content gets the title field as the first entry.
    if (pageTemplate.equals("")) {
      title = new GenericField();
      title.setValue("|wi.page.title|");
      title.setClassName("title");
      title.setNewLine(true);
      title.setName("title");
      addIndex(title.element);
    }
    
    // reload adds forms and fields for each pre-page object, writes the layout and regenerates the
    // page JSP.
    reload();
  }

  /**
   * Maps a result column alias back to the column named in the SELECT list. Example: query "select
   * t.cod_cli as codigo, nome from cliente t" and alias "codigo" give the list "t.cod_cli as
   * codigo, nome"; the first item ends in "codigo", its first word is "t.cod_cli", and the text
   * after the last dot, "cod_cli", is returned.
   */
  protected String getColumnName(String query, String alias) {
    StringTokenizer st;
    String fl;
    int index, i;
    
    query = StringA.clearLineBreak(query).trim();
    index = query.toLowerCase().indexOf(" from ");
    // substring(6, index) drops the six letters of SELECT; without " from " the whole query is
    // searched instead.
    query = (index != -1 ? query.substring(6,index).trim() : query);

    // An alias that does not occur in the list is returned unchanged, as is one that matches no
    // item in the loop.
    if (query.toLowerCase().indexOf(alias.toLowerCase()) == -1) 
      return alias;
    
    st = new StringTokenizer(query,",");
    while (st.hasMoreTokens()) {
      fl = st.nextToken().trim();
      // The last word, without quotes and table prefix, must be the alias itself.
      String last = StringA.changeChars(fl.substring(fl.lastIndexOf(" ")+1),"'\"","");
      if (!last.substring(last.lastIndexOf(".")+1).equalsIgnoreCase(alias)) 
        continue;
      fl = StringA.piece(fl," ",1);
      
      i = fl.lastIndexOf(".");
      // A table prefix is dropped only when the dot is not the first character.
      if (i > 0) fl = fl.substring(i+1);

      alias = fl;
      break;
    }
    return alias;   
  }
  
  /**
   * Counts INDEX entries, which are the display positions used by every order parameter; 0 when
   * there is no INDEX.
   */
  public int size() {
    Element index = element.getChild("INDEX");
    if (index == null) return 0;
    else return index.getChildren().size();
  }
  
  
  /**
   * Builds the option list for the editor's element selector: one option per entry, with 1-based
   * values and text "NAME: type". The option whose value equals wiMap "element" is selected; a
   * missing or non-numeric value gives -1, so none is.
   */
  public String getIndexCombo(WIMap wiMap) {
    Element index;
    Element el, chEl, ix;
    List list, vec;
    int order, i, j;
    String type, seq, name, sel;
    StringBuffer ret;
    UserField usr;
    
    order = getIndex(wiMap);
    ret = new StringBuffer();
    index = element.getChild("INDEX");
    if (index == null) return "";
    list = index.getChildren();
    // A selection past the end is moved to the last entry and written back to wiMap, so later
    // steps work on an existing element.
    if (order > list.size()) {
      order = list.size();
      wiMap.put("element", order);
    }
    for (i=0; i < list.size(); i++) {
      ix = (Element)list.get(i);
      seq = ix.getAttribute("SEQ").getValue();
      el = element.getChild(ix.getName());
      // Every grouped element with this SEQ gets an option, all sharing the same position value.
      vec = XMLFunction.getElemsByAttr(el, "SEQ", seq, false);
      for (j=0; j < vec.size(); j++) {
        chEl = (Element) vec.get(j);
        name = XMLFunction.getElemValue(chEl, "NAME");
        sel = (order == (i+1) ? "selected " : "");
        ret.append("<option ").append(sel);
        ret.append("value='").append(i+1).append("'>").append(name).append(": ");
        type = AbstractLayoutElement.getTypeName(chEl.getName());
        // An element without a registered type name is a user field; its data type "USR:mask.xml"
        // becomes "mask.xml" after the piece after ":", then "mask" after the piece before ".xml".
        if (type.equals("")) {
          usr = new UserField(chEl);
          type = usr.getDataType();
          type = StringA.piece(type,":",2);
          type = StringA.piece(type,".xml",1);
        }
        ret.append(type);
        ret.append("</option>\n");
      }
    }
    return ret.toString();
  }  
  
  @Override
  public String toString() {
    return XMLFunction.elementToString(element);
  }

  
  public void addTextField(TextField tf) {
    addIndex(tf.element);
  }
  
  /**
   * Appends an element as the last display entry. The group name is the element name plus "S",
   * such as TEXTFIELD to TEXTFIELDS, and the group element is created on first use. A null element
   * is ignored.
   */
  public void addIndex(Element nElement) {
    String type, name;
    Element index, groupElement, item;
    List list;
    Iterator it;
    
    if (nElement == null) return;
    
    type = nElement.getName() + "S";
    index = element.getChild("INDEX");
    if (index == null) {
      element.addContent(new Element("INDEX"));
      index = element.getChild("INDEX");
    }
    int i = 1;
    // Picks the lowest SEQ from 1 that no INDEX entry of this group uses; with TEXTFIELDS entries
    // 1, 2 and 4 it stops at 3.
    for (i = 1; XMLFunction.getChildByAttribute(index, type, "SEQ", i+"") != null; i++);
    name = XMLFunction.getElemValue(nElement, "NAME");

    list = index.getChildren();
    it = list.iterator();
    while (it.hasNext()) {
      // If any existing entry has the same NAME ignoring case, the new NAME gets the chosen SEQ
      // appended, so a second "title" with SEQ 3 becomes "title3".
      item = (Element)it.next();
      if (getElementName(item).equalsIgnoreCase(name)) 
        XMLFunction.setElemValue(nElement, "NAME", name + i);
    }
    index.addContent(new Element(type).setAttribute("SEQ",i+""));
    groupElement = element.getChild(type);
    if (groupElement == null) {
      groupElement = new Element(type);
      element.addContent(groupElement);
    }
    // garante que o SEQ é o mesmo do código de INDEX
    nElement.removeAttribute("SEQ");
    // The element's SEQ is overwritten so the INDEX entry and the grouped element are always
    // linked by the same value.
    nElement.setAttribute("SEQ", i+"");
    groupElement.addContent(nElement);
  }
  
  /**
   * Resolves an INDEX entry to the NAME of the first grouped element carrying its SEQ, or "" when
   * none does.
   */
  private String getElementName(Element el) {
    String type, ix;
    Element groupElement=null;
    List elements;
    Element ele;
    
    type = el.getName();
    ix = XMLFunction.getAttrValue(el, "SEQ");
    groupElement = element.getChild(type);      
    elements = XMLFunction.getElemsByAttr(groupElement, "SEQ", ix, false);
    if (elements.isEmpty()) return ""; 
    ele = (Element)elements.get(0);
    return XMLFunction.getElemValue(ele, "NAME");
  }
  
  /**
   * Returns the element at a 0-based display position. Positions past the end are clamped to the
   * last one. Position -1, which an empty list also produces after clamping, appends a new generic
   * field named with the localized "Texto" plus its 1-based position and returns it, so a lookup
   * can add to the layout.
   */
  public AbstractLayoutElement getLayoutElement(int order) {
    Element ele;
    Element index;
    String name, seq;
    List list;
    
    index = element.getChild("INDEX");
    if (index == null) {
      index = new Element("INDEX");
      element.addContent(index);
    }
    list = index.getChildren();
    
    // On an empty list size() - 1 is -1, so asking for position 0 creates "Texto1".
    if (order > list.size() - 1) order = list.size() - 1;
    if (order == -1) {
      order = list.size();
      int id = order + 1;
      GenericField newElement = new GenericField();
      String txt = i18n("Texto");
      newElement.setName(txt + id);
      newElement.setLabel(txt + id + ":");
      newElement.setValue(txt + id);
      addIndex(newElement.element);
      list = index.getChildren();
    }

    
    ele = (Element) list.get(order);
    
    name = ele.getName();
    // Drops the trailing "S" of the INDEX entry name to get the tag of the grouped element, for
    // example TEXTFIELDS to TEXTFIELD.
    name = name.substring(0,name.length()-1);
    seq = ele.getAttribute("SEQ").getValue();
    // The grouped element is found by tag and SEQ inside its group and wrapped by CoreLayout
    // according to its type.
    ele = XMLFunction.getChildByAttribute(element.getChild(name + "S"),name, "SEQ", seq);
    return CoreLayout.getElementOfType(ele); 
  }
  
  /**
   * Takes a 1-based position as text, so "3" reads index 2; text that does not parse reads index
   * 0.
   */
  public AbstractLayoutElement getLayoutElement(
    String order) {
    
    int i = 0;
    try {
      i = Integer.parseInt(order) - 1;
    } catch (Exception ex) {}    
    
    return getLayoutElement(i);
  }

  /**
   * Replaces the element at a 0-based position: the old one is removed, the new one appended last,
   * then moved back. Example with 5 entries and order 2: after removal 4 remain, the append makes
   * 5, and setOrder("5", "3") moves it to index 2.
   */
  public void setLayoutElement(int order, AbstractLayoutElement lay) {
    int listCount;
    Element index;

    index = element.getChild("INDEX");
    removeElement(order);

    addIndex(lay.element);
    listCount = index.getChildren().size();
    setOrder(listCount + "",order+1 + "");
  }
  
  /**
   * Appends the element and then moves it from the last position to the 0-based position order,
   * converted to the 1-based form setOrder expects.
   */
  public void addLayoutElement(int order, Element ele) {
    Element index;
    int listCount;
    
    addIndex(ele);
    index = element.getChild("INDEX");
    listCount = index.getChildren().size();
    setOrder(listCount + "",order+1 + "");
  }  
  
  /**
   * Removes the element at a 0-based position together with its INDEX entry, and drops the group
   * element once it is empty. Positions past the end change nothing.
   */
  public void removeElement(int order) {   
    AbstractLayoutElement lay;
    Element ele;
    Element index;
    String name, seq;
    Element group;
    List list;
    
    lay = getLayoutElement(order);
    if (lay == null) return;
    index = element.getChild("INDEX");
    if (index == null) return;
    list = index.getChildren();
    if (order >= list.size()) return;
    ele = (Element) list.get(order);
    
    name = ele.getName();
    // Removing a form also removes the post-page actions generated for the form's object, through
    // removeComponents.
    if (name.equals("FORMS")) {
      FormField frm = new FormField(lay.element);
      removeComponents(frm.getWIObject());
    }
    name = name.substring(0,name.length()-1);
    seq = ele.getAttribute("SEQ").getValue();
    group = element.getChild(name + "S");
    ele = XMLFunction.getChildByAttribute(group,name, "SEQ", seq);
    if (ele != null) group.removeContent(ele);
    // The INDEX entry is matched by group name and SEQ, which addIndex keeps unique within a
    // group.
    index.removeContent(
      XMLFunction.getChildByAttribute(index, group.getName(), "SEQ",seq));
    
    if (!group.getChildren().iterator().hasNext())
      element.removeContent(group);
  }
  
  /**
   * Applies the editor's property form to one element. wiMap "element" is either "wiHeader" or a
   * 1-based position; "tabIndex" asks for a move and "fieldType" for a change of type. The
   * element's properties are then set from wiMap and read back into it for redisplay.
   */
  public void saveProperties(WIMap wiMap) {
    int i;
    
    if (wiMap.get("element").equals("wiHeader")) {
      getHeader().setProperties(wiMap);
    } else {
      i = getIndex(wiMap);
      if (i < 1) return;
      // A differing tabIndex moves the element first, and the rest of the method works on its new
      // position; if that position does not parse, the old "element" value is restored and nothing
      // is saved.
      if (!wiMap.get("tabIndex").equals(wiMap.get("element"))) {
        String ix = wiMap.get("element");
        setOrder(ix, wiMap.get("tabIndex"));
        wiMap.put("element",wiMap.get("tabIndex"));
        i = getIndex(wiMap);
        if (i<1) {
          wiMap.put("element",ix);
          return;
        }
      }
      AbstractLayoutElement txt = getLayoutElement(i - 1);
      boolean typeChanged;
      String value, df, dt, fType, newType;
      boolean isID;

      fType = wiMap.get("fieldType");
      if (txt != null) {
        // An empty fieldType, or the type the element already has, leaves the element in place.
        typeChanged = 
          !fType.equals("") && !fType.equals(txt.getFieldType());
         
        if (typeChanged) {
          txt.getProperties(wiMap);
          wiMap.put("disabled", txt.isDisabled() ? "on" : "");
          wiMap.put("readonly", txt.isReadOnly() ? "on" : "");
          wiMap.put("NEWLINE", txt.getNewLine() ? "on" : "");
          wiMap.put("REQUIRED", txt.isRequired() ? "on" : "");
          wiMap.remove("templateFileName");
          wiMap.remove("event.");
          value = txt.getValue();
          df = txt.getDataField();
          dt = txt.getDataType();
          isID = txt.isIDField();
          
          newType = (fType.startsWith("USR:") ? "USERFIELD" : fType);
          // The new instance takes the same position, and only the data field, data type and ID
          // flag are copied from the old element directly.
          setLayoutElement(i-1, AbstractLayoutElement.getNewInstance(newType));
          txt = getLayoutElement(i-1);
          txt.setDataField(df);
          txt.setDataType(dt);
          txt.setIDField(isID);
          wiMap.put("TYPE", dt);
          if (fType.startsWith("USR:")) txt.setDataType(fType);
          // Per-type defaults are written into wiMap before setProperties so they override what
          // was copied from the old element.
          if (fType.equals("TEXTFIELD")) wiMap.put("LABELPOSITION","0");
          if (fType.equals("GROUPFIELD")) {
            wiMap.put("LABELPOSITION","0");
            wiMap.put("TYPE","COMBO");
          }
          if (fType.equals("GENERICFIELD")) 
            wiMap.put("VALUE", value);
          if (fType.equals("BUTTON")) {
            wiMap.put("LABEL", value);
            wiMap.remove("VALUE");
          }
          if (fType.equals("FORM")) {
            wiMap.put("FRMACTION", "/|wi.proj.id|/|wi.page.id|.wsp");
            wiMap.put("CLASSNAME", "frm");
            wiMap.put("labelPosition", 1);
            // A new form gets the page and token fields that reload gives generated forms.
            insertWIVars();
          }
        }
        
        if (txt != null) {
          if (txt instanceof UserField) {
            String cvsUser = wiMap.get("cvsUser");
            UserField usr = (UserField)txt;
            usr.setCvsUser(cvsUser);
            // A user field that forces a new line turns the newLine option on before the
            // properties are applied.
            if (usr.isForcedNewLine())
              wiMap.put("newLine","on");
          }
          txt.setProperties(wiMap);
          // makeForm runs again so the form's onsubmit and enctype reflect the saved field.
          if (txt instanceof FormField) makeForm(wiMap);
          txt.getProperties(wiMap);
          // Events of the old type are dropped once the new element has taken its properties.
          if (typeChanged) txt.element.removeChild("EVENTS");
        }
      }
    }
  }

  /**
   * Adds type "4" text fields wi.page.prev and wi.token, valued |wi.page.id| and |wi.token|,
   * unless a field with that name already exists, compared ignoring case.
   */
  protected void insertWIVars() {
    AbstractLayoutElement ele;
    String vars[] = new String[]{ "wi.page.prev", "wi.token" };
    String values[] = new String[]{ "|wi.page.id|", "|wi.token|" };
    
    for (int i=0; i < vars.length; i++) {
      ele = getElementByName(vars[i]);
      if (ele == null) {
        TextField t = new TextField();
        t.setName(vars[i]);
        t.setNewLine(true);
        t.setType("4");
        t.setValue(values[i]);
        addTextField(t);
      }
    }
  }
  
  /**
   * Reads wiMap "element" as a number; a missing or non-numeric value gives -1, which callers
   * treat as no selection.
   */
  private int getIndex(WIMap wiMap) {
    int i = -1;
    try {
      i = Integer.parseInt(wiMap.get("element"));
    }
    catch (Exception ex) {}
    return i;
  }
  
  /**
   * Renders every entry in display order into wiMap "body.content" and builds the HEAD markup.
   * isWSP false is the editor preview, which adds editor start-up scripts and prefixes the title.
   */
  public void makeHTML(WIMap wiMap, boolean isWSP) {
    AbstractLayoutElement txt;
    Element index;
    FormField frm;
    StringBuffer ret, init;
    List list;
    boolean openForm, openFSet, firstInLine, isFreeLayout;
    String myHTML;
    Header wiHead;
    StringBuffer head;
    
    // Runs first so form onsubmit and enctype match the current fields before any form HTML is
    // produced.
    makeForm(wiMap);
    ret = new StringBuffer();
    index = element.getChild("INDEX");
    if (index == null) {
      index = new Element("INDEX");
      element.addContent(index);
    }
    list = index.getChildren();

    openForm = false;
    openFSet = false;
    firstInLine = true;
    isFreeLayout = true;
    for (int i=0; i < list.size(); i++) {
      txt = getLayoutElement(i);
      if (txt != null) {
        // An element is laid out freely only when it starts a line and also ends it; otherwise it
        // is written inside a one-row table with the others of its line.
        isFreeLayout = firstInLine && txt.getNewLine();
        if (txt.getFieldType().equals("FORM")) {
          frm = new FormField(txt.element);
          // A new form closes the previous form and, if that one showed a frame, its fieldset, so
          // forms never nest.
          frm.setCloseForm(openForm);
          frm.setCloseFSet(openFSet);
          openFSet = frm.showFrame();
          openForm = true;
          // A line still open in a table is closed before the form starts.
          if (!firstInLine) {
            ret.append("</tr></table>\n");
          }
          ret.append(frm.getHTML(i+1+"", isWSP, isFreeLayout));
          frm.putInit(wiMap);
          // The form is marked as ending its line, so the next element starts a new one.
          txt.setNewLine(true);
        } else {
          // A line-starting element with a class or style is never laid out freely.
          if (firstInLine && (!txt.getClassName().equals("") || 
              		  !txt.getStyle().equals("")))
            isFreeLayout = false;
          
          if (txt instanceof UserField && page.getProject() != null) 
            ((UserField)txt).setCvsUser(
              page.getProject().getCvsUser());
            
          myHTML = txt.getHTML(i+1+"", isWSP, isFreeLayout);
          // Type "4" text fields are rendered again in free layout as a whole line, after closing
          // any open line table.
          if (txt.getFieldType().equals("TEXTFIELD") && txt.getType().equals("4")) {
            if (!firstInLine) ret.append("</tr></table>\n");
            txt.setNewLine(true);
            myHTML = txt.getHTML(i+1 +"",isWSP,true);
            ret.append(myHTML);
          } else {
            // The line table is opened only by the first element of a non-free line; the elements
            // after it append to the same row.
            if (!isFreeLayout && firstInLine) {
              ret.append("<table cellpadding='0' ");
              ret.append("cellspacing='0' class='tabLine'><tr>");
            }
             
            ret.append("\n").append(myHTML);
            txt.putInit(wiMap);
          }
        }
        // The next element starts a line only when this one ends its line.
        firstInLine = txt.getNewLine();
      }
    }
    // Closes a line table left open by a last element that did not end its line.
    if (!isFreeLayout && !firstInLine) ret.append("</tr></table>\n");
    // The layout is saved only when the request names a selected element.
    if (!wiMap.get("element").equals("")) write(); 
    if (openFSet) ret.append("\n</fieldset>");
    if (openForm) ret.append("\n</FORM>");
    
    wiMap.put("body.content", ret.toString());
    init = new StringBuffer(wiMap.get("body.init"));
    // The editor preview adds selection, erase-key and image calls to the body init script; pages
    // rendered for the runtime keep only the init already in wiMap.
    if (!isWSP) {
      init.append("selectElement();\n");
      init.append("document.body.onkeydown=erase;\n");
      init.append("window.setTimeout('showImages()',600);\n");
      wiMap.put("body.init", init.toString());
    }
    
    if (getHeader().getElement() != null) {
      // The header is cloned so the editor's title prefix does not change the stored HEAD.
      wiHead = new Header(getHeader().cloneElement());
      if (!isWSP)
        wiHead.setTitle("WIzard - " + wiHead.getTitle());
      
      head = new StringBuffer(wiHead.getInnerHTML());
      // All init statements collected from the elements end up inside a single init() function in
      // the HEAD.
      head.append(
        "<SCRIPT TYPE=\"text/javascript\">\n" +
        "function init(){\n   ").append(init);
      head.append("\n}");
        
      // acrescenta função que seleciona as opções de combos pelo valor
      if (init.indexOf("comboSelect") != -1) {
        // Added only when some element's init calls comboSelect. For a multiple combo an option is
        // selected when its value is in the comma list key: key "2,5" becomes ",2,5,", which
        // contains ",5,", so option 5 is selected; a single combo matches the value exactly.
        head.append("\n" +
            "function comboSelect(combo,key) {\n" +
            "var err = window.onerror; \n" +
            "window.onerror = new Function('return true'); \n" +
            "if (!combo) return; \n" +
            "combo.selectedIndex=-1; \n" +
            "for (var i = 0; i < combo.options.length; i++) {\n" +
            "if (combo.multiple) combo.options[i].selected="+
              "((\",\"+key+\",\").indexOf(\",\"+combo.options[i].value+")
                .append("\",\") != -1); \n" +
            "else combo.options[i].selected=(combo.options[i].value == key);\n" +
            "}\n" +
            "window.onerror = err;}\n");
      }

      if (init.indexOf("radioSelect") != -1) {
        // Added only when init calls radioSelect; each radio is checked when its value appears in
        // the comma list key, using the same surrounding commas as comboSelect.
        head.append("\n" +
            "function radioSelect(radio,key) {" +
            "var err = window.onerror; " +
            "window.onerror = new Function('return true'); " +
            "if (!radio) return; " +
            "for (var i = 0; i < radio.length; i++) {" +
            "radio[i].checked=(','+key+',').indexOf(','+radio[i].value+',')!=-1; " +
            "}" +
            "window.onerror = err;}");
      }

      head.append("\n</SCRIPT>");
      // "head" holds the full HEAD element and "head.content" only its inner markup, for templates
      // that write their own HEAD tag.
      wiMap.put("head", "<HEAD>\n" + head + "\n</HEAD>");
      wiMap.put("head.content",head.toString());
      wiMap.put("head.noPageCss", "");
      wiMap.put("head.noPageJs", "");
    }
  }

  /**
   * Moves the INDEX entry at 1-based position oldPos to newPos, editing the live child list JDOM
   * returns. Example with 5 entries: setOrder("5", "2") removes the fifth and inserts it at index
   * 1. Text that does not parse, or a position below 1, changes nothing.
   */
  public void setOrder(String oldPos, String newPos) {    
    List v;
    int o=0,n=0;
    Element me;
    
    try {
      o = Integer.parseInt(oldPos);
      n = Integer.parseInt(newPos);
    } catch (Exception ex) {return;}
    
    if (o < 1 || n < 1) return;
    
    v = element.getChild("INDEX").getChildren();          
    me = (Element) v.get(o-1);
    
    if (me == null) return;
    
    // newPos is clamped before removal, so newPos 9 with 5 entries becomes 5 and puts the entry
    // back at the end.
    if (n > v.size()) n = v.size();
    v.remove(me);
    // When the moved entry was the only one, the list is empty after removal and the entry is
    // simply re-added.
    if (v.isEmpty()) v.add(me);
    else v.add(n-1,me);
  }

  /**
   * Replaces the first HEAD child with the header's element, which is appended as the last child
   * of LAYOUT.
   */
  protected void setHeader(Header header) {
    element.removeChild("HEAD");
    element.addContent(header.getElement());
  }
  
  /**
   * Wraps the HEAD child, which may be null; makeHTML checks getElement() before using it.
   */
  public Header getHeader() {
    Element header;
    
    header = element.getChild("HEAD");
    
    return new Header(header);    
  }

  /**
   * Creates fields for each pre-page object: a framed form when none exists for the object's name
   * yet, then one field per result column not yet present, chosen from key, foreign key, JDBC type
   * and size. Forms made here get a spacer and New, Save and Remove buttons. The layout is then
   * written and the page JSP regenerated.
   */
  public void reload() {
    FormField form; 
    ButtonField btnSubmit, btnRemove, btnNew;  
    Database db;
    DatabaseHandler dbio;
    GenericField space, gf;
    GroupField grp;
    ResultSet rs, ms;
    ResultSetMetaData md;
    String newForm, dtField, fldName, formName, cboFullName,
      query, size, lblField, dataField, dataType, 
      auxFldName, comboId, sz, dec, tableName, vdoc;
    
    String dir;
    List objs;
    ObjectElement oe;
    DbMetadata meta;
    AbstractLayoutElement eleAbs;
    WIMap props, IDs, decimals;
    int j, i, size_i, chars, type;
    boolean req, isID;
    TextField t; 

    objs = page.getPrePage().getObjects();
    newForm = null;
    for (j=0; j < objs.size(); j++) {
      oe = (ObjectElement) objs.get(j);
      boolean madeForm = false;

      if (!wasMade(oe.getWIObj())) {
        formName = oe.getWIObj();
        form = new FormField();
        // Only the first form made in this call uses the constructor with both flags false; later
        // ones use the default constructor.
        if (newForm == null) form = new FormField(false,false);
        form.setName(formName);
        form.setWIObject(formName);
        form.setAction("/|wi.proj.id|/|wi.page.id|.wsp");
        form.setMethod("post");
        form.setClassName("frm");
        form.setLabelClassName("text");
        form.setLabel(oe.getDescription());
        form.setLabelPosition(1);
        form.setShowFrame(true);
        addIndex(form.element); 
        newForm = formName;
        madeForm = true;

        insertWIVars();

        // Each generated form gets a type "4" tmp.action field; the post-page actions test
        // |tmp.action| for save or remove.
        t = new TextField();
        t.setName("tmp.action");
        t.setNewLine(true);
        t.setType("4");
        addTextField(t);
      }

      query = oe.getSql();
      
      db = page.getProject().getDatabases().getDatabase(oe.getDatabase());
      // An unknown database ends the whole call: later objects are skipped and nothing is written
      // or regenerated.
      if (db == null) return;
      
      dir = Directory.prjPath(page.getProject().getId(),"/WEB-INF/definitions");
      meta = new DbMetadata(page.getProject().getId(), db.getId(), dir);
      
      props = (WIMap)context.getObj("bld-properties.prjvars.");
      dbio = DevelFunction.getDatabaseHandler(db, props);
      dbio.connect();

      IDs = new WIMap();
      // BRS queries drop a leading {...} block, and the text after "=" is the document key stored
      // as @docn; other databases take their keys from the WHERE clause through getIDs.
      if (db.getType().equalsIgnoreCase("BRS")) {
        query = StringA.clearLineBreak(query).trim();
        if (query.startsWith("{")) {
          int pos = query.indexOf("}");
          if (pos == -1) pos = query.length();
          query = StringA.mid(query, pos+1, query.length());
        }
        vdoc = StringA.piece(query,"=",2).trim();
        IDs.put("@docn",vdoc);
      } else IDs = getIDs(query);
      try {
        rs = dbio.execute(DevelFunction.stripQuery(query), new WIMap(), 1, 1);
      } catch (Exception err2){
        rs = null;
      }
      
      // A query that fails or returns nothing closes the handler and ends the call without
      // writing.
      if (rs == null) {
        dbio.close();
        return;
      }
      try {
        md = rs.getMetaData();
        chars = 0;        
        // Columns become fields only when the key map has an entry; getIDs reports a malformed
        // query through an "*errorInQuery*" entry, which counts as one.
        if (!IDs.isEmpty()) {
          List v = new ArrayList(IDs.keySet());
          for (int k=0; k<v.size(); k++) {
            String key = (String)v.get(k);
            String value = IDs.get(key);
            // Keeps the first bar-delimited name: "?|tmp.cod|" becomes "|tmp.cod|" and the field
            // name "tmp.cod"; only keys held in tmp. variables get a type "4" field carrying them.
            value = "|" + StringA.piece(value,"|",2) + "|";
            String name = StringA.change(value,"|","");
            if (getElementByName(name) == null && value.startsWith("|tmp.")) {
              TextField tf = new TextField();
              tf.setType("4");
              tf.setName(name);
              tf.setValue(value);
              tf.setDataField(key);
              tf.setLabel(StringA.change(key,"_"," ") + ":");
              tf.setLabelClassName("label");
              tf.setNewLine(true);
              tf.setLabelPosition(0);  
              addTextField(tf);
            }
          }  
          decimals = new WIMap();
          try {
            // acha os decimals dinamicamente
    
            ms = dbio.listMetaStruct(md.getTableName(1));
            while (ms.next()!= 0) {
              decimals.put(ms.column(4),ms.column(9));
              decimals.put(ms.column(4)+".size",ms.column(7));
            }
          } catch (Throwable err3) {}
                  
          // The query is run again and its metadata re-read before the column loop.
          rs = dbio.execute(DevelFunction.stripQuery(query), new WIMap(), 1, 1);
          md = rs.getMetaData();
          for (i=1; i <= md.getColumnCount(); i++) {
            tableName = "";
            try {
              tableName = md.getTableName(i);
              if (tableName == null) tableName = "";
            } catch (Throwable err3) {}
            
            // dtField is "table.column" when the driver reports a table, else just the column;
            // columns whose data field an existing element already uses are skipped.
            if (!tableName.equals("")) tableName += ".";
            dtField = tableName + getColumnName(query, md.getColumnName(i));
            if (wasMade(dtField)) continue;
            
            // Field names join the object name and column, such as "cli.nome", with spaces and
            // line breaks removed; the field value is the placeholder "|cli.nome|".
            fldName = oe.getWIObj() + "." + md.getColumnName(i);
            fldName = StringA.changeChars(fldName,"\n ",""); 
          
            // The column name from the project definitions is preferred; the driver's name is used
            // when the definitions have none.
            dataField = meta.getColumnName(dtField);            
            if (dataField.equals("")) 
              dataField = md.getColumnName(i);
            lblField = md.getColumnLabel(i);
            if (lblField.equals("")) lblField = dataField;
            
            // Only a column with no element of that exact name is offered to a user component;
            // when one is created the standard field is skipped.
            if (getOrder(fldName) == -1) {
              size = md.getColumnDisplaySize(i) + "";
              req = (md.isNullable(i) == ResultSetMetaData.columnNoNulls) ? true : false;
              if (makeUserField(fldName, md.getColumnType(i), 
                lblField, size, req)) 
                  continue;
            }
          
            isID = IDs.containsKey(dataField);

            eleAbs = null;
            // Key columns become a read-only label named "<field>_label" that shows "dataField:
            // |field|" and ends its line.
            if (isID) {
              eleAbs = new GenericField();
              eleAbs.setNewLine(true);            
            } else { 
              // A column with a foreign key in the definitions becomes a combo; any other becomes
              // a text field.
              if (meta.getPrimaryKey(dtField).equals(""))
                eleAbs = new TextField();
              else eleAbs = new GroupField();
            }
            // The last column ends its line so the buttons start on a fresh one.
            if (i == md.getColumnCount()) eleAbs.setNewLine(true);
            eleAbs.setLabelPosition(0);           
            eleAbs.setLabelClassName("label");
            
            auxFldName = fldName;
            if (isID) auxFldName += "_label";

            eleAbs.setName(auxFldName);     

            eleAbs.setDataField(dtField);
            eleAbs.setRequired((md.isNullable(i) == ResultSetMetaData.columnNoNulls));
            eleAbs.setLabel(StringA.change(lblField,"_"," ") + ":");
            eleAbs.setValue("|" + fldName + "|");            
            
            type = md.getColumnType(i);
            // getDataType gives "3" for dates, "2" for numbers and "0" otherwise; "0" is not
            // stored as a data type.
            dataType = getDataType(type);  
            if (!dataType.equals("0"))
              eleAbs.setDataType(getDataType(type));
            eleAbs.setAutoIncrement(md.isAutoIncrement(i));
            eleAbs.setIDField(isID);
            
            if (eleAbs.getFieldType().equals("GENERICFIELD")) {
              gf = new GenericField(eleAbs.element);
              gf.setValue(dataField + ": " + gf.getValue());
              gf.setClassName("text");
              addIndex(gf.element);
            } else if (eleAbs.getFieldType().equals("GROUPFIELD")) {  
              cboFullName = meta.getPrimaryKey(dtField);
              comboId = StringA.piece(cboFullName,".",1);
              // A key reference like "SQLUser.estados.id" uses its second part, "estados";
              // "estados.id" uses "estados". The id is then replaced by the project combo id it
              // equals ignoring case, keeping that combo's stored case.
              if (comboId.equals("SQLUser")) comboId = StringA.piece(cboFullName,".",2);
              List combos = new ArrayList(page.getProject().getCombos().keySet());
              for (int k=0; k<combos.size(); k++) {
                String id = (String)combos.get(k);
                if (id.equalsIgnoreCase(comboId)) {
                  comboId = id;
                  break;
                }
              }

              grp = new GroupField(eleAbs.element);
              grp.setType("COMBO");
              grp.setLabelsList("|combo." + comboId + "|");
              addIndex(grp.element);
            } else if (eleAbs.getFieldType().equals("TEXTFIELD")) {
              TextField tf = new TextField(eleAbs.element);
              size_i = md.getColumnDisplaySize(i);

              // A non-date, non-numeric column wider than 100 characters becomes a 5-row,
              // 60-column text area on its own line, and the element before it also ends its line.
              if (size_i > 100 && dataType.equals("0")) {
                tf.setRows("5");
                tf.setSize("60");
                tf.setNewLine(true);
                AbstractLayoutElement layEl = getLayoutElement(size()-1);
                if (layEl != null) layEl.setNewLine(true);
              } else {
                // Other fields take their display size, and a running width total ends the line
                // once it passes 50: sizes 20, 20 and 15 sum to 20, 40 and 55, so the third field
                // ends the line and the total restarts at 0.
                tf.setMaxLength(size_i+"");
                tf.setSize(size_i+"");
                chars += size_i;
                if (chars > 50) {
                  chars = 0;
                  tf.setNewLine(true);
                }
              }
              tf.setType(dataType, context);

              // For numbers the precision and decimals come from the table structure by SELECT
              // column name, or from the driver when no size was found; the mask then fixes the
              // field width.
              if (dataType.equals("2")) {
                String s = getColumnName(query, md.getColumnName(i));
                dec = decimals.get(s);
                sz = decimals.get(s+".size");
                if (sz.equals("")) {
                  sz = md.getPrecision(i) + "";
                  dec = md.getScale(i) + "";
                }
                  
                tf.setMask(sz, dec);
                tf.setMaxLength(tf.getMask().length()+"");
                tf.setSize(tf.getMask().length()+"");
                tf.setInputClassName("number");
                // Numeric fields get fmtNum and chkNum handlers; date fields get chkData with
                // their mask.
                tf.setEvent("1","fmtNum(this)");
                tf.setEvent("2","chkNum(this)");
              } else if (dataType.equals("3")) {
                tf.setEvent("2","chkData(this,\"" + tf.getMask() + "\")");
              }
              addTextField(tf);
            }
          }
        }
      } catch (Exception e) {
        // A failure here is printed and ends this object's columns; the handler is still closed
        // and the buttons still added.
        e.printStackTrace(System.err);
      }      
      dbio.close();
    
      // A form generated for this object adds a spacer and New, Save and Remove buttons.
      if (madeForm) {        
        space = new GenericField();
        space.setName("space");
        space.setValue("<br>");
        space.setNewLine(true);
        addIndex(space.element);
        
        btnNew = new ButtonField();
        btnNew.setType("button");
        btnNew.setBtnStyle("height:30px;cursor:default");
        btnNew.setImgAlt(i18n("Novo"));
        btnNew.setImgRight(true);
        btnNew.setImgSrc("/|wi.proj.id|/images/add.gif");
        btnNew.setLabel(i18n("Novo"));
        btnNew.setStyle("text-align:center");
        btnNew.setLabelClassName("center");        
        // Button names carry the last generated form's name, so each form's buttons differ; New
        // reopens the page, Save calls wzdSave and Remove calls wzdRemove.
        btnNew.setName(newForm + "_new");
        btnNew.setEvent("0","wiOpen('/|wi.proj.id|/|wi.page.id|.wsp');");
        addIndex(btnNew.element);
        
        btnSubmit = new ButtonField();
        btnSubmit.setType("button");
        btnSubmit.setBtnStyle("height:30px;cursor:default");
        btnSubmit.setImgAlt(i18n("Gravar as alterações"));
        btnSubmit.setImgRight(true);
        btnSubmit.setImgSrc("/|wi.proj.id|/images/save.gif");
        btnSubmit.setLabel(i18n("Salvar"));
        btnSubmit.setStyle("text-align:center");
        btnSubmit.setLabelClassName("center");        
        btnSubmit.setName(newForm + "_save");
        btnSubmit.setEvent("0","wzdSave();");
        addIndex(btnSubmit.element);
        
        btnRemove = new ButtonField();
        btnRemove.setType("button");
        btnRemove.setBtnStyle("height:30px;cursor:default");
        btnRemove.setImgAlt(i18n("Excluir"));
        btnRemove.setImgRight(true);
        btnRemove.setImgSrc("/|wi.proj.id|/images/delete.gif");
        btnRemove.setLabel(i18n("Excluir"));
        btnRemove.setStyle("text-align:center");
        btnRemove.setLabelClassName("center");        
        btnRemove.setName(newForm + "_remove");
        btnRemove.setEvent("0","wzdRemove();");        
        addIndex(btnRemove.element);
      }
    }
    if (page.getProject() != null) {
      // Saves the layout and regenerates the page JSP after all objects.
      write();
      new JspGenerator(
        page.getProject().getId(), 
        page.getProject().getCvsUser()).makePage(page.getId());
    }
  }

  /**
   * Maps JDBC type codes to the layout's data types: "3" for date and time, "2" for numeric types,
   * "0" for everything else.
   */
  public String getDataType(int type) {
    switch(type) {
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
        return "3";
      case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.INTEGER:
      case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
        return "2";
      default: return "0";
    }
  }
  
  /**
   * Asks the project's WizComponent for a component registered for the JDBC type code; "" means
   * none and returns false. Otherwise a user field with data type "USR:<component>.xml", size and
   * maximum length from the display size, and the required flag as text is appended.
   */
  public boolean makeUserField(
    String fldName, int dataType, String lblField, String size, boolean req) {

    UserField usr;
    WizComponent wiz;
    String component;

    wiz = new WizComponent(page.getProject());
    component = wiz.getComponent(dataType + "");
    if (component.equals("")) return false;
    
    usr = new UserField();
    usr.setName(fldName);
    usr.setDataType("USR:" + component + ".xml");
    usr.setLabel(lblField);
    usr.setValue("|" + fldName + "|");
    usr.setSize(size);
    usr.setMaxLength(size);
    usr.setRequired(req + "");
    addIndex(usr.element);
    return true;
  }
  
  /**
   * True when an entry's data field, or for a form its object name, equals the given value
   * ignoring case; reload uses it to avoid creating a form or field twice.
   */
  public boolean wasMade(String dataField) {    
    AbstractLayoutElement l;
    FormField frm;    
    boolean ret;
    String f;
  
    ret = false;
    for (int i=0; i < size(); i++) {
      l = getLayoutElement(i);
      if (l != null) {
        f = l.getDataField(); 
        if (l.getFieldType().equals("FORM")) {
          frm = new FormField(l.element);
          f = frm.getWIObject();
        }
        if (f.equalsIgnoreCase(dataField)) {        
          ret = true;
          break;
        }      
      }
    }
    return ret;  
  }
  
  /**
   * Returns the first entry whose name equals the given one ignoring case, or null.
   */
  private AbstractLayoutElement getElementByName(String name) {
    AbstractLayoutElement l;  
    String f;
  
    for (int i=0; i < size(); i++) {
      l = getLayoutElement(i);
      if (l != null) {
        f = l.getName(); 
        if (f.equalsIgnoreCase(name)) {        
          return l;
        }      
      }
    }
    return null;  
  }

  /**
   * Reads the key conditions from the WHERE clause of a single-table SELECT into a column-to-value
   * map. A query with no WHERE, no FROM, WHERE before FROM, or a comma in the FROM part yields
   * only "*errorInQuery*" with a localized message. Example: "select a from t where cod =
   * |tmp.cod| and (tipo = 'x')" gives cod to "|tmp.cod|" and tipo to "x".
   */
  public WIMap getIDs(String select) {
    int w, f;
    List ids;
    String err, from, key, value, id;
    StringA where, sel;
    WIMap resp = new WIMap(true);
        
    sel = new StringA(select);
    sel.set(sel.clearLineBreak());
    // Double spaces are collapsed and " ," joined so the word searches and the select-list test
    // below see single spacing.
    while (sel.indexOf("  ") > -1) 
      sel.set(sel.change("  "," "));
    sel.set(sel.change(" ,",","));

    w = sel.toString().toLowerCase().indexOf("where ");
    err = "";
    from = ""; f=0;
    if (w == -1) err = i18n("Faltou WHERE");
    else {
      f = sel.toString().toLowerCase().indexOf("from ");
      if (f == -1) err = i18n("Faltou FROM");
      else {
        if (w <= f) err = i18n("Erro na expressão SQL: WHERE antes de FROM");
        // The FROM part runs from "from " to just before "where "; any comma in it means a join,
        // which is rejected.
        from = sel.mid(f,w-1);
        if (StringA.count(from,',') > 0) 
          err = i18n("Mais de uma tabela");
      }
    }

    if (!err.equals("")) {
      resp.put("*errorInQuery*",err);
      return resp;
    }
        
    // Lower-cased, so the clause words below are found whatever their case.
    where = new StringA(sel.mid(w, sel.length()).toLowerCase());
    where.set(where.change("where ", "").trim());
    where.set(where.piece("having ",1));
    where.set(where.piece("group by ",1));
    where.set(where.piece("order by ",1));
        
    // Conditions are split only on " and "; parts without "=" are ignored.
    ids = where.pieceAsList(" and ",1,0,false);
    for (int i=0; i < ids.size(); i++) {
      id = (String)ids.get(i);
      if (id.indexOf("=") != -1) {
        key = StringA.piece(id,"=",1).trim();
        key = StringA.changeChars(key,"(","");
        resp.put(key,"");
        // A condition that also appears in the select list, followed by a space or comma, keeps
        // its column with an empty value.
        if (sel.mid(0, f).indexOf(id + " ") == -1 && 
            sel.mid(0, f).indexOf(id + ",") == -1) {
          value = StringA.piece(id,"=",2).trim();
          // Quotes and closing parentheses are removed from the value, as opening ones are from
          // the key.
          value = StringA.changeChars(value,"\"')","");
          resp.put(key,value);
        }
      }
    }
    return resp;
  }

  /**
   * Regenerates the post-page actions for each form object: insert, update and delete statements
   * from the layout fields, or a persistence connector, plus key lookup and key clearing. The page
   * is written and its post-page JSP regenerated; a malformed query returns its error message
   * instead.
   */
  public String makePosPage() {
    WIMap fields, flds;
    Iterator en, tabs;
    DatabaseHandler dbh;
    Connector con;
    String value, err, f, table, key, val, query, userVar, tbId;
    ObjectElement oe, newObj;
    Database db;
    WIMap IDs;
    StringBuffer sqlInsert, sqlUpdate, ret, sqlRemove, values;
    StringA sel;
    AbstractLayoutElement lay;
    UpdateElement insUpd, upd;
    KillElement ke;
    int n, i; 
    boolean isBRS, isSQL;
    String delim;
    String qMark;

    // Fields are grouped by form object; each top-level key, minus its last character, is looked
    // up as a pre-page object id, and keys with no matching object are skipped.
    fields = getFields();

    isBRS = false;
    isSQL = false;    
    tabs = fields.getInternalMap().keySet().iterator();

    sel = new StringA();
    // Nothing is generated when the pre-page has no objects, but the page is still written.
    while (tabs.hasNext() && page.getPrePage().getObjects().size() > 0) {
      key = (String)tabs.next();
      flds = (WIMap)fields.getObj(key); 

      oe = page.getPrePage().getObjectByID(key.substring(0,key.length()-1));
      if (oe == null) continue;
      sel.set(oe.getSql());
      
      db = page.getProject().getDatabases().getDatabase(oe.getDatabase());      
      isBRS = db.getType().equalsIgnoreCase("BRS");
      isSQL = !isBRS;
      
      sqlUpdate = new StringBuffer("UPDATE ");
      sqlInsert = new StringBuffer("INSERT INTO ");
      
      if (isBRS) {
        sqlInsert.setLength(0);
        query = sel.clearLineBreak().trim();
        if (query.startsWith("{")) {
          int pos = query.indexOf("}");
          if (pos == -1) pos = query.length();
          query = StringA.mid(query, pos+1, query.length());
        }
        sel.set(query);
      }   

      if (db.getType().startsWith("CACHEFACTORY")) {
        sqlUpdate.insert(0,"&sql ");
        sqlInsert.insert(0,"&sql ");
        // CACHEFACTORY statements get the "&sql " prefix and are built with quoted values.
        isSQL = false;
      }
            
      table =  getTable(sel.toString());
      sqlUpdate.append(table).append("\n SET ");
      sqlInsert.append(table).append(" (");
      
      values = new StringBuffer();

      flds.remove(".DOCN");      
      en = flds.getInternalMap().keySet().iterator();
      n = 0;
      while (en.hasNext()) {
        key = (String)en.next();
        value = flds.get(key);
        // Each field's value is its display position, as stored by getFields.
        i = Integer.parseInt(value);
        lay = getLayoutElement(i);
        f = lay.getDataField();
        f = StringA.mid(f, f.lastIndexOf(".")+1, f.length());
        delim = "";
        qMark="?";

        // The alias is resolved through Producer with the context map and a handler opened only to
        // ask whether the connection uses prepared statements.
        ProducerParam param = new ProducerParam();
        param.setWIMap(context);
        param.setInput(db.getAlias());
        new Producer(param).execute();
        dbh = new DatabaseHandler(
          db.getId(), 
          db.getType(),
          param.getOutput(),
          db.getUser(),
          db.getPass());
        
        if (!dbh.getDatabaseConnection().usePreparedStatement()) isSQL = false;

        // Once a field finds no prepared statements, isSQL stays false for the rest of this
        // object. With prepared statements a value is written "?|cli.nome|"; without them it is
        // "'|cli.nome|'".
        if (!isSQL) {
          delim = "'";
          qMark = "";
        }
        val = lay.getValue();

        if (lay.getDataType().equals("2")) {
          // Numeric values are never quoted: "?|cli.valor|" with prepared statements,
          // "0|cli.valor|" without.
          qMark = (isSQL ? "?" : "0");
          delim = "";
        }
                
        if (lay.getFieldType().equals("CHECKBOXFIELD")) {
          CheckboxField cf = new CheckboxField(lay.element);
          // A checkbox becomes a $if expression choosing its true or false value by whether the
          // field is empty.
          val = "|$if(" + val + " != ";
          val += ", " + cf.getTrueValue() + ", " + cf.getFalseValue() + ")$|";
        } else if (lay.getFieldType().equals("TEXTFIELD")) {
          TextField tf = new TextField(lay.element);
          // Masked numbers are cleared of formatting with $nf, masked dates reformatted to
          // yyyy-MM-dd with $df, and type "5" fields use their own name as the value.
          if (tf.getType().equals("2") && !tf.getMask().equals("")) 
            val = "|$nf(" + val + ",CLR)$|";
          if (tf.getType().equals("5")) val = "|" + tf.getName() + "|";
          if (tf.getType().equals("3") && !tf.getMask().equals("")) 
            val = "|$df(" + val + ",FMT," + tf.getMask() + ",yyyy-MM-dd)$|";
        } else if (lay.getFieldType().equals("GROUPFIELD")) {
        }        
        // BRS field names are quoted.
        if (isBRS) f = "'" + f + "'";

        sqlUpdate.append(f).append(" = ").append(delim);
        sqlUpdate.append(qMark).append(val).append(delim);        
        sqlInsert.append(f);
        values.append(delim).append(qMark).append(val).append(delim);
        
        // Line breaks every 2, 5 or 3 items only format the text of the update, insert and values
        // lists.
        if (en.hasNext()) {
          sqlUpdate.append(", ");
          sqlInsert.append(", ");
          values.append(", ");
          n++;
          if ((n % 2) == 0) sqlUpdate.append("\n     ");
          if ((n % 5) == 0) sqlInsert.append("\n     ");
          if ((n % 3) == 0) values.append("\n     ");
        }
      }
      // The UPDATE and DELETE reuse the SELECT's WHERE condition.
      sqlUpdate.append("\n WHERE ").append(getWhere(sel.toString()));
      sqlInsert.append(")\n VALUES \n (").append(values).append(")");

      // Actions generated earlier for this object are removed first, so running this again does
      // not duplicate them.
      removeComponents(oe.getWIObj());
            
      IDs = new WIMap();
      if (isBRS) {
        value = StringA.piece(sel.toString(),"=", 2).trim();
        value = "|" + StringA.piece(value,"|",2) + "|";
        IDs.put("docn",value);
        value = sqlInsert.toString();
        sqlUpdate.setLength(0);
        sqlUpdate.append("UPDATE ").append(value);
        sqlUpdate.append("\n WHERE ").append(sel.toString());
        sqlInsert.setLength(0);
        sqlInsert.append("INSERT ").append(value);
      } else IDs = getIDs(sel.toString());

      
      // A malformed query is logged and its message returned; the page is not written.
      if (IDs.containsKey("*errorInQuery*")) {
        err = IDs.get("*errorInQuery*");
        DevelFunction.getErrorLog().write("Layout", "makeUpdate", err);
        return err;
      }
      
      insUpd = new UpdateElement();
      insUpd.setDescription(i18n("Insert do objeto") + " " + oe.getWIObj());
      
      String condition = makeCondition(sel.toString(), true, isBRS);
      // The insert runs on save when every key variable is empty; update and delete need the key
      // variables non-empty, see makeCondition.
      insUpd.setCondition(condition + " && |tmp.action|=save && |wi.token.ok|=true");
      insUpd.setDatabase(oe.getDatabase());
      insUpd.setSql(sqlInsert.toString());
      insUpd.setSqlFilter("'\"<>");
      insUpd.setWIObj("tmp.resp");
      insUpd.setFromObject(oe.getWIObj());
      insUpd.setMessageTrue("Registro inserido com sucesso");//insert
      insUpd.setNoMessage("|wi.sql.msg|");
      
      // Pages set to persist through the wizard get a single connector instead of the insert and
      // update actions; BRS databases are not included.
      boolean isUsePersistOnWizard = page.isUsePersistOnWizard() && !isBRS;
      
      if (!isUsePersistOnWizard) {
        page.getPosPage().addUpdate(insUpd);
        upd = (UpdateElement)insUpd.cloneMe();
        upd.setDescription(i18n("Update do objeto") + 
          " " + oe.getWIObj());
        condition = makeCondition(sel.toString(), false, isBRS);
        upd.setCondition(condition + " && |tmp.action|=save && |wi.token.ok|=true");
        upd.setDatabase(oe.getDatabase());
        upd.setSql(sqlUpdate.toString());
        upd.setMessageTrue("Registro alterado com sucesso");
        page.getPosPage().addUpdate(upd);
      
        if (!isBRS) {
          newObj = new ObjectElement();
          newObj.setCondition(insUpd.getCondition());
          newObj.setDatabase(insUpd.getDatabase());
          newObj.setDescription(i18n("Localiza chaves do registro recém-inserido"));
          newObj.setSqlFilter("%*?'\"");
          newObj.setFromObject(oe.getWIObj());      
          // For SQL databases a lookup built from the UPDATE text fetches the keys of the row just
          // inserted into the key variables.
          putIdentSQL((PosPageAction)page.getPosPage(), newObj, sqlUpdate.toString());
        }
      } else {
        con = new Connector();
        con.setFromObject(oe.getWIObj());
        con.setCondition(
          "|tmp.action|=save && |wi.token.ok|=true");
        con.setDescription("Persistência automática para " + oe.getWIObj());
        con.setPluginName("DatabasePersist");
        con.setPluginNamespace("prisara.com.br");
        con.setClassName("br.com.prisara.function.database.Persist");

        JavaParameter[] conParams = new JavaParameter[7];
        conParams[0] = new JavaParameter("tmp.persist.database");
        conParams[0].setValue(oe.getDatabase());
        conParams[1] = new JavaParameter("tmp.persist.table");
        conParams[1].setValue(table);
        conParams[2] = new JavaParameter("tmp.persist.object");
        conParams[2].setValue(oe.getWIObj());
        conParams[3] = new JavaParameter("tmp.persist.resp");
        conParams[3].setValue("tmp.resp");
        conParams[4] = new JavaParameter("tmp.persist.msg.insert");
        conParams[4].setValue("Registro inserido com sucesso");
        conParams[5] = new JavaParameter("tmp.persist.msg.update");
        conParams[5].setValue("Registro atualizado com sucesso");
        conParams[6] = new JavaParameter("tmp.persist.msg.delete");
        conParams[6].setValue("Registro removido com sucesso");
        con.setInputParameters(conParams);
        page.getPosPage().addConnector(con);
      }      

      // The delete action is added in both cases, cloned from the insert and then given its own
      // condition and DELETE text.
      upd = (UpdateElement)insUpd.cloneMe();
      upd.setDescription("Delete do objeto " + oe.getWIObj());
      condition = makeCondition(sel.toString(), false, isBRS);
      upd.setCondition(condition + " && |tmp.action|=remove && |wi.token.ok|=true");
      sqlRemove = new StringBuffer("DELETE FROM ");
      sqlRemove.append(table).append("\nWHERE ");
      sqlRemove.append(getWhere(sel.toString()));
      upd.setSql(sqlRemove.toString());
      upd.setMessageTrue("Registro removido com sucesso");
      page.getPosPage().addUpdate(upd);
      
      // userVar is the first bar-delimited name in the insert condition; when it equals
      // "<object>.<first key column>", the key is the object's own field and no clearing action is
      // added, except for BRS, which always gets one.
      userVar = StringA.piece(insUpd.getCondition(),"|",2);
      tbId = IDs.keySet().toArray()[0].toString();
      if (!userVar.equalsIgnoreCase(oe.getWIObj() + "." + tbId) || isBRS) {
        ret = new StringBuffer();
        List v2 = new ArrayList(IDs.keySet());
        for (int k2=0; k2<v2.size(); k2++) {
          value = IDs.get((String)v2.get(k2));
          // A leading "?" or "0" marker is dropped and bars removed, so "?|tmp.cod|" becomes
          // "tmp.cod"; the names are joined with ", " for the kill action run on remove.
          if (value.startsWith("0|") || value.startsWith("?|")) value = value.substring(1);
          value = StringA.change(value,"|","");
          ret.append(value);
          if (v2.size()-k2 > 1) ret.append(", ");
        }        
        ke = new KillElement();
        ke.setFromObject(oe.getWIObj());
        ke.setCondition("|tmp.action|=remove");
        ke.setDescription(i18n("Limpar") + " " + ret.toString());
        ke.setWIObj(ret.toString());      
        page.getPosPage().addKill(ke);
      }
    }

    // The page is written once after all objects.
    page.write();
    new JspGenerator(
      page.getProject().getId(), 
      page.getProject().getCvsUser()).makePosPage(page.getId());
    return "";
  }
  
  /**
   * Adds a lookup that reads back the keys of the row just inserted. From the UPDATE text it
   * builds "SELECT cod AS key1 FROM cli WHERE <SET assignments joined by AND> ORDER BY cod DESC"
   * and registers it as object tmp.wi; a set action then copies |tmp.wi.key1| and the rest into
   * the key variables, such as cli.cod.
   */
  protected void putIdentSQL(
    PosPageAction pos, 
    ObjectElement obj, 
    String select) {

    StringBuffer vars, contents, ret, order;
    StringA sel, where;
    List ids;
    String sep, key, value, table, id;
    SetElement set;
    int w, openBefore, closeBefore, openAfter, closeAfter;
    
    sel = new StringA(select);
    sel.set(sel.clearLineBreak());
    while (sel.indexOf("  ") > -1) 
      sel.set(sel.change("  "," "));
    sel.set(sel.change(" ,",","));
      
    w = sel.toString().toLowerCase().indexOf("where ");
    where = new StringA(sel.mid(w, sel.length()).toLowerCase());
    where.set(where.change("where ", "").trim());
    where.set(where.piece("having ",1));
    where.set(where.piece("group by ",1));
    where.set(where.piece("order by ",1));
      
    ids = where.pieceAsList(" and ",1,0,false);
    vars = new StringBuffer();
    contents = new StringBuffer();
    order = new StringBuffer("\n ORDER BY ");
    ret = new StringBuffer("SELECT ");

    for (int i=0; i < ids.size(); i++) {
      id = (String)ids.get(i);
      if (id.indexOf("=") != -1) {
        key = StringA.piece(id,"=",1).trim();
        key = StringA.changeChars(key,"()","");

        value = StringA.piece(id,"=",2).trim();
        // Only the variable name between the first pair of bars is kept, so "|cli.cod|" gives
        // "cli.cod".
        value = StringA.piece(value,"|",2);
        sep = "";
        if (i<ids.size()-1) sep = ", ";
        
        ret.append(key).append(" AS key").append(i+1).append(sep);
        order.append(key).append(sep);
        value = StringA.changeChars(value,"()","");
        vars.append(value).append(sep);
        contents.append("|tmp.wi.key").append(i+1).append("|").append(sep);
      }
    }

    ret.append("\n FROM ");
    // The UPDATE text is built in upper case, so its words are found on a lower-cased copy.
    String low = sel.toString().toLowerCase();
    // The table is the first word after "update ", found on a lower-cased copy of the text.
    table = StringA.piece(sel.toString().substring(low.indexOf("update ") + 7), " ", 1);
    ret.append(table).append("\n WHERE ");
    
    where = new StringA(sel.toString().substring(low.indexOf(" set ") + 5, low.indexOf(" where ")));
    // troca por AND as vírgulas que não estão dentro de |$...$|
    for (int ix = where.indexOf(","); ix != -1; ix = where.indexOf(",",ix+1)) {
        
      // A comma is outside every |$...$| expression when the unclosed openers before it equal the
      // unclosed count after it: in "a = ?|x|, b = |$nf(|y|,CLR)$|" the first comma has 0 and 0
      // and becomes " AND ", while the comma inside $nf has 1 and -1 and stays.
      openBefore = StringA.count(where.mid(0,ix),"|$",false);
      closeBefore = StringA.count(where.mid(0,ix),"$|",false);
      openAfter = StringA.count(where.mid(ix,where.length()),"|$",false);
      closeAfter = StringA.count(where.mid(ix,where.length()),"$|",false);
      if (openBefore - closeBefore == openAfter - closeAfter) 
        where.set(where.mid(0,ix-1) + " AND\n " + where.mid(ix+1,where.length()));

    }    
    ret.append(where.toString());
    // Descending key order puts the newest matching row first.
    ret.append(order).append(" DESC");
    
    obj.setSql(ret.toString());
    obj.setWIObj("tmp.wi");
    pos.addObject(obj);
    
    set = new SetElement();
    set.setCondition(obj.getCondition());
    set.setDescription(i18n("Grava chaves em variáveis"));
    set.setWIObj(vars.toString());
    set.setIfTrue(contents.toString());
    set.setFromObject(obj.getFromObject());
    pos.addSet(set);
  }
  
  /**
   * Removes every post-page update, object, set, kill and connector whose source object equals obj
   * ignoring case; the page is written and its post-page JSP regenerated only when something was
   * removed. An empty name does nothing.
   */
  public void removeComponents(String obj) {
    List v;
    UpdateElement up;
    ObjectElement oe;
    SetElement set;
    boolean save;
    KillElement ke;
    Connector conn;
    
    if (obj.equals("")) return;
    
    save = false;
    v = page.getPosPage().getUpdates();
    for (int i=0; i < v.size(); i++) {
      up = (UpdateElement)v.get(i);
      if (up.getFromObject().equalsIgnoreCase(obj)) {
        page.getPosPage().removeUpdate(up.getSeq());
        save = true;
      }
    }
          
    v = page.getPosPage().getObjects();
    for (int i=0; i < v.size(); i++) {
      oe = (ObjectElement)v.get(i);
      if (oe.getFromObject().equalsIgnoreCase(obj)) {
        page.getPosPage().removeObject(oe.getSeq());
        save = true;
      }
    }
    v = page.getPosPage().getSets();
    for (int i=0; i < v.size(); i++) {
      set = (SetElement)v.get(i);
      if (set.getFromObject().equalsIgnoreCase(obj)) {
        page.getPosPage().removeSet(set.getSeq());
        save = true;
      }
    }
    
    v = page.getPosPage().getKills();
    for (int i=0; i < v.size(); i++) {
      ke = (KillElement)v.get(i);
      if (ke.getFromObject().equalsIgnoreCase(obj)) {
        page.getPosPage().removeKill(ke.getSeq());
        save = true;
      }
    }

    v = page.getPosPage().getConnectors();
    for (int i=0; i < v.size(); i++) {
      conn = (Connector)v.get(i);
      if (conn.getFromObject().equalsIgnoreCase(obj)) {
        page.getPosPage().removeConnector(conn.getSeq());
        save = true;
      }
    }
    
    if (save) {
      page.write();
      new JspGenerator(
        page.getProject().getId(), 
        page.getProject().getCvsUser()).makePosPage(page.getId());
    }
  }

  /**
   * Maps "<form object>~<data field>" to each field's 0-based position, where the form object is
   * that of the nearest preceding form, or "" before any form. Example: form object "cli" then a
   * field on "cliente.nome" at position 3 gives "cli~cliente.nome" to 3. Only text, checkbox,
   * group and form entries count, and type "4" text fields are left out.
   */
  private WIMap getFields() {
    AbstractLayoutElement l = null;
    String types, parent, key, f;
    FormField frm = null;
    WIMap resp;
    
    resp = new WIMap('~',true);
    types = "TEXTFIELD,CHECKBOXFIELD,GROUPFIELD,FORM,";
    parent = "";
    for (int i=0; i < size(); i++) {
      l = getLayoutElement(i); 
      if (l == null || types.indexOf(l.getFieldType() + ",") == -1)
        continue;
      if (l.getFieldType().equals("FORM")) {
        frm = new FormField(l.element);
        parent = frm.getWIObject();
      } 
      else if (l.getFieldType().equals("TEXTFIELD") && l.getType().equals("4")) {
        continue;
      }
      else {
        f = l.getDataField();
        key = parent + "~" + f;
        resp.put(key,i);
      }
    }
    return resp;
  }

  /**
   * Returns the text between "from " and "where ", both found ignoring case.
   */
  private String getTable(String query) {
    // Example: "SELECT a FROM cli WHERE cod = 1" gives "cli"; with no "from " the result is "".
    int w = query.toLowerCase().indexOf("where ");
    if (w != -1) query = query.substring(0, w);
    int f = query.toLowerCase().indexOf("from ");
    return (f == -1 ? "" : query.substring(f + 5)).trim();
  }

  /**
   * Returns the condition after "where ", found ignoring case, without a following GROUP BY,
   * HAVING or ORDER BY.
   */
  private String getWhere(String query) {
    // Example: "select a from t where x = 1 order by a" gives "x = 1"; the earliest of the three
    // trailing clauses after WHERE ends the condition, and no WHERE gives "".
    String low = query.toLowerCase();
    int w = low.indexOf("where ");
    if (w == -1) return "";
    int end = query.length();
    String[] tails = { "group by ", "having ", "order by " };
    for (int i = 0; i < tails.length; i++) {
      int p = low.indexOf(tails[i], w);
      if (p != -1 && p < end) end = p;
    }
    return query.substring(w + 6, end).trim();
  }
  
  /**
   * Builds a test over the key variables: "|v|=" (empty key) for insert, "|v|!=" for update and
   * delete, joined by " && ". A leading "?" or "0" marker is stripped.
   */
  protected String makeCondition(String query, boolean isInsert, boolean isBRS) {
    StringBuffer ret;
    WIMap IDs;
    String key, value;
    
    ret = new StringBuffer();
    IDs = new WIMap();
    if (isBRS) {
      value = StringA.piece(query,"=", 2).trim();
      value = "|" + StringA.piece(value,"|",2) + "|";
      IDs.put("docn",value);
    } else IDs = getIDs(query);
    List v = new ArrayList(IDs.keySet());
    // Example: keys cod to "|tmp.cod|" and uf to "?|tmp.uf|" give "|tmp.cod|= && |tmp.uf|=" for
    // insert and "|tmp.cod|!= && |tmp.uf|!=" otherwise.
    for (int k=0; k<v.size(); k++) {
      key = (String)v.get(k);
      value = IDs.get(key);
      if (value.startsWith("0|") || value.startsWith("?|")) value = value.substring(1);
      ret.append(value).append(isInsert ? "=" : "!=");
      if (v.size()-k > 1) ret.append(" && ");
    }
    return ret.toString();    
  }
  
  /**
   * Sets up the form that owns the selected element (wiMap "ELEMENT", 1-based, default 1): if any
   * field up to the next form is required and onsubmit is empty, onsubmit becomes "return false;"
   * and is put into wiMap "onSub"; a type "5" text field makes the form multipart.
   */
  public void makeForm(WIMap wiMap) {
    Element index;
    String formSeq;
    FormField frm;
    AbstractLayoutElement form, txt;
    boolean isForm, hasFile, hasRequired;
    int i, start;
    String onSub;
    List list;
    
    index = element.getChild("INDEX");
    if (index == null) return;
    
    formSeq = wiMap.get("ELEMENT");
    if ("".equals(formSeq)) {
      // With no ELEMENT and an empty INDEX there is no form to set up.
      if (index.getChildren().size() <= 0) return;
      formSeq = "1";
    }

    form = getLayoutElement(formSeq);
    
    isForm = form.getFieldType().equals("FORM");
    
    list = index.getChildren();
    
    hasFile = false;
    hasRequired = false;
    start = 0;
    // A selected non-form element is checked first, then each earlier one, until a form is found;
    // if none precedes it, no form is changed.
    if (!isForm) {
      // Walks back to the nearest form, down to index 0.
      for (i = Function.parseInt(formSeq)-1; i >= 0; i--) {
        txt = getLayoutElement(i);
        if (txt.getFieldType().equals("FORM")) {
          start = i+1;
          form = txt;
          break;
        }
      }
    } else start = Function.parseInt(formSeq);
    for (i=start; i < list.size(); i++) {
      txt = getLayoutElement(i);
      if (txt != null) {
        if (txt.isRequired()) hasRequired = true;
        if (txt.getFieldType().equals("TEXTFIELD") && 
          txt.getType().equals("5")) hasFile = true;
        if (txt.getFieldType().equals("FORM")) break;
      }
    }
    if (form instanceof FormField) {
      frm = (FormField)form;
      onSub = frm.getOnSubmit();
      if (hasRequired && onSub.trim().equals("")) {
        onSub = "return false;";
        frm.setOnSubmit(onSub);
        wiMap.put("onSub",onSub);
      }
      if (hasFile) 
        frm.setEnctype("multipart/form-data");
    }    
  }
    
  /**
   * Converte os campos genéricos que têm BTNACTION em botões.
   */
  public void update() {
    Element index, el, chEl, ix;
    String seq, action;
    List list, vec;
    ButtonField btn;
    
    index = element.getChild("INDEX");
    if (index == null) return;
    
    list = index.getChildren();
    // Each generic field with a BTNACTION becomes a button at the same position, its VALUE used as
    // the label; setLayoutElement puts the button back at that index, so the list keeps its length
    // and the loop stays aligned.
    for (int i=0; i < list.size(); i++) {
      ix = (Element)list.get(i);
      if (ix.getName().equals("GENERICFIELDS")) {
        seq = ix.getAttribute("SEQ").getValue();
        el = element.getChild("GENERICFIELDS");
        vec = XMLFunction.getElemsByAttr(el, "SEQ", seq, false);
        for (int j=0; j < vec.size(); j++) {
          chEl = (Element) vec.get(j);
          if (chEl.getChild("BTNACTION") != null) {
            btn = new ButtonField();
            btn.setBtnClassName(XMLFunction.getElemValue(chEl, "BTNCLASSNAME"));
            btn.setBtnStyle(XMLFunction.getElemValue(chEl, "BTNSTYLE"));
            btn.setClassName(XMLFunction.getElemValue(chEl, "CLASSNAME"));
            btn.setImgAlt(XMLFunction.getElemValue(chEl, "IMGALT"));
            btn.setImgComplement(XMLFunction.getElemValue(chEl, "IMGCOMPLEMENT"));
            btn.setImgRight(XMLFunction.getElemValue(chEl, "IMGRIGHT").equalsIgnoreCase("on"));
            btn.setImgSrc(XMLFunction.getElemValue(chEl, "IMGSRC"));
            btn.setLabel(XMLFunction.getElemValue(chEl, "VALUE"));
            btn.setLabelClassName(XMLFunction.getElemValue(chEl, "LABELCLASSNAME"));
            btn.setLabelStyle(XMLFunction.getElemValue(chEl, "LABELSTYLE"));
            btn.setName(XMLFunction.getElemValue(chEl, "NAME"));
            btn.setNewLine(XMLFunction.getElemValue(chEl, "NEWLINE").equalsIgnoreCase("on"));
            btn.setSeq(seq);
            btn.setStyle(XMLFunction.getElemValue(chEl, "STYLE"));
            
            action = XMLFunction.getElemValue(chEl, "BTNACTION");
            // An action calling submit() or reset() gives a submit or reset button; anything else
            // gives a plain button.
            if (action.indexOf("submit()") != -1)
              btn.setType("submit");
            else if (action.indexOf("reset()") != -1)
              btn.setType("reset");
            else btn.setType("button");
            
            setLayoutElement(i, btn);
          }
        }
      }
    }
  }
  
  /**
   * Translates through the I18N object in context under "wi.i18n", or a new default I18N when
   * there is none.
   */
  protected String i18n(String text) {
    I18N i18n = (I18N)context.getObj("wi.i18n");
    if (i18n == null) 
      i18n = new I18N();
    return i18n.get(text);
  }

  public Element getElement() {
    return element;
  }

  /**
   * Returns the 1-based position of the last entry whose NAME equals name exactly, since the break
   * leaves only the inner loop; -1 when none matches.
   */
  public int getOrder(String name) {
    Element index, el, chEl, ix;
    String seq, nameEl;
    List list, vec;
    int ret = -1, i, j;
    
    index = element.getChild("INDEX");
    if (index == null) return ret;
    
    list = index.getChildren();
    for (i=0; i < list.size(); i++) {
      ix = (Element)list.get(i);
      seq = ix.getAttribute("SEQ").getValue();
      el = element.getChild(ix.getName());
      vec = XMLFunction.getElemsByAttr(el, "SEQ", seq, false);
      for (j=0; j < vec.size(); j++) {
        chEl = (Element) vec.get(j);
        nameEl = XMLFunction.getElemValue(chEl, "NAME");
        if (name.equals(nameEl)) {
          ret = i+1;
          break;
        }
      }
    }
    return ret;
  }
  
  public boolean write() {
    File layoutFile, dir, fl;
    Document doc;
    Outputter outputter;
    boolean ret, putInCvs;
    String fullpath, gridId;
    GridBuilder gb;
    AbstractGridLinear grid;

    synchronized(sync) {
      // makeForm runs with the context map so onsubmit and enctype are current in the saved XML.
      makeForm(context);
      if (template == null) {
        fl = new File(Directory.bldConf("layout.xml"));
        template = new Inputter().input(fl);
      }

      // The file path is the page's layout path plus ".xml", and its directory is created when
      // missing.
      fullpath = Directory.prjLayout(page.getProject(), page.getId());
      dir = new File(StringA.mid(fullpath,0,fullpath.lastIndexOf("/")));
      dir.mkdirs();
      layoutFile = new File(fullpath + ".xml");

      // A file that does not exist yet is added to CVS after writing, but only when the project
      // has a CVS user.
      putInCvs = !layoutFile.exists() && 
        !page.getProject().getCvsUser().equals("");
      
      outputter = new Outputter(template); 

      doc = element.getDocument();
      // An element outside a document gets one of its own; HTMLCONTENT is then removed from that
      // root, which also changes the layout in memory.
      if (doc==null) doc = new Document(element);
      doc.getRootElement().removeChild("HTMLCONTENT");
      ret = outputter.output(doc,layoutFile);

      if (ret) { 
        gridId = page.getAsGridTemplate();
        // When the page serves as a grid template, the grid id is the second comma-separated part
        // if there is one, for example "x,grid1" gives "grid1", and that grid is rebuilt from the
        // page content.
        if (gridId.indexOf(",") != -1) gridId = StringA.piece(gridId,",",2);
        if (!gridId.equals("")) {
          grid = (AbstractGridLinear)
            page.getProject().getGrids().getElement(gridId);
          gb = new GridBuilder(new WIMap(), null);
          gb.makeUnique(grid, page.getContent());
          gb.write(grid);
        }  
        // The page's ".html" file beside the layout is deleted after each successful write.
        new File(Directory.prjLayout(page.getProject(), page.getId() + ".html")).delete();
      }
      if (putInCvs) new CvsFunction().add(layoutFile.getAbsolutePath());
    }
    return ret;
  }

  /**
   * Deletes the page's layout file, using the page id in lower case, and then the project layout
   * directory if it is left empty, under the same lock as write.
   */
  public static void remove(PageBuilder page) {
    synchronized(sync) {
      File f, dir;
      String fullpath;
      String[] lst;
    
      fullpath = Directory.prjLayout(page.getProject(), page.getId().toLowerCase());
      f = new File(fullpath + ".xml");
      if (f.exists()) f.delete();
      dir = new File(Directory.prjLayout(page.getProject(), ""));
      lst = dir.list();
      if (lst != null && lst.length == 0) dir.delete();
    }  
  }
  /**
   * @return Returns the isNew.
   */
  public boolean isNew() {
    return isNew;
  }
  /**
   * @param isNew The isNew to set.
   */
  public void setIsNew(boolean isNew) {
    this.isNew = isNew;
  }
}

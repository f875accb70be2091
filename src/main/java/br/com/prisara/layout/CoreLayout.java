/*
 * Runs a page-layout wizard. It reads request values from a WIMap, such as the page, the element
 * indexes and the action, and loads that page's Layout through getLayout. It then copies, deletes,
 * moves, inserts or selects layout elements, or saves custom field definitions, writes the layout
 * back, and often regenerates the page's JSP with saveJsp. Helper methods build HTML option lists
 * (CSS classes, JS functions, data types, field types, pages) and store them in the map, and HTML
 * templates are then rendered to the PrintWriter. The map field is shared state: clearMap swaps it
 * for a new instance, so callers must read it back through getWIMap.
 */
package br.com.prisara.layout;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.builder.JspGenerator;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.WizComponent;
import br.com.prisara.component.Database;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.html.Header;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.Producer;
import br.com.prisara.integration.ProducerParam;
import br.com.prisara.integration.TreeView;
import br.com.prisara.net.NetFunction;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Camada de acesso ao layout.
 */
public class CoreLayout
{
    /**
     * Destination for alerts and rendered wizard pages; every makeHTML call that is not rendering
     * into a StringWriter writes here.
     */
    private PrintWriter out;
    /**
     * Request and session values used by every method; clearMap replaces this reference, so a map
     * obtained before that call stops seeing later changes.
     */
    private WIMap wiMap;
    // Labels dos componentes padrão.
    private String[] names;

/*-- Construtor --*/

    /** Creates a new instance of CoreLayout */
    public CoreLayout(WIMap wiMap, PrintWriter out)
    {
        this.wiMap = wiMap;
        this.out   = out;
        // Built after wiMap is assigned because i18n reads the map. The order must match
        // AbstractLayoutElement.getTypes(): getFieldTypesCombo, insertAt and showGroups all pair
        // names[i] with types[i].
        String[] s = { i18n("Genérico"), i18n("Campo"), i18n("Checkbox"),
                       i18n("Grupo"), i18n("Form"), i18n("Botão") };
        names   = s;
    }
    
    /**
     * Appends to links the first quoted value that follows "href" in each "<link " tag of the
     * project template (the tag is matched without regard to case), so stylesheets declared only
     * in the template are also scanned.
     */
    private static void addCssLinks(List links)
    {
        ProjectBuilder prj  = (ProjectBuilder) DevelParams.getProject();
        String template     = prj.getTemplateContent();
        int i               = 0;
        
        // Restarts the search at i + 1, so each "<link " tag is visited once.
        for(i = template.toLowerCase().indexOf("<link ", i);
            i > -1;
            i = template.toLowerCase().indexOf("<link ", i + 1))
        {
            int j       = template.indexOf(">", i);
            String aux  = StringA.mid(template, i, j);
            // Finds "href" inside the tag, then walks forward to the first quote character; a tag
            // with no href leaves j at -1 and adds nothing.
            j           = aux.toLowerCase().indexOf("href");
            
            while(j != -1 && j < aux.length())
            {
                if(aux.charAt(j) == '"' || aux.charAt(j) == '\'')
                {
                    // The closing quote must be the same kind as the opening one; an unclosed
                    // value runs to the end of the tag text.
                    int k   = aux.indexOf(aux.charAt(j), j + 1);
                    
                    if(k == -1)
                    {
                        k = aux.length();
                    }
                    
                    links.add(StringA.mid(aux, j + 1, k - 1));
                    
                    // Only the first quoted value after href is taken for each tag.
                    break;
                }
                
                j++;
            }
        }
    }
    
    /**
     * Same scan as addCssLinks, but for "<script " tags and their "src" value; getJSCombo uses it
     * to include scripts declared only in the template.
     */
    public static void addJsLinks(List links)
    {
        ProjectBuilder prj  = (ProjectBuilder) DevelParams.getProject();
        String template     = prj.getTemplateContent();
        int i               = 0;
        
        for(i = template.toLowerCase().indexOf("<script ", i);
            i > -1;
            i = template.toLowerCase().indexOf("<script ", i + 1))
        {
            int j       = template.indexOf(">", i);
            String aux  = StringA.mid(template, i, j);
            j           = aux.toLowerCase().indexOf("src");
            
            while(j != -1 && j < aux.length())
            {
                if(aux.charAt(j) == '"' || aux.charAt(j) == '\'')
                {
                    int k   = aux.indexOf(aux.charAt(j), j + 1);
                    
                    if(k == -1)
                    {
                        k = aux.length();
                    }
                    
                    links.add(StringA.mid(aux, j + 1, k - 1));
                    
                    break;
                }
                
                j++;
            }
        }
    }
    
    /**
       Limpa o mapa com exceção de algumas variáveis.
     */
    public void clearMap()
    {
        // Values that must survive the reset are read first. saveJsp later depends on NPRJ,
        // pageWizard and cvsUser surviving this reset.
        String proj             = wiMap.get("NPRJ");
        String page             = wiMap.get("pageWizard");
        String selected         = wiMap.get("copyTo");
        String cvsUser          = wiMap.get("cvsUser");
        String usrGroup         = wiMap.get("usrGroup");
        Object i18n             = wiMap.getObj("wi.i18n");
        Object layout           = wiMap.getObj("wi.layout");
        Object bldProps         = wiMap.getObj("bld-properties.");
        WIMap mapWI             = (WIMap)wiMap.getObj("wi.");
        // A new map instance replaces the field; any reference to the old map keeps the old
        // values.
        wiMap                   = new WIMap();
        
        // Project properties are loaded before the saved values are put back, so a saved value
        // overwrites any property of the same name.
        BldFunction.readProperties((ProjectBuilder)DevelParams.getProject(), wiMap, true);
        wiMap.putObj("wi.", mapWI);
        wiMap.put("NPRJ", proj);
        wiMap.put("cvsUser", cvsUser);
        wiMap.put("usrGroup", usrGroup);
        wiMap.put("pageWizard", page);
        wiMap.put("reload", "true");
        wiMap.put("copyTo", selected);
        wiMap.putObj("bld-properties.", bldProps);
        wiMap.putObj("wi.i18n", i18n);
        wiMap.putObj("wi.layout", layout);
    }
    
    /**
       Copia (clone) o elemento selecionado.
     */
    public void doCopy()
    {
        // ELEMENT is a 1-based index; a missing or non-numeric value leaves 0 and nothing is
        // copied.
        int ele     = 0;

        try
        {
        	ele = Integer.parseInt(wiMap.get("ELEMENT"));
        }
        catch(Exception ex)
        {
        }

        if(ele > 0)
        {
            Layout        lay       = getLayout();
            // The JDOM element is cloned so the copy is independent of the source node; ele - 1
            // converts to the 0-based position.
            Element       copy      = (Element)lay.getLayoutElement(ele - 1).element.clone();
            String        copyTo    = wiMap.get("copyTo");

            // When copyTo names another page, the copy goes into that page's layout. If no such
            // page exists, lay is still the current layout and the copy lands on the current page.
            if(!copyTo.equalsIgnoreCase(wiMap.get("pageWizard")))
            {
                ProjectBuilder prj  = (ProjectBuilder)DevelParams.getProject();
                PageBuilder page    = null;
                
                if(prj.getPages().getElement(copyTo) != null)
                {
                    page = (PageBuilder)prj.getPages().getElement(copyTo);
                }
                
                if(page != null) lay = page.getLayout(wiMap);
            }
            else
            {
                wiMap.putObj("wi.layout", lay);
                // Points "element" at the slot the appended copy will take: with 4 elements,
                // element becomes "5".
                wiMap.putObj("element", "" + (lay.size() + 1));
            }

            lay.addIndex(copy);
            lay.write();
        }
    }

    /**
       Remove o elemento selecionado.
     */
    public void doDelete()
    {
        // ELEMENT is a comma-separated list of 1-based indexes; tokens that are not integers are
        // dropped.
        List ele               = new ArrayList();
        StringTokenizer elements    = new StringTokenizer(wiMap.get("ELEMENT"), ",");
        
        while(elements.hasMoreTokens())
        {
            String token        = elements.nextToken();

            try
            {
                ele.add(new Integer(token));
            }
            catch(NumberFormatException nfe)
            {
            }
        }
        
        // Sorted ascending and walked from the end, so removing a higher index never shifts a
        // lower one still to be removed: "5,2,3" becomes [2,3,5] and removes 5, then 3, then 2.
        Collections.sort(ele);

        Layout lay = getLayout();
        
        for(int i1 = ele.size() - 1; i1 >= 0; i1--)
        {
            int ix = 0;
    
            try
            {
            	ix = Integer.parseInt(ele.get(i1).toString());
            }
            catch(Exception ex)
            {
            }
    
            if(ix > 0)
            {
                // The String lookup is given the 1-based number, while removeElement takes the
                // 0-based position; an identifier field is kept and one alert is written for each
                // such field.
                if(lay.getLayoutElement(ix + "").isIDField())
                {
                    DevelFunction.alert(out, DevelFunction.i18n(wiMap, "Esse campo não pode ser apagado pois é identificador do objeto."));
                }
                else
                {
                    lay.removeElement(ix - 1);
                }
            }        
        }
        
        // The map is reset before writing and saving; saveJsp still finds the project, page and
        // CVS user because clearMap keeps them.
        clearMap();
        lay.write();
        
        if(!saveJsp())
        {
            DevelFunction.alert(out, i18n("Erro ao gravar a página"));
        }
        
        wiMap.remove("ELEMENT");
    }


    
    
    /**
       Grava ou recarrega os campos definidos pelo usuário
       e retorna página de definição de campos.
     */
    public void fieldsDef()
    {
        // By default the name input is shown and the type selector hidden; both are swapped below
        // when a custom type is selected.
        wiMap.put("showName", "block");
        wiMap.put("showType", "none");

        ProjectBuilder prj  = (ProjectBuilder)(DevelParams.getProject());
        boolean isGrid      = false;
        String fieldType    = wiMap.get("FIELDTYPE");
        WizComponent wiz    = new WizComponent(prj);

        if(wiMap.get("do").equals("save"))
        {
            // The checkbox posts "on" when the global option is ticked.
            boolean isGlobal    = wiMap.get("isGlobal").equalsIgnoreCase("on");
            String key          = "";
            String fileName     = (wiMap.get("fieldName"))  + ".xml";
            
            if(!fieldType.equals(""))
            {
                // An existing type looks like "USR:#addr.xml": the second ":" piece is
                // "#addr.xml", the key keeps the prefix, "$" marks it global, and fileName becomes
                // "addr.xml".
                fileName    = StringA.piece(fieldType, ":", 2);
                key         = fileName;
                isGlobal    = fileName.startsWith("$");
                fileName    = fileName.substring(1);
            }
            else
            {
                // A new field gets a "$" (global) or "#" (project) prefix. For fieldName "addr",
                // not global, FIELDTYPE becomes "USR:#addr.xml", so the display step below treats
                // it as a custom field.
                key         = (isGlobal ? "$" : "#") + fileName;
                fieldType   = "USR:" + key;
                wiMap.put("FIELDTYPE", fieldType);
            }
            
            String dir      = "";
            String prjName  = "";
            
            // Global definitions go to the shared builder wiz directory; project definitions go
            // under the project's wiz directory, and their cache key gets the project id plus a
            // dot as a prefix.
            if(isGlobal)
            {
                dir = Directory.bldWiz("");
            }
            else
            {
                dir     = Directory.prjDef(prj, "wiz/");
                prjName = prj.getId() + ".";
            }
            
            String content  = wiMap.get("code").trim();
            
            // Nothing is written when the resolved path falls outside dir, for example a field
            // name such as "../x".
            if(isInsideDir(dir, dir + fileName))
            {
                new File(dir).mkdirs();
                fileName        = dir + fileName;
                
                Document doc    = new Document(new Element("WIZ"));
        
                XMLFunction.setCDATAValue(doc.getRootElement(), "CONTENT", content);
        
                // Existence is checked before output creates the file, so only newly created files
                // are added to CVS, and only when the project has a CVS user.
                boolean putInCvs = (!(new File(fileName)).exists() && !prj.getCvsUser().equals(""));
                
                new Outputter().output(doc, new File(fileName));
        
                if(putInCvs)
                {
                    new CvsFunction().add(fileName);
                }
                
                // The cached content is keyed the same way getContent looks it up, for example
                // "<projectId>.#addr.xml" for a project field or "$addr.xml" for a global one.
                UserField.setContent(prjName + key, content);
                wiz.setComponent(getComponentName(), wiMap.get("dataType"));
            }
        }
        else if(wiMap.get("do").equals("reload"))
        {
            UserField.reload();
        }
        
        
        // After a save, fieldType already holds the USR: value, so the saved field is shown
        // straight back.
        if(fieldType.startsWith("USR:"))
        {
            wiMap.put("showName", "none");
            wiMap.put("showType", "block");

            String fileName = StringA.piece(fieldType, ":", 2);

            // "#addr.xml" gives fieldName "addr".
            wiMap.put("fieldName", StringA.piece(fileName.substring(1), ".xml", 1));

            // Characters 1 to 5 after the prefix are compared with "grid."; grid fields skip the
            // data type and database lists below.
            isGrid = StringA.mid(fileName, 1, 5).equals("grid.");

            // The prefix restores the checkbox state: "#" unchecks it and "$" checks it.
            if(fileName.startsWith("#"))
            {
                wiMap.put("isGlobal", "");
            }
            else if(fileName.startsWith("$"))
            {
                wiMap.put("isGlobal", "checked");
            }
            
            DevelFunction.putHTML(wiMap, "code", UserField.getContent(fileName));
        }
        else
        {
            wiMap.remove("fieldName");
            wiMap.remove("isGlobal");
            wiMap.remove("code");
        }

        // Only custom types are listed on this page, and grid definitions are included.
        wiMap.put("FIELDTYPES", getFieldTypesCombo(true));
        
        if(!isGrid)
        {
            wiMap.put("DATATYPES", getDataTypesCombo(wiz.getType(getComponentName())));
            wiMap.put("DATABASES", BldFunction.getDatabasesCombo(prj, "", wiMap));
            wiMap.put("dataType", wiz.getType(getComponentName()));
        }
        
        DevelFunction.makeHTML(wiMap, out, "utigen16.html");
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The trailing
     * separator keeps a sibling such as "/a/wizard" from matching base "/a/wiz". Any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String path)
    {
        try
        {
            String base     = new File(dir).getCanonicalPath();
            String target   = new File(path).getCanonicalPath();
            
            if(!base.endsWith(File.separator))
            {
                base += File.separator;
            }
            
            return target.startsWith(base);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Produces one "<option>" per class name from getCSSClasses, without closing tags.
     */
    private String getClassNames()
    {
        StringBuffer ret    = new StringBuffer();
        List v              = getCSSClasses();
        
        for(int i = 0; i < v.size(); i++)
        {
            String s = (String)v.get(i);

            ret.append("<option>").append(s);
        }

        return ret.toString();
    }

    /**
     * Reads "fieldType" such as "USR:#addr.xml" and returns "#addr"; the scope prefix stays in the
     * name.
     */
    private String getComponentName()
    {
        StringA aux = new StringA(wiMap.get("fieldType"));
        
        aux.set(aux.piece(":", 2));
        aux.set(aux.piece(".xml", 1));
        
        return aux.toString();
    }

    /**
     * Collects CSS class names from every stylesheet declared in the page header or in the project
     * template. Each sheet is fetched over HTTP from the local server and the texts are joined;
     * comments and rule bodies are then removed, and the selectors that remain are reduced to
     * sorted, unique class names.
     */
    public List getCSSClasses()
    {
    	Header head         = getLayout().getHeader();
        StringBuffer text   = new StringBuffer();
        List resp           = new ArrayList();
        List links          = head.getCSSFileNames();
        
        // Template links are added into the same list the header returned.
        addCssLinks(links);
        
        for(int i = 0; i < links.size(); i++)
        {
            String fileName = (String)links.get(i);

            if(fileName.toLowerCase().endsWith(".css"))
            {
                StringWriter sw = new StringWriter();

                // The file name is run through Producer with the current map, and its output,
                // captured in the StringWriter, becomes the path that is requested.
                ProducerParam param = new ProducerParam();

                param.setInput(fileName);
                param.setOutput(sw);
                param.setWIMap(wiMap);
                param.addProtectedPipe("-");
                (new Producer(param)).execute();

                fileName = sw.toString().trim();

                // The path is appended right after the port, so it must begin with "/" (for
                // example ".../localhost:8080/p/site.css").
                String strURL = wiMap.get("wi.server.prot")
                              + "localhost:" 
                              + wiMap.get("wi.server.port")
                              + fileName;
                InputStreamReader isr   = null;

                try
                {
                    URLConnection urlcon    = NetFunction.openConnection(strURL);
                    urlcon.connect();
                    InputStream in          = urlcon.getInputStream();
                    isr                     = new InputStreamReader(in);
                }
                catch(IOException err)
                {
                    // A sheet that cannot be opened is skipped and the rest are still read.
                    continue;
                }

                if(isr == null)
                {
                    return resp;
                }

                try
                {
                    BufferedReader br1  = new BufferedReader(isr);
                    String line         = br1.readLine();

                    while(line != null)
                    {
                        text.append(line).append("\r\n");
                        line = br1.readLine();
                    }

                    text.append(line).append("\r\n");
                }
                catch(Exception e)
                {
                }
                finally
                {
                    try { isr.close(); } catch(IOException e) { }
                }
            }    
        }

        StringA css = new StringA(text.toString());

        // Remove todos os comentários.
        int pos = css.indexOf("/*");

        while(pos != -1)
        {
            int end = css.indexOf("*/", pos);

            if(end == -1)
            {
                end = css.length() - 1;
            }

            css.set(css.mid(0, pos - 1) + css.mid(end + 1, css.length()));
            pos = css.indexOf("/*");
        }

        // Remove todo o conteúdo entre chaves.
        pos = css.indexOf("{");

        // No "{" means no rules were read, so the empty list is returned.
        if(pos == -1)
        {
            return resp;
        }

        while(pos != -1)
        {
            int end = css.indexOf("}", pos);

            if(end == -1)
            {
                end = css.length() - 1;
            }

            // Removes each rule body, leaving only selectors: ".a, .b:hover { color:red }" leaves
            // ".a, .b:hover".
            css.set(css.mid(0, pos - 1).trim() + css.mid(end + 1, css.length()));
            pos = css.indexOf("{");
        }

        // Procura alguma ocorrência do classes.
        pos = css.indexOf(".");

        if(pos == -1)
        {
            return resp;
        }

        // Each newline-separated piece is examined; pieces with no "." hold no class selector and
        // are skipped.
        for(int i = 1; i < css.count("\n", false); i++)
        {
            String aux = css.piece("\n", i).trim();

            if(aux.equals("") || (aux.indexOf(".") == -1))
            {
                continue;
            }

            StringTokenizer st = new StringTokenizer(aux, ",");

            while(st.hasMoreTokens())
            {
                String className = st.nextToken().trim();

                // Keeps the text after the first dot, then cuts at the first colon: ".b:hover"
                // gives "b" and "div.x" gives "x".
                className   = StringA.piece(className, ".", 2);
                className   = StringA.piece(className, ":", 1);

                // Each class is listed once, and the list is sorted alphabetically at the end.
                if(resp.indexOf(className) != -1)
                {
                    continue;
                }

                resp.add(className);
            }
        }

        Collections.sort(resp);

        return resp;
    }

    private String getDataTypesCombo(String selected)
    {
        StringBuffer resp = new StringBuffer();
        ProjectBuilder prj = (ProjectBuilder)(DevelParams.getProject());
        if (prj == null) return "";
        
        // Commas are added around the value so only whole entries match: ",VARCHAR," is found in
        // ",INT,VARCHAR," but ",CHAR," is not.
        selected = "," + selected + ",";

        WizComponent wiz = new WizComponent(prj);

        // Obtém todos os tipos do banco de dados
        StringBuffer isSelected = new StringBuffer();
        StringBuffer noSelected = new StringBuffer();
        WISession session = (WISession)wiMap.getObj("bld-session");

        // Each project database is connected, its type map copied, and the connection closed
        // before the options are built.
        for(Iterator i = prj.getDatabases().get().iterator(); i.hasNext();)
        {
            Database db  = (Database)i.next();
            DatabaseHandler dh  = DevelFunction.getDatabaseHandler(db, session);
            dh.connect();

            // The buffers are reset for each database, so selected types come first within each
            // database's own group of options.
            isSelected.setLength(0);
            noSelected.setLength(0);

            WIMap types = new WIMap(true);
            types.putAll(dh.getDatabaseConnection().getDataTypes());
            dh.close();

            List keys = new ArrayList(types.keySet());

            Collections.sort(keys);

            for(int j = 0; j < keys.size(); j++)
            {
                String text = keys.get(j).toString();
                String value= types.get(text);
                String sel = (selected.indexOf("," + value + ",") != -1) ? " selected" : "";
                // A type that has a wizard component shows it after the type name, for example
                // "VARCHAR: #addr".
                String comp = wiz.getComponent(value);

                if(!comp.equals(""))
                {
                   comp = ": " + comp;
                }

                // The dbid attribute carries the database id of each option.
                String aux = "<option dbid= '" + db.getId() + "' value=\"" + value + "\"" + sel + ">" + text + comp + "</option>\r\n";

                if(sel.equals(""))
                {
                    noSelected.append(aux);
                }
                else
                {
                    isSelected.append(aux);
                }
            }

            resp.append(isSelected).append(noSelected);

        }

        return resp.toString();
    }

    /**
       Retorna uma String contendo as options para o combo dos tipos de campo.
       @param onlyCustom Se verdadeiro retorna apenas os campos customizados.
     */
    private String getFieldTypesCombo(boolean onlyCustom)
    {
        // Native types are labelled with names[i] and only appear when onlyCustom is false. Custom
        // entries follow: project files with "#", then global files with "$", each with a value
        // like "USR:#addr.xml" and a label like "#addr".
        String selected     = wiMap.get("fieldType");
        String s[]          = AbstractLayoutElement.getTypes();
        StringBuffer ret    = new StringBuffer();
        
        for(int i = 0; !onlyCustom && i < s.length; i++)
        {
            String sel = (selected.equals(s[i])) ? " selected" : "";
            ret.append("<option value=\"").append(s[i]).append("\"").append(sel);
            ret.append(">").append(this.names[i]).append("\r\n");
        }
        
        ProjectBuilder prj  = (ProjectBuilder)(DevelParams.getProject());
        String[] files      = Function.listDir(Directory.prjDef(prj, "wiz"), "*.xml", false);

        for(int i = 0; i < files.length; i++)
        {
        	// Grid definitions are left out of the full list used by makePropPage, but kept when
        	// onlyCustom is true.
        	if(!onlyCustom && files[i].startsWith("grid."))
        	{
        	    continue;
        	}
        	
            String sel = (selected.equals("USR:#" + files[i])) ? " selected" : "";
            ret.append("<option value=\"USR:#").append(files[i]).append("\"").append(sel);
            ret.append(">#").append(StringA.piece(files[i], ".xml", 1)).append("\r\n");
        }

        files = Function.listDir(Directory.bldWiz(""), "*.xml", false);

        for(int i = 0; i < files.length; i++)
        {
        	if(!onlyCustom && files[i].startsWith("grid."))
        	{
        	    continue;
        	}
        	
            String sel = (selected.equals("USR:$" + files[i])) ? " selected" : "";
            ret.append("<option value=\"USR:$").append(files[i]).append("\"").append(sel);
            ret.append(">$").append(StringA.piece(files[i], ".xml", 1)).append("\r\n");
        }
        
        return ret.toString();
    }

    private String getJSCombo()
    {
    	Header head         = getLayout().getHeader();
        StringBuffer resp   = new StringBuffer();
        List v              = head.getJSFileNames();
        
        addJsLinks(v);
        
        WIMap funx          = new WIMap(true);
        
        for(int i = 0; i < v.size(); i++)
        {
            String fileName = (String)v.get(i);
            
            if(fileName.toLowerCase().endsWith(".js"))
            {
                ProducerParam param = new ProducerParam();

                param.setInput(fileName);
                param.setWIMap(wiMap);
                param.addProtectedPipe("-");
                (new Producer(param)).execute();
                
                // The resolved path is read from the parameter's own output here, rather than from
                // a StringWriter.
                fileName            = param.getOutput();
                
                String strURL       = wiMap.get("wi.server.prot")
                                      + "localhost:" 
                                      + wiMap.get("wi.server.port")
                                      + fileName;
                
                InputStreamReader isr = null;
                try
                {
                    URLConnection urlcon    = NetFunction.openConnection(strURL);
                    urlcon.connect();
                    InputStream in          = urlcon.getInputStream();
                    isr                     = new InputStreamReader(in);
                }
                catch(IOException err)
                {
                    continue;
                }

                if(isr != null)
				{
                    try
                    {
                        BufferedReader br1  = new BufferedReader(isr);
                        String line         = null;
                        
                        while((line = br1.readLine()) != null)
                        {
                        	if(line.startsWith("//@list"))
                        	{
                        	    String value = StringA.piece(line, "=", 2);
                        	    
                            	line         = br1.readLine();
                            	
                            	line         = StringA.change(line, "function ", "");
                            	line         = StringA.changeChars(line, "{}", "").trim();

                            	if(value.equals(""))
                            	{
                                    value = line;
                            	}

                        		// Keyed by signature, so a duplicate signature keeps the value of
                        		// the last occurrence read.
                        		funx.put(line, value);
                        	}
                        }
                    }
                    catch(Exception e)
                    {
                    }
                    finally
                    {
                        try { isr.close(); } catch(IOException e) { }
                    }
				}
            }    
        }

        // The options are sorted by function signature.
        v   = new ArrayList(funx.keySet());
        Collections.sort(v);
        
        for(int i = 0; i < v.size(); i++)
        {
            String key  = (String)v.get(i);

            resp.append("<option value='").append(funx.get(key)).append("'>").append(key);
        }
        
        return resp.toString();
    }

    
    /**
     * Retorna a instância de Layout.
     *
     * @return  Instância de Layout.
     */
    public Layout getLayout()
    {
    	// When the layout is new, its JSP is generated once and the flag is cleared so later calls
    	// do not regenerate it; the result of saveJsp is not checked here.
    	Layout l = BldFunction.getLayout(wiMap, false);
        
        if(l.isNew())
        {
            saveJsp();
        	l.setIsNew(false);
        }
        
    	return l;
    }
    
    private String getTemplates()
    {
        // The header's template name marks which entry of the templates combo is selected.
        String template     = getLayout().getHeader().getTemplate();
        ProjectBuilder prj  = (ProjectBuilder)(DevelParams.getProject());
        
        return BldFunction.getTemplatesCombo(prj, template);
    }

    public void getWizardPages(String selected, String keyCombo)
    {
        ProjectBuilder prj  = (ProjectBuilder)(DevelParams.getProject());
        // Lists the page layout XML files, sorted by name.
        String[] pages      = Function.listDir(Directory.prjLayout(prj, ""), "*.xml", false, true);
        Arrays.sort(pages);
        StringBuffer cmbPages   = new StringBuffer();
        List htmls              = Arrays.asList(Function.listDir(Directory.prjLayout(prj, ""), "*.html", false, true));
        
        for(int i = 0; i < pages.length; i++)
        {
        	String page = StringA.piece(pages[i], ".xml", 1);
        	
        	// A page that also has a matching .html file in the layout directory is left out of
        	// the combo.
        	if(htmls.contains(page + ".html"))
        	{
        	    continue;
        	}
        	
        	String sel  = page;
        	
            // Matching ignores case, so "Home" selects "home".
            if(sel.equalsIgnoreCase(selected))
            {
                sel = " selected>" + sel;
            }
            else
            {
                sel = ">" + sel;
            }

            cmbPages.append("<option value=\"").append(page).append("\"").append(sel).append("</option>\r\n");
        }

        // The options are stored under the key the caller gives, so moveElements can build
        // separate source and target lists.
        wiMap.put(keyCombo, cmbPages.toString());
    }
    
    private String i18n(String text)
    {
        return DevelFunction.i18n(wiMap, text);
    }
    
    /**
     * Relaciona os campos no layout XML
     */
    public void makeElementsCombo()
    {
        // A "[Select]..." placeholder comes first, then a "<HEAD>" entry with value "wiHeader",
        // then the layout's own index entries.
        StringBuffer cmb    = new StringBuffer("<option>[").append(i18n("Selecione")).append("]...\r\n");
        String sel          = wiMap.get("element").equals("wiHeader") ? " selected" : "";
        
        cmb.append("<option value=\"wiHeader\"").append(sel).append(">&lt;HEAD&gt;\r\n");
        
        Layout lay          = getLayout();
        
        if(lay != null)
        {
            cmb.append(lay.getIndexCombo(wiMap));
        }
        
        wiMap.put("combo.elements", cmb.toString());
    }

    /**
     * Gera a pós-página do layout.
     */
    public void makePosPage()
    {
    	// An empty status means the post-page was created; any other text is shown in the alert.
    	String status = getLayout().makePosPage();
    	
    	if(!status.equals(""))
    	{
            DevelFunction.alert(out, i18n("Erro ao criar pós-página") + ": " + status);
    	}
    }

    /**
       Gera a página de definição de propriedades de um campo
       específico.
     */
    public void makePropPage()
    {
        // The combo and the form values are put into the map before any template is rendered,
        // because the templates below read them.
        makeElementsCombo();

        getLayout().makeForm(wiMap);

        String templateFileName = wiMap.get("templateFileName");
        // Falls back to utigen01.html when no template is given.
        if(templateFileName.equals("")) templateFileName = "utigen01.html";
        String pageName         = wiMap.get("pageWizard");
        ProjectBuilder prj      = (ProjectBuilder)(DevelParams.getProject());
        
        // A template that is configured but whose content is empty stops the page: an alert is
        // shown, the window is closed, and nothing else is rendered.
        if(!prj.getTemplate().equals("") && prj.getTemplateContent().equals(""))
        {
            DevelFunction.alert(out, i18n("Arquivo do modelo de páginas não localizado! Verifique as definições do projeto."));
            out.println("<script>window.close()</script>");
            
            return;
        }
        
        getWizardPages(wiMap.get("copyTo"), "combo.pages");

        wiMap.put("FIELDTYPES", getFieldTypesCombo(false));

        StringWriter sw = new StringWriter();
        
        // The properties form is rendered into a string first and then embedded in utigen00.html
        // through the "properties" value.
        DevelFunction.makeHTML(wiMap, sw, templateFileName);
        
        wiMap.put("properties", sw.toString());
        File xml    = new File(Directory.prjLayout(prj, pageName + ".xml"));
        File html   = new File(Directory.prjLayout(prj, pageName + ".html"));
        // File.lastModified returns 0 for a missing file, so with neither file present wasChanged
        // is "true"; it is "false" only when the XML is newer than the HTML.
        wiMap.put("wasChanged", (html.lastModified() >= xml.lastModified()) + "");
        String prjName = wiMap.get("NPRJ");

        // A CVS user previews the working copy, for example "/proj/WI-CVS/ana/page.wsp".
        if(!wiMap.get("cvsUser").equals(""))
        {
            prjName += "/WI-CVS/" + wiMap.get("cvsUser");
        }

        wiMap.put("pageView", "/" + prjName + "/" + pageName + ".wsp");
        wiMap.put("combo.classes", getClassNames());
        wiMap.put("combo.templates", getTemplates());
        wiMap.put("combo.js", getJSCombo());
        sw = new StringWriter();
        // The class and JS lists are rendered only after their combos are in the map.
        DevelFunction.makeHTML(wiMap, sw, "utigen14.html");
        wiMap.put("classes.list", sw.toString());
        sw = new StringWriter();
        DevelFunction.makeHTML(wiMap, sw, "utigen15.html");
        wiMap.put("js.list", sw.toString());
        DevelFunction.makeHTML(wiMap, out, "utigen00.html");
    }
    
    public void moveElements()
    {
        String pageWizard   = wiMap.get("pageWizard");
        String sourcePage   = wiMap.get("sourcePage");
        
        // Source and target default to the current page. pageWizard is switched before each load
        // because BldFunction.getLayout picks the page from it, so the map ends up holding the
        // target page.
        if(sourcePage.equals(""))
        {
            sourcePage = pageWizard;
        }
        else
        {
            wiMap.put("pageWizard", sourcePage);
        }
        
        Layout srcLayout  = BldFunction.getLayout(wiMap, false);
        // The stored layout object is dropped between the two loads, so the target is loaded on
        // its own.
        wiMap.remove("wi.layout");
        String targetPage = wiMap.get("targetPage");
        
        if(targetPage.equals(""))
        {
            targetPage = pageWizard;
        }
        else
        {
            wiMap.put("pageWizard", targetPage);
        }
        
        Layout tarLayout  = BldFunction.getLayout(wiMap, false);
        String action     = wiMap.get("do").toLowerCase();
        // sourceElements is a comma-separated list of 1-based indexes.
        List elements       = StringA.pieceAsList(wiMap.get("sourceElements"), ",", 0, 0, false);

        if(action.equals("copy"))
        {
            if(wiMap.containsKey("targetElement"))
            {
                // With a target position each copy is inserted at the same place, so the list is
                // reversed to keep the original order: [2,5] becomes [5,2], 5 goes in, then 2 goes
                // in before it.
                Collections.reverse(elements);
            }
                
            for(int i = 0; i < elements.size(); i++)
            {
                int ele     = 0;

                try
                {

                    ele = Integer.parseInt((String)elements.get(i));
                }
                catch(Exception ex)
                {
                }

                if(ele > 0)
                {
                    Element copy    = (Element)srcLayout.getLayoutElement(ele - 1).element.clone();
                    
                    if(wiMap.containsKey("targetElement"))
                    {
                        int target = Function.parseInt(wiMap.get("targetElement"));
                        tarLayout.addLayoutElement(target, copy);
                    }
                    else
                    {
                        tarLayout.addIndex(copy);
                    }
        
                    tarLayout.write();
                }
            }
            
            // On the same page the source view is pointed at the updated layout, so the returned
            // combos show the copies.
            if(targetPage.equals(sourcePage))
            {
                srcLayout = tarLayout;
            }
        }
        
        if(action.equals("move"))
        {
            // On the same page one object is shared, so marking, inserting and removing all act on
            // one layout.
            if(targetPage.equals(sourcePage))
            {
                srcLayout = tarLayout;
            }
            
            Collections.reverse(elements);
            List toMove     = new ArrayList();
            
            for(int i = 0; i < elements.size(); i++)
            {
                int ele     = 0;

                try
                {

                    ele = Integer.parseInt((String)elements.get(i));
                }
                catch(Exception ex)
                {
                }

                if(ele > 0)
                {
                    AbstractLayoutElement src   = srcLayout.getLayoutElement(ele - 1);
                    Element copy                = (Element)src.element.clone();
                    // Selected elements are only renamed with a marker, not removed yet, so the
                    // remaining indexes and the target position stay valid while clones are
                    // collected; each clone is taken before the rename and keeps its name.
                    src.setName("***REMOVED***" + src.getName());
                    toMove.add(copy);
                }
            }
            
            if(!wiMap.containsKey("targetElement"))
            {
                // The clones were collected in reverse; with no target they are reversed back and
                // appended in their original order, and with a target the reversed order inserted
                // at one spot also restores it.
                Collections.reverse(toMove);
            }
            
            for(int i = 0; i < toMove.size(); i++)
            {
                Element copy = (Element)toMove.get(i);
                
                if(wiMap.containsKey("targetElement"))
                {
                    int target = Function.parseInt(wiMap.get("targetElement"));
                    tarLayout.addLayoutElement(target, copy);
                }
                else
                {
                    tarLayout.addIndex(copy);
                }
            }
            
            // Marked elements are removed from the end backwards so the indexes still to be
            // checked do not shift.
            for(int i = srcLayout.size() - 1; i >= 0; i--)
            {
                if(srcLayout.getLayoutElement(i).getName().startsWith("***REMOVED***"))
                {
                    srcLayout.removeElement(i);
                }
            }

            srcLayout.write();
            tarLayout.write();
        }
           
        if(action.equals("remove"))
        {
            // Reversed so higher indexes go first when the list was given in ascending order,
            // keeping the positions still to be removed in place.
            Collections.reverse(elements);
            
            for(int i = 0; i < elements.size(); i++)
            {
                int ele = 0;

                try
                {

                    ele = Integer.parseInt((String)elements.get(i));
                }
                catch(Exception ex)
                {
                }

                if(ele > 0)
                {
                    srcLayout.removeElement(ele - 1);
                }
            }

            srcLayout.write();
            
            if(targetPage.equals(sourcePage))
            {
                tarLayout = srcLayout;
            }
        }
        
        // Both combos and both page lists are rebuilt from the final layouts before utigen30.html
        // is rendered.
        wiMap.put("cmbListSrcElements", srcLayout.getIndexCombo(wiMap));
        getWizardPages(sourcePage, "sourcePages");
        wiMap.put("cmbListTarElements", tarLayout.getIndexCombo(wiMap));
        getWizardPages(targetPage, "targetPages");
        DevelFunction.makeHTML(wiMap, out, "utigen30.html");
    }

    public boolean saveJsp()
    {
        String prjName  = wiMap.get("NPRJ");
        String pageName = wiMap.get("pageWizard");
        
        // The JSP is generated from the map's project, page and CVS user with precompiling turned
        // off; the return value tells callers whether the page was written.
        JspGenerator gen= new JspGenerator(prjName, wiMap.get("cvsUser"));
        
        gen.setPreCompile(false);
        
        return gen.makePage(pageName, false);
    }

    /**
     * Grava as informações relacionadas à página e chama a função insertAt.
     *
     * @param isGuest     Especifica se o usuário é guest (somente leitura).
     */
    public void selectElement(boolean isGuest)
    {
        try
        {
            Layout lay  = getLayout();
            String ele  = wiMap.get("element");
            
            // "wiHeader" selects the page head instead of an element.
            if(ele.equals("wiHeader"))
            {
                lay.getHeader().getProperties(wiMap);
            }
            else
            {
                // For a guest, element "0" is turned into element "1".
                if(isGuest && ele.equals("0"))
                {
                    ele = "1";
                    wiMap.put("element", "1");
                }

                if(wiMap.containsKey("userElement"))
                {
                    // When a component was chosen it is inserted at the current position, and ele
                    // becomes the new element's index.
                    ele = insertAt(lay, ele);
                }
                
                AbstractLayoutElement txt   = lay.getLayoutElement(ele);
                    
                // "element" is still "0" only when nothing was inserted. In that case the element
                // is flagged to start a new line and "element" is set to the layout size, or 1
                // when the layout is empty.
                if(wiMap.get("element").equals("0"))
                {
                    int size = lay.size();
                    
                    if(size == 0)
                    {
                       size = 1;
                    }
                    
                    
                    txt.setNewLine(true);
                    wiMap.put("element", size);
                    
                    lay.write();
                }

                
                if(txt != null)
                {
                	// A custom field gets the CVS user before its properties are read.
                	if(txt instanceof UserField)
                	{
                		String cvsUser = wiMap.get("cvsUser"); 
                		
                		((UserField)txt).setCvsUser(cvsUser);
                	}
                	
                    txt.getProperties(wiMap);
                    wiMap.put("fieldType", txt.getFieldType());
                }
            }

            makePropPage();
        }
        catch(Exception e)
        {
            // Any failure is logged and no page is rendered.
            DevelFunction.getErrorLog().write("Generator", "Error-2", e);
        }
    }
    
    /**
       Insere a posição indicada do layout um tipo específico de
       campo.
     */
    private String insertAt(Layout lay, String pos)
    {
        AbstractLayoutElement element  = null;
        
        String eleName = wiMap.get("userElement");
        
        // Significa que o campo não é customizado.
        if(eleName.startsWith("wi."))
        {
            // "wi.TEXTFIELD" gives the tag "TEXTFIELD". An empty element of that tag receives the
            // defaults for new elements, and its label comes from names at the same index in
            // getTypes.
            eleName     = eleName.substring(3);
            element     = getElementOfType(new Element(eleName));
            
            String types[]  = AbstractLayoutElement.getTypes();
            List lstTypes   = Arrays.asList(types);
            int i           = lstTypes.indexOf(eleName);
            eleName         = this.names[i];
        }
        else
        {
            // A custom name such as "#addr" gives data type "USR:#addr.xml" and the label "addr";
            // getContent loads the definition before the element is inserted.
            element = new UserField();
            element.setDataType("USR:" + eleName + ".xml");
            eleName = eleName.substring(1);
            
            ((UserField)element).getContent();
            element.setName(eleName + pos);
        }
        
        // pos is 1-based and the element is inserted at pos - 1.
        int i = Function.parseInt(pos);
        lay.addLayoutElement(i - 1, element.element);
        
        if(element instanceof FormField)
        {
            // Adding a form also inserts the WI variables into the layout.
            lay.insertWIVars();
        }
        
        // The real order is looked up by name after insertion, and the element is renamed as label
        // plus order, for example "Botão" at order 4 gives "Botão4".
        pos = lay.getOrder(element.getName()) + "";
        
        element.setName(eleName + pos);
        
        // Atualiza a variável 'element'.
        wiMap.put("element", pos);
        lay.write();
        
        return pos;
    }
    
    /**
     * Mostra a árvore de grupos e componentes.
     */
    public void showGroups()
    {
        // Groups are reloaded before the tree is built. Tree paths use "~" as the separator,
        // native components sit under ".WINative", and each leaf has a link that calls page() with
        // the component name.
        UserGroups.reload();
        Collection groups   = UserGroups.getGroups();
        char sep            = '~';
        WIMap data          = new WIMap(sep, true);
        String types[]      = AbstractLayoutElement.getTypes();
        
        for(int i = 0; i < this.names.length; i++)
        {
            data.put(".WINative" + sep + names[i] + sep + "link", "javascript:index('+|nodeID|'); page('wi." + types[i] + "')"); 
        }
        
        for(Iterator it = groups.iterator(); it.hasNext(); )
        {
            String group    = (String)it.next();
            String name     = group;
            
            // A group such as "/a/b" becomes "a~&nbsp;b", giving a nested node; "/" itself stays a
            // single node.
            if(group.startsWith("/") && !group.equals("/"))
            {
                name = group.substring(1);
                name = StringA.change(name, "/", sep + "&nbsp;");
            }
            
            Collection elements = UserGroups.getComponentsFromGroup(group);
            
            for(Iterator it1 = elements.iterator(); it1.hasNext(); )
            {
                String element = (String)it1.next();
                
                // Grid components are left out of the tree.
                if(element.toLowerCase().startsWith("grid."))
                {
                    continue;
                }
                
                data.put(name + sep + element + sep + "link", "javascript:index('+|nodeID|'); page('" + element + "')");
            }
        }
        
        String tv = TreeView.get(data, "");
        // The ".WINative" branch is shown as "WI" in the rendered tree.
        tv = StringA.change(tv, ".WINative", "WI");
                
        wiMap.put("treeview", tv);
        
        DevelFunction.makeHTML(wiMap, out, "wiztvw01.html");
    }
    
    /**
     * Mostra uma página em HTML.
     */
    public void showHTML()
    {
        ProjectBuilder prj  = (ProjectBuilder) DevelParams.getProject();
    	
    	// The page is produced straight to the writer and flushed so the whole output is sent.
    	BldFunction.producer(prj, wiMap, out, false);
		out.flush();
    }

    /**
     * Builds the wrapper class for a layout tag (TEXTFIELD, CHECKBOXFIELD, GROUPFIELD,
     * GENERICFIELD, USERFIELD, BUTTON, FORM) and returns null for null input. An element with no
     * children counts as new and gets defaults: a COMBO group, a button labelled "ok", a form
     * posting to the current page's .wsp with class "frm" and label position 1, and the new-line
     * flag.
     */
    public static AbstractLayoutElement getElementOfType(Element ele)
    {
    	AbstractLayoutElement obj  = null;
        
        if(ele == null)
        {
            return obj;
        }
        
        boolean isNew   = ele.getChildren().isEmpty();
        
        if(ele.getName().equals("TEXTFIELD"))
        {
            obj = new TextField(ele);
        }
        
        if(ele.getName().equals("CHECKBOXFIELD"))
        {
            obj = new CheckboxField(ele);
        }
        
        if(ele.getName().equals("GROUPFIELD"))
        {
            GroupField group = new GroupField(ele);

            if(isNew)
            {
                group.setType("COMBO");
            }
            
            obj = group;
        }
        
        if(ele.getName().equals("GENERICFIELD"))
        {
            obj = new GenericField(ele);
        }
        
        if(ele.getName().equals("USERFIELD"))
        {
        	obj = new UserField(ele);
        }
        
        if(ele.getName().equals("BUTTON"))
        {
            obj = new ButtonField(ele);

            if(isNew)
            {
                obj.setLabel("ok");
            }
        }
        
        if(ele.getName().equals("FORM"))
        {
            FormField form = new FormField(ele);
        	
            if(isNew)
            {
                form.setAction("/|wi.proj.id|/|wi.page.id|.wsp");
                form.setClassName("frm");
                form.setLabelPosition(1);
            }
            
            obj = form;
        }

        if(isNew)
        {
            obj.setNewLine(true);
        }

        return obj;
    }
    
/*-- Acessores --*/
    
    
    /**
     * Retorna o WIMap utilizado para construção do wizard -
     * não necessariamente é o mesmo WIMap que foi criado no
     * construtor do objeto.
     *
     * @return  WIMap utilizado.
     */
    public WIMap getWIMap()
    {
        return wiMap;
    }
}

/*
 * Represents a USERFIELD element of a layout whose HTML body is read from a wizard XML file, and
 * edits the parameters embedded in that body. The field type names the file, and its CONTENT is
 * kept in a shared static cache keyed per project that is refreshed when the file's modification
 * time changes. The static helpers getWizMap and wizParser turn "|wiz.name=value|" markers in that
 * content into a sorted parameter map and then into a value and an option list per parameter.
 * getProperties renders those parameters as an editor form, and the setters fill in parameters
 * whose current value is a "{name}" placeholder.
 */
package br.com.prisara.layout;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.html.Select;
import br.com.prisara.util.Function;
import br.com.prisara.util.KeyValue;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringComparator;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

public class UserField extends AbstractUserField {
    
    /** Tag utilizada para forçar quebra de linha no campo.
     */
    private static final String NEW_LINE_TAG = "|wiznewline|";
    
    /**
     * Construtor default para campo sem conteúdo
     */
    public UserField() {
        // Gives a fresh field an empty USERFIELD element, so element is never null.
        element = new Element("USERFIELD");
    }
    
    /**
     * Recebe o Element do campo e ajusta o mesmo se esse parâmetro for nulo
     * ou se não tiver a tag USERFIELD.
     * @param ele Element do campo (do arquivo XML).
     */
    public UserField(Element ele) {
        // A null element, or one with any other tag name, is replaced by an empty USERFIELD
        // element rather than kept.
        if(ele == null || !ele.getName().equals("USERFIELD")) {
            ele = new Element("USERFIELD");
        }
        element = ele;
    }
    
    /**
     * Retorna o conteúdo do campo.
     * @return Conteúdo do campo.
     */
    @Override
    public String getContent() {
        // The cache key is the second ":"-separated piece of the field type. A leading "#" selects
        // a project wizard file and a leading "$" a build-wide one (see getContent(String)).
        String key = StringA.piece(getFieldType(), ":", 2);
        String content = UserField.getContent(key);
        // The tag is matched case-insensitively and after trimming. NEWLINE is set to ON only when
        // it has no value yet, so an explicit OFF is kept. The tag is then removed from the
        // returned text.
        if(content.toLowerCase().trim().endsWith(NEW_LINE_TAG)) {
            String newLine = XMLFunction.getElemValue(element, "NEWLINE");
            if (newLine.equals("")) setNewLine(true);
            content = StringA.change(content, NEW_LINE_TAG, "", false);
        }
        return content;
    }
    
    @Override
    public void setNewLine(boolean value) {
        XMLFunction.setElemValue(element, "NEWLINE", (value ? "ON" : "OFF"));
    }

    /**
     * Returns true only while NEWLINE is still unset. After getContent has run on a tagged field,
     * NEWLINE is ON and this returns false.
     */
    public boolean isForcedNewLine() {
        String key = StringA.piece(getFieldType(), ":", 2);
        String content = UserField.getContent(key);
        String newLine = XMLFunction.getElemValue(element, "NEWLINE");
        return (newLine.equals("") &&
                    content.toLowerCase().trim().endsWith(NEW_LINE_TAG));
    }

    /**
     * Cache key example: project id "p1" and key "#menu" give "p1", the delimiter and "#menu",
     * read from the project's "wiz/menu". A "$" key, or an empty project id, is cached under the
     * bare key, so build-wide files share one entry across projects.
     */
    public static String getContent(String key) {
        AbstractProject prj = DevelParams.getProject();
        String prjId = prj.getId();
        String prjKey = "";
        if(prjId.equals("") || key.startsWith("$")) {
            prjKey = key;
        } else {
            prjKey = prjId + contents.getDelimiter() + key;
        }
        String fileName = key;
        if(fileName.startsWith("#")) {
            fileName = 
                Directory.prjDef(prj, "wiz/" + fileName.substring(1));
        } else if(fileName.startsWith("$")) {
            fileName = 
                Directory.bldWiz(fileName.substring(1));
            prjKey = key;
        }
        // A cached entry is dropped when the file's modification time differs from its stored
        // "-time" entry; an entry stored by setContent takes the file's time at its first read.
        // A file that cannot be parsed yields "" and is not cached.
        long time = new File(fileName).lastModified();
        if(contents.containsKey(prjKey) && !contents.containsKey(prjKey + "-time"))
            contents.put(prjKey + "-time", time + "");
        // Example: with a stored "-time" of "1000" and the file now at "2000", the entry is
        // removed and the file is parsed again below.
        if(!contents.get(prjKey + "-time").equals(time + ""))
            contents.remove(prjKey);
        String content = "";
        if(contents.containsKey(prjKey)) {
            content = contents.get(prjKey);
        } else {
            Inputter input = new Inputter();
            Document doc = input.input(new File(fileName));
            if(doc != null) {
                Element root = doc.getRootElement();
                // Only the CDATA of the root's CONTENT child is kept; the rest of the file is
                // ignored.
                content = XMLFunction.getCDATAValue(root, "CONTENT");
                contents.put(prjKey, content);
                contents.put(prjKey + "-time", time + "");
            }
        }
        return content;
    }

    /**
     * Stores under the key exactly as given and drops its "-time" entry, so getContent keeps the
     * content until the file changes.
     */
    public static void setContent(String key, String content) {
        // The key is not prefixed with the project id here, so callers must pass the key in the
        // same form getContent builds for it.
        contents.put(key, content);
        contents.remove(key + "-time");
    }
    
    public static void reload() {
        // Keys are copied first because clear() empties the map that is then refilled.
        // A project key is read again without its project prefix; "-time" entries are refilled
        // with their keys and other projects' keys when next read.
        List keys = new ArrayList(contents.keySet());
        // The prefix is built before clear(). Example: "p1", the delimiter and "#menu" become
        // "#menu" and are re-read. A key that does not then start with "#" or "$" is dropped
        // without being re-read.
        String prefix = DevelParams.getProject().getId() + contents.getDelimiter();
        contents.clear();
        for(int i = 0; i < keys.size(); i++) {
            String key = (String)keys.get(i);
            if(key.endsWith("-time")) continue;
            if(key.startsWith(prefix)) key = key.substring(prefix.length());
            if(key.startsWith("#") || key.startsWith("$")) UserField.getContent(key);
        }
    }

    @Override
    public void setValue(String value) {
        // Like the setters below, this changes only parameters whose current value is the
        // placeholder "{value}".
        setParamValue("value", value);
    }

    @Override
    public void setLabel(String value)  {
        // Underscores become spaces, e.g. "Nome_Completo " becomes "Nome Completo".
        setParamValue("label", StringA.change(value, "_", " ").trim());
    }
    
    public void setSize(String value) {
        setParamValue("size", value);
    }
    
    public void setMaxLength(String value)  {
        setParamValue("maxlength", value);
    }
    
    public void setRequired(String value)  {
        setParamValue("required", value);
    }
    
    /**
     * Every entry in param whose value equals exactly "{name}" is replaced, and the element
     * parameter is set under the lower-cased key. Once replaced, an entry no longer matches the
     * placeholder.
     */
    private void setParamValue(String name, String value) {
        fillParam();
        List list = new ArrayList(param.keySet());
        for(int i = 0; i < list.size(); i++) {
            String key = list.get(i).toString();
            if(((String)param.get(key)).equals("{" + name + "}")) {
                param.put(key, value);
                setParameter(key.toLowerCase(), value);
            }
        }
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        // In a grid layout the content sits in a cell that is closed here. In a free layout the
        // raw content is returned without cell markup.
        String html = initElement(seq, isWSP, ! isFreeLayout);
        String text = getContent();
        html += text;
        if(!isFreeLayout) html += "</td>";
        fillParam();
        html = producer(html);
        // The row table is closed only for a field that ends a line outside a free layout.
        if(getNewLine() && !isFreeLayout) html += "</tr></table>\r\n";
        return html;
    }
    
    @Override
    public void getProperties(WIMap context) {
        getCommonProperties(context);
        fillParam();
        WIMap titles = getTitles();
        StringBuffer html = new StringBuffer();
        for(int i = 0; i < keys.size(); i++) {
            String key = (String)keys.get(i);
            String value = getParamValue(key);
            if(!key.toLowerCase().equals("{name}")) {
                String title = titles.get(key);
                if(!title.equals(""))
                    title = " title='" + title + "'";
                html.append("<tr").append(title).append(">");
                if(combos.containsKey(key)) {
                    html.append("<td class='label' width='80'>").append(key);
                    html.append("</td>");
                    html.append("\r\n<td>" + this.getCombo(key) + "</td>");
                } else if(textAreas.contains(key)) {
                    html.append("<td colspan='2' class='label' width='80'>");
                    html.append("<a href=\"javascript:textEdit(document.forms[0]");
                    html.append("['wiz.");
                    html.append(key);
                    html.append("'])\">");
                    html.append(key);
                    html.append("</a></td>\n");
                    
                    html.append("<tr><td colspan='2'><textarea NAME=\"wiz.");
                    html.append(key);
                    html.append("\" rows=\"5\" wrap=\"off\" altWidth=\"100%\">");
                    html.append(value);
                    html.append("</textarea>");
                } else {
                    if(wizCombos.containsKey(key)) {
                        String js = "showClasses";
                        // JSCombo pickers call showJS; any other wizCombos type calls showClasses.
                        if(wizCombos.get(key).equalsIgnoreCase("JSCombo")) {
                            js = "showJS";
                        }
                        html.append("<td width='80'><table cellpadding=\"0\" cellspacing=\"0\"><tr><td class=\"label\">");
                        html.append(key).append("</td>");
                        html.append("<td style='width:10px'><button onclick=\"return ");
                        html.append(js).append("('wiz.").append(key).append("')\" class=\"combo\">&#183;&#183;&#183;</button></td>");
                        html.append("</tr></table></td>");
                    } else {
                        html.append("<td class='label' width='80'>");
                        html.append("<a href=\"javascript:textEdit(document.forms[0]");
                        html.append("['wiz.");
                        html.append(key);
                        html.append("'])\">");
                        html.append(key);
                        html.append("</a></td>\n");
                    }
                    html.append("\r\n<td id='wiz." + key + "'>");
                    html.append("\r\n<INPUT NAME=\"wiz." + key + "\" VALUE=\"" +
                        StringA.change(value, "\"", "&quot;"));
                    html.append("\" altWidth=\"100%\"></td>");
                }
                html.append("\r\n</tr>");
            }
        }
        context.put("parameters", html.toString());
        context.put("templateFileName", "utigen08.html");
    }
    
    @Override
    protected void setComboAttributes(Select combo) {
        combo.setAtrribute("altWidth", "100%");
        // Choosing an option resubmits the form.
        combo.setAtrribute("onchange", "closeWindow=false;submit()");        
    }
    
    /**
     * The first loop rewrites "|wiz[n]" markers. Example: "|wiz[3].cor.combo=..." gives index "3",
     * formatted "03", and becomes "|wiz.[03].cor.combo=...". An index that parses to 0 is inserted
     * without brackets. The second loop reads each "|wiz.key=value" up to the next "|" or the end.
     * The map key is the text after "wiz.", e.g. "[03].cor.combo". Keys compare
     * case-insensitively, so keys differing only in case collapse and the last one wins. The zero
     * padding makes "[02]" sort before "[10]".
     */
    public static Map getWizMap(String content) {
        int start = content.indexOf("|wiz[");
        while(start != -1) {
            int end = content.indexOf("]", start);
            String index = StringA.mid(content, start + 5, end - 1);
            int ix = Function.parseInt(index);
            if(ix != 0) {
                DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
                df.applyPattern("00");
                index = df.format(Double.parseDouble(index));
                index = "[" + index + "]";
            }
            content = StringA.mid(content, 0, start - 1) + "|wiz." + index +
                StringA.mid(content, end + 1, content.length());
            start = content.indexOf("|wiz[");
        }
        StringComparator sc = new StringComparator();
        sc.setIgnoreCase(true);
        Map paramsMap = new TreeMap(sc);
        int ini = 0;
        int end = 0;
        while(ini < content.length()) {
            ini = content.indexOf("|wiz.", ini);
            if(ini == -1) break;
            end = content.indexOf("|", ini + 1);
            if(end == -1) end = content.length();
            String p = StringA.mid(content, ini + 1, end - 1);
            String key = StringA.piece(p, "=", 1);
            String value = StringA.piece(p, "=", 2, 0);
            paramsMap.put(key.substring(4), value);
            ini = end + 1;
        }
        return paramsMap;
    }

    public static KeyValue wizParser(String key, Map wizParams, 
                                     Map paramValues, WIMap wizCombos,
                                     WIMap combos) {
        String wizVal = (String)wizParams.get(key);
        boolean isCombo = false;
        // Example: "[03].cor.combo" gives order "[03]", name "cor", type "combo". "cor.combo" has
        // no bracketed order, so the pieces shift to name "cor", type "combo". The returned key is
        // the name alone.
        String ordem = StringA.piece(key, ".", 1);
        String nome = StringA.piece(key, ".", 2);
        String tipo = StringA.piece(key, ".", 3);
        if(!ordem.startsWith("[") || !ordem.endsWith("]")) {
            tipo = nome;
            nome = ordem;
            ordem = "";
        }
        key = nome;
        if(tipo.startsWith("combo")) {
            // A combo value such as "wiz.JSCombo{abc}" is a picker, not a list: wizCombos gets
            // "JSCombo" for the name, and "abc" becomes the plain default value.
            if(wizVal.startsWith("wiz.")) {
                String defaultValue = StringA.piece(wizVal, "{", 2);
                defaultValue = StringA.piece(defaultValue, "}", 1);
                wizCombos.put(key, StringA.piece(wizVal.substring(4), "{", 1));
                wizVal = defaultValue;
                isCombo = false;
            } else {
                isCombo = true;
            }
        }
        String defaultValue = wizVal;
        String value = (String)paramValues.get(key);
        value = (value == null ? "" : value);
        // Commas are added at both ends so each option can be matched as ",x,". Example: "a,{b},c"
        // with no stored value gives "b", and the list is re-marked as "a,{b},c".
        if(isCombo) defaultValue = "," + defaultValue + ",";
        if(isCombo) {
            String tmpDefault = StringA.piece(defaultValue, "{", 2);
            tmpDefault = StringA.piece(tmpDefault, "}", 1);
            defaultValue = StringA.changeChars(defaultValue, "{}", "");
            if(value.equals("")) value = tmpDefault;
            defaultValue = StringA.change(defaultValue, "," + value + ",", ",{" + value + "},");
            // When no option equals the value, an option labelled "[value]" is marked instead.
            // Example: value "N" in ",Sim[S],Não[N]," gives ",Sim[S],{Não[N]},".
            if(defaultValue.indexOf("{") == -1) {
                int pos = defaultValue.indexOf("[" + value + "]");
                if(pos != -1) {
                    int sta = defaultValue.lastIndexOf(",", pos) + 1;
                    int end = defaultValue.indexOf(",", pos);
                    defaultValue = defaultValue.substring(0, sta) + "{" + 
                        defaultValue.substring(sta, end) + "}" + 
                        defaultValue.substring(end, defaultValue.length());
                }
            }
            if(defaultValue.equals("")) defaultValue = "{}";
            combos.put(key, defaultValue.substring(1, defaultValue.length() - 1));
            // A value taken from a labelled option, e.g. "Não[N]", is reduced to the text in
            // brackets, "N".
            if(value.indexOf("[") != -1)
                value = StringA.piece(StringA.piece(value, "[", 2), "]", 1);
        } else {
            // For a plain parameter the stored value wins, and the wizard default is used only
            // when it is empty.
            if(value.equals("")) value = defaultValue;
        }
        return new KeyValue(key, value);
    }
    
    @Override
    public void setProperties(WIMap context) {
        setSize(context.get("size"));
        setMaxLength(context.get("maxlength"));
        // The required parameter is stored as "true" only when the context value is "on" in any
        // case; otherwise it is "false".
        setRequired(context.get("required").equalsIgnoreCase("on") +  "");
        super.setProperties(context);
    }
}

package br.com.prisara.layout;

import br.com.prisara.util.WIMap;
import br.com.prisara.xml.XMLFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Base of every layout field. The field wraps one live JDOM Element, whose name is the field type
 * and whose children are the properties; every setter edits that Element in place.
 */
public abstract class AbstractLayoutElement {

    /** Tipos nativos, na ordem dos rótulos do editor. */
    private static final String[] TYPES = {
        "GENERICFIELD", "TEXTFIELD", "CHECKBOXFIELD", "GROUPFIELD", "FORM", "BUTTON" };

    /** Rótulos dos tipos nativos. */
    private static final String[] NAMES = {
        "Genérico", "Campo", "Checkbox", "Grupo", "Form", "Botão" };

    /** Eventos conhecidos pelo código: 0 clique, 1 saída do campo, 2 alteração. */
    private static final String[] EVENTS = { "onclick", "onblur", "onchange" };

    /**
     * Element do campo (do arquivo XML de layout).
     */
    public Element element;

    /**
     * Retorna os tipos nativos de campo (nomes XML).
     * @return Tipos nativos.
     */
    public static String[] getTypes() {
        // Returns a copy so callers cannot change the shared array.
        return TYPES.clone();
    }

    /**
     * Retorna o nome de exibição de um tipo nativo, ou "" para USERFIELD e tipos desconhecidos.
     * @param xmlName Nome XML do tipo.
     * @return Nome de exibição.
     */
    public static String getTypeName(String xmlName) {
        for(int i = 0; i < TYPES.length; i++) {
            // TYPES and NAMES are parallel arrays and must keep the same length and order.
            if(TYPES[i].equals(xmlName)) return NAMES[i];
        }
        return "";
    }

    /**
     * Cria um novo campo do tipo indicado, ou null para um tipo desconhecido.
     * @param xmlName Nome XML do tipo.
     * @return Novo campo.
     */
    public static AbstractLayoutElement getNewInstance(String xmlName) {
        // USERFIELD is tested first, because getTypeName returns "" for it and the next check
        // would return null.
        if("USERFIELD".equals(xmlName)) return new UserField();
        if(getTypeName(xmlName).equals("")) return null;
        // Only names listed in TYPES reach here.
        return CoreLayout.getElementOfType(new Element(xmlName));
    }

    /**
     * Retorna o tipo do campo (nome XML do elemento).
     */
    public String getFieldType() {
        // The element name is the field type; AbstractUserField overrides this with the data type.
        return element.getName();
    }

    public String getName() {
        return getProp("NAME");
    }

    public void setName(String name) {
        setProp("NAME", name);
    }

    public String getValue() {
        return getProp("VALUE");
    }

    public void setValue(String value) {
        setProp("VALUE", value);
    }

    public void setLabel(String label) {
        setProp("LABEL", label);
    }

    public String getDataField() {
        return getProp("DATAFIELD");
    }

    public void setDataField(String dataField) {
        setProp("DATAFIELD", dataField);
    }

    public String getDataType() {
        return getProp("DATATYPE");
    }

    public void setDataType(String dataType) {
        setProp("DATATYPE", dataType);
    }

    public boolean isIDField() {
        return getFlag("IDFIELD");
    }

    public void setIDField(boolean value) {
        setFlag("IDFIELD", value);
    }

    public boolean isDisabled() {
        return getFlag("DISABLED");
    }

    public boolean isReadOnly() {
        return getFlag("READONLY");
    }

    /**
     * Verdadeiro quando a linha termina depois deste campo.
     */
    public boolean getNewLine() {
        return getFlag("NEWLINE");
    }

    public void setNewLine(boolean value) {
        setFlag("NEWLINE", value);
    }

    public boolean isRequired() {
        return getFlag("REQUIRED");
    }

    public void setRequired(boolean value) {
        setFlag("REQUIRED", value);
    }

    public void setAutoIncrement(boolean value) {
        setFlag("AUTOINCREMENT", value);
    }

    /**
     * Posição do rótulo: 0 ao lado do campo, 1 acima (ou como legenda, em formulários).
     */
    public void setLabelPosition(int position) {
        // Stored as text "0" or "1"; withLabel only tests for "1".
        setProp("LABELPOSITION", position + "");
    }

    public void setLabelClassName(String className) {
        setProp("LABELCLASSNAME", className);
    }

    public String getClassName() {
        return getProp("CLASSNAME");
    }

    public void setClassName(String className) {
        setProp("CLASSNAME", className);
    }

    public String getStyle() {
        return getProp("STYLE");
    }

    public void setStyle(String style) {
        setProp("STYLE", style);
    }

    public String getType() {
        return getProp("TYPE");
    }

    public void setType(String type) {
        setProp("TYPE", type);
    }

    /**
     * Grava o tratador de um evento; um texto vazio remove o evento.
     * @param code Código do evento ("0" clique, "1" saída, "2" alteração).
     * @param js Código JavaScript.
     */
    public void setEvent(String code, String js) {
        Element events = element.getChild("EVENTS");
        Element ev = XMLFunction.getChildByAttribute(events, "EVENT", "CODE", code);
        if(js == null || js.equals("")) {
            // Removing the last event leaves an empty EVENTS element behind.
            if(ev != null) events.removeContent(ev);
            return;
        }
        if(events == null) {
            events = new Element("EVENTS");
            element.addContent(events);
        }
        // One EVENT per CODE, so a second call with the same code replaces the text.
        if(ev == null) {
            ev = new Element("EVENT");
            ev.setAttribute("CODE", code);
            events.addContent(ev);
        }
        ev.setText(js);
    }

    /**
     * Coloca as propriedades editáveis no contexto da página de propriedades.
     */
    public void getProperties(WIMap ctx) {
        ctx.put("NAME", getName());
        ctx.put("VALUE", getValue());
        ctx.put("LABEL", getProp("LABEL"));
        ctx.put("LABELPOSITION", getProp("LABELPOSITION"));
        ctx.put("LABELCLASSNAME", getProp("LABELCLASSNAME"));
        ctx.put("CLASSNAME", getClassName());
        ctx.put("STYLE", getStyle());
        ctx.put("TYPE", getType());
        ctx.put("DATAFIELD", getDataField());
        // Checkboxes use "on"/"" here, while the stored flags are "ON"/"OFF"; getFlag ignores
        // case.
        ctx.put("NEWLINE", getNewLine() ? "on" : "");
        ctx.put("REQUIRED", isRequired() ? "on" : "");
        // These two keys are lowercase, unlike their XML children; setProperties reads the same
        // lowercase keys.
        ctx.put("disabled", isDisabled() ? "on" : "");
        ctx.put("readonly", isReadOnly() ? "on" : "");
        Element events = element.getChild("EVENTS");
        if(events != null) {
            Iterator it = events.getChildren("EVENT").iterator();
            while(it.hasNext()) {
                Element ev = (Element)it.next();
                // Each code becomes a key such as event.0; setProperties reads them back as the
                // "event." submap.
                ctx.put("event." + XMLFunction.getAttrValue(ev, "CODE"), ev.getText());
            }
        }
        // templateFileName is always cleared for the page.
        ctx.put("templateFileName", "");
    }

    /**
     * Aplica as propriedades postadas pela página de propriedades. Uma chave de texto ausente
     * mantém a propriedade; uma chave de checkbox ausente desliga a opção.
     */
    public void setProperties(WIMap ctx) {
        if(ctx.containsKey("NAME")) setName(ctx.get("NAME"));
        if(ctx.containsKey("VALUE")) setValue(ctx.get("VALUE"));
        if(ctx.containsKey("LABEL")) setLabel(ctx.get("LABEL"));
        if(ctx.containsKey("LABELPOSITION")) setProp("LABELPOSITION", ctx.get("LABELPOSITION"));
        if(ctx.containsKey("LABELCLASSNAME")) setLabelClassName(ctx.get("LABELCLASSNAME"));
        if(ctx.containsKey("CLASSNAME")) setClassName(ctx.get("CLASSNAME"));
        if(ctx.containsKey("STYLE")) setStyle(ctx.get("STYLE"));
        if(ctx.containsKey("TYPE")) setType(ctx.get("TYPE"));
        if(ctx.containsKey("DATAFIELD")) setDataField(ctx.get("DATAFIELD"));
        // Flags are set unconditionally, because browsers do not post unchecked checkboxes, so a
        // missing key means off.
        setNewLine(ctx.get("NEWLINE").equalsIgnoreCase("on"));
        setRequired(ctx.get("REQUIRED").equalsIgnoreCase("on"));
        setFlag("DISABLED", ctx.get("disabled").equalsIgnoreCase("on"));
        setFlag("READONLY", ctx.get("readonly").equalsIgnoreCase("on"));
        Object obj = ctx.getObj("event.");
        if(obj instanceof WIMap) {
            WIMap events = (WIMap)obj;
            List codes = new ArrayList(events.keySet());
            for(int i = 0; i < codes.size(); i++) {
                String code = (String)codes.get(i);
                // An empty posted value removes that event.
                setEvent(code, events.get(code));
            }
        }
    }

    /**
     * Gera o HTML do campo.
     * @param seq Posição do campo no layout (1-based).
     * @param isWSP Verdadeiro para a página final; falso para o editor.
     * @param isFreeLayout Verdadeiro para gerar apenas o campo, sem célula de tabela.
     * @return HTML do campo.
     */
    protected abstract String getHTML(String seq, boolean isWSP, boolean isFreeLayout);

    /**
     * Acrescenta o JavaScript de inicialização da página em body.init.
     */
    public void putInit(WIMap ctx) {
    }

    /*-- Auxiliares do pacote --*/

    String getProp(String child) {
        return XMLFunction.getElemValue(element, child);
    }

    void setProp(String child, String value) {
        // null is stored as "".
        XMLFunction.setElemValue(element, child, value == null ? "" : value);
    }

    boolean getFlag(String child) {
        // Any value other than "ON", in any case, counts as off, including a missing child.
        return getProp(child).equalsIgnoreCase("ON");
    }

    void setFlag(String child, boolean value) {
        setProp(child, value ? "ON" : "OFF");
    }

    /**
     * Atributo HTML com o valor entre aspas, ou "" quando o valor é vazio.
     */
    static String attr(String name, String value) {
        // An empty value leaves out the whole attribute, so callers can append attr(...)
        // unconditionally.
        if(value == null || value.equals("")) return "";
        StringBuffer sb = new StringBuffer(" ").append(name).append("=\"");
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes become &quot; so the value cannot close the attribute early.
            if(c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.append("\"").toString();
    }

    /**
     * Texto e valor de um item de lista: "Rótulo[v]" dá {"Rótulo", "v"}; outro item dá {item, item}.
     */
    static String[] textValue(String item) {
        // lastIndexOf takes the final bracket pair: "A[b][c]" gives {"A[b]", "c"}; "A[b" stays
        // whole.
        int open = item.lastIndexOf('[');
        if(open != -1 && item.endsWith("]")) {
            return new String[] { item.substring(0, open), item.substring(open + 1, item.length() - 1) };
        }
        return new String[] { item, item };
    }

    /**
     * Marca do editor: identifica o campo pela posição, para o script do editor (utigen02.html).
     */
    static String hook(String seq) {
        // The id must match what the editor script looks up, so seq is the field's position.
        return " id=\"wiElement" + seq + "\"";
    }

    /**
     * Atributos dos eventos gravados em EVENTS.
     */
    String eventAttributes() {
        StringBuffer sb = new StringBuffer();
        Element events = element.getChild("EVENTS");
        if(events == null) return "";
        Iterator it = events.getChildren("EVENT").iterator();
        while(it.hasNext()) {
            Element ev = (Element)it.next();
            String code = XMLFunction.getAttrValue(ev, "CODE");
            String name = code.toLowerCase();
            int ix = -1;
            try {
                // A numeric code 0..2 maps to EVENTS. Any other number keeps its digits as the
                // name, which lacks "on" and is skipped. A non-numeric code is used lowercased:
                // "ONFOCUS" gives onfocus.
                ix = Integer.parseInt(code);
            } catch(NumberFormatException e) {
            }
            if(ix >= 0 && ix < EVENTS.length) name = EVENTS[ix];
            // An empty handler adds nothing, since attr drops empty values.
            if(name.startsWith("on")) sb.append(attr(name, ev.getText()));
        }
        return sb.toString();
    }

    /**
     * Atributos comuns dos controles de formulário: desabilitado, somente leitura e eventos.
     */
    String controlAttributes() {
        StringBuffer sb = new StringBuffer();
        if(isDisabled()) sb.append(" disabled");
        if(isReadOnly()) sb.append(" readonly");
        sb.append(eventAttributes());
        return sb.toString();
    }

    /**
     * Junta o rótulo ao controle: ao lado (posição 0) ou acima (posição 1).
     */
    String withLabel(String control) {
        String label = getProp("LABEL");
        if(label.equals("")) return control;
        StringBuffer sb = new StringBuffer("<label");
        sb.append(attr("class", getProp("LABELCLASSNAME")));
        sb.append(attr("for", getName()));
        sb.append(">").append(label).append("</label>");
        // Any position other than "1" puts the label beside the control.
        sb.append(getProp("LABELPOSITION").equals("1") ? "<br>" : "&nbsp;");
        return sb.append(control).toString();
    }

    /**
     * Envolve a marcação do campo conforme o contrato de getHTML: uma célula (fechando a linha
     * quando NEWLINE está ligado) ou, em layout livre, apenas a marcação.
     */
    String render(String seq, boolean isWSP, boolean isFreeLayout, String markup) {
        StringBuffer html = new StringBuffer();
        String cls = getClassName();
        String style = getStyle();
        if(isFreeLayout) {
            // In free layout no cell carries the editor id, so an empty anchor holds it.
            if(!isWSP) html.append("<a").append(hook(seq)).append("></a>");
            // A wrapper div is added only when class or style is set.
            if(cls.equals("") && style.equals("")) {
                html.append(markup);
            } else {
                html.append("<div").append(attr("class", cls)).append(attr("style", style));
                html.append(">").append(markup).append("</div>");
            }
        } else {
            html.append("<td");
            if(!isWSP) html.append(hook(seq));
            html.append(attr("class", cls)).append(attr("style", style)).append(">");
            html.append(markup).append("</td>");
            // NEWLINE closes both the row and the table of the current line.
            if(getNewLine()) html.append("</tr></table>\r\n");
        }
        return html.toString();
    }

    /**
     * Acrescenta um comando ao body.init do contexto.
     */
    static void appendInit(WIMap ctx, String js) {
        // Appends, keeping earlier init code, one command per line.
        ctx.put("body.init", ctx.get("body.init") + js + "\n");
    }
}

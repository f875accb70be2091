package br.com.prisara.layout;

import br.com.prisara.devel.html.Select;
import br.com.prisara.util.KeyValue;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Campo de layout cujo HTML vem de um componente do usuário (arquivo wiz). O texto do componente
 * traz marcadores |wiz.nome.tipo=padrão| ou |wiz[n].nome.tipo=padrão|; os valores dos parâmetros
 * ficam em PARAMETERS/nome.
 */
public abstract class AbstractUserField extends AbstractLayoutElement {

    /** Cache dos textos dos componentes, compartilhado por todos os campos. */
    protected static WIMap contents = new WIMap();

    /** Nome do parâmetro -> valor atual (pode ainda ser um marcador {nome}). */
    protected Map param = newParamMap();

    /** Nomes dos parâmetros, na ordem do componente; null até fillParam. */
    protected List keys;

    /** Nome -> lista de opções dos parâmetros do tipo combo. */
    protected WIMap combos = new WIMap();

    /** Nome -> tipo do seletor (ex.: JSCombo). */
    protected WIMap wizCombos = new WIMap();

    /** Nomes dos parâmetros do tipo textarea. */
    protected Collection textAreas = new ArrayList();

    /** Usuário CVS corrente. */
    private String cvsUser = "";

    /**
     * Retorna o texto do componente.
     */
    public abstract String getContent();

    /**
     * O tipo de um campo do usuário é o seu tipo de dado, ex.: "USR:#componente.xml".
     */
    @Override
    public String getFieldType() {
        // Differs from the element name, which stays USERFIELD.
        return getDataType();
    }

    public void setCvsUser(String cvsUser) {
        this.cvsUser = (cvsUser == null ? "" : cvsUser);
    }

    /**
     * Grava o valor de um parâmetro em PARAMETERS/nome.
     * @param name Nome do parâmetro, mantido como informado.
     * @param value Valor do parâmetro.
     */
    public void setParameter(String name, String value) {
        if(value == null) value = "";
        Element params = element.getChild("PARAMETERS");
        if(params == null) {
            params = new Element("PARAMETERS");
            element.addContent(params);
        }
        // This lookup is exact-case, while fillParam reads these children without regard to case.
        Element p = params.getChild(name);
        if(p == null) {
            p = new Element(name);
            params.addContent(p);
        }
        p.setText(value);
        // param is updated only after fillParam has run; before that, fillParam will read the
        // value from PARAMETERS.
        if(keys != null) param.put(name, value);
    }

    /**
     * Reconstrói param, keys, combos, wizCombos e textAreas a partir do texto do componente.
     */
    protected void fillParam() {
        Map wizMap = UserField.getWizMap(getContent());
        Map stored = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Element params = element.getChild("PARAMETERS");
        if(params != null) {
            Iterator it = params.getChildren().iterator();
            while(it.hasNext()) {
                Element p = (Element)it.next();
                stored.put(p.getName(), p.getText());
            }
        }
        // The new maps are built aside and assigned together at the end. If parsing fails, the old
        // state stays whole, and keys is set last because non-null keys means filled.
        Map newParam = newParamMap();
        List newKeys = new ArrayList();
        WIMap newCombos = new WIMap();
        WIMap newWizCombos = new WIMap();
        Collection newTextAreas = new ArrayList();
        Iterator it = wizMap.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            KeyValue kv = UserField.wizParser(key, wizMap, stored, newWizCombos, newCombos);
            String name = kv.getKey();
            // keys holds each name once, in wizMap order; for a name found in several markers, the
            // last value wins.
            if(!newKeys.contains(name)) newKeys.add(name);
            newParam.put(name, kv.getValue());
            String type = StringA.piece(key, ".", 2);
            // Indexed keys, starting with '[', have one more dot piece, so the type comes one
            // piece later.
            if(key.startsWith("[")) type = StringA.piece(key, ".", 3);
            if(type.equalsIgnoreCase("textarea") && !newTextAreas.contains(name))
                newTextAreas.add(name);
        }
        param = newParam;
        combos = newCombos;
        wizCombos = newWizCombos;
        textAreas = newTextAreas;
        keys = newKeys;
    }

    /**
     * Valor atual de um parâmetro, ou "".
     */
    protected String getParamValue(String name) {
        Object value = param.get(name);
        return (value == null ? "" : value.toString());
    }

    /**
     * Dicas (title) dos parâmetros; nenhuma por padrão.
     */
    protected WIMap getTitles() {
        return new WIMap();
    }

    /**
     * Monta o combo de um parâmetro: itens separados por vírgula, o item entre chaves é o
     * selecionado e "Rótulo[v]" dá o valor v com o texto Rótulo.
     */
    protected String getCombo(String name) {
        Select select = new Select("wiz." + name);
        // The -1 keeps empty items, so "a,b," gives an empty third option.
        String[] items = combos.get(name).split(",", -1);
        for(int i = 0; i < items.length; i++) {
            String item = items[i];
            boolean selected = item.startsWith("{") && item.endsWith("}") && item.length() > 1;
            // The braces are stripped before the text/value split: "{Rótulo[v]}" selects value v.
            if(selected) item = item.substring(1, item.length() - 1);
            String[] tv = textValue(item);
            select.addOption(tv[1], tv[0], selected);
        }
        setComboAttributes(select);
        return select.toString();
    }

    /**
     * Ponto de extensão para atributos do combo; não faz nada por padrão.
     */
    protected void setComboAttributes(Select combo) {
    }

    /**
     * Coloca no contexto as propriedades comuns a todos os campos.
     */
    protected void getCommonProperties(WIMap ctx) {
        ctx.put("NAME", getName());
        ctx.put("NEWLINE", getNewLine() ? "on" : "");
    }

    /**
     * Marcação de abertura do campo: a célula, quando pedida, e a marca do editor.
     */
    protected String initElement(String seq, boolean isWSP, boolean openCell) {
        // In the editor the cell itself carries the id; without a cell an empty anchor holds it.
        if(openCell) return "<td" + (isWSP ? "" : hook(seq)) + ">";
        if(!isWSP) return "<a" + hook(seq) + "></a>";
        return "";
    }

    /**
     * Troca cada marcador wiz pelo valor atual do parâmetro e remove os marcadores wizgroup.
     * Um valor que ainda é o marcador {nome} vira "". O resto do texto fica como está.
     */
    protected String producer(String html) {
        StringBuffer out = new StringBuffer();
        // Matching ignores case; positions found in low are then used on html.
        String low = html.toLowerCase();
        int pos = 0;
        int start = nextMarker(low, 0);
        while(start != -1) {
            int end = html.indexOf("|", start + 1);
            // A marker with no closing '|' ends the scan, and the rest is copied as is.
            if(end == -1) break;
            out.append(html.substring(pos, start));
            String marker = html.substring(start + 1, end);
            // wizgroup markers produce nothing.
            if(!marker.toLowerCase().startsWith("wizgroup")) {
                out.append(markerValue(marker));
            }
            pos = end + 1;
            start = nextMarker(low, pos);
        }
        out.append(html.substring(pos));
        return out.toString();
    }

    /**
     * Aplica os parâmetros postados (wiz.nome), o nome e a quebra de linha.
     */
    @Override
    public void setProperties(WIMap ctx) {
        // keys is null until fillParam runs, so it is filled first to know which wiz.* names to
        // read.
        if(keys == null) fillParam();
        List names = new ArrayList(keys);
        for(int i = 0; i < names.size(); i++) {
            String name = (String)names.get(i);
            // Only names from the component are read; an absent key keeps the stored value.
            if(ctx.containsKey("wiz." + name)) setParameter(name, ctx.get("wiz." + name));
        }
        if(ctx.containsKey("NAME")) setName(ctx.get("NAME"));
        setNewLine(ctx.get("NEWLINE").equalsIgnoreCase("on"));
    }

    /*-- Auxiliares --*/

    private static Map newParamMap() {
        return new TreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Próximo marcador "|wiz.", "|wiz[" ou "|wizgroup" (texto em minúsculas), ou -1.
     */
    private static int nextMarker(String low, int from) {
        int i = low.indexOf("|wiz", from);
        while(i != -1) {
            // Other words starting with "|wiz" are not markers.
            if(low.startsWith("|wiz.", i) || low.startsWith("|wiz[", i) || low.startsWith("|wizgroup", i))
                return i;
            i = low.indexOf("|wiz", i + 1);
        }
        return -1;
    }

    /**
     * Valor de um marcador "wiz.nome.tipo=padrão" ou "wiz[n].nome.tipo=padrão".
     */
    private String markerValue(String marker) {
        // Drops the default after '=' and the leading "wiz". "wiz.cor.text=azul" gives
        // ".cor.text", and "wiz[2].cor.text" gives "[2].cor.text"; both lead to the name "cor".
        String key = StringA.piece(marker, "=", 1).substring(3);
        String name;
        if(key.startsWith("[")) {
            name = StringA.piece(key.substring(key.indexOf("]") + 1), ".", 2);
        } else {
            name = StringA.piece(key, ".", 2);
        }
        String value = getParamValue(name);
        // A value still wrapped in braces, such as the {nome} placeholder, produces "".
        if(value.startsWith("{") && value.endsWith("}")) value = "";
        return value;
    }
}

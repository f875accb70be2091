package br.com.prisara.layout;

import br.com.prisara.util.WIMap;

import org.jdom.Element;

/**
 * Campo de escolha. TYPE: COMBO (select), MULTIPLE (select múltiplo), RADIO ou CHECKBOX.
 * Para COMBO e MULTIPLE, LABELSLIST é o conteúdo do select (ex.: |combo.id|, expandido em tempo
 * de execução); para RADIO e CHECKBOX, uma lista "Rótulo[valor],..." separada por vírgulas.
 */
public class GroupField extends AbstractLayoutElement {

    /**
     * Cria um novo campo de escolha, sem propriedades.
     */
    public GroupField() {
        element = new Element("GROUPFIELD");
    }

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do campo (do arquivo XML).
     */
    public GroupField(Element ele) {
        element = ele;
    }

    public void setLabelsList(String labelsList) {
        setProp("LABELSLIST", labelsList);
    }

    @Override
    public void getProperties(WIMap ctx) {
        super.getProperties(ctx);
        ctx.put("LABELSLIST", getProp("LABELSLIST"));
    }

    @Override
    public void setProperties(WIMap ctx) {
        super.setProperties(ctx);
        if(ctx.containsKey("LABELSLIST")) setLabelsList(ctx.get("LABELSLIST"));
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        // TYPE is compared case-insensitively. Any other type, including empty, renders as a
        // select.
        String type = getType().toUpperCase();
        String list = getProp("LABELSLIST");
        StringBuffer ctl = new StringBuffer();
        if(type.equals("RADIO") || type.equals("CHECKBOX")) {
            // Splitting is on every comma, so no label or value can contain one.
            String[] items = list.split(",");
            for(int i = 0; i < items.length; i++) {
                String item = items[i].trim();
                // Blank items, as in "A[1],,B[2]" or after a trailing comma, are skipped.
                if(item.equals("")) continue;
                // tv[0] is written as the visible text and tv[1] as the value.
                String[] tv = textValue(item);
                ctl.append("<input type=\"").append(type.toLowerCase()).append("\"");
                ctl.append(attr("name", getName())).append(" value=\"");
                // Double quotes become &quot; so the value cannot leave its quoted attribute.
                ctl.append(tv[1].replaceAll("\"", "&quot;")).append("\"");
                ctl.append(controlAttributes()).append(">").append(tv[0]);
            }
        } else {
            ctl.append("<select").append(attr("name", getName()));
            if(type.equals("MULTIPLE")) ctl.append(" multiple");
            ctl.append(controlAttributes()).append(">");
            // LABELSLIST is written verbatim inside the select, so it must already hold the option
            // tags.
            ctl.append(list).append("</select>");
        }
        return render(seq, isWSP, isFreeLayout, withLabel(ctl.toString()));
    }

    /**
     * Seleciona a opção correspondente ao valor do campo, na carga da página.
     */
    @Override
    public void putInit(WIMap ctx) {
        if(getName().equals("") || getValue().equals("")) return;
        String type = getType().toUpperCase();
        if(type.equals("RADIO") || type.equals("CHECKBOX")) {
            appendInit(ctx, "radioSelect(document.getElementsByName('" + getName() + "'), '"
                + getValue() + "');");
        } else {
            // A select is one element, so only the first element with this name is passed.
            appendInit(ctx, "comboSelect(document.getElementsByName('" + getName() + "')[0], '"
                + getValue() + "');");
        }
    }
}

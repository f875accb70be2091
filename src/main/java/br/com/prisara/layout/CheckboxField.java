package br.com.prisara.layout;

import br.com.prisara.util.WIMap;

import org.jdom.Element;

/**
 * Um checkbox. Marcado, posta TRUEVALUE; a pós-página grava TRUEVALUE ou FALSEVALUE.
 */
public class CheckboxField extends AbstractLayoutElement {

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do campo (do arquivo XML).
     */
    public CheckboxField(Element ele) {
        element = ele;
    }

    public String getTrueValue() {
        return getProp("TRUEVALUE");
    }

    public String getFalseValue() {
        return getProp("FALSEVALUE");
    }

    /**
     * Um checkbox novo sugere os valores S e N.
     */
    @Override
    public void getProperties(WIMap ctx) {
        super.getProperties(ctx);
        // Empty values are shown as "S" and "N", but they are stored only when setProperties
        // writes them back.
        ctx.put("TRUEVALUE", getTrueValue().equals("") ? "S" : getTrueValue());
        ctx.put("FALSEVALUE", getFalseValue().equals("") ? "N" : getFalseValue());
    }

    @Override
    public void setProperties(WIMap ctx) {
        super.setProperties(ctx);
        if(ctx.containsKey("TRUEVALUE")) setProp("TRUEVALUE", ctx.get("TRUEVALUE"));
        if(ctx.containsKey("FALSEVALUE")) setProp("FALSEVALUE", ctx.get("FALSEVALUE"));
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        StringBuffer box = new StringBuffer("<input type=\"checkbox\"");
        box.append(attr("name", getName()));
        // A checked box posts TRUEVALUE; an unchecked box posts nothing.
        box.append(attr("value", getTrueValue()));
        box.append(controlAttributes()).append(">");
        return render(seq, isWSP, isFreeLayout, withLabel(box.toString()));
    }

    /**
     * Marca o checkbox quando o valor do campo é o valor verdadeiro.
     */
    @Override
    public void putInit(WIMap ctx) {
        // With no name or no value there is nothing to match, so no init script is added.
        if(getName().equals("") || getValue().equals("")) return;
        // The script gets every element with this name plus the field value.
        appendInit(ctx, "radioSelect(document.getElementsByName('" + getName() + "'), '"
            + getValue() + "');");
    }
}

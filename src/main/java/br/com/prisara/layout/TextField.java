package br.com.prisara.layout;

import br.com.prisara.util.Function;
import br.com.prisara.util.WIMap;

import org.jdom.Element;

/**
 * Campo de entrada. TYPE: 0 texto, 2 número, 3 data, 4 oculto, 5 arquivo.
 * ROWS maior que zero torna o campo uma área de texto.
 */
public class TextField extends AbstractLayoutElement {

    /** Máscara padrão dos campos de data. */
    private static final String DATE_MASK = "dd/MM/yyyy";

    /**
     * Cria um novo campo de texto, sem propriedades.
     */
    public TextField() {
        element = new Element("TEXTFIELD");
    }

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do campo (do arquivo XML).
     */
    public TextField(Element ele) {
        element = ele;
    }

    /**
     * Define o tipo a partir do tipo de dado da coluna ("0", "2" ou "3"); datas recebem a
     * máscara padrão.
     * @param dataType Tipo de dado.
     * @param ctx Contexto do layout.
     */
    public void setType(String dataType, WIMap ctx) {
        setType(dataType);
        // Only type "3" gets the date mask; other types keep whatever MASK they had.
        if("3".equals(dataType)) setProp("MASK", DATE_MASK);
    }

    public void setRows(String rows) {
        setProp("ROWS", rows);
    }

    public void setSize(String size) {
        setProp("SIZE", size);
    }

    public void setMaxLength(String maxLength) {
        setProp("MAXLENGTH", maxLength);
    }

    /**
     * Monta a máscara numérica, com "." nos milhares e "," nos decimais.
     * Por exemplo, 10 dígitos com 2 decimais dão "##.###.##0,00".
     * @param size Total de dígitos.
     * @param decimals Dígitos decimais.
     */
    public void setMask(String size, String decimals) {
        int total = Function.parseInt(size);
        int dec = Function.parseInt(decimals);
        int digits = total - dec;
        // There is always at least one integer digit. For example, size 2 with 2 decimals gives
        // "0,00".
        if(digits < 1) digits = 1;
        StringBuffer mask = new StringBuffer();
        for(int i = 0; i < digits; i++) {
            // The mask is built right to left by inserting at the front, so a dot comes before
            // every third digit counted from the units.
            if(i > 0 && i % 3 == 0) mask.insert(0, '.');
            // The units digit is the only '0'; the higher digits are '#'. For example, 5 digits
            // give "##.##0".
            mask.insert(0, i == 0 ? '0' : '#');
        }
        // With zero or negative decimals there is no comma part.
        if(dec > 0) {
            mask.append(',');
            for(int i = 0; i < dec; i++) mask.append('0');
        }
        setProp("MASK", mask.toString());
    }

    public String getMask() {
        return getProp("MASK");
    }

    /**
     * Classe CSS do próprio controle (CLASSNAME é a do invólucro).
     */
    public void setInputClassName(String className) {
        setProp("INPUTCLASSNAME", className);
    }

    @Override
    public void getProperties(WIMap ctx) {
        super.getProperties(ctx);
        ctx.put("SIZE", getProp("SIZE"));
        ctx.put("MAXLENGTH", getProp("MAXLENGTH"));
        ctx.put("ROWS", getProp("ROWS"));
        ctx.put("MASK", getMask());
        ctx.put("INPUTCLASSNAME", getProp("INPUTCLASSNAME"));
    }

    @Override
    public void setProperties(WIMap ctx) {
        super.setProperties(ctx);
        if(ctx.containsKey("SIZE")) setSize(ctx.get("SIZE"));
        if(ctx.containsKey("MAXLENGTH")) setMaxLength(ctx.get("MAXLENGTH"));
        if(ctx.containsKey("ROWS")) setRows(ctx.get("ROWS"));
        if(ctx.containsKey("MASK")) setProp("MASK", ctx.get("MASK"));
        if(ctx.containsKey("INPUTCLASSNAME")) setInputClassName(ctx.get("INPUTCLASSNAME"));
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        String type = getType();
        StringBuffer ctl = new StringBuffer();
        // A hidden field skips withLabel and ignores ROWS, SIZE and controlAttributes.
        if(type.equals("4")) {
            ctl.append("<input type=\"hidden\"").append(attr("name", getName()));
            ctl.append(attr("value", getValue())).append(">");
            return render(seq, isWSP, isFreeLayout, ctl.toString());
        }
        // ROWS above zero makes a textarea for any non-hidden TYPE, with SIZE used as cols.
        if(Function.parseInt(getProp("ROWS")) > 0) {
            ctl.append("<textarea").append(attr("name", getName()));
            ctl.append(attr("rows", getProp("ROWS"))).append(attr("cols", getProp("SIZE")));
            ctl.append(attr("class", getProp("INPUTCLASSNAME")));
            ctl.append(controlAttributes()).append(">");
            ctl.append(getValue()).append("</textarea>");
        } else {
            ctl.append("<input type=\"").append(type.equals("5") ? "file" : "text").append("\"");
            ctl.append(attr("name", getName()));
            // A file input gets no value attribute, since browsers ignore a preset value there.
            if(!type.equals("5")) ctl.append(attr("value", getValue()));
            ctl.append(attr("size", getProp("SIZE"))).append(attr("maxlength", getProp("MAXLENGTH")));
            ctl.append(attr("class", getProp("INPUTCLASSNAME")));
            ctl.append(controlAttributes()).append(">");
        }
        return render(seq, isWSP, isFreeLayout, withLabel(ctl.toString()));
    }
}

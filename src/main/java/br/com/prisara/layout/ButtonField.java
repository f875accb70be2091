/*
 * Builds the HTML for a button from a JDOM element, whose settings are read and written through
 * the inherited property helpers. getProperties copies the button settings into a WIMap, and
 * setProperties reads the same keys back. IMGRIGHT travels as "on" or an empty string. getHTML
 * assembles the button tag, an optional image and an optional label span, orders them by the
 * IMGRIGHT flag, and hands the markup to render.
 */
package br.com.prisara.layout;

import br.com.prisara.util.WIMap;

import org.jdom.Element;

/**
 * Botão com imagem e rótulo opcionais. TYPE: button, submit ou reset; o evento "0" é o clique.
 */
public class ButtonField extends AbstractLayoutElement {

    /**
     * Cria um novo botão, sem propriedades.
     */
    public ButtonField() {
        element = new Element("BUTTON");
    }

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do botão (do arquivo XML).
     */
    public ButtonField(Element ele) {
        element = ele;
    }

    public void setBtnStyle(String style) {
        setProp("BTNSTYLE", style);
    }

    public void setBtnClassName(String className) {
        setProp("BTNCLASSNAME", className);
    }

    public void setImgSrc(String src) {
        setProp("IMGSRC", src);
    }

    public void setImgAlt(String alt) {
        setProp("IMGALT", alt);
    }

    /**
     * Atributos extras da imagem, escritos como estão.
     */
    public void setImgComplement(String complement) {
        setProp("IMGCOMPLEMENT", complement);
    }

    /**
     * Verdadeiro para a imagem à direita do rótulo.
     */
    public void setImgRight(boolean value) {
        setFlag("IMGRIGHT", value);
    }

    public void setLabelStyle(String style) {
        setProp("LABELSTYLE", style);
    }

    /**
     * Define o atributo SEQ do elemento.
     */
    public void setSeq(String seq) {
        // Unlike the other setters, this writes SEQ straight onto the element as an attribute
        // instead of going through setProp.
        element.setAttribute("SEQ", seq);
    }

    @Override
    public void getProperties(WIMap ctx) {
        super.getProperties(ctx);
        ctx.put("BTNCLASSNAME", getProp("BTNCLASSNAME"));
        ctx.put("BTNSTYLE", getProp("BTNSTYLE"));
        ctx.put("IMGSRC", getProp("IMGSRC"));
        ctx.put("IMGALT", getProp("IMGALT"));
        ctx.put("IMGCOMPLEMENT", getProp("IMGCOMPLEMENT"));
        // The flag is stored as "on" or an empty string, which is the form setProperties tests
        // with equalsIgnoreCase.
        ctx.put("IMGRIGHT", getFlag("IMGRIGHT") ? "on" : "");
        ctx.put("LABELSTYLE", getProp("LABELSTYLE"));
    }

    @Override
    public void setProperties(WIMap ctx) {
        super.setProperties(ctx);
        if(ctx.containsKey("BTNCLASSNAME")) setBtnClassName(ctx.get("BTNCLASSNAME"));
        if(ctx.containsKey("BTNSTYLE")) setBtnStyle(ctx.get("BTNSTYLE"));
        if(ctx.containsKey("IMGSRC")) setImgSrc(ctx.get("IMGSRC"));
        if(ctx.containsKey("IMGALT")) setImgAlt(ctx.get("IMGALT"));
        if(ctx.containsKey("IMGCOMPLEMENT")) setImgComplement(ctx.get("IMGCOMPLEMENT"));
        // Unlike the keys around it, IMGRIGHT is set on every call, so a context that does not
        // hold "on" clears the flag.
        setImgRight(ctx.get("IMGRIGHT").equalsIgnoreCase("on"));
        if(ctx.containsKey("LABELSTYLE")) setLabelStyle(ctx.get("LABELSTYLE"));
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        String type = getType();
        // An empty TYPE falls back to "button", so the markup always carries an explicit type.
        if(type.equals("")) type = "button";
        StringBuffer btn = new StringBuffer("<button");
        btn.append(attr("type", type)).append(attr("name", getName()));
        btn.append(attr("class", getProp("BTNCLASSNAME"))).append(attr("style", getProp("BTNSTYLE")));
        btn.append(controlAttributes()).append(">");

        String img = "";
        // The image tag is built only when IMGSRC is non-empty; otherwise img stays "" and adds
        // nothing to the button.
        if(!getProp("IMGSRC").equals("")) {
            img = "<img" + attr("src", getProp("IMGSRC")) + attr("alt", getProp("IMGALT"));
            String complement = getProp("IMGCOMPLEMENT");
            // The complement is appended verbatim after a single space, inside the tag and before
            // its closing bracket.
            if(!complement.equals("")) img += " " + complement;
            img += ">";
        }
        String label = getProp("LABEL");
        // An empty label produces no span at all, so a button with only an image gets no empty
        // wrapper.
        if(!label.equals("")) {
            label = "<span" + attr("class", getProp("LABELCLASSNAME"))
                + attr("style", getProp("LABELSTYLE")) + ">" + label + "</span>";
        }
        // With IMGRIGHT set the label comes before the image; otherwise the image comes first.
        if(getFlag("IMGRIGHT")) btn.append(label).append(img);
        else btn.append(img).append(label);
        btn.append("</button>");
        return render(seq, isWSP, isFreeLayout, btn.toString());
    }
}

package br.com.prisara.layout;

import br.com.prisara.util.WIMap;

import org.jdom.Element;

/**
 * Abre um formulário HTML ligado a um objeto da pré-página. Os campos seguintes, até o
 * próximo FORM, pertencem a ele.
 */
public class FormField extends AbstractLayoutElement {

    /** Fecha o formulário anterior antes de abrir este. */
    private boolean closeForm;

    /** Fecha o fieldset anterior antes de abrir este. */
    private boolean closeFSet;

    /**
     * Cria um novo formulário que fecha o formulário e o fieldset anteriores.
     */
    public FormField() {
        // The defaults close both, so a form that follows another one ends the previous form and
        // fieldset first.
        this(true, true);
    }

    /**
     * Cria um novo formulário.
     * @param closeForm Fecha o formulário anterior.
     * @param closeFSet Fecha o fieldset anterior.
     */
    public FormField(boolean closeForm, boolean closeFSet) {
        element = new Element("FORM");
        this.closeForm = closeForm;
        this.closeFSet = closeFSet;
    }

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do formulário (do arquivo XML).
     */
    public FormField(Element ele) {
        // closeForm and closeFSet keep their default false here, so a form read from XML closes
        // nothing before it.
        element = ele;
    }

    /**
     * Nome do objeto da pré-página (ex.: tmp.edt).
     */
    public String getWIObject() {
        return getProp("WIOBJECT");
    }

    public void setWIObject(String wiObject) {
        setProp("WIOBJECT", wiObject);
    }

    public void setAction(String action) {
        setProp("ACTION", action);
    }

    public void setMethod(String method) {
        setProp("METHOD", method);
    }

    /**
     * Verdadeiro quando os campos ficam dentro de um fieldset com o rótulo como legenda.
     */
    public boolean showFrame() {
        return getFlag("SHOWFRAME");
    }

    public void setShowFrame(boolean value) {
        setFlag("SHOWFRAME", value);
    }

    public void setCloseForm(boolean value) {
        closeForm = value;
    }

    public void setCloseFSet(boolean value) {
        closeFSet = value;
    }

    public String getOnSubmit() {
        return getProp("ONSUBMIT");
    }

    public void setOnSubmit(String onSubmit) {
        setProp("ONSUBMIT", onSubmit);
    }

    public void setEnctype(String enctype) {
        setProp("ENCTYPE", enctype);
    }

    @Override
    public void getProperties(WIMap ctx) {
        super.getProperties(ctx);
        // ACTION is exposed as FRMACTION, and setProperties reads that same key back.
        ctx.put("FRMACTION", getProp("ACTION"));
        ctx.put("METHOD", getProp("METHOD"));
        ctx.put("WIOBJECT", getWIObject());
        ctx.put("SHOWFRAME", showFrame() ? "on" : "");
        ctx.put("ONSUBMIT", getOnSubmit());
        ctx.put("ENCTYPE", getProp("ENCTYPE"));
    }

    @Override
    public void setProperties(WIMap ctx) {
        super.setProperties(ctx);
        if(ctx.containsKey("FRMACTION")) setAction(ctx.get("FRMACTION"));
        if(ctx.containsKey("METHOD")) setMethod(ctx.get("METHOD"));
        if(ctx.containsKey("WIOBJECT")) setWIObject(ctx.get("WIOBJECT"));
        // SHOWFRAME is always set: anything other than "on" turns the frame off.
        setShowFrame(ctx.get("SHOWFRAME").equalsIgnoreCase("on"));
        if(ctx.containsKey("ONSUBMIT")) setOnSubmit(ctx.get("ONSUBMIT"));
        if(ctx.containsKey("ENCTYPE")) setEnctype(ctx.get("ENCTYPE"));
    }

    /**
     * Fecha o formulário e o fieldset anteriores, quando pedido, e abre este. O formulário
     * nunca é uma célula de tabela: o Layout fecha a linha antes dele.
     */
    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        StringBuffer html = new StringBuffer();
        // The fieldset closes before the form because the previous fieldset sits inside the
        // previous form.
        if(closeFSet) html.append("</fieldset>\n");
        if(closeForm) html.append("</FORM>\n");
        // Outside WSP mode an empty anchor carrying hook(seq) comes before the form tag.
        if(!isWSP) html.append("<a").append(hook(seq)).append("></a>");
        html.append("<FORM").append(attr("name", getName()));
        html.append(attr("action", getProp("ACTION"))).append(attr("method", getProp("METHOD")));
        html.append(attr("class", getClassName())).append(attr("style", getStyle()));
        html.append(attr("enctype", getProp("ENCTYPE"))).append(attr("onsubmit", getOnSubmit()));
        html.append(">\n");
        // The fieldset is left open here; a later form with closeFSet set writes its closing tag.
        if(showFrame()) {
            html.append("<fieldset>");
            String label = getProp("LABEL");
            // Without a label the fieldset gets no legend.
            if(!label.equals("")) {
                html.append("<legend").append(attr("class", getProp("LABELCLASSNAME"))).append(">");
                html.append(label).append("</legend>");
            }
            html.append("\n");
        }
        // Unlike the fields, the form markup is returned as is, not passed through render().
        return html.toString();
    }
}

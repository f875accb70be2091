package br.com.prisara.layout;

import org.jdom.Element;

/**
 * Texto livre (HTML ou JSP) colocado na página: título, espaçador, include ou rótulo.
 * O VALUE é escrito na página sem alteração.
 */
public class GenericField extends AbstractLayoutElement {

    /**
     * Cria um novo campo genérico, sem propriedades.
     */
    public GenericField() {
        element = new Element("GENERICFIELD");
    }

    /**
     * Envolve o Element informado, sem copiá-lo.
     * @param ele Element do campo (do arquivo XML).
     */
    public GenericField(Element ele) {
        element = ele;
    }

    @Override
    protected String getHTML(String seq, boolean isWSP, boolean isFreeLayout) {
        // VALUE reaches render unchanged, so any HTML or JSP in it lands on the page as written;
        // an empty VALUE gives empty content.
        return render(seq, isWSP, isFreeLayout, getValue());
    }
}

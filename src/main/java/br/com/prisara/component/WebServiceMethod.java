package br.com.prisara.component;

import org.jdom.Element;

/**
 * Método de um web service (elemento METHOD@ID).
 */
public class WebServiceMethod
{
    /**
     * Elemento do método.
     */
    private Element element;

    /**
     * Construtor.
     *
     * @param element Elemento METHOD.
     */
    WebServiceMethod(Element element)
    {
        // Package-private. WebService.getMethods builds these over the live METHOD elements.
        this.element = element;
    }

    /**
     * @return Nome do método.
     */
    public String getId()
    {
        return CompFunction.getAttr(this.element, "ID");
    }
}

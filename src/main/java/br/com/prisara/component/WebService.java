package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Web service publicado, gravado em definitions/webservices/&lt;id&gt;.xml
 * (raiz WEBSERVICE), com os métodos em METHODS/METHOD@ID.
 */
public class WebService extends ProjectElement
{
    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public WebService(Element root)
    {
        super(root);
    }

    /**
     * @return Nova lista dos métodos (WebServiceMethod).
     */
    public List getMethods()
    {
        List list = new ArrayList();
        // New wrappers are built on each call, so two calls return different objects over the same
        // METHOD elements.
        Iterator it = CompFunction.children(getElement().getChild("METHODS"), "METHOD").iterator();
        while (it.hasNext())
        {
            // Methods keep the order of the METHOD children.
            list.add(new WebServiceMethod((Element) it.next()));
        }
        return list;
    }

    /**
     * @return Código JSP do elemento: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

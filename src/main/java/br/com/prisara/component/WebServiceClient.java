package br.com.prisara.component;

import org.jdom.Element;

/**
 * Chamada a um WebService (grupo WEBSERVICES).
 */
public class WebServiceClient extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public WebServiceClient()
    {
        // The tag WEBSERVICE is also the root name of a WebService definition. Here it names an
        // item of the WEBSERVICES group instead.
        super(newItem("WEBSERVICE", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public WebServiceClient(Element element)
    {
        super(element);
    }

    /**
     * @return Servidor (endpoint).
     */
    public String getHostId()
    {
        // This class has getters only, so its values change only through the XML element.
        return read("HOSTID");
    }

    /**
     * @return Objeto de resposta.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }

    /**
     * @return URL do WSDL.
     */
    public String getWsdl()
    {
        return read("WSDL");
    }

    /**
     * @return Método chamado.
     */
    public String getMethod()
    {
        return read("METHOD");
    }

    /**
     * @return Parâmetros XML enviados.
     */
    public String getSendXML()
    {
        return read("SENDXML");
    }
}

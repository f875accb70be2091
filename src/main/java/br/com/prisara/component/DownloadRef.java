package br.com.prisara.component;

import org.jdom.Element;

/**
 * Referência a um download do projeto (grupo DOWNLOADREFS).
 */
public class DownloadRef extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public DownloadRef()
    {
        // A null type is passed; the type of the referenced download is kept separately in the
        // TYPE field.
        super(newItem("DOWNLOADREF", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public DownloadRef(Element element)
    {
        super(element);
    }

    /**
     * @return Identificador do download.
     */
    public String getId()
    {
        // ID and TYPE together point at one download; neither is checked here against the
        // project's downloads.
        return read("ID");
    }

    /**
     * @return Tipo do download referenciado.
     */
    public String getType()
    {
        return read("TYPE");
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Referência a um upload do projeto (grupo UPLOADREFS).
 */
public class UploadRef extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public UploadRef()
    {
        // UPLOADREF items carry no type, so null is passed.
        super(newItem("UPLOADREF", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public UploadRef(Element element)
    {
        super(element);
    }

    /**
     * @return Identificador do upload.
     */
    public String getId()
    {
        // The ID here is read through read, not from a root attribute as in ProjectElement.
        return read("ID");
    }

    /**
     * @return Tipo do upload referenciado.
     */
    public String getType()
    {
        return read("TYPE");
    }
}

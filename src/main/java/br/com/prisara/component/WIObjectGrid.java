package br.com.prisara.component;

import org.jdom.Element;

/**
 * Grid montado a partir de um objeto WI, uma linha por objeto (grupo WIOBJECTGRIDS).
 */
public class WIObjectGrid extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public WIObjectGrid()
    {
        // WIOBJECTGRID items carry no type, so null is passed.
        super(newItem("WIOBJECTGRID", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public WIObjectGrid(Element element)
    {
        super(element);
    }

    /**
     * @return Nome do objeto WI.
     */
    public String getWIObjName()
    {
        // This class has getters only, so its values change only through the XML element.
        return read("WIOBJNAME");
    }

    /**
     * @return Identificador do grid.
     */
    public String getGridId()
    {
        return read("GRIDID");
    }
}

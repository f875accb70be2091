package br.com.prisara.component;

import org.jdom.Element;

/**
 * Referência a um grid do projeto (grupo GRIDREFS).
 */
public class GridRef extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public GridRef()
    {
        super(newItem("GRIDREF", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public GridRef(Element element)
    {
        super(element);
    }

    /**
     * @return Identificador do grid.
     */
    public String getId()
    {
        return read("ID");
    }

    /**
     * @param id Identificador do grid.
     */
    public void setId(String id)
    {
        // Only the ID is writable. TYPE keeps its stored value even when the id points to another
        // grid.
        write("ID", id);
    }

    /**
     * @return Tipo do grid referenciado.
     */
    public String getType()
    {
        return read("TYPE");
    }
}

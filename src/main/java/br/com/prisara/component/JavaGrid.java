package br.com.prisara.component;

import org.jdom.Element;

import br.com.prisara.integration.JavaParameter;

/**
 * Grid montado por uma classe Java (grupo JAVAGRIDS).
 */
public class JavaGrid extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public JavaGrid()
    {
        // Created with no TYPE. Every field is read-only here, so values are set on the XML
        // element itself.
        super(newItem("JAVAGRID", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public JavaGrid(Element element)
    {
        super(element);
    }

    /**
     * @return Nome completo da classe.
     */
    public String getClassName()
    {
        return read("CLASSNAME");
    }

    /**
     * @return Identificador do grid.
     */
    public String getGridId()
    {
        return read("GRIDID");
    }

    /**
     * @return Parâmetros de entrada, nunca null.
     */
    public JavaParameter[] getInputParameters()
    {
        // Parameters come from the item's XML through readParameters, and this class cannot add or
        // change them.
        return readParameters();
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Definição de grid, gravada em definitions/grids/&lt;tipo&gt;/&lt;id&gt;.xml
 * com raiz &lt;GRID TYPE="SQL|HTML|XMLOUT" ID="..."&gt;.
 */
public abstract class AbstractGrid extends ProjectElement
{
    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected AbstractGrid(Element root)
    {
        super(root);
    }

    /**
     * @return Tipo do elemento (SQL, HTML ou XMLOUT), em maiúsculas.
     */
    public String getType()
    {
        // Upper-cased so the case used in the file does not matter when compared with SQL, HTML or
        // XMLOUT.
        return CompFunction.getAttr(getElement(), "TYPE").toUpperCase();
    }

    /**
     * @return Descrição.
     */
    public String getDescription()
    {
        return readChild("DESCRIPTION");
    }

    /**
     * @param description Descrição.
     */
    public void setDescription(String description)
    {
        writeChild("DESCRIPTION", description);
    }

    /**
     * @return Execução do grid.
     */
    public String getExecute()
    {
        // Kept as raw text; no value is checked here.
        return readChild("EXECUTE");
    }

    /**
     * @param execute Execução do grid.
     */
    public void setExecute(String execute)
    {
        writeChild("EXECUTE", execute);
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Grid alimentado por uma consulta SQL (TYPE SQL, pasta grids/sql/).
 */
public class GridSql extends AbstractGridLinear
{
    /**
     * Cria um grid novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public GridSql(String id)
    {
        super(CompFunction.newRoot("GRID", "SQL", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public GridSql(Element root)
    {
        super(root);
    }

    /**
     * @return Instrução SQL.
     */
    public String getSql()
    {
        return readChild("SQL");
    }

    /**
     * @param sql Instrução SQL.
     */
    public void setSql(String sql)
    {
        // Written as CDATA so operators like < and & in the SQL are kept as text.
        writeCData("SQL", sql);
    }

    /**
     * @return Caracteres filtrados nas variáveis do SQL.
     */
    public String getSqlFilter()
    {
        return readChild("SQLFILTER");
    }

    /**
     * @param sqlFilter Caracteres filtrados nas variáveis do SQL.
     */
    public void setSqlFilter(String sqlFilter)
    {
        writeChild("SQLFILTER", sqlFilter);
    }

    /**
     * @return Id do banco de dados.
     */
    public String getDatabase()
    {
        return readChild("DATABASE");
    }

    /**
     * @param database Id do banco de dados.
     */
    public void setDatabase(String database)
    {
        writeChild("DATABASE", database);
    }

    /**
     * @return Variáveis ignoradas.
     */
    public String getIgnoreVars()
    {
        return readChild("IGNOREVARS");
    }

    /**
     * @param ignoreVars Variáveis ignoradas.
     */
    public void setIgnoreVars(String ignoreVars)
    {
        writeChild("IGNOREVARS", ignoreVars);
    }

    /**
     * @return true quando o grid é recursivo.
     */
    public boolean isRecursive()
    {
        // Any value other than ON, ignoring case, counts as false.
        return readChild("RECURSIVE").equalsIgnoreCase("ON");
    }

    /**
     * @param recursive true quando o grid é recursivo.
     */
    public void setRecursive(boolean recursive)
    {
        // Stored as text through CompFunction.flag, and isRecursive accepts only ON, ignoring
        // case.
        writeChild("RECURSIVE", CompFunction.flag(recursive));
    }

    /**
     * Guarda uma cópia desanexada do layout do assistente, substituindo o
     * anterior.
     *
     * @param layout Elemento LAYOUT.
     */
    public void setLayout(Element layout)
    {
        // Every earlier LAYOUT child is removed first, so null clears the layout and a new one
        // never sits beside an old one.
        getElement().removeChildren("LAYOUT");
        if (layout != null)
        {
            // A detached clone is stored, so the caller's element stays where it was and later
            // edits to it don't reach this grid. The rename lets getLayout find it whatever the
            // input was called.
            Element copy = (Element) layout.clone();
            copy.setName("LAYOUT");
            getElement().addContent(copy);
        }
    }

    /**
     * @return O elemento LAYOUT (vivo) do grid, ou null.
     */
    public Element getLayout()
    {
        // The returned child is live, and changes to it alter this grid's XML directly.
        return getElement().getChild("LAYOUT");
    }
}

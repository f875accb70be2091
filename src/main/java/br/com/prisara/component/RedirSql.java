package br.com.prisara.component;

import org.jdom.Element;

/**
 * Desvio pelo resultado de um SQL (REDIR TYPE="SQL").
 */
public class RedirSql extends AbstractRedir
{
    /**
     * Cria um item novo, desanexado.
     */
    public RedirSql()
    {
        // Same REDIR tag as RedirConditional. The SQL type is what tells them apart.
        super(newItem("REDIR", "SQL"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public RedirSql(Element element)
    {
        super(element);
    }

    /**
     * @return Nome do objeto.
     */
    public String getWIObj()
    {
        // This class has getters only, so these values change only through the XML element itself.
        return read("WIOBJ");
    }

    /**
     * @return Identificador do banco de dados.
     */
    public String getDatabase()
    {
        return read("DATABASE");
    }

    /**
     * @return Instrução SQL.
     */
    public String getSql()
    {
        return read("SQL");
    }

    /**
     * @return Caracteres filtrados nas variáveis do SQL.
     */
    public String getSqlFilter()
    {
        return read("SQLFILTER");
    }

    /**
     * @return "FOUND" para desviar quando há registro.
     */
    public String getWhen()
    {
        return read("WHEN");
    }
}

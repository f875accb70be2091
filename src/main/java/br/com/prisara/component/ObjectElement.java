package br.com.prisara.component;

import org.jdom.Element;

/**
 * Consulta SQL que carrega um registro no objeto getWIObj() (grupo OBJECTS).
 */
public class ObjectElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public ObjectElement()
    {
        // Unlike most action items, this one has setters, so a new OBJECT can be filled in from
        // code.
        super(newItem("OBJECT", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public ObjectElement(Element element)
    {
        super(element);
    }

    /**
     * @return Nome do objeto.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }

    /**
     * @param wiObj Nome do objeto.
     */
    public void setWIObj(String wiObj)
    {
        write("WIOBJ", wiObj);
    }

    /**
     * @return Identificador do banco de dados.
     */
    public String getDatabase()
    {
        return read("DATABASE");
    }

    /**
     * @param database Identificador do banco de dados.
     */
    public void setDatabase(String database)
    {
        write("DATABASE", database);
    }

    /**
     * @return Instrução SQL.
     */
    public String getSql()
    {
        return read("SQL");
    }

    /**
     * @param sql Instrução SQL.
     */
    public void setSql(String sql)
    {
        // Written as CDATA so characters like < and & in the SQL stay text. The other fields are
        // written as plain values.
        writeCData("SQL", sql);
    }

    /**
     * @return Caracteres filtrados nas variáveis do SQL.
     */
    public String getSqlFilter()
    {
        return read("SQLFILTER");
    }

    /**
     * @param sqlFilter Caracteres filtrados nas variáveis do SQL.
     */
    public void setSqlFilter(String sqlFilter)
    {
        write("SQLFILTER", sqlFilter);
    }
}

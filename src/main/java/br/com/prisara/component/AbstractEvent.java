package br.com.prisara.component;

import org.jdom.Element;

/**
 * Evento SQL chamado pelas páginas, gravado em
 * definitions/events/&lt;select|update&gt;/&lt;id&gt;.xml com raiz
 * &lt;EVENT TYPE="SELECT|UPDATE"&gt;.
 */
public abstract class AbstractEvent extends ProjectElement
{
    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected AbstractEvent(Element root)
    {
        super(root);
    }

    /**
     * @return Tipo do elemento (SELECT ou UPDATE), em maiúsculas.
     */
    public String getType()
    {
        // Upper-cased so a lower-case TYPE in the file still matches SELECT or UPDATE.
        return CompFunction.getAttr(getElement(), "TYPE").toUpperCase();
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
        // Written as CDATA because SQL often holds characters such as < and &, which then stay
        // unescaped in the file; the other fields are plain text.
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
     * @return Condição de execução.
     */
    public String getCondition()
    {
        return readChild("CONDITION");
    }

    /**
     * @param condition Condição de execução.
     */
    public void setCondition(String condition)
    {
        writeChild("CONDITION", condition);
    }

    /**
     * @return Código JSP do elemento: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        // No child names are skipped, so the SQL, the filter and the condition all go into the
        // tag.
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

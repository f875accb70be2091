package br.com.prisara.component;

import org.jdom.Element;

/**
 * Instrução INSERT/UPDATE/DELETE executada no banco getDatabase() (grupo UPDATES).
 */
public class UpdateElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public UpdateElement()
    {
        // UPDATE items carry no type, so null is passed.
        super(newItem("UPDATE", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public UpdateElement(Element element)
    {
        super(element);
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
        // The statement is written as a CDATA section, unlike the other fields, which are plain
        // text.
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

    /**
     * @return Mensagem de sucesso.
     */
    public String getMessageTrue()
    {
        return read("MESSAGETRUE");
    }

    /**
     * @param messageTrue Mensagem de sucesso.
     */
    public void setMessageTrue(String messageTrue)
    {
        write("MESSAGETRUE", messageTrue);
    }

    /**
     * @return Mensagem de erro.
     */
    public String getNoMessage()
    {
        return read("NOMESSAGE");
    }

    /**
     * @param noMessage Mensagem de erro.
     */
    public void setNoMessage(String noMessage)
    {
        write("NOMESSAGE", noMessage);
    }

    /**
     * @return Variável de resposta.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }

    /**
     * @param wiObj Variável de resposta.
     */
    public void setWIObj(String wiObj)
    {
        write("WIOBJ", wiObj);
    }

    /**
     * @param autoCommit "ON" ou "OFF".
     */
    public void setAutoCommit(String autoCommit)
    {
        // AUTOCOMMIT is only written here, because this class has no getter for it.
        write("AUTOCOMMIT", autoCommit);
    }

    /**
     * @return Quantidade de linhas (texto numérico).
     */
    public String getSize()
    {
        // The number is kept as text, so callers must handle "" or values that are not numbers.
        return read("SIZE");
    }

    /**
     * @return Prefixo das variáveis de cada linha.
     */
    public String getPrefix()
    {
        // PREFIX, OBJECTID and ROWCONDITION have getters only.
        return read("PREFIX");
    }

    /**
     * @return Objeto das linhas.
     */
    public String getObjectID()
    {
        return read("OBJECTID");
    }

    /**
     * @return Condição para cada linha.
     */
    public String getRowCondition()
    {
        return read("ROWCONDITION");
    }
}

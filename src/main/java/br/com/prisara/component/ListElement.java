package br.com.prisara.component;

import org.jdom.Element;

/**
 * Consulta SQL que monta uma lista em um objeto (grupo LISTS).
 */
public class ListElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public ListElement()
    {
        // All fields are read-only here, so PRE, SEP, POS and the SQL are set on the XML element
        // directly.
        super(newItem("LIST", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public ListElement(Element element)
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
     * @return Texto inicial da lista.
     */
    public String getPre()
    {
        return read("PRE");
    }

    /**
     * @return Separador dos itens.
     */
    public String getSep()
    {
        return read("SEP");
    }

    /**
     * @return Texto final da lista.
     */
    public String getPos()
    {
        return read("POS");
    }

    /**
     * @return Identificador do banco de dados.
     */
    public String getDatabase()
    {
        return read("DATABASE");
    }

    /**
     * @return Caracteres filtrados nas variáveis do SQL.
     */
    public String getSqlFilter()
    {
        return read("SQLFILTER");
    }

    /**
     * @return Instrução SQL.
     */
    public String getSql()
    {
        // Read like the other fields, although GridSql and ObjectElement write their SQL as CDATA.
        return read("SQL");
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Combo (lista de opções) alimentado por SQL, gravado em
 * definitions/combos/&lt;id&gt;.xml.
 */
public class Combo extends ProjectElement
{
    /**
     * Cria um combo novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public Combo(String id)
    {
        // No TYPE is passed, so the root gets only an ID attribute; a null id is stored as "".
        super(CompFunction.newRoot("COMBO", null, id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public Combo(Element root)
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
        // Stored as CDATA; an SQL containing "]]>" falls back to escaped text.
        writeCData("SQL", sql);
    }

    /**
     * @return Expressão da chave, por exemplo |col|.
     */
    public String getKey()
    {
        return readChild("KEY");
    }

    /**
     * @param key Expressão da chave, por exemplo |col|.
     */
    public void setKey(String key)
    {
        writeChild("KEY", key);
    }

    /**
     * @return Expressão do texto, por exemplo |col|.
     */
    public String getText()
    {
        return readChild("TEXT");
    }

    /**
     * @param text Expressão do texto, por exemplo |col|.
     */
    public void setText(String text)
    {
        writeChild("TEXT", text);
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
     * @return Código JSP do elemento: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        // With an empty skip list, SQL, KEY, TEXT, SQLFILTER and DATABASE all become attributes of
        // wi:combo, each escaped by filterTagAttribute; DESCRIPTION goes into the JSP comment.
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

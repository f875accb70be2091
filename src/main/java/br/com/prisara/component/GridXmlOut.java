package br.com.prisara.component;

import org.jdom.Element;

/**
 * Grid que apresenta os registros de uma consulta SQL como XML (TYPE XMLOUT).
 */
public class GridXmlOut extends AbstractGrid
{
    /**
     * Cria um grid novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public GridXmlOut(String id)
    {
        super(CompFunction.newRoot("GRID", "XMLOUT", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public GridXmlOut(Element root)
    {
        super(root);
    }

    /**
     * @return Modelo de cada registro, por exemplo &lt;col&gt;|col|&lt;/col&gt;.
     */
    public String getXmlTemplate()
    {
        return readChild("XMLTEMPLATE");
    }

    /**
     * @param xmlTemplate Modelo de cada registro, por exemplo &lt;col&gt;|col|&lt;/col&gt;.
     */
    public void setXmlTemplate(String xmlTemplate)
    {
        // Template, header and SQL go in as CDATA so their markup stays text, while ROOT, CHILD
        // and the rest are plain children.
        writeCData("XMLTEMPLATE", xmlTemplate);
    }

    /**
     * @return Cabeçalho do XML.
     */
    public String getHeader()
    {
        return readChild("HEADER");
    }

    /**
     * @param header Cabeçalho do XML.
     */
    public void setHeader(String header)
    {
        writeCData("HEADER", header);
    }

    /**
     * @return Nome do elemento raiz.
     */
    public String getRoot()
    {
        return readChild("ROOT");
    }

    /**
     * @param root Nome do elemento raiz.
     */
    public void setRoot(String root)
    {
        writeChild("ROOT", root);
    }

    /**
     * @return Nome do elemento de cada registro.
     */
    public String getChild()
    {
        return readChild("CHILD");
    }

    /**
     * @param child Nome do elemento de cada registro.
     */
    public void setChild(String child)
    {
        writeChild("CHILD", child);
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
        writeCData("SQL", sql);
    }

    /**
     * @return Indentação.
     */
    public String getIdentation()
    {
        return readChild("IDENTATION");
    }

    /**
     * @param identation Indentação.
     */
    public void setIdentation(String identation)
    {
        writeChild("IDENTATION", identation);
    }

    /**
     * Monta a visualização do modelo: cabeçalho, raiz, elemento de registro
     * e o modelo de registro.
     *
     * @return o modelo completo.
     */
    public String getTemplate()
    {
        // Example: header H, root rows, child row and template <a>|a|</a> give H, <rows>, <row>,
        // the template, </row>, </rows>, each on its own line.
        StringBuffer resp = new StringBuffer();
        // Root and child are trimmed, so a value of only spaces adds no tag. The header is
        // compared untrimmed, so spaces alone still print a line.
        String root = getRoot().trim();
        String child = getChild().trim();
        if (!getHeader().equals(""))
        {
            resp.append(getHeader()).append("\n");
        }
        if (!root.equals(""))
        {
            resp.append("<").append(root).append(">\n");
        }
        if (!child.equals(""))
        {
            resp.append("<").append(child).append(">\n");
        }
        // The record template is always written, even when empty, which leaves a blank line.
        resp.append(getXmlTemplate()).append("\n");
        // Closing tags mirror the opening ones in reverse order, so the preview stays properly
        // nested.
        if (!child.equals(""))
        {
            resp.append("</").append(child).append(">\n");
        }
        if (!root.equals(""))
        {
            resp.append("</").append(root).append(">\n");
        }
        return resp.toString();
    }

    /**
     * @return Código JSP do grid: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

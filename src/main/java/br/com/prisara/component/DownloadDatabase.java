package br.com.prisara.component;

import org.jdom.Element;

/**
 * Download de um campo de banco de dados (TYPE DATABASE).
 */
public class DownloadDatabase extends AbstractDownload
{
    /**
     * Cria um download novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public DownloadDatabase(String id)
    {
        // Builds a new DOWNLOAD root of type DATABASE.
        super(CompFunction.newRoot("DOWNLOAD", "DATABASE", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public DownloadDatabase(Element root)
    {
        super(root);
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
     * @return Coluna com o conteúdo do arquivo.
     */
    public String getField()
    {
        return readChild("FIELD");
    }

    /**
     * @param field Coluna com o conteúdo do arquivo.
     */
    public void setField(String field)
    {
        writeChild("FIELD", field);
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
        // Only the SQL goes through writeCData, so characters such as < and & in a query stay
        // readable in the file without escaping.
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
     * @return true quando o conteúdo está compactado.
     */
    public boolean isZip()
    {
        // Any case of ON counts as true, so "on" or "On" also enable it; empty or any other text
        // is false.
        return readChild("ZIP").equalsIgnoreCase("ON");
    }

    /**
     * @param zip true quando o conteúdo está compactado.
     */
    public void setZip(boolean zip)
    {
        writeChild("ZIP", CompFunction.flag(zip));
    }

    /**
     * @return true quando o conteúdo está em base64.
     */
    public boolean isBase64()
    {
        // Same rule as isZip: ON in any case is true, and anything else is false.
        return readChild("BASE64").equalsIgnoreCase("ON");
    }

    /**
     * @param base64 true quando o conteúdo está em base64.
     */
    public void setBase64(boolean base64)
    {
        writeChild("BASE64", CompFunction.flag(base64));
    }
}

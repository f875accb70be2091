package br.com.prisara.component;

import org.jdom.Element;

/**
 * Upload para um campo de banco de dados (TYPE DATABASE).
 */
public class UploadDatabase extends AbstractUpload
{
    /**
     * Cria um upload novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public UploadDatabase(String id)
    {
        // Root UPLOAD with type DATABASE. The type is what tells this apart from UploadFtp and
        // UploadLocal, which share the tag.
        super(CompFunction.newRoot("UPLOAD", "DATABASE", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public UploadDatabase(Element root)
    {
        super(root);
    }

    /**
     * @return Id do banco de dados.
     */
    public String getDatabase()
    {
        // readChild gives "" when the child is missing.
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
        // The SQL is written as a CDATA section, while the other children are plain text.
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
     * @return true para compactar o conteúdo.
     */
    public boolean isZip()
    {
        // Any value other than "ON" in any case, including a missing one, reads as false.
        return readChild("ZIP").equalsIgnoreCase("ON");
    }

    /**
     * @param zip true para compactar o conteúdo.
     */
    public void setZip(boolean zip)
    {
        writeChild("ZIP", CompFunction.flag(zip));
    }

    /**
     * @return true para gravar o conteúdo em base64.
     */
    public boolean isBase64()
    {
        // Same rule as isZip: only "ON" in any case reads as true.
        return readChild("BASE64").equalsIgnoreCase("ON");
    }

    /**
     * @param base64 true para gravar o conteúdo em base64.
     */
    public void setBase64(boolean base64)
    {
        writeChild("BASE64", CompFunction.flag(base64));
    }
}

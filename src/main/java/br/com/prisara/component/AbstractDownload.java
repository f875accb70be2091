package br.com.prisara.component;

import org.jdom.Element;

/**
 * Download de arquivo, gravado em
 * definitions/downloads/&lt;local|ftp|database&gt;/&lt;id&gt;.xml com raiz
 * &lt;DOWNLOAD TYPE="..."&gt;.
 */
public abstract class AbstractDownload extends ProjectElement
{
    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected AbstractDownload(Element root)
    {
        super(root);
    }

    /**
     * @return Tipo do elemento (LOCAL, FTP ou DATABASE), em maiúsculas.
     */
    public String getType()
    {
        // Upper-cased so a root written with TYPE="ftp" still compares equal to FTP, LOCAL or
        // DATABASE.
        return CompFunction.getAttr(getElement(), "TYPE").toUpperCase();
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
     * @return "ON" para processar as |variáveis| do arquivo, ou "".
     */
    public String getActivePage()
    {
        // Stored as text, not a boolean: "ON" enables variable processing and an empty value
        // leaves it off.
        return readChild("ACTIVEPAGE");
    }

    /**
     * @param activePage "ON" para processar as |variáveis| do arquivo, ou "".
     */
    public void setActivePage(String activePage)
    {
        writeChild("ACTIVEPAGE", activePage);
    }

    /**
     * @return Tipo MIME.
     */
    public String getMime()
    {
        return readChild("MIME");
    }

    /**
     * @param mime Tipo MIME.
     */
    public void setMime(String mime)
    {
        writeChild("MIME", mime);
    }

    /**
     * @return Mensagem quando o arquivo não é encontrado.
     */
    public String getNoFile()
    {
        return readChild("NOFILE");
    }

    /**
     * @param noFile Mensagem quando o arquivo não é encontrado.
     */
    public void setNoFile(String noFile)
    {
        writeChild("NOFILE", noFile);
    }

    /**
     * @return Código JSP do elemento: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        // The empty array leaves no child out, so every property of the download goes into the
        // tag, unlike grids.
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Lista arquivos de um diretório (LISTFILE TYPE=LOCAL|FTP, grupo LISTFILES).
 */
public abstract class AbstractFileList extends AbstractActionElement
{
    /**
     * Construtor.
     *
     * @param element Elemento XML do item.
     */
    protected AbstractFileList(Element element)
    {
        // LOCAL and FTP items share the LISTFILES group; AbstractPageAction.getListFiles tells
        // them apart by TYPE.
        super(element);
    }

    /**
     * @return Diretório.
     */
    public String getDirectory()
    {
        return read("DIRECTORY");
    }

    /**
     * @return Máscara dos arquivos.
     */
    public String getMask()
    {
        return read("MASK");
    }

    /**
     * @return Grid da lista.
     */
    public String getGridId()
    {
        return read("GRIDID");
    }
}

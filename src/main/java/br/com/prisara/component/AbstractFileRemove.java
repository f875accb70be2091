package br.com.prisara.component;

import org.jdom.Element;

/**
 * Remove arquivos de um diretório (REMOVEFILE TYPE=LOCAL|FTP, grupo REMOVEFILES).
 */
public abstract class AbstractFileRemove extends AbstractActionElement
{
    /**
     * Construtor.
     *
     * @param element Elemento XML do item.
     */
    protected AbstractFileRemove(Element element)
    {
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
        // Same property name as the mask of LISTFILE items.
        return read("MASK");
    }

    /**
     * @return "ON" para remover também o diretório.
     */
    public String getRemoveDir()
    {
        // Returned as stored text; callers compare it with "ON" instead of getting a boolean.
        return read("REMOVEDIR");
    }
}

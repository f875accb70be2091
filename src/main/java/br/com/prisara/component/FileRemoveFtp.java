package br.com.prisara.component;

import org.jdom.Element;

/**
 * Remove arquivos de um servidor FTP (REMOVEFILE TYPE="FTP").
 */
public class FileRemoveFtp extends AbstractFileRemove
{
    /**
     * Cria um item novo, desanexado.
     */
    public FileRemoveFtp()
    {
        // TYPE "FTP" is what tells this item apart from FileRemoveLocal, which shares the
        // REMOVEFILE name.
        super(newItem("REMOVEFILE", "FTP"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public FileRemoveFtp(Element element)
    {
        super(element);
    }

    /**
     * @return Servidor FTP.
     */
    public String getHostId()
    {
        return read("HOSTID");
    }
}

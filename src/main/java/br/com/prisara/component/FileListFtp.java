package br.com.prisara.component;

import org.jdom.Element;

/**
 * Lista arquivos de um servidor FTP (LISTFILE TYPE="FTP").
 */
public class FileListFtp extends AbstractFileList
{
    /**
     * Cria um item novo, desanexado.
     */
    public FileListFtp()
    {
        // TYPE "FTP" is what tells this item apart from FileListLocal, which shares the LISTFILE
        // name.
        super(newItem("LISTFILE", "FTP"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public FileListFtp(Element element)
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

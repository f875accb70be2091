package br.com.prisara.component;

import org.jdom.Element;

/**
 * Download de um arquivo de um servidor FTP (TYPE FTP).
 */
public class DownloadFtp extends AbstractDownload
{
    /**
     * Cria um download novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public DownloadFtp(String id)
    {
        // TYPE FTP selects this class; it has the same DIRECTORY and FILE fields as DownloadLocal
        // and adds HOSTID.
        super(CompFunction.newRoot("DOWNLOAD", "FTP", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public DownloadFtp(Element root)
    {
        super(root);
    }

    /**
     * @return Diretório do arquivo.
     */
    public String getDirectory()
    {
        return readChild("DIRECTORY");
    }

    /**
     * @param directory Diretório do arquivo.
     */
    public void setDirectory(String directory)
    {
        writeChild("DIRECTORY", directory);
    }

    /**
     * @return Nome do arquivo.
     */
    public String getFile()
    {
        return readChild("FILE");
    }

    /**
     * @param file Nome do arquivo.
     */
    public void setFile(String file)
    {
        writeChild("FILE", file);
    }

    /**
     * @return Id do host FTP.
     */
    public String getHostId()
    {
        // Only the id text is stored; nothing here checks it against any list of hosts.
        return readChild("HOSTID");
    }

    /**
     * @param hostId Id do host FTP.
     */
    public void setHostId(String hostId)
    {
        writeChild("HOSTID", hostId);
    }
}

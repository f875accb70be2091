package br.com.prisara.component;

import org.jdom.Element;

/**
 * Upload para um servidor FTP (TYPE FTP).
 */
public class UploadFtp extends AbstractUpload
{
    /**
     * Cria um upload novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public UploadFtp(String id)
    {
        // Root UPLOAD with type FTP.
        super(CompFunction.newRoot("UPLOAD", "FTP", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public UploadFtp(Element root)
    {
        super(root);
    }

    /**
     * @return Diretório de destino.
     */
    public String getDirectory()
    {
        // DIRECTORY, FILE and CREATEDIR use the same child names as in UploadLocal.
        return readChild("DIRECTORY");
    }

    /**
     * @param directory Diretório de destino.
     */
    public void setDirectory(String directory)
    {
        writeChild("DIRECTORY", directory);
    }

    /**
     * @return Nome do arquivo de destino.
     */
    public String getFile()
    {
        return readChild("FILE");
    }

    /**
     * @param file Nome do arquivo de destino.
     */
    public void setFile(String file)
    {
        writeChild("FILE", file);
    }

    /**
     * @return "ON" para criar o diretório, ou "OFF".
     */
    public String getCreateDir()
    {
        // CREATEDIR is kept as text, not as a boolean like the flags in UploadDatabase, and is
        // stored exactly as given.
        return readChild("CREATEDIR");
    }

    /**
     * @param createDir "ON" para criar o diretório, ou "OFF".
     */
    public void setCreateDir(String createDir)
    {
        writeChild("CREATEDIR", createDir);
    }

    /**
     * @return Id do host FTP.
     */
    public String getHostId()
    {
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

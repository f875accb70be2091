package br.com.prisara.component;

import org.jdom.Element;

/**
 * Download de um arquivo local (TYPE LOCAL).
 */
public class DownloadLocal extends AbstractDownload
{
    /**
     * Cria um download novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public DownloadLocal(String id)
    {
        // TYPE LOCAL is the only mark at the root; the DIRECTORY and FILE children match
        // DownloadFtp, but there is no host.
        super(CompFunction.newRoot("DOWNLOAD", "LOCAL", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public DownloadLocal(Element root)
    {
        super(root);
    }

    /**
     * @return Diretório do arquivo.
     */
    public String getDirectory()
    {
        // Directory and file name are kept apart; nothing here joins them or checks for a path
        // separator.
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
}

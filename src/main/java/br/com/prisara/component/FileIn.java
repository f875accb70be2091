package br.com.prisara.component;

import org.jdom.Element;

/**
 * Inclusão de arquivo em um objeto (grupo FILEINS, antigo HTML).
 */
public class FileIn extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public FileIn()
    {
        // The second argument is null here, while the FTP items pass their TYPE value.
        super(newItem("FILEIN", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public FileIn(Element element)
    {
        super(element);
    }

    /**
     * @return Objeto que recebe o arquivo.
     */
    public String getWIObj()
    {
        // Read only: this class has no setter, so WIOBJ changes only through the XML element
        // itself.
        return read("WIOBJ");
    }

    /**
     * @return "ON" para processar as variáveis do arquivo.
     */
    public String getActivePage()
    {
        return read("ACTIVEPAGE");
    }
}

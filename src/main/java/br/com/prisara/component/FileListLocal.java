package br.com.prisara.component;

import org.jdom.Element;

/**
 * Lista arquivos locais (LISTFILE TYPE="LOCAL"); criada só pelo carregador.
 */
class FileListLocal extends AbstractFileList
{
    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    FileListLocal(Element element)
    {
        // Package-private with no no-argument constructor, so only existing LOCAL elements get
        // wrapped.
        super(element);
    }
}

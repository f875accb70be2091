package br.com.prisara.component;

import org.jdom.Element;

/**
 * Remove arquivos locais (REMOVEFILE TYPE="LOCAL"); criada só pelo carregador.
 */
class FileRemoveLocal extends AbstractFileRemove
{
    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    FileRemoveLocal(Element element)
    {
        // Package-private with no no-argument constructor, so only existing LOCAL elements get
        // wrapped.
        super(element);
    }
}

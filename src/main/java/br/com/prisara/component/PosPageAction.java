package br.com.prisara.component;

import org.jdom.Element;

/**
 * Ações de pós-página (elemento POSPAGE da página).
 */
public class PosPageAction extends AbstractPageAction
{
    /**
     * Construtor, usado por Page.getPosPage().
     *
     * @param element Elemento POSPAGE.
     * @param parent Página dona da lista.
     */
    PosPageAction(Element element, Page parent)
    {
        // Package-private. Page.getPosPage builds one and reuses it while the POSPAGE element
        // stays the same.
        super(element, parent);
    }
}

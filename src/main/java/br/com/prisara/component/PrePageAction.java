package br.com.prisara.component;

import org.jdom.Element;

/**
 * Ações de pré-página (elemento PREPAGE da página).
 */
public class PrePageAction extends AbstractPageAction
{
    /**
     * Construtor, usado por Page.getPrePage().
     *
     * @param element Elemento PREPAGE.
     * @param parent Página dona da lista.
     */
    PrePageAction(Element element, Page parent)
    {
        // Package-private. Page.getPrePage builds one and reuses it while the PREPAGE element
        // stays the same.
        super(element, parent);
    }
}

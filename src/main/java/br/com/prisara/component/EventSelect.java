package br.com.prisara.component;

import org.jdom.Element;

/**
 * Evento de consulta (TYPE SELECT).
 */
public class EventSelect extends AbstractEvent
{
    /**
     * Cria um evento novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public EventSelect(String id)
    {
        // A SELECT event has no fields of its own; everything it carries comes from AbstractEvent.
        super(CompFunction.newRoot("EVENT", "SELECT", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public EventSelect(Element root)
    {
        super(root);
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Desvio condicional (REDIR TYPE="CONDITIONAL").
 */
public class RedirConditional extends AbstractRedir
{
    /**
     * Cria um item novo, desanexado.
     */
    public RedirConditional()
    {
        // Type CONDITIONAL is what tells this item apart from RedirSql, which uses the same REDIR
        // tag.
        super(newItem("REDIR", "CONDITIONAL"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public RedirConditional(Element element)
    {
        super(element);
    }
}

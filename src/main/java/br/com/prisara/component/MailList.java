package br.com.prisara.component;

import org.jdom.Element;

/**
 * Lista os emails de um servidor (grupo LISTMAILS).
 */
public class MailList extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public MailList()
    {
        // No setters: HOSTID and GRIDID are read-only through this class.
        super(newItem("LISTMAIL", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public MailList(Element element)
    {
        super(element);
    }

    /**
     * @return Servidor de email.
     */
    public String getHostId()
    {
        return read("HOSTID");
    }

    /**
     * @return Grid da lista.
     */
    public String getGridId()
    {
        return read("GRIDID");
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Apaga emails de um servidor (grupo KILLMAILS).
 */
public class MailKill extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public MailKill()
    {
        // No setters: HOSTID and IDLIST are read-only through this class.
        super(newItem("KILLMAIL", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public MailKill(Element element)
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
     * @return Lista de identificadores dos emails.
     */
    public String getIdList()
    {
        // Returned as stored, and this class does not split the list.
        return read("IDLIST");
    }
}

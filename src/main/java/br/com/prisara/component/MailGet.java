package br.com.prisara.component;

import org.jdom.Element;

/**
 * Recebe um email (grupo GETMAILS).
 */
public class MailGet extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public MailGet()
    {
        // No setters: WIOBJ, MAILID, HOSTID and GRIDATTID are read-only through this class.
        super(newItem("GETMAIL", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public MailGet(Element element)
    {
        super(element);
    }

    /**
     * @return Objeto que recebe o email.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }

    /**
     * @return Identificador do email.
     */
    public String getMailId()
    {
        return read("MAILID");
    }

    /**
     * @return Servidor de email.
     */
    public String getHostId()
    {
        return read("HOSTID");
    }

    /**
     * @return Grid dos anexos.
     */
    public String getGridAttId()
    {
        return read("GRIDATTID");
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Envio de email (grupo SENDMAILS).
 */
public class MailSend extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public MailSend()
    {
        // Every field is read-only here and returned as stored text.
        super(newItem("SENDMAIL", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public MailSend(Element element)
    {
        super(element);
    }

    /**
     * @return Servidor SMTP.
     */
    public String getHostId()
    {
        return read("HOSTID");
    }

    /**
     * @return Remetente.
     */
    public String getFrom()
    {
        return read("FROM");
    }

    /**
     * @return Nome do remetente.
     */
    public String getSender()
    {
        return read("SENDER");
    }

    /**
     * @return Assunto.
     */
    public String getSubject()
    {
        return read("SUBJECT");
    }

    /**
     * @return Destinatários.
     */
    public String getTo()
    {
        return read("TO");
    }

    /**
     * @return Cópia.
     */
    public String getCc()
    {
        return read("CC");
    }

    /**
     * @return Cópia oculta.
     */
    public String getBcc()
    {
        return read("BCC");
    }

    /**
     * @return Diretório dos anexos.
     */
    public String getAttachDir()
    {
        return read("ATTACHDIR");
    }

    /**
     * @return Modelo do corpo do email.
     */
    public String getContent()
    {
        // Always reads HTMLCONTENT, whatever the MIME flag says. The getter's name differs from
        // the element's.
        return read("HTMLCONTENT");
    }

    /**
     * @return "ON" para processar cada cópia.
     */
    public String getEachOne()
    {
        // Flags come back as raw strings, so callers compare them with ON themselves. Nothing here
        // turns them into booleans, unlike GridSql.isRecursive.
        return read("EACHONE");
    }

    /**
     * @return "ON" para formato HTML.
     */
    public String getMime()
    {
        return read("MIME");
    }

    /**
     * @return "ON" para remover os anexos.
     */
    public String getAttachRemove()
    {
        return read("ATTACHREMOVE");
    }
}

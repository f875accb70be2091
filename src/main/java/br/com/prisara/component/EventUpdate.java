package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Evento de atualização (TYPE UPDATE), com as mensagens de erro por código
 * em MESSAGES/MESSAGE@CODE.
 */
public class EventUpdate extends AbstractEvent
{
    /**
     * Cria um evento novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public EventUpdate(String id)
    {
        super(CompFunction.newRoot("EVENT", "UPDATE", id));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public EventUpdate(Element root)
    {
        super(root);
    }

    /**
     * @return Mensagem de sucesso.
     */
    public String getMessageTrue()
    {
        return readChild("MESSAGETRUE");
    }

    /**
     * @param messageTrue Mensagem de sucesso.
     */
    public void setMessageTrue(String messageTrue)
    {
        writeChild("MESSAGETRUE", messageTrue);
    }

    /**
     * @return Prefixo das variáveis de cada registro.
     */
    public String getPrefix()
    {
        return readChild("PREFIX");
    }

    /**
     * @param prefix Prefixo das variáveis de cada registro.
     */
    public void setPrefix(String prefix)
    {
        writeChild("PREFIX", prefix);
    }

    /**
     * @return Condição de cada registro.
     */
    public String getRowCondition()
    {
        return readChild("ROWCONDITION");
    }

    /**
     * @param rowCondition Condição de cada registro.
     */
    public void setRowCondition(String rowCondition)
    {
        writeChild("ROWCONDITION", rowCondition);
    }

    /**
     * @return Quantidade de registros (texto numérico).
     */
    public String getSize()
    {
        return readChild("SIZE");
    }

    /**
     * @param size Quantidade de registros (texto numérico).
     */
    public void setSize(String size)
    {
        writeChild("SIZE", size);
    }

    /**
     * @return Nome do objeto.
     */
    public String getWIObj()
    {
        return readChild("WIOBJ");
    }

    /**
     * @param wiObj Nome do objeto.
     */
    public void setWIObj(String wiObj)
    {
        writeChild("WIOBJ", wiObj);
    }

    /**
     * @return Indicador de não exibir mensagem.
     */
    public String getNoMessage()
    {
        return readChild("NOMESSAGE");
    }

    /**
     * @param noMessage Indicador de não exibir mensagem.
     */
    public void setNoMessage(String noMessage)
    {
        writeChild("NOMESSAGE", noMessage);
    }

    /**
     * @return "ON" ou "OFF"; "ON" quando não definido.
     */
    public String getAutoCommit()
    {
        String value = readChild("AUTOCOMMIT");
        // An empty AUTOCOMMIT reads as ON, so auto-commit is the default; writing "" through
        // setAutoCommit restores that default.
        return value.equals("") ? "ON" : value;
    }

    /**
     * @param autoCommit "ON" ou "OFF".
     */
    public void setAutoCommit(String autoCommit)
    {
        writeChild("AUTOCOMMIT", autoCommit);
    }

    /**
     * Inclui ou substitui a mensagem de erro de um código.
     *
     * @param code Código do erro.
     * @param text Texto da mensagem.
     */
    public void setMessageFalse(String code, String text)
    {
        // A null code becomes "", so it matches the same MESSAGE as an explicit empty code.
        code = (code == null) ? "" : code;
        // MESSAGES is created here on demand, while removal and listing only read it.
        Element messages = CompFunction.getChild(getElement(), "MESSAGES");
        // Reuses a MESSAGE that already has this CODE, keeping one message per code.
        Element message = CompFunction.findOrAddChild(messages, "MESSAGE", "CODE", code);
        // A null text clears the message to "" but keeps the MESSAGE element; removeMessageFalse
        // is what deletes it.
        message.setText((text == null) ? "" : text);
    }

    /**
     * Remove a mensagem de erro de um código.
     *
     * @param code Código do erro.
     */
    public void removeMessageFalse(String code)
    {
        // Reads without creating, so removal never adds an empty MESSAGES child.
        Element messages = getElement().getChild("MESSAGES");
        Element message = CompFunction.findChild(messages, "MESSAGE", "CODE", code);
        if (message != null)
        {
            // findChild yields a single element, so only one MESSAGE with this code is removed;
            // any duplicates already in the XML remain.
            messages.removeContent(message);
        }
    }

    /**
     * @return Nova lista das mensagens de erro, no formato "[código] - texto".
     */
    public List getMessages()
    {
        List list = new ArrayList();
        Iterator it = CompFunction.children(getElement().getChild("MESSAGES"), "MESSAGE").iterator();
        while (it.hasNext())
        {
            Element message = (Element) it.next();
            // Example: CODE 100 with the text "Falhou" gives "[100] - Falhou"; the text is not
            // trimmed.
            list.add("[" + CompFunction.getAttr(message, "CODE") + "] - " + message.getText());
        }
        return list;
    }
}

package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;

import br.com.prisara.integration.JavaParameter;

/**
 * Item de ação de uma pré-página (PREPAGE) ou pós-página (POSPAGE).
 * <p>
 * Envolve o elemento XML do item, que carrega o atributo SEQ e os filhos
 * DESCRIPTION e CONDITION. As demais propriedades são filhos com o nome da
 * propriedade em maiúsculas.
 */
public abstract class AbstractActionElement
{
    /** Elemento XML do item. */
    final Element element;

    /**
     * Construtor.
     *
     * @param element Elemento XML do item.
     */
    protected AbstractActionElement(Element element)
    {
        // The element is kept as given, so the setters change the caller's XML tree.
        this.element = element;
    }

    /**
     * @return Descrição do item.
     */
    public String getDescription()
    {
        return read("DESCRIPTION");
    }

    /**
     * @param description Descrição do item.
     */
    public void setDescription(String description)
    {
        write("DESCRIPTION", description);
    }

    /**
     * @return Condição de execução, por exemplo |tmp.acao|!=pesq ou true.
     */
    public String getCondition()
    {
        return read("CONDITION");
    }

    /**
     * @param condition Condição de execução.
     */
    public void setCondition(String condition)
    {
        write("CONDITION", condition);
    }

    /**
     * @return Seqüência do item na lista, "" enquanto não adicionado.
     */
    public String getSeq()
    {
        // SEQ is set only inside the package, through setSeq.
        String seq = this.element.getAttributeValue("SEQ");
        return (seq == null) ? "" : seq;
    }

    /**
     * @return Nome do objeto de pré-página que originou este item, ou "".
     */
    public String getFromObject()
    {
        return read("FROMOBJECT");
    }

    /**
     * @param fromObject Nome do objeto de pré-página que originou este item.
     */
    public void setFromObject(String fromObject)
    {
        write("FROMOBJECT", fromObject);
    }

    /**
     * Monta o código JSP deste item: um comentário com a descrição, o teste
     * da condição (omitido quando a condição é "true") e uma tag com o nome do
     * item e suas propriedades como atributos.
     *
     * @return Código JSP do item.
     */
    public String toJSP()
    {
        // FROMOBJECT is left out of the attributes of the generated tag.
        return jspStart() + CompFunction.tag(this.element, new String[] {"FROMOBJECT"}, true) + jspEnd();
    }

    /**
     * @return Cópia profunda deste item, da mesma classe, com elemento
     *         desanexado.
     */
    public Object cloneMe()
    {
        // The JDOM clone is deep and detached. wrap picks the class again from the name and TYPE.
        return wrap((Element) this.element.clone());
    }

    // ---------------------------------------------------------------------
    // uso interno do pacote (read, write e os parâmetros também pelo formulário de componentes do PageComp)

    /**
     * Define a seqüência do item.
     */
    void setSeq(String seq)
    {
        this.element.setAttribute("SEQ", seq);
    }

    /**
     * Lê o texto de um filho do item, "" quando ausente.
     */
    public String read(String name)
    {
        return CompFunction.getText(this.element, name);
    }

    /**
     * Grava o texto de um filho do item, criando-o se necessário.
     */
    public void write(String name, String value)
    {
        // null is stored as "".
        if (value == null)
        {
            value = "";
        }
        Element child = this.element.getChild(name);
        if (child == null)
        {
            // An empty value never creates a missing child. An existing child is emptied, not
            // removed.
            if (value.equals(""))
            {
                return;
            }
            child = new Element(name);
            this.element.addContent(child);
        }
        child.setText(value);
    }

    /**
     * Grava o texto de um filho do item como CDATA (SQL, HTML, código).
     */
    void writeCData(String name, String value)
    {
        write(name, value);
        // write runs first so the child exists. CDATA is used only when the value is non-empty and
        // has no "]]>", since that sequence would close the section; otherwise the escaped text
        // from write stays.
        if ((value != null) && !value.equals("") && (value.indexOf("]]>") == -1))
        {
            Element child = this.element.getChild(name);
            child.removeContent();
            child.addContent(new CDATA(value));
        }
    }

    /**
     * Lê os parâmetros de entrada (INPUTPARAMETERS/PARAMETER@ID).
     */
    public JavaParameter[] readParameters()
    {
        List resp = new ArrayList();
        Iterator it = CompFunction.children(this.element.getChild("INPUTPARAMETERS"), "PARAMETER").iterator();
        while (it.hasNext())
        {
            Element param = (Element) it.next();
            String id = param.getAttributeValue("ID");
            // A parameter without ID gets "" as its id.
            JavaParameter jp = new JavaParameter((id == null) ? "" : id);
            jp.setValue(param.getText());
            resp.add(jp);
        }
        return (JavaParameter[]) resp.toArray(new JavaParameter[resp.size()]);
    }

    /**
     * Grava os parâmetros de entrada, substituindo os existentes.
     */
    public void writeParameters(JavaParameter[] parameters)
    {
        // The old list is removed even when the new one is null or empty, so an empty array clears
        // the parameters.
        this.element.removeChildren("INPUTPARAMETERS");
        if ((parameters == null) || (parameters.length == 0))
        {
            return;
        }
        Element params = new Element("INPUTPARAMETERS");
        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i] == null)
            {
                continue;
            }
            Element param = new Element("PARAMETER");
            param.setAttribute("ID", parameters[i].getVarId());
            param.setText(parameters[i].getValue());
            params.addContent(param);
        }
        // INPUTPARAMETERS is added after the other children, so its position may change after a
        // rewrite.
        this.element.addContent(params);
    }

    /**
     * Início do código JSP: comentário e abertura do teste de condição.
     */
    String jspStart()
    {
        return CompFunction.jspStart(getDescription(), getCondition());
    }

    /**
     * Final do código JSP: fechamento do teste de condição.
     */
    String jspEnd()
    {
        return CompFunction.jspEnd(getCondition());
    }

    /**
     * Cria um novo elemento de item, desanexado.
     *
     * @param name Nome do item, por exemplo OBJECT.
     * @param type Subtipo (atributo TYPE) ou null.
     */
    static Element newItem(String name, String type)
    {
        Element item = new Element(name);
        // Without a TYPE attribute, wrap sees "" and chooses the default class for the name.
        if (type != null)
        {
            item.setAttribute("TYPE", type);
        }
        return item;
    }

    /**
     * Envolve um elemento de item na classe correspondente ao seu nome (e
     * atributo TYPE), ou null quando não há classe para ele.
     */
    static AbstractActionElement wrap(Element item)
    {
        // Names are compared upper-cased; TYPE is trimmed and upper-cased, and a missing TYPE
        // becomes "".
        String name = item.getName().toUpperCase();
        String type = item.getAttributeValue("TYPE");
        type = (type == null) ? "" : type.trim().toUpperCase();

        if (name.equals("REDIR"))
        {
            if (type.equals("SQL"))
            {
                return new RedirSql(item);
            }
            // Any TYPE other than SQL, including none, gives the conditional redirect; LISTFILE,
            // REMOVEFILE and COOKIE fall back to their default classes in the same way.
            return new RedirConditional(item);
        }
        if (name.equals("SENDMAIL"))
        {
            return new MailSend(item);
        }
        if (name.equals("LISTMAIL"))
        {
            return new MailList(item);
        }
        if (name.equals("GETMAIL"))
        {
            return new MailGet(item);
        }
        if (name.equals("KILLMAIL"))
        {
            return new MailKill(item);
        }
        if (name.equals("GRIDREF"))
        {
            return new GridRef(item);
        }
        if (name.equals("COMBOREF"))
        {
            return new ComboRef(item);
        }
        if (name.equals("DOWNLOADREF"))
        {
            return new DownloadRef(item);
        }
        if (name.equals("UPLOADREF"))
        {
            return new UploadRef(item);
        }
        if (name.equals("FILEIN"))
        {
            return new FileIn(item);
        }
        if (name.equals("OBJECT"))
        {
            return new ObjectElement(item);
        }
        if (name.equals("LIST"))
        {
            return new ListElement(item);
        }
        if (name.equals("SET"))
        {
            return new SetElement(item);
        }
        if (name.equals("KILL"))
        {
            return new KillElement(item);
        }
        if (name.equals("UPDATE"))
        {
            return new UpdateElement(item);
        }
        if (name.equals("WEBSERVICE"))
        {
            return new WebServiceClient(item);
        }
        if (name.equals("LISTFILE"))
        {
            if (type.equals("FTP"))
            {
                return new FileListFtp(item);
            }
            return new FileListLocal(item);
        }
        if (name.equals("REMOVEFILE"))
        {
            if (type.equals("FTP"))
            {
                return new FileRemoveFtp(item);
            }
            return new FileRemoveLocal(item);
        }
        if (name.equals("COOKIE"))
        {
            if (type.equals("WRITE"))
            {
                return new CookieWrite(item);
            }
            return new CookieRead(item);
        }
        if (name.equals("CONNECTOR"))
        {
            return new Connector(item);
        }
        if (name.equals("JAVAGRID"))
        {
            return new JavaGrid(item);
        }
        if (name.equals("WIOBJECTGRID"))
        {
            return new WIObjectGrid(item);
        }
        if (name.equals("JSPELEMENT"))
        {
            return new JspElement(item);
        }
        // An unknown item name gives null, which callers must handle.
        return null;
    }
}

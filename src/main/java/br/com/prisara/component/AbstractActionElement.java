package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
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
        String tag = "wi:" + this.element.getName().toLowerCase();
        StringBuffer attrs = new StringBuffer();
        StringBuffer body = new StringBuffer();

        Iterator it = this.element.getAttributes().iterator();
        while (it.hasNext())
        {
            Attribute attr = (Attribute) it.next();
            if (!attr.getName().equalsIgnoreCase("SEQ"))
            {
                appendAttribute(attrs, attr.getName(), attr.getValue());
            }
        }

        it = this.element.getChildren().iterator();
        while (it.hasNext())
        {
            Element child = (Element) it.next();
            String name = child.getName().toUpperCase();
            if (name.equals("DESCRIPTION") || name.equals("CONDITION")
                || name.equals("FROMOBJECT"))
            {
                continue;
            }
            List subs = child.getChildren();
            if (subs.isEmpty())
            {
                appendAttribute(attrs, child.getName(), child.getText());
                continue;
            }
            // filhos compostos (ex.: parâmetros) viram tags internas
            Iterator its = subs.iterator();
            while (its.hasNext())
            {
                Element sub = (Element) its.next();
                StringBuffer subAttrs = new StringBuffer();
                Iterator ita = sub.getAttributes().iterator();
                while (ita.hasNext())
                {
                    Attribute attr = (Attribute) ita.next();
                    appendAttribute(subAttrs, attr.getName(), attr.getValue());
                }
                appendAttribute(subAttrs, "value", sub.getText());
                body.append("<wi:").append(sub.getName().toLowerCase());
                body.append(subAttrs).append("\n/>\n");
            }
        }

        StringBuffer jsp = new StringBuffer();
        jsp.append(jspStart());
        jsp.append("<").append(tag).append(attrs);
        if (body.length() == 0)
        {
            jsp.append("\n/>\n");
        }
        else
        {
            jsp.append("\n>\n").append(body).append("</").append(tag).append(">\n");
        }
        jsp.append(jspEnd());
        return jsp.toString();
    }

    /**
     * @return Cópia profunda deste item, da mesma classe, com elemento
     *         desanexado.
     */
    public Object cloneMe()
    {
        return wrap((Element) this.element.clone());
    }

    // ---------------------------------------------------------------------
    // uso interno do pacote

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
    String read(String name)
    {
        String text = this.element.getChildText(name);
        return (text == null) ? "" : text;
    }

    /**
     * Grava o texto de um filho do item, criando-o se necessário.
     */
    void write(String name, String value)
    {
        if (value == null)
        {
            value = "";
        }
        Element child = this.element.getChild(name);
        if (child == null)
        {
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
        if (value == null)
        {
            value = "";
        }
        Element child = this.element.getChild(name);
        if (child == null)
        {
            if (value.equals(""))
            {
                return;
            }
            child = new Element(name);
            this.element.addContent(child);
        }
        if (value.equals("") || (value.indexOf("]]>") != -1))
        {
            child.setText(value);
        }
        else
        {
            child.removeContent();
            child.addContent(new CDATA(value));
        }
    }

    /**
     * Lê os parâmetros de entrada (INPUTPARAMETERS/PARAMETER@ID).
     */
    JavaParameter[] readParameters()
    {
        List resp = new ArrayList();
        Element params = this.element.getChild("INPUTPARAMETERS");
        if (params != null)
        {
            Iterator it = params.getChildren("PARAMETER").iterator();
            while (it.hasNext())
            {
                Element param = (Element) it.next();
                String id = param.getAttributeValue("ID");
                JavaParameter jp = new JavaParameter((id == null) ? "" : id);
                jp.setValue(param.getText());
                resp.add(jp);
            }
        }
        return (JavaParameter[]) resp.toArray(new JavaParameter[resp.size()]);
    }

    /**
     * Grava os parâmetros de entrada, substituindo os existentes.
     */
    void writeParameters(JavaParameter[] parameters)
    {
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
        this.element.addContent(params);
    }

    /**
     * Início do código JSP: comentário e abertura do teste de condição.
     */
    String jspStart()
    {
        StringBuffer jsp = new StringBuffer();
        String desc = getDescription();
        desc = desc.replace("--%>", "- -%>");
        jsp.append("\n<%-- ").append(desc).append(" --%>\n");
        if (isConditional())
        {
            jsp.append("<wi:if test=\"");
            jsp.append(CompFunction.filterTagAttribute(getCondition()));
            jsp.append("\">\n");
        }
        return jsp.toString();
    }

    /**
     * Final do código JSP: fechamento do teste de condição.
     */
    String jspEnd()
    {
        return isConditional() ? "</wi:if>\n" : "";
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
        String name = item.getName().toUpperCase();
        String type = item.getAttributeValue("TYPE");
        type = (type == null) ? "" : type.trim().toUpperCase();

        if (name.equals("REDIR"))
        {
            if (type.equals("SQL"))
            {
                return new RedirSql(item);
            }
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
        return null;
    }

    /**
     * A condição exige o teste wi:if (não é vazia nem "true").
     */
    private boolean isConditional()
    {
        String cond = getCondition().trim();
        return !cond.equals("") && !cond.equalsIgnoreCase("true");
    }

    /**
     * Acrescenta um atributo de tag JSP, quando o valor não é vazio.
     */
    private static void appendAttribute(StringBuffer attrs, String name, String value)
    {
        if ((value == null) || value.equals(""))
        {
            return;
        }
        attrs.append("\n  ").append(name.toLowerCase()).append("=\"");
        attrs.append(CompFunction.filterTagAttribute(value)).append("\"");
    }
}

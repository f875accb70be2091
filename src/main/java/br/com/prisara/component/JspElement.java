package br.com.prisara.component;

import org.jdom.Element;

/**
 * Código JSP livre, ou a inclusão de um fragmento
 * definitions/jspf/&lt;nome&gt;.jspf (grupo JSPELEMENTS).
 */
public class JspElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public JspElement()
    {
        super(newItem("JSPELEMENT", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public JspElement(Element element)
    {
        super(element);
    }

    /**
     * @return Código JSP, nunca null.
     */
    public String getCode()
    {
        return read("CODE");
    }

    /**
     * @param code Código JSP.
     */
    public void setCode(String code)
    {
        writeCData("CODE", code);
    }

    /**
     * @return Nome do fragmento jspf (sem extensão), ou "".
     */
    public String getTemplate()
    {
        return read("TEMPLATE");
    }

    /**
     * Monta o código JSP: o próprio código, ou a inclusão do fragmento.
     *
     * @return Código JSP do item.
     */
    public String toJSP()
    {
        String body = getCode();
        // A non-blank TEMPLATE wins over CODE, so the code is dropped. Example: TEMPLATE head
        // gives <%@ include file="/WEB-INF/definitions/jspf/head.jspf" %>.
        if (!getTemplate().trim().equals(""))
        {
            body = "<%@ include file=\"/WEB-INF/definitions/jspf/"
                + getTemplate().trim() + ".jspf\" %>";
        }
        // A blank result emits nothing at all, not even the jspStart/jspEnd wrapper.
        if (body.trim().equals(""))
        {
            return "";
        }
        return jspStart() + body + "\n" + jspEnd();
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Remove variáveis ou objetos de execução (item KILL do grupo KILLS).
 */
public class KillElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public KillElement()
    {
        super(newItem("KILL", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public KillElement(Element element)
    {
        super(element);
    }

    /**
     * @return Lista de nomes separados por vírgula; um "." final indica o
     *         objeto inteiro.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }

    /**
     * @param wiObj Lista de nomes separados por vírgula.
     */
    public void setWIObj(String wiObj)
    {
        write("WIOBJ", wiObj);
    }

    /**
     * Monta o código JSP: um wi:remove para cada nome da lista.
     *
     * @return Código JSP do item.
     */
    public String toJSP()
    {
        StringBuffer jsp = new StringBuffer();
        // The start and end markers are written even when the list holds no usable names.
        jsp.append(jspStart());
        // Example: "a, ,b." gives remove tags for a and b. and skips the blank entry. The trailing
        // dot is kept as part of the name.
        String[] ids = getWIObj().split(",");
        for (int i = 0; i < ids.length; i++)
        {
            String id = ids[i].trim();
            if (id.equals(""))
            {
                continue;
            }
            jsp.append("<wi:remove var=\"");
            // Each name is filtered before it goes inside the double-quoted var attribute.
            jsp.append(CompFunction.filterTagAttribute(id));
            jsp.append("\"/>\n");
        }
        jsp.append(jspEnd());
        return jsp.toString();
    }
}

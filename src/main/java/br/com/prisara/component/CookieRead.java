package br.com.prisara.component;

import org.jdom.Element;

/**
 * Leitura de cookie (COOKIE TYPE="READ").
 */
public class CookieRead extends AbstractCookie
{
    /**
     * Cria um item novo, desanexado.
     */
    public CookieRead()
    {
        // READ is what separates this item from CookieWrite, which uses the same COOKIE element
        // name.
        super(newItem("COOKIE", "READ"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public CookieRead(Element element)
    {
        super(element);
    }

    /**
     * @return Variável que recebe o valor.
     */
    public String getWIObj()
    {
        return read("WIOBJ");
    }
}

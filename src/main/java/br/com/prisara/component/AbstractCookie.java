package br.com.prisara.component;

import org.jdom.Element;

/**
 * Leitura ou gravação de cookie (COOKIE TYPE=READ|WRITE, grupo COOKIES).
 */
public abstract class AbstractCookie extends AbstractActionElement
{
    /**
     * Construtor.
     *
     * @param element Elemento XML do item.
     */
    protected AbstractCookie(Element element)
    {
        super(element);
    }

    /**
     * @return Nome do cookie.
     */
    public String getName()
    {
        // Only NAME is exposed here; whether the cookie is read or written is its TYPE attribute,
        // READ or WRITE.
        return read("NAME");
    }
}

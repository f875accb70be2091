package br.com.prisara.component;

import org.jdom.Element;

/**
 * Gravação de cookie (COOKIE TYPE="WRITE").
 */
public class CookieWrite extends AbstractCookie
{
    /**
     * Cria um item novo, desanexado.
     */
    public CookieWrite()
    {
        // WRITE is what separates this item from CookieRead, which uses the same COOKIE element
        // name.
        super(newItem("COOKIE", "WRITE"));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public CookieWrite(Element element)
    {
        super(element);
    }

    /**
     * @return Domínio.
     */
    public String getDomain()
    {
        return read("DOMAIN");
    }

    /**
     * @return Validade em segundos (texto numérico).
     */
    public String getMaxAge()
    {
        // Returned as raw text with no parsing, so a non-numeric value reaches the caller
        // unchanged.
        return read("MAXAGE");
    }

    /**
     * @return Caminho (path) do cookie.
     */
    public String getPath()
    {
        return read("PATH");
    }

    /**
     * @return Valor.
     */
    public String getValue()
    {
        return read("VALUE");
    }
}

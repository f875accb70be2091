package br.com.prisara.component;

import org.jdom.Element;

/**
 * Desvio para outra página (grupo REDIRS).
 */
public abstract class AbstractRedir extends AbstractActionElement
{
    /**
     * Construtor.
     *
     * @param element Elemento XML do item.
     */
    protected AbstractRedir(Element element)
    {
        super(element);
    }

    /**
     * @return Destino do desvio, por exemplo x.wsp.
     */
    public String getGo()
    {
        // The target is returned as stored; no suffix is added or checked here.
        return read("GO");
    }

    /**
     * @param go Destino do desvio, por exemplo x.wsp.
     */
    public void setGo(String go)
    {
        write("GO", go);
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Grava valores em variáveis (grupo SETS).
 */
public class SetElement extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public SetElement()
    {
        // SET items carry no type, so null is passed.
        super(newItem("SET", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public SetElement(Element element)
    {
        super(element);
    }

    /**
     * @return Lista de variáveis separadas por vírgula.
     */
    public String getWIObj()
    {
        // All variable names are held in one comma-separated string.
        return read("WIOBJ");
    }

    /**
     * @param wiObj Lista de variáveis separadas por vírgula.
     */
    public void setWIObj(String wiObj)
    {
        write("WIOBJ", wiObj);
    }

    /**
     * @return Lista de valores para condição verdadeira.
     */
    public String getIfTrue()
    {
        return read("IFTRUE");
    }

    /**
     * @param ifTrue Lista de valores para condição verdadeira.
     */
    public void setIfTrue(String ifTrue)
    {
        write("IFTRUE", ifTrue);
    }

    /**
     * @return Lista de valores para condição falsa.
     */
    public String getIfFalse()
    {
        // IFFALSE, RECURSIVE and ENABLEFALSE have getters only.
        return read("IFFALSE");
    }

    /**
     * @return "ON" para gravar recursivamente.
     */
    public String getRecursive()
    {
        return read("RECURSIVE");
    }

    /**
     * @return "ON" para processar a condição falsa.
     */
    public String getEnableFalse()
    {
        return read("ENABLEFALSE");
    }
}

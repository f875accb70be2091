package br.com.prisara.component;

import org.jdom.Element;

/**
 * Referência a um combo do projeto (grupo COMBOREFS).
 */
public class ComboRef extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public ComboRef()
    {
        super(newItem("COMBOREF", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public ComboRef(Element element)
    {
        super(element);
    }

    /**
     * @return Identificador do combo.
     */
    public String getId()
    {
        // This ID names the referenced combo, not this item.
        return read("ID");
    }

    /**
     * @param id Identificador do combo.
     */
    public void setId(String id)
    {
        write("ID", id);
    }

    /**
     * @return Valor selecionado.
     */
    public String getSelected()
    {
        // This class has getters only for SELECTED and OPTIONPARAM.
        return read("SELECTED");
    }

    /**
     * @return Parâmetro das opções.
     */
    public String getOptionParam()
    {
        return read("OPTIONPARAM");
    }
}

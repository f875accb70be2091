package br.com.prisara.component;

import org.jdom.Element;

/**
 * Grid gerado a partir de um tipo HTML interno (TYPE HTML); o subtipo fica
 * no filho TYPE e a pasta é grids/html/&lt;subtipo&gt;/.
 */
public class GridHtml extends AbstractGridLinear
{
    /**
     * Subtipos disponíveis; cada um tem o recurso grid&lt;subtipo&gt;.def do
     * builder.
     */
    public static final String[] SUBTYPES = {"Calendar", "Navigator"};

    /**
     * Cria um grid novo, desanexado.
     *
     * @param id Id do elemento.
     */
    public GridHtml(String id)
    {
        super(CompFunction.newRoot("GRID", "HTML", id));
        // Starts with an empty TYPE child, and the subtype stays blank until setWIType is called.
        getElement().addContent(new Element("TYPE"));
    }

    /**
     * Envolve uma definição existente (usado pelo carregador).
     *
     * @param root Elemento raiz da definição.
     */
    public GridHtml(Element root)
    {
        super(root);
    }

    /**
     * @return Subtipo, um dos SUBTYPES.
     */
    public String getWIType()
    {
        return readChild("TYPE");
    }

    /**
     * @param wiType Subtipo, um dos SUBTYPES.
     */
    public void setWIType(String wiType)
    {
        // No check against SUBTYPES is made here, so callers must pass one of them.
        writeChild("TYPE", wiType);
    }
}

package br.com.prisara.component;

import org.jdom.Element;

/**
 * Destino de upload de arquivo, gravado em
 * definitions/uploads/&lt;local|ftp|database&gt;/&lt;id&gt;.xml com raiz
 * &lt;UPLOAD TYPE="..."&gt;.
 */
public abstract class AbstractUpload extends ProjectElement
{
    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected AbstractUpload(Element root)
    {
        super(root);
    }

    /**
     * @return Tipo do elemento (LOCAL, FTP ou DATABASE), em maiúsculas.
     */
    public String getType()
    {
        // The value is upper-cased with the default locale, so "local" and "LOCAL" compare as the
        // same type.
        return CompFunction.getAttr(getElement(), "TYPE").toUpperCase();
    }

    /**
     * @return Descrição.
     */
    public String getDescription()
    {
        return readChild("DESCRIPTION");
    }

    /**
     * @param description Descrição.
     */
    public void setDescription(String description)
    {
        writeChild("DESCRIPTION", description);
    }

    /**
     * @return Nome do campo de arquivo do formulário.
     */
    public String getFormField()
    {
        return readChild("FORMFIELD");
    }

    /**
     * @param formField Nome do campo de arquivo do formulário.
     */
    public void setFormField(String formField)
    {
        writeChild("FORMFIELD", formField);
    }

    /**
     * @return Código JSP do elemento: uma tag com suas propriedades.
     */
    public String toJSP()
    {
        // Nothing beyond DESCRIPTION and CONDITION is skipped, so FORMFIELD and the other leaf
        // children become tag attributes.
        return CompFunction.toTag(getElement(), new String[0]);
    }
}

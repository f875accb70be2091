package br.com.prisara.component;

import java.lang.reflect.Constructor;

import org.jdom.Element;

/**
 * Elemento de projeto gravado em um arquivo de definição próprio.<br>
 * <br>
 * Envolve o elemento raiz (vivo) desse arquivo; o id fica no atributo ID da
 * raiz.
 */
public abstract class ProjectElement
{
    /**
     * Elemento raiz da definição.
     */
    private Element root;

    /**
     * Projeto ao qual o elemento pertence.
     */
    private AbstractProject project;

    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected ProjectElement(Element root)
    {
        // A null root is replaced by a new ELEMENT element, so getElement never returns null.
        this.root = (root == null) ? new Element("ELEMENT") : root;
    }

    /**
     * Retorna o id do elemento.
     *
     * @return o id, ou "".
     */
    public String getId()
    {
        // A missing ID attribute reads as "".
        String id = this.root.getAttributeValue("ID");
        return (id == null) ? "" : id;
    }

    /**
     * Define o id do elemento.
     *
     * @param id O novo id.
     */
    public void setId(String id)
    {
        // A null id is stored as "", so the attribute always exists after this call.
        this.root.setAttribute("ID", (id == null) ? "" : id);
    }

    /**
     * Retorna o elemento raiz (vivo) da definição.
     *
     * @return o elemento raiz.
     */
    public Element getElement()
    {
        return this.root;
    }

    /**
     * Gera o código JSP do elemento.
     *
     * @return o código JSP, nunca null.
     */
    public abstract String toJSP();

    /**
     * Cria uma cópia profunda do elemento, da mesma classe, com uma raiz
     * clonada e desanexada e o mesmo projeto.
     *
     * @return a cópia.
     */
    public Object cloneMe()
    {
        // The JDOM clone is deep and has no parent, so the copy can be edited or attached without
        // touching the source.
        Element copy = (Element) this.root.clone();
        try
        {
            // Every subclass must declare a constructor that takes only an Element, or this throws
            // IllegalStateException. setAccessible lets non-public constructors be used.
            Constructor cons = getClass().getDeclaredConstructor(new Class[] {Element.class});
            cons.setAccessible(true);
            ProjectElement clone = (ProjectElement) cons.newInstance(new Object[] {copy});
            // The project is shared with the copy, not copied.
            clone.project = this.project;
            return clone;
        }
        catch (Exception e)
        {
            // Only the text of the exception is kept, not the exception as cause.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Retorna o projeto ao qual o elemento pertence.
     *
     * @return o projeto, ou null.
     */
    public AbstractProject getProject()
    {
        return this.project;
    }

    /**
     * Define o projeto ao qual o elemento pertence.
     *
     * @param project O projeto.
     */
    public void setProject(AbstractProject project)
    {
        this.project = project;
    }

    // ---------------------------------------------------------------------
    // uso interno do pacote
    // ---------------------------------------------------------------------

    /**
     * Texto do filho da raiz, ou "".
     */
    String readChild(String name)
    {
        return CompFunction.getText(this.root, name);
    }

    /**
     * Atribui o texto do filho da raiz, criando-o quando falta.
     */
    void writeChild(String name, String value)
    {
        CompFunction.setText(this.root, name, value);
    }

    /**
     * Atribui o texto do filho da raiz como uma seção CDATA.
     */
    void writeCData(String name, String value)
    {
        CompFunction.setCData(this.root, name, value);
    }
}

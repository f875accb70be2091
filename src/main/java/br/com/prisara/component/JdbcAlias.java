package br.com.prisara.component;

import java.sql.Driver;

import org.jdom.Element;

/**
 * Um alias de driver JDBC (elemento JDBC do drivers.def).
 */
public class JdbcAlias
{
    /**
     * Elemento JDBC.
     */
    private Element element;

    /**
     * Construtor.
     *
     * @param element Elemento JDBC.
     */
    JdbcAlias(Element element)
    {
        // Package-private so aliases are built only from drivers.def elements. The element is
        // wrapped, not copied.
        this.element = element;
    }

    /**
     * @return Id do alias.
     */
    public String getID()
    {
        return CompFunction.getAttr(this.element, "ID");
    }

    /**
     * @return Descrição do driver.
     */
    public String getDescription()
    {
        return CompFunction.getAttr(this.element, "DESCRIPTION");
    }

    /**
     * @return Versão do driver ("maior.menor"), ou "" quando a classe do
     *         driver não está no class path.
     */
    public String getVersion()
    {
        // Trimmed first, so a blank CLASS attribute returns "" without trying to load anything.
        String className = CompFunction.getAttr(this.element, "CLASS").trim();
        if (className.equals(""))
        {
            return "";
        }
        try
        {
            // Loads and instantiates the driver only to ask its version. Any Throwable, linkage
            // errors included, yields "" instead of propagating.
            Driver driver = (Driver) Class.forName(className).newInstance();
            return driver.getMajorVersion() + "." + driver.getMinorVersion();
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    /**
     * @return Modelo da URL de conexão, sem aspas duplas.
     */
    public String getTemplate()
    {
        // Example: jdbc:x:"db" comes back as jdbc:x:'db'.
        return CompFunction.getAttr(this.element, "TEMPLATE").replace('"', '\'');
    }
}

package br.com.prisara.component;

import org.jdom.Element;

import br.com.prisara.integration.JavaParameter;

/**
 * Chamada a uma classe conectora Java, ou a um plugin, com parâmetros de
 * entrada (grupo CONNECTORS).
 */
public class Connector extends AbstractActionElement
{
    /**
     * Cria um item novo, desanexado.
     */
    public Connector()
    {
        // Connector items pass null as the type, where CookieRead and CookieWrite pass READ or
        // WRITE under the shared COOKIE name.
        super(newItem("CONNECTOR", null));
    }

    /**
     * Envolve um item existente.
     *
     * @param element Elemento XML do item.
     */
    public Connector(Element element)
    {
        super(element);
    }

    /**
     * @return Nome completo da classe conectora.
     */
    public String getClassName()
    {
        return read("CLASSNAME");
    }

    /**
     * @param className Nome completo da classe conectora.
     */
    public void setClassName(String className)
    {
        write("CLASSNAME", className);
    }

    /**
     * @param pluginName Nome do plugin.
     */
    public void setPluginName(String pluginName)
    {
        write("PLUGINNAME", pluginName);
    }

    /**
     * @param pluginNamespace Namespace do plugin.
     */
    public void setPluginNamespace(String pluginNamespace)
    {
        write("PLUGINNAMESPACE", pluginNamespace);
    }

    /**
     * @return Parâmetros de entrada, nunca null.
     */
    public JavaParameter[] getInputParameters()
    {
        // Reading and writing both go through the base-class parameter helpers, so
        // getInputParameters and setInputParameters share one storage in the element.
        return readParameters();
    }

    /**
     * @param parameters Parâmetros de entrada.
     */
    public void setInputParameters(JavaParameter[] parameters)
    {
        writeParameters(parameters);
    }
}

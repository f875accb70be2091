package br.com.prisara.component;

import org.jdom.Element;

/**
 * Perfil de WAR de um projeto (elemento PROFILES/PROFILE@ID do project.xml).
 */
public class ProjectProfile
{
    /**
     * Elemento do perfil.
     */
    private Element element;

    /**
     * Construtor.
     *
     * @param element Elemento PROFILE.
     */
    ProjectProfile(Element element)
    {
        // The element is kept by reference, so getId follows later changes to its ID attribute.
        this.element = element;
    }

    /**
     * @return Nome do perfil.
     */
    public String getId()
    {
        return CompFunction.getAttr(this.element, "ID");
    }
}

package br.com.prisara.component;

import java.util.HashMap;

/**
 * Elementos de um tipo que o próprio projeto define (id -&gt; ProjectElement).
 */
public class ProjectElementsMap extends HashMap
{
    /**
     * Projeto dono dos elementos, pode ser null.
     */
    private AbstractProject project;

    /**
     * Construtor.
     *
     * @param project Projeto dono dos elementos, pode ser null.
     */
    public ProjectElementsMap(AbstractProject project)
    {
        this.project = project;
    }

    /**
     * Retorna um elemento do próprio projeto.
     *
     * @param id Id do elemento.
     *
     * @return o elemento, ou null.
     */
    public ProjectElement getElement(String id)
    {
        return (ProjectElement) get(id);
    }

    /**
     * Inclui ou substitui um elemento, pelo seu id, e o associa ao projeto.
     *
     * @param element O elemento.
     */
    public void putElement(ProjectElement element)
    {
        // With no project, the element keeps whatever project it already had.
        if (this.project != null)
        {
            element.setProject(this.project);
        }
        // The key is the id at the time of insertion, so a later setId leaves the old key. An
        // element with the same id replaces the earlier one.
        put(element.getId(), element);
    }
}

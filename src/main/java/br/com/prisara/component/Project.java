package br.com.prisara.component;

import org.jdom.Element;

/**
 * Projeto fora do builder: o bean "project" do project.jsp e o editor do
 * project.xml usado na conversão da versão 2.
 */
public class Project extends AbstractProject
{
    /**
     * Páginas.
     */
    private ProjectElementsMap pages;

    /**
     * Combos.
     */
    private ProjectElementsMap combos;

    /**
     * Grids.
     */
    private ProjectElementsMap grids;

    /**
     * Bancos de dados.
     */
    private Databases databases;

    /**
     * Construtor.
     *
     * @param id Id do projeto.
     * @param root Elemento raiz (vivo) do project.xml.
     */
    public Project(String id, Element root)
    {
        super(id, root);
        // Each map is given this project, so elements put into it are linked to the project.
        this.pages = new ProjectElementsMap(this);
        this.combos = new ProjectElementsMap(this);
        this.grids = new ProjectElementsMap(this);
        this.databases = new Databases(this);
    }

    /**
     * @return As páginas do projeto.
     */
    public ProjectElementsMap getPages()
    {
        // This is the live map. Changes made by the caller change the project's pages.
        return this.pages;
    }

    /**
     * @return Os combos do projeto.
     */
    public ProjectElementsMap getCombos()
    {
        return this.combos;
    }

    /**
     * @return Os grids do projeto.
     */
    public ProjectElementsMap getGrids()
    {
        return this.grids;
    }

    /**
     * @return Os bancos de dados do projeto.
     */
    public Databases getDatabases()
    {
        return this.databases;
    }
}

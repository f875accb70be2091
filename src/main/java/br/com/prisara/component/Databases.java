package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Os bancos de dados que um projeto define (filho DATABASES do project.xml,
 * criado na primeira inclusão).
 */
public class Databases
{
    /**
     * Projeto dono dos bancos de dados.
     */
    private AbstractProject project;

    /**
     * Construtor.
     *
     * @param project Projeto dono dos bancos de dados.
     */
    public Databases(AbstractProject project)
    {
        this.project = project;
    }

    /**
     * @return Nova lista dos bancos de dados (Database), na ordem do arquivo.
     */
    public List get()
    {
        List list = new ArrayList();
        // Reads without creating, so listing never adds an empty DATABASES child to the project.
        Iterator it = CompFunction.children(getDatabasesElement(false), "DATABASE").iterator();
        while (it.hasNext())
        {
            list.add(new Database((Element) it.next()));
        }
        return list;
    }

    /**
     * Retorna um banco de dados do próprio projeto.
     *
     * @param id Id do banco de dados.
     *
     * @return o banco de dados, ou null.
     */
    public Database getDatabase(String id)
    {
        Element db = CompFunction.findChild(getDatabasesElement(false), "DATABASE", "ID", id);
        return (db == null) ? null : new Database(db);
    }

    /**
     * Inclui um banco de dados, substituindo outro de mesmo id.
     *
     * @param db O banco de dados.
     */
    public void addDatabase(Database db)
    {
        // Removing first keeps ids unique: a database with the same id is replaced, not
        // duplicated.
        removeDatabase(db.getId());
        Element element = db.getElement();
        // JDOM will not add an element that still has a parent, so it is detached first; this also
        // moves a database taken from another project.
        if (element.getParent() != null)
        {
            element.detach();
        }
        // Adding is the only place that creates the DATABASES child.
        getDatabasesElement(true).addContent(element);
    }

    /**
     * Remove um banco de dados.
     *
     * @param id Id do banco de dados.
     */
    public void removeDatabase(String id)
    {
        CompFunction.removeChildren(getDatabasesElement(false), "DATABASE", "ID", id);
    }

    /**
     * Elemento DATABASES do projeto, criado quando pedido.
     */
    private Element getDatabasesElement(boolean create)
    {
        // Without a project there is no XML to read or write, so null is returned to the callers
        // above.
        if (this.project == null)
        {
            return null;
        }
        Element root = this.project.getElement();
        return create ? CompFunction.getChild(root, "DATABASES") : root.getChild("DATABASES");
    }
}

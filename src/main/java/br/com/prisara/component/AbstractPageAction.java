package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import br.com.prisara.util.Function;

/**
 * Lista ordenada de ações executadas antes da montagem de uma página
 * (PREPAGE) ou depois do envio do seu formulário (POSPAGE).
 * <p>
 * Os itens ficam em elementos de grupo cujo nome é o tipo (OBJECTS, UPDATES,
 * ...), cada item com um atributo SEQ único na lista. A ordem de execução é o
 * filho INDEX, com um elemento &lt;GRUPO SEQ="n"/&gt; por item. Sem INDEX
 * (páginas convertidas) a ordem é a dos grupos no documento e, em cada grupo,
 * a dos SEQs.
 */
public abstract class AbstractPageAction
{
    /** Página dona desta lista. */
    public Page parent;

    /** Elemento PREPAGE ou POSPAGE. */
    final Element element;

    /**
     * Construtor.
     *
     * @param element Elemento PREPAGE ou POSPAGE.
     * @param parent Página dona da lista.
     */
    AbstractPageAction(Element element, Page parent)
    {
        // The DOM element is kept, not a copy of its items; every method reads it afresh, so
        // outside changes are seen at once.
        this.element = element;
        this.parent = parent;
    }

    // ---------------------------------------------------------------------
    // ordem de execução

    /**
     * @return Quantidade de entradas da ordem de execução.
     */
    public int size()
    {
        // Recomputed on each call; without INDEX this walks and sorts every group.
        return entries().size();
    }

    /**
     * Retorna uma entrada da ordem de execução.
     *
     * @param index Posição, de "0" a size()-1.
     *
     * @return "GRUPO,SEQ", ou "" fora dos limites.
     */
    public String get(String index)
    {
        List list = entries();
        int pos;
        try
        {
            // A null index throws from trim() and lands in the catch, so it returns "" just like a
            // non-numeric one.
            pos = Integer.parseInt(index.trim());
        }
        catch (Exception e)
        {
            return "";
        }
        if ((pos < 0) || (pos >= list.size()))
        {
            return "";
        }
        String[] entry = (String[]) list.get(pos);
        // For example an entry for group OBJECTS with SEQ 3 gives "OBJECTS,3"; the group name is
        // as written in INDEX.
        return entry[0] + "," + entry[1];
    }

    /**
     * Reordena a lista.
     *
     * @param order Posições atuais, separadas por vírgula, na nova ordem. As
     *        posições não citadas vêm depois, na ordem relativa atual; números
     *        inválidos são ignorados.
     */
    public void setIndex(String order)
    {
        // INDEX is built first so pages without one get the current order, and the positions in
        // order refer to it.
        Element index = ensureIndex();
        // Copied because getChildren() is live and removeContent() below would empty it.
        List old = new ArrayList(index.getChildren());
        List resp = new ArrayList();
        boolean[] used = new boolean[old.size()];
        String[] pos = (order == null) ? new String[0] : order.split(",");
        for (int i = 0; i < pos.length; i++)
        {
            int p;
            try
            {
                p = Integer.parseInt(pos[i].trim());
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            // Out-of-range and repeated positions are dropped. With entries A, B, C and order
            // "2,x,0,2,7" the result is C, A, then the unmentioned B.
            if ((p >= 0) && (p < old.size()) && !used[p])
            {
                used[p] = true;
                resp.add(old.get(p));
            }
        }
        for (int i = 0; i < old.size(); i++)
        {
            if (!used[i])
            {
                resp.add(old.get(i));
            }
        }
        // removeContent() detaches the old entries, which addContent() needs, since an element
        // that still has a parent cannot be added again.
        index.removeContent();
        for (int i = 0; i < resp.size(); i++)
        {
            index.addContent((Element) resp.get(i));
        }
    }

    /**
     * Retorna um item pelo grupo e SEQ.
     *
     * @param group Nome do grupo (tipo), por exemplo "OBJECTS".
     * @param seq Seqüência do item.
     *
     * @return O item na sua classe concreta, ou null quando não existe ou o
     *         grupo não tem classe.
     */
    public AbstractActionElement getPageElement(String group, String seq)
    {
        Element item = findItem(group, seq);
        // wrap gives null for a group without a class, and that null is passed through.
        return (item == null) ? null : AbstractActionElement.wrap(item);
    }

    // ---------------------------------------------------------------------
    // listas

    /** @return Lista de ObjectElement. */
    public List getObjects()
    {
        return list("OBJECTS", ObjectElement.class);
    }

    /** @return Lista de UpdateElement. */
    public List getUpdates()
    {
        return list("UPDATES", UpdateElement.class);
    }

    /** @return Lista de SetElement. */
    public List getSets()
    {
        return list("SETS", SetElement.class);
    }

    /** @return Lista de KillElement. */
    public List getKills()
    {
        return list("KILLS", KillElement.class);
    }

    /** @return Lista de Connector. */
    public List getConnectors()
    {
        return list("CONNECTORS", Connector.class);
    }

    /** @return Lista de ComboRef. */
    public List getComboRefs()
    {
        return list("COMBOREFS", ComboRef.class);
    }

    /** @return Lista de GridRef. */
    public List getGridRefs()
    {
        return list("GRIDREFS", GridRef.class);
    }

    /** @return Lista de DownloadRef. */
    public List getDownloadRefs()
    {
        return list("DOWNLOADREFS", DownloadRef.class);
    }

    /** @return Lista de UploadRef. */
    public List getUploadRefs()
    {
        return list("UPLOADREFS", UploadRef.class);
    }

    /** @return Lista de JavaGrid. */
    public List getJavaGrids()
    {
        return list("JAVAGRIDS", JavaGrid.class);
    }

    /** @return Lista de WIObjectGrid. */
    public List getWIObjectGrids()
    {
        return list("WIOBJECTGRIDS", WIObjectGrid.class);
    }

    /** @return Lista de JspElement, nunca null. */
    public List getJspElements()
    {
        return list("JSPELEMENTS", JspElement.class);
    }

    /**
     * @param kind Subtipo seguido de "S": "LOCALS" ou "FTPS".
     *
     * @return Lista de AbstractFileList desse subtipo.
     */
    public List getListFiles(String kind)
    {
        List resp = new ArrayList();
        Iterator it = list("LISTFILES", AbstractFileList.class).iterator();
        while (it.hasNext())
        {
            AbstractFileList ele = (AbstractFileList) it.next();
            // TYPE is read directly, trimmed, with null taken as ""; TYPE="ftp" plus "S" matches
            // kind "FTPS" in any case. A null kind matches nothing.
            String type = ele.element.getAttributeValue("TYPE");
            type = (type == null) ? "" : type.trim();
            if ((type + "S").equalsIgnoreCase(kind))
            {
                resp.add(ele);
            }
        }
        return resp;
    }

    // ---------------------------------------------------------------------
    // itens por SEQ

    /** @return O item LISTMAIL com o SEQ, ou null. */
    public MailList getListMail(String seq)
    {
        return (MailList) find("LISTMAILS", seq, MailList.class);
    }

    /** @return O item GETMAIL com o SEQ, ou null. */
    public MailGet getGetMail(String seq)
    {
        return (MailGet) find("GETMAILS", seq, MailGet.class);
    }

    /** @return O item GRIDREF com o SEQ, ou null. */
    public GridRef getGridRef(String seq)
    {
        return (GridRef) find("GRIDREFS", seq, GridRef.class);
    }

    /** @return O item COMBOREF com o SEQ, ou null. */
    public ComboRef getComboRef(String seq)
    {
        return (ComboRef) find("COMBOREFS", seq, ComboRef.class);
    }

    /** @return O item DOWNLOADREF com o SEQ, ou null. */
    public DownloadRef getDownloadRef(String seq)
    {
        return (DownloadRef) find("DOWNLOADREFS", seq, DownloadRef.class);
    }

    /** @return O item UPLOADREF com o SEQ, ou null. */
    public UploadRef getUploadRef(String seq)
    {
        return (UploadRef) find("UPLOADREFS", seq, UploadRef.class);
    }

    /** @return O item FILEIN com o SEQ, ou null. */
    public FileIn getFileIn(String seq)
    {
        return (FileIn) find("FILEINS", seq, FileIn.class);
    }

    /** @return O item LISTFILE com o SEQ, ou null. */
    public AbstractFileList getListFile(String seq)
    {
        return (AbstractFileList) find("LISTFILES", seq, AbstractFileList.class);
    }

    /** @return O item JAVAGRID com o SEQ, ou null. */
    public JavaGrid getJavaGrid(String seq)
    {
        return (JavaGrid) find("JAVAGRIDS", seq, JavaGrid.class);
    }

    /** @return O item WIOBJECTGRID com o SEQ, ou null. */
    public WIObjectGrid getWIObjectGrid(String seq)
    {
        return (WIObjectGrid) find("WIOBJECTGRIDS", seq, WIObjectGrid.class);
    }

    /** @return O item REDIR com o SEQ, ou null. */
    public AbstractRedir getRedir(String seq)
    {
        return (AbstractRedir) find("REDIRS", seq, AbstractRedir.class);
    }

    /** @return O item SENDMAIL com o SEQ, ou null. */
    public MailSend getSendMail(String seq)
    {
        return (MailSend) find("SENDMAILS", seq, MailSend.class);
    }

    /** @return O item KILLMAIL com o SEQ, ou null. */
    public MailKill getKillMail(String seq)
    {
        return (MailKill) find("KILLMAILS", seq, MailKill.class);
    }

    /** @return O item OBJECT com o SEQ, ou null. */
    public ObjectElement getObject(String seq)
    {
        return (ObjectElement) find("OBJECTS", seq, ObjectElement.class);
    }

    /** @return O item LIST com o SEQ, ou null. */
    public ListElement getList(String seq)
    {
        return (ListElement) find("LISTS", seq, ListElement.class);
    }

    /** @return O item SET com o SEQ, ou null. */
    public SetElement getSet(String seq)
    {
        return (SetElement) find("SETS", seq, SetElement.class);
    }

    /** @return O item KILL com o SEQ, ou null. */
    public KillElement getKill(String seq)
    {
        return (KillElement) find("KILLS", seq, KillElement.class);
    }

    /** @return O item WEBSERVICE com o SEQ, ou null. */
    public WebServiceClient getWebServiceClient(String seq)
    {
        return (WebServiceClient) find("WEBSERVICES", seq, WebServiceClient.class);
    }

    /** @return O item UPDATE com o SEQ, ou null. */
    public UpdateElement getUpdate(String seq)
    {
        return (UpdateElement) find("UPDATES", seq, UpdateElement.class);
    }

    /** @return O item REMOVEFILE com o SEQ, ou null. */
    public AbstractFileRemove getRemoveFile(String seq)
    {
        return (AbstractFileRemove) find("REMOVEFILES", seq, AbstractFileRemove.class);
    }

    /** @return O item COOKIE com o SEQ, ou null. */
    public AbstractCookie getCookie(String seq)
    {
        return (AbstractCookie) find("COOKIES", seq, AbstractCookie.class);
    }

    /** @return O item CONNECTOR com o SEQ, ou null. */
    public Connector getConnector(String seq)
    {
        return (Connector) find("CONNECTORS", seq, Connector.class);
    }

    /**
     * @param wiObj Nome do objeto (sem distinção de maiúsculas).
     *
     * @return O OBJECT com esse objeto, ou null.
     */
    public ObjectElement getObjectByID(String wiObj)
    {
        Iterator it = getObjects().iterator();
        while (it.hasNext())
        {
            ObjectElement ele = (ObjectElement) it.next();
            // Only the first match is returned; a null wiObj matches nothing.
            if (ele.getWIObj().equalsIgnoreCase(wiObj))
            {
                return ele;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // inclusão

    /** @param ele Item a adicionar ao final da lista. */
    public void addObject(ObjectElement ele)
    {
        add("OBJECTS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addUpdate(UpdateElement ele)
    {
        add("UPDATES", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addSet(SetElement ele)
    {
        add("SETS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addKill(KillElement ele)
    {
        add("KILLS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addConnector(Connector ele)
    {
        add("CONNECTORS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addRedir(AbstractRedir ele)
    {
        add("REDIRS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addGridRef(GridRef ele)
    {
        add("GRIDREFS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addComboRef(ComboRef ele)
    {
        add("COMBOREFS", ele);
    }

    /** @param ele Item a adicionar ao final da lista. */
    public void addJspElement(JspElement ele)
    {
        add("JSPELEMENTS", ele);
    }

    /**
     * Cria um item novo e o inclui no grupo.
     *
     * @param group Grupo, por exemplo REDIRS.
     * @param item Nome do item, por exemplo REDIR.
     * @param type Subtipo (atributo TYPE) ou "".
     *
     * @return o item incluído, ou null quando não há classe para ele.
     */
    public AbstractActionElement addPageElement(String group, String item, String type)
    {
        // Nothing is added when wrap gives null, so the group and INDEX stay untouched for item
        // names without a class.
        AbstractActionElement ele = AbstractActionElement.wrap(
            AbstractActionElement.newItem(item, type.equals("") ? null : type));
        if (ele != null)
        {
            add(group, ele);
        }
        return ele;
    }

    // ---------------------------------------------------------------------
    // remoção

    /** @param seq SEQ do UPDATE a remover. */
    public void removeUpdate(String seq)
    {
        remove("UPDATES", seq);
    }

    /** @param seq SEQ do OBJECT a remover. */
    public void removeObject(String seq)
    {
        remove("OBJECTS", seq);
    }

    /** @param seq SEQ do SET a remover. */
    public void removeSet(String seq)
    {
        remove("SETS", seq);
    }

    /** @param seq SEQ do KILL a remover. */
    public void removeKill(String seq)
    {
        remove("KILLS", seq);
    }

    /** @param seq SEQ do CONNECTOR a remover. */
    public void removeConnector(String seq)
    {
        remove("CONNECTORS", seq);
    }

    // ---------------------------------------------------------------------
    // uso interno (remove também pelo formulário de componentes do PageComp)

    /**
     * Elemento de grupo pelo nome, sem distinção de maiúsculas, ou null.
     */
    private Element getGroup(String group)
    {
        if (group == null)
        {
            return null;
        }
        Iterator it = this.element.getChildren().iterator();
        while (it.hasNext())
        {
            Element child = (Element) it.next();
            // INDEX is skipped by exact name so a group called "index" never resolves to the
            // ordering element; the first case-insensitive match wins.
            if (!child.getName().equals("INDEX") && child.getName().equalsIgnoreCase(group))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Item do grupo com o SEQ informado, ou null.
     */
    private Element findItem(String group, String seq)
    {
        Element grp = getGroup(group);
        if ((grp == null) || (seq == null))
        {
            return null;
        }
        Iterator it = grp.getChildren().iterator();
        while (it.hasNext())
        {
            Element item = (Element) it.next();
            // The searched SEQ is trimmed but the stored one is not, so " 3" finds SEQ="3", while
            // a stored SEQ=" 3" is never found.
            if (seq.trim().equals(item.getAttributeValue("SEQ")))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Item do grupo com o SEQ informado, se for da classe pedida; senão null.
     */
    private AbstractActionElement find(String group, String seq, Class type)
    {
        AbstractActionElement ele = getPageElement(group, seq);
        // isInstance is false for null, so a missing item also gives null.
        return type.isInstance(ele) ? ele : null;
    }

    /**
     * Itens de um grupo, na ordem do documento, que são da classe pedida.
     */
    private List list(String group, Class type)
    {
        List resp = new ArrayList();
        Element grp = getGroup(group);
        if (grp == null)
        {
            return resp;
        }
        Iterator it = grp.getChildren().iterator();
        while (it.hasNext())
        {
            AbstractActionElement ele = AbstractActionElement.wrap((Element) it.next());
            // Items that wrap to another class or to null are skipped, not reported.
            if (type.isInstance(ele))
            {
                resp.add(ele);
            }
        }
        return resp;
    }

    /**
     * Adiciona um item ao seu grupo, com um SEQ novo, no final da ordem.
     */
    private void add(String group, AbstractActionElement ele)
    {
        // ensureIndex() runs before maxSeq() because it may number items that lacked SEQ, and the
        // new SEQ must be above those.
        Element index = ensureIndex();
        // SEQ is unique across all groups, not per group: OBJECTS with 1 and 4 plus SETS with 7
        // gives 8.
        String seq = (maxSeq() + 1) + "";
        Element item = ele.element;
        if (item.getParent() != null)
        {
            // An element with a parent cannot be added elsewhere, so the item is moved out of its
            // old place first.
            item.detach();
        }
        ele.setSeq(seq);

        Element grp = getGroup(group);
        if (grp == null)
        {
            // A missing group is created at the end, under the name as the caller wrote it.
            grp = new Element(group);
            this.element.addContent(grp);
        }
        grp.addContent(item);

        // The entry uses the stored group name, so its case matches the group even when the
        // caller's differs.
        Element entry = new Element(grp.getName());
        entry.setAttribute("SEQ", seq);
        index.addContent(entry);
    }

    /**
     * Remove um item e a sua entrada na ordem.
     */
    public void remove(String group, String seq)
    {
        Element item = findItem(group, seq);
        if (item == null)
        {
            // Returning before ensureIndex() keeps a missing item from creating INDEX.
            return;
        }
        Element index = ensureIndex();
        item.detach();
        // Copied because detaching while iterating the live list would break the iteration; every
        // matching entry is removed, duplicates included.
        Iterator it = new ArrayList(index.getChildren()).iterator();
        while (it.hasNext())
        {
            Element entry = (Element) it.next();
            if (entry.getName().equalsIgnoreCase(group)
                && seq.trim().equals(entry.getAttributeValue("SEQ")))
            {
                entry.detach();
            }
        }
    }

    /**
     * Maior SEQ numérico dos itens e da ordem (0 quando não há).
     */
    private int maxSeq()
    {
        // INDEX is a child as well, so its entries count too; an SEQ still listed there is never
        // handed out again.
        int max = 0;
        Iterator it = this.element.getChildren().iterator();
        while (it.hasNext())
        {
            Iterator items = ((Element) it.next()).getChildren().iterator();
            while (items.hasNext())
            {
                // SEQ ausente ou não numérico vale 0
                max = Math.max(max, Function.parseInt(((Element) items.next()).getAttributeValue("SEQ")));
            }
        }
        return max;
    }

    /**
     * Entradas {grupo, seq} na ordem de execução.
     */
    private List entries()
    {
        List resp = new ArrayList();
        Element index = this.element.getChild("INDEX");
        // With INDEX present its order is used as is, even for entries whose item no longer
        // exists; a missing SEQ becomes "".
        if (index != null)
        {
            Iterator it = index.getChildren().iterator();
            while (it.hasNext())
            {
                Element entry = (Element) it.next();
                String seq = entry.getAttributeValue("SEQ");
                resp.add(new String[] {entry.getName(), (seq == null) ? "" : seq});
            }
            return resp;
        }

        // sem INDEX: grupos na ordem do documento e itens pelo SEQ
        Iterator it = this.element.getChildren().iterator();
        while (it.hasNext())
        {
            Element grp = (Element) it.next();
            List items = new ArrayList();
            Iterator iti = grp.getChildren().iterator();
            while (iti.hasNext())
            {
                Element item = (Element) iti.next();
                // Items without SEQ are left out here; ensureIndex() numbers them before calling
                // this, so they appear when INDEX is built.
                if (item.getAttributeValue("SEQ") != null)
                {
                    items.add(item);
                }
            }
            // Collections.sort is stable, so items with equal SEQ keep their document order.
            Collections.sort(items, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return seqNumber((Element) o1) - seqNumber((Element) o2);
                }
            });
            for (int i = 0; i < items.size(); i++)
            {
                Element item = (Element) items.get(i);
                resp.add(new String[] {grp.getName(), item.getAttributeValue("SEQ")});
            }
        }
        return resp;
    }

    /**
     * SEQ numérico de um item, ou 0.
     */
    private static int seqNumber(Element item)
    {
        return Function.parseInt(item.getAttributeValue("SEQ"));
    }

    /**
     * Retorna o elemento INDEX, criando-o a partir da ordem atual quando
     * ausente. Itens sem SEQ recebem um.
     */
    private Element ensureIndex()
    {
        Element index = this.element.getChild("INDEX");
        if (index != null)
        {
            return index;
        }
        // max is taken before numbering so new SEQs start above every existing one: with max 5,
        // two unnumbered items get 6 and 7.
        int max = maxSeq();
        Iterator it = this.element.getChildren().iterator();
        while (it.hasNext())
        {
            Iterator items = ((Element) it.next()).getChildren().iterator();
            while (items.hasNext())
            {
                Element item = (Element) items.next();
                if (item.getAttributeValue("SEQ") == null)
                {
                    max++;
                    item.setAttribute("SEQ", max + "");
                }
            }
        }
        // The new INDEX is not attached yet, so entries() takes the document-order path; attaching
        // it first would yield an empty order.
        List list = entries();
        index = new Element("INDEX");
        for (int i = 0; i < list.size(); i++)
        {
            String[] entry = (String[]) list.get(i);
            Element ie = new Element(entry[0]);
            ie.setAttribute("SEQ", entry[1]);
            index.addContent(ie);
        }
        // Inserted as the first child; getGroup() skips it by name.
        this.element.addContent(0, index);
        return index;
    }
}

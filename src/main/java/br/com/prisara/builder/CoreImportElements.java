/*
 * Copies pages, combos, grids, downloads, uploads, events, reports and webservices from a chosen
 * source project into the current project, following the references each copied item makes.
 * execute validates the form, sets the inherited flags and srcproj, creates the JspGenerator for
 * the target, and then runs the eight inherited execute steps, which call back into importPage and
 * the ref methods here. The imported map, keyed by kind and id, is shared by all of these, so
 * nothing is copied twice and circular references stop. lineWritten drives the <br> separators of
 * the listing. prjChanged is set when databases or hosts are copied, so the project is written and
 * its JSPs rebuilt once at the end.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractActionElement;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.ComboRef;
import br.com.prisara.component.Database;
import br.com.prisara.component.DownloadRef;
import br.com.prisara.component.GridRef;
import br.com.prisara.component.Host;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.UploadRef;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Importa elementos (páginas, combos, grids, downloads, uploads, eventos, relatórios e
 * webservices) de outro projeto para o projeto corrente.
 * <p>
 * Campos do formulário (utiimp03.html): <code>projeto</code> (projeto de origem), as máscaras
 * <code>pages</code>, <code>combos</code>, <code>grids</code>, <code>downloads</code>,
 * <code>uploads</code>, <code>events</code>, <code>reports</code> e <code>webservices</code>, e as
 * caixas <code>recursive</code> (páginas dos subdiretórios), <code>newrefs</code>,
 * <code>newbds</code>, <code>newhosts</code> (copiar referências, bancos e servidores que não
 * existem no projeto corrente) e <code>copyrefs</code>, <code>copybds</code>,
 * <code>copyhosts</code> (substituir também os que já existem).
 */
public class CoreImportElements extends AbstractImport
{
    /** projeto corrente (destino) */
    private ProjectBuilder trgproj;

    /**
     * Created in execute for the target project; every import method generates JSPs through it, so
     * execute must run first.
     */
    private JspGenerator jsp;

    /** bancos ou servidores foram copiados: o project.xml deve ser gravado */
    private boolean prjChanged;

    /**
     * Only the context and writer are stored; trgproj, srcproj and jsp are set by execute.
     */
    public CoreImportElements(WIMap ctx, PrintWriter out)
    {
        this.wiMap = ctx;
        this.out = out;
    }

    /**
     * Executa a importação e escreve o resultado.
     *
     * @return false quando os dados informados são inválidos (o motivo é mostrado num alert)
     */
    public boolean execute()
    {
        // Checks run in order, and the first failing one sets msg. srcproj is assigned inside the
        // second check and only after isProject passes.
        String src = wiMap.get("projeto").trim();
        trgproj = (ProjectBuilder) DevelParams.getProject();
        String user = wiMap.get("user");
        AccessDef access = new AccessDef().read();
        String msg = "";
        if (src.equals(""))
        {
            msg = "Escolha o projeto de origem.";
        }
        else if (!DevelFunction.isProject(src) || (srcproj = new ProjectsBuilder().get(src)) == null)
        {
            msg = "Projeto de origem não encontrado.";
        }
        else if (src.equals(trgproj.getId()))
        {
            msg = "O projeto de origem deve ser diferente do projeto corrente.";
        }
        else if (wiMap.get("usrGroup").equalsIgnoreCase("guest") || access == null
                || (!access.isMaster(user) && !access.hasPermission(user, src)))
        {
            // Refused for the guest group of the current project, for a null AccessDef, and for
            // non-masters without permission on the source.
            msg = "Usuário sem permissão no projeto de origem.";
        }
        else if ((wiMap.get("pages") + wiMap.get("combos") + wiMap.get("grids") + wiMap.get("downloads")
                + wiMap.get("uploads") + wiMap.get("events") + wiMap.get("reports")
                + wiMap.get("webservices")).trim().equals(""))
        {
            // All masks are concatenated, so blank or whitespace-only masks in every field mean
            // nothing to import.
            msg = "Informe as máscaras dos elementos a importar.";
        }
        if (!msg.equals(""))
        {
            DevelFunction.alert(out, i18n(msg));
            return false;
        }

        // Any non-empty checkbox value turns a flag on; see isOn.
        recursivePages = isOn("recursive");
        copyrefs = isOn("copyrefs");
        copybds = isOn("copybds");
        copyhosts = isOn("copyhosts");
        newrefs = isOn("newrefs");
        newbds = isOn("newbds");
        newhosts = isOn("newhosts");
        jsp = new JspGenerator(trgproj.getId(), trgproj.getCvsUser());

        BldFunction.listingHead(out);
        out.println("<b>" + i18n("Importação do projeto") + " " + src + "</b><br><br>");
        // Because imported is shared across these steps, anything already copied through an
        // earlier step, for example as a page reference, is skipped under the same key later.
        executePages();
        executeCombos();
        executeGrids();
        executeDownloads();
        executeUploads();
        executeEvents();
        executeReports();
        executeWebServices();

        // project.xml is written, and the whole project regenerated, only once and only if a
        // database or host was copied.
        if (prjChanged)
        {
            trgproj.write();
            jsp.makeProject();
        }
        out.println("<br><a href='ImportElements'>" + i18n("Voltar") + "</a></body></html>");
        out.flush();
        return true;
    }

    /**
     * Opens the listing table, and its title row shows the element count.
     */
    protected void writeHeader(PrintWriter out, String msg, int length)
    {
        out.println("<table border=0 cellspacing=1 cellpadding=2 width='100%'>");
        out.println("<tr><td class='Type' colspan=2><b>" + msg + "</b> (" + length + ")</td></tr>");
    }

    protected void writeLineBegin(String name)
    {
        // Leaves the second cell open, and message then writes into it.
        out.print("<tr><td class='textoC' nowrap valign='top'>" + name + "</td><td class='textoC'>");
    }

    /**
     * Importa a página (definição e layout) e os elementos que ela referencia.
     */
    protected void importPage(String pagename)
    {
        // Keys are prefixed by kind, so a page and a combo with the same id do not collide.
        String key = "page." + pagename;
        if (imported.containsKey(key))
        {
            message(i18n("Já importado"));
            return;
        }
        srcpage = (PageBuilder) srcproj.getPages().getElement(pagename);
        if (srcpage == null)
        {
            message(i18n("Não encontrado no projeto de origem"));
            return;
        }
        // The page is marked as imported before its files are copied.
        imported.put(key, pagename);
        // Checked before copying, this decides between Substituída and Importada.
        boolean own = trgproj.getPages().getElement(pagename) != null;
        // copyFile deletes the target file when the source lacks it, so the target's three files
        // mirror the source page.
        copyFile(Directory.prjPage(srcproj, pagename + ".xml"), Directory.prjPage(trgproj, pagename + ".xml"));
        copyFile(Directory.prjLayout(srcproj, pagename + ".xml"), Directory.prjLayout(trgproj, pagename + ".xml"));
        copyFile(Directory.prjLayout(srcproj, pagename + ".html"), Directory.prjLayout(trgproj, pagename + ".html"));
        // The copied files are reloaded into the target so JSP generation below sees the new
        // definition.
        trgproj.reloadPage(pagename);
        message(i18n(own ? "Substituída" : "Importada"));

        // Fresh maps for each page. Ids are the keys, so repeated references collapse into one
        // entry; the values are unused.
        pageCombos = new HashMap();
        pageGrids = new HashMap();
        pageDownloads = new HashMap();
        pageUploads = new HashMap();
        pageReports = new HashMap();
        addAll(pageCombos, srcpage.getHtmlCombos());
        addAll(pageGrids, srcpage.getHtmlGrids());
        String gridTemplate = srcpage.getAsGridTemplate();
        if (!gridTemplate.equals(""))
        {
            // A template without a comma is the grid id itself; otherwise the id comes from its
            // second comma-separated piece.
            pageGrids.put(gridTemplate.indexOf(",") == -1 ? gridTemplate
                    : StringA.piece(gridTemplate, ",", 2, 0), "");
        }
        // 1 and 2 tell components whether the entries belong to the pre-page or the post-page.
        pageRefs(srcpage.getPrePage(), 1);
        pageRefs(srcpage.getPosPage(), 2);
        List reports = XMLFunction.getElemsByName(srcpage.getElement(), "REPORTREF", false);
        for (Iterator it = reports.iterator(); it.hasNext();)
        {
            Element ref = (Element) it.next();
            String id = ref.getChildTextTrim("ID");
            // The report id is taken from the ID child, or from the ID attribute when the child is
            // missing or empty; blank ids are skipped.
            if (id == null || id.equals("")) id = XMLFunction.getAttrValue(ref, "ID");
            if (!id.equals("")) pageReports.put(id, "");
        }
        // Databases and hosts named anywhere in the page definition are copied according to the bd
        // and host flags.
        refDefinitions(srcpage.getElement());

        // References are copied with asReference=true, so newrefs and copyrefs decide whether each
        // one is copied.
        for (Iterator it = pageCombos.keySet().iterator(); it.hasNext();)
            refCombo((String) it.next(), true);
        for (Iterator it = pageGrids.keySet().iterator(); it.hasNext();)
            refGrid((String) it.next(), true);
        for (Iterator it = pageDownloads.keySet().iterator(); it.hasNext();)
            refDownload((String) it.next(), true);
        for (Iterator it = pageUploads.keySet().iterator(); it.hasNext();)
            refUpload((String) it.next(), true);
        for (Iterator it = pageReports.keySet().iterator(); it.hasNext();)
            refReport((String) it.next(), true);

        try
        {
            // A RuntimeException from JSP generation is listed as a message, so the rest of the
            // import continues.
            jsp.makePage(pagename, true);
        }
        catch (RuntimeException e)
        {
            message(i18n("Erro ao gerar o JSP") + ": " + e.getMessage());
        }
    }

    /**
     * @param asReference true quando o combo é referenciado por um elemento importado
     */
    protected void refCombo(String seq, boolean asReference)
    {
        // JSPs are regenerated only when copyElement actually copied something.
        if (copyElement("Combo", (ProjectElementsBuilder) srcproj.getCombos(),
                (ProjectElementsBuilder) trgproj.getCombos(), seq, asReference) != null)
        {
            jsp.makeCombo(seq);
        }
    }

    protected void refGrid(String seq, boolean asReference)
    {
        ProjectElement grid = copyElement("Grid", (ProjectElementsBuilder) srcproj.getGrids(),
                (ProjectElementsBuilder) trgproj.getGrids(), seq, asReference);
        if (grid != null)
        {
            jsp.makeGrid(seq);
            if (grid instanceof AbstractGridLinear
                    && !((AbstractGridLinear) grid).getContentSharedGrid().equals(""))
            {
                // A shared content grid is followed recursively; the imported map stops two grids
                // that share each other from looping.
                refGrid(((AbstractGridLinear) grid).getContentSharedGrid(), true);
            }
        }
    }

    protected void refDownload(String seq, boolean asReference)
    {
        if (copyElement("Download", (ProjectElementsBuilder) srcproj.getDownloads(),
                (ProjectElementsBuilder) trgproj.getDownloads(), seq, asReference) != null)
        {
            jsp.makeDownload(seq);
        }
    }

    protected void refUpload(String seq, boolean asReference)
    {
        if (copyElement("Upload", (ProjectElementsBuilder) srcproj.getUploads(),
                (ProjectElementsBuilder) trgproj.getUploads(), seq, asReference) != null)
        {
            jsp.makeUpload(seq);
        }
    }

    protected void refEvent(String seq)
    {
        // Events and webservices are copied only directly (asReference=false), so the reference
        // flags never apply to them.
        if (copyElement("Evento", (ProjectElementsBuilder) srcproj.getEvents(),
                (ProjectElementsBuilder) trgproj.getEvents(), seq, false) != null)
        {
            jsp.makeEvent(seq);
        }
    }

    protected void refWebService(String seq)
    {
        if (copyElement("WebService", (ProjectElementsBuilder) srcproj.getWebServices(),
                (ProjectElementsBuilder) trgproj.getWebServices(), seq, false) != null)
        {
            jsp.makeWebService(seq);
        }
    }

    /**
     * Copia o relatório (.jrxml) do diretório de relatórios do projeto de origem.
     */
    protected void refReport(String seq, boolean asReference)
    {
        // The label appears only for references. A direct import's own line shows just the status,
        // as set up by writeLineBegin.
        String label = asReference ? i18n("Relatório") + " " + seq + ": " : "";
        if (imported.containsKey("report." + seq))
        {
            if (!asReference) message(i18n("Já importado"));
            return;
        }
        String dir = Directory.prjDef(srcproj, "reports");
        // Only the first file returned by the listing is copied.
        String[] files = Function.listDir(dir, seq + ".jrxml", false, true, true);
        if (files.length == 0)
        {
            message(label + i18n("não encontrado no projeto de origem"));
            return;
        }
        String dest = Directory.prjReportDef(trgproj, seq + ".jrxml");
        boolean exists = new File(dest).exists();
        // For references, an existing target is overwritten only with copyrefs and a missing one
        // is created only with newrefs. For example, exists=true with copyrefs off reports
        // mantido. Direct imports ignore both flags.
        if (asReference && (exists ? !copyrefs : !newrefs))
        {
            message(label + i18n(exists ? "mantido" : "não copiado"));
            return;
        }
        // The report is marked only after passing the checks, so a report skipped here as a
        // reference can still be imported later.
        imported.put("report." + seq, seq);
        copyFile(dir + "/" + files[0], dest);
        message(label + status(label, exists ? "substituído" : "importado"));
    }

    /**
     * Copia um elemento do projeto de origem para o corrente.
     *
     * @return o elemento copiado, ou null quando não foi copiado
     */
    private ProjectElement copyElement(String type, ProjectElementsBuilder srcMap,
            ProjectElementsBuilder trgMap, String id, boolean asReference)
    {
        String label = asReference ? i18n(type) + " " + id + ": " : "";
        // The key uses the display type, for example Combo.12.
        String key = type + "." + id;
        if (id.equals("") || imported.containsKey(key))
        {
            if (!asReference) message(i18n("Já importado"));
            return null;
        }
        ProjectElement src = srcMap.getElement(id, true);
        if (src == null)
        {
            message(label + i18n("não encontrado no projeto de origem"));
            return null;
        }
        // own, from the one-argument lookup, picks substituído or importado. exists, from the
        // lookup with true, picks which reference flag applies.
        boolean own = trgMap.getElement(id) != null;
        boolean exists = trgMap.getElement(id, true) != null;
        if (asReference && (exists ? !copyrefs : !newrefs))
        {
            message(label + i18n(exists ? "mantido" : "não copiado"));
            return null;
        }
        imported.put(key, id);
        // A clone is stored, so the target map never holds the source's object.
        ProjectElement element = (ProjectElement) src.cloneMe();
        trgMap.putElement(element);
        trgMap.write(element);
        message(label + status(label, own ? "substituído" : "importado"));
        // The cloned definition's own databases and hosts are followed as well.
        refDefinitions(element.getElement());
        return element;
    }

    /**
     * Separa as referências (combos, grids, downloads e uploads) da pré ou pós-página.
     */
    private void pageRefs(AbstractPageAction action, int where)
    {
        // Each entry is split on commas into the first two pieces for components; only the four
        // reference kinds are collected and other actions are ignored.
        for (int i = 0; i < action.size(); i++)
        {
            String entry = action.get("" + i);
            AbstractActionElement element = components(StringA.piece(entry, ",", 1),
                    StringA.piece(entry, ",", 2), where);
            if (element instanceof ComboRef) pageCombos.put(((ComboRef) element).getId(), "");
            if (element instanceof GridRef) pageGrids.put(((GridRef) element).getId(), "");
            if (element instanceof DownloadRef) pageDownloads.put(((DownloadRef) element).getId(), "");
            if (element instanceof UploadRef) pageUploads.put(((UploadRef) element).getId(), "");
        }
    }

    /**
     * Copia os bancos de dados (elementos DATABASE) e servidores (elementos HOSTID)
     * usados pela definição informada.
     */
    private void refDefinitions(Element root)
    {
        List list = XMLFunction.getElemsByName(root, "DATABASE", false);
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Element e = (Element) it.next();
            // Only DATABASE elements without children are taken, with their text as the database
            // id.
            if (e.getChildren().isEmpty()) refDefinition("DATABASES", "DATABASE", e.getTextTrim());
        }
        list = XMLFunction.getElemsByName(root, "HOSTID", false);
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            refDefinition("HOSTS", "HOST", ((Element) it.next()).getTextTrim());
        }
    }

    /**
     * Copia para o projeto corrente um banco de dados (DATABASES/DATABASE) ou um servidor
     * (HOSTS/HOST) do projeto de origem.
     */
    private void refDefinition(String container, String item, String id)
    {
        String key = item + "." + id;
        // The key is marked before lookup, so a definition that is missing or refused by the flags
        // is not tried again.
        if (id.equals("") || imported.containsKey(key)) return;
        imported.put(key, id);
        Element src = findDefinition(srcproj, container, item, id);
        if (src == null) return;
        boolean isDb = item.equals("DATABASE");
        boolean own = findDefinition(trgproj.getElement(), container, item, id) != null;
        // exists also looks at the target's ancestors. A definition found only in a parent counts
        // as existing but not own, so a local copy is added without removing anything.
        boolean exists = own || findDefinition(trgproj.getParent(), container, item, id) != null;
        // Existing definitions need copybds or copyhosts; missing ones need newbds or newhosts.
        // For example, a database present only in the parent with copybds off is skipped.
        if (exists ? !(isDb ? copybds : copyhosts) : !(isDb ? newbds : newhosts)) return;

        Element copy = (Element) src.clone();
        if (isDb)
        {
            // The project's own entry is removed before adding, so the id is not duplicated.
            if (own) trgproj.getDatabases().removeDatabase(id);
            trgproj.getDatabases().addDatabase(new Database(copy));
        }
        else
        {
            if (own) trgproj.getHosts().removeHost(id);
            trgproj.getHosts().addHost(new Host(copy));
        }
        prjChanged = true;
        // The first database or host copied starts a labelled line, and later ones are appended
        // after commas.
        boolean first = isDb ? !dbsListed : !hostsListed;
        if (isDb) dbsListed = true; else hostsListed = true;
        if (first)
        {
            if (lineWritten) out.print("<br>");
            out.print(i18n(isDb ? "Bancos de dados" : "Servidores") + ": ");
            lineWritten = true;
        }
        else
        {
            out.print(", ");
        }
        out.print(id + (own ? " (" + i18n("substituído") + ")" : ""));
    }

    /**
     * Procura a definição no projeto e nos seus ancestrais.
     */
    private Element findDefinition(AbstractProject prj, String container, String item, String id)
    {
        Map seen = new HashMap();
        // Walks up the parent chain until null. The seen map, keyed by project id, ends the walk
        // if an id repeats.
        for (AbstractProject p = prj; p != null && !seen.containsKey(p.getId()); p = p.getParent())
        {
            seen.put(p.getId(), p);
            Element e = findDefinition(p.getElement(), container, item, id);
            if (e != null) return e;
        }
        return null;
    }

    private Element findDefinition(Element root, String container, String item, String id)
    {
        return XMLFunction.getChildByAttribute(root.getChild(container), item, "ID", id);
    }

    /**
     * Copia um arquivo para o projeto corrente; sem origem, remove o destino.
     */
    private void copyFile(String from, String to)
    {
        // A missing source deletes the target, so no stale file remains.
        if (!new File(from).isFile())
        {
            new File(to).delete();
            return;
        }
        // isNew is taken before copying; only files new to the target are added to CVS, and only
        // when the project has a CVS user.
        boolean isNew = !new File(to).exists();
        Function.copyFile(from, to, true);
        if (isNew && !trgproj.getCvsUser().equals(""))
        {
            new CvsFunction().add(to);
        }
    }

    /**
     * O texto traduzido; sem rótulo (linha do próprio elemento) começa com maiúscula.
     */
    private String status(String label, String text)
    {
        text = i18n(text);
        // For example, an empty label with importado yields Importado once translated; referenced
        // lines keep lowercase after their label.
        return label.equals("") && text.length() > 0 ? text.substring(0, 1).toUpperCase() + text.substring(1) : text;
    }

    private void message(String text)
    {
        // Every message after the first on a listing line is separated by <br>.
        if (lineWritten) out.print("<br>");
        out.print(text);
        lineWritten = true;
    }

    private void addAll(Map map, List ids)
    {
        for (Iterator it = ids.iterator(); it.hasNext();)
        {
            map.put(it.next(), "");
        }
    }

    private boolean isOn(String field)
    {
        return !wiMap.get(field).equals("");
    }
}

/*
 * Base class for routines that import project elements (pages, combos, grids, downloads, uploads,
 * events, reports and webservices) from a source project and report each one in an HTML table.
 * Each execute method fixes a type key, a header and a no-match message, then calls importElement.
 * importElement reads comma-separated masks stored in wiMap under that key, resolves them to files
 * with getFiles, and passes each file name to an abstract hook that the subclass supplies.
 * srcproj, wiMap and out must be set before any execute call, and srcpage must be set before
 * components is used.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.component.AbstractActionElement;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extrai de imports todo o <b>codigo comum</b>. As subclasses devem herdar desta.<br>
 * 
 */
public abstract class AbstractImport
{

    protected PageBuilder srcpage;
    protected ProjectBuilder srcproj;
    protected WIMap wiMap;

    protected PrintWriter out;

    protected Map imported = new HashMap();

    protected Map pageCombos, pageGrids, pageDownloads,
            pageUploads, pageReports;
    /**
     * Affects only the listing of pages; importElement always lists every other type recursively.
     */
    protected boolean recursivePages = false;
    // Indica para copiar as referências já existentes
    protected boolean copyrefs, copybds, copyhosts;

    protected boolean newrefs = true, newbds = true, newhosts = true;
    /**
     * importFiles resets these three flags to false before each file's line, so the hooks start
     * every line with fresh state.
     */
    protected boolean lineWritten;
    protected boolean dbsListed, hostsListed;


    // Retorna um elemento do tipo 'type' com 'seq' da pré-página ou, se where == 2, da pós-página
    protected AbstractActionElement components(String type, String seq, int where)
    {
        // Any value of where other than 2, including 0 or 1, selects the pre-page.
        AbstractPageAction element = srcpage.getPrePage();
        if ( where == 2 )
        {
            element = srcpage.getPosPage();
        }
        return element.getPageElement( type, seq );
    }

    /**
     * Lista os arquivos que atendem às máscaras (separadas por vírgula) informadas em 'field'.
     *
     * @param field
     * @param recursive
     * @return os arquivos encontrados ou null se não houver máscara
     */
    protected String[] getFiles(String field, boolean recursive)
    {
        String mask = wiMap.get(field);
        // A blank mask returns null, which importElement treats as nothing requested and writes no
        // table at all; an empty array instead produces a table with the no-match message.
        if (mask.trim().equals(""))
        {
            return null;
        }
        List<String> files = new ArrayList();
        List<String> fileList = StringA.pieceAsList(mask, ",", 0, 0, false);
        for (Iterator it = fileList.iterator(); it.hasNext();)
        {
            mask = (String) it.next();
            mask = mask.trim();
            // A mask without a wildcard gets the default extension, so "cad" becomes "cad.xml", or
            // "cad.jrxml" for reports. A wildcard mask such as "cad*" is left as it is and can
            // match other extensions, which importFiles later skips.
            if (mask.indexOf("*") == -1)
            {
                mask += ("reports".equals(field) ? ".jrxml" : ".xml");
            }

            String prefix = "";
            // The base directory comes from the project definition for this type key, so each type
            // is listed from its own folder.
            String dir = Directory.prjDef(srcproj, field);

            // tratar se tem subdiretorio no file
            if (mask.indexOf("/") != -1)
            {
                int i = mask.lastIndexOf("/");
                prefix = mask.substring(0, i + 1);
                dir += "/" + prefix;
                mask = mask.substring(i + 1);
                String[] fNames = Function.listDir(dir, mask, false,
                        recursive, true);
                for (int j = 0; j < fNames.length; j++)
                {
                    files.add(prefix + fNames[j]);
                }
            }
            else
            {
                String[] fNames = Function.listDir(dir, mask, false,
                        recursive, true);
                files.addAll(Arrays.asList(fNames));
            }
        }
        // Overlapping masks are not deduplicated, so a file matched twice is imported twice.
        return files.toArray(new String[files.size()]);
    }

    /**
     * Importa todas as páginas a partir das máscaras informadas.
     *
     */
    protected void executePages()
    {
        String header = i18n("Páginas Importadas");
        String footer = i18n("Nenhuma página atende às máscaras");
        String type = "pages";
        importElement(type, header, footer);
    }

    /**
     * Importa todas as combos a partir das máscaras informadas.
     *
     */
    protected void executeCombos()
    {
        String header = i18n("Combos Importadas");
        String footer = i18n("Nenhuma combo atende às máscaras");
        String type = "combos";
        importElement(type, header, footer);
    }

    /**
     * Importa todas os grids a partir das máscaras informadas.
     *
     */
    protected void executeGrids()
    {
        String header = i18n("Grids Importados");
        String footer = i18n("Nenhum grid atende às máscaras");
        String type = "grids";
        importElement(type, header, footer);
    }

    /**
     * Importa todas os downloads a partir das máscaras informadas.
     *
     */
    protected void executeDownloads()
    {
        String header = i18n("Downloads Importados");
        String footer = i18n("Nenhum download atende às máscaras");
        String type = "downloads";
        importElement(type, header, footer);
    }

    /**
     * Importa todas os uploads a partir das máscaras informadas.
     *
     */
    protected void executeUploads()
    {
        String header = i18n("Uploads Importados");
        String footer = i18n("Nenhum upload atende às máscaras");
        String type = "uploads";
        importElement(type, header, footer);
    }

    /**
     * Importa todas os eventos a partir das máscaras informadas.
     *
     */
    protected void executeEvents()
    {
        String header = i18n("Eventos Importados");
        String footer = i18n("Nenhum evento atende às máscaras");
        String type = "events";
        importElement(type, header, footer);

        // Se há eventos, copia o wievent.js para o projeto
        String[] files = getFiles(type, true);
        if (null != files && files.length > 0)
        {
            // The destination is the project returned by DevelParams, not srcproj.
            ProjectBuilder prj = (ProjectBuilder) DevelParams.getProject();
            String dest = Directory.prjPath(prj, "js/wievent.js");
            Function.copyFile(Directory.getBuilderDir() + "/wievent.js", dest, true);

            // CVS
            if (!prj.getCvsUser().equals(""))
            {
                new CvsFunction().add(dest);
            }
        }
    }

    /**
     * Importa todas os relatórios a partir das máscaras informadas.
     *
     */
    protected void executeReports()
    {
        String header = i18n("Relatórios Importados");
        String footer = i18n("Nenhum relatório atende às máscaras");
        String type = "reports";
        importElement(type, header, footer);
    }

    /**
     * Importa todas os webservices a partir das máscaras informadas.
     *
     */
    protected void executeWebServices()
    {
        String header = i18n("WebServices Importados");
        String footer = i18n("Nenhum webservice atende às máscaras");
        String type = "webservices";
        importElement(type, header, footer);
    }

    /**
     * Importa os arquivos do tipo informado e escreve a tabela de resultado.
     *
     * @param type
     * @param header
     * @param footer
     */
    private void importElement(String type, String header,
            String footer)
    {
        boolean isRecursive = "pages".equals(type) ? recursivePages
                : true;
        String[] files = getFiles(type, isRecursive);
        if (null == files)
        {
            // When no masks are given, nothing is written for this type, not even the header.
            return;
        }
        // The count passed to the header includes files that importFiles later skips because their
        // extension is wrong.
        writeHeader(out, header, files.length);
        if (files.length > 0)
        {
            importFiles(type, files);
        }
        else
        {
            out.println("<tr><td class='textoC' colspan=2 align='center'>"
                    + footer + "</td></tr>");
        }
        // The table is closed in both branches, after either the file rows or the single no-match
        // row.
        out.println("</table>");
    }

    /**
     * Faz a importação de cada arquivo.
     *
     * @param type
     * @param files
     */
    private void importFiles(String type, String[] files)
    {
        String ext = ".xml";
        if ("reports".equals(type))
        {
            ext = ".jrxml";
        }
        for (int i = 0; i < files.length; i++)
        {
            // Wildcard masks can return files with other extensions; those files get no row at
            // all.
            if (!files[i].endsWith(ext))
            {
                continue;
            }

            String name = StringA.piece(files[i], ext, 1);
            // Pages keep their subdirectory path, so "adm/cad" stays "adm/cad". Every other type
            // keeps only the part after the last slash, so "adm/cad" becomes "cad".
            if (! "pages".equals(type))
            {
                name = name.substring(name.lastIndexOf("/") + 1);
            }

            // The flags are reset before writeLineBegin so that the hook for this file cannot see
            // listing state left over from the previous file.
            dbsListed = hostsListed = lineWritten = false;
            writeLineBegin(name);

            // Top-level imports always pass parentNew as false. The true case is left to whichever
            // hooks import a referenced element on behalf of a new parent.
            if ("combos".equals(type))
            {
                refCombo(name, false);
            }
            else if ("grids".equals(type))
            {
                refGrid(name, false);
            }
            else if ("downloads".equals(type))
            {
                refDownload(name, false);
            }
            else if ("uploads".equals(type))
            {
                refUpload(name, false);
            }
            else if ("events".equals(type))
            {
                refEvent(name);
            }
            else if ("reports".equals(type))
            {
                refReport(name, false);
            }
            else if ("webservices".equals(type))
            {
                refWebService(name);
            }
            else if ("pages".equals(type))
            {
                importPage(name);
            }
            // Each row is closed here no matter what the hook wrote. A type with no matching
            // branch still gets a row that contains only its name.
            out.println("</td></tr>");
        }
    }


    /**
     * Receives the page name with its subdirectory path kept, as described in importFiles.
     */
    protected abstract void importPage(String pagename);

    /**
     * Receives the number of files found by getFiles before extension filtering.
     */
    protected abstract void writeHeader(PrintWriter out, String msg, int length);

    /**
     * seq is the file name with the extension removed and without a directory part.
     */
    protected abstract void refCombo(String seq, boolean parentNew);

    protected abstract void refGrid(String seq, boolean parentNew);

    protected abstract void refDownload(String seq, boolean parentNew);

    protected abstract void refUpload(String seq, boolean parentNew);

    protected abstract void refEvent(String seq);

    protected abstract void refReport(String seq, boolean parentNew);

    protected abstract void refWebService(String seq);


    /**
     * Called once per imported file before its hook runs; importFiles closes the row afterwards
     * with "</td></tr>".
     */
    protected abstract void writeLineBegin(String name);


    protected String i18n(String text)
    {
        // Every header and message in this class goes through this method, using the current wiMap
        // for the translation context.
        return DevelFunction.i18n(wiMap, text);
    }
}

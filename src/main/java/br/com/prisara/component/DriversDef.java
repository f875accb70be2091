package br.com.prisara.component;

import br.com.prisara.devel.Directory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Lista de aliases de drivers JDBC conhecidos pelo builder, lida de
 * WEB-INF/drivers.def do builder:<br>
 * &lt;DRIVERS SHOWONLYFOUNDS="ON|OFF"&gt;&lt;JDBC ID DESCRIPTION CLASS
 * TEMPLATE/&gt;...&lt;/DRIVERS&gt;
 */
public class DriversDef
{
    /**
     * Definição carregada.
     */
    private static DriversDef cache;

    /**
     * Arquivo da definição carregada.
     */
    private static String cacheFile = "";

    /**
     * Data de modificação do arquivo da definição carregada.
     */
    private static long cacheTime;

    /**
     * Raiz da definição.
     */
    private Element root;

    /**
     * Construtor.
     *
     * @param root Raiz da definição.
     */
    private DriversDef(Element root)
    {
        this.root = root;
    }

    /**
     * Retorna a definição de drivers do builder, lida uma vez e relida
     * quando o arquivo muda.
     *
     * @return a definição.
     *
     * @throws IOException quando o arquivo não pode ser lido.
     */
    public static synchronized DriversDef getJDBCAliases() throws IOException
    {
        // The method is synchronized because the three static cache fields must change together.
        File file = new File(Directory.bldConf("drivers.def"));
        // A missing file fails on every call, even with a cached copy, so a deleted drivers.def is
        // never served from memory.
        if (!file.isFile())
        {
            throw new IOException("drivers.def não encontrado: " + file.getPath());
        }
        // The cache is reused only while both path and modification time match; editing the file
        // changes the time and forces a reread.
        if ((cache != null) && cacheFile.equals(file.getPath()) && (cacheTime == file.lastModified()))
        {
            return cache;
        }
        try
        {
            Document doc = new SAXBuilder().build(file);
            // The cache fields change only after a successful parse; an invalid file leaves the
            // old cache and is parsed again, and fails again, on every call until it is fixed.
            cache = new DriversDef(doc.getRootElement());
            cacheFile = file.getPath();
            cacheTime = file.lastModified();
            return cache;
        }
        catch (JDOMException e)
        {
            // Wrapped so callers handle a single exception type; only the message is kept, not the
            // cause.
            throw new IOException("drivers.def inválido: " + e.getMessage());
        }
    }

    /**
     * @return true quando o combo de conexões lista só os drivers
     *         encontrados.
     */
    public static boolean getJDBCShowOnlyFounds()
    {
        try
        {
            // Any read error, from a missing or invalid file, becomes false instead of an
            // exception.
            return getJDBCAliases().root.getAttributeValue("SHOWONLYFOUNDS", "").equalsIgnoreCase("ON");
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * @return Nova lista dos aliases (JdbcAlias).
     */
    public List get()
    {
        List list = new ArrayList();
        Iterator it = this.root.getChildren("JDBC").iterator();
        while (it.hasNext())
        {
            list.add(new JdbcAlias((Element) it.next()));
        }
        return list;
    }
}

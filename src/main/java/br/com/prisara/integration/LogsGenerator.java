package br.com.prisara.integration;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import br.com.prisara.util.AbstractLog;

/**
 * Log de texto acrescentado, uma instância por arquivo. Cada entrada é uma
 * linha <code>yyyy-MM-dd HH:mm:ss;página;usuário;ip;texto</code>, seguida das
 * linhas de detalhe, quando houver.
 */
public class LogsGenerator extends AbstractLog
{
    /** Instâncias por caminho absoluto do arquivo */
    private static final Map instances = new HashMap();

    private final File file;

    private LogsGenerator(File file)
    {
        super(file);
        this.file = file;
    }

    /**
     * Retorna a instância compartilhada do log dir/fileName, criando o
     * diretório se preciso.
     *
     * @param dir      Diretório do log
     * @param fileName Nome do arquivo
     * @return O log
     */
    public static LogsGenerator getInstance(String dir, String fileName)
    {
        // A null dir means the working directory; making the folder absolute keeps the map key the
        // same however the path was spelled.
        File folder = new File(dir == null ? "" : dir).getAbsoluteFile();
        if (!folder.isDirectory())
        {
            folder.mkdirs();
        }
        File file = new File(folder, fileName == null ? "" : fileName);
        String key = file.getAbsolutePath();
        // Lookup and insert share one lock, so two threads asking for the same path get the same
        // instance and never create two writers for one file.
        synchronized (instances)
        {
            LogsGenerator log = (LogsGenerator) instances.get(key);
            if (log == null)
            {
                log = new LogsGenerator(file);
                instances.put(key, log);
            }
            return log;
        }
    }

    /**
     * Acrescenta uma entrada ao log.
     *
     * @param page   Página
     * @param user   Usuário
     * @param ip     Endereço IP
     * @param text   Texto da entrada
     * @param detail Linhas de detalhe, ou null
     */
    public synchronized void write(String page, String user, String ip, String text, String detail)
    {
        PrintWriter pw = getWriter(file);
        // With no writer the entry is dropped without any error.
        if (pw == null)
        {
            return;
        }
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + ";" + nvl(page) + ";" + nvl(user) + ";" + nvl(ip) + ";" + nvl(text);
        // The lock on the writer keeps an entry's main line and its detail lines together.
        synchronized (pw)
        {
            pw.println(line);
            if (detail != null)
            {
                pw.println(detail);
            }
            // Each entry is flushed at once, so it is in the file before write returns.
            pw.flush();
        }
    }

    private static String nvl(String s)
    {
        return (s == null) ? "" : s;
    }
}

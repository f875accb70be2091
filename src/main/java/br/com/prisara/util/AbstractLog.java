package br.com.prisara.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base dos geradores de log. Mantém um único writer aberto por arquivo de log, num registro
 * estático indexado pelo caminho absoluto do arquivo.
 */
public abstract class AbstractLog
{
	/**
	 * This map is shared by every instance, so all logs on one path use the same writer.
	 */
	private static final Map writers = new HashMap();

	private final File logFile;

	/** Log sem arquivo: as linhas vão para System.err. */
	protected AbstractLog()
	{
		this(null);
	}

	/** Log gravado (acrescentado) em logFile. */
	protected AbstractLog(File logFile)
	{
		this.logFile = logFile;
	}

	/**
	 * O writer aberto (modo acrescentar) do arquivo, registrado para close(File). Cria os
	 * diretórios que faltam. Devolve null quando o arquivo não pode ser aberto.
	 */
	protected static PrintWriter getWriter(File file)
	{
		// The key is the absolute path, so relative and absolute names of one file share a writer.
		String key = file.getAbsolutePath();
		// Lookup and creation happen under one lock, so two threads cannot open the same file
		// twice.
		synchronized (writers)
		{
			PrintWriter pw = (PrintWriter) writers.get(key);
			if (pw == null)
			{
				try
				{
					File parent = file.getAbsoluteFile().getParentFile();
					if (parent != null)
					{
						parent.mkdirs();
					}
					// The file is opened in append mode as ISO-8859-1. Characters outside that set
					// are written as '?'.
					pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true),
						Charset.forName("ISO-8859-1")));
					writers.put(key, pw);
				}
				catch (IOException e)
				{
					// Failures are not cached, so the next write tries to open the file again.
					return null;
				}
			}
			return pw;
		}
	}

	/**
	 * Fecha e esquece o writer aberto no arquivo, se houver.
	 */
	public static void close(File logFile)
	{
		if (logFile == null)
		{
			return;
		}
		PrintWriter pw;
		synchronized (writers)
		{
			// The writer is removed under the registry lock and closed under its own lock, so a
			// line being written finishes first. A later write reopens the file.
			pw = (PrintWriter) writers.remove(logFile.getAbsolutePath());
		}
		if (pw != null)
		{
			synchronized (pw)
			{
				pw.close();
			}
		}
	}

	/**
	 * Acrescenta uma linha de erro.
	 */
	public void write(String source, String key, String message)
	{
		writeEntry(source, key, message, null);
	}

	/**
	 * Acrescenta o erro com o seu stack trace.
	 */
	public void write(String source, String key, Throwable error)
	{
		writeEntry(source, key, error == null ? "" : String.valueOf(error), error);
	}

	private void writeEntry(String source, String key, String message, Throwable error)
	{
		// A new SimpleDateFormat is made on each call because that class is not thread-safe.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
			+ " [" + (source == null ? "" : source) + "] " + (key == null ? "" : key) + ": "
			+ (message == null ? "" : message);
		if (logFile == null)
		{
			// Locking System.err keeps a stack trace together with its line.
			synchronized (System.err)
			{
				System.err.println(line);
				if (error != null)
				{
					error.printStackTrace(System.err);
				}
			}
			return;
		}
		PrintWriter pw = getWriter(logFile);
		if (pw == null)
		{
			return;
		}
		synchronized (pw)
		{
			pw.println(line);
			if (error != null)
			{
				error.printStackTrace(pw);
			}
			// Each entry is flushed, so lines reach the file without waiting for close.
			pw.flush();
		}
	}
}

package br.com.prisara.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Leitura e gravação simples de um arquivo texto (ISO-8859-1). O arquivo só é aberto no
 * primeiro uso; readText e writeText liberam o arquivo sozinhos.
 */
public class FileIO
{
	private static final Charset CHARSET = Charset.forName("ISO-8859-1");

	private final File file;
	private boolean append;
	private boolean written;
	private BufferedReader reader;
	private int lineNumber;
	private Writer writer;

	/**
	 * @param mode 'r' para leitura ou 'w' para gravação (o arquivo só é aberto no primeiro uso)
	 */
	public FileIO(String path, char mode)
	{
		// A null path becomes "", so readers find no file instead of throwing.
		file = new File(path == null ? "" : path);
	}

	public String readText()
	{
		// A missing path or a directory returns "", the same as an empty file.
		if (!file.isFile())
		{
			return "";
		}
		Reader in = null;
		try
		{
			in = new InputStreamReader(new FileInputStream(file), CHARSET);
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				sb.append(buf, 0, n);
			}
			return sb.toString();
		}
		catch (IOException e)
		{
			// On a read error the text read so far is dropped.
			return "";
		}
		finally
		{
			closeQuietly(in);
		}
	}

	public List readTextList()
	{
		List lines = new ArrayList();
		if (!file.isFile())
		{
			return lines;
		}
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET));
			String line;
			while ((line = in.readLine()) != null)
			{
				lines.add(line);
			}
		}
		catch (IOException e)
		{
			// devolve as linhas lidas até o erro
		}
		finally
		{
			closeQuietly(in);
		}
		return lines;
	}

	/**
	 * Lê a próxima linha para buf.
	 * @return o número (a partir de 1) da linha lida, ou 0 no fim do arquivo
	 */
	public int readLine(StringA buf)
	{
		String line = null;
		try
		{
			// The reader opens on the first call and stays open until close(); line numbers count
			// from that opening.
			if (reader == null)
			{
				if (!file.isFile())
				{
					buf.set("");
					// A missing file looks the same as end of file.
					return 0;
				}
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET));
				lineNumber = 0;
			}
			line = reader.readLine();
		}
		catch (IOException e)
		{
			// A read error is treated as end of file.
			line = null;
		}
		if (line == null)
		{
			buf.set("");
			return 0;
		}
		lineNumber++;
		buf.set(line);
		return lineNumber;
	}

	public void writeText(String text)
	{
		try
		{
			openWriter();
			writer.write(text == null ? "" : text);
			writer.flush();
		}
		catch (IOException e)
		{
			// falha de gravação: o arquivo fica como estiver
		}
		finally
		{
			// writeText always closes, so each call reopens the file.
			closeQuietly(writer);
			writer = null;
		}
	}

	public void writeln(String line)
	{
		try
		{
			openWriter();
			writer.write(line == null ? "" : line);
			writer.write(System.getProperty("line.separator", "\n"));
			writer.flush();
		}
		catch (IOException e)
		{
			// writeln keeps the writer open between calls and drops it only on error; the caller
			// must call close().
			closeQuietly(writer);
			writer = null;
		}
	}

	public void setAppend(boolean append)
	{
		// This only matters for the first opening; after a write, reopening always appends.
		this.append = append;
	}

	public void close()
	{
		closeQuietly(reader);
		reader = null;
		closeQuietly(writer);
		writer = null;
	}

	public File getFile()
	{
		return file;
	}

	private void openWriter() throws IOException
	{
		if (writer != null)
		{
			return;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		// The first opening truncates unless append is set. Later reopenings append, so writeText
		// followed by writeln keeps both texts.
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append || written), CHARSET));
		written = true;
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				// nada a fazer
			}
		}
	}
}

package br.com.prisara.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Gravador de XML em arquivo (ISO-8859-1). Elementos que só contêm elementos são indentados;
 * textos e CDATA são gravados sem alteração.
 */
public class Outputter
{
	private static final String ENCODING = "ISO-8859-1";
	private static final String INDENT = "  ";

	/** Modelo de formatação (layout.xml do builder); a saída não depende dele. */
	private final Document template;
	private boolean fileTag = true;

	public Outputter()
	{
		this(null);
	}

	public Outputter(Document template)
	{
		this.template = template;
	}

	/**
	 * Define se a declaração &lt;?xml version="1.0" encoding="..."?&gt; é gravada.
	 */
	public void putFileTag(boolean on)
	{
		fileTag = on;
	}

	/**
	 * Grava doc em file, criando ou sobrescrevendo o arquivo.
	 * @return true quando gravou, false em qualquer erro
	 */
	public boolean output(Document doc, File file)
	{
		if (doc == null || file == null)
		{
			return false;
		}
		OutputStream out = null;
		try
		{
			// indent() replaces whitespace text nodes, so it works on a clone and the caller's
			// document is left as it was.
			Document copy = (Document) doc.clone();
			if (copy.hasRootElement())
			{
				indent(copy.getRootElement(), 0);
			}
			// Raw format adds no whitespace of its own: the only indentation written is what
			// indent() inserted, and text and CDATA go out as they are.
			Format format = Format.getRawFormat();
			format.setEncoding(ENCODING);
			format.setLineSeparator("\n");
			format.setOmitDeclaration(!fileTag);
			// The document is serialized into memory first, so a formatting failure returns false
			// before the file is opened or truncated.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			new XMLOutputter(format).output(copy, buffer);
			out = new FileOutputStream(file);
			buffer.writeTo(out);
			out.close();
			// Cleared so the finally block does not close the stream a second time.
			out = null;
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			return false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					// já houve erro
				}
			}
		}
	}

	/**
	 * Indenta os elementos cujo conteúdo é só de elementos (e espaços). Elementos com texto,
	 * CDATA ou conteúdo misto ficam como estão.
	 */
	private static void indent(Element e, int level)
	{
		List content = e.getContent();
		boolean hasElement = false;
		for (Iterator it = content.iterator(); it.hasNext();)
		{
			Object c = it.next();
			if (c instanceof Element)
			{
				hasElement = true;
			}
			else if (c instanceof CDATA || c instanceof EntityRef)
			{
				// Returning here also skips the whole subtree, so whitespace inside mixed content
				// is never touched.
				return;
			}
			else if (c instanceof Text && ((Text) c).getText().trim().length() > 0)
			{
				return;
			}
		}
		if (!hasElement)
		{
			return;
		}
		// Old whitespace text nodes are dropped; comments and processing instructions are kept and
		// padded like elements.
		List kids = new ArrayList();
		for (Iterator it = content.iterator(); it.hasNext();)
		{
			Object c = it.next();
			if (!(c instanceof Text))
			{
				kids.add(c);
			}
		}
		e.removeContent();
		// Example at level 1: each child gets "\n" plus two indents (4 spaces) before it, and the
		// closing tag gets "\n" plus one indent (2 spaces).
		String pad = pad(level + 1);
		for (Iterator it = kids.iterator(); it.hasNext();)
		{
			Object c = it.next();
			e.addContent(new Text(pad));
			e.addContent((org.jdom.Content) c);
			if (c instanceof Element)
			{
				indent((Element) c, level + 1);
			}
		}
		e.addContent(new Text(pad(level)));
	}

	private static String pad(int level)
	{
		StringBuffer sb = new StringBuffer("\n");
		for (int i = 0; i < level; i++)
		{
			sb.append(INDENT);
		}
		return sb.toString();
	}
}

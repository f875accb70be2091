package br.com.prisara.xml;

import java.io.File;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Leitor de XML (arquivo ou texto). Falhas são indicadas por null, nunca por exceção.
 */
public class Inputter
{
	public Inputter()
	{
	}

	/**
	 * @return o documento lido, ou null quando o arquivo não existe ou não é XML bem formado
	 */
	public Document input(File file)
	{
		// isFile() also turns away directories and missing paths, so build() is only tried on an
		// existing regular file.
		if (file == null || !file.isFile())
		{
			return null;
		}
		try
		{
			return builder().build(file);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return o documento do texto XML, ou null quando o texto não é XML bem formado
	 */
	public Document input(String xmlText)
	{
		if (xmlText == null)
		{
			return null;
		}
		try
		{
			return builder().build(new StringReader(xmlText));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static SAXBuilder builder()
	{
		SAXBuilder builder = new SAXBuilder(false);
		builder.setIgnoringElementContentWhitespace(false);
		try
		{
			// Keeps the non-validating parser from loading an external DTD named in a DOCTYPE, so
			// reading does not depend on that DTD being reachable.
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (RuntimeException e)
		{
			// parser sem esse recurso
		}
		return builder;
	}
}

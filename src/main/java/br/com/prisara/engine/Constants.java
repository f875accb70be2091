package br.com.prisara.engine;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;

/**
 * Leitor do arquivo de constantes de um projeto (WEB-INF/constants.xml), no formato
 * <pre>
 * &lt;CONSTANTS&gt;
 *   &lt;CONSTANT NAME="nome"&gt;valor&lt;/CONSTANT&gt;
 * &lt;/CONSTANTS&gt;
 * </pre>
 */
public class Constants
{
	/**
	 * Coloca cada constante do arquivo em target (nome -> valor). Não faz nada quando o
	 * arquivo não existe ou não pode ser lido.
	 */
	public static void populate(File constantsFile, WIMap target)
	{
		if (constantsFile == null || target == null)
		{
			return;
		}
		Document doc = new Inputter().input(constantsFile);
		// A missing document or one without a root element leaves target untouched.
		if (doc == null || !doc.hasRootElement())
		{
			return;
		}
		for (Iterator it = doc.getRootElement().getChildren("CONSTANT").iterator(); it.hasNext();)
		{
			Element constant = (Element) it.next();
			String name = constant.getAttributeValue("NAME");
			// NAME is trimmed and blank or missing names are skipped. The value is the element
			// text, untrimmed.
			if (name != null && !name.trim().equals(""))
			{
				target.put(name.trim(), constant.getText());
			}
		}
	}
}

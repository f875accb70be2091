package br.com.prisara.util;

/**
 * Tradução dos textos (em português) do builder. Sem tabela de tradução, devolve o próprio texto.
 */
public class I18N
{
	public I18N()
	{
	}

	/**
	 * @return a tradução de text, ou o próprio text quando não há tradução
	 */
	public String get(String text)
	{
		// Null becomes "", so this never returns null.
		return text == null ? "" : text;
	}
}

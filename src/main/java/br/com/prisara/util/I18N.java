package br.com.prisara.util;

/**
 * Traducao dos textos (em portugues) do builder. Sem tabela de traducao, devolve o proprio texto.
 */
public class I18N
{
	public I18N()
	{
	}

	/**
	 * @return a traducao de text, ou o proprio text quando nao ha traducao
	 */
	public String get(String text)
	{
		return text == null ? "" : text;
	}
}

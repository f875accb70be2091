package br.com.prisara.devel.exception;

/**
 * Erro do builder cuja mensagem (em HTML) é mostrada ao usuário.
 */
public class WIException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message mensagem em HTML
	 */
	public WIException(String message)
	{
		super(message);
	}
}

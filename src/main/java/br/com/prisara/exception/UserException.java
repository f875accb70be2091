package br.com.prisara.exception;

/**
 * Erro que um conector informa ao usuário pela aplicação que o executa.
 */
public class UserException extends Exception
{
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
}

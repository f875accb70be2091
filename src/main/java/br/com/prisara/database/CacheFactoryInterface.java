package br.com.prisara.database;

/**
 * Suporte nativo de conexao Cache Factory.
 */
public interface CacheFactoryInterface
{
	/**
	 * @return a versao do suporte nativo
	 */
	String getVersion();
}

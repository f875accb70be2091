package br.com.prisara.database;

/**
 * Suporte nativo de conexão Cache Factory.
 */
public interface CacheFactoryInterface
{
	/**
	 * @return a versão do suporte nativo
	 */
	String getVersion();
}

package br.com.prisara.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Objeto de conexão específico do tipo de banco: guarda o tipo, os tempos limite e a conexão
 * aberta pelo DatabaseHandler, e informa o suporte nativo instalado.
 */
public class DatabaseManager
{
	private final String type;
	private Connection connection;
	private int loginTimeout;
	private int queryTimeout;

	/**
	 * @param type tipo de conexão (apelido JDBC, DATASOURCE, ODBC, CACHEFACTORY, MJAVA ou BRS)
	 */
	public DatabaseManager(String type)
	{
		// A null type becomes "", so usePreparedStatement never sees null.
		this.type = type == null ? "" : type;
	}

	/**
	 * @return true quando a classe de suporte nativo do tipo está disponível neste servidor
	 */
	public static boolean isNativeInstalled(String type)
	{
		String className = nativeClass(type);
		if (className == null)
		{
			return false;
		}
		try
		{
			// Loading the class is the whole test. Throwable is caught, so a missing class and a
			// failing static initializer both mean not installed.
			Class.forName(className);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	public String getType()
	{
		return type;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void setLoginTimeout(int seconds)
	{
		loginTimeout = seconds;
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}

	public void setQueryTimeout(int seconds)
	{
		queryTimeout = seconds;
	}

	public int getQueryTimeout()
	{
		return queryTimeout;
	}

	/**
	 * @return nome do tipo de dado -> código java.sql.Types (texto decimal), vazio sem conexão
	 */
	public Map getDataTypes()
	{
		Map types = new LinkedHashMap();
		if (connection == null)
		{
			return types;
		}
		java.sql.ResultSet rs = null;
		try
		{
			rs = connection.getMetaData().getTypeInfo();
			while (rs.next())
			{
				String name = rs.getString("TYPE_NAME");
				// When a driver reports the same type name twice, the first entry wins. The map
				// keeps the order the driver reports.
				if (name != null && !types.containsKey(name))
				{
					// The code is stored as decimal text, so VARCHAR gives "12".
					types.put(name, String.valueOf(rs.getInt("DATA_TYPE")));
				}
			}
		}
		catch (SQLException e)
		{
			// devolve os tipos lidos até o erro
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e)
				{
					// nada a fazer
				}
			}
		}
		return types;
	}

	/**
	 * @return false para os tipos nativos, que recebem os valores como literais no SQL
	 */
	public boolean usePreparedStatement()
	{
		// CACHEFACTORY matches as a prefix, MJAVA and BRS only exactly. The type is compared in
		// upper case and is not trimmed.
		String t = type.toUpperCase();
		return !(t.startsWith("CACHEFACTORY") || t.equals("MJAVA") || t.equals("BRS"));
	}

	private static String nativeClass(String type)
	{
		// Unlike usePreparedStatement, this trims and needs an exact match, so "CACHEFACTORY2"
		// uses literals but has no native class.
		if (type != null && type.trim().equalsIgnoreCase("CACHEFACTORY"))
		{
			return "br.com.prisara.database.ConnectionCacheFactory";
		}
		return null;
	}
}

package br.com.prisara.database;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de uma consulta, já lido do banco: cursor de linhas (a partir de 1) e acesso aos
 * valores das colunas como texto ("" para NULL).
 */
public class ResultSet
{
	private final ResultSetMetaData metaData;
	private final List rows;
	private final String[] labels;
	private final String[] names;
	private int current;

	/**
	 * @param metaData metadados do resultado (válidos mesmo depois de fechada a conexão)
	 * @param rows as linhas, cada uma um String[] na ordem das colunas
	 */
	public ResultSet(ResultSetMetaData metaData, List rows)
	{
		this.metaData = metaData;
		// A null row list becomes an empty list, so next() and column() never have to check for
		// null.
		this.rows = rows == null ? new ArrayList() : rows;
		int count = 0;
		try
		{
			// When the metadata is missing or getColumnCount fails, there are no columns and
			// columnIndex always returns 0.
			count = metaData == null ? 0 : metaData.getColumnCount();
		}
		catch (SQLException e)
		{
			count = 0;
		}
		labels = new String[count];
		names = new String[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = read(metaData, i + 1, false);
			labels[i] = read(metaData, i + 1, true);
			// An empty label falls back to the column name, so columnNames() gives a label
			// wherever a name exists.
			if (labels[i].equals(""))
			{
				labels[i] = names[i];
			}
		}
	}

	/**
	 * Avança para a próxima linha.
	 * @return o número (a partir de 1) da linha atual, ou 0 no fim
	 */
	public int next()
	{
		if (current < rows.size())
		{
			current++;
			return current;
		}
		// Past the end, the cursor stays at size + 1, so column() returns "" and later calls to
		// next() keep returning 0.
		current = rows.size() + 1;
		return 0;
	}

	public String column(String name)
	{
		return column(columnIndex(name));
	}

	public String column(int index)
	{
		if (current < 1 || current > rows.size() || index < 1)
		{
			return "";
		}
		// Each row must be an Object[], and a String[] fits. Any other element type throws
		// ClassCastException.
		Object[] row = (Object[]) rows.get(current - 1);
		if (row == null || index > row.length || row[index - 1] == null)
		{
			return "";
		}
		return row[index - 1].toString();
	}

	/**
	 * @return a posição (a partir de 1) da coluna, sem diferenciar maiúsculas, ou 0
	 */
	public int columnIndex(String name)
	{
		if (name == null)
		{
			return 0;
		}
		// Labels are searched before names, so a label wins when it equals another column's real
		// name.
		for (int i = 0; i < labels.length; i++)
		{
			if (labels[i].equalsIgnoreCase(name))
			{
				return i + 1;
			}
		}
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equalsIgnoreCase(name))
			{
				return i + 1;
			}
		}
		return 0;
	}

	public String[] columnNames()
	{
		return (String[]) labels.clone();
	}

	public ResultSetMetaData getMetaData()
	{
		return metaData;
	}

	private static String read(ResultSetMetaData md, int column, boolean label)
	{
		try
		{
			String s = label ? md.getColumnLabel(column) : md.getColumnName(column);
			return s == null ? "" : s;
		}
		catch (SQLException e)
		{
			return "";
		}
	}
}

/*
 * Stores values under case-insensitive keys, keeping insertion order and the first spelling of
 * each key. A key with a delimiter before its last character is split at the first delimiter. The
 * head, ending in the delimiter, names a nested WIMap, and that map handles the rest recursively.
 * Reads only walk existing sub-maps, while putObj creates them through subMap. Each map locks only
 * itself, and the iterating methods work on a snapshot, so they hold no lock while recursing.
 */
package br.com.prisara.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Mapa de variáveis do framework. As chaves não diferenciam maiúsculas de minúsculas e
 * mantém a ordem de inserção. Uma chave terminada pelo delimitador (por padrão '.') nomeia
 * um sub-mapa; "a.b" é a chave "b" do sub-mapa "a.".
 */
public class WIMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final char delimiter;
	private final boolean flag;
	/** chave em minúsculas -> Entry */
	private final LinkedHashMap entries = new LinkedHashMap();

	/** Uma entrada: a chave como foi escrita na primeira vez e o seu valor. */
	private static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String key;
		Object value;

		Entry(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}
	}

	public WIMap()
	{
		this('.', true);
	}

	public WIMap(boolean flag)
	{
		this('.', flag);
	}

	public WIMap(char delimiter, boolean flag)
	{
		this.delimiter = delimiter;
		this.flag = flag;
	}

	public String get(String key)
	{
		Object value = getObj(key);
		// Missing keys and non-String values, such as a sub-map, both read as "".
		if (value instanceof String)
		{
			return (String) value;
		}
		return "";
	}

	public void put(String key, String value)
	{
		putObj(key, value == null ? "" : value);
	}

	public void put(String key, int value)
	{
		putObj(key, String.valueOf(value));
	}

	public Object getObj(String key)
	{
		if (key == null)
		{
			return null;
		}
		int pos = splitPos(key);
		if (pos >= 0)
		{
			Object sub = local(key.substring(0, pos + 1));
			if (sub instanceof WIMap)
			{
				return ((WIMap) sub).getObj(key.substring(pos + 1));
			}
			return null;
		}
		return local(key);
	}

	public void putObj(String key, Object value)
	{
		if (key == null)
		{
			return;
		}
		// A null value removes the key instead of being stored, so no entry ever holds null.
		if (value == null)
		{
			remove(key);
			return;
		}
		int pos = splitPos(key);
		if (pos >= 0)
		{
			// subMap replaces a non-map value stored under the head: put("a.", "x") followed by
			// put("a.b", "y") discards "x".
			subMap(key.substring(0, pos + 1)).putObj(key.substring(pos + 1), value);
			return;
		}
		synchronized (this)
		{
			String low = lower(key);
			// Re-putting a key in another case keeps the first spelling: put("Nome", "x") then
			// put("NOME", "y") leaves key "Nome" with value "y".
			Entry entry = (Entry) entries.get(low);
			if (entry == null)
			{
				entries.put(low, new Entry(key, value));
			}
			else
			{
				entry.value = value;
			}
		}
	}

	public void remove(String key)
	{
		if (key == null)
		{
			return;
		}
		int pos = splitPos(key);
		if (pos >= 0)
		{
			Object sub = local(key.substring(0, pos + 1));
			if (sub instanceof WIMap)
			{
				((WIMap) sub).remove(key.substring(pos + 1));
			}
			return;
		}
		synchronized (this)
		{
			entries.remove(lower(key));
		}
	}

	public boolean containsKey(String key)
	{
		return getObj(key) != null;
	}

	public synchronized boolean isEmpty()
	{
		return entries.isEmpty();
	}

	public synchronized void clear()
	{
		entries.clear();
	}

	public Set keySet()
	{
		Set result = new LinkedHashSet();
		Iterator it = snapshot().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry) it.next();
			if (isSubMap(entry))
			{
				Iterator sub = ((WIMap) entry.value).keySet().iterator();
				while (sub.hasNext())
				{
					result.add(entry.key + sub.next());
				}
			}
			else
			{
				result.add(entry.key);
			}
		}
		return result;
	}

	public Map getInternalMap()
	{
		Map result = new LinkedHashMap();
		Iterator it = snapshot().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry) it.next();
			// Only top-level entries are included, with sub-maps left as WIMap objects, unlike
			// getAsMap, which flattens them to full keys such as "a.b".
			result.put(entry.key, entry.value);
		}
		return result;
	}

	public Map getAsMap()
	{
		Map result = new LinkedHashMap();
		Iterator it = snapshot().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry) it.next();
			if (isSubMap(entry))
			{
				Iterator sub = ((WIMap) entry.value).getAsMap().entrySet().iterator();
				while (sub.hasNext())
				{
					Map.Entry e = (Map.Entry) sub.next();
					result.put(entry.key + e.getKey(), e.getValue());
				}
			}
			else
			{
				result.put(entry.key, entry.value);
			}
		}
		return result;
	}

	public void putAll(Map m)
	{
		if (m == null)
		{
			return;
		}
		Iterator it = new LinkedHashMap(m).entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() == null)
			{
				continue;
			}
			String key = e.getKey().toString();
			Object value = e.getValue();
			// Null values go through put and are stored as "", rather than removing the key.
			if (value == null || value instanceof String)
			{
				put(key, (String) value);
			}
			else
			{
				putObj(key, value);
			}
		}
	}

	public WIMap cloneMe()
	{
		WIMap copy = new WIMap(delimiter, flag);
		Iterator it = snapshot().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry) it.next();
			Object value = entry.value;
			if (isSubMap(entry))
			{
				// Sub-maps are cloned deeply, but every other value object is shared between the
				// original and the copy.
				value = ((WIMap) value).cloneMe();
			}
			copy.entries.put(lower(entry.key), new Entry(entry.key, value));
		}
		return copy;
	}

	public char getDelimiter()
	{
		return delimiter;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator it = getAsMap().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			// Writes one key=value line per flattened entry, with no trailing newline.
			sb.append(e.getKey()).append('=').append(e.getValue());
			if (it.hasNext())
			{
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** Posição do primeiro delimitador que separa um sub-mapa, ou -1. */
	private int splitPos(String key)
	{
		int pos = key.indexOf(delimiter);
		// A delimiter in last position does not split, so "a." is a plain local key; "a.b.c"
		// splits at position 1 into "a." and "b.c".
		if (pos >= 0 && pos < key.length() - 1)
		{
			return pos;
		}
		return -1;
	}

	private synchronized Object local(String key)
	{
		Entry entry = (Entry) entries.get(lower(key));
		return entry == null ? null : entry.value;
	}

	/** O sub-mapa da chave (terminada pelo delimitador), criado quando ausente. */
	private synchronized WIMap subMap(String key)
	{
		String low = lower(key);
		Entry entry = (Entry) entries.get(low);
		if (entry != null && entry.value instanceof WIMap)
		{
			return (WIMap) entry.value;
		}
		// The new sub-map inherits this map's delimiter and flag.
		WIMap sub = new WIMap(delimiter, flag);
		if (entry == null)
		{
			entries.put(low, new Entry(key, sub));
		}
		else
		{
			entry.value = sub;
		}
		return sub;
	}

	private synchronized java.util.List snapshot()
	{
		return new java.util.ArrayList(entries.values());
	}

	private boolean isSubMap(Entry entry)
	{
		// Only a WIMap stored under a key ending in the delimiter is flattened or deep-cloned; a
		// WIMap under any other key is treated as an ordinary value.
		return entry.value instanceof WIMap && entry.key.length() > 0
			&& entry.key.charAt(entry.key.length() - 1) == delimiter;
	}

	private static String lower(String key)
	{
		// A fixed locale keeps lowering independent of the default locale; Turkish, for example,
		// would map 'I' to a dotless i.
		return key.toLowerCase(Locale.ENGLISH);
	}
}

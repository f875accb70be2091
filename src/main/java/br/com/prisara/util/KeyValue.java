/*
 * Immutable key-value pair; a null key or value becomes an empty string, so neither getter returns
 * null.
 */
package br.com.prisara.util;

/**
 * Par (chave, valor) imutável.
 */
public class KeyValue
{
	private final String key;
	private final String value;

	public KeyValue(String key, String value)
	{
		this.key = key == null ? "" : key;
		this.value = value == null ? "" : value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}

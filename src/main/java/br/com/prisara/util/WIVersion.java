package br.com.prisara.util;

/**
 * Versao do builder.
 */
public class WIVersion
{
	/** Versao atual, em numeros separados por ponto. */
	public static final String VERSION = "3.3.12";
}

package br.com.prisara.util;

/**
 * Versão do builder.
 */
public class WIVersion
{
	/** Versão atual, em números separados por ponto. */
	public static final String VERSION = "3.3.12";
}

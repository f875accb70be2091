package br.com.prisara.integration;

/**
 * Acesso aos cabeçalhos HTTP oferecido pelo ambiente de execução aos conectores.
 */
public interface InterfaceHeaders
{
}

package br.com.prisara.integration;

/**
 * Contrato de uma classe Java que declara parâmetros para o builder.
 * A classe precisa de um construtor público sem argumentos.
 */
public interface InterfaceParameters
{
    /** @return Os parâmetros de entrada, possivelmente nenhum */
    JavaParameter[] getInputParameters();

    /** @return Os parâmetros de saída, possivelmente nenhum */
    JavaParameter[] getOutputParameters();
}

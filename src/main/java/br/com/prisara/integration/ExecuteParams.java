package br.com.prisara.integration;

import javax.servlet.http.HttpServletRequest;

/**
 * Dados da requisição da execução corrente de um conector.
 */
public class ExecuteParams
{
    /**
     * Stored as given; getHttpRequest returns this same object.
     */
    private HttpServletRequest request;

    /**
     * Cria os parâmetros da execução.
     *
     * @param request Requisição HTTP da página em execução
     */
    public ExecuteParams(HttpServletRequest request)
    {
        this.request = request;
    }

    /** @return A requisição HTTP da página em execução */
    public HttpServletRequest getHttpRequest()
    {
        return request;
    }
}

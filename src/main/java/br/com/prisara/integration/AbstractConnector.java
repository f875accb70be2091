package br.com.prisara.integration;

import br.com.prisara.exception.UserException;
import br.com.prisara.util.WIMap;

/**
 * Base dos conectores Java executados pelo ambiente de execução a partir do
 * pós-página. A subclasse implementa apenas execute.
 */
public abstract class AbstractConnector implements InterfaceParameters
{
    /**
     * Null until setParams is called. getParams returns whatever was set last.
     */
    private ExecuteParams params;

    /**
     * Construtor público sem argumentos, usado por reflexão.
     */
    public AbstractConnector()
    {
    }

    /**
     * Corpo do conector.
     *
     * @param wiMap   Contexto WI, lido e alterado pelo conector
     * @param aliases Bancos de dados da aplicação
     * @param headers Cabeçalhos HTTP
     * @throws UserException Erro a ser informado ao usuário
     */
    public abstract void execute(WIMap wiMap, DatabaseAliases aliases,
            InterfaceHeaders headers) throws UserException;

    /** @return Nenhum parâmetro de entrada */
    public JavaParameter[] getInputParameters()
    {
        // Subclasses that declare parameters override these. An empty array, never null, means
        // none.
        return new JavaParameter[0];
    }

    /** @return Nenhum parâmetro de saída */
    public JavaParameter[] getOutputParameters()
    {
        return new JavaParameter[0];
    }

    /** @return Os dados da execução corrente, definidos antes de execute */
    public ExecuteParams getParams()
    {
        return params;
    }

    /**
     * Define os dados da execução corrente. Chamado pelo ambiente de execução
     * antes de execute.
     *
     * @param params Dados da execução
     */
    public void setParams(ExecuteParams params)
    {
        this.params = params;
    }
}

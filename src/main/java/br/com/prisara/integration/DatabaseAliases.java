package br.com.prisara.integration;

/**
 * Bancos de dados da aplicação em execução, por apelido.
 */
public interface DatabaseAliases
{
    /**
     * Retorna o manipulador do banco, pronto para executar. O mesmo objeto é
     * devolvido para o mesmo apelido durante uma execução.
     *
     * @param alias Apelido do banco, como "aplicacao"
     * @return O manipulador ou null quando o apelido é desconhecido
     */
    DatabaseHandler get(String alias);
}

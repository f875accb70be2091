package br.com.prisara.integration;

/**
 * Parâmetro de entrada ou de saída declarado por um conector Java.
 * Os getters são chamados por reflexão pelo builder, por isso são públicos.
 */
public class JavaParameter
{
    private String varId;
    private String description;
    private String hint;
    /**
     * Starts as "" and setValue maps null to "", so no getter ever returns null.
     */
    private String value = "";

    /**
     * Cria o parâmetro com descrição, dica e valor vazios.
     *
     * @param varId Nome da variável
     */
    public JavaParameter(String varId)
    {
        // Delegates so the null-to-"" rule lives in one constructor.
        this(varId, "", "");
    }

    /**
     * Cria o parâmetro.
     *
     * @param varId       Nome da variável
     * @param description Descrição
     * @param hint        Dica de preenchimento
     */
    public JavaParameter(String varId, String description, String hint)
    {
        this.varId = (varId == null) ? "" : varId;
        this.description = (description == null) ? "" : description;
        this.hint = (hint == null) ? "" : hint;
    }

    /**
     * Define o valor do parâmetro.
     *
     * @param value Valor
     */
    public void setValue(String value)
    {
        this.value = (value == null) ? "" : value;
    }

    /** @return O nome da variável */
    public String getVarId()
    {
        return varId;
    }

    /** @return A descrição */
    public String getDescription()
    {
        return description;
    }

    /** @return A dica de preenchimento */
    public String getHint()
    {
        return hint;
    }

    /** @return O valor */
    public String getValue()
    {
        return value;
    }
}

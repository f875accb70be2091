package br.com.prisara.wicrud;

/**
 * Descrição de uma coluna da tabela para o gerador do formulário: uma linha de coluna_tabela
 * mais os metadados JDBC e as chaves importadas.
 */
public class CampoFormulario {

    /**
     * String fields start as "", and setters turn null into "", so their getters never return
     * null. tabelaOrigem is the exception.
     */
    private String nome = "";

    private String legenda = "";

    private String elemento = "";

    /**
     * Boolean flags default to false until set.
     */
    private boolean obrigatorio;

    private boolean filtro;

    private boolean objeto;

    private boolean buscaId;

    private boolean grid;

    private boolean chavePrimaria;

    private boolean autoIncremento;

    /**
     * Until set this is 0, which is java.sql.Types.NULL.
     */
    private int sqlType;

    /** Tabela referenciada pela chave estrangeira; null quando a coluna não é chave estrangeira. */
    private String tabelaOrigem = null;

    private String fKey = "";

    private String comboId = "";

    private String campoDescricao = "";

    public CampoFormulario() {
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nvl(nome);
    }

    public String getLegenda() {
        return legenda;
    }

    public void setLegenda(String legenda) {
        this.legenda = nvl(legenda);
    }

    /**
     * Nome do componente do usuário; o campo usa USR:#elemento.xml.
     */
    public String getElemento() {
        return elemento;
    }

    public void setElemento(String elemento) {
        this.elemento = nvl(elemento);
    }

    public boolean isObrigatorio() {
        return obrigatorio;
    }

    public void setObrigatorio(boolean obrigatorio) {
        this.obrigatorio = obrigatorio;
    }

    public boolean isFiltro() {
        return filtro;
    }

    public void setFiltro(boolean filtro) {
        this.filtro = filtro;
    }

    /**
     * A coluna está no formulário de edição.
     */
    public boolean isObjeto() {
        return objeto;
    }

    public void setObjeto(boolean objeto) {
        this.objeto = objeto;
    }

    /**
     * A coluna é usada para localizar o id gerado depois de uma inclusão.
     */
    public boolean isBuscaId() {
        return buscaId;
    }

    public void setBuscaId(boolean buscaId) {
        this.buscaId = buscaId;
    }

    /**
     * A coluna aparece no grid.
     */
    public boolean isGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    public boolean isChavePrimaria() {
        return chavePrimaria;
    }

    public void setChavePrimaria(boolean chavePrimaria) {
        this.chavePrimaria = chavePrimaria;
    }

    public boolean isAutoIncremento() {
        return autoIncremento;
    }

    public void setAutoIncremento(boolean autoIncremento) {
        this.autoIncremento = autoIncremento;
    }

    /**
     * Código java.sql.Types da coluna.
     */
    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * Tabela referenciada pela chave estrangeira, ou null.
     */
    public String getTabelaOrigem() {
        return tabelaOrigem;
    }

    public void setTabelaOrigem(String tabelaOrigem) {
        // Null is stored as given, unlike the other setters, because null means the column has no
        // foreign key.
        this.tabelaOrigem = tabelaOrigem;
    }

    /**
     * Chave importada no formato tabelaPK.colunaPK->tabelaFK.colunaFK.
     */
    public String getFKey() {
        return fKey;
    }

    public void setFKey(String fKey) {
        this.fKey = nvl(fKey);
    }

    public String getComboId() {
        return comboId;
    }

    public void setComboId(String comboId) {
        this.comboId = nvl(comboId);
    }

    /**
     * Coluna de descrição da tabela referenciada.
     */
    public String getCampoDescricao() {
        return campoDescricao;
    }

    public void setCampoDescricao(String campoDescricao) {
        this.campoDescricao = nvl(campoDescricao);
    }

    /**
     * This is the single rule that keeps the String fields non-null.
     */
    private static String nvl(String s) {
        return (s == null ? "" : s);
    }
}

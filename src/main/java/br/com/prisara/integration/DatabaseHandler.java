package br.com.prisara.integration;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.rowset.RowSetMetaDataImpl;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.database.DatabaseManager;
import br.com.prisara.database.ResultSet;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.AbstractLog;
import br.com.prisara.util.WIMap;

/**
 * Uma conexão com um banco de dados de projeto, descrita por id, tipo, URL
 * (ou apelido JNDI), usuário e senha. Executa SQL WI: <code>?|nome|</code>
 * vira um parâmetro <code>?</code> com o valor da variável e
 * <code>|nome|</code> é trocado pelo texto do valor.
 */
public class DatabaseHandler
{
    /** Carregadores dos drivers das pastas WEB-INF/lib dos projetos */
    private static final Map LIB_LOADERS = new HashMap();

    private String id;
    private String type;
    private String url;
    private String user;
    private String pass;

    private DatabaseManager manager;
    private Connection conn;
    private AbstractLog errorLog;
    private AbstractProject project;

    private String errorMessage = "";
    private String executedSQL = "";
    private WIMap executedParams = new WIMap(true);

    /**
     * Cria o manipulador, ainda sem conexão.
     *
     * @param id   Id do banco no projeto
     * @param type Tipo de conexão (apelido JDBC, DATASOURCE, ODBC ou nativo)
     * @param url  URL JDBC, DSN ODBC ou nome JNDI
     * @param user Usuário
     * @param pass Senha
     */
    public DatabaseHandler(String id, String type, String url, String user, String pass)
    {
        // nvl keeps every field non-null. type and url are also trimmed, so "ODBC " and "odbc"
        // take the same branch in connect.
        this.id = nvl(id);
        this.type = nvl(type).trim();
        this.url = nvl(url).trim();
        this.user = nvl(user);
        this.pass = nvl(pass);
        // The manager exists before any connection, so getDatabaseConnection can be configured
        // (timeouts) before connect.
        this.manager = new DatabaseManager(this.type);
    }

    /**
     * Abre a conexão. Em caso de falha isConnected() fica false e a mensagem
     * fica em getErrorMessage().
     */
    public void connect()
    {
        // An open connection is kept as is. errorMessage is not reset in that case.
        if (isConnected())
        {
            return;
        }
        errorMessage = "";
        conn = null;
        try
        {
            // The type is compared in upper case, so its case never matters.
            String t = type.toUpperCase();
            if (t.equals("DATASOURCE"))
            {
                DataSource ds = (DataSource) new InitialContext().lookup(url);
                // With an empty user, the no-argument getConnection is used, so the DataSource's
                // own credentials apply.
                conn = user.equals("") ? ds.getConnection() : ds.getConnection(user, pass);
            }
            else if (t.equals("ODBC"))
            {
                // A bare DSN gets the ODBC prefix: "vendas" becomes "jdbc:odbc:vendas". A full
                // jdbc: URL is used as given.
                conn = jdbcConnect(url.startsWith("jdbc:") ? url : "jdbc:odbc:" + url);
            }
            else if (isNative())
            {
                // Every CACHEFACTORY variant is checked under the single name CACHEFACTORY.
                String nativeType = t.startsWith("CACHEFACTORY") ? "CACHEFACTORY" : t;
                if (!DatabaseManager.isNativeInstalled(nativeType))
                {
                    throw new SQLException("Suporte nativo " + type + " n\u00e3o instalado");
                }
                conn = jdbcConnect(url);
            }
            else
            {
                conn = jdbcConnect(url);
            }
        }
        catch (Exception err)
        {
            conn = null;
            error(err);
        }
        catch (LinkageError err)
        {
            conn = null;
            error(err);
        }
        // The manager always gets the outcome: the connection, or null after a failure.
        manager.setConnection(conn);
    }

    /**
     * @return true quando há uma conexão aberta
     */
    public boolean isConnected()
    {
        try
        {
            // A connection whose isClosed throws counts as not connected.
            return conn != null && !conn.isClosed();
        }
        catch (SQLException err)
        {
            return false;
        }
    }

    /**
     * Fecha a conexão. Pode ser chamado mais de uma vez.
     */
    public void close()
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException err)
            {
                error(err);
            }
        }
        // conn is cleared even when close fails, so repeated calls are harmless and a later
        // connect opens a new connection.
        conn = null;
        manager.setConnection(null);
    }

    /**
     * @return O id do banco
     */
    public String getId()
    {
        return id;
    }

    /**
     * Define o log onde os erros são gravados.
     *
     * @param log Log de erros
     */
    public void setErrorLog(AbstractLog log)
    {
        this.errorLog = log;
    }

    /**
     * Define o projeto do banco. Os drivers JDBC das bibliotecas do projeto
     * (WEB-INF/lib) também são usados na conexão.
     *
     * @param prj Projeto
     */
    public void setProject(AbstractProject prj)
    {
        this.project = prj;
    }

    /**
     * @return O objeto de conexão específico do tipo, disponível antes de
     *         connect()
     */
    public DatabaseManager getDatabaseConnection()
    {
        return manager;
    }

    /**
     * Executa uma consulta e retorna todas as linhas.
     *
     * @param sql  SQL WI
     * @param vars Variáveis, pode ser null
     * @return O resultado
     * @throws Exception Erro de conexão ou de execução
     */
    public ResultSet execute(String sql, WIMap vars) throws Exception
    {
        // fromRow 1 with maxRows 0 means all rows.
        return execute(sql, vars, 1, 0);
    }

    /**
     * Executa uma consulta e retorna no máximo maxRows linhas a partir da
     * linha fromRow (1 é a primeira; valores menores valem 1). maxRows menor
     * que 1 retorna todas as linhas.
     *
     * @param sql     SQL WI
     * @param vars    Variáveis, pode ser null
     * @param fromRow Primeira linha
     * @param maxRows Número máximo de linhas
     * @return O resultado, com os metadados mesmo sem linhas
     * @throws Exception Erro de conexão ou de execução
     */
    public ResultSet execute(String sql, WIMap vars, int fromRow, int maxRows) throws Exception
    {
        if (fromRow < 1)
        {
            fromRow = 1;
        }
        Statement st = null;
        java.sql.ResultSet rs = null;
        try
        {
            st = prepare(sql, vars);
            if (maxRows > 0)
            {
                // Computed in long because fromRow - 1 + maxRows can exceed int. For fromRow 11
                // and maxRows 10 the driver stops at 20 rows. Beyond Integer.MAX_VALUE, 0 removes
                // the driver limit, and snapshot still enforces maxRows.
                long limit = (long) fromRow - 1 + maxRows;
                st.setMaxRows(limit > Integer.MAX_VALUE ? 0 : (int) limit);
            }
            if (st instanceof PreparedStatement)
            {
                // A PreparedStatement already holds executedSQL. A plain Statement is given the
                // text that prepare built.
                rs = ((PreparedStatement) st).executeQuery();
            }
            else
            {
                rs = st.executeQuery(executedSQL);
            }
            return snapshot(rs, fromRow, maxRows);
        }
        catch (Exception err)
        {
            error(err);
            // The error is recorded and logged, then rethrown unchanged.
            throw err;
        }
        finally
        {
            // Rows were already copied by snapshot, so closing here also happens on success.
            closeQuietly(rs, st);
        }
    }

    /**
     * Executa uma atualização.
     *
     * @param sql  SQL WI
     * @param vars Variáveis, pode ser null
     * @return O número de linhas afetadas, 0 para DDL, ou um valor negativo
     *         em caso de erro (ver getErrorMessage())
     */
    public int executeUpdate(String sql, WIMap vars)
    {
        Statement st = null;
        try
        {
            st = prepare(sql, vars);
            boolean hasResult;
            if (st instanceof PreparedStatement)
            {
                hasResult = ((PreparedStatement) st).execute();
            }
            else
            {
                hasResult = st.execute(executedSQL);
            }
            // A statement that returns a result set counts as 0. getUpdateCount's -1 (no count)
            // also becomes 0, so -1 only comes from the catch.
            int count = hasResult ? 0 : st.getUpdateCount();
            return (count < 0) ? 0 : count;
        }
        catch (Exception err)
        {
            error(err);
            return -1;
        }
        finally
        {
            closeQuietly(null, st);
        }
    }

    /**
     * @return O texto do último erro, "" quando não houve
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @return A última instrução, como foi enviada ao banco
     */
    public String getExecutedSQL()
    {
        return executedSQL;
    }

    /**
     * Os valores ligados aos parâmetros da última instrução.
     *
     * @param vars Variáveis com que a instrução foi executada
     * @return Mapa nome-valor dos parâmetros
     */
    public WIMap getExecutedSQLParams(WIMap vars)
    {
        return executedParams.cloneMe();
    }

    /**
     * @return Os tipos de tabela do banco, ordenados; vazio sem conexão
     */
    public String[] listMetas()
    {
        List types = new ArrayList();
        // Unlike execute, this never tries to connect.
        if (!isConnected())
        {
            return new String[0];
        }
        java.sql.ResultSet rs = null;
        try
        {
            rs = conn.getMetaData().getTableTypes();
            while (rs.next())
            {
                // Null type names become "" before sorting.
                types.add(nvl(rs.getString(1)).trim());
            }
        }
        catch (Exception err)
        {
            // On failure, the types read so far are still returned. The message is in
            // getErrorMessage.
            error(err);
        }
        finally
        {
            closeQuietly(rs, null);
        }
        Collections.sort(types);
        return (String[]) types.toArray(new String[types.size()]);
    }

    /**
     * As colunas de uma tabela, como DatabaseMetaData.getColumns.
     *
     * @param table Nome da tabela
     * @return O resultado de getColumns(null, null, table, "%")
     * @throws Exception Erro de conexão ou de leitura
     */
    public ResultSet listMetaStruct(String table) throws Exception
    {
        java.sql.ResultSet rs = null;
        try
        {
            checkConnection();
            DatabaseMetaData md = conn.getMetaData();
            // The table name is a pattern, "%" takes every column, and null catalog and schema
            // apply no filter.
            rs = md.getColumns(null, null, table, "%");
            return snapshot(rs, 1, 0);
        }
        catch (Exception err)
        {
            error(err);
            throw err;
        }
        finally
        {
            closeQuietly(rs, null);
        }
    }

    /**
     * @return Um novo manipulador, sem conexão, com as mesmas configurações,
     *         projeto e log de erros
     */
    public DatabaseHandler cloneMe()
    {
        // Built through the constructor so the clone gets its own manager and no connection.
        // Timeouts are copied explicitly because the constructor does not set them.
        DatabaseHandler clone = new DatabaseHandler(id, type, url, user, pass);
        clone.project = project;
        clone.errorLog = errorLog;
        clone.manager.setLoginTimeout(manager.getLoginTimeout());
        clone.manager.setQueryTimeout(manager.getQueryTimeout());
        return clone;
    }

    // ------------------------------------------------------------------

    private static String nvl(String s)
    {
        return (s == null) ? "" : s;
    }

    private boolean isNative()
    {
        String t = type.toUpperCase();
        return t.startsWith("CACHEFACTORY") || t.equals("MJAVA") || t.equals("BRS");
    }

    /**
     * Conecta pelo DriverManager; se nenhum driver aceitar a URL, tenta os
     * drivers das bibliotecas do projeto.
     */
    private Connection jdbcConnect(String jdbcUrl) throws SQLException
    {
        int timeout = manager.getLoginTimeout();
        if (timeout > 0)
        {
            // DriverManager.setLoginTimeout is JVM-wide and stays set for later connections. A
            // timeout of 0 leaves the previous global value in place.
            DriverManager.setLoginTimeout(timeout);
        }
        try
        {
            return DriverManager.getConnection(jdbcUrl, user, pass);
        }
        catch (SQLException err)
        {
            // Any SQLException, not only a missing driver, makes the project drivers be tried. If
            // none connects, the original error is thrown.
            Connection c = projectDriverConnect(jdbcUrl);
            if (c == null)
            {
                throw err;
            }
            return c;
        }
    }

    /**
     * Procura nas bibliotecas do projeto um driver que aceite a URL.
     */
    private Connection projectDriverConnect(String jdbcUrl) throws SQLException
    {
        if (project == null)
        {
            return null;
        }
        ClassLoader loader = projectLoader(Directory.prjPath(project) + "/WEB-INF/lib");
        if (loader == null)
        {
            return null;
        }
        // "user" and "password" are the standard property keys read by Driver.connect.
        Properties info = new Properties();
        info.put("user", user);
        info.put("password", pass);
        Iterator it = ServiceLoader.load(Driver.class, loader).iterator();
        while (it.hasNext())
        {
            Driver driver;
            try
            {
                // A provider that fails to load is skipped, and the search goes on with the next
                // one.
                driver = (Driver) it.next();
            }
            catch (Throwable err)
            {
                continue;
            }
            if (driver.acceptsURL(jdbcUrl))
            {
                // connect returns null when the driver declines the URL, so the loop moves on.
                Connection c = driver.connect(jdbcUrl, info);
                if (c != null)
                {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * O carregador de classes dos jars de uma pasta lib, refeito quando a
     * pasta muda.
     */
    private static ClassLoader projectLoader(String libDir)
    {
        File dir = new File(libDir);
        File[] jars = dir.listFiles();
        if (jars == null)
        {
            return null;
        }
        List urls = new ArrayList();
        // The stamp adds the folder's and each jar's modification times. For example, a folder at
        // 1000 with jars at 200 and 300 gives ".../lib#1500". Adding, removing or touching a jar
        // changes the key, so a new loader is built.
        long stamp = dir.lastModified();
        for (int i = 0; i < jars.length; i++)
        {
            if (jars[i].isFile() && jars[i].getName().toLowerCase().endsWith(".jar"))
            {
                try
                {
                    urls.add(jars[i].toURI().toURL());
                    stamp += jars[i].lastModified();
                }
                catch (Exception err)
                {
                    // ignora o jar
                }
            }
        }
        // A folder without jars is treated like a missing folder.
        if (urls.isEmpty())
        {
            return null;
        }
        String key = dir.getAbsolutePath() + "#" + stamp;
        // The map is static and shared by every handler and thread, so lookups and inserts must be
        // synchronized.
        synchronized (LIB_LOADERS)
        {
            ClassLoader loader = (ClassLoader) LIB_LOADERS.get(key);
            if (loader == null)
            {
                // URLClassLoader delegates to this class's loader first, so classes visible there
                // take precedence over the project jars.
                loader = new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]),
                        DatabaseHandler.class.getClassLoader());
                LIB_LOADERS.put(key, loader);
            }
            return loader;
        }
    }

    private void checkConnection() throws SQLException
    {
        // connect is attempted once. Its own message is reported when present; otherwise a generic
        // message with the id.
        if (!isConnected())
        {
            connect();
        }
        if (!isConnected())
        {
            throw new SQLException(errorMessage.equals("")
                    ? "Sem conex\u00e3o com o banco de dados " + id : errorMessage);
        }
    }

    /**
     * Conecta se preciso, troca as variáveis do SQL e cria a instrução.
     * Retorna um PreparedStatement quando há valores ligados.
     */
    private Statement prepare(String sql, WIMap vars) throws SQLException
    {
        // Reset before connecting so that a failure reports only this call.
        errorMessage = "";
        executedSQL = "";
        executedParams = new WIMap(true);
        checkConnection();

        String text = nvl(sql);
        // For native types only, a leading "&sql " in any case is removed (5 characters).
        if (isNative() && text.toLowerCase().startsWith("&sql "))
        {
            text = text.substring(5);
        }
        boolean bind = manager.usePreparedStatement();
        List values = new ArrayList();
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            int end = (c == '|') ? Producer.pipeEnd(text, i) : -1;
            // -1 means this "|" does not open a pipe and is copied as text.
            if (end == -1)
            {
                out.append(c);
                i++;
                continue;
            }
            String name = text.substring(i + 1, end);
            if (name.startsWith("$"))
            {
                // pipe de função: copiado sem alteração
                out.append(text, i, end + 1);
            }
            else
            {
                String value = (vars == null) ? "" : vars.get(name);
                // A "?" right before the pipe marks a bound value. When binding, the "?" stays as
                // the placeholder and values follow pipe order. Otherwise the "?" is removed and
                // the value is inlined as a literal with quotes doubled: O'Hara becomes 'O''Hara'.
                if (i > 0 && text.charAt(i - 1) == '?')
                {
                    if (bind)
                    {
                        values.add(value);
                        executedParams.put(name, value);
                    }
                    else
                    {
                        out.setLength(out.length() - 1);
                        out.append('\'').append(value.replace("'", "''")).append('\'');
                    }
                }
                else
                {
                    // Without "?", the value goes into the SQL as raw text, unquoted: |tabela|
                    // with "clientes" becomes clientes.
                    out.append(value);
                }
            }
            // Scanning resumes after the closing pipe.
            i = end + 1;
        }
        executedSQL = out.toString();

        Statement st;
        // Only bound values lead to a PreparedStatement. When binding is off, values stays empty
        // and a plain Statement is used.
        if (values.isEmpty())
        {
            st = conn.createStatement();
        }
        else
        {
            PreparedStatement ps = conn.prepareStatement(executedSQL);
            for (int k = 0; k < values.size(); k++)
            {
                // Every parameter is set as a string, numbered from 1 in order of appearance.
                ps.setString(k + 1, (String) values.get(k));
            }
            st = ps;
        }
        int timeout = manager.getQueryTimeout();
        if (timeout > 0)
        {
            // A query timeout of 0 or less leaves the driver's default.
            st.setQueryTimeout(timeout);
        }
        return st;
    }

    /**
     * Copia as linhas pedidas e os metadados de um resultado JDBC, que pode
     * então ser fechado.
     */
    private ResultSet snapshot(java.sql.ResultSet rs, int fromRow, int maxRows) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(cols);
        for (int c = 1; c <= cols; c++)
        {
            copyColumn(md, meta, c);
        }
        List rows = new ArrayList();
        int row = 0;
        // Rows before fromRow are read and discarded, and reading stops once maxRows are kept. For
        // fromRow 11 and maxRows 10, 20 rows are read and rows 11 to 20 kept.
        while ((maxRows < 1 || rows.size() < maxRows) && rs.next())
        {
            row++;
            if (row < fromRow)
            {
                continue;
            }
            String[] values = new String[cols];
            for (int c = 1; c <= cols; c++)
            {
                String v;
                try
                {
                    // SQL NULL and columns that cannot be read as a string both become "".
                    v = rs.getString(c);
                }
                catch (SQLException err)
                {
                    v = null;
                }
                values[c - 1] = nvl(v);
            }
            rows.add(values);
        }
        // The metadata is returned even when there are no rows.
        return new ResultSet(meta, rows);
    }

    /**
     * Copia os metadados de uma coluna. Cada item que o driver não informa
     * fica com o valor padrão.
     */
    private static void copyColumn(ResultSetMetaData md, RowSetMetaDataImpl meta, int c)
    {
        // Each item is in its own try, so one item the driver does not support leaves the rest
        // copied.
        try { meta.setColumnName(c, md.getColumnName(c)); } catch (Exception e) { }
        try { meta.setColumnLabel(c, md.getColumnLabel(c)); } catch (Exception e) { }
        try { meta.setColumnType(c, md.getColumnType(c)); } catch (Exception e) { }
        try { meta.setColumnTypeName(c, md.getColumnTypeName(c)); } catch (Exception e) { }
        try { meta.setTableName(c, nvl(md.getTableName(c))); } catch (Exception e) { }
        try { meta.setSchemaName(c, nvl(md.getSchemaName(c))); } catch (Exception e) { }
        try { meta.setCatalogName(c, nvl(md.getCatalogName(c))); } catch (Exception e) { }
        // Negative sizes from the driver are clamped to 0 before being set.
        try { meta.setColumnDisplaySize(c, Math.max(0, md.getColumnDisplaySize(c))); } catch (Exception e) { }
        try { meta.setPrecision(c, Math.max(0, md.getPrecision(c))); } catch (Exception e) { }
        try { meta.setScale(c, Math.max(0, md.getScale(c))); } catch (Exception e) { }
        try { meta.setNullable(c, md.isNullable(c)); } catch (Exception e) { }
        try { meta.setAutoIncrement(c, md.isAutoIncrement(c)); } catch (Exception e) { }
        try { meta.setCaseSensitive(c, md.isCaseSensitive(c)); } catch (Exception e) { }
        try { meta.setSearchable(c, md.isSearchable(c)); } catch (Exception e) { }
        try { meta.setCurrency(c, md.isCurrency(c)); } catch (Exception e) { }
        try { meta.setSigned(c, md.isSigned(c)); } catch (Exception e) { }
    }

    /**
     * Each close has its own try, so a failing result-set close still closes the statement.
     */
    private void closeQuietly(java.sql.ResultSet rs, Statement st)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (SQLException err)
        {
            // já fechado
        }
        try
        {
            if (st != null)
            {
                st.close();
            }
        }
        catch (SQLException err)
        {
            // já fechado
        }
    }

    /**
     * Guarda a mensagem do erro e o grava no log de erros, se houver.
     */
    private void error(Throwable err)
    {
        // Falls back to toString when there is no message, so errorMessage is never left empty
        // after an error.
        errorMessage = (err.getMessage() == null) ? err.toString() : err.getMessage();
        if (errorLog != null)
        {
            errorLog.write("DatabaseHandler", id, err);
        }
    }
}

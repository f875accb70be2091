/*
 * Drives the DB Explorer servlet through HTTP against an H2 database that is seeded once for the
 * class with 60 cliente rows, 3 item rows and a view over cliente. Every test shares the same
 * server helper and session and reaches the database as the alias h2db of project exp. Pages are
 * checked by fragments of their HTML or CSV. The helper preco reads item prices straight through
 * JDBC, so the tests can confirm that an update did or did not reach the data.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * DB Explorer (utiexp01.html) on an H2 database defined in the project.
 */
public class DBExplorerTest
{
    /**
     * Shared by every test; created in start and shut down in stop, so any page, session or cache
     * state a test leaves is seen by the tests that follow.
     */
    private static BuilderTomcat t;
    /**
     * JDBC URL returned by t.h2; it is used both to register the project database and, in preco,
     * to read the data directly with DriverManager.
     */
    private static String url;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        // system_range(1, 60) yields ids 1..60 named "Nome 1".."Nome 60", and item gets prices 10,
        // 20 and 30. Later assertions depend on these numbers: 60 rows make a page of 50 followed
        // by a page of 10, and the prices give the expected values 11 and 30.
        url = t.h2("explorer", "create table cliente (id int primary key, nome varchar(40))",
                "insert into cliente select x, 'Nome ' || x from system_range(1, 60)",
                "create table item (id int, preco int)", "insert into item values (1, 10), (2, 20), (3, 30)",
                "create view vcliente as select nome from cliente");
        t.newProject("exp");
        // Registers the database under the alias h2db; every request below selects it by sending
        // combodb=h2db.
        t.database("h2db", url);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    @Test
    public void pageShowsDatabaseAndTableTypeCombos() throws Exception
    {
        String page = t.get("DBExplorer");
        // The database combo has to offer the registered alias, and the table-type combo has to
        // include VIEW, which the next test selects.
        assertTrue(page.contains("<select name=\"combodb\"><option value='h2db'>h2db"));
        assertTrue(page.contains("<option value=\"VIEW\">VIEW</option>"));
        assertTrue(page.contains("<textarea name=\"sql\""));
    }

    @Test
    public void objectsOfATableType() throws Exception
    {
        // Listing the objects of type VIEW has to show VCLIENTE as a content link with its
        // ampersands escaped, and has to leave out the base table CLIENTE.
        String page = t.post("DBExplorer", "combodb", "h2db", "combotipo", "VIEW");
        assertTrue(page.contains("<th>TABLE_NAME</th>"));
        assertTrue(page.contains("<a href=\"DBExplorer?sql=conteudo&amp;tabela=VCLIENTE&amp;combodb=h2db\">VCLIENTE</a>"));
        assertFalse(page.contains(">CLIENTE</a>"));
    }

    @Test
    public void structureOfATable() throws Exception
    {
        String page = t.get("DBExplorer?sql=estrutura&tabela=CLIENTE&combodb=h2db");
        assertTrue(page.contains("<th>COLUMN_NAME</th><th>TYPE_NAME</th><th>COLUMN_SIZE</th>"));
        // The nome column, declared varchar(40), is reported by metadata as CHARACTER VARYING with
        // size 40.
        assertTrue(page.contains("<tr><td>NOME</td><td>CHARACTER VARYING</td><td>40</td>"));
    }

    @Test
    public void contentOfATable() throws Exception
    {
        String page = t.get("DBExplorer?sql=conteudo&tabela=CLIENTE&combodb=h2db");
        // Content is paged at 50 rows: row 50 is present, row 51 is absent, and a link to
        // dbexpnext=2 leads on to the rest.
        assertTrue(page.contains("<tr><td>50</td><td>Nome 50</td></tr>"));
        assertFalse(page.contains("<td>51</td>"));
        assertTrue(page.contains("DBExplorer?sql=estrutura&tabela=CLIENTE&comment=&combodb=h2db'>(Estrutura)"));
        assertTrue(page.contains("dbexpnext=2\">Próxima página"));
        // table and database of the request come back escaped
        page = t.get("DBExplorer?sql=conteudo&tabela=%3Cb%3EX&combodb=%3Cb%3EY");
        // Table and database names taken from the request are echoed HTML-escaped inside the
        // structure link, so the raw <b> never reaches the page.
        assertTrue(page.contains("tabela=&lt;b&gt;X&comment=&combodb=&lt;b&gt;Y'>(Estrutura)"));
        assertFalse(page.contains("<b>"));
    }

    @Test
    public void selectWithParameterAndNextPage() throws Exception
    {
        // |min| is a placeholder filled from the param.min field. With 5 the condition becomes id
        // > 5, which selects ids 6..60: ids 6..55 fill the first page of 50, and 56..60 go to page
        // 2.
        String sql = "select * from cliente where id > |min|";
        String page = t.post("DBExplorer", "combodb", "h2db", "sql", sql, "selUpd", "SEL", "param.min", "5");
        assertTrue(page.contains("<input type=\"text\" name=\"param.min\" value=\"5\">"));
        assertTrue(page.contains("<tr><td>6</td>") && page.contains("<tr><td>55</td>"));
        assertTrue(page.contains("Tempo de execução"));
        // the next page keeps the parameter of the session's query
        page = t.get("DBExplorer?sql=select+*+from+cliente+where+id+%3E+%7Cmin%7C&selUpd=SEL&combodb=h2db&dbexpnext=2");
        assertTrue(page.contains("Página 2"));
        assertTrue(page.contains("<tr><td>56</td>") && page.contains("<tr><td>60</td>"));
        // Page 2 holds only the last 5 rows, so it must neither repeat row 55 nor offer another
        // page.
        assertFalse(page.contains("<tr><td>55</td>") || page.contains("Próxima página"));
    }

    @Test
    public void updateShowsItsCountAndIsCached() throws Exception
    {
        // Only ids 1 and 2 match, so the update count is 2 and item 1 goes from 10 to 11; item 3
        // is left at 30, which the guest test relies on.
        String sql = "update item set preco = preco + 1 where id <= 2";
        String page = t.post("DBExplorer", "combodb", "h2db", "sql", sql, "selUpd", "UPD");
        assertTrue(page.contains("2 registro(s) atualizado(s) com sucesso!"));
        // Executed statements are cached as option values of the form index~sql, and the one just
        // run is the selected option.
        assertTrue(page.contains("VALUE=\"1~" + sql + "\" SELECTED>"));
        assertEquals(11, preco(1));
    }

    @Test
    public void removeCachedQuery() throws Exception
    {
        t.post("DBExplorer", "combodb", "h2db", "sql", "select id from item", "selUpd", "SEL");
        String page = t.post("DBExplorer", "combodb", "h2db", "sql", "select preco from item", "selUpd", "SEL");
        // The first query is expected at index 0. After it is removed, the remaining query is
        // renumbered to index 0 and the SQL textarea comes back empty.
        assertTrue(page.contains("VALUE=\"0~select id from item\""));
        page = t.post("DBExplorer", "combodb", "h2db", "do", "remove", "listaSQL", "0~select id from item",
                "sql", "select preco from item");
        assertFalse(page.contains("0~select id from item"));
        assertTrue(page.contains("VALUE=\"0~select preco from item\""));
        assertTrue(page.contains("<textarea name=\"sql\" rows=\"6\" cols=\"80\"></textarea>"));
    }

    @Test
    public void csvFormat() throws Exception
    {
        String csv = t.post("DBExplorer", "combodb", "h2db", "sql", "select id, nome from cliente where id between 10 and 12 order by id",
                "selUpd", "SEL", "format", "csv");
        // The CSV answer is the bare data: a header of column labels, fields separated by ';', and
        // each line ended by CRLF.
        assertEquals("ID;NOME\r\n10;Nome 10\r\n11;Nome 11\r\n12;Nome 12\r\n", csv);
        csv = t.get("DBExplorer?sql=conteudo&tabela=CLIENTE&combodb=h2db&format=csv");
        // Table content in CSV is not cut at 50 rows; the last row, 60, is included.
        assertTrue(csv.startsWith("ID;NOME\r\n") && csv.contains("\r\n60;Nome 60\r\n"));
    }

    @Test
    public void failingStatementShowsTheDatabaseError() throws Exception
    {
        String page = t.post("DBExplorer", "combodb", "h2db", "sql", "select * from naoexiste", "selUpd", "SEL");
        // The H2 error text is shown HTML-escaped. For a SELECT it appears in the page body; for
        // an UPDATE it appears in a textoBold cell.
        assertTrue(page.contains("Table &quot;NAOEXISTE&quot; not found"));
        page = t.post("DBExplorer", "combodb", "h2db", "sql", "update naoexiste set a = 1", "selUpd", "UPD");
        assertTrue(page.contains("class='textoBold'>Table &quot;NAOEXISTE&quot; not found"));
    }

    @Test
    public void guestSeesOnlyStructureAndContent() throws Exception
    {
        // Creates a user visita with the guest role in project exp; the session then switches to
        // that user.
        BuilderTomcat.user("visita", "exp", "guest");
        try
        {
            t.open("visita", "visita", "exp");
            assertTrue(t.get("DBExplorer?sql=conteudo&tabela=ITEM&combodb=h2db").contains("<tr><td>3</td><td>30</td></tr>"));
            assertTrue(t.get("DBExplorer?sql=estrutura&tabela=ITEM&combodb=h2db").contains("<tr><td>PRECO</td>"));
            // A table name that carries an extra where clause must give no rows, so only plain
            // table names are served to a guest.
            assertFalse(t.get("DBExplorer?sql=conteudo&tabela=ITEM+where+id+%3D+1&combodb=h2db").contains("<tr><td>1</td>"));
            String page = t.post("DBExplorer", "combodb", "h2db", "sql", "update item set preco = 0", "selUpd", "UPD");
            assertFalse(page.contains("registro(s)"));
            page = t.post("DBExplorer", "combodb", "h2db", "sql", "select * from item", "selUpd", "SEL");
            assertFalse(page.contains("<th>PRECO</th>"));
            // The guest's UPDATE reports no count and its SELECT shows no grid; the unchanged
            // price of item 3 (30) confirms that nothing was written.
            assertEquals(30, preco(3));
        }
        finally
        {
            // The admin session is restored even when an assertion fails, so the other tests on
            // the shared helper keep full rights.
            t.open("admin", "admin", "exp");
        }
    }

    /**
     * Reads the price outside the servlet, as user sa with an empty password. It expects the row
     * to exist, because rs.next() is called without checking its result.
     */
    private static int preco(int id) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select preco from item where id = " + id))
        {
            rs.next();
            return rs.getInt(1);
        }
    }
}

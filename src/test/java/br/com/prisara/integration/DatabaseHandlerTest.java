package br.com.prisara.integration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import br.com.prisara.database.ResultSet;
import br.com.prisara.util.WIMap;

/**
 * A select with parameters on an H2 database, one page of rows at a time.
 */
public class DatabaseHandlerTest
{
    @Test
    public void selectWithParametersReturnsTheAskedPage() throws Exception
    {
        File dir = Files.createTempDirectory("wi3db").toFile();
        DatabaseHandler db = new DatabaseHandler("loja", "H2", "jdbc:h2:" + new File(dir, "loja").getAbsolutePath(), "sa", "");
        assertEquals(0, db.executeUpdate("create table cliente (id int primary key, nome varchar(40), uf char(2))", null));
        WIMap vars = new WIMap();
        String[] ufs = {"SP", "RJ", "SP", "SP", "MG", "SP"};
        for (int i = 0; i < ufs.length; i++)
        {
            vars.put("id", "" + (i + 1));
            vars.put("uf", ufs[i]);
            assertEquals(1, db.executeUpdate("insert into cliente values (?|id|, 'c' || ?|id|, ?|uf|)", vars));
        }
        vars.put("UF", "SP' or '1'='1");
        assertFalse(db.execute("select nome from cliente where uf = ?|uf|", vars).next() > 0);

        vars.put("uf", "SP");
        ResultSet rs = db.execute("select id, nome from cliente where uf = ?|uf| order by id", vars, 2, 2);
        assertEquals("select id, nome from cliente where uf = ? order by id", db.getExecutedSQL());
        assertEquals("SP", db.getExecutedSQLParams(vars).get("uf"));
        assertTrue(rs.next() > 0);
        assertEquals("3", rs.column("id"));
        assertEquals("c3", rs.column("NOME"));
        assertTrue(rs.next() > 0);
        assertEquals("4", rs.column(1));
        assertFalse(rs.next() > 0);

        assertEquals(-1, db.executeUpdate("insert into nada values (1)", null));
        assertTrue(db.getErrorMessage().toUpperCase().contains("NADA"));
        db.close();
    }
}

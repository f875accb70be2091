/*
 * Builds an H2 database in a new temporary directory through DatabaseHandler, then runs statements
 * whose ?|name| markers take their values from a WIMap.
 */
package br.com.prisara.integration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import br.com.prisara.util.WIMap;

/**
 * Parameters on an H2 database: a value never becomes SQL, and a failing statement keeps the database's message.
 */
public class DatabaseHandlerTest
{
    @Test
    public void parametersAreNotSqlAndErrorsKeepTheMessage() throws Exception
    {
        File dir = Files.createTempDirectory("wi3db").toFile();
        DatabaseHandler db = new DatabaseHandler("loja", "H2", "jdbc:h2:" + new File(dir, "loja").getAbsolutePath(), "sa", "");
        assertEquals(0, db.executeUpdate("create table cliente (id int primary key, nome varchar(40), uf char(2))", null));
        WIMap vars = new WIMap();
        vars.put("id", "1");
        vars.put("uf", "SP");
        // One marker may appear twice: with id 1 the row is (1, 'c1', 'SP'), so one row is
        // inserted.
        assertEquals(1, db.executeUpdate("insert into cliente values (?|id|, 'c' || ?|id|, ?|uf|)", vars));
        String sql = "select nome from cliente where uf = ?|uf|";
        assertTrue(db.execute(sql, vars).next() > 0);
        // The test expects the UF key to replace the uf value, so the quoted text is compared as a
        // value and matches no row.
        vars.put("UF", "SP' or '1'='1");
        assertFalse(db.execute(sql, vars).next() > 0);

        // A failing statement returns -1 instead of throwing.
        assertEquals(-1, db.executeUpdate("insert into nada values (1)", null));
        assertTrue(db.getErrorMessage().toUpperCase().contains("NADA"));
        db.close();
    }
}

/*
 * Drives CreateLayoutPosExample.main on fresh temporary folders and checks the files written into
 * the project beside the builder folder: page SQL, layout, combo, JSPs and grid header. Each case
 * changes the generator metadata or the schema through the extra SQL arguments. The last case
 * checks that a failing step throws WIException, and that a failure at the first step leaves
 * clientes.xml unwritten.
 */
package br.com.prisara.wicrud;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import br.com.prisara.devel.exception.WIException;

public class CreateLayoutPosTest
{
    /** A builder folder with the builder's grid styles. */
    private static File styledBuilder() throws Exception
    {
        // A new temporary directory for each call, so cases share neither the project nor the
        // crud-db database.
        File builder = new File(Files.createTempDirectory("wi3crud").toFile(), "webapps/wi3");
        new File(builder, "WEB-INF/wiz").mkdirs();
        // Copies every file from the source tree's wiz folder. The relative path resolves only
        // when the test runs from the project root.
        for (File style : new File("src/main/webapp/WEB-INF/wiz").listFiles())
        {
            Files.copy(style.toPath(), new File(builder, "WEB-INF/wiz/" + style.getName()).toPath());
        }
        return builder;
    }

    @Test
    public void connectorWritesPageLayoutComboAndJsps() throws Exception
    {
        File builder = styledBuilder();
        // $simples becomes tmp.obj.nm_estilo, the grid style.
        CreateLayoutPosExample.main(new String[] {builder.getPath(), "$simples"});
        File prj = new File(builder.getParentFile(), "crud");
        String page = new String(Files.readAllBytes(new File(prj, "WEB-INF/definitions/pages/clientes.xml").toPath()), "ISO-8859-1");
        // nome is the only in_buscaid column, so it forms the WHERE. criado, marked n for
        // in_objeto, must not appear as an assignment or condition.
        assertTrue(page.contains("WHERE nome = ?|tmp.edt.nome|"));
        assertFalse(page.contains("criado = "));
        assertTrue(page.contains("<ID>cmbclientes</ID>"));
        String layout = new String(Files.readAllBytes(new File(prj, "WEB-INF/definitions/layouts/clientes.xml").toPath()), "ISO-8859-1");
        // cidade is a combo column, linked through tabela to cmbcidade.
        assertTrue(layout.contains("|combo.cmbcidade|"));
        assertTrue(new File(prj, "WEB-INF/definitions/combos/cmbclientes.xml").exists());
        assertTrue(new File(prj, "combos/cmbclientes.jsp").exists());
        assertTrue(new File(prj, "clientes.jsp").exists());
        assertTrue(new File(prj, "clientes_pos.jsp").exists());
        String head = new String(Files.readAllBytes(new File(prj, "grids/gridclientes/start.jsp").toPath()), "ISO-8859-1");
        // The grid header lists grid columns by their legend. cidade has in_grid n, so no Cidade
        // header appears.
        assertTrue(head.contains("<th>E-mail</th>"));
        assertFalse(head.contains("Cidade"));
    }

    /** No in_buscaid column, an auto-increment key in the object, a filter-only column (slips 36, 38, 39), a two-column key. */
    @Test
    public void otherGeneratorTables() throws Exception
    {
        File builder = new File(Files.createTempDirectory("wi3crud").toFile(), "webapps/wi3");
        // The arguments clear every in_buscaid, put id in the object, make email filter-only, and
        // replace the key with (id, nome).
        CreateLayoutPosExample.main(new String[] {builder.getPath(), "", "update coluna_tabela set in_buscaid = 'n'",
            "update coluna_tabela set in_objeto = 's' where nm_coluna = 'id'",
            "update coluna_tabela set in_filtro = 's', in_objeto = 'n' where nm_coluna = 'email'",
            "alter table cliente drop primary key", "alter table cliente add primary key (id, nome)"});
        File def = new File(builder.getParentFile(), "crud/WEB-INF/definitions");
        String page = new String(Files.readAllBytes(new File(def, "pages/clientes.xml").toPath()), "ISO-8859-1");
        assertTrue(page.contains("FROM cliente\n  ORDER BY 1 DESC"));
        // id is in the object but auto-increment, so the INSERT column list starts with nome.
        assertTrue(page.contains("INSERT INTO cliente(\n  nome,"));
        // With no search id, both key columns are matched in the WHERE, each against |tmp.id|.
        assertTrue(page.contains("FROM cliente\nWHERE id = ?|tmp.id| AND nome = ?|tmp.id|"));
        assertTrue(page.contains("cidade = ?|tmp.edt.cidade|\n  WHERE id = ?|tmp.id| AND nome = ?|tmp.id|"));
        assertTrue(new String(Files.readAllBytes(new File(def, "layouts/clientes.xml").toPath()), "ISO-8859-1")
            .contains("<mostraexcluir>true</mostraexcluir>"));
    }

    /** A generator column missing from the table, or a grid SQL that fails, stops the connector with the error. */
    @Test
    public void failingStepStopsConnector() throws Exception
    {
        File builder = styledBuilder();
        try
        {
            // A coluna_tabela row for nada, a column cliente lacks, makes the connector throw
            // before clientes.xml is written.
            CreateLayoutPosExample.main(new String[] {builder.getPath(), "",
                "insert into coluna_tabela values ('cliente', 'app', 'nada', 'Nada', 'texto', 'n', 'n', 's', 'n', 'n', 3)"});
            fail();
        }
        catch (WIException e)
        {
            assertFalse(new File(builder.getParentFile(), "crud/WEB-INF/definitions/pages/clientes.xml").exists());
        }
        try
        {
            // ds_combo nada, with cidade shown in the grid, makes the grid SQL refer to
            // cidade.nada, which fails; the exception message carries that name.
            CreateLayoutPosExample.main(new String[] {builder.getPath(), "$simples", "update tabela set ds_combo = 'nada'",
                "update coluna_tabela set in_grid = 's' where nm_coluna = 'cidade'"});
            fail();
        }
        catch (WIException e)
        {
            assertTrue(e.getMessage().contains("cidade.nada"));
        }
    }
}

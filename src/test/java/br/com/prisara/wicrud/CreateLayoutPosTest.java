package br.com.prisara.wicrud;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CreateLayoutPosTest
{
    @Test
    public void connectorWritesPageLayoutComboAndJsps() throws Exception
    {
        File builder = new File(Files.createTempDirectory("wi3crud").toFile(), "webapps/wi3");
        builder.mkdirs();
        CreateLayoutPosExample.main(new String[] {builder.getPath(), ""});
        File prj = new File(builder.getParentFile(), "crud");
        String page = new String(Files.readAllBytes(new File(prj, "WEB-INF/definitions/pages/clientes.xml").toPath()), "ISO-8859-1");
        assertTrue(page.contains("WHERE nome = ?|tmp.edt.nome|"));
        assertFalse(page.contains("criado = "));
        assertTrue(page.contains("<ID>cmbclientes</ID>"));
        String layout = new String(Files.readAllBytes(new File(prj, "WEB-INF/definitions/layouts/clientes.xml").toPath()), "ISO-8859-1");
        assertTrue(layout.contains("|combo.cmbcidade|"));
        assertTrue(new File(prj, "WEB-INF/definitions/combos/cmbclientes.xml").exists());
        assertTrue(new File(prj, "combos/cmbclientes.jsp").exists());
        assertTrue(new File(prj, "clientes.jsp").exists());
        assertTrue(new File(prj, "clientes_pos.jsp").exists());
    }
}

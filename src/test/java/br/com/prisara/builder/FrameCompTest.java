/*
 * Checks the frame that fills the web-service method combo from a WSDL file. Setup writes a small
 * WSDL with two portType operations next to the webapps folder, creates project ws and defines a
 * WEBSERVICE host srv. Requests then pass the host id, the current method and the file: URL of the
 * WSDL. The operations become options, with the current method selected and echoed escaped in a
 * text field. An unknown host, an unreadable file or an empty URL each give an empty select.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * FrameComp?type=wsmethod: the combo of the operations of a WSDL file (file: URL) for a host of the project.
 */
public class FrameCompTest
{
    private static BuilderTomcat t;
    private static String wsdl;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        // The file is placed in the parent of webapps; its file: URI is sent as urlwsdl.
        File f = new File(t.webapps.getParentFile(), "clientes.wsdl");
        BuilderTomcat.write(f, "<?xml version='1.0'?>\n<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' name='Clientes'>"
                + "<portType name='ClientesPort'><operation name='consultar'/><operation name='gravar'/></portType>"
                + "<binding name='ClientesBinding' type='ClientesPort'><operation name='consultar'/></binding>"
                + "</definitions>");
        wsdl = f.toURI().toString();
        t.newProject("ws");
        // Only host id srv is defined, so the request with hostid=outro falls into the empty-combo
        // case.
        t.post("ProjComp?type=hostdef&action=save", "id", "srv", "protocol", "WEBSERVICE", "address", "localhost", "port", "80");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    @Test
    public void methodComboFromWsdl() throws Exception
    {
        String page = t.get("FrameComp?type=wsmethod&hostid=srv&method=gravar&urlwsdl=" + wsdl);
        // Both portType operations are listed in order, and the one equal to the method parameter
        // carries selected, written with no space before it.
        assertTrue(page.contains("<option value='consultar'>consultar</option>\n<option value='gravar'selected>gravar</option>\n</select>"));
        assertTrue(page.contains("name='methodText' value='gravar'"));
        page = t.get("FrameComp?type=wsmethod&hostid=srv&method=%3Cb%3E'&urlwsdl=" + wsdl);
        // The method <b>' comes back as &lt;b&gt;&#39;, so a single quote cannot end the value
        // attribute.
        assertTrue(page.contains("name='methodText' value='&lt;b&gt;&#39;' onChange"));
        assertTrue(page.contains("parent.document.forms[0].method.value=sel.value;"));
    }

    @Test
    public void noOperationsWithoutHostOrReadableWsdl() throws Exception
    {
        String empty = "<select name='methodCombo' onChange='selCombo(this);' style='width:100%'>\n</select>";
        assertTrue(t.get("FrameComp?type=wsmethod&hostid=outro&method=x&urlwsdl=" + wsdl).contains(empty));
        // Appending .nada points the URL at a file that does not exist.
        assertTrue(t.get("FrameComp?type=wsmethod&hostid=srv&method=x&urlwsdl=" + wsdl + ".nada").contains(empty));
        assertTrue(t.get("FrameComp?type=wsmethod&hostid=srv&method=x&urlwsdl=").contains(empty));
    }
}

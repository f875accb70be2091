/*
 * Round-trips an XML file through Inputter, XMLFunction and Outputter. It reads the file, sets
 * nested values, a CDATA section and a child element, writes it, reads it again and checks each
 * change, including a non-ASCII value. It also checks that broken or missing input gives null.
 */
package br.com.prisara.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class XmlRoundTripTest
{
    @Test
    public void fileReadChangedAndWrittenBack() throws Exception
    {
        File f = File.createTempFile("wi3", ".xml");
        Files.write(f.toPath(), "<BUILDER><CVS><USER>ana</USER></CVS><LANGUAGE>pt</LANGUAGE></BUILDER>".getBytes("UTF-8"));
        Document doc = new Inputter().input(f);
        Element root = doc.getRootElement();
        assertEquals("ana", XMLFunction.getElemValue(root, "CVS", "USER"));
        // The WEBAPPS/SERVER path is not in the file, so the call has to create it; the read-back
        // below confirms this.
        XMLFunction.setElemValue(root, "WEBAPPS", "SERVER", "localhost");
        XMLFunction.setElemValue(root, "LANGUAGE", "Português");
        // The value holds '<' and edge spaces. The raw-text check below confirms it is stored as
        // CDATA.
        XMLFunction.setCDATAValue(root, "SQL", " select * from t where a < 1 ");
        Element prj = new Element("PROJECT");
        prj.setAttribute("ID", "demo");
        XMLFunction.addChild(root.getChild("CVS"), "PROJECTS", prj);
        assertTrue(new Outputter().output(doc, f));
        // The bytes are decoded as ISO-8859-1 only to look at the raw text.
        assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("<SQL><![CDATA["));

        Element back = new Inputter().input(f).getRootElement();
        assertEquals("localhost", XMLFunction.getElemValue(back, "WEBAPPS", "SERVER"));
        assertEquals("Português", XMLFunction.getElemValue(back, "LANGUAGE"));
        assertEquals(" select * from t where a < 1 ", XMLFunction.getCDATAValue(back, "SQL"));
        assertNotNull(XMLFunction.getChildByAttribute(back.getChild("CVS").getChild("PROJECTS"), "PROJECT", "ID", "demo"));
        // Removes the PROJECT with ID demo wherever it sits under back, so getElemsByName with
        // false then finds none.
        XMLFunction.removeRecursiveChild(back, "PROJECT", "ID", "demo");
        assertTrue(XMLFunction.getElemsByName(back, "PROJECT", false).isEmpty());
        // A null element gives an empty string.
        assertEquals("", XMLFunction.getElemValue(null, "X"));
    }

    @Test
    public void brokenXmlGivesNull() throws Exception
    {
        assertNull(new Inputter().input("<a><b></a>"));
        assertNull(new Inputter().input(new File("/nonexistent/x.xml")));
    }
}

/*
 * Drives each Generator wizard action through gen, which takes name/value pairs and returns the
 * response HTML. Each test then checks that HTML, the page layout XML that layout returns, or
 * files written under the webapp or the definitions directory. options gives the labels of a named
 * select joined with trailing semicolons, so the element order after each action can be compared
 * as one string.
 */
package br.com.prisara.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * One test per job of the layout wizard (Generator servlet), run through the builder on project p1
 * (see WizardSetup); each test works on its own pages.
 */
public class GeneratorJobsTest extends WizardSetup
{
    @Test
    public void openAndSelect() throws Exception
    {
        // Opening a page preselects the wiHeader element, lists the page's elements in order and
        // already writes the page JSP.
        String html = gen("action", "open", "copyTo", "sel");
        assertTrue(html.contains("<input name=\"TITLE\" value=\"sel\""));
        assertTrue(html.contains("<option value=\"wiHeader\" selected>&lt;HEAD&gt;"));
        assertEquals("titulo;aviso;", options(html, "element"));
        assertTrue(new File(t.webapps, "p1/sel.jsp").isFile());

        // Element values start at 1, so value 2 is aviso, the second entry of "titulo;aviso;".
        html = gen("action", "select", "pageWizard", "sel", "element", "2");
        assertTrue(html.contains("<option selected value='2'>aviso"));
        assertTrue(html.contains("<textarea name=\"VALUE\" rows=\"2\" cols=\"40\">Texto aviso</textarea>"));

        // Element 0 adds a new element, here named Texto3, which is at once saved in the layout.
        html = gen("action", "select", "pageWizard", "sel", "element", "0");
        assertTrue(html.contains("<input name=\"NAME\" value=\"Texto3\""));
        assertTrue(layout("sel").contains("<NAME>Texto3</NAME>"));
    }

    @Test
    public void saveProp() throws Exception
    {
        // Element wiHeader saves page properties; the CSS link keeps its |wi.proj.id| marker
        // unexpanded.
        gen("action", "saveProp", "pageWizard", "tipo", "element", "wiHeader", "TITLE", "Novo", "TEMPLATE", "",
            "CSSLINKS", "/|wi.proj.id|/css/page.css", "JSLINKS", "");
        // Giving element 2 tabIndex 1 moves aviso to the first position, so the list becomes
        // aviso;titulo; and aviso, now a field, is selected with value 1.
        String html = gen("action", "saveProp", "pageWizard", "tipo", "element", "2", "tabIndex", "1",
            "fieldType", "TEXTFIELD", "SIZE", "5");
        assertEquals("aviso;titulo;", options(html, "element"));
        assertTrue(html.contains("<option selected value='1'>aviso: Campo</option>"));
        // Element 1 is now aviso, so this renames it to email, which is why no NAME aviso is left.
        gen("action", "saveProp", "pageWizard", "tipo", "element", "1", "tabIndex", "1", "fieldType", "TEXTFIELD",
            "NAME", "email", "LABEL", "E-mail:", "NEWLINE", "on", "SIZE", "30");
        String xml = layout("tipo");
        assertTrue(xml.contains("<TITLE>Novo</TITLE>"));
        assertTrue(xml.contains("HREF=\"/|wi.proj.id|/css/page.css\""));
        // The new text field sits before the generic text at sequence 1.
        assertTrue(xml.indexOf("<TEXTFIELDS SEQ=\"1\" />") < xml.indexOf("<GENERICFIELDS SEQ=\"1\" />"));
        assertFalse(xml.contains("<NAME>aviso</NAME>"));
        assertTrue(xml.contains("<NAME>email</NAME>"));
        assertTrue(xml.contains("<LABEL>E-mail:</LABEL>"));
        assertTrue(xml.contains("<SIZE>30</SIZE>"));
    }

    @Test
    public void reload() throws Exception
    {
        // Reload rebuilds the layout: object cli, a field per column bound to CLIENTE with its
        // length, mask and required flag, and a cli_save button.
        gen("action", "reload", "pageWizard", "rel");
        String xml = layout("rel");
        assertTrue(xml.contains("<WIOBJECT>cli</WIOBJECT>"));
        assertTrue(xml.contains("<NAME>tmp.id</NAME>"));
        assertTrue(xml.contains("<NAME>cli.ID_label</NAME>"));
        assertTrue(xml.contains("<NAME>cli.NOME</NAME>\n      <DATAFIELD>CLIENTE.nome</DATAFIELD>\n      <REQUIRED>ON</REQUIRED>"));
        assertTrue(xml.contains("<MAXLENGTH>30</MAXLENGTH>"));
        assertTrue(xml.contains("<MASK>##.###.##0,00</MASK>"));
        assertTrue(xml.contains("<NAME>cli_save</NAME>"));
        assertTrue(BuilderTomcat.read(new File(t.webapps, "p1/rel.jsp")).contains("name=\"cli.NOME\""));

        // A second reload leaves the XML unchanged and reselects wiHeader.
        String html = gen("action", "reload", "pageWizard", "rel");
        assertEquals(xml, layout("rel"));
        assertTrue(html.contains("<option value=\"wiHeader\" selected>"));
    }

    @Test
    public void makeUpdate() throws Exception
    {
        // makeUpdate reads the layout that reload built, so reload has to run first.
        gen("action", "reload", "pageWizard", "upd");
        gen("action", "makeUpdate", "pageWizard", "upd");
        String pos = BuilderTomcat.read(new File(def, "pages/upd.xml"));
        // The generated SQL binds every value as a ?|var| marker and finds the row by tmp.cod10;
        // the SELECT returns the id of the newest matching row.
        assertTrue(pos.contains("INSERT INTO CLIENTE (NOME, CIDADE)\n VALUES \n (?|cli.NOME|, ?|cli.CIDADE|)"));
        assertTrue(pos.contains("UPDATE CLIENTE\n SET NOME = ?|cli.NOME|, CIDADE = ?|cli.CIDADE|\n WHERE ID = ?|tmp.cod10|]]>"));
        assertTrue(pos.contains("DELETE FROM CLIENTE\nWHERE ID = ?|tmp.cod10|]]>"));
        assertTrue(pos.contains("SELECT id AS key1\n FROM CLIENTE\n WHERE NOME = ?|cli.NOME| AND\n  CIDADE = ?|cli.CIDADE|\n ORDER BY id DESC"));
        assertTrue(pos.contains("<CONDITION>|tmp.cod10|!= &amp;&amp; |tmp.action|=remove"));
        assertTrue(pos.contains("<DESCRIPTION>Limpar tmp.cod10</DESCRIPTION>"));
        assertTrue(BuilderTomcat.read(new File(t.webapps, "p1/upd_pos.jsp")).contains("<wi:update"));
    }

    @Test
    public void copyTo() throws Exception
    {
        // Copying to another page puts element 2 into alvo; copying into the same page appends a
        // copy named titulo3 at position 3 and selects it.
        gen("action", "copyTo", "pageWizard", "copia", "element", "2", "copyTo", "alvo");
        assertTrue(layout("alvo").contains("<NAME>aviso</NAME>"));
        String html = gen("action", "copyTo", "pageWizard", "copia", "element", "1", "copyTo", "copia");
        assertEquals("titulo;aviso;titulo3;", options(html, "element"));
        assertTrue(html.contains("<option selected value='3'>titulo3"));
    }

    @Test
    public void delete() throws Exception
    {
        // Deleting 1,2,3 brings back the 'identificador do objeto' message, and only b is left in
        // the list; a is gone from the saved layout.
        String html = gen("action", "delete", "pageWizard", "apaga", "ELEMENT", "1,2,3");
        assertTrue(html.contains("identificador do objeto"));
        assertEquals("b;", options(html, "element"));
        assertFalse(layout("apaga").contains("<NAME>a</NAME>"));
    }

    @Test
    public void showHTML() throws Exception
    {
        // The preview marks each element with an anchor wiElementN, and init selects the requested
        // element on load.
        String html = gen("action", "showHTML", "pageWizard", "prev", "element", "1");
        assertTrue(html.startsWith("<html>\n<HEAD><script type=\"text/javascript\">\nfunction selectElement()"));
        assertTrue(html.contains("<TITLE>WIzard - prev</TITLE>"));
        assertTrue(html.contains("function init(){\n   selectElement();"));
        assertTrue(html.contains("<body onload=\"init()\">"));
        assertTrue(html.contains("<a id=\"wiElement1\"></a>Texto ola"));
    }

    @Test
    public void moveElements() throws Exception
    {
        // Copy appends elements 1 and 2 of mova after movb's own b1.
        String html = gen("action", "moveElements", "pageWizard", "mova", "sourcePage", "mova", "targetPage", "movb",
            "do", "copy", "sourceElements", "1,2");
        assertEquals("b1;a1;a2;", options(html, "targetElement"));
        // Move inserts movb's element 1 (b1) after target element 1 of mova and removes it from
        // movb, which keeps a1;a2.
        html = gen("action", "moveElements", "pageWizard", "mova", "sourcePage", "movb", "targetPage", "mova",
            "do", "move", "sourceElements", "1", "targetElement", "1");
        assertEquals("a1;b1;a2;a3;", options(html, "targetElement"));
        assertEquals("a1;a2;", options(html, "sourceElements"));
        // Remove with source and target on one page drops element 4 (a3) from mova.
        html = gen("action", "moveElements", "pageWizard", "mova", "sourcePage", "mova", "targetPage", "mova",
            "do", "remove", "sourceElements", "4");
        assertEquals("a1;b1;a2;", options(html, "sourceElements"));
        assertEquals("a1;b1;a2;", options(html, "targetElement"));
        assertFalse(layout("mova").contains("<NAME>a3</NAME>"));
    }

    @Test
    public void showGroups() throws Exception
    {
        // The tree is built from tvAdd calls: root WI, the built-in wi.TEXTFIELD, user components
        // such as $data under Campos and #form under Textos; grid.azul is not listed.
        String html = gen("action", "showGroups", "pageWizard", "comp");
        assertTrue(html.contains("tvAdd(\"*\",\"WI\",\"1\",\"\");"));
        assertTrue(html.contains("page('wi.TEXTFIELD')\");"));
        assertTrue(html.contains("\",\"Campos\",\""));
        assertTrue(html.contains("page('$data')\");"));
        assertTrue(html.contains("\",\"Textos\",\""));
        assertTrue(html.contains("page('#form')\");"));
        assertFalse(html.contains("grid.azul"));
    }

    @Test
    public void fieldsDef() throws Exception
    {
        // A $ component opens as global, with its code shown as escaped HTML.
        String html = gen("action", "fieldsDef", "FIELDTYPE", "USR:$data.xml");
        assertTrue(html.contains("<option value=\"USR:$data.xml\" selected>$data"));
        assertTrue(html.contains("<input type=\"checkbox\" name=\"isGlobal\" checked>"));
        assertTrue(html.contains("&lt;label class=&quot;label&quot;&gt;"));

        // An empty FIELDTYPE creates component nasc: its code goes to wiz/nasc.xml as CDATA, and
        // wizard.xml maps type 91 (java.sql.Types.DATE) to it.
        html = gen("action", "fieldsDef", "do", "save", "FIELDTYPE", "", "fieldName", "nasc",
            "code", "<i>|wiz.rotulo.text={label}|</i>", "dataType", "91");
        File comp = new File(def, "wiz/nasc.xml");
        assertTrue(BuilderTomcat.read(comp).contains("<![CDATA[<i>|wiz.rotulo.text={label}|</i>]]>"));
        assertTrue(BuilderTomcat.read(new File(def, "wiz/wizard.xml")).contains("<DATATYPE COMPONENT=\"#nasc\" TYPE=\"91\" />"));
        assertTrue(html.contains("value=\"91\" selected>DATE: #nasc</option>"));

        // After that, reload gives the NASCIMENTO column the nasc component as its data type.
        gen("action", "reload", "pageWizard", "usr");
        assertTrue(layout("usr").contains("<NAME>cli.NASCIMENTO</NAME>\n      <DATATYPE>USR:#nasc.xml</DATATYPE>"));

        // The file changes but keeps its old modification time, so a plain fieldsDef still shows
        // the old content and only do=reload reads the new one.
        long time = comp.lastModified();
        BuilderTomcat.write(comp, "<WIZ><CONTENT><![CDATA[<u>novo</u>]]></CONTENT></WIZ>");
        comp.setLastModified(time);
        assertFalse(gen("action", "fieldsDef", "FIELDTYPE", "USR:#nasc.xml").contains("&lt;u&gt;novo"));
        assertTrue(gen("action", "fieldsDef", "do", "reload", "FIELDTYPE", "USR:#nasc.xml").contains("&lt;u&gt;novo"));
    }

    @Test
    public void frameSet() throws Exception
    {
        // The frame set loads the component tree and the open page for the same page name.
        String html = gen("action", "frameSet", "pageWizard", "sel");
        assertTrue(html.contains("<frame name=\"wizTree\" src=\"Generator?action=showGroups&pageWizard=sel\">"));
        assertTrue(html.contains("<frame name=\"wizMain\" src=\"Generator?action=open&copyTo=sel\">"));
    }
}

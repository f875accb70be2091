package br.com.prisara.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;

/**
 * Rules the layout wizard jobs rest on: form flags, components inserted from the component tree,
 * fields derived from a pre-page SQL, the keys kept when a page is opened, and a post-page error.
 */
public class LayoutRulesTest extends WizardSetup
{
    /** A required field makes its form, even one in the first position, refuse a plain submit. */
    @Test
    public void requiredFieldSetsFormOnSubmit() throws Exception
    {
        gen("action", "saveProp", "pageWizard", "frm", "element", "2", "tabIndex", "2", "fieldType", "TEXTFIELD",
            "NAME", "nome", "REQUIRED", "on");
        assertTrue(layout("frm").contains("<ONSUBMIT>return false;</ONSUBMIT>"));
    }

    /** Tree insertions: the component key is the data type; only a real form gets the hidden page fields. */
    @Test
    public void insertFromComponentTree() throws Exception
    {
        // The inserted component is named from its key plus a sequence number, escolha1, and its
        // data type is USR:#escolha.xml.
        String html = gen("action", "select", "pageWizard", "comp", "element", "1", "userElement", "#escolha");
        assertTrue(layout("comp").contains("<DATATYPE>USR:#escolha.xml</DATATYPE>\n      <NAME>escolha1</NAME>"));
        assertTrue(html.contains("<option selected value='1'>escolha1: #escolha</option>"));
        assertTrue(html.contains("return showJS('wiz.acao')"));
        assertTrue(html.contains("return showClasses('wiz.classe')"));

        // #form is a user component, not a form, so no wi.token is added.
        gen("action", "select", "pageWizard", "comp", "element", "1", "userElement", "#form");
        assertFalse(layout("comp").contains("wi.token"));
        // A real form is added as Form1, and the hidden wi.page.prev and wi.token come at the end
        // of the list.
        html = gen("action", "select", "pageWizard", "comp", "element", "1", "userElement", "wi.FORM");
        assertEquals("Form1;form1;escolha1;titulo;wi.page.prev;wi.token;", options(html, "element"));
    }

    /** Fields from a pre-page SQL: one form with its buttons per new object; columns bound by their own name. */
    @Test
    public void reloadFromPrePage() throws Exception
    {
        gen("action", "reload", "pageWizard", "dois");
        String xml = layout("dois");
        // Splitting yields one more piece than there are occurrences, so 3 buttons are expected.
        assertEquals(3, xml.split("<BUTTON SEQ").length - 1);
        assertTrue(xml.contains("<NAME>cli_remove</NAME>"));
        assertTrue(xml.contains("<NAME>cid.CIDADE</NAME>"));

        gen("action", "reload", "pageWizard", "ped");
        xml = layout("ped");
        assertTrue(xml.contains("<NAME>cli.ID_label</NAME>\n      <DATAFIELD>PEDIDO.id</DATAFIELD>"));
        assertTrue(xml.contains("<NAME>cli.COD_CLIENTE</NAME>\n      <DATAFIELD>PEDIDO.cod_cliente</DATAFIELD>"));
        assertTrue(xml.contains("<NAME>cli.CLIENTE</NAME>\n      <DATAFIELD>PEDIDO.cliente</DATAFIELD>"));
        // the key field (7th) is flagged and its deletion refused
        assertTrue(gen("action", "delete", "pageWizard", "ped", "ELEMENT", "7").contains("identificador do objeto"));
        assertTrue(layout("ped").contains("<NAME>cli.ID_label</NAME>"));
    }

    /**
     * Opening a page keeps the builder keys, so the CSS classes and JS functions of the page are listed;
     * the link without href of the project template is passed over.
     */
    @Test
    public void openListsClassesAndFunctions() throws Exception
    {
        // The template's link has no href and must not stop the listing of classes and functions.
        BuilderTomcat.write(new File(def, "templates/t.html"), "<link rel=\"icon\">|wi.body|");
        ProjectBuilder p1 = new ProjectsBuilder().get("p1");
        p1.setTemplate("t.html");
        try
        {
            String html = gen("action", "open", "copyTo", "css");
            assertTrue(html.contains("<select size=\"6\" onchange=\"choose(this)\"><option>aviso<option>campo<option>titulo</select>"));
            assertTrue(html.contains("<option value='fmtNum(campo)'>fmtNum(campo)</select>"));
        }
        finally
        {
            // The template is reset even on failure, so later tests on p1 see no template.
            p1.setTemplate("");
        }
    }

    /** A pre-page SQL that fails leaves no connection to the database open. */
    @Test
    public void reloadWithFailingSqlClosesConnection() throws Exception
    {
        // This opens a separate session on the wizard's H2 database to count sessions before and
        // after the failing reload.
        String url = "jdbc:h2:" + new File(t.webapps.getParentFile(), "h2/app").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement())
        {
            String count = "select count(*) from information_schema.sessions";
            ResultSet before = s.executeQuery(count);
            before.next();
            int sessions = before.getInt(1);
            gen("action", "reload", "pageWizard", "erro");
            ResultSet after = s.executeQuery(count);
            after.next();
            assertEquals(sessions, after.getInt(1));
        }
    }

    /** A pre-page SQL without WHERE gives no post-page and an alert. */
    @Test
    public void makeUpdateWithoutWhere() throws Exception
    {
        gen("action", "reload", "pageWizard", "semwhere");
        String html = gen("action", "makeUpdate", "pageWizard", "semwhere");
        assertTrue(html.contains("Faltou WHERE"));
        // A pre-page without WHERE gets no POSPAGE written.
        assertFalse(BuilderTomcat.read(new File(def, "pages/semwhere.xml")).contains("POSPAGE"));
    }
}

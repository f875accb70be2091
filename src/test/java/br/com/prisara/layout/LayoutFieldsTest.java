/*
 * Builds layout fields by hand and compares the exact HTML each one renders. In getHTML, the first
 * argument is the element number, the second suppresses the wiElement editor hook and the third
 * drops the table cell.
 */
package br.com.prisara.layout;

import static org.junit.Assert.*;

import org.jdom.Element;
import org.junit.Test;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.WIMap;

/**
 * The HTML the layout fields render: a table cell (closing the row on NEWLINE) or bare markup in a
 * free layout, the editor hook only outside WSP, and the markup of each field type.
 */
public class LayoutFieldsTest
{
    @Test
    public void fieldsRenderTheirMarkup()
    {
        TextField preco = new TextField(new Element("TEXTFIELD"));
        preco.setName("preco");
        preco.setValue("|preco|");
        preco.setLabel("Preço");
        // A mask of 10 digits with 2 decimals gives 8 integer digits grouped by thousands plus two
        // after the comma: ##.###.##0,00.
        preco.setMask("10", "2");
        preco.setInputClassName("number");
        // Event 1 becomes onblur here and event 0 onclick on the button below.
        preco.setEvent("1", "fmtNum(this)");
        // NEWLINE makes the cell close the row and table after the input.
        preco.setNewLine(true);
        assertEquals("##.###.##0,00", preco.getMask());
        assertEquals("<td><label for=\"preco\">Preço</label>&nbsp;<input type=\"text\" name=\"preco\" value=\"|preco|\""
                + " class=\"number\" onblur=\"fmtNum(this)\"></td></tr></table>\r\n", preco.getHTML("3", true, false));
        assertTrue(preco.getHTML("3", false, false).startsWith("<td id=\"wiElement3\">"));

        TextField data = new TextField();
        data.setName("dt");
        // Type 3 sets the date mask dd/MM/yyyy; type 4 then renders only a hidden input.
        data.setType("3", new WIMap());
        assertEquals("dd/MM/yyyy", data.getMask());
        data.setType("4");
        data.setValue("|dt|");
        assertEquals("<input type=\"hidden\" name=\"dt\" value=\"|dt|\">", data.getHTML("1", true, true));

        // A form first closes the previous fieldset and form, then opens its own with a fieldset
        // whose legend is the label.
        FormField form = new FormField(true, true);
        form.setName("frm");
        form.setAction("/|wi.proj.id|/|wi.page.id|.wsp");
        form.setMethod("post");
        form.setShowFrame(true);
        form.setLabel("Cliente");
        assertEquals("</fieldset>\n</FORM>\n<FORM name=\"frm\" action=\"/|wi.proj.id|/|wi.page.id|.wsp\" method=\"post\">\n"
                + "<fieldset><legend>Cliente</legend>\n", form.getHTML("2", true, false));

        GroupField uf = new GroupField();
        uf.setName("uf");
        uf.setType("COMBO");
        uf.setLabelsList("|combo.ufs|");
        uf.setValue("|uf|");
        // The combo holds its labels list as options but not the selected value; putInit adds a
        // comboSelect call to body.init for that.
        assertEquals("<td><select name=\"uf\">|combo.ufs|</select></td>", uf.getHTML("4", true, false));
        WIMap ctx = new WIMap();
        uf.putInit(ctx);
        assertEquals("comboSelect(document.getElementsByName('uf')[0], '|uf|');\n", ctx.get("body.init"));

        ButtonField ok = new ButtonField();
        ok.setType("submit");
        ok.setLabel("Gravar");
        ok.setImgSrc("img/ok.gif");
        // With imgRight the image follows the label span inside the button.
        ok.setImgRight(true);
        ok.setEvent("0", "wzdSave();");
        assertEquals("<button type=\"submit\" onclick=\"wzdSave();\"><span>Gravar</span><img src=\"img/ok.gif\"></button>",
                ok.getHTML("5", true, true));

        GenericField title = new GenericField();
        title.setValue("<h1>|titulo|</h1>");
        title.setClassName("titulo");
        assertEquals("<a id=\"wiElement7\"></a><div class=\"titulo\"><h1>|titulo|</h1></div>", title.getHTML("7", false, true));
    }

    /** The content stored by setContent is what getContent gives for the same key. */
    @Test
    public void userFieldContentSetAndRead()
    {
        // UserField content is stored for the current project, so one is set first.
        DevelParams.setProject(new ProjectBuilder("uf"));
        UserField.setContent("$uf-conteudo.xml", "<b>|rotulo|</b>");
        assertEquals("<b>|rotulo|</b>", UserField.getContent("$uf-conteudo.xml"));
    }
}

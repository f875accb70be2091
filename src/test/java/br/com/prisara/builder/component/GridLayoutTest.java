package br.com.prisara.builder.component;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import br.com.prisara.component.GridSql;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.layout.Layout;
import br.com.prisara.layout.UserField;
import br.com.prisara.util.WIMap;

/**
 * The grid layout wizard forms post back to GridBuilder's saveColumns and saveParameters.
 */
public class GridLayoutTest
{
    @Test
    public void columnAndParameterFormsPostBackToTheSaveActions() throws Exception
    {
        File w = Files.createTempDirectory("wi3grd").toFile();
        System.setProperty("wi.builder.dir", new File(w, "wi3").getPath());
        File wiz = new File(w, "loja/WEB-INF/definitions/wiz");
        wiz.mkdirs();
        String[][] style = {{"head", "<table><tr>"}, {"headCell", "<th>|wiz.nome.text=|</th>"}, {"detail", "</tr><tr>"},
                {"detailCell", "<td>|wiz.valor.text=|</td>"}, {"noRegister", "<td>|wiz.texto.text=|</td>"}, {"foot", "</tr></table>"}};
        for (int i = 0; i < style.length; i++)
        {
            Files.write(new File(wiz, "grid.t." + style[i][0] + ".xml").toPath(),
                    ("<WIZ><CONTENT><![CDATA[" + style[i][1] + "]]></CONTENT></WIZ>").getBytes("ISO-8859-1"));
        }
        ProjectBuilder prj = new ProjectBuilder("loja");
        DevelParams.setProject(prj);
        PageBuilder page = new PageBuilder("wi.grid.1");
        page.setProject(prj);
        Layout lay = new Layout(null, page, new WIMap());
        String[][] parts = {{"head", "head", ""}, {"headCell", "head-id", "nome=id"}, {"headCell", "head-nome", "nome=nome"},
                {"detail", "detail", ""}, {"detailCell", "detail-id", "valor=|id|"}, {"detailCell", "detail-nome", "valor=|nome|"},
                {"noRegister", "noRegister", "texto=Nenhum"}, {"foot", "foot", ""}};
        for (int i = 0; i < parts.length; i++)
        {
            UserField uf = new UserField();
            uf.setDataType("USR:#grid.t." + parts[i][0] + ".xml");
            uf.setName(parts[i][1]);
            uf.setNewLine(true);
            if (!parts[i][2].equals("")) uf.setParameter(parts[i][2].split("=")[0], parts[i][2].split("=")[1]);
            lay.addIndex(uf.element);
        }
        GridSql grid = new GridSql("cli");
        grid.setLayout(lay.getElement());
        prj.getGrids().putElement(grid);

        WIMap ctx = new WIMap();
        ctx.put("id", "cli");
        String cols = show(ctx, prj, true);
        assertTrue(cols.contains("<form method='post' action='ProjComp?type=grid&amp;action=saveColumns&amp;id=cli'>"));
        WIMap post = fields(cols);
        assertEquals("2", post.get("count"));
        assertEquals("id", post.get("col_1"));
        assertEquals("ON", post.get("show_1"));
        assertEquals("nome", post.get("title_2"));
        post.remove("show_1");
        post.put("title_2", "Cliente");
        post.put("id", "cli");
        assertSame(grid, GridLayout.saveColumns(post, prj));
        assertEquals("<table><tr><th>Cliente</th></tr><tr><td>|nome|</td><td>Nenhum</td></tr></table>",
                grid.getContentUnique().replaceAll("\\s", ""));
        post = fields(show(ctx, prj, true));
        assertEquals("id", post.get("col_2"));
        assertFalse(post.containsKey("show_2"));

        String params = show(ctx, prj, false);
        assertTrue(params.contains("<form method='post' action='ProjComp?type=grid&amp;action=saveParameters&amp;id=cli'>"));
        post = fields(params);
        int n = 1;
        while (!post.get("pn_" + n).equals("texto")) n++;
        post.put("pv_" + n, "Sem clientes");
        post.put("id", "cli");
        assertSame(grid, GridLayout.saveParameters(post, prj));
        assertTrue(grid.getContentUnique().contains("<td>Sem clientes</td>"));
        assertNull(GridLayout.saveParameters(ctx, prj));
    }

    private static String show(WIMap ctx, ProjectBuilder prj, boolean columns)
    {
        StringWriter s = new StringWriter();
        if (columns) GridLayout.showColumns(ctx, prj, new PrintWriter(s));
        else GridLayout.showParameters(ctx, prj, new PrintWriter(s));
        return s.toString();
    }

    /** The fields a browser posts: checkboxes only when checked. */
    private static WIMap fields(String form)
    {
        WIMap map = new WIMap();
        Matcher m = Pattern.compile("<input ([^>]*)>").matcher(form);
        while (m.find())
        {
            String in = m.group(1);
            Matcher name = Pattern.compile("name='([^']*)'").matcher(in);
            Matcher value = Pattern.compile("value='([^']*)'").matcher(in);
            if (name.find() && (!in.contains("checkbox") || in.contains("checked")))
            {
                map.put(name.group(1), value.find() ? value.group(1) : "");
            }
        }
        return map;
    }
}

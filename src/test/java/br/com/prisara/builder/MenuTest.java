/*
 * Logs into a new project crm and fetches the tools menu. It checks that each screen label appears
 * as a link text. It then checks every href in the menu: the servlet part must be mapped by a
 * url-pattern in the builder's web.xml, and requesting it must not give a 404.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;

public class MenuTest extends TomcatSetup
{
    @Test
    public void toolsMenuLinksEachScreenToItsServlet() throws Exception
    {
        tomcat.project("crm", "Clientes", "");
        tomcat.open("admin", "admin", "crm");

        String menu = tomcat.get("Menu?type=tools");
        String[] screens = {"Definições do projeto", "Login do projeto", "Bancos de dados", "Servidores",
            "Parâmetros de inicialização", "Editor de textos", "Log de banco de dados", "Combos", "Grids",
            "Eventos", "Downloads", "Uploads", "Páginas", "Assistente de layout", "CVS", "DB Explorer",
            "Importar elementos", "Documentação", "Salvar projeto", "Administração"};
        for (int i = 0; i < screens.length; i++)
        {
            assertTrue(screens[i], menu.contains(">" + screens[i] + "</a>"));
        }
        String webXml = BuilderTomcat.read(new File(tomcat.builderDir, "WEB-INF/web.xml"));
        // Captures every single-quoted href value in the menu.
        Matcher link = Pattern.compile("href='([^']*)'").matcher(menu);
        int links = 0;
        while (link.find())
        {
            String href = link.group(1);
            // The servlet name is the part before '?'; for PageComp?type=showPages it is PageComp.
            String servlet = href.split("\\?")[0];
            assertTrue(href, webXml.contains("<url-pattern>/" + servlet + "</url-pattern>"));
            assertFalse(href, tomcat.get(href).contains("HTTP Status 404"));
            links++;
        }
        // The menu holds 22 links in all, two more than the labels checked above.
        assertEquals(22, links);
    }
}

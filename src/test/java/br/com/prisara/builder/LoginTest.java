/*
 * Uses the server started by TomcatSetup to check the login form, the rejection of a wrong
 * password, the project choice with a creation link when no project exists yet, and entry into a
 * project's frame set. A second test checks that builder servlets answer a request without a
 * session with a script that sends the top window back to Login.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

public class LoginTest extends TomcatSetup
{
    @Test
    public void adminEntersAndAWrongPasswordShowsTheFormAgain() throws Exception
    {
        String form = tomcat.get("Login");
        assertTrue(form.contains("action=\"Login\""));
        assertTrue(form.contains("name=\"user\"") && form.contains("name=\"pass\""));

        String wrong = tomcat.login("admin", "errada");
        assertTrue(wrong.contains("alert('Usuário ou senha inválidos.')"));
        assertTrue(wrong.contains("name=\"pass\""));
        // After a failed login the project-creation link is not offered.
        assertFalse(wrong.contains("Login?action=new"));

        // no project yet: the project choice with the creation link of the master
        String start = tomcat.login("admin", "admin");
        assertTrue(start.contains("name=\"projeto\""));
        assertTrue(start.contains("Login?action=new"));
        assertTrue(tomcat.get("Login?action=new").contains("action=\"ProjComp?type=new\""));

        tomcat.project("crm", "Clientes", "");
        // The project option shows the name, two spaces and the id in parentheses.
        assertTrue(tomcat.get("Login").contains("<option value='crm'>Clientes  (crm)</option>"));
        String frames = tomcat.post("Login", "user", "admin", "projeto", "crm");
        assertTrue(frames.contains("<frame name=\"wiSideMenu\""));
        // The main frame opens on the project definition screen of the chosen project.
        assertTrue(frames.contains("<frame name=\"wiBuilderMain\" src=\"ProjComp?type=projdef&action=show\">"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=show").contains("<b>Projeto crm</b>"));
    }

    @Test
    public void aBuilderServletWithoutLoginAnswersWithTheWayBackToLogin() throws Exception
    {
        // A fresh default CookieManager holds no cookies, so the following requests go out without
        // the earlier login session.
        CookieHandler.setDefault(new CookieManager());
        assertEquals("<script>top.location.href='Login'</script>", tomcat.get("ProjComp?type=projdef&action=show").trim());
        assertEquals("<script>top.location.href='Login'</script>", tomcat.get("Menu?type=tools").trim());
    }
}

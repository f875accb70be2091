/*
 * Tests the Admin servlet through one BuilderTomcat and the project crm, both made once for the
 * class. All requests share one cookie session, so each test logs in first with open. The tests
 * read and write the same builder.def and access file, so values they save stay for later tests.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.util.Crypto;

/**
 * The Admin servlet: builder users, builder settings and web-app settings, for masters only.
 */
public class AdminTest
{
    private static BuilderTomcat tc;

    @BeforeClass
    public static void start() throws Exception
    {
        tc = new BuilderTomcat();
        // crm gets the title Clientes and no other children; it must exist before any test opens
        // it.
        tc.project("crm", "Clientes", "");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tc.stop();
    }

    @Test
    public void usersAreAddedGrantedAndRemoved() throws Exception
    {
        tc.open("admin", "admin", "crm");
        // Groups are posted as group.<project>, here user in crm. The page must list bia, show her
        // in that group, and never show the MD5 of her password.
        String page = tc.post("Admin?type=users", "action", "save", "id", "bia", "pass", "b1", "descri", "Bia", "group.crm", "user");
        assertTrue(page.contains("<option selected value='bia'>bia"));
        assertTrue(page.contains("<option value='user,bia'>bia  (user)"));
        assertFalse(page.contains(Crypto.encodeMD5("b1")));
        // Saving the same id again changes her password to b2 and makes her master.
        tc.post("Admin?type=users", "action", "save", "id", "bia", "pass", "b2", "master", "ON");
        assertTrue(tc.open("bia", "b2", "crm").contains("wiBuilderMain"));
        assertTrue(tc.get("Admin?type=users&action=select&id=bia").contains("value=\"ON\" checked>"));

        // Logging in as bia replaced admin's session, so admin opens again before removing her.
        tc.open("admin", "admin", "crm");
        assertFalse(tc.post("Admin?type=users", "action", "remove", "id", "bia").contains("bia"));
        // After removal the access file holds no password for bia, and getPass gives the empty
        // string.
        assertEquals("", new AccessDef().read().getPass("bia"));
    }

    /** A name with an apostrophe is listed whole, and a name typed with spaces is saved trimmed, as Login reads it. */
    @Test
    public void userNamesAreEscapedAndTrimmed() throws Exception
    {
        tc.open("admin", "admin", "crm");
        String page = tc.post("Admin?type=users", "action", "save", "id", "d'avila ", "pass", "d1", "group.crm", "user");
        // The apostrophe shows as &#39; in both the option value and its text, and the trailing
        // space is gone, so the login with "d'avila" matches.
        assertTrue(page, page.contains("<option selected value='d&#39;avila'>d&#39;avila"));
        assertTrue(tc.open("d'avila", "d1", "crm").contains("wiBuilderMain"));
    }

    @Test
    public void builderSettingsAndLogModes() throws Exception
    {
        tc.open("admin", "admin", "crm");
        // The log mode is posted as full and listed as FULL, labelled Completo.
        String page = tc.post("Admin?type=builder", "action", "save", "language", "pt", "comparejsp", "ON", "cvspass", "s3",
            "logtype", "ENGINE", "logprj", "crm", "logmode", "full");
        assertTrue(page.contains("<option selected value='pt'>") && page.contains("value=\"ON\" checked>"));
        assertTrue(page.contains("<option value='crm,FULL'>crm: Completo"));
        assertEquals("s3", BuilderDef.read().getCvsPass());
        // Saving the project writes project.jsp again, which now carries the request log mode.
        tc.get("ProjComp?type=save&close=");
        assertTrue(BuilderTomcat.read(new File(tc.webapps, "crm/project.jsp")).contains("property=\"requestLog\" value=\"FULL\""));

        // An empty logmode deletes the log entry, while cvspass, left out of this post, keeps s3.
        tc.post("Admin?type=builder", "action", "save", "logtype", "ENGINE", "logprj", "crm", "logmode", "");
        assertEquals("", BuilderDef.read().getLog("ENGINE", "crm"));
        assertEquals("s3", BuilderDef.read().getCvsPass());
    }

    /** A wrong manager port stops the project update on its way to Admin; the right one lets it run again. */
    @Test
    public void webAppSettingsLeadBackToTheUpdate() throws Exception
    {
        // manager() starts the second Tomcat and writes its port, user and password into
        // builder.def.
        Tomcat manager = tc.manager();
        String port = String.valueOf(manager.getConnector().getLocalPort());
        File prj = new File(tc.webapps, "velho");
        // VERSION differs from the one BuilderTomcat.project writes, so opening velho leads to the
        // project update that needs the manager.
        BuilderTomcat.write(new File(prj, "WEB-INF/definitions/project.xml"), "<PROJECT><VERSION>3.0.3</VERSION></PROJECT>");
        // The project is deployed in the manager's Tomcat so the manager can act on it.
        manager.addWebapp("/velho", prj.getAbsolutePath());
        tc.open("admin", "admin", "velho");
        // Port 1 has no manager, so the update cannot reach it.
        tc.post("Admin?type=webapp", "action", "save", "server", "localhost", "port", "1", "webuser", "wi3");

        assertTrue(tc.get("ProjComp?type=projdef&action=show").contains("top.window.location=\"Admin?type=webapp&action=show&wiupdate=show\""));
        assertTrue(tc.get("Admin?type=webapp&action=show&wiupdate=show").contains("name=\"port\" value=\"1\""));
        // The post carries no password; the test expects the stored wi3 to stay.
        String page = tc.post("Admin?type=webapp", "action", "save", "wiupdate", "show", "server", "localhost", "port", port, "webuser", "wi3");
        assertTrue(page.contains("<a href='ProjComp?type=projdef&action=show'>"));
        assertEquals("wi3", BuilderDef.read().getWebAppPass());
        assertTrue(tc.get("ProjComp?type=projdef&action=show").contains("Iniciando a aplicação WEB ...OK"));
    }

    @Test
    public void nonMasterAndEmptyUserNameAreRefused() throws Exception
    {
        // caio belongs to crm's admin group but is not master; his password is his name.
        BuilderTomcat.user("caio", "crm", "admin");
        tc.open("caio", "caio", "crm");
        assertFalse(tc.get("Menu?type=tools").contains("Admin?"));
        assertEquals("<script>alert('Usuário sem permissão!')</script>\n<script>top.window.location=\"Login?start=on\"</script>",
            tc.get("Admin?type=builder&action=show").trim());

        tc.open("admin", "admin", "crm");
        int users = new AccessDef().read().getUsers().size();
        // An empty id is refused with code -2, and the number of users must not change.
        assertTrue(tc.post("Admin?type=users", "action", "save", "id", "", "pass", "x").contains("alert('Erro ao gravar o usuário: [-2]')"));
        assertEquals(users, new AccessDef().read().getUsers().size());
    }
}

/*
 * Tests project-wide settings in the builder's ProjComp servlet: database and host definitions,
 * credentials per WAR profile, renaming a database id across definition files, login settings with
 * their page wizards, and the database change log. Results are read back by parsing
 * WEB-INF/definitions/project.xml with JDOM, and stored passwords are checked with
 * Encrypter.decodeDES. Setup creates and deploys project p8 and builds an H2 database holding a
 * nine-column wilog table, a table outra without those columns, and user sa with password x. The
 * WAR profile is switched by editing the builder's session attributes, so setProfile(null) in a
 * finally block returns later tests to the default profile.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.util.Encrypter;

/**
 * Databases, hosts, login settings and the database change log of a project (ProjComp
 * dbdef, hostdef, projlogin, projectdblog), against an H2 file database.
 */
public class ProjSettingsTest
{
    private static BuilderTomcat tc;
    /**
     * Context of the deployed project; setProfile goes up to its parent host to reach the builder
     * context /wi3.
     */
    private static Context prjContext;
    private static File prjDir;
    /**
     * JDBC URL that tc.h2 returns; every database definition in these tests stores it as its
     * ALIAS.
     */
    private static String url;

    @BeforeClass
    public static void start() throws Exception
    {
        tc = new BuilderTomcat();
        tc.newProject("p8");
        prjContext = tc.deploy("p8");
        prjDir = new File(tc.webapps, "p8");
        url = tc.h2("banco", "create table wilog (id int auto_increment, logdate varchar(30),"
                + " databaseid varchar(30), transactionid varchar(30), sqlstatus varchar(10),"
                + " sqlcommand varchar(500), sqlerror varchar(500), sqlparams varchar(500), usuario varchar(30))",
                "create table outra (id int, texto varchar(10))", "alter user sa set password 'x'");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tc.stop();
    }

    /**
     * Every definition is saved with connection type H2, and the page ProjComp returns is given
     * back so tests can look for alert( calls in it.
     */
    private static String saveDb(String id, String alias, String user, String pass) throws Exception
    {
        return tc.post("ProjComp?type=dbdef", "action", "save", "id", id, "descri", "Banco " + id,
                "conection", "H2", "alias", alias, "dbuser", user, "dbpass", pass);
    }

    private static Element project() throws Exception
    {
        // Parsed again on each call, so each assertion sees the file as the last request left it.
        return new SAXBuilder().build(new File(prjDir, "WEB-INF/definitions/project.xml")).getRootElement();
    }

    /**
     * Scans the children in order and returns the first whose ID attribute equals id, or null when
     * none does.
     */
    private static Element child(Element parent, String name, String id)
    {
        for (Object o : parent.getChildren(name))
        {
            if (id.equals(((Element) o).getAttributeValue("ID"))) return (Element) o;
        }
        return null;
    }

    private static Element database(String id) throws Exception
    {
        Element dbs = project().getChild("DATABASES");
        // Returns null when project.xml has no DATABASES element, so callers such as assertNull
        // work either way.
        return dbs == null ? null : child(dbs, "DATABASE", id);
    }

    private static String read(String rel) throws Exception
    {
        return BuilderTomcat.read(new File(prjDir, rel));
    }

    /** Sets (or, with null, clears) the WAR profile of the builder session. */
    private static void setProfile(String profile)
    {
        // The builder runs as /wi3, a sibling of the project context under the same host.
        Context wi3 = (Context) prjContext.getParent().findChild("/wi3");
        for (Session s : wi3.getManager().findSessions())
        {
            // The profile is kept under the key bld-warprofile in each builder session's
            // webintegrator map; removing that key returns to the default profile.
            Map atts = (Map) s.getSession().getAttribute("webintegrator");
            if (profile == null) atts.remove("bld-warprofile");
            else atts.put("bld-warprofile", profile);
        }
    }

    @Test
    public void databaseSaveShowRemove() throws Exception
    {
        String page = saveDb("dbA", url, "sa", "x");
        assertFalse(page.contains("alert("));
        Element db = database("dbA");
        assertEquals("H2", db.getChildText("TYPE"));
        assertEquals(url, db.getChildText("ALIAS"));
        String pass = db.getChild("USER").getAttributeValue("PASS");
        // PASS holds the password DES-encrypted, so it differs from x, yet decoding it gives x
        // back.
        assertFalse(pass.equals("x"));
        assertEquals("x", new Encrypter(pass).decodeDES());

        page = tc.get("ProjComp?type=dbdef&action=show&id=dbA");
        assertTrue(page.contains("<option selected value='H2'>JDBC - H2 Database"));
        assertTrue(page.contains("name=\"dbuser\" value=\"sa\""));
        // The password field is rendered empty when the definition is shown, while the user name
        // is filled in.
        assertTrue(page.contains("type=\"password\" name=\"dbpass\" value=\"\""));
        assertTrue(page.contains("var H2=\"jdbc:h2:"));

        tc.post("ProjComp?type=dbdef", "action", "remove", "id", "dbA");
        assertNull(database("dbA"));
    }

    @Test
    public void databaseConnectionFailsOnSave() throws Exception
    {
        // IFEXISTS=TRUE stops H2 from creating the nonexistent database, so the connection test
        // fails, yet the definition is still stored.
        String page = saveDb("dbBad", url + "-nada;IFEXISTS=TRUE", "sa", "x");
        assertTrue(page.contains("alert('Não foi possivel estabelecer a conexão com o banco de dados.')"));
        assertNotNull(database("dbBad"));
    }

    /**
     * Host hP always uses SMTP on port 25; only the user and password change between calls.
     */
    private static String saveHost(String user, String pass) throws Exception
    {
        return tc.post("ProjComp?type=hostdef", "action", "save", "id", "hP", "descri", "Servidor P",
                "protocol", "SMTP", "address", "srv.local", "port", "25", "hostuser", user, "hostpass", pass);
    }

    @Test
    public void passwordsPerWarProfile() throws Exception
    {
        saveDb("dbP", url, "sa", "x");
        saveHost("u", "pw");
        // While prod is active, saves go into a PROFILE element with ID prod inside each
        // definition, and the base USER keeps sa.
        setProfile("prod");
        try
        {
            saveDb("dbP", url, "prod", "segredo");
            Element prof = child(database("dbP"), "PROFILE", "prod");
            assertEquals("prod", prof.getChild("USER").getAttributeValue("ID"));
            assertEquals("segredo", new Encrypter(prof.getChild("USER").getAttributeValue("PASS")).decodeDES());
            assertEquals("sa", database("dbP").getChild("USER").getAttributeValue("ID"));
            // The form shows the profile's user, prod, rather than the base user.
            assertTrue(tc.get("ProjComp?type=dbdef&action=show&id=dbP").contains("name=\"dbuser\" value=\"prod\""));

            saveHost("pu", "ppw");

            // the untouched forms (the password is never shown) keep the profile passwords
            saveDb("dbP", url, "prod", "");
            prof = child(database("dbP"), "PROFILE", "prod");
            assertEquals("segredo", new Encrypter(prof.getChild("USER").getAttributeValue("PASS")).decodeDES());
            saveHost("pu", "");
            // The host's profile is found by walking HOSTS, then HOST hP, then PROFILE prod.
            prof = child(child(project().getChild("HOSTS"), "HOST", "hP"), "PROFILE", "prod");
            assertEquals("ppw", new Encrypter(prof.getChild("USER").getAttributeValue("PASS")).decodeDES());
        }
        finally
        {
            setProfile(null);
        }
        // Once the profile is cleared, the same form falls back to the base user sa.
        assertTrue(tc.get("ProjComp?type=dbdef&action=show&id=dbP").contains("name=\"dbuser\" value=\"sa\""));
    }

    @Test
    public void databaseSearchAndChange() throws Exception
    {
        saveDb("dbS", url, "sa", "x");
        saveDb("dbT", url, "sa", "x");
        // The login settings now point at dbS, and the combo file written below also names dbS,
        // which gives search two references to find.
        tc.post("ProjComp?type=projlogin", "action", "save", "database", "dbS");
        File combo = new File(prjDir, "WEB-INF/definitions/combos/cbs.xml");
        BuilderTomcat.write(combo, "<COMBO><DESCRIPTION>Combo S</DESCRIPTION><DATABASE>dbS</DATABASE></COMBO>");

        // search lists each file that refers to the id, labelled with its description (Login for
        // project.xml), and offers the other databases, such as dbT, as targets.
        String page = tc.post("ProjComp?type=dbdef", "action", "search", "id", "dbS");
        assertTrue(page.contains("<b>project.xml:</b><br>\nLogin<br>"));
        assertTrue(page.contains("<b>combos/cbs.xml:</b><br>\nCombo S<br>"));
        assertTrue(page.contains("name=\"oldid\" value=\"dbS\""));
        assertTrue(page.contains("<option value='dbT'>dbT"));
        // An id that contains markup is not echoed back raw in the page.
        assertFalse(tc.post("ProjComp?type=dbdef", "action", "search", "id", "<b>x").contains("<b>x"));

        // change rewrites the references found from oldid dbS to dbT, in the combo file and in the
        // LOGIN of project.xml, and the login form then preselects dbT.
        page = tc.post("ProjComp?type=dbdef", "action", "change", "oldid", "dbS", "id", "dbT");
        assertTrue(page.contains("Finalizado com sucesso"));
        assertTrue(BuilderTomcat.read(combo).contains("<DATABASE>dbT</DATABASE>"));
        assertEquals("dbT", project().getChild("LOGIN").getChildText("DATABASE"));
        assertTrue(tc.get("ProjComp?type=projlogin&action=show").contains("<option selected value='dbT'>"));
    }

    @Test
    public void hostsForEachProtocol() throws Exception
    {
        String[] protocols = {"FTP", "SMTP"};
        for (String p : protocols)
        {
            String page = tc.post("ProjComp?type=hostdef", "action", "save", "id", "h" + p, "descri", "Servidor " + p,
                    "protocol", p, "address", "srv.local", "port", "99", "hostuser", "u", "hostpass", "pw");
            assertTrue(p, page.contains("<option value='" + p + "' selected>"));
            Element host = child(project().getChild("HOSTS"), "HOST", "h" + p);
            assertEquals(p, host.getChildText("PROTOCOL"));
            assertEquals("srv.local", host.getChildText("ADDRESS"));
            // The expected PORT is empty for FTP (or POP3) and the posted 99 otherwise; in this
            // loop FTP gives an empty PORT and SMTP gives 99.
            assertEquals(p.equals("FTP") || p.equals("POP3") ? "" : "99", host.getChildText("PORT"));
            assertEquals("pw", new Encrypter(host.getChild("USER").getAttributeValue("PASS")).decodeDES());
        }
        assertTrue(tc.get("ProjComp?type=hostdef&action=show&id=hSMTP").contains("name=\"hostuser\" value=\"u\""));
        tc.post("ProjComp?type=hostdef", "action", "remove", "id", "hSMTP");
        assertNull(child(project().getChild("HOSTS"), "HOST", "hSMTP"));
    }

    @Test
    public void loginSettingsSaveShow() throws Exception
    {
        // The wizard creates page porta first, so the save below finds its login page and raises
        // no alert.
        tc.post("ProjComp?type=projlogin", "action", "loginPage", "PAGE", "porta", "frmAction", "inicio");
        String page = tc.post("ProjComp?type=projlogin", "action", "save", "loginActive", "on", "loginDB", "on",
                "database", "dbL", "noLogin", "porta", "changePass", "", "loginMsg", "Acesso negado",
                "sql", "select nome from usuarios where login='|tmp.user|'", "filter", "'");
        assertFalse(page.contains("alert("));
        Element login = project().getChild("LOGIN");
        assertEquals("ON", login.getChildText("ACTIVE"));
        // The page name gets the .wsp suffix, loginDB on gives TYPE DBUSER, and MD5, which was not
        // posted, is stored empty.
        assertEquals("porta.wsp", login.getChildText("PAGE"));
        assertEquals("DBUSER", login.getChildText("TYPE"));
        assertEquals("", login.getChildText("MD5"));

        page = tc.get("ProjComp?type=projlogin&action=show");
        assertTrue(page.contains("name=\"noLogin\" value=\"porta\""));
        assertTrue(page.contains("name=\"loginActive\" checked"));
        assertTrue(page.contains("name=\"MD5\" >"));
        // The quotes in the saved SQL come back HTML-escaped as &#39; inside the textarea.
        assertTrue(page.contains("login=&#39;|tmp.user|&#39;</textarea>"));
        // saving again with the same login page keeps the project's expired.jsp
        BuilderTomcat.write(new File(prjDir, "expired.jsp"), "proprio");
        tc.post("ProjComp?type=projlogin", "action", "save", "noLogin", "porta");
        assertEquals("proprio", read("expired.jsp"));
    }

    @Test
    public void loginPageNotFound() throws Exception
    {
        // Each missing page raises its own alert, yet the login page name is still saved with .wsp
        // added.
        String page = tc.post("ProjComp?type=projlogin", "action", "save", "noLogin", "naoexiste",
                "changePass", "naoexiste2");
        assertTrue(page.contains("alert('Página de login não localizada.')"));
        assertTrue(page.contains("alert('Página de alterar senha não localizada.')"));
        assertEquals("naoexiste.wsp", project().getChild("LOGIN").getChildText("PAGE"));
    }

    @Test
    public void loginPageWizard() throws Exception
    {
        // A bare save leaves MD5 off, so the first wizard run builds the plain-password form.
        tc.post("ProjComp?type=projlogin", "action", "save");
        tc.post("ProjComp?type=projlogin", "action", "loginPage", "PAGE", "entrada", "frmAction", "inicio");
        assertTrue(read("WEB-INF/definitions/pages/entrada.xml").contains("<NOLOGIN>ON</NOLOGIN>"));
        String layout = read("WEB-INF/definitions/layouts/entrada.xml");
        assertTrue(layout.contains("<ACTION>inicio.wsp</ACTION>"));
        assertTrue(layout.contains("<LABEL>Usuário</LABEL>"));
        assertFalse(layout.contains("md5"));
        assertFalse(layout.contains("|$wi.i18n("));
        // With MD5 off, the generated login SQL compares against |tmp.pass|; after MD5 is turned
        // on below, the SQL no longer contains it.
        assertTrue(project().getChild("LOGIN").getChildText("SQL").contains("='|tmp.pass|'"));

        // With MD5 on, the wizard links md5.js in the layout, hashes the pass field on submit and
        // copies md5.js into the project.
        tc.post("ProjComp?type=projlogin", "action", "save", "MD5", "on");
        String page = tc.post("ProjComp?type=projlogin", "action", "loginPage", "PAGE", "entradamd5", "frmAction", "inicio");
        assertTrue(page.contains("name=\"MD5\" checked"));
        layout = read("WEB-INF/definitions/layouts/entradamd5.xml");
        assertTrue(layout.contains("SRC=\"/|wi.proj.id|/js/md5.js\""));
        assertTrue(layout.contains("<ONSUBMIT>this.pass.value = hex_md5(this.pass.value);</ONSUBMIT>"));
        assertTrue(read("js/md5.js").contains("function hex_md5("));
        assertFalse(project().getChild("LOGIN").getChildText("SQL").contains("|tmp.pass|"));
    }

    @Test
    public void passPageWizard() throws Exception
    {
        // The password-change wizard writes its page and layout and copies md5.js, des.js and
        // des3.js into the project's js folder.
        tc.post("ProjComp?type=projlogin", "action", "passPage", "PAGE", "senha", "frmAction", "gravasenha");
        assertTrue(read("WEB-INF/definitions/pages/senha.xml").contains("<TITLE>Alterar senha</TITLE>"));
        String layout = read("WEB-INF/definitions/layouts/senha.xml");
        assertTrue(layout.contains("<ACTION>gravasenha.wsp</ACTION>"));
        assertTrue(layout.contains("alert('A confirmação não confere com a nova senha.')"));
        assertTrue(read("js/md5.js").contains("function hex_md5("));
        assertTrue(read("js/des.js").contains("function des_encrypt("));
        assertTrue(read("js/des3.js").contains("function des3_encrypt("));
    }

    @Test
    public void databaseChangeLog() throws Exception
    {
        saveDb("dbL", url, "sa", "x");
        // Choosing dbL and wilog lists the table's columns with their values: SQLCOMMAND, marked
        // with *, maps to |wi.sql.query|, and USUARIO has no value yet.
        String page = tc.post("ProjComp?type=projectdblog", "action", "save", "database", "dbL", "table", "wilog");
        assertFalse(page.contains("alert("));
        assertTrue(page.contains("<option value=\"\">SQLCOMMAND* => |wi.sql.query|"));
        assertTrue(page.contains("<option value=\"USUARIO\">USUARIO => "));

        // col and valor give USUARIO the value |tmp.user|, and DBLOG then stores all nine columns
        // of wilog.
        page = tc.post("ProjComp?type=projectdblog", "action", "save", "database", "dbL", "table", "wilog",
                "col", "USUARIO", "valor", "|tmp.user|");
        assertTrue(page.contains("<option value=\"USUARIO\">USUARIO => |tmp.user|"));
        Element dblog = project().getChild("DBLOG");
        assertEquals("wilog", dblog.getChildText("TABLE"));
        assertEquals(9, dblog.getChild("COLUMNS").getChildren("COLUMN").size());

        // a table without the log columns is refused and the log definition dropped
        page = tc.post("ProjComp?type=projectdblog", "action", "save", "database", "dbL", "table", "outra");
        assertTrue(page.contains("alert('Estrutura da tabela de logs inválida. Consulte documentação.')"));
        // The same refused save removes DBLOG; no separate remove call is made.
        assertNull(project().getChild("DBLOG"));
    }
}

/*
 * Exercises the project jobs of ProjComp: creating, copying, opening, saving, reloading and
 * removing projects, editing templates, init params and text files, checking both the HTML
 * returned and the files left under the webapps folder. start writes an access file with four
 * users, two masters, one in the user group of crm and one in its guest group, then creates crm,
 * which several tests reopen. A second Tomcat serves as the manager that deploys and removes web
 * apps; its port is stored so removeAProject can point the builder at a closed port and then
 * restore it. Tests share the server, so most create their own projects to keep their changes
 * apart.
 */
package br.com.prisara.builder;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * The project jobs of ProjComp. The web apps of the projects are installed, started and removed by the
 * real Tomcat manager (text interface) of a second embedded Tomcat over the same webapps folder.
 */
public class ProjectsTest
{
    /**
     * Alert expected whenever a user-group member or a guest tries to change the project
     * definitions.
     */
    private static final String NO_PERMISSION = "alert('Sem permissão para alterar definições do projeto.')";
    private static BuilderTomcat tomcat;
    /**
     * Manager port as text, kept so removeAProject can restore it after pointing the builder at a
     * closed port.
     */
    private static String managerPort;

    @BeforeClass
    public static void start() throws Exception
    {
        tomcat = new BuilderTomcat();
        // Every user gets this same hash, which matches the password the tests pass to login and
        // open.
        String md5 = "PASS=\"21232f297a57a5a743894a0e4a801fc3\"";
        // MASTER=ON is what lets a user create projects; the other two only belong to crm, one in
        // group user and one in guest.
        BuilderTomcat.write(new File(tomcat.builderDir, "WEB-INF/access.def"), "<ACCESS><USERS><USER ID=\"admin\" MASTER=\"ON\" " + md5 + "/>"
                + "<USER ID=\"ana\" MASTER=\"ON\" " + md5 + "/>"
                + "<USER ID=\"joao\" " + md5 + "><PROJECTS><PROJECT ID=\"crm\"><GROUPS><GROUP NAME=\"user\"/>"
                + "</GROUPS></PROJECT></PROJECTS></USER><USER ID=\"gui\" " + md5 + "><PROJECTS><PROJECT ID=\"crm\">"
                + "<GROUPS><GROUP NAME=\"guest\"/></GROUPS></PROJECT></PROJECTS></USER></USERS></ACCESS>");
        managerPort = String.valueOf(tomcat.manager().getConnector().getLocalPort());
        tomcat.login("ana", "admin");
        // A frameset with wiSideMenu in the answer means crm was created and opened.
        assertTrue(tomcat.post("ProjComp?type=new", "prjNew", "crm", "prjDesc", "Clientes", "copyFrom", "")
                .contains("<frame name=\"wiSideMenu\""));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tomcat.stop();
    }

    @Test
    public void createAProject() throws Exception
    {
        // Logs in and opens crm first, so the new-project form has a project open to work from.
        open("ana", "crm");
        assertTrue(tomcat.get("ProjComp?type=projdef&action=new").contains("<input name='prjNew'"));
        // A new project gets its definition, build file, project.jsp and web.xml, with the servlet
        // name built from the id, and its creator is given the project in access.def.
        String frames = tomcat.post("ProjComp?type=new", "prjNew", "vendas", "prjDesc", "Vendas", "copyFrom", "");
        assertTrue(frames.contains("<frame name=\"wiBuilderMain\" src=\"ProjComp?type=projdef&action=show\">"));
        assertTrue(read("vendas/WEB-INF/definitions/project.xml").contains("<TITLE>Vendas</TITLE>"));
        assertTrue(read("vendas/WEB-INF/build.xml").contains("<project name=\"vendas\""));
        assertTrue(read("vendas/project.jsp").contains("property=\"title\" value=\"Vendas\""));
        assertTrue(read("vendas/WEB-INF/web.xml").contains("<servlet-name>vendas_wsp</servlet-name>"));
        assertTrue(read("wi3/WEB-INF/access.def").matches("(?s).*<USER ID=\"ana\".*<PROJECT ID=\"vendas\".*"));
        // the web-app files work in the container: web.xml and the taglib of expired.jsp
        tomcat.deploy("vendas");
        // expired.jsp is fetched through the deployed app, one folder up from the builder path, so
        // the generated web.xml and taglib are checked by the container itself.
        assertTrue(tomcat.get("../vendas/expired.jsp").contains("<b>Sua sessão expirou.</b>"));
    }

    @Test
    public void createRefusesReservedAndExistingNamesAndUsersWhoAreNotMaster() throws Exception
    {
        tomcat.login("ana", "admin");
        // The builder's own web-app name is refused as reserved.
        assertTrue(tomcat.post("ProjComp?type=new", "prjNew", "wi3", "copyFrom", "")
                .contains("alert('wi3 é nome reservado de projeto. Escolha outro nome.')"));
        // a blank name creates the project "default"
        assertTrue(tomcat.post("ProjComp?type=new", "prjNew", "", "copyFrom", "").contains("wiSideMenu"));
        assertTrue(new File(tomcat.webapps, "default/WEB-INF/definitions/project.xml").isFile());

        // This user is not master, so creation is refused and no folder is made.
        tomcat.login("joao", "admin");
        assertTrue(tomcat.post("ProjComp?type=new", "prjNew", "outro", "copyFrom", "")
                .contains("alert('Sem permissão para criar projetos.')"));
        assertFalse(new File(tomcat.webapps, "outro").exists());
    }

    @Test
    public void copyAProject() throws Exception
    {
        tomcat.login("ana", "admin");
        // Copying crm keeps its title but renames the servlet in web.xml to the new id, and then
        // opens the copy.
        assertTrue(tomcat.post("ProjComp?type=new", "prjnew", "crm2", "copyFrom", "crm").contains("wiSideMenu"));
        assertTrue(read("crm2/WEB-INF/definitions/project.xml").contains("<TITLE>Clientes</TITLE>"));
        String webXml = read("crm2/WEB-INF/web.xml");
        assertTrue(webXml.contains("<servlet-name>crm2_wsp</servlet-name>"));
        assertFalse(webXml.contains("<servlet-name>crm_wsp</servlet-name>"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=show").contains("<b>Projeto crm2</b>"));
        // Copying onto a name that already exists is refused with the same reserved-name alert.
        assertTrue(tomcat.post("ProjComp?type=new", "prjnew", "crm", "copyFrom", "crm2")
                .contains("alert('crm é nome reservado de projeto. Escolha outro nome.')"));
    }

    @Test
    public void chooseAndOpenAProject() throws Exception
    {
        // base is written straight to disk, so the selection list must find it there; each option
        // shows id and title, both base here.
        project("base", "");
        open("admin", "crm");
        String choice = tomcat.get("ProjComp?type=projdef&action=select");
        assertTrue(choice.contains("<option value='base'>base  (base)</option>"));
        assertTrue(choice.contains("<input type=\"hidden\" name=\"action\" value=\"open\">"));
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "open", "projeto", "base")
                .contains("<frame name=\"wiSideMenu\" src=\"prjside.html\">"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=show").contains("<b>Projeto base</b>"));
    }

    @Test
    public void saveTheProjectDefinitions() throws Exception
    {
        // pai must exist for the parent combo to show it as selected after the save.
        project("pai", "");
        project("defs", "");
        open("admin", "defs");
        // logsdir is sent with surrounding spaces and stored trimmed; an empty persist is stored
        // as REQUESTSCOPE ON.
        String page = tomcat.post("ProjComp", "type", "projdef", "action", "save", "title", "Definições",
                "javapackage", "br.com.defs", "logsdir", " /tmp/logs ", "prepospage", "", "prjtimezone",
                "America/Sao_Paulo", "template", "", "persist", "", "makecompatible", "ON", "prjparent", "pai");
        assertTrue(page.contains("<option value='pai' selected>pai (pai)</option>"));
        assertTrue(page.contains("href='ProjComp?type=projdef&action=open&projeto=pai' target='_top'>(Abrir)</a>"));
        assertTrue(page.contains("<option value='America/Sao_Paulo' selected>"));
        assertTrue(page.contains("Menu?type=tools"));
        String xml = read("defs/WEB-INF/definitions/project.xml");
        assertTrue(xml.contains("<PARENT>pai</PARENT>") && xml.contains("<JAVAPACKAGE>br.com.defs</JAVAPACKAGE>"));
        assertTrue(xml.contains("<LOGSDIR>/tmp/logs</LOGSDIR>") && xml.contains("<TIMEZONE>America/Sao_Paulo</TIMEZONE>"));
        assertTrue(xml.contains("<REQUESTSCOPE>ON</REQUESTSCOPE>") && xml.contains("<MAKECOMPATIBLE>ON</MAKECOMPATIBLE>"));
        // The saved package reaches project.jsp at once, without a separate reload.
        assertTrue(read("defs/project.jsp").contains("property=\"javaPackage\" value=\"br.com.defs\""));
        String menu = tomcat.get("ProjComp?type=projdef&action=menu");
        assertTrue(menu.contains("function select(id, type, extra)") && menu.contains("onclick=\"select('','dbdef')\""));
    }

    @Test
    public void editThePageTemplates() throws Exception
    {
        open("admin", "crm");
        String editor = tomcat.post("ProjComp", "type", "projdef", "action", "saveTemplate", "template", "padrao",
                "content", "<html><body>|body.content|</body></html>");
        assertTrue(editor.contains("value=\"padrao.html\""));
        assertTrue(editor.contains("<html><body>|body.content|</body></html></textarea>"));
        assertEquals("<html><body>|body.content|</body></html>", read("crm/WEB-INF/definitions/templates/padrao.html"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=show").contains("<option value='padrao.html'>padrao.html"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=showTemplate&template=padrao.html")
                .contains("|body.content|</body></html></textarea>"));
        // The template is deleted by its file name, leaving crm as the other tests expect.
        tomcat.post("ProjComp", "type", "projdef", "action", "deleteTemplate", "template", "padrao.html");
        assertFalse(new File(tomcat.webapps, "crm/WEB-INF/definitions/templates/padrao.html").exists());
    }

    @Test
    public void reloadTheProject() throws Exception
    {
        project("reler", "");
        open("admin", "reler");
        // The reload form offers dropping the loaded project and reloading its web app.
        String form = tomcat.get("ProjComp?type=projdef&action=reload");
        assertTrue(form.contains("name=\"removeprj\"") && form.contains("value=\"reloadwebapp\""));
        // makejsps regenerates project.jsp, which then carries the project id.
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "reload", "doaction", "on", "makejsps", "on")
                .contains("Gerando JSP"));
        assertTrue(read("reler/project.jsp").contains("value=\"reler\""));
        // project.xml is rewritten on disk; removeprj drops the loaded copy so the next show reads
        // the new package.
        project("reler", "<JAVAPACKAGE>br.com.novo</JAVAPACKAGE>");
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "reload", "doaction", "on", "removeprj", "on",
                "makejsps", "").contains("Operações realizadas com sucesso"));
        assertTrue(tomcat.get("ProjComp?type=projdef&action=show").contains("value=\"br.com.novo\""));
    }

    @Test
    public void sessionVariablesFollowTheParentAndTheDisk() throws Exception
    {
        // A fresh temp folder keeps this test's H2 files apart from any other run.
        File h2 = Files.createTempDirectory("wi3h2").toFile();
        // The parent defines dbdir and the child's ALIAS uses |dbdir|, so the database path
        // resolves through the parent to the folder a.
        project("vbase", "<INITPARAMS><PARAM ID=\"dbdir\">" + h2 + "/a</PARAM></INITPARAMS>");
        String db = "<DATABASES><DATABASE ID=\"db\"><TYPE>H2</TYPE><ALIAS>jdbc:h2:|dbdir|/db</ALIAS>"
                + "<USER ID=\"sa\"/></DATABASE></DATABASES>";
        project("vfilho", "<PARENT>vbase</PARENT>" + db);
        open("admin", "vfilho");
        // The table lives in the database under a, so later selects find 4711 only while the path
        // still resolves there.
        sql("create table t as select 4711 v", "UPD");
        assertTrue(sql("select v from t", "SEL").contains("4711"));
        // the parent's dbdir is kept after an init param is saved or removed, and after a reload
        tomcat.post("ProjComp", "type", "projectIni", "action", "save", "varName", "x", "varValue", "1");
        assertTrue(sql("select v from t", "SEL").contains("4711"));
        tomcat.post("ProjComp", "type", "projectIni", "action", "remove", "varName", "x");
        assertTrue(sql("select v from t", "SEL").contains("4711"));
        tomcat.post("ProjComp", "type", "projdef", "action", "reload", "doaction", "on", "makejsps", "reloadwebapp");
        assertTrue(sql("select v from t", "SEL").contains("4711"));
        // re-read from disk: the project's own dbdir now wins
        project("vfilho", "<PARENT>vbase</PARENT>" + db + "<INITPARAMS><PARAM ID=\"dbdir\">" + h2
                + "/b</PARAM></INITPARAMS>");
        // removeprj re-reads the child from disk, so its own dbdir b wins; the table is not found
        // there and H2 creates db.mv.db under b.
        tomcat.post("ProjComp", "type", "projdef", "action", "reload", "doaction", "on", "removeprj", "on");
        assertTrue(sql("select v from t", "SEL").contains("not found"));
        assertTrue(new File(h2, "b/db.mv.db").isFile());
    }

    @Test
    public void removeAProject() throws Exception
    {
        project("lixo", "");
        // A member of crm's user group is refused and the crm folder stays.
        open("joao", "crm");
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "remove").contains("alert('Usuário sem permissão!')"));
        assertTrue(new File(tomcat.webapps, "crm").isDirectory());

        open("admin", "lixo");
        // Binding port 0 and closing it yields a port nothing listens on, so the manager call
        // fails and the lixo folder is kept.
        ServerSocket free = new ServerSocket(0);
        String closedPort = String.valueOf(free.getLocalPort());
        free.close();
        BuilderTomcat.managerPort(closedPort);
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "remove")
                .contains("if (\"true\" == \"true\") alert(\"Erro ao remover a aplicação web do projeto.\")"));
        assertTrue(new File(tomcat.webapps, "lixo").isDirectory());
        BuilderTomcat.managerPort(managerPort);
        // With the real manager port back, removal deletes the folder and sends the browser back
        // to the login start.
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "remove")
                .contains("<script>window.top.location='Login?start=on'</script>"));
        assertFalse(new File(tomcat.webapps, "lixo").exists());
    }

    @Test
    public void saveTheProject() throws Exception
    {
        open("admin", "crm");
        // project.jsp is deleted first so the save request proves it writes the file again; the
        // answer is the tools menu.
        File jsp = new File(tomcat.webapps, "crm/project.jsp");
        assertTrue(jsp.delete());
        assertTrue(tomcat.get("ProjComp?type=save&close=").contains("<b>Ferramentas</b>"));
        assertTrue(jsp.isFile());
    }

    @Test
    public void initParamsOfTheBaseAndOfTheWarProfiles() throws Exception
    {
        project("perfis", "<PROFILES><PROFILE ID=\"prod\"/></PROFILES>");
        open("admin", "perfis");
        // The value a&b checks escaping: &amp; in the option list and the XML, a plain & in
        // project-prod.jsp.
        String page = tomcat.post("ProjComp", "type", "projectIni", "action", "save", "varName", "dir", "varValue", "a&b");
        assertTrue(page.contains("<option value=\"dir = a&amp;b\">dir = a&amp;b"));
        assertTrue(read("perfis/WEB-INF/definitions/project.xml").matches(
                "(?s).*<PROFILE ID=\"prod\">\\s*<INITPARAMS>\\s*<PARAM ID=\"dir\">a&amp;b</PARAM>.*"));
        assertTrue(read("perfis/project-prod.jsp").contains("name=\"dir\" value=\"a&b\""));
        // wi.* names are refused, for the base and for the profiles
        tomcat.post("ProjComp", "type", "projectIni", "action", "save", "varName", "wi.x", "varValue", "1");
        assertFalse(read("perfis/WEB-INF/definitions/project.xml").contains("wi.x"));
        // Removing dir drops it from the XML and from the select list.
        tomcat.post("ProjComp", "type", "projectIni", "action", "remove", "varName", "dir");
        assertFalse(read("perfis/WEB-INF/definitions/project.xml").contains("\"dir\""));
        assertFalse(tomcat.get("ProjComp?type=projectIni&action=select").contains("dir = "));
    }

    @Test
    public void theToolsMenuChoosesTheWarProfile() throws Exception
    {
        project("perfil2", "<PROFILES><PROFILE ID=\"prod\"/></PROFILES>");
        open("admin", "perfil2");
        // The tools menu offers an empty choice for the base plus one per profile.
        assertTrue(tomcat.get("Menu?type=tools").contains("<option></option><option>prod</option>"));
        String url = tomcat.h2("perfil2");
        tomcat.post("ProjComp?type=dbdef&action=save", "id", "db", "conection", "H2", "alias", url, "dbuser", "sa");
        // Once prod is chosen, later database saves go into that profile instead of the base.
        assertTrue(tomcat.get("Menu?warprofile=prod").contains("<option selected>prod</option>"));
        // A failing alias gives a connection alert yet is still stored under the prod profile.
        assertTrue(tomcat.post("ProjComp?type=dbdef&action=save", "id", "db", "conection", "H2", "alias", url
                + "-nada;IFEXISTS=TRUE", "dbuser", "sa").contains("alert('Não foi possivel estabelecer a conexão"));
        assertTrue(read("perfil2/WEB-INF/definitions/project.xml").matches("(?s).*<PROFILE ID=\"prod\">\\s*<TYPE>H2</TYPE>\\s*<ALIAS>[^<]*-nada.*"));
        // the choice belongs to the project: another project opens on its base
        project("perfil3", "");
        open("admin", "perfil3");
        // perfil3 has no profiles, so its database is saved without a PROFILE element.
        tomcat.post("ProjComp?type=dbdef&action=save", "id", "db", "conection", "H2", "alias", url, "dbuser", "sa");
        assertFalse(read("perfil3/WEB-INF/definitions/project.xml").contains("<PROFILE"));
        open("admin", "perfil2");
        // An empty warprofile returns perfil2 to its base, whose db still holds the working url.
        tomcat.get("Menu?warprofile=");
        assertTrue(tomcat.get("ProjComp?type=dbdef&action=show&id=db").contains("value=\"" + url + "\""));
    }

    @Test
    public void usersAndGuestsCannotChangeTheProjectDefinitions() throws Exception
    {
        // Every change below is refused with NO_PERMISSION, whether sent by the user-group member
        // or by the guest, and the files are checked unchanged afterwards.
        open("joao", "crm");
        assertTrue(tomcat.post("ProjComp", "type", "projectIni", "action", "save", "varName", "porjoao",
                "varValue", "1").contains(NO_PERMISSION));
        assertFalse(read("crm/WEB-INF/definitions/project.xml").contains("porjoao"));
        open("gui", "crm");
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "save", "title", "Hack").contains(NO_PERMISSION));
        assertTrue(tomcat.post("ProjComp", "type", "editTxt", "action", "save", "file", "js/gui.js", "content", "x")
                .contains(NO_PERMISSION));
        assertFalse(read("crm/WEB-INF/definitions/project.xml").contains("Hack"));
        assertFalse(new File(tomcat.webapps, "crm/js/gui.js").exists());
        // A template written straight to disk lets the test prove the guest's delete request
        // leaves it in place.
        File fixo = new File(tomcat.webapps, "crm/WEB-INF/definitions/templates/fixo.html");
        BuilderTomcat.write(fixo, "x");
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "saveTemplate", "template", "gui", "content", "x")
                .contains(NO_PERMISSION));
        assertTrue(tomcat.post("ProjComp", "type", "projdef", "action", "deleteTemplate", "template", "fixo.html")
                .contains(NO_PERMISSION));
        assertTrue(tomcat.post("ProjComp", "type", "dbdef", "action", "change", "oldid", "a", "id", "b").contains(NO_PERMISSION));
        assertTrue(tomcat.post("ProjComp", "type", "event", "action", "savemsg", "id", "x").contains(NO_PERMISSION));
        assertTrue(fixo.exists());
        assertFalse(new File(fixo.getParentFile(), "gui.html").exists());
    }

    @Test
    public void editTextFilesOfTheProject() throws Exception
    {
        open("admin", "crm");
        // Content with < and & is stored raw on disk and shown escaped in the textarea.
        String page = tomcat.post("ProjComp", "type", "editTxt", "action", "save", "file", "js/app.js",
                "content", "if (a < b && c) go();");
        assertEquals("if (a < b && c) go();", read("crm/js/app.js"));
        assertTrue(page.contains("<option>js/app.js</option>"));
        assertTrue(page.contains(">if (a &lt; b &amp;&amp; c) go();</textarea>"));
        assertTrue(tomcat.post("ProjComp", "type", "editTxt", "action", "select", "file", "js/app.js")
                .contains("value=\"js/app.js\""));
        // A path that climbs out of the project folder is not written.
        tomcat.post("ProjComp", "type", "editTxt", "action", "save", "file", "../wi3/fora.txt", "content", "x");
        assertFalse(new File(tomcat.webapps, "wi3/fora.txt").exists());
        tomcat.post("ProjComp", "type", "editTxt", "action", "remove", "file", "js/app.js");
        assertFalse(new File(tomcat.webapps, "crm/js/app.js").exists());
    }

    @Test
    public void aParentCycleIsReported() throws Exception
    {
        // ciclo1 already has ciclo2 as parent, so making ciclo1 the parent of ciclo2 closes a
        // cycle; the save still writes PARENT and only alerts.
        project("ciclo1", "<PARENT>ciclo2</PARENT>");
        project("ciclo2", "");
        open("admin", "ciclo2");
        String page = tomcat.post("ProjComp", "type", "projdef", "action", "save", "title", "ciclo2", "prjparent", "ciclo1");
        assertTrue(page.contains("alert(\"O projeto pai de ciclo1 fecha um ciclo de projetos.\")"));
        assertTrue(read("ciclo2/WEB-INF/definitions/project.xml").contains("<PARENT>ciclo1</PARENT>"));
        // an empty parent id drops the parent at once
        tomcat.post("ProjComp", "type", "projdef", "action", "save", "title", "ciclo2", "prjparent", "");
        // Opening ciclo1 after the parent is cleared checks the project still opens.
        open("admin", "ciclo1");
    }

    /** Logs in and opens the project from the login screen. */
    private static void open(String user, String prj) throws Exception
    {
        // Every user defined in start uses the same password, passed here.
        assertTrue(tomcat.open(user, "admin", prj).contains("wiSideMenu"));
    }

    private static String sql(String sql, String selUpd) throws Exception
    {
        // Runs the statement on the database db through DBExplorer with CSV output; selUpd is SEL
        // for queries and UPD for changes.
        return tomcat.post("DBExplorer", "sql", sql, "selUpd", selUpd, "combodb", "db", "format", "csv");
    }

    /** A project written by hand: project.xml with the given children. */
    private static void project(String id, String children) throws Exception
    {
        tomcat.project(id, id, children);
    }

    private static String read(String path) throws Exception
    {
        // path is relative to the webapps folder, e.g. crm/project.jsp.
        return BuilderTomcat.read(new File(tomcat.webapps, path));
    }
}

/*
 * Drives the builder's ProjComp servlet over HTTP on a BuilderTomcat instance to create, edit and
 * remove one project's combos, events, downloads and uploads. Each test checks four things: the
 * form page that comes back, the XML definitions under WEB-INF/definitions, the generated JSPs and
 * the side menu. All tests share project p9, which start() creates once with database db1 and FTP
 * host ftp1. The downloads and uploads that name those ids depend on that setup. Files are read
 * straight from the project folder through read and def, which return null for a missing file, so
 * a removal is checked by expecting null.
 */
package br.com.prisara.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.prisara.BuilderTomcat;

/**
 * Combos, events, downloads and uploads edited through ProjComp (issue 9): definition files,
 * generated JSPs, the side menus and the refusal of an id that belongs to another element.
 */
public class ProjElementsTest
{
    /**
     * Shared by every test and stopped only in stop(), so elements saved by one test are still
     * present in the next.
     */
    private static BuilderTomcat tc;
    private static File prj;

    @BeforeClass
    public static void start() throws Exception
    {
        tc = new BuilderTomcat();
        tc.newProject("p9");
        prj = new File(tc.webapps, "p9");
        tc.database("db1", tc.h2("p9"));
        // Host ftp1 is the one the FTP download and the FTP upload refer to later through hostID,
        // and the form that edits them preselects it.
        tc.post("ProjComp", "type", "hostdef", "action", "save", "id", "ftp1", "protocol", "FTP",
                "address", "localhost", "hostuser", "u");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tc.stop();
    }

    /**
     * Returns null instead of throwing for an absent file, which lets assertEquals(null, ...)
     * prove that a remove deleted a definition.
     */
    private static String read(String rel) throws Exception
    {
        File f = new File(prj, rel);
        return f.exists() ? BuilderTomcat.read(f) : null;
    }

    /**
     * Paths are relative to the definitions folder; for example, def("combos/cb1.xml") reads
     * WEB-INF/definitions/combos/cb1.xml.
     */
    private static String def(String rel) throws Exception
    {
        return read("WEB-INF/definitions/" + rel);
    }

    @Test
    public void combo() throws Exception
    {
        // The id is posted as combo.cb1, but the assertions expect the form to echo cb1 and the
        // files to be named cb1, so only the part after the dot is kept.
        String page = tc.post("ProjComp", "type", "combo", "action", "save", "id", "combo.cb1", "oldID", "",
                "SQL", "select id, nome from t", "key", "|id|", "text", "|nome|", "filter", "%",
                "descri", "Clientes", "database", "db1");
        assertTrue(page.contains("<input name=\"id\" value=\"cb1\""));
        assertTrue(page.contains("<option selected value='db1'>"));
        assertTrue(def("combos/cb1.xml").contains("<SQL><![CDATA[select id, nome from t]]></SQL>"));
        String jsp = read("combos/cb1.jsp");
        // The JSP is written outside WEB-INF next to the XML definition, and it carries the same
        // key and database values that were posted.
        assertTrue(jsp.contains("<wi:combo") && jsp.contains("key=\"|id|\"") && jsp.contains("database=\"db1\""));
        assertTrue(tc.get("ProjComp?type=combo&action=menu").contains("id='combo_cb1'"));

        // Removing by the short id cb1 deletes the XML and drops the combo_cb1 entry from the
        // menu.
        tc.post("ProjComp", "type", "combo", "action", "remove", "id", "cb1");
        assertEquals(null, def("combos/cb1.xml"));
        assertFalse(tc.get("ProjComp?type=combo&action=menu").contains("combo_cb1"));
    }

    @Test
    public void duplicateIdRefused() throws Exception
    {
        // Two separate combos are saved first, so the third post tries to rename cb (oldID) to ca,
        // an id another combo already holds.
        tc.post("ProjComp", "type", "combo", "action", "save", "id", "ca", "SQL", "select 1", "key", "|a|");
        tc.post("ProjComp", "type", "combo", "action", "save", "id", "cb", "SQL", "select 2", "key", "|b|");
        String page = tc.post("ProjComp", "type", "combo", "action", "save", "id", "ca", "oldID", "cb",
                "SQL", "select 3", "key", "|c|");
        assertTrue(page.contains("alert('Já existe uma combo com esse identificador.')"));
        // The refused form stays on the old id cb, and neither definition is overwritten: ca still
        // holds select 1 and cb holds select 2.
        assertTrue(page.contains("<input name=\"id\" value=\"cb\""));
        assertTrue(def("combos/ca.xml").contains("select 1"));
        assertTrue(def("combos/cb.xml").contains("select 2"));

        // an event id of another event: the form is not copied onto that event (slip 5)
        tc.post("ProjComp", "type", "event", "action", "save", "id", "ea", "evtype", "SELECTS", "SQL", "select 1");
        tc.post("ProjComp", "type", "event", "action", "save", "id", "ua", "evtype", "UPDATES", "SQL", "update t set a = 1");
        // The same rename case for events: ua is posted under the taken id ea with new SQL and a
        // new description.
        page = tc.post("ProjComp", "type", "event", "action", "save", "id", "ea", "oldID", "ua",
                "evtype", "UPDATES", "SQL", "delete from t", "descri", "errado");
        assertTrue(page.contains("alert('Já existe um evento com esse identificador.')"));
        // Reloading ea shows its original SQL and none of the refused description, so the posted
        // form was not written over ea.
        page = tc.get("ProjComp?type=event&action=select&id=ea");
        assertTrue(page.contains(">select 1</textarea>"));
        assertFalse(page.contains("errado"));
    }

    @Test
    public void event() throws Exception
    {
        // An empty condi is stored as CONDITION true; a SELECTS event is filed under events/select
        // and an UPDATES event under events/update.
        tc.post("ProjComp", "type", "event", "action", "save", "id", "busca", "oldID", "", "evtype", "SELECTS",
                "SQL", "select nome from t where id = |id|", "database", "db1", "condi", "");
        assertTrue(def("events/select/busca.xml").contains("<CONDITION>true</CONDITION>"));
        assertTrue(read("events/busca.jsp").contains("type=\"SELECT\""));
        // Saving an event also places the client script wievent.js in the project's js folder.
        assertTrue(read("js/wievent.js").contains("EventConnector"));

        String page = tc.post("ProjComp", "type", "event", "action", "save", "id", "grava", "oldID", "",
                "evtype", "UPDATES", "SQL", "update t set nome = |nome|", "database", "db1", "msgTrue", "Gravado",
                "size", "3", "autoCommit", "on");
        // autoCommit posted as on comes back checked in the form and is stored as ON in the XML.
        assertTrue(page.contains("name=\"autoCommit\" checked"));
        // the side-menu link names the event itself (slip 7) and the menu marks it
        assertTrue(page.contains("href=\"ProjComp?type=event&action=menu&id=grava\""));
        String menu = tc.get("ProjComp?type=event&action=menu&id=grava");
        // The chosen event is shown in bold in the menu, while the other events, such as busca,
        // carry only an onclick.
        assertTrue(menu.contains("id='event_grava' style='font-weight:bold'"));
        assertTrue(menu.contains("id='event_busca' onclick"));
        String xml = def("events/update/grava.xml");
        assertTrue(xml.contains("<AUTOCOMMIT>ON</AUTOCOMMIT>") && xml.contains("<MESSAGETRUE>Gravado</MESSAGETRUE>"));

        // savemsg appends a code and text pair to the event; these two posts give the list 23505
        // then 42 in that order, and noMessage is stored once for the event.
        tc.post("ProjComp", "type", "event", "action", "savemsg", "id", "grava", "msgCod", "23505",
                "msgText", "Duplicado", "noMessage", "Nada gravado");
        page = tc.post("ProjComp", "type", "event", "action", "savemsg", "id", "grava", "msgCod", "42",
                "msgText", "Outro", "noMessage", "Nada gravado");
        assertTrue(page.contains("<option value='23505'>[23505] - Duplicado<option value='42'>[42] - Outro"));
        // removemsg deletes only code 42, and the result is seen in the page, the regenerated JSP
        // and the XML alike.
        page = tc.post("ProjComp", "type", "event", "action", "removemsg", "id", "grava", "msgCod", "42");
        assertFalse(page.contains("[42]"));
        String jsp = read("events/grava.jsp");
        assertTrue(jsp.contains("code=\"23505\"") && !jsp.contains("code=\"42\"") && jsp.contains("nomessage=\"Nada gravado\""));
        xml = def("events/update/grava.xml");
        assertTrue(xml.contains("23505") && !xml.contains("Outro") && xml.contains("Nada gravado"));

        // remove takes the event kind in both ev and evtype, answers with the Update event listing
        // and deletes events/update/grava.xml.
        page = tc.post("ProjComp", "type", "event", "action", "remove", "id", "grava", "ev", "UPDATES", "evtype", "UPDATES");
        assertTrue(page.contains("<b>Evento Update</b>"));
        assertEquals(null, def("events/update/grava.xml"));
    }

    @Test
    public void download() throws Exception
    {
        // Three download kinds are each filed by dowtype: LOCALS under downloads/local, FTPS under
        // downloads/ftp and DBS under downloads/database.
        tc.post("ProjComp", "type", "down", "action", "save", "dowtype", "LOCALS", "id", "dl", "oldID", "",
                "dir", "/dados", "file", "|arq|", "activePage", "on", "mime", "application/pdf");
        tc.post("ProjComp", "type", "down", "action", "save", "dowtype", "FTPS", "id", "df", "oldID", "",
                "hostID", "ftp1", "dir", "/pub", "file", "a.txt");
        tc.post("ProjComp", "type", "down", "action", "save", "dowtype", "DBS", "id", "dd", "oldID", "",
                "database", "db1", "field", "arq", "sql", "select arq from t", "zip", "on");
        assertTrue(def("downloads/local/dl.xml").contains("<ACTIVEPAGE>ON</ACTIVEPAGE>"));
        assertTrue(def("downloads/ftp/df.xml").contains("<HOSTID>ftp1</HOSTID>"));
        assertTrue(def("downloads/database/dd.xml").contains("<ZIP>ON</ZIP>"));
        // The generated tag puts each attribute on a new line indented by two spaces, and the
        // match relies on that exact layout.
        assertTrue(read("downloads/dd.jsp").contains("<wi:download\n  type=\"DATABASE\""));

        // select takes the template from the element's type
        String page = tc.get("ProjComp?type=down&action=select&id=df");
        // The FTP form is rebuilt from the stored FTPS type and preselects host ftp1 from the
        // setup.
        assertTrue(page.contains("name=\"dowtype\" value=\"FTPS\"") && page.contains("<option selected value='ftp1'>"));
        page = tc.get("ProjComp?type=down&action=select&id=dd");
        assertTrue(page.contains("name=\"dowtype\" value=\"DBS\"") && page.contains("name=\"zip\" checked"));

        // remove needs dowtype to find the folder, here downloads/ftp, that holds df.xml.
        tc.post("ProjComp", "type", "down", "action", "remove", "dowtype", "FTPS", "id", "df");
        assertEquals(null, def("downloads/ftp/df.xml"));
        String menu = tc.get("ProjComp?type=down&action=menu");
        assertTrue(menu.contains("id='down_dl'") && menu.contains("id='down_dd'") && !menu.contains("down_df"));
    }

    @Test
    public void upload() throws Exception
    {
        // Uploads follow the same layout as downloads, keyed by uptype.
        tc.post("ProjComp", "type", "upload", "action", "save", "uptype", "LOCALS", "id", "ul", "oldID", "",
                "dir", "/entrada", "file", "|nome|", "createDir", "on", "formField", "arquivo");
        tc.post("ProjComp", "type", "upload", "action", "save", "uptype", "FTPS", "id", "uf", "oldID", "",
                "hostID", "ftp1", "dir", "/in", "file", "x");
        tc.post("ProjComp", "type", "upload", "action", "save", "uptype", "DBS", "id", "ud", "oldID", "",
                "database", "db1", "sql", "update t set arq = ? where id = |id|", "base64", "on");
        assertTrue(def("uploads/local/ul.xml").contains("<CREATEDIR>ON</CREATEDIR>"));
        // createDir was not posted for uf, so it is stored as OFF rather than left out.
        assertTrue(def("uploads/ftp/uf.xml").contains("<CREATEDIR>OFF</CREATEDIR>"));
        assertTrue(def("uploads/database/ud.xml").contains("<BASE64>ON</BASE64>"));
        assertTrue(read("uploads/ul.jsp").contains("formfield=\"arquivo\""));

        String page = tc.get("ProjComp?type=upload&action=select&id=ul");
        assertTrue(page.contains("name=\"uptype\" value=\"LOCALS\"") && page.contains("name=\"createDir\" checked"));

        // After removing the DBS upload, its definition and its upload_ud menu entry are both
        // gone.
        tc.post("ProjComp", "type", "upload", "action", "remove", "uptype", "DBS", "id", "ud");
        assertEquals(null, def("uploads/database/ud.xml"));
        assertFalse(tc.get("ProjComp?type=upload&action=menu").contains("upload_ud"));
    }
}

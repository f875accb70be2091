/*
 * Builds one fixture shared by every test of a subclass. start runs once before those tests: it
 * creates the server helper and an H2 database, writes project p1's definition files straight to
 * disk, and only then deploys p1 and logs in. stop shuts the helper down after the last test. The
 * static fields t and def hold the state the subclasses use through gen, layout(String) and
 * options.
 */
package br.com.prisara.layout;

import static br.com.prisara.BuilderTomcat.read;
import static br.com.prisara.BuilderTomcat.write;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import br.com.prisara.BuilderTomcat;

/**
 * Input of the layout wizard tests: project p1 written by hand (an H2 database "db" with the
 * tables cliente and pedido, page definitions with pre-page objects, their layouts, two project
 * components, page.css and page.js), deployed, and admin logged in with p1 open; the wizard tests extend it.
 */
abstract class WizardSetup
{
    /**
     * Created in start and stopped in stop, so one helper serves every test of the class.
     */
    static BuilderTomcat t;
    /**
     * The WEB-INF/definitions folder of p1, where start writes page, layout and wizard files and
     * where layout(String) reads them back.
     */
    static File def;

    @BeforeClass
    public static void start() throws Exception
    {
        t = new BuilderTomcat();
        // The string returned here goes into the ALIAS of database db in the project XML below.
        // The two statements create the tables that the page SQL queries.
        String url = t.h2("app", "create table cliente (id int auto_increment primary key, nome varchar(40) not null,"
            + " cidade varchar(30), valor decimal(10,2), nascimento date)",
            "create table pedido (id int primary key, cod_cliente int, cliente varchar(20))");
        t.project("p1", "P1", "<DATABASES><DATABASE ID=\"db\"><TYPE>H2</TYPE><ALIAS>" + url
            + "</ALIAS><USER ID=\"sa\" PASS=\"\"/></DATABASE></DATABASES>");
        def = new File(t.webapps, "p1/WEB-INF/definitions");
        // These pages get no pre-page objects, so page writes only their title. Most of them get a
        // layout further down.
        String[] plain = { "sel", "tipo", "copia", "apaga", "prev", "mova", "movb", "frm", "comp", "css", "alvo" };
        for (int i = 0; i < plain.length; i++)
        {
            page(def, plain[i], "");
        }
        // Each of these pages has SQL objects on database db. They vary in letter case, a leading
        // space, a ?-marked parameter, a missing WHERE, a column that cliente lacks (nada) and two
        // objects on one page.
        page(def, "rel", object("cli", "select id, nome, cidade, valor from cliente where id = |tmp.id|"));
        page(def, "upd", object("cli", "SELECT ID, NOME, CIDADE FROM CLIENTE WHERE ID = ?|tmp.cod10| ORDER BY NOME"));
        page(def, "usr", object("cli", "select id, nascimento from cliente where id = |tmp.id|"));
        page(def, "ped", object("cli", " select id, cod_cliente, cliente from pedido where id = |tmp.id|"));
        page(def, "semwhere", object("cli", "select id, nome from cliente"));
        page(def, "erro", object("cli", "select id, nada from cliente where id = |tmp.id|"));
        // Two objects joined in one string; object numbers cli as SEQ 1 and cid as SEQ 2.
        page(def, "dois", object("cli", "select id, nome from cliente where id = |tmp.id|")
            + object("cid", "select id, cidade from cliente where id = |tmp.id|"));
        // In each row, the first entry is the page id and the rest are generic field names,
        // numbered by SEQ from 1.
        String[][] generic = { {"sel", "titulo", "aviso"}, {"tipo", "titulo", "aviso"}, {"copia", "titulo", "aviso"},
            {"apaga", "a", "b", "c"}, {"prev", "ola"}, {"mova", "a1", "a2", "a3"}, {"movb", "b1"}, {"alvo", "rodape"}, {"comp", "titulo"},
            {"rel", "titulo"}, {"upd", "titulo"}, {"usr", "titulo"}, {"ped", "titulo"}, {"semwhere", "titulo"} };
        for (int i = 0; i < generic.length; i++)
        {
            // index collects the SEQ markers that go inside INDEX, and fields collects the field
            // definitions. Both use the same j, so each marker matches a definition.
            StringBuffer index = new StringBuffer();
            StringBuffer fields = new StringBuffer();
            for (int j = 1; j < generic[i].length; j++)
            {
                index.append("<GENERICFIELDS SEQ=\"").append(j).append("\"/>");
                // For page apaga, field b (j = 2) gives <GENERICFIELD
                // SEQ="2"><NAME>b</NAME><VALUE>Texto
                // b</VALUE><NEWLINE>ON</NEWLINE><IDFIELD>ON</IDFIELD></GENERICFIELD>. Only a field
                // named b gets IDFIELD.
                fields.append("<GENERICFIELD SEQ=\"").append(j).append("\"><NAME>").append(generic[i][j])
                      .append("</NAME><VALUE>Texto ").append(generic[i][j]).append("</VALUE><NEWLINE>ON</NEWLINE>")
                      .append(generic[i][j].equals("b") ? "<IDFIELD>ON</IDFIELD>" : "").append("</GENERICFIELD>");
            }
            // layout writes the opening <INDEX> itself, so rest begins with the markers and must
            // close INDEX.
            layout(def, generic[i][0], "", index + "</INDEX><GENERICFIELDS>" + fields + "</GENERICFIELDS>");
        }
        layout(def, "frm", "", "<FORMS SEQ=\"1\"/><TEXTFIELDS SEQ=\"1\"/></INDEX><FORMS><FORM SEQ=\"1\"><NAME>f</NAME>"
            + "<WIOBJECT>f</WIOBJECT></FORM></FORMS><TEXTFIELDS><TEXTFIELD SEQ=\"1\"><NAME>nome</NAME></TEXTFIELD></TEXTFIELDS>");
        layout(def, "dois", "", "<FORMS SEQ=\"1\"/></INDEX><FORMS><FORM SEQ=\"1\"><NAME>cid</NAME><WIOBJECT>cid</WIOBJECT></FORM></FORMS>");
        // The head adds a stylesheet link and a script that point at page.css and page.js through
        // |wi.proj.id|. The INDEX stays empty.
        layout(def, "css", "<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/|wi.proj.id|/css/page.css\"/>"
            + "<SCRIPT TYPE=\"text/javascript\" SRC=\"/|wi.proj.id|/js/page.js\"/>", "</INDEX>");
        // Wizard templates go under wiz/. Their content sits in CDATA, so the HTML and the |...|
        // markers are kept as text and not parsed as XML.
        write(new File(def, "wiz/escolha.xml"), "<WIZ><CONTENT><![CDATA[<input onclick=\"|wiz.acao.combo=wiz.JSCombo{alert(1)}|\""
            + " class=\"|wiz.classe.combo=wiz.CSSCombo{}|\">]]></CONTENT></WIZ>");
        write(new File(def, "wiz/form.xml"), "<WIZ><CONTENT><![CDATA[|wizgroup=Textos|<b>|wiz.texto.text=oi|</b>]]></CONTENT></WIZ>");
        write(new File(def, "wiz/grid.azul.head.xml"), "<WIZ><CONTENT><![CDATA[<tr>]]></CONTENT></WIZ>");
        // These are the two files that the css page's head refers to.
        write(new File(t.webapps, "p1/css/page.css"), ".titulo { color: red; }\n.campo, .aviso:hover { color: blue; }\n");
        write(new File(t.webapps, "p1/js/page.js"), "//@list\nfunction fmtNum(campo)\n{\n}\n");
        // Deploy comes after every file above exists. open then logs in as admin with p1 selected.
        t.deploy("p1");
        t.open("admin", "admin", "p1");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        t.stop();
    }

    /**
     * Posts the name/value pairs to Generator through the helper and returns the response text.
     */
    static String gen(String... pairs) throws Exception
    {
        return t.post("Generator", pairs);
    }

    /**
     * Returns the layout file as it is on disk, so a test can check what a Generator post wrote.
     */
    static String layout(String page) throws Exception
    {
        return read(new File(def, "layouts/" + page + ".xml"));
    }

    /** The labels of the options of the select named name, in order, each ending with ";". */
    static String options(String html, String name)
    {
        // The select must be present; if it is not, start is -1 and substring throws.
        int start = html.indexOf("<select name=\"" + name + "\"");
        String select = html.substring(start, html.indexOf("</select>", start));
        StringBuffer labels = new StringBuffer();
        // Each label is the text between a "'>" and the next ':'. For example, value='1'>Nome:1
        // adds "Nome;".
        for (int i = select.indexOf("'>"); i != -1; i = select.indexOf("'>", i + 1))
        {
            labels.append(select.substring(i + 2, select.indexOf(':', i))).append(';');
        }
        return labels.toString();
    }

    private static String object(String obj, String sql)
    {
        // SEQ is 2 only for cid. The SQL is placed as is, without CDATA.
        return "<OBJECT SEQ=\"" + (obj.equals("cid") ? 2 : 1) + "\"><DESCRIPTION>" + obj + "</DESCRIPTION><WIOBJ>" + obj
            + "</WIOBJ><DATABASE>db</DATABASE><SQL>" + sql + "</SQL></OBJECT>";
    }

    private static void page(File def, String id, String objects) throws Exception
    {
        // PREPAGE is written only when objects is not empty.
        write(new File(def, "pages/" + id + ".xml"), "<PAGE ID=\"" + id + "\"><DEFINITION><TITLE>" + id + "</TITLE></DEFINITION>"
            + (objects.equals("") ? "" : "<PREPAGE><OBJECTS>" + objects + "</OBJECTS></PREPAGE>") + "</PAGE>");
    }

    private static void layout(File def, String id, String head, String rest) throws Exception
    {
        // The opening HEAD and INDEX tags come from here, so rest has to close INDEX.
        write(new File(def, "layouts/" + id + ".xml"), "<LAYOUT><HEAD><TITLE>" + id + "</TITLE>" + head + "</HEAD><INDEX>"
            + rest + "</LAYOUT>");
    }
}

/*
 * Builds the starting content of grid components from their SQL, and writes a project's login and
 * password-change pages from builder templates. doGrid dispatches on the grid's runtime type. The
 * SQL-based paths first run the grid's query through getSQLResult to learn its column names. They
 * then emit a table built in code, a layout assembled from a style's template fragments, or an XML
 * row template. The page methods copy the needed script files, fill template placeholders through
 * producer, rewrite the page and layout files and reload the page, all using the project, context
 * and session given to the constructor.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.Database;
import br.com.prisara.component.GridHtml;
import br.com.prisara.component.GridSql;
import br.com.prisara.component.GridXmlOut;
import br.com.prisara.database.ResultSet;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.exception.WIException;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.layout.Layout;
import br.com.prisara.layout.UserField;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

public class CoreWizard {

    /**
     * Project whose databases, directories and pages are used; its parent chain is also searched
     * when a database id is not found in it.
     */
    private ProjectBuilder prj;
    /**
     * Request variables: the wi. branch feeds the query, id builds the error link, frmAction and
     * PAGE name the login pages, and i18n translates through it.
     */
    private WIMap context;
    private WISession session;

    public CoreWizard(WISession session, WIMap context, ProjectBuilder prj) {
        this.prj = prj;
        this.context = context;
        this.session = session;
    }

    /**
     * Método que retorna a lista de campos que a sql vai retornar
     * @param query String SQL
     * @param dbId String
     * @return String[]
     */
    private String[] getSQLResult(String query, String dbId) {
        String[] result = new String[0];

        // Looks up the database id in this project first, then climbs the parent projects until
        // one defines it; when none does, the empty column list is returned without connecting.
        Database db = prj.getDatabases().getDatabase(dbId);
        ProjectBuilder parent = (ProjectBuilder) prj.getParent();
        while (parent != null && db == null) {
            db = parent.getDatabases().getDatabase(dbId);
            parent = (ProjectBuilder) parent.getParent();
        }

        if (db == null)
            return result;

        DatabaseHandler dbio = DevelFunction.getDatabaseHandler(db, session);
        dbio.connect();
        ResultSet rs = null;
        // executa a query somente com as variáveis wi. do contexto;
        // um erro na execução interrompe o wizard do grid
        try {
            // Only the wi. branch of the context is handed to the query, so those are the only
            // variables it can use.
            WIMap aux = new WIMap();
            aux.putObj("wi.", context.getObj("wi."));
            rs = dbio.execute(DevelFunction.stripQuery(query), aux, 1, 1);
        } catch (Exception err) {
            StringBuffer msg = new StringBuffer();
            msg.append(i18n("Ocorreu um erro ao gerar o modelo do grid"));
            msg.append(":\n");
            msg.append(err.getMessage());
            msg.append("<center><a href='ProjComp?type=grid&action=select&id=");
            msg.append(context.get("id"));
            msg.append("'><br><b>").append(i18n("voltar")).append("</b></a>");
            // The connection is closed before throwing, because the caller never receives the
            // handler and cannot close it.
            dbio.close();
            throw new WIException(msg.toString());
        }

        // A null result leaves the empty array as the column list.
        if (rs != null) {
            result = rs.columnNames();
        }
        dbio.close();

        return result;
    }

    /**
     * Função que escreve o xIndy do grid
     * @param grid AbstractGrid
     */
    public void doGrid(AbstractGrid grid) {

        // The checks are independent ifs, so a grid matching several of these types gets each
        // treatment in turn.
        if (grid instanceof GridSql) {
            doGridSql((GridSql) grid);
        }
        if (grid instanceof GridHtml) {
            doGridHtml((GridHtml) grid);
        }
        if (grid instanceof GridXmlOut) {
            doGridXmlOut((GridXmlOut) grid);
        }
    }

    //grid html
    private void doGridHtml(GridHtml grid) {
        // The template is a builder resource named from the grid's type and lowercased: a type of
        // Xyz reads gridxyz.def.
        String fileName = "grid" + grid.getWIType() + ".def";

        // criando o gridHtml
        grid.setContentUnique(Directory.bldPageAsResource(fileName.toLowerCase()));
        ProjectElementsBuilder grids = (ProjectElementsBuilder) grid.getProject().getGrids();

        // Shared content is cleared only after the grid has been written.
        grids.write(grid);
        grid.setContentSharedGrid("");
    }

    /**
     * Metodo que monta o conteúdo do grid a partir da sql
     * @param grid GridSql
     */
    private void doGridSql(GridSql grid) {
        // Verifica se sql esta vinculado
        if (grid.getSql().equals("")) {
            return;
        }
        //verifica se algum Style está disponivel
        String wizDir = Directory.prjDef(prj, "wiz/");
        // The style's first character is dropped to form the fragment prefix: a style of Xblue
        // looks for grid.blue.head.xml, first in the project's wiz directory and then in the
        // builder's.
        String prefix = grid.getStyle();
        prefix = StringA.mid(prefix, 1, prefix.length());
        prefix = "grid." + prefix + ".";
        boolean isLayout = new File(wizDir, prefix + "head.xml").exists();

        wizDir = Directory.bldWiz("");
        isLayout = isLayout || new File(wizDir, prefix + "head.xml").exists();
        // Finding a head fragment in either place selects the template layout; otherwise a plain
        // table is built in code.
        if (isLayout) {
            gridLayout(grid);
        } else
            gridContent(grid);

        grid.setContentSharedGrid("");
    }

    //grid layout
    private void gridLayout(GridSql grid) {

        // A temporary page named with the current time in milliseconds hosts the layout.
        PageBuilder page = new PageBuilder("wi.grid." + (new Date()).getTime());
        page.setProject(prj);

        Layout lay = new Layout(null, page, context);

        // montando prefixo do arquivo de template
        String style = grid.getStyle();
        // Unlike the file check, the first style character is kept here after USR:, so style Xblue
        // gives USR:Xgrid.blue. and fragments such as USR:Xgrid.blue.head.xml.
        String prefix = style.charAt(0) + "";
        style = StringA.mid(style, 1, style.length());
        prefix = "USR:" + prefix + "grid." + style + ".";

        // pegando os nomes das colunas da sql
        String[] nomeCol = getSQLResult(grid.getSql(), grid.getDatabase());

        // HEAD
        UserField uf = new UserField();
        uf.setDataType(prefix + "head.xml");
        uf.setName("head");
        uf.setNewLine(true);
        lay.addIndex(uf.element);

        String detailName = "";
        // Header cells and a detail template are added only when a record spans more than one
        // line; with one line, detailName stays empty and no header cells are made.
        if (Function.parseInt(grid.getRegisterLine()) > 1) {
            // DETAIL
            detailName = prefix + "detail.xml";

            // HEAD CELL
            for (int j = 0; j < (nomeCol.length); j++) {
                uf = new UserField();
                uf.setDataType(prefix + "headCell.xml");
                uf.setName("head-" + nomeCol[j]);
                uf.setNewLine(true);
                uf.setParameter("nome", nomeCol[j]);
                lay.addIndex(uf.element);
            }
        }

        // DETAIL
        uf = new UserField();
        uf.setDataType(detailName);
        uf.setName("detail");
        uf.setNewLine(true);
        lay.addIndex(uf.element);

        // Detail-Cell
        for (int j = 0; j < nomeCol.length; j++) {
            // Spaces are stripped so each placeholder is one token: a column named Nome Cliente
            // gives |NomeCliente|.
            String value = spcClean(nomeCol[j]);

            uf = new UserField();
            uf.setDataType(prefix + "detailCell.xml");
            uf.setName("detail-" + value);
            uf.setNewLine(true);
            uf.setParameter("valor", "|" + value + "|");
            lay.addIndex(uf.element);
        }

        // NO REGISTER
        uf = new UserField();
        uf.setDataType(prefix + "noRegister.xml");
        uf.setName("noRegister");
        uf.setParameter("texto", i18n("Nenhum registro selecionado"));
        lay.addIndex(uf.element);
        uf.setNewLine(true);

        // FOOT
        uf = new UserField();
        uf.setDataType(prefix + "foot.xml");
        uf.setName("foot");
        uf.setNewLine(true);
        lay.addIndex(uf.element);

        // MAKE HTML !!!
        WIMap map = new WIMap();
        // makeHTML renders the indexed fields into the map; the grid keeps the body.content entry
        // as its content and also stores the layout element.
        lay.makeHTML(map, true);
        grid.setContentUnique(map.get("body.content"));
        grid.setLayout(lay.getElement());
    }

    private void gridContent(GridSql grid) {

        StringBuffer result = new StringBuffer();
        result.append("<table cellspacing='0' border=\"1\">\r\n");

        String[] nomeCol = getSQLResult(grid.getSql(), grid.getDatabase());

        // montando cabeçalho das colunas
        int numLinha = Integer.parseInt(grid.getRegisterLine());
        // With one line per record, the only row opened is the styled detail row; otherwise the
        // first header row is left unstyled.
        result.append(numLinha > 1 ? "<tr>\r\n" : "<tr style='|grid.bgcolor|'>\r\n");

        int cont = 1;
        // Emits numLinha-1 header rows: the last holds one th per column and earlier ones are
        // blank spacers. For 3 lines and 2 columns, this gives a spacer row with colspan 2, then a
        // row of two th cells, then the detail row.
        while ((numLinha > cont)) {
            if (cont == numLinha - 1) {
                for (int j = 0; j < nomeCol.length; j++) {
                    result.append("<th>" + nomeCol[j]);
                    result.append("</th>\r\n");
                }
            } else {
                result.append("<td colspan='" + nomeCol.length + "'>&nbsp;</td>\r\n");
            }
            result.append("</tr>\r\n<tr style='|grid.bgcolor|'>\r\n");
            cont++;
        }

        // Each detail cell holds a |column| placeholder, with spaces removed by spcClean, followed
        // by a non-breaking space.
        for (int j = 0; j < nomeCol.length; j++) {
            String value = spcClean(nomeCol[j]);
            result.append("<td>|" + value + "|&nbsp;</td>\r\n");
        }

        // A last full-width row carries the translated no-records text.
        result.append("</tr>\r\n<tr>\r\n<td align='center' colspan='").append(nomeCol.length).append("'>").append(i18n("Nenhum registro selecionado")).append("</td>\r\n");
        result.append("</tr>\r\n</table>");
        grid.setContentUnique(result.toString());
    }

    // grid xmlOut
    private void doGridXmlOut(GridXmlOut grid) {
        // lista de campos
        String[] nomeCol = getSQLResult(grid.getSql(), grid.getDatabase());
        // Each column becomes an element wrapping its own placeholder, after a fixed rowid
        // element: columns ID and NAME give <rowid>|rowid|</rowid>, <ID>|ID|</ID> and
        // <NAME>|NAME|</NAME>. Names are used as returned, without spcClean.
        StringBuffer result = new StringBuffer("<rowid>|rowid|</rowid>\r\n");
        for (int j = 0; j < nomeCol.length; j++) {
            String nome = nomeCol[j];
            result.append("<" + nome + ">|" + nome + "|</" + nome + ">\r\n");
        }
        grid.setXmlTemplate(result.toString());
    }

    /**
     * Writes a login page and its layout from the login templates, then sets the project's login
     * SQL; frmAction and PAGE from the context are placed into the templates with .wsp appended.
     */
    protected void doLoginPage() {
        String action = context.get("frmAction");
        String pageName = context.get("PAGE");

        String[] fileName = new String[] {"login.xml",
                                          "login_layout.xml"};

        // With MD5 login on (compared ignoring case), the md5 templates are used and md5.js is
        // copied into the project's js folder unless it is already there.
        if (prj.getLoginMD5().equalsIgnoreCase("ON")) {
            fileName[0] = "loginmd5.xml";
            fileName[1] = "loginmd5_layout.xml";

            //copia o md5.js para o diretorio js do projeto
            File md5Dest = new File(Directory.prjPath(prj, "js/md5.js"));
            if (!md5Dest.exists())
                Function.copyFile(br.com.prisara.devel.Directory.getBuilderDir()+"/md5.js", md5Dest.getAbsolutePath());
        }

        String targetFile = pageName + ".xml";

        // Index 0 writes the page definition under the project's pages and index 1 writes the
        // layout.
        for (int i = 0; i < fileName.length; i++) {
            String target = null;
            if (i == 0) {
                target = Directory.prjPage(prj, targetFile);
            } else {
                target = Directory.prjLayout(prj, targetFile);
                //apaga o layout html
                new File(Directory.prjLayout(prj, pageName + ".html")).delete();
            }

            br.com.prisara.util.FileIO fout = new br.com.prisara.util.FileIO(target, 'w');

            StringA temp = new StringA(producer(fileName[i]));
            temp.set(temp.change("|*action*|", action + ".wsp"));
            temp.set(temp.change("|*pageName*|", pageName + ".wsp"));

            fout.writeText(temp.toString());
            fout.close();
        }

        // The page is reloaded only after both files are written.
        prj.reloadPage(pageName);

        // The selected column is the user field, or the password field under MD5, where the where
        // clause tests only the user.
        String ret = i18n("campo usuário");
        if (prj.getLoginMD5().equalsIgnoreCase("ON")) {
            ret = i18n("campo senha");
        }

        // Bracketed names are translated labels; without MD5 the result is select [user field]
        // from [users table] where [user field]='|tmp.user|' and [password field]='|tmp.pass|'.
        String sql = "select " + "[" + ret + "] \r\n" + "from [" + i18n("tabela de usuários") + "] \r\n" + "where ";
        sql += "[" + i18n("campo usuário") + "]='|tmp.user|'\r\n";

        if (!prj.getLoginMD5().equalsIgnoreCase("ON")) {
            sql += "and [" + i18n("campo senha") + "]='|tmp.pass|'\r\n";

        }

        prj.setLoginSql(sql);
    }

    /**
     * Same flow as doLoginPage with the change-password templates, except that md5.js, des.js and
     * des3.js are copied whenever missing and no SQL is set.
     */
    protected void doPassPage() {
        String action = context.get("frmAction");
        String pageName = context.get("PAGE");

        String[] fileName = new String[] {"changepass.xml",
                                          "changepass_layout.xml"};
        String[] js = new String[] {"md5.js","des.js","des3.js"};

        for (int i = 0; i < js.length; i++) {
            //copia os js para o diretorio js do projeto
            File jsDest = new File(Directory.prjPath(prj, "js/" + js[i]));
            if (!jsDest.exists())
                Function.copyFile(br.com.prisara.devel.Directory.getBuilderDir()+"/"+js[i], jsDest.getAbsolutePath());
        }

        String targetFile = pageName + ".xml";

        for (int i = 0; i < fileName.length; i++) {
            String target = null;
            if (i == 0) {
                target = Directory.prjPage(prj, targetFile);
            } else {
                target = Directory.prjLayout(prj, targetFile);
                //apaga o layout html
                new File(Directory.prjLayout(prj, pageName + ".html")).delete();
            }

            br.com.prisara.util.FileIO fout = new br.com.prisara.util.FileIO(target, 'w');

            StringA temp = new StringA(producer(fileName[i]));
            temp.set(temp.change("|*action*|", action + ".wsp"));
            temp.set(temp.change("|*pageName*|", pageName + ".wsp"));

            fout.writeText(temp.toString());
            fout.close();
        }

        prj.reloadPage(pageName);
    }

    /**
     * Reads a builder template resource and replaces each |$wi.i18n(text)$| marker with the
     * translation of text, line by line, joining the lines with CRLF.
     */
    private String producer(String fileName) {
        StringBuffer ret = new StringBuffer();
        String content = Directory.bldPageAsResource(fileName);

        try {
            java.io.BufferedReader fio = new java.io.BufferedReader(new java.io.StringReader(content));
            String line;
            while ((line = fio.readLine()) != null) {
                // The marker is 10 characters long, so the text runs from i+10 up to the closing
                // )$|. For a|$wi.i18n(Nome)$|b, i is 1 and the line becomes a, then the
                // translation of Nome, then b. The search restarts from the start of the line
                // after each replacement.
                int i = line.indexOf("|$wi.i18n(");
                while (i != -1) {
                    int e = line.indexOf(")$|", i);
                    String value = StringA.mid(line, i + 10, e - 1);

                    value = i18n(value);
                    line = StringA.mid(line, 0, i - 1) + value + StringA.mid(line, e + 3, line.length());
                    i = line.indexOf("|$wi.i18n(");
                }
                ret.append(line).append("\r\n");
            }
            return ret.toString();
        } catch (IOException err) {
            // Não ocorre
            return "";
        }
    }

    /**
     *  Método que traduz a palavra enviada no idioma
     */
    private String i18n(String text) {
        return DevelFunction.i18n(context, text);
    }

    /**
     * Removes every space. CR and LF are first turned into spaces, so they vanish too, while tabs
     * stay. Null gives an empty string, and A B\r\nC gives ABC.
     */
    public static String spcClean(String key) {
        if (key == null) {
            return "";
        }
        StringBuffer resp = new StringBuffer();

        for (int i = 0; i < key.length(); i++) {
            char let = key.charAt(i);
            if (let == '\r' || let == '\n') {
                let = ' ';
            }
            if (let != ' ') {
                resp.append(let);
            }
        }
        return resp.toString();
    }
}

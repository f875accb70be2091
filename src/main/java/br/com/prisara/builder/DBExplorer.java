/*
 * Serves a SQL console for the builder's current project. It reads request parameters and picks a
 * database from the project, or from its parent. It then lists objects of a chosen type, shows a
 * table's structure or contents, runs a query or runs an update, and collects the rendered result
 * in a buffer. Executed statements go into a per-session history list, keyed by project and
 * database, that feeds a combo box, and a Query kept in the session carries parameters between
 * requests. Output is an HTML page built from a template when format is "table" (the default) and
 * a CSV attachment otherwise; the finally block closes the database handler whatever happens.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.Database;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.Query;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.LogsGenerator;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;
import br.com.prisara.util.WISession;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DBExplorer Servlet.
 * Create an generic database explorer to execute SQL
 */
public class DBExplorer extends HttpServlet
{
   private static final long serialVersionUID = 1L;
   /**
    * Maximum number of statements kept in each history list; doCache drops the oldest entry once a
    * list reaches this size.
    */
   private static final int TAM_CACHE = 50;

   public void service(HttpServletRequest req, HttpServletResponse res)
   {
      PrintWriter        pw = null;
      DatabaseHandler dbgen = null;

      try
      {
         // Any value other than "table" (in any letter case) sends the result as a CSV download
         // instead of the HTML page.
         String format = req.getParameter("format");
         if (format==null) format = "table";

         if (format.equalsIgnoreCase("table"))
         {
            DevelFunction.setHeaders(res);
            // The writer is opened only for HTML output. For CSV, pw stays null, so Login.validate
            // and the error printing receive null, and the body is later written through the
            // output stream.
            pw = res.getWriter();
         }

         WIMap wiMap = new WIMap();
         // On failure the method returns before any database handler exists, so the finally block
         // has nothing to close.
         if (!Login.validate(wiMap,req,pw,getServletContext()))
         {
            return;
         }
         // Maps short function names to class names and puts the map into wiMap under
         // "wi.functions" for later processing.
         Map functions = new HashMap();
         functions.put("if"         ,"br.com.prisara.function.If");
         functions.put("in"         ,"br.com.prisara.function.In");
         functions.put("df"         ,"br.com.prisara.function.DateFormat");
         functions.put("tf"         ,"br.com.prisara.function.TextFormat");
         functions.put("nf"         ,"br.com.prisara.function.NumberFormat");
         functions.put("gf"         ,"br.com.prisara.function.GenericFormat");
         functions.put("piece"      ,"br.com.prisara.function.Piece");
         functions.put("phonetics"  ,"br.com.prisara.function.Phonetics");
         functions.put("random"     ,"br.com.prisara.function.Random");
         functions.put("md5"        ,"br.com.prisara.function.EncodeMD5");
         wiMap.putObj("wi.functions", functions);

         // Result page number. A missing, non-numeric or below-1 dbexpnext falls back to 1; for
         // example, "0" and "abc" both give 1.
         int next = 1;
         try
         {
            next = Integer.parseInt(wiMap.get("dbexpnext"));
            if (next<1) next = 1;
         }
         catch (NumberFormatException err) {;}
         wiMap.put("next", next);

         ProjectBuilder prj = (ProjectBuilder) DevelParams.getProject();

         WISession session = new WISession(req);
         String select     = (req.getParameter("sql")!=null? req.getParameter("sql").trim():"");

         // Remove o SQL selecionado
         if (wiMap.get("do").equals("remove"))
         {
            // Deleting a history entry also blanks the statement, so nothing is executed on this
            // request.
            removeQuery(session, wiMap);
            select = "";
         }
         
         String ct         = (req.getParameter("combotipo")!=null ? req.getParameter("combotipo") : "");
         String db         = (req.getParameter("combodb")!=null   ? req.getParameter("combodb"):   "");
         String selupd     = (req.getParameter("selUpd")!=null    ? req.getParameter("selUpd"):    "");

         Query qry = (Query) session.getAttribute("sql-query");
         // The Query left in the session by an earlier request is reused and refreshed from this
         // request's map; it is stored back only on the HTML path.
         qry = getParameters(wiMap,qry);

         boolean isGuest = (wiMap.get("usrGroup").equalsIgnoreCase("guest"));
         // Se for Guest permite apenas ver conteudo e estrutura
         if (isGuest)
         {
            if (!select.equalsIgnoreCase("conteudo") &&
                !select.equalsIgnoreCase("estrutura"))
            {
               select = "";
            }
            // O nome da tabela entra no SQL do conteúdo: só um nome simples, sem outras instruções
            String tab = String.valueOf(req.getParameter("tabela"));
            // For guests the name must be one or more letters, digits, underscores, $, # or dots.
            // "sales.orders" passes, while a name with a space, semicolon or quote blanks the
            // request. String.valueOf turns a missing parameter into text, so matches cannot
            // throw.
            if (select.equalsIgnoreCase("conteudo") && !tab.matches("[\\p{L}\\p{N}_$#.]+")) select = "";
         }

         StringBuffer tabela = new StringBuffer();

         // The combo is built from the combodb sent with the request, before the default database
         // is chosen below.
         wiMap.put("db-aliases", BldFunction.getDatabasesCombo(prj,db,wiMap,true,true));

         if (db.equals(""))
         {
            try
            {
               // With no database chosen, the first one the project lists is used. If the project
               // has none, the exception is swallowed and db stays empty.
               db = ((Database)(new ArrayList(prj.getDatabases().get()).get(0))).getId();
            }
            catch (Exception err){;}
         }

         // When no database is found, dbgen stays null and the branches below receive a null
         // handler.
         Database database = getDatabase(prj,db);
         if (database!=null)
         {
            dbgen = DevelFunction.getDatabaseHandler(database,session);
            dbgen.setProject(prj);
            // Login and query timeouts from the database definition are applied only when they
            // parse to a positive number; otherwise the connection keeps its own settings.
            int lt = Function.parseInt(database.getLoginTimeout());
            if (lt>0) dbgen.getDatabaseConnection().setLoginTimeout(lt);
            int qt = Function.parseInt(database.getQueryTimeout());
            if (qt>0) dbgen.getDatabaseConnection().setQueryTimeout(qt);
         }

         // Tipos: 1=table; 2=column; 3=select

         if(!ct.equals(""))
         {
            // A non-empty combotipo takes priority over any statement. It lists objects of that
            // type (mode 1), showing result column 3, and clears select so the statement box comes
            // back empty.
            int[] colunas = {3};  //coluna nome da tabela ou procedure ou function
            select = "";
            tabela.append(DevelFunction.writeTable(ct, dbgen, 1, colunas, wiMap, session, new WIMap(), next));
         }
         else if(!select.equals(""))
         {
            // Pedindo Estrutura da tabela ?
            if (select.equalsIgnoreCase("estrutura"))
            {
               // Mode 2 describes the table named in tabela, showing only these columns of the
               // metadata result set.
               int[] colunas = {4,6,7,9,12,13,18};  //colunas do RS
               select = "";
               tabela.append(DevelFunction.writeTable(req.getParameter("tabela"), dbgen, 2, colunas, wiMap, session, new WIMap(), next));
            }
            // Pedindo Conteudo da tabela ?
            else if (select.equalsIgnoreCase("conteudo"))
            {   
               select = "select * from "+req.getParameter("tabela");
              
               try {
                  // CACHEFACTORY types get the "&sql " prefix, and BRS uses its own query form on
                  // the same table name. When no database was resolved, getType throws
                  // NullPointerException, which is caught so the plain select is kept.
                  if (database.getType().startsWith("CACHEFACTORY")) {
                     select = "&sql "+select;
                  }
                  
                  if (database.getType().equals("BRS")){
                     select = "{database="+req.getParameter("tabela")+"}@docn";
                  }
               } catch (NullPointerException e) {
               }
               // Header link back to the structure view of the same table and database, with both
               // values escaped for HTML.
               wiMap.put("dbtableheader","<a href='DBExplorer?sql=estrutura&tabela="+StringAHtml.textToHtml(req.getParameter("tabela"),false,false)+"&comment=&combodb="+StringAHtml.textToHtml(db,false,false)+"'>(Estrutura)</a>");
               // Contents run in mode 3 with no column filter and empty parameters, and are logged
               // as a select.
               tabela.append(DevelFunction.writeTable(select, dbgen, 3, null, wiMap, session, new WIMap(), next));
               sqlLog(session,dbgen,new WIMap(),true);
            }
            else if (selupd.equalsIgnoreCase("SEL"))
            {
               // For SEL the statement enters the history before it runs, so it is remembered even
               // if execution fails. It runs only when a database was resolved.
               doCache(session,prj.getId()+"-"+db,formatSQLStatement(select),selupd);
               if (database!=null)
               {
                  // Parameters come from the session Query, and convertParams rewrites the SQL
                  // with them before mode 3 runs it.
                  WIMap params = qry.getParameters();

                  // Converte os parâmetros da query antes de executar
                  tabela.append(DevelFunction.writeTable(qry.convertParams(select), dbgen, 3, null, wiMap, session, params, next));
                  sqlLog(session,dbgen,params,true);
                 
                                    
                  // When writeTable produced only whitespace, the success text is shown instead of
                  // an empty area.
                  if (tabela.toString().trim().equals("")) tabela.append(i18n(wiMap, "Instrução executada com sucesso!"));
               }
            }
            else
            {
               // Atualiza o BD
               tabela.append(writeUpdateResult(dbgen,wiMap,select,qry.getParameters()));
               // Every selUpd other than SEL takes this update path. It is logged as an update and
               // then added to the history with type 1.
               sqlLog(session,dbgen,qry.getParameters(),false);
               doCache(session,prj.getId()+"-"+db,formatSQLStatement(select),selupd);
            }
         }

         if (format.equalsIgnoreCase("table"))
         {
            // Monta os tipos de tabelas do BD
            wiMap.put("database-types",doTableTypesCombo(dbgen, pw, session, wiMap));
            // After a type listing or structure view select is empty; after a contents view it
            // holds the generated "select * from" text, so that is what the statement box shows.
            DevelFunction.putHTML(wiMap, "sql", select);
            // History options for this project and database; the entry equal to the current
            // statement is preselected.
            wiMap.put("cacheSQL", doCacheOption(session,prj.getId()+"-"+db, select));
            wiMap.put("tabela", tabela.toString());

            // The Query is saved only here, so CSV requests do not update the session copy.
            session.setAttribute("sql-query", qry);
            DevelFunction.makeHTML(wiMap, pw, "utiexp01.html");
         }
         else
         {
            res.setContentType("application/octetstream");
            String dispname = "attachment; filename=\"data.csv\"";
            res.setHeader("Content-disposition",dispname);
            res.setHeader("Pragma","no-cache");
            res.setDateHeader ("Expires", 0L);
            res.setContentLength(tabela.length());
            res.getOutputStream().print(tabela.toString());
            res.getOutputStream().flush();
         }
      }
      catch (Exception e)
      {
         // Errors are printed into the page when a writer exists, which happens only for HTML
         // output; otherwise they go to standard error.
         if (pw!=null) e.printStackTrace(pw);
         else e.printStackTrace();
      }
      finally
      {
         // Fecha o banco de dados
         if (dbgen!=null) dbgen.close();
      }
   }

   private void removeQuery(WISession session, WIMap context)
   {
      // Entries are stored as "type~sql", so listaSQL must equal a stored entry exactly, prefix
      // included, to be removed. List.remove leaves the list unchanged when there is no match.
      String key = context.get("nprj")+"-"+context.get("combodb");
      List cache = getCache(session, key);
      cache.remove(context.get("listaSQL"));
   }

   private Database getDatabase(ProjectBuilder prj, String db)
   {
      // The parent project is searched only when the project itself has no database with this id;
      // null is returned if neither has it.
      Database dbase = prj.getDatabases().getDatabase(db);
      if (dbase==null)
      {
         ProjectBuilder parent = (ProjectBuilder)prj.getParent();
         if (parent!=null)
         {
            dbase = parent.getDatabases().getDatabase(db);
         }
      }
      return dbase;
   }

   /**
    * 
    * <b>replaceAllFrom</b> Troca todos os caracteres <br>
    * @param str - String original
    * @param oldSeq - Sequencia de caracteres para ser trocado
    * @param newSeq - Novos caracteres para serem adicionados
    * @return A string alterada
    */
   private String replaceAllFrom(String str, String oldSeq, String newSeq)
   {
      // Each match overwrites one character (index to index+1) with newSeq, and the search then
      // restarts from the start of the updated text. This suits a one-character oldSeq such as the
      // quote used here. newSeq must not contain oldSeq, or the loop would never end. For example,
      // a"b"c becomes a&quot;b&quot;c after two passes.
      StringBuffer sb = new StringBuffer(str);

      /*Procurando a primeira ocorrencia*/
      int index = str.indexOf(oldSeq);
      boolean acabou  = (index == -1) ;

      while (!acabou)
      {
         sb.replace(index, index + 1, newSeq);

         str = sb.toString();

         /*Procurando a  ocorrencia seguinte*/
         index = str.indexOf(oldSeq);
         acabou  = (index == -1) ;
      }

      return sb.toString();
   }
   
   /**
    * 
    * <b>formatSQLStatement</b>  Converte o sql em formato html <br>
    */
   private String formatSQLStatement(String qry)
   {       
      // Troca das aspas para a forma nao gerar erro de string <OPTION= "....">
      return replaceAllFrom(qry, "\"", "&quot;");  
   }

   /**
    * 
    * <b>doCache</b>  Adiciona a query ao cache <br>
    */
   private void doCache(WISession session, String key, String select, String selupd)
   {
      List         cache = getCache(session,key); 
      // Type 0 marks a SEL statement and 1 anything else; the prefix travels with the entry into
      // the combo values.
      int type = selupd.equalsIgnoreCase("SEL")? 0 : 1;
      // Remove ocorrencias anteriores
      cache.remove(type+"~"+select);
      // The equal entry is removed first, so a repeated statement moves to the front without
      // evicting anything. With 50 distinct entries, a new statement drops the last (oldest) one
      // and is inserted at index 0, so the list stays at 50.
      if (cache.size() == TAM_CACHE)
      {
         cache.remove(cache.size()-1);
      }
      cache.add(0, type+"~"+select);
    
   }
   
   /**
    * 
    * <b>getCache</b>  Recupera o cache de querys atual<br>
    */
   private List getCache(WISession session, String key)
   {
      List         cache    = new ArrayList();
      // One session map named cacheSQL holds one list per project-database key, and the map and
      // the list are created on first use. The returned list is the one stored in the map, so adds
      // and removes on it change what doCacheOption later reads.
      Map dadosProjeto = (Map)session.getAttribute("cacheSQL");
      if (dadosProjeto==null)
      {
         cache = new ArrayList();
         dadosProjeto = new HashMap();
         dadosProjeto.put(key,cache);
        
         session.setAttribute("cacheSQL",dadosProjeto);
      }
      else
      {
         cache = (List)dadosProjeto.get(key); 
      }
      if (cache==null)
      {
         // Cria uma nova lista de cache
         cache = new ArrayList();
         dadosProjeto.put(key,cache); 
      }   
      return cache;
   }

   /**
    *
    * <b>doCacheOption</b>  Cria as opções para uma combo-box <br>
    */
   private String doCacheOption(WISession session, String key,String qry)
   {
      String       DELIMITER = "\"";
      String       optionStart = "<OPTION STYLE='WIDTH:300px' VALUE=";
      StringBuffer sb = new StringBuffer();

      Map ht = (Map) session.getAttribute("cacheSQL");
      List v = (ht!=null?(List) ht.get(key):null);
      for (int i=0; v!=null && i<v.size(); i++)
      {
         String str = (String)v.get(i);
         // The option value keeps the type prefix so it matches the stored entry exactly, while
         // the visible text drops it.
         sb.append(optionStart).append(DELIMITER).append(str).append(DELIMITER);

         // Remove o marcador do tipo para verificar se é a ultima querry usada
         str=str.substring(str.indexOf("~")+1,str.length());
         // The current statement goes through the same quote escaping before a case-insensitive
         // compare. For example, the entry 0~select * from t is marked for the statement SELECT *
         // FROM T.
         if(str.equalsIgnoreCase(formatSQLStatement(qry))) sb.append(" SELECTED");
         sb.append(">");
         sb.append(str).append("</OPTION>\n");
      }
      return sb.toString();
   }
   
   /**
    * Preenche o combo de tipo de tabela com as opções do DataBase
    *
    * Used by: DBExplorer (Builder)
    *
    * @param dbh     Manipulador de Banco de Dados.
    * @param out     Saída de HTML
    * @return A String com as Options da combo de tipos de tabela do DataBase
    */
   protected String doTableTypesCombo(DatabaseHandler dbh, PrintWriter out, WISession session, WIMap wiMap)
   {
      // With no handler (no database resolved) or an MJAVA connection, the combo is left empty.
      if (dbh==null) return "";

      String dbType = dbh.getDatabaseConnection().getType();

      // Para MJAVA não lista os tipos de tabela
      if (dbType.equalsIgnoreCase("MJAVA")) return "";

      // A failed connection only raises an alert; listMetas is still called and its result fills
      // the combo.
      dbh.connect(); // Conecta no SGBD
      if (!dbh.isConnected())
      {
         DevelFunction.alert(out, i18n(wiMap,"Falha ao conectar com o banco de dados"));
      }

      String[] meta = dbh.listMetas();
      StringBuffer sb = new StringBuffer();
      for (int i=0;i<meta.length;i++)
      {
         // Only adjacent duplicates are skipped. ["TABLE","TABLE","VIEW"] gives two options, but a
         // repeat further apart would appear again.
         if ((i<=0) || (!meta[i].equals(meta[i-1])))
         {
            sb.append("<option value=\"")
              .append(meta[i])
              .append("\">")
              .append(meta[i])
              .append("</option>");
         }
      }
      return sb.toString();
   }

   /**
    * Escreve o resultado da execução de uma Atualização no DB
    *
    * @param dbio    Objeto da conexão Ativa com o DataBase a ser executado o Update.
    * @param wiMap   Contexto da requisição.
    * @param query   Query que será executado
    * @return A tabela HTML do resultado.
    */
   private String writeUpdateResult(DatabaseHandler dbio, WIMap wiMap, String query, WIMap parameters)
   {
      String prefix = "<table><tr><td style='text-align:center' class='textoBold'>";
      String sufix = "</td></tr></table>";
      try
      {
         dbio.connect();
         // The measured time covers only executeUpdate and is passed to dbTimeMessage.
         long before = (new Date()).getTime();
         // The request's "wi." object is placed in the parameter map, so the update sees those
         // values next to the query parameters.
         parameters.putObj("wi.",wiMap.getObj("wi."));
         
         int num = dbio.executeUpdate(query,parameters);
         long after = (new Date()).getTime();
         DevelFunction.dbTimeMessage(wiMap, after-before);
         // A negative count is treated as an error. The handler's message is escaped for HTML, and
         // an empty message is replaced by the count; for example, -1 gives "(-1)Error".
         if (num < 0)
         {
            String msg = dbio.getErrorMessage().trim();
            msg = StringAHtml.textToHtml(msg,false,true);
            if (msg.equals("")) msg = "("+num+")Error";
            return prefix+msg+sufix;
         }
         // Zero is reported as plain success and a positive count as that many records updated,
         // e.g. "3 registro(s) atualizado(s) com sucesso!".
         if (num == 0)
         {
            return prefix+i18n(wiMap,"Instrução executada com sucesso!")+sufix;
         }
         return prefix+num+" "+i18n(wiMap,"registro(s) atualizado(s) com sucesso!")+sufix;
      }
      catch (Exception e)
      {
         // On an exception the handler's error text is shown in the same single-cell table; a null
         // handler gives an empty cell.
         String msg = (dbio!=null ? dbio.getErrorMessage().trim() : "");
         msg = StringAHtml.textToHtml(msg,false,true);

         StringBuffer resp = new StringBuffer();
         resp.append(prefix).append(msg).append(sufix);
         return resp.toString();
      }
   }

   private void sqlLog(WISession sessao, DatabaseHandler db, WIMap wiMap, boolean select)
   {
      // The builder's "SQL" log setting for the session's project decides what is logged. An empty
      // value disables logging, "FULL" adds the executed SQL and its parameters as detail, and any
      // other value logs only the database id and whether it was a select or an update.
      String proj = (String) sessao.getAttribute("bld-prj");
      if (proj==null) proj="";

      BuilderDef builder = BuilderDef.read();
      String sts = builder.getLog("SQL", proj);
      if(sts.trim().equals("")) return;

      ProjectsBuilder prjs = new ProjectsBuilder("");
      ProjectBuilder project = prjs.get(proj);
      // Log files go to the project's WEB-INF/logs folder unless the project defines its own logs
      // directory.
      String logDir = Directory.prjPath(proj,"WEB-INF/logs");
      if (!project.getlogsdir().equals(""))
      {
         logDir = project.getlogsdir();
      }

      LogsGenerator log = LogsGenerator.getInstance(logDir, "sql-builder.log");

      String page = "DBEXPLORER";

      String ip = (String) sessao.getAttribute("bld-ip");
      if (ip==null) ip="";

      String user = (String) sessao.getAttribute("bld-usr");
      if (user==null) user="";

      String tmsg = "select";
      if (!select)
      {
         tmsg = "update";
      }
      String text = "DB: "+db.getId() + " - Type: "+tmsg;
      String detail = null;
      // Parameters are resolved against the map passed in, which for contents views is an empty
      // map.
      if (sts.trim().equals("FULL"))
      {
         detail  = db.getExecutedSQL();
         WIMap psMap = db.getExecutedSQLParams(wiMap);
         if (psMap.keySet().size()>0)
         {
            detail += "\r\n--- PARAMS ---\r\n";
            detail += psMap.toString();
         }
      }

      log.write(page, user, ip, text, detail);
   }


   /**
    * Decodifica a string vinda como parâmetros
    *
    * @return A query com os parâmetros recebidos
    */
   private Query getParameters(WIMap wiMap, Query qry)
   {
      // A new Query is built only when the session had none; otherwise the existing one is pointed
      // at this request's map before its SQL is replaced.
      if (qry==null)
      {
         qry = new Query(wiMap);
      }
      else
      {
         qry.setWIMap(wiMap);
      }

      qry.setSQL(wiMap.get("sql"));

      if (wiMap.containsKey("param."))
      {
         WIMap param = (WIMap)wiMap.getObj("param.");
         List v = new ArrayList(param.keySet());
         for (int i=0;i<v.size();i++)
         {
            String p = (String)v.get(i);
            // Names under "param." are lowercased, so "ID" and "id" land on the same key, and
            // whichever comes later in key order wins.
            qry.putParam(p.toLowerCase(),param.get(p));
         }
      }

      qry.getParametersPage();
      return qry;
   }

   private String i18n(WIMap wiMap, String text)
   {
      // Translates text through DevelFunction using the request map.
      return DevelFunction.i18n(wiMap, text);
   }
}

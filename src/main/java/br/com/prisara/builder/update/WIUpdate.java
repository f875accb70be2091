/*
 * Upgrades a builder project to the current format. It stops the project's web application and
 * turns the project version into a number. It then applies, in ascending order, every migration
 * whose threshold is above that number. After that it writes the project, refreshes support
 * scripts, pages and libraries, restarts the application and regenerates pages and reports.
 * Progress goes to the PrintWriter stored under "bld-out" in wiMap. Replaced configuration files
 * are kept as "<name>.<version>.old" backups, and the user is told about the last one renamed.
 */
package br.com.prisara.builder.update;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.builder.component.PageBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectElementsBuilder;
import br.com.prisara.component.AbstractGrid;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.component.AbstractPageAction;
import br.com.prisara.component.Database;
import br.com.prisara.component.Databases;
import br.com.prisara.component.JspElement;
import br.com.prisara.component.ProjectElement;
import br.com.prisara.component.ProjectElementsMap;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.WebAppFunction;
import br.com.prisara.layout.GenericField;
import br.com.prisara.layout.Layout;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.I18N;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class WIUpdate {
	/**
	 * Runs the whole upgrade in a fixed order: stop the application, run the migrations, write the
	 * project, copy files, copy libraries, start the application, then regenerate JSPs and
	 * reports. Each migration block only tests the version read once before the migrations, so a
	 * project that is several versions behind gets every block it falls under, one after another.
	 */
	public static void execute(WIMap wiMap,ProjectBuilder prj){
	    PrintWriter out         = (PrintWriter)wiMap.getObj("bld-out");
	    // Any "hideOk" value other than "true" shows the listing head; the same flag is passed to
	    // the JSP regeneration at the end.
	    final boolean showOk    = !wiMap.get("hideOk").equals("true");
		if (showOk) BldFunction.listingHead(out);
        out.print("<pre>Parando a aplicação WEB ...");
        out.flush();
        // An empty string from stop means success; any other text aborts the upgrade before any
        // project file is touched.
        String ok = WebAppFunction.getInstance().stop(prj.getId(),true);
        if (!ok.equals("")) {
            String msg1 = DevelFunction.i18n(wiMap,"Falha na atualização do projeto.");
            String msg2 = DevelFunction.i18n(wiMap,"Verifique as configurações do servidor de aplicação.");
            out.print("<html><body bgcolor='#f8f8ff'>");
            out.print("<script>alert('"+ msg1 +" "+ msg2 +"')</script>");
            // Sends the whole browser window back to the web-app admin screen, so the alert is the
            // only feedback for this failure.
            out.println("<script>top.window.location=\"Admin?type=webapp&action=show&wiupdate=show\"</script>");
            out.print("</body></html>");
            out.flush();
            return;
        }                
        out.println("OK");
        out.flush();
		// Encodes the version as two digits per dotted part, so 3.0.4 becomes 30004 and 3.1.17
		// becomes 30117; the thresholds below use the same encoding.
		int version = getVersion(prj);
        if (version < 30004) {
            updateTo304(prj);
        }
		// Holds the name of the last configuration file renamed to a backup, for the closing
		// message; it stays empty when no migration or the final check renames anything.
		String alert = "";
        if (version < 30012) {
            alert = "web.xml";
            renameWebXml(prj,version);
        }
        if (version < 30013) {
            // Only grids listed under "SQL" are checked; a linear grid whose style is the literal
            // "$default" gets an empty style and is written back at once.
            List list = prj.getGrids("SQL");
            for (int i=0; i<list.size(); i++) {
                String gdId = (String)list.get(i);
                ProjectElement ele = prj.getGrids().getElement(gdId);
                if (ele instanceof AbstractGridLinear) {
                    AbstractGridLinear gdLin = (AbstractGridLinear)ele;
                    if (gdLin.getStyle().equals("$default")) {
                        gdLin.setStyle("");
                        ((ProjectElementsBuilder)prj.getGrids()).write(gdLin);
                    }
                }
            }
        }
        if (version < 30014) {
        	alert = "build.xml";
            final File buildxml = new File(Directory.prjPath(prj.getId(),"/WEB-INF/build.xml"));
            final File buildold = new File(Directory.prjPath(prj.getId(),"/WEB-INF/build.xml."+ version +".old"));
            // The existing build.xml is moved aside only when it is a regular file; any backup
            // left from the same version is deleted first so the rename has a free target.
            if (buildxml.isFile()) {
            	buildold.delete();
                buildxml.renameTo(buildold);
            }
            new File(Directory.prjPath(prj.getId(),"precompile.jsp")).delete();
        }
        if (version < 30016) {
            final String gridsDir = Directory.prjPath(prj.getId(),"grids");
            // Removes the project's whole "grids" directory before the two JSTL jars are copied
            // from the builder's own lib directory.
            Function.removeDir(gridsDir);
            final String dest   = Directory.prjPath(prj,"WEB-INF/lib/");
            final String bldLib = Directory.getBuilderDir() +"/WEB-INF/lib/";
            Function.copyFile(bldLib+"jsp-standard-1_0_5.jar",dest+"jsp-standard-1_0_5.jar");
            Function.copyFile(bldLib+"jsp-jstl-1_0_5.jar",dest+"jsp-jstl-1_0_5.jar");
        }
        if (version < 30100) {
            alert = "web.xml";
            renameWebXml(prj,version);
            new File(Directory.prjPath(prj.getId(),"precompile.jsp")).delete();
            final String libDir = Directory.prjPath(prj.getId(),"/WEB-INF/lib");
            // Removes the jsp-* jars copied by the earlier step before writing the
            // jakarta-update.txt marker and converting scriptlets and grid colors.
            Function.removeFiles(libDir,"jsp-*");
            new FileIO(libDir+"/jakarta-update.txt",'w').writeText("update");
            wi30Scriptlet(wiMap,prj,out);
            wi30GridColor(prj,out);
        }
        if (version < 30111) {
            new File(Directory.prjPath(prj.getId(),"precompile.jsp")).delete();
        }
        if (version < 30113) {
            DevelFunction.copyReportFiles(Directory.prjPath(prj));
        }
        if (version < 30117) {
        	alert = "web.xml";
        	renameWebXml(prj,version);
        }
        if (version < 30119) {
        	final Databases dbs = prj.getDatabases();
        	if (dbs!=null) {
        		// Adds the "java:comp/env/" prefix to each DATASOURCE alias that lacks a "java:"
        		// prefix, e.g. "jdbc/app" becomes "java:comp/env/jdbc/app"; nothing is written
        		// here, the project is written later in this method.
        		for (Iterator it=dbs.get().iterator(); it.hasNext();) {
        			Database db = (Database)it.next();
        			if (db.getType().equals("DATASOURCE")) {
        				final String alias = db.getAlias();
        				if (!alias.startsWith("java:")) {
        					db.setAlias("java:comp/env/"+alias);
        				}
        			}
        		}
        	}
        }
        if (version < 30124) {
            final String libDir = Directory.prjPath(prj.getId(),"/WEB-INF/lib");
            new FileIO(libDir+"/ant-update.txt",'w').writeText("update");
        }
        if (version < 30200) {
            final String libDir = Directory.prjPath(prj.getId(),"/WEB-INF/lib");
            new FileIO(libDir+"/extra-update.txt",'w').writeText("update");
            new FileIO(libDir+"/commons-update.txt",'w').writeText("update");
            new FileIO(libDir+"/wi-singlesignonrepository.txt",'w').writeText("update");
            new File(Directory.prjPath(prj.getId(),"project-defaultWar.jsp")).delete();
        }
        if (version < 30310) {
            alert = "web.xml";
            renameWebXml(prj,version);
            final String libDir = Directory.prjPath(prj.getId(),"/WEB-INF/lib");
            new FileIO(libDir+"/tiles-update.txt",'w').writeText("update");
        }
        if (version < 30312) {
            // The tiles.xml rename does not check that the file exists and does not delete an
            // earlier backup first.
            final String tiles    = Directory.prjPath(prj.getId(),"/WEB-INF/tiles.xml");
            final String tilesOld = Directory.prjPath(prj.getId(),"/WEB-INF/tiles.xml."+ version +".old");
            new File(tiles).renameTo(new File(tilesOld));
        }
		new File(Directory.prjPath(prj.getId(),"WEB-INF/wicore.tld")).delete();
		new File(Directory.prjPath(prj.getId(),"WEB-INF/wi.tld")).delete();
		out.print("Gravando o projeto ...");
		out.flush();
		// A web.xml still present after the migrations is reported too, because the next call
		// moves it aside whatever the project version.
		if (new File(Directory.prjPath(prj.getId(),"/WEB-INF/web.xml")).isFile()) alert = "web.xml";
		renameWebXml(prj,version);
		// Runs after the migrations so that prj.write persists the in-memory changes, such as the
		// datasource aliases.
		BldFunction.chkFunctions(prj);
		prj.write();
		out.println("OK");
		out.flush();
        File dest, old;
        out.print("Atualizando arquivos ...");
        out.flush();
        // wievent.js is replaced only when the project already has it, while rerender.jsp and
        // rerender.js below are always backed up and recreated.
        File evtDest = new File(Directory.prjPath(prj,"js/wievent.js"));
        if (evtDest.exists()) {
        	Function.copyFile(Directory.getBuilderDir()+"/wievent.js",evtDest.getAbsolutePath());
        }
        // Rerender jsp
        dest = new File(Directory.prjPath(prj,"rerender.jsp"));
        old  = new File(Directory.prjPath(prj,"rerender."+ version +".old"));
        old.delete();
        dest.renameTo(old);
        // rerender.jsp is rebuilt from the bundled rerender_jsp.def page text rather than copied
        // from the builder directory.
        new FileIO(dest.getAbsolutePath(),'w').writeText(Directory.bldPageAsResource("rerender_jsp.def"));
        // Rerender js
        dest = new File(Directory.prjPath(prj,"js/rerender.js"));
        old  = new File(Directory.prjPath(prj,"js/rerender.js."+ version +".old"));
        old.delete();
        dest.renameTo(old);
        Function.copyFile(Directory.getBuilderDir()+"/rerender.js",dest.getAbsolutePath());
        // page.js
		dest = new File(Directory.prjPath(prj,"js/page.js"));
        old  = new File(Directory.prjPath(prj,"js/page.js."+ version +".old"));
        // page.js and treeview.js are backed up and replaced only when they exist, so the upgrade
        // never adds them to a project that lacks them.
        if (dest.exists()) {
	        old.delete();
	        dest.renameTo(old);
	        Function.copyFile(Directory.getBuilderDir()+"/page.js",dest.getAbsolutePath());
        }
        // treeview.js
		dest = new File(Directory.prjPath(prj,"js/treeview.js"));
        old  = new File(Directory.prjPath(prj,"js/treeview.js."+ version +".old"));
		if (dest.exists()) {
	        old.delete();
	        dest.renameTo(old);
	        Function.copyFile(Directory.getBuilderDir()+"/treeview.js",dest.getAbsolutePath());
	    }
		out.println("OK");
		out.flush();
		// compileReports.jsp and threads-dbpool.jsp are always deleted and copied again from the
		// builder directory, with no backup.
		dest = new File(Directory.prjPath(prj,"compileReports.jsp"));
		if (dest.exists()) {
			dest.delete();
		}
		Function.copyFile(Directory.getBuilderDir()+"/compileReports.jsp",dest.getAbsolutePath());
		dest = new File(Directory.prjPath(prj,"threads-dbpool.jsp"));
		if (dest.exists()) {
			dest.delete();
		}
		Function.copyFile(Directory.getBuilderDir()+"/threads-dbpool.jsp",dest.getAbsolutePath());
        out.print("Atualizando bibliotecas do projeto ...");
        out.flush();
        BldFunction.copyLibs(prj,true);
        BldFunction.copyItxJar(prj.getId(),true);
        DevelFunction.copyReportFiles(Directory.prjPath(prj));
        out.println("OK");
        out.flush();
        out.print("Iniciando a aplicação WEB ...");
        out.flush();
        // Unlike the stop at the start, a failed start does not abort; its message is printed in
        // place of "OK" and regeneration still runs.
        ok = WebAppFunction.getInstance().start(prj.getId(),false);
        out.println(ok.equals("") ? "OK" : ok);
        out.flush();
        // Taken after the restart and passed to the report update, which receives the time at
        // which regeneration began.
        long startTime = new Date().getTime();
        BldFunction.regenJsp(out,prj,showOk);
        DevelFunction.updateReports(out,prj,startTime);
        if (!alert.equals("")) {
        	// The rename notice is suppressed when "updateall" is "true"; otherwise the message is
        	// translated through I18N before being shown.
        	if (!wiMap.get("updateall").equals("true")) {
	        	String msg = "O arquivo "+ alert +" foi renomeado para "+ alert +"."+ version +".old";
	        	DevelFunction.alert(out,new I18N().get(msg));
        	}
        }
	}
	/**
	 * Atualza os projeto da versão 3.0.3 para a 3.0.4.
	 * Troca o mapeamento  no web.xml de "br.com.prisara.engine.EventConnector" para "br.com.prisara.engine.Execute".
	 * Muda o componentes GRID, DOWNLOAD, UPLOAD e EVENT para diretórios que identificam os respectivos tipos de
	 * componentes.
	 */
	private static void updateTo304(ProjectBuilder prj) {
		// Reads web.xml in full, replaces the EventConnector class name with Execute, and writes
		// the whole text back before the element directories are reorganized.
		String webXml = Directory.prjPath(prj.getId(),"/WEB-INF/web.xml");
		FileIO fio = new FileIO(webXml,'R');
		String content = fio.readText();
		content=StringA.change(content, "br.com.prisara.engine.EventConnector", "br.com.prisara.engine.Execute");
		fio.close();
		fio = new FileIO(webXml,'W');
		fio.writeText(content);
		fio.close();
		elementsTo304(prj, "GRID", "grids");
		elementsTo304(prj, "DOWNLOAD", "downloads");
		elementsTo304(prj, "UPLOAD", "uploads");
		elementsTo304(prj, "EVENT", "events");
		layoutTo304(prj);
	}

	/**
	 * Observa cada aquivo *.xml dentro do diretório layout 
	 * e extrai de dentro a tag htmlcontent.
	 * Grava o conteúdo do htmlcontent em um arquivo de msmo nome do arquivo *.html.
	 * Se o arquivo *.xml ficar somente com a tag layout 
	 * apaga-o.
	 * Se não grava um alterado. 
	 */
	private static void layoutTo304(ProjectBuilder prj) {
		// files holds names relative to dir; each XML file is read whole and rewritten, deleted or
		// left alone depending on what remains after the HTMLCONTENT block is removed.
		String dir = Directory.prjLayout(prj, ""), files[], content, contentLayout, htmlContent,newFile,newContent;
		FileIO xml, html;
		int j, iniLayout, endLayout;
		files  = Function.listDir(dir, "*.xml", false, true);
		for (int i=0;i<files.length;i++){
			xml = new FileIO(dir + files[i],'R');
			content = xml.readText();
			xml.close();
			j = content.indexOf("<HTMLCONTENT>");
			if (j!=-1){
				// Files without both the opening tag and the "]]></HTMLCONTENT>" closer are
				// skipped unchanged.
				int k = content.indexOf("]]></HTMLCONTENT>", j);
				if (k!=-1){
					//retirando htmlcontent
					newContent = content.substring(0,j)+ content.substring(k+17);
					iniLayout=content.indexOf("<LAYOUT");
					iniLayout=newContent.indexOf(">",iniLayout)+1;
					endLayout=newContent.indexOf("</LAYOUT>");
					contentLayout = newContent.substring(iniLayout,endLayout).trim();
					// When only whitespace is left between the LAYOUT tags, the XML file is
					// deleted instead of rewritten.
					if (contentLayout.equals(""))
						new File(dir+ files[i]).delete();
					else{
						//atualiza o xml
						xml = new FileIO(dir + files[i],'W');
						xml.writeText(newContent);
						xml.close();
					}
					//criando arquivo 
					j += 22;
					htmlContent = content.substring(j,k);
					// The HTML goes to a file with the same base name, e.g. "form.xml" yields
					// "form.html", in the same layout directory.
					newFile = StringA.change(files[i], ".xml", ".html");
					html = new FileIO(dir + newFile,'W');
					html.writeText(htmlContent);
					html.close();
				}	
			}	
		}	
	}
	
	/**
	 * Altera diretório do elemento. Movendo o arquivo para dentro de um diretório com o nome referente a 
	 * eleType, para dentro do dir.
	 * Copia o arquivo do diretório raiz para dentro 
	 * dir.
	 * @param prj
	 * @param eleType A tag em uppercase que define o tipo do elemento
	 * @param dir O diretório onde os elementos ficam no projeto (grids, uploads, downloads, events,...)
	 */
	private static void elementsTo304(ProjectBuilder prj, String eleType,String dir) {
		FileIO fio = null;
		// Handles only XML files directly inside the element directory; each is moved into a
		// subdirectory named after its lower-cased TYPE attribute.
		final String elementsDir = Directory.prjDef(prj, "/" + dir + "/");
		final String[] files  = Function.listDir(elementsDir, "*.xml", false);
		String oldFile, content;
        int j,k;
        for (int i=0;i<files.length;i++){
        	oldFile = elementsDir + files[i];
        	fio = new FileIO(oldFile,'R');
			content  = fio.readText();
			fio.close();
        	// encontrando o tipo do elemento
			j=content.indexOf("<"+eleType + " TYPE");
			j=content.indexOf("\"", j);
			k=content.indexOf("\"", j+1);
			String type = StringA.mid(content,j+1,k-1).toLowerCase();
			// HTML elements get a second level taken from the <TYPE> element, e.g. type "html"
			// with <TYPE>Linear</TYPE> gives the subdirectory "html/linear".
			if (type.equals("html")){
				j = content.indexOf("<TYPE>") + 6;
				// The end index is one before "</TYPE>", matching the inclusive end used by mid
				// above.
				k = content.indexOf("</TYPE>",j)-1;
				String subType = StringA.mid(content,j,k).toLowerCase();
				type = type+"/" + subType; 
			}
			// movendo arquivo
			String newFile = elementsDir +type + "/" + files[i];
	        // The original is deleted only when the copy reports success, so a failed copy leaves
	        // the file where it was.
	        if (Function.copyFile(oldFile, newFile, true))
	        	new File(oldFile).delete();
		}			
	}
	
	/**
	 * Adds an include of /scriptlet.jsp to every page whose content or pre/post-page JSP elements
	 * use wiMap or wiParams without already including it. When anything was added, it writes
	 * scriptlet.jsp from the bundled definition.
	 */
	private static void wi30Scriptlet(WIMap wiMap,ProjectBuilder prj,PrintWriter out) {
		final ProjectElementsMap pages = prj.getPages();
		out.println("<pre>Convertendo scriptlets da versão 3.0");
        out.flush();
        boolean include = false;
		for (Iterator it=pages.keySet().iterator(); it.hasNext();) {
			final String pageId = (String)it.next();
			out.println("  "+ pageId +".xml");
            out.flush();
			final PageBuilder page = (PageBuilder)pages.getElement(pageId);
			if (page!=null) {
				String content = page.getContent();
				Layout lay;
				// Only a result of 1 triggers an include here; 2 means the content already
				// mentions scriptlet.jsp in some other form.
				if (hasScriptlet(content)==1) {
					lay = page.getLayout(wiMap);
					// Pages without a layout get the directive prepended to their content; pages
					// with one get a new first layout field holding the directive, and only the
					// layout is written.
					if (lay==null) {
						content = "<%@ include file='/scriptlet.jsp' %>\n"+ content;
						page.setContent(content);
						page.write();
					} else {
						final GenericField gf = new GenericField();
						gf.setName("scriptletInclude");
						gf.setValue("<%@ include file='/scriptlet.jsp' %>");
						gf.setNewLine(true);
						lay.addLayoutElement(0,gf.element);
						lay.write();
					}
					include = true;
				}
				// Both actions are always checked, even when the page content already triggered an
				// include.
				if (wi30JspElements(page,page.getPrePage())) {
					include = true;
				}
				if (wi30JspElements(page,page.getPosPage())) {
					include = true;
				}
			}
		}
		if (include) {
			final String content = Directory.bldPageAsResource("scriptlet_jsp.def");
			final String sDest = Directory.prjPath(prj,"scriptlet.jsp");
			new FileIO(sDest,'w').writeText(content);
		}
	}
	
	/**
	 * Returns true only when it has added an include element to the action; it also writes the
	 * page in that case.
	 */
	private static boolean wi30JspElements(PageBuilder page,AbstractPageAction act) {
		final List jspElements = act.getJspElements();
		if (jspElements==null) return false; 
		String code;
		int found=0;
		// Stops at the first element whose code, or whose template .jspf file when a template is
		// set, gives a nonzero hasScriptlet result; a 2 therefore ends the search without adding
		// anything.
		for (Iterator it=jspElements.iterator(); (it.hasNext() && found==0);) {
			JspElement ele = (JspElement)it.next();
			code = ele.getCode(); 
			if (!ele.getTemplate().equals("")) {
				String comp = "WEB-INF/definitions/jspf/"+ ele.getTemplate() +".jspf";
				String jspfFile = Directory.prjPath(page.getProject().getId(),comp);
				code = new FileIO(jspfFile,'r').readText();
			}
			found=hasScriptlet(code);
		}
		final List jspEls = act.getJspElements();
		// An existing element whose code already starts the scriptlet include cancels the
		// addition, whatever the first loop found.
		for (Iterator ite=jspEls.iterator(); ite.hasNext();) {
			JspElement el = (JspElement)ite.next();
			if (el.getCode().indexOf("<%@ include file='/scriptlet.jsp'")>-1) {
				found=0;
				break;
			}
		}
		if (found==1) {
			JspElement aux = new JspElement();
			aux.setCondition("true");
			aux.setDescription("WI 3.0 Scriptlet Include");
			aux.setCode("<%@ include file='/scriptlet.jsp' %>");
			act.addJspElement(aux);
			// the new include goes first, followed by the existing elements
			int size=act.size()-1;
			String order=size +"";
			for (int i=0; i<size; i++) {
				order+=","+ i;
			}
			act.setIndex(order);
			page.write();
		}
		return found==1;
	}

	/**
	 * Returns 0 when the content already has the scriptlet include, 2 when it mentions
	 * scriptlet.jsp in any other way, 1 when it mentions wiMap or wiParams, and otherwise 0; the
	 * scriptlet.jsp check runs last and so wins over 1.
	 */
	private static int hasScriptlet(String content) {
		int hasScriptlet=0;
		if (content.indexOf("<%@ include file='/scriptlet.jsp'")==-1) {
			if (content.indexOf("wiMap")>-1) hasScriptlet=1;
			if (content.indexOf("wiParams")>-1) hasScriptlet=1;
			if (content.indexOf("scriptlet.jsp")>-1) hasScriptlet=2;
		}
		return hasScriptlet;
	}

	/**
	 * Only linear grids with a non-blank color are changed. The placeholder goes into the first
	 * row of the row-start content and, when present, into the row of the unique content numbered
	 * by the register line.
	 */
	private static void wi30GridColor(ProjectBuilder prj,PrintWriter out) {
		final ProjectElementsMap grids = prj.getGrids();
		out.println("<pre>Convertendo cor em grids da versão 3.0");
        out.flush();
        for (Iterator it=grids.keySet().iterator(); it.hasNext();) {
        	final String gridId = (String)it.next();
			out.println("  "+ gridId +".xml");
            out.flush();
            final AbstractGrid grid = (AbstractGrid)grids.getElement(gridId);
            if (grid instanceof AbstractGridLinear) {
            	final AbstractGridLinear linear = (AbstractGridLinear)grid;
            	String color = linear.getColor().trim();
            	if (!color.equals("")) {
            		if (!linear.getContentUnique().equals("")) {
	            		int qnt = Function.parseInt(linear.getRegisterLine());
	            		String txt = linear.getContentUnique();
	            		linear.setContentUnique(wi30ChangeColor(txt,qnt));
            		}
            		String txt = linear.getContentRowStart();
            		linear.setContentRowStart(wi30ChangeColor(txt,1));
            		((ProjectElementsBuilder)prj.getGrids()).write(grid);
            	}
            }
        }
	}
	/**
	 * Finds the qnt-th "<tr" without regard to case; for qnt 2 the loop runs twice and stops on
	 * the second match. A qnt of 0 or less, or too few rows, returns txt unchanged.
	 */
	private static String wi30ChangeColor(String txt,int qnt) {
		int cnt=0;
		int ini=-1;
		do {
			ini=txt.toLowerCase().indexOf("<tr",ini+1);
			cnt++;
		} while (ini>-1 && cnt<qnt);
		if (ini!=-1 && qnt>=1) {
			int fim=txt.indexOf(">",ini);
			int exist=txt.toLowerCase().indexOf("style",ini);
			String part1=new String();
			String part2=new String();
			// A style attribute inside the tag gets "|grid.bgcolor|;" right after its first quote,
			// whichever of the double or single quote comes first, e.g. style="x" becomes
			// style="|grid.bgcolor|;x"; with no quote found, p falls back to the tag's closing
			// '>'.
			if (exist>-1 && exist<fim) {
				int p  = txt.indexOf("\"",exist);
				int p2 = txt.indexOf("'",exist);
				if (p==-1) p=p2;
				if (p2>-1 && p2<p) p=p2;
				if (p==-1) p=fim;
				part1 = txt.substring(0,p+1);
				part2 = txt.substring(p+1,txt.length());
				txt   = part1 +"|grid.bgcolor|;"+ part2;
			} else {
				// Without a style attribute, the attribute is inserted right after "<tr", e.g.
				// "<tr class=a>" becomes "<tr style='|grid.bgcolor|'  class=a>".
				part1 = txt.substring(0,ini+3);
				part2 = txt.substring(ini+3,txt.length());
				txt   = part1 +" style='|grid.bgcolor|' "+ part2;
			}
			return txt;
		}
		return txt;
	}
	/**
	 * Moves web.xml aside only when it is a regular file, deleting any backup from the same
	 * version first; it is called several times in one upgrade, and later calls do nothing once
	 * the file is gone.
	 */
	private static void renameWebXml(ProjectBuilder prj,int version) {
		final File webxml = new File(Directory.prjPath(prj.getId(),"/WEB-INF/web.xml"));
		final File webold = new File(Directory.prjPath(prj.getId(),"/WEB-INF/web.xml."+ version +".old"));
		if (webxml.isFile()) {
			webold.delete();
			webxml.renameTo(webold);
		}
	}
	/**
	 * Pads each dotted token to two digits and joins them, so "3.0.12" gives "030012" and then
	 * 30012.
	 */
	private static int getVersion(ProjectBuilder prj) {
		String version = prj.getVersion();
        final StringTokenizer st = new StringTokenizer(version,".");
        final StringBuffer ret = new StringBuffer();
        boolean beta = false;
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            // Any token starting with "b" marks a beta, and the result is forced to 30199 whatever
            // the digits were.
            if (token.startsWith("b")) beta = true;
            DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
            df.applyPattern("00");
            ret.append(df.format(Function.parseInt(token)));
        }
        int resp = Function.parseInt(ret.toString());
        if (beta) resp=30199;
		return resp;
	}
}

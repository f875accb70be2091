/*
 * Exports every SQL element of the current project's XML definitions to numbered text files and
 * imports edited texts back, for a logged-in master user. doExport walks all definition files,
 * writes each SQL text to sqlN.sql in the chosen folder and records N;file;position in sql.ndx.
 * doImport reads sql.ndx, loads each sqlN.sql that exists and writes it into the SQL element at
 * the recorded position, then unloads the project. The position is the element's index in
 * XMLFunction.getElemsByName order, so a file's SQL elements must keep their number and order
 * between export and import.
 */
package br.com.prisara.builder.extra;

import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.jdom.Document;
import org.jdom.Element;

public class SqlManager extends AbstractExtra{
	
	private ServletContext sc;
	private PageContext pc;
	
	/**
	 * Gives the folder request parameter, or an empty string when it is absent.
	 */
	public static String getFolder(HttpServletRequest request) {
		String folder=request.getParameter("folder");
		return (folder==null?"":folder);
	}

	public static void doExport(ServletContext sc, PageContext pc) throws IOException{
		new SqlManager(sc,pc).doExport();
	}
	public static void doImport(ServletContext sc, PageContext pc) throws IOException{
		new SqlManager(sc,pc).doImport();
	}
	public SqlManager(ServletContext sc, PageContext pc){
		this.sc=sc;
		this.pc=pc;
	}
	public void doExport() throws IOException {
		HttpServletRequest request=(HttpServletRequest)pc.getRequest();
		PrintWriter pw=new PrintWriter(pc.getOut());
		WIMap context=new WIMap();
		if(checkLogin(context,sc,request,pw)){
			String folder=request.getParameter("folder");
			if(folder!=null&&!folder.equals("")){
				(new File(folder)).mkdirs();
				List index=new ArrayList();
				String proj=context.get("nprj"); 
				ServletContext scPrj=sc.getContext("/"+proj);
				String defDir=scPrj.getRealPath("/WEB-INF/definitions");
				// Unlike the counter report, no subfolder is skipped here, so SQL from every
				// definition file is exported.
				String[] files=Function.listDir(defDir,"*.xml",false,true);
				for(int i=0;files!=null&&i<files.length;i++){
					String file=files[i];
					processXml(defDir,file,pw,index,folder);
				}
				if(index.size()>0){
					FileIO io=new FileIO(folder+"/sql.ndx",'w');
					int count=1;
					Iterator it=index.iterator();
					while(it.hasNext()){
						String key=(String)it.next();
						io.writeln(count+";"+key);
						count++;
					}
					io.close();
				}
			}else{
				pw.println("Preencha o diretório");
			}
		}
	}
	private void processXml(String defDir, String file, PrintWriter pw, List index, String folder) {
		Inputter xmlIn=new Inputter();
		Document doc=xmlIn.input(new File(defDir,file));
		if(doc!=null){
			Element root=doc.getRootElement();
			List list=XMLFunction.getElemsByName(root,"SQL",false);
			for(int k=0;k<list.size();k++){
				Element node=(Element)list.get(k);
				// k is the element's zero-based position within this file, while the sql file
				// number is the running size of the shared index, so numbering continues across
				// files: after two earlier SQLs, a new file's first SQL gets key file;0 and
				// sql3.sql.
				String key=file+";"+k;
				index.add(key);
				String sqlFile=folder+"/sql"+index.size()+".sql";
				new FileIO(sqlFile,'w').writeText(node.getText());
				pw.println(key);
			}
		}else{
			// An unreadable file adds no index entries, so it leaves no gap in the numbering.
			pw.println("*** Error reading: "+file+"***");
		}
		pw.flush();
	}
	public void doImport() throws IOException {
		HttpServletRequest request=(HttpServletRequest)pc.getRequest();
		PrintWriter pw=new PrintWriter(pc.getOut());
		WIMap context=new WIMap();
		if(checkLogin(context,sc,request,pw)){
			String folder=request.getParameter("folder");
			if(folder!=null&&!folder.equals("")){
				File ndxFile=new File(folder+"/sql.ndx");
				if(ndxFile.isFile()){
					String proj=context.get("nprj"); 
					ServletContext scPrj=sc.getContext("/"+proj);
					String defDir=scPrj.getRealPath("/WEB-INF/definitions");
					FileReader fr=new FileReader(ndxFile);
					BufferedReader br=new BufferedReader(fr);
					String line=null;
					// Each non-blank line is split into number, file and position; a line whose
					// sqlN.sql no longer exists is skipped, leaving that SQL unchanged.
					while((line=br.readLine())!=null){
						if(!line.trim().equals("")){
							String count=line.split(";")[0];
							String file=line.split(";")[1];
							String seq=line.split(";")[2];
							String sql=folder+"/sql"+count+".sql";
							if((new File(sql)).isFile()){
								String content=(new FileIO(sql,'r')).readText();
								processSql(defDir,file,seq,pw,content);
							}
						}
					}
					fr.close();
					// Runs only after every index line has been applied, and is skipped when
					// sql.ndx is missing.
					ProjectsBuilder.unloadProject(proj);
				}else{
					pw.println("Arquivo sql.ndx não encontrado");
				}
			}else{
				pw.println("Preencha o diretório");
			}
		}
	}
	private void processSql(String defDir, String file, String seq, PrintWriter pw, String content) {
		Inputter xmlIn=new Inputter();
		File xmlFile=new File(defDir,file);
		// The definition path from the index is used only when it resolves inside defDir;
		// otherwise doc stays null and the not-found message is printed.
		Document doc=isInside(defDir,xmlFile)?xmlIn.input(xmlFile):null;
		if(doc!=null){
			Element root=doc.getRootElement();
			List list=XMLFunction.getElemsByName(root,"SQL",false);
			for(int k=0;k<list.size();k++){
				Element node=(Element)list.get(k);
				// seq is compared as text with the zero-based position, so only the element
				// exported under that position gets the new content.
				if(String.valueOf(k).equals(seq)){
					node.setText(content);
					pw.println(file+";"+seq);
				}
			}
			// The document is written back even when no position matched, and each index line
			// reparses and rewrites its file, so a file with several SQLs is saved once per SQL.
			Outputter xmlOut=new Outputter();
			xmlOut.output(doc,xmlFile);
		}else{
			pw.println("*** Error writing (file not found): "+file+"***");
		}
		pw.flush();
	}
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator to
	 * the base so that a sibling such as definitions2 does not count as inside definitions; a path
	 * that cannot be resolved counts as outside.
	 */
	private static boolean isInside(String base, File f) {
		try{
			String b=new File(base==null?"":base).getCanonicalPath();
			String p=f.getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator)?b:b+File.separator);
		}catch(IOException e){
			return false;
		}
	}
}

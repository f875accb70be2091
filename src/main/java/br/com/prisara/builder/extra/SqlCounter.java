/*
 * Builds an HTML report, for a logged-in master user, of the SQL statements in the current
 * project's XML definition files. execute lists the definition files and skips the webservices,
 * wiz and layouts folders. It hands each remaining file to processXml, which tallies select,
 * insert, update and delete statements by whether they sit under a PREPAGE or POSPAGE element,
 * prints one table row and folds the counts into totalMap. After all files, totalMap is printed as
 * the closing totals row.
 */
package br.com.prisara.builder.extra;

import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.jdom.Document;
import org.jdom.Element;

public class SqlCounter extends AbstractExtra{
	
	private ServletContext sc;
	private PageContext pc;
	/**
	 * Running sums across all processed files, keyed like the per-file maps (e.g. pre_sel_cnt); a
	 * new instance starts at zero, which is why the static execute builds one per call.
	 */
	private Map totalMap;
	
	public static void execute(ServletContext sc, PageContext pc) throws IOException{
		new SqlCounter(sc,pc).execute();
	}
	public SqlCounter(ServletContext sc, PageContext pc){
		this.sc=sc;
		this.pc=pc;
		totalMap=new HashMap();
	}
	public void execute() throws IOException {
		HttpServletRequest request=(HttpServletRequest)pc.getRequest();
		PrintWriter pw=new PrintWriter(pc.getOut());
		WIMap context=new WIMap();
		if(checkLogin(context,sc,request,pw)){
			// The header columns match the eight cells print writes per row, pre first and then
			// pos.
			pw.println("<table border='1'>");
			pw.println("<tr bgcolor='c0c0c0'>");
			pw.println("<th>arquivo</th>");
			pw.println("<th>pre<br>selects</th>");
			pw.println("<th>pre<br>inserts</th>");
			pw.println("<th>pre<br>updates</th>");
			pw.println("<th>pre<br>deletes</th>");
			pw.println("<th>pos<br>selects</th>");
			pw.println("<th>pos<br>inserts</th>");
			pw.println("<th>pos<br>updates</th>");
			pw.println("<th>pos<br>deletes</th>");
			pw.println("</tr>");
			// The project name is read from the context under nprj; that project's web context
			// supplies the WEB-INF/definitions folder holding the XML files.
			String proj=context.get("nprj"); 
			ServletContext scPrj=sc.getContext("/"+proj);
			String defDir=scPrj.getRealPath("/WEB-INF/definitions");
			// Entries are paths relative to defDir, which both the folder prefix checks below and
			// new File(defDir,file) rely on.
			String[] files=Function.listDir(defDir,"*.xml",false,true);
			for(int i=0;files!=null&&i<files.length;i++){
				String file=files[i];
				if(!file.startsWith("webservices/")&&
				   !file.startsWith("wiz/")&&
				   !file.startsWith("layouts/")){
					pw.println("<tr>");
					processXml(defDir,file,pw);
					pw.println("</tr>");
				}
			}
			// Totals row: an empty first cell lines up under the file-name column, then the summed
			// counts follow unshaded.
			pw.println("<tr bgcolor='c0c0c0'>");
			pw.println("<td>&nbsp;</td>");
			print(totalMap,pw,false);
			pw.println("</tr>");
			pw.println("</table>");
		}
	}
	private void processXml(String defDir, String file, PrintWriter pw) {
		// The file-name cell is printed before parsing, so a file that fails to parse still gets a
		// row, completed by the error cell below.
		pw.println("<td>"+file+"</td>");
		Inputter xmlIn=new Inputter();
		Document doc=xmlIn.input(new File(defDir,file));
		if(doc!=null){
			Element root=doc.getRootElement();
			List list=XMLFunction.getElemsByName(root,"SQL",false);
			Map map=new HashMap();
			Iterator it=list.iterator();
			while(it.hasNext()){
				Element node=(Element)it.next();
				// Lowercased so keyword detection ignores case; detection is by plain substring,
				// so any text containing a keyword counts, not only statements starting with it.
				String sql=node.getText().toLowerCase();
				String type=getSqlType(node);
				// Each keyword is checked independently: cnt adds one per SQL element containing
				// it and tot adds its count from StringA.count, so one element can feed several
				// columns. Example: one SQL under PREPAGE with two selects, if StringA.count
				// returns 2, gives pre_sel_cnt 1 and pre_sel_tot 2, printed as 1/2.
				if(sql.indexOf("select")>-1){
					int count=StringA.count(sql,"select",false);
					if(type.equals("pre")){
						add(map,"pre_sel_cnt",1);
						add(map,"pre_sel_tot",count);
					}else if(type.equals("pos")){
						add(map,"pos_sel_cnt",1);
						add(map,"pos_sel_tot",count);
					}
				}
				if(sql.indexOf("insert")>-1){
					int count=StringA.count(sql,"insert",false);
					if(type.equals("pre")){
						add(map,"pre_ins_cnt",1);
						add(map,"pre_ins_tot",count);
					}else if(type.equals("pos")){
						add(map,"pos_ins_cnt",1);
						add(map,"pos_ins_tot",count);
					}
				}
				if(sql.indexOf("update")>-1){
					int count=StringA.count(sql,"update",false);
					if(type.equals("pre")){
						add(map,"pre_upd_cnt",1);
						add(map,"pre_upd_tot",count);
					}else if(type.equals("pos")){
						add(map,"pos_upd_cnt",1);
						add(map,"pos_upd_tot",count);
					}
				}
				if(sql.indexOf("delete")>-1){
					int count=StringA.count(sql,"delete",false);
					if(type.equals("pre")){
						add(map,"pre_del_cnt",1);
						add(map,"pre_del_tot",count);
					}else if(type.equals("pos")){
						add(map,"pos_del_cnt",1);
						add(map,"pos_del_tot",count);
					}
				}
			}
			// The file's row is printed before merging, so the totals include only files that
			// parsed; keys never set for this file add nothing.
			print(map,pw,true);
			Set keys=map.keySet();
			Iterator it2=keys.iterator();
			while(it2.hasNext()){
				String key=(String)it2.next();
				add(totalMap,key,get(map,key));
			}
		}else{
			// colspan 20 spans past the eight count columns, so one cell covers the rest of the
			// row.
			pw.println("<td colspan='20'>Error reading file</td>");
		}
		pw.flush();
	}
	/**
	 * Walks from the SQL element up through its ancestors and returns the first three letters of
	 * the nearest PREPAGE or POSPAGE, lowercased to pre or pos; the loop stops before the root
	 * element, which is never checked, and with no match the SQL counts as pre.
	 */
	private String getSqlType(Element node) {
		while(node.getParentElement()!=null){
			String name=node.getName();
			if(name.equals("PREPAGE") || name.equals("POSPAGE")){
				return name.toLowerCase().substring(0, 3);
			}
			node=node.getParentElement();
		}
		return "pre";
	}
	/**
	 * Prints eight cnt/tot cells in the order pre select, insert, update, delete, then the same
	 * for pos; color shades only the first cell of each group and is used for file rows but not
	 * the totals row.
	 */
	private void print(Map map, PrintWriter pw, boolean color) {
		pw.print("<td align='center'");
		if(color){
			pw.print(" bgcolor='e0e0e0'");
		}
		pw.print(">"+get(map,"pre_sel_cnt")+"/");
		pw.println(get(map,"pre_sel_tot")+"</td>");
		pw.print("<td align='center'>"+get(map,"pre_ins_cnt")+"/");
		pw.println(get(map,"pre_ins_tot")+"</td>");
		pw.print("<td align='center'>"+get(map,"pre_upd_cnt")+"/");
		pw.println(get(map,"pre_upd_tot")+"</td>");
		pw.print("<td align='center'>"+get(map,"pre_del_cnt")+"/");
		pw.println(get(map,"pre_del_tot")+"</td>");
		pw.print("<td align='center'");
		if(color){
			pw.print(" bgcolor='e0e0e0'");
		}
		pw.print(">"+get(map,"pos_sel_cnt")+"/");
		pw.println(get(map,"pos_sel_tot")+"</td>");
		pw.print("<td align='center'>"+get(map,"pos_ins_cnt")+"/");
		pw.println(get(map,"pos_ins_tot")+"</td>");
		pw.print("<td align='center'>"+get(map,"pos_upd_cnt")+"/");
		pw.println(get(map,"pos_upd_tot")+"</td>");
		pw.print("<td>"+get(map,"pos_del_cnt")+"/");
		pw.println(get(map,"pos_del_tot")+"</td>");
	}
	/**
	 * Missing keys read as zero, so a file with no deletes prints 0/0.
	 */
	private int get(Map map, String key) {
		Integer i=(Integer)map.get(key);
		if(i==null) i=new Integer(0);
		return i.intValue();
	}
	/**
	 * Adds cnt to the stored value, treating a missing key as zero; e.g. stored 3 plus cnt 2
	 * stores 5.
	 */
	private void add(Map map, String key, int cnt) {
		Integer i=(Integer)map.get(key);
		if(i==null) i=new Integer(0);
		cnt+=i.intValue();
		map.put(key,new Integer(cnt));
	}
}

package br.com.prisara.builder.component;

import br.com.prisara.builder.BldFunction;
import br.com.prisara.component.AbstractProject;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.Directory;
import br.com.prisara.devel.WebAppFunction;
import br.com.prisara.util.AbstractLog;
import br.com.prisara.util.Function;
import br.com.prisara.util.WIMap;
import br.com.prisara.xml.Inputter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;

/**
 * Registry of loaded projects shared by every instance through static maps. The instance fields
 * alias, project and addRemove carry the result of the last call, so one instance must not be used
 * from two threads at once.
 */
public class ProjectsBuilder {

	/**
	 * Keys are the project id, or "cvsUser:id" when a CVS user is set, as built by getKey. Every
	 * read and write of it holds sync.
	 */
	private static Map projects = null;
	
	/**
	 * Per-project temporary data, dropped when the project is removed.
	 */
	protected static Map prjLoops = null;

	private static Object sync = new Object();

	private ProjectBuilder project = null;
	private int addRemove;
	private String alias;
	private String cvsUser = "";
	
	/**
	 * The first instance creates both maps, under sync so that only one of each is made.
	 */
	public ProjectsBuilder() {
		synchronized (sync) {
			if (projects == null) {
				projects = new HashMap();
				prjLoops = new HashMap();
			}
		}
	}

	/**
	 * With a non-empty cvsUser, lookups use "cvsUser:id" keys and read the project from that
	 * user's WI-CVS copy.
	 */
	public ProjectsBuilder(String cvsUser) {
		this();
		this.cvsUser = cvsUser;
	}

	/**
	 * Inclui o projeto informado no array de projetos existentes
	 *
	 * @param prj
	 * @return código de status da inclusão
	 */
	public int add(ProjectBuilder prj) {
		// Não há mais nada o que fazer
		if (prj == null)
			return -1;
		// change() reports its outcome through addRemove: 1 added, -2 empty id, -5 already loaded
		// or already on disk, -7 webapp failed to start.
		this.alias = prj.getId();
		this.project = prj;
		this.addRemove = 0;
		change(this.alias, "add");
		return this.addRemove;
	}

	/**
	 * Remove o ID informado do array de projetos existentes
	 */
	public int remove(String prjId) {
		
		project = get(prjId);
		
		// Use the default logs folder unless the project defines its own, so the open log files
		// below can be closed before the folder is deleted.
		String logDir = Directory.prjPath(prjId, "WEB-INF/logs");
		if (project != null && !project.getlogsdir().equals("")) {
			logDir = project.getlogsdir();
		}
			
		// Força a inicialização do projeto
		project = null;
		alias = prjId;
		addRemove = 0;
		
		// Desfaz logs
		BuilderDef bld = BuilderDef.read();
		bld.removeLog("BUILDER", prjId);
		bld.removeLog("ENGINE", prjId);
		bld.removeLog("SQL", prjId);
		
		String logs[] = {"webintegrator.log", "builder.log", "engine.log", "sql.log", "sql-builder.log"};
		for (int i = 0; i < logs.length; i++) {
			AbstractLog.close(new File(logDir, logs[i]));
		}
		
		// Outcomes: 1 removed, -2 empty id, -6 not a project, -7 webapp removal failed and the
		// folder is kept.
		change(prjId, "remove");

		// Libera arrays temporários
		prjLoops.remove(prjId);		
		
		// Desfaz o CVS Project
		bld.removeCvsProject(prjId);

		return addRemove;
	}

	/**
	 * Returns null for a null or empty id, or when project.xml cannot be read. A loaded project is
	 * cached under getKey(prjId).
	 */
	public ProjectBuilder get(String prjId) {
		project = null;
		if (prjId == null || prjId.equals(""))
			return null;
		alias = prjId;

		String key = getKey(prjId);
		
		synchronized (sync) {
			if (!projects.containsKey(key)) {
				change(prjId, "get");
			} else {
				try {
					project = (ProjectBuilder) projects.get(key);
				} catch (ClassCastException err) {}
			}
		}
		
		// Definição do projeto Pai
		AbstractProject aux = project;
		// Each parent is looked up by a fresh instance, so parents are taken from the cache or
		// loaded without CVS user keys. A parent id that leads back to an earlier project ends
		// the chain there and is recorded in prjLoops.
		Set visited = new HashSet();
		while (aux != null && !aux.getParentId().equals("")) {
			visited.add(aux.getId());
			if (visited.contains(aux.getParentId())) {
				aux.setParent(null);
				prjLoops.put(prjId, aux.getId());
				break;
			}
			ProjectsBuilder parents = new ProjectsBuilder();
			parents.change(aux.getParentId(), "get");
			aux.setParent(parents.project);
			aux = aux.getParent();
		}
		
		return project;
	}

	/**
	 * Altera projetos no array de projetos existentes
	 */
	private void change(String prjId, String type) {
		// A single lock serializes add, remove and load across all instances.
		synchronized (sync) {
			if (prjId == null) {
				prjId = new String();
			}
			alias = prjId;

			// Inclui projeto
			if (type.equals("add")) {
				// Se não há um ID definido, aborta...
				if (prjId.equals("")) {
					this.addRemove = -2;
					// Verifica se o projeto já está definido para não ocorrer
					// conflitos sobre a definição do projeto.
				} else if (projects.containsKey(prjId)) {
					// The add is refused if the id is in memory or its folder already holds a
					// project, so an existing definition is never overwritten.
					this.addRemove = -5;
				} else if (DevelFunction.isProject(prjId)) {
					this.addRemove = -5;
				} else {
					projects.put(prjId, this.project);
					// Files are written and libraries copied before installing, because the webapp
					// needs them in place to start.
					this.project.write();
					BldFunction.copyLibs(this.project, false);
					BldFunction.copyItxJar(this.project.getId(), false);

					WebAppFunction wf = WebAppFunction.getInstance();
					wf.install(prjId);
					
					String status = wf.start(prjId, true);
					int c = 0;
					// A non-empty status is an error. The start is retried up to 10 more times,
					// one second apart, about 10 s in all, before giving up with -7.
					while (c++ < 10 && !"".equals(status)) {
						try { Thread.sleep(1000); } catch (InterruptedException ie) {}
						status = wf.start(prjId, true);
					}
					
					if (!status.equals("")) {
						System.out.println(status);
						this.addRemove = -7;
					} else
						this.addRemove = 1;
				}
			
			// Remove a projeto
			} else if (type.equals("remove")) {
				// Se não há um ID definido, aborta...
				if (prjId.equals("")) {
					this.addRemove = -2;
				} else if (!DevelFunction.isProject(prjId)) {
					this.addRemove = -6;
				} else if (!prjId.equals("wipatch") && !DevelFunction.isProject(prjId)) {
					this.addRemove = -6;
				} else {
					projects.remove(prjId);

					String prjdir = Directory.prjPath(prjId, "");

					WebAppFunction wf = WebAppFunction.getInstance();
					String status = wf.remove(prjId);
					
					// wipatch folders are deleted even when webapp removal fails.
					if (status.equals("") || prjId.equals("wipatch")) {
						Function.removeDir(prjdir);
						this.addRemove = 1;
					} else {
						System.out.println(status);
						this.addRemove = -7;
					}
				}
			
			// Obtém o projeto
			} else if (type.equals("get")) {
				project = null;
				
				String key = getKey(prjId);
				
				if (!projects.containsKey(key)) {
					readProject();
					
					// Algumas vezes não ocorre o commit dos arquivos, nesses casos
					// a leitura deverá ser feita no devel mesmo.
					if (this.project == null) {
						String oldCvsUser = this.cvsUser;
						this.cvsUser = "";
						readProject();
						this.cvsUser = oldCvsUser;
					}
					
					if (this.project != null)
						projects.put(key, this.project);
				} else {
					try {
						project = (ProjectBuilder) projects.get(key);
					} catch (ClassCastException err) {}
				}
			}
		}
	}

	/**
	 * Example: user "joao" and project "crm" give the key "joao:crm".
	 */
	private String getKey(String prjId) {
		String key = prjId;
		if (!this.cvsUser.equals(""))
			key = this.cvsUser + ':' + prjId;
		return key;
	}
	
	/**
	 * Drops the cached entry and reads the project again. Returns null if the file cannot be read.
	 */
	public ProjectBuilder reloadProject(String prjId) {
		String key = getKey(prjId);
		
		synchronized (sync) {
			projects.remove(key);
		}
		project = null;
		alias = prjId;
		
		change(prjId, "get");
		
		return project;
	}
	
	private void readProject() {
		Document doc = null;
		if (this.alias.equals(""))
			return;
		String fl = "";
		if (this.cvsUser.equals("")) {
			// With no CVS user the shared project.xml is read; otherwise the copy under
			// WI-CVS/<user> is read.
			fl = Directory.prjPath(this.alias, "/WEB-INF/definitions/project.xml");
		} else {
			fl = Directory.prjPath(this.alias, "WI-CVS/" + this.cvsUser + "/WEB-INF/definitions" + "/project.xml");
		}
		
		doc = new Inputter().input(new File(fl));
		
		if (doc == null)
			return;

		this.project = new ProjectBuilder(this.alias, doc.getRootElement());
		this.project.setCvsUser(this.cvsUser);
	}
	
	public String getCombo(boolean showStartPage, boolean showTitles) {
		return getCombo(showStartPage, showTitles, null);
	}
	
	/**
	 * Retorno os itens do combo
	 * @param showStartPage
	 * @return
	 */
	public String getCombo(boolean showStartPage, boolean showTitles, String excludeProj) {
		File prjDir = new File(Directory.prjsDir());
		File fls[] = prjDir.listFiles();
		if (fls == null) {
			return "";
		}
		int len = fls.length;

		int count = 0;
		List options = new ArrayList();
		WIMap prjFiles = new WIMap();
		for (int i = 0; i < len; i++) {
			if (fls[i].isDirectory()) {
				String name = fls[i].getName();
				// Exclui WIPatch
				if (name.equalsIgnoreCase("WIPatch"))
					continue;
				
				ProjectBuilder prj = null;

				String fl = Directory.prjPath(name, "/WEB-INF/definitions/project.xml");
				Document doc = null;
				doc = new Inputter().input(new File(fl));
				
				if (doc != null) {
					prj = new ProjectBuilder(name, doc.getRootElement());
				}
				
				if (prj != null) {
					prjFiles.put(prj.getId(), "");
				}

				// Considerando a opção de excluir um projeto
				if (prj != null && (excludeProj == null || !excludeProj.equalsIgnoreCase(prj.getId()))) {
					count++;
					String tit = prj.getTitle();
					if (showStartPage) {
						
						String resp = "";
						
						// Sem página inicial, a indicação fica entre colchetes
						if (prj.getLoginPage().equals("")) {
							// A project with no login page gets an empty value, so choosing it
							// selects no page.
							tit += "&nbsp;&nbsp;[Sem página inicial]";
							resp += "<option value=''>" + tit;
						} else {
							tit += "&nbsp;&nbsp;(" + name +  "/" + prj.getLoginPage() + ")";
							resp += "<option value='" + name +  "/" + prj.getLoginPage() + "'>" + tit;
						}
						resp += "</option>";
						options.add(resp);
						
					} else {
						String resp = "";
						resp += "<option value='" + name + "'>";
						if (showTitles) {
							resp += tit + "  (" + name + ")";
						} else {
							resp += name;
						}
						resp += "</option>";
						options.add(resp);
					}
				}
			}
		}

		Collections.sort(options, new OptionComparator());
		StringBuffer resp = new StringBuffer();
		Iterator iter = options.iterator();
		while (iter.hasNext()) {
			String op = (String) iter.next();
			op += "\r\n";

			resp.append(op);
		}

		// Garante que todos os projetos existem mesmo, em alguns casos, com o erro em cache de
		// CVS Projects o nome da pasta no desenvolvimento não é importante, o sistema lê um
		// projeto com uma nome que não é a sua identificação
		synchronized (sync) {
			List list = new ArrayList(projects.keySet());
			for (int i = 0; i < list.size(); i++) {
				String prj = (String) list.get(i);
				// Não tem o arquivo e não é um projeto de cvs
				if (!prjFiles.containsKey(prj) && prj.indexOf(":") == -1)
					projects.remove(prj);
			}
		}

		return resp.toString();
	}
	
	public List get(boolean inMemory) {
		if (!inMemory)
			return get();
	
		List res = new ArrayList();
		synchronized (sync) {
			// The keys are copied so that entries removed during the loop do not break the iteration.
			Iterator en = new ArrayList(this.projects.keySet()).iterator();
			while (en.hasNext()) {
				ProjectBuilder prj = (ProjectBuilder) this.projects.get(en.next());
				res.add(getProjectName(prj));
			}
		}
		return res;
	}

	public List get() {
		List resp = new ArrayList();

		File prjDir = new File(Directory.prjsDir());

		File fls[] = prjDir.listFiles();
		if (fls == null) {
			return resp;
		}

		for (int i = 0; i < fls.length; i++) {
			if (fls[i].isDirectory()) {
				String name = fls[i].getName();
				if (DevelFunction.isProject(name)) {
					resp.add(name);
				}
			}
		}

		return resp;
	}
	
	/**
	 * Monta o quadro estatístico dos objetos em memória por projeto
	 * @return
	 */
	public static String getMemoryStatus() {
		
		StringBuffer res = new StringBuffer();
		res.append("<table cellspacing='0' border='0'>");
		
		res.append("<tr style='background-color:#DDDDDD'><td nowrap width='15%'>");
		res.append("Projetos: " + projects.size());
		res.append("</td><td class='textoC' colspan='4' width='12%'>Páginas</td>" +
				"<td class='textoC' colspan='4' width='12%'>Combos</td>" +
				"<td class='textoC' colspan='4' width='12%'>Grids</td>");
		res.append("<td class='textoC' colspan='4' width='12%'>Downloads</td>" +
				"<td class='textoC' colspan='4' width='12%'>Uploads</td>" +
				"<td class='textoC' colspan='4' width='12%'>Events</td></tr>");
		
		int i = 0;
		Iterator en;
		synchronized (sync) {
			en = new ArrayList(projects.values()).iterator();
		}
		while (en.hasNext()) {
			ProjectBuilder prj = (ProjectBuilder) en.next();
			
			if (i++ % 2 == 0)
				res.append("<tr>");
			else
				res.append("<tr style='background-color:#DDDDDD'>");

			res.append("<td nowrap>").append(getProjectName(prj));
			res.append("</td>");
			
			// Each pair prints size() and keySet().size(), which are always equal for a map.
			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getPages().size() + "</td>" + "<td class='textoC' width='3%'>");
			res.append(prj.getPages().keySet().size() + "</td><td width='3%'></td>");

			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getCombos().size() + "</td><td class='textoC'>");
			res.append(prj.getCombos().keySet().size() + "</td><td width='3%'></td>");

			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getGrids().size() + "</td><td class='textoC'>");
			res.append(prj.getGrids().keySet().size() + "</td><td width='3%'></td>");
			
			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getDownloads().size() + "</td><td class='textoC'>");
			res.append(prj.getDownloads().keySet().size() + "</td><td width='3%'></td>");
			
			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getUploads().size() + "</td><td class='textoC'>");
			res.append(prj.getUploads().keySet().size() + "</td><td width='3%'></td>");
			
			res.append("<td width='3%'></td>" + "<td class='textoC' width='3%'>" + prj.getEvents().size() + "</td><td class='textoC'>");
			res.append(prj.getEvents().keySet().size() + "</td><td width='3%'></td>");

			res.append("</tr>");
		}
		
		res.append("</table>");
		return res.toString();
	}
	
	private static String getProjectName(ProjectBuilder prj) {
		String prjId = prj.getId();
		if (! prj.getCvsUser().equals(""))
			prjId += " [" + prj.getCvsUser() + "]";
		return prjId;
	}
	
	/**
	 * Remove o projeto em memória para forçar a releitura
	 */
	public static void unloadProject(String prjID) {
		// Does nothing before any instance has been created. Only plain-id keys match;
		// "cvsUser:id" entries stay in the cache.
		synchronized (sync) {
			if (projects != null)
				projects.remove(prjID);
		}
	}
	
	public static Map getPrjLoops() {
		return prjLoops;
	}
	
	public static void setPrjLoops(Map map) {
		prjLoops = map;
	}	
}

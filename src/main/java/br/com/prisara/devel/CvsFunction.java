package br.com.prisara.devel;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Cvs;
import org.apache.tools.ant.types.Commandline;

/**
 * Esta classe encapsula as funções relacionadas ao CVS
 */
public class CvsFunction {
	private static final String NEW_LINE = System.getProperty("line.separator");
	private static long lastTime;
	private long time;
	private String errorLog = "";
	private String outLog = "";

	public CvsFunction() {
		super();
		// one time per instance, so instances created in the same millisecond keep their own logs
		synchronized(CvsFunction.class) {
			time = lastTime = Math.max(new Date().getTime(), lastTime + 1);
		}
	}

	/**
	 * Baixa os fontes do cvs
	 *
	 * @param pack
	 * @param path
	 * @throws IOException
	 */
	public void checkout(String pack, String path) throws IOException {
		doCommand("co", pack, path);
	}

	/**
	 * @param pack
	 * @param path
	 * @param newName
	 * @throws IOException
	 */
	public void checkout(String pack, String path, String newName)
			throws IOException {
		File toCreate = new File(path);
		String[] args = new String[5];
		args[0] = "co";
		args[1] = "-d";
		args[2] = newName;
		args[3] = "-P";
		args[4] = pack;
		Cvs task = new Cvs();
		task.setCvsRoot(BuilderDef.read().getCvsRoot());
		prepareCommandLine(task, args, toCreate);
		perform(task);
	}

	/**
	 * Exporta uma versão do arquivo ou diretório passado
	 *
	 * @param pack
	 * @param dest
	 * @throws IOException
	 */
	public void export(String pack, String dest) throws IOException {
		String[] params = new String[4];
		params[0] = "-d" + BuilderDef.read().getCvsRoot();
		params[1] = "export";
		params[2] = "-rHEAD";
		// The module-relative path is dest relative to the project's shared copy. The export runs
		// in the projects folder, so it writes the file back into the shared copy.
		params[3] = pack + "/" + dest.substring(Directory.prjPath(pack, "").length());
		doCommandLine(params, Directory.prjPath(pack, ""));
	}

	/**
	 * Atualiza a versão do arquivo ou diretório passado
	 *
	 * @param dest
	 * @throws IOException
	 */
	public void update(String dest) throws IOException {
		Cvs task = new Cvs();
		task.setCvsRoot(BuilderDef.read().getCvsRoot());
		String[] args = null;
		File f = new File(dest);
		if(f.isDirectory()) {
			args = new String[1];
			args[0] = "update";
		}
		else {
			args = new String[2];
			args[0] = "update";
			args[1] = f.getName();
			// For a single file, the command runs in its parent directory with only the file name
			// as the argument. A directory is updated as a whole.
			f = f.getParentFile();
		}
		prepareCommandLine(task, args, f);
		perform(task);
	}

	/**
	 * Realiza o commit do arquivo passado
	 *
	 * @param fileName
	 * @param message
	 * @throws IOException
	 */
	public void commit(String fileName, String message) throws IOException {
		String[] args = new String[4];
		args[0] = "commit";
		args[1] = "-m";
		// Each array element is already one argument of the command line.
		args[2] = message;
		args[3] = new File(fileName).getName();
		Cvs task = new Cvs();
		task.setCvsRoot(BuilderDef.read().getCvsRoot());
		prepareCommandLine(task, args, new File(fileName).getParentFile());
		perform(task);
	}

	/**
	 * Coloca o diretório atual na lista de ignorados(sem commitar)
	 * diretórios superiores também serão (sem commitar)
	 * @param fileName
	 */
	public void ignore(String fileName) {
		File toIgnore = new File(fileName);
		if(! toIgnore.exists()) {
			return;
		}
		ignoreDir(toIgnore);
	}

	/**
	 * Ignora o diretório corrente marcando anteriormente os acima caso estes ainda não estejam
	 * @param f
	 */
	private void ignoreDir(File f) {
		// Walks upward while the parent has neither a CVS directory nor a .cvsignore. The
		// recursion finishes at the top, so entries are written from the outermost unversioned
		// directory down to f.
		File cvsIgnore = new File(f.getParent(), ".cvsignore");
		if(! new File(f.getParentFile(), "CVS").exists()
				&& ! cvsIgnore.exists()) {
			ignoreDir(f.getParentFile());
		}
		ignore(f);
	}

	/**
	 * Ignora o arquivo corrente
	 * @param toIgnore
	 */
	private void ignore(File toIgnore) {
		String res;
		File cvsIgnore = new File(toIgnore.getParent(), ".cvsignore");
		// Coloca o arquivo na lista de arquivos a ignorar pelo cvs(.cvsignore)
		FileIO ignoreIn = new FileIO(cvsIgnore.getAbsolutePath(), 'r');
		FileIO ignoreOut = new FileIO(cvsIgnore.getAbsolutePath(), 'w');
		ignoreOut.setAppend(true);
		// Caso seja a primeira vez
		if(! cvsIgnore.exists()) {
			ignoreOut.writeln(".cvsignore");
		}
		res = ignoreIn.readText();
		// Marca para ignorar o arquivo passado como argumento
		if((NEW_LINE + res).indexOf(NEW_LINE + toIgnore.getName() + NEW_LINE) == -1) {
			ignoreOut.setAppend(true);
			ignoreOut.writeln(toIgnore.getName());
		}
		ignoreIn.close();
		ignoreOut.close();
	}

	/**
	 * Coloca o arquivo passado para começar a monitorar as mudanças
	 *
	 * @param fileName
	 */
	public void add(String fileName) {
		File toSave = new File(fileName);
		Thread add = new CvsThread(toSave, 0);
		add.start();
	}

	/**
	 * Remove o arquivo passado
	 *
	 * @param fileName
	 */
	public void remove(String fileName) {
		File toRemove = new File(fileName);
		// The local file is deleted before the CVS thread starts. The removal command passed to
		// CvsThread works on a file that is already gone.
		toRemove.delete();
		Thread remove = new CvsThread(toRemove, 1);
		remove.start();
	}

	/**
	 * Envia para o cvs o diretório passado
	 *
	 * @param path
	 * @param message
	 * @throws IOException
	 */
	public void checkin(String path, String message) throws IOException {
		File toCreate = new File(path);
		String[] args = new String[7];
		args[0] = "import";
		args[1] = "-I*.jsp";
		args[2] = "-m";
		args[3] = message;
		args[4] = toCreate.getName();
		args[5] = "wi3-vendor";
		args[6] = "wi3-realease";
		Cvs task = new Cvs();
		task.setCvsRoot(BuilderDef.read().getCvsRoot());
		prepareCommandLine(task, args, toCreate);
		perform(task);
	}

	/**
	 * Executa o comando armazenado no array de string
	 * @param args
	 * @param fileName
	 * @throws IOException
	 */
	protected void doCommandLine(String[] args, String fileName)
			throws IOException {
		Cvs task = new Cvs();
		prepareCommandLine(task, args, new File(fileName).getParentFile());
		perform(task);
	}

	/**
	 * Prepara a linha de comando passada como parâmetro
	 * @param task
	 * @param args
	 * @param base
	 */
	private void prepareCommandLine(Cvs task, String[] args, File base) {
		task.setFailOnError(true);
		Project project = new Project();
		// garante a criação dos diretórios pais
		base.mkdirs();
		project.setBaseDir(base);
		task.setProject(project);
		Commandline line = new Commandline();
		line.addArguments(args);
		task.addConfiguredCommandline(line);
	}

	/**
	 * Executa um comando no Cvs
	 *
	 * @param command
	 * @param pack
	 * @param dest
	 * @throws IOException
	 */
	private void doCommand(String command, String pack, String dest)
			throws IOException {
		Cvs task = new Cvs();
		task.setFailOnError(true);
		task.setCvsRoot(BuilderDef.read().getCvsRoot());
		task.setCommand(command);
		task.setPackage(pack);

		if(dest != null) {
			task.setDest(new File(dest));
		}
		// dest must not be null: its parent becomes the project base directory, and that directory
		// is created if absent.
		File base = new File(dest).getParentFile();
		Project project = new Project();
		// garante a criação dos diretórios pais
		base.mkdirs();
		project.setBaseDir(base);
		task.setProject(project);
		task.setTag("HEAD");
		perform(task);
	}

	/**
	 * @param task
	 * @throws IOException
	 */
	private void perform(Cvs task) throws IOException {
		// Both log names are keyed only by the creation time taken in the constructor. Every
		// command run by one instance reuses the same two files, so each call replaces the logs
		// left by the previous one.
		File out = new File(Function.tmpDir() + "/cvsOut" + time + ".log");
		File err = new File(Function.tmpDir() + "/cvsErr" + time + ".log");
		task.setError(err);
		task.setOutput(out);
		FileIO fio;
		try {
			task.perform();
		} catch(Exception e) {
			// With fail-on-error set, any CVS failure surfaces as an IOException whose message is
			// the full stderr log of this run. Callers that turn fail-on-error off (listDiff,
			// compare) get output in outLog instead.
			fio = new FileIO(err.getAbsolutePath(), 'r');
			String msg = fio.readText();
			fio.close();
			throw new IOException(msg);
		} finally {
			// Runs on success and on failure alike. outLog and errorLog always reflect only the
			// last command performed, and the temporary files are deleted afterwards.
			readLogs();
		}
	}

	/**
	 * Envia os fontes do projeto para o cvs, preenchendo as informações
	 * de projeto do módulo de configuração
	 *
	 * @param prj
	 * @throws IOException
	 */
	public void checkinProject(AbstractProject prj) throws IOException {
		BuilderDef bld = BuilderDef.read();
		if(!bld.isCvsProject(prj.getId())) {
			checkin(Directory.prjPath(prj), "Initial version");
		}
		// Registers the project even when it was already known, so repeating the check-in does not
		// import it a second time.
		bld.addCvsProject(prj.getId());
	}

	/**
	 * Faz o download do projeto a partir do cvs, preenchendo as informações
	 * do módulo de configuração
	 *
	 * @param prj
	 * @throws IOException
	 */
	public void checkoutProject(AbstractProject prj) throws IOException {
		BuilderDef bld = BuilderDef.read();
		if(bld.isCvsProject(prj.getId())) {
			checkout(prj.getId(), Directory.prjPath(prj.getId(), "WI-CVS"), prj
					.getCvsUser());
		}
	}

	/**
	 * Atualiza e envia o projeto para o CVS, preenchendo as informações
	 * do módulo de configuração
	 *
	 * @param prj
	 * @param msg
	 * @throws IOException
	 */
	public void commitProject(AbstractProject prj, String msg)
			throws IOException {
		BuilderDef bld = BuilderDef.read();
		if(bld.isCvsProject(prj.getId())) {
			commit(Directory.prjPath(prj), msg);
			List toExport = new ArrayList();
			// outLog still holds the commit output here. It must be parsed before the export loop,
			// because every export call overwrites outLog.
			StringTokenizer lines = new StringTokenizer(outLog, NEW_LINE);
			// CVS reports each committed file as, for example, "/repo/crm/src/A.java,v  <--
			// user/src/A.java", followed by "new revision: delete; ..." when it was removed.
			// The part after the prefix is "src/A.java"; a removed file is deleted from the shared copy.
			String prefix = "  <--  " + prj.getCvsUser() + "/";
			while(lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if(line.indexOf(prefix) != -1) {
					toExport.add(line.substring(line.indexOf(prefix) + prefix.length()));
				}
				else if(line.startsWith("new revision: delete;") && !toExport.isEmpty()) {
					new File(Directory.prjPath(prj.getId(), (String) toExport.remove(toExport.size() - 1))).delete();
				}
			}
			StringBuffer buffer = new StringBuffer(outLog);
			buffer.append(NEW_LINE);
			buffer.append("Exportando arquivos alterados:");
			buffer.append(NEW_LINE);
			String file;
			for(int i = 0; i < toExport.size(); i++) {
				file = (String) toExport.get(i);
				file = Directory.prjPath(prj.getId(), file);
				// The local copy is deleted before the export, so the exported HEAD revision is
				// written fresh in its place.
				new File(file).delete();
				export(prj.getId(), file);
				// outLog now holds only this export's output. It is appended so the final log
				// shows the commit followed by every export.
				buffer.append(outLog);
			}
			outLog = buffer.toString();
		}
	}

	/**
	 * Retorna uma lista de arquivos que possuem diferenças
	 * individuais
	 *
	 * @param prj
	 * @return List
	 */
	public List listDiff(AbstractProject prj) {
		BuilderDef bld = BuilderDef.read();
		List changes = new ArrayList();
		if(bld.isCvsProject(prj.getId())) {
			String fileName;
			String[] args = new String[3];
			args[0] = "-n";
			args[1] = "update";
			args[2] = "-rHEAD";
			Cvs task = new Cvs();
			task.setCvsRoot(bld.getCvsRoot());
			File toCompare = new File(Directory.prjPath(prj));
			prepareCommandLine(task, args, toCompare);
			// Set after prepareCommandLine, which turns fail-on-error on. This is because "-n
			// update" can report a non-zero status while still producing usable output.
			task.setFailOnError(false);
			try {
				perform(task);
			} catch(IOException e) {
				e.printStackTrace();
			}
			StringTokenizer st = new StringTokenizer(outLog, NEW_LINE);
			String line;
			while(st.hasMoreTokens()) {
				line = st.nextToken();
				// Faz a limpeza dos caracteres de modificação
				fileName = line.substring(2);
				if(line.startsWith("R ")) {
					// The suffixes "(-)", "(+)" and "(*)" mark removed, added and conflicting
					// files. showDiff and compare look for "(*)" to switch to conflict handling
					// and strip it again.
					fileName += "(-)";
					changes.add(fileName);
				}
				if(line.startsWith("M ")) {
					changes.add(fileName);
				}
				if(line.startsWith("A ")) {
					fileName += "(+)";
					changes.add(fileName);
				}
				if(line.startsWith("C ")) {
					fileName += "(*)";
					if(line.endsWith(".xml")) {
						// Conflicting .xml files are put at the head of the list. Other entries
						// keep the order of the CVS output.
						changes.add(0, fileName);
					}
					else {
						changes.add(fileName);
					}
				}
			}
		}
		return changes;
	}

	/**
	 * Mostra as diferenças do arquivo em relação à versão do cvs
	 *
	 * @param out
	 * @param prj
	 * @param file
	 */
	public void showDiff(PrintWriter out, AbstractProject prj, String file) {
		BuilderDef bld = BuilderDef.read();
		String diff = "";
		if(bld.isCvsProject(prj.getId())) {
			diff = compare(bld, prj, file);
		}
		if(file.endsWith("(*)")) {
			file = StringA.change(file, "(*)", "");
			showConflicts(out, Directory.prjPath(prj, file), diff);
		}
		else {
			sendFormattedDiffs(out, diff, file, "CVS", "Local");
		}
	}

	/**
	 * Exibe os conflitos em um formulário, permitindo editar a versão local
	 * de cada trecho em conflito
	 * @param out saída da página
	 * @param fileName nome do arquivo, enviado em um campo oculto
	 * @param diff mensagem do cvs com as diferenças
	 */
	private void showConflicts(PrintWriter out, String fileName, String diff) {
		String line;
		boolean again;
		String fileVersion = "";
		StringTokenizer lines = new StringTokenizer(diff, "\n");
		// Pula para a linha de tratamento do cvs, para identificar a versão do arquivo
		for(again = true; again && lines.hasMoreTokens();) {
			line = lines.nextToken().trim();
			if(line.startsWith("retrieving revision")) {
				fileVersion = StringA.piece(line, " ", 3);
			}
			again = !line.startsWith("diff");
		}
		// Pula para a primeira diferença
		for(int i = 0; i < 2 && lines.hasMoreTokens(); i++) {
			lines.nextToken();
		}
		if(! lines.hasMoreTokens()) {
			out.print("<h3>Não há diferenças</h3>");
		}
		else {
			boolean inConflict = false;
			boolean isCvsVersion = true;
			int linesInConflict = 0;
			int startConflict = 0;
			// cvsLines alternates between the text of a CVS-side conflict block and its line
			// count, and always starts with an empty text slot. Each local-side conflict consumes
			// one text and one count from the front, in the same order.
			List cvsLines = new ArrayList();
			cvsLines.add("");
			out.print("<form method='post' ");
			out.println("action='ProjComp?type=cvs&action=saveConflicts'>");
			out.print("<input type='hidden' name='fileName' value='");
			out.print(escapeHtml(fileName));
			out.println("'>");
			out.print("<input type='hidden' name='fileVersion' value='");
			out.print(escapeHtml(fileVersion));
			out.println("'>");
			out.println("<pre>");
			while(lines.hasMoreTokens()) {
				String line2 = lines.nextToken();
				if(line2.startsWith("---")) {
					// A CVS-side block that ends the "***" part still gets its line count.
					if(inConflict && isCvsVersion) {
						cvsLines.add(new Integer(linesInConflict));
						cvsLines.add("");
					}
					isCvsVersion = false;
					inConflict = false;
					linesInConflict = 0;
					// A context-diff header like "--- 12,15 ----" becomes "--- 12" and then "12".
					// This is the first line number of the local section.
					line2 = StringA.piece(line2, ",", 1);
					line2 = StringA.piece(line2, "- ", 2);
					startConflict = Function.parseInt(line2);
					out.println();
					out.println();
					out.print(">>>> Linha: " + line2);
					continue;
				}
				if(line2.startsWith("***************")) {
					if(inConflict && !isCvsVersion) {
						closeConflict(out, startConflict, linesInConflict);
					}
					isCvsVersion = true;
					linesInConflict = 0;
					inConflict = false;
					cvsLines.clear();
					cvsLines.add("");
					continue;
				}
				// Context-diff lines have a two-character prefix; the indentation after it is kept.
				String showLine = line2.length() > 2 ? line2.substring(2) : "";
				showLine = StringAHtml.textToHtml(showLine, true, true);
				// Caso tenha recebido um sinal de que é uma linha em conflito
				if(line2.startsWith("!")) {
					if(isCvsVersion) {
						StringBuffer diffLine = new StringBuffer();
						diffLine.append(cvsLines.get(cvsLines.size() - 1));
						diffLine.append(NEW_LINE).append(showLine);
						cvsLines.set(cvsLines.size() - 1, diffLine);
					}
					else {
						if(!inConflict) {
							out.print("</pre>");
							out.print("<pre style='background-color:#FF8888'>");
							out.print(cvsLines.remove(0));
							out.print("</pre><textarea name='diff.");
							// The field name "diff.<start>_<count>" carries the local starting
							// line and the number of CVS lines in the conflict. The count in the
							// name stays unclamped; only the displayed rows are raised to at least
							// 2.
							String rows = cvsLines.remove(0).toString();
							out.print(startConflict);
							out.print("_");
							out.print(rows);
							if(Function.parseInt(rows) < 2) {
								rows = "2";
							}
							out.print("' rows='");
							out.print(rows);
							out.print("' style='width:100%'>");
						}
					}
					linesInConflict++;
					inConflict = true;
				}
				else {
					if(inConflict) {
						if(isCvsVersion) {
							cvsLines.add(new Integer(linesInConflict));
							cvsLines.add("");
						}
						else {
							closeConflict(out, startConflict, linesInConflict);
						}
						inConflict = false;
						linesInConflict = 0;
					}
				}
				if(!isCvsVersion) {
					out.println();
					out.print(showLine);
					// Tracks the local line number as each line of the local section is printed.
					startConflict++;
				}
			}
			if(inConflict && !isCvsVersion) {
				closeConflict(out, startConflict, linesInConflict);
			}
		}
		out.println("</pre>");
		out.print("<input type='submit' value='salvar'>");
		out.print("</form>");
		out.println("</body></html>");
	}

	/**
	 * Fecha o trecho local em conflito; o campo len.&lt;início&gt; leva o número de linhas
	 * locais que o texto editado substitui
	 * @param out saída da página
	 * @param nextLine número da linha local seguinte ao trecho
	 * @param count linhas locais do trecho
	 */
	private void closeConflict(PrintWriter out, int nextLine, int count) {
		out.print("</textarea><input type='hidden' name='len.");
		out.print(nextLine - count);
		out.print("' value='");
		out.print(count);
		out.print("'><pre>");
	}

	/**
	 * Verifica se existe conexão, retornando true caso exista
	 *
	 * @return boolean
	 */
	public boolean chkConnection() {
		boolean ret = true;
		try {
			// Any IOException from the version command, including a connection failure, yields
			// false. The temporary directory only serves as the working base.
			doCommand("version", "", Function.tmpDir());
		} catch(IOException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * @param bld
	 * @param prj
	 * @param file
	 * @return String
	 */
	private String compare(BuilderDef bld, AbstractProject prj, String file) {
		String[] args = new String[6];
		args[0] = "diff";
		if(file.endsWith("(*)")) {
			// Gera diff para conflitos/merge
			args[1] = "-c";
			file = StringA.change(file, "(*)", "");
		}
		else {
			// Gera diff normais; arquivos incluídos (+) ou removidos (-) são comparados com um vazio (-N)
			args[1] = "-u";
			file = StringA.change(StringA.change(file, "(+)", ""), "(-)", "");
		}
		// ignore white spaces
		args[2] = "-w";
		// compara com a revisão HEAD
		args[3] = "-rHEAD";
		args[4] = "-N";
		File toCompare = new File(Directory.prjPath(prj), file);
		args[5] = toCompare.getName();
		Cvs task = new Cvs();
		task.setCvsRoot(bld.getCvsRoot());
		prepareCommandLine(task, args, toCompare.getParentFile());
		// Overrides the fail-on-error set by prepareCommandLine. cvs diff returns a failure status
		// whenever differences exist, and the output is still wanted.
		task.setFailOnError(false);
		try {
			perform(task);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return outLog;
	}

	/**
	 * @param prj
	 * @return boolean
	 * @throws IOException
	 */
	public boolean updateProject(AbstractProject prj) throws IOException {
		BuilderDef bld = BuilderDef.read();
		boolean ret = false;
		if(bld.isCvsProject(prj.getId())) {
			update(Directory.prjPath(prj));
			ret = true;
		}
		return ret;
	}

	/**
	 * @return String
	 */
	public String getErrorLog() {
		return errorLog;
	}

	/**
	 * @return String
	 */
	public String getOutLog() {
		return outLog;
	}

	private void readLogs() {
		File out = new File(Function.tmpDir() + "/cvsOut" + time + ".log");
		FileIO fio = new FileIO(out.getAbsolutePath(), 'r');
		outLog = fio.readText();
		fio.close();
		out.delete();
		File err = new File(Function.tmpDir() + "/cvsErr" + time + ".log");
		fio = new FileIO(err.getAbsolutePath(), 'r');
		errorLog = fio.readText();
		fio.close();
		err.delete();
	}

	/**
	 * Mostra de uma forma organizada com cores as alterações nos arquivos
	 *
	 * @param rawDiff
	 */
	private void sendFormattedDiffs(PrintWriter out, String rawDiff,
			String fileName, String rev1, String rev2) {
		String line;
		boolean again;
		String lgdBgColor = "#FF6200";
		String lgdTitleColor = "#FFFFFF";
		String tableColor = "#F0F0F0";
		String titleColor = "#C0C0F0";
		String revHdrColor = "#E0E0E0";
		String diffHdrColor = "#99CCCC";
		String diffColorChg = "#CCCCFF";
		String diffColorAdd = "#99FF99";
		String diffColorRem = "#FFCCCC";
		String diffColorNil = "#CCCCCC";
		String codeFontBeg = "<font face=\"Helvetica,Arial\" size=\"-1\">";
		String codeFontEnd = "</font>";
		// Pula o cabeçalho até a linha do diff
		StringTokenizer lines = new StringTokenizer(rawDiff, "\n");
		for(again = true; again && lines.hasMoreTokens();) {
			line = lines.nextToken();
			again = !line.startsWith("diff ");
		}
		// Verifica se não existem diferenças entre as versões
		if(! lines.hasMoreTokens()) {
			out.println("<h3>Não há diferenças</h3>");
			return;
		}
		// Envia a página com o cabeçalho de html
		out.print("<table bgcolor=\"");
		out.print(tableColor);
		out.print("\" width=\"100%\" border=0");
		out.println(" cellspacing=0 cellpadding=0>");
		// faz parte da tabela de diferenças armazenadas no
		// objeto rawDiff
		out.print("<tr bgcolor=\"");
		out.print(titleColor);
		out.println("\">");
		out.println("<td align=\"center\" colspan=2>");
		out.print("<table width=\"100%\" cellspacing=0 ");
		out.println("border=1 cellpadding=3>");
		out.println("<tr>");
		out.println("<td align=center colspan=2>");
		out.println("<font size=\"+1\">");
		out.println("<b>");
		out.print("<a href=\"#RAW\">Arquivo: ");
		out.print(escapeHtml(fileName));
		out.println("</a></b>");
		out.println("</font>");
		out.println("</td>");
		out.println("</tr>");
		out.print("<tr bgcolor=\"");
		out.print(revHdrColor);
		out.println("\">");
		out.println("<th align=center width=\"50%\">");
		out.println("<font size=\"+1\">");
		out.println("<b>");
		out.print("Versão&nbsp;");
		out.print(rev1);
		out.println("</b>");
		out.println("</font>");
		out.println("</th>");
		out.println("<th align=center>");
		out.println("<font size=\"+1\">");
		out.println("<b>");
		out.print("Versão&nbsp;");
		out.print(rev2);
		out.println("</b>");
		out.println("</font>");
		out.println("</th>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</td>");
		out.println("</tr>");
		char state = 'D'; // diff
		List ltColV = new ArrayList();
		List rtColV = new ArrayList();
		// Parse de linhas na alteração(diff)
		while(lines.hasMoreTokens()) {
			String ln = lines.nextToken();
			if(ln.startsWith("@@")) {
				String oldStr = StringA.piece(ln, " ", 2);
				String newStr = StringA.piece(ln, " ", 3);
				// A hunk header "@@ -12,7 +12,8 @@" gives "-12,7" and "+12,8". The leading sign is
				// dropped, giving 12 for each side.
				String oldLineNum = StringA.piece(oldStr, ",", 1).substring(1);
				String newLineNum = StringA.piece(newStr, ",", 1).substring(1);
				out.print("<tr bgcolor=\"");
				out.print(diffHdrColor);
				out.println("\">");
				out.println("<td width=\"50%\">");
				out.print("<table width=\"100%\" cellspacing=0 ");
				out.println("border=1 cellpadding=3>");
				out.println("<tr>");
				out.println("<td>");
				out.print("<b>Linha&nbsp;");
				out.print(oldLineNum);
				out.println("</b>");
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</td>");
				out.println("<td width=\"50%\">");
				out.print("<table width=\"100%\" cellspacing=0 ");
				out.println("border=1 cellpadding=3>");
				out.println("<tr>");
				out.println("<td>");
				out.print("<b>Linha&nbsp;");
				out.print(newLineNum);
				out.println("</b>");
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</td>");
				out.println("</tr>");
				state = 'D';
				ltColV.clear();
				rtColV.clear();
				continue;
			}
			// Pega nova linha
			char diffCode = ln.charAt(0);
			String remStr = StringAHtml.textToHtml(ln.substring(1), true, true);
			// Diferença à direita
			if(diffCode == '+') {
				// In state D a "+" line is shown at once as an addition. After a "-" line, the
				// state is R and the line is buffered as the right side of a change.
				if(state == 'D') {
					out.println("<tr>\n");
					out.print("<td bgcolor=\"");
					out.print(diffColorNil);
					out.println("\">");
					out.print(codeFontBeg);
					out.print("&nbsp;");
					out.println(codeFontEnd);
					out.println("</td>");
					out.print("<td bgcolor=\"");
					out.print(diffColorAdd);
					out.println("\">");
					out.print(codeFontBeg);
					out.print(remStr);
					out.println(codeFontEnd);
					out.println("</td>");
					out.println("</tr>");
				}
				else {
					// Diferença na direita e esquerda
					state = 'C';
					// Acrecenta a próxima direita
					rtColV.add(remStr);
				}
				continue;
			}
			if(diffCode == '-') {
				// Diferença à esquerda
				state = 'R';
				// Acrecenta a próxima esquerda
				ltColV.add(remStr);
				continue;
			}
			// A context line closes any pending run. Buffered removals or changes are written
			// before the identical line, keeping the original order.
			appendDiffLines(out, state, ltColV, rtColV);
			// Linhas idênticas
			out.println("<tr>");
			out.println("<td>");
			out.print(codeFontBeg);
			out.print(remStr);
			out.println(codeFontEnd);
			out.println("</td>");
			out.println("<td>");
			out.print(codeFontBeg);
			out.print(remStr);
			out.println(codeFontEnd);
			out.println("</td>");
			out.println("</tr>");
			state = 'D';
			ltColV.clear();
			rtColV.clear();
		}
		// Flushes a run that reaches the end of the diff with no context line after it.
		appendDiffLines(out, state, ltColV, rtColV);
		out.print("<tr bgcolor=\"");
		out.print(lgdBgColor);
		out.println("\">");
		// Mostra a legenda
		out.println("<td colspan=2>");
		out.println("<table width=100% border=1 cellspacing=0>");
		out.print("<tr bgcolor=\"");
		out.print(lgdTitleColor);
		out.println("\">");
		out.println("<td align=\"center\">");
		out.println("<b>Legenda</b><br>");
		out.println("<table width=\"100%\" border=0 cellspacing=0 cellpadding=2>");
		out.println("<tr>");
		out.print("<td width=\"50%\" align=center bgcolor=\"");
		out.print(diffColorRem);
		out.println("\">");
		out.print("Apenas na versão ");
		out.println(rev1);
		out.println("</td>");
		out.print("<td width=\"50%\" bgcolor=\"");
		out.print(diffColorNil);
		out.print("\">&nbsp;");
		out.println("</td>");
		out.println("</tr>");
		out.print("<tr bgcolor=\"");
		out.print(diffColorChg);
		out.println("\">");
		out.println("<td align=\"center\" colspan=2>");
		out.println("Alterado");
		out.println("</td>");
		out.println("</tr>");
		out.println("<tr>");
		out.print("<td width=\"50%\" bgcolor=\"");
		out.print(diffColorNil);
		out.print("\">&nbsp;");
		out.println("</td>");
		out.print("<td width=\"50%\" align=\"center\" bgcolor=\"");
		out.print(diffColorAdd);
		out.println("\">");
		out.print("Apenas na versão ");
		out.println(rev2);
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("<a name=\"RAW\"></a>");
		out.println("<a href=\"#TOP\">Para cima</a><br>");
		out.println("<pre>");
		out.println(StringAHtml.textToHtml(rawDiff, true, true));
		out.println("</pre>");
	}

	/**
	 * Converte os caracteres especiais de html em entidades
	 *
	 * @param text
	 * @return String
	 */
	private static String escapeHtml(String text) {
		// A null value renders as empty text, so hidden fields and titles never show "null".
		if(text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Faz o tratamento das linhas para envio
	 *
	 * @param state
	 * @param ltColV
	 * @param rtColV
	 */
	private void appendDiffLines(PrintWriter out, char state, List ltColV,
			List rtColV) {
		String clrRmv = "#FFCCCC";
		String clrChg = "#CCCCFF";
		String clrChgDk = "#44CC44";
		String clrNil = "#CCCCCC";
		// A fonte do texto da tabela pode ser alterado para o estilo desejado
		String codeFontBeg = "<font face=\"Helvetica,Arial\" size=\"-1\">";
		String codeFontEnd = "</font>";
		// State R holds only left-side lines. State C pairs left and right by index, filling the
		// shorter side with empty darker cells. State D writes nothing.
		if(state == 'R') {
			// Linhas existentes apenas na versão da esquerda;
			// a coluna da direita fica vazia
			for(int j = 0; j < ltColV.size(); j++) {
				out.println("<tr>");
				out.print("<td bgcolor=\"");
				out.print(clrRmv);
				out.println("\">");
				out.println(codeFontBeg);
				out.println(ltColV.get(j));
				out.println(codeFontEnd);
				out.println("</td>\n");
				out.print("<td bgcolor=\"");
				out.print(clrNil);
				out.println("\">");
				out.println(codeFontBeg);
				out.println("&nbsp;");
				out.println(codeFontEnd);
				out.println("</td>");
				out.println("</tr>");
			}
		}
		else if(state == 'C') {
			for(int j = 0; j < ltColV.size() || j < rtColV.size(); j++) {
				out.println("<tr>");
				if(j < ltColV.size()) {
					out.print("<td bgcolor=\"");
					out.print(clrChg);
					out.println("\">");
					out.println(codeFontBeg);
					out.println(ltColV.get(j));
					out.println(codeFontEnd);
					out.println("</td>");
				}
				else {
					out.print("<td bgcolor=\"");
					out.print(clrChgDk);
					out.println("\">");
					out.println(codeFontBeg);
					out.println("&nbsp;");
					out.println(codeFontEnd);
					out.println("</td>");
				}
				if(j < rtColV.size()) {
					out.print("<td bgcolor=\"");
					out.print(clrChg);
					out.println("\">");
					out.println(codeFontBeg);
					out.println(rtColV.get(j));
					out.println(codeFontEnd);
					out.println("\n");
					out.println("</td>");
				}
				else {
					out.print("<td bgcolor=\"");
					out.print(clrChgDk);
					out.println("\">");
					out.println(codeFontBeg);
					out.println("&nbsp;");
					out.println(codeFontEnd);
					out.println("</td>");
				}
				out.println("</tr>");
			}
		}
	}
}

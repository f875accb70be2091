/*
 * Runs CVS operations on the current developer project and renders the result page. execute checks
 * the CVS connection and dispatches on the parsed action: import, update, commit, diff or conflict
 * save. Then, unless a log page was already printed, it fills the file-list combo and renders the
 * chosen HTML template. Operations that change files regenerate the project's JSPs through
 * JspGeneratorThread. The showLog flag is the state shared between the operations and that final
 * render.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.devel.BuilderDef;
import br.com.prisara.devel.CvsFunction;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CvsProject  {

    private PrintWriter out;
    private WIMap wiMap;
    private ProjectBuilder project;
    /**
     * Collects the output of each CVS command, which is read back through getOutLog.
     */
    private CvsFunction cvsFunction = new CvsFunction();
    /**
     * Set once a log page has been printed, so execute skips rendering the template afterwards.
     */
    private boolean showLog = false;

    public CvsProject(WIMap wiMap, PrintWriter out) {
        this.out = out;
        this.wiMap = wiMap;
        project = (ProjectBuilder) DevelParams.getProject();
    }

    public void execute() {

        // prjcvs01 is shown for projects not yet under CVS, and prjcvs02 for those BuilderDef
        // lists as CVS projects.
        String fileName = "prjcvs01.html";
        if (BuilderDef.read().isCvsProject(project.getId())) {
            fileName = "prjcvs02.html";
        }

        boolean connected = false;
        try {
            // connected records whether the check passed, so the error message can add that the
            // server did not answer.
            if (!cvsFunction.chkConnection())
                throw new IOException("Não foi possível conectar com o CVS");
            connected = true;
            int action = Constants.parseAction(wiMap.get("action"));

            switch (action) {

                // Import: checkin, then checkout into the user's work area. The JSP generator runs
                // in this thread through run(), while the other cases start it on its own thread.
                // showLog stays false here, so the combo is still built and makeHTML receives an
                // empty file name.
                case 4:
                    fileName = "";
                    cvsFunction.checkinProject(project);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("Importando projeto:\n");
                    buffer.append(cvsFunction.getOutLog());

                    project.setCvsUser(wiMap.get("USER"));
                    wiMap.put("cvsUser", wiMap.get("USER"));

                    cvsFunction.checkoutProject(project);
                    new JspGeneratorThread(project).run();

                    buffer.append("Criando área de trabalho do usuário:\n");
                    buffer.append(cvsFunction.getOutLog());

                    wiMap.remove("isCvs");
                    wiMap.put("toolBarProj", BldFunction.makeProjToolBar(wiMap));
                    showText(buffer.toString());
                    break;

                case 5:
                    // The project is reloaded only when updateProject returns true; the JSPs are
                    // regenerated in either case.
                    if (cvsFunction.updateProject(project))
                        new ProjectsBuilder(project.getCvsUser()).reloadProject(project.getId());
                    new JspGeneratorThread(project).start();
                    showLog();
                    break;

                case 6:
                    String msg = wiMap.get("message");
                    // The commit message is prefixed with the user and IP from the request.
                    msg = "USER: " + wiMap.get("USER") + " IP: " + wiMap.get("IP") + "\n" + msg;
                    cvsFunction.commitProject(project, msg);
                    // A new ProjectsBuilder reloads the committed project, and its reloaded
                    // instance is what the generator receives.
                    ProjectsBuilder prjs = new ProjectsBuilder();
                    prjs.reloadProject(project.getId());
                    new JspGeneratorThread(prjs.get(project.getId())).start();
                    showLog();
                    break;

                case 7:
                    fileName = "";
                    out.println("<html><head><title>");
                    out.println("CVS Diff: ");
                    String file = wiMap.get("fileName");
                    // The title shows only the part of the name before (, while showDiff receives
                    // the full value.
                    file = StringA.piece(file, "(", 1);
                    out.println(StringAHtml.textToHtml(file, true, true));
                    out.println("</title></head><body>");
                    cvsFunction.showDiff(out, project, wiMap.get("fileName"));
                    break;

                case 8:
                    saveConflicts();
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a failed connection check, is shown in an alert and logged;
            // the finally block still renders the page unless a log was shown.
            String msg = "Ocorreu um erro ao acessar o CVS. A operação não foi realizada.";
            if (!connected) {
                msg += "\\nO servidor CVS não respondeu.";
            }
            DevelFunction.alert(out, msg);
            DevelFunction.getErrorLog().write("CvsProject", "Error", e);
        } finally {
            if (!showLog) {
                makeFilesCombo();
                DevelFunction.makeHTML(wiMap, out, fileName);
            }
        }
    }

    private void saveConflicts() {
        String conflictFile = wiMap.get("fileName");
        // Names outside the project directory are rejected before any file is opened.
        if (!isProjectFile(conflictFile)) {
            throw new IllegalArgumentException("Arquivo fora do projeto: " + conflictFile);
        }
        FileIO oldFile = new FileIO(conflictFile, 'r');
        FileIO newFile = new FileIO(conflictFile + ".new", 'w');

        WIMap diffs = (WIMap) wiMap.getObj("diff.");

        // Keys of the diff. entries have the form start_count; lines maps each conflict's start
        // line to its count, so key 10_3 maps 10 to 3.
        Map lines = new HashMap();
        for (Iterator it = diffs.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            int startLine = Function.parseInt(StringA.piece(key, "_", 1));
            int qtdLines = Function.parseInt(StringA.piece(key, "_", 2));
            lines.put(startLine, qtdLines);
        }

        StringA line = new StringA();
        int i = 0;

        // i is taken as the number of the line just read, and the loop stops once it is not
        // positive.
        while ((i = oldFile.readLine(line)) > 0) {

            if (lines.containsKey(i)) {
                int skip = ((Integer) lines.get(i)).intValue();
                newFile.writeln(diffs.get(i + "_" + skip));
                // the edited text replaces the local lines of the conflict (len.<start>)
                skip = Function.parseInt(wiMap.get("len." + i));
                for (int j = 1; j < skip; j++) {
                    i = oldFile.readLine(new StringA());
                }
            } else {
                newFile.writeln(line.toString());
            }
        }
        oldFile.close();
        newFile.close();
        try {
            // update runs on the original path before the swap, so the .new file replaces it only
            // once update succeeds.
            cvsFunction.update(oldFile.getFile().getAbsolutePath());
        } catch (IOException e) {
            // without the update the file keeps its conflict: nothing is replaced and the error is shown
            newFile.getFile().delete();
            throw new IllegalStateException(e.getMessage());
        }
        oldFile.getFile().delete();
        newFile.getFile().renameTo(oldFile.getFile());
        // CVS keeps a file whose time stamp (1 s) is still the merge's as an unresolved conflict
        oldFile.getFile().setLastModified(oldFile.getFile().lastModified() - 1000);
        // Reloads the window that opened this one, then closes this one.
        out.println("<script>opener.location.reload();");
        out.println("close();</script>");
        new ProjectsBuilder(project.getCvsUser()).reloadProject(project.getId());

        new JspGeneratorThread(project).start();
    }

    private boolean isProjectFile(String name) {
        if (name == null || name.equals("")) {
            return false;
        }
        try {
            // Canonical paths resolve .. and links before the comparison; the trailing separator
            // keeps a sibling such as /p/ab from matching the base /p/a.
            String base = new File(Directory.prjPath(project, "")).getCanonicalPath();
            String path = new File(name).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showLog() {
        String log = cvsFunction.getOutLog();
        // An empty log is shown as OK.
        if (log.equals("")) {
            log = "OK";
        }
        showText(log);
        showLog = true;
    }

    private void showText(String text) {
        out.println("<html><head><link rel='StyleSheet' href='builder.css' ");
        out.println("type='text/css'></head>");
        out.println("<body style='font-family:Arial; font-size:10pt; ");
        out.println("background-color:#f8f8ff; margin-top:0px'>");
        out.println(BldFunction.makeProjToolBar(wiMap));
        out.println("<div style='overflow:scroll; width:100%; height:580px'>");
        out.println("<pre>");
        out.println(text);
        out.println("</pre></div></body></html>");
        out.flush();
    }

    private void makeFilesCombo() {

        boolean hasConflicts = false;
        List toCommit = cvsFunction.listDiff(project);
        StringBuffer combo = new StringBuffer();
        for (int i = 0; i < toCommit.size(); i++) {
            String s = (String) toCommit.get(i);
            // Names ending in (*) are conflicts; any one hides the action buttons, and otherwise
            // the conflict message is hidden.
            if (s.endsWith("(*)"))
                hasConflicts = true;
            combo.append("<option value='");
            combo.append(s).append("'>").append(s);
        }
        wiMap.put("combo.toCommit", combo.toString());
        // With nothing to commit, the commit area is hidden.
        if (toCommit.isEmpty())
            wiMap.put("showCommit", "none");
        if (hasConflicts) {
            wiMap.put("showButtons", "none");
        } else {
            wiMap.put("showConflictMsg", "none");
        }
    }
}

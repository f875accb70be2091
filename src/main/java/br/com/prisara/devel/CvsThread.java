package br.com.prisara.devel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one CVS command (add or remove) for one file or directory in the background.
 */
public class CvsThread extends Thread
{
    private File file;
    private int operation;

    /**
     * @param file the file or directory
     * @param operation 0 = cvs add, 1 = cvs remove (the file is already deleted)
     */
    public CvsThread(File file, int operation)
    {
        this.file = file;
        this.operation = operation;
    }

    /**
     * Runs <code>cvs -d&lt;root&gt; add|remove &lt;name&gt;</code> in the parent folder of the file.
     * Before an add, the parent folders that are not yet under CVS are added, outermost first.
     * Failures go to the builder error log.
     */
    public void run()
    {
        // Any operation other than 1 runs as an add.
        String op = (operation == 1 ? "remove" : "add");
        try
        {
            String root = "-d" + BuilderDef.read().getCvsRoot();
            CvsFunction cvs = new CvsFunction();
            if (operation != 1)
            {
                List dirs = new ArrayList();
                File dir = file.getAbsoluteFile().getParentFile();
                // Walks up to the first folder that holds a CVS subfolder. Inserting at index 0
                // puts the outermost unversioned folder first, so each parent is added before its
                // children.
                while (dir != null && !new File(dir, "CVS").isDirectory())
                {
                    dirs.add(0, dir);
                    dir = dir.getParentFile();
                }
                // When no ancestor is under CVS, no folder is added and only the final command
                // runs.
                if (dir != null)
                {
                    for (int i = 0; i < dirs.size(); i++)
                    {
                        File d = (File) dirs.get(i);
                        cvs.doCommandLine(new String[] {root, "add", d.getName()}, d.getAbsolutePath());
                    }
                }
            }
            cvs.doCommandLine(new String[] {root, op, file.getName()}, file.getAbsolutePath());
        }
        catch (Throwable e)
        {
            DevelFunction.getErrorLog().write("CvsThread", op + " " + file.getAbsolutePath(), e);
        }
    }
}

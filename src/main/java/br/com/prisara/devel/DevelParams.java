package br.com.prisara.devel;

import br.com.prisara.component.AbstractProject;

/**
 * The project the current builder request (or a task started by it) works on.
 * The value is kept per thread and inherited by the threads started from it.
 */
public class DevelParams
{
    private static final InheritableThreadLocal project = new InheritableThreadLocal();

    /**
     * @return the current project, or null when none has been set
     */
    public static AbstractProject getProject()
    {
        return (AbstractProject) project.get();
    }

    /**
     * Sets the current project of this thread (null for none).
     */
    public static void setProject(AbstractProject p)
    {
        project.set(p);
    }
}

package br.com.prisara.grid;

import static org.junit.Assert.*;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.builder.component.GridBuilder;
import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.builder.component.ProjectsBuilder;
import br.com.prisara.component.AbstractGridLinear;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Grids of a CVS user: style files and grid JSPs go to the user's working copy WI-CVS/&lt;user&gt;.
 */
public class GridCvsTest
{
    @Test
    public void stylesAndJspsOfACvsUserStayInTheWorkingCopy() throws Exception
    {
        BuilderTomcat t = new BuilderTomcat();
        try
        {
            t.newProject("gc");
            t.database("dbh2", t.h2("cvs"));
            t.post("ProjComp?type=grid", "action", "save", "id", "cg", "grtype", "SQLS", "SQL", "select 1 as um",
                   "database", "dbh2", "regLine", "2", "make", "on");
            // the admin's working copy, as a CVS checkout leaves it
            Path src = new File(t.webapps, "gc/WEB-INF/definitions").toPath();
            // The working copy belongs to user admin, the same user the ProjectsBuilder below is
            // made for.
            Path dst = new File(t.webapps, "gc/WI-CVS/admin/WEB-INF/definitions").toPath();
            BuilderTomcat.copy(src, dst);
            new File(t.webapps, "gc/WI-CVS/admin/CVS").mkdirs();
            File bld = new File(t.builderDir, "WEB-INF/builder.def");
            // This registers project gc under CVS by putting the block just before the closing
            // BUILDER tag of builder.def.
            BuilderTomcat.write(bld, BuilderTomcat.read(bld).replace("</BUILDER>", "<CVS><PROJECTS><PROJECT ID=\"gc\"/></PROJECTS></CVS></BUILDER>"));
            // The modification time is set five seconds ahead so that a check by modification time
            // sees the rewritten builder.def as newer than any earlier read.
            bld.setLastModified(System.currentTimeMillis() + 5000);

            // slip 48: a project style is written where the style list reads it
            String page = t.post("ProjComp?type=grid&action=newStyle", "do", "save", "name", "meu", "copyFrom", "");
            // A project style is listed with its # prefix.
            assertTrue(page.contains("<option value='#meu'>#meu"));
            assertTrue(new File(dst.toFile(), "wiz/grid.meu.head.xml").exists());

            // slip 47: a grid written without a request context (Layout.write) regenerates the user's JSPs
            ProjectBuilder prj = new ProjectsBuilder("admin").get("gc");
            DevelParams.setProject(prj);
            AbstractGridLinear grid = (AbstractGridLinear) prj.getGrids().getElement("cg");
            // The |CVSX| placeholder must come out in the regenerated JSP as a wi:out tag.
            grid.setContentUnique("<table>\n<tr><td>H</td></tr>\n<tr><td>|CVSX|</td></tr>\n</table>");
            // The null second argument is the missing request context. The JSPs must still go to
            // the admin's working copy.
            new GridBuilder(new WIMap(), null).write(grid);
            String jsp = BuilderTomcat.read(new File(t.webapps, "gc/WI-CVS/admin/grids/cg/register.jsp"));
            assertTrue(jsp.contains("<wi:out var=\"CVSX\"/>"));
        }
        finally
        {
            // The server is stopped even when an assertion fails.
            t.stop();
        }
    }
}

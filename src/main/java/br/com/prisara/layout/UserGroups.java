/*
 * Groups wizard component files by a "|wizgroup=name|" marker in their text, into a static map
 * from group path to component names. Group paths are "/" plus the trimmed name, or "/" when there
 * is no marker. Names are "$" plus the file name for build-wide files and "#" plus the file name
 * for project files. The map is built on first query or by reload(), and queries return sorted
 * copies.
 */
package br.com.prisara.layout;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.devel.Directory;
import br.com.prisara.util.FileIO;
import br.com.prisara.util.Function;
import br.com.prisara.util.StringA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class UserGroups {
    
    private static final String GROUP_PREFIX = "|wizgroup";
    /**
     * Null until the first query or an explicit reload().
     */
    private static Map groups;
    
    public static Collection getComponentsFromGroup(String group) {
        if(groups == null) reload();
        Set set = new TreeSet();
        // An unknown group yields an empty set, and a known one a sorted copy, so callers never
        // change the stored list.
        if(groups.get(group) != null)
            set = new TreeSet((Collection)groups.get(group));
        return set;
    }
    
    public static Collection getGroups() {
        if(groups == null) reload();
        return new TreeSet(groups.keySet());
    }
    
    public static void reload() {
        // Rebuilds from scratch, reading build-wide files first and then project files.
        groups = new HashMap();
        getUserElements("$");
        getUserElements("#");
    }
    
    private static void getUserElements(String prefix) {
        String dir = null;
        if(prefix.equals("$")) {
            dir = Directory.bldWiz("");
        } else if(prefix.equals("#")) {
            ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
            dir = Directory.prjDef(prj, "wiz");
        }
        String[] files = Function.listDir(dir, "*.xml", false);
        for(int i = 0; i < files.length; i++) {
            String name = StringA.piece(files[i], ".xml", 1);
            // Names are taken without ".xml", and files starting with "grid." are never grouped.
            if(name.startsWith("grid."))
                continue;
            FileIO fio = new FileIO(dir + "/" + files[i], 'R');
            String group = "/";
            String content = fio.readText();
            String contentLow = content.toLowerCase();
            // The marker is found in a lower-cased copy, but the name is cut from the original
            // text, so it keeps its case. Example: "|WizGroup = Vendas|" gives "/Vendas".
            int start = contentLow.indexOf(GROUP_PREFIX);
            if(start != -1) {
                group = content.substring(start + GROUP_PREFIX.length());
                group = StringA.piece(group, "|", 1);
                group = "/" + StringA.piece(group, "=", 2).trim();
            }
            Collection list = (Collection)groups.get(group);
            if(list == null) {
                list = new ArrayList();
                groups.put(group, list);
            }
            list.add(prefix + name);
            groups.put(group, list);
        }
    }

    private UserGroups() {
    }
}

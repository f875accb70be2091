package br.com.prisara.builder.component;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.component.Database;
import br.com.prisara.component.Databases;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The editable database list of a project, which can also see its parents' databases.
 */
public class DatabasesBuilder extends Databases {

	private ProjectBuilder project;

	DatabasesBuilder(ProjectBuilder project) {
		super(project);
		this.project = project;
	}

	/**
	 * The project's own databases, then, when inherited, each ancestor's whose id is not listed
	 * yet. A new list.
	 */
	public List get(boolean inherited) {
		List list = get();
		if (inherited) {
			Set ids = new HashSet();
			for (int i = 0; i < list.size(); i++) {
				ids.add(((Database) list.get(i)).getId());
			}
			List lineage = project.getLineage();
			// Index 0 of the lineage is this project itself, so only the ancestors are walked.
			for (int i = 1; i < lineage.size(); i++) {
				Iterator it = ((AbstractProject) lineage.get(i)).getDatabases().get().iterator();
				while (it.hasNext()) {
					Database db = (Database) it.next();
					// The set already holds the own ids, so an own database wins over an inherited
					// one, and a nearer ancestor wins over a farther one.
					if (ids.add(db.getId())) {
						list.add(db);
					}
				}
			}
		}
		return list;
	}
}

package br.com.prisara.builder.component;

import br.com.prisara.component.Host;
import br.com.prisara.xml.XMLFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * The editable host list (HOSTS/HOST@ID of project.xml) of a project, which can also see its
 * parents' hosts. Changes reach disk through the project's write().
 */
public class HostsBuilder {

	private ProjectBuilder project;

	HostsBuilder(ProjectBuilder project) {
		this.project = project;
	}

	/**
	 * The project's own hosts, a new list.
	 */
	public List get() {
		List list = new ArrayList();
		Element hosts = project.getElement().getChild("HOSTS");
		if (hosts != null) {
			Iterator it = hosts.getChildren("HOST").iterator();
			while (it.hasNext()) {
				list.add(new Host((Element) it.next()));
			}
		}
		return list;
	}

	/**
	 * The own hosts, then, when inherited, each ancestor's whose id is not listed yet.
	 */
	public List get(boolean inherited) {
		List list = get();
		if (inherited) {
			// Seeded with the own ids, so own hosts win over inherited ones.
			Set ids = new HashSet(getIds());
			List lineage = project.getLineage();
			// Index 0 is this project itself.
			for (int i = 1; i < lineage.size(); i++) {
				Object prj = lineage.get(i);
				// Only builder projects have a HostsBuilder, so other ancestors add no hosts.
				if (!(prj instanceof ProjectBuilder)) {
					continue;
				}
				Iterator it = ((ProjectBuilder) prj).getHosts().get().iterator();
				while (it.hasNext()) {
					Host host = (Host) it.next();
					if (ids.add(host.getId())) {
						list.add(host);
					}
				}
			}
		}
		return list;
	}

	/**
	 * The ids of the own hosts.
	 */
	public Collection getIds() {
		List ids = new ArrayList();
		List hosts = get();
		for (int i = 0; i < hosts.size(); i++) {
			ids.add(((Host) hosts.get(i)).getId());
		}
		return ids;
	}

	/**
	 * An own host, or null.
	 */
	public Host getHost(String id) {
		Element host = XMLFunction.getChildByAttribute(project.getElement().getChild("HOSTS"), "HOST", "ID", id);
		return (host == null) ? null : new Host(host);
	}

	/**
	 * Attaches the host's element, replacing a host with the same id.
	 */
	public void addHost(Host host) {
		// Removing first keeps at most one HOST per id.
		removeHost(host.getId());
		Element hosts = project.getElement().getChild("HOSTS");
		if (hosts == null) {
			hosts = new Element("HOSTS");
			project.getElement().addContent(hosts);
		}
		// Detached first, since a JDOM element that still has a parent cannot be added.
		hosts.addContent(host.getElement().detach());
	}

	public void removeHost(String id) {
		Element hosts = project.getElement().getChild("HOSTS");
		Element host = XMLFunction.getChildByAttribute(hosts, "HOST", "ID", id);
		// Repeats until no HOST with the id is left, so duplicates go too.
		while (host != null) {
			hosts.removeContent(host);
			host = XMLFunction.getChildByAttribute(hosts, "HOST", "ID", id);
		}
	}
}

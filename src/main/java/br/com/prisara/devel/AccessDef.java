package br.com.prisara.devel;

import br.com.prisara.util.Crypto;
import br.com.prisara.util.I18N;
import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;
import br.com.prisara.xml.XMLFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles the access.def file in the way of groups and users
 */
public class AccessDef
{
	/**
	 * The whole definition lives in this ACCESS tree. Every method reads and edits it in place,
	 * and nothing reaches disk until write().
	 */
	protected Element accessDef;
	/**
	 * This is a process-wide cache of the last loaded definition, paired with fileDate, the file's
	 * modification time at load. write() clears both so the next read() reloads.
	 */
	private static AccessDef accDefinition;
	private static long fileDate;

	public AccessDef()
	{
		accessDef = new Element("ACCESS");
	}

	/**
	 * Instantiate based on a 'designated' root Element
	 * @param element - A Jdom Element object to be considered as root of the object. May be null.
	 */
	public AccessDef(Element element)
	{
		// Any root not named ACCESS, including null, is replaced by an empty one. An unrelated or
		// absent document therefore yields an empty definition rather than an error.
		if(element == null || !element.getName().equals("ACCESS"))
		{
			element = new Element("ACCESS");
		}
	    accessDef = element;
	}

	/**
	* Replaces the group elements with the builtin groups.
	* @param auxAccDefinition a reference to a instantiated AccessDef object to insert the group elements in.
	*/
	private void defineGroups(AccessDef auxAccDefinition)
	{
		// This runs on every read(), so whatever GROUPS the file holds is discarded and only the
		// fixed groups below exist in memory.
		Element grps = auxAccDefinition.accessDef.getChild("GROUPS");
		if(grps == null)
		{
			grps = new Element("GROUPS");
			auxAccDefinition.accessDef.addContent(grps);
		}
		else
		{
			grps.removeContent();
		}
		// addUserToGroup looks names up under GROUPS, so after read() only these three names can
		// be assigned.
		String[] list = {"admin", "user", "guest"};
		for(int i=0; i<list.length; i++)
		{
			String group = list[i];
			grps.addContent(new Element("GROUP").setAttribute("NAME",group));
		}
	}
	/**
	* Get the registered groups, except the 'master' group.
	* Should be changed to return infact the Elements
	* @return A List containing the GROUP identifiers as String objects.
	*/
	public List getGroups()
	{
		List ret = new ArrayList();
		Element grps = accessDef.getChild("GROUPS");
		if (grps == null) return ret;
		List list = grps.getChildren();
		for(int i=0; i<list.size(); i++)
		{
			Element grp = (Element)list.get(i);
			// 'master' is matched ignoring case. The builtin groups never include it, so this
			// filter only matters for trees not passed through defineGroups.
			if(grp != null && !(grp.getAttribute("NAME").getValue().equalsIgnoreCase("master")))
			ret.add(grp.getAttribute("NAME").getValue());
		}
		return ret;
	}

	/**
	* Registers a new user
	* @param id the user name to register
	* @return -1 if id is null, -2 if id is empty, -5 if user is already in the map, 1 else.
	*/
	public int addUser(String id)
	{
		if(id == null) return -1;
		if(id.equals("")) return -2;
		Element users = accessDef.getChild("USERS");
		if(users == null)
		{
			// USERS is created on demand; removeUser drops it again once it is empty.
			accessDef.addContent(new Element("USERS"));
			users = accessDef.getChild("USERS");
		}
		// IDs are unique. A second USER with the same ID is refused with -5 and the tree is left
		// unchanged.
		if(XMLFunction.getChildByAttribute(users, "USER", "ID", id) != null) return -5;
		users.addContent(new Element("USER").setAttribute("ID", id));
		return 1;
	}

	/**
	* Get the users registered inside this map, except 'admin'. Again, maybe reviewed to return Element objects.
	* @return a List of the userIds as String objects
	*/
	public List getUsers()
	{
		List ret = new ArrayList();
		Element usrs = accessDef.getChild("USERS");
		if(usrs == null) return ret;
		List list = usrs.getChildren();
		for(int i=0; i<list.size(); i++)
		{
			Element usr = (Element)list.get(i);
			if(usr != null && !(usr.getAttribute("ID").getValue().equalsIgnoreCase("admin")))
			ret.add(usr.getAttribute("ID").getValue());
		}
		return ret;
	}

	/**
	* Remove a given user from the AccessDef.
	* @param id Identifier of the user to remove.
	* @return an integer indicating the result of the operation:
	* <br>-1 id is null
	* <br>-2 id is is empty
	* <br>-6 user id is not registered
	* <br> 1 the user is removed altogether with all its group/project info.
	*/
	public int removeUser(String id)
	{
		if(id == null) return -1;
		if(id.equals("")) return -2;

		Element users = accessDef.getChild("USERS");
		if(users == null) return -6; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", id);
		if(usr == null) return -6; // user is not registered
		users.removeContent(usr);
		// An emptied USERS element is removed, so a missing USERS means no users, and the lookups
		// treat that as not found.
		if(users.getChildren().size() == 0)
		{
			accessDef.removeContent(users);
		}
		return 1;
	}

	/**
	 * Set the password for the given userId
	 * @param userId the user Id to set the password (not null or empty) for
	 * @param pass the (non null, non empty) password value
	 * @return -6 if unknown, 1 otherwise.
	 */
	public int setPass(String userId, String pass)
	{
		Element users = accessDef.getChild("USERS");
		if(users == null) return -6; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null) return -6;
		usr.removeAttribute("PASS");
		usr.setAttribute("PASS", pass);
		return 1;
	}

	/**
	 * Get the password for (login of) the given userId
	 * @param userId the userId to get the password for
	 * @return the password, or an empty string ("") if unknown
	 */
	public String getPass(String userId)
	{
		Element users = accessDef.getChild("USERS");
		if(users == null) return ""; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null || usr.getAttribute("PASS") == null) return "";
		return usr.getAttribute("PASS").getValue();
	}

	/**
	 * Set the description of the user identified by userId
	 * @param userId the (non null, non empty) identifier of the user to set the description for
	 * @param description the (non null) user description
	 * @return -1 if userId is null or description is null, -6 if the userId is unknown, 1 otherwise
	 */
	public int setUserDescription(String userId, String description)
	{
		if(userId == null || description == null) return -1;
		Element users = accessDef.getChild("USERS");
		if(users == null) return -6; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null) return -6;
		// An empty description removes the DESCRIPTION element instead of storing an empty value.
		if(!description.equals(""))
		{
			XMLFunction.setElemValue(usr, "DESCRIPTION", description);
		}
		else
		{
			usr.removeChild("DESCRIPTION");
		}
		return 1;
	}

	/**
	* Returns the description element of the designated user.
	* @param userId the userId identifying the user
	* @return The description or an empty string if it could not be found/linked to the userId
	*/
	public String getUserDescription(String userId)
	{
		if (userId == null) return "";
		Element users = accessDef.getChild("USERS");
		if(users == null) return ""; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null) return "";
		return XMLFunction.getElemValue(usr, "DESCRIPTION");
	}

	/**
	 * Add a given user to a project associated to a given group.
	 * If the user is not yet in the project, it is added to it.
	 * @param userId login of the user (not null, not empty)
	 * @param project project identifier (not null, not empty)
	 * @param group group identifier (not null, not empty)
	 * @return a negative integer indicating the error, as follows:<br>
	 * -1 if either user, project or group is null<br>
	 * -2 if either user, project or group is empty<br>
	 * -6 if the user, project or group could not be found<br><br>
	 * Returns a positive integer upon successful completion:<br>
	 * 1 the user is created in the project with the given group.
	 *
	 */
	public int addUserToGroup(String userId, String project, String group)
	{
		if(userId == null || project == null || group == null) return -1;
		if(userId.equals("") || project.equals("") || group.equals("")) return -2;

		// Only groups present under GROUPS are accepted, which after read() means admin, user or
		// guest.
		Element grp = XMLFunction.getChildByAttribute(accessDef.getChild("GROUPS"), "GROUP", "NAME", group);
		if(grp == null) return -6;

		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		if(usr == null) return -6;
		Element prjs = usr.getChild("PROJECTS");
		if(prjs == null)
		{
			// PROJECTS is created before delegating to addUserToProject. That call then finds and
			// fills this same element, so the lookup below sees the new PROJECT.
			usr.addContent(new Element("PROJECTS"));
			prjs = usr.getChild("PROJECTS");
		}
		Element prj = XMLFunction.getChildByAttribute(prjs, "PROJECT", "ID", project);
		if(prj == null)
		{
			// This fails with -6 when DevelFunction.isProject does not know the project.
			if(addUserToProject(userId, project) != 1) return -6;
			prj = XMLFunction.getChildByAttribute(prjs, "PROJECT", "ID", project);
		}
		Element usrGroups = prj.getChild("GROUPS");
		if(usrGroups == null)
		{
			prj.addContent(new Element("GROUPS"));
			usrGroups = prj.getChild("GROUPS");
		}
		// A group already present for this project is not added twice, and repeat calls still
		// return 1.
		if(XMLFunction.getChildByAttribute(usrGroups, "GROUP", "NAME", group) == null)
		{
			usrGroups.addContent(new Element("GROUP").setAttribute("NAME", group));
		}
		return 1;
	}

	/**
	 * Add a user to a designated project (with the name specified)
	 * @param userId the user to be added to the project (not null, not empty)
	 * @param project the project to add the user to (not null, not empty)
	 * @return<br>
	 * -1 if either one of the parameters is null
	 * -2 if either one of the parameters is empty
	 * -6 if the project or the user could not be found.
	 * 1 indicates that the addition was made successfully.
	 */
	public int addUserToProject(String userId, String project)
	{
		if(userId == null || project == null) return -1;
		if(userId.equals("") || project.equals("")) return -2;

		// The project must exist per DevelFunction.isProject before the user is linked to it.
		// Re-adding an existing link changes nothing and returns 1.
		if(! DevelFunction.isProject(project)) return -6;

		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		if(usr == null)
		{
			return -6;
		}
		Element usrPrjs = usr.getChild("PROJECTS");
		if(usrPrjs == null)
		{
			usr.addContent(new Element("PROJECTS"));
			usrPrjs = usr.getChild("PROJECTS");
		}
		if(XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project) == null)
		{
			usrPrjs.addContent(new Element("PROJECT").setAttribute("ID", project));
		}
		return 1;
	}

	/**
	 * Removes the user from the designated project as well as the related group info
	 * @param userId the user identifier to remove (not null, not empty)
	 * @param project the project identifier from which the user should be removed (not null, not empty)
	 * @return one of the following values:<br>
	 * -1 either user or project are null<br>
	 * -2 either user or project are empty<br>
	 * -6 either user or project are unknown<br>
	 * 1 the user has been removed successfully
	 */
	public int removeUserFromProject(String userId, String project)
	{
		if(userId == null || project == null) return -1;
		if(userId.equals("") || project.equals("")) return -2;

		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		if(usr == null)
		{
			return -6;
		}
		Element usrPrjs = usr.getChild("PROJECTS");
		if(usrPrjs == null)
		{
			return -6;
		}
		Element prj = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project);
		if(prj == null)
		{
			return -6;
		}
		usrPrjs.removeContent(prj);
		// Like USERS, an emptied PROJECTS element is dropped.
		if(usrPrjs.getChildren().size() == 0)
		{
			usr.removeChildren("PROJECTS");
		}
		return 1;
	}

	/*
		Returns true if the user has permission to access the project
	*/
	public boolean hasPermission(String userId, String project)
	{
		if(userId == null || project == null) return false;
		if(userId.equals("") || project.equals("")) return false;

		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		if(usr == null) return false;
		// Master users may access any project, but only as registered users; an unknown ID is
		// refused above.
		if(isMaster(userId)) return true;
		Element usrPrjs = usr.getChild("PROJECTS");
		if(usrPrjs == null) return false;
		Element prj = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project);
		return prj != null;
	}

	/*
	* @return the default group (i.e. the first child) associated with the user if any, the empty string otherwise
	*/
	public String getUserGroup(String userId, String project)
	{
		String ret = "";
		if(userId == null || project == null) return ret;
		if(userId.equals("") || project.equals("")) return ret;

		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		if(usr == null) return ret;
		Element usrPrjs = usr.getChild("PROJECTS");
		if(usrPrjs == null) return ret;
		Element prj = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project);
		if(prj == null) return ret;
		Element grps = prj.getChild("GROUPS");
		if(grps == null) return ret;
		// The first GROUP child wins, i.e. the first group added for that project by
		// addUserToGroup.
		Element grp = grps.getChild("GROUP");
		if(grp == null) return ret;
		Attribute att = grp.getAttribute("NAME");
		if (att == null) return ret;
		return att.getValue();
	}

	/**
	* Removes user/project objects that are not entirely supported by
	* the file system, like projects that no longer exist
	*/
	private void clean()
	{
		Element users = accessDef.getChild("USERS");
		if(users == null) return; // no user is registered
		List list = users.getChildren();
		for(int i=0; i< list.size(); i++)
		{
			Element usr = (Element) list.get(i);
			// 'admin', matched ignoring case, never keeps a project list in the written file.
			if(usr.getAttribute("ID").getValue().equalsIgnoreCase("admin"))
			{
				usr.removeChildren("PROJECTS");	// remove 'admin' own projects
				continue;
			}
			Element prjs = usr.getChild("PROJECTS");
			if (prjs == null) continue;
			List lst = prjs.getChildren();
			for (int j = 0; j < lst.size(); j++) 
			{
				Element prj = (Element) lst.get(j);
				// Projects that DevelFunction.isProject no longer reports are dropped from each
				// user at write time.
				if(!DevelFunction.isProject(prj.getAttribute("ID").getValue()))
				{
					prjs.removeContent(prj);
					j--; // the children list is live, so stay on the same index
				}
			}
			// lst is the live child list, so it is empty here when every project was removed, and
			// then the empty PROJECTS goes too.
			if(lst.size() == 0)
			{
				usr.removeContent(prjs);
			}
		}
	}
	/**
	* Write this access definition to the Builder configuration directory.
	*/
	public void write()
	{
		// Pruning edits this tree before output, so the in-memory object changes as well.
		clean();
		// The cache is invalidated first so the next read() reloads from disk, even when the write
		// is skipped below.
		accDefinition = null;
		fileDate = 0l;
		// Without a builder configuration path nothing is written at all.
		if(Directory.bldConf("access.def").equals("")) return;
		File fl = getFileDef();
		Document doc = accessDef.getDocument();
		// A detached root is wrapped in a new Document; a root already attached is written with
		// its own document.
		if(doc == null) doc = new Document(accessDef);
		Outputter outxml = new Outputter();
		outxml.putFileTag(true);
		outxml.output(doc, fl);
	}

	/**
	* reads the (cached) access.def definition. Alternatively, creates one if not found
	*/
	public AccessDef read()
	{
		File fl = getFileDef();
		// A cache hit needs both a loaded definition and an unchanged modification time, so any
		// outside edit of the file forces a reload.
		if (accDefinition != null && fl.lastModified()==fileDate)
		{
			return accDefinition;
		}
		// A missing or unreadable file gives a null document, which the default branch below
		// handles.
		Document doc = new Inputter().input(fl);
		Element root = (doc != null ? doc.getRootElement() : null);
		AccessDef auxAccDefinition = new AccessDef(root);
		defineGroups(auxAccDefinition);
		if (doc != null)
		{
			fileDate = fl.lastModified();
			accDefinition = auxAccDefinition;
			// A file without an admin password gets the encoded default in memory only; it reaches
			// disk with a later write().
			if (accDefinition.getPass("admin").equals(""))
			{
				accDefinition.setPass("admin", Crypto.encodeMD5("admin"));
			}
		}
		else // build and configure a default admin user
		{
			// The default file holds one master user 'admin' with the encoded default password and
			// is written at once.
			auxAccDefinition.addUser("admin");
			auxAccDefinition.setUserDescription("admin", new I18N().get("Administrador do WI"));
			auxAccDefinition.setMaster("admin", true);
			auxAccDefinition.setPass("admin", Crypto.encodeMD5("admin"));
			auxAccDefinition.write();
			// write() reset accDefinition to null, so this returns null when the file could not be
			// created, e.g. with no configuration path set.
			if(! fl.exists()) return accDefinition; // no management after all
			fileDate = fl.lastModified();
			accDefinition = auxAccDefinition;
		}
		return accDefinition;
	}
	/**
	* Finds the physical location of the access.def file: in the builder
	* configuration directory if that directory exists, otherwise in the
	* report configuration directory.
	* @return The File pointing to the 'access file'
	*/
	private File getFileDef()
	{
		File fl = new File(Directory.bldConf("access.def"));
		// This falls back when the builder path has no existing parent directory; the reportConf
		// path is used without checking it.
		if(fl.getParentFile() == null || ! fl.getParentFile().isDirectory()) // assume that we are installed in a NON-web-app model
		{
			fl = new File(Directory.reportConf("access.def"));
		}
		return fl;
	}

	public int setMaster(String userId, boolean master)
	{
		Element users = accessDef.getChild("USERS");
		if(users == null) return -6; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null) return -6;
		usr.removeAttribute("MASTER");
		// Passing false only clears the attribute, so a missing MASTER means not master.
		if(master) usr.setAttribute("MASTER", "ON");
		return 1;
	}

	public boolean isMaster(String userId)
	{
		Element users = accessDef.getChild("USERS");
		if(users == null) return false; // no user is registered
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null) return false;
		Attribute att = usr.getAttribute("MASTER");
		if(att == null) return false;
		// Only the exact value "ON" counts; any other stored value reads as not master.
		return att.getValue().equals("ON");
	}
}

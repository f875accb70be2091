/*
 * Keeps the builder configuration as one shared JDOM tree rooted at BUILDER, with getters and
 * setters for simple child values, a LOGS list keyed by log type and project, and WEBAPPS and CVS
 * sections. read() is the entry point: it loads builder.def from the builder configuration
 * directory, caches the resulting instance, and reloads only when the file's modification time
 * changes, creating a default file first if none exists. Because the root element is static,
 * building any instance replaces the tree seen by every caller. Most setters change memory only
 * and need write() to persist, but the CVS project methods write at once.
 */
package br.com.prisara.devel;

import br.com.prisara.util.Encrypter;
import br.com.prisara.util.FileIO;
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
 * Handles the builder.def configuration file.
 */
public class BuilderDef 
{
    /**
     * Static root shared by all instances; each constructor overwrites it.
     */
    private static Element builderDef; 
    /**
     * Instance cached by read() and used by getCvsRoot().
     */
    private static BuilderDef bldDefinition;
    /**
     * Set after a load and cleared by read() when the file time differs from lastModified;
     * together they decide whether the cache can be reused.
     */
    private static boolean readFromFile = false;
    /**
     * Modification time seen at the last load; it is 0 when the file was missing, which matches
     * File.lastModified() for a missing file.
     */
    private static long lastModified;

    private BuilderDef()
    {
        builderDef = new Element("BUILDER");
    }

    private BuilderDef(Element element)
    {
        // A null or wrongly named root is replaced by an empty BUILDER element, so later lookups
        // work on an empty tree.
        if(element == null || !element.getName().equals("BUILDER"))
            element = new Element("BUILDER");
        builderDef = element;
    }

    public void setLanguage(String value)
    {
        XMLFunction.setElemValue(builderDef, "LANGUAGE", value);
    }

    public String getLanguage()
    {
        return XMLFunction.getElemValue(builderDef, "LANGUAGE");
    }

    public void setLogsdir(String value)
    {
        XMLFunction.setElemValue(builderDef, "LOGSDIR", value);
    }

    public String getLogsdir()
    {
        return XMLFunction.getElemValue(builderDef, "LOGSDIR");
    }
	/*************************************
	* Deploy dir
	*************************************/
    public void setDeploy(String value)
    {
        XMLFunction.setElemValue(builderDef, "DEPLOY", value);
    }

    public String getDeploy()
    {
        return XMLFunction.getElemValue(builderDef, "DEPLOY");
    }
    /**
	* Shall we compare JSP files at each make ?
	*/
    public void setCompareJsp(String value)
    {
    	XMLFunction.setElemValue(builderDef, "COMPAREJSP", value);
    }
    /**
	* Are we comparing every JSP file at each make ?
	*/
    public String getCompareJsp()
    {
   		return XMLFunction.getElemValue(builderDef, "COMPAREJSP");
    }
	/*************************************
	* Methods for the logs TAG
	*************************************/
    public int setLog(String type, String project, String mode)
    {
        // Returns 0 for an unknown type or mode, -1 for a null project, -2 for an empty project,
        // and 1 on success.
        if(!type.equals("BUILDER") && !type.equals("ENGINE") && !type.equals("SQL")) return 0; // wrong type value
        if(project == null) return -1;
        if(project.equals("")) return -2;
        // Mode is case-insensitive on input but stored uppercase, e.g. "full" is saved as FULL.
        mode = mode.toUpperCase();
        if (!mode.equals("SIMPLE") && !mode.equals("FULL")) return 0;
        Element log = XMLFunction.getChildByAttribute(builderDef.getChild("LOGS"), type, "PRJ", project);
        // One element per type and project pair: an existing one only gets its text replaced, and
        // the LOGS container is created on demand.
        if(log == null)
        {
            log = new Element(type);
            log.setAttribute("PRJ", project);
            if(builderDef.getChild("LOGS") == null)  builderDef.addContent(new Element("LOGS"));
            builderDef.getChild("LOGS").addContent(log);
        }
        log.setText(mode);
        return 1;
    
    }

    public String getLog(String type, String project)
    {
        // Any invalid argument or missing entry yields "" rather than an error code.
        if(!"BUILDER".equals(type) && !"ENGINE".equals(type) && !"SQL".equals(type)) return "";
        if(project == null || project.equals("")) return "";
        Element log = XMLFunction.getChildByAttribute(builderDef.getChild("LOGS"), type, "PRJ", project);
        if (log == null) return "";
        return log.getText();
    }

    public int removeLog(String type, String project)
    {
        if(!"BUILDER".equals(type) && !"ENGINE".equals(type) && !"SQL".equals(type)) return 0;
        if(project == null) return -1;
        if(project.equals("")) return -2;
        Element log = XMLFunction.getChildByAttribute(builderDef.getChild("LOGS"), type, "PRJ", project);
        if(log == null) return -6;
        builderDef.getChild("LOGS").removeContent(log);
        // The LOGS container is dropped once its last entry goes, so an empty section is not
        // written out.
        if(builderDef.getChild("LOGS").getChildren().size() == 0)
            builderDef.removeChild("LOGS");
        return 1;
    }

    public void write()
    {
        // An empty configured path means there is nowhere to save, so the call does nothing.
        String fl = Directory.bldConf("builder.def");
        if(fl.equals("")) return;
        Document doc = builderDef.getDocument();
        // A root already attached to a Document, as after a load, reuses that Document; otherwise
        // a new one wraps it.
        if(doc == null)
            doc = new Document(builderDef);
        Outputter outxml = new Outputter();
        outxml.putFileTag(true);
        outxml.output(doc, new File(fl));
    }

    public static BuilderDef read()
    {
		File bldDef = new File(Directory.bldConf("builder.def"));
		// Any change in the file's time forces a reload on this call.
		if(bldDef.lastModified() != lastModified)
        {
			readFromFile = false;
        }
		if(bldDefinition != null && readFromFile)
        {
			return bldDefinition;
        }
		bldDefinition = new BuilderDef();
		// A missing file is first written with defaults (language browser, COMPAREJSP OFF), so the
		// reading below parses that new file.
		if(!bldDef.exists())
		{
			bldDefinition.setLanguage("browser");
			bldDefinition.setCompareJsp("OFF");
			bldDefinition.write();
		}
        Document doc = new Inputter().input(bldDef);
        readFromFile = true;
        lastModified = bldDef.lastModified();
        // If parsing fails, the freshly built instance is kept and cached as though it came from
        // the file.
        if(doc == null) return bldDefinition;
        // This constructor replaces the static root with the parsed one.
        bldDefinition = new BuilderDef(doc.getRootElement());
        return bldDefinition;
    }
    // This method should be in a properties object ....
    public static List getLanguages()
    {
        // Reads lang.def as lines and drops blank lines and lines starting with '#'.
        List ret = new FileIO(Directory.bldConf("lang.def"), 'R').readTextList();
        for(int i = 0; i < ret.size(); i++)
        {
            String line = (String)ret.get(i);
            if(line.equals("") || line.startsWith("#"))
            {
                ret.remove(i);
                // Setting i to -1 makes the loop's increment restart at index 0 after each
                // removal. Example: ["#x", "", "pt"] removes "#x", restarts, removes "", restarts,
                // keeps "pt", giving ["pt"].
                i = -1; // Restart search
            }
        }
        return ret;
    }
    // Alterar para retornar Element e deixar fazer o split no engine
    // e instanciar um LogDef para obter os valores
    public List getLogs(String type)
    {
        List ret = new ArrayList();
        Element logs = builderDef.getChild("LOGS");
        if(logs == null) return ret;
        // Only children named after the given type are gathered, e.g. "ENGINE" entries.
        List lst = logs.getChildren(type);
        if (lst == null) return ret;
        for (int i = 0; i < lst.size(); i++)
        {
            Element ele = (Element) lst.get(i);
            Attribute prj = ele.getAttribute("PRJ");
            // Each entry becomes "project,mode"; an element with no PRJ attribute gives a leading
            // comma, e.g. ",FULL".
            String prjName = (prj == null ? "" : prj.getValue());
            ret.add(prjName + "," + ele.getText());
        }
        return ret;
    }
	/*************************************
	* Methods for the WEBAPPS TAG
	*************************************/
    public void setWebAppUser(String value)
    {
        XMLFunction.setElemValue(builderDef, "WEBAPPS","USER", value);
    }

    public String getWebAppUser()
    {
        return XMLFunction.getElemValue(builderDef, "WEBAPPS","USER");
    }

    public void setWebAppPass(String value)
    {
    	// An empty value leaves the stored password as it was; otherwise it is stored DES-encoded
    	// through Encrypter.
    	if(!value.equals(""))
    	{
			Encrypter pw = new Encrypter(value);
			value = pw.encodeDES();
			XMLFunction.setElemValue(builderDef, "WEBAPPS", "PASS", value);
    	}
    }

    public String getWebAppPass()
    {
		String pass = XMLFunction.getElemValue(builderDef, "WEBAPPS", "PASS");
		// Decoding happens only when something is stored, so an unset password comes back as "".
		if(!pass.equals(""))
		{
			Encrypter pw = new Encrypter(pass);
			pass = pw.decodeDES();	
		}
		return pass;
    }

    public void setWebAppType(String value)
    {
        XMLFunction.setElemValue(builderDef, "WEBAPPS","TYPE", value);
    }

    public String getWebAppType()
    {
        return XMLFunction.getElemValue(builderDef, "WEBAPPS","TYPE");
    }
    /**
     * Method setWebAppServer.
     * Sets the webapps:server config info.
     * E.g : The name/ip addr of the server in which the 
     * webApps will be deployed.
     * @param value Name/ip of the server.
     */
    public void setWebAppServer(String value)
    {
        XMLFunction.setElemValue(builderDef, "WEBAPPS","SERVER", value);
    }

    /**
     * Method getWebAppServer
     * @return String : The name/ip addr of the server in which the 
     * webApps will be deployed.
     */
    public String getWebAppServer()
    {
        return XMLFunction.getElemValue(builderDef, "WEBAPPS","SERVER");
    }
    
    /**
     * Method setWebAppPort.
     * Sets the webapps:port config info.
     * @param value the port number of the server
     */
    public void setWebAppPort(String value)
    {
        XMLFunction.setElemValue(builderDef, "WEBAPPS","PORT", value);
    }

    /**
     * Method getWebAppPort
     * @return String : The port of the server in which the
     * webApps will be deployed.
     */
    public String getWebAppPort()
    {
        return XMLFunction.getElemValue(builderDef, "WEBAPPS","PORT");
    }



	/*************************************
	* Methods for the CVS TAG
	*************************************/
    public String getCvsPass()
    {
		String pass = XMLFunction.getElemValue(builderDef, "CVS", "PASS");
		// Unlike getWebAppPass(), this decodes whatever is stored, including an empty value.
		Encrypter pw = new Encrypter(pass);
		return pw.decodeDES();
    }

    public void setCvsPass(String pass)
    {
    	if(!pass.equals(""))
    	{
			Encrypter pw = new Encrypter(pass);
			XMLFunction.setElemValue(builderDef, "CVS", "PASS", pw.encodeDES());
    	}
    }

    public String getCvsRepository()
    {
        return XMLFunction.getElemValue(builderDef, "CVS", "REPOSITORY");
    }

    public void setCvsRepository(String path)
    {
        XMLFunction.setElemValue(builderDef, "CVS", "REPOSITORY", path);
    }

    public String getCvsServer()
    {
        return XMLFunction.getElemValue(builderDef, "CVS", "SERVER");
    }

    public void setCvsServer(String server)
    {
        XMLFunction.setElemValue(builderDef, "CVS", "SERVER", server);
    }

    public String getCvsUser()
    {
        return XMLFunction.getElemValue(builderDef, "CVS", "USER");
    }

    public void setCvsUser(String user)
    {
        XMLFunction.setElemValue(builderDef, "CVS", "USER", user);
    }

	/*************************************
	* Methods for the CVS:PROJECT TAG
	*************************************/
    public boolean isCvsProject(String projId)
    {
    	boolean isCvs = false;
    	Element cvs = builderDef.getChild("CVS");
    	if (cvs==null) return isCvs;
    	// A project counts as a CVS project when CVS/PROJECTS holds a PROJECT with a matching ID.
    	Element proj = XMLFunction.getChildByAttribute(cvs.getChild("PROJECTS"), "PROJECT", "ID", projId);
    	isCvs = (proj != null);
    	return isCvs;
    }

    public void addCvsProject(String projId)
    {
    	// The duplicate check keeps one PROJECT entry per ID; a new entry is written to disk
    	// immediately.
    	if(isCvsProject(projId)) return; // Already set to cvs project
    	Element proj = new Element("PROJECT");
    	proj.setAttribute("ID", projId);
    	// The CVS container is created on demand before the entry is added under PROJECTS.
    	if(builderDef.getChild("CVS") == null)  builderDef.addContent(new Element("CVS"));
    	XMLFunction.addChild(builderDef.getChild("CVS"), "PROJECTS", proj);
    	write();
    }

    public void removeCvsProject(String projId)
    {
    	Element cvs = builderDef.getChild("CVS");
    	// Does nothing and writes nothing when the CVS or PROJECTS container is missing.
    	if (cvs==null) return;
    	Element projects = cvs.getChild("PROJECTS");
    	if (projects==null) return;
    	// Removes the recursive child
    	XMLFunction.removeRecursiveChild(projects,"PROJECT","ID",projId);
    	// Remove the <PROJECTS /> tag if no child is found.
    	if (projects.getChildren().isEmpty())
    	{
    		// An emptied PROJECTS container is removed before the file is written.
    		builderDef.getChild("CVS").removeChild("PROJECTS");
    	}
    	write();
    }
    /**
     * @return the CVS root string, including the decrypted password
     * @see #getCvsPass()
     */
    public String getCvsRoot() {
        // Values come from the instance cached by read(), so read() must have run first. Example:
        // user u, server h, repository /r give ":pserver:u:<decoded pass>@h:/r".
        StringBuffer cvsRoot = new StringBuffer();
        cvsRoot.append(":pserver:").append(bldDefinition.getCvsUser());
        cvsRoot.append(":").append(bldDefinition.getCvsPass());
        cvsRoot.append("@").append(bldDefinition.getCvsServer());
        cvsRoot.append(":").append(bldDefinition.getCvsRepository());
        return cvsRoot.toString();
    }
}

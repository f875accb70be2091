package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * O project.xml de um projeto (definitions/project.xml).<br>
 * <br>
 * Envolve o elemento raiz (vivo) do arquivo, mais o id do projeto, o usuário
 * do CVS e o projeto pai resolvido, que não são gravados.
 */
public abstract class AbstractProject
{
    /**
     * Elemento raiz do project.xml.
     */
    private Element root;

    /**
     * Id do projeto (nome da pasta).
     */
    private String id;

    /**
     * Usuário do CVS ("" para a cópia compartilhada).
     */
    private String cvsUser = "";

    /**
     * Projeto pai resolvido, ou null.
     */
    private AbstractProject parent;

    /**
     * Construtor.
     *
     * @param id Id do projeto (nome da pasta).
     * @param root Elemento raiz do project.xml; null cria uma raiz vazia.
     */
    protected AbstractProject(String id, Element root)
    {
        // A null id is stored as "", so getId never returns null.
        this.id = (id == null) ? "" : id;
        // A null root is replaced by a detached, empty PROJECT element, so every accessor below
        // can use this.root without a null check.
        this.root = (root == null) ? new Element("PROJECT") : root;
    }

    /**
     * @return O elemento raiz (vivo) do project.xml.
     */
    public Element getElement()
    {
        // This is the live tree, not a copy: changes made by the caller go straight into the
        // project.xml content.
        return this.root;
    }

    /**
     * @return Id do projeto.
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * @return Título do projeto.
     */
    public String getTitle()
    {
        return CompFunction.getText(this.root, "TITLE");
    }

    /**
     * @param title Título do projeto.
     */
    public void setTitle(String title)
    {
        CompFunction.setText(this.root, "TITLE", title);
    }

    /**
     * @return Usuário do CVS, ou "" para a cópia compartilhada.
     */
    public String getCvsUser()
    {
        return this.cvsUser;
    }

    /**
     * @param cvsUser Usuário do CVS.
     */
    public void setCvsUser(String cvsUser)
    {
        // Null is stored as "", keeping "" as the single value that means the shared copy.
        this.cvsUser = (cvsUser == null) ? "" : cvsUser;
    }

    /**
     * @return Id do projeto pai, ou "".
     */
    public String getParentId()
    {
        return CompFunction.getText(this.root, "PARENT");
    }

    /**
     * @param parentId Id do projeto pai; "" remove o pai.
     */
    public void setParentId(String parentId)
    {
        // Null and "" both remove every PARENT child and drop the resolved parent, so getParent
        // cannot return a project that no longer matches.
        if ((parentId == null) || parentId.equals(""))
        {
            this.root.removeChildren("PARENT");
            this.parent = null;
        }
        else
        {
            // Changing the id does not clear or re-resolve the cached parent; setParent has to be
            // called to keep the two in step.
            CompFunction.setText(this.root, "PARENT", parentId);
        }
    }

    /**
     * @return O projeto pai resolvido, ou null.
     */
    public AbstractProject getParent()
    {
        return this.parent;
    }

    /**
     * @param parent O projeto pai resolvido.
     */
    public void setParent(AbstractProject parent)
    {
        this.parent = parent;
    }

    /**
     * @return As páginas do projeto.
     */
    public abstract ProjectElementsMap getPages();

    /**
     * @return Os combos do projeto.
     */
    public abstract ProjectElementsMap getCombos();

    /**
     * @return Os grids do projeto.
     */
    public abstract ProjectElementsMap getGrids();

    /**
     * @return Os bancos de dados do próprio projeto.
     */
    public abstract Databases getDatabases();

    /**
     * @return Nova lista dos perfis de WAR (ProjectProfile).
     */
    public List getProfiles()
    {
        List list = new ArrayList();
        // A missing PROFILES element gives an empty list through children(). Each call wraps the
        // elements in new ProjectProfile objects.
        Iterator it = CompFunction.children(this.root.getChild("PROFILES"), "PROFILE").iterator();
        while (it.hasNext())
        {
            list.add(new ProjectProfile((Element) it.next()));
        }
        return list;
    }

    /**
     * @return Ids das funções registradas.
     */
    public Collection getFunctionsId()
    {
        List list = new ArrayList();
        Iterator it = CompFunction.children(this.root.getChild("FUNCTIONS"), "FUNCTION").iterator();
        while (it.hasNext())
        {
            // Ids are listed in file order, and duplicate FUNCTION entries appear more than once.
            list.add(CompFunction.getAttr((Element) it.next(), "ID"));
        }
        return list;
    }

    /**
     * @param id Id da função.
     *
     * @return Nome da classe da função, ou "".
     */
    public String getFunction(String id)
    {
        // Only the first FUNCTION with this ID is consulted.
        Element function = CompFunction.findChild(this.root.getChild("FUNCTIONS"), "FUNCTION", "ID", id);
        return CompFunction.getAttr(function, "CLASS");
    }

    /**
     * Registra uma função, ou substitui a classe de uma já registrada.
     *
     * @param id Id da função.
     * @param className Nome da classe.
     */
    public void addFunction(String id, String className)
    {
        // Null is stored as ""; FUNCTIONS is created when missing, and an existing entry with this
        // ID is reused, so this method never adds a second one.
        id = (id == null) ? "" : id;
        Element functions = CompFunction.getChild(this.root, "FUNCTIONS");
        Element function = CompFunction.findOrAddChild(functions, "FUNCTION", "ID", id);
        function.setAttribute("CLASS", (className == null) ? "" : className);
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Ids dos parâmetros de inicialização deste projeto e perfil.
     */
    public Set getInitParamIds(String profile)
    {
        // The LinkedHashSet keeps file order and collapses duplicate PARAM ids into one.
        Set ids = new LinkedHashSet();
        // With create false, reading never adds PROFILES, PROFILE or INITPARAMS elements; an
        // unknown profile gives an empty set.
        Iterator it = CompFunction.children(getInitParams(profile, false), "PARAM").iterator();
        while (it.hasNext())
        {
            ids.add(CompFunction.getAttr((Element) it.next(), "ID"));
        }
        return ids;
    }

    /**
     * @param id Id do parâmetro.
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return O valor gravado para exatamente esse perfil, ou "".
     */
    public String getInitParam(String id, String profile)
    {
        // There is no fallback to the base: a profile without this PARAM gives "" even when the
        // base defines it.
        Element param = CompFunction.findChild(getInitParams(profile, false), "PARAM", "ID", id);
        return (param == null) ? "" : param.getText();
    }

    /**
     * Inclui ou substitui um parâmetro de inicialização.
     *
     * @param id Id do parâmetro.
     * @param value Valor do parâmetro.
     * @param profile Perfil de WAR, "" para a base.
     */
    public void addInitParam(String id, String value, String profile)
    {
        id = (id == null) ? "" : id;
        // With create true, the PROFILES, PROFILE and INITPARAMS elements are built as needed
        // before the PARAM is found or added.
        Element param = CompFunction.findOrAddChild(getInitParams(profile, true), "PARAM", "ID", id);
        param.setText((value == null) ? "" : value);
    }

    /**
     * Inclui ou substitui um parâmetro de inicialização da base.
     *
     * @param id Id do parâmetro.
     * @param value Valor do parâmetro.
     */
    public void addInitParam(String id, String value)
    {
        addInitParam(id, value, "");
    }

    /**
     * Remove um parâmetro de inicialização.
     *
     * @param id Id do parâmetro.
     * @param profile Perfil de WAR, "" para a base.
     */
    public void removeInitParam(String id, String profile)
    {
        // Every PARAM with this ID is removed, duplicates included. When the INITPARAMS element is
        // absent, nothing is created or removed.
        CompFunction.removeChildren(getInitParams(profile, false), "PARAM", "ID", id);
    }

    /**
     * @return Página de login, com ".wsp", ou "".
     */
    public String getLoginPage()
    {
        // Login getters read without creating LOGIN; only the setters add it on first write.
        return CompFunction.getText(this.root.getChild("LOGIN"), "PAGE");
    }

    /**
     * @param loginPage Página de login, com ".wsp", ou "".
     */
    public void setLoginPage(String loginPage)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "PAGE", loginPage);
    }

    /**
     * @return "ON" quando o login está ativo, ou "".
     */
    public String getLoginActive()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "ACTIVE");
    }

    /**
     * @param loginActive "ON" quando o login está ativo, ou "".
     */
    public void setLoginActive(String loginActive)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "ACTIVE", loginActive);
    }

    /**
     * @return "ON" quando a senha é codificada em MD5, ou "".
     */
    public String getLoginMD5()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "MD5");
    }

    /**
     * @param loginMD5 "ON" quando a senha é codificada em MD5, ou "".
     */
    public void setLoginMD5(String loginMD5)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "MD5", loginMD5);
    }

    /**
     * @return Id do banco de dados do login.
     */
    public String getLoginDatabase()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "DATABASE");
    }

    /**
     * @param loginDatabase Id do banco de dados do login.
     */
    public void setLoginDatabase(String loginDatabase)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "DATABASE", loginDatabase);
    }

    /**
     * @return Página de troca de senha, com ".wsp", ou "".
     */
    public String getLoginChangePass()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "CHANGEPASS");
    }

    /**
     * @param loginChangePass Página de troca de senha, com ".wsp", ou "".
     */
    public void setLoginChangePass(String loginChangePass)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "CHANGEPASS", loginChangePass);
    }

    /**
     * @return Mensagem de login inválido.
     */
    public String getLoginMessage()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "MESSAGE");
    }

    /**
     * @param loginMessage Mensagem de login inválido.
     */
    public void setLoginMessage(String loginMessage)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "MESSAGE", loginMessage);
    }

    /**
     * @return Instrução SQL do login.
     */
    public String getLoginSql()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "SQL");
    }

    /**
     * @param loginSql Instrução SQL do login.
     */
    public void setLoginSql(String loginSql)
    {
        // Only the SQL is written as CDATA, so quotes and angle brackets stay readable in the
        // file; the other login fields are plain text.
        CompFunction.setCData(CompFunction.getChild(this.root, "LOGIN"), "SQL", loginSql);
    }

    /**
     * @return Caracteres filtrados nas variáveis do SQL do login.
     */
    public String getLoginSqlFilter()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "SQLFILTER");
    }

    /**
     * @param loginSqlFilter Caracteres filtrados nas variáveis do SQL do login.
     */
    public void setLoginSqlFilter(String loginSqlFilter)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "SQLFILTER", loginSqlFilter);
    }

    /**
     * @return "DBUSER" ou "".
     */
    public String getLoginType()
    {
        return CompFunction.getText(this.root.getChild("LOGIN"), "TYPE");
    }

    /**
     * @param loginType "DBUSER" ou "".
     */
    public void setLoginType(String loginType)
    {
        CompFunction.setText(CompFunction.getChild(this.root, "LOGIN"), "TYPE", loginType);
    }

    /**
     * Elemento INITPARAMS da base ou de um perfil.
     *
     * @param profile Perfil de WAR, "" para a base.
     * @param create Cria os elementos que faltam.
     */
    private Element getInitParams(String profile, boolean create)
    {
        Element owner = this.root;
        if ((profile != null) && !profile.equals(""))
        {
            // PROFILES is added only when create is true; otherwise a missing PROFILES reaches
            // getProfile as null, and the lookup finds nothing.
            Element profiles = create ? CompFunction.getChild(this.root, "PROFILES") : this.root.getChild("PROFILES");
            owner = CompFunction.getProfile(profiles, profile, create);
            // Null here means the profile does not exist and nothing was created; callers must
            // accept a null INITPARAMS.
            if (owner == null)
            {
                return null;
            }
        }
        // When reading, this returns null if INITPARAMS is absent.
        return create ? CompFunction.getChild(owner, "INITPARAMS") : owner.getChild("INITPARAMS");
    }
}

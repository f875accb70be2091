package br.com.prisara.component;

import org.jdom.Element;

/**
 * Definição de uma página (definitions/pages/&lt;id&gt;.xml).<br>
 * <br>
 * As configurações ficam em DEFINITION/&lt;NOME&gt; e as listas de ações em
 * PREPAGE e POSPAGE.
 */
public class Page extends ProjectElement
{
    /**
     * Ações de pré-página (criadas sob demanda).
     */
    private PrePageAction prePage;

    /**
     * Ações de pós-página (criadas sob demanda).
     */
    private PosPageAction posPage;

    /**
     * Cria uma página nova, com raiz PAGE.
     *
     * @param id Id da página, por exemplo "adm/cad".
     */
    public Page(String id)
    {
        // The root is named PAGE, and setId writes the id into the ID attribute of that root.
        super(new Element("PAGE"));
        setId(id);
    }

    /**
     * Envolve uma definição existente (o nome da raiz não é verificado).
     *
     * @param root Elemento raiz da definição.
     */
    public Page(Element root)
    {
        // Any root is accepted as is. Settings and action lists are read from it and written into
        // it directly.
        super(root);
    }

    /**
     * @return Ações de pré-página, nunca null.
     */
    public AbstractPageAction getPrePage()
    {
        // This creates an empty PREPAGE child when none exists, so even a read can change the XML.
        Element pre = getActionElement("PREPAGE");
        // The cached wrapper is rebuilt when the element it holds is no longer the current PREPAGE
        // child, for example after that child was replaced.
        if ((this.prePage == null) || (this.prePage.element != pre))
        {
            this.prePage = new PrePageAction(pre, this);
        }
        return this.prePage;
    }

    /**
     * @return Ações de pós-página, nunca null.
     */
    public AbstractPageAction getPosPage()
    {
        // Same rule as getPrePage, applied to POSPAGE.
        Element pos = getActionElement("POSPAGE");
        if ((this.posPage == null) || (this.posPage.element != pos))
        {
            this.posPage = new PosPageAction(pos, this);
        }
        return this.posPage;
    }

    /**
     * @return Nome da página de erro, sem ".wsp", ou "".
     */
    public String getErrorPageName()
    {
        // The value is trimmed before the suffix check, so " erro.WSP " gives "erro".
        String name = getDefinition("ERRORPAGENAME").trim();
        // The suffix match ignores case, and only one ".wsp" is removed.
        if (name.toLowerCase().endsWith(".wsp"))
        {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * @param name Nome da página de erro, sem ".wsp", ou "".
     */
    public void setErrorPageName(String name)
    {
        setDefinition("ERRORPAGENAME", name);
    }

    /**
     * @return true quando esta é uma página de erro.
     */
    public boolean isErrorPage()
    {
        // Any value other than "ON" in any case, including a missing one, reads as false.
        return getDefinition("ERRORPAGE").equalsIgnoreCase("ON");
    }

    /**
     * @param errorPage true quando esta é uma página de erro.
     */
    public void setErrorPage(boolean errorPage)
    {
        // Stored as "ON" or "OFF", never as true or false.
        setDefinition("ERRORPAGE", errorPage ? "ON" : "OFF");
    }

    /**
     * @return Título da página.
     */
    public String getTitle()
    {
        return getDefinition("TITLE");
    }

    /**
     * @param title Título da página.
     */
    public void setTitle(String title)
    {
        setDefinition("TITLE", title);
    }

    /**
     * @return "ON" quando a página exige segurança.
     */
    public String getSecurity()
    {
        return getDefinition("SECURITY");
    }

    /**
     * @param security "ON" ou "OFF".
     */
    public void setSecurity(String security)
    {
        setDefinition("SECURITY", security);
    }

    /**
     * @return "ON" quando a página dispensa login.
     */
    public String getNoLogin()
    {
        return getDefinition("NOLOGIN");
    }

    /**
     * @param noLogin "ON" ou "OFF".
     */
    public void setNoLogin(String noLogin)
    {
        setDefinition("NOLOGIN", noLogin);
    }

    /**
     * @return "ON" quando é uma página de sistema.
     */
    public String getSysPage()
    {
        return getDefinition("SYSPAGE");
    }

    /**
     * @param sysPage "ON" ou "OFF".
     */
    public void setSysPage(String sysPage)
    {
        setDefinition("SYSPAGE", sysPage);
    }

    /**
     * @return Tipo do conteúdo, por exemplo "html".
     */
    public String getMime()
    {
        return getDefinition("MIME");
    }

    /**
     * @param mime Tipo do conteúdo, por exemplo "html" ou "text/javascript".
     */
    public void setMime(String mime)
    {
        setDefinition("MIME", mime);
    }

    /**
     * @return "true" quando o navegador pode guardar a página.
     */
    public String getBrowserCache()
    {
        return getDefinition("BROWSERCACHE");
    }

    /**
     * @param browserCache "true" ou "false".
     */
    public void setBrowserCache(String browserCache)
    {
        setDefinition("BROWSERCACHE", browserCache);
    }

    /**
     * @return true quando a página é gerada como JSF (xhtml).
     */
    public boolean isJsf()
    {
        // As in isErrorPage, only "ON" in any case reads as true.
        return getDefinition("JSF").equalsIgnoreCase("ON");
    }

    /**
     * @param jsf true para gerar a página como JSF (xhtml).
     */
    public void setJsf(boolean jsf)
    {
        setDefinition("JSF", jsf ? "ON" : "OFF");
    }

    /**
     * @return "ON" para incluir /rerender.jsp na página.
     */
    public String getRerender()
    {
        return getDefinition("RERENDER");
    }

    /**
     * Páginas são geradas pelo JspGenerator.
     *
     * @return "".
     */
    public String toJSP()
    {
        // Always empty. Pages produce no JSP through this method.
        return "";
    }

    /**
     * Filho PREPAGE ou POSPAGE da raiz, criado quando ausente.
     */
    private Element getActionElement(String name)
    {
        Element root = getElement();
        // Only the first child with this name is used.
        Element ele = root.getChild(name);
        if (ele == null)
        {
            ele = new Element(name);
            root.addContent(ele);
        }
        return ele;
    }

    /**
     * Lê DEFINITION/name, "" quando ausente.
     */
    private String getDefinition(String name)
    {
        // A missing DEFINITION or a missing child gives "", so the getters never return null.
        Element def = getElement().getChild("DEFINITION");
        if (def == null)
        {
            return "";
        }
        String text = def.getChildText(name);
        return (text == null) ? "" : text;
    }

    /**
     * Grava DEFINITION/name, criando os elementos quando necessário.
     */
    private void setDefinition(String name, String value)
    {
        Element root = getElement();
        Element def = root.getChild("DEFINITION");
        if (def == null)
        {
            def = new Element("DEFINITION");
            root.addContent(def);
        }
        Element ele = def.getChild(name);
        if (ele == null)
        {
            ele = new Element(name);
            def.addContent(ele);
        }
        // A null value is stored as empty text. setText replaces any earlier content.
        ele.setText((value == null) ? "" : value);
    }
}

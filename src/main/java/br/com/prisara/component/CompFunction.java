package br.com.prisara.component;

import br.com.prisara.util.Encrypter;
import br.com.prisara.xml.XMLFunction;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Funções estáticas de apoio aos geradores de JSP e às classes de
 * componentes.
 */
public class CompFunction
{
    /**
     * Projeto para o qual o código JSP é gerado, por thread.
     */
    private static final InheritableThreadLocal PROJECT = new InheritableThreadLocal();

    /**
     * Último projeto definido, usado quando a thread não definiu nenhum.
     */
    private static volatile AbstractProject lastProject;

    /**
     * Define o projeto para o qual os próximos toJSP() geram código.
     *
     * @param project O projeto, pode ser null.
     */
    public static void setProject(AbstractProject project)
    {
        // The thread-local value is inherited by threads created after this call. lastProject is
        // shared, so any thread without its own value sees whichever project was set last by any
        // thread.
        PROJECT.set(project);
        lastProject = project;
    }

    /**
     * Retorna o projeto para o qual o código JSP é gerado.
     *
     * @return o projeto da thread atual, ou o último definido.
     */
    public static AbstractProject getProject()
    {
        AbstractProject project = (AbstractProject) PROJECT.get();
        // A thread that never set a project, or set null, falls back to the global last value.
        return (project != null) ? project : lastProject;
    }

    /**
     * Acrescenta um comando JSP que atribui uma propriedade de um bean.
     *
     * @param out Destino do código.
     * @param bean Nome do bean.
     * @param property Nome da propriedade.
     * @param value Valor da propriedade.
     */
    public static void setProperty(StringBuffer out, String bean, String property, String value)
    {
        out.append("<jsp:setProperty name=\"").append(bean);
        out.append("\" property=\"").append(property);
        // Only the value is escaped; bean and property are written as given and must not contain
        // double quotes.
        out.append("\" value=\"").append(filterTagAttribute(value));
        out.append("\"/>\n");
    }

    /**
     * Monta os comandos JSP que atribuem as propriedades de uma página.
     *
     * @param page A página.
     * @param beanName Nome do bean da página.
     *
     * @return o código JSP.
     */
    public static String setProperties(Page page, String beanName)
    {
        StringBuffer out = new StringBuffer();
        // A page without DEFINITION passes null here, and getText receives it directly.
        Element def = page.getElement().getChild("DEFINITION");
        setProperty(out, beanName, "title", page.getTitle());
        setProperty(out, beanName, "mime", getText(def, "MIME"));
        setProperty(out, beanName, "browserCache", getText(def, "BROWSERCACHE"));
        setProperty(out, beanName, "security", page.getSecurity());
        setProperty(out, beanName, "noLogin", page.getNoLogin());
        return out.toString();
    }

    /**
     * Protege um valor para uso dentro de um atributo de tag JSP entre aspas
     * duplas.
     *
     * @param value O valor.
     *
     * @return o valor protegido, nunca null.
     */
    public static String filterTagAttribute(String value)
    {
        if (value == null)
        {
            return "";
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes would be
        // doubled too. Example: a"b becomes a\"b, not a\\"b.
        String resp = value.replace("\\", "\\\\");
        resp = resp.replace("\"", "\\\"");
        resp = resp.replace("'", "\\'");
        // These replacements break scriptlet delimiters and EL openers, so a value cannot start
        // JSP code. Example: ${x} becomes \${x}.
        resp = resp.replace("<%", "<\\%");
        resp = resp.replace("%>", "%\\>");
        resp = resp.replace("${", "\\${");
        resp = resp.replace("#{", "\\#{");
        return resp;
    }

    // ---------------------------------------------------------------------
    // uso interno do pacote
    // ---------------------------------------------------------------------

    /**
     * Texto do filho de um elemento, ou "".
     */
    static String getText(Element parent, String name)
    {
        return XMLFunction.getElemValue(parent, name);
    }

    /**
     * Atribui o texto do filho de um elemento, criando o filho quando falta.
     */
    static void setText(Element parent, String name, String value)
    {
        // The child is created when missing, and null is stored as empty text.
        getChild(parent, name).setText((value == null) ? "" : value);
    }

    /**
     * Atribui o texto do filho de um elemento como uma seção CDATA.
     */
    static void setCData(Element parent, String name, String value)
    {
        Element child = getChild(parent, name);
        // Old text and CDATA are cleared first, so the new value replaces the content instead of
        // appending. For null or "", the child is kept, but left empty.
        child.removeContent();
        if ((value == null) || value.equals(""))
        {
            return;
        }
        // A CDATA section cannot contain "]]>"; such values are stored as ordinary escaped text.
        if (value.indexOf("]]>") == -1)
        {
            child.addContent(new CDATA(value));
        }
        else
        {
            child.setText(value);
        }
    }

    /**
     * Filho de um elemento, criado quando falta.
     */
    static Element getChild(Element parent, String name)
    {
        Element child = parent.getChild(name);
        if (child == null)
        {
            child = new Element(name);
            parent.addContent(child);
        }
        return child;
    }

    /**
     * Valor de um atributo, ou "".
     */
    static String getAttr(Element element, String name)
    {
        return XMLFunction.getAttrValue(element, name);
    }

    /**
     * Filhos com o nome dado; lista vazia quando o pai é null.
     */
    static List children(Element parent, String name)
    {
        // EMPTY_LIST is immutable, so callers must not add to the result.
        return (parent == null) ? Collections.EMPTY_LIST : parent.getChildren(name);
    }

    /**
     * Primeiro filho com o nome e o valor de atributo dados, ou null.
     */
    static Element findChild(Element parent, String name, String attr, String value)
    {
        Iterator it = children(parent, name).iterator();
        while (it.hasNext())
        {
            Element child = (Element) it.next();
            // The comparison is exact and case-sensitive; a null value never matches.
            if (getAttr(child, attr).equals(value))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Primeiro filho com o nome e o valor de atributo dados, criado quando
     * falta.
     */
    static Element findOrAddChild(Element parent, String name, String attr, String value)
    {
        Element child = findChild(parent, name, attr, value);
        if (child == null)
        {
            child = new Element(name);
            child.setAttribute(attr, value);
            // A new child is appended after the existing content.
            parent.addContent(child);
        }
        return child;
    }

    /**
     * Remove os filhos com o nome e o valor de atributo dados.
     */
    static void removeChildren(Element parent, String name, String attr, String value)
    {
        // The search restarts after each removal instead of iterating the live child list while it
        // changes.
        Element child = findChild(parent, name, attr, value);
        while (child != null)
        {
            parent.removeContent(child);
            child = findChild(parent, name, attr, value);
        }
    }

    /**
     * Cria a raiz desanexada de uma definição, com TYPE como primeiro
     * atributo.
     */
    static Element newRoot(String name, String type, String id)
    {
        Element root = new Element(name);
        if (type != null)
        {
            // JDOM keeps attributes in insertion order, and tag() emits them in that order, so
            // TYPE comes before ID in the generated tag.
            root.setAttribute("TYPE", type);
        }
        root.setAttribute("ID", (id == null) ? "" : id);
        return root;
    }

    /**
     * Elemento com os valores de um perfil (PROFILE@ID), ou o próprio
     * elemento para o perfil "". Null quando o perfil não existe e create é
     * false.
     */
    static Element getProfile(Element element, String profile, boolean create)
    {
        if ((profile == null) || profile.equals(""))
        {
            return element;
        }
        // With create true, element must be non-null, because the PROFILE child is added to it.
        return create ? findOrAddChild(element, "PROFILE", "ID", profile) : findChild(element, "PROFILE", "ID", profile);
    }

    /**
     * Valor de uma propriedade por perfil: o do perfil, quando definido, ou o
     * da base.
     */
    static String getProfileText(Element element, String name, String profile)
    {
        // An empty profile value falls back to the base, so a profile cannot override a base value
        // with "". Example: base MIME text/html with profile MIME "" gives text/html.
        String value = getText(getProfile(element, profile, false), name);
        return value.equals("") ? getText(element, name) : value;
    }

    /**
     * Atribui uma propriedade de um perfil ("" para a base).
     */
    static void setProfileText(Element element, String name, String value, String profile)
    {
        setText(getProfile(element, profile, true), name, value);
    }

    /**
     * Elemento USER de um perfil, ou o da base quando o perfil não tem um.
     */
    static Element getProfileUser(Element element, String profile)
    {
        Element user = null;
        Element prof = getProfile(element, profile, false);
        if (prof != null)
        {
            user = prof.getChild("USER");
        }
        // The base USER is used when the profile or its USER element is missing.
        return (user == null) ? element.getChild("USER") : user;
    }

    /**
     * Senha decodificada de um elemento USER, ou "".
     */
    static String getPass(Element user)
    {
        String pass = getAttr(user, "PASS");
        // An empty PASS skips decoding and returns "".
        return pass.equals("") ? "" : new Encrypter(pass).decodeDES();
    }

    /**
     * Grava o usuário e a senha (codificada em DES) de um perfil; senha ""
     * apaga a senha.
     */
    static void setUser(Element element, String user, String pass, String profile)
    {
        Element usr = getChild(getProfile(element, profile, true), "USER");
        usr.setAttribute("ID", (user == null) ? "" : user);
        // "" removes the PASS attribute instead of storing an encoded empty string.
        if ((pass == null) || pass.equals(""))
        {
            usr.removeAttribute("PASS");
        }
        else
        {
            usr.setAttribute("PASS", new Encrypter(pass).encodeDES());
        }
    }

    /**
     * "ON" para true e "OFF" para false.
     */
    static String flag(boolean on)
    {
        return on ? "ON" : "OFF";
    }

    /**
     * Monta o código JSP de um elemento: um comentário com a descrição, o
     * teste da condição (omitido quando é "" ou "true") e uma tag com o nome
     * da raiz e as propriedades como atributos. Filhos compostos viram tags
     * internas.
     *
     * @param root Raiz da definição.
     * @param skip Nomes de filhos que não são propriedades de execução.
     */
    static String toTag(Element root, String[] skip)
    {
        // The condition is trimmed so that " true " also counts as unconditional.
        String cond = getText(root, "CONDITION").trim();
        return jspStart(getText(root, "DESCRIPTION"), cond) + tag(root, skip, false) + jspEnd(cond);
    }

    /**
     * Início do código JSP: comentário com a descrição e abertura do teste
     * da condição (omitido quando é "" ou "true").
     */
    static String jspStart(String desc, String cond)
    {
        StringBuffer jsp = new StringBuffer();
        // A "--%>" inside the description would close the JSP comment early, so it is split into
        // "- -%>".
        jsp.append("\n<%-- ").append(desc.replace("--%>", "- -%>")).append(" --%>\n");
        if (isConditional(cond))
        {
            jsp.append("<wi:if test=\"").append(filterTagAttribute(cond)).append("\">\n");
        }
        return jsp.toString();
    }

    /**
     * Final do código JSP: fechamento do teste da condição.
     */
    static String jspEnd(String cond)
    {
        return isConditional(cond) ? "</wi:if>\n" : "";
    }

    /**
     * Tag JSP com o nome da raiz e as propriedades como atributos; filhos
     * compostos viram tags internas.
     *
     * @param root Raiz da definição ou item de ação.
     * @param skip Nomes de filhos, além de DESCRIPTION e CONDITION, que não
     *        são propriedades de execução.
     * @param item true para um item de ação: o atributo SEQ não é
     *        propriedade e nenhum filho recebe o prefixo "wi".
     */
    static String tag(Element root, String[] skip, boolean item)
    {
        // The tag name is the root name in lower case, for example COMBO becomes wi:combo.
        String tag = "wi:" + root.getName().toLowerCase();
        StringBuffer attrs = new StringBuffer();
        StringBuffer body = new StringBuffer();

        Iterator it = root.getAttributes().iterator();
        while (it.hasNext())
        {
            Attribute attr = (Attribute) it.next();
            // SEQ is dropped only for action items; definition roots keep it.
            if (!item || !attr.getName().equalsIgnoreCase("SEQ"))
            {
                appendAttribute(attrs, attr.getName(), attr.getValue());
            }
        }

        it = root.getChildren().iterator();
        while (it.hasNext())
        {
            Element child = (Element) it.next();
            // Names are upper-cased before matching, so skip entries must be written in upper
            // case.
            String name = child.getName().toUpperCase();
            boolean skipped = name.equals("DESCRIPTION") || name.equals("CONDITION");
            for (int i = 0; i < skip.length; i++)
            {
                skipped = skipped || name.equals(skip[i]);
            }
            if (skipped)
            {
                continue;
            }
            List subs = child.getChildren();
            // Leaf children become attributes. A child with sub-elements becomes one nested tag
            // per sub-element, and the child's own name is not emitted.
            if (subs.isEmpty())
            {
                // um filho com o nome de um atributo da raiz (ex.: TYPE) recebe o prefixo "wi"
                String attrName = child.getName();
                // A leaf with the same name as a root attribute is renamed to avoid a duplicate,
                // for example a TYPE child becomes witype.
                if (!item && (root.getAttribute(attrName) != null))
                {
                    attrName = "wi" + attrName;
                }
                appendAttribute(attrs, attrName, child.getText());
                continue;
            }
            Iterator its = subs.iterator();
            while (its.hasNext())
            {
                Element sub = (Element) its.next();
                StringBuffer subAttrs = new StringBuffer();
                Iterator ita = sub.getAttributes().iterator();
                while (ita.hasNext())
                {
                    Attribute attr = (Attribute) ita.next();
                    appendAttribute(subAttrs, attr.getName(), attr.getValue());
                }
                // The sub-element text becomes a value attribute, and any deeper elements below it
                // are ignored.
                appendAttribute(subAttrs, "value", sub.getText());
                body.append("<wi:").append(sub.getName().toLowerCase());
                body.append(subAttrs).append("\n/>\n");
            }
        }

        StringBuffer jsp = new StringBuffer();
        jsp.append("<").append(tag).append(attrs);
        // Without nested tags, the tag is self-closing.
        if (body.length() == 0)
        {
            jsp.append("\n/>\n");
        }
        else
        {
            jsp.append("\n>\n").append(body).append("</").append(tag).append(">\n");
        }
        return jsp.toString();
    }

    /**
     * A condição exige o teste wi:if (não é vazia nem "true").
     */
    private static boolean isConditional(String cond)
    {
        // The condition is trimmed again here, because jspStart and jspEnd can be called with
        // untrimmed text.
        cond = cond.trim();
        return !cond.equals("") && !cond.equalsIgnoreCase("true");
    }

    /**
     * Acrescenta um atributo de tag JSP, quando o valor não é vazio.
     */
    private static void appendAttribute(StringBuffer attrs, String name, String value)
    {
        // Empty values are omitted, so "" and a missing property produce the same tag.
        if ((value == null) || value.equals(""))
        {
            return;
        }
        // Attribute names are lower-cased, and each attribute goes on its own line.
        attrs.append("\n  ").append(name.toLowerCase()).append("=\"");
        attrs.append(filterTagAttribute(value)).append("\"");
    }
}

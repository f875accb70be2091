package br.com.prisara.component;

import org.jdom.Element;

/**
 * Definição de uma conexão de banco de dados (DATABASES/DATABASE@ID do
 * project.xml). Os valores podem ser definidos por perfil de WAR (filhos
 * PROFILE@ID); a senha fica codificada em DES em USER@PASS.
 */
public class Database
{
    /**
     * Elemento DATABASE@ID.
     */
    private Element element;

    /**
     * Cria um banco de dados em branco, com id "".
     */
    public Database()
    {
        // Same as new Database(""): a detached element whose ID attribute is present but empty.
        this("");
    }

    /**
     * Cria um banco de dados novo, desanexado.
     *
     * @param id Id.
     */
    public Database(String id)
    {
        this.element = new Element("DATABASE");
        // Null becomes "" so the ID attribute is always written; JDOM refuses a null attribute
        // value.
        this.element.setAttribute("ID", (id == null) ? "" : id);
    }

    /**
     * Envolve um elemento DATABASE existente.
     *
     * @param element Elemento DATABASE.
     */
    public Database(Element element)
    {
        // The element is wrapped, not copied: every setter below changes the caller's element in
        // place.
        this.element = element;
    }

    /**
     * @return O elemento (vivo).
     */
    Element getElement()
    {
        // Package-private so Databases can detach and attach this live element; callers outside
        // the package cannot reach the XML.
        return this.element;
    }

    /**
     * @return Id.
     */
    public String getId()
    {
        return CompFunction.getAttr(this.element, "ID");
    }

    /**
     * @return Descrição (não é por perfil).
     */
    public String getDescription()
    {
        return CompFunction.getText(this.element, "DESCRIPTION");
    }

    /**
     * @param description Descrição (não é por perfil).
     */
    public void setDescription(String description)
    {
        CompFunction.setText(this.element, "DESCRIPTION", description);
    }

    /**
     * @return Tipo de conexão (base).
     */
    public String getType()
    {
        return CompFunction.getText(this.element, "TYPE");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Tipo de conexão do perfil, ou o da base.
     */
    public String getType(String profile)
    {
        return CompFunction.getProfileText(this.element, "TYPE", profile);
    }

    /**
     * @param type Tipo de conexão
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setType(String type, String profile)
    {
        CompFunction.setProfileText(this.element, "TYPE", type, profile);
    }

    /**
     * @return Alias da conexão (base).
     */
    public String getAlias()
    {
        return CompFunction.getText(this.element, "ALIAS");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Alias da conexão do perfil, ou o da base.
     */
    public String getAlias(String profile)
    {
        return CompFunction.getProfileText(this.element, "ALIAS", profile);
    }

    /**
     * @param alias Alias da conexão
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setAlias(String alias, String profile)
    {
        CompFunction.setProfileText(this.element, "ALIAS", alias, profile);
    }

    /**
     * @param alias Alias da conexão (base).
     */
    public void setAlias(String alias)
    {
        setAlias(alias, "");
    }

    /**
     * @return Usuário (base).
     */
    public String getUser()
    {
        // Unlike getType() and the other base getters, which read the child text directly, this
        // goes through the profile lookup with the empty profile.
        return getUser("");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Usuário do perfil, ou o da base.
     */
    public String getUser(String profile)
    {
        // User and password live on the same USER element picked for the profile, and the user
        // name is its ID attribute.
        return CompFunction.getAttr(CompFunction.getProfileUser(this.element, profile), "ID");
    }

    /**
     * @return Senha decodificada (base).
     */
    public String getPass()
    {
        return getPass("");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Senha decodificada do perfil, ou a da base.
     */
    public String getPass(String profile)
    {
        // Decoded from the same USER element that getUser reads, so user and password always come
        // from one profile.
        return CompFunction.getPass(CompFunction.getProfileUser(this.element, profile));
    }

    /**
     * Grava o usuário e a senha; senha "" apaga a senha.
     *
     * @param user Usuário.
     * @param pass Senha, em texto puro.
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setUser(String user, String pass, String profile)
    {
        // User and password are written in one call and have no separate setters, so changing one
        // means passing the other again.
        CompFunction.setUser(this.element, user, pass, profile);
    }

    /**
     * @return Tempo limite de login (base).
     */
    public String getLoginTimeout()
    {
        return CompFunction.getText(this.element, "LOGINTIMEOUT");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Tempo limite de login do perfil, ou o da base.
     */
    public String getLoginTimeout(String profile)
    {
        return CompFunction.getProfileText(this.element, "LOGINTIMEOUT", profile);
    }

    /**
     * @param loginTimeout Tempo limite de login
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setLoginTimeout(String loginTimeout, String profile)
    {
        CompFunction.setProfileText(this.element, "LOGINTIMEOUT", loginTimeout, profile);
    }

    /**
     * @return Tempo limite de consulta (base).
     */
    public String getQueryTimeout()
    {
        return CompFunction.getText(this.element, "QUERYTIMEOUT");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Tempo limite de consulta do perfil, ou o da base.
     */
    public String getQueryTimeout(String profile)
    {
        return CompFunction.getProfileText(this.element, "QUERYTIMEOUT", profile);
    }

    /**
     * @param queryTimeout Tempo limite de consulta
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setQueryTimeout(String queryTimeout, String profile)
    {
        CompFunction.setProfileText(this.element, "QUERYTIMEOUT", queryTimeout, profile);
    }

    /**
     * @return Mensagem de tempo limite de consulta (base).
     */
    public String getQTMessage()
    {
        return CompFunction.getText(this.element, "QTMESSAGE");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Mensagem de tempo limite de consulta do perfil, ou o da base.
     */
    public String getQTMessage(String profile)
    {
        return CompFunction.getProfileText(this.element, "QTMESSAGE", profile);
    }

    /**
     * @param qtMessage Mensagem de tempo limite de consulta
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setQTMessage(String qtMessage, String profile)
    {
        CompFunction.setProfileText(this.element, "QTMESSAGE", qtMessage, profile);
    }

    /**
     * @return Tempo limite de conexão (base).
     */
    public String getConnectionTimeout()
    {
        return CompFunction.getText(this.element, "CONNECTIONTIMEOUT");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Tempo limite de conexão do perfil, ou o da base.
     */
    public String getConnectionTimeout(String profile)
    {
        return CompFunction.getProfileText(this.element, "CONNECTIONTIMEOUT", profile);
    }

    /**
     * @param connectionTimeout Tempo limite de conexão
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setConnectionTimeout(String connectionTimeout, String profile)
    {
        CompFunction.setProfileText(this.element, "CONNECTIONTIMEOUT", connectionTimeout, profile);
    }

    /**
     * @return Máximo de conexões (base).
     */
    public String getMaxConnections()
    {
        return CompFunction.getText(this.element, "MAXCONNECTIONS");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Máximo de conexões do perfil, ou o da base.
     */
    public String getMaxConnections(String profile)
    {
        return CompFunction.getProfileText(this.element, "MAXCONNECTIONS", profile);
    }

    /**
     * @param maxConnections Máximo de conexões
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setMaxConnections(String maxConnections, String profile)
    {
        CompFunction.setProfileText(this.element, "MAXCONNECTIONS", maxConnections, profile);
    }

    /**
     * @return Tempo de log das instruções (base), 10 quando não definido.
     */
    public int getDBTimeLog()
    {
        return getDBTimeLog("");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Tempo de log das instruções do perfil, ou o da base; 10 quando
     *         não definido.
     */
    public int getDBTimeLog(String profile)
    {
        // Trimmed first so a value with surrounding spaces still parses; for example " 25 " gives
        // 25.
        String value = CompFunction.getProfileText(this.element, "DBTIMELOG", profile).trim();
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            // Empty or non-numeric text such as "" or "10s" gives 10, and so does a value beyond
            // int range such as "3000000000"; negative numbers parse and are returned as they are.
            return 10;
        }
    }

    /**
     * @param dbTimeLog Tempo de log das instruções.
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setDBTimeLog(int dbTimeLog, String profile)
    {
        // Stored as decimal text, so 30 becomes "30", which getDBTimeLog parses back.
        CompFunction.setProfileText(this.element, "DBTIMELOG", String.valueOf(dbTimeLog), profile);
    }
}

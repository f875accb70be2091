package br.com.prisara.component;

import org.jdom.Element;

/**
 * Definição de um servidor (FTP, POP3, SMTP, IMAP, SOCKET, WEBSERVICE...),
 * em HOSTS/HOST@ID do project.xml. Os valores podem ser definidos por perfil
 * de WAR (filhos PROFILE@ID); a senha fica codificada em DES em USER@PASS.
 */
public class Host
{
    /**
     * Elemento HOST@ID.
     */
    private Element element;

    /**
     * Cria um host em branco, com id "".
     */
    public Host()
    {
        // Delegates with "" so the ID attribute is present even on a blank host.
        this("");
    }

    /**
     * Cria um host novo, desanexado.
     *
     * @param id Id.
     */
    public Host(String id)
    {
        this.element = new Element("HOST");
        // A null id becomes "", so ID is always set and getId has a string to return.
        this.element.setAttribute("ID", (id == null) ? "" : id);
    }

    /**
     * Envolve um elemento HOST existente.
     *
     * @param element Elemento HOST.
     */
    public Host(Element element)
    {
        // The element is kept, not copied, so every setter edits it in place.
        this.element = element;
    }

    /**
     * @return O elemento HOST (vivo), que o contêiner de hosts anexa.
     */
    public Element getElement()
    {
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
     * @return Protocolo, por exemplo FTP (não é por perfil).
     */
    public String getProtocol()
    {
        return CompFunction.getText(this.element, "PROTOCOL");
    }

    /**
     * @param protocol Protocolo, por exemplo FTP (não é por perfil).
     */
    public void setProtocol(String protocol)
    {
        CompFunction.setText(this.element, "PROTOCOL", protocol);
    }

    /**
     * @return Endereço (base).
     */
    public String getAddress()
    {
        // Reads only the base ADDRESS and ignores profiles. Use getAddress(profile) to get a WAR
        // profile's value.
        return CompFunction.getText(this.element, "ADDRESS");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Endereço do perfil, ou o da base.
     */
    public String getAddress(String profile)
    {
        return CompFunction.getProfileText(this.element, "ADDRESS", profile);
    }

    /**
     * @param address Endereço
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setAddress(String address, String profile)
    {
        CompFunction.setProfileText(this.element, "ADDRESS", address, profile);
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Porta do perfil, ou o da base.
     */
    public String getPort(String profile)
    {
        return CompFunction.getProfileText(this.element, "PORT", profile);
    }

    /**
     * @param port Porta
     * @param profile Perfil de WAR, "" para a base.
     */
    public void setPort(String port, String profile)
    {
        CompFunction.setProfileText(this.element, "PORT", port, profile);
    }

    /**
     * @return Usuário (base).
     */
    public String getUser()
    {
        // Base value only, and no profile override is consulted.
        return getUser("");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Usuário do perfil, ou o da base.
     */
    public String getUser(String profile)
    {
        return CompFunction.getAttr(CompFunction.getProfileUser(this.element, profile), "ID");
    }

    /**
     * @return Senha decodificada (base).
     */
    public String getPass()
    {
        // Base value only, and no profile override is consulted.
        return getPass("");
    }

    /**
     * @param profile Perfil de WAR, "" para a base.
     *
     * @return Senha decodificada do perfil, ou a da base.
     */
    public String getPass(String profile)
    {
        // Decoding happens in CompFunction.getPass, and the XML holds only the encoded form.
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
        // Pass plain text and leave the encoding to CompFunction.setUser. An already encoded
        // password would be encoded twice.
        CompFunction.setUser(this.element, user, pass, profile);
    }
}

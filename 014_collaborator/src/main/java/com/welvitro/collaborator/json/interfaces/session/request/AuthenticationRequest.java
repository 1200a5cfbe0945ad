/*
 * Declares get/set pairs for three strings, login, ticket and source, which an implementing class
 * carries together.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public interface AuthenticationRequest {
    String getLogin();

    void setLogin(String login);

    String getTicket();

    void setTicket(String ticket);

    String getSource();

    void setSource(String source);
}

/*
 * Declares get/set pairs for a login and a password, both plain strings.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public interface LoginTicketRequest {
    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);
}

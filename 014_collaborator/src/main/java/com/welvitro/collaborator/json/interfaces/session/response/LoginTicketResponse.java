/*
 * Exposes a single login ticket string for reading only, since the interface declares no setter.
 */
package com.welvitro.collaborator.json.interfaces.session.response;

public interface LoginTicketResponse {
    String getLoginTicket();
}

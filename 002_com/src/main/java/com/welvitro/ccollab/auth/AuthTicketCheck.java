package com.welvitro.ccollab.auth;

import org.apache.catalina.connector.Request;

/**
 * Authenticates a request by the login ticket it carries.
 */
public interface AuthTicketCheck {

    /**
     * @return true if the request's ticket authenticated it and a principal was set on its session
     */
    boolean authenticate(Request request);
}

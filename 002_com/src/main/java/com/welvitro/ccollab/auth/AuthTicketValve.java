package com.welvitro.ccollab.auth;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Valve that lets the web application's ticket check authenticate a request before it goes down
 * the pipeline. The web application registers its check while it runs.
 */
public class AuthTicketValve extends ValveBase {

    private static volatile AuthTicketCheck checker;

    public static void setChecker(AuthTicketCheck check) {
        checker = check;
    }

    public void invoke(Request request, Response response) throws IOException, ServletException {
        AuthTicketCheck check = checker;
        if (check != null) {
            check.authenticate(request);
        }
        getNext().invoke(request, response);
    }
}

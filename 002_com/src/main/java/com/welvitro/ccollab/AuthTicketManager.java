/*
 * Manages login tickets through the shared Engine. It looks tickets up by id or by user, checks a
 * ticket id against a login name, reuses or creates a ticket for a user, and expires a ticket by
 * giving it a negative time to live. Lookups by login name go through getUserByLogin, which logs a
 * warning and yields null for an unknown login.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.Strings;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthTicketManager {
    private static final Log LOG = LogFactory.getLog(AuthTicketManager.class);

    private final Engine engine;

    public AuthTicketManager(Engine engine) {
        this.engine = engine;
    }

    /**
     * Invalidates the given ticket by giving it a negative time to live and saving it.
     */
    public void invalidateTicket(LoginTicket ticket) {
        if (null != ticket) {
            // A negative time to live is what marks the ticket invalid, and save(true) stores that
            // change.
            ticket.setTimeToLiveSeconds(-1);
            ticket.save(true);
        }
    }

    /**
     * Finds a ticket with the given externalized ticket id.
     */
    public LoginTicket loadTicketById(String ticketId) {
        return engine.loginTicketFindById(ticketId);
    }

    /**
     * Verifies that the given ticket ID is valid, is not expired, and corresponds to the specified login name.
     */
    public boolean ticketIsValid(String userLogin, String ticketID) {
        LoginTicket ticket = loadTicketById(ticketID);
        if (ticket == null) {
            return false;
        }
        if (ticket.isExpired()) {
            return false;
        }
        // Login names are compared without regard to case, so "Alice" matches a ticket held by
        // "alice". A null userLogin matches only a ticket whose user name is also null.
        return StringUtils.equalsIgnoreCase(ticket.getUsername(), userLogin);
    }

    public LoginTicket loadTicketByUsername(String username) {
        User user = getUserByLogin(username);
        // An unknown login returns null here without querying tickets by user.
        return null == user ? null : engine.loginTicketFindByUser(user);
    }

    public LoginTicket issueTicketWithDefaultTtl(String username) {
        LoginTicket ticket = loadTicketByUsername(username);
        // An unexpired ticket is reused as is. Otherwise a new one is created with the system-wide
        // default time to live taken from the system globals.
        if (null == ticket || ticket.isExpired()) {
            User user = getUserByLogin(username);
            ticket = engine.loginTicketCreate(user, engine.getSystemGlobals().getLoginTicketTtlSeconds());
        }
        return ticket;
    }

    private User getUserByLogin(String username) {
        User user = engine.userByLogin(username);
        if (null == user) {
            LOG.warn(Strings.substitute("User with login name \"{0}\" not found.", new String[]{username}));
            return null;
        }
        return user;
    }

    /**
     * The id must be exactly 32 ASCII letters or digits. matches() requires the whole string to
     * fit, so a 33-character id or one containing a dash fails.
     */
    private static final Pattern TICKET_ID_PATTERN = Pattern.compile("[a-zA-Z0-9]{32}");

    public static boolean isValidTicketPattern(String ticketId) {
        // Callers must not pass null, since Pattern.matcher rejects it with a
        // NullPointerException.
        return TICKET_ID_PATTERN.matcher(ticketId).matches();
    }
}

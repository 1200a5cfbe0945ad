/*
 * Manages a client's session on the per-request context. It issues login tickets after checking a
 * password, authenticates calls from a login and ticket, stores request metadata, and invalidates
 * tickets on logout. getLoginTicket and authenticate both end by storing the user in the context.
 * That stored user is what requireUser and checkAdmin read in the other services. The ticket id
 * returned by getLoginTicket is what authenticate and logout expect in their requests.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.SessionService;
import com.welvitro.jsonrpc.session.AuthenticationRequest;
import com.welvitro.jsonrpc.session.LoginTicketRequest;
import com.welvitro.jsonrpc.session.LoginTicketResponse;
import com.welvitro.jsonrpc.session.Metadata;

/**
 * @exclude
 */
public class SessionServiceImpl extends ServiceImpl implements SessionService, Service {

  @Override
  public LoginTicketResponse getLoginTicket(LoginTicketRequest req) {
    // Login must be non-empty, but the password need only be non-null, so an empty password
    // reaches the authenticator, which decides.
    String login = notEmpty("login", req.getLogin());
    String password = notNull("password", req.getPassword());
    String errorMsg = UserAuthenticators.getUserAuthenticator().authenticateUser(login, password);
    // A non-null string from the authenticator means failure and becomes the error message;
    // returnError throws, so nothing below runs.
    if (errorMsg != null) {
      returnError("AuthenticationFailed", errorMsg);
    }
    Engine engine = getEngine();
    AuthTicketManager atm = new AuthTicketManager(engine);
    // The ticket is issued before the user record is looked up, so a failed lookup below happens
    // after issuing.
    final LoginTicket ticket = atm.issueTicketWithDefaultTtl(login);
    User user = engine.userByLogin(login);
    if (user == null) {
      returnError("AuthenticationFailed", "Could not find your user record. You may need to log in to the web interface to set up your account.");
    }
    // Marks the rest of this request as authenticated, so later calls within it pass requireUser.
    this.getContext().setAuthenticatedUser(user);
    return new LoginTicketResponse() {
      @Override
      public String getLoginTicket() {
        return ticket.getUid();
      }
    };
  }

  @Override
  public void authenticate(AuthenticationRequest req) {
    String login = notEmpty("login", req.getLogin());
    String ticket = notEmpty("ticket", req.getTicket());
    Engine engine = getEngine();
    AuthTicketManager authMan = new AuthTicketManager(engine);
    // AuthTicketManager decides validity for this login and ticket pair; a failure throws before
    // the context changes.
    if (!authMan.ticketIsValid(login, ticket)) {
      throw new JsonError("InvalidAuthentication", "Your ticket is invalid. Please try to login and then reattempt this command.");
    }
    User authedUser = engine.userByLogin(login);
    if (authedUser == null) {
      // A valid ticket should always belong to an existing user.
      throw new JsonError("ThisShouldNeverHappen", "Your ticket is valid, but we couldn't find your user in the database. Wat.");
    }
    // Store authenticated user in the context
    getContext().setAuthenticatedUser(authedUser);
  }

  @Override
  public void setMetadata(Metadata data) {
    // Replaces any metadata set earlier for this request.
    this.getContext().setMetaData(data);

  }

  @Override
  public void logout(AuthenticationRequest req) {
    String ticket = notEmpty("ticket", req.getTicket());
    Engine engine = getEngine();
    AuthTicketManager authMan = new AuthTicketManager(engine);
    // Only the ticket field of the request is read; the ticket is loaded by its id and then
    // invalidated.
    authMan.invalidateTicket(authMan.loadTicketById(ticket));
  }
}

package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.impl.v7001.AbstractCollabService;

/**
 * JSON service: a shim around the server-side internals.
 * <p/>
 * Services that need a user throw an UnauthenticatedException when no ticketed user is present.
 */
public class CollabJSON7001 extends AbstractCollabService {
  private User authedUser;
  private Engine engine;

  public CollabJSON7001(Engine engine, User user) {
    this.authedUser = user;
    this.engine = engine;
  }

  protected User requireTicketedUser() {
    if (authedUser == null) {
      throw new UnauthenticatedException();
    }

    return authedUser;
  }

  @Override
  protected Engine getEngine() {
    return engine;
  }

  @Override
  protected String getUserLogin() { return requireTicketedUser().getLogin();}

  public static class UnauthenticatedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnauthenticatedException() {
      super("This command requires user authentication, but you are not authenticated.");
    }
  }
}

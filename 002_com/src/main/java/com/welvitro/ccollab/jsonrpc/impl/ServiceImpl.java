package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collection;

public abstract class ServiceImpl implements Service {
  private CollabJSON7001 collabService;
  private Context context;
  protected static final String ACCESS_ERROR = "AccessError";
  protected static final String REQUEST_ERROR = "RequestError";
  protected static final String FIELD_ERROR = "InvalidFieldValue";
  protected static final String INTERNAL_ERROR = "InternalError";

  @Override
  public void setContext(Context ctx) {
    this.context = ctx;
    this.collabService = new CollabJSON7001(ctx.getEngine(), ctx.getAuthenticatedUser());
  }

  protected Context getContext() {
    return this.context;
  }

  protected Engine getEngine() {
    return this.context.getEngine();
  }

  protected User getAuthedUser() {
    return this.context.getAuthenticatedUser();
  }

  protected CollabJSON7001 getCollabService() {
    return this.collabService;
  }

  protected <T> T notNull(String name, T value) {
    if (value == null) {
      throw new JsonError("RequiredValue", "'" + name + "' must be set");
    }
    return value;
  }

  protected <C extends Collection<T>, T> C notEmpty(String name, C c) {
    notNull(name, c);
    if (c.isEmpty()) {
      throw new JsonError("RequiredItems", "'" +  name + "' requires one or more items.");
    }
    return c;
  }

  protected <C extends Collection<T>, T> boolean isNullOrEmpty(C c){
    return c == null || c.isEmpty();
  }


  protected String notEmpty(String name, String value) {
    notNull(name, value);
    if (value.length() == 0) {
      throw new JsonError("RequiredValue", "'" +  name + "' must not be empty.");
    }
    return value;
  }

  protected void returnError(String errorCode, String errorMessage) {
    throw new JsonError(errorCode, errorMessage);
  }

  /**
   * Returns the default value if the field is null, otherwise the field
   * @param field
   * @param defaultValue
   * @return field if it is not null, otherwise defaultValue
   */
  protected <T> T valOrDefault(T field, T defaultValue) {
    return field == null ? defaultValue : field;
  }

  protected void checkAdmin() {
    User clientUser = requireUser();
    if (!clientUser.isAdministrator()) {
      returnError("AuthorizationError", "You are not authorized to call this method.");
    }
  }

  /**
   * Returns the authenticated user. If there is no such thing, actually throws an exception
   * and therefore this method does not return in this case.
   * @return the authed user.
   */
  protected User requireUser() {
    User clientUser = getAuthedUser();
    if (clientUser == null) {
      returnError("AuthenticationError", "You must be authenticated to call this method.");
    }
    return clientUser;
  }

}

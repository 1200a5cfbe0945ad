/*
 * Refers to a user by numeric id. getUser loads the user from the engine by that id, getLogin goes
 * through that same load, and both resolvesTo methods compare ids without any lookup.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An id-based implementation of the IUserRef interface
 */
public class UserRefById implements IUserRef {

  public UserRefById(int userId) {
    this.userId = userId;
  }

  @Override
  public String getLogin(Engine engine, IProgressMonitor monitor) {
    return getUser(engine, monitor).getLogin();
  }

  @Override
  public User getUser(Engine engine, IProgressMonitor monitor) {
    return engine.loadEngineObjectById(User.class, userId);
  }

  @Override
  public boolean resolvesTo(User user) {
    return user.getId().equals(userId);
  }

  @Override
  public boolean resolvesTo(UserInfo user) {
    return user.getId().equals(userId);
  }

  @Override
  public String getRef() {
    // The ref text is the decimal id, so 42 gives '42'.
    return Integer.toString(userId);
  }

  private final int userId;
}

/*
 * Test endpoints for the JSON service: a login check, echoes returning the request unchanged, a
 * no-op, and a call throwing a JsonError.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.Examples;

public class ExamplesImpl extends ServiceImpl implements Examples {

  @Override
  public LoggedInResponse checkLoggedIn() {
    final User user = getAuthedUser();
    // Captured as a final local, so the anonymous response reports the state at call time.
    final boolean isAuthed = user != null;
    return new LoggedInResponse() {
      public Boolean isLoggedIn() { return isAuthed; }
    };
  }

  @Override
  public EchoRequest echo(EchoRequest req) {
    return req;
  }

  @Override
  public DateEchoRequest dateEcho(DateEchoRequest req) {
    return req;
  }

  @Override
  public void doNothing() {
    // This is TRUE nop.
  }

  @Override
  public void simulateError(final SimulateErrorRequest req) {
    throw new JsonError(req.getErrorCode(), req.getErrorMessage());
  }
}

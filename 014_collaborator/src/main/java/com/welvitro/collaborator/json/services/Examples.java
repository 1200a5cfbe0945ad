/*
 * Declares five service calls, each marked NoAuthRequired. They are a logged-in check, two echo
 * calls that return the same request type they receive, a method with no input or output, and one
 * that takes a SimulateErrorRequest.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.examples.request.DateEchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.EchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.SimulateErrorRequest;
import com.welvitro.collaborator.json.interfaces.examples.response.LoggedInResponse;

public interface Examples
{

  @NoAuthRequired
  LoggedInResponse checkLoggedIn();

  @NoAuthRequired
  EchoRequest echo( EchoRequest msg );

  @NoAuthRequired
  DateEchoRequest dateEcho( DateEchoRequest msg );

  @NoAuthRequired
  void doNothing();

  @NoAuthRequired
  void simulateError( SimulateErrorRequest req );

}

/*
 * Declares session calls for getting a login ticket, authenticating, logging in and out, and
 * setting metadata. getLoginTicket, authenticate and setMetadata carry NoAuthRequired. login and
 * logout take the same AuthenticationRequest as authenticate but lack the marker.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.session.Metadata;
import com.welvitro.collaborator.json.interfaces.session.request.AuthenticationRequest;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.interfaces.session.response.LoginTicketResponse;

public interface SessionService
{
  @NoAuthRequired
  LoginTicketResponse getLoginTicket( LoginTicketRequest req );

  @NoAuthRequired
  void authenticate( AuthenticationRequest req );

  void logout( AuthenticationRequest req );

  void login( AuthenticationRequest req );

  @NoAuthRequired
  void setMetadata( Metadata metadata );
}

package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.session.AuthenticationRequest;
import com.welvitro.jsonrpc.session.LoginTicketRequest;
import com.welvitro.jsonrpc.session.LoginTicketResponse;
import com.welvitro.jsonrpc.session.Metadata;

/**
 * This service provides you with an authentication token you must
 * supply with other requests you make to the VCA server.
 *
 */
public interface SessionService {

   /**
    * Requests a VCA authorization ticket.
    *
    * @param loginTicketRequest Has info about user name and md5 hash of current password.
    *                           Password cannot be empty.
    * @return Response with authorization Ticket
    */
   LoginTicketResponse getLoginTicket(LoginTicketRequest loginTicketRequest);

   /**
    * Authenticates the user using the supplied authentication ticket.
    *
    * @param authenticationRequest Has info about authorization Ticket, authentication type, authentication ticket type...
    */
   void authenticate(AuthenticationRequest authenticationRequest);

   /**
    * Logs the user out of VCA and destroys their authentication token.
    *
    * @param authenticationRequest Has info about authentication token.
    */
   void logout(AuthenticationRequest authenticationRequest);

   /**
    * This service sets user and client information.
    * It is meant to be used internally after establishing a desktop handshake connection.
    *
    * @param metadata object that contains client information.
    */
   void setMetadata(Metadata metadata);
}

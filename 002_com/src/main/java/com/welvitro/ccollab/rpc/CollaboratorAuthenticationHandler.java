package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

/**
 * Lets an XML-RPC call run only for a request that AuthTicketFilter authenticated; the client asks
 * its user for a password when a call is refused.
 */
public class CollaboratorAuthenticationHandler implements AbstractReflectiveHandlerMapping.AuthenticationHandler {

	public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException {
		return CollabReusable.getCurrentUser() != null;
	}
}

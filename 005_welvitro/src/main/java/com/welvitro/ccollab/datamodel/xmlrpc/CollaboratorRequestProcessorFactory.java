/*
 * Connects XML-RPC handler names to service interfaces: addHandlerMappings registers "ccollab4"
 * for IXmlRpcCollab4 and "ccollab-ii" for IXmlRpcCollabII. getRequestProcessor builds a new
 * implementation for the requested interface on each call, passing the current user and client
 * build. Any other type raises XmlRpcNoSuchHandlerException.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

public class CollaboratorRequestProcessorFactory
{

	public static final String CCOLLAB_API_4 = "ccollab4";
	public static final String CCOLLAB_II_V1 = "ccollab-ii";

	/**
	 * Static methods only; never instantiated.
	 */
	private CollaboratorRequestProcessorFactory()
	{
	}

	public static Object getRequestProcessor(Class<?> requestProcessorType, Engine engine, User currentUser, int clientBuild, String clientGuid)
			throws XmlRpcNoSuchHandlerException
	{
		if (requestProcessorType.equals(IXmlRpcCollabII.class))
		{
			return new XmlRpcCollabII(currentUser, clientBuild, clientGuid);
		}
		else if (requestProcessorType.equals(IXmlRpcCollab4.class))
		{
			return new XmlRpcServerCollab4(currentUser, clientBuild);
		}
		else
		{
			throw new XmlRpcNoSuchHandlerException("No handler for " + requestProcessorType.getName());
		}
	}

	public static void addHandlerMappings(PropertyHandlerMapping phm) throws XmlRpcException
	{
		phm.addHandler(CCOLLAB_API_4, IXmlRpcCollab4.class);
		phm.addHandler(CCOLLAB_II_V1, IXmlRpcCollabII.class);
	}

}

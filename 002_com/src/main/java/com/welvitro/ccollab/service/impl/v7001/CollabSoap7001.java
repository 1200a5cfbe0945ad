package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.impl.ExposeExceptionsProxy;
import com.welvitro.ccollab.service.impl.ServerNotInitializedExceptionProxy;

import java.lang.reflect.Proxy;

import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;

import org.apache.cxf.jaxws.context.WebServiceContextImpl;

/**
 * Base class with which implementations of the SOAP interface can be built.
 * 
 */
@WebService(
	endpointInterface = "com.welvitro.ccollab.service.api.v7001.CodeCollaborator",
	targetNamespace = "http://v7001.api.service.ccollab.welvitro.com/")
public class CollabSoap7001 extends AbstractCollabService
{
	protected CollabSoap7001()
	{
	}

	private static final Class<?>[] PROXY_INTERFACE = { CodeCollaborator.class };
	private static final ClassLoader CLASSLOADER = CollabSoap7001.class.getClassLoader();
	
	/**
	 * Creates the service wrapped in a server-not-initialized proxy, which is
	 * in turn wrapped in an exception-exposing proxy.
	 */
	public static CodeCollaborator create()
	{
		// The ExposeExceptionsProxy wraps the ServerNotInitializedExceptionProxy, so the outer
		// handler sees every call and exception only after the inner handler has run. Swapping the
		// two changes which handler acts first.
		CollabSoap7001 soap = new CollabSoap7001();
		ServerNotInitializedExceptionProxy handler =
			soap.newSNIEP(soap, Collab7001.class);
		Object proxy = Proxy.newProxyInstance(CLASSLOADER, PROXY_INTERFACE, handler);
		CodeCollaborator impl = (CodeCollaborator) proxy;
		ExposeExceptionsProxy handler1 =
			new ExposeExceptionsProxy(impl);
		proxy = Proxy.newProxyInstance(CLASSLOADER, PROXY_INTERFACE, handler1);
		impl = (CodeCollaborator)proxy;
		return impl;
	}

	private ServerNotInitializedExceptionProxy newSNIEP(CodeCollaborator impl, Class<?> klass)
	{
		return new ServerNotInitializedExceptionProxy(impl)
		{
			@Override
			protected HttpServletRequest getRequest()
			{
				// Returns the servlet request of the call in progress, taken from this service's
				// message context.
				return CollabSoap7001.this.getRequest();
			}
		};
	}

	WebServiceContext ctx = new WebServiceContextImpl();
	
	
	@Override
	protected String getUserLogin()
	{
		// The login comes from the JAX-WS message context under the standard username key. It is
		// null when no credentials were sent.
		return (String) ctx.getMessageContext().get("javax.xml.ws.security.auth.username");
	}
	/**
	 * Gets the <code>User</code> for this request.
	 * <p>
	 * If the ticket from this user is not valid - this will throw a
	 * <code>NotAuthorizedException</code>.
	 * <p>
	 * If the user does not exist, then that also raises
	 * <code>NotAuthorizedException</code>.
	 * 
	 * @throws NotAuthorizedException
	 *             for an invalid Ticket, or unknown user.
	 * @return The user requested via the username/ticket pair.
	 */
	protected User requireTicketedUser()
	{
		String userLogin = getUserLogin();
		// The ticket travels in the password slot of the same credentials.
		String ticketID = (String) ctx.getMessageContext().get("javax.xml.ws.security.auth.password");
		Engine engine = getEngine();
		AuthTicketManager atm = new AuthTicketManager(engine);
		// The ticket is checked before the user is looked up, so an invalid ticket is always
		// reported as invalid, even for an unknown login.
		if (!atm.ticketIsValid(userLogin, ticketID))
		{
					throw new NotAuthorizedException(
					"Your ticket is invalid.  You may need to log in again to get a new ticket.");
		}
		User user = engine.userByLogin(userLogin);
		if (user == null)
		{
			throw new NotAuthorizedException("Could not find user "
					+ userLogin);
		}
		return user;
	}

	@Override
	protected Engine getEngine()
	{
		// The engine is resolved from the current servlet request on every call.
		return CollabReusable.getEngine(getRequest());
	}
	
	private HttpServletRequest getRequest()
	{
		return (HttpServletRequest)ctx.getMessageContext().get("javax.xml.ws.servlet.request");
	}

}

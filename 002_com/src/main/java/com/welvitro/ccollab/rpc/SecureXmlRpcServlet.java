/*
 * Runs an Apache XML-RPC server inside a servlet and exposes the ccollab4 and ccollab-ii handler
 * interfaces. init builds the server once, with extensions and exceptions enabled, the filtered
 * error logger and the handler mapping. service wraps each HTTP call in CollabReusable setup and
 * teardown and sets the shorter RPC session timeout. For each XML-RPC call, the mapping's
 * processor factory builds a new handler bound to the current user and to the client build and id
 * from the request config that ServletServer creates. ServletServer closes the session after each
 * call returns.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollab4;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcServerCollab4;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * An XML-RPC Servlet serving the ccollab4 and ccollab-ii handlers for the
 * current Collaborator user.
 */
public class SecureXmlRpcServlet extends HttpServlet {

	private static final long serialVersionUID = 8953055208714183101L;
	private static final int DEFAULT_RPC_SESSION_TIMEOUT_SECONDS = 30;
	/**
	 * Read once, when the class loads, from a system property, with 30 seconds passed to
	 * parseInteger as the fallback.
	 */
	private static final int rpcSessionTimeoutSeconds = NumberUtils.parseInteger(
		System.getProperty("smartbear.rpc.session.timeout"), DEFAULT_RPC_SESSION_TIMEOUT_SECONDS);
	private static final Log log = LogFactory.getLog(SecureXmlRpcServlet.class);
	private static final RpcLogger errorLogger = new RpcLogger();

	private XmlRpcServletServer xmlrpc;

	@Override
	public final void init(ServletConfig config) throws ServletException {
		try {
			// A ServletServer is used so that request configs are of the type the processor
			// factory in getHandlerMapping casts to.
			xmlrpc = new ServletServer();
			XmlRpcServerConfigImpl xmlrpcConfig = new XmlRpcServerConfigImpl();
			xmlrpcConfig.setEnabledForExtensions(true);
			xmlrpcConfig.setEnabledForExceptions(true);
			xmlrpc.setConfig(xmlrpcConfig);
			xmlrpc.setErrorLogger(getErrorLogger());
			xmlrpc.setHandlerMapping(getHandlerMapping());
		} catch (XmlRpcException xre) {
			throw new ServletException(xre);
		}
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Used only in the debug message below, to show whether execute returned or threw.
		boolean completedNormally = false;
		ServletUtils.setNoCache(response);
		CollabReusable.init(request);
		try {
			// Called before execute for its effect; the returned engine is not kept here.
			CollabReusable.getEngine(request);
			xmlrpc.execute(request, response);
			completedNormally = true;
		}
		finally {
			// This runs after execute even if it throws; ServletServer.execute has already closed
			// the session when the call returned normally.
			CollabReusable.closeSession(false);

			// Passing false never creates a session, so only an existing session gets the shorter
			// timeout.
			HttpSession session = request.getSession(false);

			if (session == null) {
				if (log.isDebugEnabled()) {
					log.debug("No session; completed normally="
							+ completedNormally + "; params="
							+ Strings.getDebugString(request.getParameterMap()));
				}
			} else  {
				// RPC sessions use their own, shorter timeout.
				session.setMaxInactiveInterval(rpcSessionTimeoutSeconds);
			}
		}
	}

	public XmlRpcHandlerMapping getHandlerMapping() throws XmlRpcException {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		// Allows handler methods that return void.
		mapping.setVoidMethodEnabled(true);
		// A request-specific factory builds a new handler object for each XML-RPC request, so each
		// call is bound to the user current at that moment.
		mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory() {
			@Override
			protected Object getRequestProcessor(Class clazz, XmlRpcRequest request)
					throws XmlRpcNoSuchHandlerException {
				User currentUser = CollabReusable.getCurrentUser();
				if (currentUser == null && log.isDebugEnabled()) {
					log.debug("No user set for XMLRPC request: " + request.getMethodName());
				}
				
				// The cast holds because ServletServer.newConfig creates every request config as
				// this type.
				XmlRpcHttpServletRequestConfigImpl config = (XmlRpcHttpServletRequestConfigImpl) request
						.getConfig();
				int clientBuild = config.getClientBuild();
				String clientGuid = config.getClientGuid();

				if (clazz.equals(IXmlRpcCollabII.class)) {
					return new XmlRpcCollabII(currentUser, clientBuild, clientGuid);
				} else if (clazz.equals(IXmlRpcCollab4.class)) {
					return XmlRpcServerCollab4.create(currentUser, clientBuild);
				}
				// Only the two registered interfaces can reach this factory, and any other class
				// fails with a no-such-handler error.
				throw new XmlRpcNoSuchHandlerException("No handler for " + clazz.getName());
			}
		});
		// The handler names are the prefixes of XML-RPC method names, so ccollab4.x calls method x
		// on the IXmlRpcCollab4 handler.
		mapping.addHandler("ccollab4", IXmlRpcCollab4.class);
		mapping.addHandler("ccollab-ii", IXmlRpcCollabII.class);

		mapping.setAuthenticationHandler(new CollaboratorAuthenticationHandler());
		return mapping;
	}

	/**
	 * Returns a logger that skips not-authorized exceptions, which the xmlrpc
	 * library already handles, to avoid polluting the logs.
	 */
	private XmlRpcErrorLogger getErrorLogger() {
		return errorLogger;
	}

	/**
	 * Creates servlet-aware request configs and closes the session after
	 * each request.
	 */
	private static class ServletServer extends XmlRpcServletServer {
		@Override
		protected XmlRpcHttpRequestConfigImpl newConfig(
				HttpServletRequest request) {
			return new XmlRpcHttpServletRequestConfigImpl(
					request);
		}

		@Override
		public Object execute(XmlRpcRequest pRequest) throws XmlRpcException {
			// The session is closed only when super.execute returns; when it throws, the finally
			// block in service closes it instead.
			Object out = super.execute(pRequest);
			CollabReusable.closeSession(true);
			return out;
		}
	}

	private static class RpcLogger extends XmlRpcErrorLogger {
		/**
		 * The exact-class comparison in log skips only this exception class, so its subclasses are
		 * still logged.
		 */
		private static final Class<XmlRpcNotAuthorizedException> ignoredClazz = XmlRpcNotAuthorizedException.class;

		@Override
		public void log(String message, Throwable t) {
			// Only log an error if the exception has been unanticipated
			if (ignoredClazz == t.getClass()) {
				return;
			}
			super.log(message, t);
		}

	}
}

/*
 * Reflective invocation handler that guards a delegate service. Each call not annotated
 * NoInitRequired first checks, in order, that the server has started, that the engine's database
 * condition reports no error, and that the single-server check passes; the first failure throws
 * ServerNotInitializedException with its message. Subclasses supply the request used to look up
 * the engine.
 */
package com.welvitro.ccollab.service.impl;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.SingleServerCheck;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

/**
 * Throws a ServerNotInitializedException if the server has not been
 * initialized.
 */
public abstract class ServerNotInitializedExceptionProxy implements InvocationHandler {
	private final Object delegate;
	
	public ServerNotInitializedExceptionProxy(Object delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (!method.isAnnotationPresent(NoInitRequired.class)) {
			requireServerInitialized();
		}
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			// Unwrapping the reflection wrapper lets callers see the delegate's own exception, as
			// if the delegate had been called directly.
			Throwable cause = e.getCause();
			throw cause;
		}
	}

	private void requireServerInitialized() throws ServerNotInitializedException {
		HttpServletRequest request = getRequest();
		// The engine is looked up before the started check, so the lookup runs even on a server
		// that has not started.
		Engine engine = CollabReusable.getEngine(request);
		if (!CodeCollaborator.getInstance().isStarted()) {
		    throw new ServerNotInitializedException("The server has not been successfully started.");
		}
		String whyNotReady = engine.getDatabaseCondition().getError();
		if (whyNotReady != null) {
		    throw new ServerNotInitializedException(whyNotReady);
		}
		String message = SingleServerCheck.check(engine);
		if (message != null) {
		    throw new ServerNotInitializedException(message);
		}
	}

	/**
	 * Returns the servlet request used to look up the engine.
	 * 
	 * @return servlet request
	 */
	protected abstract HttpServletRequest getRequest();

}

/*
 * Records each call on a service proxy as a batch command instead of sending it, and returns a
 * placeholder that is filled in when the batch is sent.
 */
package com.welvitro.collaborator.json.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RequestHandler implements InvocationHandler {
	private final Class<?> service;
	private final BatchRequest batch;

	public RequestHandler(Class<?> service, BatchRequest batch) {
		this.service = service;
		this.batch = batch;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		// toString is answered locally, so printing the proxy queues nothing.
		if (method.getName().equals("toString"))
			return "";

		// Only the first argument is sent; a call with no arguments sends null args.
		Object arg = ((args == null) || (args.length == 0)) ? null : args[0];

		ObjectNode request = JsonUtils.createRequest(service, method, arg);
		ResponseHandler response = null;
		Class<?> responseType = null;
		if (!method.getReturnType().equals(Void.TYPE) && !method.getReturnType().equals(Void.class)) {
			response = new ResponseHandler();
			responseType = method.getReturnType();
		}
		
		BatchCommand command = new BatchCommand(request, response, responseType);
		batch.addCommand(command);
		
		// The return type has to be an interface, since Proxy can only implement interfaces.
		return response == null ? null 
				: Proxy.newProxyInstance(JsonUtils.class.getClassLoader(),
				new Class<?>[] { method.getReturnType() }, response);
	}
}

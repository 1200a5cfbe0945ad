package com.welvitro.collaborator.json.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands in for a command's result until BatchRequest has sent the batch and set the delegate.
 */
public class ResponseHandler implements InvocationHandler {
	Object delegate;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (delegate == null) {
			throw new IllegalStateException("The response object has not been initialized yet, make sure the batch has been sent first.");
		}
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

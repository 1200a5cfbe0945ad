package com.welvitro.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Passes each call on to a handler that can be set, and set again, after the proxy was made.
 */
public class DelegatingInvocationHandler implements InvocationHandler {
	private volatile InvocationHandler delegate;

	public void setDelegate(InvocationHandler delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return delegate.invoke(proxy, method, args);
	}
}

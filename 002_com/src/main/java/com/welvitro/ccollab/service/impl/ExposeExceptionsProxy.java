package com.welvitro.ccollab.service.impl;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Calls the delegate and lets its exceptions reach the caller as the caller can take them: a
 * declared exception or an error as it is; any other exception, which the service interface does
 * not declare, inside a {@link ServiceException} where the method declares that one.
 */
public class ExposeExceptionsProxy implements InvocationHandler {
	private final Object delegate;

	public ExposeExceptionsProxy(Object delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			while (cause instanceof UndeclaredThrowableException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw expose(method, cause);
		}
	}

	private static Throwable expose(Method method, Throwable cause) {
		if (cause instanceof Error) {
			return cause;
		}
		boolean declaresServiceException = false;
		for (Class<?> declared : method.getExceptionTypes()) {
			if (declared.isInstance(cause)) {
				return cause;
			}
			if (declared.isAssignableFrom(ServiceException.class)) {
				declaresServiceException = true;
			}
		}
		if (declaresServiceException) {
			return new ServiceException(String.valueOf(cause.getMessage()), cause);
		}
		return cause;
	}
}

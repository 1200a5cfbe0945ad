// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.AbstractService); only the members the project calls.
package com.ibm.team.repository.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service of the Jazz server. The server, which hands its services to each other, is not rebuilt:
 * the program that hosts the services registers them here, and each service finds the others here.
 * Configuration properties are read from the system properties.
 */
public abstract class AbstractService {
	private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	/** Offers a service to the others under its type; a service written on this class is activated first. */
	public static synchronized <T> void registerService(Class<T> type, T service) {
		if (service instanceof AbstractService) {
			((AbstractService) service).activate();
		}
		services.put(type, service);
	}

	protected void activate() {
	}

	protected <T> T getService(Class<T> type) {
		synchronized (AbstractService.class) {
			return type.cast(services.get(type));
		}
	}

	protected Log getLog() {
		return LogFactory.getLog(getClass());
	}

	protected String getStringConfigProperty(String name) {
		return System.getProperty(name);
	}

	protected String getPublicRepositoryURL() {
		IServerDescriptionService description = getService(IServerDescriptionService.class);
		return description == null ? null : description.getPublicRepositoryURL();
	}
}

// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.AbstractService); only the members the project calls.
package com.ibm.team.repository.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service of the Jazz server. The server, which hands its services to each other, is not rebuilt:
 * this stand-in finds no services and reads its configuration properties from the system properties.
 */
public abstract class AbstractService {
	protected <T> T getService(Class<T> type) {
		return null;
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

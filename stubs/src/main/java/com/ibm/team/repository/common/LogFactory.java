// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.LogFactory); only the members the project calls.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}

/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp;

import com.ibm.rational.wvcm.stp.cc.CcProvider;

import javax.wvcm.Provider;
import javax.wvcm.ProviderFactory;

public interface StpProvider extends Provider {
	enum Domain {
		CLEAR_CASE
	}

	String getServerUrl();

	void setServerUrl(String serverUrl);

	CcProvider ccProvider();

	/** The credentials known for the domain and server, or null. */
	ProviderFactory.Callback.Authentication getAuthentication(Domain domain, String serverUrl);
}

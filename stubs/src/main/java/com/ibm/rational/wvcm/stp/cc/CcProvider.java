/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp.cc;

import com.ibm.rational.wvcm.stp.StpProvider;

import java.io.File;

import javax.wvcm.WvcmException;

public interface CcProvider extends StpProvider {
	String NETWORK_PROVIDER_CLASS = "com.ibm.rational.stp.client.internal.cc.CcNetworkProviderImpl";

	/** The file or directory of a web view at the given local path. */
	CcFile ccFile(File file) throws WvcmException;
}

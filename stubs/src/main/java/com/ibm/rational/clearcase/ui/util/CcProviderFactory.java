// Stand-in for ClearCase Remote Client UI API (com.ibm.rational.clearcase.ui.util.CcProviderFactory); only the members the project calls.
package com.ibm.rational.clearcase.ui.util;

import com.ibm.rational.wvcm.stp.cc.CcView;
import java.util.ArrayList;
import java.util.List;

/** Hands out the ClearCase views the remote client knows; without the client there are none. */
public class CcProviderFactory {
	private static final CcProviderFactory INSTANCE = new CcProviderFactory();

	private final List<CcView> views = new ArrayList<CcView>();

	public static CcProviderFactory getProviderFactory() {
		return INSTANCE;
	}

	public List<CcView> getViews() {
		return views;
	}
}

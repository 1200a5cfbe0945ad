/*
 * Adds setters for some global options to IGlobalOptions, which already declares setUrl and
 * setUserProvidedAuth; editor, debug and legacy API options get no setter here.
 */
package com.welvitro.beans;

import java.net.URL;

public interface ISettableGlobalOptions extends IGlobalOptions {

	void setProfile(String profile);
	void setNoBrowser(Boolean noBrowser);
	void setPassword(String password);
	void setNonInteractive(Boolean nonInteractive);
	@Override
	void setUrl(URL newUrl);
	void setUser(String user);
	void setQuiet(Boolean quiet);
	void setServerProxyHost(String serverProxyHost);
	void setServerProxyPort(String serverProxyPort);
	void setPrefDir(String prefDir);
	void setOverwriteTrustStoreInSsl(Boolean overwriteTrustStoreInSsl);

}

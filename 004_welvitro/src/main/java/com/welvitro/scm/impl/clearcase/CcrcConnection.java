package com.welvitro.scm.impl.clearcase;

import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cc.CcProvider;
import com.welvitro.scm.ScmConfigurationException;

import javax.wvcm.ProviderFactory;
import javax.wvcm.WvcmException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A connection to a ClearCase Remote Client (CCRC) server through the ClearCase CM API.
 */
public class CcrcConnection
{
	private final String serverUrl;
	private final String user;
	private final String password;
	private CcProvider provider;

	public CcrcConnection(String serverUrl, String user, String password)
	{
		this.serverUrl = serverUrl;
		this.user = user;
		this.password = password;
	}

	/**
	 * Connects to the server with the credentials.
	 *
	 * @throws ScmConfigurationException if the server cannot be reached or refuses the login
	 */
	public void validate(IProgressMonitor monitor) throws ScmConfigurationException
	{
		monitor.beginTask("Connecting to ClearCase server " + serverUrl, 1);
		try {
			ProviderFactory.Callback callback = new ProviderFactory.Callback() {
				public ProviderFactory.Callback.Authentication getAuthentication(String realm, int retryCount) {
					if (retryCount > 0) {
						// The same credentials were already refused.
						return null;
					}
					return new ProviderFactory.Callback.Authentication() {
						public String loginName() {
							return user;
						}

						public String password() {
							return password;
						}
					};
				}
			};
			StpProvider stpProvider = (StpProvider) ProviderFactory.createProvider(CcProvider.NETWORK_PROVIDER_CLASS, callback);
			stpProvider.setServerUrl(serverUrl);
			provider = stpProvider.ccProvider();
		} catch (WvcmException e) {
			throw new ScmConfigurationException("Cannot connect to ClearCase server " + serverUrl + ": " + e.getMessage(), e);
		} finally {
			monitor.done();
		}
	}

	public CcProvider getProvider()
	{
		return provider;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	public String getUser()
	{
		return user;
	}
}

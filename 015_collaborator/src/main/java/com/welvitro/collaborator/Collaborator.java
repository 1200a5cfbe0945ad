package com.welvitro.collaborator;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.NullClient;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core of the plug-ins: their log, the connection settings of the Collaborator server (read
 * from the same configuration files as the command-line client) and the cache of version content.
 */
public final class Collaborator
{
	public static final String PLUGIN_ID = "com.welvitro.collaborator";

	private static final Log LOG = LogFactory.getLog(Collaborator.class);

	private static IGlobalOptions globalOptions;
	private static ICollabClientInterface clientInterface;
	private static ClientContentManager contentManager;

	private Collaborator()
	{
	}

	public static void log(String message)
	{
		LOG.error(message);
	}

	public static void log(Throwable e)
	{
		LOG.error(e.getMessage(), e);
	}

	public static void log(String message, Throwable e)
	{
		LOG.error(message, e);
	}

	/** The connection settings, loaded on first use and after each change of the configuration. */
	public static synchronized IGlobalOptions getGlobalOptions()
	{
		if (globalOptions == null)
		{
			try
			{
				globalOptions = ConfigUtils.loadConfigFiles().getA();
			}
			catch (IOException e)
			{
				log("Could not read the Collaborator configuration", e);
				globalOptions = new GlobalOptions();
			}
		}
		return globalOptions;
	}

	/** Forgets the connection settings, so the next connection reads them again. */
	public static synchronized void fireConnectionConfigChanged()
	{
		globalOptions = null;
		if (clientInterface != null)
			clientInterface.setOptions(null);
	}

	/** The client interface the plug-ins run commands with; unless one is set, it asks the user nothing. */
	public static synchronized ICollabClientInterface getClientInterface()
	{
		if (clientInterface == null)
			clientInterface = new NullClient();
		if (clientInterface.getOptions() == null)
			clientInterface.setOptions(getGlobalOptions());
		return clientInterface;
	}

	public static synchronized void setClientInterface(ICollabClientInterface client)
	{
		clientInterface = client;
	}

	public static synchronized ClientContentManager getContentManager()
	{
		if (contentManager == null)
			contentManager = new ClientContentManager(new File(ConfigUtils.getPreferenceDirectory(), "content-cache"));
		return contentManager;
	}
}

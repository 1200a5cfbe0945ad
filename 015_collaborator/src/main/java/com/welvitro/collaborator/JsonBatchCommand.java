/*
 * Copies the server URL, login, password and proxy settings from a set of global options into the
 * connection options of its own CollaboratorJsonApi at construction. The values are copied once,
 * so later changes to the global options do not reach an existing instance.
 */
package com.welvitro.collaborator;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;

/** Runs JSON API calls against the server named by a set of connection settings. */
public class JsonBatchCommand
{
	private final CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();

	public JsonBatchCommand(IGlobalOptions options)
	{
		// These are the options object the API instance itself holds, so setting fields on it
		// configures that API directly.
		ConnectionOptions connectionOptions = jsonApi.getConnectionOptions();
		connectionOptions.setServerUrl(options.getUrl());
		connectionOptions.setLogin(options.getUser());
		connectionOptions.setPassword(options.getPassword());
		connectionOptions.setProxyHost(options.getServerProxyHost());
		connectionOptions.setProxyPort(options.getServerProxyPort());
	}

	public CollaboratorJsonApi getCollaboratorJsonApi()
	{
		return jsonApi;
	}
}

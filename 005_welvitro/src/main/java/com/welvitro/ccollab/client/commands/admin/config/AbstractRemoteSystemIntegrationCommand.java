/*
 * Shared base for remote system integration commands that shuts off the legacy path: execute
 * always throws CollabClientException, so these commands work only through executeJson.
 */
package com.welvitro.ccollab.client.commands.admin.config;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractRemoteSystemIntegrationCommand extends AbstractConfigCommand {
	
	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException {
		throw new CollabClientException("This command is not available via the legacy API.");
	}

}

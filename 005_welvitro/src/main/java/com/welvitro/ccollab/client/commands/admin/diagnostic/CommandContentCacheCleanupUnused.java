/*
 * Runs a server-side cleanup, for administrators only, that deletes content cache files that are
 * no longer used, then reports the result through the progress monitor. It checks admin rights,
 * makes one JSON API call, and then writes either a deleted/scanned summary or the list of
 * failures as subtasks.
 */
package com.welvitro.ccollab.client.commands.admin.diagnostic;

import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.ContentCacheCleanupUnusedResponse;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandContentCacheCleanupUnused extends Command
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandContentCacheCleanupUnused.class,
			"content-cache-cleanup-unused", "Deleting content cache files that are not used anymore");

	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException
	{
		// The admin check comes before the API client is created, so a non-admin user fails
		// without contacting the server.
		if( !getCurrentUserInfo().getAdmin() )
			throw new CollabClientMustBeAdminException( "You must be an administrator to use this command." );

		// The task has one unit of work, which is completed by worked(1) once the server call
		// returns.
		monitor.beginTask("Deleting content cache files that are not used anymore.", 1);

		CollaboratorJsonApi jsonApi = createJsonApi();
		ContentCacheCleanupUnusedResponse response = jsonApi.systemAdminApi().archiveApi().contentCacheCleanupUnused();

		monitor.worked(1);

		List<String> failures = response.getFailures();
		// The deleted count is reported only when nothing failed. Otherwise the failure count is
		// shown instead, for example "3 files out of 500 ...", followed by one subtask line per
		// failure message.
		if (failures.isEmpty())
		{
			monitor.subTask(response.getNumDeleted() + " files were deleted from " + response.getNumVisited() + " files scanned");
		}
		else
		{
			monitor.subTask(failures.size() + " files out of " + response.getNumVisited() + " are not used anymore but can't be deleted for some reasons:");
			for (String failure : failures)
				monitor.subTask(failure);
		}

		monitor.done();
	}
}

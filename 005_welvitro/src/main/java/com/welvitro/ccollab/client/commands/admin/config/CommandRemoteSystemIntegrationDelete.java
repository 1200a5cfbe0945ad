/*
 * Defines the admin command that deletes a remote system integration by its numeric ID.
 * executeJson checks admin rights, then sends one delete request holding the ID in a JSON-RPC
 * batch, reporting progress as a single unit of work.
 */
package com.welvitro.ccollab.client.commands.admin.config;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.jsonrpc.SystemAdminService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandRemoteSystemIntegrationDelete extends AbstractRemoteSystemIntegrationCommand {

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandRemoteSystemIntegrationDelete.class,
			"delete",
			"Delete an existing remote system integration (e.g. GitHub, Jira)");

	/**
	 * Boxed Integer, so it stays null if the argument was never set; this class adds no validate
	 * check for it.
	 */
	private Integer remoteSystemId;
	
	@Command.Argument
    @ValidateBean.Ordering(1)
    @ValidateBean.Description("ID of the custom field to delete")
	public void setRemoteSystemId(Integer customField) {
		remoteSystemId = customField;
	}

	public Integer getRemoteSystemId() {
		return remoteSystemId;
	}
	
	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		// Check permission
		if (!getCurrentUserInfo().getAdmin()) {
			throw new CollabClientMustBeAdminException("You must be an administrator to use this command.");
		}

		final Integer rsID = getRemoteSystemId();
		monitor.beginTask("Deleting remote system integration ID #" + rsID, 1);

		final SystemAdminService.RemoteSystemIntegrationDeleteRequest request = JsonRpcUtils.create(SystemAdminService.RemoteSystemIntegrationDeleteRequest.class);
		request.setId(rsID);
		
		final BatchRequest batch = createBatchRequest();
		// The delete call is collected in batch through this proxy and sent to the server by
		// sendBatch.
		final SystemAdminService svc = JsonRpcUtils.create(SystemAdminService.class, batch);
		svc.deleteRemoteSystemIntegration(request);
		sendBatch(batch);
		
		monitor.worked(1);
		// Names the same ID as the start message, once the batch has been sent.
		monitor.subTask("Deletion complete for remote system integration ID #" + rsID);
		monitor.done();
	}
}

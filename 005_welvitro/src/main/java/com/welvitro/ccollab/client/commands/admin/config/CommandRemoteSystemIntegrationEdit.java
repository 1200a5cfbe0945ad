/*
 * Edits one remote system integration, chosen by id, as a command only an administrator may run.
 * validate() insists on a non-blank title or config. executeJson() then checks admin rights and
 * builds an edit request holding the id plus whichever of title and config are non-blank. It
 * issues that request through a SystemAdminService created over a new batch, sends the batch, and
 * reports the work as one unit on the monitor.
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

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandRemoteSystemIntegrationEdit extends AbstractRemoteSystemIntegrationCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandRemoteSystemIntegrationEdit.class, "edit",
			"Edit an existing remote system integration (e.g. GitHub, Jira)");
	
	/**
	 * Filled from the command argument; title and config come from named tokens and stay null when
	 * those are not given.
	 */
	private Integer remoteSystemID;
	private String title;
	private String config;
	
	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Description("ID of remote system integration to edit (see output of list for IDs)")
	public void setRemoteSystemId(Integer id) {
		remoteSystemID = id;
	}

	public Integer getRemoteSystemId() {
		return remoteSystemID;
	}
	
	@ValidateBean.Optional
	@ValidateBean.Token("title")
	@ValidateBean.Description("Title of remote system")
	public void setRemoteSystemTitle(String title) {
		this.title = title;
	}

	public String getRemoteSystemTitle() {
		return title;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("config")
	@ValidateBean.Description("System configuration json")
	public void setRemoteSystemConfig(String config) {
		this.config = config;
	}

	public String getRemoteSystemConfig() {
		return config;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException {
		// Blank here means null, empty or whitespace-only under StringUtils.isBlank, so title " "
		// with no config is rejected just as if neither were given.
		super.validate();
		
		// We basically require at least one of these properties to be set
		// for this to be a meaningful edit.
		if(StringUtils.isBlank(this.title) &&
		   StringUtils.isBlank(this.config)) {
			throw new ValidateBean.ValidationException("At least one of title or config must be given for this "
					+ "to be a meaningful edit operation.");
		}
	}

	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		// The admin check comes before beginTask and before any request is built, so a non-admin
		// fails without any progress being started.
		if (!getCurrentUserInfo().getAdmin()) {
			throw new CollabClientMustBeAdminException(
					"You must be an administrator to use this command.");
		}
		
		final Integer rsID = getRemoteSystemId();
		
		monitor.beginTask("Editing remote system integration ID #" + rsID, 1);

		SystemAdminService.RemoteSystemIntegrationEditRequest request = 
				JsonRpcUtils.create(SystemAdminService.RemoteSystemIntegrationEditRequest.class);
		
		// The id is always set, while title and config are added only when present.
		request.setId(getRemoteSystemId());
		
		// Blank values are left off the request rather than sent as empty strings, so giving only
		// config leaves the request's title unset.
		if(StringUtils.isNotBlank(getRemoteSystemTitle())) {
			request.setTitle(getRemoteSystemTitle());
		}
		if(StringUtils.isNotBlank(getRemoteSystemConfig())) {
			request.setConfig(getRemoteSystemConfig());
		}

		BatchRequest batch = createBatchRequest();
		// The edit call is made on a service created over this batch, and sendBatch follows it, so
		// the call belongs to the batch that gets sent.
		SystemAdminService svc = JsonRpcUtils.create(SystemAdminService.class, batch);
		svc.editRemoteSystemIntegration(request);
		sendBatch(batch);
		
		// One unit of work, matching the total of 1 passed to beginTask.
		monitor.worked(1);
		monitor.subTask("Edits complete for remote system integration ID #" + rsID);
		monitor.done();
	}

}

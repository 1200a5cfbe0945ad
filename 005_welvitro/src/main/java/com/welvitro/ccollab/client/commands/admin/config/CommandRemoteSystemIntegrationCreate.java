/*
 * Defines the admin command that creates a remote system integration from three ordered arguments:
 * type, title and configuration JSON. The setters fill three fields, validate checks them, and
 * executeJson copies them into one create request sent in a JSON-RPC batch. The config text is
 * passed through without being parsed here.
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

public class CommandRemoteSystemIntegrationCreate extends AbstractRemoteSystemIntegrationCommand {

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandRemoteSystemIntegrationCreate.class,
			"create",
			"Create a new remote system integration (e.g. GitHub, Jira)");

	/**
	 * Each of these fields stays null until its setter runs; validate rejects null or
	 * whitespace-only values for all three.
	 */
	private String typeToken;
	private String title;
	private String config;
	
	/**
	 * The Ordering values put type first, then title (2) and config (3).
	 */
	@Command.Argument
	@ValidateBean.Ordering(1)
    @ValidateBean.Description("Type of remote system, e.g. github or jira")
	public void setRemoteSystemType(String token) {
		this.typeToken = token;
	}

	public String getRemoteSystemType() {
		return typeToken;
	}
	
	@Command.Argument
	@ValidateBean.Ordering(2)
    @ValidateBean.Description("Title of remote system")
	public void setRemoteSystemTitle(String title) {
		this.title = title;
	}

	public String getRemoteSystemTitle() {
		return title;
	}
	
	@Command.Argument
	@ValidateBean.Ordering(3)
    @ValidateBean.Description("System configuration json")
	public void setRemoteSystemConfig(String config) {
		this.config = config;
	}

	public String getRemoteSystemConfig() {
		return config;
	}
	

	@Override
	public void validate() throws ValidateBean.ValidationException {
		// Inherited checks run first, so their failures are reported before the checks of this
		// command.
		super.validate();
		
		if (StringUtils.isBlank(typeToken)) {
			throw new ValidateBean.ValidationException("Remote sytem type must be given; e.g. github or jira");
		}
		if (StringUtils.isBlank(title)) {
			throw new ValidateBean.ValidationException("Remote system title must be given");
		}
		if (StringUtils.isBlank(config)) {
			throw new ValidateBean.ValidationException("Remote system config must be given (json formatted string, depends on system type)");
		}
		// The blank checks above ensure typeToken is not null here. Case is ignored, so "GitHub"
		// passes and is later sent to the server as typed, not lowercased.
		if (!typeToken.equalsIgnoreCase("github") && !typeToken.equalsIgnoreCase("jira")) {
			throw new ValidateBean.ValidationException("Remote system type must be one of: github, jira");
		}
	}
	
	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		// Check permission
		if (!getCurrentUserInfo().getAdmin()) {
			throw new CollabClientMustBeAdminException("You must be an administrator to use this command.");
		}

		monitor.beginTask("Creating new remote system integration", 1);

		final SystemAdminService.RemoteSystemIntegrationCreateRequest request = JsonRpcUtils.create(SystemAdminService.RemoteSystemIntegrationCreateRequest.class);
		request.setToken(getRemoteSystemType());
		request.setTitle(getRemoteSystemTitle());
		request.setConfig(getRemoteSystemConfig());
		
		final BatchRequest batch = createBatchRequest();
		// The service proxy is built over batch, so the create call is collected there and only
		// sent by sendBatch, which must come after the call.
		final SystemAdminService svc = JsonRpcUtils.create(SystemAdminService.class, batch);
		svc.createRemoteSystemIntegration(request);
		sendBatch(batch);
		
		// beginTask declared one unit of work, so this single worked call completes it.
		monitor.worked(1);
		monitor.subTask("New remote system integration created");
		monitor.done();
	}
}

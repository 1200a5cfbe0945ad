/*
 * Lists remote system integrations for an administrator, optionally filtered by a type token and a
 * comma-separated id string. executeJson() checks admin rights and copies the accepted filters
 * into a ServerInfoService request. It sends the request in a batch and prints each returned
 * integration as monitor sub-tasks, sorted by ascending id, with its title, upper-cased type and
 * config json. An empty result prints a single message instead.
 */
package com.welvitro.ccollab.client.commands.admin.config;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.jsonrpc.ServerInfoService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.systemadmin.RemoteSystem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandRemoteSystemIntegrationList extends AbstractRemoteSystemIntegrationCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandRemoteSystemIntegrationList.class, "list",
			"List existing remote system integrations (e.g. GitHub, Jira), "
				+ "optionally filtered by type and/or ID list");
	
	/**
	 * Both filters are kept as raw strings; neither is parsed or split on the client.
	 */
	private String type;
	private String ids;

	@ValidateBean.Optional
	@ValidateBean.Token("type")
	@ValidateBean.Description("Type of remote system integrations to query e.g. jira, github")
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	@ValidateBean.Optional
	@ValidateBean.Token("ids")
	@ValidateBean.Description("ID(s) of particular remote system integrations to query details "
			+ "for; comma-separated")
	public void setIds(String ids) {
		this.ids = ids;
	}

	public String getIds() {
		return ids;
	}

	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		if (!getCurrentUserInfo().getAdmin()) {
			throw new CollabClientMustBeAdminException(
					"You must be an administrator to use this command.");
		}
		
		monitor.beginTask("Retrieving remote system integrations", 1);
		
		ServerInfoService.RemoteSystemIntegrationsRequest request = JsonRpcUtils.create(ServerInfoService.RemoteSystemIntegrationsRequest.class);
		
		if (!StringUtils.isBlank(getType())) {
			// Only github or jira pass, in any letter case, and the value is forwarded as typed,
			// so "GitHub" goes out as "GitHub". Any other non-blank value throws before a batch is
			// created.
			if (getType().equalsIgnoreCase("github") ||
				getType().equalsIgnoreCase("jira")) {
				request.setToken(type);
			} else {
				throw new CollabClientException("The allowable values of the type parameter are: github, jira.");
			}
		}
		
		if(StringUtils.isNotBlank(getIds())) {
			// The whole string is forwarded, e.g. "3,7" stays one value.
			request.setIds(ids);
		}

		BatchRequest batch = createBatchRequest();
		
		ServerInfoService svc = JsonRpcUtils.create(ServerInfoService.class, batch);
		
		// The response object is taken from the call before sendBatch, and its list is read only
		// after the batch has been sent.
		ServerInfoService.RemoteSystemIntegrationsResponse response = svc.getRemoteSystemIntegrations(request);
		
		sendBatch(batch);
		
		List<RemoteSystem> list = response.getRemoteSystemIntegrations();
		
		monitor.worked(1);
		
		if (list.isEmpty()) {
			monitor.subTask("No remote system integrations are configured.");
		} else {
			monitor.subTask("Remote system integration list:\n");

			// Sort by ID to make the output more human readable
			Collections.sort(list, new Comparator<RemoteSystem>() {
				@Override
				public int compare(RemoteSystem o1, RemoteSystem o2) {
					return Integer.compare(o1.getId(), o2.getId());
				}
			});
			
			for(RemoteSystem rs : list) {
				// Each integration prints four sub-task lines; the trailing newline on the config
				// line leaves a gap before the next entry.
				monitor.subTask("Integration #" + rs.getId() + ":");
				monitor.subTask("\ttitle: " + rs.getTitle());
				monitor.subTask("\ttype: " + rs.getToken().toUpperCase());
				monitor.subTask("\tconfig json: " + rs.getConfig() + "\n");
			}
			
		}
		
		monitor.done();
	}


}

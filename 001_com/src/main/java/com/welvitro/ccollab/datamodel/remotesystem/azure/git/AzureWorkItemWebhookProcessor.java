/*
 * Processes Azure work item webhooks for the shared work item flow. It supplies the
 * `WorkItemService` and parses JSON through `AzureGitUtil.createPayload`, casting the result to
 * the type each hook needs. A cast throws `ClassCastException` when the JSON parses to another
 * payload type.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemService;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemWorkItemPayload;
import com.welvitro.ccollab.datamodel.remotesystem.service.WorkItemService;

import java.io.IOException;

public class AzureWorkItemWebhookProcessor extends WorkItemWebhookProcessor {

	public AzureWorkItemWebhookProcessor(final Engine engine) {
		service = new AzureWorkItemService(engine);
	}

	/**
	 * Accepts any `WorkItemService` instead of building an `AzureWorkItemService` from an engine.
	 */
	public AzureWorkItemWebhookProcessor(final WorkItemService service) {
		this.service = service;
	}

	@Override
	protected AzureGitPullRequestPayload getPullRequestPayload(final String json) throws IOException {
		return (AzureGitPullRequestPayload) AzureGitUtil.createPayload(json);
	}

	@Override
	protected RemoteSystemWorkItemPayload createWorkItemPayload(final String json) throws IOException {
		return (RemoteSystemWorkItemPayload) AzureGitUtil.createPayload(json);
	}
}

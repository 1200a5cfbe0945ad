/*
 * Builds Azure DevOps REST URLs for one repository and sends Git, policy, webhook, project and
 * work-item requests through a single AzureApiClient. The repository URL is split once, at
 * construction, into host-and-organization, project and repository parts, and the private URL
 * helpers build every endpoint address from these. Each public call picks a verb helper, which
 * sets the HTTP method and an api-version query parameter on the shared client. It then adds any
 * further parameters or body and sends with to or toList. Read calls map JSON into the Azure
 * domain types, and write calls pass null as the result type.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitChangelist;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommentThread;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommit;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommitId;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequestUpdateDto;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRefUpdate;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureProject;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureWorkItemShort;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitBranch;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitPolicy;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitPolicyType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItemChangeset;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItemLinkUpdate;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class AzureAPI {

	/**
	 * Segments carry leading and trailing slashes so they join straight after a base URL and
	 * before an id, e.g. getGitUrl() + PULL_REQUESTS + 7 ends in
	 * ".../repositories/R/pullrequests/7".
	 */
	private static final String WEBHOOK_SUBSCRIPTION = "/hooks/subscriptions/";
	private static final String PULL_REQUESTS = "/pullrequests/";
	private static final String CONFIGURATIONS = "/configurations/";
	private static final String COMMITS = "/commits/";
	private static final String STATUSES = "/statuses/";
	private static final String THREADS = "/threads/";
	private static final String POLICY = "/policy/";
	private static final String TYPES = "/types/";
	private static final String REFS = "/refs/";
	private static final String PROJECTS = "/projects/";
	private static final String CHANGES = "/changes/";
	private static final String GIT_REPOSITORIES = "/git/repositories/";
	private static final String WORKITEMS = "/workitems/";
	private static final String WORK_ITEM_API = "/wit/workitems/";
	private static final String TFVC_API = "/tfvc/";
	private static final String DEFAULT_COLLECTION = "DefaultCollection";
	private static final String API_VERSION_KEY = "api-version";
	/**
	 * Reads default to 4.1, while POST, DELETE and PATCH default to 4.1-preview.1; the work-item
	 * and TFVC calls pass "1.0" as a literal.
	 */
	private static final String VERSION_4_1 = "4.1";
	private static final String VERSION_4_1_PREVIEW = "4.1-preview.1";
	private static final String VERSION_1_0 = "1.0";
	/**
	 * Used only for bodies serialized in this class (policies and statuses); NON_NULL leaves null
	 * fields out, so unset properties are not sent.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		MAPPER.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
	}

	/**
	 * Set from the repository URL in the constructor; if projectName is null, project-scoped URLs
	 * fall back to DefaultCollection.
	 */
	private String hostAndOrganization;
	private String repoName;
	private String projectName;
	private String user;
	private String token;

	/**
	 * One client object serves every request: each verb helper reconfigures it through method(...)
	 * and the same chained expression sends the request.
	 */
	private AzureApiClient apiClient;

	private AzureAPI(String url, String userName, String apiToken) {
		this.token = apiToken;
		this.user = userName;
		// The URL is parsed three times by the same utility, once for each part that the URL
		// helpers later combine.
		this.hostAndOrganization = AzureGitUrlUtil.getHostAndOrg(url);
		this.projectName = AzureGitUrlUtil.getProject(url);
		this.repoName = AzureGitUrlUtil.getRepository(url);
		this.apiClient = new AzureApiClient();
		// Tags the client with the Azure Git token type, then authenticates it with the given user
		// name and token.
		apiClient.setRemoteSystemToken(RemoteSystemToken.AZURE_GIT);
		this.apiClient.authenticate(user, this.token);
	}

	public AzureApiClient getApiClient() {
		return this.apiClient;
	}

	/**
	 * A replacement client gets none of the constructor's setup (token type, credentials), so the
	 * caller has to prepare it.
	 */
	public void setApiClient(AzureApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public static AzureAPI build(String url, String user, String apiToken) {
		return new AzureAPI(url, user, apiToken);
	}

	/**
	 * Only an AzureConfig is accepted; any other config type yields null, so callers must check
	 * the result.
	 */
	public static AzureAPI build(RemoteSystemConfig rsConfig) {
		if (rsConfig instanceof AzureConfig) {
			AzureConfig config = (AzureConfig) rsConfig;
			return build(config.getRepoUri(), config.getUser(), config.getPassword());
		}

		return null;
	}

	public AzureGitRepository getRepository() throws IOException {
		return get().to(getGitUrl(), AzureGitRepository.class);
	}

	public void createWebhook(AzureGitWebhook body) throws IOException {
		// Webhook subscriptions are organization-level, so the URL comes from getWebhooksUrl
		// rather than the repository URL.
		post().withBody(body).to(getWebhooksUrl(), null);
	}

	public void createPrComment(int pullRequestNumber, String text) throws IOException {
		// For pull request 7 this gives ".../repositories/R/pullrequests/7/threads/", and the text
		// is wrapped in a new comment thread.
		String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber + THREADS;
		post().withBody(new AzureGitCommentThread(text)).to(url, null);
	}

	public void createPolicy(AzureGitPolicy policy) throws IOException {
		// Serialized here with this class's NON_NULL mapper and sent as a ready JSON string,
		// unlike calls that pass an object to withBody.
		String body = MAPPER.writeValueAsString(policy);
		post().withJsonBody(body).to(getPolicyUrl() + CONFIGURATIONS, null);
	}

	public void createPrStatus(AzureGitStatus status, int pullRequestNumber) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber + STATUSES;
		final String body = MAPPER.writeValueAsString(status);
		post().withJsonBody(body).to(url, null);
	}

	public void deleteWebhook(String id) throws IOException {
		final String url = getWebhooksUrl() + id;
		delete().to(url, null);
	}

	public void deletePolicy(String id) throws IOException {
		final String url = getPolicyUrl() + CONFIGURATIONS + id;
		delete().to(url, null);
	}

	public void mergePullRequest(int pullRequestNumber, boolean deleteSourceBranch, Boolean autoCloseRelatedWorkitems)
			throws IOException {
		// Merging takes two round trips: the current pull request is read as an update DTO,
		// changed by update(...), then PATCHed back to the same URL.
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber;
		final AzureGitPullRequestUpdateDto pr = get().to(url, AzureGitPullRequestUpdateDto.class);
		pr.update(deleteSourceBranch, autoCloseRelatedWorkitems);
		patch().withBody(pr).to(url, null);
	}

	public void closePullRequest(int pullRequestNumber, boolean deleteSourceBranch) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber;
		// A fresh DTO is used instead of a fetched one, so the PATCH carries only what close(...)
		// sets.
		final AzureGitPullRequestUpdateDto pr = new AzureGitPullRequestUpdateDto();
		pr.close(deleteSourceBranch);
		patch().withBody(pr).to(url, null);
	}

	public void updateBranch(AzureGitRefUpdate refUpdate) throws IOException {
		final String url = getGitUrl() + REFS;
		// The refs endpoint is sent a one-element JSON array holding the single ref update.
		post().withBody(Collections.singletonList(refUpdate)).to(url, null);
	}

	public AzureGitCommit getCommit(String hash) throws IOException {
		final String url = getGitUrl() + COMMITS + hash;
		return getCommitByUrl(url);
	}

	private AzureGitCommit getCommitByUrl(String url) throws IOException {
		return get().to(url, AzureGitCommit.class);
	}

	public AzureGitChangelist getCommitChanges(String commitHash) throws IOException {
		final String url = getGitUrl() + COMMITS + commitHash + CHANGES;
		return get().to(url, AzureGitChangelist.class);
	}

	public byte[] getFileContent(String fileName, String commitHash) throws IOException {
		final String url = getGitUrl() + "/items";
		// Returns the raw response bytes of the file at the given commit; versionType "commit"
		// makes the hash act as a commit id, and resolveLfs asks for LFS content.
		return get().withQueryParam("path", fileName).withQueryParam("versionDescriptor.version", commitHash)
				.withQueryParam("versionDescriptor.versionType", "commit").withQueryParam("includeContent", "true")
				.withQueryParam("resolveLfs", "true").to(url);
	}

	public List<AzureGitCommitId> listPushCommitIds(String pushId) throws IOException {
		final String url = getGitUrl() + COMMITS;
		// Commits are filtered by push through the pushId query parameter on the repository
		// commits endpoint.
		return get().withQueryParam("pushId", pushId).toList(url, AzureGitCommitId.class);
	}

	public AzureGitPullRequest getPullRequest(int pullRequestId) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestId;
		return get().to(url, AzureGitPullRequest.class);
	}

	public List<AzureGitPullRequest> listPullRequests() throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS;
		return get().toList(url, AzureGitPullRequest.class);
	}

	public List<AzureGitBranch> listBranches() throws IOException {
		final String url = getGitUrl() + REFS;
		return get().toList(url, AzureGitBranch.class);
	}

	public List<AzureGitPolicyType> listPolicyTypes() throws IOException {
		final String url = getPolicyUrl() + TYPES;
		return get().toList(url, AzureGitPolicyType.class);
	}

	public List<AzureGitPolicy> listPolicies() throws IOException {
		return get().toList(getPolicyUrl() + CONFIGURATIONS, AzureGitPolicy.class);
	}

	public List<AzureGitCommentThread> listPullRequestComments(int pullRequestNumber) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber + THREADS;
		return get().toList(url, AzureGitCommentThread.class);
	}

	public List<AzureWorkItemShort> listWorkItemsForPullRequest(int pullRequestNumber) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestNumber + WORKITEMS;
		return get().toList(url, AzureWorkItemShort.class);
	}

	public List<AzureGitStatus> listStatuses(int pullRequestId) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestId + STATUSES;
		return get().withQueryParam(API_VERSION_KEY, VERSION_4_1_PREVIEW).toList(url, AzureGitStatus.class);
	}

	public List<AzureProject> listProjects() throws IOException {
		// Projects are listed at organization scope, so no project or repository segment is
		// included.
		final String url = (getOrgUrl() + PROJECTS);
		return get().toList(url, AzureProject.class);
	}

	public List<AzureGitRepository> listProjectRepositories(String projectId) throws IOException {
		// Uses the given projectId instead of the configured project, e.g. "P2" gives
		// "H/O/P2/_apis/git/repositories/".
		final String url = (getProjectUrl(projectId) + GIT_REPOSITORIES);
		return get().toList(url, AzureGitRepository.class);
	}

	public List<AzureGitWebhook> listWebhooks() throws IOException {
		// Only subscriptions whose consumerId is "webHooks" are requested.
		return get().withQueryParam("consumerId", "webHooks").toList(getWebhooksUrl(), AzureGitWebhook.class);
	}

	public List<AzureGitCommitId> listPrCommitIds(int pullRequestId) throws IOException {
		final String url = getGitUrl() + PULL_REQUESTS + pullRequestId + COMMITS;
		return get().toList(url, AzureGitCommitId.class);
	}

	/* WorkItems */

	public AzureWorkItem getWorkItem(String id) throws IOException {
		// Asks for api-version 1.0 and expands relations, so the returned item includes its links.
		return get("1.0").withQueryParam("$expand", "relations").to(getProjectUrl() + WORK_ITEM_API + id,
				AzureWorkItem.class);
	}

	public AzureWorkItem updateWorkItem(List<AzureWorkItemLinkUpdate> updates, String workItemId) throws IOException {
		// Sent as JSON Patch (application/json-patch+json) through patchJson, not the plain-JSON
		// patch helper.
		return patchJson("1.0").withBody(updates).to(getWorkItemApiUrl() + workItemId, AzureWorkItem.class);
	}

	public AzureWorkItemChangeset getChangeset(final int id, final boolean includeWorkItems) throws IOException {
		// includeWorkItems is written into the URL itself, and the api-version parameter is added
		// by the client alongside it.
		return get("1.0").to(getTfvcApiUrl() + "changesets/" + id + "?includeWorkItems=" + includeWorkItems,
				AzureWorkItemChangeset.class);
	}

	public List<AzureWorkItem> getShelvesetWorkItems(final String name, final String owner) throws IOException {
		// For shelveset "S" owned by "U" the path is ".../_apis/tfvc/shelvesets/S;U/workitems".
		return get("1.0").toList(getTfvcApiUrl() + "shelvesets/" + name + ";" + owner + "/workitems",
				AzureWorkItem.class);
	}

	/**
	 * The no-argument verb helpers apply the default versions above; the overloads below take an
	 * explicit version.
	 */
	private AzureApiClient get() {
		return get(VERSION_4_1);
	}

	private AzureApiClient post() {
		return post(VERSION_4_1_PREVIEW);
	}

	private AzureApiClient delete() {
		return delete(VERSION_4_1_PREVIEW);
	}

	private AzureApiClient patch() {
		return patch(VERSION_4_1_PREVIEW);
	}

	/**
	 * Every helper starts with method(...), which resets the shared client for a new request, and
	 * then adds api-version.
	 */
	private AzureApiClient get(final String version) {
		return apiClient.method(RemoteSystemApiClient.Method.GET).withQueryParam(API_VERSION_KEY, version);
	}

	private AzureApiClient post(final String version) {
		return apiClient.method(RemoteSystemApiClient.Method.POST).withQueryParam(API_VERSION_KEY, version);
	}

	private AzureApiClient delete(final String version) {
		return apiClient.method(RemoteSystemApiClient.Method.DELETE).withQueryParam(API_VERSION_KEY, version);
	}

	private AzureApiClient patch(final String version) {
		// Plain JSON content type for pull request updates; patchJson below differs only in using
		// the JSON Patch media type.
		return apiClient.method(RemoteSystemApiClient.Method.PATCH).withQueryParam(API_VERSION_KEY, version)
				.header("Content-Type", "application/json");
	}

	private AzureApiClient patchJson(final String version) {
		return apiClient.method(RemoteSystemApiClient.Method.PATCH).withQueryParam(API_VERSION_KEY, version)
				.header("Content-Type", "application/json-patch+json");
	}

	private String getPolicyUrl() {
		return getProjectUrl() + POLICY;
	}

	private String getGitUrl() {
		// With hostAndOrganization "H/O", project "P" and repository "R" this gives
		// "H/O/P/_apis/git/repositories/R".
		return String.format("%s/%s/_apis/git/repositories/%s", hostAndOrganization, projectName, repoName);
	}

	private String getOrgUrl() {
		return String.format("%s/_apis", hostAndOrganization);
	}

	private String getProjectUrl() {
		// When no project was parsed from the URL, "DefaultCollection" takes its place, giving
		// "H/O/DefaultCollection/_apis".
		return getProjectUrl(projectName == null ? DEFAULT_COLLECTION : projectName);
	}

	private String getProjectUrl(String projectId) {
		return String.format("%s/%s/_apis", hostAndOrganization, projectId);
	}

	private String getWorkItemApiUrl() {
		return getProjectUrl() + WORK_ITEM_API;
	}

	private String getTfvcApiUrl() {
		return getProjectUrl() + TFVC_API;
	}

	private String getWebhooksUrl() {
		// Gives "H/O/_apis/hooks/subscriptions/", with the trailing slash ready for a subscription
		// id.
		return getOrgUrl() + WEBHOOK_SUBSCRIPTION;
	}
}

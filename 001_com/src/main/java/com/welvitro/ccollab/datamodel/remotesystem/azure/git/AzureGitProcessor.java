/*
 * Handles webhook JSON from Azure DevOps Git for the shared pull-request webhook flow. The
 * constructor parses the payload to find the repository URI, looks up the matching remote system,
 * and builds the API client and both services from its config. The inherited flow then calls the
 * overridden hooks. Those hooks parse push, pull-request or comment payloads, resolve the default
 * branch and load the pull request. They also expand commit ids into full commits dated against
 * their parents, and turn each commit's changed files into `FileInfo` entries with current and
 * previous content.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.PrWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitChange;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitChangelist;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommit;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommitId;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPullRequestCommentedPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzurePayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception.AzureGitApiException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitApiService;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitService;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

public class AzureGitProcessor extends PrWebhookProcessor {

	private AzureAPI api;

	public AzureGitProcessor(final Engine engine, String json) throws IOException {
		token = RemoteSystemToken.AZURE_GIT;
		this.engine = engine;
		// The payload is parsed here only to read the repository URI. The order of the steps that
		// follow matters: the remote system is needed before its config, and the config is needed
		// before the API client that both services receive.
		final AzurePayload payload = AzureGitUtil.createPayload(json);
		remoteSystem = getRemoteSystem(engine, payload.getRepository().getRepoUri());
		config = (AzureGitConfig) remoteSystem.getJsonConfig();
		api = AzureAPI.build(config.getRepoUri(), getConfig().getUser(),
				config.getApiToken());
		apiService = new AzureGitApiService(remoteSystem, api);
		remoteSystemService = new AzureGitService(engine, remoteSystem, api);
	}

	/**
	 * Replaces only this class's `api` field. That field serves the default branch, pull request,
	 * commit id and commit change calls made directly in this class.
	 */
	public void setApi(final AzureAPI api) {
		this.api = api;
	}

	public AzureGitApiService getApiService() {
		return (AzureGitApiService) apiService;
	}

	private AzureGitConfig getConfig(){
		return (AzureGitConfig)config;
	}

	@Override
	protected RemoteSystemPushPayload getPushPayload(final String json) throws IOException {
		return (AzureGitPushPayload) AzureGitUtil.createPayload(json);
	}

	@Override
	protected RemoteSystemPullRequestPayload getPullRequestPayload(final String json) throws IOException {
		return (AzureGitPullRequestPayload) AzureGitUtil.createPayload(json);
	}

	@Override
	protected RemoteSystemCommentPayload getCommentPayload(final String json) throws IOException {
		return (AzureGitPullRequestCommentedPayload) AzureGitUtil.createPayload(json);
	}

	@Override
	protected String getDefaultBranch(final RemoteSystemPullRequestPayload payload) throws IOException {
		return getDefaultBranch();
	}

	@Override
	protected String getDefaultBranch(final RemoteSystemPushPayload payload) throws IOException {
		return getDefaultBranch();
	}

	private String getDefaultBranch() throws IOException {
		// The API reports a full ref name, which is stripped to a branch name: `refs/heads/main`
		// becomes `main`. Both payload overloads ignore their payload and use this
		// repository-level value.
		return api.getRepository().getDefaultBranch().replace("refs/heads/", "");
	}

	@Override
	protected String getPrMergeMessage() {
		return "Merge pull request ";
	}

	@Override
	protected AzureGitPullRequest getPullRequest(final int pullRequestId) throws IOException {
		return api.getPullRequest(pullRequestId);
	}

	@Override
	protected List<AzureGitCommit> getCommits(final RemoteSystemPushPayload payload) throws IOException, ExecutionException {
		final AzureGitPushPayload pushPayload = (AzureGitPushPayload) payload;
		final List<AzureGitCommitId> commitIds = api.listPushCommitIds(pushPayload.getPushId());
		return toDetailedCommits(commitIds);
	}

	@Override
	protected List<AzureGitCommit> getPullRequestCommits(final String repo, int pullRequestId) throws IOException, ExecutionException {
		final List<AzureGitCommitId> commitIds = api.listPrCommitIds(pullRequestId);
		return toDetailedCommits(commitIds);
	}

	private List<AzureGitCommit> toDetailedCommits(final List<AzureGitCommitId> commitShortInfos) throws ExecutionException {
		// The map is keyed by commit id, so a duplicate id is fetched again but stored once. The
		// returned list follows `HashMap` order, not the order the ids arrived in.
		final Map<String,AzureGitCommit> hashToCommit = new HashMap<>();
		for(final AzureGitCommitId shortInfo: commitShortInfos){
			final AzureGitCommit commit = getApiService().getCommit(null,shortInfo.getCommitId());
			hashToCommit.put(shortInfo.getCommitId(),commit);
		}
		// Parent dates are filled only after all commits are loaded, so a parent in the same batch
		// is found in the map instead of being fetched again.
		setParentDates(hashToCommit);
		return new ArrayList<>(hashToCommit.values());
	}

	private void setParentDates(final Map<String, AzureGitCommit> commits) throws ExecutionException {
		for(final AzureGitCommit commit :commits.values()){
			final String parentHash = commit.getParentHash();
			// A parent outside the batch is fetched through the API service. The date copied from
			// it is whatever that commit reports.
			final AzureGitCommit parent = findOrGetParent(parentHash, commits);
			commit.setParentDate(parent.getDate());
		}
	}

	private AzureGitCommit findOrGetParent(final String parentHash, final Map<String, AzureGitCommit> hashToCommit) throws ExecutionException{
		if(MapUtils.isNotEmpty(hashToCommit) && hashToCommit.containsKey(parentHash)){
			return hashToCommit.get(parentHash);
		} else {
			return getApiService().getCommit(null,parentHash);
		}
	}

	@Override
	protected List<FileInfo> getCommitFileInfos(final RemoteSystemCommit commit, final String pullRequestBaseBranch, final RemoteSystemLog rsLog) throws IOException, ExecutionException {
		final List<FileInfo> fileInfos = new ArrayList<>();
		final String commitHash = commit.getHash();
		final String parentHash = commit.getParentHash();
		final AzureGitChangelist commitChanges = api.getCommitChanges(commitHash);
		// Only changes whose `isFile` is true are kept. The log records that filtered count.
		final List<AzureGitChange> filesChanged = commitChanges.getChanges().stream().filter(AzureGitChange::isFile).collect(Collectors.toList());
		rsLog.infoNumberOfFiles(filesChanged.size(), commit.getHash11());
		for(final AzureGitChange fileChange: filesChanged){
			final String fileName = fileChange.getItem().getPath();
			FileStatus status = fileChange.getFileStatus();
			FileContent content = null;
			FileContent prevContent = null;

			// `status` is a variable and not final, because a modified file can be reclassified as
			// added below. Added files get only current content, removed files only previous
			// content, and modified files both.
			switch (status) {
				case ADDED:
					content = apiService.getContent(commitHash, fileName,null, rsLog);
					break;
				case MODIFIED:
					content = apiService.getContent(commitHash, fileName,null, rsLog);
					// Handle if previous file is not found
					try {
						prevContent = apiService.getContent(parentHash, fileName,null, rsLog);
					} catch(ExecutionException e){
						// If the parent revision lacks the file, the change is recorded as an
						// addition with empty previous content. Any other failure is rethrown.
						if(e.getCause() instanceof AzureGitApiException && ((AzureGitApiException)e.getCause()).isFileNotFound()){
							rsLog.failLoadingFileButThisIsFine(parentHash, fileName);
							prevContent = new FileContent(new byte[]{});
							status = FileStatus.ADDED;
						} else {
							throw e;
						}
					}
					break;
				case REMOVED:
					try {
						prevContent = apiService.getContent(parentHash, fileName,null, rsLog);
					} catch(ExecutionException e){
						// If the cause is an `IOException`, loading the previous content is
						// retried with the first entry of the parent hash list. Any other failure
						// is rethrown.
						if(e.getCause() instanceof IOException){
							// Fall back to the first listed parent hash
							prevContent = apiService.getContent(commit.getParentHashes().get(0), fileName,null, rsLog);
						} else {
							throw e;
						}
					}
					break;
				default:
					// The entry is still added below, with null content and null previous content.
					log.error("Unknown status of file " + fileName + "(" + status.toString() + ") in repo " +  config.getRepoName());
			}
			final FileInfo.Builder builder = FileInfo.builder().name(fileName).fileContent(content).status(status).prevFileContent(prevContent);
			fileInfos.add(builder.build());
		}

		return fileInfos;
	}

	@Override
	public boolean checkCollaboratorComment(final String content) {
		// Extends the inherited check, so it also returns true for comments containing either of
		// these two Azure DevOps phrases.
		return super.checkCollaboratorComment(content)
				|| content.contains("completed the pull request")
				|| content.contains("set the pull request to automatically complete when all policies succeed");
	}
}

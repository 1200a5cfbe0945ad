/*
 * Supplies the GitHub side of BuildStatusProcessor: reading branch data out of status webhook
 * JSON, fetching a review's pull request, and loading the commit statuses reported for a head
 * commit. Each constructor resolves the RemoteSystem, builds one GitHubAPI from its GitHubConfig,
 * and every overridden method then calls GitHub through that api. token, engine, remoteSystem and
 * MAPPER are inherited from the base class.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.BuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.BuildStatusPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubBasePayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubBuildStatusPayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCombinedStatus;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubBuildStatusProcessor extends BuildStatusProcessor {

    protected static final Log log = LogFactory.getLog(GitHubBuildStatusProcessor.class);

    private GitHubAPI api;

    public GitHubBuildStatusProcessor(Engine engine, String json) throws IOException {
        token = RemoteSystemToken.GITHUB;
        this.engine = engine;
        // Only the repository part of the payload is needed here, to find which configured remote
        // system the event belongs to.
        GitHubBasePayload payload = MAPPER.readValue(json, GitHubBasePayload.class);

        remoteSystem = RemoteSystemUtil.getRemoteSystem(engine, payload.getRepository().getRepoUri(), RemoteSystemToken.GITHUB);
        // The cast assumes the found system stores a GitHubConfig; the API host and token come
        // from it.
        GitHubConfig config = ((GitHubConfig) remoteSystem.getJsonConfig());
        this.api = GitHubAPI.build(config.getApiHost(), config.getApiToken());
    }

    /**
     * Used when the remote system is already known, so no JSON is parsed.
     */
    public GitHubBuildStatusProcessor(Engine engine, RemoteSystem remoteSystem) {
        this.token = RemoteSystemToken.GITHUB;
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        GitHubConfig config = ((GitHubConfig) remoteSystem.getJsonConfig());
        this.api = GitHubAPI.build(config.getApiHost(), config.getApiToken());
    }

    @Override
    protected Map<String, WorkItem> loadStatuses(String headHash, Review review) throws IOException {
        RemoteSystemReviewRelation pullRequestRelation = review.getPullRequestRelation();
        // The repository name comes from the review's own relation, while requests still go
        // through the api built in the constructor.
        GitHubConfig config = (GitHubConfig) pullRequestRelation.getRemoteSystem().getJsonConfig();
        GitHubCombinedStatus combinedStatus = api.getStatus(config.getRepoName(), headHash);
        // Statuses under the "Collaborator" context are dropped, leaving only those reported by
        // other checks.
        List<GitHubStatus> statusList = combinedStatus.getStatuses().stream().filter(status -> !"Collaborator".equals(status.getContext())).collect(Collectors.toList());

        // Keyed by context; Collectors.toMap throws IllegalStateException if two statuses share a
        // context. GitHubStatus values serve as WorkItems.
        return statusList.stream().collect(Collectors.toMap(GitHubStatus::getContext, Function.identity()));
    }

    @Override
    protected RemoteSystemPullRequest getPullRequest(Review review) throws IOException {
        RemoteSystemReviewRelation pullRequestRelation = review.getPullRequestRelation();

        // A review with no pull request relation yields null instead of a request.
        if (pullRequestRelation == null) {
            return null;
        }

        GitHubConfig config = (GitHubConfig) pullRequestRelation.getRemoteSystem().getJsonConfig();
        return api.getPullRequest(config.getRepoName(), pullRequestRelation.getRemoteId());
    }

    @Override
    protected List<String> getBranches(BuildStatusPayload payload) {
        // The cast works only on payloads built by getBuildStatusPayload below; each branch object
        // is reduced to its name.
        return ((GitHubBuildStatusPayload) payload).getBranches().stream().map(gitHubBranch -> gitHubBranch.getName()).collect(Collectors.toList());
    }

    @Override
    protected BuildStatusPayload getBuildStatusPayload(String json) throws IOException {
        return MAPPER.readValue(json, GitHubBuildStatusPayload.class);
    }

    public GitHubAPI getApi() {
        return api;
    }

    /**
     * Replaces the client built from the config, so later calls use the given api.
     */
    public void setApi(GitHubAPI api) {
        this.api = api;
    }
}

/*
 * Wraps the Bitbucket Server REST endpoints for one repository and returns their JSON as domain
 * objects. Every public method builds a URL from host, repoFullName or the derived api prefix. It
 * then picks an HTTP verb through get, post, put or delete and finishes with to or toList on the
 * shared client. Each verb helper calls method on the single apiClient instance and returns that
 * same instance, so a request is built by chaining on it. Calls that map to null send the request
 * and ignore the response body; list calls go through the client's paging loop.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketDeleteBranch;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketBranchDetails;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerChange;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerCommitList;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerDefaultBranch;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerEvent;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff.BitbucketServerActivity;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff.BitbucketServerDiffs;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;

public class BitbucketServerApi {

    private static final String PULL_REQUESTS = "/pull-requests/";
    private static final String COMMITS = "/commits/";
    private static final String COMMENTS = "/comments/";
    private static final String PROJECTS = "/projects/";
    private static final String REPOS = "/repos/";
    private static final String WEBHOOKS = "/webhooks";
    private static final String DIFF = "/diff";

    private String host;
    private String repoFullName;
    private String api;
    /**
     * Set up and authenticated by the constructor; setApiClient can swap it for an instance that
     * this class neither configures nor authenticates.
     */
    private BitbucketServerApiClient apiClient;

    private BitbucketServerApi(String user, String password, String host, String repoFullName) {
        // The trailing slash is removed so that appending "/rest/api/1.0" or "/browse/" never
        // yields a double slash.
        this.host = Strings.removeTrailingSlash(host);
        this.repoFullName = repoFullName;
        this.api = this.host + "/rest/api/1.0" + repoFullName;
        this.apiClient = new BitbucketServerApiClient();
        // The token type is set before authenticate so the credentials are stored on a client
        // already marked for Bitbucket Server.
        apiClient.setRemoteSystemToken(RemoteSystemToken.BITBUCKET_SERVER);
        apiClient.authenticate(user, password);
    }

    public void setApiClient(BitbucketServerApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public static BitbucketServerApi build(String user, String password, String host, String repoFullName) {
        return new BitbucketServerApi(user, password, host, repoFullName);
    }

    private BitbucketServerApiClient get() {
        return apiClient.method(RemoteSystemApiClient.Method.GET);
    }

    private BitbucketServerApiClient post() {
        // Only POST and PUT get the JSON Content-Type header, because only they carry body
        // parameters here, apart from deleteBranch.
        return apiClient.method(RemoteSystemApiClient.Method.POST).header("Content-Type", "application/json; charset=UTF-8");
    }

    private BitbucketServerApiClient put() {
        return apiClient.method(RemoteSystemApiClient.Method.PUT).header("Content-Type", "application/json; charset=UTF-8");
    }

    private BitbucketServerApiClient delete() {
        return apiClient.method(RemoteSystemApiClient.Method.DELETE);
    }

    public BitbucketRepository getRepository() throws IOException {
        return get().to(api, BitbucketRepository.class);
    }

    public List<BitbucketRepository> getRepositories(Iterable<String> permissions) throws IOException {
        // Goes through toList, which follows every page until the server reports the last one.
        return get().toList(api + "/repos", BitbucketRepository.class);
    }

    public BitbucketServerCommit getCommit(String hash) throws IOException {
        return get().to(api + COMMITS + hash, BitbucketServerCommit.class);
    }

    public List<BitbucketServerCommit> getCommits(String fromHash, String toHash) throws IOException {
        // The URL already holds a "?", so toList adds later page offsets with "&start=".
        return get().toList(api + "/commits?since=" + fromHash + "&until=" + toHash, BitbucketServerCommit.class);
    }

    public BitbucketServerDefaultBranch getDefaultBranchV6() throws IOException {
        // Same result type as getDefaultBranchV7, read from the /branches/default path instead of
        // /default-branch.
        return get().to(api + "/branches/default", BitbucketServerDefaultBranch.class);
    }

    public BitbucketServerDefaultBranch getDefaultBranchV7() throws IOException {
        return get().to(api + "/default-branch", BitbucketServerDefaultBranch.class);
    }

    public BitbucketBranchDetails getBranchDetails(String baseName) throws IOException {
        return get().to(api + "/branches?base=" + baseName + "&details=true", BitbucketBranchDetails.class);
    }

    public List<BitbucketServerCommit> getPullRequestCommits(int pullRequestNumber) throws IOException {
        // The trailing slash of "commits/" is stripped by toList before any start parameter is
        // appended.
        return get().toList(api + PULL_REQUESTS + pullRequestNumber + "/" + "commits/", BitbucketServerCommit.class);
    }

    public List<BitbucketServerChange> getBitbucketServerChanges(String commitSha, String prevCommitSha) throws IOException {
        // Returns the changes between prevCommitSha and commitSha, with the older commit passed as
        // since.
        return get().toList(api + COMMITS + commitSha + "/changes" + "?since=" + prevCommitSha,
                BitbucketServerChange.class);
    }

    public byte[] getFileRaw(String filePath, String commitSha) throws IOException {
        // Uses the web browse path under host rather than the REST prefix, and the raw flag gives
        // the file bytes; the untyped to returns them as a byte array.
        return get().to(host + repoFullName + "/browse/" + filePath + "?at=" + commitSha + "&raw");
    }

    public void createCommitComment(String hash, String message) throws IOException {
        // The body is a single "text" field; passing null as the type sends the request without
        // mapping a reply.
        post().withBodyParam("text", message).to(api + COMMITS + hash + COMMENTS, null);
    }

    public void createPullRequestComment(int pullRequestNumber, String message) throws IOException {
        post().withBodyParam("text", message).to(api + PULL_REQUESTS + pullRequestNumber + COMMENTS, null);
    }

    public List<BitbucketPullRequest> getPullRequests(String branch, String direction) throws IOException {
        // A short branch name such as "main" becomes "refs/heads/main"; null is left null and
        // passed to withQueryParam unchanged.
        branch = branch == null ? null : "refs/heads/" + branch;
        return get()
                .withQueryParam("at", branch)
                .withQueryParam("direction", direction)
                .toList(api + "/pull-requests/", BitbucketPullRequest.class);
    }

    public BitbucketPullRequest getPullRequest(int pullRequestNumber) throws IOException {
        return get().to(api + "/pull-requests/" + pullRequestNumber, BitbucketPullRequest.class);
    }

    public BitbucketPullRequestMergeInfo getPullRequestMergeInfo(int pullRequestNumber) throws IOException {
        return get().to(api + "/pull-requests/" + pullRequestNumber + "/merge", BitbucketPullRequestMergeInfo.class);
    }

    public void closePullRequest(int pullRequestNumber, String version) throws IOException {
        // The version travels as a query parameter; declining uses POST on the /decline sub-path.
        post().withQueryParam("version", version).to(api + "/pull-requests/" + pullRequestNumber + "/decline", null);
    }

    public void mergePullRequest(int pullRequestNumber, String version) throws IOException {
        // Same /merge path that getPullRequestMergeInfo reads with GET; here a POST performs the
        // merge.
        post().withQueryParam("version", version).to(api + "/pull-requests/" + pullRequestNumber + "/merge", null);
    }

    public void setStatus(String hash, String description, String url, String state, String key, String name) throws IOException {
        // Build statuses live under host at /rest/build-status/1.0, keyed only by commit hash, not
        // under the repository prefix.
        post().withBodyParam("description", description)
                .withBodyParam("url", url)
                .withBodyParam("state", state)
                .withBodyParam("key", key)
                .withBodyParam("name", name)
                .to(host + "/rest/build-status/1.0/commits/" + hash, null);
    }

    public List<BitbucketCommitStatus> getStatuses(String hash) throws IOException {
        // Reads the statuses from the same hash-keyed path that setStatus posts to.
        return get().toList(host + "/rest/build-status/1.0/commits/" + hash, BitbucketCommitStatus.class);
    }

    public List<BitbucketWebhook> getWebhooks(String projectKey, String repo) throws IOException {
        // The path is api followed by the projects, repos and webhooks segments built from the
        // arguments.
        return get().toList(api + PROJECTS + projectKey + REPOS + repo + WEBHOOKS, BitbucketWebhook.class);
    }

    public void createWebhook(String url, String projectKey, String repo) throws IOException {
        // The webhook gets a fixed name and is created active, subscribed to every value from
        // BitbucketServerEvent.getValues().
        post().withBodyParam("url", url)
                .withBodyParam("name", "Collaborator")
                .withBodyParam("active", true)
                .withBodyParam("events", BitbucketServerEvent.getValues())
                .to(api + PROJECTS + projectKey + REPOS + repo + WEBHOOKS, null);
    }

    public void createPluginWebhook(String url, String projectKey, String repo,
            boolean acceptUntrustedCertificates, boolean active) throws IOException {
        // Sends PUT to /rest/collab/1.0/repository under host; active is sent as "status", and all
        // four trigger flags are always true.
        put().withBodyParam("url", url)
                .withBodyParam("projectKey", projectKey)
                .withBodyParam("repositorySlug", repo)
                .withBodyParam("acceptUntrustedCertificates", acceptUntrustedCertificates)
                .withBodyParam("status", active)
                .withBodyParam("triggersPullRequestCreated", true)
                .withBodyParam("triggersPullRequestMerged", true)
                .withBodyParam("triggersPullRequestUpdated", true)
                .withBodyParam("triggersRepositoryPush", true)
                .to(host + "/rest/collab/1.0/repository", null);
    }

    public void deleteWebhook(String projectKey, String repo, String id) throws IOException {
        // The id is appended after WEBHOOKS with its own slash, because WEBHOOKS has no trailing
        // one.
        delete().to(api + PROJECTS + projectKey + REPOS + repo + WEBHOOKS + "/" + id, null);
    }

    public BitbucketServerDiffs getCommitDiffs(String hash) throws IOException {
        return get().to(api + COMMITS + hash + DIFF, BitbucketServerDiffs.class);
    }

    public BitbucketServerDiffs getPullRequestDiffs(int pullRequestId) throws IOException {
        return get().to(api + PULL_REQUESTS + pullRequestId + DIFF, BitbucketServerDiffs.class);
    }

    public BitbucketServerActivity getPullRequestActivities(int pullRequestId) throws IOException {
        return get().to(api + PULL_REQUESTS + pullRequestId + "/activities", BitbucketServerActivity.class);
    }

    public BitbucketServerCommitList getListOfCommits(String toHash, Integer length) throws IOException {
        // Uses to rather than toList, so only one page, capped by limit, is fetched and returned
        // with its paging wrapper.
        return get().to(api + "/commits?limit=" + length + "&until=" + toHash, BitbucketServerCommitList.class);
    }

    public void deleteBranch(BitbucketDeleteBranch branchName) throws IOException {
        // Branch deletion uses the branch-utils REST root and repoFullName, not the api prefix.
        String uri = host + "/rest/branch-utils/1.0" + repoFullName + "/branches";
        // The branch is sent as the DELETE body, which the client's method override makes
        // possible.
        delete()
            .withBody(branchName)
            .to(uri, null);
    }
}

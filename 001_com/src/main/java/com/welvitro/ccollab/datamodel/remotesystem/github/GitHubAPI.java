/*
 * Builds GitHub REST URLs from one API root and sends them through a single GitHubApiClient,
 * mapping JSON replies onto the GitHub domain classes. Each public method starts a chain from get,
 * post, put or delete, adds headers, query or body parameters, and ends with to() or toList()
 * naming the result type, or null where the result is ignored. Branch-protection calls carry a
 * preview media type. setRequiredStatusCheck combines addRequiredStatusCheckContext,
 * getBranchProtection and enableBranchProtection to put the Collaborator context onto a branch
 * from whatever protection state it is in. Instances come from build(), which fixes the host and
 * token unless setApiClient later swaps the client.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubBranch;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCombinedStatus;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommit;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCompare;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubFile;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubFileContent;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPullRequestComment;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubRepository;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubTree;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection.BranchProtection;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection.BranchProtectionFilter;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection.RequiredStatusChecks;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubAPI {
    public static final Log log = LogFactory.getLog(GitHubAPI.class);

    /**
     * Protection API is currently in preview and we have to send a custom media type (application/vnd.github.loki-preview+json)
     */
    private static final String PROTECTED_BRANCH_API_MEDIATYPE = "application/vnd.github.loki-preview+json";
    /**
     * Accept value that makes the single-commit endpoint answer with diff text, which
     * getCommitDiff reads as a String.
     */
    public static final String COMMIT_DIFF = "application/vnd.github.VERSION.diff";
    
    private static final String GIT = "/git/";
    private static final String BLOBS = "/blobs/";
    
    /**
     * Lowercased and comma-joined, these names match the affiliation values getUserRepositories
     * sends, e.g. ORGANIZATION_MEMBER becomes organization_member.
     */
    public enum Affiliation {
        OWNER,
        COLLABORATOR,
        ORGANIZATION_MEMBER
    }

    /**
     * Segments carry a slash on both sides so plain concatenation yields paths: host + REPOS +
     * "owner/repo" + PULLS + 7 gives {host}/repos/owner/repo/pulls/7.
     */
    private static final String REPOS = "/repos/";
    private static final String PULLS = "/pulls/";
    private static final String COMMITS = "/commits/";
    private static final String BRANCHES = "/branches/";
    private static final String PROTECTION = "/protection/";
    private static final String HOOKS = "/hooks/";
    private static final String COMMENTS = "/comments/";

    /**
     * API root prepended to every URL; set once in the constructor and never changed afterwards.
     */
    private String host;
    /**
     * Client that all request chains start from; authenticated in the constructor, replaceable
     * through setApiClient.
     */
    private GitHubApiClient apiClient;

    private GitHubAPI(String host, String token) {
        // A host beginning with the public github.com address maps to the public API root; any
        // other host is treated as an Enterprise server, passed through
        // Strings.removeTrailingSlash and given the /api/v3 suffix.
        this.host = host.startsWith("https://github.com") ? "https://api.github.com" : Strings.removeTrailingSlash(host) + "/api/v3";

        // The token is applied once here, so every later request reuses this authenticated client.
        GitHubApiClient apiClient = new GitHubApiClient();
        apiClient.setRemoteSystemToken(RemoteSystemToken.GITHUB);
        apiClient.authenticate(token);
        this.apiClient = apiClient;
    }

    public static GitHubAPI build(String host, String apiToken) {
        return new GitHubAPI(host, apiToken);
    }

    /**
     * A client set here replaces the one authenticated in the constructor; this method does not
     * authenticate it.
     */
    public void setApiClient(GitHubApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Every request starts here or in the three helpers below, which set the HTTP method on the
     * shared client before the caller adds headers and parameters.
     */
    private GitHubApiClient get(){
        return apiClient.method(RemoteSystemApiClient.Method.GET);
    }

    private GitHubApiClient post(){
        return apiClient.method(RemoteSystemApiClient.Method.POST);
    }

    private GitHubApiClient put(){
        return apiClient.method(RemoteSystemApiClient.Method.PUT);
    }

    private GitHubApiClient delete(){
        return apiClient.method(RemoteSystemApiClient.Method.DELETE);
    }

    /**
     * {@code repo} is the name in the format "owner/repoName"
     */
    public GitHubRepository getRepository(String repo) throws IOException {
        return get().to(host + REPOS + repo, GitHubRepository.class);
    }

    public List<GitHubRepository> getOrganizationRepositories(String organization) throws IOException {
        return get().toList(host + "/orgs/" + organization + REPOS, GitHubRepository.class);
    }

    public List<GitHubRepository> getUserRepositories(Iterable<String> scopes) throws IOException {
        String[] filterDefaultScope = {"owner"};
        // Scopes are comma-joined and lowercased, e.g. [OWNER, COLLABORATOR] gives
        // "owner,collaborator"; an empty iterable falls back to "owner".
        String filterValue = Joiner.on(",").join(Iterables.size(scopes) == 0 ? Arrays.asList(filterDefaultScope) : scopes).toLowerCase();
        return get().withQueryParam("affiliation", filterValue)
                .toList(host + "/user" + REPOS, GitHubRepository.class);
    }

    public GitHubPullRequest getPullRequest(String repo, int pullRequestNumber) throws IOException {
        return get().to(host + REPOS + repo + PULLS + pullRequestNumber, GitHubPullRequest.class);
    }

    public List<GitHubPullRequest> getPullRequests(String repo) throws IOException {
        // Asks for 100 pull requests per page instead of GitHub's smaller default page size.
        return get().withQueryParam("per_page", 100).toList(host + REPOS + repo + PULLS, GitHubPullRequest.class);
    }

    public void closePullRequest(String repo, int pullRequestNumber) throws IOException {
        post().withBodyParam("state","closed").to(host + REPOS + repo + PULLS + pullRequestNumber, null);
    }

    public void mergePullRequest(String repo, GitHubPullRequest pullRequest) throws IOException {
        // The head sha makes GitHub refuse the merge if the branch moved since the caller fetched
        // the pull request; the title gets an auto-merge suffix to form the commit message.
        put().withBodyParam("sha", pullRequest.getHead().getSha())
                .withBodyParam("commit_message", pullRequest.getTitle() + " (Collaborator Auto-Merge)")
                .to(host + REPOS + repo + PULLS + pullRequest.getId() + "/merge", null);
    }

    public List<GitHubCommit> getPullRequestCommits(String repo, int pullRequestNumber) throws IOException {
        return get().toList(host + REPOS + repo + PULLS + pullRequestNumber + COMMITS, GitHubCommit.class);
    }

    public List<GitHubFile> getPullRequestFiles(String repo, int pullRequestNumber) throws IOException {
        return get().toList(host + REPOS + repo + PULLS + pullRequestNumber + "/files", GitHubFile.class);
    }

    public GitHubCommit getCommit(String repo, String hash) throws IOException {
        return get().to(host + REPOS + repo + COMMITS + hash, GitHubCommit.class);
    }

    public String getCommitDiff(String repo, String hash) throws IOException {
        return get().header("Accept", COMMIT_DIFF)
                .to(host + REPOS + repo + COMMITS + hash, String.class);
    }

    public List<GitHubCommit> getCommits(String repo, String path, String sha) throws IOException {
        // The response is read as an array and copied into a mutable ArrayList; path and sha
        // narrow the history to one file starting from one commit.
        GitHubCommit[] commits = get()
                .withQueryParam("path", path)
                .withQueryParam("sha", sha)
                .to(host + REPOS + repo + COMMITS, GitHubCommit[].class);
        return Lists.newArrayList(commits);
    }

    public GitHubFileContent getFileContent(String repo, String path, String ref) throws IOException {
        // ref selects the branch, tag or commit to read from; path is appended to the URL as
        // given.
        return get().withQueryParam("ref", ref)
                .to(host + REPOS + repo + "/contents/" + path, GitHubFileContent.class);
    }
    
    public GitHubFileContent getFileBlob(String repo, String fileSha) throws IOException {
        // Fetches a blob by its own SHA, giving /repos/{repo}/git/blobs/{sha}.
        return get().to(host + REPOS + repo + "/git" + BLOBS + fileSha, GitHubFileContent.class);
    }

    public GitHubTree getTree(String repo, String ref, String dir) throws IOException {
        // GitHub's ref:path syntax picks a subdirectory, e.g. ref "main" and dir "src" give
        // "main:src"; a null or empty dir leaves just "main", the root tree.
        String refDir = ref + (StringUtils.isEmpty(dir) ? "" : ":" + dir);
        return get().to(host + REPOS + repo + "/git/trees/" + refDir, GitHubTree.class);
    }

    public GitHubCompare compare(String repo, String base, String head) throws IOException {
        // Three-dot form compares head against the common ancestor of base and head.
        return get().to(host + REPOS + repo + "/compare/" + base +"..." + head, GitHubCompare.class);
    }

    /**
     * path and position place the comment on a line of the commit's diff; both are passed on
     * unchanged.
     */
    public void createCommitComment(String repo, String sha, String comment, String path, Integer position) throws IOException {
        post()
                .withBodyParam("body", comment)
                .withBodyParam("path", path)
                .withBodyParam("position", position)
                .to(host + REPOS + repo + COMMITS + sha + COMMENTS, null);
    }

    public void createPullRequestComment(String repo, int pullRequestNumber, String comment) throws IOException {
        // Pull request conversation comments live under GitHub's issues endpoint, using the pull
        // request number as the issue number.
        post()
                .withBodyParam("body", comment)
                .to(host + REPOS + repo + "/issues/" + pullRequestNumber + COMMENTS, null);
    }

    public List<GitHubPullRequestComment> getPullRequestComments(String repo, int pullRequestNumber) throws IOException {
        return get().toList(host + REPOS + repo + "/issues/" + pullRequestNumber + COMMENTS, GitHubPullRequestComment.class);
    }

    public void deleteBranch(String repo, String ref) throws IOException {
        // Branch deletion goes through the git refs API, giving
        // /repos/{repo}/git/refs/heads/{ref}.
        delete().to(host + REPOS + repo + GIT +"refs/heads/" + ref, null);
    }

    public GitHubBranch getBranch(String repo, String ref) throws IOException {
        // The preview media type makes the reply include the branch's protection details.
        return get().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                .to(host + REPOS + repo + BRANCHES + ref, GitHubBranch.class);
    }

    public List<GitHubBranch> getBranches(String repo) throws IOException {
        return getBranches(repo, BranchProtectionFilter.ALL);
    }

    public List<GitHubBranch> getBranches(String repo, BranchProtectionFilter protection) throws IOException {
        // protection.getValue() becomes the "protected" query value, filtering the list by
        // protection state.
        return get().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                .withQueryParam("protected", protection.getValue())
                .toList(host + REPOS + repo + BRANCHES, GitHubBranch.class);
    }

    public void createStatus(String repo, String sha, String status, String description, String targetUrl, String context) throws IOException {
        // context names the check on the commit; GitHubBuildStatusProcessor drops the
        // "Collaborator" context when loading statuses, so statuses sent under that name are
        // treated as this product's own.
        post()
                .withBodyParam("state", status)
                .withBodyParam("description", description)
                .withBodyParam("target_url", targetUrl)
                .withBodyParam("context", context)
                .to(host + REPOS + repo + "/statuses/" + sha, null);
    }

    public GitHubCombinedStatus getStatus(String repo, GitHubPullRequest pullRequest) throws IOException {
        return getStatus(repo, pullRequest.getHeadHash());
    }

    public GitHubCombinedStatus getStatus(String repo, String sha) throws IOException {
        // Combined status merges every status reported for the commit into one object.
        return get().to(host + REPOS + repo + COMMITS + sha + "/status", GitHubCombinedStatus.class);
    }

    /**
     * Puts the Collaborator context into the branch's required status checks, recovering from the
     * error messages GitHub returns for branches in other protection states.
     */
    public void setRequiredStatusCheck(String repo, String ref) throws IOException {
        try {
            addRequiredStatusCheckContext(repo, ref);
            log.info("Collaborator was added to required status checks for branch '" + ref + "' in repo '" + repo + "'");

        } catch (GitHubApiException e) {
            // A missing branch, or one that already has the check, needs no change, so these cases
            // end quietly.
            if (e.getMessage().contains("Branch not found") ||
                    //trying to change protection while branch is already protected or required_status_checks is enabled
                    e.isBranchAlreadyExist()) {
                return;
            }
            if (e.getMessage().contains("Branch not protected")) {
                // An unprotected branch gets new protection holding only the Collaborator check.
                enableBranchProtection(repo, ref);
                log.info("Protection was enabled for branch '" + ref + "' in repo '" + repo + "' and Collaborator was added to required status checks");
                return;
            }
            if (e.getMessage().contains("Required status checks not enabled")) {
                // Protection exists without required checks, so the current settings are read
                // first and sent back whole, keeping restrictions and reviews while adding the
                // context.
                BranchProtection branchProtection = getBranchProtection(repo, ref);
                if (branchProtection.getRequiredStatusChecks() == null) {
                    RequiredStatusChecks requiredStatusChecks = new RequiredStatusChecks();
                    requiredStatusChecks.addContext("Collaborator");
                    branchProtection.setRequiredStatusChecks(requiredStatusChecks);
                } else {
                    branchProtection.getRequiredStatusChecks().addContext("Collaborator");
                }
                enableBranchProtection(repo, ref, branchProtection);

                log.info("Collaborator was added to required status checks for branch '" + ref + "' in repo '" + repo + "'");

                return;
            }
            // Any other API error reaches the caller unchanged.
            throw e;
        }

    }

    public void addRequiredStatusCheckContext(String repo, String ref) throws IOException {
        // POST adds the context to the existing list, so other contexts on the branch are kept.
        post().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                .withJsonBody("[\"Collaborator\"]")
                .to(host + REPOS + repo + BRANCHES + ref + PROTECTION + "required_status_checks/contexts", null);
    }

    public void removeRequiredStatusCheckContext(String repo, String ref) throws IOException {
        try {
            // DELETE sends the same one-element JSON array, removing only the Collaborator
            // context.
            delete().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                    .withJsonBody("[\"Collaborator\"]")
                    .to(host + REPOS + repo + BRANCHES + ref + PROTECTION + "required_status_checks/contexts", null);
        } catch (GitHubApiException e) {
            // Errors here are logged, never rethrown, so callers continue even when removal fails.
            String message = "Cannot disable required status check for branch '" + ref + "' in repo '" + repo + ": " +
                    e.getMessage();

            // An unprotected branch has no required checks to remove, so this is logged at info
            // level only.
            if (e.getMessage().contains("Branch not protected")) {
                log.info(message);
                return;
            }
            // No required checks means nothing to remove; this case is not logged.
            if (e.getMessage().contains("Required status checks not enabled")) {
                return;
            }

            log.error(message);
        }

    }

    /**
     * Doesn't set anything except a required status check. It might be used only if there is no protection set yet.
     *
     * @param repo repo to set branch protection for
     * @param ref  branch to set branch protection for
     */
    public void enableBranchProtection(String repo, String ref) throws IOException {
        BranchProtection branchProtection = new BranchProtection();
        RequiredStatusChecks requiredStatusChecks = new RequiredStatusChecks();
        requiredStatusChecks.addContext("Collaborator");
        branchProtection.setRequiredStatusChecks(requiredStatusChecks);
        enableBranchProtection(repo, ref, branchProtection);
    }

    public void enableBranchProtection(String repo, String ref, BranchProtection branchProtection) throws IOException {
        // A GET returns enforce_admins as an object with an enabled flag while this PUT takes a
        // boolean; a missing object counts as false.
        boolean enforceAdmins = branchProtection.getEnforceAdmins() != null && branchProtection.getEnforceAdmins().isEnabled();
        // All four keys go through withNullable because GitHub's protection PUT expects each key,
        // with null for a disabled setting.
        put().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                .withNullable("restrictions", branchProtection.getRestrictions())
                .withNullable("enforce_admins", enforceAdmins)
                .withNullable("required_status_checks", branchProtection.getRequiredStatusChecks())
                .withNullable("required_pull_request_reviews", branchProtection.getRequiredPullRequestReviews())
                .to(host + REPOS + repo + BRANCHES + ref + PROTECTION, null);
    }

    public BranchProtection getBranchProtection(String repo, String ref) throws IOException {
        // The reply's shape is what setRequiredStatusCheck edits and hands back to
        // enableBranchProtection.
        return get().header("Accept", PROTECTED_BRANCH_API_MEDIATYPE)
                .to(host + REPOS + repo + BRANCHES + ref + PROTECTION, BranchProtection.class);
    }

    public void createWebhook(String repo, Iterable<String> events, boolean active, String url, String secret, boolean sslEnabled) throws IOException {

        WebhookConfig config = new WebhookConfig();
        config.setUrl(url);
        config.setSecret(secret);

        // GitHub reads insecure_ssl "0" as verify certificates and "1" as skip verification, so
        // the flag is inverted here.
        if (sslEnabled) {
            config.setInsecureSsl("0");
        } else {
            config.setInsecureSsl("1");
        }

        post()
                .withBodyParam("name", "web")
                .withBodyParam("config", config)
                .withBodyParam("events", events)
                .withBodyParam("active", active).to(host + REPOS + repo + HOOKS, null);
    }

    public List<GitHubWebhook> getWebhooks(String repo) throws IOException {
        return get().toList(host + REPOS + repo + HOOKS, GitHubWebhook.class);
    }

    public void deleteWebhook(String repo, int id) throws IOException {
        // id is the numeric hook id as returned in getWebhooks.
        delete().to(host + REPOS + repo + HOOKS + id, null);
    }

    /**
     * Body of the webhook "config" parameter, serialized by Jackson with snake_case names where
     * GitHub expects them.
     */
    private static class WebhookConfig {
        private String url;
        private String secret;

        /**
         * Defaults to "json" so deliveries arrive as JSON rather than form-encoded.
         */
        @JsonProperty("content_type")
        private String contentType = "json";


        @JsonProperty("insecure_ssl")
        private String insecureSsl;

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getInsecureSsl() {
            return insecureSsl;
        }

        public void setInsecureSsl(String insecureSsl) {
            this.insecureSsl = insecureSsl;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}

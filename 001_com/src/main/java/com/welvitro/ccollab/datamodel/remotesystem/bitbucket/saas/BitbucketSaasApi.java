/*
 * Wraps the Bitbucket Cloud REST 2.0 repositories endpoints. Each public method builds a URL from
 * the fixed base, the repo path and an endpoint suffix. It picks a verb through get, post or
 * delete, may attach query or body parameters, and hands the call to the one
 * BitbucketSaasApiClient held by the instance. Single objects are read with to(url, type), and
 * paged collections with toList, which follows next links. Write calls pass null as the type, so
 * their response body is not mapped. Instances come only from build, which authenticates the
 * client before any call can be made.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketBranchAPI2;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketBranchesAPI2;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketWebhooks;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasApiPage;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommits;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCreateComment;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasDiffStat;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasPullRequestComment;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketCommitStatus;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BitbucketSaasApi {

	/**
	 * The repo argument is appended directly after this base, so for repo
	 * "example-user/example-repo" a pull request call requests
	 * .../2.0/repositories/example-user/example-repo/pullrequests/7.
	 */
	private static final String BITBUCKET_API_2_0 = "https://api.bitbucket.org/2.0/repositories/";
	/**
	 * Created at field initialization so the constructor can configure it; every call on this
	 * instance shares this one object.
	 */
	private BitbucketSaasApiClient apiClient = new BitbucketSaasApiClient();

	/**
	 * Private, so build is the only way to obtain an instance; the token kind is set on the client
	 * before the credentials are applied.
	 */
	private BitbucketSaasApi(String user, String token) {
		apiClient.setRemoteSystemToken(RemoteSystemToken.BITBUCKET);
		apiClient.authenticate(user, token);
	}

	/**
	 * Replaces the client outright; the replacement does not receive the token kind or credentials
	 * that the constructor set on the previous one.
	 */
	public void setApiClient(BitbucketSaasApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public static BitbucketSaasApi build(String user, String apiToken) {
		return new BitbucketSaasApi(user, apiToken);
	}

	/**
	 * Each verb helper sets the method on the shared client and returns it for chaining;
	 * BitbucketSaasApiClient.method also switches preemptive authentication on every time.
	 */
	private BitbucketSaasApiClient get() {
		return apiClient.method(RemoteSystemApiClient.Method.GET);
	}

	private BitbucketSaasApiClient post() {
		return apiClient.method(RemoteSystemApiClient.Method.POST);
	}

	private BitbucketSaasApiClient delete() {
		return apiClient.method(RemoteSystemApiClient.Method.DELETE);
	}

	/**
	 * The listing is paged. A single page is read with to(), not toList(), so no further pages are
	 * fetched.
	 */
	public BitbucketSaasApiPage<?> getRepositories() throws IOException {
		return get().to(BITBUCKET_API_2_0, BitbucketSaasApiPage.class);
	}

	public BitbucketRepository getRepository(String repo) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo, BitbucketRepository.class);
	}

	/**
	 * With no roles, a single role=owner parameter is sent; otherwise one role parameter is added
	 * per entry, so ["member", "contributor"] sends role=member and role=contributor.
	 */
	public List<BitbucketRepository> getRepositories(Iterable<String> roles, String team) throws IOException {
		BitbucketSaasApiClient client = get();

		if (Iterables.isEmpty(roles)) {
			client.withQueryParam("role", "owner");
		} else {
			for (String role : roles) {
				client.withQueryParam("role", role);
			}
		}

		// An empty or null team leaves the URL ending in "repositories/", and toList passes it
		// through Strings.removeTrailingSlash before the first request; all result pages are
		// collected.
		return client.toList(BITBUCKET_API_2_0 + (StringUtils.isNotEmpty(team) ? team : ""), BitbucketRepository.class);
	}

	public BitbucketBranchAPI2 getBranch(String repo, String branch) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/refs/branches/" + branch, BitbucketBranchAPI2.class);
	}

	public BitbucketBranchesAPI2 getBranches(String repo) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/refs/branches", BitbucketBranchesAPI2.class);
	}

	public BitbucketSaasCommit getCommit(String repo, String hash) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/commit/" + hash, BitbucketSaasCommit.class);
	}

	public BitbucketSaasCommits getCommits(String repo, String hash, int page) throws IOException {
		// The page number is appended as a query string and only that one page is read, so callers
		// step through later pages by increasing page.
		return get().to(BITBUCKET_API_2_0 + repo + "/commits/" + hash + "?page=" + page, BitbucketSaasCommits.class);
	}

	public String getDiff(String repo, String head, String base) throws IOException {
		// head and base are joined into one path segment, so head abc and base def request
		// /diff/abc..def; the response text is returned unparsed as a String.
		return get().to(BITBUCKET_API_2_0 + repo + "/diff/" + head + ".." + base, String.class);
	}

	public BitbucketSaasDiffStat getDiffStat(String repo, String hash) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/diffstat/" + hash, BitbucketSaasDiffStat.class);
	}

	public void createCommitComment(String repo, String hash, String message) throws IOException {
		// The repo is lowercased here, as in the webhook calls, and the message goes under the
		// "content" key wrapped in a BitbucketSaasCreateComment.
		post().withBodyParam("content", new BitbucketSaasCreateComment(message))
				.to(BITBUCKET_API_2_0 + repo.toLowerCase() + "/commit/" + hash + "/comments", null);
	}

	public byte[] getFileContentByUrl(String url) throws IOException {
		// Takes a complete URL and adds no base prefix; the two-argument-free to returns the raw
		// response bytes.
		return get().to(url);
	}

	public byte[] getFileContent(String repo, String hash, String file) throws IOException {
		// file is appended unchanged after the hash, so "dir/a.txt" at hash abc requests
		// /src/abc/dir/a.txt.
		return get().to(BITBUCKET_API_2_0 + repo + "/src/" + hash + "/" + file);
	}

	public BitbucketPullRequest getPullRequest(String repo, int pullRequestNumber) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber, BitbucketPullRequest.class);
	}

	public BitbucketSaasDiffStat getPullRequestDiffStat(String repo, int pullRequestNumber) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber + "/diffstat", BitbucketSaasDiffStat.class);
	}

	public List<BitbucketPullRequest> getPullRequests(String repo) throws IOException {
		// toList keeps requesting pages until one has no next link, so the returned list holds
		// pull requests from every page; the comment, commit and status listings below use the
		// same loop.
		return get().toList(BITBUCKET_API_2_0 + repo + "/pullrequests", BitbucketPullRequest.class);
	}

	public void closePullRequest(String repo, int pullRequestNumber, String message) throws IOException {
		// Declining is a POST to the decline endpoint carrying the message in the body; no
		// response is mapped.
		post().withBodyParam("message", message).to(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber + "/decline", null);
	}

	public void mergePullRequest(String repo, int pullRequestNumber, String message, boolean closeBranch) throws IOException {
		// closeBranch is sent as the close_source_branch body value alongside the merge message.
		post().withBodyParam("message", message).withBodyParam("close_source_branch", closeBranch).to(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber
				+ "/merge", null);
	}

	public void createPullRequestComment(String repo, int pullRequestNumber, String message) throws IOException {
		post().withBodyParam("content", new BitbucketSaasCreateComment(message)).to(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber + "/comments", null);
	}

	public List<BitbucketSaasPullRequestComment> getPullRequestComments(String repo, int pullRequestNumber) throws IOException {
		return get().toList(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber + "/comments", BitbucketSaasPullRequestComment.class);
	}

	public List<BitbucketSaasCommit> getPullRequestCommits(String repo, int pullRequestNumber) throws IOException {
		return get().toList(BITBUCKET_API_2_0 + repo + "/pullrequests/" + pullRequestNumber + "/commits", BitbucketSaasCommit.class);
	}

	public List<BitbucketCommitStatus> getStatuses(String repo, String hash) throws IOException {
		return get().toList(BITBUCKET_API_2_0 + repo + "/commit/" + hash + "/statuses", BitbucketCommitStatus.class);
	}

	public void setStatus(String repo, String hash, String description, String url, String state, String key, String name) throws IOException {
		// All five values travel in the body of a single POST to the commit's statuses/build
		// endpoint.
		post().withBodyParam("description", description).withBodyParam("url", url).withBodyParam("state", state).withBodyParam("key", key).withBodyParam("name", name).to(
				BITBUCKET_API_2_0 + repo + "/commit/" + hash + "/statuses/build", null);
	}

	public BitbucketWebhooks getWebhooks(String repo) throws IOException {
		return get().to(BITBUCKET_API_2_0 + repo.toLowerCase() + "/hooks", BitbucketWebhooks.class);
	}

	public void createWebhook(String repo, String description, String url, boolean active, Iterable<String> events) throws IOException {
		// events is passed as one body value, holding all the event names to subscribe the new
		// hook to.
		post().withBodyParam("description", description).withBodyParam("url", url).withBodyParam("active", active).withBodyParam("events", events).to(BITBUCKET_API_2_0
				+ repo.toLowerCase() + "/hooks", null);
	}

	public void deleteWebhook(String repo, String id) throws IOException {
		// id is appended unchanged as the last path segment of the hooks URL.
		delete().to(BITBUCKET_API_2_0 + repo.toLowerCase() + "/hooks/" + id, null);
	}
}

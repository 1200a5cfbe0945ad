/*
 * Abstract base each remote-system integration extends. It declares the operations callers such as
 * RemoteSystemPhaseChanger rely on: reading pull requests, webhooks, commit status, comments,
 * links, and auto-merge or auto-close. It also supplies a few shared helpers. The engine,
 * remoteSystem and config fields have no constructor here, so subclasses must set them. syncGroups
 * and notifyAboutReopenRules are empty hooks a subclass may override, and newLine gives the
 * separator used when composing comment text.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.service.groups.RemoteSystemGroupServiceImpl;
import com.welvitro.collections.Pair;
import com.welvitro.logging.LogLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"java:S112"})
public abstract class RemoteSystemService {

	public static final Log log = LogFactory.getLog(RemoteSystemService.class);
	protected static final String MASTER = "master";

	public static final String COLLABORATOR = "Collaborator";

	protected Engine engine;
	protected RemoteSystem remoteSystem;
	protected PrRemoteSystemConfig config;

	public abstract List<? extends RemoteSystemPullRequest> getPullRequests() throws IOException;

	public abstract RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException;

	public abstract List<String> testConnection();

	public abstract RemoteSystemWebhook getWebhook() throws IOException;
    public abstract void createWebhook() throws IOException;
	public abstract void deleteWebhook() throws IOException;

	public abstract List<? extends RemoteSystemCommit> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation, Review review, boolean clearJustReviewedPhase) throws IOException;

	public abstract void setStatus(Review review, List<? extends RemoteSystemCommit> commits, CommitStatus state, RemoteSystemReviewRelation reviewRelation);

	public abstract void addCommitComment(String commit, String message);

	public abstract void addCommitComment(RemoteSystemCommit commit, String message);

	public abstract void addPullRequestComment(int pullRequestId, String message);

	//fixme define pull request comment as object type?
	public abstract void addPullRequestCommentIfNotExist(int pullRequestId, String comment) throws IOException;

	public abstract String composePullRequestReopenedComment();

	public abstract String composeCommitLink(String commitHash);

	public abstract String composePullRequestLink(int pullRequestId);

	public abstract void processAutoClose(int pullRequestId) throws IOException;

	public abstract void processAutoMerge(int pullRequestId) throws IOException;

	public abstract IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws IOException;
	public abstract IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws IOException;

	public void syncGroups() throws IOException{

	}

	public void disableSyncedGroups(RemoteSystem remoteSystem) {
		// Builds the group service from the passed remote system's engine rather than from the
		// engine field, so it works even when the field is unset.
		new RemoteSystemGroupServiceImpl(remoteSystem.getEngine()).disableSyncedGroups(remoteSystem);
	}

	public void notifyAboutReopenRules(int pullRequestId) {

	}

	// A null pair means auto-merge may go on and nothing happens. Otherwise the first element is
	// posted as a comment, but only if the pull request is still open. Then an INFO-level
	// RemoteSystemIntegrationException carrying the second element is always thrown, which stops
	// the calling merge.
	protected void checkAutoMergeAndLog(int pullRequestId, IPullRequestInfo pullRequestInfo, Pair<String, String> commentAndLog) throws IOException {
		if (commentAndLog != null) {
			if (pullRequestInfo.isOpen()) addPullRequestComment(pullRequestId, commentAndLog.getA());
			throw new RemoteSystemIntegrationException(commentAndLog.getB(), LogLevel.INFO);
		}
	}

	//fixme this method is very bad designed - good one = just return set
	protected Set<String> findCommitsThatAreHeadsForOpenPullRequests(Review review, int pullRequestId, boolean reviewDeleted) throws IOException {
		// removeIf changes the list returned by getPullRequests in place, so that list must be
		// modifiable; it drops the pull request being processed so only the others are checked.
		List<? extends RemoteSystemPullRequest> pullRequests = getPullRequests();
		Iterables.removeIf(pullRequests,  input-> input.getHumanReadableId() == pullRequestId);
		Map<String, Integer> headToPullRequests = new HashMap<>();

		for (RemoteSystemPullRequest pullRequest : pullRequests) {
			for (Changelist changelist : review.getChangelists()) {
				// Matches on the first 12 characters, ignoring case, so both the changelist
				// identifier and the head hash must have at least 12 characters or substring
				// throws; a repeated head prefix keeps only the last pull request id.
				if (StringUtils.isNotEmpty(changelist.getScmIdentifier())
						&& changelist.getScmIdentifier().substring(0, 12).equalsIgnoreCase(pullRequest.getHeadHash().substring(0, 12)))
					headToPullRequests.put(pullRequest.getHeadHash().substring(0, 12), pullRequest.getHumanReadableId());
			}
		}

		if (!headToPullRequests.isEmpty()) {
			// The action word is "deleted" for a deleted review, else the lowercased phase name,
			// e.g. "completed".
			String action = reviewDeleted ? "deleted" : review.getPhase().getName().toLowerCase();
			StringBuilder commentBuilder = new StringBuilder("Collaborator: Review was " + action + " but status check for");
			// Each match adds a Markdown-style pair like " commit [abc1234](commit link) was not
			// changed as it is HEAD for open pull request [#7](pull request link); ", using the
			// first 7 characters as the label.
			for (Map.Entry<String, Integer> entry : headToPullRequests.entrySet()) {
				commentBuilder.append(" commit ")
						.append("[")
						.append(entry.getKey().substring(0, 7))
						.append("]")
						.append("(").append(composeCommitLink(entry.getKey())).append(")")
						.append(" was not changed as it is HEAD for open pull request [#")
						.append(entry.getValue())
						.append("]")
						.append("(").append(composePullRequestLink(entry.getValue())).append(")")
						.append("; ");
			}

			String comment = commentBuilder.toString();
			// Removes the trailing "; " left by the last entry, which is present because the map
			// is known to be non-empty here.
			comment = comment.substring(0, comment.length() - 2);
			addPullRequestComment(pullRequestId, comment);
		}
		// Returns the 12-character head prefixes, or an empty set when nothing matched, in which
		// case no comment was posted.
		return headToPullRequests.keySet();
	}

	// Default separator is a single space; subclasses whose comment format supports real line
	// breaks can return something else.
	public String newLine() {
		return " ";
	}
}

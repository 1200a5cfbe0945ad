/*
 * Builds the texts shown when a pull request cannot be merged or closed automatically, and the
 * HTML snippets that link pull requests, commits, branches and status checks. The two
 * comment-and-log builders test the pull request's state in a fixed order and pass their output
 * through the Gitlab wording correction. The link builders route link targets and link texts
 * through escapeHtml before placing them in markup. Every method is static and no state is kept
 * between calls.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.collections.Pair;
import com.welvitro.util.Strings;

import java.util.List;

public class MessageGeneratingUtil {
    private static final String CANNOT_MERGE_PR_LOG =
            "Cannot auto merge pull request #%s in %s repo %s%s";
    private static final String CANNOT_MERGE_PR_COMMENT = "Collaborator failed to auto merge pull request";
    private static final String CANNOT_CLOSE_PR_LOG =
            "Cannot auto close pull request #%s in %s repo %s%s";
    private static final String CANNOT_CLOSE_PR_COMMENT = "Collaborator failed to auto close pull request";
    private static final String PR_NOT_OPEN_REASON = " - it is not open";
    private static final String HAS_CONFLICT_REASON = " - conflicts must be resolved first";
    private static final String BRANCH_IS_OUT_OF_DATE_REASON = " - branch is out-of-date";
    private static final String UNFINISHED_STATUS_CHECKS_REASON = " - there are other unfinished status checks";
    private static final String OTHER_STATUS_CHECKS_REASON = " - there are other status checks";

    /**
     * Each user comment joins a shared prefix with the same reason suffix that the matching log
     * line uses, so the comment and the log always name the same cause.
     */
    private static final String HAS_CONFLICTS = CANNOT_MERGE_PR_COMMENT + HAS_CONFLICT_REASON;
    private static final String BRANCH_IS_OUT_OF_DATE = CANNOT_MERGE_PR_COMMENT + BRANCH_IS_OUT_OF_DATE_REASON;
    private static final String HAS_UNFINISHED_BUILDS = CANNOT_MERGE_PR_COMMENT + UNFINISHED_STATUS_CHECKS_REASON;
    private static final String HAS_OTHER_BUILDS = CANNOT_CLOSE_PR_COMMENT + OTHER_STATUS_CHECKS_REASON;

    /**
     * The first matching check wins: not open, then conflicts, then out-of-date branch, then
     * unfinished builds. Null means nothing blocks the merge. For example, id 7, system "Github",
     * repo "org/repo" and a pull request with conflicts give the log "Cannot auto merge pull
     * request #7 in Github repo org/repo - conflicts must be resolved first".
     */
    public static Pair<String, String> getAutoMergeCommentAndLog(
            IPullRequestInfo pullRequestInfo, int pullRequestId, String repoURI, String system) {
        String comment;
        String log;
        if (!pullRequestInfo.isOpen()) {
            // A pull request that is not open gets an empty comment, so only the log line explains
            // the skip.
            comment = "";
            log = String.format(CANNOT_MERGE_PR_LOG, pullRequestId, system, repoURI, PR_NOT_OPEN_REASON);
        } else if (pullRequestInfo.hasConflicts()) {
            comment = HAS_CONFLICTS;
            log = String.format(CANNOT_MERGE_PR_LOG, pullRequestId, system, repoURI, HAS_CONFLICT_REASON);
        } else if (pullRequestInfo.isBranchIsOutOfDate()) {
            comment = BRANCH_IS_OUT_OF_DATE;
            log = String.format(CANNOT_MERGE_PR_LOG, pullRequestId, system, repoURI, BRANCH_IS_OUT_OF_DATE_REASON);
        } else if (pullRequestInfo.hasUnfinishedBuilds()) {
            comment = HAS_UNFINISHED_BUILDS;
            log = String.format(CANNOT_MERGE_PR_LOG, pullRequestId, system, repoURI, UNFINISHED_STATUS_CHECKS_REASON);
        } else {
            return null;
        }
        return Pair.of(correctForGitlab(comment, system), correctForGitlab(log, system));
    }

    /**
     * Only two outcomes block a close: a pull request that is not open, or one with other status
     * checks. Any other state returns null.
     */
    public static Pair<String, String> getAutoCloseCommentAndLog(
            IPullRequestInfo pullRequestInfo, int pullRequestId, String repoURI, String system) {
        String comment;
        String log;
        if (!pullRequestInfo.isOpen()) {
            comment = "";
            log = String.format(CANNOT_CLOSE_PR_LOG, pullRequestId, system, repoURI, PR_NOT_OPEN_REASON);
        } else if (pullRequestInfo.hasOtherBuilds()) {
            comment = HAS_OTHER_BUILDS;
            log = String.format(CANNOT_CLOSE_PR_LOG, pullRequestId, system, repoURI, OTHER_STATUS_CHECKS_REASON);
        } else {
            return null;
        }
        return Pair.of(correctForGitlab(comment, system), correctForGitlab(log, system));
    }

    /**
     * The system name must be non-null and must equal "Gitlab" exactly, case included. The
     * replacement turns "Cannot auto close pull request #3" into "Cannot auto close the merge
     * request #3". Other systems get the message unchanged.
     */
    private static String correctForGitlab(String msg, String system) {
        return system.equals("Gitlab") ? msg.replaceAll("pull request", "the merge request") : msg;
    }

    /**
     * The id is appended without escaping, and the URL and title are escaped. The trailing newline
     * lets several links stack when joined.
     */
    public static String remoteSystemLinkTitle(String pullRequestUrl, Integer pullRequestId, String pullRequestTitle) {
        StringBuilder prHtmlLink = new StringBuilder("<a href=\"");
        prHtmlLink.append(escapeHtml(pullRequestUrl));
        prHtmlLink.append("\" target=\"_blank\">");
        prHtmlLink.append("PR#");
        prHtmlLink.append(pullRequestId);
        prHtmlLink.append(": ");
        prHtmlLink.append(escapeHtml(pullRequestTitle));
        prHtmlLink.append("</a>\n");

        return prHtmlLink.toString();
    }

    // Links the first two commits and the last one; the ones between are shown as an ellipsis.
    public static String remoteSystemLinkTitle(List<String> commitUrlList) {
        StringBuilder commitHtmlLinks = new StringBuilder();
        for (int i = 0; i < commitUrlList.size(); i++) {
            // Index 2 becomes the ellipsis unless it is the last item. Indices above 2 are written
            // only when they are the last one. With five URLs the output is links 0 and 1, the
            // ellipsis, and link 4. With three URLs all three are linked.
            if (i == 2 && i != commitUrlList.size() - 1) {
                commitHtmlLinks.append("<span>...</span><br/>");
            } else if (i <= 2 || i >= commitUrlList.size() - 1) {
                String commit = escapeHtml(commitUrlList.get(i));
                commitHtmlLinks.append("<a href=\"");
                commitHtmlLinks.append(commit);
                commitHtmlLinks.append("\"  target=\"_blank\">");
                commitHtmlLinks.append(commit);
                commitHtmlLinks.append("</a><br/>");
            }
        }
        return commitHtmlLinks.toString();
    }

    /**
     * The word "Link" and the word "commit" become plural only for two or more commits. An empty
     * list yields the heading "Link to X commit:" with no links. Each URL serves as both the
     * target and the visible text.
     */
    public static String commentWithCommitLink(List<String> commits, String source) {
        String comment =
                String.format(
                        "Link%s to %s commit%s:",
                        commits.size() > 1 ? "s" : "", source, commits.size() > 1 ? "s" : "");
        StringBuilder commentBuilder = new StringBuilder(comment);

        for (String commit : commits) {
            String escapedCommit = escapeHtml(commit);
            commentBuilder
                    .append("</br><a href=\"")
                    .append(escapedCommit)
                    .append("\"  target=\"_blank\">")
                    .append(escapedCommit)
                    .append("</a>");
        }
        return commentBuilder.toString();
    }

    /**
     * A null or empty target URL gives plain text in the form "context -- description". Otherwise
     * the same text is wrapped in a link that opens in a new tab.
     */
    public static String composeGithubStatusTitle(String targetUrl, String description, String context) {
        return (targetUrl != null && !targetUrl.isEmpty())
                ? "<a href=\"" + escapeHtml(targetUrl) + "\" target =\"_blank\">"
                        + escapeHtml(context) + " -- " + escapeHtml(description) + "</a>"
                : escapeHtml(context) + " -- " + escapeHtml(description);
    }


    /**
     * An empty or null base URL gives an empty title, so the caller can omit the branch line.
     * Otherwise it renders "source  -->  destination", each as its own branch link.
     */
    public static String branchesTitle(String branchUrlStart, String sourceBranch, String destinationBranch) {
        if (Strings.isNullOrEmpty(branchUrlStart)) {
            return "";
        }
        return getBranchUrl(sourceBranch, branchUrlStart) + "  -->  " + getBranchUrl(destinationBranch, branchUrlStart);
    }

    /**
     * The branch name is appended straight to the base URL, so the base must already end with the
     * path or query prefix that the remote system expects, like the prefixes that
     * RemoteSystemUtil.getBranchUrl returns.
     */
    public static String getBranchUrl(String branchName, String baseUrl) {
        if (Strings.isNullOrEmpty(baseUrl)) {
            return "";
        }
        return getHtmlUrl(baseUrl + branchName, branchName);
    }

    public static String getHtmlUrl(String url, String text) {
        return "<a href=\"" + escapeHtml(url) + "\" target =\"_blank\">" + escapeHtml(text) + "</a>";
    }

    /**
     * Replaces the five HTML-special characters so values can sit in element text and in quoted
     * attributes. Null stays null. Each character is handled once, so an input "&lt;" becomes
     * "&amp;lt;".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The URL serves as both the link target and its visible text.
     */
    public static String getHtmlUrl(String url) {
        return getHtmlUrl(url, url);
    }
}

/*
 * Builds log entries and per-file diff parts from JGit commits, reads blob contents, and maps file
 * paths to repository-relative form. getGitLogEntry walks the log, picks a commit, and hands it to
 * convertRevCommitToLogEntry. That method diffs the commit against its first parent through
 * GitCollabCommitsModelCache and fillDiffParts. Every IOException, GitAPIException and
 * CoreException is rethrown as ScmCommunicationException.
 */
package com.welvitro.collaborator.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.git.GitCollabCommitsModelCache.Change;
import com.welvitro.collaborator.git.GitCollabCommitsModelCache.Commit;
import com.welvitro.scm.impl.git.DiffPart;
import com.welvitro.scm.impl.git.LogEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitConnectorUtils {

	/**
	 * Only the low two bits of a change kind choose the operation: kind 1 gives "A", 2 gives "D",
	 * and 3 gives "M". Kind 0 also falls to "M" through the default case.
	 */
	private static final int CHANGE_TYPE_MASK = 3;
	private static final int ADDITION = 1;
	private static final int DELETION = 2;
	private static final int CHANGE = 3;

	public static LogEntry convertRevCommitToLogEntry(Repository repository, RevCommit revCommit)
			throws ScmCommunicationException {
		try {
			GitConnectorLogEntry logEntry = new GitConnectorLogEntry();
			// parserString keeps the second whitespace-separated token of the toString output,
			// which is the id text stored for commit, tree and parents.
			logEntry.commit = parserString(revCommit.toString());
			logEntry.tree = parserString(revCommit.getTree() == null ? null : revCommit.getTree().toString());
			// fill author
			PersonIdent personIdent = revCommit.getAuthorIdent();
			logEntry.author = personIdent.getName();
			logEntry.date = personIdent.getWhen();
			// fill committer
			String committer = revCommit.getCommitterIdent().toString();
			// Strips the leading "PersonIdent[" and the final character, keeping only the text
			// inside the brackets.
			logEntry.committer = committer.substring("PersonIdent[".length(), committer.length() - 1);
			// fill parents
			for (RevCommit commit : revCommit.getParents()) {
				logEntry.parents.add(parserString(commit.toString()));
			}
			// fill message
			logEntry.message = revCommit.getFullMessage();
			String parent = null;
			// fill diffs
			logEntry.diffs = new ArrayList<DiffPart>();
			// A root commit is diffed against a null parent; otherwise only the first parent is
			// used, so a merge is compared with its first parent alone.
			if (logEntry.parents == null || logEntry.parents.isEmpty()) {
				// if root commit
				fillDiffPartsByObjectIds(repository, repository.resolve(logEntry.commit), null, logEntry.diffs);
			} else {
				parent = logEntry.parents.get(0);
				fillDiffPartsByObjectIds(repository, repository.resolve(logEntry.commit), repository.resolve(parent),
						logEntry.diffs);
			}
			return logEntry;
		} catch (IOException e) {
			throw new ScmCommunicationException(e.getMessage());
		}
	}

	public static void fillDiffPartsByObjectIds(Repository repository, ObjectId currentId, ObjectId parentId,
			List<DiffPart> diffParts) throws ScmCommunicationException {
		if (currentId == null) {
			return;
		}
		try {
			// Each returned commit holds a map from path to Change, and each map's diff parts are
			// appended to the caller's list in order.
			List<Commit> rightResult = GitCollabCommitsModelCache.build(repository, currentId, parentId, null);
			for (Commit commit : rightResult) {
				Map<String, Change> result = commit.getChildren();
				List<DiffPart> diffs = new ArrayList<DiffPart>();
				fillDiffParts(result, diffs);
				diffParts.addAll(diffs);
			}
		} catch (IOException e) {
			throw new ScmCommunicationException(e.getMessage());
		}
	}

	public static void fillDiffParts(Map<String, Change> result, List<DiffPart> diffParts) {
		for (String key : result.keySet()) {
			DiffPart diff = new DiffPart();
			Change c = result.get(key);
			int changeType = c.getKind() & CHANGE_TYPE_MASK;
			switch (changeType) {
			case ADDITION:
				diff.op = "A";
				break;
			case DELETION:
				diff.op = "D";
				break;
			case CHANGE:
				diff.op = "M";
				break;
			default:
				diff.op = "M";
				break;
			}
			// A missing object id leaves that side's hash null. Origin and target always share the
			// same key path.
			if (c.getRemoteObjectId() == null) {
				diff.origin.hash = null;
			} else {
				diff.origin.hash = c.getRemoteObjectId().name();
			}
			diff.origin.path = key;
			if (c.getObjectId() == null) {
				diff.target.hash = null;
			} else {
				diff.target.hash = c.getObjectId().name();
			}
			diff.target.path = key;
			diffParts.add(diff);
		}
	}

	/**
	 * Returns "" for null input or fewer than two tokens; for example, "a b c" yields "b".
	 */
	public static String parserString(String input) {
		if (input == null) {
			return "";
		}
		String[] values = StringUtils.split(input);
		if (values != null && values.length > 1 && values[1] != null) {
			return values[1];
		}
		return "";
	}

	public static byte[] getContent(Repository repository, String content, String path)
			throws ScmCommunicationException {
		try {
			// The revision string is resolved to an object id and read through BlobStorage with
			// the path. The stream is closed quietly in finally even if the copy fails.
			ObjectId contentId = repository.resolve(content);
			BlobStorage blobStorage = new BlobStorage(repository, path, contentId);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream in = blobStorage.getContents();
			try {
				IOUtils.copy(in, baos);
			} finally {
				IOUtils.closeQuietly(in);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			throw new ScmCommunicationException(e);
		} catch (CoreException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public static LogEntry getGitLogEntry(Repository repository, String commit, String gitFilePath)
			throws ScmCommunicationException {
		try {
			Iterable<RevCommit> iterable;
			LogCommand log = new Git(repository).log();
			if (gitFilePath == null) {
				iterable = log.call();
			} else {
				// With a path, the log only lists commits that touch that path.
				iterable = log.addPath(gitFilePath).call();
			}
			RevCommit revCommit = null;
			boolean found = false;
			Iterator<RevCommit> iterator = iterable.iterator();
			while (iterator.hasNext()) {
				revCommit = iterator.next();
				if (commit == null) {
					// With no commit requested, the first commit the log yields is converted and
					// returned.
					return convertRevCommitToLogEntry(repository, revCommit);
				} else if (parserString(revCommit.toString()).startsWith(commit)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// This point is reached with a null commit only when the log is empty. That case
				// throws only when no path was given; an unmatched commit id returns null.
				if ((commit == null) && (gitFilePath == null)) {
					throw new ScmCommunicationException("Could not find the corresponding commit!");
				} else {
					return null;
				}
			} else {
				return convertRevCommitToLogEntry(repository, revCommit);
			}
		} catch (GitAPIException e) {
			throw new ScmCommunicationException(e.getMessage());
		}
	}

	public static String getRepoRelativePath(Repository repository, String path) {
		String workdirPrefix;
		try {
			workdirPrefix = repository.getWorkTree().getCanonicalPath();
		} catch (IOException err) {
			workdirPrefix = repository.getWorkTree().getAbsolutePath();
		}
		// The work-tree prefix is the canonical path, or the absolute path if canonicalisation
		// fails.
		final int pfxLen = workdirPrefix.length();
		final int pLen = path.length();
		// A longer path drops the prefix and one separator and turns backslashes into slashes:
		// prefix "/repo" and path "/repo/src/A.java" give "src/A.java".
		if ((pLen > pfxLen)) {
			return path.substring(pfxLen + 1).replace('\\', '/');
		}
		// the work tree root itself
		if (path.length() == pfxLen) {
			return "";
		}
		return null;
	}

}

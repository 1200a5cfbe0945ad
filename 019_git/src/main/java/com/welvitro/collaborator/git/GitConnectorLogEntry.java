/*
 * Turns a parsed Git log entry into a commit-info record with commit id, message, author and date;
 * tree, committer and parents are not copied.
 */
package com.welvitro.collaborator.git;

import com.welvitro.scm.ScmEgitCommitInfoSimple;
import com.welvitro.scm.impl.git.LogEntry;

public class GitConnectorLogEntry extends LogEntry {

	@Override
	public ScmEgitCommitInfoSimple toCommitInfo() {
		ScmEgitCommitInfoSimple commitInfo = new ScmEgitCommitInfoSimple();
		commitInfo.setAtomicTransactionId(commit);
		commitInfo.setComment(message);
		commitInfo.setAuthor(author);
		commitInfo.setDate(date);
		return commitInfo;
	}

}

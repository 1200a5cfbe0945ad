// Stand-in for EGit API (org.eclipse.egit.core.synchronize.GitCommitsModelCache); only the members the project calls.
package org.eclipse.egit.core.synchronize;

import org.eclipse.jgit.lib.AbbreviatedObjectId;

public class GitCommitsModelCache {
	public static final int ADDITION = 1;
	public static final int DELETION = 2;
	public static final int CHANGE = 3;

	/** One changed file: its new side (objectId) and its old side (remoteObjectId). */
	public static class Change {
		int kind;
		String name;
		AbbreviatedObjectId objectId;
		AbbreviatedObjectId commitId;
		AbbreviatedObjectId remoteObjectId;
		AbbreviatedObjectId remoteCommitId;

		public int getKind() {
			return kind;
		}

		public String getName() {
			return name;
		}

		public AbbreviatedObjectId getObjectId() {
			return objectId;
		}

		public AbbreviatedObjectId getCommitId() {
			return commitId;
		}

		public AbbreviatedObjectId getRemoteObjectId() {
			return remoteObjectId;
		}

		public AbbreviatedObjectId getRemoteCommitId() {
			return remoteCommitId;
		}
	}
}

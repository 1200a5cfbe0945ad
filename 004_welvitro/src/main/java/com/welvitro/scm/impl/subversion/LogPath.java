/*
 * Describes one path changed by a log entry as a path state. Its state follows the action letter,
 * and its info is read from the repository as the path stood in its own revision.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One path changed by a revision: the repository path ("/trunk/a.txt"), the action (A, D, M or
 * R), and the copy source for a path added as a copy.
 */
public class LogPath implements IPathState {
	public static final LogPath[] EMPTY_ARRAY = new LogPath[0];

	public final String path;
	public final long revision;
	public final char action;
	public final String copyFromPath;
	public final long copyFromRevision;
	public final NodeKind kind;

	public LogPath(String path, long revision, char action, String copyFromPath, long copyFromRevision, NodeKind kind) {
		this.path = path;
		this.revision = revision;
		this.action = action;
		this.copyFromPath = copyFromPath;
		this.copyFromRevision = copyFromRevision;
		this.kind = kind;
	}

	public String getRelativeUrl() {
		return SubversionSystem.toRelativeUrl(path);
	}

	/** The relative URL of the copy source, or null. */
	public String getCopiedFromUrl() {
		return copyFromPath == null ? null : SubversionSystem.toRelativeUrl(copyFromPath);
	}

	public IScmCommitInfo.State getState() {
		// 'R' (replaced) counts as an addition, so 'A' or 'R' with a copy source gives BRANCHING
		// and without one gives ADDING. 'M' gives CONTROLLED. Any letter outside A, D, M and R
		// gives UNKNOWN.
		switch (action) {
			case 'A':
			case 'R':
				return copyFromPath != null ? IScmCommitInfo.State.BRANCHING : IScmCommitInfo.State.ADDING;
			case 'D':
				return IScmCommitInfo.State.DELETING;
			case 'M':
				return IScmCommitInfo.State.CONTROLLED;
			default:
				return IScmCommitInfo.State.UNKNOWN;
		}
	}

	public boolean isAdditionWithHistory() {
		return copyFromPath != null;
	}

	public NodeKind getKind() {
		return kind;
	}

	public Info getInfo(SubversionClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
		// The same number serves as peg and operative revision, so the URL is resolved as it was
		// in that revision, even if the path was later deleted or moved.
		String rev = Long.toString(revision);
		return clientConfig.getSvnClient().info(clientConfig.getAbsoluteUrl(getRelativeUrl()), rev, rev, monitor);
	}

	@Override
	public String toString() {
		// For example "A /trunk/b.txt (from /trunk/a.txt@12)", or "M /trunk/a.txt" when there is
		// no copy source.
		return action + " " + path + (copyFromPath == null ? "" : " (from " + copyFromPath + "@" + copyFromRevision + ")");
	}
}

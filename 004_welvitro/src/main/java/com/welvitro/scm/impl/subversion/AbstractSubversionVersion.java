package com.welvitro.scm.impl.subversion;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A version of one path, named by its URL relative to the repository root, seen together with the
 * other paths of the same change (its context): the entry for the path itself, if any, and the
 * changed directories above it.
 */
public abstract class AbstractSubversionVersion implements IScmVersion {
	private final SubversionClientConfiguration clientConfig;
	private final String relativeUrl;
	/** The context entry for this very path, or null. */
	protected final IPathState exactEntryPath;
	private final IPathState[] parentEntryPaths;

	protected AbstractSubversionVersion(SubversionClientConfiguration clientConfig, String relativeUrl,
			Iterable<? extends IPathState> contextPaths) {
		this.clientConfig = clientConfig;
		this.relativeUrl = relativeUrl;
		List<IPathState> paths = Lists.<IPathState> newArrayList(contextPaths);
		this.exactEntryPath = SubversionSystem.findPath(relativeUrl, paths);
		List<IPathState> parents = new ArrayList<IPathState>();
		for (IPathState parent : SubversionSystem.findModifiedParentPaths(relativeUrl, paths)) {
			if (parent != exactEntryPath) {
				parents.add(parent);
			}
		}
		this.parentEntryPaths = parents.toArray(new IPathState[parents.size()]);
	}

	public SubversionClientConfiguration getClientConfig() {
		return clientConfig;
	}

	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	public String getDepotPath() {
		return relativeUrl;
	}

	public IPathState getExactEntryPath() {
		return exactEntryPath;
	}

	public IPathState[] getParentEntryPaths() {
		return parentEntryPaths;
	}

	/**
	 * The state of the path in its change: that of its own entry, else ADDING (or BRANCHING for a
	 * copy) when a directory above it was added, else CONTROLLED.
	 */
	public IScmCommitInfo.State getState() {
		if (exactEntryPath != null) {
			return exactEntryPath.getState();
		}
		for (IPathState parent : parentEntryPaths) {
			IScmCommitInfo.State state = parent.getState();
			if (state == IScmCommitInfo.State.ADDING || state == IScmCommitInfo.State.BRANCHING
					|| state == IScmCommitInfo.State.DELETING) {
				return state;
			}
		}
		return IScmCommitInfo.State.CONTROLLED;
	}

	/**
	 * Where a changed path came from: its copy source, or the path itself.
	 */
	protected abstract String getPreviousRelativeUrl(IPathState path) throws ScmCommunicationException;

	/**
	 * Where this path was before the change: under the copy source of the nearest copied directory
	 * above it, or where it is now.
	 */
	protected String getPreviousRelativeUrl() throws ScmCommunicationException {
		IPathState nearest = null;
		for (IPathState parent : parentEntryPaths) {
			if (parent.isAdditionWithHistory()
					&& (nearest == null || parent.getRelativeUrl().length() > nearest.getRelativeUrl().length())) {
				nearest = parent;
			}
		}
		if (nearest == null) {
			return relativeUrl;
		}
		String rest = relativeUrl.substring(nearest.getRelativeUrl().length());
		return getPreviousRelativeUrl(nearest) + rest;
	}

	/**
	 * The revisions of the path from the given revision back, newest first, following copies.
	 */
	static List<IScmVersion> getRevisionHistory(SubversionClientConfiguration clientConfig, String relativeUrl, String revision,
			int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		if (numRevisionsWanted <= 0) {
			return history;
		}
		LogEntry[] entries = clientConfig.getSvnClient().log(clientConfig.getAbsoluteUrl(relativeUrl), revision, "1", revision,
				true, numRevisionsWanted, monitor);
		String currentUrl = relativeUrl;
		for (LogEntry entry : entries) {
			history.add(new SubversionRevision(clientConfig, currentUrl, entry));
			for (LogPath path : entry.paths) {
				if (path.getRelativeUrl().equals(currentUrl) && path.getCopiedFromUrl() != null) {
					currentUrl = path.getCopiedFromUrl();
					break;
				}
			}
		}
		return history;
	}

	@Override
	public String toString() {
		return relativeUrl + "@" + getFullyQualifiedVersion();
	}
}

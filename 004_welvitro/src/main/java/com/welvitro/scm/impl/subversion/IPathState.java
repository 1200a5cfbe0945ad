package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A path of a change (a working copy status entry or a path of a commit), named by its URL
 * relative to the repository root.
 */
public interface IPathState {

	enum NodeKind {
		FILE, DIRECTORY, NONE, UNKNOWN
	}

	String getRelativeUrl();

	IScmCommitInfo.State getState();

	/** True for a path added as a copy of another. */
	boolean isAdditionWithHistory();

	/** The kind of node, or null when not known. */
	NodeKind getKind();

	Info getInfo(SubversionClientConfiguration clientConfig, IProgressMonitor monitor)
			throws SubversionNotWorkingCopyException, ScmCommunicationException;
}

/*
 * Supplies the base and local content of one changed file in a Git diff, reading blobs through a
 * JGit repository. The base version is built lazily from the part's origin side and cached in the
 * inherited base field. Local content comes from the file on disk when the target hash is all
 * zeros, and otherwise from the repository blob.
 */
package com.welvitro.collaborator.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.git.DiffPart;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitLocalCheckout;
import com.welvitro.scm.impl.git.LogEntry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public class GitConnectorLocalCheckout extends GitLocalCheckout {

	Repository repository;

	GitConnectorLocalCheckout(Repository repository, GitClientConfiguration clientConfig, DiffPart part, LogEntry head) {
		super(clientConfig, part, head);
		this.repository = repository;
	}

	@Override
	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		// The first call with origin content creates and caches the base version; later calls
		// return the cached one, and a part without origin content yields null.
		if (base == null && part.hasOriginContent()) {
			return base = new GitConnectorDiffVersion(repository, clientConfig, part.origin.path,
					part.origin.hash, head.toCommitInfo());
		} else {
			return base;
		}
	}

	@Override
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		if (!part.hasTargetContent()) {
			return null;
		} else if (part.target.hash.matches("0{40}")) {
			return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
		} else {
			return GitConnectorUtils.getContent(repository, part.target.hash, part.target.path);
		}
	}

}

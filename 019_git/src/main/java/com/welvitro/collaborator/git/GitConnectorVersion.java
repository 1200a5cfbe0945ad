/*
 * Represents one side of a changed file in a changelist and reads its content from a JGit
 * repository. The target flag selects the target or origin path, and a history holds at most two
 * versions.
 */
package com.welvitro.collaborator.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.git.DiffPart;
import com.welvitro.scm.impl.git.GitChangelist;
import com.welvitro.scm.impl.git.GitVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public class GitConnectorVersion extends GitVersion {

	Repository repository;

	public GitConnectorVersion(DiffPart part, GitChangelist changelist, boolean target, Repository repository) {
		super(part, changelist, target);
		this.repository = repository;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		String content = getVersion();
		// A null or forty-zero version means this side has no stored object, so there is no
		// content.
		if (content == null || content.matches("0{40}")) {
			return null;
		} else {
			String path;
			if (target) {
				path = part.target.path;
			} else {
				path = part.origin.path;
			}
			return GitConnectorUtils.getContent(repository, content, path);
		}
	}

	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// Origin-side versions and added files report only themselves. Other target versions list
		// themselves followed by a new origin-side version of the same part.
		if (!target) {
			return Collections.<IScmVersion>singletonList(this);
		} else if (part.op.equals("A")) {
			return Collections.<IScmVersion>singletonList(this);
		} else {
			return Arrays.<IScmVersion>asList(this, new GitConnectorVersion(part, changelist, false, repository));
		}
	}

}

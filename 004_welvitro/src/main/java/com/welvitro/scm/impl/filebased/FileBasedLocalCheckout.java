/*
 * Local checkout of one file in the before/after directory setup, backed by a FileSpec that it
 * shares with the previous version it creates. The state comes from the spec and is computed once
 * through the configuration while it is still UNKNOWN; that state decides whether a previous
 * version exists. The depot path is absolute, or relative to whichever folder contains the file.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;
import com.welvitro.util.PathUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class FileBasedLocalCheckout extends AbstractScmLocalCheckout {
	private final FileBasedConfiguration.FileSpec spec;

	public FileBasedLocalCheckout(FileBasedConfiguration clientConfig, FileBasedConfiguration.FileSpec spec) {
		super(clientConfig, spec.file);
		this.spec = spec;
	}

	@Override
	public String loadDepotPath(IProgressMonitor monitor) {
		// In relative mode the before-folder is tried first: with before=/tmp/a and the file
		// /tmp/a/x/F.java, the path is relative to /tmp/a; otherwise the file is taken to lie
		// under the after-folder.
		if (!getClientConfiguration().isRelative()) {
			return spec.file.getAbsolutePath();
		}
		
		File before = getClientConfiguration().getBefore();
		if (PathUtils.isParentPath(before, spec.file, true)) {
			return PathUtils.getRelativePath(before, spec.file);
		}
		
		File after = getClientConfiguration().getAfter();
		// This is checked only when assertions are enabled; otherwise a file under neither folder
		// still gets a path computed against the after-folder.
		assert PathUtils.isParentPath(after, spec.file, true);
		
		return PathUtils.getRelativePath(after, spec.file);
	}

	@Override
	public FileBasedConfiguration getClientConfiguration() {
		return (FileBasedConfiguration) super.getClientConfiguration();
	}

	@Override
	public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		// States with an earlier copy get a FileBasedVersionPrevious that shares this spec; any
		// other state, such as ADDING or UNKNOWN, has no base version.
		switch (getState(monitor)) {
		case BRANCHING:
		case CONTROLLED:
		case DELETING:
		case INTEGRATING:
			return new FileBasedVersionPrevious(getClientConfiguration(), spec);
		default:
			return null;
		}
	}

	@Override
	public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException {
		if (spec.state == IScmCommitInfo.State.UNKNOWN) {
			getClientConfiguration().updateFileInfo( spec, monitor);
		}
		return spec.state;
	}

	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		return "Current";
	}

	@Override
	public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException {
		// we don't know from here
		return true;
	}
}

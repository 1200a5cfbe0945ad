/*
 * Represents one file in a Perforce workspace, described by a fixed fstat result. It answers what
 * its base version, depot path, local revision, modified flag and state are. Most answers come
 * straight from the fstat fields. The local revision can fall back to a "p4 resolved" query, which
 * also sets the checked-out flag that loadModified reports. Unix symlinks are read as link text
 * rather than file content.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;
import com.welvitro.util.SmartBearUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class PerforceLocalCheckout extends AbstractScmLocalCheckout {
	private final IFstat fstat;
	/**
	 * Null means not yet known; set through setCheckedOut, the resolved fallback, or
	 * loadModified's default.
	 */
	private Boolean checkedOut;

	public PerforceLocalCheckout(final PerforceClientConfiguration clientConfig, final IFstat fstat) {
		// A null local path gives a null File rather than an exception.
		super(clientConfig, fstat.getLocalPath() == null ? null : new File(fstat.getLocalPath()));
		this.fstat = fstat;
	}

	public boolean isMoved() {
		return "move/add".equals(fstat.getAction()) || "move/delete".equals(fstat.getAction());
	}

	public void setCheckedOut(final boolean checkedOut) {
		this.checkedOut = checkedOut;
	}

	@Override
	public PerforceClientConfiguration getClientConfiguration() {
		return (PerforceClientConfiguration) super.getClientConfiguration();
	}

	@Override
	public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		// Two units: one for the version lookup and one for the history query.
		monitor.beginTask("Loading Base Version", 2);
		// The version string is "depot path#have revision", e.g. "//depot/a.c#4".
		PerforceVersion local = PerforceVersion.getFullVersionFromVersionString(
				getClientConfiguration(),
		        fstat.getDepotPath() + '#' + fstat.getHaveRev(),
				new SubProgressMonitor(monitor, 1));

		if (local == null) {
			// Falls back to a version built directly from the fstat depot path and have revision.
			local = new PerforceVersion(getClientConfiguration(),
					fstat.getDepotPath(), fstat.getHaveRev(), null, false);
		}

		// Takes the first entry of a one-item history as the base version.
		IScmVersion base = SmartBearUtils.getFirstObject(local.getHistory(1, new SubProgressMonitor(monitor, 1)));
		monitor.done();
		return base;
	}

	@Override
	public String loadDepotPath(IProgressMonitor monitor) {
		return fstat.getDepotPath();
	}

	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		final String fullRevision = getFullRevisionString(fstat);
		final String synchedVer;
		if (StringUtils.isNotBlank(fullRevision)) {
			synchedVer = fullRevision;
		} else {
			// Reached only when fstat gives no usable revision; the first "p4 resolved" result
			// then supplies "fromFile#endFromRev" and marks the file as checked out.
			final String localPath = getLocalPath() == null ? null : getLocalPath().getPath();
			final IResolved result = SmartBearUtils.getFirstObject(
					getClientConfiguration().client.resolved(localPath, monitor));
			if (result != null) {
				synchedVer = result.getFromFile() + "#" + result.getEndFromRev();
				checkedOut = true;
			} else {
				synchedVer = null;
			}
		}
		return synchedVer;
	}

	@Override
	public byte[] getLocalContent(final int maxContentSize, final IProgressMonitor monitor) throws ScmCommunicationException {
		// Only on non-Windows systems is a symlink read as its link text; on Windows the normal
		// content path is used.
		if (!SystemUtils.IS_OS_WINDOWS && "symlink".equals(fstat.getType())) {
			// A symlink being deleted has no local content, so null is returned.
			if (PerforceVersion.getStateFromPerforce(fstat.getAction()) == IScmCommitInfo.State.DELETING) {
				return null;
			} else {
				return CommandReadLink.readSymlinkAsBytes(getLocalPath(), monitor);
			}
		}
		return super.getLocalContent(maxContentSize, monitor);
	}

	/**
	 * Picks the revision string from fstat fields: no depot path gives null. When integrating, the
	 * head revision is used, and 0 gives null. Otherwise a have revision of 0 gives null, a
	 * positive one is used, and a negative one falls back to the head revision. Example: have 3,
	 * head 5, not integrating gives "//d/x#3".
	 */
	static String getFullRevisionString(final IFstat result) {
		if (result.getDepotPath() == null) {
			return null;
		}
		if (PerforceVersion.getStateFromPerforce(result.getAction()) == IScmCommitInfo.State.INTEGRATING) {
			if (result.getHeadRev() == 0) {
				return null;
			}
			return result.getDepotPath() + '#' + result.getHeadRev();
		}
		if (result.getHaveRev() == 0) {
			return null;
		}
		if (result.getHaveRev() > 0) {
			return result.getDepotPath() + '#' + result.getHaveRev();
		}
		return result.getDepotPath() + '#' + result.getHeadRev();
	}

	@Override
	public boolean loadModified(final IProgressMonitor monitor) throws ScmCommunicationException {
		if (checkedOut == null) {
			// Run for its side effect: the resolved fallback may set checkedOut; if it is still
			// unset, the file counts as not modified.
			getLocalVersionName(monitor);
			if (checkedOut == null) {
				checkedOut = Boolean.FALSE;
			}
		}
		return checkedOut;
	}

	@Override
	public IScmCommitInfo.State loadState(final IProgressMonitor monitor) throws ScmCommunicationException {
		return PerforceVersion.getStateFromPerforce(fstat.getAction());
	}
}

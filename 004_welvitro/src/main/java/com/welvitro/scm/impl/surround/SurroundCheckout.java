/*
 * Represents one changelist path as a local checkout, keeping the state that the changelist
 * assigned to it. For ADDING state it answers without a server lookup: the depot path is the local
 * path, the base version is null and the file counts as modified. For other states it fetches file
 * properties once through SurroundCommandProperty and caches them. The depot path, modified flag
 * and base version are then derived from those cached properties.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;

import java.io.File;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implements a local checkout interface for the SurroundSCM SCM client.
 */
public class SurroundCheckout extends AbstractScmLocalCheckout {
	private final File localPath;
	private final IScmCommitInfo.State state;
	/**
	 * Stays null until first needed, then is reused for the life of the object and never
	 * refreshed.
	 */
	private SurroundProperties properties;

	public SurroundCheckout(SurroundClientConfiguration clientConfig, File localPath,
			IScmCommitInfo.State state) {
		super(clientConfig, localPath);
		this.localPath = localPath;
		this.state = state;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public SurroundClientConfiguration getClientConfiguration() {
		// The constructor only accepts a SurroundClientConfiguration, so this cast holds.
		return (SurroundClientConfiguration)super.getClientConfiguration();
	}

	@Override
	public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		if (state == IScmCommitInfo.State.ADDING) {
			return null; // pending change
		}

		SurroundProperties properties = getProperties(monitor);
		// A checked-out file uses its checkout version; otherwise the latest server version is
		// used.
		String version = properties.isCheckedOut
				? properties.checkoutVersion : properties.latestVersion;
		// The base version takes its local path from the properties, not from the field.
		File localPath = new File(properties.getLocalPath());

		return new SurroundVersion(getClientConfiguration(), loadDepotPath(monitor), localPath,
				version);
	}

	@Override
	public String loadDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
		if (state == IScmCommitInfo.State.ADDING) {
			return localPath.getPath();
		}

		// Properties give the name without a leading slash, so one is prepended to form the depot
		// path.
		return "/" + getProperties(monitor).fileNameWithPath;
	}

	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		return null; // not applicable to SurroundSCM
	}

    @Override
    public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException {
		if (state == IScmCommitInfo.State.ADDING) {
			return true; // pending change
		}

		return getProperties(monitor).isCheckedOut;
	}

	@Override
    public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException {
		return state;
	}

	private SurroundProperties getProperties(IProgressMonitor monitor) throws ScmCommunicationException {
		// The first call runs the property command; later calls reuse the result.
		if (properties == null) {
			properties = SurroundCommandProperty.getFileProperties(getClientConfiguration(),
					localPath, monitor);
		}

		return properties;
	}
}

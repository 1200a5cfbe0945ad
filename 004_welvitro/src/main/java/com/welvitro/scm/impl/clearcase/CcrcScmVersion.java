/*
 * Adapts a ClearCase remote client version to IScmVersion. Instances are built only through
 * create, which reads the creator login name, version name, comment and creation date from a
 * CcrcVersion once and keeps them as fields. The getters and getCommitInfo answer from those
 * stored values. getContent and getHistory go back to the wrapped CcrcVersion for each call.
 */
package com.welvitro.scm.impl.clearcase;

import com.ibm.rational.wvcm.stp.cc.CcVersion;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CcrcScmVersion implements IScmVersion
{
	private static final Log LOG = LogFactory.getLog(CcrcScmVersion.class);

	private final CcrcClientConfiguration clientConfig;
	private final CcrcVersion ccrcVersion;

	private final String version;
	private final File localPath;
	private final String depotPath;
	private final String author;
	private final String comment;
	private final Date date;

	/**
	 * Private, so every instance comes from create, which fetches the metadata first.
	 */
	private CcrcScmVersion(CcrcClientConfiguration clientConfig, CcrcVersion ccrcVersion, File localPath, String depotPath, String version, String author,
			String comment, Date date)
	{
		this.clientConfig = clientConfig;
		this.ccrcVersion = ccrcVersion;
		this.localPath = localPath;
		this.depotPath = depotPath;
		this.version = version;
		this.author = author;
		this.comment = comment;
		this.date = date;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public String getDepotPath()
	{
		return depotPath;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public String getFullyQualifiedVersion()
	{
		// The version name string serves as both the short and the fully qualified version.
		return version;
	}

	@Override
	public File getLocalPath()
	{
		return localPath;
	}

	@Override
	public boolean isLocalVersion()
	{
		return false;
	}

	@Override
	public ScmCommitInfoSimple getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
	{
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		commitInfo.setAuthor(author);
		commitInfo.setComment(comment);
		commitInfo.setDate(date);
		// The state comes only from the version name, so a version with ordinal 1 on main reports
		// ADDING.
		commitInfo.setState(getStateFromVersion(version));

		return commitInfo;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return ccrcVersion.getContent(maxContentSize, monitor);
	}

	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CcrcScmVersion predecessor = null;
		// The history holds at most two entries, this version and its direct predecessor; with
		// numVersions of 1 or less only this version is returned and the monitor is never started.
		if( numVersions > 1 )
		{
			// There are two units of work, one for the predecessor lookup and one for building it;
			// worked(1) in the else branch keeps the total at 2 when there is no predecessor.
			monitor.beginTask("Get version history", 2);
			CcVersion pred = ccrcVersion.getPredecessor(new SubProgressMonitor(monitor, 1));
			if( pred != null )
			{
				// The predecessor reuses this version's local and depot paths, since it is an
				// earlier version of the same element.
				predecessor = create(clientConfig, localPath, depotPath, new CcrcVersion(pred), new SubProgressMonitor(monitor, 1));
			}
			else
			{
				monitor.worked(1);
			}
			monitor.done();
		}

		if( predecessor != null )
			return Arrays.asList((IScmVersion) this, predecessor);
		else
			return Collections.singletonList((IScmVersion) this);
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public static CcrcScmVersion create(CcrcClientConfiguration clientConfig, File localPath, String serverPath, CcrcVersion ccrcVersion, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		LOG.debug("Create scm version for " + serverPath);

		// Only the creator lookup reports to the caller's monitor; the other three reads pass a
		// NullProgressMonitor.
		String user = ccrcVersion.getCreatorLoginName(monitor);
		String versionName = ccrcVersion.getVersionName(new NullProgressMonitor());
		String comment = ccrcVersion.getComment(new NullProgressMonitor());
		Date date = ccrcVersion.getCreationDate(new NullProgressMonitor());

		CcrcScmVersion version = new CcrcScmVersion(clientConfig, ccrcVersion, localPath, serverPath, versionName, user, comment, date);
		// The guard skips the reflective toString when debug logging is off.
		if( LOG.isDebugEnabled() )
			LOG.debug("Created CCRC version " + version.toString());
		return version;
	}

	public static IScmCommitInfo.State getStateFromVersion(String versionName) throws ScmCommunicationException
	{
		// Any ScmCommunicationException raised while parsing the name passes to the caller.
		ClearCaseVersion version = new ClearCaseVersion(versionName);
		// Only a first version on the main branch counts as ADDING; every other version, including
		// ordinal 1 on another branch, is CONTROLLED.
		if( version.getOrdinal() == 1 && version.isMain() )
			return IScmCommitInfo.State.ADDING;
		else
			return IScmCommitInfo.State.CONTROLLED;
	}
}

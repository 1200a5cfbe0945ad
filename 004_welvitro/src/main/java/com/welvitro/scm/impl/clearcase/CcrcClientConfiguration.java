/*
 * Client configuration for ClearCase reached through a CCRC server by way of a CcrcConnection.
 * Local files are looked up through the connection's provider, and a file's version and
 * checked-out state decide whether it counts as modified and what it is based on. getModifiedFiles
 * walks a directory tree and keeps the files whose checkout reports a local modification. Looking
 * up a version by spec or a changelist returns null, and the list of local changelists is empty.
 * The provider is set only by CcrcConnection.validate, so that must have run before files are
 * read.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * ClearCase through a ClearCase Remote Client server: files of web views, read with the CM API.
 * Activities are not read this way, so there are no changelists.
 */
public class CcrcClientConfiguration implements IScmClientConfiguration
{
	private static final Log LOG = LogFactory.getLog(CcrcClientConfiguration.class);

	private final CcrcConnection connection;

	public CcrcClientConfiguration(CcrcConnection connection)
	{
		this.connection = connection;
	}

	public String getDisplayableConfiguration()
	{
		return "CCRC server " + connection.getServerUrl();
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist)
			throws ScmConfigurationException, ScmCommunicationException
	{
		// The same server URL is returned for any checkout, version or changelist.
		return new ScmConnectionParameters(connection.getServerUrl());
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		LOG.debug("CCRC server " + connection.getServerUrl() + ", user " + connection.getUser());
	}

	public String getUserName()
	{
		return connection.getUser();
	}

	/**
	 * A checked-out file is modified and based on the predecessor of its version; any other file
	 * is based on its version.
	 */
	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The task has three units of work: finding the file, reading its version and building the
		// SCM version. Each one gets one unit through a sub-monitor.
		monitor.beginTask("Querying ClearCase file " + file, 3);
		try {
			CcrcFile ccrcFile = CcrcFile.fromFile(connection.getProvider(), file, new SubProgressMonitor(monitor, 1));
			// The local path also serves as the depot path.
			String depotPath = file.getPath();
			CcrcScmVersion version = CcrcScmVersion.create(this, file, depotPath, ccrcFile.getVersion(new SubProgressMonitor(monitor, 1)),
					new SubProgressMonitor(monitor, 1));
			// fromFile has already read and cached the file's properties, so this reads from the
			// cached proxy and needs no monitor.
			boolean checkedOut = ccrcFile.isCheckedOut(new NullProgressMonitor());
			IScmVersion base = version;
			if (checkedOut) {
				// For a checked-out file, the base is the second entry of a history of at most two
				// entries, which is the predecessor. With only one entry there is no predecessor,
				// and the base is null.
				List<IScmVersion> history = version.getHistory(2, new NullProgressMonitor());
				base = history.size() > 1 ? history.get(1) : null;
			}
			return new ScmLocalCheckoutFile(this, file, depotPath, version.getVersion(), checkedOut, base);
		} finally {
			// The monitor is finished even when a lookup throws.
			monitor.done();
		}
	}

	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	/**
	 * The checked-out files under the directory (or the file itself).
	 */
	public List<IScmLocalCheckout> getModifiedFiles(File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
		collectModified(file, result, monitor);
		return result;
	}

	private void collectModified(File file, List<IScmLocalCheckout> result, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Directories are walked recursively. listFiles returns null when a directory cannot be
		// listed, and such a directory is skipped.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					collectModified(child, result, monitor);
				}
			}
			return;
		}
		// Each file is looked up on its own. A file outside a web view makes fromFile throw, and
		// that exception ends the whole walk.
		IScmLocalCheckout checkout = getLocalCheckout(file, new NullProgressMonitor());
		if (checkout.isLocallyModified(monitor)) {
			result.add(checkout);
		}
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return new IScmChangelist[0];
	}

	public IScmChangelist getChangelist(String changelistId, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public IScmSystem getScmSystem()
	{
		return ClearCaseSystem.INSTANCE;
	}
}

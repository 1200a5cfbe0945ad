/*
 * Represents one path as it stood in a committed Subversion revision, built from a log entry. The
 * constructor passes the entry's paths to the base class, wraps the entry in commit info using the
 * base class's state, and keeps the revision number. Content, history and directory checks ask the
 * client configuration's svn client about that revision. For a deleted path, history and directory
 * checks use the previous revision and the previous URL, which is the recorded copied-from URL
 * when one exists.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionRevision extends AbstractSubversionVersion implements IScmVersion
{
	///
	/// private members
	///
	private final IScmCommitInfo commitInfo;
	private final long revision;

	///
	/// constructors and factories
	///
	public
	SubversionRevision(SubversionClientConfiguration clientConfig, String relativeUrl, LogEntry logEntry)
			throws ScmCommunicationException
	{
		super(clientConfig, relativeUrl, Arrays.asList(logEntry.paths));
		// Built after super() so that getState() from the base class can be read here.
		this.commitInfo = new LogEntryCommitInfo(logEntry, getState());
		this.revision = logEntry.revision;
	}

	@Override
	protected String
	getPreviousRelativeUrl(IPathState path) throws ScmCommunicationException
	{
		// The cast requires a LogPath, and any other IPathState throws ClassCastException. The
		// path's own URL is the fallback when it has no copy source.
		LogPath logPath = (LogPath) path;
		String copiedFromUrl = logPath.getCopiedFromUrl();
		return (copiedFromUrl != null ? copiedFromUrl : logPath.getRelativeUrl());
	}

	///
	/// Implementation of IScmVersion
	///
	@Override
	public File
	getLocalPath()
	{
		// A server revision has no file on local disk.
		return null;
	}

	@Override
	public IScmCommitInfo
	getCommitInfo(IProgressMonitor progress)
	{
		return commitInfo;
	}

	@Override
	public String
	getVersion()
	{
		return getFullyQualifiedVersion();
	}

	@Override
	public String
	getFullyQualifiedVersion()
	{
		return Long.toString(revision);
	}

	@Override
	public boolean
	isLocalVersion()
	{
		return false;
	}

	@Override
	public byte[]
	getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A deleted path has no content at this revision, so an empty array is returned without
		// calling the client.
		if (getState() == IScmCommitInfo.State.DELETING)
		{
			return new byte[0];
		}
		// The same revision string is passed to both revision arguments of cat, and the result is
		// cut down to maxContentSize.
		byte[] content = getClientConfig().getSvnClient().cat(getClientConfig().getAbsoluteUrl(getRelativeUrl()), getFullyQualifiedVersion(),
				getFullyQualifiedVersion(), monitor);
		return ScmUtils.truncateIfNeeded(maxContentSize, content);
	}

	@Override
	protected String
	getPreviousRelativeUrl() throws ScmCommunicationException
	{
		// The exact entry path is null when no log path matches, and then only the base
		// computation applies.
		LogPath exactLogPath = (LogPath) getExactEntryPath();
		if (exactLogPath != null)
		{
			String copiedFromUrl = exactLogPath.getCopiedFromUrl();
			if (copiedFromUrl != null)
			{
				return copiedFromUrl;
			}
		}
		return super.getPreviousRelativeUrl();
	}

	@Override
	public List<IScmVersion>
	getHistory(int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A negative numRevisionsWanted makes this ArrayList constructor throw
		// IllegalArgumentException.
		ArrayList<IScmVersion> revisions = new ArrayList<IScmVersion>(numRevisionsWanted);
		Long historyRevision;
		String historyRelativeUrl;
		if (getState() == IScmCommitInfo.State.DELETING)
		{
			// The deleted revision is itself the first result and counts against the request. For
			// example, 5 wanted at deleted r100 gives this entry plus a request for 4 starting at
			// r99 on the previous URL.
			revisions.add(this);
			--numRevisionsWanted;
			// For a deletion we want to get history based on the previous url,
			// otherwise we run the risk of getting history for a previous
			// item with this name before a copy-from revision.
			historyRevision = revision - 1;
			historyRelativeUrl = getPreviousRelativeUrl();
		}
		else
		{
			historyRevision = revision;
			historyRelativeUrl = getRelativeUrl();
		}

		revisions.addAll(getRevisionHistory(getClientConfig(), historyRelativeUrl, Long.toString(historyRevision), numRevisionsWanted, monitor));

		return revisions;
	}

    public boolean
    isDirectory(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A kind recorded on the exact log path answers without a server call.
		if (exactEntryPath != null && exactEntryPath.getKind() != null)
		{
			// If set use that.
			if (!exactEntryPath.getKind().equals(IPathState.NodeKind.DIRECTORY))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		long dirCheckRevision;
		String dirCheckRelativeUrl;
		// A deleted path is checked where it last existed, at revision - 1 under the previous URL.
		if (getState() == IScmCommitInfo.State.DELETING)
		{
            dirCheckRevision = revision - 1;
			dirCheckRelativeUrl = getPreviousRelativeUrl();
		}
		else
		{
			dirCheckRelativeUrl = getRelativeUrl();
			dirCheckRevision = revision;
		}
		String dirCheckRevisionString = Long.toString(dirCheckRevision);
		return getClientConfig().getSvnClient().info(getClientConfig().getAbsoluteUrl(dirCheckRelativeUrl), dirCheckRevisionString, dirCheckRevisionString,
				monitor).isDirectory();
	}

}

/*
 * Represents one revision of one file in a release, and fetches its content and history by running
 * command-line tools. Commit details come from the fields set at construction plus a comment that
 * callers may set later. The file's full history list is fetched once, cached, and sliced so that
 * it starts at this revision.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CmvcScmVersion implements IScmVersion
{
	private final CmvcClientConfiguration clientConfig;
	private final String release;
	private final String relativePath;
	private final String version;
	private final Date date;
	private final String author;
	private String comment;
	private List<IScmVersion> history;

	public CmvcScmVersion(CmvcClientConfiguration clientConfig, String release, String relativePath, String version,
			Date date, String author )
	{
		this.clientConfig = clientConfig;
		this.release = release;
		this.relativePath = relativePath;
		this.version = version;
		this.date = date;
		this.author = author;
	}

	/**
	 * Uses the current time as the date and leaves the author null.
	 */
	public CmvcScmVersion(CmvcClientConfiguration clientConfig, String release, String relativePath, String version )
	{
		this(clientConfig, release, relativePath, version, new Date(), null);
	}

	public CmvcClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public String getRelease()
	{
		return release;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		commitInfo.setState( IScmCommitInfo.State.CONTROLLED );
		commitInfo.setDate( date );
		commitInfo.setAuthor( author );
		commitInfo.setComment(comment);
		return commitInfo;
	}

	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// The sub-monitor takes all 100 units, so the extract command reports progress for the
		// whole task; maxContentSize is passed on to it along with path, version and release.
		monitor.beginTask( "Retrieving version content from CMVC", 100 );

		CmvcCommandFileExtract command = new CmvcCommandFileExtract( clientConfig, relativePath, version, release, maxContentSize );
		CommandLine.executeCommandLine( command, new SubProgressMonitor( monitor, 100 ) );

		monitor.done();

		return command.getOutput();
	}

	public String getDepotPath()
	{
		return relativePath;
	}

	public String getFullyQualifiedVersion()
	{
		return version;
	}

	public File getLocalPath()
	{
		return null;
	}

	public String getVersion()
	{
		return version;
	}

	public boolean isLocalVersion()
	{
		return false;
	}

	public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		if( numVersions < 1 )
			return Collections.emptyList();

		List<IScmVersion> versions = getCachedHistory( monitor );
		// The slice starts at this revision; a version missing from the history is reported as an
		// error.
		int start = findRevision( version, versions );
		if( start < 0 )
			throw new ScmCommunicationException( "Version " + version + " not found" );
		// When the list already starts here and all of it is wanted, the whole cached list is
		// returned as is.
		if( start == 0 && numVersions >= versions.size() )
			return versions;

		// Compares against the remaining count instead of adding, so a huge numVersions cannot
		// overflow; with 5 entries and start 2, numVersions 2 gives end 4 and numVersions 10 gives
		// end 5.
		int end = numVersions > versions.size() - start ? versions.size() : start + numVersions;

		return versions.subList( start, end );
	}

	/**
	 * Synchronized so concurrent callers share one history fetch; the list is stored on first
	 * success and reused afterwards.
	 */
	private synchronized List<IScmVersion> getCachedHistory( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		if( history == null )
			history = CmvcCommandFileView.getHistory( clientConfig, release, relativePath, monitor );

		return history;
	}

	private static int findRevision( String startRevision, List<IScmVersion> versions )
	{
		// A null revision means the slice starts at the first entry.
		if( startRevision == null )
			return 0;

		for( int i = 0; i < versions.size(); i++ )
		{
			if( StringUtils.equals( startRevision, versions.get( i ).getFullyQualifiedVersion() ) )
				return i;
		}

		return -1;
	}
}

/*
 * Holds the settings for driving cleartool (executable, context directory, registry host) and maps
 * the SCM interface calls onto ClearCase command objects such as lscheckout, lsactivity, find,
 * checkin, lsstream and pwv. Two results are cached lazily: the view root and the default deliver
 * stream are fetched on first request and then reused, and tests can preset both through
 * package-private setters. The branch name is remembered by getBranchChanges, so getBranchVersions
 * depends on being called after it. Equality and hashing use only the registry host. getServerPath
 * turns a local path under the view root into a forward-slash server path.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ClearCaseClientConfiguration implements IScmClientConfiguration, IScmClientConfigurationWithCommitSupport
{
	private static final Log LOG = LogFactory.getLog( ClearCaseClientConfiguration.class );
	/**
	 * Never null; an absent host becomes the empty string.
	 */
	private final String registryHostName;
	/**
	 * Written by getBranchChanges and read by getBranchVersions; null until the former has run.
	 */
	private String branchName;
	private final String cleartoolExe;
	private final File contextDirectory;
	/**
	 * Cache for getDefaultDeliverStream, filled either by running lsstream or by setLsstream.
	 */
	private String defaultDeliverStream;
	/**
	 * Cache for getViewRoot; null means it has not been resolved yet.
	 */
	private String viewRoot;


	ClearCaseClientConfiguration()
	{
		this( null, null, null );
	}


	ClearCaseClientConfiguration( final String cleartoolExe, final File contextDirectory, final String hostName )
	{
		this.cleartoolExe = cleartoolExe;
		this.contextDirectory = contextDirectory;
		registryHostName = StringUtils.defaultString( hostName );
	}


	@Override
	public String getDisplayableConfiguration()
	{
		return registryHostName;
	}


	@Override
	public IScmConnectionParameters getServerConfiguration( final IScmLocalCheckout checkout, final IScmVersion revision, final IScmChangelist atomicChange ) throws ScmConfigurationException,
			ScmCommunicationException
	{
		return new ScmConnectionParameters( registryHostName );
	}


	@Override
	public String getUserName()
	{
		// Comes from the JVM's user.name system property, not from ClearCase.
		return SystemUtils.USER_NAME;
	}


	@Override
	public void logStatus( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		LOG.debug( "Logging ClearCase server version:" );
		LOG.debug( ClearCaseCommandVer.getServerInfo( this, monitor ) );
	}


	@Override
	public ClearCaseLocalCheckout getLocalCheckout( final File path, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		try
		{
			return ClearCaseScmVersion.getLocalCheckoutFromPath( this, path, monitor );
		}
		catch( final ScmCommunicationException e )
		{
			// A failed lookup is logged at debug level and turned into a null result, so callers
			// must test for null rather than catch an exception.
			ScmUtils.getLog().debug( e );
			return null;
		}
	}


	@Override
	public IScmVersion getVersion( final Tuple<String> versionSpec, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Element 0 of the tuple is the file path and element 1 the version name; the file must
		// exist on disk.
		final File file = new File( versionSpec.get( 0 ) );
		if( !file.exists() )
			throw new ScmCommunicationException( "ClearCase file " + file + " does not exist" );
		return ClearCaseScmVersion.getScmVersionFromPath( this, file, versionSpec.get( 1 ), monitor );
	}


	public IScmVersion getDeletedVersion( final Tuple<String> versionSpec, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final File file = new File( versionSpec.get( 0 ) );
		// No existence check here, since the file is expected to be deleted.
		return ClearCaseScmVersion.getScmVersionFromDeletedFile( this, file, versionSpec.get( 1 ), monitor );
	}


	@Override
	public List<IScmLocalCheckout> getModifiedFiles( final File directory, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// One unit for listing checked-out files and one shared across the per-file queries.
		monitor.beginTask( "Finding checked out files", 2 );
		final List<File> modifiedFiles = ClearCaseCommandLscheckout.getModifiedFiles( this, ClearCaseUtils.canonicalize( directory ), new SubProgressMonitor( monitor, 1 ) );
		final IProgressMonitor loopMonitor = new SubProgressMonitor( monitor, 1 );
		loopMonitor.beginTask( "Querying checked out files", modifiedFiles.size() );
		final List<IScmLocalCheckout> versions = new ArrayList<IScmLocalCheckout>( modifiedFiles.size() );
		for( final File modifiedFile : modifiedFiles )
		{
			// Unlike getLocalCheckout, a failure for any file propagates and aborts the whole
			// list.
			versions.add( ClearCaseScmVersion.getLocalCheckoutFromPath( this, modifiedFile, new SubProgressMonitor( loopMonitor, 1 ) ) );
		}
		loopMonitor.done();
		monitor.done();

		return versions;
	}


	@Override
	public IScmChangelist[] getLocalChangelists( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final List<ClearCaseActivity> activities = ClearCaseCommandLsactivity.getMyActivities( this, monitor );
		final IScmChangelist[] changelists = new IScmChangelist[activities.size()];
		for( int i = 0; i < changelists.length; i++ )
		{
			changelists[i] = new ClearCaseChangelist( this, activities.get( i ) );
		}
		return changelists;
	}


	@Override
	public IScmChangelist getChangelist( final String id, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final List<ClearCaseActivity> activities = ClearCaseCommandLsactivity.getActivities( this, Collections.singletonList( id ), monitor );
		// If several activities match, only the first is used.
		if( activities.isEmpty() )
			throw new ScmCommunicationException( "Unexpected failure finding activity " + id );
		return new ClearCaseChangelist( this, activities.get( 0 ) );
	}


	@Override
	public IScmSystem getScmSystem()
	{
		return ClearCaseSystem.INSTANCE;
	}


	@Override
	public void commit( final List<File> files, final String comment, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final ClearCaseCommandCheckin checkin = new ClearCaseCommandCheckin( this, files, comment );
		CommandLine.executeCommandLine( checkin, monitor );
	}


	public List<File> getLocalChanges( final File directory, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return ClearCaseCommandLscheckout.getModifiedFiles( this, ClearCaseUtils.canonicalize( directory ), monitor );
	}


	public List<File> getBranchChanges( final File directory, final String branchName, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Side effect: the branch name is kept for a later getBranchVersions call.
		this.branchName = branchName;
		return ClearCaseCommandFind.findBranchChanges( this, ClearCaseUtils.canonicalize( directory ), branchName, monitor );
	}


	public Map<String, List<String>> getBranchVersions( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return ClearCaseCommandFind.findBranchVersions( this, branchName, monitor );
	}


	void setLsstream( final String[] lsstreamOutput ) throws IOException
	{
		final ClearCaseCommandLsstream cmdLsstream = new ClearCaseCommandLsstream( this );
		// Parses supplied lsstream output without running cleartool and fills the cache, so
		// getDefaultDeliverStream will not run the command afterwards.
		cmdLsstream.processStdout( lsstreamOutput, new NullProgressMonitor() );
		defaultDeliverStream = cmdLsstream.getDefaultDeliverStream();
	}


	@Override
	public boolean equals( final Object x )
	{
		// Two configurations on the same host are equal even when their executable or context
		// directory differ.
		return ( x instanceof ClearCaseClientConfiguration ) && new EqualsBuilder().append( registryHostName, ( ( ClearCaseClientConfiguration )x ).registryHostName ).isEquals();
	}


	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append( registryHostName ).toHashCode();
	}


	public String getServerPath( String localPath, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Example on Unix: view root "/view/v1/" and local path "/view/v1/vobs/proj/a.c" strip to
		// "/vobs/proj/a.c", then the "/vobs" prefix is dropped to give "/proj/a.c". On Windows,
		// backslashes are replaced only after the "/vobs/" test, so that prefix is kept there.
		String viewRoot = getViewRoot( monitor );
		final String strippedPath = getViewStrippedPath( localPath, viewRoot );
		if( strippedPath != null )
			localPath = strippedPath;
		viewRoot = StringUtils.stripEnd( viewRoot, "\\/" );
		String serverPath = StringUtils.substring( localPath, viewRoot.length() );
		if( serverPath.startsWith( "/vobs/" ) )
			serverPath = StringUtils.substring( serverPath, 5 );
		return StringUtils.replaceChars( serverPath, '\\', '/' );
	}


	public List<ClearCaseActivity> getActivities( final List<String> activityNames, final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return ClearCaseCommandLsactivity.getActivities( this, activityNames, monitor );
	}


	public List<ClearCaseActivity> getAllActivities( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return ClearCaseCommandLsactivity.getAllActivities( this, monitor );
	}


	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}


	public String getHost()
	{
		return registryHostName;
	}


	public String getCleartoolExe()
	{
		return cleartoolExe;
	}


	public File getContextDirectory()
	{
		return contextDirectory;
	}


	public String getDefaultDeliverStream( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Runs lsstream at most once per instance; later calls return the cached stream, which may
		// itself be null.
		if( defaultDeliverStream == null )
		{
			final ClearCaseCommandLsstream cmdStream = new ClearCaseCommandLsstream( this );
			CommandLine.executeCommandLine( cmdStream, monitor );
			defaultDeliverStream = cmdStream.getDefaultDeliverStream();
		}
		return defaultDeliverStream;
	}


	String getViewRoot( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		if( viewRoot == null )
		{
			viewRoot = ClearCaseCommandPwv.getViewRoot( this, contextDirectory, monitor );
			// When pwv reports no view root on Windows, the drive of the canonical context
			// directory is used instead.
			if( StringUtils.isEmpty( viewRoot ) && SystemUtils.IS_OS_WINDOWS )
			{
				final File canonicalPath = ClearCaseUtils.canonicalize( contextDirectory );
				final String drive = PathUtils.getWindowsDrive( canonicalPath.getPath() );
				if( drive != null )
					viewRoot = drive;
			}

			// Throws IllegalArgumentException if no root was found; an empty root on other systems
			// passes this check.
			Validate.notNull( viewRoot );
		}
		return viewRoot;
	}


	void setViewRoot( final String viewRoot )
	{
		this.viewRoot = viewRoot;
	}


	static String getViewStrippedPath( final String localPath, final String viewRoot )
	{
		// Handles paths of the form "M:\view\v1\a.c": characters 2 to 7 must be "\view\", and the
		// view root must carry a Windows drive. The stripped form "M:\v1\a.c" is returned only if
		// it lies under the view root; otherwise the result is null.
		if( StringUtils.mid( localPath, 2, 6 ).equalsIgnoreCase( "\\view\\" ) && ( PathUtils.getWindowsDrive( viewRoot ) != null ) )
		{
			final String strippedPath = StringUtils.left( localPath, 2 ) + StringUtils.substring( localPath, 7 );
			if( PathUtils.isParentPathIgnoreDriveCase( viewRoot, strippedPath ) )
				return strippedPath;
		}
		return null;
	}
}

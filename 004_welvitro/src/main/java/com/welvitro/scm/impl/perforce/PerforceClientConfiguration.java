/*
 * Adapts a Perforce client to the generic SCM client-configuration interface by passing queries to
 * the wrapped IPerforceClient and turning its fstat, opened, describe, files, diff and diff2
 * records into local checkouts, versions, changelists and changesets. getChangelist is the central
 * path: getLocalChangelists calls it for each numbered pending change. For a pending changelist
 * owned by the current user and client spec, getChangelist also attaches a callback that later
 * resolves local checkouts through getLocalCheckout. Each task's progress monitor is split into
 * SubProgressMonitor shares whose ticks add up to the total passed to beginTask.
 */
package com.welvitro.scm.impl.perforce;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.progress.ISBRunnableWithProgress;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmNoSuchResourceException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class PerforceClientConfiguration implements IScmClientConfiguration
{
	private static final Log LOG = LogFactory.getLog( PerforceClientConfiguration.class );

	/**
	 * The only state this class holds; every method here that needs server data goes through it,
	 * and objects built here receive this configuration rather than the client itself.
	 */
	public final IPerforceClient client;

	public PerforceClientConfiguration( IPerforceClient client )
	{
		this.client = client;
	}

	@Override
	public final String getDisplayableConfiguration()
	{
		return client.getDisplayableConfiguration();
	}

	@Override
	public IScmConnectionParameters getServerConfiguration( IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist atomicChange )
			throws ScmConfigurationException
	{
		// The result depends only on the client's port and server address, so the checkout,
		// version and changelist arguments have no effect.
		return new ScmConnectionParameters( client.getP4Port(), client.getServerAddress() );
	}

	@Override
	public String getUserName()
	{
		return client.getUserName();
	}

	@Override
	public void logStatus( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		LOG.debug( "Using Perforce client interface: " + client.getClass() );
		client.logStatus( LOG, monitor );
	}

	@Override
	public IScmLocalCheckout getLocalCheckout( File fileOrDir, IProgressMonitor monitor )
	{
		try
		{
			// Only the first fstat record is used; no record gives null, and so does any
			// exception, so callers cannot tell a missing file from a failed command.
			IFstat result = SmartBearUtils.getFirstObject( client.fstat( fileOrDir, monitor ) );
			return result == null ? null : new PerforceLocalCheckout( this, result );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Same lookup by the version's depot path instead of a local file; the content callback built
	 * in getChangelist relies on its null result to log files Perforce cannot find.
	 */
	public IScmLocalCheckout getLocalCheckout( PerforceVersion localRepositoryVersion, IProgressMonitor monitor )
	{
		try
		{
			IFstat result = SmartBearUtils.getFirstObject( client.fstat( localRepositoryVersion.getDepotPath(), monitor ) );
			return result == null ? null : new PerforceLocalCheckout( this, result );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	@Override
	public IScmVersion getVersion( Tuple<String> versionSpec, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Ten ticks, split evenly between the fstat lookup and building the full version.
		monitor.beginTask( "Create version data", 10 );

		String inputPath = versionSpec.get( 0 );

		String ver = versionSpec.get( 1 );
		// Element 0 of the spec is the path and element 1 the revision, joined Perforce-style, so
		// "//depot/a.c" and "3" query "//depot/a.c#3".
		IFstat fstat = SmartBearUtils.getFirstObject( client.fstat( inputPath + "#" + ver, new SubProgressMonitor( monitor, 5 ) ) );
		if( fstat == null )
			throw new ScmNoSuchResourceException( "No version " + ver + " found of file " + inputPath, null );

		// Use the actual head revision number rather than the requested version string
		String resultFullRevision = fstat.getDepotPath() + "#" + fstat.getHeadRev();

		IScmVersion requestedVersion = PerforceVersion.getFullVersionFromVersionString( this, resultFullRevision, new SubProgressMonitor( monitor, 5 ) );
		monitor.done();
		return requestedVersion;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles( File directory, IProgressMonitor progressMonitor ) throws ScmCommunicationException
	{
		return null;
	}

	@Override
	public IScmChangelist[] getLocalChangelists( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// One hundred ticks: 20 for listing opened files, 80 shared across the changelists loaded
		// below.
		monitor.beginTask( "Loading pending Perforce changelists", 100 );
		List<IOpened> openedRecords = client.opened( new SubProgressMonitor( monitor, 20 ) );

		// A set keeps each change number once, so a changelist with many opened files is described
		// only once; all files in the default changelist collapse to a single null entry.
		Set<Integer> locals = Sets.newHashSet( Iterables.transform( openedRecords, new Function<IOpened, Integer>()
		{
			@Override
			public Integer apply( IOpened openedRecord )
			{
				return openedRecord.getChange();
			}
		} ) );

		List<IScmChangelist> changelists = new ArrayList<>( locals.size() );
		IteratorWithProgress<Integer> itr = IteratorWithProgress.getIterator( locals, "Adding local changelists", new SubProgressMonitor( monitor, 80 ) );
		for( Integer changeId : itr )
		{
			// Without this skip, String.valueOf would turn null into "null" and getChangelist
			// would throw on it as an invalid number.
			if( changeId == null )
			{
				LOG.debug( "getLocalChangelists ignoring default changelist" );
				continue;
			}

			IScmChangelist change = getChangelist( String.valueOf( changeId ), new SubProgressMonitor( itr.getIterationProgressMonitor(), 100 ) );
			// getChangelist returns null when the server reports no such changelist, and such
			// entries are dropped from the result.
			if( change != null )
				changelists.add( change );
		}

		monitor.done();
		return changelists.toArray( new IScmChangelist[changelists.size()] );
	}

	/**
	 * Counts opened files whose change is null, meaning the default changelist; a user name and a
	 * client spec are checked first, and either missing throws before any opened query.
	 */
	public int getNumFilesInDefaultChangelist( IProgressMonitor monitor ) throws ScmConfigurationException, ScmCommunicationException
	{
		monitor.beginTask( "checking default changelist", 100 );
		if( StringUtils.isEmpty( client.getUserName() ) )
			throw new ScmConfigurationException( "Accessing the default changelist requires a Perforce user" );

		if( client.getP4Client( new SubProgressMonitor( monitor, 30 ) ) == null )
			throw new ScmConfigurationException( "Accessing the default changelist requires a Perforce client spec" );

		List<IOpened> openedRecords = client.opened( new SubProgressMonitor( monitor, 70 ) );

		monitor.done();

		int numFiles = 0;
		for( IOpened opened : openedRecords )
		{
			if( opened.getChange() == null )
				numFiles++;
		}

		return numFiles;
	}

	@Override
	public PerforceChangelist getChangelist( String id, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Loading Perforce changelist @" + id, 100 );
		int changelistId;

		try
		{
			// Only numeric ids are accepted; anything else ends in ScmCommunicationException, with
			// a dedicated message for "default".
			changelistId = Integer.parseInt( id );
		}
		catch( NumberFormatException e )
		{
			if( "default".equals( id ) )
				throw new ScmCommunicationException(
						"The default changelist is not supported. Create a numbered pending changelist and submit that instead." );

			throw new ScmCommunicationException( "'" + id + "' is not a valid changelist number.", e );
		}

		PerforceChangelist changelist;
		// Fetched before describe and captured by the callback below, which needs the spec's
		// client name and submit option.
		IClient clientSpec = client.getP4Client( new SubProgressMonitor( monitor, 10 ) );
		
		try
		{
			IDescribe describe = client.describe( changelistId, new SubProgressMonitor( monitor, 80 ) );
			changelist = new PerforceChangelist();
			changelist.setClient( describe.getClient() );
			changelist.setId( Integer.toString( describe.getChange() ) );
			changelist.setPending( describe.isPending() );

			ScmCommitInfoSimple changelistCommitInfo = new ScmCommitInfoSimple();
			changelistCommitInfo.setAtomicTransactionId( describe.getChange() );
			changelistCommitInfo.setDate( describe.getDate() );
			changelistCommitInfo.setAuthor( describe.getAuthor() );
			changelistCommitInfo.setComment( describe.getDescription() );
			changelist.setCommitInfo( changelistCommitInfo );
			
			// A copy, so the iterator removals below leave the describe record's own file list
			// untouched.
			List<IDescribe.IDescribeFile> files = new ArrayList<>( describe.getFiles() );

			if( client.isChangeContentTrigger() )
			{
				// with change-content triggers, keep only the files that 'p4 files'
				// reports as modified in this changelist

				Collection<String> changedPaths = client.files( "@=" + changelist.getChangeId(), new SubProgressMonitor( monitor, 10 ) );

				Iterator<IDescribe.IDescribeFile> itr = files.iterator();
				while( itr.hasNext() )
				{
					IDescribe.IDescribeFile file = itr.next();
					if( !changedPaths.contains( file.getDepotPath() ) )
					{
						LOG.debug( "Not considering file " + file.getDepotPath() + " to be part of changelist because it isn't listed as modified by 'p4 files'" );
						itr.remove();
					}
				}
			}
			else
			{
				// Keeps the monitor's total at 100 (10 spec + 80 describe + 10 here) when the
				// files query is skipped.
				monitor.worked( 10 );
			}

			List<IScmVersion> versions = new ArrayList<>( files.size() );
			for( IDescribe.IDescribeFile file : files )
			{
				// Each file starts from the changelist's date, author, comment and id, then gets
				// its own state from the file's Perforce action.
				ScmCommitInfoSimple fileCommitInfo = new ScmCommitInfoSimple( changelistCommitInfo );
				fileCommitInfo.setState( PerforceVersion.getStateFromPerforce( file.getAction() ) );
				versions.add( new PerforceVersion( this, file.getDepotPath(), file.getFileVersion(), fileCommitInfo, describe.isPending() ) );
			}

			changelist.setVersions( versions );
		}
		catch( ScmCommunicationException e )
		{
			// A server reply reporting no such changelist turns into a null result for the caller;
			// any other communication failure propagates.
			if( e.getMessage().indexOf( "no such changelist" ) > 0 )
				return null;

			throw e;
		}

		changelist.setClientConfiguration( this );

		if( LOG.isDebugEnabled() )
		{
			IScmCommitInfo commitInfo = changelist.getCommitInfo();
			LOG.debug( "Checking pending status on changelist " + changelist.getId() + ": config=" + getDisplayableConfiguration() + "; isPending=" + changelist.isPending() + "; chAuthor="
					+ ( commitInfo != null ? commitInfo.getAuthor() : "(commitInfo null)" ) + "; chClient=" + changelist.getClient() );
		}

		// The callback is attached only when a client spec exists, the change is pending, and both
		// author and client match the current user and spec, compared case-insensitively; every
		// other changelist is returned without one.
		if( clientSpec != null && changelist.isPending() && changelist.getCommitInfo().getAuthor().equalsIgnoreCase( client.getUserName() ) && changelist.getClient().equalsIgnoreCase( clientSpec.getClient() ) )
		{
			// Runs later, when the changelist's content is initialized; its 100 ticks split 30 for
			// versions, 20 for the unchanged-file diff and 50 for checkouts, or 30 plus 70 when no
			// versions come back.
			changelist.initializeContentCallback = new ISBRunnableWithProgress()
			{
				@Override
				public void run( IProgressMonitor monitor )
				{
					monitor.beginTask( "Initializing Perforce content", 100 );

					LOG.debug( "Getting local checkouts for pending Perforce changelist " + changelist.getId() );

					Set<File> unchangedFiles;

					List<IScmVersion> versions = changelist.getVersions( new SubProgressMonitor( monitor, 30 ) );
					if( versions != null )
					{
						// With these submit options unchanged files are submitted too, so no
						// opened file is excluded.
						if( clientSpec.getSubmitOption() == IClient.SubmitOption.SUBMIT_UNCHANGED || clientSpec.getSubmitOption() == IClient.SubmitOption.SUBMIT_UNCHANGED_PLUS_REOPEN )
						{
							unchangedFiles = Collections.emptySet();
							monitor.worked( 20 );
						}
						else
						{
							// unchanged files aren't submitted, so ask Perforce which opened
							// files are unmodified and leave them out

							try
							{
								// On failure the error is logged and every file is treated as
								// changed, so content loading still completes.
								unchangedFiles = new HashSet<>( client.diff( IPerforceClient.DiffOutputCriteria.OPENED_SAME, new SubProgressMonitor( monitor,
										20 ) ) );
							}
							catch( ScmCommunicationException e )
							{
								LOG.error( "Could not determine locally unmodified files", e );
								unchangedFiles = Collections.emptySet();
							}
						}

						List<IScmLocalCheckout> checkouts = new ArrayList<>( versions.size() );
						IProgressMonitor checkoutsMonitor = new SubProgressMonitor( monitor, 50 );
						// Each version gets 100 ticks, e.g. three versions make a 300-tick task.
						checkoutsMonitor.beginTask( "Getting local checkouts", versions.size() * 100 );
						for( IScmVersion version : versions )
						{
							PerforceLocalCheckout checkout = (PerforceLocalCheckout) getLocalCheckout( (PerforceVersion) version, new SubProgressMonitor( checkoutsMonitor,
									100 ) );
							if( checkout == null )
								LOG.error( "ERROR: Perforce could not find file information for: " + version.getDepotPath() );
							else
							{
								// Moved files are kept even when their content is unchanged, since
								// the move itself is part of the change.
								if( !unchangedFiles.contains( checkout.getLocalPath() ) || checkout.isMoved() )
								{
									checkouts.add( checkout );
									checkout.setCheckedOut( true );
								}
							}
						}

						checkoutsMonitor.done();
						changelist.setLocalCheckouts( checkouts );
					}
					else
					{
						changelist.setLocalCheckouts( Collections.<IScmLocalCheckout> emptyList() );
						monitor.worked( 70 );
					}

					// clear out possibly cached versions
					changelist.setVersions( Collections.<IScmVersion> emptyList() );

					// Versions are emptied just before this, so the checkouts set above are the
					// content the changelist keeps after initialization.
					monitor.done();
				}
			};
		}

		monitor.done();
		return changelist;
	}

	/**
	 * Passes the arguments straight to diff2 and turns each record into a previous/current version
	 * pair in one changeset, in the order diff2 returns them.
	 */
	public ScmChangeset getChangesetFromDiffArguments( String[] arguments, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ScmChangeset changeset = new ScmChangeset();

		for( IDiff2 diff2 : client.diff2( Arrays.asList( arguments ), monitor ) )
		{
			String fullCurrentRevision = diff2.getFullCurrentRevision();
			String fullPreviousRevision = diff2.getFullPreviousRevision();

			PerforceVersion currentRevision = null;
			PerforceVersion previousRevision = null;

			// A missing current revision means the file has been deleted.

			if( fullCurrentRevision == null )
			{
				// deleted file
				previousRevision = PerforceVersion.getVersionFromVersionStringAndState( this, fullPreviousRevision, IScmCommitInfo.State.CONTROLLED );
				// Both sides come from the previous revision string, differing only in state, so
				// the pair reads as the last controlled revision followed by its deletion.
				currentRevision = PerforceVersion.getVersionFromVersionStringAndState( this, fullPreviousRevision, IScmCommitInfo.State.DELETING );
			}
			else if( fullPreviousRevision != null )
			{
				// modified file
				currentRevision = PerforceVersion.getVersionFromVersionStringAndState( this, fullCurrentRevision, IScmCommitInfo.State.CONTROLLED );
				previousRevision = PerforceVersion.getVersionFromVersionStringAndState( this, fullPreviousRevision, IScmCommitInfo.State.CONTROLLED );
			}
			else
			{
				// new file
				currentRevision = PerforceVersion.getVersionFromVersionStringAndState( this, fullCurrentRevision, IScmCommitInfo.State.ADDING );
			}

			changeset.addChange( previousRevision, currentRevision );
		}

		return changeset;
	}

	public List<IPerforceUser> getAllUsers( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Passes the monitor straight to the client without starting a task of its own.
		return client.users( monitor );
	}

	@Override
	public IScmSystem getScmSystem()
	{
		// Every configuration reports the same shared PerforceSystem instance.
		return PerforceSystem.INSTANCE;
	}
}

/*
 * Adapts a Perforce connection to the generic SCM client configuration interface. Most methods
 * delegate to the IP4Conn and wrap the results in P4Checkout, P4Version, P4Changelist or
 * ScmChangeset objects, passing this configuration along. Connection info and the client spec are
 * fixed at construction and supply the user, host, case handling and client name. The most
 * involved path turns diff2 output into a changeset: it batches fstat lookups for the left and
 * right files, then pairs the results record by record.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Tuple;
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
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("HardCodedStringLiteral")
public class P4ClientConf implements IScmClientConfiguration
{
	/**
	 * Matches a version spec made only of digits, such as "5", which getVersion turns into the
	 * revision "#5".
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile( "\\d+" );
	private static final Log LOG = LogFactory.getLog(P4ClientConf.class);

	private final IP4Conn conn;
	private final P4ConnectionInfo connectionInfo;
	private final P4ClientSpec clientSpec;
	private final boolean changeContentTrigger;

	public P4ClientConf(IP4Conn conn, P4ConnectionInfo connectionInfo, P4ClientSpec clientSpec, boolean changeContentTrigger)
	{
		this.conn = conn;
		this.connectionInfo = connectionInfo;
		this.clientSpec = clientSpec;

		this.changeContentTrigger = changeContentTrigger;
	}

	@Override
	public String getDisplayableConfiguration()
	{
		return "Server Address=" + connectionInfo.serverAddress + "; P4CLIENT=" + clientSpec.client;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException
	{
		return new ScmConnectionParameters( "", connectionInfo.serverAddress );
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Each argument is a server query that runs before the debug call, so all three run even
		// when debug logging is off.
		LOG.debug( conn.connectionInfo() );
		LOG.debug( conn.clientSpec() );
		LOG.debug( conn.listCounters() );
	}

	@Override
	public String getUserName()
	{
		return connectionInfo.userName;
	}

	public String getHost()
	{
		return connectionInfo.clientHost;
	}

	public boolean isCaseSensitive()
	{
		// Only an exact match counts; any other value, including null, reports case-insensitive.
		return "sensitive".equals( connectionInfo.caseHandling );
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		P4Fstat fstat = conn.fstat( path.getAbsolutePath() );
		// The client name comes from a fresh query on the connection, not from the stored
		// clientSpec.
		return new P4Checkout( fstat, fstat.change, conn.clientSpec().client, this, conn );
	}

	@Override
	public P4Version getVersion(Tuple<String> spec, IProgressMonitor monitor) throws ScmCommunicationException
	{
		String depotPath = spec.get( 0 );
		String versionSpec = spec.get( 1 );
		// Example: the spec ("//depot/a.c", "5") becomes "#5", while "@123" or "#head" pass
		// through unchanged.
		if( NUMBER_PATTERN.matcher( versionSpec ).matches() )
			versionSpec = '#' + versionSpec;

		// Only the first fstat result is used.
		P4Fstat fstat = SmartBearUtils.getFirstObject( conn.fstatMulti( Arrays.asList( Pair.of( depotPath, versionSpec ) ) ) );
		// Falls back to the requested path when fstat reports no depot file.
		return new P4Version( conn, fstat, this, null, fstat.depotFile != null ? fstat.depotFile : depotPath, versionSpec );
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		List<P4ChangeDescription> changes = conn.listLocalChanges();
		IScmChangelist[] result = new IScmChangelist[changes.size()];

		int i = 0;
		// Builds one changelist per local change, in the order listLocalChanges returns them.
		for( P4ChangeDescription change : changes )
		{
			result[i] = P4Changelist.getChangelist( this, conn, change.info.change );
			i++;
		}
		return result;
	}

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// parseInteger gives -1 for non-numeric text, so "abc", "0" and "-3" all fail here;
		// "default" gets its own message.
		if( NumberUtils.parseInteger( id, -1 ) <= 0 )
		{
			if( "default".equals( id ) )
			{
				throw new ScmCommunicationException( "The default changelist is not supported. Create a numbered pending changelist and submit that instead." );
			}
			else
			{
				throw new ScmCommunicationException("'" + id + "' is not a valid changelist number.");
			}
		}

		return P4Changelist.getChangelist( this, conn, id );
	}

	public P4ChangeDescription.P4ChangeInfo getChangelistInfo(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Same checks as getChangelist, but returns only the change info rather than a changelist
		// object.
		if( NumberUtils.parseInteger( id, -1 ) <= 0 )
		{
			if( "default".equals( id ) )
			{
				throw new ScmCommunicationException( "The default changelist is not supported. Create a numbered pending changelist and submit that instead." );
			}
			else
			{
				throw new ScmCommunicationException("'" + id + "' is not a valid changelist number.");
			}
		}

		return conn.getChangelistInfo( id );
	}

	public ScmChangeset getChangesetFromDiffArguments(String[] arguments, IProgressMonitor monitor) throws ScmCommunicationException
	{
		final ScmChangeset changeset = new ScmChangeset();
		final List<P4Diff2> diff2s = conn.diff2( arguments );

		// Collects every depot file that appears on the right side of some record.
		Set<String> diffsWithDepotTwoFiles = new HashSet<String>();
		for( P4Diff2 diff : diff2s )
		{
			if( diff.rightFile != null )
			{
				diffsWithDepotTwoFiles.add( diff.rightFile );
			}
		}

		// Pruning happens before the spec views below are built, so the batched fstat results line
		// up with the records that the final loop walks.
		Iterator<P4Diff2> diffIterator = diff2s.iterator();
		while( diffIterator.hasNext() )
		{
			P4Diff2 diff = diffIterator.next();
			if( diff.rightFile == null && diffsWithDepotTwoFiles.contains( diff.leftFile ) )
			{
				// drop left-only records whose file also appears as a right file
				diffIterator.remove();
			}
		}

		// Lists.transform and Collections2.filter give lazy views; records without a left file are
		// skipped, so there is one spec per record with a left file, in list order, with no
		// version in the pair.
		Collection<Pair<String, String>> leftSpecs = Collections2.filter(
				Lists.transform( diff2s, new Function<P4Diff2, Pair<String, String>>()
				{
					@Override
					public Pair<String, String> apply(P4Diff2 diff2)
					{
						return Pair.of( diff2.leftFile, null );
					}
				} ), new Predicate<Pair<String, String>>()
		{
			@Override
			public boolean apply(Pair<String, String> input)
			{
				return input.getA() != null;
			}
		}
		);

		// When there are no specs, fstatMulti is not called and an empty iterator is used instead.
		Iterator<P4Fstat> left = leftSpecs.isEmpty() ? Lists.<P4Fstat>newArrayList().iterator() : conn.fstatMulti( leftSpecs ).iterator();

		Collection<Pair<String, String>> rightSpecs = Collections2.filter(
				Lists.transform( diff2s, new Function<P4Diff2, Pair<String, String>>()
				{
					@Override
					public Pair<String, String> apply(P4Diff2 diff2)
					{
						return Pair.of( diff2.rightFile, null );
					}
				} ), new Predicate<Pair<String, String>>()
		{
			@Override
			public boolean apply(Pair<String, String> input)
			{
				return input.getA() != null;
			}
		}
		);

		Iterator<P4Fstat> right = rightSpecs.isEmpty() ? Lists.<P4Fstat>newArrayList().iterator() : conn.fstatMulti( rightSpecs ).iterator();

		// left.next() is called once for each record with a left file, and right.next() once for
		// each record with a right file, so this loop relies on the fstat results matching the
		// specs one to one and in order.
		for( P4Diff2 diff2 : diff2s )
		{
			IScmVersion current = null;
			IScmVersion previous = null;

			// Left-only record: previous is the left revision and current is a synthetic deleted
			// version. A right-only record leaves previous null.
			if( diff2.leftFile != null )
			{
				previous = new P4Version( conn, left.next(), this, null, diff2.leftFile, P4System.INSTANCE.formatVersion( diff2.leftRevision ) );
				current = createDeletedVersion( diff2, previous );
			}

			// When a right file exists, its version replaces the deleted version set above, so a
			// record with both sides yields the pair (left, right).
			if( diff2.rightFile != null )
			{
				current = new P4Version( conn, right.next(), this, null, diff2.rightFile, P4System.INSTANCE.formatVersion( diff2.rightRevision ) );
			}

			changeset.addChange( previous, current );
		}

		return changeset;
	}

	/**
	 * Builds a version for the left file after its deletion: it reports the left path and
	 * revision, delegates history and client configuration to prev, has no content or local path,
	 * and copies prev's commit info with the state set to DELETING.
	 */
	private static final IScmVersion createDeletedVersion(final P4Diff2 diff2, final IScmVersion prev)
	{
		return new IScmVersion()
		{
			@Override
			public boolean isLocalVersion()
			{
				return true;
			}

			@Override
			public String getVersion()
			{
				return P4System.INSTANCE.formatVersion( diff2.leftRevision );
			}

			@Override
			public File getLocalPath()
			{
				return null;
			}

			@Override
			public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException
			{
				return prev.getHistory( numVersions, monitor );
			}

			@Override
			public String getFullyQualifiedVersion()
			{
				// Joins the depot path and the formatted revision directly.
				return getDepotPath() + getVersion();
			}

			@Override
			public String getDepotPath()
			{
				return diff2.leftFile;
			}

			@Override
			public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
			{
				return null;
			}

			@Override
			public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
			{
				ScmCommitInfoSimple info = new ScmCommitInfoSimple();
				// Calls prev.getCommitInfo on every call; nothing is cached.
				IScmCommitInfo i = prev.getCommitInfo( monitor );
				info.setAtomicTransactionId( i.getAtomicTransactionId() );
				info.setAuthor( i.getAuthor() );
				info.setComment( i.getComment() );
				info.setDate( i.getDate() );
				info.setState( IScmCommitInfo.State.DELETING );

				return info;
			}

			@Override
			public IScmClientConfiguration getClientConfiguration()
			{
				return prev.getClientConfiguration();
			}
		};
	}

	@Override
	public IScmSystem getScmSystem()
	{
		return PerforceSystem.INSTANCE;
	}

	public boolean isChangeContentTrigger()
	{
		return changeContentTrigger;
	}

	public Date getJob(String jobName, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Returns only the job's date.
		return conn.job( jobName ).date;
	}

	public Set<Integer> getFixes(String jobName, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return conn.fixes( jobName );
	}

	public String submit(String changeId) throws ScmCommunicationException
	{
		return conn.submit( changeId );
	}

	public void change(String id, String changelistDescription, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Defaults superAccess to true.
		change( id, changelistDescription, monitor, true );
	}

	public void change(String id, String changelistDescription, IProgressMonitor monitor, boolean superAccess) throws ScmCommunicationException
	{
		conn.setChangeDescription( id, changelistDescription, monitor, superAccess );
	}

	public int getNumFilesInDefaultChangelist(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException
	{
		// Counts the files opened by this workspace's client in the default changelist, the one
		// that getChangelist rejects.
		List<P4OpenedFile> files = conn.opened( clientSpec.client, "default" );
		return files.size();
	}

	public List<P4User> getAllUsers(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return conn.getUsers();
	}
}

/*
 * Wraps one ClearCase activity as a changelist that is also its own commit record, reading id,
 * author, date and pending state straight from the activity. The comment is built from the
 * activity name and title. loadChanges turns every path in the activity into one change spec. Each
 * spec pairs the newest version of the file with a predecessor. That predecessor comes from a
 * rebase integration when the optional activity request reports one, else from the history of the
 * earliest version. Equality, ordering and hashing all rest on the activity name alone.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A ClearCase Activity.
 */
public class ClearCaseChangelist extends ScmMultiVersionChange implements IScmChangelist, IScmCommitInfo
{
	private final ClearCaseClientConfiguration clientConfig;
	private final ClearCaseActivity activity;
	/**
	 * Optional; it must be set through setActivityRequest before loadChanges for rebase
	 * predecessors to be looked up, and while null every path uses the history route.
	 */
	private ClearCaseActivityRequest activityRequest;


	public ClearCaseChangelist( final ClearCaseClientConfiguration clientConfig, final ClearCaseActivity activity )
	{
		this.clientConfig = clientConfig;
		this.activity = activity;
	}


	@Override
	public void checkAccessPermission( final String user, final IProgressMonitor monitor ) throws ScmAccessControlException
	{
		// Access is refused only when the activity has local content and the user differs from the
		// owner, ignoring case; activities without local content are open to any user.
		if( activity.hasLocalContent() && !user.equalsIgnoreCase( getAuthor() ) )
			throw new ScmAccessControlException( MessageFormat.format( "You cannot access local content in {0} belonging to {1}",
					ClearCaseSystem.INSTANCE.formatChangelist( getId() ), getAuthor() ) );
	}


	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}


	@Override
	public IScmCommitInfo getCommitInfo()
	{
		// The changelist serves as its own commit info, so both views share the same activity
		// data.
		return this;
	}


	@Override
	public String getId()
	{
		return activity.getName();
	}


	@Override
	public boolean isPending()
	{
		return activity.hasLocalContent();
	}


	@Override
	public String getAtomicTransactionId()
	{
		return null;
	}


	@Override
	public String getAuthor()
	{
		return activity.getOwner();
	}


	public String getExtendedActivityName()
	{
		return activity.getExtendedActivityName();
	}


	@Override
	public String getComment()
	{
		// Example: name "act1", title "fix bug" gives "act1: fix bug"; title "act1 fix bug" is
		// kept as is; a blank title gives "act1".
		if( StringUtils.isBlank( activity.getTitle() ) )
			return activity.getName();
		else if( activity.getTitle().startsWith( activity.getName() ) )
			return activity.getTitle();
		else
			return String.format( "%s: %s", activity.getName(), activity.getTitle() );
	}


	@Override
	public Date getDate()
	{
		return activity.getDate();
	}


	@Override
	public State getState()
	{
		return IScmCommitInfo.State.UNKNOWN;
	}


	@Override
	public int compareTo( final Object o )
	{
		// The cast throws ClassCastException for other types; equals checks instanceof first so it
		// never reaches this with a foreign object.
		final ClearCaseChangelist changelist = ( ClearCaseChangelist )o;
		return CompareUtils.compareObjects( getId(), changelist.getId() );
	}


	@Override
	public boolean equals( final Object o )
	{
		if( !( o instanceof ClearCaseChangelist ) )
			return false;
		return compareTo( o ) == 0;
	}


	@Override
	public int hashCode()
	{
		// Hashes the same id that compareTo compares, keeping hashCode consistent with equals.
		return new HashCodeBuilder().append( getId() ).toHashCode();
	}


	public void setActivityRequest( final ClearCaseActivityRequest activityRequest )
	{
		this.activityRequest = activityRequest;
	}


	@Override
	protected List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> loadChanges( final IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Two units: one goes to the per-path loop, and the other is only completed by the final
		// done call.
		monitor.beginTask( "Loading activity changes", 2 );
		final List<String> paths = activity.getPaths();
		final List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> changes = new ArrayList<ScmMultiVersionChange.ScmMultiVersionChangeSpec>();
		final IProgressMonitor loopMonitor = new SubProgressMonitor( monitor, 1 );
		// Three units per path, one for the rebase lookup and two for the version and history
		// lookups; each branch works off the units it skips so every path uses exactly three.
		loopMonitor.beginTask( "Finding version changes in activity", paths.size() * 3 );
		for( final String path : paths )
		{
			final File contextDir = clientConfig.getContextDirectory();
			final File file = new File( ClearCaseUtils.resolvePath( contextDir, path ) );
			// A path listed in the activity but absent under the context directory yields no
			// change spec and still consumes its three units.
			if( !file.exists() )
			{
				ScmUtils.getLog().debug( "Ignoring missing file '" + file + "' - assuming deleted from activity" );
				loopMonitor.worked( 3 );
				continue;
			}

			// Each change needs the newest version in the activity and the predecessor
			// of the earliest one; the last entry of the version list is taken as the earliest.
			final List<String> versionNames = activity.getVersions( path );
			// Every path must have at least one version; otherwise Validate throws
			// IllegalArgumentException and the whole load fails.
			Validate.isTrue( versionNames.size() > 0 );

			String predecessor = null;
			// For an all-activities request the name passed is null rather than the activity name.
			final String originalName = activity.isAll() ? null : activity.getName();
			if( activityRequest != null && activityRequest.hasRebaseVersion( originalName, path ) )
			{
				predecessor = ClearCaseUtils.getDiffIntegrationPredecessor( clientConfig, file, new SubProgressMonitor( loopMonitor, 1 ) );
			}
			else
			{
				loopMonitor.worked( 1 );
			}

			if( predecessor == null )
			{
				// no rebase predecessor -- take it from the history of the earliest version
				final ClearCaseScmVersion earliest = ClearCaseScmVersion.getScmVersionFromPath( clientConfig, file, versionNames
						.get( versionNames.size() - 1 ), new SubProgressMonitor( loopMonitor, 1 ) );
				// Asks for at most two history entries and takes the second as the predecessor;
				// with a single entry, such as a file's first version, the predecessor stays null.
				final List<? extends IScmVersion> history = earliest.getHistory( 2, new SubProgressMonitor( loopMonitor, 1 ) );
				if( history.size() > 1 )
				{
					predecessor = history.get( 1 ).getVersion();
				}
			}
			else
			{
				loopMonitor.worked( 2 );
			}

			// The first entry of the version list is used as the newest version; the predecessor
			// may be null.
			changes.add( new ScmMultiVersionChange.ScmMultiVersionChangeSpec( file.getPath(), versionNames.get( 0 ), predecessor ) );
		}

		loopMonitor.done();
		monitor.done();

		return changes;
	}


	@Override
	public List<String> getChangelistLog()
	{
		return Collections.emptyList();
	}

}

/*
 * Commits a review's changed files to source control and closes the user's open commit Action
 * Item. execute first checks the review phase and the Action Item. buildCommitData then splits the
 * review's validated changelists into atomic changelists, committed whole, and plain files grouped
 * by SCM client configuration. It packs both into a CommitData object, which also builds the
 * default comment and closes the Action Item. That happens after commitReviewContents has
 * committed the atomic changes and then the file groups. With the dismiss-only flag, the Action
 * Item is closed and nothing is committed.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.client.commands.argrefs.IReviewSuggestor;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.scm.IScmChangeWithCommitSupport;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Command for committing changes from a pre-commit review to the sourcecontrol.
 *
 */
public class CommandCommit extends AbstractExistingReviewCommand
{
    @Override
	protected IReviewSuggestor getReviewSuggestor()
	{
		// Supplies the commit-specific review suggestor, built from this command.
		return ReviewSuggestorFactory.createCommitReviewSuggestor(this);
	}

	/**
	 * These are all the SCMs that support committing atomic changelists on the command-line
	 */
	private static final List<IScmSystem> SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS = Arrays.asList(
			(IScmSystem) PerforceSystem.INSTANCE
	);

	/**
	 * These are all the SCMs that support committing files
	 */
	private static final List<IScmSystem> SCMS_WITH_COMMIT_FILE_SUPPORT = Arrays.asList(
			(IScmSystem) SubversionSystem.INSTANCE, TfsSystem.INSTANCE, ClearCaseSystem.INSTANCE, CvsSystem.INSTANCE
	);

	/**
	 * These are all the SCMs that support committing anything on the command-line
	 */
	private static final List<IScmSystem> SCMS_WITH_COMMIT_SUPPORT = getScmsWithCommitSupport();

	/**
	 * Builds the union of both SCM lists, atomic ones first, as a read-only list. It only works
	 * because both lists are declared above SCMS_WITH_COMMIT_SUPPORT and static initializers run
	 * in text order; moved below, they would still be null and addAll would throw.
	 */
	private static List<IScmSystem> getScmsWithCommitSupport()
	{
		List<IScmSystem> scmsWithCommit = new ArrayList<IScmSystem>();
		scmsWithCommit.addAll(SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS);
		scmsWithCommit.addAll(SCMS_WITH_COMMIT_FILE_SUPPORT);
		return Collections.unmodifiableList(scmsWithCommit);
	}

	/**
	 * Used to display help about this command
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
		CommandCommit.class,
		"commit", 
		"Commit changes in the review", 
		"Commit the changes from a pre-commit review to sourcecontrol. Be sure to include a relevant comment.",
		SCMS_WITH_COMMIT_SUPPORT,  
		false
	);
	
	/**
	 * Commit comment. Null means none was given, which makes execute prompt for one before
	 * committing.
	 */
	private String	comment = null;

	@ValidateBean.Optional
	@ValidateBean.Description("Comment for reviewed changes")
	public void setComment( String _comment )
	{
		comment = _comment;
	}

	public String getComment()
	{
		return comment;
	}


	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
	@ValidateBean.Optional
	@ValidateBean.Description("Ignore potential problems")
	public void setForce( Boolean _force )
	{
		force = _force;
	}

	public Boolean isForce()
	{
		return force;
	}

	/**
	 * Lets the commit go ahead on an incomplete review or with no open commit Action Item. It is
	 * unboxed where used, so it must not be set to null.
	 */
	private Boolean force = Boolean.FALSE;

	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
	@ValidateBean.Optional
	@ValidateBean.Description("Just dismiss the Action Item")
	public void setDismissOnly( Boolean _dismissOnly )
	{
		dismissOnly = _dismissOnly;
	}

	public Boolean isDismissOnly()
	{
		return dismissOnly;
	}

	/**
	 * When true, execute only closes the open commit Action Item and commits nothing.
	 */
	private Boolean dismissOnly = Boolean.FALSE;

	@Override
	protected void execute( final Review review, IProgressMonitor monitor ) throws CollabClientException
	{
		// With force, the lookup may return null instead of throwing, so the null check avoids
		// closing a missing Action Item.
		if( dismissOnly )
		{
			Todo todo = findOpenCommitTodo(getCurrentUser(), review, force);
			if( todo != null )
			{
				todo.markClosed();
				todo.save( true );
			}
			
			return;
		}


		// Progress is split as 20 units to build the commit lists and 80 units to perform the
		// commits.
		monitor.beginTask("Commit Review Materials", 100);

		CommitData commitData = buildCommitData(getScmOptions(),
				getAskUser(), getCurrentUser(), review, isForce(), new SubProgressMonitor(monitor, 20));

		// Validation can skip every changelist and leave both collections empty. This check stops
		// before the user is asked for a comment about nothing.
		if( (commitData.groupedFiles.size() + commitData.atomicChanges.size() ) == 0 )
		{
			throw new CollabClientInvalidInputException( "None of the code associated with this review requires checkin" );
		}

		// The comment must be settled before committing, because every atomic changelist and file
		// group is committed with the same text.
		promptForCommentIfNecessary(commitData);
		
		commitReviewContents(commitData, comment, new SubProgressMonitor(monitor, 80));

		// This runs only after every commit returned. An exception from any commit skips it and
		// leaves the Action Item open.
		commitData.closeCommitReminder();

		monitor.done();
	}


	public static void commitReviewContents( CommitData commitData, String comment, IProgressMonitor monitor ) throws CollabClientException
    {

		// Gives atomic changelists a share of the 80 units in proportion to their count among all
		// commit groups; the +1 terms avoid division by zero. Example: 2 atomic changes and 3 file
		// groups give 1 + 78*2/6 = 27, leaving 53 for files. With nothing to commit it is 1 + 0 =
		// 1.
		int atomicChangeWork = 1 + 78 * commitData.atomicChanges.size() / (1 + commitData.groupedFiles.size() + commitData.atomicChanges.size());
		monitor.beginTask("Committing Files", 80);


		// Atomic changelists are committed before file groups. An exception in either stops the
		// remaining commits, while those already done stay committed.
		commitAtomicChanges( commitData.atomicChanges, new SubProgressMonitor(monitor, atomicChangeWork), comment);
		commitFileLists( commitData.groupedFiles, new SubProgressMonitor( monitor, 80 - atomicChangeWork), comment );
		monitor.done();
    }

	private void promptForCommentIfNecessary(CommitData commitData) throws CollabClientException
    {
	    // Asks only when no comment was given. The prompt is prefilled with the computed default,
	    // and a null answer becomes an empty string through defaultString.
	    if( comment == null )
		{
			String defaultComment = commitData.calculateDefaultComment();
			comment = StringUtils.defaultString(getClient().askUserMultiLine("Enter a commit comment", defaultComment));
		}
    }

	/**
	 * Checks the review state and finds the commit Action Item. It then spends one progress unit
	 * each on validating changelists, separating out the atomic ones and grouping the remaining
	 * files.
	 */
	public static CommitData buildCommitData( IScmOptions options, IAskUser askUser, User currentUser, Review review,
											  boolean force, IProgressMonitor monitor ) throws CollabClientException
    {
		monitor.beginTask("Create lists of items to commit", 3);
	    // The phase check can be overridden by force; the requiresCheckin check below cannot.
	    if( review.getPhase() != Phase.COMPLETED && !force )
		{
			throw new CollabClientInvalidInputException( "Cannot commit changes from an incomplete review (specify '--force' to override)" );
		}

		if( !review.requiresCheckin() )
		{
			throw new CollabClientInvalidInputException( "None of the code associated with this review requires checkin" );
		}

		// With force this may be null, and closeCommitReminder then closes nothing.
		Todo commitTodo = findOpenCommitTodo( currentUser, review, force );

		// find all changelists which are atomic and can be committed
		final List<IScmChangeWithCommitSupport> atomicChanges = new ArrayList<IScmChangeWithCommitSupport>();
		List<Changelist> validatedChanges = getValidatedReviewContents(review, new SubProgressMonitor(monitor, 1));

		IProgressMonitor loopMon = new SubProgressMonitor(monitor, 1);
		loopMon.beginTask("Sort changes for commit", validatedChanges.size());
		// Uses an explicit iterator so atomic changelists can be removed while looping. Whatever
		// is left in validatedChanges is committed file by file below.
		for( Iterator<Changelist> iter = validatedChanges.iterator(); iter.hasNext(); )
		{
			Changelist change = iter.next();
			IScmChangeWithCommitSupport atomicChange = getScmAtomicChangelist(
					options, askUser,
					change, new SubProgressMonitor(loopMon, 1));
			if( atomicChange != null )
			{
				atomicChanges.add( atomicChange );
				iter.remove();
			}
		}
		loopMon.done();

		Map<IScmClientConfiguration, List<File>> groupedFiles = getCommitFiles( options, askUser, validatedChanges, new SubProgressMonitor(monitor, 1) );

		monitor.done();
		return new CommitData(groupedFiles, atomicChanges, review, commitTodo);
    }

	/**
	 * Takes the first open COMMIT_REVIEWED_MATERIALS Action Item that the lookup returns for this
	 * user and review. Without force a missing item is an input error; with force, null is
	 * returned.
	 */
	private static Todo findOpenCommitTodo( User currentUser, Review review, boolean force )
            throws CollabClientInvalidInputException
    {
	   Engine engine = review.getEngine();
	    Todo commitTodo = SmartBearUtils.getFirstObject( engine.todoFind( currentUser, review, Todo.Status.OPEN,
	    		Todo.Action.COMMIT_REVIEWED_MATERIALS, 1 ) );

		if( commitTodo == null && !force )
		{
			throw new CollabClientInvalidInputException( "There are no open commit Action Items for this review (specify '--force' to override)" );
		}
	    return commitTodo;
    }

	private static Map<IScmClientConfiguration, List<File>> getCommitFiles(
			IScmOptions options,
			IAskUser askUser, List<Changelist> changes, IProgressMonitor monitor ) throws CollabClientException
	{
		monitor.beginTask("Adding files in changelists to commit list", changes.size() );

		// Group files for each SCM so that only one commit operation can be performed.
		// We don't care here about the contents of the files, just the name and path,
		// which is included in the Version object
		Map<IScmClientConfiguration, List<File>> groupedFiles  = new HashMap<IScmClientConfiguration, List<File>>();
		// Keys are client configurations, so files from several changelists that resolve to equal
		// configurations share one list and one commit call.
		for( Changelist change : changes )
		{
			List<Version> versions = change.getVersions();

			IProgressMonitor versionsMon = new SubProgressMonitor(monitor, 1);
			versionsMon.beginTask("Adding files in changelist to commit list", versions.size());
			for( Version version : versions )
			{
				IScmSystem scmSystem = change.getScm().getScmSystem();
				File localFile = new File( version.getLocalFilePath() );

				// Resolves the client configuration that owns this local file within the
				// changelist's SCM system. One progress unit is used per version.
				IScmClientConfiguration clientConf = ScmUtils.requireScm(localFile, options, askUser,
						new SubProgressMonitor(versionsMon, 1), scmSystem);

				if( !groupedFiles.containsKey( clientConf ) )
				{
					groupedFiles.put( clientConf, new ArrayList<File>() );
				}

				groupedFiles.get(clientConf).add( localFile );
			}
			versionsMon.done();
		}

		monitor.done();
		return groupedFiles;
	}

	/**
	 * Only the most recent version of each file counts. Versions are grouped by changelist so each
	 * changelist is judged once. A changelist is kept only if it and each of its versions pass the
	 * checks. Skipped ones are reported as progress subtasks, not errors, and the result follows
	 * HashMap order rather than review order.
	 */
	private static List<Changelist> getValidatedReviewContents( Review review, IProgressMonitor monitor )
	{
		// Group the most recent versions of files in the review by changelist
		List<Changelist> validated = new ArrayList<Changelist>();
		Map<Changelist, List<Version>> changesToVersions = new HashMap<Changelist, List<Version>>();
		for( Version v : review.getMostRecentVersions() )
		{
			Changelist c = v.getChangelist();
			if( !changesToVersions.containsKey( c ) )
			{
				changesToVersions.put( c, new ArrayList<Version>() );
			}

			changesToVersions.get( c ).add( v );
		}

		monitor.beginTask("Getting review contents valid for commit", changesToVersions.size());

		// Each changelist uses one progress unit, whether it is skipped or kept.
		for( Changelist changelist : changesToVersions.keySet() )
		{
			String whyChangeInvalid = whyChangelistInvalidForCommit(changelist);
			if( StringUtils.isNotBlank( whyChangeInvalid ) )
			{
				monitor.subTask("Changelist " + changelist.getId() + " skipped because: " + whyChangeInvalid);
				monitor.worked(1);
				continue;
			}


			boolean validVersions = true;

			all_versions_in_change:
			for( Version v : changesToVersions.get( changelist ) )
			{
				String whyVersionInvalid = whyVersionInvalidForCommit(v);
				if( whyVersionInvalid != null )
				{
					monitor.subTask("Changelist " + changelist.getId() + " skipped because of file '" + v.getFilePath() + "': " + whyVersionInvalid );
					validVersions = false;
					// The first rejected version rejects the whole changelist, so its remaining
					// versions are not checked.
					break all_versions_in_change;
				}
			}

			// The changelist validated OK
			if( validVersions )
			{
				validated.add( changelist );
			}
			monitor.worked(1);
		}

		monitor.done();
		return validated;
	}



	/**
	 * Determines whether a changelist can actually be committed by
	 * Collab and checks whether the changelist is valid for commit
	 * and returns the Scm changelist object if so. This allows us to
	 * use Scm-specific operations to deal with the revisions/etc.
	 * 
	 * @param change The Collab changelist object to check
	 * @param monitor progress monitor
	 * 
	 * @return IScmChangeWithCommitSupport implementation that is valid for commit OR null if commit not available
	 * @throws CollabClientException 
	 */
	private static IScmChangeWithCommitSupport getScmAtomicChangelist(
			IScmOptions options, IAskUser askUser, Changelist change, IProgressMonitor monitor
    ) throws CollabClientException
    {
	    // A changelist counts as atomic only when it has an SCM, that SCM is in the atomic list,
	    // it is local, and it has a non-blank SCM identifier. Any other case returns null, and the
	    // caller then commits its files as a group.
	    Scm scm = change.getScm();
		if( scm == null )
		{
			return null;
		}
		
		IScmSystem scmSystem = scm.getScmSystem();
		if( scmSystem == null )
		{
			// An SCM record without a system is an error, not a skip.
			throw new CollabClientException( "Changelist belongs to no SCM." );
		}
		
		if( !SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS.contains( scmSystem ) )
		{
			return null;
		}

		if( !change.isLocal() )
		{
			return null;
		}

		if( StringUtils.isBlank( change.getScmIdentifier() ) )
		{
			return null;
		}

		monitor.beginTask("Loading atomic changelist", 100);

		// 30 units go to resolving the client configuration and 70 to loading the changelist by
		// its identifier.
		IScmClientConfiguration clientConfig = ScmUtils.requireScm(scmSystem, options, askUser, new SubProgressMonitor(monitor, 30));
		IScmChangelist atomicChange = clientConfig.getChangelist( change.getScmIdentifier(), new SubProgressMonitor(monitor, 70) );

		monitor.done();
		// A changelist that can't be found is thrown as an error, not skipped, so it stops the
		// whole commit before anything is committed.
		if( atomicChange == null )
		{
			throw new CollabClientException( "Could not find " + scmSystem.getLocalAtomicChangelistsText() + " '" + change.getScmIdentifier() + "', perhaps has already been committed", null );
		}

		if( atomicChange instanceof IScmChangeWithCommitSupport )
		{
			return (IScmChangeWithCommitSupport) atomicChange;
		}

		// Reached only when a system in SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS returns a
		// changelist without commit support. This is treated as a runtime error rather than a user
		// input error.
		throw new CollabClientRuntimeException(scmSystem.getName() + " is listed as having commitable atomic changelists, but operation is unsupported.");

    }

	/**
	 * Determines whether a changelist can actually be committed by
	 * Collab. This does not check whether the changelist is valid
	 * for commit. The changelist is valid for commit if it is
	 * downloaded from sourcecontrol, has been uploaded by this machine
	 * and belongs to an SCM that supports committing at all.
	 * 
	 * @param changelist
	 * @return null if changelist can be committed by CC, otherwise a short description of why not
	 */
	private static String whyChangelistInvalidForCommit( Changelist changelist )
	{
		// Check that this is downloaded from SC
		// (i.e. library, manually uploaded changelists do not have local guid)
		if( StringUtils.isBlank( changelist.getLocalGuid() ) )
		{
			// A blank local guid is reported with this reason.
			return "is already committed";
		}

		// Check that this is uploaded from this computer
		if( !ConfigUtils.getClientGuid().equals( changelist.getHostGuid() ) )
		{
			// Only changelists whose host guid equals this client's guid pass. Because the client
			// guid is the receiver, a null host guid yields false here instead of throwing,
			// provided the client guid is set.
			return "was uploaded from a different machine.";
		}

		// Check that this belongs to a SCM that supports committing
		Scm scm = changelist.getScm();
		// The system must be in either commit list. Whether it is committed atomically is decided
		// later by getScmAtomicChangelist.
		if( !SCMS_WITH_COMMIT_SUPPORT.contains( scm.getScmSystem() ) )
		{
			return "does not belong to a SCM with implemented commit support";
		}

		return null;
	}

	/**
	 * Determines whether a file can be committed by Collab.
	 * 
	 * @param version
	 * @return null if file is valid for commit, otherwise a short description about why not
	 */
	private static String whyVersionInvalidForCommit( Version version )
	{
		// Every version passes, so in getValidatedReviewContents only the changelist-level checks
		// can reject a changelist.
		return null;
	}

	private static void commitFileLists(Map<IScmClientConfiguration, List<File>> groupedFiles, IProgressMonitor monitor, String comment) throws CollabClientException
	{

		// Each configuration gets 100 units and one commit call with all its files and the shared
		// comment. A configuration without commit support throws and stops the remaining groups,
		// while earlier groups stay committed.
		monitor.beginTask("Commit lists of files", groupedFiles.size() * 100);
		for( Map.Entry<IScmClientConfiguration, List<File>> entry : groupedFiles.entrySet() )
		{
			IScmClientConfiguration clientConf = entry.getKey();
			List<File> files = entry.getValue();

			if( clientConf instanceof IScmClientConfigurationWithCommitSupport )
			{
				( (IScmClientConfigurationWithCommitSupport) clientConf ).commit(files, comment,
						new SubProgressMonitor(monitor, 100));
				monitor.subTask("Committed " + files.size() + " files to " + clientConf.getScmSystem().getName() + ".");
			}
			else
			{
				throw new CollabClientException( "Configuration not supported for commit operation" );
			}
		}
		monitor.done();
	}

	private static void commitAtomicChanges(List<IScmChangeWithCommitSupport> atomicChanges, IProgressMonitor monitor, String comment)
			throws CollabClientException
	{
		// Commits run one by one in list order, 100 units each. An exception stops the rest, and
		// those already done stay committed.
		monitor.beginTask("Commit atomic changelists", atomicChanges.size() * 100);
		for( IScmChangeWithCommitSupport atomicChange : atomicChanges )
		{
			IScmSystem scmSystem = atomicChange.getClientConfiguration().getScmSystem();

			atomicChange.commit( comment, new SubProgressMonitor(monitor, 100), false);
			monitor.subTask(scmSystem.formatChangelist(atomicChange.getId()) + " has been committed to " + scmSystem.getName());

		}
		monitor.done();
	}

	/**
	 * Result of buildCommitData: what to commit, plus the review and Action Item needed for the
	 * default comment and for closing the reminder afterwards. It can be created only through the
	 * private constructor.
	 */
	public static class CommitData
    {
		private final Map<IScmClientConfiguration, List<File>> groupedFiles;
		private final List<IScmChangeWithCommitSupport> atomicChanges;
		private final Review review;
		private final Todo todo;

	    /**
	     * Writes the review display text first, then one line per atomic changelist in its SCM's
	     * format, then one line per file group as "<SCM name> - <n> files.". If there is nothing
	     * to commit, a notice line is added instead. Example: one atomic changelist and one group
	     * of 4 files give three lines.
	     */
	    public String calculateDefaultComment()
        {
	        StringWriter defaultCommentWriter = new StringWriter();
	        PrintWriter writer = new PrintWriter( defaultCommentWriter );
	        writer.println( review.getDisplayText(true) );
	        for( Iterator atomicChangeIterator = atomicChanges.iterator(); atomicChangeIterator.hasNext(); )
	        {
		        IScmChangeWithCommitSupport atomicChange = (IScmChangeWithCommitSupport) atomicChangeIterator.next();
		        IScmSystem scmSystem = atomicChange.getClientConfiguration().getScmSystem();
		        writer.println( scmSystem.formatChangelist( atomicChange.getId() ) );
	        }

	        for( Map.Entry<IScmClientConfiguration, List<File>> entry : groupedFiles.entrySet() )
	        {
		        IScmSystem scmSystem = entry.getKey().getScmSystem();

		        List<File> files = entry.getValue();

		        writer.println( scmSystem.getName() + " - " + files.size()  + " files." );
	        }

	        if( atomicChanges.size() + groupedFiles.size() == 0 )
	        {
		        writer.println( "None of the files in this review appear to require commit." );
	        }

	        return defaultCommentWriter.toString();
        }

	    public void closeCommitReminder()
        {
			// Null when force let the commit go ahead without an open Action Item.
			if( todo != null )
			{
				todo.markClosed();
				todo.save( true );
			}
        }

		private CommitData(
				Map<IScmClientConfiguration, List<File>> groupedFiles,
				List<IScmChangeWithCommitSupport> atomicChanges,
				Review review,
				Todo todo )
		{
			this.groupedFiles = groupedFiles;
			this.atomicChanges = atomicChanges;
			this.review = review;
			this.todo = todo;
		}
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		// Adds no checks beyond those of the base class.
		super.validate();
	}
}

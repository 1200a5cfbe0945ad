package com.welvitro.ccollab.client.commands;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmAtomicChange;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddChangelist extends AbstractCreateReviewCommand
{
	/**
	 * Unmodifiable, so callers of getRecommendedScms cannot alter the shared list.
	 */
	public static final List<IScmSystem> VALID_SCMS = Collections.unmodifiableList( Arrays.asList(
			PerforceSystem.INSTANCE,
			AccuRevSystem.INSTANCE,
			SubversionSystem.INSTANCE,
			TfsSystem.INSTANCE,
			MksSystem.INSTANCE
	) );

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandAddChangelist.class,
			"addchangelist",
			"attaches an atomic changelist to a review" )
	{
		@Override
		public Collection<IScmSystem> getRecommendedScms()
		{
			return VALID_SCMS;
		}

		@Override
		public String getLongDescription( IScmSystem scmSystem )
		{
			String scmName;
			String changelistsText;
			// SCM-specific wording is used only for the listed systems. Anything else, including
			// null, gets generic text.
			if( VALID_SCMS.contains( scmSystem ) )
			{
				scmName = scmSystem.getName();
				changelistsText = ScmUtils.getChangelistsText( scmSystem, true );
			}
			else
			{
				scmName  = "an SCM";
				changelistsText = "changelists";
			}

			StringBuilder help = new StringBuilder( 3000 );
			help.append( "Uploads " ).append( changelistsText ).append( " from " ).append( scmName ).append( " to the " ).
					append( Product.current.getProductName() ).append( " server.\n" ).
					append( "\n" ).
					append( "The first argument is the review specifier, subsequent arguments are the " ).
					append( "IDs of the " ).append( changelistsText ).append( " to upload." ).append( "\n" );
			if( PerforceSystem.INSTANCE.equals( scmSystem ) )
				help.append( "You cannot specify the default changelist.\n" );

		/*
		 * The example IDs and changelist wording depend on the SCM; without one, generic examples are used.
		 */
			String changelistText1;
			String changelistText2;
			String id1a;
			String id1b;
			String id2a;
			String id2b;
			String formattedId1a;
			String formattedId1b;
			String formattedId2a;
			String formattedId2b;

			// For TFS, the prose shows submitted IDs with a "C" prefix ("C3"), while the command
			// line uses the bare ID ("3").
			if( TfsSystem.INSTANCE.equals( scmSystem ) )
			{
				changelistText1 = scmSystem.getLocalAtomicChangelistsText();
				changelistText2 = scmSystem.getSubmittedAtomicChangelistsText();
				id1a = "MyShelveset";
				id1b = "todays_work";
				id2a = "3";
				id2b = "12654";
				formattedId1a = id1a;
				formattedId1b = id1b;
				formattedId2a = "C" + id2a;
				formattedId2b = "C" + id2b;
			}
			else if(MksSystem.INSTANCE.equals( scmSystem ) )
			{
				changelistText1 = scmSystem.getLocalAtomicChangelistsText();
				changelistText2 = scmSystem.getSubmittedAtomicChangelistsText();
				id1a = "1:2";
				id1b = "3:2";
				id2a = "1:1";
				id2b = "3:1";
				formattedId1a = id1a;
				formattedId1b = id1b;
				formattedId2a = id2a;
				formattedId2b = id2b;
			}
			else
			{
				// The prose uses each SCM's formatted IDs, but the sample command line always uses
				// the raw IDs.
				id1a = "4321"; id1b = "7568"; id2a = "5432"; id2b = "12654";
				if( scmSystem != null )
				{
					formattedId1a = scmSystem.formatChangelist( id1a );
					formattedId1b = scmSystem.formatChangelist( id1b );
					formattedId2a = scmSystem.formatChangelist( id2a );
					formattedId2b = scmSystem.formatChangelist( id2b );

					changelistText1 = "changelist";
					changelistText2 = "changelist";

					// The first example prefers local wording and the second prefers submitted
					// wording. Each falls back to the other kind, then to plain "changelist".
					if( scmSystem.supportsLocalAtomicChangelists() )
						changelistText1 = scmSystem.getLocalAtomicChangelistsText();
					else if( scmSystem.supportsSubmittedAtomicChangelists() )
						changelistText1 = scmSystem.getSubmittedAtomicChangelistsText();

					if( scmSystem.supportsSubmittedAtomicChangelists() )
						changelistText2 = scmSystem.getSubmittedAtomicChangelistsText();
					else if( scmSystem.supportsLocalAtomicChangelists() )
						changelistText2 = scmSystem.getLocalAtomicChangelistsText();

				}
				else
				{
					changelistText1 = "changelist";
					changelistText2 = "changelist";
					formattedId1a = id1a; formattedId1b = id1b; formattedId2a = id2a; formattedId2b = id2b;
				}
			}

			help.append( "\n" ).
					append( "For example, to upload " ).append( changelistText1 ).append( " " ).append( formattedId1a ).
					append( " and " ).append( formattedId1b ).append( " to a new review:" ).append( "\n" ).
					append( "\n" ).append( "\tccollab addchangelist new " ).append( id1a ).append( " " ).
					append( id1b ).append( "\n" ).
					append( "\n" ).
					append( "For example, to upload " ).append( changelistText2 ).append( " " ).
					append( formattedId2a ).append( " and " ).append( formattedId2b ).
					append( " to review 111:" ).append( "\n" ).
					append( "\n" ).append( "\tccollab addchangelist 111 " ).append( id2a ).append( " " ).
					append( id2b ).append( "\n" );

			return help.toString();
		}
	};

	@Command.Argument
	@ValidateBean.Name( "changelist" )
	@Command.Ordering( 2 )
	@ValidateBean.Description( "SCM-specific ID of an atomic set of changes" )
	public void setChangelists( IChangelistRef[] changelists )
	{
		this.changelistRefs = changelists;
	}

	public IChangelistRef[] getChangelists()
	{
		return changelistRefs;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
		// An empty argument list is rejected here, so execute always has at least one changelist.
		if( getChangelists().length == 0 )
			throw new ValidateBean.ValidationException( "Specify one or more changelists to upload." );
	}

	protected void execute( CollabClientConnection client, Review review, IProgressMonitor monitor )
			throws CollabClientException
	{
		Engine engine = review.getEngine();
		IChangelistRef[] changelists = getChangelists();
		client.logProgress( "Attaching changelists to review" );

		// Starts empty so the first comment is not preceded by separators.
		String suggestedNewReviewOverview = "";

		IteratorWithProgress<IChangelistRef> itr = IteratorWithProgress.getIterator( Arrays.asList( changelists ), "Uploading and attaching changelists", monitor );
		while( itr.hasNext() )
		{
			IChangelistRef changelistRef = itr.next();
			IProgressMonitor loopMonitor = itr.getIterationProgressMonitor();
			// The 100 units are spent as 5 fetching, 5 validating, 15 checking the review, 70
			// uploading and 5 attaching, so each changelist's bar fills exactly once.
			loopMonitor.beginTask( "Uploading changelist", 100 );
			IScmAtomicChange changelist = changelistRef.getChangelist( client, new SubProgressMonitor( loopMonitor, 5 ) );
			// Computed before validation so the log lines below can name the changelist in its
			// SCM's own format.
			String changelistName = changelist.getClientConfiguration().getScmSystem().formatChangelist( changelist.getId() );

			// Checked between steps, so a cancel stops before the next server-side operation
			// starts.
			checkAbort( loopMonitor );
			validateChangelistForUpload( client, changelist, new SubProgressMonitor( loopMonitor, 5 ) );

			checkAbort( loopMonitor );
			client.validateReviewForUploadTo( review, changelist.getId(), new SubProgressMonitor( loopMonitor, 15 ) );

			checkAbort( loopMonitor );
			IScmClientConfiguration scmClient = changelist.getClientConfiguration();
			IScmSystem scmSystem = scmClient.getScmSystem();
			Scm scm = engine.scmByAtomicChange( scmSystem, scmClient, changelist );

			client.logProgress( "Uploading " + changelistName + " to " + Product.current.getProductName() + " Server" );
			Changelist change;
			try
			{
				change = scm.uploadChangelist( changelist, new SubProgressMonitor( loopMonitor, 70 ) );
			}
			catch( IOException e )
			{
				// Only the message and cause carry over, so callers see a CollabClientException
				// rather than an IOException.
				throw new CollabClientException( e.getMessage(), e );
			}

			checkAbort( loopMonitor );
			client.logProgress( "Associating " + changelistName + " with " + review.getDisplayText( false ) );
			review.addChangelist( change );
			loopMonitor.worked( 5 );

			checkAbort( loopMonitor );

			// Every changelist with a non-blank comment overwrites the suggested title, so the
			// last such changelist in argument order wins. The title is the formatted ID, then " -
			// ", then the comment's first line.
			String title = Strings.getFirstLine( changelist.getCommitInfo().getComment() );
			if(StringUtils.isNotBlank(title))
			{
				title = scmSystem.formatChangelist(changelist.getId()) + " - " + title;
				setSuggestedReviewTitle(title);
			}

			String changelistComment = changelist.getCommitInfo().getComment();
			// Overviews accumulate instead, separated by a blank line. Comments "A" and "B" give
			// "A", two line separators, then "B". Blank comments add nothing.
			if(StringUtils.isNotBlank(changelistComment))
			{
				if( StringUtils.isNotBlank( suggestedNewReviewOverview ) )
					suggestedNewReviewOverview += SystemUtils.LINE_SEPARATOR + SystemUtils.LINE_SEPARATOR;
				suggestedNewReviewOverview += changelistComment;
				setSuggestedReviewOverview(suggestedNewReviewOverview);
			}

			client.logProgress( changelistName + " successfully attached to " + review.getDisplayText( true ) );

			loopMonitor.done();
		}
	}

	/**
	 * A changelist that is not pending passes with no checks here. A pending one must belong to
	 * the configured user (case-insensitive match) and must appear among that client's local
	 * changelists, or this always throws.
	 */
	private static void validateChangelistForUpload( CollabClientConnection client, IScmAtomicChange changelist, IProgressMonitor monitor )
			throws CollabClientException
	{
		monitor.beginTask( "Validating Changelist", 100 );
		client.logProgress( "Ensuring changelist can be uploaded" );
		if (changelist.isPending())
		{
			IScmClientConfiguration scmClientConfig = changelist.getClientConfiguration();
			IScmSystem scmSystem = scmClientConfig.getScmSystem();

			if (!changelist.getCommitInfo().getAuthor().equalsIgnoreCase(scmClientConfig.getUserName()))
			{
				String errMsg = "Changelist " + scmSystem.formatChangelist(changelist.getId()) + " is still pending and belongs to " + changelist.getCommitInfo().getAuthor() + ".  For pending changelists you can only upload those that belong to you.";
				throw new CollabClientInvalidInputException(errMsg);
			}
			IScmAtomicChange[] pendingChangelists = scmClientConfig.getLocalChangelists(new SubProgressMonitor(monitor, 50));
			boolean foundInLocalList = false;
			if (pendingChangelists != null)
			{
				for (IScmAtomicChange pendingChangelist : pendingChangelists)
				{
					if (pendingChangelist.getId().equals(changelist.getId()))
					{
						foundInLocalList = true;
						break;
					}
				}
			}

			// Not finding the changelist locally always ends in an error. An empty file list gets
			// the "contains no files" message. A null file list falls through to the "different
			// configuration" message instead.
			if (!foundInLocalList)
			{
				IScmLocalCheckout[] localCheckouts = changelist.getLocalCheckouts(new SubProgressMonitor(monitor, 50));
				if (localCheckouts != null && localCheckouts.length == 0)
				{
					String errMsg = "Changelist " + scmSystem.formatChangelist(changelist.getId()) + " contains no files.";
					throw new CollabClientInvalidInputException(errMsg);
				}

				String errMsg = "Pending changelist " + scmSystem.formatChangelist(changelist.getId()) + " belongs to a different " + scmSystem.getName() + " configuration; current configuration is: " + scmClientConfig.getDisplayableConfiguration();
				throw new CollabClientInvalidInputException(errMsg);

			}
		}
		monitor.done();
	}

	private IChangelistRef[] changelistRefs;
}

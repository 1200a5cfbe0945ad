/*
 * Uploads one or more SCM changelists and attaches them to a review through the JSON API. A static
 * descriptor supplies the command name, the SCMs it recommends and a help text whose wording and
 * example IDs are built for the chosen SCM. Changelist references come in through the annotated
 * setter. Execution first resolves an SCM client configuration, then builds each changelist into a
 * temporary zip and uploads it. The review id each upload returns is passed into the next one, so
 * a new review is made once and then reused.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.CollabClientFilesNotManagedException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.JsonProcessor;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.jsonrpc.review.ChangelistDescriptor;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddChangelist extends AbstractAddChangelistCommand
{
	/**
	 * Fixed, unmodifiable list that serves three purposes: the SCMs the descriptor recommends, the
	 * choices offered when no configuration was supplied, and the test for whether help text uses
	 * SCM-specific wording.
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
			// An SCM outside the list, including a null one, gets the generic wording "an SCM" and
			// "changelists".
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
			// The note about the default changelist appears only when the SCM is Perforce.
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

			// For TFS, local changes are named shelvesets and submitted IDs take a "C" prefix in
			// the prose only: the text says C3 and C12654, while the command line shows 3 12654.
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
				// Outside TFS and MKS, formatChangelist is applied only to the IDs shown in the
				// sentences, and the example command lines keep the raw IDs.
				id1a = "4321"; id1b = "7568"; id2a = "5432"; id2b = "12654";
				if( scmSystem != null )
				{
					formattedId1a = scmSystem.formatChangelist( id1a );
					formattedId1b = scmSystem.formatChangelist( id1b );
					formattedId2a = scmSystem.formatChangelist( id2a );
					formattedId2b = scmSystem.formatChangelist( id2b );

					changelistText1 = "changelist";
					changelistText2 = "changelist";

					// The first example prefers the local wording and falls back to the submitted
					// one, and the second does the reverse. If the SCM supports neither, both
					// examples stay "changelist".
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

			// The first example uploads to a new review and the second to the existing review 111,
			// so the help shows both ways of naming the review.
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

	/**
	 * These references are the list that executeJson walks, in array order.
	 */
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

	/**
	 * With no configuration given, execution asks for one of the valid SCMs.
	 */
	public CommandAddChangelist()
	{
		this( null );
	}

	/**
	 * A null configuration is allowed: getClientConfiguration resolves it later.
	 */
	public CommandAddChangelist( IScmClientConfiguration clientConfig )
	{
		this.clientConfig = clientConfig;
	}

	/**
	 * Settings for integrations, not command-line options: the changes count as committed, a
	 * changelist already on the review is not added again, and an empty changelist is passed over
	 * instead of failing the command, unless every changelist for a new review is empty.
	 */
	public void setPostCommit( boolean postCommit )
	{
		this.postCommit = postCommit;
	}

	public void setSkipIfExists( boolean skipIfExists )
	{
		this.skipIfExists = skipIfExists;
	}

	public void setIgnoreEmptyChangelists( boolean ignoreEmptyChangelists )
	{
		this.ignoreEmptyChangelists = ignoreEmptyChangelists;
	}

	@Override
	protected IScmClientConfiguration getClientConfiguration( IProgressMonitor monitor )
			throws ScmConfigurationException, CollabClientInvalidInputException, CollabClientAskIOException, CollabClientFilesNotManagedException
	{
		// Resolved lazily and cached in the field, so any later call reuses the same configuration
		// without asking again.
		if( clientConfig == null )
			clientConfig = requireScm( null, monitor, VALID_SCMS );
		return clientConfig;
	}

	/**
	 * Uploads each changelist through the JSON API and attaches it to the review with this id.
	 */
	@Override
	protected int executeJson( Integer reviewId, IProgressMonitor monitor ) throws CollabClientException
	{
		// The 100 units split into 5 for the configuration and 95 for the loop. Each changelist's
		// share splits into 5 for fetching, 65 for building and 30 for uploading.
		monitor.beginTask( "Uploading and attaching changelists", 100 );
		IScmClientConfiguration config = getClientConfiguration( new SubProgressMonitor( monitor, 5 ) );
		IScmSystem scmSystem = config.getScmSystem();
		IScmConnectionParameters connectionParams = JsonProcessor.getScmDiffConnectionParameters( scmSystem, config );

		IteratorWithProgress<IChangelistRef> itr = IteratorWithProgress.getIterator( Arrays.asList( getChangelists() ), "Uploading and attaching changelists", new SubProgressMonitor( monitor, 95 ) );
		while( itr.hasNext() )
		{
			IChangelistRef changelistRef = itr.next();
			IProgressMonitor loopMonitor = itr.getIterationProgressMonitor();
			loopMonitor.beginTask( "Uploading changelist", 100 );
			IScmChangelist changelist = changelistRef.getChangelist( config, new SubProgressMonitor( loopMonitor, 5 ) );
			// Aborting is checked after the changelist is fetched and before the more costly build
			// and upload.
			checkAbort( loopMonitor );
			try
			{
				// Each changelist gets its own temporary zip, and the finally block deletes it
				// after success, failure, or the continue taken for an empty changelist.
				File targetZipFile = File.createTempFile( "store-", ".zip" );
				try
				{
				ChangelistDescriptor descriptor;
				try
				{
					descriptor = Scm.buildChangelist( null, changelist, scmSystem, connectionParams, targetZipFile, new SubProgressMonitor( loopMonitor, 65 ), null );
				}
				catch( ScmEmptyChangelistException e )
				{
					// With no changelist left to make the new review, there is no review id to return.
					if( !ignoreEmptyChangelists || reviewId == null && !itr.hasNext() )
						throw e;
					// Example with ignoreEmptyChangelists set and a new review: for changelists A
					// (empty) and B, A is skipped because B can still create the review. If B is
					// empty too, that exception is rethrown because no id exists. With review 111
					// given, every empty changelist is skipped and 111 is returned.
					loopMonitor.done();
					continue;
				}
				// The first upload to a new review makes it; later ones go to that review.
				reviewId = new JsonProcessor( reviewId, scmSystem, connectionParams, new ClosureReturn<HasReviewId>(), this )
						.uploadChangelist( descriptor, targetZipFile, new SubProgressMonitor( loopMonitor, 30 ) ).getReviewId();
				}
				finally
				{
					targetZipFile.delete();
				}
			}
			catch( IOException e )
			{
				// An IOException from making the temporary file or from the build or upload is
				// rethrown as the command's own exception type, keeping the cause.
				throw new CollabClientException( e.getMessage(), e );
			}
			loopMonitor.done();
		}
		monitor.done();
		// After the loop, this holds the id from the last successful upload, or the id passed in
		// if every changelist was skipped.
		return reviewId;
	}

	/**
	 * Holds the configuration given to the constructor, or the one getClientConfiguration later
	 * resolves and caches.
	 */
	private IScmClientConfiguration clientConfig;
	private IChangelistRef[] changelistRefs;
	private boolean postCommit;
	private boolean skipIfExists;
	/**
	 * Read only when a changelist turns out empty, deciding whether to skip it or rethrow.
	 */
	private boolean ignoreEmptyChangelists;
}

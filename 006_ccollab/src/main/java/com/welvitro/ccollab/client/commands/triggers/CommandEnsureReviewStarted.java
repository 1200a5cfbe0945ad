/*
 * Trigger command that lets a changelist through only when a review for it can be found. It
 * resolves the SCM from the global options and builds a client configuration: Subversion from the
 * repository path and svnlook executable, others through ScmUtils.requireScm. It then loads the
 * changelist and lets unknown, branch-only and, if configured, integrate-only changes pass. It
 * finds reviews, for Subversion by a review ID parsed from the commit comment and otherwise by
 * changelist, and fails when none exist. execute works through the engine model, and executeJson
 * sends the same lookups as a batched JSON-RPC call. Both end in the overridable ensureReviewed
 * hooks, which here only log the count.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.jsonrpc.TriggerService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.triggers.SVNTriggerReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerCommand;
import com.welvitro.jsonrpc.triggers.TriggerFindReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerReviewsByIdResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.subversion.SubversionTriggerClientConfiguration;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Trigger command that rejects a changelist unless a review for it exists.
 */
public class CommandEnsureReviewStarted extends AbstractTriggerCommand
{
	/**
	 * Trigger kind sent with every JSON request; executeJson sets it through initializeTrigger
	 * before any request is built.
	 */
	protected TriggerCommand trigger;

	/**
	 * Descriptor listing Perforce, Subversion and Git as supported; getScmTriggerType maps each to
	 * the hook it installs under, and any other system gets an IllegalArgumentException naming it.
	 */
	public static final AbstractCommandEnsureDescriptor DESCRIPTOR = new AbstractCommandEnsureDescriptor(
			CommandEnsureReviewStarted.class, "ensure-review-started",
			"Changelist cannot be submitted until review of this changelist exists",
			Arrays.asList( new IScmSystem[] { PerforceSystem.INSTANCE, SubversionSystem.INSTANCE, GitSystem.INSTANCE } ) )
	{
		@Override
		public String getLongDescription( IScmSystem scm )
		{
			StringBuilder desc = new StringBuilder();
			String actionWordSingular = getTriggerActionWordSingular( scm );
			String actionWordPluralPast = getTriggerActionWordPastTense( scm );
			desc.append( "This trigger ensures that a Review has been started before changes can be " )
				.append( actionWordPluralPast ).append( " to version control.\n" );
			desc.append( "If a Review has not been started, the " ).append( actionWordSingular )
				.append( " will fail and the user will get an error message explaining that the " )
				.append( "changes need to be reviewed before " ).append( actionWordSingular ).append( ".\n" );
			desc.append( "\n" );
			desc.append( getInstallInstructions( scm, "submit" ) );

			desc.append( getGeneralDescription( scm ) );
			return desc.toString();
		}

		public String getScmTriggerType( IScmSystem scmSystem )
		{
			if( PerforceSystem.INSTANCE.equals( scmSystem ) )
			{
				return "content //depot/...";
			}
			else if( SubversionSystem.INSTANCE.equals( scmSystem ) )
			{
				return "pre-commit";
			}
			else if( GitSystem.INSTANCE.equals( scmSystem ) )
			{
				return "update";
			}
			else
			{
				throw new IllegalArgumentException( "Unsupported SCM system: " + scmSystem.getName() );
			}
		}
	};

	// Perforce: allow integrate-only changes to proceed without a review.
	private Boolean ignoreIntegrate;

	// Subversion
	private String reviewIdRegex;

	@ValidateBean.Label( "Ignore Integrate" )
	@ValidateBean.Optional
	@ValidateBean.ScmSpecific( "perforce" )
	@ValidateBean.Description( "Allow integration changes to proceed without review" )
	public void setIgnoreIntegrate( Boolean ignoreIntegrate )
	{
		this.ignoreIntegrate = ignoreIntegrate;
	}

	public Boolean isIgnoreIntegrate()
	{
		// An unset option reads as false, so integrate-only changes need a review unless the
		// option is given explicitly.
		return ObjectUtils.defaultIfNull( ignoreIntegrate, Boolean.FALSE );
	}

	@ValidateBean.Label( "Review ID regex" )
	@ValidateBean.Optional
	@ValidateBean.ScmSpecific( "subversion" )
	@ValidateBean.Description( "Regular Expression that identifies Review ID in commit comment" )
	public void setReviewIdRegex( String reviewIdRegex )
	{
		this.reviewIdRegex = reviewIdRegex;
	}

	public String getReviewIdRegex()
	{
		return reviewIdRegex;
	}


	/**
	 * Command-line argument naming the changelist to check; it is passed to getChangelist and
	 * repeated in the "not been reviewed" error.
	 */
	private String changelistId;


	@Command.Argument
	@ValidateBean.Description( "Changelist ID" )
	public void setChangelistId( String changelistId )
	{
		this.changelistId = changelistId;
	}

	public String getChangelistId()
	{
		return changelistId;
	}

	/**
	 * Validates the scm option in the same way as baseScmCheck, then delegates to the
	 * configuration-based execute. System.setErr replaces the JVM-wide error stream, so the
	 * redirect lasts for the rest of the process.
	 */
	protected final void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		String scmToken = getScmOptions().getScm();
		if( StringUtils.isBlank( scmToken ) )
		{
			throw new CollabClientInvalidInputException( "'scm' global option must be set" );
		}
		IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( scmToken );
		if( scmSystem == null )
		{
			throw new ScmConfigurationException( "Configured SCM '" + scmToken + "' is invalid" );
		}

		if( PerforceSystem.INSTANCE.equals( scmSystem ) )
		{
			// send stderr output to stdout for Perforce
			System.setErr( System.out );
		}

		execute( createClientConfig( scmSystem ) );
	}

	/**
	 * The Subversion checks run in order (path given, exists, is a directory, svnlook given), and
	 * the first failure is thrown. Every other SCM, Git included, goes through the else branch
	 * with the change-content flag set on the result of ScmOptions.copy.
	 */
	protected IScmClientConfiguration createClientConfig( IScmSystem scmSystem )
			throws CollabClientException
	{
		IScmClientConfiguration config;
		if( SubversionSystem.INSTANCE.equals( scmSystem ) )
		{
			File svnRepoPath = getScmOptions().getSvnRepoPath();
			if( svnRepoPath == null )
			{
				throw new CollabClientInvalidInputException( "'--svn-repo-path' option must be specified" );
			}
			if( !svnRepoPath.exists() )
			{
				throw new ValidateBean.ValidationException( "Repository Path '" + svnRepoPath + "' does not exist" );
			}
			if( !svnRepoPath.isDirectory() )
			{
				throw new ValidateBean.ValidationException( "Repository Path '" + svnRepoPath + "' is not a directory" );
			}

			File svnLookExe = getScmOptions().getSvnLookExe();
			if( svnLookExe == null )
			{
				throw new CollabClientInvalidInputException( "'--svn-look-exe' option must be specified" );
			}

			config = new SubversionTriggerClientConfiguration( svnLookExe, svnRepoPath );
		}
		else
		{
			// mark the options as coming from a Perforce change-content trigger
			ISettableScmOptions options = ScmOptions.copy( getScmOptions() );
			options.setP4ChangeContentTrigger( true );
			config = ScmUtils.requireScm( scmSystem, options, NullAskUser.INSTANCE, new NullProgressMonitor() );
		}
		return config;
	}

	protected void execute( IScmClientConfiguration clientConfig ) throws CollabClientException
	{
		// A changelist the SCM cannot find ends the trigger without an error, so the operation is
		// allowed.
		IScmChangelist scmChange = clientConfig.getChangelist( changelistId, new NullProgressMonitor() );
		if( scmChange == null )
		{
			// changelist not found
			return;
		}

		if( log.isDebugEnabled() )
		{
			log.debug( "Changelist information for changelist " + scmChange.getId() + ": " );
			log.debug( "  " + scmChange.getCommitInfo().getAuthor() );
			log.debug( "  " + scmChange.getCommitInfo().getComment() );
			log.debug( "  " + scmChange.getCommitInfo().getDate() );
			log.debug( "  pending: " + scmChange.isPending() );
			List<IScmLocalCheckout> locals = scmChange.getLocalCheckouts( new NullProgressMonitor() );
			if( locals == null || locals.size() == 0 )
				log.debug( "  local changelist" );
			else
				log.debug( "  server changelist" );
		}

		// Branch-only changes always pass; the integrate-only check runs only when the option is
		// on, and both return before any review lookup.
		if( ScmUtils.isBranchOnly( scmChange, new NullProgressMonitor() ) )
		{
			log.debug( "Ignoring branch only change." );
			return;
		}
		if( isIgnoreIntegrate() && ScmUtils.isIntegrateOnly( scmChange, new NullProgressMonitor() ) )
		{
			log.debug( "Ignoring integrate only change" );
			return;

		}

		Review[] reviews;

		if( SubversionSystem.INSTANCE.equals( clientConfig.getScmSystem() ) )
		{
			if( StringUtils.isBlank( reviewIdRegex ) )
			{
				throw new TriggerException( "'--review-id-regex' Option must be specified" );
			}
			// first, find the review id in the commit comment
			int reviewId = findReviewId( reviewIdRegex, scmChange.getCommitInfo().getComment(), true );

			Review review = getEngine().loadEngineObjectById( Review.class, reviewId );
			// A missing review becomes an empty array, which the reviews.length check below turns
			// into the "not been reviewed" failure.
			if( review == null )
				reviews = new Review[0];
			else
			{
				assertAccessible( review );

				// every committed file must be present in the review
				StringBuilder versionList = new StringBuilder();
				List<Version> versions = review.getMostRecentVersions();
				log.info( "Scanning " + versions.size() + " versions from the review" );
				// Each committed depot path without a matching review version is collected; for
				// example, with two committed files of which one is absent from the review, the
				// error lists just that one path.
				for( IScmLocalCheckout checkout : scmChange.getLocalCheckouts( new NullProgressMonitor() ) )
				{
					String path = checkout.getDepotPath( new NullProgressMonitor() );
					Version version = Version.findVersionByFilePathNormalized( versions, path, false );
					log.info( "Finding SVN path " + path + ", version=" + version );
					if( version == null )
					{
						versionList.append( path ).append( SystemUtils.LINE_SEPARATOR );
					}
				}

				if( versionList.length() > 0 )
				{
					throw new TriggerException( "The following files are being committed but are not present in "
														+ review.getDisplayText( false )
														+ ":\n" + versionList );
				}
				reviews = new Review[] { review };
			}
		}
		else
		{
			// Non-Subversion systems find reviews by the changelist itself through the inherited
			// findReviews.
			reviews = findReviews( scmChange ).toArray( Review.EMPTY_ARRAY );
		}
		if( reviews.length == 0 )
		{
			IScmSystem scmSystem = clientConfig.getScmSystem();
			throw new TriggerException( "Cannot " + DESCRIPTOR.getTriggerActionWordSingular( scmSystem ) + " changelist "
												+ getChangelistId() + " because it has not been reviewed." );
		}

		// Reached only with at least one review, so subclasses overriding ensureReviewed can rely
		// on a non-empty array.
		ensureReviewed( scmChange, reviews );
		log.debug( "Trigger completed successfully" );
	}

	/**
	 * Same checks as execute(IScmClientConfiguration), but the reviews are looked up through the JSON-RPC trigger service.
	 *
	 * @param monitor The Progress Monitor.
	 * @throws CollabClientException
	 */
	@Override
	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		// Same order as execute: SCM check, client config, changelist lookup, then the skip rules;
		// initializeTrigger runs before the null check, so trigger is set whenever a request is
		// built.
		IScmSystem scmSystem = baseScmCheck();
		IScmClientConfiguration clientConfig = createClientConfig( scmSystem );
		IScmChangelist scmChange = clientConfig.getChangelist( changelistId, new NullProgressMonitor() );

		initializeTrigger();

		if( scmChange == null )
		{
			// changelist not found
			return;
		}

		debugModeLog( scmChange );

		if( ScmUtils.isBranchOnly( scmChange, new NullProgressMonitor() ) )
		{
			log.debug( "Ignoring branch only change." );
			return;
		}
		if( isIgnoreIntegrate() && ScmUtils.isIntegrateOnly( scmChange, new NullProgressMonitor() ) )
		{
			log.debug( "Ignoring integrate only change" );
			return;
		}

		TriggerReviewsByIdResponse response;

		BatchRequest batch = createBatchRequest();
		// Calls on this proxy are queued in batch, so each response is read only after sendBatch
		// has sent it.
		TriggerService triggerService = JsonRpcUtils.create( TriggerService.class, batch );

		if( SubversionSystem.INSTANCE.equals( clientConfig.getScmSystem() ) )
		{
			if( StringUtils.isBlank( reviewIdRegex ) )
			{
				throw new TriggerException( "'--review-id-regex' Option must be specified" );
			}
			// Parse using Svn Regex to find the Review ID
			int reviewId = findReviewId( reviewIdRegex, scmChange.getCommitInfo().getComment(), true );
			// Only the committed paths and the parsed review ID are sent; the server checks that
			// the review covers them.
			List<String> paths = new LinkedList<String>();

			for( IScmLocalCheckout checkout : scmChange.getLocalCheckouts( new NullProgressMonitor() ) )
			{
				String path = checkout.getDepotPath( new NullProgressMonitor() );
				paths.add( path );
			}

			// request describing the files being committed
			SVNTriggerReviewsByIdRequest request = JsonRpcUtils.create( SVNTriggerReviewsByIdRequest.class );
			request.setTrigger( trigger );
			request.setPaths( paths );
			request.setChangeListId( reviewId );
			request.setUserGuid( getCurrentUserInfo().getGuid() );

			// ask the server for the review with this ID and these files
			response = triggerService.findSVNReviewsById( request );
			sendBatch( batch );
			// A failed lookup ends the trigger with the server's own error message.
			if( !response.isSuccess() )
			{
				throw new TriggerException( response.getErrorMessage() );
			}
		}
		else
		{
			// find the reviews that contain this changelist
			TriggerFindReviewsByIdRequest request = JsonRpcUtils.create( TriggerFindReviewsByIdRequest.class );
			request.setTrigger( trigger );
			request.setChangeListId( scmChange.getId() );
			request.setScmName( scmChange.getClientConfiguration().getScmSystem().getName() );
			// The server configuration is converted to a list of connection parameters so the
			// server can locate the same changelist.
			request.setConnectionParams(
					scmChange.getClientConfiguration().getServerConfiguration( null, null, scmChange ).asList() );
			request.setUserGuid( getCurrentUserInfo().getGuid() );

			// the call is queued in the batch and sent by sendBatch()
			response = triggerService.findReviews( request );
			sendBatch( batch );
		}

		// An empty review list from either branch means the change was never reviewed, and the
		// operation is refused.
		if( response.getReviewList().size() == 0 )
		{
			IScmSystem scmSyst = clientConfig.getScmSystem();
			throw new TriggerException( "Cannot " + DESCRIPTOR.getTriggerActionWordSingular( scmSyst )
												+ " changelist " + getChangelistId() + " because it has not been "
												+ "reviewed." );
		}

		ensureReviewedJson( scmChange, response );

		log.debug( "Trigger completed successfully" );
	}

	/**
	 * Final hook, called only after at least one review is found; this version only logs how many
	 * there are.
	 */
	protected void ensureReviewed( IScmChangelist scmChange, Review[] reviews )
			throws TriggerException, ScmCommunicationException
	{
		log.debug( "" + reviews.length + " reviews exist for this changelist" );
	}

	/**
	 * JSON counterpart of ensureReviewed; it guards against a null list before logging the count.
	 */
	protected void ensureReviewedJson( IScmChangelist scmChange, TriggerReviewsByIdResponse response )
			throws TriggerException, ScmCommunicationException
	{
		if( response.getReviewList() != null )
		{
			log.debug( "" + response.getReviewList().size() + " reviews exist for this changelist" );
		}
	}

	/**
	 * Returns the SCM system named by the scm option, throwing when it is blank or unknown, and
	 * for Perforce redirects stderr to stdout for the whole process.
	 */
	protected IScmSystem baseScmCheck() throws CollabClientException
	{
		String scmToken = getScmOptions().getScm();
		if( StringUtils.isBlank( scmToken ) )
		{
			throw new CollabClientInvalidInputException( "'scm' global option must be set" );
		}
		IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( scmToken );
		if( scmSystem == null )
		{
			throw new ScmConfigurationException( "Configured SCM '" + scmToken + "' is invalid" );
		}

		if( PerforceSystem.INSTANCE.equals( scmSystem ) )
		{
			// send stderr output to stdout for Perforce
			System.setErr( System.out );
		}

		return scmSystem;
	}

	/**
	 * Debug-only dump of the changelist; a null or empty list of local checkouts is logged as
	 * "local changelist", otherwise "server changelist".
	 */
	protected void debugModeLog( IScmChangelist scmChange ) throws CollabClientException
	{
		if( log.isDebugEnabled() )
		{
			log.debug( "Changelist information for changelist " + scmChange.getId() + ": " );
			log.debug( "  " + scmChange.getCommitInfo().getAuthor() );
			log.debug( "  " + scmChange.getCommitInfo().getComment() );
			log.debug( "  " + scmChange.getCommitInfo().getDate() );
			log.debug( "  pending: " + scmChange.isPending() );
			List<IScmLocalCheckout> locals = scmChange.getLocalCheckouts( new NullProgressMonitor() );
			if( locals == null || locals.size() == 0 )
				log.debug( "  local changelist" );
			else
				log.debug( "  server changelist" );
		}
	}

	/**
	 * Sets the trigger kind to REVIEW_STARTED; being protected, it lets a subclass send a
	 * different kind in the same requests.
	 */
	protected void initializeTrigger()
	{
		trigger = TriggerCommand.REVIEW_STARTED;
	}

	private static final Log log = LogFactory.getLog( CommandEnsureReviewStarted.class );
}

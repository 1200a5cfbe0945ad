/*
 * Implements a post-commit trigger that makes sure a committed changelist ends up in a review. If
 * a review ID regex is set, it can reuse or skip an existing review whose ID appears in the commit
 * message; otherwise it creates a new review and attaches the changelist. execute does this
 * directly through the engine, while executeJson sends one create-review request in a batch, lets
 * the server decide, and attaches the changelist to the review ID it returns. Both paths record
 * the last review through ConfigUtils and treat an empty changelist as success.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefByObject;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefByObject;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.jsonrpc.TriggerService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.triggers.TriggerCommand;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewRequest;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.util.Strings;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandCreateReview extends AbstractTriggerCommand {

	/**
	 * The supported SCM set holds only the Subversion system, so this trigger is offered for no
	 * other SCM.
	 */
	public static final ISimpleCommandDescriptor DESCRIPTOR = new AbstractTriggerDescriptor(CommandCreateReview.class, "create-review",
			"Creates a new Review for a changelist if no Review already exists", Collections.singleton(SubversionSystem.INSTANCE)) {
		
		public String getLongDescription(IScmSystem scm) {
			StringBuilder desc = new StringBuilder();
			desc.append("The create-review trigger automatically creates a review in "
							+ Product.current.getProductName()
							+ " after the change is committed to the Subversion server.  It's smart enough to not create reviews if they've already been created for this code.");

			desc.append("\n");

			desc.append("For this hook to work smoothly you will need your Subversion usernames and "
							+ Product.current.getProductName()
							+ " logins to match.  Here \"match\" means \"differs at most in capitalization.\"  This ensures that when a developer checks in code the review is created under his Collaborator account.\n");

			desc.append("\n");
			desc.append("If you don't do this the hook will still work, but reviews will be created under the system administrator's account.  Someone will have to log into the system with that account and assign the review to someone else.");
			desc.append("\n");

			desc.append("You may optionally specify a regular expression that identifies a "
							+ Product.current.getProductName()
							+ " review ID inside a Subversion commit message.  If you supply the regular expression, the create-review hook will check for this text in commit messages and automatically not create a new review if a non-canceled review with that ID already exists.  This allows some users to do pre-commit review and others post-commit, and either way you know all code has been reviewed or at least that a review of all code exists in the system.");

			desc.append("\n");

			// Appends install help built from the hook names and one example argument string for
			// each platform.
			desc.append(getInstallInstructions(
					scm,
					"commit",
					"post-commit",
					"--svn-repo-url svn://url/to/repo --svn-exe \"C:\\Program Files\\Subversion\\bin\\svn.exe\"",
					"--svn-repo-url svn://url/to/repo --svn-exe /usr/bin/svn", true));

			return desc.toString();
		}
		
		// Only Subversion maps to the post-commit hook; any other system throws, which matches the
		// single-entry SCM set above.
		public String getScmTriggerType(IScmSystem scmSystem) {
			if(SubversionSystem.INSTANCE.equals(scmSystem)) {
				return "post-commit";
			}
			throw new IllegalArgumentException("Unsupported SCM system: " + scmSystem.getName());
		}		
	};

	/**
	 * A null or blank value turns off the existing-review lookup in both execution paths.
	 */
	private String reviewIdRegex;

	@ValidateBean.Label("Review ID regex")
	@ValidateBean.Description("Regular Expression that identifies Review ID in commit comment")
	@ValidateBean.Optional
	public void setReviewIdRegex(String reviewIdRegex) {
		this.reviewIdRegex = reviewIdRegex;
	}

	public String getReviewIdRegex() {
		return reviewIdRegex;
	}

	@ValidateBean.Label("Add on Match")
	@ValidateBean.Description("If a review ID regex matches, add this changelist to the review")
	@ValidateBean.Optional
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
	public void setAddOnMatch(Boolean addOnMatch) {
		this.addOnMatch = addOnMatch;
	}

	public Boolean getAddOnMatch() {
		return addOnMatch;
	}

	/**
	 * Defaults to false, so a match on a live review ends the trigger without attaching the
	 * changelist unless this is set.
	 */
	private Boolean addOnMatch = false;

	/**
	 * Both paths dereference this without a null check, so it must be set before execution.
	 */
	private IChangelistRef changelistRef;

	@Command.Argument
	@ValidateBean.Description("SCM-specific ID of an atomic set of changes")
	public void setChangelist(IChangelistRef changelist) {
		this.changelistRef = changelist;
	}

	public IChangelistRef getChangelist() {
		return changelistRef;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException {
		log.debug("running createreview trigger");

		// The work units add up to 75: 5 for the SCM, 20 to load the changelist, 25 once the
		// review is settled, and 25 to attach the changelist.
		monitor.beginTask("create review if none exists", 75);
		IScmClientConfiguration clientConfig = requireScm(null, new SubProgressMonitor(monitor, 5), ScmUtils.CHANGELIST_SCMS);
		IScmChangelist changelist = changelistRef.getChangelist(clientConfig, new SubProgressMonitor(monitor, 20));

		String author = changelist.getCommitInfo().getAuthor();

		String message = changelist.getCommitInfo().getComment();

		log.debug("author: " + author);
		log.debug("message: " + message);

		Engine engine = getEngine();
		Review review = null;
		if (StringUtils.isNotBlank(reviewIdRegex)) {
			// The ID parsed from the commit message is used as is; if no review has that ID, the
			// load below returns null and a new review is created.
			int reviewId = findReviewId(reviewIdRegex, message, false);
			log.debug("review ID: " + reviewId);

			Review existingReview = engine.loadEngineObjectById(Review.class, reviewId);
			if (existingReview != null) {
				assertAccessible(existingReview);
				log.debug("Found existing review for this check-in: " + existingReview.getDisplayText(true));

				Phase phase = existingReview.getPhase();
				// A review whose phase reports failure is ignored, and control falls through to
				// create a fresh review.
				if (phase.isFail()) {
					log.debug("Review is " + phase.getName() + ", so we're proceeding to create a new review.");
				} else {
					// Without add-on-match, the existing review is recorded as the last review and
					// the trigger returns. It neither creates a review nor attaches the
					// changelist.
					if (!addOnMatch) {
						monitor.subTask("Not creating a new review for changelist "
								+ clientConfig.getScmSystem().formatChangelist(changelist.getId()) + " because the review already exists.");

						ConfigUtils.saveLastReview(existingReview.getId());
						return;
					}

					log.debug("Review found and add-on-match is set - adding to review " + reviewId);
					review = existingReview;
				}
			}
		}

		log.debug("Loading Collab user from SCM user: " + author);
		// The commit author is matched against Collab logins. If nothing matches, the review is
		// owned by the engine's system user.
		User collabUser = getCollabUserFromScmUser(engine, author);
		if (collabUser == null) {
			collabUser = engine.userGetSystem();
		}

		log.debug("Using Collab user: " + collabUser);

		// review is still null when no regex is set, no review matched, or the matched review had
		// failed.
		if (review == null) {
			log.debug("Creating new review on the server");
			// The title is the first line of the commit message, cut to 128 characters; for
			// example, "Fix parser\nDetails" gives "Fix parser".
			review = engine.reviewCreate(collabUser, Strings.getLimitedLengthString(Strings.getFirstLine(message), 128));
			monitor.subTask("Created: " + review.getDisplayText(true));
		}

		// The review is saved before the attach step, so it stays recorded even if attaching
		// throws.
		ConfigUtils.saveLastReview(review.getId());

		monitor.worked(25);

		// The add-changelist command reuses the resolved client configuration and the already
		// loaded changelist rather than looking them up again.
		CommandAddChangelist addChangelistCmd = new CommandAddChangelist(clientConfig);
		addChangelistCmd.setReviewRef(new ReviewRefByObject(review));
		addChangelistCmd.setChangelists(new IChangelistRef[] { new ChangelistRefByObject(changelist) });
		try {
			// Both branches run the same attach step under the same 25-unit sub-monitor and differ
			// only in whether the JSON API or the engine is used.
			if (getGlobalOptions().isUseJsonApi()) {
				addChangelistCmd.validateAndExecute(getCurrentUserInfo(), getClient(), getGlobalOptions(), getScmOptions(), new SubProgressMonitor(monitor, 25));
			} else {
				addChangelistCmd.validateAndExecute(getEngine(), getCurrentUser(), getClient(), getGlobalOptions(), getScmOptions(),
						new SubProgressMonitor(monitor, 25));
			}

		} catch (ScmEmptyChangelistException e) {
			log.debug("Changelist was empty, so created empty review", e);
		}

		log.debug("Finished");
	}

	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		log.debug("running createreview trigger");

		monitor.beginTask("create review if none exists", 75);
		IScmClientConfiguration clientConfig = requireScm(null, new SubProgressMonitor(monitor, 5), ScmUtils.CHANGELIST_SCMS);
		IScmChangelist changelist = changelistRef.getChangelist(clientConfig, new SubProgressMonitor(monitor, 20));

		String author = changelist.getCommitInfo().getAuthor();
		String message = changelist.getCommitInfo().getComment();

		log.debug("author: " + author);
		log.debug("message: " + message);

		BatchRequest batch = createBatchRequest();
		// The service proxy is bound to the batch, so createReview below is sent with it and the
		// response is read only after sendBatch.
		TriggerService triggerService = JsonRpcUtils.create(TriggerService.class, batch);

		TriggerCreateReviewRequest request = JsonRpcUtils.create(TriggerCreateReviewRequest.class);

		request.setTrigger(TriggerCommand.CREATE_REVIEW);
		request.setAddOnMatch(addOnMatch);
		request.setAuthor(author);
		request.setReviewMessage(message);
		request.setChangelistDisplayMessage(clientConfig.getScmSystem().formatChangelist(changelist.getId()));
		// The review ID is sent only when a regex is configured, so the server can reuse an
		// existing review or skip creating one.
		if (StringUtils.isNotBlank(reviewIdRegex)) {
			int reviewId = findReviewId(reviewIdRegex, message, false);
			request.setReviewId(reviewId);
		}

		log.debug("Loading Collab user from SCM user: " + author);

		TriggerCreateReviewResponse response = triggerService.createReview(request);

		sendBatch(batch);

		// On failure the server's message is shown as a subtask. Nothing is recorded and no
		// changelist is attached.
		if (!response.isSuccess()) {
			monitor.subTask(response.getErrorMessage());
			return;
		}

		ConfigUtils.saveLastReview(response.getReviewId());

		monitor.worked(25);

		// The delegate runs the inherited JSON attach logic against the review ID the server
		// returned.
		CommandAddChangelistDelegate addChangelistCommand = new CommandAddChangelistDelegate();
		addChangelistCommand.setChangelists(new IChangelistRef[] { new ChangelistRefByObject(changelist) });
		try {
			addChangelistCommand.addChangelist(response.getReviewId(), monitor);
		} catch (ScmEmptyChangelistException exception) {
			log.debug("Changelist was empty, so created empty review", exception);
		}

		log.debug("Finished");
	}

	/**
	 * The delegate never goes through validateAndExecute, so it copies the trigger's global and
	 * SCM options into its own fields before calling the parent executeJson.
	 */
	private class CommandAddChangelistDelegate extends CommandAddChangelist {

		public void addChangelist(Integer reviewId, IProgressMonitor monitor) throws CollabClientException {

			globalOptions = CommandCreateReview.this.globalOptions;
			scmOptions = CommandCreateReview.this.scmOptions;
			super.executeJson(reviewId, monitor);
		}
	}

	/**
	 * Returns whatever the engine finds by exact login; a null result makes the caller fall back
	 * to the system user.
	 */
	private static User getCollabUserFromScmUser(Engine engine, String scmUser) {
		return engine.userByLogin(scmUser);
	}

	private static final Log log = LogFactory.getLog(CommandCreateReview.class);
}

/*
 * Blocks a check-in unless every review linked to the changelist has been completed. It builds on
 * the review-started check: each ensureReviewed variant first runs the parent version. It then
 * sorts the review IDs into completed and incomplete lists and throws a TriggerException naming
 * both lists if any review is incomplete. One variant works on Review objects and the other on a
 * JSON-RPC response, and both produce the same message. DESCRIPTOR supplies the command name, help
 * text and the trigger type used to install it for each SCM system.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.jsonrpc.triggers.ReviewResponse;
import com.welvitro.jsonrpc.triggers.TriggerCommand;
import com.welvitro.jsonrpc.triggers.TriggerReviewsByIdResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.util.Arrays;

public class CommandEnsureReviewed extends CommandEnsureReviewStarted
{
	/**
	 * Registers the command as ensure-reviewed for exactly three systems. The anonymous subclass
	 * adds the install-specific help text and trigger type.
	 */
	public static final AbstractCommandEnsureDescriptor DESCRIPTOR = new AbstractCommandEnsureDescriptor(CommandEnsureReviewed.class,
			"ensure-reviewed", "Changelist cannot be submitted until review of this changelist has been completed",
			Arrays.asList(new IScmSystem[] {PerforceSystem.INSTANCE, SubversionSystem.INSTANCE, GitSystem.INSTANCE }))
	{
		@Override
		public String getLongDescription(IScmSystem scm)
		{
			// Builds the help text from SCM-specific action words so the same sentences read
			// correctly for each system. It then appends install instructions for the 'submit'
			// action and the general text.
			StringBuilder desc = new StringBuilder();

			String actionWordSingular = getTriggerActionWordSingular(scm);
			String actionWordPluralPast = getTriggerActionWordPastTense(scm);

			desc.append("This trigger ensures that a Review has been completed before changes can be ");
			desc.append(actionWordPluralPast);
			desc.append(" to version control.\n");

			desc.append("If a Review has not been completed, the ");
			desc.append(actionWordSingular);
			desc.append(" will fail and the user will get an error message explaining that the changes need to be reviewed before ");
			desc.append(actionWordSingular);
			desc.append('.');
			desc.append('\n');

			desc.append('\n');
			desc.append(getInstallInstructions(scm, "submit"));
			desc.append(getGeneralDescription(scm));

			return desc.toString();
		}

		@Override
		public String getScmTriggerType(IScmSystem scmSystem)
		{
			// Maps each supported system to its hook: a Perforce content trigger over the whole
			// depot, a Subversion pre-commit hook or a Git update hook. Any other system gets an
			// IllegalArgumentException.
			if (PerforceSystem.INSTANCE.equals(scmSystem))
			{
				return "content //depot/...";
			}

			if ( SubversionSystem.INSTANCE.equals(scmSystem))
			{
				return "pre-commit";
			}

			if ( GitSystem.INSTANCE.equals(scmSystem))
			{
				return "update";
			}

			throw new IllegalArgumentException("Unsupported SCM system: " + scmSystem.getName());
		}

	};

	@Override
    protected void ensureReviewed(IScmChangelist scmChange, Review[] reviews) throws TriggerException, ScmCommunicationException {
        // The inherited checks run first; if they throw, the completion check below is never
        // reached.
        super.ensureReviewed(scmChange, reviews);

        // fail if any review is not yet completed
        StringBuffer incompleteReviews = new StringBuffer();
        StringBuffer completeReviews = new StringBuffer();
        // Splits review IDs into two '; '-joined lists by phase. Example: review 12 completed and
        // reviews 15 and 17 not completed give completed '12' and incomplete '15; 17'. An empty
        // array leaves both lists empty, so this check passes.
        for (int r = 0; r < reviews.length; r++) {
            if (reviews[r].getPhase() != Phase.COMPLETED) {
                if (incompleteReviews.length() > 0) {
                    incompleteReviews.append("; ");
                }
                incompleteReviews.append(reviews[r].getId());
            } else {
                if (completeReviews.length() > 0) {
                    completeReviews.append("; ");
                }
                completeReviews.append(reviews[r].getId());
            }
        }

        // Fails only when at least one review is incomplete. The message shows N/A when none is
        // complete, and the action word comes from the descriptor for the changelist's SCM system.
        if (incompleteReviews.length() > 0) {
            IScmSystem scmSystem = scmChange.getClientConfiguration().getScmSystem();
            String actionWordSingular = DESCRIPTOR.getTriggerActionWordSingular(scmSystem);

            StringBuffer error = new StringBuffer();
            error.append("Cannot ")
                    .append(actionWordSingular)
                    .append(" because there are incomplete reviews for this changelist.\n");
            error.append("Complete review(s):  ")
                    .append(completeReviews.length() == 0 ? "N/A" : completeReviews.toString())
                    .append('\n');
            error.append("Incomplete review(s):  ").append(incompleteReviews).append('\n');
            error.append("All reviews must be completed before check-in.");
            throw new TriggerException(error.toString());
        }
    }

    @Override
    protected void ensureReviewedJson(IScmChangelist scmChange, TriggerReviewsByIdResponse response) throws TriggerException, ScmCommunicationException {
        // Same check as ensureReviewed, but over the review list in the JSON-RPC response, using
        // each entry's completed flag instead of its phase.
        super.ensureReviewedJson(scmChange, response);

        // fail if any review is not yet completed
        StringBuilder incompleteReviews = new StringBuilder();
        StringBuilder completeReviews = new StringBuilder();
        for (ReviewResponse review : response.getReviewList())
        {
            if (review.isCompleted())
            {
                if (completeReviews.length() > 0)
                {
                    completeReviews.append("; ");
                }
                completeReviews.append(review.getReviewId());
            }
            else
                {
                if (incompleteReviews.length() > 0)
                {
                    incompleteReviews.append("; ");
                }
                incompleteReviews.append(review.getReviewId());
            }
        }

        if (incompleteReviews.length() > 0) {
            IScmSystem scmSystem = scmChange.getClientConfiguration().getScmSystem();
            String actionWordSingular = DESCRIPTOR.getTriggerActionWordSingular(scmSystem);

            StringBuilder error = new StringBuilder();
            error.append("Cannot ")
                    .append(actionWordSingular)
                    .append(" because there are incomplete reviews for this changelist.\n");
            error.append("Complete review(s):  ")
                    .append(completeReviews.length() == 0 ? "N/A" : completeReviews.toString())
                    .append('\n');
            error.append("Incomplete review(s):  ").append(incompleteReviews).append('\n');
            error.append("All reviews must be completed before check-in.");
            throw new TriggerException(error.toString());
        }
    }

    @Override
	protected void initializeTrigger()
	{
		// Sets the inherited trigger field to REVIEWED; the surrounding run flow comes from
		// CommandEnsureReviewStarted.
		trigger = TriggerCommand.REVIEWED;
	}
}

/*
 * Builds one user's view of how a review can move on: a phase-specific explanation, the phase, a
 * reason per ActivityType why waiting or finishing is refused (null when there is none), whether
 * the user holds the author role, and that role's display name. The constructor fills all of it
 * from a Review and user, using the nested ExplanationGenerator visitor for the text. updateFrom
 * merges a newer snapshot field by field, changing this object at once and returning IUpdate
 * callbacks that notify IReviewMovingOnListener instances when run. authorRoleName is final and is
 * never changed by updateFrom.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.ActivityType;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.ParticipantConstraintViolation;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOnListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Domain model representation of a ReviewMovingOn.
 * 
 */@Convertible()
public class DMReviewMovingOn implements IReviewMovingOn
{
	/**
	 * Notified only when the IUpdates returned by updateFrom are run.
	 */
	@NoToString private final ListenerList<IReviewMovingOnListener> listeners = new ListenerList<IReviewMovingOnListener>();
	
	/**
	 * Package-visible and never assigned in this class.
	 */
	@NoToString DMReviewSummary reviewSummary;
	
	/**
	 * Defaults to an empty string when Convert supplies no value.
	 */
	@Convert( optional = true )
	private String explanation = "";

	@Convert private Phase phase;
	
	/**
	 * The constructor puts a key for every ActivityType, with null meaning no reason to refuse.
	 */
	@Convert( since = 6010 )
	private Map<ActivityType, String> whyNotAllowedToWait;
	
	@Convert( since = 6010 )
	private Map<ActivityType, String> whyNotAllowedToFinish;
	
	@Convert 
	private boolean authorRole;
	
	@Convert
	private final String authorRoleName;

	public DMReviewMovingOn( Review review, User currentUser )
	{
		// The phase picks the matching visit method, so the text depends on both phase and user.
		this.explanation = review.getPhase().accept(new ExplanationGenerator(review, currentUser));
		this.phase = review.getPhase();
		
		// Null when the user has no assignment, which the loop below reports as not being a
		// participant.
		Assignment assignment = review.getAssignmentForUser(currentUser);		
	
		// fill the maps...
		whyNotAllowedToWait = Maps.newEnumMap( ActivityType.class );
		// Checks run in order, so the first failing one supplies the reason. A participant who may
		// wait but not for the author gets null for each type except Author, which gets "You are
		// not allowed to wait".
		for( ActivityType type : ActivityType.values() )
		{
			String whyNot = null;
			if (assignment == null)
				whyNot = "You are not a Participant in this Review";
			else if (!assignment.canWait())
				whyNot = "You are not allowed to wait";
			else if (type == ActivityType.Author && !assignment.canWaitForAuthor())
				whyNot = "You are not allowed to wait";
			
			whyNotAllowedToWait.put( type, whyNot );
		}
		
		whyNotAllowedToFinish = Maps.newEnumMap( ActivityType.class );
		// In planning, every type gets the same result: the first participant constraint
		// violation's message, or null for all types if there is none.
		if (review.getPhase() == Phase.PLANNING)
		{
			ParticipantConstraintViolation violation = (ParticipantConstraintViolation) SmartBearUtils.getFirstObject(Workflow.verifyParticipantContraints(review));
			for (ActivityType type : ActivityType.values())
				whyNotAllowedToFinish.put(type, violation == null ? null : violation.getMessage());			
		}
		else
		{
			boolean unreadComments = review.userHasUnreadComments(currentUser);
			boolean forcedToReadAllComments;
			// A user with no assignment is treated as forced to read all comments.
			if (assignment != null)
				forcedToReadAllComments = assignment.getRole().forcedToReadAllComments();    
		    else
		    	forcedToReadAllComments = true;
	
		    // True only when the review gives no reason to refuse finishing for this user.
		    boolean allowedToFinishReview = review.whyIsNotAllowedToFinishReview( currentUser ) == null;
	
		    for( ActivityType type : ActivityType.values() )
		    {
		    	String whyNot = null;
		    	// Each ActivityType decides from the three flags; a refusal stores only the
		    	// generic text, not the underlying reason.
		    	if (StringUtils.isBlank(whyNot) && !type.canFinish(unreadComments, forcedToReadAllComments, allowedToFinishReview))
		    		whyNot = "Not allowed";
				
				whyNotAllowedToFinish.put( type, whyNot );
		    }
		}
		
		// False for non-participants.
		this.authorRole = assignment != null && assignment.getRole().isAuthor();
		// The review's possible roles must include an author role, because the result of
		// findAuthor is dereferenced.
		this.authorRoleName = Role.findAuthor(review.getPossibleRoles()).getDisplayName();    
	}

	/**
	 * Only for serialization
	 */
	@SuppressWarnings("unused")
	private DMReviewMovingOn()
	{
		this.authorRoleName = null; // for convert
	}
	
	

	/**
	 * Like the general-info merge, it mutates this object before returning the callbacks. The
	 * explanation and phase callbacks read the fields when run, while the per-type callbacks carry
	 * the captured activityType and otherWhyNot values.
	 */
	List<IUpdate> updateFrom( DMReviewMovingOn newValues )
	{
		if( newValues == null )
			throw new IllegalArgumentException( "updateFrom(null) not valid." );
		
		List<IUpdate> updates = Lists.newArrayList();		

		// A null incoming explanation or phase is ignored rather than copied.
		if (newValues.explanation != null && !newValues.explanation.equals(explanation))
		{		
			explanation = newValues.explanation;
							
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewMovingOnListener l : listeners.getListeners() )
						l.explanationChanged( DMReviewMovingOn.this, explanation );
				}
			} );
		}
		
		if (newValues.phase != null && !newValues.phase.equals(phase))
		{			
			phase = newValues.phase;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewMovingOnListener l : listeners.getListeners() )
						l.phaseChanged( DMReviewMovingOn.this, phase );
				}
			} );
		}
	
		// A null map means the other snapshot carries no wait data; otherwise each ActivityType is
		// compared on its own.
		if( newValues.whyNotAllowedToWait != null )
		{
			for( final ActivityType activityType : ActivityType.values() )
			{
				// NOTE: explicit values may introduce nulls into the 
				// map, but that's fine.
				
				final String otherWhyNot = newValues.whyNotAllowedToWait.get( activityType );
				String thisWhyNot = whyNotAllowedToWait.get( activityType );
				
				// One update per changed type: if Author goes from null to "You are not allowed to
				// wait", a single whyNotAllowedToWaitChanged(this, Author, that text) call is
				// queued.
				if( !StringUtils.equals(otherWhyNot, thisWhyNot ) )
				{
					// Writes into this object's map, so that map must already exist.
					whyNotAllowedToWait.put( activityType, otherWhyNot );					
					updates.add(new IUpdate()
					{
						@Override
						public void run()
						{
							for( IReviewMovingOnListener l : listeners.getListeners() )
								l.whyNotAllowedToWaitChanged( DMReviewMovingOn.this, activityType, otherWhyNot );
						}
					});	
				}
			}
		}
		 
		// Same per-type merge as the wait reasons, applied to the finish reasons.
		if( newValues.whyNotAllowedToFinish != null )
		{
			for( final ActivityType activityType : ActivityType.values() )
			{
				// NOTE: explicit values may introduce nulls into the 
				// map, but that's fine.
				
				final String otherWhyNot = newValues.whyNotAllowedToFinish.get( activityType );
				String thisWhyNot = whyNotAllowedToFinish.get( activityType );
				
				if( !StringUtils.equals(otherWhyNot, thisWhyNot ) )
				{
					whyNotAllowedToFinish.put( activityType, otherWhyNot );					
					updates.add(new IUpdate()
					{
						@Override
						public void run()
						{
							for( IReviewMovingOnListener l : listeners.getListeners() )
								l.whyNotAllowedToFinishChanged( DMReviewMovingOn.this, activityType, otherWhyNot );
						}
					});	
				}
			}
		}
		
		// A primitive field, so it is always compared, with no null case to skip.
		if (newValues.authorRole != this.authorRole)
		{
			authorRole = newValues.authorRole;
			
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for( IReviewMovingOnListener l : listeners.getListeners() )
						l.isAuthorRoleChanged(DMReviewMovingOn.this, authorRole);
				}
			});
		}

		return updates;
	}
	
	@Override
	public DMReviewSummary getReviewSummary()
	{
		return reviewSummary;
	}
	
	@Override
	public String getExplanation()
	{
		return explanation;
	}

	@Override
	public Phase getPhase()
	{
		return phase;
	}
	
	@Override
	public String getWhyNotAllowedToWait( ActivityType activityType )
	{
		// Returns null both when waiting is allowed and when the type has no entry.
		return whyNotAllowedToWait.get( activityType );
	}
	
	@Override
	public String getWhyNotAllowedToFinish( ActivityType activityType )
	{
		return whyNotAllowedToFinish.get( activityType );
	}
	
	@Override
	public boolean isAuthorRole()
	{
		return this.authorRole;
	}
	
	@Override
	public String getAuthorRoleName()
	{
		return this.authorRoleName;
	}

	@Override
	public void addMovingOnListener( IReviewMovingOnListener listener )
	{
		listeners.add( listener );
	}
	
	@Override
	public void removeMovingOnListener( IReviewMovingOnListener listener )
	{
		listeners.remove( listener );
	}

    @Override
	public String toString() {
    	return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
	
	//----------------------------------------------------------------------------------------------
	
	private static class ExplanationGenerator implements Phase.IPhaseVisitor<String>
	{
		/**
		 * Review and user that the visit methods query; each visit returns the full explanation
		 * text for one phase.
		 */
		private final Review review;		
		private final User currentUser;
		
		public ExplanationGenerator(Review review, User currentUser)
		{
			this.review = review;			
			this.currentUser = currentUser;
		}
		
		@Override
		public String visitCancelled() 
		{ 
			return "This Review has been cancelled.";		
		}
		
		@Override
		public String visitCompleted()
		{
			return "This Review has been completed.";			 
		}

		@Override
		public String visitInspecting()
		{
			// Both reasons are computed up front, and the branches below pick which text to show.
			Review.ReasonNotAllowedToWaitOnReview waitReason = review.whyIsNotAllowedToWaitOnReview( currentUser );
			Review.ReasonNotAllowedToFinishReview finishReason = review.whyIsNotAllowedToFinishReview( currentUser );

			SystemGlobals systemGlobals = review.getEngine().getSystemGlobals();
			// The configurable plural label for defects, used in every defect-related sentence.
			String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
			
			StringBuilder explanation = new StringBuilder();
			
			// When waiting is refused, a header is added and the finish reason is preferred over
			// the wait reason. Otherwise a finish reason stands alone, and with neither the text
			// depends on defects: none opened, some still open, or all fixed.
			if (waitReason != null)
			{
				explanation.append("Cannot complete this Review:\n");
				if (finishReason != null)
					explanation.append(finishReason.getReasonText(systemGlobals));
				else 
					explanation.append(waitReason.getReasonText(systemGlobals));
			}
			else if (finishReason != null)
				explanation.append(finishReason.getReasonText(systemGlobals));
			else if (review.getDefects().size() == 0)
				explanation
					.append("No ").append(defectsLabelPlural).append(" have been opened.\n")
					.append("If you finish the Review now, you are accepting the code changes as-is.");
			else if (review.hasOpenDefects())
				explanation
					.append("This Review has open ").append(defectsLabelPlural).append(".\n")
					.append('\n')
					.append("If you finish the Review now, you are instructing the Author to fix these ").append(defectsLabelPlural).append(".");				
			else
				explanation
					.append("All ").append(defectsLabelPlural).append(" have been fixed.\n")
					.append('\n')
					.append("If you finish the Review now, you are accepting the code changes as-is.");		
		
			return explanation.toString();			
		}

		@Override
		public String visitPlanning()
		{
			// Builds the phase name into the text instead of writing it out.
			return "When you have completed annotating the Review materials, you may move the Review to the " + Phase.INSPECTING.getName() + " phase.";
		}

		@Override
		public String visitRework()
		{
			Assignment assignment = review.getAssignmentForUser( currentUser );
			StringBuilder explanation = new StringBuilder();
			
			// Three cases: not assigned, assigned as author who must upload fixes, or any other
			// role, who waits for the author.
			if (assignment == null)
			{
				explanation.append("Because you are not assigned to this Review, you cannot take any action here.");
			}
			else if (assignment.getRole().isAuthor())
			{
				explanation.append("Upload your fixes.\n");
				explanation.append('\n');
				explanation.append("When you're finished, proceed to verification.  The other participants will be invited back to verify your fixes.");		
			}
			else
			{
				explanation
					.append("The author is responsible for uploading fixes for the ").append(review.getEngine().getSystemGlobals().getDefectsLabelPlural()).append(".\n");
				explanation
					.append("When this happens, you'll get a notification and the Review will become active again for you.");
			}
			
			return explanation.toString();
		}		
	}

	
}

/*
 * Passes each ITriggers event to a wrapped delegate only while that event's boolean switch is on.
 * All seven switches start as true, each has its own getter and setter, and setDoAll sets them all
 * at once. Subclasses such as TriggerStreamReader inherit the filtering for the events they
 * produce.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

/**
 * Helps decouple whether an {@link ITriggers} object is triggered.
 * Wrap the "real" object in an instance of this to have the ability to turn the triggers on or
 * off.
 * 
 */
public class TriggerWrapper implements ITriggers
{
	/**
	 * The delegate is stored as given; a null delegate fails only when an enabled event is
	 * forwarded to it.
	 */
	public TriggerWrapper( ITriggers trigger )
	{
		this.trigger = trigger;
	}
	
	/**
	 * Leaves trigger null, so a subclass using this constructor must assign trigger before any
	 * enabled event arrives.
	 */
	protected TriggerWrapper()
	{
	}
	
	public boolean isDoingReviewCreated()
	{
		return doReviewCreated;
	}
	public void setDoReviewCreated( boolean x )
	{
		doReviewCreated = x;
	}
	/**
	 * Each event method reads its switch through the isDoing getter, so a subclass that overrides
	 * the getter changes the filtering too.
	 */
	public void reviewCreated( Review review ) 
	{
		if( isDoingReviewCreated() )
			trigger.reviewCreated( review );
	}


	public boolean isDoingReviewPhaseChanging()
	{
		return doReviewPhaseChanging;
	}
	public void setDoReviewPhaseChanging( boolean x )
	{
		doReviewPhaseChanging = x;
	}
	public void reviewPhaseChanging( Review review, Phase oldPhase, Phase newPhase, User actor ) 
	{
		if( isDoingReviewPhaseChanging() )
			trigger.reviewPhaseChanging(review, oldPhase, newPhase, actor );
	}


	public boolean isDoingReviewPhaseChanged()
	{
		return doReviewPhaseChanged;
	}
	public void setDoReviewPhaseChanged(boolean x )
	{
		doReviewPhaseChanged = x;
	}
	public void reviewPhaseChanged( Review review, Phase oldPhase, Phase newPhase, User actor ) 
	{
		if( isDoingReviewPhaseChanged() )
			trigger.reviewPhaseChanged( review, oldPhase, newPhase, actor );
	}


	public boolean isDoingAddedFiles()
	{
		return doAddedFiles;
	}
	public void setDoAddedFiles( boolean x )
	{
		doAddedFiles = x;
	}
	public void addedFiles( Review review, Changelist changelist ) 
	{
		if( isDoingAddedFiles() )
			trigger.addedFiles( review,  changelist );
	}


	public boolean isDoingNotificationSent()
	{
		return doNotificationSent;
	}
	public void setDoNotificationSent( boolean x )
	{
		doNotificationSent = x;
	}
	public void notificationSent( Notification notif ) 
	{
		if( isDoingNotificationSent() )
			trigger.notificationSent( notif );
	}


	public boolean isDoingDefectActivity()
	{
		return doDefectActivity;
	}
	public void setDoDefectActivity( boolean x )
	{
		doDefectActivity = x;
	}
	public void defectActivity( User actor, Defect defect ) 
	{
		if( isDoingDefectActivity() )
			trigger.defectActivity( actor,  defect );
	}

	public boolean isDoingUserCreated()
	{
		return doUserCreated;
	}
	public void setDoUserCreated(boolean x )
	{
		doUserCreated = x;
	}
	public void userCreated( User user ) 
	{
		if( isDoingUserCreated() )
			trigger.userCreated( user );
	}

	/**
	 * Writes the fields directly rather than calling the setters, so setter overrides in a
	 * subclass are not invoked.
	 */
	public void setDoAll( boolean x )
	{
		doReviewCreated = x;
		doReviewPhaseChanging = x;
		doReviewPhaseChanged = x;
		doAddedFiles = x;
		doNotificationSent = x;
		doDefectActivity = x;
		doUserCreated = x;
	}
	
	/**
	 * Protected so subclasses built with the no-argument constructor can assign it.
	 */
	protected ITriggers trigger;

	/**
	 * Every switch defaults to true, so a new wrapper forwards all events until told otherwise.
	 */
	private boolean doReviewCreated = true;
	private boolean doReviewPhaseChanging = true;
	private boolean doReviewPhaseChanged = true;
	private boolean doAddedFiles = true;
	private boolean doNotificationSent = true;
	private boolean doDefectActivity = true;
	private boolean doUserCreated = true;
}

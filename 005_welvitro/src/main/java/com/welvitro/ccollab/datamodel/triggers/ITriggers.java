package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

/**
 * An implementing class defines triggers for key functions in Collaborator.
 */
public interface ITriggers {
	/**
	 * Called when a review object is created but before any data are added to it.
	 */
	void reviewCreated( final Review review );

	/**
	 * Called when a review object is about to change to a new phase.
	 */
	void reviewPhaseChanging( final Review review, final Phase oldPhase, final Phase newPhase, final User actor );

	/**
	 * Called when a review object has its phase changed.
	 */
	void reviewPhaseChanged( final Review review, final Phase oldPhase, final Phase newPhase, final User actor );

	/**
	 * Called when changelists are added to a review.
	 */
	void addedFiles( final Review review, final Changelist changelist );

	/**
	 * Called when a notification is sent to a user or a list.  The user and review are
	 * available via <tt>notif</tt>, along with some other data.
	 */
	void notificationSent( final Notification notif );

	/**
	 * Called when a defect is changed.  
	 */
	void defectActivity( final User actor, final Defect defect );

	/**
	 * Called when a user is created.
	 */
	void userCreated( final User user );
}

/*
 * Answers each trigger event by building a one-line text description and writing it at info level
 * to the Log given to the constructor. It holds no other state, so events are logged independently
 * and in whatever order they are reported.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import org.apache.commons.logging.Log;

/**
 * Provides a trigger that writes a message for each event into a log.
 */
public class LoggingTrigger implements ITriggers {

	public LoggingTrigger( final Log log ) {
		this.log = log;
	}

	/**
	 * All output goes through this one method, so every event reaches the same Log at info level.
	 */
	private void logMessage( final Object message ) {
		log.info( message );
	}

	public void reviewCreated(final Review review) {
		logMessage( "review created: " + review );
	}

	public void reviewPhaseChanging(final Review review, final Phase oldPhase, final Phase newPhase, final User actor) {
		// A null actor is shown as [system] instead of a login.
		logMessage( "review about to change phase: " + review + " from " + oldPhase.getName() + " to " + newPhase.getName() + " caused by " + ( (actor == null) ? NULL_ACTOR : actor.getLogin() ) );
	}

	public void reviewPhaseChanged(final Review review, final Phase oldPhase, final Phase newPhase, final User actor) {
		logMessage( "review finished changing phase: " + review + " from " + oldPhase.getName() + " to " + newPhase.getName() + " caused by " + ( (actor == null) ? NULL_ACTOR : actor.getLogin() ) );
	}

	public void addedFiles(final Review review, final Changelist changelist ) {
		// The file count is the number of versions in the added changelist.
		logMessage( "added " + changelist.getVersions().size() + " files to " + review );
	}

	public void notificationSent(final Notification notif) {
		String user;
		// When there is no target user, the recipient is reported as Notification List.
		if( notif.getUser() != null ) {
			user = notif.getUser().toString();
		} else {
			user = "Notification List";
		}
		logMessage( "notification sent: to " + user + " from " + notif.getCreator() + " severity " + notif.getSeverity() + ": " + notif.getTitle() );
	}

	public void defectActivity(final User actor, final Defect defect) {
		logMessage( "defect activity: " + defect.getName() + " created by " + defect.getCreator() + " changed by " + actor.getDisplayName() + ", fixed=" + defect.isMarkedFixed() + "; text=" + defect.getText() );
	}

	public void userCreated(final User user) {
		logMessage( "user created: id=" + user.getId() + "; login=" + user.getLogin() + "; name=" + user.getDisplayName() + "; email=" + user.getEmail() );
	}

	private final Log log;

	/**
	 * Placeholder printed in phase-change messages when no actor is given.
	 */
	private static final String NULL_ACTOR = "[system]";
}

/*
 * Writes one info-level log line per event to the Log given at construction, except review
 * deletion, which logs nothing.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

import org.apache.commons.logging.Log;

/** Trigger which logs events */
public class LoggingTrigger implements ITriggers {
  /**
   * Shown in place of the actor's login when a phase change has no acting user.
   */
  private static final String NULL_ACTOR = "[system]";
  private final Log log;

  public LoggingTrigger(Log log) {
    this.log = log;
  }

  private void logMessage(Object message) {
    log.info(message);
  }

  public void reviewCreated(Review review) {
    logMessage("review created: " + review);
  }

  public void reviewPhaseChanging(Review review, Phase oldPhase, Phase newPhase, User actorUser) {
    // Uses getName of both phases and falls back to NULL_ACTOR for a null actor.
    logMessage("review about to change phase: " + review + " from " + oldPhase.getName() + " to " + newPhase.getName() + " caused by " + (actorUser == null ? NULL_ACTOR : actorUser.getLogin()));
  }

  public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actorUser) {
    logMessage("review finished changing phase: " + review + " from " + oldPhase.getName() + " to " + newPhase.getName() + " caused by " + (actorUser == null ? NULL_ACTOR : actorUser.getLogin()));
  }

  public void reviewDeleted(Review review) {
  }

  public void addedFiles(Review review, Changelist changelist) {
    // The file count is the number of versions in the changelist.
    logMessage("added " + changelist.getVersions().size() + " files to " + review);
  }

  public void notificationSent(Notification notif) {
    // The recipient is chosen in order: the user, then the group's display name, then the fixed
    // text "Notification List" when neither is set.
    String recipientName;
    if (notif.getUser() != null) {
      recipientName = notif.getUser().toString();
    } else if (notif.getGroup() != null) {
      recipientName = notif.getGroup().getDisplayName();
    } else {
      recipientName = "Notification List";
    }
    logMessage("notification sent: to " + recipientName + " from " + notif.getCreator() + " severity " + notif.getSeverity() + ": " + notif.getTitle());
  }

  public void defectActivity(User actor, Defect defect) {
    logMessage("defect activity: " + defect.getName() + " created by " + defect.getCreator() + " changed by " + actor.getDisplayName() + ", fixed="+defect.isMarkedFixed()+"; text="+defect.getText());
  }

  public void roleChanged(Review review, User user, Role role) {
    // A null role means the participant was removed; otherwise the new role's display name is
    // used, giving for example "Role of participant x was changed to Reviewer on review 12".
    String message = "";
    if (role == null)
      message = "was removed from";
    else
      message = "was changed to "+role.getDisplayName()+" on";
    logMessage("Role of participant "+user.getLogin() + " " + message + " review " + review.getId());
  }

  public void userCreated(User u) {
    // Includes the id, login, display name and email of the new user.
    String inf = "user created: id="+u.getId()+"; login="+u.getLogin()+"; name="+u.getDisplayName()+"; email="+u.getEmail();
    logMessage(inf);
  }

}

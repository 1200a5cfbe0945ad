/*
 * Forwards each trigger event to one wrapped ITriggers, gated by a per-event boolean switch. All
 * switches start true, so a new wrapper passes everything through until a setter or setDoAll turns
 * events off. An event whose switch is off is dropped without any trace. TriggerStreamReader
 * extends this class and calls these gated methods once it has rebuilt the arguments.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

public class TriggerWrapper implements ITriggers {
  public TriggerWrapper(ITriggers trigger) {
    this.trigger = trigger;
  }

  /**
   * Leaves trigger unset; a subclass using this constructor must assign the protected trigger
   * field before any event arrives, or the forward dereferences null.
   */
  protected TriggerWrapper() {
  }

  public boolean isDoingReviewCreated() {
    return doReviewCreated;
  }

  public void setDoReviewCreated(boolean x) {
    doReviewCreated = x;
  }

  /**
   * The check goes through the getter rather than the field, so a subclass overriding
   * isDoingReviewCreated changes the gating too; every event method follows this pattern.
   */
  public void reviewCreated(Review review) {
    if (isDoingReviewCreated()) {
      trigger.reviewCreated(review);
    }
  }

  public boolean isDoingReviewPhaseChanging() {
    return doReviewPhaseChanging;
  }

  public void setDoReviewPhaseChanging(boolean x) {
    doReviewPhaseChanging = x;
  }

  public void reviewPhaseChanging(Review review, Phase oldPhase, Phase newPhase, User actingUser) {
    if (isDoingReviewPhaseChanging()) {
      trigger.reviewPhaseChanging(review, oldPhase, newPhase, actingUser);
    }
  }

  public boolean isDoingReviewPhaseChanged() {
    return doReviewPhaseChanged;
  }

  public void setDoReviewPhaseChanged(boolean x) {
    doReviewPhaseChanged = x;
  }

  public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actingUser) {
    if (isDoingReviewPhaseChanged()) {
      trigger.reviewPhaseChanged(review, oldPhase, newPhase, actingUser);
    }
  }

  public boolean isDoingAddedFiles() {
    return doAddedFiles;
  }

  public void setDoAddedFiles(boolean x) {
    doAddedFiles = x;
  }

  public void addedFiles(Review rev, Changelist clist) {
    if (isDoingAddedFiles()) {
      trigger.addedFiles(rev, clist);
    }
  }

  public boolean isDoingNotificationSent() {
    return doNotificationSent;
  }

  public void setDoNotificationSent(boolean x) {
    doNotificationSent = x;
  }

  public void notificationSent(Notification notif) {
    if (isDoingNotificationSent()) {
      trigger.notificationSent(notif);
    }
  }

  public boolean isDoingDefectActivity() {
    return doDefectActivity;
  }

  public void setDoDefectActivity(boolean x) {
    doDefectActivity = x;
  }

  public void defectActivity(User byUser, Defect defect) {
    if (isDoingDefectActivity()) {
      trigger.defectActivity(byUser, defect);
    }
  }

  public boolean isDoingUserCreated() {
    return doUserCreated;
  }

  public void setDoUserCreated(boolean x) {
    doUserCreated = x;
  }

  public void userCreated(User actingUser) {
    if (isDoingUserCreated()) {
      trigger.userCreated(actingUser);
    }
  }

  public boolean isDoingRoleChanged() {
    return doRoleChanged;
  }

  public void setDoRoleChanged(boolean x) {
    doRoleChanged = x;
  }

  public void roleChanged(Review review, User changedUser, Role changedRole) {
    if (isDoingRoleChanged()) {
      trigger.roleChanged(review, changedUser, changedRole);
    }
  }

  public void reviewDeleted(Review review) {
    // there is no switch for this event, so it is always passed on
    trigger.reviewDeleted(review);
  }

  /**
   * Sets all eight switches at once; setDoAll(false) followed by setDoRoleChanged(true) passes
   * only role changes. Deletions have no switch and are not affected.
   */
  public void setDoAll(boolean x) {
    doReviewCreated = x;
    doReviewPhaseChanging = x;
    doReviewPhaseChanged = x;
    doAddedFiles = x;
    doNotificationSent = x;
    doDefectActivity = x;
    doUserCreated = x;
    doRoleChanged = x;
  }

  /**
   * Target of every forward, set by the public constructor; it is protected and not final so
   * subclasses can assign it.
   */
  protected ITriggers trigger;

  /**
   * All switches default to true and are read only through the isDoing getters.
   */
  private boolean doReviewCreated = true;
  private boolean doReviewPhaseChanging = true;
  private boolean doReviewPhaseChanged = true;
  private boolean doAddedFiles = true;
  private boolean doNotificationSent = true;
  private boolean doDefectActivity = true;
  private boolean doUserCreated = true;
  private boolean doRoleChanged = true;
}

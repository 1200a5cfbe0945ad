/*
 * Gives every ITriggers event method an empty body, so a subclass overrides only the events it
 * handles and ignores the rest.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Declared abstract although no method is abstract, so it is only used through a subclass.
 */
public abstract class TriggersAdapter implements ITriggers {
  public void addedFiles(Review review, Changelist changelist) {
    // do nothing
  }

  public void defectActivity(User actingUser, Defect defect) {
    // do nothing
  }

  public void notificationSent(Notification notification) {
    // do nothing
  }

  public void reviewCreated(Review review) {
    // do nothing
  }

  public void reviewDeleted(Review review) {
    // do nothing
  }

  public void reviewPhaseChanged(Review review, Phase oldPhase,
      Phase newPhase, User actingUser) {
    // do nothing
  }

  public void reviewPhaseChanging(Review review, Phase oldPhase,
      Phase newPhase, User actingUser) {
    // do nothing
  }

  public void userCreated(User actingUser) {
    // do nothing
  }

  public void roleChanged(Review review, User changedUser, Role changedRole) {
    // do nothing
  }
}

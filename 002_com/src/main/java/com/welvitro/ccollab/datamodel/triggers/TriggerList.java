/*
 * Fans each trigger event out to every registered ITriggers in the order the triggers were added,
 * so one call on this object reaches all listeners. Each forwarding method walks the same list and
 * wraps each call in its own try/catch, logging and moving on. An exception in one listener
 * therefore neither skips the later listeners nor reaches the caller. Registration rejects a
 * trigger that is already present, so a listener is notified at most once per event.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerList implements ITriggers {
  private static final Log LOG = LogFactory.getLog(TriggerList.class);

  /**
   * The duplicate check uses the list's contains, that is equals on the trigger, so adding the
   * same instance twice leaves one entry and it is not called twice per event.
   */
  public void addTrigger(ITriggers t) {
    if (!list.contains(t)) {
      list.add(t);
    }
  }

  /**
   * Removing a trigger that was never added leaves the list unchanged; at most one entry goes,
   * which is enough because addTrigger keeps entries distinct.
   */
  public void removeTrigger(ITriggers t) {
    list.remove(t);
  }

  public void reviewCreated(Review rev) {
    for (ITriggers t : list) {
      // Only Exception is caught, so an Error thrown by a trigger ends the loop and propagates to
      // the caller, and the listeners after it are not called for that event.
      try {
        t.reviewCreated(rev);
      }
      catch (Exception ex) {
        // The message names the failing trigger's class so the source can be found; every
        // forwarding method below follows the same pattern.
        LOG.warn("Review created trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void reviewPhaseChanging(Review rev, Phase oldPhase,
                                  Phase newPhase, User actingUser) {
    for (ITriggers t : list) {
      try {
        t.reviewPhaseChanging(rev, oldPhase, newPhase, actingUser);
      }
      catch (Exception ex) {
        LOG.warn("Review phase changing trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void reviewPhaseChanged(Review rev, Phase oldPhase,
                                 Phase newPhase, User actingUser) {
    for (ITriggers t : list) {
      try {
        t.reviewPhaseChanged(rev, oldPhase, newPhase, actingUser);
      }
      catch (Exception ex) {
        LOG.warn("Review phase changed trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void addedFiles(Review rev, Changelist changelist) {
    for (ITriggers t : list) {
      try {
        t.addedFiles(rev, changelist);
      }
      catch (Exception ex) {
        LOG.warn("Added files trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void notificationSent(Notification notif) {
    for (ITriggers t : list) {
      try {
        t.notificationSent(notif);
      }
      catch (Exception ex) {
        LOG.warn("Notification sent trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void defectActivity(User byUser, Defect defect) {
    for (ITriggers t : list) {
      try {
        t.defectActivity(byUser, defect);
      }
      catch (Exception ex) {
        LOG.warn("Defect activity trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void roleChanged(Review review, User changedUser, Role changedRole) {
    for (ITriggers t : list) {
      try {
        t.roleChanged(review, changedUser, changedRole);
      }
      catch (Exception ex) {
        LOG.warn("Role changed trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void userCreated(User actingUser) {
    for (ITriggers t : list) {
      try {
        t.userCreated(actingUser);
      }
      catch (Exception ex) {
        LOG.warn("User creation trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  public void reviewDeleted(Review rev) {
    for (ITriggers t : list) {
      try {
        t.reviewDeleted(rev);
      }
      catch (Exception ex) {
        LOG.warn("Review deletetion trigger (" + t.getClass().getName() + ") threw exception", ex);
      }
    }
  }

  /**
   * Insertion-ordered registry read by every forwarding method; while it is empty each event call
   * does nothing.
   */
  private final ArrayList<ITriggers> list = new ArrayList<ITriggers>();

}

/*
 * Gives every ITriggers callback an empty body, so a subclass overrides only the events it handles
 * and ignores the rest.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

/**
 * Declared abstract although no method is abstract, so it must be subclassed before it can be
 * instantiated.
 */
public abstract class TriggersAdapter implements ITriggers
{

  public void reviewCreated( Review review )
  {
  }

  public void reviewPhaseChanging( Review review, Phase oldPhase, Phase newPhase, User actor )
  {
  }

  public void reviewPhaseChanged( Review review, Phase oldPhase, Phase newPhase, User actor )
  {
  }

  public void addedFiles( Review review, Changelist changelist )
  {
  }

  public void notificationSent( Notification notif )
  {
  }

  public void defectActivity( User actor, Defect defect )
  {
  }

  public void userCreated( User user )
  {
  }
}

/*
 * Fans every trigger event out to each registered ITriggers in registration order, so one object
 * can stand in wherever a single ITriggers is expected. addTrigger and removeTrigger maintain the
 * list, and each event method loops over it. Each delegate call sits in its own try, so an
 * exception from one trigger is logged as a warning and the remaining triggers still receive the
 * event.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps an {@link ArrayList} of implementations of {@link ITriggers} interface.
 * 
 */
public class TriggerList implements ITriggers
{
  private static final Log LOG = LogFactory.getLog( TriggerList.class );

  /**
   * Membership is tested with equals, so a trigger already present is ignored and each distinct
   * trigger gets an event at most once; the check is a linear scan.
   */
  public void addTrigger( ITriggers trigger )
  {
    if( !list.contains( trigger ) )
      list.add( trigger );
  }

  /**
   * Removes the first element equal to the argument; if none matches, the list is unchanged.
   */
  public void removeTrigger( ITriggers trigger )
  {
    list.remove( trigger );
  }

  public void reviewCreated( Review review )
  {
    // A trigger must not add or remove triggers on this list from inside a callback: the for-each
    // iterator would then throw ConcurrentModificationException from the loop header, which lies
    // outside the per-trigger try.
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.reviewCreated( review );
      }
      catch( Exception e )
      {
        // Only Exception is caught, so an Error raised by a trigger still stops delivery to the
        // triggers after it.
        LOG.warn( "Review created trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void reviewPhaseChanging( Review review, Phase oldPhase, Phase newPhase, User actor )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.reviewPhaseChanging( review, oldPhase, newPhase, actor );
      }
      catch( Exception e )
      {
        LOG.warn( "Review phase changing trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void reviewPhaseChanged( Review review, Phase oldPhase, Phase newPhase, User actor )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.reviewPhaseChanged( review, oldPhase, newPhase, actor );
      }
      catch( Exception e )
      {
        LOG.warn( "Review phase changed trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void addedFiles( Review review, Changelist changelist )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.addedFiles( review, changelist );
      }
      catch( Exception e )
      {
        LOG.warn( "Added files trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void notificationSent( Notification notif )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.notificationSent( notif );
      }
      catch( Exception e )
      {
        LOG.warn( "Notification sent trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void defectActivity( User actor, Defect defect )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.defectActivity( actor, defect );
      }
      catch( Exception e )
      {
        LOG.warn( "Defect activity trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  public void userCreated( User user )
  {
    for( ITriggers trigger : list )
    {
      try
      {
        trigger.userCreated( user );
      }
      catch( Exception e )
      {
        LOG.warn( "User creation trigger (" + trigger.getClass().getName() + ") threw exception", e );
      }
    }
  }

  /**
   * Holds the registered triggers in the order they were added, with no equal duplicates because
   * of the check in addTrigger.
   */
  private final ArrayList<ITriggers> list = new ArrayList<ITriggers>();
}

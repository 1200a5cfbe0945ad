/*
 * Defines the kinds of review event, each with a fixed numeric id, the expected type of each of
 * its two references, and whether each reference may be null. Every constant overrides accept to
 * turn a ReviewEvent's raw ref ids into typed values and pass them to the matching IEventVisitor
 * method. Most references are loaded through the event's engine, but phases, assignment states and
 * defect states are decoded from codes, and a rejection reason is read from the review itself.
 * validateRef1 and validateRef2 check a candidate reference against the declared type and
 * nullability. fromId finds a constant by id through a map built once over all constants.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.EnumSet;

public enum EventType {
  /**
   * Constructor arguments are, in order: id, ref1 type, whether ref1 may be null, ref2 type, and
   * whether ref2 may be null.
   */
  REDACT(1, Comment.class, false, User.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final Comment comment = reviewEvent.getEngine().loadEngineObjectById(Comment.class, reviewEvent.getRef1Id());
      final User user = reviewEvent.getEngine().loadEngineObjectById(User.class, reviewEvent.getRef2Id());
      return visitor.visitRedact(comment, user);
    }
  },
  SUBSCRIPTION_MATCHED(2, Subscription.class, false, User.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final Subscription subscription = reviewEvent.getEngine().loadEngineObjectById(Subscription.class, reviewEvent.getRef1Id());
      final User user = reviewEvent.getEngine().loadEngineObjectById(User.class, reviewEvent.getRef2Id());
      return visitor.visitSubscriptionMatched(subscription, user);
    }
  },
  /**
   * Here only the second reference, the Role, is declared nullable, so validateRef2(null) returns
   * true while validateRef1(null) returns false.
   */
  PARTICIPANT_USER_ROLE_SET(3, User.class, false, Role.class, true) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final User user = reviewEvent.getEngine().loadEngineObjectById(User.class, reviewEvent.getRef1Id());
      final Role role = reviewEvent.getEngine().loadEngineObjectById(Role.class, reviewEvent.getRef2Id());
      return visitor.visitParticipantUserRoleSet(user, role);
    }
  },
  /**
   * Both ref ids hold Phase database codes rather than object ids, so they are decoded with
   * Phase.fromDbCode instead of being loaded from the engine.
   */
  PHASE_CHANGED(4, Phase.class, false, Phase.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final Phase before = Phase.fromDbCode(reviewEvent.getRef1Id());
      final Phase after = Phase.fromDbCode(reviewEvent.getRef2Id());
      return visitor.visitPhaseChanged(before, after);
    }
  },
  /**
   * With a null ref2 type, validateRef2 accepts only null, whatever the nullable flag says,
   * because validateRef tests the type before the flag.
   */
  ATTACHMENT_ATTACHED(5, User.class, false, null, true) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final User user = reviewEvent.getEngine().loadEngineObjectById(User.class, reviewEvent.getRef1Id());
      return visitor.visitAttachmentAttached(user);
    }
  },
  ASSIGNMENT_STATE_CHANGED(6, User.class, false, AssignmentState.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      final User user = reviewEvent.getEngine().loadEngineObjectById(User.class, reviewEvent.getRef1Id());
      // The ref2 id stores the state's character code, so the int is cast to char before lookup;
      // for example, 65 becomes 'A'.
      final AssignmentState code = AssignmentState.fromCharacter((char)reviewEvent.getRef2Id().intValue());
      return visitor.visitAssignmentStateChanged(user, code);
    }
  },
  REVIEW_REJECTED(7, User.class, false, null, true) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Engine engine = reviewEvent.getEngine();
      final User user = engine.loadEngineObjectById(User.class, reviewEvent.getRef1Id());
      // The reason is not stored on the event; it is read from the review when the event is
      // visited, so it reflects the review's reject reason at that moment.
      String reason = reviewEvent.getReview().getRejectReason();
      return visitor.visitReviewRejected(user, reason);
    }
  },
  DEFECT_STATE_CHANGED(8, Defect.class, false, DefectState.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Engine engine = reviewEvent.getEngine();
      Defect defect = engine.loadEngineObjectById(Defect.class, reviewEvent.getRef1Id());
      // As with assignment states, the ref2 id is a character code narrowed to char before
      // Defect.getState decodes it.
      DefectState state = Defect.getState((char)reviewEvent.getRef2Id().intValue());

      return visitor.visitDefectStateChanged(defect, state);
    }
  },
  CHANGELIST_ADDED(9, Changelist.class, false, User.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Engine engine = reviewEvent.getEngine();
      Changelist changelist = engine.loadEngineObjectById(Changelist.class, reviewEvent.getRef1Id());
      User user = engine.loadEngineObjectById(User.class, reviewEvent.getRef2Id());

      return visitor.visitChangelistAdded(changelist, user);
    }
  },
  CHANGELIST_REMOVED(10, Changelist.class, false, User.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Engine engine = reviewEvent.getEngine();
      Changelist changelist = engine.loadEngineObjectById(Changelist.class, reviewEvent.getRef1Id());
      User user = engine.loadEngineObjectById(User.class, reviewEvent.getRef2Id());

      return visitor.visitChangelistRemoved(changelist, user);
    }
  },
  /**
   * The role is declared nullable here, whereas REVIEW_POOL_TAKEN, which has the same reference
   * types, requires it.
   */
  PARTICIPANT_REVIEW_POOL_ROLE_SET(11, Role.class, true, GroupDescription.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Role role = reviewEvent.getEngine().loadEngineObjectById(Role.class, reviewEvent.getRef1Id());
      GroupDescription group = reviewEvent.getEngine().loadEngineObjectById(GroupDescription.class, reviewEvent.getRef2Id());
      
      return visitor.visitParticipantReviewPoolRoleSet(role, group);
    }
  }, 
  REVIEW_POOL_TAKEN(12, Role.class, false, GroupDescription.class, false) {
    @Override
    public <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor) {
      Role role = reviewEvent.getEngine().loadEngineObjectById(Role.class, reviewEvent.getRef1Id());
      GroupDescription group = reviewEvent.getEngine().loadEngineObjectById(GroupDescription.class, reviewEvent.getRef2Id());
      
      return visitor.visitReviewPoolTaken(role, group);
    }
  };

  /**
   * One method per event constant, and accept returns whatever the chosen method returns as T;
   * adding a constant means adding a method here and in AbstractEventVisitor.
   */
  public interface IEventVisitor<T> {
    public T visitRedact(Comment comment, User user);
    public T visitAssignmentStateChanged(User user, AssignmentState code);
    public T visitSubscriptionMatched(Subscription subscription, User user);
    public T visitParticipantUserRoleSet(User user, Role role);
    public T visitPhaseChanged(Phase before, Phase after);
    public T visitAttachmentAttached(User user);
    public T visitReviewRejected(User user, String reason);
    public T visitDefectStateChanged(Defect defect, DefectState state);
    public T visitChangelistAdded(Changelist changelist, User user);
    public T visitChangelistRemoved(Changelist changelist, User user);
    public T visitParticipantReviewPoolRoleSet(Role role, GroupDescription group);
    public T visitReviewPoolTaken(Role role, GroupDescription group);
  }
  /**
   * Every method throws UnsupportedOperationException, so a subclass overrides only the events it
   * handles, and any other event fails loudly at dispatch instead of yielding a default.
   */
  public static class AbstractEventVisitor<T> implements IEventVisitor<T> {
    @Override
    public T visitRedact(Comment comment, User user)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitAssignmentStateChanged(User user, AssignmentState code)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitSubscriptionMatched(Subscription subscription, User user)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitParticipantUserRoleSet(User user, Role role)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitPhaseChanged(Phase before, Phase after)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitAttachmentAttached(User user) {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitReviewRejected(User user, String reason) {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitDefectStateChanged(Defect defect, DefectState state) {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitChangelistAdded(Changelist changelist, User user) {
      throw new UnsupportedOperationException();
    }

    @Override
    public T visitChangelistRemoved(Changelist changelist, User user) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public T visitParticipantReviewPoolRoleSet(Role role, GroupDescription group) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public T visitReviewPoolTaken(Role role, GroupDescription group) {
      throw new UnsupportedOperationException();
    }
    
  }

  /**
   * Must be unique across constants, because Maps.uniqueIndex throws IllegalArgumentException on
   * duplicate keys while the enum class initializes.
   */
  private final int eventTypeId;
  /**
   * A null type means the reference must be absent; see validateRef.
   */
  private final Class<? extends IHasId> ref1Type;
  private final Class<? extends IHasId> ref2Type;
  private final boolean ref1CanBeNull;
  private final boolean ref2CanBeNull;

  EventType(int eventTypeId, Class<? extends IHasId> ref1Type, boolean refEvent1CanBeNull, Class<? extends IHasId> ref2Type, boolean refEvent2CanBeNull)
  {
    this.eventTypeId = eventTypeId;
    this.ref1Type = ref1Type;
    this.ref2Type = ref2Type;
    this.ref1CanBeNull = refEvent1CanBeNull;
    this.ref2CanBeNull = refEvent2CanBeNull;
  }

  public boolean validateRef1(IHasId ref1)
  {
    return validateRef(ref1Type, ref1CanBeNull, ref1);
  }

  public boolean validateRef2(IHasId ref2)
  {
    return validateRef(ref2Type, ref2CanBeNull, ref2);
  }

  /**
   * Rules in order: a null type accepts only a null ref; otherwise a null ref is valid exactly
   * when the flag allows it; otherwise the ref must be an instance of the type. For example,
   * PARTICIPANT_USER_ROLE_SET.validateRef2 given a User returns false.
   */
  private static boolean validateRef(Class<?> refType, boolean refCanBeNull, IHasId ref)
  {
    if (refType == null)
    {
      return (ref == null);
    }

    if (ref == null)
    {
      return refCanBeNull;
    }

    return refType.isInstance(ref);
  }

  public static EventType fromId(int eventTypeId)
  {
    // Returns null for an id that no constant uses, since ImmutableMap.get returns null on a
    // missing key.
    return FROM_ID_MAP.get(eventTypeId);
  }

  public int getEventTypeId()
  {
    return eventTypeId;
  }

  public Class<? extends IHasId> getRef1Type()
  {
    return ref1Type;
  }

  public Class<? extends IHasId> getRef2Type()
  {
    return ref2Type;
  }

  /**
   * Static fields of an enum initialize after its constants, so EnumSet.allOf sees all of them
   * here, but fromId cannot be used from a constant's constructor because this map is still null
   * then.
   */
  private static ImmutableMap<Integer, EventType> FROM_ID_MAP = Maps.uniqueIndex(EnumSet.allOf(EventType.class),
      new Function<EventType, Integer>()
      {
        @Override
        public Integer apply(EventType from)
        {
          return from.getEventTypeId();
        }
      });

  /**
   * Implementations read the event's ref ids according to this constant's reference types, so an
   * event must be dispatched through the constant it was recorded with.
   */
  public abstract <T> T accept(ReviewEvent reviewEvent, IEventVisitor<T> visitor);
}

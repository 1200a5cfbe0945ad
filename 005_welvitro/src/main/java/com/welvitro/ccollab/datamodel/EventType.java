/*
 * Enumerates the kinds of review event, each with a numeric id, the class expected for each of its
 * two references and whether that reference may be null. The validateRef methods check a candidate
 * reference against those settings. fromId turns a stored id back into a constant through a map
 * built once at class load. Each constant's accept loads or decodes the event's two reference ids
 * and passes them to the matching visitor method.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.EnumSet;

public enum EventType
{
	/**
	 * The first reference is a comment and the second a user; neither may be null.
	 */
	REDACT(1, Comment.class, false, User.class, false)
	{
		public <T> T accept(ReviewEvent event, IEventVisitor<T> visitor)
		{
			Comment comment = event.getEngine().loadEngineObjectById(Comment.class, event.getRef1Id());
			User user = event.getEngine().loadEngineObjectById(User.class, event.getRef2Id());
			return visitor.visitRedact(comment, user);
		}
	},
	SUBSCRIPTION_MATCHED(2, Subscription.class, false, User.class, false)
	{

		@Override
		public <T> T accept(ReviewEvent event, IEventVisitor<T> visitor)
		{
			Subscription subscription = event.getEngine().loadEngineObjectById(Subscription.class, event.getRef1Id());
			User user = event.getEngine().loadEngineObjectById(User.class, event.getRef2Id());
			return visitor.visitSubscriptionMatched(subscription, user);
		}
	},
	/**
	 * The second reference, a role, may be null.
	 */
	PARTICIPANT_ROLE_SET(3, User.class, false, Role.class, true)
	{
		public <T> T accept(ReviewEvent event, IEventVisitor<T> visitor)
		{
			User user = event.getEngine().loadEngineObjectById(User.class, event.getRef1Id());
			Role role = event.getEngine().loadEngineObjectById(Role.class, event.getRef2Id());
			return visitor.visitParticipantRoleSet(user, role);
		}
	},
	PHASE_CHANGED(4, Phase.class, false, Phase.class, false)
	{

		@Override
		public <T> T accept(ReviewEvent event, IEventVisitor<T> visitor)
		{
			// Phase references hold phase database codes, so they are decoded with
			// Phase.fromDbCode rather than loaded as engine objects.
			Phase before = Phase.fromDbCode(event.getRef1Id());
			Phase after = Phase.fromDbCode(event.getRef2Id());
			return visitor.visitPhaseChanged(before, after);
		}
	},
	/**
	 * With no second reference type, validateRef2 accepts only null for this event.
	 */
	ATTACHMENT_ATTACHED(5, User.class, false, null, true)
	{
		public <T> T accept(ReviewEvent event, IEventVisitor<T> visitor)
		{
			// Only the first reference is read; ref2 is not consulted.
			User user = event.getEngine().loadEngineObjectById(User.class, event.getRef1Id());
			return visitor.visitAttachmentAttached(user);
		}
	};

	public interface IEventVisitor<T>
	{
		T visitRedact(Comment comment, User user);

		T visitSubscriptionMatched(Subscription subscription, User user);

		T visitParticipantRoleSet(User user, Role role);

		T visitPhaseChanged(Phase before, Phase after);

		T visitAttachmentAttached(User user);
	}
	
	/**
	 * Every method throws UnsupportedOperationException, so a subclass overrides only the event
	 * kinds it handles, and dispatching an unhandled kind fails at once.
	 */
	public static abstract class AbstractEventVisitor<T> implements IEventVisitor<T> {

		@Override
		public T visitRedact(Comment comment, User user)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T visitSubscriptionMatched(Subscription subscription, User user)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T visitParticipantRoleSet(User user, Role role)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T visitPhaseChanged(Phase before, Phase after)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T visitAttachmentAttached(User user)
		{
			throw new UnsupportedOperationException();
		}
	};

	private final int eventTypeId;
	private final Class<? extends IHasId> ref1Type;
	private final Class<? extends IHasId> ref2Type;
	private final boolean ref1CanBeNull;
	private final boolean ref2CanBeNull;

	private EventType(int eventTypeId, Class<? extends IHasId> ref1Type, boolean ref1CanBeNull,
		Class<? extends IHasId> ref2Type, boolean ref2CanBeNull)
	{
		this.eventTypeId = eventTypeId;
		this.ref1Type = ref1Type;
		this.ref2Type = ref2Type;
		this.ref1CanBeNull = ref1CanBeNull;
		this.ref2CanBeNull = ref2CanBeNull;
	}

	public boolean validateRef1(final IHasId ref1)
	{
		return validateRef(ref1Type, ref1CanBeNull, ref1);
	}

	public boolean validateRef2(final IHasId ref2)
	{
		return validateRef(ref2Type, ref2CanBeNull, ref2);
	}

	// A reference is valid if it is absent where no type is expected, null where null is allowed,
	// or an instance of the expected type.
	private static boolean validateRef(Class<?> refType, boolean refCanBeNull, IHasId ref)
	{
		// Example: ATTACHMENT_ATTACHED has a null ref2Type, so any non-null second reference is
		// rejected.
		if (refType == null)
			return ref == null;
		if (ref == null)
			return refCanBeNull;
		return refType.isInstance(ref);
	}

	/**
	 * Returns null for an id that matches no constant.
	 */
	public static EventType fromId(int eventTypeId)
	{
		return FROM_ID_MAP.get(eventTypeId);
	}

	/**
	 * Maps.uniqueIndex throws IllegalArgumentException if two constants share an id, so ids must
	 * stay distinct.
	 */
	private static final ImmutableMap<Integer, EventType> FROM_ID_MAP = Maps.uniqueIndex(EnumSet.allOf(EventType.class),
		new Function<EventType, Integer>()
		{
			public Integer apply(EventType from)
			{
				return from.getEventTypeId();
			}
		});

	public int getEventTypeId()
	{
		return eventTypeId;
	}

	/**
	 * Each constant overrides this and calls exactly one visitor method.
	 */
	public abstract <T> T accept(ReviewEvent event, IEventVisitor<T> visitor);
}

/*
 * Client-side summary of one conversation that keeps its unread flag, comment flags, overall
 * thread state and per-user thread states in step with newer copies of itself. updateFrom copies
 * each differing value from another instance into this one at once, and returns the listener
 * notifications as deferred IUpdate tasks, so the caller decides when listeners hear of the
 * change. Two listener sets exist: general listeners for the flags and overall state, and
 * per-participant listeners keyed by IReviewParticipant for per-user states. The @Convert fields
 * carry the data, while the back reference to the owning file is set afterwards through
 * initBackReferences.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ListenerMultiMap;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Convertible
public class DMConversationSummary extends AbstractDMConversation implements IConversationSummary, IUpdateable<DMConversationSummary>,
		IsSerializable
{

	/**
	 * file and firstEntryId are GwtTransient, so GWT RPC leaves them out; they are filled by the
	 * public constructor and initBackReferences.
	 */
	@GwtTransient
	private DMReviewSummaryFile file;
	@GwtTransient
	private int firstEntryId;

	/**
	 * Listeners are per instance and are not carried over by copy, which starts with empty sets.
	 */
	@GwtTransient
	private final ListenerList<IConversationSummaryListener> listeners = new ListenerList<IConversationSummaryListener>();

	/**
	 * Keyed by participant; updateFrom maps a changed user id back to the participant whose user
	 * has that id, to find which listeners to notify.
	 */
	@GwtTransient
	private final ListenerMultiMap<IReviewParticipant, IConversationSummaryStateListener> stateListeners = ListenerMultiMap.create();

	@Convert
	private	ILocator locator;
	@Convert
	private	boolean isUnread;
	@Convert
	private	UserThreadState state;
    @Convert(since = 7010)
	private boolean containsUserComment;
	@Convert(since = 13000)
	private boolean conversionCommentsOnly;
	/**
	 * Thread state per user id; an absent entry reads as NO_COMMENT through getState(int).
	 */
	@Convert
	private	HashMap<Integer, UserThreadState> states;

	/**
	 * No-argument constructor used by GWT serialization, which requires one.
	 */
	private DMConversationSummary()
	{}

	public DMConversationSummary(AbstractDMConversation.InitData superInitData,
								ILocator locator, boolean isUnread, boolean containsUserComment, boolean conversionCommentsOnly, 
								UserThreadState state, HashMap<Integer, UserThreadState> states, int firstEntryId)
	{
		super(superInitData);
		this.locator = locator;
		this.isUnread = isUnread;
		this.state = state;
		this.states = states;
		this.containsUserComment = containsUserComment;
		this.conversionCommentsOnly = conversionCommentsOnly;
		this.firstEntryId = firstEntryId;
	}

	/**
	 * Must be called after construction, or after deserialization, before getFile returns anything
	 * but null.
	 */
	protected void initBackReferences(DMReviewSummaryFile file)
	{
		this.file = file;
	}

	/**
	 * Each differing field is written into this instance straight away, but listeners are only
	 * told when the caller runs the returned tasks. The tasks read the fields when run, so they
	 * report the value current at that time. An empty list means nothing changed.
	 */
	@Override // IUpdateable<DMConversationSummary>
	public ArrayList<IUpdate> updateFrom(DMConversationSummary other)
	{
		if (other == null)
			throw new IllegalArgumentException("updateFrom(null) not valid.");

		final ArrayList<IUpdate> updates = Lists.newArrayList();

		if (other.isUnread != this.isUnread)
		{
			this.isUnread = other.isUnread;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IConversationSummaryListener listener : listeners.getListeners())
					{
						listener.unreadStateChanged(DMConversationSummary.this, isUnread);
					}
				}
			});
		}

        if (other.containsUserComment != this.containsUserComment)
		{
            this.containsUserComment = other.containsUserComment;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IConversationSummaryListener listener : listeners.getListeners())
					{
                        listener.containsUserCommentChanged(DMConversationSummary.this, containsUserComment);
					}
				}
			});
		}


		// A null state in the other copy leaves this state as it is, rather than clearing it.
		if (other.state != null && !other.state.equals(this.state))
		{
			this.state = other.state;
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IConversationSummaryListener listener : listeners.getListeners())
					{
						listener.stateChanged(DMConversationSummary.this, state);
					}
				}
			});
		}

		// Per-user states are merged in place, so the map this instance already holds is the one
		// that changes.
		if (other.states != null && !other.states.equals(this.states))
		{
			// Drops users that the other copy no longer has; no listener is told of removed users.
			states.keySet().retainAll(other.states.keySet());
			HashMap<Integer, UserThreadState> newStates = new HashMap<Integer, UserThreadState>(other.states);
			// newStates keeps only users this map lacks, so users that exist in both maps are not
			// overwritten here.
			newStates.keySet().removeAll(this.states.keySet());
			// Added users already hold the other copy's state, so the loop below finds no
			// difference for them and fires no notification.
			this.states.putAll(newStates);
			// Example: this {1:A, 2:B}, other {2:C, 3:D}. After the merge steps the map is {2:B,
			// 3:D}; the loop then sets 2 to C and queues one notification, for user 2.
			for (Map.Entry<Integer, UserThreadState> entry : this.states.entrySet())
			{
				Integer userId = entry.getKey();
				UserThreadState thisState = entry.getValue();
				final UserThreadState otherState = other.states.get(userId);
				Map<Integer, IReviewParticipant> participantByUserId = null;
				if (otherState != null && !otherState.equals(thisState))
				{
					// Replaces the value of a key that is already present, which does not change
					// the map's structure, so iterating the entry set stays valid.
					this.states.put(userId, otherState);
					if(participantByUserId == null)
					{
						// Only participants that have a user can be indexed by user id.
						Iterable<IReviewParticipant> userParticipants = Iterables.filter(stateListeners.getListeners().keySet(),
								new Predicate<IReviewParticipant>() {
							@Override
							public boolean apply(IReviewParticipant participant) {
								return participant.getUser() != null;
							}
						});
						// Guava's uniqueIndex throws IllegalArgumentException if two listened
						// participants have the same user id.
						participantByUserId = Maps.uniqueIndex(userParticipants, new Function<IReviewParticipant, Integer>() {
							public Integer apply(IReviewParticipant participant) {
								return participant.getUser().getId();
							}
						});
					}

					// Holds null when no state listener is registered for a participant with this
					// user id.
					final IReviewParticipant participant = participantByUserId.get(userId);
					updates.add(new IUpdate()
					{

						@Override
						public void run()
						{
							for (IConversationSummaryStateListener listener : stateListeners.getListeners(participant))
							{
								listener.stateChanged(DMConversationSummary.this, participant, otherState);
							}
						}
					});
				}
			}
		}

		return updates;
	}

	@Override
	public DMConversationSummary copy()
	{
		// The states map is copied so that updateFrom on either object does not change the other;
		// locator and the other values are passed as they are.
		HashMap<Integer, UserThreadState> states = Maps.newHashMap(this.states);
		DMConversationSummary newConversationSummary = new DMConversationSummary(
			getInitData(),
			locator,
			isUnread,
			containsUserComment,
			conversionCommentsOnly,
			state,
			states,
			firstEntryId
		);
		// Keeps the copy attached to the same owning file.
		newConversationSummary.initBackReferences(this.file);
		return newConversationSummary;
	}

	@Override
	public DMReviewSummaryFile getFile()
	{
		return file;
	}

	@Override
	public ILocator getLocator()
	{
		return locator;
	}

	@Override
	public int getFirstEntryId()
	{
		return firstEntryId;
	}

	@Override
	public boolean isUnread()
	{
		return isUnread;
	}

    @Override
    public boolean containsUserComment() {
        return containsUserComment;
    }

	@Override
	public boolean conversionCommentsOnly()
	{
		return conversionCommentsOnly;
	}

	@Override
	public UserThreadState getState()
	{
		// Never returns null; a missing overall state reads as NO_COMMENT.
		return MoreObjects.firstNonNull(state, UserThreadState.NO_COMMENT);
	}

	public HashMap<Integer, UserThreadState> getStates()
	{
		return states;
	}

	@Override
	public UserThreadState getState(IReviewParticipant participant)
	{
		// Only DMReviewParticipant instances are accepted here; any other implementation fails the
		// cast with ClassCastException.
		return getState(((DMReviewParticipant) participant).getUserId());
	}

	@Override
	public UserThreadState getState(int participantUserId)
	{
		// Example: with states {5: X}, getState(5) is X and getState(7) is NO_COMMENT.
		return MoreObjects.firstNonNull(states.get(participantUserId),
				UserThreadState.NO_COMMENT);
	}

	@Override
	public void addConversationSummaryListener(
			IConversationSummaryListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeConversationSummaryListener(
			IConversationSummaryListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void addConversationSummaryStateListener(
			IReviewParticipant participant,
			IConversationSummaryStateListener listener)
	{
		stateListeners.put(participant, listener);
	}

	@Override
	public void removeConversationSummaryStateListener(
			IReviewParticipant participant,
			IConversationSummaryStateListener listener)
	{
		stateListeners.remove(participant, listener);
	}
	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("locator", locator);
		builder.append("isUnread", isUnread);
        builder.append("containsUserComment", containsUserComment);
		builder.append("state", state);
		builder.append("states", states);
		return builder.toString();
	}

	/**
	 * Reconciles a list of summaries against a newer list through DmUtils.updateIndelible, using
	 * the COMPARATOR visible from the supertype; addHandler builds the update used for entries
	 * that are added.
	 */
	static ArrayList<IUpdate> update(
			ArrayList<DMConversationSummary> convos,
			ArrayList<DMConversationSummary> otherConvos,
			Function<ArrayList<DMConversationSummary>, IUpdate> addHandler)
	{
		return DmUtils.updateIndelible(convos, otherConvos, addHandler, COMPARATOR);
	}
}

/*
 * Client-side summary of one chat thread: its locator, an unread flag, the current user's state
 * and a map from each assigned user's id to that user's state. It is built from a ChatThread plus
 * the review assignments. updateFrom then merges a newer summary into it. updateFrom changes
 * fields at once but returns deferred IUpdate tasks that notify listeners only when run. There are
 * two listener kinds: general summary listeners, and per-participant state listeners keyed by user
 * id. listenerParticipants remembers which participant object to hand to those state listeners.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.IConversationSummaryStateListener;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ListenerMultiMap;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.commons.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMConversationSummary extends AbstractDMConversation implements IConversationSummary, IUpdateable<DMConversationSummary> {
	@NoToString
	private final ListenerList<IConversationSummaryListener> listeners = new ListenerList<IConversationSummaryListener>();
	@NoToString
	private final ListenerMultiMap<Integer, IConversationSummaryStateListener> stateListeners = new ListenerMultiMap<Integer, IConversationSummaryStateListener>();
	@NoToString
	private final Map<Integer, IReviewParticipant> listenerParticipants = new HashMap<Integer, IReviewParticipant>();

	/**
	 * Not converted and never assigned in this class; being package-visible lets other classes in
	 * the package set it.
	 */
	@NoToString
	DMReviewSummaryFile file;
	@Convert
	private final ILocator locator;
	@Convert
	private boolean isUnread;
	@Convert
	private ChatThread.UserThreadState state;
	/**
	 * Maps user id to that user's thread state, with one entry per assigned user at construction.
	 */
	@Convert
	private Map<Integer, ChatThread.UserThreadState> states;
	
	// for convert
	@SuppressWarnings("unused")
	private DMConversationSummary() {
		// All converted fields start empty here and are expected to be filled by the conversion
		// library.
		locator = null;
		isUnread = false;
		state = null;
		states = null;
	}

	public DMConversationSummary(ChatThread conversation, List<Assignment> assignments, User currentUser) {
		super(conversation);
		locator = conversation.getLocator();
		// A negative index means nothing is unread; for example, an index of 0 (the first comment
		// is unread) gives true.
		isUnread = conversation.getFirstUnreadComment(currentUser) > -1;
		state = conversation.getUserState(currentUser, false);
		states = new HashMap<Integer, ChatThread.UserThreadState>(assignments.size());
		// Assignments that share a user collapse into one entry, because the map is keyed by user
		// id and a later one overwrites an earlier one.
		for (final Assignment assignment : assignments) {
			User user = assignment.getUser(); 
			states.put(user.getId(), conversation.getUserState(user, true));
		}
	}

	@Override
	public List<IUpdate> updateFrom(DMConversationSummary other) {
		if (other == null) {
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}
		List<IUpdate> updates = Lists.newArrayList();

		// The flag is copied and a notification queued only when it actually differs.
		if (other.isUnread != this.isUnread) {
			this.isUnread = other.isUnread;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationSummaryListener listener : listeners.getListeners()) {
						listener.unreadStateChanged(DMConversationSummary.this, isUnread);
					}
				}
			});
		}

		// A null state in the newer summary is ignored, so an update never clears a known state
		// back to null.
		if (other.state != null && !other.state.equals(this.state)) {
			this.state = other.state;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IConversationSummaryListener listener : listeners.getListeners()) {
						listener.stateChanged(DMConversationSummary.this, state);
					}
				}
			});
		}

		if (other.states != null && !other.states.equals(this.states)) {
			// The merge drops users absent from the newer map and adds new users silently, then
			// notifies only for changed values. Example: this {1:A, 2:B} and other {2:C, 3:D}:
			// retainAll gives {2:B}, newStates becomes {3:D}, putAll gives {2:B, 3:D}, and the
			// loop then replaces 2 with C and queues one event; 3 already equals D, so no event
			// fires.
			this.states.keySet().retainAll(other.states.keySet());
			Map<Integer, ChatThread.UserThreadState> newStates = new HashMap<Integer, ChatThread.UserThreadState>(other.states); 
			newStates.keySet().removeAll(this.states.keySet());
			this.states.putAll(newStates);
			for (Map.Entry<Integer, ChatThread.UserThreadState> entry : states.entrySet()) {
				final Integer userId = entry.getKey();
				final ChatThread.UserThreadState thisState = entry.getValue();
				ChatThread.UserThreadState otherState = other.states.get(userId); 
				if (otherState != null && !otherState.equals(thisState)) {
					// Replacing the value of an existing key is not a structural change, so the
					// HashMap's entrySet iteration continues without a
					// ConcurrentModificationException.
					this.states.put(userId, otherState);
					// The participant is captured at merge time and may be null if no state
					// listener was registered for this user.
					final IReviewParticipant participant = listenerParticipants.get(userId);
					final ChatThread.UserThreadState otherState2 = otherState;  
					updates.add(new IUpdate() {
						@Override
						public void run() {
							// Listeners are looked up when the task runs, not when it was queued,
							// so registrations made in between are included.
							List<IConversationSummaryStateListener> listeners = stateListeners.getListeners(userId);
							for (IConversationSummaryStateListener listener : listeners) {
								listener.stateChanged(DMConversationSummary.this, participant, otherState2);
							}					
						}
					});
				}
			}
		}
		return updates;
	}

	@Override
	public DMConversationSummary clone() {
		DMConversationSummary newConversation;

		try {
			newConversation = (DMConversationSummary) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		// The states map is copied so that merging into one object does not alter the other. The
		// final listener collections are still shared by reference with the original.
		newConversation.states = new HashMap<Integer, ChatThread.UserThreadState>(states);

		return newConversation;
	}

	public DMReviewSummaryFile getFile() {
		return file;
	}

	@Override
	public ILocator getLocator() {
		return locator;
	}

	@Override
	public boolean isUnread() {
		return isUnread;
	}

	@Override
	public ChatThread.UserThreadState getState() {
		// A missing state is reported as NO_COMMENT.
		return (ChatThread.UserThreadState) ObjectUtils.defaultIfNull(state, ChatThread.UserThreadState.NO_COMMENT);
	}

	@Override
	public ChatThread.UserThreadState getState(IReviewParticipant forParticipant) {
		// The participant must be a DMReviewParticipant or the cast throws. A user with no entry
		// yields NO_COMMENT.
		return (ChatThread.UserThreadState) ObjectUtils.defaultIfNull(states.get(((DMReviewParticipant) forParticipant).getUserId()), ChatThread.UserThreadState.NO_COMMENT);
	}

	@Override
	public void addConversationSummaryListener(IConversationSummaryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConversationSummaryListener(IConversationSummaryListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
		Integer userId = ((DMReviewParticipant) participant).getUserId();
		stateListeners.put(userId, listener);
		// The participant is remembered per user id so that updateFrom can pass it to state
		// listeners. A later registration for the same user replaces the earlier participant.
		listenerParticipants.put(userId, participant);
	}

	@Override
	public void removeConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
		Integer userId = ((DMReviewParticipant) participant).getUserId();
		stateListeners.remove(userId, listener);
		List<IConversationSummaryStateListener> otherListeners = stateListeners.getListeners(userId);
		// The participant entry is dropped only once no state listener remains for that user.
		if (otherListeners.size() == 0) {
			listenerParticipants.remove(userId);
		}
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder2 builder = new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE);
		return builder.toString();
	}

	/**
	 * This update method updates the current content provider collection with content of updates parameter. The 
	 * assumptions are that those collections can only grow and never shrink.
	 * 
	 * @param convos current collection to update
	 * @param otherConvos update collection
	 * @param addHandler will be called if new elements are added to the collection
	 * @return
	 */
	static List<IUpdate> update(List<DMConversationSummary> convos, List<DMConversationSummary> otherConvos, Function<List<DMConversationSummary>, IUpdate> addHandler) {
		return DmUtils.updateIndelible(convos, otherConvos, addHandler, COMPARATOR);
	}

}

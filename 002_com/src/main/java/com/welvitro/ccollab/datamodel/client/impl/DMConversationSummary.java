/*
 * Holds one conversation's summary for a review file: its locator, unread flag, whether it
 * contains a user comment, an overall state and a per-user-id map of states. It merges fresher
 * snapshots of the same conversation into itself. updateFrom compares a snapshot field by field
 * and overwrites changed fields at once. It returns deferred IUpdate actions that notify listeners
 * only when the caller runs them. Plain listeners hear unread, comment and overall-state changes,
 * while state listeners are registered per IReviewParticipant and hear that user's state changes.
 * The owning file is attached after construction through initBackReferences, and copy repeats that
 * step for its result.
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
public class DMConversationSummary extends AbstractDMConversation implements IConversationSummary, IUpdateable<DMConversationSummary>, IsSerializable {
    @GwtTransient
    private DMReviewSummaryFile file;
    @GwtTransient
    private int firstEntryId;
    @GwtTransient
    private final ListenerList<IConversationSummaryListener> listeners = new ListenerList<IConversationSummaryListener>();
    @GwtTransient
    private final ListenerMultiMap<IReviewParticipant, IConversationSummaryStateListener> stateListeners = ListenerMultiMap.create();

    @Convert
    private ILocator locator;
    @Convert
    private boolean isUnread;
    @Convert
    private UserThreadState state;
    @Convert(since = 7010)
    private boolean containsUserComment;
    /**
     * The map is shared by reference with the constructor argument and with getStates callers, and
     * updateFrom edits it in place, so those holders see every merge.
     */
    @Convert
    private HashMap<Integer, UserThreadState> states; // user id to state

    /**
     * No-argument constructor for deserialization; every field stays at its default, so states is
     * null and getState(int) would fail until it is filled.
     */
    private DMConversationSummary() {
    }

    public DMConversationSummary(InitData superInitData,
                                 ILocator locator,
                                 boolean isUnread,
                                 boolean containsUserComment,
                                 UserThreadState state,
                                 HashMap<Integer, UserThreadState> states,
                                 int firstEntryId) {
        super(superInitData);
        this.locator = locator;
        this.isUnread = isUnread;
        this.state = state;
        this.states = states;
        this.containsUserComment = containsUserComment;
        this.firstEntryId = firstEntryId;
    }

    protected void initBackReferences(DMReviewSummaryFile file) {
        this.file = file;
    }

    /**
     * Each notification closure reads this object's fields when it runs, not when it is queued, so
     * it reports whatever value is current at that moment.
     */
    public ArrayList<IUpdate> updateFrom(final DMConversationSummary other) {
        if (other == null) {
            throw new IllegalArgumentException("updateFrom(null) not valid.");
        }
        ArrayList<IUpdate> updates = Lists.newArrayList();
        if (other.isUnread != isUnread) {
            isUnread = other.isUnread;
            updates.add(new IUpdate() {
                public void run() {
                    for (IConversationSummaryListener listener : listeners.getListeners()) {
                        listener.unreadStateChanged(DMConversationSummary.this, isUnread);
                    }
                }
            });
        }
        if (other.containsUserComment != containsUserComment) {
            containsUserComment = other.containsUserComment;
            updates.add(new IUpdate() {
                public void run() {
                    for (IConversationSummaryListener listener : listeners.getListeners()) {
                        listener.containsUserCommentChanged(DMConversationSummary.this, containsUserComment);
                    }
                }
            });
        }

        // A null state in the snapshot means no information and keeps the current one; the overall
        // state therefore cannot be reset to null through this method.
        if (other.state != null && !other.state.equals(state)) {
            state = other.state;
            updates.add(new IUpdate() {
                public void run() {
                    for (IConversationSummaryListener listener : listeners.getListeners()) {
                        listener.stateChanged(DMConversationSummary.this, state);
                    }
                }
            });
        }

        // Merge in three steps: drop user ids the snapshot lacks, add ids only the snapshot has,
        // then overwrite differing values. For example, this {1:A, 2:B} and snapshot {2:C, 3:D}
        // give {2:B} after retainAll, then {2:B, 3:D} after putAll, and the loop sets 2 to C. Only
        // user 2 is notified; removed and newly added users produce no notification. This branch
        // needs this.states to be non-null.
        if (other.states != null && !other.states.equals(states)) {
            states.keySet().retainAll(other.states.keySet());
            HashMap<Integer, UserThreadState> newStates = new HashMap<Integer, UserThreadState>(other.states); // so we don't change other.states
            newStates.keySet().removeAll(states.keySet());
            states.putAll(newStates);

            // Replacing the value of a key that already exists is not a structural change to a
            // HashMap, so the put inside this loop does not break the iteration.
            for (Map.Entry<Integer, UserThreadState> entry : states.entrySet()) {
                Integer userId = entry.getKey();
                UserThreadState thisState = entry.getValue();
                final UserThreadState otherState = other.states.get(userId);
                // Declared inside the loop, so the participant index is built afresh for each
                // entry whose state changed.
                Map<Integer, IReviewParticipant> participantByUserId = null;
                if (otherState != null && !otherState.equals(thisState)) {
                    states.put(userId, otherState);
                    if (participantByUserId == null) {
                        // Only participants that currently have state listeners and a non-null
                        // user are indexed; Guava's uniqueIndex throws IllegalArgumentException if
                        // two of them share a user id.
                        Iterable<IReviewParticipant> userParticipants =
                                Iterables.filter(stateListeners.getListeners().keySet(), new Predicate<IReviewParticipant>() {

                            public boolean apply(IReviewParticipant participant) {
                                return participant.getUser() != null;
                            }
                        });
                        participantByUserId = Maps.uniqueIndex(userParticipants, new Function<IReviewParticipant,Integer>() {

                            public Integer apply(IReviewParticipant participant) {
                                return participant.getUser().getId();
                            }
                        });
                    }
                    final IReviewParticipant participant = participantByUserId.get(userId);
                    updates.add(new IUpdate() {
                        public void run() {
                            for (IConversationSummaryStateListener listener : stateListeners.getListeners(participant)) {
                                listener.stateChanged(DMConversationSummary.this, participant, otherState);
                            }
                        }
                    });
                }
            }
        }
        return updates;
    }

    /**
     * Creates a shallow copy of this conversation summary.
     *
     * All fields should refer to the same underlying objects, though the map of user id to state may
     * be different.  Modifying the map of states will not modify the map on this.  If later elements
     * of the map are modified, they _would_ modify the map on this.
     *
     * @return A copy of this conversation summary, without any listeners, but with appropriate back
     * references.
     */
    public DMConversationSummary copy() {
        HashMap<Integer, UserThreadState> states = Maps.newHashMap(this.states);
        // getInitData hands the inherited fields to the copy, and firstEntryId is carried over
        // even though it is not marked @Convert.
        DMConversationSummary newConversationSummary = new DMConversationSummary(getInitData(), locator, isUnread, containsUserComment, state, states, firstEntryId);
        newConversationSummary.initBackReferences(file);
        return newConversationSummary;
    }

    public DMReviewSummaryFile getFile() {
        return file;
    }

    public ILocator getLocator() {
        return locator;
    }

    public int getFirstEntryId() {
        return firstEntryId;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public boolean containsUserComment() {
        return containsUserComment;
    }

    public UserThreadState getState() {
        // Falls back to NO_COMMENT when no overall state has been set, for example on an instance
        // built by the no-argument constructor.
        return MoreObjects.firstNonNull(state, UserThreadState.NO_COMMENT);
    }

    public HashMap<Integer, UserThreadState> getStates() {
        return states;
    }

    public UserThreadState getState(IReviewParticipant participant) {
        // Accepts only DMReviewParticipant instances; any other IReviewParticipant implementation
        // throws ClassCastException here.
        return getState(((DMReviewParticipant) participant).getUserId());
    }

    public UserThreadState getState(int participantUserId) {
        return MoreObjects.firstNonNull(states.get(participantUserId), UserThreadState.NO_COMMENT);
    }

    public void addConversationSummaryListener(IConversationSummaryListener listener) {
        listeners.add(listener);
    }

    public void removeConversationSummaryListener(IConversationSummaryListener listener) {
        listeners.remove(listener);
    }

    public void addConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
        // updateFrom finds these listeners by the participant's user id, so a listener fires only
        // if its participant has a user whose id is a key in the states map.
        stateListeners.put(participant, listener);
    }

    public void removeConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
        stateListeners.remove(participant, listener);
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        // The file and firstEntryId are not included in this output.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("locator", locator);
        builder.append("isUnread", isUnread);
        builder.append("containsUserComment", containsUserComment);
        builder.append("state", state);
        builder.append("states", states);
        return builder.toString();
    }

    static ArrayList<IUpdate> update(ArrayList<DMConversationSummary> convos, ArrayList<DMConversationSummary> otherConvos,
            Function<ArrayList<DMConversationSummary>, IUpdate> addHandler) {
        // Reconciling the two lists is left to DmUtils.updateIndelible, ordered by the inherited
        // COMPARATOR, with addHandler passed straight through.
        return DmUtils.updateIndelible(convos, otherConvos, addHandler, COMPARATOR);
    }
}

/*
 * Holds one review participant's user id, role id, assignment state, reason for refusing a poke
 * and custom field values. It is built either from a server-side Assignment or, through the
 * private no-argument constructor, by the Convert framework. getUser, getRole and getDebugName
 * resolve ids through the reviewSummary back-reference, so that reference must be set before they
 * are called. updateFrom copies changed values from a newer copy into this object at once, but
 * returns the listener notifications as IUpdate tasks, so the caller chooses when listeners hear
 * about them.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewParticipantListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMReviewParticipant implements IReviewParticipant, IUpdateable<DMReviewParticipant> {
    @NoToString
    private final ListenerList<IReviewParticipantListener> listeners = new ListenerList<IReviewParticipantListener>();

    /**
     * Package-visible so DMReviewSummary can set it, in initBackReferences and when a participant
     * arrives through an update; the public constructor leaves it null.
     */
    @NoToString
    DMReviewSummary reviewSummary;

    @Convert
    private final Integer userId;

    @Convert
    private final String poolGroupGuid = null;

    @Convert
    private Integer roleId;

    @Convert
    private AssignmentState state;

    @Convert
    private String whyNotAllowedToPoke;

    /**
     * Keys are custom field titles, matching the lookup in getCustomFieldValue.
     */
    @Convert
    private Map<String, Set<String>> customFieldValues;

    @NoToString
    private final CustomFieldTargetHelper customFieldsHelper;

    /** Required for Convert. */
    @SuppressWarnings("UnusedDeclaration")
    private DMReviewParticipant() {
        // userId is final, so this constructor must give it a value.
        userId = null;
        customFieldsHelper = new CustomFieldTargetHelper(this);
    }

    public DMReviewParticipant(Assignment assignment, List<DMCustomField> participantCustomFields,
                               User currentUser) {
        customFieldsHelper = new CustomFieldTargetHelper(this);

        User user = assignment.getUser();
        userId = user.getId();
        roleId = assignment.getRole().getId();
        state = assignment.getState();
        // The reason is computed for currentUser, so the stored text is specific to the viewing
        // user.
        whyNotAllowedToPoke = assignment.whyIsNotAllowedToBePokedBy(currentUser);

        // The values are read from the review's participant fields for this user, using the
        // template field definitions the caller passes in.
        customFieldValues = DMCustomField.getValues(participantCustomFields, assignment.getReview().getParticipantFields(), user);
    }

    /**
     * A null role or state in other means no change, but a null poke reason does count as a value
     * and clears the current one. Fields are overwritten immediately; only the listener calls are
     * deferred into the returned tasks, in the order role, state, poke reason, custom fields.
     */
    @Override
    public List<IUpdate> updateFrom(DMReviewParticipant other) {
        if (other == null) {
            throw new IllegalArgumentException("updateFrom(null) not valid.");
        }
        List<IUpdate> updates = Lists.newArrayList();

        // Example: roleId 3 and other.roleId 5 sets roleId to 5 and queues one roleChanged task;
        // equal ids queue nothing.
        if (other.roleId != null && !other.roleId.equals(roleId)) {
            roleId = other.roleId;
            updates.add(new IUpdate() {
                @Override public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        // The role is resolved when the task runs, from roleId at that moment, so
                        // reviewSummary and its template must be reachable then.
                        listener.roleChanged(DMReviewParticipant.this, getRole(roleId));
                    }
                }
            });
        }

        // Enum constants are compared by identity.
        if (other.state != null && other.state != state) {
            state = other.state;
            updates.add(new IUpdate() {
                @Override public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.stateChanged(DMReviewParticipant.this, state);
                    }
                }
            });
        }

        // StringUtils.equals treats two nulls as equal, so going from null to null queues nothing.
        if (!StringUtils.equals(other.whyNotAllowedToPoke, whyNotAllowedToPoke)) {
            whyNotAllowedToPoke = other.whyNotAllowedToPoke;
            updates.add(new IUpdate() {
                @Override public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToPokeChanged(DMReviewParticipant.this, whyNotAllowedToPoke);
                    }
                }
            });
        }

        if (other.customFieldValues != null) {
            updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));
        }

        return updates;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the listener list, the custom field
     * map and the helper, whose target is still this original.
     */
    @Override
    public DMReviewParticipant clone() {
        try {
            return (DMReviewParticipant) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    Integer getUserId() {
        return userId;
    }

    @Override
    public DMContributor getUser() {
        // Resolves the id through the summary, so it fails with a NullPointerException while
        // reviewSummary is unset.
        return reviewSummary.getUser(userId);
    }

    @Override
    public DMRole getRole() {
        return getRole(roleId);
    }

    /**
     * Matches on the full id. Throws if no role matches. A null roleId fails when it is unboxed.
     */
    private DMRole getRole(int roleId) {
        // Linear search of the template's roles; the first role with a matching id is returned.
        for (DMRole role : reviewSummary.getGeneralInfo().getTemplate().getRoles()) {
            if (role.getId() == roleId) {
                return role;
            }
        }
        throw new RuntimeException("No Role with id '" + roleId + "'");
    }

    @Override
    public AssignmentState getState() {
        return state;
    }

    @Override
    public String getWhyNotAllowedToPoke() {
        return whyNotAllowedToPoke;
    }

    @Override
    public void addParticipantListener(IReviewParticipantListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeParticipantListener(IReviewParticipantListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getDebugName() {
        // Needs both the role and the user to resolve, so it has the same back-reference
        // requirement as getRole and getUser.
        return getRole().getName() + " " + getUser().getDisplayName();
    }

    @Override
    public Set<String> getCustomFieldValue(ICustomField customField) {
        // Returns null when no value is stored under that field's title.
        return customFieldValues.get(customField.getTitle());
    }

    @Override
    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldsHelper.addCustomFieldListener(customField, listener);
    }

    @Override
    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldsHelper.removeCustomFieldListener(customField, listener);
    }

    /**
     * Orders participants by user initials; equal initials compare as 0. For example, "AA" sorts
     * before "AB".
     */
    public static final Comparator<IReviewParticipant> ALPHA_BY_INITIALS = new Comparator<IReviewParticipant>() {
        @Override
        public int compare(IReviewParticipant part1, IReviewParticipant part2) {
            return part1.getUser().getInitials().compareTo(part2.getUser().getInitials());
        }
    };

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}

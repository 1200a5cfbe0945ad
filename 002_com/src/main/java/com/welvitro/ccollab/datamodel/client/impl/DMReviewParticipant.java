/*
 * Holds the per-review settings of one participant: a user id or a pool group, a role id, an
 * assignment state, contact details, reasons why actions on the participant are refused, a ticket
 * link, a signature status and custom field values. The user and the role are not stored as
 * objects. They are resolved through the DMReviewSummary back reference, so initBackReferences
 * must run before getUser, getRole, getDisplayName or getDebugName are used with a non-null user
 * or role id. updateFrom merges a newer snapshot: it changes fields at once and returns IUpdate
 * entries that notify the listeners when the caller runs them. Custom field changes are merged and
 * announced through CustomFieldTargetHelper.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Object for being able to know the configuration of a participant.
 * User information is not stored here, instead {@link #getUser()} pulls it from the {@link DMReviewSummary}.
 */
@Convertible
public class DMReviewParticipant implements IReviewParticipant, IUpdateable<DMReviewParticipant>, IsSerializable {

    /**
     * Not serialized, so every instance, copies included, starts with an empty list of its own.
     */
    @GwtTransient
    final private ListenerList<IReviewParticipantListener> listeners = new ListenerList<IReviewParticipantListener>();

    /**
     * Null after deserialization until initBackReferences sets it. getUser and getRole dereference
     * it.
     */
    @GwtTransient
    private DMReviewSummary reviewSummary;

    @Convert private Integer userId;

    @Deprecated
    @Convert(deprecated = 8000)
    @GwtTransient
    private final String poolGroupGuid = null;
    
    @Convert(since = 8000)
    private DMGroup poolGroup;

    @Convert private Integer roleId;

    @Convert private AssignmentState state;

    @Convert(since = 7001)
    private String email;

    @Convert(since = 7001)
    private String phoneNumber;

    @Convert private String whyNotAllowedToPoke;

    @Convert(since = 8000)
    private String whyNotAllowedToRemove;

    @Convert(since = 8000)
    private String whyNotAllowedToTake;

    @Convert(since = 8002)
    private String whyNotAllowedToChangeRole;

    @Convert(since = 8002)
    private String whyNotAllowedToAccess;

    @Convert(since = 9200)
    private String whyNotAllowedToCreateJiraTicket;

    @Convert(since = 9200)
    private String jiraTicketLink;

    @Convert(since = 7201)
    private SignatureStatus signatureStatus;

    /**
     * Keyed by custom field title, as getCustomFieldValue shows. Each value is the set of strings
     * chosen for that field.
     */
    @Convert
    private HashMap<String, HashSet<String>> customFieldValues;

    /**
     * Built around this participant and not serialized. updateFrom hands the custom field merge to
     * it, and the listener methods below delegate to it.
     */
    @GwtTransient
    private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);


    /**
     * GWT RPC needs a no-arg constructor to rebuild the object.
     */
    @SuppressWarnings("unused")
    private DMReviewParticipant() {
        // for Serialization
    }

    /**
     * All arguments are stored as given. The custom field map and the pool group object are shared
     * with the caller, not copied.
     */
    public DMReviewParticipant(Integer userId, DMGroup poolGroup, Integer roleId, AssignmentState state,
                               String email, String phoneNumber, String whyNotAllowedToPoke, String whyNotAllowedToRemove,
                               String whyNotAllowedToTake, String whyNotAllowedToChangeRole, String whyNotAllowedToAccess, String whyNotAllowedToCreateJiraTicket,
                               HashMap<String, HashSet<String>> customFieldValues,
                               SignatureStatus signatureStatus, String jiraTicketLink) {
        this.userId = userId;
        this.poolGroup = poolGroup;
        this.roleId = roleId;
        this.state = state;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.whyNotAllowedToPoke = whyNotAllowedToPoke;
        this.whyNotAllowedToRemove = whyNotAllowedToRemove;
        this.whyNotAllowedToTake = whyNotAllowedToTake;
        this.whyNotAllowedToChangeRole = whyNotAllowedToChangeRole;
        this.whyNotAllowedToAccess = whyNotAllowedToAccess;
        this.whyNotAllowedToCreateJiraTicket = whyNotAllowedToCreateJiraTicket;
        this.customFieldValues = customFieldValues;
        this.signatureStatus = signatureStatus;
        this.jiraTicketLink = jiraTicketLink;
    }

    /**
     * Must be called after deserialization, and after construction, before any lookup of the user
     * or role.
     */
    protected void initBackReferences(DMReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
    }

    /**
     * Merges other into this participant. Each differing field is overwritten now, and an IUpdate
     * is queued that tells the listeners later. pool group, email, phone number and ticket link
     * are not touched by this merge. A null other throws IllegalArgumentException.
     */
    @Override
    public ArrayList<IUpdate> updateFrom(final DMReviewParticipant other) {
        if (other == null) throw new IllegalArgumentException("updateFrom(null) not valid.");

        ArrayList<IUpdate> updates = Lists.newArrayList();
        // Compared with Objects.equal, so a null user id in other clears this one, as when the
        // slot moves to a pool group.
        if (!Objects.equal(userId, other.userId)) {
            userId = other.userId;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        // getUser looks the user up in the review summary when the update runs. A
                        // null user id yields null here.
                        listener.userChanged(DMReviewParticipant.this, getUser());
                    }
                }
            });
        }

        // A null role id in other is skipped, so the current role is kept.
        if (other.roleId != null && !other.roleId.equals(roleId)) {
            roleId = other.roleId;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        // Resolves the role from the summary's template when the update runs. An
                        // id missing from the template throws a RuntimeException inside the
                        // update.
                        listener.roleChanged(DMReviewParticipant.this, getRole(roleId));
                    }
                }
            });
        }

        // A null state in other is skipped. Enum values are compared by identity.
        if (other.state != null && other.state != state) {
            state = other.state;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.stateChanged(DMReviewParticipant.this, state);
                    }
                }
            });
        }

        // Each of these reasons counts null as a value, so a null in other clears it and fires an
        // event.
        if (!Objects.equal(other.whyNotAllowedToPoke, whyNotAllowedToPoke)) {
            whyNotAllowedToPoke = other.whyNotAllowedToPoke;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToPokeChanged(DMReviewParticipant.this, whyNotAllowedToPoke);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToRemove, whyNotAllowedToRemove)) {
            whyNotAllowedToRemove = other.whyNotAllowedToRemove;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToRemoveChanged(DMReviewParticipant.this, whyNotAllowedToRemove);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToTake, whyNotAllowedToTake)) {
            whyNotAllowedToTake = other.whyNotAllowedToTake;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToTakeChanged(DMReviewParticipant.this, whyNotAllowedToTake);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToChangeRole, whyNotAllowedToChangeRole)) {
            whyNotAllowedToChangeRole = other.whyNotAllowedToChangeRole;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToChangeRoleChanged(DMReviewParticipant.this, whyNotAllowedToChangeRole);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToAccess, whyNotAllowedToAccess)) {
            whyNotAllowedToAccess = other.whyNotAllowedToAccess;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToAccessReviewChanged(DMReviewParticipant.this,
                            whyNotAllowedToAccess);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToCreateJiraTicket, whyNotAllowedToCreateJiraTicket)) {
            whyNotAllowedToCreateJiraTicket = other.whyNotAllowedToCreateJiraTicket;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToCreateJiraTicketChanged(DMReviewParticipant.this,
                                whyNotAllowedToCreateJiraTicket);
                    }
                }
            });
        }

        // A null map in other means the custom field values are left unchanged. Otherwise the
        // helper compares both maps and returns its own updates, which are placed between the
        // reason events and the signature event.
        if (other.customFieldValues != null)
            updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));

        // No null check here, so a null status in other clears this one. This differs from
        // DMReviewMovingOn, where a null status is skipped.
        if (signatureStatus != other.signatureStatus) {
            signatureStatus = other.signatureStatus;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewParticipantListener listener : listeners.getListeners()) {
                        listener.signatureStatusChanged(DMReviewParticipant.this, signatureStatus);
                    }
                }
            });
        }

        // Empty when nothing differed. Run the entries in order to fire the events in field order.
        return updates;
    }

    @Override
    public DMReviewParticipant copy() {
        // Makes a new participant with the same field values and the same back reference but a
        // fresh, empty listener list. The custom field map and the pool group are the same objects
        // as in this participant.
        DMReviewParticipant newReviewParticipant = new DMReviewParticipant(userId, poolGroup, roleId,
                state, email, phoneNumber, whyNotAllowedToPoke, whyNotAllowedToRemove, whyNotAllowedToTake,
                whyNotAllowedToChangeRole, whyNotAllowedToAccess, whyNotAllowedToCreateJiraTicket, customFieldValues,
                signatureStatus, jiraTicketLink);
        newReviewParticipant.initBackReferences(reviewSummary);
        return newReviewParticipant;
    }

    @Override
    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    Integer getUserId() {
        return userId;
    }

    @Override
    public DMContributor getUser() {
        // Returns null before touching the review summary, so a pool group participant works
        // without a back reference. A non-null id needs initBackReferences to have run.
        if (userId == null)
            return null;
        return reviewSummary.getUser(userId);
    }
    
    @Override
    public DMGroup getPoolGroup() {
        return poolGroup;
    }

    @Override
    public DMRole getRole() {
        return getRole(roleId);
    }

    /**
     * Matches on the full id. When no role matches, a RuntimeException is thrown that quotes the
     * id.
     */
    private DMRole getRole(int roleId) {
        // Walks the summary's template roles in order and returns the first one whose id equals
        // roleId. The Integer field is unboxed at the call.
        for (DMRole role : reviewSummary.getGeneralInfo().getTemplate().getRoles()) {
            if (role.getId() == roleId)
                return role;
        }

        throw new RuntimeException("No Role with id '" + roleId + "'");
    }

    @Override
    public AssignmentState getState() {
        return state;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getDisplayName() {
        // Shows the user's display name when there is a user, and otherwise the pool group's
        // title.
        return getUser() != null ? getUser().getDisplayName() : getPoolGroup().getTitle();
    }

    @Override
    public String getWhyNotAllowedToPoke() {
        return whyNotAllowedToPoke;
    }

    @Override
    public String getWhyNotAllowedToCreateJiraTicket() {
        return whyNotAllowedToCreateJiraTicket;
    }

    @Override
    public String getJiraTicketLink() {
        return jiraTicketLink;
    }

    @Override
    public void setJiraTicketLink(String jiraTicketLink) {
        this.jiraTicketLink = jiraTicketLink;
    }

    @Override
    public String getWhyNotAllowedToRemove() {
        return whyNotAllowedToRemove;
    }

    @Override
    public String getWhyNotAllowedToChangeRole() {
        return whyNotAllowedToChangeRole;
    }

    @Override
    public String getWhyNotAllowedToAccess() {
        return whyNotAllowedToAccess;
    }

    @Override
    public SignatureStatus getSignatureStatus() {
        return signatureStatus;
    }

    @Override
    public String getWhyNotAllowedToTake() {
        return whyNotAllowedToTake;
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
        // Starts with the role name, which throws if the role is not in the template. For role
        // name R, user display name U and group title G, the result is "R U 'G'", and either part
        // may be missing.
        StringBuilder sb = new StringBuilder(getRole().getName());
        if (getUser() != null)
            sb.append(' ').append(getUser().getDisplayName());
        if (getPoolGroup() != null)
            sb.append(" \'").append(getPoolGroup().getTitle()).append('\'');
        return sb.toString();
    }

    @Override
    public HashSet<String> getCustomFieldValue(ICustomField customField) {
        // Looks the values up by the field's title. Returns null when the participant has no entry
        // for that title.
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

    @Override
    public void setCustomFieldValue(ICustomField customField, HashSet<String> values) {
        // Not implemented
    }


    /**
     * Returns the stored map itself, so changes made by a caller change this participant.
     */
    public HashMap<String, HashSet<String>> getCustomFieldValue() {        
        return customFieldValues;
    }

    /** The same map under the name ICustomFieldTarget gives it. */
    @Override
    public HashMap<String, HashSet<String>> getCustomFieldValues() {
        return getCustomFieldValue();
    }

    @Override
    public String toString() {
        // The ticket fields are left out of this output.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("userId", userId);
        builder.append("poolGroup", poolGroup);
        builder.append("roleId", roleId);
        builder.append("state", state);
        builder.append("email", email);
        builder.append("phoneNumber", phoneNumber);
        builder.append("whyNotAllowedToPoke", whyNotAllowedToPoke);
        builder.append("whyNotAllowedToRemove", whyNotAllowedToRemove);
        builder.append("whyNotAllowedToTake", whyNotAllowedToTake);
        builder.append("whyNotAllowedToChangeRole", whyNotAllowedToChangeRole);
        builder.append("whyNotAllowedToAccess", whyNotAllowedToAccess);
        builder.append("customFieldValues", customFieldValues);
        builder.append("signatureStatus", signatureStatus);
        return builder.toString();
    }
}

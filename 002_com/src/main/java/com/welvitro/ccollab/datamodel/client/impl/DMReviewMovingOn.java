/*
 * Holds one review's "moving on" state: the phase, an explanation, the approve text, a reason per
 * activity type why waiting or finishing is refused, why annotating is refused, whether the viewer
 * has the author role, and signature needs and status. Instances travel by GWT RPC, so the
 * listener list and the review summary back reference are not serialized, and initBackReferences
 * must be called on the receiving side before getReviewSummary returns anything. A newer snapshot
 * is merged in through updateFrom, which changes the fields at once but only collects listener
 * notifications. The caller fires those notifications later by running the returned updates.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object for being able to know the Moving On form fields for a review.
 */
@Convertible
public class DMReviewMovingOn implements IReviewMovingOn, IsSerializable {

    /**
     * Not serialized, so every instance starts with its own empty list, including one made by the
     * no-arg constructor.
     */
    @GwtTransient
    final private ListenerList<IReviewMovingOnListener> listeners = new ListenerList<IReviewMovingOnListener>();

    /**
     * Stays null after deserialization until initBackReferences sets it.
     */
    @GwtTransient
    private DMReviewSummary reviewSummary;

    @Convert(optional = true)
    private String explanation = "";

    @Convert(since = 9100)
    private String approveText = "";

    @Convert private Phase phase;

    @Convert(since = 6010)
    private HashMap<ActivityType, String> whyNotAllowedToWait;

    @Convert(since = 6010)
    private HashMap<ActivityType, String> whyNotAllowedToFinish;

    /**
     * The public constructor always overwrites this default, even with null, so only the no-arg
     * path can keep it.
     */
    @Convert(optional = true)
    private String whyNotAllowedToAnnotate = "This client does not support the " + Phase.ANNOTATING.getName() + " phase.";

    @Convert private boolean authorRole;

    @Convert private String authorRoleName;

    /**
     * Boxed so that it can be null, which isNeedsSignatures reads as false and updateFrom treats
     * as "no new value".
     */
    @Convert(since = 7201)
    private Boolean needsSignatures;

    @Convert(since = 7201)
    private SignatureStatus signatureStatus;

    /**
     * GWT RPC needs a no-arg constructor to rebuild the object; the field initializers above still
     * run.
     */
    @SuppressWarnings("unused")
    private DMReviewMovingOn() {
        // for Serialization;
    }

    /**
     * The two maps are stored as given, not copied, so later changes made by updateFrom show
     * through to whoever passed them in.
     */
    public DMReviewMovingOn(String explanation, Phase phase,
                            HashMap<ActivityType, String> whyNotAllowedToWait, HashMap<ActivityType, String> whyNotAllowedToFinish,
                            String whyNotAllowedToAnnotate, boolean authorRole, String authorRoleName,
                            boolean needsSignatures, SignatureStatus signatureStatus) {
        this.explanation = explanation;
        this.phase = phase;
        this.whyNotAllowedToWait = whyNotAllowedToWait;
        this.whyNotAllowedToFinish = whyNotAllowedToFinish;
        this.whyNotAllowedToAnnotate = whyNotAllowedToAnnotate;
        this.authorRole = authorRole;
        this.authorRoleName = authorRoleName;
        this.needsSignatures = needsSignatures;
        this.signatureStatus = signatureStatus;
    }

    /**
     * Sets the parent summary, which serialization leaves unset; call it before handing the object
     * to code that reads getReviewSummary.
     */
    protected void initBackReferences(DMReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
    }

    /**
     * Copies each changed field from other into this object at once, and for each change adds an
     * IUpdate that will notify the listeners. Nothing is fired here, so the caller decides when to
     * run the returned list. A null other is rejected with IllegalArgumentException.
     */
    ArrayList<IUpdate> updateFrom(final DMReviewMovingOn other) {
        if (other == null) throw new IllegalArgumentException("updateFrom(null) not valid.");

        ArrayList<IUpdate> updates = Lists.newArrayList();
        // approveText is copied on its own and fires no event.
        if (other.approveText != null && !other.approveText.equals(approveText)) {
            approveText = other.approveText;
        }
        // A null explanation in other is skipped, so it can never clear the current text.
        if (other.explanation != null && !other.explanation.equals(explanation)) {
            explanation = other.explanation;
            // The closure reads the field when it runs, so it reports whatever value the field
            // holds at that moment, which may come from a later merge.
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.explanationChanged(DMReviewMovingOn.this, explanation);
                    }
                }
            });
        }

        if (other.phase != null && !other.phase.equals(phase)) {
            phase = other.phase;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.phaseChanged(DMReviewMovingOn.this, phase);
                    }
                }
            });
        }

        // Checks every ActivityType, not only the keys that are present. A key missing from other
        // reads as null and is stored as null, with an event. For example, this {X:"a"} merged
        // with other {} puts X to null and fires with null. A key that is null on both sides is
        // left alone.
        if(other.whyNotAllowedToWait != null) {
            for (final ActivityType activityType : ActivityType.values()) {
                final String otherWhyNot = other.whyNotAllowedToWait.get(activityType);
                // This object's own map must already exist here, because get and put are called on
                // it.
                String thisWhyNot = whyNotAllowedToWait.get(activityType);

                if(!Objects.equal(otherWhyNot, thisWhyNot)) {
                    whyNotAllowedToWait.put(activityType, otherWhyNot);

                    updates.add(new IUpdate() {
                        @Override
                        public void run() {
                            for (IReviewMovingOnListener listener : listeners.getListeners()) {
                                // Unlike the scalar events, this closure captures the reason as it
                                // was during the merge, not the map's value when it runs.
                                listener.whyNotAllowedToWaitChanged(DMReviewMovingOn.this, activityType, otherWhyNot);
                            }
                        }
                    });
                }
            }
        }

        if(other.whyNotAllowedToFinish != null) {
            for (final ActivityType activityType : ActivityType.values()) {
                final String otherWhyNot = other.whyNotAllowedToFinish.get(activityType);
                String thisWhyNot = whyNotAllowedToFinish.get(activityType);

                if(!Objects.equal(otherWhyNot, thisWhyNot)) {
                    whyNotAllowedToFinish.put(activityType, otherWhyNot);

                    updates.add(new IUpdate() {
                        @Override
                        public void run() {
                            for (IReviewMovingOnListener listener : listeners.getListeners()) {
                                listener.whyNotAllowedToFinishChanged(DMReviewMovingOn.this, activityType, otherWhyNot);
                            }
                        }
                    });
                }
            }
        }

        // Objects.equal counts null as a value, so a null in other clears the current reason and
        // fires an event. This differs from explanation and phase, where null is skipped.
        if(!Objects.equal(other.whyNotAllowedToAnnotate, whyNotAllowedToAnnotate)) {
            whyNotAllowedToAnnotate = other.whyNotAllowedToAnnotate;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToAnnotateChanged(DMReviewMovingOn.this, whyNotAllowedToAnnotate);
                    }
                }
            });
        }

        // A primitive, so it is always compared and copied. authorRoleName is not part of this
        // merge.
        if (other.authorRole != authorRole) {
            authorRole = other.authorRole;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.isAuthorRoleChanged(DMReviewMovingOn.this, authorRole);
                    }
                }
            });
        }

        // A null in other keeps the current value. For example, this TRUE merged with other null
        // stays TRUE and fires nothing.
        if (other.needsSignatures != null && !other.needsSignatures.equals(needsSignatures)) {
            needsSignatures = other.needsSignatures;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.needSignaturesChanged(DMReviewMovingOn.this, needsSignatures);
                    }
                }
            });
        }

        // Enum values are compared by identity, and a null in other is skipped.
        if (other.signatureStatus != null && other.signatureStatus != signatureStatus) {
            signatureStatus = other.signatureStatus;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewMovingOnListener listener : listeners.getListeners()) {
                        listener.signatureStatusChanged(DMReviewMovingOn.this, signatureStatus);
                    }
                }
            });
        }

        // The list is empty when nothing differed. Running its entries in order fires the events
        // in field order.
        return updates;
    }

    @Override
    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    @Override
    public String getExplanation() {
        return explanation;
    }

    @Override
    public Phase getPhase() {
        return phase;
    }

    public HashMap<ActivityType, String> getWhyNotAllowedToFinish() {
        return whyNotAllowedToFinish;
    }
    
    public HashMap<ActivityType, String> getWhyNotAllowedToWait() {
        return whyNotAllowedToWait;
    }

    @Override
    public String getWhyNotAllowedToWait(ActivityType activityType) {
        // Returns null when the map has no reason for that activity type.
        return whyNotAllowedToWait.get(activityType);
    }

    @Override
    public String getWhyNotAllowedToFinish(ActivityType activityType) {
        return whyNotAllowedToFinish.get(activityType);
    }

    @Override
    public String getWhyNotAllowedToAnnotate() {
        return whyNotAllowedToAnnotate;
    }

    @Override
    public boolean isAuthorRole() {
        return authorRole;
    }

    @Override
    public String getAuthorRoleName() {
        return authorRoleName;
    }

    @Override
    public boolean isNeedsSignatures() {
        // Maps a null field to false, so callers always get a plain boolean.
        return Boolean.TRUE.equals(needsSignatures);
    }

    @Override
    public SignatureStatus getSignatureStatus() {
        return signatureStatus;
    }

    @Override
    public void addMovingOnListener(IReviewMovingOnListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMovingOnListener(IReviewMovingOnListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // approveText is left out of this output.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("explanation", explanation);
        builder.append("phase", phase);
        builder.append("whyNotAllowedToWait", whyNotAllowedToWait);
        builder.append("whyNotAllowedToFinish", whyNotAllowedToFinish);
        builder.append("whyNotAllowedToAnnotate", whyNotAllowedToAnnotate);
        builder.append("authorRole", authorRole);
        builder.append("authorRoleName", authorRoleName);
        builder.append("needsSignatures", needsSignatures);
        builder.append("signatureStatus", signatureStatus);
        return builder.toString();
    }

    /**
     * Sets approveText and returns this object so it can be chained after the constructor, which
     * has no parameter for it.
     */
    public DMReviewMovingOn withApplyText(String str) {
        approveText = str;
        return this;
    }

    @Override
    public String getApproveText() {
        return approveText;
    }
}

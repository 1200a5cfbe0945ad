/*
 * Client-side snapshot of a whole review: its name, general info, participants keyed by user id,
 * defects keyed by defect id, the overall conversation, SCM materials grouped by changelist key,
 * the moving-on data and an update token. It is built either from a server-side Review by the
 * public constructor or by Convert through the private constructor. After a Convert build,
 * initBackReferences points every child back at this summary. updateFrom merges a newer summary
 * into this one in place. It merges the superclass state first, then each section, gives newly
 * added children their back-reference during the merge, and collects listener notifications as
 * IUpdate tasks to run later. The collection getters return fresh copies or views rather than the
 * internal maps.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMReviewSummary extends AbstractDMConversationProvider implements IReviewSummary {
    /**
     * Only the Convert constructor creates this list; the public constructor sets it to null.
     * Listener registration, and running the IUpdate tasks from updateFrom, therefore need an
     * instance built through Convert.
     */
    @NoToString
    private final ListenerList<IReviewSummaryListener> listeners;

    /**
     * Stored at construction and replaced on every updateFrom, even when the incoming token is
     * null.
     */
    @Convert
    private String updateToken = null;

    @Convert
    private String name;

    @Convert
    private final DMReviewGeneralInfo generalInfo;

    /**
     * Keyed by the assignment's user id.
     */
    @Convert
    private Map<Integer, DMReviewParticipant> participants;

    /**
     * Keyed by defect id.
     */
    @Convert
    private Map<Integer, DMDefectLogEntry> defectLog;

    @Convert
    private DMConversation overallConversation;

    /**
     * Keyed by the group key produced by DmUtils.groupChangelists.
     */
    @Convert
    private Map<String, DMScmMaterials> materials;

    @Convert
    private DMReviewMovingOn movingOn;


    /** Required for Convert. */
    @SuppressWarnings("UnusedDeclaration")
    private DMReviewSummary() {
        // Sections start null and are expected to be filled in before initBackReferences runs.
        listeners = new ListenerList<IReviewSummaryListener>();
        name = null;
        generalInfo = null;
        participants = null;
        movingOn = null;
    }

    /**
     * Dereferences every section without null checks, so generalInfo, participants, defectLog,
     * overallConversation, materials and movingOn must all be non-null when it runs.
     */
    @CallAfterConvert
    @SuppressWarnings("UnusedDeclaration")
    protected void initBackReferences() {
        generalInfo.reviewSummary = this;

        for (DMReviewParticipant participant : participants.values()) {
            participant.reviewSummary = this;
        }

        for (DMDefectLogEntry defectLogEntry : defectLog.values()) {
            defectLogEntry.initBackReference(this);
        }

        overallConversation.initBackReferences(this);

        for (DMScmMaterials scmMaterials : materials.values()) {
            scmMaterials.reviewSummary = this;
        }

        movingOn.reviewSummary = this;
    }

    public DMReviewSummary(Review review, User currentUser, String clientGuid, String updateToken) {
        // Passes currentUser and the review to the superclass.
        super(currentUser, review);

        this.listeners = null; // Unused

        name = review.getDisplayText(false);

        generalInfo = new DMReviewGeneralInfo(review, currentUser);

        List<Assignment> assignments = review.getAssignments();
        // Every participant reads its values against the same template field list.
        List<DMCustomField> participantCustomFields = generalInfo.getTemplate().getParticipantCustomFields();
        // A user with more than one assignment keeps only the last one, because put overwrites by
        // user id.
        participants = new HashMap<Integer, DMReviewParticipant>(assignments.size());
        for (Assignment assignment : assignments) {
            // This constructor does not set the participants' reviewSummary back-reference.
            participants.put(assignment.getUser().getId(), new DMReviewParticipant(assignment, participantCustomFields, currentUser));
        }

        List<DMCustomField> defectCustomFields = generalInfo.getTemplate().getDefectCustomFields();
        List<Defect> defects = review.getDefects();
        defectLog = new HashMap<Integer, DMDefectLogEntry>(defects.size());
        for (Defect defect : defects) {
            defectLog.put(defect.getId(), new DMDefectLogEntry(currentUser, defect, defectCustomFields));
        }

        ChatThread thread = review.getConversations().getOverallConversation();
        // Both branches build a DMConversation; a null thread is passed when the review has none,
        // so overallConversation is never null after this constructor.
        if (thread != null) {
            overallConversation = new DMConversation(thread, defectCustomFields, currentUser);
        }
        else {
            overallConversation = new DMConversation(null, defectCustomFields, currentUser);
        }

        // One DMScmMaterials is built for each group key, covering all changelists in that group.
        Map<String, List<Changelist>> changelistsById = DmUtils.groupChangelists(review.getChangelists());
        materials = Maps.newHashMapWithExpectedSize(changelistsById.size());
        for (Map.Entry<String, List<Changelist>> changelistsEntry : changelistsById.entrySet()) {
            materials.put(changelistsEntry.getKey(), new DMScmMaterials(changelistsEntry.getValue(), review, currentUser, clientGuid));
        }

        movingOn = new DMReviewMovingOn(review, currentUser);

        this.updateToken = updateToken;
    }

    /**
     * other must not be null. A null section in other means that section is left unchanged, so a
     * partial summary can carry only what changed.
     */
    List<IUpdate> updateFrom(final DMReviewSummary other) {
        List<IUpdate> updates = Lists.newArrayList();

        // Superclass updates are added first, so they run before this class's notifications.
        updates.addAll(super.updateFrom(other));

        // other.name null means no change; this.name must be non-null for the comparison.
        if (other.name != null && !name.equals(other.name)) {
            name = other.name;
            updates.add(new IUpdate() {
                @Override public void run() {
                    // The task reads name when it runs, not when it is queued.
                    for (IReviewSummaryListener listener : listeners.getListeners()) {
                        listener.nameChanged(DMReviewSummary.this, name);
                    }
                }
            });
        }

        // Nested objects merge in place and keep their identity; their own tasks are appended
        // here.
        if (other.generalInfo != null) {
            updates.addAll(generalInfo.updateFrom(other.generalInfo));
        }

        // The first function sets reviewSummary on every participant in the list it receives and
        // returns a task that fires participantsAdded. The second function only returns a task
        // that fires participantsRemoved.
        if (other.participants != null) {
            updates.addAll(
                    DmUtils.update(participants, other.participants,
                            new Function<List<DMReviewParticipant>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMReviewParticipant> addedParticipants) {
                                    // The back-reference is set during the merge, not when the
                                    // task runs, so the new participants can resolve users and
                                    // roles before listeners are told about them.
                                    for (DMReviewParticipant addedParticipant : addedParticipants) {
                                        addedParticipant.reviewSummary = DMReviewSummary.this;
                                    }
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for(IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.participantsAdded(DMReviewSummary.this, addedParticipants);
                                            }
                                        }};
                                }
                            },
                            new Function<List<DMReviewParticipant>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMReviewParticipant> removedParticipants) {
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.participantsRemoved(DMReviewSummary.this, removedParticipants);
                                            }
                                        }
                                    };
                                }
                            }
                    )
            );
        }

        // The same pattern as participants: entries passed to the first function get
        // initBackReference at once, and both functions return deferred notifications.
        if (other.defectLog != null) {
            updates.addAll(
                    DmUtils.update(defectLog, other.defectLog,
                            new Function<List<DMDefectLogEntry>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMDefectLogEntry> newDefectLog) {
                                    for (DMDefectLogEntry newDefectLogEntry : newDefectLog) {
                                        newDefectLogEntry.initBackReference(DMReviewSummary.this);
                                    }
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.defectLogAdded(DMReviewSummary.this, newDefectLog);
                                            }
                                        }
                                    };
                                }
                            },
                            new Function<List<DMDefectLogEntry>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMDefectLogEntry> deletedDefectLog) {
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.defectLogDeleted(DMReviewSummary.this, deletedDefectLog);
                                            }
                                        }
                                    };
                                }
                            }
                    )
            );
        }

        // The existing conversation is updated in place rather than replaced.
        if (other.overallConversation != null) {
            updates.addAll(overallConversation.updateFrom(other.overallConversation));
        }

        // Added materials get reviewSummary set at merge time; removed ones only produce a
        // notification task.
        if (other.materials != null) {
            updates.addAll(
                    DmUtils.update(materials, other.materials,
                            new Function<List<DMScmMaterials>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMScmMaterials> addedScmMaterials) {
                                    for (DMScmMaterials added : addedScmMaterials) {
                                        added.reviewSummary = DMReviewSummary.this;
                                    }
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.scmMaterialsAdded(DMReviewSummary.this, addedScmMaterials);
                                            }
                                        }
                                    };
                                }
                            },
                            new Function<List<DMScmMaterials>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMScmMaterials> deletedScmMaterials) {
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryListener listener : listeners.getListeners()) {
                                                listener.scmMaterialsDeleted(DMReviewSummary.this, deletedScmMaterials);
                                            }
                                        }
                                    };
                                }
                            }
                    )
            );
        }

        if (other.movingOn != null) {
            updates.addAll(movingOn.updateFrom(other.movingOn));
        }

        // Replaced unconditionally, so a null token in other clears the stored one.
        updateToken = other.updateToken;

        return updates;
    }

    String getUpdateToken() {
        return updateToken;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DMReviewGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    /**
     * Sorts by initials, and the LinkedHashSet keeps that order. Collections.sort is stable, so
     * participants with equal initials stay in the HashMap's unspecified iteration order. Each
     * call builds a new unmodifiable set.
     */
    @Override
    public Set<DMReviewParticipant> getParticipants() {
        List<DMReviewParticipant> participantsList = Lists.newArrayList(participants.values());
        Collections.sort(participantsList, DMReviewParticipant.ALPHA_BY_INITIALS);
        return Collections.unmodifiableSet(Sets.newLinkedHashSet(participantsList));
    }

    @Override
    public List<DMDefectLogEntry> getDefectLog() {
        // The list follows HashMap iteration order, which is unspecified.
        return new ArrayList<DMDefectLogEntry>(defectLog.values());
    }

    @Override
    public List<DMScmMaterials> getMaterials() {
        return new ArrayList<DMScmMaterials>(materials.values());
    }

    @Override
    public DMReviewMovingOn getMovingOn() {
        return movingOn;
    }

    @Override
    public void addReviewSummaryListener(IReviewSummaryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeReviewSummaryListener(IReviewSummaryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<? extends ICustomField> getDefectCustomFields() {
        return generalInfo.getTemplate().getDefectCustomFields();
    }

    @Override
    public DMConversation getOverallConversation() {
        return overallConversation;
    }

    /**
     * This summary exposes no conversations apart from the overall one and refuses new ones.
     */
    @Override
    public List<? extends IConversation> getConversations() {
        return Collections.emptyList();
    }

    @Override
    public boolean allowsNewConversations() {
        return false;
    }


    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}

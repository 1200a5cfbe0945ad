/*
 * Turns server-side review objects into client data-model objects (conversations, comments,
 * defects, contributors and SCM init data), each judged from the point of view of one current
 * user. Subclasses say through isUpdate whether the result is a full load or an update, and for
 * updates they supply the newest comment creation date and review event timestamp the client
 * already holds. New comments and review events are queried at most once per instance and cached
 * in fields. The derived results (which types are present, which comments were redacted, edited or
 * deleted, and which phase changes touched a terminal phase) are built lazily from those cached
 * lists.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for ReviewServer DM factories.
 */
public abstract class ReviewServerDMFactory {
    // If a review event has a timestamp within this many milliseconds of having been queried
    // then a later time may incorrectly show up as having been delivered.
    public static final long REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS = 3000;
    private static final Log LOG = LogFactory.getLog(ReviewServerDMFactory.class);
    protected final Review review;
    protected final User currentUser;
    protected final String clientGuid;
    protected final int clientBuild;
    protected final int minimumClientBuildForPools = 8000;

    // These fields cache queried results. Depending on the query, they may not all be populated.
    private List<Comment> newComments;
    /**
     * Stays null until analyzeNewComments runs; on a full load it holds every CommentType, not
     * only those present.
     */
    private EnumSet<CommentType> newCommentTypes;
    private List<ReviewEvent> newReviewEvents;
    /**
     * Wall-clock millis taken just before the review event query; getNewLastReviewEventTimestamp
     * reads it, and it is set whenever newReviewEvents is non-null.
     */
    private Long reviewEventQueryTime;
    private EnumSet<EventType> newEventTypes;
    private List<Comment> newlyRedactedComments;
    private List<Comment> newlyEditedComments;
    private List<Comment> newlyDeletedComments;
    private List<Comment> newlyDeletedOverallComments;
    /**
     * Holds only null entries, one per terminal phase change, so only its size carries meaning.
     */
    private List<Comment> newlyCompletedPhaseChange;

    public ReviewServerDMFactory(Review review, User currentUser, String clientGuid, int clientBuild) {
        this.review = review;
        this.currentUser = currentUser;
        this.clientGuid = clientGuid;
        this.clientBuild = clientBuild;
    }

    /**
     * Whether this DM factory is for an update or not.
     *
     * @return whether this DM factory is for an update or not.
     */
    protected abstract boolean isUpdate();

    /**
     * Gathers the review id, the system's minimum refresh interval, a contributor DM for each
     * review contributor, and four reasons from the review why the current user may not comment,
     * add a defect, mark read or upload content.
     */
    protected AbstractDMConversationProvider.InitData getAbstractConversationProviderInitData() {
        int reviewId = review.getId();
        int refreshInterval = review.getEngine().getSystemGlobals().getMinimumRefreshInterval();
        List<User> users = review.getAllContributors();
        ArrayList<DMContributor> allContributors = Lists.newArrayListWithCapacity(users.size());
        for (User user : users) {
            allContributors.add(newContributor(user));
        }
        String whyNotAllowedToCreateComment = review.whyIsNotAllowedToCreateComment(currentUser);
        String whyNotAllowedToCreateDefect = review.whyIsNotAllowedToCreateDefect(currentUser);
        String whyNotAllowedToMarkRead = review.whyIsNotAllowedToMarkRead(currentUser);
        String whyNotAllowedToUploadContent = review.whyIsNotAllowedToUploadContent(currentUser);
        return new AbstractDMConversationProvider.InitData(reviewId,
                refreshInterval,
                allContributors,
                whyNotAllowedToCreateComment,
                whyNotAllowedToCreateDefect,
                whyNotAllowedToMarkRead,
                whyNotAllowedToUploadContent);
    }

    /**
     * A null thread stands for the overall review conversation and gets version id 0 with
     * OverallLocator; a thread without an origin version gets a null id instead of 0.
     */
    protected AbstractDMConversation.InitData getAbstractConversationInitData(ChatThread thread) {
        Integer originVersionId;
        ILocator originLocator;
        if (thread == null) {
            originVersionId = 0;
            originLocator = OverallLocator.INSTANCE;
        } else {
            Version originVersion = thread.getOriginVersion();
            originVersionId = originVersion == null ? null : originVersion.getId();
            originLocator = thread.getOriginLocation();
        }
        return new AbstractDMConversation.InitData(originVersionId, originLocator);
    }

    /**
     * A null thread yields an empty conversation in the NO_COMMENT state with the review-level
     * accept reason.
     */
    protected DMConversation newConversation(ChatThread thread, boolean isConsolidated) {
        int firstUnreadCommentIndex = thread == null ? 0 : thread.getFirstUnreadComment(currentUser);
        List<Comment> serverComments = thread == null ? Collections.<Comment>emptyList() : thread.getComments();
        // LinkedHashMap keeps the server's comment order, which markCommentsEditable relies on
        // when it walks the keys in reverse.
        Map<Integer, DMComment> comments = new LinkedHashMap<Integer, DMComment>(serverComments.size());
        for (int i = 0; i < serverComments.size(); ++i) {
            // A negative first-unread index means nothing is unread, so every comment is marked
            // read; otherwise only earlier ones are. For example, index 2 marks comments 0 and 1
            // read and the rest unread. The index counts all server comments, hidden ones
            // included.
            final boolean markedRead = firstUnreadCommentIndex < 0 || i < firstUnreadCommentIndex;
            Comment serverComment = serverComments.get(i);
            // Comments of invisible types are left out of the map but still advance i, so read
            // marking stays aligned with the server list.
            if (serverComment.getType().isVisible()) {
                comments.put(serverComment.getId(), newComment(serverComment, markedRead));
            }
        }
        // Edit and redact flags are adjusted only when the system-wide editable-comments setting
        // is on; otherwise the per-comment reasons from newComment stay as they are.
        if (currentUser.getEngine().getSystemGlobals().getEnableEditableComments()) {
            markCommentsEditable(comments);
        }
        List<Defect> serverDefects = thread == null ? Collections.<Defect>emptyList() : thread.getDefects();
        Map<Integer, DMDefect> defects = new LinkedHashMap<Integer, DMDefect>(serverDefects.size());
        for (Defect serverDefect : serverDefects) {
            defects.put(serverDefect.getId(), newDefect(serverDefect));
        }
        Map<Integer, ILocator> locators = thread == null ? new LinkedHashMap<Integer, ILocator>() : new LinkedHashMap<Integer, ILocator>(thread.getAllLocators());
        String originVersionContentMd5 = thread == null || thread.getOriginVersion() == null ? null : thread.getOriginVersion().getContentMD5();
        UserThreadState userThreadState = thread == null ? UserThreadState.NO_COMMENT : thread.getUserState(currentUser, false, isConsolidated);
        // The review-level reason wins, and the thread's own reason is asked for only when the
        // review gives none.
        String whyNotAllowedToAccept = review.whyIsNotAllowedToAccept(currentUser);
        if (whyNotAllowedToAccept == null && thread != null) {
            whyNotAllowedToAccept = thread.getWhyNotAllowedToAccept(currentUser);
        }
        Integer conversationId = thread != null && thread.getConversation() != null ? thread.getConversation().getId() : null;
        String remoteSystemTitle = "";
        // The remote system title stays empty unless the review has a pull request relation whose
        // remote system is set.
        if (Objects.nonNull(review.getPullRequestRelation())) {
            RemoteSystem remoteSystem = review.getPullRequestRelation().getRemoteSystem();
            if (Objects.nonNull(remoteSystem)) {
                remoteSystemTitle = RemoteSystemToken.valueOf(remoteSystem.getToken()).getTitle();
            }
        }
        return new DMConversation(getAbstractConversationInitData(thread),
                comments,
                defects,
                locators,
                originVersionContentMd5,
                userThreadState,
                whyNotAllowedToAccept, conversationId, remoteSystemTitle);
    }

    /**
     * Walks comments newest first. In a terminal phase every comment is blocked with "Review
     * completed." Otherwise the unbroken run of newest comments by the current user is kept open,
     * and USER_COMMENT ones with no redact reason become editable. The first comment by someone
     * else ends the run, and it and every older comment get the disabled reason. Example: creators
     * A, B, A, A with current user A leave the last two A comments in the run and block B and the
     * first A.
     */
    private void markCommentsEditable(Map<Integer, DMComment> comments) {
        boolean searchFinished = false;
        List<Integer> reverseOrderedKeys = new ArrayList<Integer>(comments.keySet());
        Collections.reverse(reverseOrderedKeys);
        for (Integer key : reverseOrderedKeys) {
            DMComment comment = comments.get(key);
            // The phase cannot change inside the loop, so in a terminal phase this branch handles
            // every comment.
            if (review.getPhase().isTerminal()) {
                comment.whyNotAllowedToRedact = "Review completed.";
                continue;
            }
            if (!searchFinished && Objects.equals(comment.getCreatorId(), currentUser.getId())) {
                if (Objects.equals(comment.getType(), CommentType.USER_COMMENT) && comment.getWhyNotAllowedToRedact() == null) {
                    comment.setEditable(true);
                }
                continue;
            } else {
                searchFinished = true;
            }

            // Overwrites whatever redact reason newComment computed for comments outside the
            // trailing run.
            comment.whyNotAllowedToRedact = "Old redact option is disabled.";
        }
    }

    /**
     * A comment or defect without a creator gets creator id 0.
     */
    private AbstractDMVersionLocatable.InitData getAbstractVersionLocatableInitData(VersionLocatableEngineObjectBase<?, ?> object) {
        User creator = object.getCreator();
        final Integer creatorId;
        if (creator != null) {
            creatorId = creator.getId();
        } else {
            creatorId = 0;
        }
        Date creationDate = object.getCreationDate();
        return new AbstractDMVersionLocatable.InitData(creatorId, creationDate);
    }

    /**
     * Returns the HTML text by default, and newComment and newDefect both use it, so a subclass
     * can change the message format in one place.
     */
    protected String getUserMessageText(VersionLocatableEngineObjectBase message) {
        return message.getHTMLText();
    }

    private DMComment newComment(Comment comment, boolean markedRead) {
        AbstractDMVersionLocatable.InitData superInitData = getAbstractVersionLocatableInitData(comment);
        int id = comment.getId();
        String commentText = getUserMessageText(comment);
        CommentType type = comment.getType();
        PublishState publishState = comment.getPublishState();
        String whyNotAllowedToRedact = comment.whyIsNotAllowedToRedact(currentUser);
        boolean outdated = comment.isOutdated();
        return new DMComment(superInitData, id, commentText, type, publishState, markedRead, whyNotAllowedToRedact, outdated);
    }

    /**
     * The permission checks and the defect field template come from the defect's own review, not
     * the factory's review field. Custom field values are resolved against the template's defect
     * field descriptions by a CustomFieldServerDMFactory created for the client build.
     */
    protected DMDefect newDefect(Defect defect) {
        AbstractDMVersionLocatable.InitData superInitData = getAbstractVersionLocatableInitData(defect);
        Review review = defect.getReview();
        int id = defect.getId();
        String defectText = getUserMessageText(defect);
        DefectState state = defect.getState();
        String externalName = defect.getExternalName();
        String whyNotAllowedToFix = review.whyIsNotAllowedToFixDefect(currentUser, defect);
        String whyNotAllowedToModify = review.whyIsNotAllowedToModifyDefect(currentUser, defect);
        String whyNotAllowedToDelete = review.whyIsNotAllowedToDeleteDefect(currentUser, defect);
        boolean outdated = defect.isOutdated();

        HashMap<String, HashSet<String>> customFieldValues = new CustomFieldServerDMFactory(clientBuild).getValues(review.getTemplate().getDefectFieldDescriptions(true),
                defect.getUserDefinedFields(), null);

        return new DMDefect(superInitData,
                id,
                defectText,
                state,
                externalName,
                whyNotAllowedToFix,
                whyNotAllowedToModify,
                whyNotAllowedToDelete,
                outdated,
                customFieldValues);
    }

    /**
     * Combines the generic user init data with the review-specific abbreviation for that user.
     */
    protected DMContributor.InitData getContributorInitData(User user) {
        return new DMContributor.InitData(ServerDMFactory.getUserInitData(user), review.getUserAbbreviation(user));
    }

    protected DMContributor newContributor(User user) {
        return new DMContributor(getContributorInitData(user));
    }

    /**
     * An SCM without a system falls back to NoneSystem's token. Connection parameters pass through
     * ScmConnectionParameters.copy, and the matching patterns are null when the SCM has no
     * ScmConfig.
     */
    protected DMScm.InitData getScmInitData(Scm scm) {
        String token = ObjectUtils.defaultIfNull(scm.getScmSystem(), NoneSystem.INSTANCE).getToken();
        String displayName = scm.getDescription();
        ScmConnectionParameters serverConfig = ScmConnectionParameters.copy(scm.getConnectionParams());
        ScmConfig scmConfig = scm.getScmConfig();
        ScmMatchingPatterns serverMatchingPatterns;
        if (scmConfig != null) {
            serverMatchingPatterns = ScmMatchingPatterns.copy(scmConfig.getScmMatchingPatterns());
        } else {
            serverMatchingPatterns = null;
        }

        return new DMScm.InitData(token, displayName, serverConfig, serverMatchingPatterns);
    }

    /**
     * Returns all new comments
     *
     * @return all new comments
     */
    protected List<Comment> getNewComments() {
        if (newComments == null) {
            // A full load passes a null date so the query is not bounded by time; an update bounds
            // it by the last comment creation date the client holds. The limit is
            // Integer.MAX_VALUE.
            newComments = review.getEngine().commentsFind(Integer.MAX_VALUE, review, null, isUpdate() ? getLastCommentCreationDate() : null, null);
        }
        return newComments;
    }

    /**
     * Finds the new comments and computes all the new comment types.
     */
    protected void analyzeNewComments() {
        // On an update the set holds only the types found among the new comments, and it is empty
        // when there are none; on a full load every type counts as new.
        List<Comment> newComments = getNewComments();
        if (isUpdate()) {
            newCommentTypes = EnumSet.noneOf(CommentType.class);
            for (Comment comment : newComments) {
                newCommentTypes.add(comment.getType());
            }
        } else {
            newCommentTypes = EnumSet.allOf(CommentType.class);
        }
    }

    /**
     * The newest comment creation date the client already has; it is consulted only when isUpdate
     * is true.
     */
    protected abstract Date getLastCommentCreationDate();

    /**
     * Takes the date of the last entry in the query result as the new mark. With no new comments,
     * an update keeps the previous mark and a full load returns null.
     */
    protected final Date getNewLastCommentCreationDate() {
        List<Comment> newComments = getNewComments();
        Date newLastCommentCreationDate;
        if (!newComments.isEmpty()) {
            newLastCommentCreationDate = newComments.get(newComments.size() - 1).getCreationDate();
        } else if (isUpdate()) {
            newLastCommentCreationDate = getLastCommentCreationDate();
        } else {
            newLastCommentCreationDate = null;
        }
        return newLastCommentCreationDate;
    }

    protected EnumSet<CommentType> getNewCommentTypes() {
        if (newCommentTypes == null) {
            analyzeNewComments();
        }
        return newCommentTypes;
    }

    protected List<ReviewEvent> getNewReviewEvents() {
        if (newReviewEvents == null) {
            // store time before firing off the query
            reviewEventQueryTime = System.currentTimeMillis();
            // Wrapped in a mutable list, and on an update bounded by the last event timestamp the
            // client holds.
            newReviewEvents = Lists.newArrayList(review.getEngine().reviewEventFind(review, null, null, null, isUpdate() ? getLastReviewEventTimestamp() : null));
        }
        return newReviewEvents;
    }

    protected abstract Date getLastReviewEventTimestamp();

    /**
     * Works like getNewLastCommentCreationDate, but a mark within
     * REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS of the query time is pulled back to exactly that
     * distance. Example: query at 10,000 ms and newest event at 8,500 differ by 1,500, which is
     * under 3,000, so the mark becomes 7,000. A newest event at 6,000 differs by 4,000 and is
     * kept. Events near the mark can therefore come back in the next update.
     */
    protected Date getNewLastReviewEventTimestamp() {
        List<ReviewEvent> newReviewEvents = getNewReviewEvents();
        Date newLastReviewEventTimestamp;
        if (!newReviewEvents.isEmpty()) {
            newLastReviewEventTimestamp = newReviewEvents.get(newReviewEvents.size() - 1).getTimestamp();
        } else if (isUpdate()) {
            newLastReviewEventTimestamp = getLastReviewEventTimestamp();
        } else {
            newLastReviewEventTimestamp = null;
        }
        if (newLastReviewEventTimestamp != null) {
            // adjust timestamp to prevent premature marking events on client side
            long now = reviewEventQueryTime.longValue();
            if (now - newLastReviewEventTimestamp.getTime() < REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS) {
                newLastReviewEventTimestamp = new Date(now - REVIEW_EVENT_TIMESTAMP_FUDGE_MILLIS);
            }
        }
        return newLastReviewEventTimestamp;
    }

    protected EnumSet<EventType> getNewEventTypes() {
        if (newEventTypes == null) {
            analyzeReviewEvents();
        }
        return newEventTypes;
    }

    /**
     * Goes over the new review events to compute their types.
     */
    protected void analyzeReviewEvents() {
        if (isUpdate()) {
            newEventTypes = EnumSet.noneOf(EventType.class);
            for (ReviewEvent event : getNewReviewEvents()) {
                EventType eventType = event.getEventType();
                newEventTypes.add(eventType);
            }
        } else {
            newEventTypes = EnumSet.allOf(EventType.class);
        }
    }

    /**
     * Concatenates the lists in a fixed order: redacted, edited, deleted, overall deleted. A
     * comment with several such events, or with repeated ones, appears once per event.
     */
    protected List<Comment> getNewlyUpdatedComments() {
        List<Comment> updatedComments = new ArrayList<Comment>();

        updatedComments.addAll(getNewlyRedactedComments());
        updatedComments.addAll(getNewlyEditedComments());
        updatedComments.addAll(getNewlyDeletedComments());
        updatedComments.addAll(getNewlyDeletedOverallComments());

        return updatedComments;
    }

    /**
     * For REDACT events ref1 holds the comment id, and one comment is loaded per event.
     */
    protected List<Comment> getNewlyRedactedComments() {
        if (newlyRedactedComments == null) {
            newlyRedactedComments = Lists.newArrayListWithExpectedSize(getNewReviewEvents().size());
            for (ReviewEvent event : getNewReviewEvents()) {
                if (event.getEventType() == EventType.REDACT) {
                    newlyRedactedComments.add(this.review.getEngine().loadEngineObjectById(Comment.class, event.getRef1Id()));
                }
            }
        }
        return newlyRedactedComments;
    }

    /**
     * Same scheme as the redacted list, for COMMENT_EDIT events.
     */
    protected List<Comment> getNewlyEditedComments() {
        if (newlyEditedComments == null) {
            newlyEditedComments = Lists.newArrayListWithExpectedSize(getNewReviewEvents().size());
            for (ReviewEvent event : getNewReviewEvents()) {
                if (event.getEventType() == EventType.COMMENT_EDIT) {
                    newlyEditedComments.add(this.review.getEngine().loadEngineObjectById(Comment.class, event.getRef1Id()));
                }
            }
        }
        return newlyEditedComments;
    }

    /**
     * Same scheme, for COMMENT_DELETE events.
     */
    protected List<Comment> getNewlyDeletedComments() {
        if (newlyDeletedComments == null) {
            newlyDeletedComments = Lists.newArrayListWithExpectedSize(getNewReviewEvents().size());
            for (ReviewEvent event : getNewReviewEvents()) {
                if (event.getEventType() == EventType.COMMENT_DELETE) {
                    newlyDeletedComments.add(this.review.getEngine().loadEngineObjectById(Comment.class, event.getRef1Id()));
                }
            }
        }
        return newlyDeletedComments;
    }

    /**
     * Same scheme, for OVERALL_COMMENT_DELETE events.
     */
    protected List<Comment> getNewlyDeletedOverallComments() {
        if (newlyDeletedOverallComments == null) {
            newlyDeletedOverallComments = Lists.newArrayListWithExpectedSize(getNewReviewEvents().size());
            for (ReviewEvent event : getNewReviewEvents()) {
                if (event.getEventType() == EventType.OVERALL_COMMENT_DELETE) {
                    newlyDeletedOverallComments.add(this.review.getEngine().loadEngineObjectById(Comment.class, event.getRef1Id()));
                }
            }
        }
        return newlyDeletedOverallComments;
    }

    protected List<Comment> getNewlyCompletedPhaseChange() {
        if (newlyCompletedPhaseChange == null) {
            newlyCompletedPhaseChange = Lists.newArrayListWithExpectedSize(getNewReviewEvents().size());
            for (ReviewEvent event : getNewReviewEvents()) {
                if (event.getEventType() == EventType.PHASE_CHANGED) {
                    // ref1 and ref2 hold the before and after phase database codes. fromDbCode may
                    // give null, which the next test guards against.
                    Phase before = Phase.fromDbCode(event.getRef1Id());
                    Phase after = Phase.fromDbCode(event.getRef2Id());
                    // && binds tighter than ||, so a change counts when either side is a known
                    // terminal phase; moving into or out of a completed state both count.
                    if (Objects.nonNull(after) && after.isTerminal() || Objects.nonNull(before) && before.isTerminal()) {
                        // ref1 is a phase code, not a comment id, so no comment is loaded. The
                        // entry only marks the change; callers use the list's size.
                        newlyCompletedPhaseChange.add(null);
                    }

                }
            }
        }
        return newlyCompletedPhaseChange;
    }


}

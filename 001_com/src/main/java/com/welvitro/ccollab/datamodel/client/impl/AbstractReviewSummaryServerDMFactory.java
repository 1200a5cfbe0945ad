/*
 * Builds review summary data on the server, either in full or as an increment since the state
 * recorded in a client's update token. The constructor decodes the token into an UpdateMemento
 * only for clients at or above the incremental-results build; otherwise the factory works in full
 * mode. The overrides analyzeNewComments and analyzeReviewEvents set cached flags that say whether
 * overall or file comments, redactions, edits, deletes or terminal phase changes occurred after
 * the memento's timestamps. In full mode every flag is true. The isNew accessors run the matching
 * analysis on first use.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.server.Base64Utils;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractReviewSummaryServerDMFactory extends ReviewServerDMFactory {
    private final static Log LOG = LogFactory.getLog(AbstractReviewSummaryServerDMFactory.class);

    protected final UpdateMemento updateMemento;

    /**
     * These Boolean flags are tri-state: null means the analysis has not run yet, and the analyze
     * methods replace null with true or false.
     */
    private Boolean newOverallComment;

    /**
     * Unlike the other flags, this one starts false and is changed only through setRestoreComment,
     * never by either analysis.
     */
    private Boolean restoreComment = false;

    private Boolean newMaterialsComment;

    private Boolean newOverallCommentRedact;

    private Boolean newOverallCommentEdit;

    private Boolean newOverallCommentDelete;

    private Boolean newFileCommentRedact;

    private Boolean newFileCommentEdit;

    private Boolean newFileCommentDelete;

    private Boolean newReviewCompletedPhaseChange;



    public AbstractReviewSummaryServerDMFactory(Review review, User currentUser, String clientGuid, int clientBuild, String updateToken) {
        super(review, currentUser, clientGuid, clientBuild);
        // A missing token or a client build below 7023 gives full mode. A token that fails to
        // decode also yields null from fromMementoString, so the factory falls back to full mode
        // in that case too.
        if (updateToken == null || (clientBuild < AbstractDMConversationProvider.BUILD_SUPPORTS_INCREMENTAL_RESULTS)) {
            this.updateMemento = null;
        } else {
            this.updateMemento = UpdateMemento.fromMementoString(updateToken);
        }
    }

    @Override
    protected boolean isUpdate() {
        return updateMemento != null;
    }

    @Override
    protected Date getLastCommentCreationDate() {
        // Without a memento there is no earlier timestamp, and null is returned.
        return updateMemento == null ? null : updateMemento.lastCommentCreationDate;
    }

    @Override
    protected Date getLastReviewEventTimestamp() {
        return updateMemento == null ? null : updateMemento.lastReviewEventTimestamp;
    }

    @Override
    protected void analyzeNewComments() {

        super.analyzeNewComments();

        List<Comment> newComments = getNewComments();

        // on update, we just want to know whether there is a new comment at all
        // and whether it is an overall or file comment

        if (this.updateMemento != null) {

            // Both flags start false and are ORed over the new comments. For example, one overall
            // and one file comment make both true, and no new comments leave both false.
            newOverallComment = false;
            newMaterialsComment = false;

            for(Comment comment : newComments) {
                newOverallComment |= comment.isOverallReview();
                newMaterialsComment |= !comment.isOverallReview();
            }

        } else {

            // Without a memento the client has no earlier state, so every kind of comment counts
            // as new.
            newOverallComment = true;
            newMaterialsComment = true;

        }

    }


    protected boolean isNewOverallComment() {
        // The first call runs the analysis, which sets both comment flags together, so later calls
        // just read the cached value.
        if (newOverallComment == null) {
            analyzeNewComments();
        }

        return newOverallComment;
    }

    protected boolean isNewMaterialsComment() {
        if (newMaterialsComment == null) {
            analyzeNewComments();
        }

        return newMaterialsComment;
    }

    protected boolean isNewOverallCommentRedact() {
        if (newOverallCommentRedact == null) {
            analyzeReviewEvents();
        }
        return newOverallCommentRedact;
    }

    protected boolean isNewOverallCommentEdit() {
        if (newOverallCommentEdit == null) {
            analyzeReviewEvents();
        }
        return newOverallCommentEdit;
    }

    protected boolean isNewOverallCommentDelete() {
        if (newOverallCommentDelete == null) {
            analyzeReviewEvents();
        }
        return newOverallCommentDelete;
    }

    protected boolean isNewFileCommentRedact() {
        if (newFileCommentRedact == null) {
            analyzeReviewEvents();
        }
        return newFileCommentRedact;
    }

    protected boolean isNewFileCommentEdit() {
        if (newFileCommentDelete == null) {
            analyzeReviewEvents();
        }
        return newFileCommentDelete;

    }

    protected boolean isNewReviewCompletedPhaseChange() {
        if (newReviewCompletedPhaseChange == null) {
            analyzeReviewEvents();
        }
        return newReviewCompletedPhaseChange;

    }

    protected boolean isNewFileCommentDeleted() {
        if (newFileCommentEdit == null) {
            analyzeReviewEvents();
        }

        return newFileCommentEdit;

    }

    @Override
    protected void analyzeReviewEvents() {
        super.analyzeReviewEvents();

        if (this.updateMemento != null) {

            // All event flags are reset to false before the scan, so repeating the analysis never
            // carries over results from an earlier run.
            newOverallCommentRedact = false;
            newFileCommentRedact = false;
            newOverallCommentEdit = false;
            newFileCommentEdit = false;

            newOverallCommentDelete = false;
            newFileCommentDelete = false;

            newReviewCompletedPhaseChange = false;

            for (ReviewEvent event : getNewReviewEvents()) {

                EventType eventType = event.getEventType();

                if (eventType == EventType.REDACT) {

                    // get the comment we just hid or made visible
                    Integer commentId = event.getRef1Id();
                    // The comment is loaded by the event's ref1 id. If it no longer exists, the
                    // event is skipped, so redacting a since-removed comment sets no flag.
                    Comment redactedComment = review.getEngine().loadEngineObjectById(Comment.class, commentId);

                    // if the comment still exists, update hidden comment flags
                    if (redactedComment != null) {
                        // The non-short-circuit OR keeps a flag true once any matching event has
                        // set it.
                        newOverallCommentRedact = newOverallCommentRedact | redactedComment.isOverallReview();
                        newFileCommentRedact = newFileCommentRedact | !redactedComment.isOverallReview();
                    }

                } else if(eventType == EventType.COMMENT_EDIT){

                    // get the comment that was edited
                    Integer commentId = event.getRef1Id();
                    Comment editedComment = review.getEngine().loadEngineObjectById(Comment.class, commentId);

                    // if the comment still exists, update edited comment flags
                    if (editedComment != null) {
                        newOverallCommentEdit = newOverallCommentEdit | editedComment.isOverallReview();
                        newFileCommentEdit = newFileCommentEdit | !editedComment.isOverallReview();
                    }
                } else if(eventType == EventType.OVERALL_COMMENT_DELETE){

                    // An overall-comment delete event sets both the overall and the file delete
                    // flags.
                    newOverallCommentDelete = true;
                    newFileCommentDelete = true;

                } else if (eventType == EventType.PHASE_CHANGED) {

                    // ref1 and ref2 hold the before and after phase codes, and a code that maps to
                    // no phase is ignored. Moving into or out of a terminal phase sets the flag; a
                    // move between two non-terminal phases does not.
                    Phase before = Phase.fromDbCode(event.getRef1Id());
                    Phase after = Phase.fromDbCode(event.getRef2Id());

                    if ((Objects.nonNull(after) && after.isTerminal()) || (Objects.nonNull(before) && before.isTerminal())) {
                        newReviewCompletedPhaseChange = true;
                    }
                }
            }

        } else {

            // In full mode every event kind counts as having happened.
            newOverallCommentRedact = true;
            newFileCommentRedact = true;
            newOverallCommentEdit = true;
            newFileCommentEdit = true;
            newOverallCommentDelete = true;
            newFileCommentDelete = true;
            newReviewCompletedPhaseChange = true;

        }

    }

    protected Boolean getRestoreComment() {
        return restoreComment;
    }

    protected void setRestoreComment(Boolean restoreComment) {
        this.restoreComment = restoreComment;
    }


    /**
     * Serializable snapshot that the client carries as a Base64 token. It records the latest
     * comment creation date and review event timestamp already sent, together with the
     * consolidation methods in effect at that time.
     */
    protected static final class UpdateMemento implements Serializable {

        public final Date lastCommentCreationDate;
        public final Date lastReviewEventTimestamp;
        // consolidation methods at the time this memento was generated

        final Map<String, ScmConsolidationMethod> consolidationMethods;

        public UpdateMemento(Date lastCommentCreationDate, Date lastReviewEventTimestamp, Map<String, ScmConsolidationMethod> consolidationMethods) {
            this.lastCommentCreationDate = lastCommentCreationDate;
            this.lastReviewEventTimestamp = lastReviewEventTimestamp;
            this.consolidationMethods = consolidationMethods;
        }

        public Map<String, ScmConsolidationMethod> getConsolidationMethods() {
            // Read-only view of the stored map; Collections.unmodifiableMap throws
            // NullPointerException if the map is null.
            return Collections.unmodifiableMap(this.consolidationMethods);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }

        public String toMementoString() {
            // Java serialization followed by Base64; fromMementoString reverses both steps.
            return Base64Utils.toBase64(SerializationUtils.serialize(this));
        }

        public static UpdateMemento fromMementoString(String mementoString) {
            // Catching Throwable makes any bad token return null after a warning, including
            // malformed Base64, a disallowed class or a wrong object type. The constructor then
            // treats it as no token.
            try {
                return(UpdateMemento)readMemento(Base64Utils.fromBase64(mementoString));
            } catch (Throwable tbl) {
                LOG.warn("Error decoding update token", tbl);
                return null;
            }

        }

        private static Object readMemento(byte[] bytes) throws IOException, ClassNotFoundException {
            // Each class named in the stream is checked by isAllowedMementoClass before it is
            // loaded, and any other name stops reading with InvalidClassException. Dynamic proxy
            // classes are refused in every case.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedMementoClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in update token");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy in update token");
                }
            };
            // The finally block closes the stream whether reading succeeds or throws.
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        }

        /**
         * Allows UpdateMemento itself, ScmConsolidationMethod and its nested classes (names with a
         * $ suffix), java.util types, and java.lang types outside the reflect and invoke packages.
         * For example, java.lang.Integer passes and java.lang.reflect.Proxy fails.
         */
        private static boolean isAllowedMementoClass(String name) {
            String scmName = ScmConsolidationMethod.class.getName();
            return name.equals(UpdateMemento.class.getName())
                    || name.equals(scmName) || name.startsWith(scmName + "$")
                    || name.startsWith("java.util.")
                    || (name.startsWith("java.lang.") && !name.startsWith("java.lang.reflect.")
                            && !name.startsWith("java.lang.invoke."));
        }
    }


}

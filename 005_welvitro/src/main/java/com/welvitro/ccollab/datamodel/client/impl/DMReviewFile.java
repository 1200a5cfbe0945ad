/*
 * Builds a client-side view of one file within a review: its versions, the default version to diff
 * against, its discussion threads, a path-to-version map, SCM details and automatic links. The
 * constructor runs either as a full load, with a null update token, or as an incremental load. In
 * the incremental case the token records the highest comment id and redact event id already sent,
 * so only threads with newer or redacted comments are included, and the first-load-only parts are
 * left null. updateFrom merges such an incremental object into this one and returns deferred
 * IUpdate actions that notify listeners when run. initBackReferences links child objects back to
 * this file after conversion.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.annotations.NoToString;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.IScm;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@NotThreadSafe
@Convertible
public class DMReviewFile extends AbstractDMConversationProvider implements IReviewFile {
    /**
     * These are the keys inside the update token, which is java.util.Properties text; a missing
     * key reads as 0.
     */
    private static final String  LAST_COMMENT_ID      = "lastCommentId";
    private static final String LAST_REDACT_EVENT_ID  = "lastRedactEventId";
    private static final Log LOG = LogFactory.getLog(DMReviewFile.class);

    @NoToString
    private final ListenerList<IReviewFileListener> listeners = new ListenerList<IReviewFileListener>();
    /**
     * Properties text carrying the high-water marks for the next incremental load; each updateFrom
     * replaces it.
     */
    @Convert
    private String updateToken;
    /**
     * Thread for the file as a whole. It is always set on a full load, and null in an incremental
     * object when that thread has no change.
     */
    @Convert
    private DMConversation overallConversation;
    @Convert
    private List<DMConversation> conversations;
    /**
     * Keyed by real version id, in the order the history yielded the versions; getVersions
     * re-sorts them by id.
     */
    @Convert
    private Map<Integer, DMVersion> versions;
    @Convert
    private Integer defaultPrevVersionId;
    /**
     * Maps the file path of each most recent review version to its version id, using the local
     * path when the file path is blank. A later version with the same path overwrites an earlier
     * one.
     */
    @Convert
    private Map<String,Integer> reviewPathVersionIds;
    @Convert(since=6012)
    private List<DMAutomaticLink> automaticLinks;
    @Convert
    private List<DMCustomField> defectCustomFields;
    @Convert(since=6003)
    private DMScm scm;

    public DMReviewFile(User currentUser, Review review, LogicalFileHistory history, String clientGuid, String updateToken) throws IllegalArgumentException {
        super(currentUser, review);
        // A null token yields empty properties, so both marks start at 0 and every thread with a
        // comment id above 0 is included. A non-numeric value throws NumberFormatException, which
        // is an IllegalArgumentException.
        int lastRedactEventId = getLastRedactEventId(updateToken);
        int lastCommentId     = getLastCommentId(updateToken);

        LogicalVersion headVersion = null;
        versions = new LinkedHashMap<Integer, DMVersion>();
        // The first version the reversed walk yields is taken as the head. The history must yield
        // at least one version, because headVersion is dereferenced right after the loop.
        for (LogicalVersion v : history.reverseOrder(history.getCurrent())) {
            if (headVersion == null) {
                headVersion = v;
            }
            versions.put(v.getRealVersion().getId(), new DMVersion(v, currentUser, clientGuid));
        }

        LogicalVersion defaultPrevVersion = DataModelUtils.getDefaultPrevVersionToDiff(currentUser, review, headVersion.getRealVersion());
        if (null == defaultPrevVersion) {
            // No previous version to diff against: for a deleted head use the version before it,
            // otherwise use the head itself.
            Version head = headVersion.getRealVersion();
            if (ChangeType.DELETED.equals(head.getChangeType()) && null != head.getPreviousVersion()) {
                defaultPrevVersionId = head.getPreviousVersion().getId();
            } else {
                defaultPrevVersionId = headVersion.getId();
            }
        } else {
            defaultPrevVersionId = defaultPrevVersion.getId();
        }

        ChatThreadSet threads = ChatThreadSet.getThreadsForLogicalFileHistory(review, history);

        // Built on every load because each DMConversation needs it, but stored only on a full
        // load.
        List<DMCustomField> defectCustomFields = DMCustomField.create(review.getTemplate().getDefectFieldDescriptions(true));
        // Only the first time around do we need to set the defect fields.
        if (updateToken == null) {
            this.defectCustomFields = defectCustomFields;
        }

        int newLastCommentId = lastCommentId;
        // The transform records the largest redact event id as it maps each event to its ref1 id,
        // which the loop below compares with comment ids. Sets.newHashSet drains the iterator
        // eagerly, so the maximum is final before it is read back. For example, a token mark of 40
        // with events 41 and 45 moves the mark to 45; with no events it stays 40.
        final ClosureReturn<Integer> maxEventId = new ClosureReturn<Integer>(lastRedactEventId);
        HashSet<Integer> redactedComments = Sets.newHashSet(Iterators.transform(review.getEngine().reviewEventFind(review, EventType.REDACT, null,null, lastRedactEventId),
            new Function<ReviewEvent, Integer>() {
                @Override
                public Integer apply(ReviewEvent from) {
                    maxEventId.set(Math.max(maxEventId.get(), from.getId()));
                    return from.getRef1Id();
                }
            }));
        lastRedactEventId = maxEventId.get();

        conversations = Lists.newArrayList();
        for (ChatThread thread : threads.getThreadsForVersion(history.getCurrent())) {
            boolean hasRedactedComment = false;
            for (Comment c : thread.getComments()) {
                if (redactedComments.contains(c.getId())) {
                    hasRedactedComment = true;
                }
            }

            Integer threadLastCommentId = thread.getMostRecentComment().getId();
            // A thread is sent if any of its comments was redacted or its newest comment is past
            // the mark. For example, with a mark of 100, a thread ending at 120 is included and
            // raises newLastCommentId to 120, while one ending at 90 with no redaction is skipped.
            if (hasRedactedComment || threadLastCommentId > lastCommentId) {
                DMConversation convo = new DMConversation(thread, defectCustomFields, currentUser);
                if (thread.isFileOverall()) {
                    overallConversation = convo;
                } else {
                    conversations.add(convo);
                }
                newLastCommentId = Math.max(newLastCommentId, threadLastCommentId);
            }
        }

        // On the first load make the overall conversation non-null, whether or not any comments are attached to the file.
        if (updateToken == null && overallConversation == null) {
            overallConversation = new DMConversation(null, defectCustomFields, currentUser);
        }

        List<Version> mostRecentVersions = review.getMostRecentVersions();
        reviewPathVersionIds = new HashMap<String, Integer>(mostRecentVersions.size());
        for (Version recentVersion : mostRecentVersions) {
            String path = recentVersion.getFilePath();
            if (StringUtils.isBlank(path)) {
                path = recentVersion.getLocalFilePath();
            }
            reviewPathVersionIds.put(path, recentVersion.getId());
        }
        
        // SCM details and automatic links are sent only on a full load and are left null in
        // incremental objects.
        if (updateToken == null) {
            scm = new DMScm(history.getChangelist().getScm());
        } else {
            scm = null;
        }

        //fetch automatic links for the projects that are currently not disabled for this review
        if (updateToken == null) {
            List<ExternalLink> links = review.getEngine().externalLinksGetAll();
            // Drops the links that the review's template disables before wrapping the rest.
            links.removeAll(review.getTemplate().getDisabledExternalLinks());
            this.automaticLinks = Lists.newArrayListWithCapacity(links.size());
            for (ExternalLink link : links) {
                this.automaticLinks.add(new DMAutomaticLink(link));
            }
        } else {
            this.automaticLinks = null;
        }

        // Stores the advanced marks, so the next load built from this token skips the threads
        // already sent.
        this.updateToken = getUpdateToken(newLastCommentId, lastRedactEventId);
    }

    /**
     * Leaves automaticLinks as an empty list rather than null, while versions and conversations
     * stay null.
     */
    @SuppressWarnings("unused")
    private DMReviewFile() {
        scm = null;
        overallConversation = null;
        automaticLinks = Collections.emptyList();
    }

    @CallAfterConvert
    protected void initBackReferences() {
        if (overallConversation != null) {
            overallConversation.initBackReferences(this);
        }
        for (DMVersion version : versions.values()) {
            version.initBackReferences(this);
        }
        for (DMConversation conversation : conversations) {
            conversation.initBackReferences(this);
        }
    }

    @SuppressWarnings("OverlyLongMethod")
    List<IUpdate> updateFrom(DMReviewFile other) throws IllegalArgumentException {
        List<IUpdate> updates = Lists.newArrayList();

        updates.addAll(super.updateFrom(other));

        if (other.versions != null) {
            // Each callback returns an IUpdate whose run tells every review-file listener about
            // the list of versions it was given.
            updates.addAll(DmUtils.update(versions, other.versions, new Function<List<DMVersion>, IUpdate>() {
                @Override
                public IUpdate apply(final List<DMVersion> addedVersions) {
                    for (DMVersion version : addedVersions) {
                        version.initBackReferences(DMReviewFile.this);
                    }
                    return new IUpdate() {
                        @Override public void run() {
                            for (IReviewFileListener listener : listeners.getListeners()) {
                                listener.versionsAdded(DMReviewFile.this, addedVersions);
                            }
                        }
                    };
                }
            }, new Function<List<DMVersion>, IUpdate>() {
                @Override
                public IUpdate apply(final List<DMVersion> removedVersions) {
                    return new IUpdate() {
                        @Override public void run() {
                            for (IReviewFileListener listener : listeners.getListeners()) {
                                listener.versionsRemoved(DMReviewFile.this, removedVersions);
                            }
                        }
                    };
                }
            }));
        }

        if (other.defaultPrevVersionId != null) {
            defaultPrevVersionId = other.defaultPrevVersionId;
        }

        if (other.overallConversation != null) {
            updates.addAll(overallConversation.updateFrom(other.overallConversation));
        }

        if (other.conversations != null) {
            // Only an added-conversations callback is passed here; new threads get their back
            // references before their notification is queued.
            updates.addAll(DMConversation.update(conversations, other.conversations, new Function<List<DMConversation>, IUpdate>() {
                @Override public IUpdate apply(final List<DMConversation> newConvos) {
                    for (DMConversation convo : newConvos) {
                        convo.initBackReferences(DMReviewFile.this);
                    }
                    return new IUpdate() {
                        @Override public void run() {
                            for (IConversationProviderListener listener : getConversationProviderListeners()) {
                               listener.conversationsAdded(DMReviewFile.this, newConvos);
                            }
                        }
                    };
                }
            }));
        }

        if (other.reviewPathVersionIds != null) {
            updates.addAll(DmUtils.updateImmutable(reviewPathVersionIds, other.reviewPathVersionIds, null, null));
        }

        // Always copied, even when other's parts were empty, so the next incremental load starts
        // from other's marks.
        updateToken = other.updateToken;

        return updates;
    }

    private static int getLastCommentId(String updateToken) {
        return Integer.parseInt(getUpdateProperties(updateToken).getProperty(LAST_COMMENT_ID, "0"));
    }

    private static int getLastRedactEventId(String updateToken) {
        return Integer.parseInt(getUpdateProperties(updateToken).getProperty(LAST_REDACT_EVENT_ID, "0"));
    }

    /**
     * ISO-8859-1 matches the encoding that Properties.load and store use for byte streams, so a
     * token round-trips unchanged. A load failure logs the token and clears any partial entries,
     * which turns both marks into 0.
     */
    private static Properties getUpdateProperties(String updateToken) {
        Properties updateProperties = new Properties();
        if (updateToken != null) {
            byte[] updateTokenBytes;
            try {
                updateTokenBytes = updateToken.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            try {
                updateProperties.load(new ByteArrayInputStream(updateTokenBytes));
            } catch (IOException e) {
                LOG.warn("Error parsing update token: " + updateToken);
                updateProperties.clear();
            }
        }
        return updateProperties;
    }

    /**
     * store also writes a timestamp comment line, which load ignores. For example, marks 120 and
     * 45 produce lastCommentId=120 and lastRedactEventId=45 lines.
     */
    private static String getUpdateToken(int lastCommentId, int lastRedactEventId) {
        Properties updateProperties = new Properties();
        updateProperties.put(LAST_COMMENT_ID, Integer.toString(lastCommentId));
        updateProperties.put(LAST_REDACT_EVENT_ID, Integer.toString(lastRedactEventId));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            updateProperties.store(buffer, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            return buffer.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    String getUpdateToken() {
        return updateToken;
    }

    public List<DMCustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    public Map<String, Integer> getReviewPathVersionIds() {
        return reviewPathVersionIds;
    }

    public List<DMAutomaticLink> getAutomaticLinks() {
        return this.automaticLinks;
    }

    /**
     * Relies on getVersions sorting by id in descending order; throws IndexOutOfBoundsException
     * when there are no versions.
     */
    public DMVersion getDefaultVersion() {
        // Versions are sorted newest first; 0 should always be the newest version
        return getVersions().get(0);
    }
    /**
     * Scans the versions linearly for the stored id and throws RuntimeException when no version
     * carries it.
     */
    public DMVersion getDefaultPrevVersion() {
        for (DMVersion version : versions.values()) {
            if (version.getId() == defaultPrevVersionId) {
                return version;
            }
        }
        throw new RuntimeException("Invalid default previous version id");
    }
    /**
     * Returns a fresh list sorted by id, highest first: ids 7, 3 and 12 come back as 12, 7, 3.
     */
    public List<DMVersion> getVersions() {
        List<DMVersion> vers = new ArrayList<DMVersion>(versions.values());
        Collections.sort(vers, new Comparator<DMVersion>() {
            public int compare(DMVersion o1, DMVersion o2) {
                Integer id1 = o1.getId();
                Integer id2 = o2.getId();
                return -1 * id1.compareTo(id2);
            }
        });
        return vers;
    }
    /**
     * Looks up by real version id, which is the map key, and returns null for an unknown id.
     */
    public DMVersion getVersion(int versionId) {
        return versions.get(versionId);
    }

    public IScm getScm() { return scm; }

    public IConversation getOverallConversation() {
        return overallConversation;
    }
    public List<DMConversation> getConversations() {
        return conversations;
    }

    /**
     * Uses the base name of the newest version's path; for example, review 42 with path
     * src/a/Foo.java gives Review ID 42 - Foo.java.
     */
    public String getName() {
        return "Review ID " + getReviewId() + " - " + FilenameUtils.getName(getVersions().get(0).getPath());
    }

    public boolean allowsNewConversations() {
        // New conversations are allowed regardless of the review state.
        return true;
    }

    /**
     * Adds the specified listener object to the list that gets notified of this event.
     */
    public void addReviewFileListener(IReviewFileListener listener) {
        // Listeners hear about version changes only when the IUpdate objects returned by
        // updateFrom are run.
        listeners.add(listener);
    }
    /**
     * Removes the specified listener object from the list that gets notified of this event.
     */
    public void removeReviewFileListener(IReviewFileListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}

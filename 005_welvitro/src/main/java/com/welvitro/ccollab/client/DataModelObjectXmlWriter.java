/*
 * Turns review data-model objects into nested XML through the element, attribute and content calls
 * inherited from XmlWriter. Each print method opens an element under the caller's name, writes its
 * attributes right after that start and before any child or content, then closes it; callers rely
 * on every start being matched by an end. printReviewDeep drives most of the others. It writes
 * general info, custom fields, optional metrics, participants, artifacts, defects and
 * conversations, in that order. Most methods still write an empty element for a null object, which
 * keeps the shape fixed, while printGroup writes nothing. Private static counters supply the
 * comment and defect totals.
 */
package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.io.XmlWriter;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to write out data model objects as (arbitrary) XML elements.
 */
public class DataModelObjectXmlWriter extends XmlWriter {
    /**
     * Used only to note a redacted comment that has no matching audit event.
     */
    public static final Log LOG = LogFactory.getLog(DataModelObjectXmlWriter.class);


    /**
     * Both constructors only hand the target to XmlWriter; this class adds no per-instance state.
     */
    public DataModelObjectXmlWriter(Writer writer) {
        super(writer);
    }

    public DataModelObjectXmlWriter(OutputStream outputStream) {
        super(outputStream);
    }


    /**
     * The id becomes the element's content as an int; obj must be non-null, because unlike most
     * methods here there is no null branch.
     */
    public void printObjectId(String name, IEngineObject<?> obj) throws IOException {
        printElementWhole(name, obj.getId().intValue());
    }

    /**
     * A null user still yields an empty element of the given name; otherwise id, login and email
     * become attributes and the display name becomes the text.
     */
    public void printUser(String name, User user) throws IOException {
        printElementStart(name);
        if (user != null) {
            printAttribute("userId", user.getId().toString());
            printAttribute("userLogin", user.getLogin());
            printAttribute("userEmail", user.getEmail());
            printContent(user.getDisplayName());
        }
        printElementEnd();
    }

    /**
     * Print the review at the deepest level:
     * <ul>
     * <li>basic stuff, on the review itself
     * <li>metrics
     * <li>participants
     * <li>artifacts
     * <li>all defects
     * <li>conversations at all levels, each with defect references
     * </ul>
     */
    public void printReviewDeep(String name, Review review, boolean canAccessMetrics) throws IOException {
        // The outer element is written even for a null review; every section inside depends on the
        // review being non-null.
        printElementStart(name);

        if (review != null) {
            // The review id appears twice, as this attribute and again as a child of the general
            // element.
            printAttribute("reviewId", review.getId().toString());

            // The summary is fetched once and reused for metrics, participants and the defects
            // section, and the conversations are reused for per-artifact counts; the conversations
            // section fetches them again.
            final ReviewSummary summary = review.getEngine().reviewGetSummary(review);
            final ChatThreadSet conversations = review.getConversations();

        /*
           General:
             reviewId
             title
             creator
             creationDate
             lastActivityDate
             phase
             template
             group
         */
            printElementStart("general");
            printElementWhole("reviewId", review.getId().intValue());
            printElementWhole("title", review.getTitle());
            printUser("creator", review.getCreator());
            printElementWhole("creationDate", review.getCreationDate());
            printElementWhole("lastActivityDate", review.getLastActivity());
            printPhase("phase", review.getPhase());
            // The template is dereferenced without a null check, whereas creator and phase go
            // through helpers that accept null.
            printElementWhole("template", review.getTemplate().getName());
            // printGroup writes nothing when the review has no group, so the general element may
            // lack a group child.
            printGroup("group", review.getGroup());
            printElementEnd();

            //custom fields
            printMetaData("custom-review-fields", review.getUserDefinedFields());

            // The users come from the review's assignments, mapped lazily by Iterables.transform,
            // so each Assignment is converted only as printPerUserMetaData iterates.
            if(Product.getFeatures().supportsParticipantCustomFields())
            {
                printPerUserMetaData("participant-custom-fields", review.getParticipantFields(),
                        Iterables.transform(review.getAssignments(), new Function<Assignment, User>() {
                            public User apply(Assignment from) {
                                return from.getUser();
                            }
                        }));
            }

            // These flags, read once, decide which document- and URL-specific metrics appear; with
            // document review off, num-documents, document-pages, document-defects-per-page and
            // pages-per-man-hour are all left out.
            final boolean showDocumentMetrics = Product.getFeatures().supportsDocumentReview();
            final boolean showUrlMetrics = Product.getFeatures().supportsAttachUrl();
            // Metrics only for a reader allowed to see reports.
            if (canAccessMetrics) {
            printElementStart("metrics");
            // Durations go through printElementDuration, which gives each element a raw ms
            // attribute and hh:mm:ss text.
            printElementDuration("wall-clock-time", summary.getWallClockDurationMs());
            printElementDuration("total-person-time", summary.getTotalActivityMs());
            printElementWhole("num-files", summary.getNumCurrentVersions());
            printElementWhole("num-code-files", summary.getNumCurrentCodeVersions());
            printElementWhole("num-binary-files", summary.getNumBinaryVersions());
            printElementWhole("num-images", summary.getNumCurrentImageVersions());
            if (showDocumentMetrics) {
                printElementWhole("num-documents", summary.getNumCurrentDocumentVersions());
            }
            if (showUrlMetrics) {
                printElementWhole("num-urls", summary.getNumCurrentUrlVersions());
            }
            printElementWhole("num-changelists", summary.getNumCurrentChangelists());
            // Only comments whose type counts in the metrics summary are included, while
            // num-defects on the next line is the full size of the review's defect list.
            printElementWhole("num-comments", getNumComments(review.getComments()));
            printElementWhole("num-defects", review.getDefects().size());
            printElementWhole("num-code-defects", summary.getNumCodeDefects());
            printElementWhole("num-document-defects", summary.getNumDocumentDefects());
            printElementWhole("num-image-defects", summary.getNumImageDefects());
            if (showUrlMetrics) {
                printElementWhole("num-url-defects", summary.getNumUrlDefects());
            }
            printElementWhole("num-binary-defects", summary.getNumBinaryDefects());
            printElementWhole("kloc-total", summary.getLocTotal(false));
            printElementWhole("kloc-changed", summary.getLocChanged(false));
            if (showDocumentMetrics) {
                printElementWhole("document-pages", summary.getPages(false));
            }
            printElementWhole("defects-per-kloc-total", summary.getDefectsPerKLocTotal(false));
            printElementWhole("defects-per-kloc-changed", summary.getDefectsPerKLocChanged(false));

            if (showDocumentMetrics) {
                printElementWhole("document-defects-per-page", summary.getDefectsPerDocumentPage(false));
            }
            if (showUrlMetrics) {
                printElementWhole("url-defects-per-url", summary.getDefectsPerURL(false));
            }
            printElementWhole("image-defects-per-image", summary.getDefectsPerImage(false));
            printElementWhole("binary-defects-per-file", summary.getDefectsPerBinaryFile(false));
            printElementWhole("defects-per-man-hour", summary.getDefectsPerManHour());
            printElementWhole("kloc-per-man-hour", summary.getKLocChangedPerManHour(false));
            if (showDocumentMetrics) {
                printElementWhole("pages-per-man-hour", summary.getPagesPerManHour(false));
            }
            if (showUrlMetrics) {
                printElementWhole("urls-per-man-hour", summary.getUrlsPerManHour(false));
            }
            printElementWhole("images-per-man-hour", summary.getImagesPerManHour(false));
            printElementWhole("binaries-per-man-hour", summary.getBinariesPerManHour(false));
            printElementEnd();
            }


        /*
           Participants:  Stats by participant
         */
            printElementStart("participants");
            // The loop index also selects the matching entry of getManMsByAssignment, so that
            // array must be parallel to this one and at least as long.
            Assignment[] asses = summary.getAssignments();
            for (int i = 0; i < asses.length; i++) {
                final Assignment ass = asses[i];
                final User user = ass.getUser();

                printElementStart("participant");
                printAttribute("userId", user.getId().toString());
                printElementWhole("name", user.getDisplayName());
                printElementWhole("login", user.getLogin());
                printElementWhole("email", user.getEmail());
                printElementWhole("role", ass.getRole().getDisplayName());
                printElementDuration("man-hours", summary.getManMsByAssignment()[i]);
                // Both counts rescan the review's full comment and defect lists for each
                // participant, so cost grows with participants times items.
                printElementWhole("num-comments", getNumCommentsByUser(review.getComments(), user));
                printElementWhole("num-defects", getNumDefectsByUser(review.getDefects(), user));
                printElementEnd();
            }
            printElementEnd();

        /*
           Artifacts:  All end versions.
         */
            printElementStart("artifacts");
            // Each artifact is the current real version of a file history inside a canonical
            // logical changelist; its previous version may be null.
            for (LogicalChangelist logicalChangelist : review.getCanonicalLogicalChangelists()) {
                for (LogicalFileHistory logicalHistory : logicalChangelist.getFileHistories()) {
                    Version curr = logicalHistory.getCurrent().getRealVersion();
                    Version prev = curr.getPreviousVersion();
                    Changelist changelist = curr.getChangelist();

                    printElementStart("artifact");
                    printAttribute("versionId", curr.getId().toString());
                    printAttribute("changelistId", changelist.getId().intValue());
                    printAttribute("changelistScmId", changelist.getScmIdentifier());

                    // pages/lines
                    if (curr.isDocument()) {
                        IFileMetrics metrics = curr.getMetrics();
                        if (metrics != null) {
                            printAttribute("pages", metrics.getPages());
                        }
                    } else if (!curr.isBinary() && !curr.isImage() && !curr.isRemoteUrl()) {
                        IFileMetrics metrics = curr.getMetrics();
                        if (metrics != null) {
                            printAttribute("lines", metrics.getLines());
                            printAttribute("lines-added", metrics.getLinesAdded());
                            printAttribute("lines-changed", metrics.getLinesModified());
                            printAttribute("lines-deleted", metrics.getLinesRemoved());
                        }
                    }

                    // basic attrs
                    printElementWhole("path", curr.getFilePath());
                    printElementWhole("md5sum", curr.getContentMD5());
                    // The change type is written as its character code in string form.
                    printElementWhole("change-type", curr.getChangeType().getCharCode().toString());
                    // Local versions get no scmVersion element; the same rule applies to the
                    // previous version below.
                    if (!curr.isLocalVersion()) {
                        printElementWhole("scmVersion", curr.getScmVersion());
                    }
                    // The SCM comes from the version's changelist, written with the non-empty
                    // config fields only.
                    printScm("scm", changelist.getScm());

                    // Without a previous version all prev-* elements are omitted rather than
                    // written empty.
                    if (prev != null) {
                        printElementWhole("prev-path", prev.getFilePath());
                        printElementWhole("prev-md5sum", prev.getContentMD5());
                        printElementWhole("prev-change-type", prev.getChangeType().getCharCode().toString());
                        if (!prev.isLocalVersion()) {
                            printElementWhole("prev-scmVersion", prev.getScmVersion());
                        }
                    }
                    // Both counts cover only threads attached to this exact version, and comments
                    // are filtered by the metrics-summary rule as in getNumComments.
                    printElementWhole("num-comments", getNumCommentsByVersion(conversations, curr));
                    printElementWhole("num-defects", getNumDefectsByVersion(conversations, curr));

                    printElementEnd();
                }
            }
            printElementEnd();

        /*
           All defects in the review
         */
            printDefects("defects", summary.getDefects());

        /*
           All conversations, grouped by version.
         */
            printConversations("conversations", review.getConversations(), review.getMostRecentVersions());
        }
        printElementEnd();
    }

    public void printDefect(String name, Defect defect) throws IOException {
        printElementStart(name);
        if (defect != null) {
            // As with reviews, the id is written both as an attribute and as a child element.
            printAttribute("defectId", defect.getId().toString());
            printElementWhole("defectId", defect.getId().intValue());
            printUser("creator", defect.getCreator());
            printElementWhole("creationDate", defect.getCreationDate());
            // The status text is fixed when the defect is marked fixed and open otherwise.
            printElementWhole("status", defect.isMarkedFixed() ?
                    "fixed" : "open");

            printVersion("file", defect.getVersion());

            printElementWhole("line", defect.getLocatorType() == LocatorType.LINE ? Integer.toString(((LineLocator) defect.getLocator()).getLineNumber()) : "");
            printElementWhole("text", defect.getText());
            printMetaData("custom-defect-fields", defect.getUserDefinedFields());
        }
        printElementEnd();
    }

    /**
     * The list must be non-null; a null entry produces an empty defect element through
     * printDefect.
     */
    public void printDefects(final String name, final List<Defect> defects) throws IOException {
        printElementStart(name);
        for (Defect defect : defects) {
            printDefect("defect", defect);
        }
        printElementEnd();
    }

    /**
     * XML conversation object containing date, time, creator, comments
     *
     * @param c Conversation to write
     */
    public void printConversation(String name, ChatThread c) throws IOException {
        // Without a logical version both the file-version and file-path attributes are written as
        // empty strings, so consumers can tell these threads apart.
        printElementStart(name);
        if (c != null) {
            String versionIdString = (c.getLogicalVersion() == null) ?
                    "" : c.getLogicalVersion().getId().toString();
            String versionPathString = (c.getLogicalVersion() == null) ?
                    "" : c.getLogicalVersion().getHistory().getFilePath();
            // The locator is used without a null check, so every thread written here must have
            // one.
            ILocator locator = c.getLocator();
            List<Comment> comments = c.getComments();
            List<Defect> defects = c.getDefects();

            printAttribute("file-version", versionIdString);
            printAttribute("file-path", versionPathString);
            printAttribute("num-comments", comments.size());
            printAttribute("num-defects", defects.size());

            printElementStart("location");
            printAttribute("type", locator.getType().getDisplayName());
            // Only LINE, COORDINATE and LABEL add children; any other type leaves a location
            // element carrying just its type attribute.
            switch (locator.getType()) {
                case LINE:
                    printElementWhole("line-number", ((LineLocator) locator).getLineNumber());
                    break;
                case COORDINATE:
                    printElementWhole("page", ((CoordinateLocator) locator).getPage());
                    printElementWhole("x", ((CoordinateLocator) locator).getX());
                    printElementWhole("y", ((CoordinateLocator) locator).getY());
                    break;
                case LABEL:
                    printElementWhole("label", ((LabelLocator) locator).getLabel());
                    break;
            }
            printElementEnd();

            printElementStart("comments");
            for (Comment comment : comments) {
                printElementStart("comment");
                printAttribute("id", comment.getId().intValue());
                printAttribute("created-on", comment.getCreationDate());
                // The creator is dereferenced, so each comment must have one; only the login is
                // written.
                printAttribute("creator", comment.getCreator().getLogin());
                printAttribute("type", comment.getType().getCode());
                // The auto attribute is the string true or false from whether the comment type is
                // an audit message.
                printAttribute("auto", String.valueOf(comment.getType().isAuditMessage()));
                // Redaction attributes must be written before the text content because they belong
                // to this same comment element.
                printRedactAuditInfo(comment);
                printContent(comment.getText());
                printElementEnd();
            }
            printElementEnd();

            // Defects are listed only by id here; their details appear in the defects section
            // written by printDefects.
            printElementStart("defects");
            for (Defect defect : defects) {
                printElementStart("conversation-defect");
                printAttribute("defect-id", defect.getId().intValue());
                printElementEnd();
            }
            printElementEnd();
        }
        printElementEnd();
    }

    /**
     * The visitor methods cannot throw IOException, so each returns the exception, or null on
     * success, and it is rethrown after the visit. Sent comments get no extra attributes. For
     * redacted comments the first REDACT event for the comment supplies the details, and a missing
     * event is only logged.
     */
    private void printRedactAuditInfo(final Comment comment) throws IOException {
        IOException e = comment.getPublishState().accept(new PublishState.IPublishStateVisitor<IOException>() {
            public IOException visitSent() {
                return null;
            }

            public IOException visitRedacted() {
                Iterator<ReviewEvent> events = comment.getEngine().
                        reviewEventFind(comment.getReview(), EventType.REDACT, comment, null, null);
                ReviewEvent event = SmartBearUtils.getFirstObject(events);
                if (event == null) {
                    LOG.info("Comment is redacted but has no audit event. Id = " + comment.getId());
                    return null;
                }

                try {
                    // If writing redacted-on fails, the exception is returned at once and
                    // redacted-by is never attempted.
                    printAttribute("redacted-on", event.getTimestamp());
                } catch (IOException e) {
                    return e;
                }
                // Only visitRedact is overridden; it writes the login of the user passed with the
                // redact event.
                return event.getEventType().accept(event, new EventType.AbstractEventVisitor<IOException>() {
                    @Override
                    public IOException visitRedact(Comment comment, User user) {
                        try {
                            printAttribute("redacted-by", user.getLogin());
                            return null;
                        } catch (IOException e) {
                            return e;
                        }
                    }

                });
            }
        });

        if (e != null) {
            throw e;
        }

    }

    /**
     * The review-wide conversation, if present, comes first, then each version's threads in the
     * order of the versions list; threads of versions not in that list are not written.
     */
    public void printConversations(String name, ChatThreadSet conversationSet, List<Version> versions) throws IOException {
        printElementStart(name);

        final ChatThread overall = conversationSet.getReviewOverallConversation();
        if (overall != null) {
            printConversation("conversation", overall);
        }

        for (Version version : versions) {
            for (ChatThread thread : conversationSet.getThreadsForVersion(version)) {
                printConversation("conversation", thread);
            }
        }
        printElementEnd();
    }

    /**
     * A null version yields an empty element; the SCM version attribute is skipped when the
     * version's changelist is local, and the file path becomes the text.
     */
    public void printVersion(String name, Version version) throws IOException {
        printElementStart(name);
        if (version != null) {
            printAttribute("versionId", version.getId().toString());
            if (!version.getChangelist().isLocal()) {
                printAttribute("versionScm", version.getScmVersion());
            }
            printContent(version.getFilePath());
        }
        printElementEnd();
    }

    /**
     * Each config attribute is written only when StringUtils.isNotEmpty holds, so null and
     * zero-length values are both skipped; connection parameters are assumed non-null.
     */
    public void printScm(String name, Scm scm) throws IOException {
        printElementStart(name);
        if (scm != null) {
            printAttribute("id", scm.getId().intValue());
            printAttribute("type", scm.getProvider());
            final IScmConnectionParameters connectionParams = scm.getConnectionParams();
            if (StringUtils.isNotEmpty(connectionParams.getConfigA())) {
                printAttribute("config-a", connectionParams.getConfigA());
            }
            if (StringUtils.isNotEmpty(connectionParams.getConfigB())) {
                printAttribute("config-b", connectionParams.getConfigB());
            }
            if (StringUtils.isNotEmpty(connectionParams.getConfigC())) {
                printAttribute("config-c", connectionParams.getConfigC());
            }
            if (StringUtils.isNotEmpty(connectionParams.getConfigD())) {
                printAttribute("config-d", connectionParams.getConfigD());
            }
            if (StringUtils.isNotEmpty(connectionParams.getConfigE())) {
                printAttribute("config-e", connectionParams.getConfigE());
            }
        }
        printElementEnd();
    }

    public void printPhase(String name, Phase phase) throws IOException {
        printElementStart(name);
        if (phase != null) {
            // The phase is identified by its database code, written as a decimal string, with the
            // phase name as text.
            printAttribute("phaseId", Integer.toString(phase.getDbCode()));
            printContent(phase.getName());
        }
        printElementEnd();
    }

    /**
     * Each key becomes a child whose element name is cleaned by getXmlIdentifier; two keys that
     * clean to the same name give duplicate element names, told apart by metaDataId. N/A and a
     * newline are passed to getDisplayString as the missing-value text and separator.
     */
    public void printMetaData(String name, MetaDataObject metaData) throws IOException {
        printElementStart(name);
        for (String key : metaData.getKeys()) {
            final MetaDataDescription field = metaData.getField(key);
            printElementStart(getXmlIdentifier(key));
            printAttribute("metaDataId", field.getId().intValue());
            printAttribute("title", field.getTitle());
            printContent(metaData.getDisplayString(key, "N/A", "\n"));
            printElementEnd();
        }
        printElementEnd();
    }

    /**
     * Writes one user element per user, each repeating every metadata key with that user's value;
     * metaData must cover the same keys for all users.
     */
    public void printPerUserMetaData(String name, MetaDataObject metaData, Iterable<User> users) throws IOException {
        printElementStart(name);
        for(User user : users)
        {
            printElementStart("user");
            printAttribute("userId", user.getId().intValue());
            for (String key : metaData.getKeys()) {
                final MetaDataDescription field = metaData.getField(key);
                printElementStart(getXmlIdentifier(key));
                printAttribute("metaDataId", field.getId().intValue());
                printAttribute("title", field.getTitle());
                printContent(metaData.getPerUserDisplayString(key, "N/A", "\n", user));
                printElementEnd();
            }
            printElementEnd();
        }
        printElementEnd();
    }

    /**
     * Print a duration (in milliseconds) in the form hh:mm:ss, and also an attribute
     * with the duration in raw milliseconds.
     *
     * @param elementName the name of the element to print
     * @param ms the duration to convert. */
    public void printElementDuration(String elementName, long ms) throws IOException {
        printElementStart(elementName);
        printAttribute("ms", String.valueOf(ms));

        // Worked example: 3723500 ms drops to 3723 s, giving 3 seconds; 62 minutes gives 2 minutes
        // and 1 hour, printed as 01:02:03.
        ms /= 1000; // drop ms
        Long seconds = ms % 60;
        ms /= 60;
        Long minutes = ms % 60;
        ms /= 60;
        // Hours are not wrapped at 24, so 90000000 ms prints 25:00:00; the 00 pattern pads to two
        // digits but prints longer values in full.
        Long hours = ms;
        printContent(MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", hours, minutes, seconds));
        printElementEnd();
    }


    /**
     * Unlike the other print methods, a null group writes no element at all, not an empty one.
     */
    public void printGroup(String name, GroupDescription group) throws IOException {
        if (group != null) {
            printElementStart(name);
            printAttribute("guid", group.getGuid());
            printElementWhole("name", group.getDisplayName());
            printElementWhole("description", group.getDescription());
            printElementEnd();
        }
    }

    /**
     * Get the number of comments that are counted in a metrics summary.
     */
    private static int getNumComments(List<Comment> comments) {
        // Only comment types counted in the metrics summary are tallied; the list and its entries
        // must be non-null.
        int count = 0;
        for (Comment comment : comments) {
            if (comment.getType().isCountedInMetricsSummary()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get the number of comments by a specific user that are counted in a metrics summary.
     */
    private static int getNumCommentsByUser(List<Comment> comments, User user) {
        int count = 0;
        for (Comment comment : comments) {
            // Null entries are skipped here, and a comment with a null creator never matches
            // because equals is called on the user.
            if (comment != null &&
                    user.equals(comment.getCreator()) &&
                    comment.getType().isCountedInMetricsSummary()) {
                count++;
            }
        }
        return count;
    }

    private static int getNumDefectsByUser(List<Defect> defects, User user) {
        int count = 0;
        for (Defect defect : defects) {
            // Here equals is called on the creator, so every defect must have a creator.
            if (defect.getCreator().equals(user)) {
                count++;
            }
        }
        return count;
    }

    private static int getNumCommentsByVersion(ChatThreadSet conversations, Version version) {
        int count = 0;
        // Comments from all threads attached to the version are summed, using the same
        // metrics-summary filter as getNumComments.
        final List<ChatThread> conv = conversations.getThreadsForVersion(version);
        for (ChatThread thread : conv) {
            final List<Comment> comments = thread.getComments();
            for (Comment comment : comments) {
                if (comment.getType().isCountedInMetricsSummary()) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int getNumDefectsByVersion(ChatThreadSet conversations, Version version) {
        int count = 0;
        final List<ChatThread> conv = conversations.getThreadsForVersion(version);
        for (ChatThread thread: conv) {
            // Every defect of each thread counts, with no type filter.
            count += thread.getDefects().size();
        }
        return count;
    }

    /**
     * Transform a string into a acceptable XML element/attribute name by transforming it
     * to all lowercase, dropping leading non-letters, and replacing all other illegal
     * characters with a dash.
     * @param name The string to transform.
     * @return The transformed string.
     */
    static String getXmlIdentifier(final String name) {
        // Worked example: 2nd Review Date! lowercases, drops the leading 2, keeps nd, and turns
        // each space and the ! into a dash, giving nd-review-date-. Dashes are not merged, and
        // Character.isLetter also accepts non-ASCII letters.
        StringBuilder result = new StringBuilder(name.length());
        for (int k  =0; k < name.length(); k++) {
            final char ch = Character.toLowerCase(name.charAt(k));
            if(result.length() == 0)
            {
                if(Character.isLetter(ch)) {
                    result.append(ch);
                }
            }
            else if(Character.isLetterOrDigit(ch))
            {
                result.append(ch);
            }
            else
            {
                result.append('-');
            }
        }
        // An empty name, or one with no letter at all such as 123, falls back to unknown.
        if(result.length() == 0)
        {
            return "unknown";
        }
        return result.toString();
    }
}

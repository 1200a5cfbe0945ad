package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewCreationDate;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewGroupTitle;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserFullName;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserLogin;
import com.welvitro.ccollab.dynreport.impl.DbTableUser;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singletons for standard review columns (used for filtering and reporting).
 */
public final class ReviewDbColumnSingletons {

    /**
     * Compile-time constants, so the column fields below can use these prefixes whatever their
     * order in the class. Each is passed to the login and full-name column of the matching role,
     * and the trailing space is part of the value.
     */
    private static final String REVIEW_CREATOR_TITLE_PREFIX = "Creator ";
    private static final String REVIEW_AUTHOR_TITLE_PREFIX = "Author ";
    private static final String REVIEW_REVIEWER_TITLE_PREFIX = "Reviewer ";
    private static final String REVIEW_OBSERVER_TITLE_PREFIX = "Observer ";
    private static final String REVIEW_MODERATOR_TITLE_PREFIX = "Moderator ";

    // Group titles for columns
    public static final String GROUP_REVIEW = "Review";
    /**
     * These are compile-time constants too, which is why the static column fields can name them
     * safely during class initialisation.
     */
    public static final String GROUP_REVIEW_CREATOR = "Review Creator";
    public static final String GROUP_REVIEW_AUTHOR = "Review Author";
    public static final String GROUP_REVIEW_REVIEWER = "Review Reviewer";
    public static final String GROUP_REVIEW_OBSERVER = "Review Observer";
    public static final String GROUP_REVIEW_MODERATOR = "Review Moderator";
    public static final String GROUP_DEFECTS = "Defects";
    public static final String GROUP_COMMENTS = "Comments";
    public static final String GROUP_FILES = "Files";

    /**
     * Query the list of all supported database columns (taking into account Engine properties).
     *
     * @param engine the Engine for in which to retrieve the list
     * @return unmodifiable List of all columns (that would appear in {@link com.welvitro.ccollab.datamodel.Review Reviews} results)
     */
    public static List<IDbColumn> getAllColumns(Engine engine) {
        // The 30 is only a starting capacity. With every optional block on, the list holds 40
        // entries (20 fixed, plus group, deadline and signature status, 19 metric columns and the
        // secret ID), and the ArrayList grows to fit.
        List<IDbColumn> list = new ArrayList<IDbColumn>(30);

        // Columns come back in the order they are added here, with optional ones slotted in place
        // rather than appended at the end.
        list.add(REVIEW_ID);
        list.add(REVIEW_TITLE);

        list.add(REVIEW_CREATION_DATE);
        list.add(REVIEW_COMPLETION_DATE);

        // The group title column depends on a product feature rather than an Engine setting.
        // REVIEW_GROUP_ID is never added to this list, only REVIEW_GROUP.
        if (Product.getFeatures().supportsGroups()) {
            list.add(REVIEW_GROUP);
        }
        list.add(REVIEW_WORKFLOW);
        list.add(REVIEW_PHASE);
        // The deadline column appears only when the engine's system globals report deadlines as
        // supported.
        if (engine.getSystemGlobals().getDeadlinesSupported()) {
            list.add(REVIEW_DEADLINE);
        }

        // The signature status column appears only when electronic signatures are enabled in
        // system globals.
        if (engine.getSystemGlobals().getEnableESigs()) {
            list.add(REVIEW_SIGNATURE_STATUS);
        }

        list.add(REVIEW_RESTRICT_ACCESS);
        // The creator columns read DbTableUser.SINGLETON_REVIEW_CREATOR. The moderator, author,
        // reviewer and observer columns read DbTableParticipant role tables instead.
        list.add(REVIEW_CREATOR_LOGIN);
        list.add(REVIEW_CREATOR_FULL_NAME);
        list.add(REVIEW_MODERATOR_LOGIN);
        list.add(REVIEW_MODERATOR_FULL_NAME);
        list.add(REVIEW_AUTHOR_LOGIN);
        list.add(REVIEW_AUTHOR_FULL_NAME);
        list.add(REVIEW_REVIEWER_LOGIN);
        list.add(REVIEW_REVIEWER_FULL_NAME);
        list.add(REVIEW_OBSERVER_LOGIN);
        list.add(REVIEW_OBSERVER_FULL_NAME);

        // All 19 metric columns come and go together under the collect-metrics setting. Three of
        // them are added through their own SINGLETON fields rather than fields of this class.
        if (engine.getSystemGlobals().getCollectMetrics()) {
            list.add(REVIEW_NUM_DEFECTS);
            // Added straight from its own class, since no field here holds it.
            list.add(DbColumnDefectsPerHour.SINGLETON);
            list.add(REVIEW_NUM_OPEN_DEFECTS);
            list.add(REVIEW_NUM_COMMENTS);
            list.add(REVIEW_LATEST_COMMENT);
            list.add(REVIEW_IDLE_TIME);
            list.add(REVIEW_FILES_COUNT);
            list.add(REVIEW_FILES_LOC);
            list.add(REVIEW_FILES_LOC_CHANGED);
            list.add(REVIEW_FILES_LOC_ADDED);
            list.add(REVIEW_FILES_LOC_REMOVED);
            list.add(REVIEW_FILES_LOC_MODIFIED);
            list.add(REVIEW_FILES_LOC_DELTA);
            list.add(REVIEW_WALL_CLOCK_DURATION);
            list.add(REVIEW_PERSON_DURATION);
            list.add(REVIEW_REVIEWER_DURATION);
            list.add(REVIEW_AUTHOR_DURATION);
            list.add(DbColumnNumParticipants.SINGLETON);
            list.add(DbColumnAverageParticipantDuration.SINGLETON);
        }

        // The secret ID is offered only when report access respects permissions. It is always the
        // last entry.
        if (engine.getSystemGlobals().getShowReportsAccess() == SystemGlobals.UserAccess.RESPECT_PERMS)
            list.add(REVIEW_ID_SECRET);
        // A fresh list is built on every call. The returned view throws on add or remove, so
        // callers must copy it to change it.
        return Collections.unmodifiableList(list);
    }

    // ///////////////////////////////////////////////
    // Information about Review itself
    // -----------------------------------------------

    /** Review numeric ID. */
    public static final IDbColumn REVIEW_ID = new DbColumnReviewId();

    /** Secret ID for a Review. */
    public static final IDbColumn REVIEW_ID_SECRET = new DbColumnReviewIdSecret();

    /** Review name. */
    public static final IDbColumn REVIEW_TITLE = new DbColumnReviewTitle();

    /** Creation date for the Review. */
    public static final IDbColumn REVIEW_CREATION_DATE = new DbColumnReviewCreationDate("reviewCreationDate", GROUP_REVIEW,
            DbTableReview.SINGLETON);

    /** Completion date for the Review. */
    public static final IDbColumn REVIEW_COMPLETION_DATE = new DbColumnReviewCompletionDate("reviewCompletionDate", GROUP_REVIEW,
            DbTableActivitySummary.SINGLETON, DbTableReview.SINGLETON);

    /** Numeric ID for Review Group. */
    public static final IDbColumn REVIEW_GROUP_ID = new AbstractDbColumn("groupId", GROUP_REVIEW, DbTableReview.SINGLETON) {
        @Override
        public IDataColumn getDataColumn() {
            // A new DataColumn is created on each call. The title string is used as it stands.
            return new DataColumn("{Group} ID");
        }

        @Override
        public String getFieldSql(IDatabaseDialect dialect) {
            // A new DialectTable is built on each call. It takes the review table's alias so the
            // field matches the alias the query joins DbTableReview under.
            DialectTable review = new DialectTable(dialect, Review.class);
            review.setAlias(DbTableReview.SINGLETON.getAlias());
            return review.getFieldWithAlias("groupId");
        }
    };

    /** Review Group name. */
    public static final DbColumnReviewGroupTitle REVIEW_GROUP = new DbColumnReviewGroupTitle("groupTitle", GROUP_REVIEW, DbTableGroup.SINGLETON);

    /** Review Workflow name. */
    public static final IDbColumn REVIEW_WORKFLOW = new DbColumnWorkflowName();

    /** Current Review Phase name. */
    public static final IDbColumn REVIEW_PHASE = new DbColumnPhaseName();

    /** Review deadline date. */
    public static final IDbColumn REVIEW_DEADLINE = new DbColumnReviewDeadline();

    /** Signature Status for Review. */
    public static final DbColumnSignatureStatus REVIEW_SIGNATURE_STATUS = new DbColumnSignatureStatus();

    public static final IDbColumn REVIEW_RESTRICT_ACCESS = new DbColumnReviewRestrictAccess();

    // ///////////////////////////////////////////////
    // Review durations
    // -----------------------------------------------

    public static final IDbColumn REVIEW_WALL_CLOCK_DURATION = new DbColumnReviewWallClockDuration();

    public static final IDbColumn REVIEW_PERSON_DURATION = new DbColumnReviewPersonDuration();

    public static final IDbColumn REVIEW_REVIEWER_DURATION = new DbColumnReviewReviewerDuration();

    public static final IDbColumn REVIEW_AUTHOR_DURATION = new DbColumnReviewAuthorDuration();

    // ///////////////////////////////////////////////
    // Important People related to Review
    // -----------------------------------------------

    /** Login of Review Creator. */
    public static final IDbColumn REVIEW_CREATOR_LOGIN = new DbColumnUserLogin("reviewCreator", GROUP_REVIEW_CREATOR, DbTableUser.SINGLETON_REVIEW_CREATOR,
            REVIEW_CREATOR_TITLE_PREFIX);

    /** Full Name of Review Creator. */
    public static final IDbColumn REVIEW_CREATOR_FULL_NAME = new DbColumnUserFullName("reviewCreator", GROUP_REVIEW_CREATOR,
            DbTableUser.SINGLETON_REVIEW_CREATOR, REVIEW_CREATOR_TITLE_PREFIX);

    /** Login of Review Author. */
    public static final IDbColumn REVIEW_AUTHOR_LOGIN = new DbColumnUserLogin("reviewAuthor", GROUP_REVIEW_AUTHOR,
            DbTableParticipant.SINGLETON_AUTHOR, REVIEW_AUTHOR_TITLE_PREFIX);

    /** Full Name of Review Author. */
    public static final IDbColumn REVIEW_AUTHOR_FULL_NAME = new DbColumnUserFullName("reviewAuthor", GROUP_REVIEW_AUTHOR,
            DbTableParticipant.SINGLETON_AUTHOR, REVIEW_AUTHOR_TITLE_PREFIX);

    /** Login of Review Reviewer. */
    public static final IDbColumn REVIEW_REVIEWER_LOGIN = new DbColumnUserLogin("reviewReviewer", GROUP_REVIEW_REVIEWER,
            DbTableParticipant.SINGLETON_REVIEWER, REVIEW_REVIEWER_TITLE_PREFIX);

    /** Full Name of Review Reviewer. */
    public static final IDbColumn REVIEW_REVIEWER_FULL_NAME = new DbColumnUserFullName("reviewReviewer", GROUP_REVIEW_REVIEWER,
            DbTableParticipant.SINGLETON_REVIEWER, REVIEW_REVIEWER_TITLE_PREFIX);

    /** Login of Review Observer. */
    public static final IDbColumn REVIEW_OBSERVER_LOGIN = new DbColumnUserLogin("reviewObserver", GROUP_REVIEW_OBSERVER,
            DbTableParticipant.SINGLETON_OBSERVER, REVIEW_OBSERVER_TITLE_PREFIX);

    /** Full Name of Review Observer. */
    public static final IDbColumn REVIEW_OBSERVER_FULL_NAME = new DbColumnUserFullName("reviewObserver", GROUP_REVIEW_OBSERVER,
            DbTableParticipant.SINGLETON_OBSERVER, REVIEW_OBSERVER_TITLE_PREFIX);

    /** Login of Review Moderator. */
    public static final IDbColumn REVIEW_MODERATOR_LOGIN = new DbColumnUserLogin("reviewModerator", GROUP_REVIEW_MODERATOR,
            DbTableParticipant.SINGLETON_MODERATOR, REVIEW_MODERATOR_TITLE_PREFIX);

    /** Full Name of Review Moderator. */
    public static final IDbColumn REVIEW_MODERATOR_FULL_NAME = new DbColumnUserFullName("reviewModerator", GROUP_REVIEW_MODERATOR,
            DbTableParticipant.SINGLETON_MODERATOR, REVIEW_MODERATOR_TITLE_PREFIX);

    // ///////////////////////////////////////////////
    // Important statistics for Review
    // -----------------------------------------------

    /** Number of Defects in Review. */
    public static final IDbColumn REVIEW_NUM_DEFECTS = DbColumnNumDefects.SINGLETON;

    /** Number of Open Defects in Review. */
    public static final IDbColumn REVIEW_NUM_OPEN_DEFECTS = new DbColumnNumOpenDefects();

    /** Number of Comments in Review. */
    public static final IDbColumn REVIEW_NUM_COMMENTS = new DbColumnNumComments();

    /** Time of latest Comment on Review. */
    public static final IDbColumn REVIEW_LATEST_COMMENT = new DbColumnLatestCommentDate();

    /** Idle time of the Review. */
    public static final IDbColumn REVIEW_IDLE_TIME = new DbColumnIdleTime();

    /** Number of files in Review. */
    public static final IDbColumn REVIEW_FILES_COUNT = new DbColumnFileSummary("fileCount", "File Count", "numFiles");

    /** Lines of code (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC = new DbColumnFileSummary("loc", "LOC", "numLines");

    /** Lines of code changed (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC_CHANGED = new DbColumnFileSummary("locChanged", "LOC Changed", "numLinesChurn");

    /** Lines of code added (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC_ADDED = new DbColumnFileSummary("locAdded", "LOC Added", "numLinesAdded");

    /** Lines of code removed (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC_REMOVED = new DbColumnFileSummary("locRemoved", "LOC Removed", "numLinesRemoved");

    /** Lines of code modified (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC_MODIFIED = new DbColumnFileSummary("locModified", "LOC Modified", "numLinesModified");

    /** Lines of code delta (if applicable). */
    public static final IDbColumn REVIEW_FILES_LOC_DELTA = new DbColumnFileSummary("locDelta", "LOC Delta", "numLinesDelta");
}

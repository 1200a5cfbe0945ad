/*
 * Builds database queries with the Query API and runs them, for system-wide metadata settings,
 * open assignments, text searches over reviews, files, changelists, comments, defects and
 * metadata, and for active users, comment threads, local file paths and group membership. Each
 * method follows the same steps: it looks up field descriptors with Engine.getField, selects
 * result columns with appendColumn, and brings in filter-only fields with registerField. It then
 * adds where clauses, most often equating ids across tables, runs the query through the data store
 * or the engine, and wraps the row list in a ListQueryResultIterator. No method keeps state
 * between calls apart from the two collaborators fixed at construction.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryBooleanOr;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantDate;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.database.query.QueryConstantString;
import com.welvitro.database.query.QueryField;
import com.welvitro.database.query.QueryLike;

import java.util.Date;
import java.util.List;

/**
 * @summary This class implements the stored procedures that use a query.
 */
public class QueryCollaboratorStoredProcedures {

    /**
     * Runs most queries, always with a row limit as the first argument; the results are lists of
     * Object[] rows, one element per selected column.
     */
    private final IEngineImplementationDataStore dataStore;
    /**
     * Engine used by the user and group queries, which run through its queryData, and the source
     * of the system administrator id.
     */
    private final Engine engineLink;

    public QueryCollaboratorStoredProcedures(Engine engine, IEngineImplementationDataStore dataStore) {
        this.engineLink = engine;
        this.dataStore = dataStore;
    }

    private Engine getEngine() {
        return this.engineLink;
    }

    /**
     * Fetches the value of a "System" category metadata description with the given title from the
     * value table of the given type. It links the value's fieldId to the description id and
     * requires targetId 0, so only the global value counts and not one attached to a particular
     * object.
     */
    private String querySystemGlobal(String key, Class<? extends MetaDataValueDataBase<?, ?>> type) {
        Query q = new Query();

        IQueryExpression mddid = q.registerField(new QueryField(Engine.getField(MetaDataDescriptionData.class, "id")));
        DataFieldInfo mddTitleField = Engine.getField(MetaDataDescriptionData.class, "title");
        IQueryExpression mddTitle = q.registerField(new QueryField(mddTitleField));
        DataFieldInfo mddTitleCategory = Engine.getField(MetaDataDescriptionData.class, "category");
        IQueryExpression mddCategory = q.registerField(new QueryField(mddTitleCategory));
        IQueryExpression mdvsFieldId = q.registerField(new QueryField(Engine.getField(type, "fieldId")));
        DataFieldInfo mdvsTargetIdField = Engine.getField(type, "targetId");
        IQueryExpression mdvsTargetId = q.registerField(new QueryField(mdvsTargetIdField));

        // The value is the only selected column, so row[0] below is that value and the other
        // fields only filter.
        q.appendColumn(Engine.getField(type, "value"));

        q.appendWhereClause(new QueryComparison(mddTitle, new QueryConstantString(key, mddTitleField), QueryComparison.Operator.EQUAL, true));

        q.appendWhereClause(new QueryComparison(mddCategory, new QueryConstantString("System", mddTitleCategory), QueryComparison.Operator.EQUAL, true));

        q.appendWhereClause(new QueryComparison(mdvsFieldId, mddid, QueryComparison.Operator.EQUAL, false));
        // A targetId of 0 marks the global setting; helperQuerySearchMetaDataString filters the
        // other way, with targetId greater than 0.
        q.appendWhereClause(new QueryComparison(mdvsTargetId, new QueryConstantInteger(0, mdvsTargetIdField), QueryComparison.Operator.EQUAL, false));


        // Only the first match is read, so a limit of 1 is enough; a null or empty result means no
        // such setting and yields null.
        List rows = this.dataStore.query(1, q);
        if (rows != null && rows.size() != 0) {
            Object[] row = (Object[]) rows.get(0);
            // An empty row or a null value also gives null; any other value is turned into its
            // String form.
            if (row.length == 0) return null;
            Object cell = row[0];
            if (cell == null) return null;
            return cell.toString();
        } else {
            return null;
        }
    }

    /**
     * Reads the setting from the ordinary string value table.
     */
    public String querySystemGlobalString(String key) {
        return this.querySystemGlobal(key, MetaDataValueStringData.class);
    }

    /**
     * Same lookup as above but against the big-string value table, so the result depends on which
     * table the setting was stored in.
     */
    public String querySystemGlobalStringBig(String key) {
        return this.querySystemGlobal(key, MetaDataValueStringBigData.class);
    }

    /**
     * Lists assignment ids whose review is not yet in a terminal phase, optionally only for one
     * user. The assignment's reviewId is tied to the review id so that the phase filter applies to
     * the assigned review.
     */
    public IQueryResultStream queryAssignmentDataForActionItems(int maxResults, Integer userId) {
        Query query = new Query();

        DataFieldInfo assignmentIdFieldInfo = Engine.getField(AssignmentData.class, "id");
        query.appendColumn(assignmentIdFieldInfo);

        DataFieldInfo assignmentReviewIdFieldInfo = Engine.getField(AssignmentData.class, "reviewId");
        IQueryExpression assignmentReviewId = query.registerField(new QueryField(assignmentReviewIdFieldInfo));

        DataFieldInfo reviewReviewIdFieldInfo = Engine.getField(ReviewData.class, "id");
        IQueryExpression reviewReviewId = query.registerField(new QueryField(reviewReviewIdFieldInfo));

        DataFieldInfo reviewPhaseIdFieldInfo = Engine.getField(ReviewData.class, "phaseId");
        IQueryExpression reviewPhaseId = query.registerField(new QueryField(reviewPhaseIdFieldInfo));

        DataFieldInfo assignmentUserIdFieldInfo = Engine.getField(AssignmentData.class, "userId");
        IQueryExpression assignmentUserId = query.registerField(new QueryField(assignmentUserIdFieldInfo));

        query.appendWhereClause(new QueryComparison(reviewReviewId, assignmentReviewId, QueryComparison.Operator.EQUAL, false));
        // Each terminal phase adds its own NOT_EQUAL clause; for example, with two terminal
        // phases, codes 5 and 6, reviews in phase 5 or 6 are dropped. Adding a terminal phase to
        // the enum widens the filter with no change here.
        for (Phase phase : Phase.values()) {
            if (phase.isTerminal()) {
                query.appendWhereClause(new QueryComparison(reviewPhaseId, new QueryConstantInteger(phase.getDbCode(), reviewPhaseIdFieldInfo), QueryComparison.Operator.NOT_EQUAL, false));
            }
        }
        // A null userId leaves out the user filter, so assignments of every user are returned, up
        // to maxResults.
        if (userId != null) {
            query.appendWhereClause(new QueryComparison(assignmentUserId, new QueryConstantInteger(userId, assignmentUserIdFieldInfo), QueryComparison.Operator.EQUAL, false));
        }

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Finds review ids whose title, or whose creator's login name, matches the substring through
     * LIKE. The creator is found by equating the user id with the review's creatorId, and DISTINCT
     * keeps each review id once.
     */
    public IQueryResultStream querySearchReviewText(int maxResults, String substring) {
        Query query = new Query();
        query.setDistinct(true);

        // The OR node is appended first and filled afterwards, so both LIKE tests below land
        // inside it and only one of them needs to match. Without the wrapper the two tests would
        // be separate clauses.
        QueryBooleanOr searches = new QueryBooleanOr();
        query.appendWhereClause(searches);

        DataFieldInfo userLoginFieldInfo = Engine.getField(UserData.class, "name");
        IQueryExpression userLogin = query.registerField(new QueryField(userLoginFieldInfo));

        QueryField userIdFieldInfo = new QueryField(Engine.getField(UserData.class, "id"));
        IQueryExpression userId = query.registerField(userIdFieldInfo);

        DataFieldInfo reviewCreatorIdFieldInfo = Engine.getField(ReviewData.class, "creatorId");
        IQueryExpression reviewCreatorId = new QueryField(reviewCreatorIdFieldInfo);
        // Links each review to its creating user; without it the name test would match any user at
        // all.
        query.appendWhereClause(new QueryComparison(userId, reviewCreatorId, QueryComparison.Operator.EQUAL, false));

        searches.appendOperand(new QueryLike(userLogin, new QueryConstantString(substring, userLoginFieldInfo)));

        DataFieldInfo reviewTitleFieldInfo = Engine.getField(ReviewData.class, "title");
        IQueryExpression reviewTitle = new QueryField(reviewTitleFieldInfo);
        searches.appendOperand(new QueryLike(reviewTitle, new QueryConstantString(substring, reviewTitleFieldInfo)));

        IQueryExpression reviewId = query.appendColumn(Engine.getField(ReviewData.class, "id"));

        // Highest ids come first, so when maxResults cuts the list the most recently created
        // reviews stay.
        query.appendOrderByDesc(reviewId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Finds file version ids whose file path matches the substring through LIKE, newest id first.
     * With mustHaveReview, the version's changelist must appear in the review-changelist link
     * table.
     */
    public IQueryResultStream querySearchVersionText(int maxResults, String substring, boolean mustHaveReview) {
        Query query = new Query();
        query.setDistinct(true);

        DataFieldInfo versionIdFieldInfo = Engine.getField(VersionData.class, "id");
        IQueryExpression versionId = query.appendColumn(versionIdFieldInfo);

        DataFieldInfo versionPathFieldInfo = Engine.getField(VersionData.class, "filePath");
        IQueryExpression versionPath = new QueryField(versionPathFieldInfo);

        DataFieldInfo versionChangeIdFieldInfo = Engine.getField(VersionData.class, "changelistId");
        IQueryExpression versionChangeId = new QueryField(versionChangeIdFieldInfo);

        query.appendWhereClause(new QueryLike(versionPath, new QueryConstantString(substring, versionPathFieldInfo)));

        // The link table may hold several rows for one changelist, which is why DISTINCT is set
        // above; each version id then appears once.
        if (mustHaveReview) {
            IQueryExpression joinChangeId = query.registerField(new QueryField(Engine.getField(JoinReviewChangelistData.class, "changelistId")));
            query.appendWhereClause(new QueryComparison(joinChangeId, versionChangeId, QueryComparison.Operator.EQUAL, false));
        }

        query.appendOrderByDesc(versionId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Finds changelist ids where the author, the comment or the SCM identifier matches the
     * substring, any one of the three being enough through the OR node. The optional review check
     * works as in querySearchVersionText, but on the changelist id itself.
     */
    public IQueryResultStream querySearchChangelistText(int maxResults, String substring, boolean mustHaveReview) {
        Query query = new Query();
        query.setDistinct(true);

        QueryBooleanOr searches = new QueryBooleanOr();
        query.appendWhereClause(searches);

        DataFieldInfo changeIdFieldInfo = Engine.getField(ChangelistData.class, "id");
        IQueryExpression changeId = query.appendColumn(changeIdFieldInfo);

        DataFieldInfo changeAuthorFieldInfo = Engine.getField(ChangelistData.class, "author");
        IQueryExpression changeAuthor = new QueryField(changeAuthorFieldInfo);

        DataFieldInfo changeCommentFieldInfo = Engine.getField(ChangelistData.class, "comment");
        IQueryExpression changeComment = new QueryField(changeCommentFieldInfo);

        DataFieldInfo changeScmIdFieldInfo = Engine.getField(ChangelistData.class, "scmIdentifier");
        IQueryExpression changeScmId = new QueryField(changeScmIdFieldInfo);

        searches.appendOperand(new QueryLike(changeAuthor, new QueryConstantString(substring, changeAuthorFieldInfo)));
        searches.appendOperand(new QueryLike(changeComment, new QueryConstantString(substring, changeCommentFieldInfo)));
        searches.appendOperand(new QueryLike(changeScmId, new QueryConstantString(substring, changeScmIdFieldInfo)));

        if (mustHaveReview) {
            IQueryExpression joinChangeId = query.registerField(new QueryField(Engine.getField(JoinReviewChangelistData.class, "changelistId")));
            query.appendWhereClause(new QueryComparison(joinChangeId, changeId, QueryComparison.Operator.EQUAL, false));
        }

        query.appendOrderByDesc(changeId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Finds ids of comments whose text matches the substring through LIKE, newest first, limited
     * to user-written comments.
     */
    public IQueryResultStream querySearchCommentText(int maxResults, String substring) {
        Query query = new Query();
        query.setDistinct(true);

        DataFieldInfo commentIdFieldInfo = Engine.getField(CommentData.class, "id");
        IQueryExpression commentId = query.appendColumn(commentIdFieldInfo);

        DataFieldInfo commentTextFieldInfo = Engine.getField(CommentData.class, "text");
        IQueryExpression commentText = new QueryField(commentTextFieldInfo);

        DataFieldInfo commentTypeFieldInfo = Engine.getField(CommentData.class, "type");
        IQueryExpression commentType = new QueryField(commentTypeFieldInfo);

        query.appendWhereClause(new QueryLike(commentText, new QueryConstantString(substring, commentTextFieldInfo)));
        // Compares the type column with the USER_COMMENT code, which drops the other comment types
        // from the search.
        query.appendWhereClause(new QueryComparison(commentType, new QueryConstantString(CommentType.USER_COMMENT.getCode(), commentTextFieldInfo), QueryComparison.Operator.EQUAL, true));

        query.appendOrderByDesc(commentId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Finds ids of defects whose text matches the substring through LIKE, newest id first.
     */
    public IQueryResultStream querySearchDefectText(int maxResults, String substring) {
        Query query = new Query();
        query.setDistinct(true);

        DataFieldInfo defectIdFieldInfo = Engine.getField(DefectData.class, "id");
        IQueryExpression defectId = query.appendColumn(defectIdFieldInfo);

        DataFieldInfo defectTextFieldInfo = Engine.getField(DefectData.class, "text");
        IQueryExpression defectText = new QueryField(defectTextFieldInfo);

        query.appendWhereClause(new QueryLike(defectText, new QueryConstantString(substring, defectTextFieldInfo)));

        query.appendOrderByDesc(defectId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Searches string metadata values, optionally narrowed to a category, a title and a target
     * class.
     */
    public IQueryResultStream querySearchMetaDataString(int maxResults, Class targetDataClass, String category, String title, String substring) {
        return helperQuerySearchMetaDataString(maxResults, targetDataClass, category, title, substring, MetaDataValueStringData.class, MetaDataDescription.Type.STRING);
    }

    public IQueryResultStream querySearchMetaDataBigString(int maxResults, Class targetDataClass, String category, String title, String substring) {
        // Same search over the big-string value table with the STRINGBIG description type.
        return helperQuerySearchMetaDataString(maxResults, targetDataClass, category, title, substring, MetaDataValueStringBigData.class, MetaDataDescription.Type.STRINGBIG);
    }

    public IQueryResultStream querySearchMetaDataSelect(int maxResults, Class targetDataClass, String category, String title, String substring) {
        // Selection values are stored as integers, so the helper joins to select items and matches
        // the item title instead.
        return helperQuerySearchMetaDataString(maxResults, targetDataClass, category, title, substring, MetaDataValueIntegerData.class, MetaDataDescription.Type.SELECTION);
    }

    /**
     * Returns the ids of objects (targetId) that carry a metadata value matching the substring.
     * Each value row is tied to its description, which must have the given type and, when not
     * null, the given category and title. A null category or title leaves that filter out.
     */
    private IQueryResultStream helperQuerySearchMetaDataString(int maxResults, Class targetDataClass, String category, String title, String substring, Class dataClass, MetaDataDescription.Type metaDataType) {
        Query query = new Query();
        query.setDistinct(true);

        DataFieldInfo dataTargetIdFieldInfo = Engine.getField(dataClass, "targetId");
        IQueryExpression dataTargetId = query.appendColumn(dataTargetIdFieldInfo);

        DataFieldInfo dataDescriptionIdFieldInfo = Engine.getField(dataClass, "fieldId");
        IQueryExpression dataDescriptionId = query.registerField(new QueryField(dataDescriptionIdFieldInfo));

        DataFieldInfo dataValueFieldInfo = Engine.getField(dataClass, "value");
        IQueryExpression dataValue = query.registerField(new QueryField(dataValueFieldInfo));

        DataFieldInfo descriptionIdFieldInfo = Engine.getField(MetaDataDescriptionData.class, "id");
        IQueryExpression descriptionId = query.registerField(new QueryField(descriptionIdFieldInfo));

        DataFieldInfo descriptionCategoryFieldInfo = Engine.getField(MetaDataDescriptionData.class, "category");
        IQueryExpression descriptionCategory = query.registerField(new QueryField(descriptionCategoryFieldInfo));

        DataFieldInfo descriptionTitleFieldInfo = Engine.getField(MetaDataDescriptionData.class, "title");
        IQueryExpression descriptionTitle = query.registerField(new QueryField(descriptionTitleFieldInfo));

        DataFieldInfo descriptionTypeFieldInfo = Engine.getField(MetaDataDescriptionData.class, "type");
        IQueryExpression descriptionType = query.registerField(new QueryField(descriptionTypeFieldInfo));

        query.appendWhereClause(new QueryComparison(descriptionId, dataDescriptionId, QueryComparison.Operator.EQUAL, false));
        // Fixes the description type to the one that matches dataClass, so descriptions of other
        // types that share the title are left out.
        query.appendWhereClause(new QueryComparison(descriptionType, new QueryConstantString(metaDataType.getDatabaseChar(), descriptionTypeFieldInfo), QueryComparison.Operator.EQUAL, true));

        if (category != null) {
            query.appendWhereClause(new QueryComparison(descriptionCategory, new QueryConstantString(category, descriptionCategoryFieldInfo), QueryComparison.Operator.EQUAL, true));
        }

        if (title != null) {
            query.appendWhereClause(new QueryComparison(descriptionTitle, new QueryConstantString(title, descriptionTitleFieldInfo), QueryComparison.Operator.EQUAL, true));
        }

        // Keeps only values attached to an object; global settings have targetId 0, as in
        // querySystemGlobal.
        query.appendWhereClause(new QueryComparison(dataTargetId, new QueryConstantInteger(0, dataTargetIdFieldInfo), QueryComparison.Operator.GREATER_THAN, false));

        // For selections the stored value is a select item id, so the substring is tested against
        // the title of the item with that id and not against the number.
        if (MetaDataDescription.Type.SELECTION == metaDataType) {
            // selection values hold the id of a select item; match against the item's title
            IQueryExpression itemTitle = query.registerField(new QueryField(Engine.getField(MetaDataSelectItemData.class, "title")));
            IQueryExpression itemId = query.registerField(new QueryField(Engine.getField(MetaDataSelectItemData.class, "id")));
            query.appendWhereClause(new QueryComparison(itemId, dataValue, QueryComparison.Operator.EQUAL, true));
            query.appendWhereClause(new QueryLike(itemTitle, new QueryConstantString(substring, dataValueFieldInfo)));
        } else {
            query.appendWhereClause(new QueryLike(dataValue, new QueryConstantString(substring, dataValueFieldInfo)));
        }

        // With a target class given, the target id must also be an id in that class's table, which
        // limits hits to objects of that kind; null allows every kind.
        if (targetDataClass != null) {
            IQueryExpression targetId = query.registerField(new QueryField(Engine.getField(targetDataClass, "id")));
            query.appendWhereClause(new QueryComparison(targetId, dataTargetId, QueryComparison.Operator.EQUAL, false));
        }

        // Newest targets first, so a cut by maxResults keeps the latest objects.
        query.appendOrderByDesc(dataTargetId);

        List rows = this.dataStore.query(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Orders by last activity, as passing false for loggedInOrder selects.
     */
    public IQueryResultStream queryActiveUsers(int maxResults, boolean includeSysadmin, Date activeAfter, boolean onlyCountLoggedIn) {
        return queryActiveUsers(maxResults, includeSysadmin, activeAfter, false, onlyCountLoggedIn);
    }

    /**
     * As above; with loggedInOrder the most recent logins come first instead of the most recent activity.
     */
    public IQueryResultStream queryActiveUsers(int maxResults, boolean includeSysadmin, Date activeAfter, boolean loggedInOrder, boolean onlyCountLoggedIn) {
        // Selects active users: the active flag must be Y, last activity must be at or after
        // activeAfter when that is given, and sysadmin is removed unless included. With
        // onlyCountLoggedIn, last activity must be later than last logout; for example, activity
        // at 10:05 after a logout at 09:00 counts as logged in, while a logout at 10:10 does not.
        Query query = new Query();

        DataFieldInfo idFieldInfo = Engine.getField(UserData.class, "id");
        IQueryExpression idField = query.appendColumn(idFieldInfo);

        DataFieldInfo lastActiveFieldInfo = Engine.getField(UserData.class, "lastActivity");
        IQueryExpression lastActive = new QueryField(lastActiveFieldInfo);
        IQueryExpression lastLogout = new QueryField(Engine.getField(UserData.class, "lastLogout"));

        DataFieldInfo activeFlagFieldInfo = Engine.getField(UserData.class, "active");
        IQueryExpression activeFlag = new QueryField(activeFlagFieldInfo);
        query.appendWhereClause(new QueryComparison(activeFlag, new QueryConstantString(Engine.CHAR_Y.toString(), activeFlagFieldInfo), QueryComparison.Operator.EQUAL, false));

        if (activeAfter != null) {
            query.appendWhereClause(new QueryComparison(lastActive, new QueryConstantDate(activeAfter, lastActiveFieldInfo), QueryComparison.Operator.GREATER_EQUAL, false));
        }

        if (onlyCountLoggedIn) {
            query.appendWhereClause(new QueryComparison(lastActive, lastLogout, QueryComparison.Operator.GREATER_THAN, false));
        }

        if (!includeSysadmin) {
            // Leaves out the user whose id is the engine's system administrator id.
            query.appendWhereClause(new QueryComparison(idField, new QueryConstantInteger(this.getEngine().getImpl().getSystemAdministratorId(), idFieldInfo), QueryComparison.Operator.NOT_EQUAL, false));
        }

        // Most recently active (or logged in) users come first, so maxResults keeps the latest ones.
        query.appendOrderByDesc(loggedInOrder ? new QueryField(Engine.getField(UserData.class, "lastLogin")) : lastActive);

        // Runs through the engine's queryData, not the data store, unlike the search methods.
        List rows = this.getEngine().queryData(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Returns the id of the newest comment on one line of one version in one review, or 0 when
     * there is none. Ordering by id descending with a limit of 1 leaves the highest id, which is
     * taken as the latest comment.
     */
    public Integer queryLastCommentInConversation(Integer reviewId, Integer versionId, Integer lineNumber) {
        Query query = new Query();

        IQueryExpression fieldCommentId = query.appendColumn(Engine.getField(CommentData.class, "id"));

        DataFieldInfo reviewIdFieldInfo = Engine.getField(CommentData.class, "reviewId");
        IQueryExpression fieldReviewId = query.registerField(new QueryField(reviewIdFieldInfo));

        DataFieldInfo versionIdFieldInfo = Engine.getField(CommentData.class, "versionId");
        IQueryExpression fieldVersionId = query.registerField(new QueryField(versionIdFieldInfo));

        DataFieldInfo lineNumberFieldInfo = Engine.getField(CommentData.class, "lineNumber");
        IQueryExpression fieldLineNumber = query.registerField(new QueryField(lineNumberFieldInfo));

        query.appendWhereClause(new QueryComparison(fieldReviewId, new QueryConstantInteger(reviewId, reviewIdFieldInfo), QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(fieldVersionId, new QueryConstantInteger(versionId, versionIdFieldInfo), QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(fieldLineNumber, new QueryConstantInteger(lineNumber, lineNumberFieldInfo), QueryComparison.Operator.EQUAL, false));

        query.appendOrderByDesc(fieldCommentId);

        List result = this.dataStore.query(1, query);
        if (result.size() == 0) {
            // A return of 0 means no comment exists; callers must test for 0, not for null.
            return 0;
        } else {
            final Object[] objects = (Object[]) result.get(0);
            // The id comes back as some Number type, so it is read through intValue and not cast
            // to Integer.
            Number n = (Number) objects[0];
            return n.intValue();
        }
    }

    /**
     * Lists the distinct local file paths of versions in changelists that belong to the given
     * review and were made on the given host. The joins chain review to link table to changelist
     * to version, and all four clauses are needed; dropping one would match unrelated changelists
     * or versions.
     */
    public IQueryResultStream queryLocalFilePaths(int maxResults, Integer reviewId, String hostGuid) {
        Query query = new Query();
        query.setDistinct(true);

        query.appendColumn(Engine.getField(VersionData.class, "localFilePath"));

        IQueryExpression fieldVersionChangelistId = query.registerField(new QueryField(Engine.getField(VersionData.class, "changelistId")));

        IQueryExpression fieldChangelistId = query.registerField(new QueryField(Engine.getField(ChangelistData.class, "id")));
        DataFieldInfo hostGuidFieldInfo = Engine.getField(ChangelistData.class, "hostGuid");
        IQueryExpression fieldChangelistHostGuid = query.registerField(new QueryField(hostGuidFieldInfo));

        DataFieldInfo reviewIdFieldInfo = Engine.getField(JoinReviewChangelistData.class, "reviewId");
        IQueryExpression joinReviewId = query.registerField(new QueryField(reviewIdFieldInfo));
        IQueryExpression joinChangelistId = query.registerField(new QueryField(Engine.getField(JoinReviewChangelistData.class, "changelistId")));

        query.appendWhereClause(new QueryComparison(joinReviewId, new QueryConstantInteger(reviewId, reviewIdFieldInfo), QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(joinChangelistId, fieldChangelistId, QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(fieldVersionChangelistId, fieldChangelistId, QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(fieldChangelistHostGuid, new QueryConstantString(hostGuid, hostGuidFieldInfo), QueryComparison.Operator.EQUAL, true));

        List rows = this.getEngine().queryData(maxResults, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * Returns the ancestor ids recorded in the group ancestry for each group
     * to which a user belongs.
     *
     * @param userId - the id of the user for whom the groups are returned
     * @return a stream of group ids
     */
    public IQueryResultStream queryGroupsAndAncestorsByUser(Integer userId) {
        return queryGroupsAndAncestorsByUser(userId, false);
    }

    /**
     * As above; for an administrator (isAdmin) every group is returned.
     */
    public IQueryResultStream queryGroupsAndAncestorsByUser(Integer userId, boolean isAdmin) {
        // An administrator gets every group id without any ancestry lookup, capped at 100000 rows.
        if (isAdmin) {
            Query all = new Query();
            all.appendColumn(Engine.getField(GroupDescriptionData.class, "id"));
            return new DatabaseUtils.ListQueryResultIterator(this.getEngine().queryData(100000, all));
        }
        // inputs
        final DataFieldInfo userIdFieldInfo = Engine.getField(GroupUsersData.class, "userId");
        // The user id becomes a query constant typed by the GroupUsers userId field, for the
        // comparison below.
        final IQueryExpression inputUserId = Query.getConstant(userId, userIdFieldInfo);

        Query query = new Query();

        query.appendColumn(Engine.getField(GroupAncestryData.class, "ancestorId"));

        IQueryExpression fieldDescendantId = query.registerField(new QueryField(Engine.getField(GroupAncestryData.class, "descendantId")));

        IQueryExpression fieldUserId = query.registerField(new QueryField(userIdFieldInfo));

        IQueryExpression fieldGroupId = query.registerField(new QueryField(Engine.getField(GroupUsersData.class, "groupId")));

        query.appendWhereClause(new QueryComparison(fieldUserId, inputUserId, QueryComparison.Operator.EQUAL, false));
        // Each membership row is joined to the ancestry rows where its group is the descendant,
        // and ancestorId is returned. Whether a group lists itself depends on what the ancestry
        // table stores.
        query.appendWhereClause(new QueryComparison(fieldGroupId, fieldDescendantId, QueryComparison.Operator.EQUAL, false));

        List rows = this.getEngine().queryData(100000, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }

    /**
     * This stored procedure returns all users associated with a group or its descendants
     */
    public IQueryResultStream queryUsersByGroupOrDescendants(Integer groupId) {
        // inputs
        final DataFieldInfo groupIdFieldInfo = Engine.getField(GroupUsersData.class, "groupId");
        // The group id becomes a constant typed by the GroupUsers groupId field and is compared
        // with ancestorId below.
        final IQueryExpression inputGroupId = Query.getConstant(groupId, groupIdFieldInfo);

        Query query = new Query();

        query.setDistinct(true);
        query.appendColumn(Engine.getField(GroupUsersData.class, "userId"));

        IQueryExpression fieldGroupId = query.registerField(new QueryField(groupIdFieldInfo));

        IQueryExpression fieldDescendantId = query.registerField(new QueryField(Engine.getField(GroupAncestryData.class, "descendantId")));
        IQueryExpression fieldAncestorId = query.registerField(new QueryField(Engine.getField(GroupAncestryData.class, "ancestorId")));

        // Membership rows are kept when their group is a descendant of the input group, so users
        // of subgroups are returned too. DISTINCT makes a user in several such groups appear once,
        // and the 100000 limit caps the list.
        query.appendWhereClause(new QueryComparison(fieldDescendantId, fieldGroupId, QueryComparison.Operator.EQUAL, false));
        query.appendWhereClause(new QueryComparison(fieldAncestorId, inputGroupId, QueryComparison.Operator.EQUAL, false));

        List rows = this.getEngine().queryData(100000, query);
        return new DatabaseUtils.ListQueryResultIterator(rows);
    }
}

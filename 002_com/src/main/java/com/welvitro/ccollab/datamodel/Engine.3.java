package com.welvitro.ccollab.datamodel;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.collections.Pair;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entry point for data model queries and creation. Methods branch on which implementation is
 * present: a non-null engineProxy means the code runs on the client, and engineData gives
 * server-side stored procedure access. Several queries work only with engineData.
 */
public final class Engine
{
    private static final Log                 log                    = LogFactory.getLog(Engine.class);

    final private IEngineImplementation                                           engineImpl;

    final private IEngineImplementationProxy                                      engineProxy;
    
    final private IEngineImplementationDataStore engineData;







    // ************************************************************************
    //
    //                      Assignments
    //
    // ************************************************************************

    /**
     * Find only legal assignment objects.
     */
    public List<Assignment> assignmentsFindExtended(int maxReturnSize, Review review, User user, AssignmentState actionCode, boolean sortNewestFirst)
    {
        // The legality filter runs after the query has applied maxReturnSize, so fewer than
        // maxReturnSize results can come back even when more legal assignments exist.
        return Lists.newArrayList(Iterables.filter(assignmentsFindRaw(maxReturnSize, review, user, actionCode, null, sortNewestFirst), PREDICATE_IS_LEGAL_ASSIGNMENT));
    }

    private List<Assignment> assignmentsFindRaw(int maxReturnSize, Review review, User user, AssignmentState actionCode, GroupDescription group, boolean sortNewestFirst)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        if (review != null)
            criteria.put("reviewId", getId(review));
        if (user != null)
            criteria.put("userId", getId(user));
        if (actionCode != null)
            criteria.put("actionCode", actionCode.toCharacter());
        if (group != null)
            criteria.put("poolGroupId", getId(group));
        if (sortNewestFirst)
            criteria.put("sort1-desc", 0);

        List<Assignment> assignments = queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxReturnSize);
        return assignments;
    }

    List<Assignment> assignmentsFindForSigning(User user, int maxReturnSize)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      Phase.COMPLETED,
                                      user,
                                      null,
                                      SignatureStatus.UNSIGNED,
                                      Todo.Action.SIGN_REVIEWED_MATERIALS,
                                      Todo.Status.OPEN,
                                      false,
                                      null,
                                      null,
                                      false);
    }

    public List<Assignment> assignmentsFindByPhase(int maxReturnSize, Phase phase, User user, AssignmentState assignmentTypeCode)
    {
        // With no phase, this uses the criteria query and keeps only legal assignments that have a
        // user. With a phase, it goes through the stored procedure, which works only on the
        // server, and no filter is applied here.
        if (phase == null)
        {
            return Lists.newArrayList(Iterables.filter(assignmentsFindRaw(maxReturnSize, null, user, assignmentTypeCode, null, false), PREDICATE_IS_REGULAR_ASSIGNMENT));
        }
        else
            return assignmentsFindGeneral(maxReturnSize, phase, user, assignmentTypeCode, null, false, null, null, false);
    }

    public List<Assignment> assignmentsFindStalled(int maxReturnSize, Phase phase, AssignmentState assignmentTypeCode,
                                                   boolean onlyHoldsUpReview, Date noCommentsSinceDate,
                                                   Date noNotificationsSinceDate, boolean listOldestFirst)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      phase,
                                      null,
                                      assignmentTypeCode,
                                      null,
                                      onlyHoldsUpReview,
                                      noCommentsSinceDate,
                                      noNotificationsSinceDate,
                                      listOldestFirst);
    }

    // utility for assignmentsFindByPhase and assignmentsFindStalled
    private List<Assignment> assignmentsFindGeneral(int maxReturnSize,
                                                    Phase phase,
                                                    User user,
                                                    AssignmentState assignmentTypeCode,
                                                    SignatureStatus signatureStatus,
                                                    boolean onlyHoldsUpReview,
                                                    Date noCommentsSinceDate,
                                                    Date noNotificationsSinceDate,
                                                    boolean listOldestFirst)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      phase,
                                      user,
                                      assignmentTypeCode,
                                      null,
                                      null,
                                      null,
                                      onlyHoldsUpReview,
                                      noCommentsSinceDate,
                                      noNotificationsSinceDate,
                                      listOldestFirst);

    }

    // server-side assignment query through the stored procedures
    private List<Assignment> assignmentsFindGeneral(int maxReturnSize,
                                                    Phase phase,
                                                    User user,
                                                    AssignmentState assignmentTypeCode,
                                                    SignatureStatus signatureStatus,
                                                    Todo.Action todoAction,
                                                    Todo.Status todoStatus,
                                                    boolean onlyHoldsUpReview,
                                                    Date noCommentsSinceDate,
                                                    Date noNotificationsSinceDate,
                                                    boolean listOldestFirst)
    {
        // Without engineData (client side), this logs and returns an empty list instead of
        // throwing. assignmentsFindForActionItems throws in the same situation.
        if (engineData == null)
        {
            log.error("calling complex assignmentsFind() from client not supported!");
            return Collections.emptyList();
        }

        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        IQueryResultStream queryResults = storedProcedures.queryAssignments(maxReturnSize,
                                        phase == null ? null : phase.getDbCode(),
                                        user == null ? null : user.getId(),
                                        assignmentTypeCode,
                                        signatureStatus,
                                        todoAction,
                                        todoStatus,
                                        onlyHoldsUpReview,
                                        noCommentsSinceDate,
                                        noNotificationsSinceDate,
                                        listOldestFirst);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        ArrayList<Assignment> result = new ArrayList<Assignment>(rows.size());
        for (Object[] row : rows)
        {
            // The first column is the assignment id. Going through Number accepts whatever numeric
            // type the stream returns. Each row loads its own Assignment.
            int id = ((Number) row[0]).intValue();
            result.add(loadEngineObjectById(Assignment.class, id));
        }

        return result;
    }

    /**
     * Used to populate action items. NOT a general query through assignments
     */
    List<Assignment> assignmentsFindForActionItems(int maxResults, User user)
    {
        if (getImplData() == null) {
            throw new IllegalStateException("assignmentsFindForActionItems() can only be called on the server");
        }
        if (user == null) {
            throw new IllegalArgumentException("assignmentsFindForActionItems() requires a non-null user");
        }
        return queryObjectsByIds(AssignmentData.class,
                QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryAssignmentDataForActionItems(maxResults, user.getId())));
    }

    /**
     * Finds recent role/user pairs.
     */
    public List<Pair<Role, User>> assignmentsRecent(int max, User otherUser, ReviewTemplate template, GroupDescription groupDescription)
    {
        // The all-users group is treated as no group filter at all.
        if (groupDescription != null && GroupDescription.GroupType.ALL_USERS == groupDescription.getType())
            groupDescription = null;

        List<Object[]> rows;
        // Each row holds a role id in column 0 and a user id in column 1. On the server path,
        // otherUser must be non-null because its id is read directly.
        if (getImplProxy() != null)
        {   // our code is running on the client
            rows = getImplProxy().assignmentsRecentIds(max, otherUser, template, groupDescription);
        }
        else
        {
            ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
            IQueryResultStream queryResults = sp.queryAssignmentsRecent(max, otherUser.getId(), template, groupDescription);
            rows = QueryResultStreamUtils.resultsToList(queryResults);
        }
        List<Pair<Role, User>> results = new ArrayList<Pair<Role, User>>(rows.size());
        for (Object[] row : rows)
        {
            results.add(Pair.of(Engine.this.loadEngineObjectById(Role.class, ((Number) row[0]).intValue()),
                    Engine.this.loadEngineObjectById(User.class, ((Number) row[1]).intValue())));
        }

        return results;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Review Pools
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * If 'group' != null, then find the assignments for that group, otherwise find all
     * If 'assigned' == true, find the assignments that are already assigned
     * Whereas, if the 'assigned' == false, find the assignments not yet assigned
     */
    public List<Assignment> assignmentsFindReviewPools(GroupDescription group,
                                                                 boolean assigned, int maxResults)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        // With no group, this matches any assignment whose pool group id is above 0, i.e. pooled
        // assignments of every group.
        if (group == null)
            criteria.put("poolGroupId-greaterthan", 0);
        else
            criteria.put("poolGroupId", getId(group));
        // A user id of 0 marks a pool assignment that nobody has taken yet.
        if (assigned)
            criteria.put("userId-greaterthan", 0);
        else
            criteria.put("userId", 0);
        criteria.put("sort1-desc", 0);

        return queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxResults);
    }

    //==============================================================================================================//
    //                                                                                                              //
    //              Checklist                                                                //
    //                                                                                                              //
    //==============================================================================================================//

    public List<ChecklistItem> getItemsForChecklist(Checklist checklist)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("checklistId", getId(checklist));
        // At most 1000 items are read. They are sorted by id so callers get a stable order.
        List<ChecklistItem> items = queryObjectsSimpleCorrectMap(ChecklistItemData.class, criteria, 1000);

        Collections.sort(items, new Comparator<ChecklistItem>()
        {
            public int compare(ChecklistItem o1, ChecklistItem o2)
            {
                return o1.getId().compareTo(o2.getId());
            }
        });
        return items;
    }

    public List<ReviewChecklistItem> getReviewChecklistItems(Review review)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("reviewId", getId(review));
        List<ReviewChecklistItem> items = queryObjectsSimpleCorrectMap(ReviewChecklistItemData.class, criteria, 1000);

        Collections.sort(items, new Comparator<ReviewChecklistItem>()
        {
            public int compare(ReviewChecklistItem o1, ReviewChecklistItem o2)
            {
                return o1.getId().compareTo(o2.getId());
            }
        });
        return items;
    }

    public List<ReviewChecklistEvent> getReviewChecklistEvents(Review review)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("reviewId", getId(review));
        List<ReviewChecklistEvent> items = queryObjectsSimpleCorrectMap(ReviewChecklistEventData.class, criteria, 1000);

        // Events are ordered by modification time, oldest first.
        Collections.sort(items, new Comparator<ReviewChecklistEvent>()
        {
            public int compare(ReviewChecklistEvent o1, ReviewChecklistEvent o2)
            {
                return o1.getDateModified().compareTo(o2.getDateModified());
            }
        });
        return items;
    }

    public Checklist checklistCreate(String title, String description, List<String> checklistItems)
    {
        ChecklistData checklistData = new ChecklistData();
        checklistData.initialize(title, description);
        Integer checklistId = createHelper(checklistData);
        Checklist checklist = loadEngineObjectById(Checklist.class, checklistId);

        // The new checklist has no items yet, so the delete step inside setItemsForChecklist
        // removes nothing here. checklistItems must be non-null; an empty list leaves the
        // checklist with no items.
        setItemsForChecklist(checklist, checklistItems);
        return checklist;
    }

    public void setItemsForChecklist(Checklist checklist, List<String> checklistItems)
    {
        // This is a full replace: all existing items are deleted and one item is created per
        // string. Item ids therefore change on every call.
        List<ChecklistItem> oldItems = getItemsForChecklist(checklist);
        DataModelUtils.delete(oldItems);
        for (String item : checklistItems)
        {
            ChecklistItemData itemData = new ChecklistItemData();
            itemData.initialize(item, checklist.getId());
            createHelper(itemData);
        }
    }

    public void saveReviewChecklist(Review review)
    {
        // remove old items from DB
        List<ReviewChecklistItem> oldItems = review.getChecklistItems();
        if (null != oldItems)
            DataModelUtils.delete(oldItems);

        // create items from template's checklist
        Checklist checklist = review.getTemplate().getCheckList();

        // A template without a checklist leaves the review with an empty checklist name and no
        // items.
        if (checklist == null)
        {
            review.setChecklistName("");
            return;
        }

        review.setChecklistName(checklist.getTitle());

        List<ChecklistItem> checklistItems = getItemsForChecklist(checklist);
        for (ChecklistItem item : checklistItems)
        {
            ReviewChecklistItemData reviewItem = new ReviewChecklistItemData();
            reviewItem.initialize(review.getId(), item.getItemName());
            createHelper(reviewItem);
        }
    }

    public ReviewChecklistEvent createChecklistEvent(ReviewChecklistItem checklistItem, User actor)
    {
        ReviewChecklistEventData checklistEventData = new ReviewChecklistEventData();
        // An item that has never been modified is recorded with the current time.
        Date eventDate = checklistItem.getDateModified() != null ? checklistItem.getDateModified() : new Date();
        checklistEventData.initialize(checklistItem.getReview().getId(), checklistItem.isChecked(), eventDate, actor.getId(), checklistItem.getTitle());
        Integer checklistEventId = createHelper(checklistEventData);
        return loadEngineObjectById(ReviewChecklistEvent.class, checklistEventId);
    }

    public List<Checklist> checklistsFind(boolean activeOnly, int maxResults)
    {
        Map criteria = engineImpl.createMap();
        // Flags are stored as the one-character string "Y".
        if (activeOnly)
            criteria.put("enabled", CHAR_Y.toString());
        criteria.put("sort1-asc", 0);

        return (List<Checklist>) queryObjectsSimpleCorrectMap(ChecklistData.class, criteria, maxResults);
    }

    public boolean doesEnabledChecklistNameAlreadyExist(String checklistName)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("enabled", CHAR_Y.toString());
        criteria.put("title", checklistName);

        // A limit of 1 is enough to test for existence.
        List<Checklist> checklists = (List<Checklist>) queryObjectsSimpleCorrectMap(ChecklistData.class, criteria, 1);
        return !checklists.isEmpty();
    }

    public List<ReviewTemplate> getTemplatesUsingChecklist(boolean activeOnly, Checklist checklist)
    {
        Map criteria = engineImpl.createMap();
        if (activeOnly)
            criteria.put("active", CHAR_Y.toString());
        // The checklist id is passed as a string, and at most 100 templates are returned.
        criteria.put("checklistId", checklist.getId().toString());

        return (List<ReviewTemplate>) queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, 100);
    }

    public Changelist changelistCreate(String scmIdentifier,
                                       Scm scm,
                                       String localGuid,
                                       Date date,
                                       String author,
                                       String comment)
    {
        return changelistCreate(scmIdentifier, scm, localGuid, date, author, comment, null);
    }

    public Changelist changelistCreate(String scmIdentifier,
                                       Scm scm,
                                       String localGuid,
                                       Date date,
                                       String author,
                                       String comment,
                                       String hostGuid)
    {
        // A missing host guid defaults to this engine's own.
        if (hostGuid == null)
            hostGuid = engineImpl.getHostGuid();

        // The comment is capped at 16384 by getLimitedLengthString before either path stores it.
        comment = Strings.getLimitedLengthString(comment, 16384);

        ChangelistData data = new ChangelistData();
        data.initialize(scmIdentifier, scm, localGuid, date, author, comment, hostGuid);
        // On the client, the record is created through the proxy from the fields that initialize()
        // set. refresh() then pulls the stored state into the loaded object.
        if (engineProxy != null)
        {
            Changelist changelist = loadEngineObjectById(Changelist.class,
                                      engineProxy.changelistCreate(data.scmIdentifier,
                                                           data.scmId,
                                                           data.localGuid,
                                                           data.date,
                                                           data.author,
                                                           data.comment,
                                                           data.hostGuid));
            changelist.refresh();
            return changelist;
        }

        return loadEngineObjectById(Changelist.class, createHelper(data));
    }

    // false if the date falls exactly on midnight in UTC or in the default time zone
    static boolean hasTimeComponentAnyTimezone(Date date)
    {
        // 86400000 is the number of milliseconds in a day. An instant that divides evenly by it is
        // exactly midnight UTC, for example 172800000 (two days).
        if (date.getTime() % 86400000L == 0)
            return false;
        // Adding the default zone's offset shifts the instant to local wall-clock time. With an
        // offset of -18000000, the instant 18000000 gives 0, which is local midnight, so this
        // returns false.
        if ((date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) % 86400000L == 0)
            return false;
        return true;
    }

// ------------------------------ FIELDS ------------------------------

    private static final ConcurrentHashMap<Integer, Object> pageCoordinateLockMap = new ConcurrentHashMap<Integer, Object>();

    /**
     * Stored as a string in criteria, never as a Character.
     */
    static final Character CHAR_Y = 'Y';

    /**
     * "Regular" means legal and assigned to a user. Pool slots without a user fail this test.
     */
    private static final Predicate<Assignment> PREDICATE_IS_REGULAR_ASSIGNMENT = new Predicate<Assignment>()
    {
        @Override
        public boolean apply(Assignment assignment)
        {
            return assignment.isLegalAssignment() && assignment.getUser() != null;
        }
    };

    private static final Predicate<Assignment> PREDICATE_IS_LEGAL_ASSIGNMENT = new Predicate<Assignment>()
    {
        @Override
        public boolean apply(Assignment assignment)
        {
            return assignment.isLegalAssignment();
        }
    };

// ---------------------- Changelists

    /**
     *
     * @param scmIdentifier
     * @return all Changelist associated with a given scm identifier
     */
    public Iterable<Changelist> changelistsFind(String scmIdentifier) {
        // Unlike the overload below, there is no result limit here.
        return getObjectIterable(this, ChangelistData.class, Collections.singletonMap("scmIdentifier", scmIdentifier));
    }

    public List<Changelist> changelistsFind(int maxReturnSize,
                                            Scm scm,
                                            String scmIdentifier,
                                            String localGuid,
                                            Date date,
                                            String author,
                                            String comment)
    {
        // This only warns; the query still runs with whatever criteria are given.
        if (scm == null && StringUtils.isBlank(localGuid))
            log.warn("changelistsFind called with neither scm nor local guid.  Results are ambiguous.");

        // Only non-null arguments become criteria. With all of them null, any changelist matches.
        Map criteria = engineImpl.createMap();
        if (scm != null)
            criteria.put("scmId", scm.getId());
        if (scmIdentifier != null)
            criteria.put("scmIdentifier", scmIdentifier);
        if (localGuid != null)
            criteria.put("localGuid", localGuid);
        if (date != null)
            criteria.put("date", date);
        if (author != null)
            criteria.put("author", author);
        if (comment != null)
            criteria.put("comment", comment);

        return (List<Changelist>) queryObjectsSimpleCorrectMap(ChangelistData.class, criteria, maxReturnSize);
    }

    public Changelist changelistByLocalGuid(String localGuid)
    {
        // The query is capped at 1, so a size of 1 means at least one match, and this returns one
        // of them.
        List<Changelist> hits = changelistsFind(1, null, null, localGuid, null, null, null);
        return hits.size() == 1 ? hits.get(0) : null;
    }

    /**
     * Changes the scmIdentifier of the changelists that belong to the given SCM's configuration
     */
    public void changelistScmIdentifierUpdate(Scm exemplarScm, String oldScmId, String newScmId)
    {
        // On the client, the whole update is carried out by the server, and nothing is changed
        // locally.
        if (getImplProxy() != null) {
            getImplProxy().changelistScmIdentifierUpdate(exemplarScm, oldScmId, newScmId);
            return;
        }

        ScmConfig scmConfig = exemplarScm.getScmConfig();
        if (scmConfig == null)
            throw new DataModelException("The provided SCM (" + exemplarScm.getConfigurationSummary() + ") does not have a matching Server Side SCM Configuration");

        // Updating affected changelists
        List<Changelist> updatedChanges = new ArrayList<Changelist>();
        // Identifiers are changed while scanning, but saved only after the scan ends. Only
        // changelists whose SCM is associated with the exemplar's server configuration are
        // touched.
        for (Changelist change : changelistsFind(oldScmId)) {
            if (change.getScm().isAssociatedWith(scmConfig)) {
                change.setScmIdentifier(newScmId);
                updatedChanges.add(change);
                log.info("Updated scmIdentifier from '" + oldScmId + "' to '" + newScmId + "' on " + change);
            }
        }

        for (Changelist change : updatedChanges)
             change.save(true);

        // Saved changelists are dropped from the cache so that later loads read their new
        // identifier.
        purgeFromCache(updatedChanges);
    }

    public Integer getInitialVersion(Review review, Version version)
    {
        Integer initialVersionId = null;
        // A null review is logged, and null is returned instead of throwing.
        if (review != null)
        {
            LogicalFileHistory hx = review.getCanonicalLogicalFileHistory(version);
            initialVersionId = hx.getInitial().getId();
        }
        else
            log.error("Review is null while creating pageCoordinate record");
        return initialVersionId;
    }

    /**
     * Given the inital version Id , get the next pin number
     *
     * @param initialVersionId
     */
    private int getNextPinNumber(int initialVersionId) {
        // On the client this logs and returns 0, so a pin created there gets number 0.
        if (engineData == null)
        {
            log.error("calling pageCoordinateGetBiggestPinNumber() from client not supported!");
            return 0;
        }
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        // No existing pin gives null, so the first pin becomes 1. A largest pin of 4 gives 5.
        Integer pinNumber = storedProcedures.queryLargestPinNumber(initialVersionId);
        if (pinNumber == null)
            pinNumber = 0;
        pinNumber += 1;

        return pinNumber;
    }

    PageCoordinate pageCoordinateCreate(Review review, Version version, Integer page,
                                                          Integer xPos, Integer yPos, Integer initialVersionId) {
        // initialVersionId must be non-null, because ConcurrentHashMap rejects null keys.
        // putIfAbsent keeps only the first lock object, so all callers for the same initial
        // version synchronize on the same object.
        pageCoordinateLockMap.putIfAbsent(initialVersionId, new Object());

        // Need to lock here to prevent the same pin number getting used twice
        // when pins are created simultaneously for the same initial version.
        synchronized (pageCoordinateLockMap.get(initialVersionId)) {

            // A null version is logged but not rejected; the record is still created with a null
            // version id.
            Integer versionId = null;
            if (version != null)
            {
                versionId = version.getId();
            }
            else
                log.error("Version is null while creating pageCoordinate record");

            // determine the next pin number
            int pinNumber = getNextPinNumber(initialVersionId);


            PageCoordinateData data = new PageCoordinateData();
            data.initialize(versionId, initialVersionId, page, xPos, yPos, pinNumber);
            return loadEngineObjectById(PageCoordinate.class, createHelper(data));
        }

    }

    /**
     * Versions that share an initial version map to a single key. Removing a key that is absent
     * has no effect.
     */
    void clearPageCoordinateLockMap(Review review)
    {
        for (Version version : review.getAllVersions())
        {
            Integer initialVersionId = getInitialVersion(review, version);
            if (initialVersionId != null)
                pageCoordinateLockMap.remove(initialVersionId);
        }
    }

    PageCoordinate pageCoordinateFind(Version version, Integer page, Integer xPos, Integer yPos, Integer initialVersionId)
    {
        // Each null argument widens the match. The first record found is returned, or null when
        // there is none.
        Map criteria = engineImpl.createMap();
        if (version != null)
            criteria.put("versionId", version.getId());
        if (page != null)
            criteria.put("page", page);
        if (xPos != null)
            criteria.put("xPos", xPos);
        if (yPos != null)
            criteria.put("yPos", yPos);
        if (initialVersionId != null)
            criteria.put("initialVersionId", initialVersionId);

        List<PageCoordinate> results = queryObjectsSimpleCorrectMap(PageCoordinateData.class, criteria, 1);
        if (results.isEmpty())
        return null;
        else
        return (PageCoordinate)results.get(0);
    }

    SpreadsheetCell spreadsheetCellCreate(Version version, String sheet, int row, int column)
    {
        SpreadsheetCellData data = new SpreadsheetCellData();
        data.initialize(version, sheet, row, column);
        return loadEngineObjectById(SpreadsheetCell.class, createHelper(data));
    }

    SpreadsheetCell spreadsheetCellFind(Version version, String sheet, int row, int column)
    {
        Map criteria = engineImpl.createMap();
        // Version must be non-null here, unlike in the other find methods.
        criteria.put("versionId", version.getId());
        criteria.put("sheet", sheet);
        criteria.put("row", row);
        criteria.put("column", column);

        List<SpreadsheetCell> results = queryObjectsSimpleCorrectMap(SpreadsheetCellData.class, criteria, 1);
        if (results.isEmpty())
            return null;
        else
            return results.get(0);
    }

    LabeledLocation labeledLocationCreate(Version version, String label)
    {
        LabeledLocationData data = new LabeledLocationData();
        data.initialize(version, label);
        return loadEngineObjectById(LabeledLocation.class, createHelper(data));
    }

    LabeledLocation labeledLocationFind(Version version, String label)
    {
        Map criteria = engineImpl.createMap();
        if (version != null)
            criteria.put("versionId", version.getId());
        if (label != null)
            criteria.put("label", label);

        List<LabeledLocation> results = queryObjectsSimpleCorrectMap(LabeledLocationData.class, criteria, 1);
        if (results.isEmpty())
            return null;
        else
            return results.get(0);
    }

    /**
     * @param ticketId
     * @return the found login ticket, or null if none
     */
    public LoginTicket loginTicketFindById(String ticketId)
    {
        // A null ticket id returns null without querying.
        if (null == ticketId)
            return null;

        Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUid(ticketId).build();
        List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }

    public LoginTicket loginTicketFindByUser(User user)
    {
        if (null == user)
            return null;

        Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUsername(user.getLogin()).build();
        List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }
}

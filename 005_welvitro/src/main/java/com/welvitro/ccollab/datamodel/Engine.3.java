package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.collections.IterableIterator;
import com.welvitro.diffs.Diff;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;
import com.welvitro.util.commons.CollectionUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data-model entry point. When a proxy implementation is present, several operations are forwarded
 * to it; otherwise they run against the local data store.
 */
public final class Engine
{
    private static final Log log = LogFactory.getLog(Engine.class);

    /**
     * Order in which objects are walked by id, together with the id filter that continues a walk after a given id.
     */
    enum ObjectIdOrdering
    {
        /**
         * Ascending walk. Each page continues with ids strictly above the last id seen, so a walk
         * started at 0 covers every id above 0.
         */
        ASCENDING
        {
            @Override
            void setFilterAndOrder(final Map<String, Object> criteria, final int lastId)
            {
                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            @Override
            int getLatestId(final int currentLatest, final int proposedLatest)
            {
                // For example, with current 7 and proposed 3 the result stays 7, so the next page
                // starts after 7.
                return Math.max(currentLatest, proposedLatest);
            }
        },
        /**
         * Descending walk. A lastId of 0 means the walk has not started, so the first page has no
         * upper bound and begins at the highest id.
         */
        DESCENDING
        {
            @Override
            void setFilterAndOrder(final Map<String, Object> criteria, final int lastId)
            {
                if (lastId > 0)
                {
                    criteria.put("id-lessthan", lastId);
                }
                criteria.put("sort1_desc", 0);
            }

            @Override
            int getLatestId(final int currentLatest, final int proposedLatest)
            {
                // Zero means no id has been seen yet. Taking the minimum against it would stick at
                // 0, so the proposed id is taken as is. For example, with current 0 and proposed
                // 42 the result is 42; then with current 42 and proposed 17 the result is 17.
                if (currentLatest == 0)
                {
                    return proposedLatest;
                }
                return Math.min(currentLatest, proposedLatest);
            }
        };

        abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);

        abstract int getLatestId(int currentLatest, int proposedLatest);
    }

    /**
     * Implementation providing data to run the data model locally.
     */
    private final IEngineImplementation engineImpl;

    private final IEngineImplementationDataStore engineData;

    /**
     * Cached ids of the built-in groups, by group type.
     */
    private final static Map<GroupDescription.GroupType, Integer> builtInGroupIdCache =
            new ConcurrentHashMap<GroupDescription.GroupType, Integer>();

    /**
     * Only changelists whose SCM is associated with this SCM's server-side configuration are
     * re-pointed. Changelists that share oldScmId under other configurations keep it.
     */
    public void changelistScmIdentifierUpdate(final Scm exemplarScm, final String oldScmId, final String newScmId)
    {
        if (null != getImplProxy())
        {
            getImplProxy().changelistScmIdentifierUpdate(exemplarScm, oldScmId, newScmId);
            return;
        }
        final ScmConfig scmConfig = exemplarScm.getScmConfig();
        if (null == scmConfig)
        {
            throw new DataModelException("The provided SCM (" + exemplarScm.getConfigurationSummary() + ") does not have a matching Server Side SCM Configuration");
        }

        // Every match is changed in memory before any of them is saved.
        final List<Changelist> updatedChanges = new ArrayList<Changelist>();

        for (final Changelist change : changelistsFind(oldScmId))
        {
            if (change.getScm().isAssociatedWith(scmConfig))
            {
                change.setScmIdentifier(newScmId);
                updatedChanges.add(change);
                log.info("Updated scmIdentifier from '" + oldScmId + "' to '" + newScmId + "' on " + change);
            }
        }

        for (final Changelist change : updatedChanges)
        {
            change.save(true);
        }

        // Cached copies are dropped only after all the saves are done.
        purgeFromCache(updatedChanges);
    }

    PageCoordinate pageCoordinateCreate(final Version version, final Integer page, final Integer xPos, final Integer yPos)
    {
        final PageCoordinateData data = new PageCoordinateData();
        data.initialize(version, page, xPos, yPos);
        return loadEngineObjectById(PageCoordinate.class, createHelper(data));
    }

    /**
     * A null argument adds no criterion, so it matches any value. When several rows match, the
     * first returned wins.
     */
    PageCoordinate pageCoordinateFind(final Version version, final Integer page, final Integer xPos, final Integer yPos)
    {
        final Map criteria = engineImpl.createMap();
        if (version != null)
        {
            criteria.put("version", version.getId());
        }
        if (page != null)
        {
            criteria.put("page", page);
        }
        if (xPos != null)
        {
            criteria.put("xPos", xPos);
        }
        if (yPos != null)
        {
            criteria.put("yPos", yPos);
        }

        final List<PageCoordinate> results = queryObjectsSimpleCorrectMap(PageCoordinateData.class, criteria, 1);
        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    LabeledLocation labeledLocationCreate(final Version version, final String label)
    {
        final LabeledLocationData data = new LabeledLocationData();
        data.initialize(version, label);

        return loadEngineObjectById(LabeledLocation.class, createHelper(data));
    }

    /**
     * A null argument adds no criterion, so it matches any value. Only the first match is
     * returned.
     */
    LabeledLocation labeledLocationFind(final Version version, final String label)
    {
        final Map criteria = engineImpl.createMap();
        if (version != null)
        {
            criteria.put("versionId", version.getId());
        }
        if (label != null)
        {
            criteria.put("label", label);
        }

        final List<LabeledLocation> results = queryObjectsSimpleCorrectMap(LabeledLocationData.class, criteria, 1);
        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    public LoginTicket loginTicketFindById(final String ticketId)
    {
        if (null == ticketId)
        {
            return null;
        }
        final Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUid(ticketId).build();

        final List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }

    public LoginTicket loginTicketFindByUser(final User user)
    {
        if (null == user)
        {
            return null;
        }
        final Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUsername(user.getLogin()).build();

        final List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }

    /**
     * There is at most one ticket per login. An existing ticket is re-initialised and saved rather
     * than a second one being created. The user must not be null, because its login is read in
     * both paths.
     */
    public LoginTicket loginTicketCreate(final User user, final int timeToLiveSeconds)
    {
        // The local data store is required. Without it, for example on a client, creation is
        // refused.
        if (null == engineData)
        {
            throw new UnsupportedOperationException("Creating login tickets not supported remotely.");
        }
        LoginTicket persisted = loginTicketFindByUser(user);
        if (null != persisted)
        { // recycle existing login ticket
            final LoginTicketData data = (LoginTicketData) persisted.getRawData();
            data.initialize(user.getLogin(), timeToLiveSeconds);
            save(persisted, true); // re-schedule ticket death
            return persisted;
        }

        final LoginTicketData data = new LoginTicketData();
        data.initialize(user.getLogin(), timeToLiveSeconds);
        persisted = loadEngineObjectById(LoginTicket.class, createHelper(data));

        return persisted;
    }

    Comment commentCreate(final Review review, final User user, final Version version, final ILocator locator, final CommentType type, final String text)
    {
        final CommentData data = new CommentData();
        data.initialize(this, user, review, version, locator, type, text);
        return loadEngineObjectById(Comment.class, createHelper(data));
    }

    /**
     * Null review or creator means no filter. The sort runs after the query, so it orders only the
     * first maxResults rows, not the whole set.
     */
    public List<Comment> commentsFind(final int maxResults, final Review review, final User creator)
    {
        final Map criteria = engineImpl.createMap();
        if (null != review)
        {
            criteria.put("reviewId", review.getId());
        }
        if (null != creator)
        {
            criteria.put("userId", creator.getId());
        }
        final List<Comment> results = queryObjectsSimpleCorrectMap(CommentData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    /**
     * Server-side only. A null version or line number is passed to the stored procedure as 0.
     */
    Comment commentGetLast(final Review review, final Version version, final Integer lineNumber)
    {
        if (getImplData() == null)
        {
            throw new DataModelNotSupportedException("Engine.commentGetLast() not supported from clients.");
        }
        else
        {
            final Integer mostRecentCommentId = getImplData().getStoredProcedures().queryLastCommentInConversation(review.getId(),
                    version == null ? 0 : version.getId().intValue(),
                    lineNumber == null ? 0 : lineNumber.intValue());
            return loadEngineObjectById(Comment.class, mostRecentCommentId);
        }
    }

    /**
     * Returns the defect count for the entire Engine.
     *
     * @return the defect count
     */
    public int defectCount()
    {
        return getObjectDataCount(DefectData.class, engineImpl.createMap());
    }

    Defect defectCreate(final Review review, final User user, final Version version, final ILocator locator, final String text)
    {
        final DefectData data = new DefectData();
        data.initialize(this, user, review, version, locator, text);
        return loadEngineObjectById(Defect.class, createHelper(data));
    }

    /**
     * Null review or user means no filter. The sort covers only the maxResults rows returned.
     */
    public List<Defect> defectsFind(final int maxResults, final Review review, final User user)
    {
        final Map criteria = engineImpl.createMap();
        if (null != review)
        {
            criteria.put("reviewId", review.getId());
        }
        if (null != user)
        {
            criteria.put("userId", user.getId());
        }
        final List<Defect> results = queryObjectsSimpleCorrectMap(DefectData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    public List<ExternalLink> externalLinksGetAll()
    {
        // At most 1000 links are returned.
        return queryObjectsSimple(ExternalLinkData.class, Collections.<String, Object>emptyMap(), 1000);
    }

    public ExternalLink externalLinkCreate(final String title, final String regex, final boolean caseSensitive,
                                           final String urlFormat, final String tooltip)
    {
        final ExternalLinkData data = new ExternalLinkData();
        data.initialize(title, regex, caseSensitive, urlFormat, tooltip);
        final Integer id = createHelper(data);
        final ExternalLink externalLink = loadEngineObjectById(ExternalLink.class, id);
        return externalLink;
    }

    public DiffPair diffPairFind(final String previousMd5, final String currentMd5)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", previousMd5);
        criteria.put("currentMd5", currentMd5);
        final List<DiffPair> results = queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 1);
        // With a limit of 1, a match yields exactly one row; anything else is reported as null.
        if (results.size() == 1)
        {
            return results.get(0);
        }
        else
        {
            return null;
        }
    }

    public List<DiffPair> diffPairFind(final String previousMd5, final Collection<String> currentMd5s)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", previousMd5);
        criteria.put("currentMd5-in", currentMd5s.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

        // The result limit equals the number of md5 values, one pair per current md5. Duplicate
        // values in the collection raise the limit without adding matches.
        return queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, currentMd5s.size());
    }

    public DiffPair diffPairCreate(final String previousMd5, final String currentMd5, final Diff[] diffs)
    {
        final DiffPairData pairData = new DiffPairData();
        pairData.initialize(previousMd5, currentMd5);

        // The pair is created first so that each element can reference it.
        final DiffPair pair = loadEngineObjectById(DiffPair.class, createHelper(pairData));

        for (final Diff diff : diffs)
        {
            final DiffElData elData = new DiffElData();
            elData.initialize(pair, diff);
            createHelper(elData);
        }

        // This persists every dirty object in the engine, not only this pair and its elements.
        saveAll(); // save all dirty objects

        return pair;
    }

    public List<DiffEl> diffElGet(final Collection<DiffPair> pairs)
    {
        final Map criteria = Collections.singletonMap("diffPairId-in", getIds(pairs));
        // At most 1,000,000 elements are returned across all the given pairs.
        final List<DiffEl> result = queryObjectsSimple(DiffElData.class, criteria, 1000000);
        return result;
    }

    FileMetrics fileMetricsCreate(final Version version)
    {
        final FileMetricsData data = new FileMetricsData();
        data.initialize(version);
        return loadEngineObjectById(FileMetrics.class, createHelper(data));
    }

    /**
     * Retrieves all defined FunFacts.
     *
     * @return the fun facts in this engine
     */
    public List<FunFact> funFactsGet()
    {
        final int maxResults = 1000;
        final Map criteria = engineImpl.createMap();
        final List<FunFact> funFacts = queryObjectsSimpleCorrectMap(FunFactData.class, criteria, maxResults);
        Collections.sort(funFacts);
        return funFacts;
    }

    public FunFact funFactCreate(final String text)
    {
        final FunFactData data = new FunFactData();
        data.initialize(text);
        return loadEngineObjectById(FunFact.class, createHelper(data));
    }

    public int funFactsCount()
    {
        return getObjectDataCount(FunFactData.class);
    }

    /**
     * Local-only helper that goes straight to the stored procedures. The new group is recorded as
     * its own ancestor.
     */
    GroupDescription groupCreate(final String guid, final GroupDescription.GroupType type)
    {
        final GroupDescriptionData data = new GroupDescriptionData();
        data.initialize(guid, type);
        final GroupDescription group = loadEngineObjectById(GroupDescription.class, createHelper(data));
        engineData.getStoredProcedures().addGroupAncestry(group.getId(), group.getId());
        return group;
    }

    public GroupDescription groupCreateAdmin(final String guid)
    {
        if (null != getImplProxy())
        {
            return loadEngineObjectById(GroupDescription.class, getImplProxy().groupCreateAdmin(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.ADMIN);
    }

    public GroupDescription groupCreateSync(final String guid)
    {
        if (null != getImplProxy())
        {
            return loadEngineObjectById(GroupDescription.class, getImplProxy().groupCreateSync(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.SYNC);
    }

    public void groupDelete(final GroupDescription group, final User actor)
    {
        // A blank reason means the actor may delete the group.
        final String whyNot = group.getWhyCanNotDelete(actor);
        if (!StringUtils.isBlank(whyNot))
        {
            throw new IllegalArgumentException("Can not delete Group: " + whyNot);
        }

        group.delete();
    }

    /**
     * Register one Group as a member of another.
     *
     * @param parent group, may be null
     * @param child  existing group to be added to parent, may be null
     */
    public void groupMemberAdd(final GroupDescription parent, final GroupDescription child)
    {
        // Null arguments and membership of a group in itself are silently ignored.
        if (null == parent || null == child || parent.getId().equals(child.getId()))
        { // degenerate case
            return;
        }
        // The built-in check runs before proxy delegation, so it applies both locally and
        // remotely.
        Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        if (null != getImplProxy())
        {
            getImplProxy().groupMemberAdd(parent, child);
            return;
        }
        // A direct child that is already present is an error, not a no-op.
        for (final GroupDescription childGroup : groupsByParentGroup(parent))
        {
            if (childGroup.equals(child))
            {
                throw new DataModelException("Group '" + parent.getGuid() + "' already has Group member '" + child.getGuid() + "'");
            }
        }
        final GroupGroupsData data = new GroupGroupsData();
        data.initialize(parent, child);
        createHelper(data);
        // The membership row is created first, then the ancestry is updated to match.
        engineData.getStoredProcedures().addGroupAncestry(parent.getId(), child.getId());
    }

    /**
     * Remove a Group from being a member of another.  No-op if this Group does not exist beneath parent.
     *
     * @param parent group, may be null
     * @param child  existing group to be removed from parent, may be null
     */
    public void groupMemberRemove(final GroupDescription parent, final GroupDescription child)
    {
        if (null == parent || null == child || parent.getId().equals(child.getId()))
        { // degenerate case
            return;
        }
        Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        if (null != getImplProxy())
        {
            getImplProxy().groupMemberRemove(parent, child);
            return;
        }
        // Ancestry is removed before the membership rows are deleted. At most 100 matching rows
        // are deleted.
        engineData.getStoredProcedures().removeGroupAncestry(parent.getId(), child.getId());
        final Map criteria = engineImpl.createMap();
        criteria.put("parentId", getId(parent));
        criteria.put("childId", getId(child));
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupGroupsData.class, criteria, 100));
    }

    /**
     * Register an existing User as a member of the specified group.
     *
     * @param group new parent, may be null
     * @param user  existing child, may be null
     */
    public void groupMemberAdd(final GroupDescription group, final User user)
    {
        if (null == group || null == user)
        { // trivial case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Duplicate detection scans the user's groups. Unlike group-to-group membership, this path
        // is never forwarded to a proxy.
        for (final GroupDescription userGroup : groupsByUser(user))
        {
            if (userGroup.equals(group))
            {
                throw new DataModelException("Group '" + group.getGuid() + "' already has User member '" + user.getLogin() + "'");
            }
        }
        final GroupUsersData data = new GroupUsersData();
        data.initialize(group, user);
        createHelper(data);
    }

    /**
     * Remove a User from being a member of a Group.  No-op if User does not belong to group.
     *
     * @param group existing parent, may be null
     * @param user  existing child, may be null
     */
    public void groupMemberRemove(final GroupDescription group, final User user)
    {
        if (null == group || null == user)
        { // trivial case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        final Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("userId", getId(user));
        // At most 100 matching rows are deleted. No match means nothing happens.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupUsersData.class, criteria, 100));
    }

    /**
     * Register a User as an Administrative member of a Group.
     *
     * @param group group, may be null
     * @param admin user become an administrator on the group, may be null
     */
    public void groupMemberAdminAdd(final GroupDescription group, final User admin)
    {
        if (null == group || null == admin)
        { // degenerate case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // An existing admin membership of this group is an error, not a no-op.
        for (final GroupDescription adminGroup : groupsByAdmin(admin))
        {
            if (adminGroup.equals(group))
            {
                throw new DataModelException("Group '" + group.getGuid() + "' already has Group Admin member '" + admin.getLogin() + "'");
            }
        }
        final GroupAdminsData data = new GroupAdminsData();
        data.initialize(group, admin);
        createHelper(data);
    }

    /**
     * Remove a User from being a member of a Group as an Administrator.  No-op if User is not a member of the Group.
     *
     * @param group existing parent, may be null
     * @param admin existing child, may be null
     */
    public void groupMemberAdminRemove(final GroupDescription group, final User admin)
    {
        if (null == group || null == admin)
        { // degenerate case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        final Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("adminUserId", getId(admin));
        // At most 100 matching rows are deleted. No match means nothing happens.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupAdminsData.class, criteria, 100));
    }

    /**
     * Retrieve complete set of defined Groups.
     *
     * @return iterable for ordered set complete of all groups, empty if none are defined.
     */
    public Iterable<GroupDescription> groupsFind()
    {
        return getObjectIterable(this, GroupDescriptionData.class, engineImpl.createMap());
    }

    public GroupDescription groupByGuid(final String guid)
    {
        final Map criteria = Collections.singletonMap("guid", guid);
        // Two rows are requested so that a duplicated guid can be detected instead of hidden by a
        // limit of 1.
        final List<GroupDescription> matches = queryObjectsSimple(GroupDescriptionData.class, criteria, 2);
        if (matches.size() > 1)
        {
            throw new RuntimeException("More than one group with guid '" + guid + "'");
        }
        if (matches.size() < 1)
        {
            return null;
        }
        return matches.get(0);
    }

    /**
     * @param type the static type of group that is to be returned
     * @return zero or more Groups of the specified type
     */
    public Iterable<GroupDescription> groupsByType(final GroupDescription.GroupType type)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("type", String.valueOf(type.getCode()));
        return getObjectIterable(this, GroupDescriptionData.class, criteria);
    }

    /**
     * @param builtInGroupType a built-in group type
     * @return the built-in GroupDescription of the specified type
     */
    public GroupDescription groupFindBuiltIn(final GroupDescription.GroupType builtInGroupType)
    {
        // The cache is static and shared by every Engine instance. Only built-in types reach it,
        // because the validation below throws for the others before anything is stored. Two
        // threads filling it at once store the same id.
        if (builtInGroupIdCache.containsKey(builtInGroupType))
        {
            return loadEngineObjectById(GroupDescription.class, builtInGroupIdCache.get(builtInGroupType));
        }
        Validate.isTrue(builtInGroupType.isBuiltIn(), "Group type is not 'built-in'");
        final Map criteria = Collections.singletonMap("type", builtInGroupType.getCode());
        final List<GroupDescription> groups = queryObjectsSimple(GroupDescriptionData.class, criteria, 1);
        // Exactly one group of each built-in type must exist. Zero is an error, not a null result.
        if (groups.size() != 1)
        {
            throw new RuntimeException("Unexpected number of built-in groups of type '" + builtInGroupType + "': " + groups.size());
        }
        builtInGroupIdCache.put(builtInGroupType, groups.get(0).getId());
        return groups.get(0);
    }

    /**
     * Value of the reportingOnly criterion that excludes reporting-only groups.
     */
    final static Character CHAR_N = Character.valueOf('N');

    /**
     * Existence test. It fetches at most one non-built-in group, optionally ignoring
     * reporting-only ones.
     */
    public boolean groupsUserConfiguredExist(final boolean includeReportingOnly)
    {
        final Map criteria = engineImpl.createMap();
        final Set<Character> groupTypes = new HashSet<Character>();
        for (final GroupDescription.GroupType groupType : GroupDescription.GroupType.values())
        {
            if (!groupType.isBuiltIn())
            {
                groupTypes.add(groupType.getCode());
            }
        }
        criteria.put("type-in", groupTypes);
        if (!includeReportingOnly)
        {
            criteria.put("reportingOnly", CHAR_N);
        }
        return !CollectionUtils.isEmpty(queryObjectsSimpleCorrectMap(GroupDescriptionData.class, criteria, 1));
    }

    /**
     * The stored procedure yields the user's groups plus their ancestors. The set removes ids that
     * appear more than once.
     */
    public Set<GroupDescription> groupsUserCanAssociateWithReviews(final User user)
    {
        final List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(
                engineData.getStoredProcedures().queryGroupsAndAncestorsByUser(user.getId()));
        final Set<GroupDescription> groups = new HashSet<GroupDescription>();
        for (final Integer groupId : groupIds)
        {
            groups.add(loadEngineObjectById(GroupDescription.class, groupId));
        }
        return groups;
    }

    /**
     * Predicate to determine if the given group can be associated with reviews by the given user.
     *
     * @param user  the actor being queried
     * @param group the group that the actor wishes to associate reviews with
     * @return true if the user is allowed to associate reviews with the provided group
     */
    public boolean groupCanBeAssociatedWithReviewByUser(final User user, final GroupDescription group)
    {
        if (null != getImplProxy())
        {
            return getImplProxy().groupCanBeAssociatedWithReviewByUser(user, group);
        }
        // Administrators pass without the membership query.
        return user.isAdministrator() || groupsUserCanAssociateWithReviews(user).contains(group);
    }

    /**
     * @param user user being tested for group membership
     * @return zero or more Groups of which user is a member!
     */
    public Iterable<GroupDescription> groupsByUser(final User user)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("userId", getId(user));

        // The result is lazy: each group is loaded by id only as the iteration reaches its
        // membership row, in ascending row id order.
        final Iterator<GroupUsers> groupUsersIterator = getObjectIterator(this, GroupUsersData.class, criteria, ObjectIdOrdering.ASCENDING);
        final Transformer transform = new Transformer()
        {
            public GroupDescription transform(final Object groupUserObject)
            {
                final GroupUsers groupUser = (GroupUsers) groupUserObject;
                return loadEngineObjectById(GroupDescription.class, ((GroupUsersData) groupUser.data).groupId);
            }
        };
        final Iterator groupItr = IteratorUtils.transformedIterator(groupUsersIterator, transform);
        return new IterableIterator<GroupDescription>(groupItr);
    }

    public Iterable<GroupDescription> groupsByAdmin(final User groupAdmin)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("adminUserId", getId(groupAdmin));

        // The result is lazy and walks admin rows in ascending id order, loading each group on
        // demand.
        final Iterator<GroupAdmins> groupAdminsIterator = getObjectIterator(this, GroupAdminsData.class, criteria, ObjectIdOrdering.ASCENDING);
        final Iterator groupItr = Iterators.transform(groupAdminsIterator, new Function<GroupAdmins, GroupDescription>()
        {
            public GroupDescription apply(final GroupAdmins groupAdmin)
            {
                return loadEngineObjectById(GroupDescription.class, ((GroupAdminsData) groupAdmin.data).groupId);
            }
        });

        return new IterableIterator<GroupDescription>(groupItr);
    }

    /**
     * @param parent group expected to have immediate children.
     * @return zero or more groups
     */
    public List<GroupDescription> groupsByParentGroup(final GroupDescription parent)
    {
        final Map criteria = Collections.singletonMap("parentId", getId(parent));
        // Only immediate children are returned, capped at 100,000.
        final List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        final ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (final GroupGroups groupGroup : groupGroups)
        {
            groups.add(groupGroup.getChild());
        }
        return groups;
    }

    /**
     * @param child group expected to have one or more immediate parents
     * @return zero or more groups
     */
    public List<GroupDescription> groupsByChildGroup(final GroupDescription child)
    {
        final Map criteria = Collections.singletonMap("childId", getId(child));
        // Only immediate parents are returned, capped at 100,000.
        final List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        final ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (final GroupGroups groupGroup : groupGroups)
        {
            groups.add(groupGroup.getParent());
        }
        return groups;
    }

    /**
     * @param groups collection of Group objects whose relation is desired
     * @return iterable for all of the group-group relations for which both parent and child groups are in the specified set of groups
     */
    private Iterable<GroupGroups> groupsRelate(final Collection<GroupDescription> groups)
    {
        // Both parent and child must be in the given set, so relations that leave the set are
        // excluded.
        final Collection<Integer> groupIds = getIds(groups);
        final Map criteria = engineImpl.createMap();
        criteria.put("parentId-in", groupIds);
        criteria.put("childId-in", groupIds);
        return getObjectIterable(this, GroupGroupsData.class, criteria);
    }

    /**
     * Determine how the specified groups are related by membership of one to another
     *
     * @param groups collection in which relation is expressed and returned
     * @return Map, keys are the Groups, values are the Groups among groups of which each key is a member.
     */
    public Map<GroupDescription, Set<GroupDescription>> groupsRelateParents(final Collection<GroupDescription> groups)
    {
        final Map<GroupDescription, Set<GroupDescription>> parentsMap = new HashMap<GroupDescription, Set<GroupDescription>>();
        for (final GroupGroups groupGroup : groupsRelate(groups))
        {
            final GroupDescription parentGroup = groupGroup.getParent();
            final GroupDescription childGroup = groupGroup.getChild();
            if (!parentsMap.containsKey(childGroup))
            {
                parentsMap.put(childGroup, new HashSet<GroupDescription>());
            }
            parentsMap.get(childGroup).add(parentGroup);
        }
        // Every key in parentsMap is a child from groups, so the disjunction is exactly the groups
        // with no parent inside the set. For example, with {A, B, C} and A as parent of B, the map
        // is B→{A}, A→{}, C→{}.
        for (final GroupDescription group : CollectionUtils.disjunction(groups, parentsMap.keySet()))
        { // add groups with no parents
            // The empty sets are immutable, so callers cannot add parents to them.
            parentsMap.put(group, Collections.<GroupDescription>emptySet());
        }
        return parentsMap;
    }
}

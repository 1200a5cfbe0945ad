package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.collections.IterableIterator;
import com.welvitro.diffs.Diff;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data-model entry point. Create and find calls go through engineImpl. When engineProxy is set,
 * some calls go to the proxy instead. Calls that use engineData (login tickets, group ancestry)
 * need that store to be present.
 */
public final class Engine {
    private static final Log log = LogFactory.getLog(Engine.class);

    /**
     * Controls how getObjectIterator pages through rows by id. Each page is filtered relative to
     * the last id seen, so the next page continues where the previous one stopped.
     */
    enum ObjectIdOrdering {
        ASCENDING {
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            @Override
            int getLatestId(final int currentLatest, final int proposedLatest) {
                return Math.max(currentLatest, proposedLatest);
            }
        },
        DESCENDING {
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                if (lastId > 0) {
                    criteria.put("id-lessthan", lastId);
                }
                criteria.put("sort1_desc", 0);
            }

            @Override
            int getLatestId(final int currentLatest, final int proposedLatest) {
                // A current latest id of 0 means no id has been seen yet.
                if (currentLatest == 0) {
                    return proposedLatest;
                }
                return Math.min(currentLatest, proposedLatest);
            }
        };

        abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);

        abstract int getLatestId(final int currentLatest, final int proposedLatest);
    }

    private final IEngineImplementation engineImpl;
    private final IEngineImplementationProxy engineProxy;
    private final IEngineImplementationDataStore engineData;

    /**
     * Static, so it is shared by every Engine instance. It maps each built-in group type to its
     * group id. Only types that passed the isBuiltIn check are ever stored.
     */
    private static final Map<GroupDescription.GroupType, Integer> builtInGroupIdCache = new ConcurrentHashMap<GroupDescription.GroupType, Integer>();

    static final Character CHAR_N = 'N';

    public LoginTicket loginTicketCreate(User user, final int timeToLiveSeconds) {
        // Without engineData this engine cannot persist tickets directly, so the call fails
        // instead of creating a ticket.
        if (null == engineData) {
            throw new UnsupportedOperationException(
                "Creating login tickets not supported remotely.");
        }
        // There's a one-to-one relationship between LoginTicket and User,
        // so we start by looking for an existing LoginTicket for this User.
        LoginTicket persisted = loginTicketFindByUser(user);
        if (null != persisted) {
            // Re-initializing the existing ticket and saving it refreshes its login and lifetime
            // in place. This keeps at most one ticket per user.
            LoginTicketData data = persisted.getRawData();
            data.initialize(user.getLogin(), timeToLiveSeconds);
            save(persisted, true);
            return persisted;
        }

        // No existing LoginTicket, create one now.
        LoginTicketData data = new LoginTicketData();
        data.initialize(user.getLogin(), timeToLiveSeconds);
        return loadEngineObjectById(LoginTicket.class, createHelper(data));
    }

    Comment commentCreate(final Review review, final User user, final Version version,
                          final ILocator locator, final CommentType commentType,
                          final String text, final Conversation conversation) {
        CommentData data = new CommentData();
        data.initialize(this, user, review, version, locator, commentType, text, conversation);
        return loadEngineObjectById(Comment.class, createHelper(data));
    }

    public Conversation conversationFindOrCreate(
            Review review, Version originVersion, ILocator originLocator) {
        Map criteria = engineImpl.createMap();
        criteria.put("reviewId", review.getId());
        // A null origin version is stored and searched as id 0, so conversations without a version
        // still match each other.
        criteria.put("originVersionId", (originVersion != null) ? originVersion.getId() : 0);
        criteria.put("originLocatorHash", 
                originLocator.accept(ConversationData.LOCATOR_HASH_GENERATOR));
        // Only one row is needed to decide between reuse and creation.
        Conversation conversation = Iterables.getFirst(
            queryObjectsSimpleCorrectMap(ConversationData.class, criteria, 1), null);
        if (conversation == null) {
            log.debug("Could not find conversation for { review:" + review.getId() + ", " +
                "originVersion:" + originVersion + ", originLocator:" + originLocator + "). " +
                "Creating new Conversation");
            ConversationData data = new ConversationData();
            data.initialize(review, originVersion, originLocator);
            conversation = loadEngineObjectById(Conversation.class, createHelper(data));
        }
        return conversation;
    }

    public List<Comment> commentsFind(int maxResults, Review review, User creator,
            Date createdSince) {
        Map criteria = engineImpl.createMap();
        if (review != null) {
            criteria.put("reviewId", review.getId());
        }
        if (creator != null) {
            criteria.put("userId", creator.getId());
        }
        if (createdSince != null) {
            criteria.put("createdOn-greaterthan", createdSince);
        }
        List<Comment> results = queryObjectsSimpleCorrectMap(CommentData.class, criteria, maxResults);
        // Results come back in query order and are then put into natural order.
        Collections.sort(results);
        return results;
    }

    /**
     * Returns some or all of the comments. If the since parameter is given
     * then only the comments created since then will be
     * returned. The list is sorted from newest (highest Ids) to
     * oldest(lowest Ids)
     *
     * @param since    The date to restrict the return to, if present comments
     *                 posted since it will be returned.
     * @param textLike Will return Comment objects with text like the given string.
     * @return An iterator of comments, or an empty iterator if none match.
     */
    public Iterator<Comment> commentsFind(Date since, String textLike) {
        Map criteria = engineImpl.createMap();
        if (since != null) {
            criteria.put("createdOn-greaterthan", since);
        }
        if (textLike != null) {
            criteria.put("text-like", textLike);
        }
        // Newest comments come first. Rows are fetched lazily in pages of 3000, walking down by
        // id.
        return getObjectIterator(this, CommentData.class, criteria, ObjectIdOrdering.DESCENDING, 3000);
    }

    public Comment loadCommentById(int id) {
        return (Comment) loadById(CommentData.class, Integer.valueOf(id));
    }

    public int defectCount() {
        return getObjectDataCount(DefectData.class, engineImpl.createMap());
    }

    Defect defectCreate(final Review review, final User user, final Version version,
                        final ILocator locator, final String text,
                        final Conversation conversation) {
        DefectData data = new DefectData();
        data.initialize(this, user, review, version, locator, text, null, conversation);
        return loadEngineObjectById(Defect.class, createHelper(data));
    }

    /**
     * Returns zero, some or all of the defects, sorted by their natural order.
     *
     * @param maxResults The maximum number of defects to return
     * @param review     If this is not null, only defects related to the given review
     *                   are returned.
     * @param user       if this is not null, only defects created by this user are returned.
     * @return the matching defects
     */
    public List<Defect> defectsFind(int maxResults, Review review, User user) {
        Map criteria = engineImpl.createMap();
        if (review != null) {
            criteria.put("reviewId", review.getId());
        }
        if (user != null) {
            criteria.put("userId", user.getId());
        }
        // maxResults caps the rows fetched before sorting. The returned list is sorted in natural
        // order only within that cap.
        List<Defect> results = queryObjectsSimpleCorrectMap(DefectData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    public Defect loadDefectById(int id) {
        return (Defect) loadById(DefectData.class, Integer.valueOf(id));
    }

    public List<ExternalLink> externalLinksGetAll() {
        return queryObjectsSimple(ExternalLinkData.class, Collections.emptyMap(), 1000);
    }

    public ExternalLink externalLinkCreate(String title, String regexp, boolean caseSensitive, String urlFormat,
            String tooltip) {
        ExternalLinkData data = new ExternalLinkData();
        data.initialize(title, regexp, caseSensitive, urlFormat, tooltip);
        Integer id = createHelper(data);
        ExternalLink externalLink = loadEngineObjectById(ExternalLink.class, id);
        return externalLink;
    }

    public DiffPair diffPairFind(String prev, String next) {
        Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", prev);
        criteria.put("currentMd5", next);
        List<DiffPair> results = queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 1);
        // Limited to one row, so the result is either that row or null when nothing matches.
        if (results.size() == 1) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Returns a list containing all the matching DiffPairs for the given
     * previous and next checksums.
     * 
     * @param prev
     *            The checksum of the previous content.
     * @param nexts
     *            A list of checksums of the current content
     * @return a List of DiffPair objects, will be an empty list if no matches
     *         were found
     */
    public List<DiffPair> diffPairFind(String prev, Collection<String> nexts) {
        Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", prev);
        // The checksums become a String array for the "in" filter. A null collection throws before
        // any query runs.
        criteria.put("currentMd5-in", nexts.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        return queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 0);
    }

    public DiffPair diffPairCreate(String prev, String next, Diff[] values) {
        DiffPairData pairData = new DiffPairData();
        pairData.initialize(prev, next);
        // The pair is created and loaded first so each element can be initialized against it.
        DiffPair pair = loadEngineObjectById(DiffPair.class, createHelper(pairData));
        for (Diff df : values) {
            DiffElData elData = new DiffElData();
            elData.initialize(pair, df);
            createHelper(elData);
        }
        // Persists the elements created in the loop above.
        saveAll();
        return pair;
    }

    public List<DiffEl> diffElGet(Collection<DiffPair> pairs) {
        // Fetches the elements of all given pairs in one query, up to 1000000 rows.
        Map criteria = Collections.singletonMap("diffPairId-in", getIds(pairs));
        List<DiffEl> result = queryObjectsSimple(DiffElData.class, criteria, 1000000);
        return result;
    }

    FileMetrics fileMetricsCreate(Version vers) {
        FileMetricsData data = new FileMetricsData();
        data.initialize(vers);
        return loadEngineObjectById(FileMetrics.class, createHelper(data));
    }

    public List<FunFact> funFactsGet() {
        int maxResults = 1000;
        Map criteria = engineImpl.createMap();
        List<FunFact> funFacts = queryObjectsSimpleCorrectMap(FunFactData.class, criteria, maxResults);
        Collections.sort(funFacts);
        return funFacts;
    }

    public FunFact funFactCreate(String statement) {
        FunFactData data = new FunFactData();
        data.initialize(statement);
        return loadEngineObjectById(FunFact.class, createHelper(data));
    }

    public int funFactsCount() {
        return getObjectDataCount(FunFactData.class);
    }

    public GitHubReviewRelation gitHubRelationCreate(final Integer reviewId,
            final Integer pullRqNumber,
            final Integer remoteSystemId, final String ref) {
        GitHubReviewRelationData data = new GitHubReviewRelationData();
        data.initialize(reviewId, pullRqNumber, remoteSystemId, ref);
        // With a proxy the relation is created remotely, and the locally initialized data is not
        // stored.
        if (engineProxy != null) {
            return loadEngineObjectById(GitHubReviewRelation.class, engineProxy.gitHubRelationCreate(reviewId, pullRqNumber, remoteSystemId, ref));
        }

        return loadEngineObjectById(GitHubReviewRelation.class, createHelper(data));
    }

    public List<GitHubReviewRelation> gitHubRelationFind(int maxResults, final Integer reviewId,
            final Integer pullRqNumber, final Integer remoteSystemId, final String ref) {
        Map criteria = engineImpl.createMap();
        if (reviewId != null) {
            criteria.put("reviewId", reviewId);
        }
        if (pullRqNumber != null) {
            criteria.put("pullRqNumber", pullRqNumber);
        }
        if (remoteSystemId != null) {
            criteria.put("remoteSystemId", remoteSystemId);
        }
        if (ref != null) {
            criteria.put("ref", ref);
        }
        List<GitHubReviewRelation> results = queryObjectsSimpleCorrectMap(GitHubReviewRelationData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    GroupDescription groupCreate(String guid, final GroupDescription.GroupType groupType) {
        GroupDescriptionData data = new GroupDescriptionData();
        data.initialize(guid, groupType);
        GroupDescription group = loadEngineObjectById(GroupDescription.class, createHelper(data));
        // Keeps the group ancestry table in sync with the group table.
        engineData.getStoredProcedures().addGroupAncestry(group.getId(), group.getId());
        return group;
    }

    public GroupDescription groupCreateAdmin(String guid) {
        if (this.getImplProxy() != null) {
            return loadEngineObjectById(GroupDescription.class, this.getImplProxy().groupCreateAdmin(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.ADMIN);
    }

    public GroupDescription groupCreateSync(String guid) {
        if (this.getImplProxy() != null) {
            return loadEngineObjectById(GroupDescription.class, this.getImplProxy().groupCreateSync(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.SYNC);
    }

    public void groupDelete(final GroupDescription group, final User actor) {
        // A blank reason means deletion is allowed. Any other text becomes the exception message.
        String whyNot = group.getWhyCanNotDelete(actor);
        if (!StringUtils.isBlank(whyNot)) {
            throw new IllegalArgumentException("Can not delete Group: " + whyNot);
        }
        group.delete();
    }

    public void associateUserWithGroup(User user, GroupDescription groupDescription) {
        GroupUsersData data = new GroupUsersData();
        data.initialize(groupDescription, user);
        // Stores the link through the user's own engine. Unlike groupMemberAdd, it has no built-in
        // or duplicate check.
        user.getEngine().createHelper(data);
    }

    public void groupMemberAdd(final GroupDescription parent, final GroupDescription child) {
        // Null arguments, or adding a group to itself, are silently ignored.
        if (parent == null || child == null || parent.getId().equals(child.getId())) {
            return;
        } else {
            // The built-in check runs before the proxy hand-off, so it applies both locally and
            // remotely.
            Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually add members to built-in groups");
            if (this.getImplProxy() != null) {
                this.getImplProxy().groupMemberAdd(parent, child);
                return;
            }
            // A duplicate parent-child link is rejected before anything is written.
            for (GroupDescription childGroup : groupsByParentGroup(parent)) {
                if (childGroup.equals(child)) {
                    throw new DataModelException("Group '" + parent.getGuid() + "' already has Group member '" + child.getGuid()
                            + "'");
                }
            }
            GroupGroupsData data = new GroupGroupsData();
            data.initialize(parent, child);
            createHelper(data);
            // Keeps the group ancestry table in sync with the group table.
            engineData.getStoredProcedures().addGroupAncestry(parent.getId(), child.getId());
        }
    }

    public void groupMemberRemove(final GroupDescription parent, final GroupDescription child) {
        // Null arguments, or removing a group from itself, are silently ignored.
        if (parent == null || child == null || parent.getId().equals(child.getId())) {
            return;
        } else {
            Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
            if (this.getImplProxy() != null) {
                this.getImplProxy().groupMemberRemove(parent, child);
                return;
            }
            // Keeps the group ancestry table in sync with the group table.
            engineData.getStoredProcedures().removeGroupAncestry(parent.getId(), child.getId());
            Map criteria = engineImpl.createMap();
            criteria.put("parentId", getId(parent));
            criteria.put("childId", getId(child));
            // Deletes every matching link row, up to 100.
            DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupGroupsData.class, criteria, 100));
        }
    }

    public void groupMemberAdd(final GroupDescription group, final User user) {
        if (group == null || user == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Walks all of the user's groups to reject a duplicate membership before writing.
        for (GroupDescription userGroup : groupsByUser(user)) {
            if (userGroup.equals(group)) {
                throw new DataModelException("Group '" + group.getGuid() + "' already has User member '" + user.getLogin()
                        + "'");
            }
        }
        GroupUsersData data = new GroupUsersData();
        data.initialize(group, user);
        createHelper(data);
    }

    public void groupMemberRemove(final GroupDescription group, final User user) {
        if (group == null || user == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("userId", getId(user));
        // Deletes every matching membership row, up to 100. Nothing matching is a no-op.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupUsersData.class, criteria, 100));
    }

    public void groupMemberAdminAdd(final GroupDescription group, final User admin) {
        if (group == null || admin == null)
            return;

        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Walks all groups the user administers to reject a duplicate admin link before writing.
        for (GroupDescription adminGroup : groupsByAdmin(admin)) {
            if (adminGroup.equals(group)) {
                throw new DataModelException("Group '" + group.getGuid() + "' already has Group Admin member '" + admin.getLogin()
                        + "'");
            }
        }
        GroupAdminsData data = new GroupAdminsData();
        data.initialize(group, admin);
        createHelper(data);
    }

    public void groupMemberAdminRemove(final GroupDescription group, final User admin) {
        if (group == null || admin == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("adminUserId", getId(admin));
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupAdminsData.class, criteria, 100));
    }

    public Iterable<GroupDescription> groupsFind() {
        return getObjectIterable(this, GroupDescriptionData.class, engineImpl.createMap());
    }

    public GroupDescription groupByGuid(String guid) {
        Map criteria = Collections.singletonMap("guid", guid);
        // Asks for two rows so duplicates can be detected. Two rows throws, none returns null, and
        // exactly one is returned.
        final List<GroupDescription> matches = queryObjectsSimple(GroupDescriptionData.class, criteria, 2);
        if (matches.size() > 1) {
            throw new RuntimeException("More than one group with guid '" + guid + "'");
        }
        if (matches.size() < 1) {
            return null;
        }
        return matches.get(0);
    }

    public Iterable<GroupDescription> groupsByType(GroupDescription.GroupType type) {
        Map criteria = engineImpl.createMap();
        // The type code is matched as a string here.
        criteria.put("type", String.valueOf(type.getCode()));
        return getObjectIterable(this, GroupDescriptionData.class, criteria);
    }

    /**
     * Finds the built-in group of a given type
     *
     * @param groupType The group type to find
     * @return The found group
     */
    public GroupDescription groupFindBuiltIn(GroupDescription.GroupType groupType) {
        // A cache hit skips both the isBuiltIn check and the query. Only built-in types can be
        // cached, because the check runs before any put.
        if (builtInGroupIdCache.containsKey(groupType)) {
            return loadEngineObjectById(GroupDescription.class, builtInGroupIdCache.get(groupType));
        }
        Validate.isTrue(groupType.isBuiltIn(), "Group type is not 'built-in'");
        final Map criteria = Collections.singletonMap("type", groupType.getCode());
        final List<GroupDescription> groups = queryObjectsSimple(GroupDescriptionData.class, criteria, 1);
        // Exactly one group must exist for each built-in type. Otherwise lookup fails and nothing
        // is cached.
        if (groups.size() != 1) {
            throw new RuntimeException("Unexpected number of built-in groups of type '" + groupType + "': " + groups.size());
        }

        // Concurrent first calls may each query and store, writing the same id.
        builtInGroupIdCache.put(groupType, groups.get(0).getId());
        return groups.get(0);
    }

    /**
     * Check if any user-configured groups exist
     *
     * @param includeReportingOnly if true, reporting-only groups will also be included in the check
     */
    public boolean groupsUserConfiguredExist(boolean includeReportingOnly) {
        Map criteria = engineImpl.createMap();
        Set<Character> groupTypes = new HashSet<Character>();
        // Collects the codes of every non-built-in group type as the "type-in" filter.
        for (GroupDescription.GroupType groupType : GroupDescription.GroupType.values()) {
            if (!groupType.isBuiltIn()) {
                groupTypes.add(groupType.getCode());
            }
        }
        criteria.put("type-in", groupTypes);
        if (!includeReportingOnly) {
            // When reporting-only groups are excluded, only groups whose reportingOnly value
            // equals CHAR_N match.
            criteria.put("reportingOnly", CHAR_N);
        }

        // One row is enough to prove existence.
        return !SmartBearUtils.isEmpty(queryObjectsSimpleCorrectMap(GroupDescriptionData.class, criteria, 1));
    }

    /**
     * Gets all the groups that the given user can associate with a review.
     *
     * @param user [not null]
     * @return [not null] groups that the given user can associate with a review
     */
    public Set<GroupDescription> groupsUserCanAssociateWithReviews(User user) {
        // The stored procedure returns the user's groups plus their ancestors. The administrator
        // flag is passed through to it.
        List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(engineData.getStoredProcedures().queryGroupsAndAncestorsByUser(user.getId(), user.isAdministrator()));
        Map<Integer, GroupDescription> groupMap = loadByIds(GroupDescriptionData.class, groupIds);
        // The set removes duplicate groups.
        return Sets.newHashSet(groupMap.values());
    }

    public Set<GroupDescription> groupsFind(User user) {
        // Each id is loaded on its own, and the set collapses repeated ids.
        List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(engineData.getStoredProcedures().queryGroupsDeepByUser(user.getId()));
        final Set<GroupDescription> groups = new HashSet<GroupDescription>();
        for (Integer id : groupIds) {
            groups.add(loadEngineObjectById(GroupDescription.class, id));
        }
        return groups;
    }

    public boolean groupCanBeAssociatedWithReviewByUser(final User user, final GroupDescription group) {
        if (this.getImplProxy() != null) {
            return getImplProxy().groupCanBeAssociatedWithReviewByUser(user, group);
        }

        // Administrators are allowed without running the ancestry query.
        return user.isAdministrator() || groupsUserCanAssociateWithReviews(user).contains(group);
    }

    public Iterable<GroupDescription> groupsByUser(User user) {
        Map criteria = engineImpl.createMap();
        criteria.put("userId", getId(user));

        // Lazy: membership rows are read in ascending id pages of 300. Each group is loaded only
        // when the iterator reaches it.
        Iterator<GroupUsers> groupUsersIterator = getObjectIterator(this, GroupUsersData.class, criteria,
                ObjectIdOrdering.ASCENDING, 300);

        Function<GroupUsers, GroupDescription> transform = new Function<GroupUsers, GroupDescription>() {
            @Override
            public GroupDescription apply(GroupUsers groupUser) {
                return Engine.this.loadEngineObjectById(GroupDescription.class, ((GroupUsersData) groupUser.data).groupId);
            }
        };
        return new IterableIterator<GroupDescription>(Iterators.transform(groupUsersIterator, transform));
    }

    public Iterable<GroupDescription> groupsByAdmin(User user) {
        Map criteria = engineImpl.createMap();
        criteria.put("adminUserId", getId(user));

        // Same lazy paging as groupsByUser, over admin links instead of membership links.
        Iterator<GroupAdmins> groupAdminsIterator = getObjectIterator(this, GroupAdminsData.class, criteria,
                ObjectIdOrdering.ASCENDING, 300);

        Function<GroupAdmins, GroupDescription> transform = new Function<GroupAdmins, GroupDescription>() {
            @Override
            public GroupDescription apply(GroupAdmins groupAdmin) {
                return Engine.this
                        .loadEngineObjectById(GroupDescription.class, ((GroupAdminsData) groupAdmin.data).groupId);
            }
        };
        Iterator groupItr = Iterators.transform(groupAdminsIterator, transform);

        return new IterableIterator<GroupDescription>(groupItr);
    }

    public List<GroupDescription> groupsByParentGroup(GroupDescription parent) {
        Map criteria = Collections.singletonMap("parentId", getId(parent));

        // Direct children only, up to 100000 links. Deeper descendants are not followed.
        List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (GroupGroups groupGroup : groupGroups) {
            groups.add(groupGroup.getChild());
        }

        return groups;
    }

    public List<GroupDescription> groupsByChildGroup(GroupDescription child) {
        Map criteria = Collections.singletonMap("childId", getId(child));

        // Direct parents only, up to 100000 links.
        List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (GroupGroups groupGroup : groupGroups) {
            groups.add(groupGroup.getParent());
        }

        return groups;
    }

}

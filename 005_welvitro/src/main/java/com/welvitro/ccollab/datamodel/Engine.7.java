package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.internal.DynamicDataObjectMapper;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.commons.CollectionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Primary engine class. Loads data objects from and saves them into the underlying
 * store, and keeps caches of the loaded objects.
 */
public final class Engine {

    private static final Log log = LogFactory.getLog(Engine.class);
    private static final Log dataFormatLog = LogFactory.getLog("com.welvitro.ccollab.datamodel.data.format");

//********************************************************
//**** User object management and queries
//********************************************************

    /**
     * @return the system administrator
     */
    public User userGetSystem() {
        return loadEngineObjectById(User.class, engineImpl.getSystemAdministratorId());
    }

    /**
     * Get a user associated with a particular guid.  If no user is found, <code>null</code> is returned.
     *
     * @param guid a valid guid to an existing user
     * @return the instance of User, otherwise null
     */
    public User userByGuid(String guid) {
        if (StringUtils.isBlank(guid)) {
            getLog().warn("userByGuid: no guid specified.");
            return null;
        }
        Map criteria = Collections.singletonMap("guid", guid);
        List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
        return (User) SmartBearUtils.getFirstObject(users);
    }

    /**
     * Get a user with a particular login name.  If no user is found, the method
     * returns <code>null</code>.
     *
     * @param login the login name to search for
     * @return the user, if found, otherwise returns <code>null</code>
     */
    public User userByLogin(String login) {
        if (StringUtils.isEmpty(login)) {
            getLog().warn("userByLogin: no login specified.");
            return null;
        }

        // search the cache first
        Collection<User> cachedUsers = objectCaches.get(UserData.class).getCachedObjects();
        for (User user : cachedUsers) {
            if (login.equalsIgnoreCase(user.getLogin())) {
                return user;
            }
        }

        Map criteria = Collections.singletonMap("login", login);
        List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
        return (User) SmartBearUtils.getFirstObject(users);
    }

    /**
     * Create a new user with the given login. The login must be provided.
     *
     * @param login must not be null
     * @return null if the login is empty or a user with the login already exists... otherwise the new user
     */
    public User userCreate(String login) {
        if (login == null || login.length() == 0) {
            log.warn("Attempt to create a user with no login.");
            return null;
        }

        if (getImplProxy() != null) {
            // have the delegate check
            User newUser = loadEngineObjectById(User.class, getImplProxy().userCreate(login));
            if (newUser != null) {
                return newUser;
            }
        }

        // check data store for existing user
        if (userByLogin(login) != null) {
            log.warn("Attempt to create a user with an existing login: " + login);
            return null;
        }

        UserData data = new UserData();
        data.initialize(login);
        User newUser = loadEngineObjectById(User.class, createHelper(data));
        if (newUser == null) {
            return newUser;
        }

        TriggerFactory.getTriggers().userCreated(newUser);
        return newUser;
    }

    /**
     * List all users in the system.  Order is unpredictable.
     *
     * @param maxResults Maximum number of users to return
     * @return List of all Users
     */
    public List<User> usersFind(int maxResults) {
        return queryObjectsSimple(UserData.class, Collections.emptyMap(), maxResults);
    }

    /**
     * Returns all users that are in the specified group
     *
     * @param group to search for
     * @return all the users in the given group
     */
    public List<User> usersByGroup(GroupDescription group) {
        Map criteria = Collections.singletonMap("groupId", getId(group));
        List<GroupUsers> groupUsers = queryObjectsSimple(GroupUsersData.class, criteria, 100000);
        List<User> users = new ArrayList<User>(groupUsers.size());
        for (GroupUsers groupUser : groupUsers) {
            users.add(loadEngineObjectById(User.class, ((GroupUsersData) groupUser.data).userId));
        }
        return users;
    }

    /**
     * Returns all group administrators for a given group
     *
     * @param group to search for
     * @return all the administrators for the given group
     */
    public List<User> usersGroupAdmins(GroupDescription group) {
        Map criteria = Collections.singletonMap("groupId", getId(group));
        List<GroupAdmins> groupAdmins = queryObjectsSimple(GroupAdminsData.class, criteria, 100000);
        List<User> users = new ArrayList<User>(groupAdmins.size());
        for (GroupAdmins groupAdmin : groupAdmins) {
            users.add(loadEngineObjectById(User.class, ((GroupAdminsData) groupAdmin.data).adminUserId));
        }
        return users;
    }

    /**
     * Returns the ids of some active users.
     *
     * @param maxResults Maximum number of users to return
     * @param includeSystemAdmin whether to include the system administrator in the result set
     * @param activeAfter consider a user active if their active time is >= this value
     * @param onlyCountLoggedIn if true, only consider users who have logged in
     * @return array of ids to users who are considered active
     */
    public Integer[] userFindIds(int maxResults, boolean includeSystemAdmin, Date activeAfter,
            boolean onlyCountLoggedIn) {
        if (log.isDebugEnabled()) {
            log.debug("userFindIds: maxResults=" + maxResults +
                    " | includesSystemAdmin=" + includeSystemAdmin +
                    " | activeAfter=" + activeAfter);
        }

        if (engineData == null) {
            log.error("Calling userFindIds not available from the client.");
            return null;
        }
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        List<Integer> ids = QueryResultStreamUtils.queryToIdList(
                sp.queryActiveUsers(maxResults, includeSystemAdmin, activeAfter, onlyCountLoggedIn));
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * Returns the total number of users in the system.
     *
     * @return total number of users in the system
     */
    public int usersNumTotal() {
        return getObjectDataCount(UserData.class);
    }

    /**
     * @return all the users who can participate in a review
     */
    @Deprecated
    public List<User> usersPossibleReviewParticipants() {
        return usersPossibleReviewParticipants(null);
    }

    /**
     * Tests if a user can access reviews because of a group membership.
     *
     * @param user to examine
     * @param group to search for within the deep group hierarchy
     * @return true if the user is found to be a member of the group (directly, or indirectly), else false
     */
    public boolean userCanAccessReviewsByGroup(User user, GroupDescription group) {
        if (getImplProxy() != null) {
            return getImplProxy().userCanAccessReviewsByGroup(user, group);
        }
        return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), group.getId());
    }

    public List<User> usersPossibleReviewParticipants(GroupDescription group) {
        // see if there is a ready made list that can be returned
        if (group == null) {
            if (possibleReviewParticipantsCache != null) {
                return new ArrayList<User>(Arrays.asList(possibleReviewParticipantsCache));
            }
        } else {
            if (group.equals(possibleReviewParticipantsInGroupCacheGroup) &&  possibleReviewParticipantsInGroupCache != null) {
                return new ArrayList<User>(Arrays.asList(possibleReviewParticipantsInGroupCache));
            }
        }

        List<User> users;
        if (group == null) {
            users = usersFind(10000);
        } else {
            users = new ArrayList<User>();
            for (Integer userId : QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures()
                    .queryUsersByGroupOrDescendants(getId(group)))) {
                User user = loadEngineObjectById(User.class, userId);
                if (user != null) {
                    users.add(user);
                }
            }
        }

        // Now go through the users and filter out users who are not allowed to review
        ArrayList<User> allowedUsers = new ArrayList<User>(users.size());
        for (User user : users) {
            if (user.isAllowedToReview()) {
                allowedUsers.add(user);
            }
        }
        users = allowedUsers;

        Collections.sort(users, User.getComparatorByDisplayName());
        User[] usersArray = users.toArray(User.EMPTY_ARRAY);
        if (group == null) {
            possibleReviewParticipantsCache = usersArray;
        } else {
            possibleReviewParticipantsInGroupCache = usersArray;
            possibleReviewParticipantsInGroupCacheGroup = group;
        }
        return users;
    }

    /**
     * Get all the users who have uploaded files to a particular changelist.
     *
     * @param changelist to search
     * @return all the users who uploaded files to the changelist
     */
    public List<User> uploadersFind(Changelist changelist) {
        if (changelist == null) {
            return Collections.emptyList();
        }

        Map criteria = engineImpl.createMap();
        criteria.put("changelistId", changelist.getId());

        Set<Integer> userIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class,
                criteria, "userId", 1000);
        List<User> result = new ArrayList<User>(userIds.size());
        result.addAll(loadByIds(UserData.class, userIds).values());
        return result;
    }

    /**
     * Rows for a participant dropdown: the user id and "displayName (login)", where the
     * display name falls back to the login if the user has no name.
     *
     * @param query search text
     * @param groupFilter if non-null, then users returned must be in this group.
     * @return array of rows: {userId (integer), "userDisplayName (login)"}
     */
    public Object[][] getParticipantDropdownData(String query, GroupDescription groupFilter) {
        if (getImplData() == null) {
            throw new IllegalStateException("getParticipantDropdownData() is not supported client-side");
        }

        ArrayList<Object[]> results = new ArrayList<Object[]>(30);
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        String sysadmin;
        if (getSystemGlobals().getAllowSysadminReviews()) {
            sysadmin = null;
        } else {
            sysadmin = userGetSystem().getLogin();
        }
        IQueryResultStream iterator = sp.queryAssignableUsersLike(
                10000,
                query,
                sysadmin,
                (groupFilter != null) ? groupFilter.getId().intValue() : 0);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                Object[] result = new Object[2];
                result[0] = sp.getDatabaseDialect().convertSqlToInteger(row[0]);
                result[1] = participantDropdownDisplayText((String) row[1], (String) row[2]);
                results.add(result);
            }
        } finally {
            iterator.close();
        }
        return results.toArray(new Object[results.size()][]);
    }

    private String participantDropdownDisplayText(String login, String name) {
        String displayName = StringUtils.isBlank(name) ? login : name;
        return displayName + " (" + login + ')';
    }

    private User[] possibleReviewParticipantsCache = null;
    private User[] possibleReviewParticipantsInGroupCache = null;
    private GroupDescription possibleReviewParticipantsInGroupCacheGroup = null;

//********************************************************
//**** Version object management and queries
//********************************************************

    /**
     * Create a new Version object.
     *
     * @param changelist the changelist that owns this version
     * @param scmFilePath path to file (AKA server path)
     * @param localFilePath local location of the file
     * @param scmVersionName optional
     * @param versionType Modification type code
     * @param localType Storage type
     * @return the new version, or an existing matching one
     */
    public Version versionCreate(Changelist changelist, String scmFilePath, String localFilePath,
                             String scmVersionName, ChangeType versionType, FileSource localType) {
        return versionCreate(changelist, null, scmFilePath, localFilePath, scmVersionName, versionType, localType);
    }

    /**
     * Create a new Version object.
     *
     * @param changelist the changelist that owns this version
     * @param changelistCommit changelist used when the version was committed, may be null
     * @param scmFilePath path to file (AKA server path)
     * @param localFilePath local location of the file
     * @param scmVersionName optional
     * @param versionType Modification type code
     * @param localType Storage type
     * @return the new version, or an existing matching one
     */
    public Version versionCreate(Changelist changelist, Changelist changelistCommit,
                             String scmFilePath, String localFilePath,
                             String scmVersionName, ChangeType versionType, FileSource localType) {
        purgeVersionCaches();

        VersionData data = new VersionData();
        data.initialize(changelist, changelistCommit, scmFilePath, localFilePath, scmVersionName,
                versionType.getCharCode(), localType.getCharCode());

        if (engineProxy != null) {
            return loadEngineObjectById(
                    Version.class,
                    engineProxy.versionCreate(
                            data.changelistId, data.changelistCommitId,
                            data.filePath, data.localFilePath, data.scmVersionName,
                            data.changeType, data.localType ));
        }

        if (!Product.getFeatures().supportsAttachUrl()) {
            if (FileSource.URL == localType) {
                throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
            }
        }

        // if there is already a version matching the one we want to create then return
        // that one
        List<Version> versions = versionsFind(1, changelist, data.filePath, scmVersionName);
        if (!versions.isEmpty()) {
            Version version = versions.get(0);
            if (changelistCommit != null && version.getCommitChangelist() == null) {
                // assign the commit changelist to the previously existing version
                version.setCommitChangelist(changelistCommit);
                version.save(true);
            }
            return version;
        }

        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Return specific Version's specified by the given changelists
     *
     * @param maxResults Maximum results. Use Integer.MAX_VALUE for unlimited.
     * @param changelists the List of changelists to search within
     * @return a List of Version's or an empty List if no changelists are given.
     */
    public List<Version> versionsFind(int maxResults, List<Changelist> changelists) {
        if (CollectionUtils.isEmpty(changelists)) {
            return Collections.emptyList();
        }
        List<Integer> changelistIds = Lists.transform(changelists, new Function<Changelist,Integer>() {
            public Integer apply(Changelist from) {
                return from.getId();
            }
        });
        Map criteria = Collections.singletonMap("changelistId" + QUERY_CRITERIA_SUFFIX_IN,
                changelistIds);
        List<Version> allVersions = queryObjectsSimple(VersionData.class, criteria, maxResults);

        // Pre-sort and partition the results by changelist into the cache.
        HashMap<Changelist, ArrayList<Version>> partitions = new HashMap<Changelist, ArrayList<Version>>();
        for (Version v : allVersions) {
            ArrayList<Version> partition = partitions.get(v.getChangelist());
            if (partition == null) {
                partition = new ArrayList<Version>(30);
                partitions.put(v.getChangelist(), partition);
            }
            partition.add(v);
        }
        for (Map.Entry<Changelist, ArrayList<Version>> partitionEntry : partitions.entrySet()) {
            ArrayList<Version> versions = partitionEntry.getValue();
            Collections.sort(versions);
            cacheChangelistIdToVersions.put(partitionEntry.getKey().getId(), versions);
        }

        return allVersions;
    }

    /**
     * Return specific Version's specified by the given changelist and/or scmFilePath's.
     * Implements a cache for the (changelist, null, null) case.
     *
     * @param maxResults Maximum results. Use Integer.MAX_VALUE for unlimited.
     * @param changelist the changelist to search within, may be null
     * @param scmFilePath the scmFilePath to search for, may be null
     * @param scmVersionName the scmVersionName to search for, may be null
     * @return a sorted List of the matching Version's.
     */
    public List<Version> versionsFind(int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        return versionsFind(true, maxResults, changelist, scmFilePath, scmVersionName);
    }
    
    private List<Version> versionsFind(boolean allowCaching, int maxResults, Changelist changelist,
                                      String scmFilePath, String scmVersionName) {
        if (allowCaching && (changelist != null) && (scmFilePath == null) && (scmVersionName == null)) {
            List<Version> result = cacheChangelistIdToVersions.get(changelist.getId());
            if (result == null) {
                // primary test is to hash on a changelist, go get all the versions
                // that match it and cache the results.

                result = versionsFind(false, 10000, changelist, null, null);
                cacheChangelistIdToVersions.put(changelist.getId(), result);
            }
            return result;
        } else {
            Map criteria = engineImpl.createMap();
            if (changelist != null) {
                criteria.put("changelistId", changelist.getId());
            }
            if (scmFilePath != null) {
                criteria.put("filePath", scmFilePath);
            }
            if (scmVersionName != null) {
                criteria.put("scmVersionName", scmVersionName);
            }
            List<Version> versions = queryObjectsSimpleCorrectMap(VersionData.class, criteria, maxResults);
            Collections.sort(versions);
            return versions;
        }
    }

    /**
     * @return the set of all version md5's where content is defined.
     */
    public Set versionsGetUniqueContentMD5() {
        Iterator<Map<String, Object>> iterVersion = getObjectDataIterator(VersionData.class, new HashMap());
        Set set = new HashSet(8000);
        while (iterVersion.hasNext()) {
            Map<String, Object> data = iterVersion.next();
            String md5 = (String) data.get("contentMd5");
            if (!StringUtils.isEmpty(md5)) {
                set.add(md5);
            }
        }
        return set;
    }

    /**
     * Count the stored content of versions that could be archived for a given date.
     * @param date to archive files created before
     * @return number of files found and their total size
     */
    public ArchiveResult versionsArchiveCount(Date date) {
        if (engineData == null) {
            log.error("Calling versionsArchiveCount not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (!"".equals(content)) {
                    try {
                        if (getLargeObjectStore().exists(content)) {
                            result.addSuccess(content, getLargeObjectStore().getBytes(content));
                        }
                    } catch (IOException ioe) {
                        log.debug("Exception counting " + content, ioe);
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }

    /**
     * Archive versions for a given date into a specified archive file.
     * @param date to archive files
     * @param path to the archive file
     * @return number of files successfully archived and their total size
     */
    public ArchiveResult versionsArchive(Date date, String path) {
        if (engineData == null) {
            log.error("Calling versionsArchive not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(path);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + path, ioe);
            return result;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            int counter = 0;
            Object[] row;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (StringUtils.isNotEmpty(content)) {
                    counter++;
                    if ((counter % 1000) == 0) {
                        log.info("Archived " + counter + " files.");
                    }

                    try {
                        getLargeObjectStore().archive(result, content, archive);
                    } catch (IOException ioe) {
                        log.info("Exception occurred archiving " + content, ioe);
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }

    private final Map<Integer, List<Version>> cacheChangelistIdToVersions = new HashMap<Integer, List<Version>>();
    private final IEngineImplementation engineImpl;
    private final IEngineImplementationProxy engineProxy;
    private final IEngineImplementationDataStore engineData;
    private final ILargeObjectStore largeObjectStore;
    private INotifier notifier;
    private DocumentProvider documentProvider;
    private SystemGlobals systemGlobals;
    private final int engineId;

    /**
     * Purge Engine caches when any structural change is made to a Version.
     */
    void purgeVersionCaches() {
        cacheChangelistIdToVersions.clear();
    }

    /**
     * Turns the mode that saves immediately on or off. Turning it on saves
     * everything that is pending.
     *
     * @param on true to turn on the mode that saves immediately
     */
    public void setSaveImmediateMode(boolean on) {
        if (modeSaveImmediate != on) {
            modeSaveImmediate = on;
            if (on) {
                saveAll();
            }
        }
    }

    /**
     * Describes if the object is currently in the mode where all saves happen immediately.
     * @return true if saves are happening immediately
     */
    public boolean isInSaveImmediateMode() {
        return modeSaveImmediate;
    }

    public IEngineImplementation getImpl() {
        return engineImpl;
    }

    public IEngineImplementationProxy getImplProxy() {
        return engineProxy;
    }

    public IEngineImplementationDataStore getImplData() {
        return engineData;
    }

    public ILargeObjectStore getLargeObjectStore() {
        return largeObjectStore;
    }

    DocumentProvider getDocumentProvider() {
        return documentProvider;
    }

    
    public Log getLog() {
        return log;
    }
    
    public static Log getDataFormatLog() {
        return dataFormatLog;
    }

//********************************************************
//**** State
//********************************************************

    private boolean modeSaveImmediate = true;
    private String externalUrl;

    /**
     * Engine level caching
     */
    private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;

    private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;

    private static final AtomicInteger nextGlobalEngineId = new AtomicInteger(1);

    /**
     * Cache of the ids of built in groups, by group type
     */
    private static final Map<GroupDescription.GroupType,Integer> builtInGroupIdCache = new ConcurrentHashMap<GroupDescription.GroupType,Integer>();

    public final static Date MIN_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), 0, 1);
    public final static Date MAX_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(2020), 0, 1);

    static final Character CHAR_N = 'N';
    static final Character CHAR_Y = 'Y';

    /**
     * Key for special queries to treat criteria key as a GREATER THAN comparison
     */
    private static final String QUERY_CRITERIA_SUFFIX_GREATER_THAN = "-greaterthan";
    private static final String QUERY_CRITERIA_SUFFIX_LESS_THAN = "-lessthan";

    /**
     * Key for special queries to treat criteria key as an IN (containsXXX) comparison
     */
    private static final String QUERY_CRITERIA_SUFFIX_IN = "-in";

    /**
     * Sort criteria keys for the query criteria.
     */
    private static final String QUERY_CRITERIA_SORT_ASC = "sort1-asc";
    private static final String QUERY_CRITERIA_SORT_DESC = "sort1_desc";


    private Integer createHelper(DataObjectBase data) {
        Map map = engineImpl.createMap(40);
        data.toMap(map);
        return engineImpl.create(data.getClass().getName(), map);
    }

    /**
     * helper method used to convert from an engine object in client or server mode to an id
     * @param obj an object
     * @return if the object is not null and its data is valid the id, else 0
     */
    private static Integer getId(IEngineObject<?> obj) {
        if (obj != null && obj.getRawData().isValid()) {
            return obj.getId();
        } else {
            return 0;
        }
    }

    /**
     * Maps each object to its id.
     *
     * @param objs a collection of non-null objects
     * @return a view of the ids of the objects
     */
    public static Collection<Integer> getIds(Collection<? extends IEngineObject<?>> objs) {
        return Collections2.transform(objs, new Function<IEngineObject<?>,Integer>() {
            public Integer apply(IEngineObject<?> from) {
                return from.getId();
            }
        });
    }

//********************************************************
//**** Reflect through Data fields for fast and automatic bidirectional mappings
//********************************************************

    private static final Map<Class,DataFieldInfo[]> initializeDataObjectFields() {
        HashMap<Class,DataFieldInfo[]> result = new HashMap<Class, DataFieldInfo[]>();
        for (Class dataClass : ALL_DATA_CLASSES) {

            Field[] dataFields = dataClass.getFields();
            DataObjectBase dataObject = createDataObject(dataClass);

            //--- Pull any defined validators
            Map<String,DataValidator> fieldValidators = new HashMap<String,DataValidator>();
            dataObject.getValidators(fieldValidators);

            if (dataFields.length > 20) {
                throw new IllegalArgumentException("Increase Engine.MAX_NUM_DATA_FIELDS to at least: " + dataFields.length);
            }

            ArrayList<DataFieldInfo> fieldInfos = new ArrayList<DataFieldInfo>(dataFields.length);

            for (Field dataField : dataFields) {
                // skip fields that are not serialized
                if (DataObjectBase.isSerializedField(dataField)) {
                    try {
                        DataFieldInfo info = new DataFieldInfo(dataClass,
                                dataField,
                                fieldValidators.get(dataField.getName()),
                                dataField.get(dataObject),
                                dataField.isAnnotationPresent(LooseConsistency.class));

                        fieldInfos.add(info);
                    } catch (IllegalAccessException e) {
                        log.fatal("Got exception loading default value from data bean", e);
                    }
                }
            }

            DataFieldInfo[] fieldInfo = fieldInfos.toArray(new DataFieldInfo[fieldInfos.size()]);

            //--- Test if this data class has an id

            boolean hasId = false;
            for (Field dataField : dataFields) {
                if (dataField.getName().equals("id")) {
                    hasId = true;
                    break;
                }
            }
            if (!hasId) {
                log.error("Data class has no id, so it cannot be cached: " + dataClass.getName());
            }


            //--- Place the id field into slot 0!

            for (int f = 1; f < fieldInfo.length; f++) {
                DataFieldInfo fld = fieldInfo[f];

                if (fld.getName().equals("id")) {
                    DataFieldInfo tem = fieldInfo[0];
                    fieldInfo[0] = fld;
                    fieldInfo[f] = tem;
                    break;
                }
            }
            
            result.put(dataClass, fieldInfo);
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }

    private static final Map<Class,IDataObjectMapper> initializeDataObjectFieldMappers() {
        HashMap<Class,IDataObjectMapper> result = new HashMap<Class,IDataObjectMapper>();
        for (Class dataClass : ALL_DATA_CLASSES) {
            result.put(dataClass,
                    DynamicDataObjectMapper.createSingletonMapper(
                        dataClass,
                        DATA_OBJECT_FIELDS.get(dataClass)));
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }

    static final Map<Class,DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();
    static final Map<Class,IDataObjectMapper> DATA_OBJECT_FIELD_MAPPERS  = initializeDataObjectFieldMappers();

//********************************************************
//**** Helper Methods
//********************************************************

    /**
     * There are roughly two kinds of Map's that are used.
     *  (1) Criteria Map and
     *  (2) A temporary intermediate result from a Database query.
     * This method is used when these two kinds need to be compared.
     *
     * Values that are not equal are compared again with Characters as Strings
     * and Numbers as ints.
     */
    private static <E1,E2> boolean isEqualForRawDataModelValues(Map<String,E1> expected, Map<String,E2> actual) {
        if (actual == expected) {
            return true;
        }

        if (actual.size() != expected.size()) {
            return false;
        }

        try {
            for (Iterator<Map.Entry<String,E1>> i=expected.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String,E1> e = i.next();
                String key = e.getKey();
                E1 e1 = e.getValue();
                if (e1 == null) {
                    if (actual.get(key) != null || !actual.containsKey(key))
                        return false;
                }
                else {
                    E2 e2 = actual.get(key);
                    if (!e1.equals(e2) && !normalizeForRawDataModelTypes(e1).equals(normalizeForRawDataModelTypes(e2))) {
                        return false;
                    }
                }
            }
        } catch(ClassCastException unused) {
            return false;
        } catch(NullPointerException unused) {
            return false;
        }

        return true;
    }

    private static Object normalizeForRawDataModelTypes(Object x) {
        if (x instanceof Character) {
            // compare a Character as a String
            return x.toString();
        }
        if (x instanceof Number) {
            // compare any Number as an int
            return ((Number)x).intValue();
        }
        return x;
    }
}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main class in the data model. Matches a major conceptual entity in the user's problem domain (in this case,
 * the CodeCollaborator installation)
 * <p/>
 * You can use the data model in a client or server implementation. You just need to implement
 * IEngineImplementation (and optionally IEngineImplementationProxy and/or IEngineImplementationDataStore) and create the
 * Engine proper.
 */
@SuppressWarnings("unchecked")

public final class Engine {
    private static final Log log = LogFactory.getLog(Engine.class);
    /**
     * Separate named log category, exposed through getDataFormatLog().
     */
    private static final Log dataFormatLog = LogFactory.getLog("com.welvitro.ccollab.datamodel.data.format");

    /**
     * Starts on, so changes are saved as soon as save() is called until
     * setSaveImmediateMode(false).
     */
    private boolean modeSaveImmediate = true;

    /**
     * Deletes all RemoteUserMappings of the given RemoteSystem
     *
     * @param remoteSystem - RemoteSystem to delete mappings for; nothing is deleted if null
     */
    public void remoteUserMappingDelete(RemoteSystem remoteSystem) {
        // A null RemoteSystem deletes nothing.
        if (remoteSystem == null) return;
        Map<String, Object> m = engineImpl.createMap();
        if (remoteSystem != null) {
            m.put("remoteSystemId", remoteSystem.getId());
        }
        // At most 1000 mappings are fetched and deleted per call.
        List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
        if (!mappings.isEmpty()) {
            for (RemoteUserMapping rum : mappings) {
                rum.delete();
            }
            // saveAll() runs only when at least one mapping was deleted.
            saveAll();
        }
    }

    /**
     * Checks whether the uniqueness constraint on remote system id and remote user would be violated by
     * creating a remote user mapping with the provided parameters.
     *
     * @return true if the proposed mapping is unique, false if it would violate the constraint
     */
    public boolean checkRemoteUserUniquiness(Integer remoteSystemId, String remoteUsername, Integer userId) {
        Map<String, Object> m = engineImpl.createMap();
        if (remoteUsername != null) m.put("remoteUsername", remoteUsername);
        if (remoteSystemId != null) m.put("remoteSystemId", remoteSystemId);
        // The given user is passed in an exclusion list, so that user's own existing mapping does
        // not count as a conflict.
        if (userId != null) m.put("userId-notin", Arrays.asList(new Integer[]{userId}));
        // Only existence matters, so one row is enough.
        List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1);
        // A null argument drops its criterion; with all three null, any mapping at all makes the
        // result false.
        if (l.isEmpty()) return true;
        return false;
    }

    /**
     * Sets the remote service usernames of a user, given as a Map of remote system id to the username at that
     * remote service. A blank username deletes the user's mapping for that remote service; an empty Map deletes
     * all mappings of the user.
     *
     * @param dmUser  User to set the mappings for
     * @param mapping remote user mapping to set
     */
    public void setUserRemoteUserMapping(User dmUser, Map<Integer, String> mapping) {
        // A null user or null map does nothing; an empty map deletes every mapping of the user.
        if (dmUser == null || mapping == null) return;
        Map<String, Object> m = engineImpl.createMap();
        m.put("userId", dmUser.getId());
        if (mapping.isEmpty()) {
            // Locking on the User instance serializes concurrent mapping updates for callers
            // holding this same object, so the query and delete cannot interleave with another
            // thread doing the same.
            synchronized (dmUser) {
                List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
                DataModelUtils.delete(l);
            }
        } else {
            // The criteria map is reused: userId stays set, and remoteSystemId is overwritten on
            // each pass, so every query targets one user on one system.
            for (Integer remoteSystemId : mapping.keySet()) {
                m.put("remoteSystemId", remoteSystemId);
                // The query, delete, create and flush for one remote system all run under the
                // lock, so the new row is written before another thread holding this User can
                // query again.
                synchronized (dmUser) {
                    List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
                    if (l.size() > 1)
                        log.error("Somehow user id " + dmUser.getId() + " had more than one mapping for service " + remoteSystemId + "?!");
                    // Every existing mapping for this system is removed first, even when more than
                    // one was found, so at most one is left after the create below.
                    DataModelUtils.delete(l);
                    String remoteUsername = mapping.get(remoteSystemId);
                    // A blank or null username leaves the mapping deleted and creates nothing.
                    if (!StringUtils.isBlank(remoteUsername)) {
                        RemoteUserMappingData rumData = new RemoteUserMappingData();
                        rumData.initialize(remoteSystemId, remoteUsername, dmUser.getId());
                        createHelper(rumData);
                    }
                    // The flush happens once per remote system, inside the lock.
                    engineData.flush();
                }
            }
        }
    }

    /**
     * Finds the CodeCollaborator users that correspond to a remote user at the matching RemoteSystems.
     *
     * @param remoteSystemId    id of the remote service to which the user belongs, optional
     * @param remoteSystemToken token of the remote services to which the user belongs, optional
     * @param remoteUsername    username at remote service
     * @return Map of remote system id to the mapped collaborator identity; empty if no mapping was found
     */
    public Map<Integer, User> findUserByRemoteSystemAndRemoteUser(Integer remoteSystemId, String remoteSystemToken, String remoteUsername) {
        Map<String, Object> m = engineImpl.createMap();
        if (remoteSystemToken != null) {
            // At most 100 systems with this token are considered.
            List<RemoteSystem> remoteSystems = remoteSystemsFind(100, remoteSystemToken);
            if (!remoteSystems.isEmpty()) {
                List<Integer> remoteSystemIds = new ArrayList<>(remoteSystems.size());
                for (RemoteSystem remoteSystem : remoteSystems) {
                    remoteSystemIds.add(remoteSystem.getId());
                }
                m.put("remoteSystemId-in", remoteSystemIds);
            }
        }
        if (remoteSystemId != null) {
            m.put("remoteSystemId", remoteSystemId);
        }
        // The username is always part of the criteria, even when null.
        m.put("remoteUsername", remoteUsername);
        List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
        Map<Integer, User> remoteMap = new HashMap<>();
        for (RemoteUserMapping rum : mappings) {
            // Keyed by remote system id; if several mappings share a system, the last one read
            // wins.
            remoteMap.put(rum.getRemoteSystem().getId(), rum.getUser());
        }
        return remoteMap;
    }

    /**
     * Retrieves the users who uploaded a changelist.
     *
     * @param changelist Changelist to look for
     * @return List of User objects who uploaded a changelist. The list is not sorted.
     */
    public List<User> uploadersFind(Changelist changelist) {
        // A null changelist gives an empty, immutable list.
        if (changelist == null) return Collections.emptyList();
        Map<String, Object> m = engineImpl.createMap();
        m.put("changelistId", changelist.getId());
        // Distinct user ids only, so a user who uploaded the changelist to several reviews appears
        // once; capped at 1000.
        Set<Integer> uploaderIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class, m, "userId", 1000);
        List<User> result = new ArrayList<>(uploaderIds.size());
        result.addAll(loadByIds(UserData.class, uploaderIds).values());
        return result;
    }

    /**
     * Gets data for the review participant dropdown. Queries the users that can be assigned to a review.
     *
     * @param query       String user name to search for
     * @param groupFilter GroupDescription user must belong to (optional)
     * @param maxResults  int maximum number of matches to return
     * @return Object[][] the resulting matches. Each result is an array of size 2: the first value is the user id
     *         (an Integer) and the second value is a display text (a String).
     */
    public Object[][] getParticipantDropdownData(String query, GroupDescription groupFilter, int maxResults) {
        // engineData is null client-side, so this is server-only and fails fast instead of
        // returning null.
        if (getImplData() == null)
            throw new IllegalStateException("getParticipantDropdownData() is not supported client-side");
        // maxResults must be at least 1.
        if (maxResults <= 0) throw new IllegalArgumentException("Invalid value for maxResults: " + maxResults);
        ArrayList<Object[]> results = new ArrayList<>(30);
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        // the system user is left out unless sysadmin reviews are allowed; rows are {user id, login, name}
        String sysadmin;
        // With sysadmin reviews allowed, null is passed so no user is excluded; otherwise the
        // system user's login is passed to leave it out.
        if (getSystemGlobals().getAllowSysadminReviews()) {
            sysadmin = null;
        } else {
            sysadmin = userGetSystem().getLogin();
        }
        // A missing group filter is passed as group id 0.
        IQueryResultStream iterator = sp.queryAssignableUsersLike(maxResults, query, sysadmin, groupFilter != null ? groupFilter.getId() : 0);
        try {
            Object[] row;
            while ((row = (Object[]) iterator.read()) != null) {
                Object[] result = new Object[2];
                // The database dialect converts the raw id column value into an Integer.
                result[0] = sp.getDatabaseDialect().convertSqlToInteger(row[0]);
                result[1] = participantDropdownDisplayText((String) row[1], (String) row[2]);
                results.add(result);
            }
        } finally {
            // Closed in finally so the result stream is released even when reading or converting a
            // row throws.
            iterator.close();
        }
        return results.toArray(new Object[results.size()][]);
    }

    /**
     * The text that participant details fields put in their dropdown consists of the name (or the login if
     * the name is blank) and the login in parenthesis
     */
    private String participantDropdownDisplayText(String login, String name) {
        // For login "u1" and a blank name this gives "u1 (u1)"; with name "Ann" it gives "Ann
        // (u1)".
        String displayName = StringUtils.isBlank(name) ? login : name;
        return displayName + " (" + login + ')';
    }


    private HashMap<GroupDescription, List<User>> possibleReviewParticipantsCache = new HashMap<GroupDescription, List<User>>();

    /**
     * Creates a new Version object and associates it with the provided Changelist object.
     *
     * @param changelist  The Changelist into which the new version should be placed, required
     * @param scmFilePath The path to the file in SCM, required
     * @param rfiPath     The local path of the file, required
     * @param versionName The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType                  The source type (the type of path data in the change)
     * @return Version The new Version object
     */
    public Version versionCreate(Changelist changelist, String scmFilePath, String rfiPath, String versionName, ChangeType versionType, FileSource localType) {
        // Same as the full form, with no commit changelist.
        return versionCreate(changelist, null, scmFilePath, rfiPath, versionName, versionType, localType);
    }

    /**
     * Creates a new Version object and associates it with the provided Changelist object.
     *
     * @param changelist  The Changelist into which the new version should be placed, required
     * @param changelistCommit The Changelist created by committing the enclosing changelist to the SCM
     * @param scmFilePath The path to the file in SCM, required
     * @param rfiPath     The local path of the file, required
     * @param versionName The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType                  The source type (the type of path data in the change)
     * @return Version The new Version object
     */
    public Version versionCreate(Changelist changelist, Changelist changelistCommit, String scmFilePath, String rfiPath, String versionName, ChangeType versionType, FileSource localType) {
        // The per-changelist version cache is cleared before creating, otherwise a cached list
        // would not contain the new version.
        purgeVersionCaches();
        VersionData data = new VersionData();
        // versionType and localType must not be null, since their char codes are read here.
        data.initialize(changelist, changelistCommit, scmFilePath, rfiPath, versionName, versionType.getCharCode(), localType.getCharCode());
        if (engineProxy != null) {
            return loadEngineObjectById(Version.class,
                    engineProxy.versionCreate(data.changelistId, data.changelistCommitId, data.filePath, data.localFilePath,
                            data.scmVersionName, data.changeType, data.localType));
        }
        // URL sources are refused when the product lacks the feature, before anything is stored.
        if (!Product.getFeatures().supportsAttachUrl() && FileSource.URL  == localType) {
            throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
        }
        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Creates a new version with a known content MD5 sum.
     *
     * @param changelistId ID of the Changelist into which the new version should be placed, required
     * @param changelistCommitId ID of the Changelist created by committing the enclosing changelist to the SCM
     * @param scmFilePath  The path to the file in SCM, required
     * @param rfiPath      The local path of the file, required
     * @param versionName  The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType       The source type (the type of path data in the change)
     * @param contentMd5   The MD5 of the version content
     * @return Version The new Version object
     */
    public Version versionCreateWithMd5(Integer changelistId,
                                               Integer changelistCommitId,
                                               String scmFilePath,
                                               String rfiPath,
                                               String versionName,
                                               ChangeType versionType,
                                               FileSource localType, String contentMd5) {
        // The per-changelist version cache is cleared before creating, otherwise a cached list
        // would not contain the new version.
        purgeVersionCaches();
        VersionData data = new VersionData();
        data.initializeWithMd5(contentMd5, changelistId, changelistCommitId, scmFilePath, rfiPath,
                versionName, versionType.getCharCode(), localType.getCharCode());
        if (engineProxy != null) {
            return loadEngineObjectById(Version.class,
                    engineProxy.versionCreate(data.changelistId, data.changelistCommitId, data.filePath, data.localFilePath,
                            data.scmVersionName, data.changeType, data.localType));
        }
        if (!Product.getFeatures().supportsAttachUrl() && FileSource.URL  == localType) {
            throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
        }
        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Retrieves a list of Version objects of the given changelists and caches the versions of each changelist.
     *
     * @param maxResults  The max number of results to return
     * @param changelists The versions must belong to the list of specified changelists
     * @return List of Version objects
     */
    public List<Version> versionsFind(int maxResults, List<Changelist> changelists) {
        // A null or empty list returns an empty list and leaves the cache untouched.
        if (SmartBearUtils.isEmpty(changelists)) {
            return Collections.emptyList();
        }
        // Lists.transform returns a lazy view, so getId() is called on each changelist when the
        // query reads the list, not here.
        List<Integer> changelistIds = Lists.transform(changelists, new Function<Changelist, Integer>() {
            @Override
            public Integer apply(Changelist input) {
                return input.getId();
            }
        });

        Map criteria = Collections.singletonMap("changelistId-in", changelistIds);
        List<Version> allVersions = queryObjectsSimple(VersionData.class, criteria, maxResults);

        //partition the queried versions into groups having the same changelist

        HashMap<Changelist, ArrayList<Version>> partitions = new HashMap<>();
        for (Version v : allVersions) {
            ArrayList<Version> partition = partitions.get(v.getChangelist());
            if (partition == null) {
                partition = new ArrayList<>(30);
                partitions.put(v.getChangelist(), partition);
            }
            partition.add(v);
        }

        //sort the versions in every group and then populate the cache
        for (Map.Entry<Changelist, ArrayList<Version>> partitionEntry : partitions.entrySet()) {
            ArrayList<Version> versions = partitionEntry.getValue();
            // Each partition is a new list sorted in place; allVersions itself is returned in
            // query order, unsorted.
            Collections.sort(versions);
            // These lists go into the same cache that the private versionsFind reads, so later
            // single-changelist lookups return them without a query.
            cacheChangelistIdToVersions.put(partitionEntry.getKey().getId(), versions);
        }
        return allVersions;
    }

    /**
     * Retrieves a list of Version objects based on a search criteria described by the arguments.
     * Not recommended to call inside a loop. Use {@link #versionsFind(int, java.util.List) versionsFind} instead
     *
     * @param maxResults  The max number of results to return
     * @param changelist  The changelist for the versions
     * @param scmFilePath The scm file path for the version
     * @param scmVersionName The SCM version name of the version
     * @return List of matching versions
     */
    public List<Version> versionsFind(int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        return versionsFind(true, maxResults, changelist, scmFilePath, scmVersionName);
    }

    /**
     * Retrieves a list of Version objects based on a search criteria described by the arguments.
     *
     * @param allowCaching should the value be retrieved from cache if possible
     * @param maxResults  The max number of results to return
     * @param changelist  The changelist for the versions
     * @param scmFilePath The scm file path for the version
     * @param scmVersionName The SCM version name of the version
     * @return List of matching versions
     */
    private List<Version> versionsFind(boolean allowCaching, int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        // The cache is used only when the search is by changelist alone; any path or version name
        // filter always queries the database.
        if (allowCaching && changelist != null && scmFilePath == null && scmVersionName == null) {
            List<Version> result = cacheChangelistIdToVersions.get(changelist.getId());
            if (result == null) {
                // On a cache miss the uncached query runs with a cap of 10000, so the caller's
                // maxResults has no effect on this path.
                result = versionsFind(false, 10000, changelist, null, null);
                cacheChangelistIdToVersions.put(changelist.getId(), result);
            }
            // The cached list itself is returned and shared with later callers, so modifying it
            // changes what those callers see.
            return result;
        }
        Map<String, Object> m = engineImpl.createMap();
        if (changelist != null) m.put("changelistId", changelist.getId());
        if (scmFilePath != null) m.put("filePath", scmFilePath);
        if (scmVersionName != null) m.put("scmVersionName", scmVersionName);

        List<Version> versions = queryObjectsSimpleCorrectMap(VersionData.class, m, maxResults);
        Collections.sort(versions);
        return versions;
    }

    /**
     * Creates a UserVersionAction to associate a User with a Version.
     *
     * @param userId    The User to associate
     * @param reviewId  The Review in which this action is occurring
     * @param versionId The Version being applied to
     * @return UserVersionAction with the given data
     */
    public UserVersionAction userVersionActionCreate(Integer userId, Integer reviewId, Integer versionId) {
        UserVersionActionData data = new UserVersionActionData();
        // The action is stamped with the current time when created.
        data.initialize(userId, reviewId, versionId, new Date());
        if (engineProxy != null) {
            return loadEngineObjectById(UserVersionAction.class, engineProxy.userVersionActionCreate(data.userId, data.reviewId, data.versionId));
        }
        return loadEngineObjectById(UserVersionAction.class, createHelper(data));
    }

    /**
     * Creates a JiraAssignment to associate a User, a Review and a JIRA issue.
     *
     * @param userId         The User to associate
     * @param reviewId       The Review in which this action is occurring
     * @param jiraIssueId    The JIRA issue id to associate
     * @param jiraIssueKey   The JIRA issue key to associate
     * @param remoteSystemId The JIRA remote system the assignment is referring to
     * @return JiraAssignment with the given data
     */
    public JiraAssignment jiraAssignmentCreate(Integer userId, Integer reviewId, Integer jiraIssueId, String jiraIssueKey, Integer remoteSystemId) {
        JiraAssignmentData data = new JiraAssignmentData();
        data.initialize(userId, reviewId, jiraIssueId, jiraIssueKey, remoteSystemId);
        if (engineProxy != null) {
            return loadEngineObjectById(JiraAssignment.class, engineProxy.jiraAssignmentCreate(data.userId, data.reviewId, data.issueId, data.issueKey, data.remoteSystemId));
        }
        return loadEngineObjectById(JiraAssignment.class, createHelper(data));
    }

    /**
     * Determines if a JIRA ticket can be created from this review. JIRA integration must be enabled and the
     * review's template must have a selection field titled 'JIRA Project'.
     *
     * @param rev Review to check
     * @return boolean if a ticket can be created
     */
    public boolean canCreateJiraTicket(Review rev) {
        // With JIRA integration off, the template is never inspected.
        boolean canCreateJiraTicket = systemGlobals.getEnableJiraIntegration();
        if (canCreateJiraTicket) {
            canCreateJiraTicket = false;
            for (MetaDataDescription metaDataDescription : rev.getTemplate().getReviewFieldDescriptions(true))
            {
                // The title match is exact and case-sensitive, and the field must be a selection
                // field.
                if ("JIRA Project".equals(metaDataDescription.getTitle()) && metaDataDescription.getType() == MetaDataDescription.Type.SELECTION)
                {
                    canCreateJiraTicket = true;
                    break;
                }
            }
        }
        return canCreateJiraTicket;
    }

    /**
     * Creates a RemoteSystem object. A RemoteSystem object represents an external service.
     *
     * @param token  token string associated with this service including kind and instance info
     * @param title  title where the user or plugin chooses how this service is referred to
     * @param config config string specific to the type of service
     * @return new RemoteSystem object
     */
    public RemoteSystem remoteSystemCreate(String token, String title, String config) {
        RemoteSystemData data = new RemoteSystemData();
        data.initialize(token, title, config);
        if (engineProxy != null) {
            return loadEngineObjectById(RemoteSystem.class, engineProxy.remoteSystemCreate(data.token, data.title, data.config));
        }
        return loadEngineObjectById(RemoteSystem.class, createHelper(data));
    }

    /**
     * Queries a list of RemoteSystem objects.
     *
     * @param maxResults The maximum number of results to find
     * @param token      token string associated with this service including kind and instance info, optional
     * @param remoteSystemIdList comma separated ids of the remote systems, optional; ids that are no numbers are skipped
     * @return List of RemoteSystem
     */
    public List<RemoteSystem> remoteSystemsFind(int maxResults, String token, String remoteSystemIdList) {
        Map<String, Object> m = engineImpl.createMap();
        // A blank token adds no token criterion.
        if (StringUtils.isNotBlank(token)) {
            m.put("token", token);
        }
        if (StringUtils.isNotBlank(remoteSystemIdList)) {
            // Entries are not trimmed, so "1, 2" yields only 1 because " 2" is not a valid number;
            // "1,x,3" yields ids 1 and 3.
            String[] idStrings = remoteSystemIdList.split(",");
            List<Integer> idList = new ArrayList<>(idStrings.length);
            for (int i = 0; i < idStrings.length; i++) {
                try {
                    idList.add(Integer.valueOf(idStrings[i]));
                } catch (NumberFormatException nfe) {
                    log.warn("bad number in id list for engine.remoteSystemFind: " + idStrings[i]);
                }
            }
            m.put("id-in", idList.toArray());
        }
        List<RemoteSystem> remoteSystems = queryObjectsSimpleCorrectMap(RemoteSystemData.class, m, maxResults);
        Collections.sort(remoteSystems);
        return remoteSystems;
    }

    /**
     * Same as the full form, with no id filter.
     */
    public List<RemoteSystem> remoteSystemsFind(int maxResults, String token) {
        return remoteSystemsFind(maxResults, token, null);
    }

    /**
     * Retrieves a list of JiraAssignment objects.
     *
     * @param maxResults   The max number of results to return
     * @param userId       The User to associate, optional
     * @param reviewId     The Review in which this action is occurring, optional
     * @param jiraIssueId  The JIRA issue id to associate, optional
     * @param jiraIssueKey The JIRA issue key to associate, optional
     * @param remoteSystemId remote system to which the assignment belongs, optional
     * @return List of JiraAssignment objects with the given data
     */
    public List<JiraAssignment> jiraAssignmentFind(int maxResults, Integer userId, Integer reviewId, Integer jiraIssueId,
                                                   String jiraIssueKey, Integer remoteSystemId) {
        Map<String, Object> m = engineImpl.createMap();
        // Each null argument drops its criterion; results are sorted.
        if (userId != null) m.put("userId", userId);
        if (reviewId != null) m.put("reviewId", reviewId);
        if (jiraIssueId != null) m.put("issueId", jiraIssueId);
        if (jiraIssueKey != null) m.put("issueKey", jiraIssueKey);
        if (remoteSystemId != null) m.put("remoteSystemId", remoteSystemId);
        List<JiraAssignment> jiraAssignments = queryObjectsSimpleCorrectMap(JiraAssignmentData.class, m, maxResults);
        Collections.sort(jiraAssignments);
        return jiraAssignments;
    }

    /**
     * Retrieves a list of UserVersionAction objects matching the given criteria.
     *
     * @param maxResults The max number of results to return
     * @param userId     the users to associate, optional
     * @param reviewId   The Review in which this action is occurring, optional
     * @param versionId  The Version being applied to, optional
     * @return List of UserVersionAction objects with the given data
     */
    public List<UserVersionAction> userVersionActionsFind(int maxResults, Integer userId, Integer reviewId, Integer versionId) {
        Map<String, Object> m = engineImpl.createMap();
        // Each null argument drops its criterion; results are sorted.
        if (userId != null) m.put("userId", userId);
        if (reviewId != null) m.put("reviewId", reviewId);
        if (versionId != null) m.put("versionId", versionId);

        List<UserVersionAction> userVersionActions = queryObjectsSimpleCorrectMap(UserVersionActionData.class, m, maxResults);
        Collections.sort(userVersionActions);
        return userVersionActions;
    }

    /**
     * Gets a Set of Strings that represent unique versions content (the content MD5 sums)
     */
    public Set versionsGetUniqueContentMD5() {
        // Empty criteria, so every version is visited, one row map at a time.
        final Iterator<Map<String, Object>> iterVersion = getObjectDataIterator(VersionData.class, new HashMap());
        HashSet set = new HashSet(8000);
        while (iterVersion.hasNext()) {
            final Map<String, Object> data = iterVersion.next();
            final String md5 = (String) data.get("contentMd5");
            // Versions with a null or empty MD5 are not added.
            if (!StringUtils.isEmpty(md5)) {
                set.add(md5);
            }
        }
        return set;
    }

    /**
     * Counts the content of the versions that are archivable before the given date, without archiving it.
     * Returns null when called client-side.
     */
    public ArchiveResult versionsArchiveCount(Date date) {
        // engineData is null client-side; this returns null instead of throwing.
        if (engineData == null) {
            log.error("Calling versionsArchiveCount not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        // Integer.MAX_VALUE puts no practical cap on the number of versions read.
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            Object[] row;
            while ((row = (Object[]) iterator.read()) != null) {
                String content = (String) row[0];
                if (!"".equals(content)) {
                    try {
                        // Only content still present in the store is counted. An IOException skips
                        // that item and is logged at debug level only.
                        if (getLargeObjectStore().exists(content))
                            result.addSuccess(content, getLargeObjectStore().getBytes(content));
                    } catch (IOException ioe) {
                        log.debug("Exception counting " + content, ioe);
                    }
                }
            }
        } finally {
            // Closed in finally so the stream is released even if the store throws unchecked.
            iterator.close();
        }
        return result;
    }

    /**
     * Archives the content of the versions that are archivable before the given date into the archive at the
     * given path. Returns null when called client-side.
     */
    public ArchiveResult versionsArchive(Date date, String idLabel) {
        if (engineData == null) {
            log.error("Calling versionsArchive not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();

        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(idLabel);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + idLabel, ioe);
            return result;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        archiveQueryResults(result, archive, iterator);
        return result;
    }

    /**
     * Generate LicenseCountReached object
     */
    public LicenseCountReached licenseCountReachedCreate(Integer userId) {
        LicenseCountReachedData data = new LicenseCountReachedData();
        data.initialize(userId, new Date());
        if (engineProxy != null) {
            return loadEngineObjectById(LicenseCountReached.class, engineProxy.licenseCountReachedCreate(data.userId));
        }
        return loadEngineObjectById(LicenseCountReached.class, createHelper(data));
    }

    /**
     * Shared by versionsArchive and archiveAttachments. Only non-empty content ids are archived
     * and counted; progress is logged at every 1000th. An IOException on one item is logged and
     * the loop goes on. The stream is always closed.
     */
    private void archiveQueryResults(ArchiveResult result, ILargeObjectStore.IObjectStoreArchive archive, IQueryResultStream iterator) {
        try {
            Object[] row;
            int counter = 0;
            while ((row = (Object[]) iterator.read()) != null) {
                String content = (String) row[0];
                if (StringUtils.isNotEmpty(content)) {
                    counter++;
                    if (counter % 1000 == 0) {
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
    }

    /**
     * Keyed by changelist id and filled by both versionsFind methods. purgeVersionCaches() always
     * clears it as a whole, so entries for every changelist are dropped.
     */
    private final Map<Integer, List<Version>> cacheChangelistIdToVersions = new HashMap<Integer, List<Version>>();

    void purgeVersionCaches() {
        cacheChangelistIdToVersions.clear();
    }

    /**
     * The caller supplies the result, so attachment archiving can add to the same ArchiveResult as
     * version archiving. When called client-side, or when the archive cannot be initialized, this
     * returns without adding anything.
     */
    public void archiveAttachments(ArchiveResult result, Date date,String idLabel) {
        if (engineData == null) {
            log.error("Calling archiveAttachments not available from the client.");
            return;
        }
        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(idLabel);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + idLabel, ioe);
            return;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableAttachments(date);
        archiveQueryResults(result, archive, iterator);
    }

    /**
     * Turning the mode on saves all pending changes at once; turning it off saves nothing, and
     * setting the current value does nothing.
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
     * When the engine is in save-immediate mode, calling save() on changes will immediately save them
     */
    public boolean isInSaveImmediateMode() {
        return modeSaveImmediate;
    }


    /**
     * engineProxy is set on the client, and create calls are routed through it; engineData is null
     * there, which the server-only methods check.
     */
    private final IEngineImplementation engineImpl;
    private final IEngineImplementationProxy engineProxy;
    private final IEngineImplementationDataStore engineData;
    private final ILargeObjectStore largeObjectStore;
    private final ITextLinesCounter textLinesCounter;
    private final IFileMetricsProvider fileMetricsProvider;
    private ParseLinesCache parseLinesCache;
    private INotifier notifier;
    private DocumentProvider documentProvider;
    private SpreadsheetProvider spreadsheetProvider;
    private SystemGlobals systemGlobals;
    private final int engineId;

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

    public ITextLinesCounter getTextLinesCounter() { return textLinesCounter; }

    public ParseLinesCache getParseLinesCache() { return parseLinesCache; }

    IFileMetricsProvider getFileMetricsProvider() { return fileMetricsProvider; }

    public DocumentProvider getDocumentProvider() { return documentProvider; }

    public SpreadsheetProvider getSpreadsheetProvider() {
        return spreadsheetProvider;
    }

    public Log getLog() {
        return log;
    }

    public static Log getDataFormatLog() {
        return dataFormatLog;
    }
}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ObjectUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Engine {
  private static final Log log = LogFactory.getLog(Engine.class);

  private final HashMap<ScmCacheKey, Scm> scmsCache = new HashMap<ScmCacheKey, Scm>();
  /**
   * Keys are equal when both the connection parameters and the provider token match; either may be
   * null. Hits therefore depend on IScmConnectionParameters' own equals and hashCode.
   */
  private static final class ScmCacheKey {
    private IScmConnectionParameters configParams;
    private String token;
    public ScmCacheKey(IScmConnectionParameters configParams, String token) {
      this.configParams = configParams;
      this.token = token;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof ScmCacheKey  
          && ObjectUtils.equals(((ScmCacheKey)obj).configParams, configParams) 
          && ObjectUtils.equals(((ScmCacheKey)obj).token, token);
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(configParams).append(token).toHashCode();
    }
  }

  private final IEngineImplementation engineImpl;
  private final IEngineImplementationDataStore engineData;
  private SystemGlobals systemGlobals;
  private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;
  static final Character CHAR_N = 'N';
  static final Character CHAR_Y = 'Y';

  public Scm scmByServerConfiguration(IScmSystem scmSystem, IScmConnectionParameters connectionParameters) {
    String targetProvider = scmSystem.getToken();
    ScmCacheKey scmCacheKey = new ScmCacheKey(connectionParameters, targetProvider);
    Scm scm = scmsCache.get(scmCacheKey);
    // An entry counts as a hit only once it has a server mapping. An Scm cached with a null
    // ScmConfig is looked up again on every call, which retries the mapping.
    if (scm != null && scm.getScmConfig() != null) {
      return scm;
    }
    boolean willRecalculateMappings = true;
    if (getImplProxy() != null) {
      Integer scmId = getImplProxy().scmFindOrCreate(scmSystem.getToken(), connectionParameters);
      if (scmId != null) {
        return loadEngineObjectById(Scm.class, scmId);
      }

      //The server returned no SCM; continue locally without recalculating mappings
      willRecalculateMappings=false;
    }

    Map criteria = engineImpl.createMap();
    criteria.put("provider", targetProvider);
    criteria.put("configA", connectionParameters.getConfigA());
    criteria.put("configB", connectionParameters.getConfigB());
    criteria.put("configC", connectionParameters.getConfigC());
    criteria.put("configD", connectionParameters.getConfigD());
    criteria.put("configE", connectionParameters.getConfigE());
    // Only the first row is fetched, so if several Scm rows share these six values, one of them is
    // reused.
    scm = (Scm) SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(ScmData.class, criteria, 1));
    if (scm == null) {
      scm = scmCreate();
      scm.setProvider(scmSystem.getToken());
      scm.setConnectionParams(connectionParameters);
      String formattedConfig = scmSystem.formatClientConfiguration(connectionParameters);
      // The ": " separator is only added when there is something to separate. For example, name
      // "Git" with config "repo" gives "Git: repo", and an empty config gives just "Git".
      if (!StringUtils.isEmpty(formattedConfig)) {
        formattedConfig = ": " + formattedConfig;
      }
      scm.setTitle(scmSystem.getName() + formattedConfig);
      if (willRecalculateMappings) {
        // This recalculates the mapping for this Scm alone, before its first save. The block below
        // recalculates mappings for the whole engine.
        ScmConfig.recalculateScmConfigMapping(scm);
      }
      scm.save(true);
    }
    // A new server configuration is created only when the local path is used, no mapping exists
    // yet and the SCM system accepts these connection parameters.
    if (willRecalculateMappings && scm.getScmConfig() == null && scmSystem.canMapToServer(scm.getConnectionParams())) {
      ScmConfig scmConfig = scmConfigCreate(scmSystem);
      scmSystem.initializeServer(scmConfig, scm.getConnectionParams());
      ScmConfig.recalculateScmConfigMappings(this);
      //Reload to pick up the recalculated server mapping
      scm.refresh();
      if (scm.getScmConfig() == null) {
        // Failure is only logged; the unmapped Scm is still cached and returned.
        log.error("Error creating version control server mapping for " + scmSystem.getName() + scm.getConnectionParams());
      }
    }
    // The Scm is cached even when its ScmConfig is still null. The check above then keeps retrying
    // it on later calls.
    scmsCache.put(scmCacheKey, scm);
    return scm;
  }

  public Set<String> scmGetProviders() {
    Map criteria = engineImpl.createMap();
    // At most 100 distinct providers are read.
    Set<String> providers = queryDistinctColumnCorrectMap(ScmData.class, criteria, "provider", 100);
    if (providers.contains(null)) {
      providers.remove(null);
      providers.add("");        //null and the empty string are equivalent
    }
    return providers;
  }

  public Scm scmByLocalCheckout(IScmLocalCheckout localCheckout) {
    try {
      // Only the local checkout is passed; the version and changelist arguments are null.
      // Configuration or communication failures are logged and give null.
      return scmByServerConfiguration(localCheckout.getClientConfiguration().getScmSystem(),
                                      localCheckout.getClientConfiguration().getServerConfiguration(localCheckout, null, null));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(), e);
    }
    return null;
  }

  public Scm scmByVersion(IScmVersion version) {
    try {
      IScmClientConfiguration clientConfig = version.getClientConfiguration();
      // Only the version is passed. Failures are logged and give null.
      return scmByServerConfiguration(clientConfig.getScmSystem(),
                                      clientConfig.getServerConfiguration(null, version, null));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by server path " + version.getDepotPath(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by server path " + version.getDepotPath(), e);
    }
    return null;
  }

  public Scm scmByAtomicChange(IScmChangelist changelist) {
    try {
      // Only the changelist is passed. Failures are logged and give null.
      return scmByServerConfiguration(changelist.getClientConfiguration().getScmSystem(),
                                      changelist.getClientConfiguration().getServerConfiguration(null, null, changelist));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by atomic changelist " + changelist.getId(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by atomic changelist " + changelist.getId(), e);
    }
    return null;
  }

  public Scm scmCreate() {
    // This runs before scmByServerConfiguration stores its own entry, so that entry is added after
    // the purge.
    purgeScmCache();

    ScmData data = new ScmData();
    return loadEngineObjectById(Scm.class, createHelper(data));
  }

  public List<Scm> scmFind(IScmSystem provider) {
    Map criteria;
    if (provider != null) {
      // A null provider leaves the criteria empty, which returns Scm rows for every provider.
      criteria = Collections.singletonMap("provider", provider.getToken());
    } else {
      criteria = Collections.emptyMap();
    }
    return queryObjectsSimple(ScmData.class, criteria, 0);
  }

  public ScmConfig scmConfigCreate(IScmSystem scmSystem) {
    ScmConfigData data = new ScmConfigData();
    data.initialize(scmSystem);
    // The row is created first, and the template's defaults are applied to the loaded object
    // afterward.
    ScmConfig scmConfig = loadEngineObjectById(ScmConfig.class, createHelper(data));

    // initialize SCM configuration with default settings
    ScmConfigTemplate template = ScmConfigTemplate.loadInstance(scmSystem, this);
    scmConfig.setConfiguration(template.getConfiguration());
    scmConfig.setEnforceAccessPermission(template.isEnforceAccessPermission());
    return scmConfig;
  }

  public List<ScmConfig> scmConfigsFind(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    final int MAX_CONFIGS = 1000;
    
    // results are not paginated
    Map criteria = getScmConfigCriteria(scmSystem, allowAttachFromServer);
    // At most 1000 configurations are returned, while scmConfigsGetQuantity counts all matching
    // rows, so the count can exceed the list size.
    List<ScmConfig> configs = queryObjectsSimpleCorrectMap(ScmConfigData.class, criteria, MAX_CONFIGS);
    Collections.sort(configs);
    return configs;
  }

  public int scmConfigsGetQuantity(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    return getObjectDataCount(ScmConfigData.class, getScmConfigCriteria(scmSystem, allowAttachFromServer));
  }

  private Map getScmConfigCriteria(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    Map criteria = engineImpl.createMap();
    if (scmSystem != null) {
      criteria.put("provider", scmSystem.getToken());
    }
    if (allowAttachFromServer != null) {
      // The flag is stored as 'Y' or 'N'. A null flag or SCM system leaves that column out of the
      // criteria, so both values and all providers match.
      criteria.put("attachFromServer", allowAttachFromServer.booleanValue() ? CHAR_Y : CHAR_N);
    }
    return criteria;
  }

  public SystemGlobals getSystemGlobals() {
    // SystemGlobals is created on first use and then reused.
    if (systemGlobals==null) {
      systemGlobals = new SystemGlobals(this);
    }
    return systemGlobals;
  }

  /**
   * Returns current build number of the server. This method will look up build number from remote server 
   * if current engine instance is running on a client side.
   * @see Product#getProductBuild() 
   */
  public int getServerBuild() {
    // A client reports the server's build, not its own.
    if (getImplProxy() != null) {
      return getImplProxy().getServerBuild();
    }
    return Product.current.getProductBuild();
  }

  /** Fixes database data; only available on direct database connections */
  public void fixDatabaseData(IDiagnosticRunner runner) {
    // Database repair is only allowed on a direct database connection; a client gets
    // IllegalStateException.
    if (getImplData() == null) throw new IllegalStateException(Engine.class + ".fixDatabaseData() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixDatabaseData(runner);
  }

  public void fixUserLoginsDifferingByCase(IDiagnosticRunner runner) {
    if (getImplData()==null) throw new IllegalStateException(Engine.class+".fixUserLoginsDifferingByCase() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixUserLoginsDifferingByCase(runner);
  }

  public void fixAllUsersMissingMembers(IDiagnosticRunner runner) {
    if (getImplData()==null) throw new IllegalStateException(Engine.class+".fixAllUsersMissingMembers() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixAllUsersMissingMembers(runner);
  }

  public int getMinimumJavaClientBuild() {
    if (getImplProxy() != null) {
      // A client asks the server; a direct connection reads SystemGlobals.
      return getImplProxy().getMinimumJavaClientBuild(this);
    }
    return getSystemGlobals().getMinimumJavaClientBuild();
  }

  public Subscription subscriptionCreate(User subscriber, Role role, User creator, String filePattern) {
    // The subscriber is not checked. Only the author or a non-empty pattern is required.
    if (creator == null && StringUtils.isEmpty(filePattern)) {
      throw new DataModelException("Subscriptions must have an author to subscribe to or a file pattern to match");
    }
    SubscriptionData data = new SubscriptionData();
    data.initialize(subscriber, role, creator, filePattern);
    return loadEngineObjectById(Subscription.class, createHelper(data));
  }

  public List<Subscription> subscriptionsFindBySubscriber(User subscriber) {
    // A null subscriber returns an empty list instead of querying.
    if (subscriber == null) {
      return Collections.emptyList();
    }
    final int maxResults = 1000;
    Map criteria = Collections.singletonMap("subscriberId", subscriber.getId());
    // At most 1000 subscriptions are returned, sorted by their natural order.
    List<Subscription> subscriptions = queryObjectsSimple(SubscriptionData.class, criteria, 1000);
    Collections.sort(subscriptions);
    return subscriptions;
  }

  /**
   * Given an author, returns list of subscriptions that are subscribed to the specified author.
   * Not available from a client.
   * 
   * @param author target author
   * @return List of subscriptions 
   */
  public List<Subscription> subscriptionsFindByAuthor(User author) {
    // This needs the stored procedures, so it only runs on a direct database connection.
    if (getImplProxy() != null) {
      throw new DataModelException("Can't query author subscriptions from a client");
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    IQueryResultStream queryResults = sp.querySubscriptionsByAuthor(author.getId());
    List<Integer> subscriptionIds = QueryResultStreamUtils.queryToIdList(queryResults);
    List<Subscription> results = new ArrayList<Subscription>(subscriptionIds.size());
    results.addAll(loadByIds(SubscriptionData.class, subscriptionIds).values());
    return results;
  }

  /**
   * Gets subscriptions that are matching given array of file paths.
   * 
   * @param filesAdded File paths to match subscriptions against
   * @return List of subscriptions that match given list of file paths
   */
  public List<Subscription> subscriptionsFindByFilesAdded(String[] filesAdded) {
    if (getImplProxy() != null) {
      throw new DataModelException("Can't query files added subscriptions from a client");
    }
    // An empty array returns without querying.
    if (filesAdded.length == 0) {
      return Collections.emptyList();
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    IQueryResultStream queryResults = sp.querySubscriptionsByFilesAdded(filesAdded);
    List<Integer> subscriptionIds = QueryResultStreamUtils.queryToIdList(queryResults);
    List<Subscription> results = new ArrayList<Subscription>(subscriptionIds.size());
    results.addAll(loadByIds(SubscriptionData.class, subscriptionIds).values());
    List<Subscription> subscriptions = new ArrayList<Subscription>();
    // The stored procedure returns candidates; matchesFiles then keeps only subscriptions that
    // match the given paths, so the result can be smaller than the query.
    for (Subscription subscription : results) {
      if (subscription.matchesFiles(filesAdded)) {
        subscriptions.add(subscription);
      }
    }
    return subscriptions;
  }

  /**
   * Create new ToDo assigned to User and Review with action set.
   */
  public Todo todoCreate(User user, Todo.Action action, Review review) {
    TodoData data = new TodoData();
    data.initialize(user, action, review);
    return loadEngineObjectById(Todo.class, createHelper(data));
  }

  /**
   * Find Todos for given parameters (null parameters are not used as criteria).
   */
  public List<Todo> todoFind(User user, Review review, Todo.Status status, Todo.Action action, int maxResults) {
    Map criteria = engineImpl.createMap();
    if (user != null)
      criteria.put("userId", user.getId());
    if (review != null)
      criteria.put("reviewId", review.getId());
    if (status != null)
      criteria.put("statusCode", status.getCode().toString());
    if (action != null)
      criteria.put("actionCode", action.getCode());
    return queryObjectsSimpleCorrectMap(TodoData.class, criteria, maxResults);
  }

  public User userGetSystem() {
    return loadEngineObjectById(User.class, engineImpl.getSystemAdministratorId());
  }

  public User userByGuid(String guid) {
    // Whitespace-only guids are rejected here, while userByLogin rejects only null or empty
    // logins.
    if (StringUtils.isBlank(guid)) {
      getLog().warn("userByGuid: no guid specified.");
      return null;
    }
    Map criteria = Collections.singletonMap("guid", guid);
    List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
    User result = (User) SmartBearUtils.getFirstObject(users);
    return result;
  }

  public User userByLogin(String login) {
    if (StringUtils.isEmpty(login)) {
      getLog().warn("userByLogin: no login specified.");
      return null;
    }
    // The cache is searched case-insensitively, but a miss falls through to an exact "login"
    // query. Whether a differently-cased login is found then depends on the database comparison.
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

  private static final Object userCreateLock = new Object();

  /**
   * Create a user.  
   *
   * @return the new User object, or <code>null</code> if the login is empty (null or 0 length)
   *         or already taken
   */
  public User userCreate(String login) {
    if (login == null || login.length() == 0) {
      log.warn("Attempt to create a user with no login.");
      return null;
    }
    // On a client, the server creates the user. If that yields no User, creation falls through to
    // the local path.
    if (getImplProxy() != null) {
      User newUser = loadEngineObjectById(User.class, getImplProxy().userCreate(login));
      if (newUser != null) {
        return newUser;
      }
    }
    User newUser;
    // The lock is static, so the duplicate-login check and the insert are atomic across every
    // Engine in this JVM, but not across processes.
    synchronized (userCreateLock) {
      // Refuse logins that are already taken.
      if (userByLogin(login) != null) {
        log.warn("Attempt to create a user with an existing login: " + login); 
        return null;
      }
      UserData data = new UserData();
      data.initialize(login);
      newUser = loadEngineObjectById(User.class, createHelper(data));
      // Flushing before the lock is released writes the new row before the next thread's
      // userByLogin check runs.
      engineData.flush();
    }
    if (newUser == null) {
      return newUser;
    }
    // Every new user joins the built-in ALL USERS group.
    GroupDescription allUsers = groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
    if (null != allUsers) {
      associateUserWithGroup(newUser, allUsers);
      log.info("User " + newUser.getLogin() + " associated with group " + allUsers.getDisplayName());
    } else {
      // By this point the user has already been created and flushed, so this exception leaves the
      // user in place without the group link or the userCreated trigger.
      throw new DataModelException("Could not associate user with built in group 'ALL USERS' because it doesn't exist");
    }
    // The trigger fires only after the group association succeeds.
    TriggerFactory.getTriggers().userCreated(newUser);
    return newUser;
  }

  public List<User> usersFind(int maxResults) {
    return queryObjectsSimple(UserData.class, Collections.<Object, Object>emptyMap(), maxResults);
  }

  /**
   * Queries database to find out users that are associated with review in any role.
   * 
   * @param review Target review to query users of 
   * @return List of users that are associated with review
   */
  public List<User> usersFindContributors(Review review) {
    // This calls the stored procedures, so it needs a direct database connection.
    List<User> contributors = queryObjectsByIds(UserData.class, 
        QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryReviewContributors(review.getId())) 
    );
    return contributors;
  }

  public List<User> usersByGroup(GroupDescription group) {
    Map criteria = Collections.singletonMap("groupId", getId(group));
    // Up to 100000 membership rows are read. Because the result comes from map values, duplicate
    // user ids collapse.
    List<GroupUsers> groupUsers = queryObjectsSimple(GroupUsersData.class, criteria, 100000);
    //noinspection Convert2Lambda
    List<Integer> userIds = Lists.transform(groupUsers, new Function<GroupUsers, Integer>() {
      @Override
      public Integer apply(GroupUsers groupUser) {
        return ((GroupUsersData) groupUser.data).userId;
      }
    });
    return Lists.newArrayList(loadByIds(UserData.class, userIds).values());
  }

  /**
   * Retrieves a list of users administering particular group.  
   * 
   * @param group Target group to get administrators of
   * @return Users that administer this group
   */
  public List<User> usersGroupAdmins(GroupDescription group) {
    Map criteria = Collections.singletonMap("groupId", getId(group));
    List<GroupAdmins> groupAdmins = queryObjectsSimple(GroupAdminsData.class, criteria, 100000);
    List<Integer> userIds = Lists.newArrayListWithCapacity(groupAdmins.size());
    for (GroupAdmins groupAdmin: groupAdmins) {
      userIds.add(((GroupAdminsData)groupAdmin.data).adminUserId);
    }
    Map<Integer, User> idToUser = loadByIds(UserData.class, userIds);
    return Lists.newArrayList(idToUser.values());
  }

  /**
   * Only available on direct database connections; returns null when called from a client.
   */
  public Integer[] userFindIds(int maxResults, boolean includeSystemAdmin, Date activeAfter, boolean loggedInOrder, boolean onlyCountLoggedIn) {
    if (log.isDebugEnabled()) {
      log.debug("userFindIds: maxResults=" + maxResults + " | includesSystemAdmin=" + includeSystemAdmin +
          " | activeAfter=" + activeAfter + " | loggedInOrder=" + loggedInOrder +
          " | onlyCountLoggedIn=" + onlyCountLoggedIn);
    }
    // On a client there is no data store, so this returns null instead of ids.
    if (engineData == null) {
      log.error("Calling userFindIds not available from the client.");
      return null;
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    List<Integer> ids = QueryResultStreamUtils.queryToIdList(sp.queryActiveUsers(maxResults, includeSystemAdmin, activeAfter, loggedInOrder, onlyCountLoggedIn));
    return ids.toArray(new Integer[ids.size()]);
  }

  /** Gets the total number of Users */
  public int usersNumTotal() {
    return getObjectDataCount(UserData.class);
  }

  /** Gets the list of all users that can be added to review. */
  @Deprecated
  public List<User> usersPossibleReviewParticipants() {
    return usersPossibleReviewParticipants(null);
  }

  boolean groupIsDescendant(GroupDescription ancestor, GroupDescription descendant) {
    return getImplData().getStoredProcedures().queryGroupDeepContainsGroup(ancestor.getId(), descendant.getId());
  }

  public boolean userCanAccessReviewsByGroup(User user, GroupDescription group) {
    if (getImplProxy() != null) {
      // Clients ask the server; only direct connections query the stored procedure.
      return getImplProxy().userCanAccessReviewsByGroup(user, group);
    }
    return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), group.getId(), true, true);
  }

  public boolean userCanTakeReviewPool(User user, GroupDescription poolGroup) {
    // Unlike userCanAccessReviewsByGroup, this has no client branch and always uses the stored
    // procedures.
    return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), poolGroup.getId(), true, false);
  }

  private HashMap<GroupDescription, List<User>> possibleReviewParticipantsCache = new HashMap<GroupDescription, List<User>>();

  /**
   * Get a list of allowed review participants in given group (null means everybody)
   */
  @SuppressWarnings({"unchecked"})
  public List<User> usersPossibleReviewParticipants(GroupDescription group) {
    // A null group is a valid key here and means all users.
    List<User> users = possibleReviewParticipantsCache.get(group);
    if (users == null) {
      if (group == null) {
        // The total is fetched first so the usersFind limit covers every user.
        int numUsersInSystem = usersNumTotal();
        users = usersFind(numUsersInSystem);
      } else {
        List<Integer> userIds = QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryUsersByGroupOrDescendants(getId(group)));
        Map<Integer, User> userMap = loadByIds(UserData.class, userIds);
        users = Lists.newArrayList(userMap.values());
      }
      // Keep only users that are allowed to review
      ArrayList<User> allowedUsers = new ArrayList<User>(users.size());
      for (User user : users) {
        if (user.isAllowedToReview()) {
          allowedUsers.add(user);
        }
      }
      users = (List<User>) allowedUsers;
      Collections.sort(users, User.getComparatorByDisplayName());
      // The cached list is shared by every caller, so it is sorted first and then made read-only.
      users = Collections.unmodifiableList(users);
      possibleReviewParticipantsCache.put(group, users);
    }
    return users;
  }

  /**
   * Get the users of the given pool group and its descendant groups.
   */
  public List<User> usersCanTakeReviewPool(GroupDescription poolGroup) {
    List<Integer> userIds = QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryUsersByGroupOrDescendants(getId(poolGroup)));
    Map<Integer, User> userMap = loadByIds(UserData.class, userIds);
    return Lists.newArrayList(userMap.values());
  }

  public Map<Integer,String> getUserRemoteUserMapping(User dmUser,RemoteSystem remoteSystem) {
    Map<Integer, String> remoteUserMap = new HashMap<Integer, String>();
    Map criteria = engineImpl.createMap();
    if (dmUser != null)
      criteria.put("userId", dmUser.getId());
    if (remoteSystem != null)
      criteria.put("remoteSystemId", remoteSystem.getId());
    List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, criteria, 1000);
    for (RemoteUserMapping rum : mappings) {
      // The map is keyed by remote system id. When dmUser is null, mappings of several users for
      // one system overwrite each other and the last one read wins.
      remoteUserMap.put(rum.getRemoteSystem().getId(), rum.getRemoteUsername());
    }
    return remoteUserMap;
  }
}

package com.welvitro.ccollab.datamodel;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.AntExpression;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.CollectionUtils;
import com.welvitro.util.commons.ObjectUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Engine {
    private static final Log log = LogFactory.getLog(Engine.class);
    enum ObjectIdOrdering {
        ASCENDING {
            // Each page continues after prevId. getLatestId keeps the largest id seen, which
            // becomes the next prevId.
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int prevId) {
                criteria.put("id-greaterthan", prevId);
                // Sort in ascending order
                criteria.put("sort1-asc", 0);
            }
            int getLatestId(int currentId, int newId) {
                return Math.max(currentId, newId);
            }
        },
        // Descending order: sort descending, then filter with prevId as the
        // upper bound for id.
        DESCENDING {
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int prevId) {
                // prevId 0 means no page has been read yet, so the first descending page has no
                // upper bound.
                if (prevId > 0) {
                    criteria.put("id-lessthan", prevId);
                }
                criteria.put("sort1_desc", 0);
            }
            int getLatestId(int currentId, int newId) {
                // currentId 0 means no id seen yet. Taking min against 0 would stick at 0.
                if (currentId == 0) {
                    return newId;
                }
                return Math.min(currentId, newId);
            }
        }
        ;

        abstract void setFilterAndOrder(Map<String, Object> criteria, int prevId);

        abstract int getLatestId(int currentId, int newId);
    }
    private final IEngineImplementation engineImpl;
    private final IEngineImplementationProxy engineProxy;
    private final IEngineImplementationDataStore engineData;

    public Iterator<Review> reviewsIterate(User creator, Phase phase, GroupDescription group) {
        // A null argument leaves its column unfiltered. Reviews are iterated in ascending id
        // order.
        Map<String, Object> criteria = new HashMap<String, Object>();
        if(creator != null)
            criteria.put("creatorId", creator.getId());
        if(phase != null)
            criteria.put("phaseId", phase.getDbCode());
        if(group != null)
            criteria.put("groupId", group.getId());

        return getObjectIterator(this, ReviewData.class, criteria, ObjectIdOrdering.ASCENDING);
    }

    public List<String> reviewLocalFilePaths(Review review, String hostGuid) {
        if (engineProxy != null) {
            // A proxied engine gets the paths from the server instead of the stored procedure.
            return Arrays.asList(engineProxy.reviewGetLocalFilePaths(review, hostGuid));
        }

        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        ArrayList<String> result = new ArrayList<String>();
        IQueryResultStream queryResults = sp.queryLocalFilePaths(100000, review.getId(), hostGuid);
        try {
            Object[] row;
            // Rows with blank paths are dropped. The stream is closed in finally, even when read
            // throws.
            while ((row = queryResults.read()) != null) {
                String content = (String) row[0];
                if (!StringUtils.isBlank(content)) {
                    result.add(content);
                }
            }
        } finally {
            queryResults.close();
        }
        return result;
    }

    public ReviewSummary reviewGetSummary(Review review) {
        // A null review is logged and gives null.
        if (review == null) {
            this.getLog().warn("reviewGetSummary: no review specified.");
            return null;
        }

        return new ReviewSummary(review);
    }

    public ReviewTemplate reviewTemplateCreate(String name, String description) {
        ReviewTemplateData data = new ReviewTemplateData();
        data.initialize(name, description);
        Integer id = this.createHelper(data);

        ReviewTemplate reviewTemplate = this.loadEngineObjectById(ReviewTemplate.class, id);
        // New templates take their review and defect field descriptions from these two metadata
        // categories.
        reviewTemplate.setReviewFieldDescriptions(this.metaDataDescriptionsForCategory("AdminReviewFields"));
        reviewTemplate.setDefectFieldDescriptions(this.metaDataDescriptionsForCategory("AdminDefectFields"));
        return reviewTemplate;
    }

    public ReviewEvent reviewEventCreate(Review review, EventType eventType, IHasId intField1Id, IHasId intField2Id) {
        ReviewEventData data = new ReviewEventData();
        data.initialize(review, eventType, intField1Id, intField2Id);
        Integer id = this.createHelper(data);

        ReviewEvent event = (ReviewEvent) loadById(ReviewEventData.class, id);
        return event;
    }

    public Iterator<ReviewEvent> reviewEventFind(Review review, EventType eventType, IHasId intField1Id, IHasId intField2Id, int thruEventId) {
        Map criteria = engineImpl.createMap();

        if (review != null)
            criteria.put("reviewId", review.getId());
        if (eventType != null)
            criteria.put("eventTypeId", eventType.getEventTypeId());
        if (intField1Id != null)
            criteria.put("ref1Id", intField1Id.getId());
        if (intField2Id != null)
            criteria.put("ref2Id", intField2Id.getId());

        // Only events with an id above thruEventId are returned. 0 or less returns all matching
        // events.
        if (thruEventId > 0) {
            criteria.put("id-greaterthan", thruEventId);
        }

        return getObjectIterator(this, ReviewEventData.class, criteria, ObjectIdOrdering.ASCENDING);
    }

    public ReviewTemplate reviewTemplateGetDefault() {
        if (!Product.getFeatures().supportsMultipleWorkflows()) {
            return ReviewTemplate.getSimpleTemplate(this);
        }

        // The first active template in sort1 ascending order is the default. This gives null when
        // no template is active.
        List<ReviewTemplate> templates = reviewTemplatesFind(true, 1);
        if (templates.isEmpty()) {
            return null;
        }

        return templates.get(0);
    }

    public List<ReviewTemplate> reviewTemplatesFind(boolean onlyActive, int maxResults) {
        Map criteria = engineImpl.createMap();
        if (onlyActive)
            criteria.put("active", CHAR_Y.toString());

        criteria.put("sort1-asc", 0);

        return queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, maxResults);
    }

    public ReviewTemplate reviewTemplateByName(String name) {
        // Only the first 1000 active templates are searched, and names are compared
        // case-sensitively.
        List<ReviewTemplate> templates = reviewTemplatesFind(true, 1000);
        for (ReviewTemplate template : templates) {
            if (template.getName().equals(name)) {
                return template;
            }
        }

        this.getLog().warn("reviewTemplateByName: no template found for name '" + name + "'.");
        return null;
    }

    public String roleStandardTemplateName() {
        return "Standard";
    }

    public Role roleCreate(String template, String name, String description,
                           int minRequired, int maxAllowed, boolean finishesReviews, boolean requiredToFinish,
                           Role.DefectPrivilege ownDefectPrivilege, Role.DefectPrivilege otherDefectPrivilege,
                           boolean forcedToReadComments,
                           boolean allowedToModifyReviewData) {
        // A null template or name is logged and gives null; no row is created.
        if (template == null || name == null) {
            this.getLog().warn("roleCreate: invalid argument(s).  template: '" + template + "' name: '" + name + "'");
            return null;
        }

        RoleData data = new RoleData();
        data.initialize(template, name, description, minRequired, maxAllowed,
                finishesReviews, requiredToFinish,
                ownDefectPrivilege, otherDefectPrivilege,
                forcedToReadComments, allowedToModifyReviewData);

        return loadEngineObjectById(Role.class, createHelper(data));
    }

    public List<Role> rolesFind(String templateName, boolean activeOnly) {
        // A null templateName matches roles of every template. At most 1000 roles are read.
        Map criteria = (templateName != null) ? Collections.singletonMap("template", templateName) : Collections.emptyMap();
        List<Role> roles = queryObjectsSimple(RoleData.class, criteria, 1000);
        // Sorted before filtering, so the active-only list keeps the sorted order.
        Collections.sort(roles);

        // Filter non-active roles out if necessary
        if (activeOnly) {
            ArrayList<Role> result = new ArrayList<Role>();
            for (Role role : roles) {
                if (role.isEnabled()) {
                    result.add(role);
                }
            }
            roles = result;
        }
        return roles;
    }

    public List<String> roleTemplates() {
        Set result = queryDistinctColumnCorrectMap(RoleData.class, engineImpl.createMap(), "template", 1000);
        List<String> names = new ArrayList<String>(result);
        Collections.sort(names);
        return names;
    }

    public void roleTemplateRename(String oldName, String newName) {
        // Needs the direct data store and throws on a remote engine.
        if (engineData == null) {
            throw new UnsupportedOperationException("Renaming templates not supported remotely.");
        }

        // Disabled roles are renamed too. Each role is saved, then saveAll flushes all changes.
        List<Role> roles = rolesFind(oldName, false);
        for (Role role : roles) {
            RoleData data = role.getRawData();
            data.template = newName;
            role.save();
        }

        saveAll();
    }

    public Scm scmNone() {
        return loadEngineObjectById(Scm.class, scmNoneGetId());
    }

     private Integer scmNoneGetId()
    {
        // The smallest ScmData id is cached on first lookup, and purgeScmCache does not clear it.
        if (scmNoneRowIdCache == null) {
            if (getImplData() == null) {
                // Not cached here, so without direct database access every call returns 1.
                return 1;   // no direct database access
            }
            scmNoneRowIdCache = (getImplData().getStoredProcedures()).queryMinId(ScmData.class.getName()).intValue();
        }
        return scmNoneRowIdCache;
    }
    private Integer scmNoneRowIdCache = null;

    public Scm scmForDiffs(IScmSystem scmSystem, IScmClientConfiguration scmClientConfig) {
        if (scmSystem != null) {
            if (scmClientConfig != null) {
                try {
                    Scm scm = scmByServerConfiguration(
                        scmSystem, scmClientConfig.getServerConfiguration(null, null, null));
                    if (scm != null)
                        return scm;
                }
                catch (ScmCommunicationException ex) {
                    //skip
                    Engine.log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
                }
                catch (ScmConfigurationException ex) {
                    //skip
                    Engine.log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
                }
            }
            // Also reached when an existing configuration lookup returns null. It builds
            // parameters from "diffs" and the system's token.
            return scmByServerConfiguration(ScmUtils.getScmSystemDiffs(),
                new ScmConnectionParameters("diffs", scmSystem.getToken()));
        }
        else
            return scmNone();
    }

    @Deprecated
    public Scm scmGenericScm()
    {
        // Falls back to scmNone when no row has id 2.
        Scm scm = loadEngineObjectById(Scm.class, 2);
        if (scm == null)
            scm = scmNone();
        return scm;
    }

    void purgeScmCache() {
        scmsCache.clear();
    }
    private final HashMap<ScmCacheKey, Scm> scmsCache = new HashMap<ScmCacheKey, Scm>();
    private static final class ScmCacheKey {
        private IScmConnectionParameters configParams;
        private String token;

        public ScmCacheKey(IScmConnectionParameters configParams, String token) {
            this.configParams = configParams;
            this.token = token;
        }

        /**
         * equals and hashCode must use the same two fields. Both fields may be null:
         * ObjectUtils.equals and HashCodeBuilder accept nulls.
         */
        public boolean equals(Object obj) {
            return obj instanceof ScmCacheKey
                && ObjectUtils.equals(((ScmCacheKey)obj).configParams, configParams)
                && ObjectUtils.equals(((ScmCacheKey)obj).token, token);
        }
        public int hashCode() {
            return new HashCodeBuilder()
                .append(configParams)
                .append(token)
                .toHashCode();
        }
    }
    public Scm scmByServerConfiguration(IScmSystem scmSystem, IScmConnectionParameters connectionParameters) {
        String targetProvider = scmSystem.getToken();
        ScmCacheKey scmCacheKey = new ScmCacheKey(connectionParameters, targetProvider);
        Scm scm = scmsCache.get(scmCacheKey);
        // A cached entry is returned only when it already has a server mapping; otherwise the
        // lookup runs again so a mapping added since can be picked up.
        if (scm != null) {
            if (scm.getScmConfig() != null)
                return scm;
        }

        // Dual Shot Caching: first, try looking up the SCM in our cache, although this
        // may give us wrong results if scm configs have been added or changed on the server
        // since the last cache purge.  If the scm lookup gives us a record with a real
        // scmconfig, then return it.

        boolean willRecalculateMappings = true;
        // A remote engine asks the server to find or create the row. If that yields no id it falls
        // back to the local query below, with mapping recalculation turned off.
        if (getImplProxy() != null) {
            Integer scmId = getImplProxy().scmFindOrCreate(scmSystem.getToken(), connectionParameters);
            // remote call cannot recalculate mappings
            if (scmId != null)
                return this.loadEngineObjectById(Scm.class, scmId);
            willRecalculateMappings = false;
        }

        Map criteria = engineImpl.createMap();
        // A match must agree on the provider and on all five connection fields; only the first
        // match is used.
        criteria.put("provider", targetProvider);

        criteria.put("configA", connectionParameters.getConfigA());
        criteria.put("configB", connectionParameters.getConfigB());
        criteria.put("configC", connectionParameters.getConfigC());
        criteria.put("configD", connectionParameters.getConfigD());
        criteria.put("configE", connectionParameters.getConfigE());

        scm = (Scm)SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(ScmData.class, criteria, 1));
        if (scm == null) {
            // scmCreate clears the whole SCM cache, so every other cached entry is dropped too.
            scm = scmCreate();
            scm.setProvider(scmSystem.getToken());
            scm.setConnectionParams(connectionParameters);
            String formattedConfig = scmSystem.formatClientConfiguration(connectionParameters);
            if (!StringUtils.isEmpty(formattedConfig)) {
                // The formatted configuration gets a ": " prefix only when non-empty, so a system
                // named "X" with config "h:1" gets the title "X: h:1", and with an empty config
                // just "X".
                formattedConfig = ": " + formattedConfig;
            }
            scm.setTitle(scmSystem.getName() + formattedConfig);
            if (willRecalculateMappings)
                ScmConfig.recalculateScmConfigMapping(scm);
            // Flushed at once so the new row is stored before the server mapping below is created.
            scm.save(true /* forceFlush */);
        }
        // Runs when the row has no server mapping: the freshly created one, one from the query, or
        // a cached one without a config. On a remote engine this step never runs.
        if (willRecalculateMappings && (scm.getScmConfig() == null)) {
            if (scmSystem.canMapToServer(scm.getConnectionParams())) {
                ScmConfig scmConfig = scmConfigCreate(scmSystem);
                scmSystem.initializeServer(scmConfig, scm.getConnectionParams());
                // Recalculates mappings for every Scm, not only this one; the refresh then reloads
                // this row so getScmConfig sees the new mapping.
                ScmConfig.recalculateScmConfigMappings(this);
                scm.refresh();
                if (scm.getScmConfig() == null) {
                    Engine.log.error("Error creating version control server mapping for " + scmSystem.getName()+ scm.getConnectionParams());
                }
            }
        }

        // Rows still lacking a config are cached too, but the check above ignores them, so the
        // next call retries the mapping.
        scmsCache.put(scmCacheKey, scm);
        return scm;
    }

    public Set<String> scmGetProviders() {
        Map criteria = engineImpl.createMap();
        Set<String> providers = queryDistinctColumnCorrectMap(ScmData.class, criteria, "provider", 100);
        // A null provider is reported as "", so callers never see null in the set. At most 100
        // providers are returned.
        if (providers.contains(null)) {
            providers.remove(null);
            providers.add("");
        }
        return providers;
    }

    public Scm scmByLocalCheckout(IScmLocalCheckout localCheckout) {
        try {
            return scmByServerConfiguration(
                localCheckout.getClientConfiguration().getScmSystem(),
                localCheckout.getClientConfiguration().getServerConfiguration(localCheckout, null, null));
        }
        catch (ScmConfigurationException ex) {
            // Configuration and communication failures are logged and give null, so callers must
            // handle a null Scm.
            Engine.log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(),
                ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(),
                ex);
            return null;
        }
    }

    public Scm scmByVersion(IScmVersion version) {
        try {
            IScmClientConfiguration clientConfig = version.getClientConfiguration();
            return scmByServerConfiguration(
                clientConfig.getScmSystem(),
                clientConfig.getServerConfiguration(null, version, null));
        }
        catch (ScmConfigurationException ex) {
            Engine.log.error("unable to load SCM by server path " + version.getDepotPath(), ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by server path " + version.getDepotPath(), ex);
            return null;
        }
    }

    public Scm scmByAtomicChange(IScmChangelist changelist) {
        try {
            return scmByServerConfiguration(
                changelist.getClientConfiguration().getScmSystem(),
                changelist.getClientConfiguration().getServerConfiguration(null, null, changelist));
        }
        catch (ScmConfigurationException ex) {
            Engine.log.error("unable to load SCM by atomic changelist " + changelist.getId(), ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by atomic changelist " + changelist.getId(), ex);
            return null;
        }
    }

    public Scm scmCreate() {
        purgeScmCache();
        ScmData data = new ScmData();
        return loadEngineObjectById(Scm.class, createHelper(data));
    }

    public List<Scm> scmFind(IScmSystem provider) {
        Map criteria = provider != null ? Collections.singletonMap("provider", (Object)provider.getToken()) : Collections.emptyMap();
        return queryObjectsSimple(ScmData.class, criteria, 0); // Passing 0 means unlimited
    }

    public ScmConfig scmConfigCreate(IScmSystem scmSystem) {
        ScmConfigData data = new ScmConfigData();
        data.initialize(scmSystem);
        // The row is created first, then takes its configuration and access enforcement flag from
        // the system's template.
        ScmConfig scmConfig = loadEngineObjectById(ScmConfig.class, createHelper(data));
        // Initialize from template
        ScmConfigTemplate template = ScmConfigTemplate.loadInstance(scmSystem, this);
        scmConfig.setConfiguration(template.getConfiguration());
        scmConfig.setEnforceAccessPermission(template.isEnforceAccessPermission());
        return scmConfig;
    }

    public List<ScmConfig> scmConfigsFind(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        final int MAX_CONFIGS = 1000;
        Map criteria = getScmConfigCriteria(scmSystem, allowAttachFromServer);
        List<ScmConfig> configs = queryObjectsSimpleCorrectMap(ScmConfigData.class, criteria, MAX_CONFIGS);
        Collections.sort(configs);
        return configs;
    }

    public int scmConfigsGetQuantity(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        // Uses the same criteria as scmConfigsFind, but the count is not capped at 1000.
        return getObjectDataCount(ScmConfigData.class, getScmConfigCriteria(scmSystem, allowAttachFromServer));
    }

    /**
     * A null scmSystem or null allowAttachFromServer leaves that column unfiltered. The Boolean
     * maps to 'Y' or 'N'.
     */
    private Map getScmConfigCriteria(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        Map criteria = engineImpl.createMap();
        if (scmSystem != null) {
            criteria.put("provider", scmSystem.getToken());
        }
        if (allowAttachFromServer != null) {
            criteria.put("attachFromServer", allowAttachFromServer ? CHAR_Y : CHAR_N);
        }
        return criteria;
    }

    private SystemGlobals systemGlobals;

    public SystemGlobals getSystemGlobals() {
        // Created on first use and reused for the life of this engine.
        if (systemGlobals == null) {
            systemGlobals = new SystemGlobals(this);
        }
        return systemGlobals;
    }

    public int getServerBuild() {
        // A remote engine reports the server's build; a direct one reports this product's build.
        if (getImplProxy() != null)
            return getImplProxy().getServerBuild();
        return Product.current.getProductBuild();
    }

    public void fixDatabaseData(IDiagnosticRunner runner) {
        if (getImplData() == null) {
            // The repair procedures run only with direct database access; a remote engine throws
            // here.
            throw new IllegalStateException(Engine.class+".fixDatabaseData() only available on direct database connections");
        }
        getImplData().getStoredProcedures().fixDatabaseData(runner);
    }

    public void fixUserLoginsDifferingByCase(IDiagnosticRunner runner) {
        if (getImplData() == null) {
            throw new IllegalStateException(Engine.class+".fixUserLoginsDifferingByCase() only available on direct database connections");
        }
        getImplData().getStoredProcedures().fixUserLoginsDifferingByCase(runner);
    }

    static final Character CHAR_N = 'N';
    static final Character CHAR_Y = 'Y';

    public int getMinimumJavaClientBuild() {
        if (getImplProxy() != null)
            return getImplProxy().getMinimumJavaClientBuild(this);
        return getSystemGlobals().getMinimumJavaClientBuild();
    }

    public Subscription subscriptionCreate(User subscriber, Role role, User author, String filePattern) {
        SubscriptionData data = new SubscriptionData();
        data.initialize(subscriber, role, author, filePattern);
        return loadEngineObjectById(Subscription.class, createHelper(data));
    }

    public List<Subscription> subscriptionsFindBySubscriber(User subscriber) {
        // A null subscriber gives an empty list without querying. At most 1000 subscriptions are
        // returned, sorted.
        if(subscriber == null)
            return Collections.emptyList();

        final int MAX_SUBS = 1000;

        Map criteria = Collections.singletonMap("subscriberId", subscriber.getId());
        List<Subscription> subscriptions = queryObjectsSimple(SubscriptionData.class, criteria, MAX_SUBS);
        Collections.sort(subscriptions);
        return subscriptions;
    }

    /**
     * Find all of the subscriptions for the specified authors
     * @param authors of actual changes
     * @return subscriptions containing at least one of the authors
     */
    public List<Subscription> subscriptionsFindByAuthor(List<User> authors) {
        // Only a direct engine can run the query; a client throws.
        if (getImplProxy() != null) {
            throw new DataModelException("Can't query subscriptions from a client");
        }

        // A null or empty author list returns early, before the stored procedure is called.
        if (CollectionUtils.isEmpty(authors)) {
             return Collections.emptyList();
        }

        // Extract IDs
        Integer[] ids = new Integer[authors.size()];
        for (int i = 0; i < authors.size(); ++i) {
            ids[i] = authors.get(i).getId();
        }

        // Search the datastore
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        IQueryResultStream queryResults = sp.querySubscriptionsByAuthor(ids);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        List<Subscription> results = new ArrayList<Subscription>(rows.size());

        // Convert to Subscription objects
        for (Object[] row : rows) {
            // The first column of each row is the subscription id. Results keep row order and are
            // not sorted.
            int id = ((Number)row[0]).intValue();
            results.add(loadEngineObjectById(Subscription.class, id));
        }
        return results;
    }

    /**
     * Return all of the user subscriptions that match at least one of the added files
     * @param filesAdded files added to the repository
     * @return users subscribed to added files
     */
    public List<Subscription> subscriptionsFindByFilesAdded(String[] filesAdded) {
        if (getImplProxy() != null) {
            throw new DataModelException("Can't query subscriptions from a client");
        }

        // filesAdded must be non-null. An empty array returns an empty list without a query.
        if (filesAdded.length == 0) {
            // Returns subscriptions to none of the files
            return Collections.emptyList();
        }

        // Call to data stored procedures
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        IQueryResultStream queryResults = sp.querySubscriptionsByFilesAdded(filesAdded);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        List<Subscription> results = new ArrayList<Subscription>(rows.size());

        // Convert to Subscription objects
        for (Object[] row : rows) {
            int id = ((Number)row[0]).intValue();
            results.add(loadEngineObjectById(Subscription.class, id));
        }

        // Keep only subscriptions whose file pattern matches an added file
        Collections.sort(results);
        List subscriptions = new ArrayList();
        AntExpression pattern =  new AntExpression();
        for (Subscription subscription : results) {
            boolean match = false;
            // An invalid pattern is logged and its subscription is left out. One AntExpression is
            // reused for every subscription.
            if (pattern.setPattern(subscription.getFilePattern(), true, true)) {
                for (String file : filesAdded) {
                    match = pattern.matches(file);
                    // One matching file is enough, so the search stops at the first match.
                    if (match) break;
                }
            } else {
                Engine.log.warn(subscription.getSubscriber().getDisplayName() +
                                " has invalid subscription file pattern: "+subscription.getFilePattern());
            }
            if(match)
                subscriptions.add(subscription);
        }
        return subscriptions;
    }

    public Todo todoCreate(User user, Todo.Action action, Review review) {
        TodoData data = new TodoData();
        data.initialize(user, action, review);
        return loadEngineObjectById(Todo.class, createHelper(data));
    }

    public List<Todo> todoFind(User user, Review review, Todo.Status status, Todo.Action action, int maxResults) {
        Map criteria = engineImpl.createMap();
        if(user != null)
            criteria.put("userId", user.getId());
        if(review != null)
            criteria.put("reviewId", review.getId());
        // The status code is stored as a string, while the action code is stored as is. A null
        // argument leaves that column unfiltered.
        if(status != null)
            criteria.put("statusCode", status.getCode().toString());
        if(action != null)
            criteria.put("actionCode", action.getCode());
        return queryObjectsSimpleCorrectMap(TodoData.class, criteria, maxResults);
    }
}

package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.func.Lambda;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

public final class Engine
{
    private final IEngineImplementation engineImpl;

    /**
     * Drives id-based paging. lastId is the id reached so far, and getLatestId folds the ids of a
     * page into the next lastId.
     */
    enum ObjectIdOrdering {
        ASCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            // The largest id seen becomes the lower bound of the next ascending page.
            int getLatestId(int currentLatest, int proposedLatest) {
                return Math.max(currentLatest, proposedLatest);
            }
        },

        DESCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                // lastId 0 means no page has been read yet, so the first descending page has no
                // upper bound.
                if (lastId > 0)
                    criteria.put("id-lessthan", lastId);
                criteria.put("sort1_desc", 0);
            }

            int getLatestId(int currentLatest, int proposedLatest) {
                // Starts from the first id seen when nothing is recorded yet, then keeps the
                // smallest. With pages 300..201 and then 200..101, lastId becomes 201 and then
                // 101.
                if (currentLatest == 0) {
                    return proposedLatest;
                } else {
                    return Math.min(currentLatest, proposedLatest);
                }
            }
        };

        abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);
        abstract int getLatestId(int currentLatest, int proposedLatest);
    }

    private final IEngineImplementationProxy engineProxy;
    private INotifier notifier;
    private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;

    /////////////// MetaData ////////////////////
    // MetaDataDescription retrieval methods
    public List<MetaDataDescription> metaDataDescriptionsFind(boolean allowCaching, int maxResults, String category, String prompt)
    {
        // Only category-only lookups are cached, with up to 1000 rows per category. The cached
        // list instance itself is returned, so changes a caller makes to it change the cache.
        if (allowCaching && category != null && prompt == null)
        {
            List<MetaDataDescription> result = cacheMetaDataDescriptionCategoryToFieldList.get(category);
            if (result == null)
            {
                result = metaDataDescriptionsFind(false, 1000, category, null);
                cacheMetaDataDescriptionCategoryToFieldList.put(category, result);
            }
            return result;
        }
        else if (allowCaching && category != null && prompt != null)
        {
            // We're not going to keep a redundant per-prompt cache, but we can reuse the per-category
            // cached data
            List<MetaDataDescription> fields = metaDataDescriptionsFind(true, 1000, category, null);
            for (MetaDataDescription field : fields)
                if (field.getTitle().equals(prompt))
                    return Collections.singletonList(field);
            return Collections.emptyList();
        }
        else
        {
            // The uncached path passes maxResults through and sorts by the descriptions' natural
            // order.
            Map criteria = engineImpl.createMap();

            if (category != null)
                criteria.put("category", category);
            if (prompt != null)
                criteria.put("title", prompt);

            List<MetaDataDescription> desc = queryObjectsSimpleCorrectMap(MetaDataDescriptionData.class, criteria, maxResults);

            Collections.sort(desc);
            return desc;
        }
    }

    /**
     * Clears only the per-target value caches. purgeMetaDataCaches below clears the description
     * and default caches and leaves these untouched.
     */
    void purgeMetaDataCachesForTarget(EngineObjectBase<?, ?> target)
    {
        for (MetaDataValueCache cache : metaDataValueCaches.values())
        {
            cache.purgeTarget(target);
        }
    }

    /**
     * Both caches are cleared together, because defaults are cached per field id and fields come
     * from the description cache.
     */
    void purgeMetaDataCaches()
    {
        cacheMetaDataDescriptionCategoryToFieldList.clear();
        metaDataDefaultValueCache.clear();
    }

    private final Map<String, List<MetaDataDescription>> cacheMetaDataDescriptionCategoryToFieldList = new HashMap<String, List<MetaDataDescription>>();

    /**
     * Returns a map between MetaDataDescription objects and the value for the baseObject, if any.
     * NOTE: only fields that have a corresponding value row are returned in the map.  When baseObject is
     * null, the default values are looked up and cached, with null cached for fields that have none.
     *
     * @param fields a list of the MetaDataDescription objects you want a value for
     * @param baseObject the object you want the value for, can be null (forces default values)
     * @return Map from MetaDataDescription to MetaDataValue for baseObject
     */
    Map<MetaDataDescription, MetaDataValue> metaDataValuesGet(List<MetaDataDescription> fields, final IEngineObject baseObject)
    {
        final int nFields = fields.size();
        final HashMap<MetaDataDescription, MetaDataValue> result = new HashMap<MetaDataDescription, MetaDataValue>(nFields);

        // Cached defaults are used only when every requested field is cached. A single miss
        // re-queries all the fields, and the query results overwrite any entries already copied
        // from the cache.
        if (baseObject == null)
        {
            boolean cacheMiss = metaDataValueGetCachedDefaults(fields, result);
            if (!cacheMiss)
                return result;
        }

        // One query per underlying type, because each type is stored in its own value class.
        for (MetaDataDescription.UnderlyingType underlyingType: MetaDataDescription.UnderlyingType.values())
        {
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType, new Lambda<Void, MetaDataValue>() {
                @Override public Void f(MetaDataValue value)
                {
                    result.put(value.getMetaDataDescription(), value);
                    return null;
                }
            });
        }

        // Defaults are cached per field id, and a field with no default row is cached as null. The
        // cache check uses containsKey, so a cached null means "no default" and is not treated as
        // a miss.
        if (baseObject == null)
        {
            for (MetaDataDescription field : fields)
            {
                metaDataDefaultValueCache.put(field.getId(), result.get(field));
            }
        }

        return result;
    }

    Map<MetaDataDescription, Map<Integer, MetaDataValue>> metaDataValuesGetPerUser(List<MetaDataDescription> fields, IEngineObject baseObject)
    {
        final Map<MetaDataDescription, Map<Integer, MetaDataValue>> result = new HashMap<MetaDataDescription, Map<Integer, MetaDataValue>>(fields.size());

        for (MetaDataDescription.UnderlyingType underlyingType: MetaDataDescription.UnderlyingType.values())
        {
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType, new Lambda<Void, MetaDataValue>() {
                @Override public Void f(MetaDataValue value)
                {
                    final MetaDataDescription field = value.getMetaDataDescription();
                    Map<Integer, MetaDataValue> perUserValues = result.get(field);

                    if (perUserValues == null)
                    {
                        perUserValues = new HashMap<Integer, MetaDataValue>();
                        result.put(field, perUserValues);
                    }
                    // One value per user and field. A later row for the same user replaces an
                    // earlier one.
                    perUserValues.put(value.getUserId(), value);
                    return null;
                }
            });
        }

        return result;
    }

    /**
     * Returns true at the first uncached field. The map then holds entries only for the fields
     * checked before it, which may include null values for fields cached without a default.
     */
    private boolean metaDataValueGetCachedDefaults(List<MetaDataDescription> fields, Map<MetaDataDescription, MetaDataValue> fieldValues)
    {
        boolean cacheMiss = false;
        for (MetaDataDescription field : fields)
        {
            Integer fieldId = field.getId();

            if (!metaDataDefaultValueCache.containsKey(fieldId))
            {
                cacheMiss = true;
                break;
            }

            fieldValues.put(field, metaDataDefaultValueCache.get(fieldId));
        }
        return cacheMiss;
    }
    /**
     * Default value per field id. A null value means the field has no default row.
     */
    private final HashMap<Integer, MetaDataValue> metaDataDefaultValueCache = new HashMap<Integer, MetaDataValue>(500);

    /**
     * Utility method that queries a subset of the meta data values of one underlying type into given result map
     */
    private void metaDataValuesGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject, MetaDataDescription.UnderlyingType underlyingType, Lambda<Void, MetaDataValue> populateResult)
    {
        // Keyed by field id so that returned rows can be matched to requested fields. Sized at
        // twice the field count.
        Map<Integer, MetaDataDescription> fieldsToQuery = new HashMap<Integer, MetaDataDescription>(fields.size() * 2);

        for (MetaDataDescription field: fields)
        {
            if (underlyingType == MetaDataDescription.UnderlyingType.get(field.getType()))
            {
                fieldsToQuery.put(field.getId(), field);
            }
        }

        // Skips the query entirely when no requested field has this type.
        if (fieldsToQuery.size() == 0)
            return;

        Map criteria = new HashMap();
        criteria.put("targetId", getId(baseObject));
        criteria.put("fieldId-in", fieldsToQuery.keySet().toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY));
        // Up to 1000 rows across all requested fields of this type. Rows beyond that are not
        // returned.
        List<MetaDataValue> rows = queryObjectsSimple(underlyingType.getDataModelValueClass(), criteria, 1000);

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();
            // Rows whose description cannot be resolved, or that belong to a field not requested,
            // are skipped.
            if (field != null && fieldsToQuery.containsKey(field.getId()))
                populateResult.f(row);
        }
    }

    /**
     * Creates a set of MetaDataValue instances with one row for each of the values passed in.  If isNew
     * is true, a master row (MetaDataValueCharacterData) is created first; if it is false it is assumed
     * that the master row already exists.
     */
    Set<MetaDataValue> metaDataValuesSetCreate(MetaDataDescription field, IEngineObject target, User user, Set<Integer> values, boolean isNew)
    {
        // Only INTEGER_SET fields can hold sets, and a user may be given only for per-user fields.
        if (MetaDataDescription.UnderlyingType.get(field.getType()) != MetaDataDescription.UnderlyingType.INTEGER_SET)
            throw new IllegalArgumentException("Field storage type not a set: " + field.getTitle());

        if (user != null && !field.isPerUser())
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");

        // Create a master row
        if (isNew)
        {
            MetaDataValueCharacterData characterData = new MetaDataValueCharacterData();
            characterData.initialize(field, getId(target), getId(user));
            characterData.setValue(MetaDataDescription.Type.INTEGER.getDatabaseChar());
            createHelper(characterData);
        }
        final HashSet<MetaDataValue> result = new HashSet<MetaDataValue>(values.size());
        for (Integer value : values)
        {
            MetaDataValueIntegerData data = new MetaDataValueIntegerData();
            data.initialize(field, getId(target), getId(user));

            data.setValue(value);
            // Each value gets its own row, which is reloaded by its new id. values is a Set, so
            // the same value is never stored twice in one call.
            result.add((MetaDataValue) loadById(data.getClass(), createHelper(data)));
        }

        return result;
    }

    /**
     * Retrieves the set of selected values for each of the given set fields of a particular target object.
     * A field whose master row exists but has no values maps to an empty set.
     */
    Map<MetaDataDescription, Set<MetaDataValue>> metaDataValuesSetGet(final List<MetaDataDescription> fields, final IEngineObject baseObject)
    {
        // Returns an immutable empty map when no fields are given.
        if (fields.isEmpty())
            return Collections.emptyMap();

        final HashMap<MetaDataDescription, Set<MetaDataValue>> result = new HashMap<MetaDataDescription, Set<MetaDataValue>>(fields.size());

        metaDataValueSetGetSubsetByType(fields, baseObject, MetaDataDescription.UnderlyingType.INTEGER_SET, new Lambda<Void,MetaDataValue>() {
            @Override public Void f(MetaDataValue row)
            {
                MetaDataDescription desc = row.getMetaDataDescription();
                Set<MetaDataValue> fieldValueSet = result.get(desc);

                if (null == fieldValueSet)
                {
                    fieldValueSet = new HashSet<MetaDataValue>();
                    result.put(desc, fieldValueSet);
                }
                fieldValueSet.add(row);

                return null;
            }
        }, new Lambda<Void, MetaDataDescription>() {
                        @Override public Void f(MetaDataDescription field) {
                            Set<MetaDataValue> fieldResult = result.get(field);

                            // Now fetch empty sets
                            if (fieldResult == null)
                            {
                                Map existCriteria = engineImpl.createMap();
                                existCriteria.put("targetId", getId(baseObject));
                                existCriteria.put("fieldId", getId(field));
                                List<MetaDataValue<MetaDataValueCharacterData, Character>> exists = queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, existCriteria, 1);

                                // Matching CharacterData row was found, so we must have empty set:
                                if (exists.size() > 0)
                                    fieldResult = Collections.emptySet();
                            }

                            result.put(field, fieldResult);

                            return null;
                        }
                    });

        return result;
    }

    /**
     * The result holds an entry per user for each field that has value rows or master rows on the
     * target. A user with a master row but no values maps to an empty set, and fields with neither
     * are absent.
     */
    Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> metaDataValuesSetGetPerUser(List<MetaDataDescription> setValueFields, final IEngineObject target)
    {
        if (setValueFields.isEmpty())
            return Collections.emptyMap();

        final Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> result = new HashMap<MetaDataDescription, Map<Integer, Set<MetaDataValue>>>(setValueFields.size());

        // First, loop over all meta data integer set fields on this object and add a per-user map for each one present
        metaDataValueSetGetSubsetByType(setValueFields, target, MetaDataDescription.UnderlyingType.INTEGER_SET,
                new Lambda<Void, MetaDataValue>() {
                    @Override public Void f(MetaDataValue value)
                    {
                        MetaDataDescription desc = value.getMetaDataDescription();
                        Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(desc);

                        if (fieldValuesByUser == null)
                        {
                            fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                            result.put(desc, fieldValuesByUser);
                        }

                        Set<MetaDataValue> valuesForUser = fieldValuesByUser.get(value.getUserId());

                        if (valuesForUser == null)
                        {
                            valuesForUser = new HashSet<MetaDataValue>();
                            fieldValuesByUser.put(value.getUserId(), valuesForUser);
                        }

                        valuesForUser.add(value);
                        return null;
                    }
                }, new Lambda<Void, MetaDataDescription>() {
                    @Override public Void f(MetaDataDescription field) {
                        Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(field);

                        // Next, for each integer set field, handle cases having empty sets for some users
                        Map fieldSetCriteria = engineImpl.createMap();
                        fieldSetCriteria.put("targetId", getId(target));
                        fieldSetCriteria.put("fieldId", getId(field));
                        // Up to 1000 master rows, one per user who has stored this set on the
                        // target.
                        List<MetaDataValue<MetaDataValueCharacterData, Character>> exists = queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, fieldSetCriteria, 1000);

                        for (MetaDataValue<?, ?> value : exists)
                        {
                            if (fieldValuesByUser == null)
                            {
                                fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                                result.put(field, fieldValuesByUser);
                            }

                            if (!fieldValuesByUser.containsKey(value.getUserId()))
                            {
                                // Collections.emptySet is immutable, so callers must not add to
                                // the set for a user whose master row has no values.
                                Set<MetaDataValue> empty = Collections.emptySet();
                                fieldValuesByUser.put(value.getUserId(), empty);
                            }
                        }
                        return null;
                    }
                });

        return result;
    }

    /**
     * Utility method for reading meta data values of a given type that support set values. A set is stored
     * as a master row (represented by MetaDataValueCharacterData) and value rows (represented by
     * MetaDataValueIntegerData).
     *
     * Values are looked up by target object only, so this method retrieves the relevant meta data values
     * for one target object at a time.
     */
    private void metaDataValueSetGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject, MetaDataDescription.UnderlyingType type, Lambda<Void, MetaDataValue> valueHandler, Lambda<Void, MetaDataDescription> emptySetPopluator)
    {
        // Initialize the set of fields we want
        HashSet<MetaDataDescription> fieldsToQuery = new HashSet<MetaDataDescription>();

        for (MetaDataDescription field: fields)
        {
            if (type == MetaDataDescription.UnderlyingType.get(field.getType()))
            {
                fieldsToQuery.add(field);
            }
        }

        if (fieldsToQuery.isEmpty())
            return;

        // Load all value rows of this type for the target; rows of unrequested fields are filtered out below.
        Map criteria = Collections.singletonMap("targetId", getId(baseObject));
        // Filters by target only, so the 1000-row limit is shared by every field of this type on
        // the target. Rows past the limit are not seen.
        List<MetaDataValue> rows = queryObjectsSimple(type.getDataModelValueClass(), criteria, 1000);

        // Load the descriptions referenced by the rows in one batch.
        HashSet<Integer> descriptionIds = new HashSet<Integer>(rows.size());
        // Collects the distinct description ids the rows refer to.
        for (MetaDataValue row : rows)
        {
            descriptionIds.add(row.getMetaDataDescriptionId());
        }
        if (descriptionIds.size() > 1)
        {
            queryObjectsByIds(MetaDataDescriptionData.class, descriptionIds);
        }

        // Now populate the lambda for all relevant rows
        for (MetaDataValue row : rows)
        {
            // Rows for fields of this type that were not requested are dropped here.
            if (fieldsToQuery.contains(row.getMetaDataDescription()))
                valueHandler.f(row);
        }

        // Now fill in the empty cases
        for (MetaDataDescription field : fieldsToQuery)
            emptySetPopluator.f(field);
    }

    /////////////// Select tree item handling  ////////////

    /**
     * Updates dropdown items to match that of the list. Adds new items or updates ones that have changed.
     *
     * @return String the result of this command. On success an empty string is returned. On error an error message is returned.
     */
    public String metaDataSetSelectItems(MetaDataDescription dropDown, final String[] titles)
    {
        // No proxy means a local engine. Remote connections delegate the whole operation,
        // including validation, to the proxy.
        if (getImplProxy() == null)
        {
            if (dropDown.getType() == MetaDataDescription.Type.TREE_SELECTION)
            {
                // Perform validation
                // Check that each item has the same number of levels.
                List<String> nonMatches = Lists.newArrayList();
                // Every item must have as many "|" separators as the dropdown title. For example,
                // title "A|B|C" has 2, so the item "x|y" is rejected.
                int expected = StringUtils.countMatches(dropDown.getTitle(), "|");
                for(String title : titles)
                    if (expected != StringUtils.countMatches(title, "|"))
                        nonMatches.add(title);

                // Validation failures return a message listing the bad items, and nothing is
                // changed.
                if (nonMatches.size() != 0)
                {
                    StringBuilder message = new StringBuilder();
                    message.append("The following selection items have an incorrect number of elements to match ").append(dropDown.getTitle());
                    for(String nonMatch : nonMatches)
                        message.append("\n").append(nonMatch);
                    return message.toString();
                }
            }

            // Caches are purged and views refreshed only when the item list actually changed.
            boolean needsUpdate = MetaDataUtilities.recomputeDropDownItems(titles, dropDown);
            if (needsUpdate)
            {
                purgeCaches(true);
                refreshViews();
            }
            return "";
        }
        else                   // Used for remote connections
            return getImplProxy().metaDataSetSelectItems(dropDown, titles);
    }

    // MetaDataSelectItem retrieval methods
    public List<MetaDataSelectItem> metaDataSelectItemsByTitle(String title)
    {
        Map criteria = Collections.singletonMap("title", title);
        // Searches every field and returns up to 10000 matches, unsorted.
        List<MetaDataSelectItem> items = queryObjectsSimple(MetaDataSelectItemData.class, criteria, 10000);
        return items;
    }

    public List<MetaDataSelectItem> metaDataSelectItemsForField(MetaDataDescription field, boolean onlyEnabled)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("fieldId", getId(field));
        if (onlyEnabled)
            criteria.put("enabled", "Y");
        List<MetaDataSelectItem> items = queryObjectsSimpleCorrectMap(MetaDataSelectItemData.class, criteria, 10000);
        // Sorted by the items' natural order.
        Collections.sort(items);
        return items;
    }

    // MetaDataSelectItem writing methods
    public MetaDataSelectItem metaDataSelectItemCreate(MetaDataDescription selectField,
                                                       String title, String description, int sequenceNumber)
    {
        MetaDataSelectItemData data = new MetaDataSelectItemData();

        // Always default to Enabled
        data.initialize(selectField, sequenceNumber, true, title, description);
        MetaDataSelectItem item = (MetaDataSelectItem)loadById(MetaDataSelectItemData.class, createHelper(data));
        return item;
    }

    // Notification methods
    /**
     * Creates a notification request.
     *
     * @param initializationData notification request consisting of fields as defined in
     * {@link com.welvitro.ccollab.datamodel.NotificationData#validateInitializationData}
     */
    public void notificationCreate(Map initializationData)
    {
        NotificationData data = new NotificationData();
        data.fromMap(initializationData);
        // The URL is computed before the row is created, so it is stored with the notification.
        data.computeUrl(this, false);
        Notification notif = (Notification)loadById(NotificationData.class, createHelper(data));
        // The notifier and triggers run only if the new row could be loaded back.
        if (notif != null)
            notificationWasCreated(notif);
    }

    /**
     * Create a new notification for user with the given title and body text.
     */
    void notificationCreate(User creator, User user, final Review review, String title, String bodyText)
    {
        notificationCreate(creator, user, null, review, title, bodyText, null, 0);
    }

    void notificationGroupCreate(User creator, GroupDescription group, final Review review, String title, String bodyText)
    {
        notificationCreate(creator, null, group, review, title, bodyText, null, 0);
    }

    public void notificationCreate(User creator, User user, Review review, String title, String bodyText, String bodyHtml, int severity)
    {
        notificationCreate(creator, user, null, review, title, bodyText, bodyHtml, severity);
    }

    public void notificationCreate(User creator, User user, GroupDescription group, Review review, String title, String bodyText, String bodyHtml, int severity)
    {
        NotificationData data = new NotificationData();
        data.initialize(creator, user, review, title, bodyText, bodyHtml, severity, group);
        data.computeUrl(this, false);

        // With a proxy, the notification is sent as a map to the remote side, and nothing is
        // created or sent locally.
        if (engineProxy != null)
        {
            Map map = engineProxy.createMap();
            data.toMap(map);
            engineProxy.notificationCreate(map);
            return;
        }

        Notification notif = (Notification)loadById(NotificationData.class, createHelper(data));
        notificationWasCreated(notif);
    }

    /**
     * The notifier is optional, but triggers run for every created notification even when there is
     * no notifier.
     */
    private void notificationWasCreated(Notification notif)
    {
        if (notifier != null && notif != null)
            notifier.sendNotification(notif, false);
        if (notif != null)
            TriggerFactory.getTriggers().notificationSent(notif);
    }

    /**
     * Return an iterator for notifications, filtered by any non-null parameters: creator, user,
     * and/or review.
     *
     * The Iterator is sorted by id, descending.
     */
    public Iterator<Notification> notificationsFind(User creator, User user, Review review)
    {
        return notificationsFind(creator, user, review, null);
    }

    public Iterator<Notification> notificationsFind(User creator, User user, Review review, GroupDescription group)
    {
        Map criteria = engineImpl.createMap();
        if (creator != null)
            criteria.put("creatorId", creator.getId());
        if (user != null)
            criteria.put("userId", user.getId());
        if (review != null)
            criteria.put("reviewId", review.getId());
        if (group != null)
            criteria.put("groupId", group.getId());

        // Newest first, read in pages of 300.
        return getObjectIterator(this, NotificationData.class, criteria, ObjectIdOrdering.DESCENDING, 300);
    }

    /**
     * Deletes old notifications through the stored procedures.  Only available on direct
     * database connections.
     */
    public int notificationsDeleteOld(IDiagnosticRunner runner) {
        // Fails unless the engine is connected directly to the database.
        if (getImplData() == null)
            throw new IllegalStateException(Engine.class + ".notificationsDeleteOld() only available on direct database connections");

        return getImplData().getStoredProcedures().deleteOldNotificationsData(runner);
    }

    public NotificationTemplate notificationTemplateByTemplateType(NotificationTemplate.TemplateType templateType)
    {
        Map criteria = Collections.singletonMap("templateCode", templateType.getTypeCode());
        // Looks up at most one template for the type code and returns the first, if any.
        List<NotificationTemplate> template = queryObjectsSimple(NotificationTemplateData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(template);
    }

    public NotificationTemplate notificationTemplateCreate(NotificationTemplate.TemplateType templateType, String titleTemplate, String messageTemplate)
    {
        NotificationTemplateData data = new NotificationTemplateData();
        data.initialize(templateType, titleTemplate, messageTemplate);
        return loadEngineObjectById(NotificationTemplate.class, createHelper(data));
    }

    ReportCategory reportCategoryCreate(String title, String description, Integer order)
    {
        ReportCategoryData data = new ReportCategoryData();
        data.title = title;
        data.description = description;
        data.order = order;
        return loadEngineObjectById(ReportCategory.class, createHelper(data));
    }

    ReportTemplate reportTemplateCreate(String title, String description, ReportCategory category, String fileName, Boolean dateFiltered)
    {
        // Missing required arguments are logged and yield null rather than an exception.
        // dateFiltered may be null.
        if (fileName == null || title == null || description == null || category == null)
        {
            getLog().warn("reportTemplateCreate: invalid argument(s)."
                + "  fileName: '" + fileName + "'"
                + " title: '" + title + "'"
                + " description: '" + description + "'"
                + " category: " + category);
            return null;
        }
        ReportTemplateData data = new ReportTemplateData();
        data.initialize(title, description, category.getId(), fileName, dateFiltered);
        return loadEngineObjectById(ReportTemplate.class, createHelper(data));
    }

    public List<ReportTemplate> reportTemplatesFind(int maxResults, String title, String category)
    {
        Map criteria = engineImpl.createMap();
        if (title != null)
            criteria.put("title", title);
        if (category != null)
            criteria.put("category", category);
        List<ReportTemplate> reportTemplates = queryObjectsSimpleCorrectMap(ReportTemplateData.class, criteria, maxResults);

        Collections.sort(reportTemplates);
        return reportTemplates;
    }

    public List<ReportTemplate> reportTemplatesGetAll()
    {
        // Integer.MAX_VALUE imposes no practical limit on the result count.
        return reportTemplatesFind(Integer.MAX_VALUE, null, null);
    }
}

package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.func.Lambda;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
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

public final class Engine {

    private static final Log log = LogFactory.getLog(Engine.class);

    /**
     * Order in which objects are walked by id: sets the id filter and sort criteria
     * and tracks the latest id seen.
     */
    enum ObjectIdOrdering {
        ASCENDING {
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {

                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            @Override
            int getLatestId(int currentLatest, int proposedLatest) {
                // Keeps the highest id seen so far, so the next page continues above it. For
                // example, current 10 and proposed 25 gives 25.
                return Math.max(currentLatest, proposedLatest);
            }
        },
        DESCENDING {
            @Override
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                // lastId 0 means no bound yet, so the first page starts from the highest id.
                // ASCENDING needs no such case, because "id-greaterthan 0" already matches every
                // positive id.
                if (lastId > 0) {
                    criteria.put("id-lessthan", lastId);
                }
                criteria.put("sort1_desc", 0);
            }

            @Override
            int getLatestId(int currentLatest, int proposedLatest) {
                // 0 stands for "nothing seen yet" and must not win the min. For example, current 0
                // and proposed 57 gives 57; then current 57 and proposed 42 gives 42.
                if(currentLatest == 0 ) {
                    return proposedLatest;
                }
                return Math.min(currentLatest, proposedLatest);
            }
        };

        abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);
        abstract int getLatestId(int currentLatest, int proposedLatest);
    }


    /** The implementation DAO used by all Engine objects */
    private final IEngineImplementation engineImpl;

    /**
     * The implementation proxy, used on the client side.
     */
    private final IEngineImplementationProxy engineProxy;

    /**
     * The engine data store.  It is only available on the server; clients use the
     * engine proxy instead.
     */
    private final IEngineImplementationDataStore engineData;

    private INotifier notifier;


    Set<MetaDataValue> metaDataValuesSetCreate(MetaDataDescription field, IEngineObject target,
        User user, Set<Integer> values, boolean isNew)
    {
        if (MetaDataDescription.UnderlyingType.get(field.getType()) !=
            MetaDataDescription.UnderlyingType.INTEGER_SET)
        {
            throw new IllegalArgumentException("Field storage type not a set: " + field.getTitle());
        }

        // A non-null user is rejected for a shared field. A null user on a per-user field is not
        // rejected here.
        if (user != null && !field.isPerUser()) {
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");
        }

        // The character-data row marks that the set exists. metaDataValuesSetGet uses it to return
        // an empty set instead of null when there are no values. Without it, a new set created
        // with no values would read back as absent.
        if (isNew) {
            // Mark the set as existing by storing its element type as character data.
            MetaDataValueCharacterData characterData = new MetaDataValueCharacterData();
            // The marker carries the same field, target and user as the values.
            characterData.initialize(field, getId(target), getId(user));
            characterData.setValue(MetaDataDescription.Type.INTEGER.getDatabaseChar());
            createHelper(characterData);
        }

        HashSet<MetaDataValue> result = new HashSet<MetaDataValue>(values.size());
        for (Integer value : values) {
            MetaDataValueIntegerData data = new MetaDataValueIntegerData();
            data.initialize(field, getId(target), getId(user));
            data.setValue(value);
            // Each value is stored and then reloaded by its new id, so the returned set holds the
            // persisted objects. An empty values set adds nothing beyond the marker.
            result.add((MetaDataValue) loadById(data.getClass(), createHelper(data)));
        }

        return result;
    }

    Map<MetaDataDescription, Set<MetaDataValue>> metaDataValuesSetGet(
        List<MetaDataDescription> fields, IEngineObject baseObject)
    {
        if (fields.isEmpty()) {
            return Collections.emptyMap();
        }

        final HashMap<MetaDataDescription, Set<MetaDataValue>> result =
            new HashMap<MetaDataDescription, Set<MetaDataValue>>(fields.size());

        // Our all-purpose "handle a row" function.  Basically, it adds a row to the value set
        // for the given field.
        Lambda<Void, MetaDataValue> valueHandler = new Lambda<Void, MetaDataValue>() {
            public Void f(MetaDataValue row) {
                MetaDataDescription desc = row.getMetaDataDescription();
                Set<MetaDataValue> fieldValueSet = result.get(desc);
                if (null == fieldValueSet) {
                    fieldValueSet = new HashSet<MetaDataValue>();  // Not Empty, since we add below
                    result.put(desc, fieldValueSet);
                }
                // Adding to an existing set merges all values of the same field.
                fieldValueSet.add(row);
                return null;
            }
        };

        // Called for every queried field.  A field without values gets an empty set if its
        // set marker exists, and null otherwise.
        Lambda<Void, MetaDataDescription> emptySetPopluator = new Lambda<Void, MetaDataDescription>() {
            public Void f(MetaDataDescription field) {
                Set<MetaDataValue> fieldResult = result.get(field);
                // A field that already has values keeps its set; the put below stores the same set
                // again.
                if (fieldResult == null) {
                    Map existCriteria = engineImpl.createMap();

                    // Look for the set marker of this field on the object.
                    existCriteria.put("targetId", getId(baseObject));
                    existCriteria.put("fieldId", getId(field));
                    List<MetaDataValue<MetaDataValueCharacterData, Character>> exists =
                        queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, existCriteria, 1);
                    if (exists.size() > 0) {
                        // This set is immutable. Callers that want to add to it must replace it
                        // first.
                        fieldResult = Collections.emptySet();
                    }
                }
                // A field without a marker is stored with a null value. The key is still present,
                // so containsKey returns true; callers must test the value, not the key.
                result.put(field, fieldResult);
                return null;
            }
        };

        // We just query for all values for the specified objects.  That should be minimal.
        metaDataValueSetGetSubsetByType(fields, baseObject, MetaDataDescription.UnderlyingType
            .INTEGER_SET, valueHandler, emptySetPopluator);

        return result;
    }

    Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> metaDataValuesSetGetPerUser(
        List<MetaDataDescription> setValueFields, IEngineObject target)
    {
        if (setValueFields.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> result
            = new HashMap<MetaDataDescription, Map<Integer, Set<MetaDataValue>>>(setValueFields.size());

        Lambda<Void, MetaDataValue> valueHandler = new Lambda<Void, MetaDataValue>() {
            public Void f(MetaDataValue value) {
                MetaDataDescription desc = value.getMetaDataDescription();
                Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(desc);
                if (fieldValuesByUser == null) {
                    fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                    result.put(desc, fieldValuesByUser);
                }

                // Values are grouped by user id, one set per user.
                Set<MetaDataValue> valuesForUser = fieldValuesByUser.get(value.getUserId());
                if (valuesForUser == null) {
                    valuesForUser = new HashSet<MetaDataValue>();
                    fieldValuesByUser.put(value.getUserId(), valuesForUser);
                }
                valuesForUser.add(value);
                return null;
            }
        };

        Lambda<Void, MetaDataDescription> emptySetPopluator = new Lambda<Void, MetaDataDescription>() {
            public Void f(MetaDataDescription field) {
                Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(field);

                // Every user with a set marker for this field but no values gets an empty set.
                Map fieldSetCriteria = engineImpl.createMap();
                fieldSetCriteria.put("targetId", getId(target));
                fieldSetCriteria.put("fieldId", getId(field));
                List<MetaDataValue<MetaDataValueCharacterData, Character>> exists =
                    queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, fieldSetCriteria, 1000);

                for (MetaDataValue<?, ?> value : exists) {

                    // The field map is created only when a marker exists. A field with neither
                    // values nor markers has no entry in the result at all.
                    if (fieldValuesByUser == null) {
                        fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                        result.put(field, fieldValuesByUser);
                    }
                    // Users who already have values keep their sets. Only users with a marker and
                    // no values get the immutable empty set.
                    if (!fieldValuesByUser.containsKey(value.getUserId())) {
                        Set<MetaDataValue> empty = Collections.emptySet();
                        fieldValuesByUser.put(value.getUserId(), empty);
                    }
                 }
                return null;
            }
        };

        // We just query for all values for the specified objects.  That should be minimal.
        metaDataValueSetGetSubsetByType(setValueFields, target, MetaDataDescription.UnderlyingType
            .INTEGER_SET, valueHandler, emptySetPopluator);

        return result;
    }

    /*
     * Shared query for the set getters.  Queries the values of the fields of the given set
     * type on the object, passes each value to valueHandler, and then passes every such
     * field to emptySetPopluator.
     */
    private void metaDataValueSetGetSubsetByType(List<MetaDataDescription> fields,
        IEngineObject baseObject, MetaDataDescription.UnderlyingType type,
        Lambda<Void, MetaDataValue> valueHandler,
        Lambda<Void, MetaDataDescription> emptySetPopluator)
    {
        HashSet<MetaDataDescription> fieldsToQuery = new HashSet<MetaDataDescription>();
        for (MetaDataDescription field : fields) {
            // Only query fields of the type we expect.
            if (type == MetaDataDescription.UnderlyingType.get(field.getType())) {
                fieldsToQuery.add(field);
            }
        }
        if (fieldsToQuery.isEmpty()) {
            return;
        }

        // First, we get all of the values, based on the target
        Map criteria = Collections.singletonMap("targetId", getId(baseObject));
        // Fetches every value of this type on the object, capped at 1000 rows, and filters to the
        // requested fields afterwards.
        List<MetaDataValue> rows = queryObjectsSimple(type.getDataModelValueClass(),
            criteria, 1000);

        // Use the values list to pre-populate our meta-data ID set.
        HashSet<Integer> descriptionIds = new HashSet<Integer>(rows.size());
        for (MetaDataValue row : rows) {
            descriptionIds.add(row.getMetaDataDescriptionId());
        }
        // Fetches all referenced descriptions by id in one call before the per-row lookups below.
        // The result is not kept here. The call is skipped when the rows reference at most one
        // description.
        if (descriptionIds.size() > 1) {
            queryObjectsByIds(MetaDataDescriptionData.class, descriptionIds);
        }

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();

            // Only hand on values of the fields that were asked for.
            if (fieldsToQuery.contains(field)) {
                valueHandler.f(row);
            }
        }

        // And now we populate our result with the empty lists.
        for (MetaDataDescription field : fieldsToQuery) {
            // Runs for every queried field, including fields that already received values. This
            // runs last so the populators can see which fields got values.
            emptySetPopluator.f(field);
        }
    }

    /**
     * Set the possible values for a drop-down MetaDataDescription
     * @param dropDown the description to modify to include the new values (if necessary)
     * @param titles the new possible values for the dropDown
     * @return the proxy's result, or an empty string when not running through a proxy.
     */
    public String metaDataSetSelectItems(MetaDataDescription dropDown, String[] titles)
    {
        // Without a proxy, the drop-down items are recomputed locally and "" is returned.
        if (getImplProxy() == null) {
            MetaDataUtilities.recomputeDropDownItems(titles, dropDown);
            return "";
        } else {
            return getImplProxy().metaDataSetSelectItems(dropDown, titles);
        }
    }

    /** returns a list of metadata items whose title matches the search string
     */
    public List<MetaDataSelectItem> metaDataSelectItemsByTitle(String title)
    {
        Map criteria = Collections.singletonMap("title", title);
        // Capped at 10000 matches.
        List<MetaDataSelectItem> items = queryObjectsSimple(MetaDataSelectItemData.class, criteria, 10000);
        return items;
    }

    /**
     * Select items associated with a meta data description
     * @param field the field whose items are selected
     * @param onlyEnabled whether or not we should only select enabled items, or all items.
     * @return the items, sorted.
     */
    public List<MetaDataSelectItem> metaDataSelectItemsForField(MetaDataDescription field,
                                                                boolean onlyEnabled)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("fieldId", getId(field));

        if (onlyEnabled) {
            // Enabled is stored as the flag "Y".
            criteria.put("enabled", "Y");
        }
        List<MetaDataSelectItem> items = queryObjectsSimpleCorrectMap(MetaDataSelectItemData.class, criteria, 10000);
        // Sorted by the items' natural order.
        Collections.sort(items);
        return items;
    }

    /**
     * Create a new select item on the given field
     * @param selectField the field to create the new select item on.
     * @param title the title of the item to create
     * @param description the description of the item to create
     * @param sequenceNumber the order on the field in which the select item should sort
     * @return the new select item
     */
    public MetaDataSelectItem metaDataSelectItemCreate(MetaDataDescription selectField,
                                                       String title, String description, int sequenceNumber)
    {
        MetaDataSelectItemData data = new MetaDataSelectItemData();
        data.initialize(selectField, sequenceNumber, true, title, description);
        MetaDataSelectItem item = (MetaDataSelectItem) loadById(MetaDataSelectItemData.class, createHelper(data));
        return item;
    }

    //
    //  Notifications
    //

    /**
     * Creates a notification from the given map of initialization data.
     * @param initializationData the data to be used to initialize the notification
     */
    public void notificationCreate(Map initializationData) {
        NotificationData data = new NotificationData();
        data.fromMap(initializationData);
        // The URL is computed again from the map data on the receiving side.
        data.computeUrl(this, false);
        Notification notif = (Notification) this.loadById(NotificationData.class, createHelper(data));
        // The notifier and triggers run only when the reload found the notification.
        if (notif != null) { notificationWasCreated(notif); }
    }

    /**
     * Create a new outgoing notification, to be delivered by the Notifier.
     * @param creator the User who is creating the notification
     * @param user the User who is to receive the notification
     * @param review the review to which the notification pertains
     * @param title the title of the email message
     * @param bodyText the body of the email message, in plain text
     */
    void notificationCreate(User creator, User user, Review review, String title, String bodyText) {
        notificationCreate(creator, user, review, title, bodyText, null, 0);
    }

    /**
     * Create a new outgoing notification, to be delivered by the Notifier.
     * @param creator the User who is creating the notification
     * @param user the User who is to receive the notification
     * @param review the review to which the notification pertains
     * @param title the title of the email message
     * @param bodyText the body of the email message, in plain text
     * @param bodyHtml the body of the email message, in HTML (may be null)
     * @param severity the severity of the message
     */
    public void notificationCreate(User creator, User user, Review review, String title,
                                   String bodyText, String bodyHtml, int severity)
    {
        NotificationData data = new NotificationData();
        data.initialize(creator, user, review, title, bodyText, bodyHtml, severity);
        data.computeUrl(this, false);

        // The client forwards the data as a map. The server then runs notificationCreate(Map),
        // which creates the notification, notifies and fires triggers there, not here.
        if (engineProxy != null) {
            Map map = engineProxy.createMap();
            data.toMap(map);
            engineProxy.notificationCreate(map);
        } else {
            Notification notif = (Notification) loadById(NotificationData.class, createHelper(data));
            notificationWasCreated(notif);
        }
    }

    private void notificationWasCreated(Notification notif) {
        // Triggers still fire when no notifier is set. A null notification does neither.
        if (notifier != null && notif != null) {
            notifier.sendNotification(notif, false);
        }
        if (notif != null) {
            TriggerFactory.getTriggers().notificationSent(notif);
        }
    }

    /**
     * Find all Notification objects matching the search criteria given.
     * @param creator the creator of the notifications to search for (may be null)
     * @param user the recipient of the notifications to search for (may be null)
     * @param review the referenced review of notifications to search for (may be null)
     * @return an Iterator over all Notifications which match the
     *          given criteria
     */
    public Iterator<Notification> notificationsFind(User creator, User user, Review review) {
        Map criteria = engineImpl.createMap();

        // Only non-null arguments filter. With all three null, every notification is returned,
        // newest id first.
        if (creator != null) { criteria.put("creatorId", creator.getId()); }
        if (user != null) { criteria.put("userId", user.getId()); }
        if (review != null) { criteria.put("reviewId", review.getId()); }

        return getObjectIterator(this, NotificationData.class, criteria, ObjectIdOrdering.DESCENDING);
    }

    public int notificationsDeleteOld() {
        final int MAX_NOTIFICATIONS_PER_USER = 30;
        final int MAX_NOTIFICATION_AGE_DAYS = 60;
        final int MAX_DELETES_PER_PASS = 4000;

        // At most 100000 users are examined per pass.
        List<User> users = usersFind(100000);
        Date now = UtcDateUtils.UTC();
        int deleteCounter = 0;

        for (User user: users) {
            List<Notification> notifications = new ArrayList<Notification>(user.getNotifications(1000));
            // Walks the copied list from the last index down to 0. The copy means deleting a
            // notification cannot change the list while the loop runs. Any index of 30 or more is
            // deleted, so only the first 30 entries in the order getNotifications returns can
            // survive.
            for (int i=notifications.size(); i-->0; ) {
                long msAge = now.getTime() - notifications.get(i).getCreationDate().getTime();
                // Whole days, truncated: 86,400,000 ms per day, so an age of 59.9 days counts as
                // 59 and is kept. 1000 * 60 * 60 * 24 fits in an int.
                long daysAge = msAge / (1000 * 60 * 60 * 24);
                // Inactive users lose every notification they have on every pass, whatever its age
                // or position.
                if (i >= MAX_NOTIFICATIONS_PER_USER || daysAge >= MAX_NOTIFICATION_AGE_DAYS
                    || !user.isActive() /* For inactive users, we will delete every time */)
                {
                    notifications.get(i).delete();
                    deleteCounter++;
                }
            }

            // Max number of records to delete reached ?
            if (deleteCounter >= MAX_DELETES_PER_PASS) break;
        }

        return deleteCounter;
    }

    //
    //  Public methods
    //

    public NotificationTemplate notificationTemplateByTemplateType(NotificationTemplate.TemplateType templateType) {
        Map criteria = Collections.singletonMap("templateCode", templateType.getTypeCode());
        List<NotificationTemplate> template = queryObjectsSimple(NotificationTemplateData.class, criteria, 1);
        // Only one template per type is read.
        return (NotificationTemplate) SmartBearUtils.getFirstObject(template);

    }

    public NotificationTemplate notificationTemplateCreate(NotificationTemplate.TemplateType templateType,
                                                           String titleTemplate,
                                                           String messageTemplate)
    {
        NotificationTemplateData data = new NotificationTemplateData();
        data.initialize(templateType, titleTemplate, messageTemplate);
        return loadEngineObjectById(NotificationTemplate.class, createHelper(data));
    }

    //
    //  Package-level methods
    //

    ReportCategory reportCategoryCreate(String title, String description, Integer order) {
        ReportCategoryData data = new ReportCategoryData();
        data.title       = title;
        data.description = description;
        data.order       = order;
        return loadEngineObjectById(ReportCategory.class, createHelper(data));
    }

    ReportTemplate reportTemplateCreate(String title, String description,
                                        ReportCategory category, String fileName,
                                        Boolean dateFiltered)
    {
        if (fileName == null ||
            title    == null ||
            description == null ||
            category == null)
        {
            // Invalid input is logged and null is returned rather than an exception being thrown.
            // Callers must check for null.
            getLog().warn("reportTemplateCreate: invalid argument(s).  "
                + "fileName: '" + fileName + "' "
                + "title: '" + title + "' "
                + "description: '" + description + "' "
                + "category: " + category);
            return null;
        }

        ReportTemplateData data = new ReportTemplateData();
        data.initialize(title, description, category.getId(), fileName, dateFiltered);
        return loadEngineObjectById(ReportTemplate.class, createHelper(data));
    }

    public List<ReportTemplate> reportTemplatesFind(int maxResults, String title, String category) {
        Map criteria = engineImpl.createMap();
        if (title != null) {
            criteria.put("title", title);
        }
        if (category != null) {
            criteria.put("category", category);
        }
        List<ReportTemplate> reportTemplates = queryObjectsSimpleCorrectMap(ReportTemplateData.class, criteria, maxResults);
        Collections.sort(reportTemplates);
        return reportTemplates;
    }

    public List<ReportTemplate> reportTemplatesGetAll() {
        // Integer.MAX_VALUE stands for no limit, and both filters are left out.
        return reportTemplatesFind(Integer.MAX_VALUE, null, null);
    }

    ReportFilter reportFilterCreate(ReportTemplate template, String title, String className, String defaultValue, String parameterName) {
        if ( template == null || title == null || className == null || defaultValue == null || parameterName == null) {
            getLog().warn("reportFilterCreate: invalid argument(s).  "
                + "template: " + template + " "
                + "title: '" + title + "' "
                + "className: '" + className + "' "
                + "defaultValue: '" + defaultValue + "' "
                + "parameterName: '" + parameterName + "'");
            return null;
        }
        
        ReportFilterData data = new ReportFilterData();
        data.title = title;
        data.className = className;
        data.defaultValue = defaultValue;
        data.parameterName = parameterName;
        data.reportTemplateId = template.getId();
        return loadEngineObjectById(ReportFilter.class, createHelper(data));        
    }

    public List<ReportFilter> reportFiltersFind(int maxResults, ReportTemplate template) {
        Map criteria;
        if (template != null) {
            criteria = Collections.singletonMap("reportTemplateId", template.getId());
        } else {
            // Without a template, filters of all templates are returned.
            criteria = Collections.emptyMap();
        }
        List<ReportFilter> reportFilters = queryObjectsSimple(ReportFilterData.class, criteria, maxResults);
        Collections.sort(reportFilters);
        return reportFilters;
    }

    //
    //  Reviews
    //

    /**
     * Creates a new Review, owned by the given User, with the given title.
     * Review names do not have to be unique.
     * @param owner the User who should own the new Review
     * @param title the title of the new Review
     * @return the newly-created Review object
     */
    public Review reviewCreate(User owner, String title)
    {
        if (owner == null) {
            // A null owner falls back to the system user, so the owner calls below always have a
            // target.
            owner = userGetSystem();
        }

        // Blank includes null and whitespace-only titles.
        if (StringUtils.isBlank(title)) {
            title = "Untitled Review";
        }

        Integer reviewId = null;
        if (engineProxy != null) {
            reviewId = engineProxy.reviewCreate(owner.getLogin(), title);
        }
        // This also covers a proxy that returned null: the review is then created locally.
        if (reviewId == null) {

            ReviewData data = new ReviewData();
            data.initialize(owner, title);
            data.customFieldTemplateId = owner.getDefaultTemplate().getId();
            // A value of 0 or below leaves the deadline unset. For example, 7 sets it 7 days from
            // now, using the Calendar default time zone.
            int days = getSystemGlobals().getReviewDeadlineDefault();
            if (days > 0) {
                Calendar rightNow = Calendar.getInstance();
                rightNow.add(Calendar.DATE, days);
                data.deadline = rightNow.getTime();
            }
            if (Product.getFeatures().supportsGroups()) {
                GroupDescription group = owner.getDefaultGroupToAssociateWithReview();
                if (group != null) {
                    data.groupId = group.getId();
                }
            }
            reviewId = createHelper(data);
        }
        
        Review review = loadEngineObjectById(Review.class, reviewId);

        // Subscriptions are applied only where the engine has no proxy and subscriptions are not
        // disabled.
        if (engineProxy == null &&
            review.getEngine().getSystemGlobals().getSubscriptionsMode() !=
                SystemGlobals.SubscriptionsMode.DISABLED)
        {
            // Apply the author's subscriptions to the new review
            review.applyAuthorSubscriptions();
        }

        // Fires on every path, whether the review was created through the proxy or locally.
        TriggerFactory.getTriggers().reviewCreated(review);
        return review;
    }

    /**
     * Returns the count of Reviews this system currently has.
     * @return the count of reviews on this system
     */
    public int reviewCount()
    {
        return getObjectDataCount(ReviewData.class, engineImpl.createMap());
    }

    /**
     * Returns the count of reviews - who have a least one defect.
     * @return int - count of reviews.
     */
    public int reviewCountWithDefects()
    {
        Map criteria = engineImpl.createMap();
        // Counts distinct review ids among defects. A review without defects is never counted.
        return queryDistinctColumnCountCorrectMap(DefectData.class, criteria, "reviewId");
    }

    /**
     * Returns the count of Reviews this system currently has in the named Phase.
     * @param phase the phase in which to count reviews
     * @return the count of reviews on this system which are in the given phase
     */
    public int reviewCountInPhase(Phase phase)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("phaseId", phase.getDbCode());
        return getObjectDataCount(ReviewData.class, criteria);
    }

    /**
     * Find all the Reviews that were made from a particular Changelist.
     * @param maxResults the maximum number of Reviews to return
     * @param changelist the Changelist
     * @return the Reviews associated with changelist
     */
    public Collection<Review> reviewsFind(int maxResults, Changelist changelist)
    {
        if (null == changelist) {
            return Collections.emptyList();
        }

        Map criteria = engineImpl.createMap();
        criteria.put("changelistId", changelist.getId());
        // Reads at most 1000 links; maxResults is not applied here.
        Set<Integer> reviewIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class,
            criteria, "reviewId", 1000);

        Map<Integer, Review> reviewsById = loadByIds(ReviewData.class, reviewIds);
        return reviewsById.values();
    }

    /**
     * Find the Reviews matching a title and/or a SCM changelist name.
     *
     * @param maxResults the maximum number of Reviews to return
     * @param title the review title to search for
     * @param scmChangelistName the SCM changelist name to search for
     * @param scmConfig the SCM configuration, or null to search in all SCM configurations.
     * @return the list of Found Reviews
     */
    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig)
    {
        return reviewsFind(maxResults, title, scmChangelistName, scmConfig, null, null);
    }

    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig,
                                    User creator, Phase phase)
    {
        return reviewsFind(maxResults, title, scmChangelistName, scmConfig, creator, phase, null);
    }

    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig,
                                    User creator, Phase phase, GroupDescription group)
    {
        List<Integer> ids;
        if (engineProxy != null) {
            ids = engineProxy.reviewsFind(maxResults, title, scmChangelistName, scmConfig, creator, phase, group);
        } else {
            ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
            // A null argument is passed as null for that filter. The returned id order is kept in
            // the result list.
            IQueryResultStream queryResults = storedProcedures.queryReviews(maxResults, title, scmChangelistName,
                    (scmConfig == null) ? null : scmConfig.getId(), (creator == null) ? null : creator.getId(),
                    (phase == null) ? null : phase.getDbCode(), (group == null) ? null : group.getId());
            ids = QueryResultStreamUtils.queryToIdList(queryResults);
        }
        ArrayList<Review> reviews = new ArrayList<Review>(ids.size());
        for (Integer id : ids) {
            reviews.add(loadEngineObjectById(Review.class, id));
        }
        return reviews;
    }

    public int reviewsCount(String title, String scmChangelistName, ScmConfig scmConfig,
                            User creator, Phase phase, GroupDescription group)
    {
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        return storedProcedures.countReviews(title, scmChangelistName,
                (scmConfig == null) ? null : scmConfig.getId(),
                (creator == null) ? null : creator.getId(),
                (phase == null) ? null : phase.getDbCode(), (group == null) ? null : group.getId());
    }

    /**
     * Finds the reviews starting (creationDate) within the specific range, and (optionally)
     * those which are created by users whose logins match the creatorLike expression.
     * @param maxResults max number of results to return.
     * @param startDate the start date
     * @param endDate the end date
     * @param creatorLike a LIKE expression for matching user login or null
     * @return an array of the reviews, up to the max number, which match.
     */
    public Review[] reviewsFind(int maxResults, Date startDate, Date endDate, String creatorLike)
    {
        // Only the server has the data store. A client gets an empty array and a logged error
        // instead of an exception.
        if (engineData == null) {
            log.error("calling date-range reviewsFind() from client not supported!");
            return new Review[0];
        }
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        IQueryResultStream queryResults = storedProcedures.queryReviews(maxResults, startDate, endDate, creatorLike);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        Review[] result = new Review[rows.size()];
        for (int k = 0; k < result.length; ++k) {
            Object [] row = rows.get(k);
            // The first column is the review id. Casting through Number accepts any numeric type
            // the driver returns.
            int id = ((Number) row[0]).intValue();
            result[k] = loadEngineObjectById(Review.class, id);
        }
        return result;
    }

    /**
     * Find all Reviews, ordered by decreasing creation date.
     * @param maxResults the maximum number of Reviews to return
     * @param creator the User who created the reviews. If null, return all reviews
     * @param template the review template. If null, return all templates
     * @param includeInPlanning whether to include reviews in the planning phase in results
     * @return recent > old
     */
    public List<Review> reviewsFindRecent(int maxResults, User creator, ReviewTemplate template, boolean includeInPlanning)
    {
        // Eight entries is room for the at most four criteria below.
        Map criteria = engineImpl.createMap(8);
        if (creator != null) {
            criteria.put("creatorId", creator.getId());
        }
        if (template != null) {
            criteria.put("customFieldTemplateId", template.getId());
        }
        if (!includeInPlanning) {
            // Keeps only phases whose code is above PLANNING's. This depends on the ordering of
            // the phase codes.
            criteria.put("phaseId-greaterthan", Phase.PLANNING.getDbCode());
        }

        criteria.put("sort1_desc", 0);

        return queryObjectsSimpleCorrectMap(ReviewData.class, criteria, maxResults);
    }

    /**
     * Find reviews recently completed or cancelled for the specified user.
     * @param maxResults the maximum number of Reviews to return
     * @param user The user search condition
     * @return recent > old
     */
    public List<Review> reviewsFindUserFinishedRecently(int maxResults, User user)
    {
        // Each phase query may return up to maxResults, so up to twice that many assignments are
        // gathered before trimming.
        List<Assignment> assignments = new ArrayList<Assignment>(assignmentsFindByPhase(maxResults,
                                                            Phase.COMPLETED, user, null));
        assignments.addAll(assignmentsFindByPhase(maxResults, Phase.CANCELLED, user, null));
        // The set collapses reviews that have several matching assignments into one entry.
        HashSet<Review> reviews = new HashSet<Review>(assignments.size()*2);
        for (Assignment assignment : assignments) {
            Review review = assignment.getReview();
            reviews.add(review);
        }

        // Sort the reviews in reverse natural order
        List<Review> result = new ArrayList<Review>(reviews);
        Collections.sort(result);
        // Reversing the natural order puts the newest first, as the javadoc states.
        Collections.reverse(result);

        // Trim the result if it's longer than maxResults
        if (result.size() > maxResults) {
            // The sublist is copied so the returned list does not depend on the longer one.
            result = new ArrayList<Review>(result.subList(0, maxResults));
        }
        return result;
    }

    /**
     * Gets the ID of the biggest (in value) review ID in the system.
     * @return the max ID, or 0 in the client.
     */
    public Integer reviewGetBiggestId() {
        // Clients have no data store and receive 0 rather than an id.
        if (engineData == null) {
            log.error("calling reviewGetBiggestId() from client not supported!");
            return 0;
        }

        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        return sp.queryLargestReviewId();
    }

}

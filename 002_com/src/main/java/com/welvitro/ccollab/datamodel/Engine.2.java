package com.welvitro.ccollab.datamodel;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.collections.FastQueue;
import com.welvitro.collections.IterableIterator;
import com.welvitro.database.query.Query;
import com.welvitro.io.ContentBlob;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class Engine {

    private static final Log log = LogFactory.getLog(Engine.class);

    private HashMap<GroupDescription, List<User>> possibleReviewParticipantsCache = new HashMap<GroupDescription, List<User>>();
    private final IEngineImplementation engineImpl;
    private final IEngineImplementationProxy engineProxy;
    private final IEngineImplementationDataStore engineData;
    private SystemGlobals systemGlobals;
    private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;
    private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;


	public void createWithIdMulti(Class engineDataClass, List<? extends Map<?, ?>> initialData) {
		getImpl().createMulti(engineDataClass.getName(), initialData);
	}


    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    void save(EngineObjectBase<E,D> obj, boolean immediate) {
        if (obj == null) {
            getLog().warn("save: no object specified to save");
            return;
        }
        // A non-immediate save writes nothing unless the engine is in save-immediate mode.
        if (!immediate && !isInSaveImmediateMode()) {
            return;
        }
        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().error("save: invalid class: "  + obj.getRawData().getClass());
            return;
        }

        // The object is written first; then every metadata value cache saves the values attached
        // to it.
        cache.save(obj);

        for (MetaDataValueCache<?, ?> mdvCache : metaDataValueCaches.values()) {
            mdvCache.saveTarget(obj);
        }
    }

    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E, D>> 
    void refresh(EngineObjectBase<E,D> obj) {
        if (obj == null) {
            getLog().warn("refresh: no object specified to refresh");
            return;
        }

        // Pending changes are written out first so the reload below reads current data instead of
        // discarding unsaved edits.
        saveAll();

        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().error("save: invalid class: "  + obj.getRawData().getClass());
            return;
        }

        // Metadata values for the object are dropped before the object itself is reloaded.
        purgeMetaDataCachesForTarget(obj);
        cache.refresh(obj);

    }
    
    
    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void purgeFromCache(List<E> objs) {
        if (objs == null) {
            return;
        }
        
        // Null list entries are skipped. Metadata is purged even when no object cache matches the
        // class.
        for (E obj : objs) {
            if (obj == null) {
                continue;
            }
            
            DataObjectCache<E, D> cache = objectCaches.get(obj.getRawData().getClass());
            
            if (cache == null) {
                getLog().warn("No object cache found for " + obj.getRawData().getClass());
            } else {
                cache.purge(obj.getId());
            }
            
            purgeMetaDataCachesForTarget(obj);
        }
    }

    public static void refresh(List<? extends IEngineObject<?>> objs) {
        if (objs == null) {
            return;
        }
        
        for (IEngineObject<?> obj : objs) {
            if (obj == null) {
                continue;
            }
            
            obj.refresh();
        }
    }
    
    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    void deleteShallow(EngineObjectBase<E,D> obj) {
        if (obj == null) {
            getLog().warn("deleteShallow: no object specified to delete");
            return;
        }
        
        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().warn("No object cache found for " + obj.getRawData().getClass());
        } else {
            cache.deleteShallow(obj);
        }
    }

    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    E[] createDisconnectedCopy(E ... obj) {
    	// Null or empty input is returned unchanged. A missing cache returns null instead.
    	if (obj == null || obj.length == 0) {
    		return obj;
    	}
    	// The cache is chosen from the first element alone, so all objects passed in must share
    	// one data class.
    	DataObjectCache<E,D> cache = objectCaches.get(obj[0].getRawData().getClass());
        if (cache == null) {
            getLog().warn("createDisconnectedCopy: No object cache found for " + obj[0].getRawData().getClass());
            return null;
        }
        return cache.copyObjects(obj);
    }

    List queryData(int maxResults, Query query) {
        return getImplData().query(maxResults, query);
    }

    Object[] queryDataSingleton(Query query) {
        List list = queryData(1, query);

        // Null means no row matched. Otherwise each row is expected to be an Object[].
        if (list.size() == 0) {
            return null;
        }

        return (Object[]) list.get(0);
    }

    Object queryDataScalar(Query query) {
        Object[] row = queryDataSingleton(query);
        // Null covers both no matching row and a row with no columns.
        if (row == null || row.length == 0) {
            return null;
        }
        return row[0];
    }

    public <E extends EngineObjectBase<E,D>, D extends DataObjectBase<E,D>>
    List<E> queryObjectsByIds(Class<D> engineDataClass, Collection<Integer> ids) {
        DataObjectCache<E,D> cache = objectCaches.get(engineDataClass);
        if (cache == null) {
            getLog().error("loadByData: invalid class: "  + engineDataClass);
            return null;
        }

        // The result follows the iteration order of the map from the cache, not the order of ids.
        // An unknown class yields null rather than an empty list.
        Map<Integer, E> objects = cache.loadObjectsByIds(ids);
        return new ArrayList<E>(objects.values());
    }

    private <E extends EngineObjectBase<E,D>, D extends DataObjectBase<E,D>>
    List<E> queryObjectsByIdsNoCache(Class<D> engineDataClass, Collection<Integer> ids) {
        Map<String, Object> criteria = Collections.singletonMap("id-in", (Object) ids);
        // The limit is one more than the number of ids. For example, with 150 ids the limit is
        // 151, so the truncation warning fires only if more rows came back than ids were asked
        // for.
        return queryObjectsSimple(engineDataClass, criteria, ids.size()+1);
    }

    /**
     * Finds the objects given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the list of objects found
     */
    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
    List<E> queryObjectsSimple(Class<D> engineDataClass, Map<?, ?> criteria, int maxResults) {
        Map<String, ?> implCriteria = engineImpl.correctMap(criteria);
        return queryObjectsSimpleCorrectMap(engineDataClass, implCriteria, maxResults);
    }

    /**
     * Finds the objects given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the list of objects found
     */
    private <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
    List<E> queryObjectsSimpleCorrectMap(Class<D> engineDataClass, Map criteria, int maxResults) {
        return loadByData(engineDataClass, queryObjectsSimpleWithLogging(engineDataClass.getName(), criteria, maxResults));
    }

    private List<Map<String, Object>> queryObjectsSimpleWithLogging(String clazz, Map<?, ?> criteria, int maxResults) {
        List<Map<String, Object>> result = getImpl().queryObjectsSimple(clazz, criteria, maxResults);
        // The warning fires only when the limit is at least 100 and the result filled it. Small
        // limits, such as the 1 used by queryDataSingleton, never log.
        if (result != null && maxResults >= 100 && result.size() >= maxResults) {
            log.warn("Limiting database result to " + maxResults + " records for query on " + clazz + " of " + Strings.getDebugString(criteria));
        }
        return result;
    }

    /**
     * Finds the distinct objects in the given column given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the set of objects found
     */
    @SuppressWarnings("unused")
    private Set queryDistinctColumnCorrectMap(Class engineDataClass, Map criteria, String column, int maxResults) {
        Iterator<Map<String, Object>> iter = getObjectDataIterator(engineDataClass, criteria);

        HashSet hits = new HashSet();
        // maxResults caps the number of distinct values collected, not the number of rows read. A
        // missing column counts as a single null value.
        while (hits.size() < maxResults && iter.hasNext()) {
            Map<String, Object> data = iter.next();
            hits.add(data.get(column));
        }

        return hits;
    }

    @SuppressWarnings("unused")
    private int queryDistinctColumnCountCorrectMap(Class engineDataClass, Map criteria, String column) {
        Iterator iter = getObjectDataIterator(engineDataClass, criteria);

        HashSet hits = new HashSet();
        while (iter.hasNext()) {
            Map data = (Map) iter.next();
            hits.add(data.get(column));
        }
        return hits.size();
    }

    Query createQuerySimple(Class engineDataClass, Map criteria) {
        DataObjectCache cache = (DataObjectCache)objectCaches.get(engineDataClass);
        if (cache == null) {
            log.fatal("unknown class for createQuerySimple: " + engineDataClass.getName());
            log.info(Strings.getDebugString(objectCaches.keySet()));
            return null;
        }

        return cache.createQuerySimple(criteria);
    }


    /**
     * Determines the count of the objects of the specified class satisfying the criteria. No object instances
     * are instantiated during this call.
     *
     * @param engineDataClass of the instances to count
     * @param criteria to restrict the number of objects counted.
     * @return the count of instances satisfying the criteria.
     */
    public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass, Map criteria) {
        if (getImplData() != null) {
            try {
                List result = getImpl().queryObjectsSimple(engineDataClass.getName(), criteria, -99999);
                // The count is read from the "n" entry of the first row. An empty result or a
                // missing "n" is turned into an exception and handled below.
                if (result != null && result.size() != 0) {
                    Map row = (Map) result.get(0);
                    Number count = (Number) row.get("n");
                    if (count != null) {
                        return count.intValue();
                    }
                }
                throw new Exception("Illegal result: " + Strings.getDebugString(result));
            } catch (Exception e) {
                log.error("cannot load rows in " + engineDataClass.getName() + " with " + Strings.getDebugString(criteria), e);
                return 0;
            }
        } else {
            // With no data store, the count is produced by paging through every matching row,
            // which costs one query per 300 rows.
            Iterator iter = getObjectDataIterator(engineDataClass, criteria);
            int numRows = 0;
            while (iter.hasNext()) {
                iter.next();
                numRows++;
            }
            return numRows;
        }
    }

    /**
     * Determines the count of the objects in the backing store of the specified class.
     * No object instances are instantiated during this call.
     *
     * @param engineDataClass of the instances to count
     * @return the count of instances
     */
    public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass) {
        return getObjectDataCount(engineDataClass, new HashMap());
    }

    /**
     * Retrieves an iterator for the object data of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     * @return iterator for object data of engineDataClass
     */
    public Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria) {
        return getObjectDataIterator(engineDataClass, criteria, ObjectIdOrdering.ASCENDING, 300);
    }

    enum ObjectIdOrdering {
        ASCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            int getLatestId(int currentLatest, int proposedLatest) {
                return Math.max(currentLatest, proposedLatest);
            }
        },
        DESCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                // A lastId of 0 means nothing has been read yet, so the first descending query has
                // no upper bound and starts at the highest id.
                if (lastId > 0) {
                    criteria.put("id-lessthan", lastId);
                }
                criteria.put("sort1_desc", 0);
            }

            int getLatestId(int currentLatest, int proposedLatest) {
                // The first row sets the bound. After that the smallest id seen wins. For example,
                // a batch of ids 900 down to 601 leaves lastId at 601, and the next query asks for
                // id < 601.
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

    /**
     * Retrieves an iterator for the object data of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     * @param batchFetchSize  the number of rows to fetch from the database at once.
     * @return iterator for object data of engineDataClass
     */
    Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
        // The caller's criteria are copied because the iterator overwrites its id and sort entries
        // on every refill.
        Map implCriteria = engineImpl.createMap(criteria.size() * 2);
        implCriteria.putAll(criteria);
        return new ObjectDataIterator(this, engineDataClass.getName(), implCriteria, ordering, batchFetchSize);
    }

    private static class ObjectDataIterator implements Iterator<Map<String, Object>> {

        private final FastQueue<Map<String, Object>> mapQueue;
        private final Engine engine;
        private final String engineDataClass;
        private final Map criteriaCorrectMap;
        private int lastId;
        private final ObjectIdOrdering ordering;

        public ObjectDataIterator(Engine engine, String engineDataClass, Map criteriaCorrectMap, ObjectIdOrdering ordering, int fetchSize) {
            this.engine = engine;
            this.engineDataClass = engineDataClass;
            this.criteriaCorrectMap = criteriaCorrectMap;

            this.mapQueue = new FastQueue<Map<String, Object>>(fetchSize);
            this.ordering = ordering;
        }

        public boolean hasNext() {
            refillQueue();
            return mapQueue.size() > 0;
        }

        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return mapQueue.dequeue();
        }

        public void remove() {
            throw new UnsupportedOperationException(ObjectDataIterator.class.getName() + ".remove()");
        }

        @SuppressWarnings("unchecked")
        private void refillQueue() {
            // The database is only hit once the queue has drained. A refill that returns no rows
            // leaves the queue empty, and that is what ends the iteration.
            if (mapQueue.size() == 0) {
                // queue empty, refill
                ordering.setFilterAndOrder(criteriaCorrectMap, lastId);

                // Paging works by id rather than by offset. Each query asks for at most one
                // queue's worth of rows past the last id seen. For example, with ascending order
                // and a batch size of 300, the first query asks for id > 0. If that returns ids
                // 1..300, lastId becomes 300 and the next query asks for id > 300.
                List rows = engine.getImpl().queryObjectsSimple(engineDataClass, criteriaCorrectMap, mapQueue.capacity());
                Iterator iterRow = rows.iterator();
                // lastId only advances for rows that are actually enqueued, so a row cut off by
                // the capacity check is fetched again by the next query rather than skipped.
                while (mapQueue.size() < mapQueue.capacity() && iterRow.hasNext()) {
                    Map<String, Object> row = (Map<String, Object>) iterRow.next();
                    // Every row must carry a numeric "id"; a row without one fails here with a
                    // NullPointerException.
                    Number rowId = (Number) row.get("id");
                    lastId = ordering.getLatestId(lastId, rowId.intValue());

                    mapQueue.enqueue(row);
                }
            }
        }
    }


    /**
     * Retrieves an iterator for the objects of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     */
    static <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>>
    Iterator<E> getObjectIterator(Engine engine, Class<D> engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
        // Same copy as getObjectDataIterator, so the caller's map is never touched by paging.
        Map implCriteria = engine.engineImpl.createMap(criteria.size() * 2);
        implCriteria.putAll(criteria);
        return new ObjectFromDataIterator<D, E>(engine, engineDataClass, implCriteria, ordering, batchFetchSize);
    }

    /**
     * Retrieves an Iterable for the objects of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineObjectClass the type of objects to iterate over
     * @param criteria          to restrict the iterated objects are required to satisfy
     */
    private static <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>>
    Iterable<E> getObjectIterable(Engine engine, Class<D> engineObjectClass, Map criteria) {
        Iterator<E> objectIterator = Engine.getObjectIterator(engine, engineObjectClass, criteria, ObjectIdOrdering.ASCENDING, 300);
        return new IterableIterator<E>(objectIterator);
    }

    private static class ObjectFromDataIterator<D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> implements Iterator<E> {

        private final Engine engine;
        private final ObjectDataIterator iter;
        private final Class<D> engineDataClass;

        protected ObjectFromDataIterator(Engine engine, Class<D> engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
            this.engine = engine;
            this.engineDataClass = engineDataClass;
            iter = new ObjectDataIterator(engine, engineDataClass.getName(), criteria, ordering, batchFetchSize);
        }

        public E next() {
            Map<String, Object> data = iter.next();
            // Each row is turned into an object one at a time. An empty load breaks the
            // expectation of one object per row.
            List<E> objs = engine.loadByData(engineDataClass, Collections.singletonList(data));
            if (objs.isEmpty()) {
                throw new AssertionError("loadByData didn't return any values");
            }
            E obj = objs.get(0);
            return obj;
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public void remove() {
            // The underlying iterator does not support removal, so this always throws.
            iter.remove();
        }
    }

    /**
     * Creates an iterator for the data of the array of objects specified.
     *
     * @return iterator for data of objects specified
     */
    public Iterator<Map<String, Object>> getObjectDataIterator(IEngineObject[] objects) {
        return new ObjectDataArrayIterator(objects);
    }

    private static class ObjectDataArrayIterator implements Iterator<Map<String, Object>> {

        private final IEngineObject[] objects;
        private int nextIdx;

        public ObjectDataArrayIterator(IEngineObject[] objects) {
            this.objects = objects;
            nextIdx = 0;
        }

        public boolean hasNext() {
            return nextIdx < objects.length;
        }

        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            IEngineObject obj = objects[nextIdx++];
            // Each call builds a fresh map from the object's raw data, so changes to it do not
            // reach the object.
            Map<String, Object> data = new HashMap<String, Object>();
            obj.getRawData().toMap(data);
            return data;
        }

        public void remove() {
            throw new UnsupportedOperationException(ObjectDataArrayIterator.class.getName() + ".remove()");
        }
    }

    public void purgeCaches(boolean includeStatics) {
        getLog().debug("purgeCaches(" + includeStatics + ")");
        // Unsaved changes are written before the caches are cleared, so a purge does not lose
        // them.
        saveAll();
        // Clearing this forces the globals to be loaded again on next use.
        systemGlobals = null;
        if (includeStatics) {
            purgeVersionCaches();
            purgeMetaDataCaches();
            purgeScmCache();
            possibleReviewParticipantsCache.clear();
        }

        for (Iterator iter = objectCaches.values().iterator(); iter.hasNext();) {
            DataObjectCache cache = (DataObjectCache) iter.next();
            cache.purge(includeStatics);
        }
    }

    /**
     * Has any static object changed.
     *
     * @return <code>true</code> if a static object has changed, false otherwise
     */
    public boolean hasChangedStaticObject() {
        for (DataObjectCache cache : objectCaches.values()) {
            // Only non-dynamic caches count as static objects.
            if (cache.isDynamic) {
                continue;
            }
            if (cache.hadChange) {
                return true;
            }
        }
        return false;
    }

    public int getNumCachedObjects() {
        int total = 0;

        for (DataObjectCache cache : objectCaches.values()) {
            total += cache.getNumCachedObjects();
        }

        return total;
    }

    public void refreshViews() {
        // Views can only be refreshed where a local data store exists.
        if (getImplData() != null) {
            getImplData().getStoredProcedures().refreshViews();
            return;
        } else {
            throw new IllegalStateException("refreshViews() is not supported client-side");
        }
    }

    public void saveMulti(ContentBlob blob) throws IOException {
        // Through a proxy, the whole blob is uploaded in one call.
        if (getImplProxy() != null) {
            getImplProxy().uploadMulti(blob);
            return;
        }

        ILargeObjectStore store = getLargeObjectStore();

        // Content is keyed by md5, and keys already present in the store are not written again.
        for (String md5 : blob.keys()) {
            if (!store.exists(md5)) {
                store.save(md5, blob.stream(md5), new NullProgressMonitor());
            }
        }
    }

    private void forceLazyCalls() {
        if (getImplProxy() == null) {
            return;
        }
        getImplProxy().forceLazyCalls();
    }

    public void saveAll() {
        // Queued proxy calls are sent before the caches write, then the data store is flushed
        // last.
        forceLazyCalls();
        getLog().debug("save all");

        for (DataObjectCache cache : objectCaches.values()) {
            cache.saveAll();
        }

        if (engineData != null) {
            engineData.flush();
        }
    }

    public void close(boolean successful) {
        getLog().debug("close");

        if (engineData != null) {
            engineData.close(successful);
        }
    }

    public Map getConnectionInfo() {
        Map result = engineImpl.createMap();
        engineImpl.getInfo(result);
        return result;
    }

    public DatabaseCondition getDatabaseCondition() {

        if (engineData == null) {
            return DatabaseCondition.NOT_APPLICABLE;
        }

        int dbVersion = SystemGlobals.getDataVersion(this);
        // A version below 1 means the store was never set up. Any other version than the expected
        // one, older or newer, is reported as needing an upgrade.
        if (dbVersion < 1) {
            return DatabaseCondition.NOT_INITIALIZED;
        } else if (dbVersion != 829) {
            LicenseCode license = LicenseManager.getStoredLicenseCodeBootstrapped(this);
            // An upgrade the stored license does not allow is reported separately from a plain
            // upgrade.
            if (license != null && license.checkIllegalUpgrade() != null) {
                return DatabaseCondition.NEEDS_UPGRADE_BUT_NOT_LICENSED;
            }
            return DatabaseCondition.NEEDS_UPGRADE;
        } else {
            return DatabaseCondition.READY;
        }
    }

    public boolean upgradeDataStore(boolean fromScratch) throws Exception {
        getLog().info("upgradeDataStore(" + fromScratch + ")");

        // All caches, static ones included, are cleared before upgrading, so nothing cached from
        // the old layout survives.
        purgeCaches(true);

        if (engineData != null) {
            return SystemGlobals.upgradeSystem(this, fromScratch);
        } else {
            return engineProxy.upgradeDataStore(fromScratch);
        }
    }

    Activity activityCreate(Review review, User user, int startSecs, int initialDuration, Character code) {
        ActivityData data = new ActivityData();
        data.initialize(review, user, startSecs, initialDuration, code);
        return loadEngineObjectById(Activity.class, createHelper(data));
    }

    public Long activityTotalDuration(Date startDate, Date endDate, Character code) {
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        return sp.queryActivityTotalDuration(startDate, endDate, code);
    }

    public List<Activity> activitiesFind(int maxResults, Review review, User user, Character code) {
        Map<String, Object> criteria = engineImpl.createMap();
        // Null arguments add no filter; with all three null every activity matches up to
        // maxResults.
        if (review != null) {
            criteria.put("reviewId", getId(review));
        }
        if (user != null) {
            criteria.put("userId", getId(user));
        }
        if (code != null) {
            criteria.put("code", code);
        }
        return queryObjectsSimpleCorrectMap(ActivityData.class, criteria, maxResults);
    }

    public void appStateLogCurrentState() {
        // This runs only where a local data store exists.
        if (getImplData() == null) {
            throw new IllegalStateException("cannot invoke client-side");
        }

        AppStateData data = new AppStateData();
        data.initializeFromCurrentManagerSettings();

        createHelper(data);
    }

    Assignment assignmentCreate(Review review, User user, GroupDescription poolGroup, Role role) {
        // Every violated argument is collected into one message before throwing.
        if (review == null || (user == null && poolGroup == null) || role == null) {
            StringBuilder sb = new StringBuilder();
            if (review == null) {
                sb.append("Review must not be null");
            }
            if (user == null && poolGroup == null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("User and Review Pool Group must not both be null");
            }
            if (role == null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Role must not be null");
            }

            throw new IllegalArgumentException(sb.toString());
        }

        AssignmentData data = new AssignmentData();
        data.initialize(review, user, poolGroup, role);
        return loadEngineObjectById(Assignment.class, createHelper(data));
    }

    /**
     * Pool assignments, which have no user, and assignments that are not legal are excluded.
     */
    private static final Predicate<Assignment> PREDICATE_IS_REGULAR_ASSIGNMENT = new Predicate<Assignment>() {
        public boolean apply(Assignment assignment) {
            return assignment.isLegalAssignment() && (assignment.getUser() != null);
        }
    };

    public List<Assignment> assignmentsFind(
            int maxResults, Review review, User user) {
        // Filtering happens after the query limit is applied, so fewer than maxResults assignments
        // may be returned.
        return Lists.newArrayList(Iterables.filter(
                assignmentsFindRaw(maxResults, review, user, null, null, false),
                PREDICATE_IS_REGULAR_ASSIGNMENT
        ));
    }

}

package com.welvitro.ccollab.datamodel;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.collections.FastQueue;
import com.welvitro.collections.IterableIterator;
import com.welvitro.collections.Pair;
import com.welvitro.database.query.Query;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Engine
{
	//-------------------------------------------------------------------------
	//  functionality
	//-------------------------------------------------------------------------

	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsSimple(Class<D> engineDataClass, Map<?, ?> criteria, final int maxResults)
	{
		Map<String, ?> implCriteria = engineImpl.correctMap(criteria);
		return queryObjectsSimpleCorrectMap(engineDataClass, implCriteria, maxResults);
	}

	private <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsSimpleCorrectMap(Class<D> engineDataClass, Map criteria, final int maxResults)
	{
		return loadByData(engineDataClass, queryObjectsSimpleWithLogging(
				engineDataClass.getName(),
				criteria,
				maxResults));
	}

	private List<Map<String, Object>> queryObjectsSimpleWithLogging(String clazz, Map<?, ?> criteria, final int maxResults)
	{
		List<Map<String, Object>> result = getImpl().queryObjectsSimple(clazz, criteria, maxResults);
		// The warning only applies to limits of 100 or more. Small limits such as 1 are treated as
		// deliberate lookups, and hitting them is not logged.
		if (result != null && maxResults >= 100)
		{
			if (result.size() >= maxResults)
				log.warn("Limiting database result to " + maxResults + " records for query on " + clazz + " of " + Strings.getDebugString(criteria));
		}

		return result;
	}

	/**
	 * maxResults caps the number of distinct values, not the number of rows scanned. A null column
	 * value counts as one distinct value.
	 */
	private Set queryDistinctColumnCorrectMap(Class engineDataClass, Map criteria, String column, int maxResults)
	{
		Iterator<Map<String, Object>> iter = getObjectDataIterator(engineDataClass, criteria);
		HashSet hits = new HashSet();
		while (hits.size() < maxResults && iter.hasNext())
		{
			Map<String, Object> data = iter.next();
			hits.add(data.get(column));
		}
		return hits;
	}

	/**
	 * This scans every matching row with no limit and holds all distinct values in memory.
	 */
	private int queryDistinctColumnCountCorrectMap(Class engineDataClass, Map criteria, String column)
	{
		Iterator iter = getObjectDataIterator(engineDataClass, criteria);
		HashSet hits = new HashSet();

		while (iter.hasNext()) {
			Map data = (Map) iter.next();
			hits.add(data.get(column));
		}

		return hits.size();
	}

	Query createQuerySimple(Class engineDataClass, Map criteria)
	{
		DataObjectCache cache = objectCaches.get(engineDataClass);
		// An unregistered class is logged and yields null, not an exception.
		if (cache == null)
		{
			log.fatal("unknown class for createQuerySimple: " + engineDataClass.getName());
			log.info(Strings.getDebugString(objectCaches.keySet()));
			return null;
		}
		return cache.createQuerySimple(criteria);
	}

	public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass, Map criteria)
	{
		// on the server, ask for a single count row ("n") instead of
		// iterating over whole rows with getObjectDataIterator()
		if (getImplData() != null)
		{
			try
				{
				List result = getImpl().queryObjectsSimple(
					engineDataClass.getName(),
					criteria,
					-99999 /* request a count */);
				if (result == null || result.size() == 0)
					throw new Exception("Illegal result: " + Strings.getDebugString(result));

				Map row = (Map)result.get(0);

				Number count = (Number)row.get("n");
				if (count == null)
					throw new Exception("Illegal result: " + Strings.getDebugString(result));

				return count.intValue();
			}
			catch (Exception e)
			{
				log.error("cannot load rows in " + engineDataClass.getName() +
					" with " + Strings.getDebugString(criteria), e);

				return 0;
			}
		}

		// This is the client-side fallback. It counts by paging through every matching row, one
		// query per 300 rows.
		Iterator iter = getObjectDataIterator(engineDataClass, criteria);
		int numRows = 0;
		while (iter.hasNext())
		{
			iter.next();
			++numRows;
		}
		return numRows;
	}

	public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass)
	{
		return getObjectDataCount(engineDataClass, new HashMap());
	}

	public Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria)
	{
		return getObjectDataIterator(engineDataClass, criteria, Engine.ObjectIdOrdering.ASCENDING);
	}

	Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria, ObjectIdOrdering ordering)
	{
		// each iterator gets its own copy of the criteria, since it adds paging filters to it
		Map implCriteria = engineImpl.createMap(criteria.size() * 2);
		implCriteria.putAll(criteria);

		return new ObjectDataIterator(this,
			engineDataClass.getName(),
			implCriteria,
			ordering);
	}

	enum ObjectIdOrdering
	{
		ASCENDING {
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				// For ascending order the first page uses "id-greaterthan" 0, so the filter is
				// always present.
				criteria.put("id-greaterthan", lastId);
				criteria.put("sort1-asc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				return Math.max(currentLatest, proposedLatest);
			}
		},

		DESCENDING {
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				// A lastId of 0 means the first page, which has no upper bound. Later pages ask
				// for ids below the smallest id seen so far.
				if (lastId > 0)
					criteria.put("id-lessthan", lastId);

				criteria.put("sort1-desc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				// order-specific fencepost handling
				if (currentLatest == 0)
					return proposedLatest;

				return Math.min(currentLatest, proposedLatest);
			}
		};

		abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);
		abstract int getLatestId(int currentLatest, int proposedLatest);
	}

	/**
	 * A lazy, paged walk over raw rows. Each page is the next block of ids beyond the last one
	 * seen, in the chosen order, so rows are not repeated as long as ids are unique.
	 */
	private static class ObjectDataIterator implements Iterator<Map<String, Object>>
	{
		private final FastQueue<Map<String, Object>> mapQueue;
		private final Engine engine;
		private final String engineDataClass;
		private final Map criteriaCorrectMap;
		private int lastId;
		private final ObjectIdOrdering ordering;

		public ObjectDataIterator(Engine engine, String engineDataClass, Map criteriaCorrectMap, ObjectIdOrdering ordering)
		{
			this.engine = engine;
			this.engineDataClass = engineDataClass;
			this.criteriaCorrectMap = criteriaCorrectMap;
			this.mapQueue = new FastQueue<Map<String, Object>>(300);
			this.ordering = ordering;
		}

		public boolean hasNext()
		{
			refillQueue();
			return mapQueue.size() > 0;
		}

		public Map<String, Object> next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			return mapQueue.dequeue();
		}

		public void remove()
		{
			throw new UnsupportedOperationException(ObjectDataIterator.class.getName() + ".remove()");
		}

		/**
		 * The criteria map is rewritten before each page with the ordering's id bound and sort
		 * key. A page is only fetched once the queue is empty, and iteration ends when a fetch
		 * adds no rows. Each hasNext() on an exhausted iterator runs the query again.
		 */
		private void refillQueue()
		{
			if (mapQueue.size() == 0)
			{
				ordering.setFilterAndOrder(criteriaCorrectMap, lastId);

				// Asking for exactly the queue capacity of 300 rows means one fetch fills the
				// queue at most once.
				List rows = engine.getImpl().queryObjectsSimple(engineDataClass,
					criteriaCorrectMap,
					mapQueue.capacity());
				Iterator iterRow = rows.iterator();
				while (mapQueue.size() < mapQueue.capacity() && iterRow.hasNext())
				{
					Map<String, Object> row = (Map<String, Object>)iterRow.next();
					Number rowId = (Number)row.get("id");
					// Only enqueued rows advance lastId, so any rows past the queue's capacity
					// come back on the next page. For example, an ascending page of ids 1..300
					// leaves lastId at 300, and the next query asks for "id-greaterthan" 300.
					// Every row must carry a non-null "id".
					lastId = ordering.getLatestId(lastId, rowId.intValue());
					mapQueue.enqueue(row);
				}
			}
		}
	}

	private static <D extends DataObjectBase<E,D>, E extends EngineObjectBase<E, D>> Iterator<E> getObjectIterator(Engine engine, Class<D> engineDataClass, Map criteria, Engine.ObjectIdOrdering ordering)
	{
		// The criteria are copied for the same reason as in getObjectDataIterator: the paging
		// iterator writes into the map.
		Map implCriteria = engine.engineImpl.createMap(criteria.size() * 2);
		implCriteria.putAll(criteria);
		return new ObjectFromDataIterator<D,E>(engine, engineDataClass, implCriteria, ordering);
	}

	private static <D extends DataObjectBase<E,D>, E extends EngineObjectBase<E, D>> Iterable<E> getObjectIterable(Engine engine, Class<D> engineObjectClass, Map criteria)
	{
		Iterator<E> objectIterator = getObjectIterator(engine, engineObjectClass, criteria, Engine.ObjectIdOrdering.ASCENDING);
		return new IterableIterator<E>(objectIterator);
	}

	private static class ObjectFromDataIterator<D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> implements Iterator<E>
	{
		private final Engine engine;
		private final ObjectDataIterator iter;
		private final Class<D> engineDataClass;

		protected ObjectFromDataIterator(Engine engine, Class<D> engineDataClass, Map criteria, Engine.ObjectIdOrdering ordering)
		{
			this.engine = engine;
			this.engineDataClass = engineDataClass;
			this.iter = new ObjectDataIterator(engine, engineDataClass.getName(), criteria, ordering);
		}

		/**
		 * Each row is turned into an object with its own loadByData call, one row at a time.
		 */
		public E next()
		{
			Map<String, Object> data = iter.next();
			List<E> objs = engine.loadByData(engineDataClass, Collections.singletonList(data));
			if (objs.isEmpty())
				throw new AssertionError("loadByData didn't return any values");
			E obj = objs.get(0);
			return obj;
		}

		public boolean hasNext()
		{
			return iter.hasNext();
		}

		public void remove()
		{
			// This delegates to ObjectDataIterator, which always throws, so remove() is never
			// supported here.
			iter.remove();
		}
	}

	public Iterator<Map<String, Object>> getObjectDataIterator(IEngineObject[] objects)
	{
		return new ObjectDataArrayIterator(objects);
	}

	private static class ObjectDataArrayIterator implements Iterator<Map<String, Object>>
	{
		private final IEngineObject[] objects;
		private int nextIdx;

		public ObjectDataArrayIterator(IEngineObject[] objects)
		{
			this.objects = objects;
			nextIdx = 0;
		}

		public boolean hasNext()
		{
			return nextIdx < objects.length;
		}

		public Map<String, Object> next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			IEngineObject obj = objects[nextIdx++];
			// Each call builds a fresh map from the object's raw data, so callers may modify the
			// result.
			HashMap<String, Object> data = new HashMap<String, Object>();
			obj.getRawData().toMap(data);

			return data;
		}

		public void remove()
		{
			throw new UnsupportedOperationException(ObjectDataArrayIterator.class.getName() + ".remove()");
		}
	}

	public void purgeCaches(boolean includeStatics)
	{
		getLog().debug("purgeCaches(" + includeStatics + ")");

		// dump all content to the database, for safety

		this.saveAll();

		// flush singletons

		this.systemGlobals = null;

		// bust static caches

		if (includeStatics)
		{
			purgeVersionCaches();
			purgeMetaDataCaches();
			purgeScmCache();
		}

		// flush each object cache

		Iterator iter = objectCaches.values().iterator();
		while (iter.hasNext())
		{
			DataObjectCache cache = (DataObjectCache)(iter.next());
			cache.purge(includeStatics);
		}
	}

	public boolean hasChangedStaticObject()
	{
		// Only static (non-dynamic) caches that saw a change are counted.
		for (DataObjectCache cache : objectCaches.values())
			if (!cache.isDynamic && cache.hadChange)
				return true;

		return false;
	}

	public int getNumCachedObjects()
	{
		int total = 0;
		for (DataObjectCache cache : objectCaches.values())
			total += cache.getNumCachedObjects();

		return total;
	}

	public void refreshViews()
	{
		if (getImplData() != null)
			getImplData().getStoredProcedures().refreshViews();
		else
			throw new IllegalStateException("refreshViews() is not supported client-side");
	}

	public void saveAll()
	{
		getLog().debug("save all");

		for (DataObjectCache cache : objectCaches.values())
			cache.saveAll();

		if (engineData != null)
			engineData.flush();
	}

	public void close(boolean successful)
	{
		getLog().debug("close");

		if (engineData != null)
			engineData.close(successful);
	}

	public Map getConnectionInfo()
	{
		Map result = engineImpl.createMap();
		engineImpl.getInfo(result);

		return result;
	}

	public DatabaseCondition getDatabaseCondition()
	{
		// if no engine data, then not applicable -- can only happen from the client
		if (engineData == null)
		{
			return DatabaseCondition.NOT_APPLICABLE;
		}

		// A version below 1 means the store was never set up. Any other value except 614, higher
		// or lower, reports an upgrade. The license decides which upgrade state is returned.
		int dbVersion = SystemGlobals.getDataVersion(this);
		if (dbVersion < 1)
			return DatabaseCondition.NOT_INITIALIZED;
		else if (dbVersion != 614)
		{
			LicenseCode license = LicenseManager.getStoredLicenseCodeBootstrapped(this);
			if (license != null && license.checkIllegalUpgrade() != null)
				return DatabaseCondition.NEEDS_UPGRADE_BUT_NOT_LICENSED;
			else
				return DatabaseCondition.NEEDS_UPGRADE;
		}
		else
			return DatabaseCondition.READY;
	}

	public boolean upgradeDataStore(boolean fromScratch) throws Exception
	{
		getLog().info("upgradeDataStore(" + fromScratch + ")");

		// purge mappings

		this.purgeCaches(true);

		if (engineData != null)
			return SystemGlobals.upgradeSystem(this, fromScratch);
		else
			return engineProxy.upgradeDataStore(fromScratch);
	}

	//-------------------------------------------------------------------------
	//  activities
	//-------------------------------------------------------------------------

	Activity activityCreate(Review review, User user, int startSecs, int initialDuration, Character code)
	{
		ActivityData data = new ActivityData();
		data.initialize(review, user, startSecs, initialDuration, code);
		return loadEngineObjectById(Activity.class, createHelper(data));
	}

	public Long activityTotalDuration(Date startDate, Date endDate, Character code)
	{
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		return sp.queryActivityTotalDuration(startDate, endDate, code);
	}

	public List<Activity> activitiesFind(int maxResults, Review review, User user, Character code)
	{
		Map<String, Object> criteria = engineImpl.createMap();
		if (review != null)
			criteria.put("reviewId", getId(review));
		if (user != null)
			criteria.put("userId", getId(user));
		if (code != null)
			criteria.put("code", code);
		return queryObjectsSimpleCorrectMap(ActivityData.class, criteria, maxResults);
	}

	//-------------------------------------------------------------------------
	//  application state
	//-------------------------------------------------------------------------

	public void appStateLogCurrentState()
	{
		if (getImplData() == null)
			throw new IllegalStateException("cannot invoke client-side");

		AppStateData data = new AppStateData();
		data.initializeFromCurrentManagerSettings();
		createHelper(data);
	}

	//-------------------------------------------------------------------------
	//  assignments
	//-------------------------------------------------------------------------

	Assignment assignmentCreate(Review review, User user, Role role)
	{
		// Missing arguments are logged and give null, so callers must check the result.
		if (review == null || user == null || role == null)
		{
			getLog().warn("assignmentCreate: invalid arguments." +
				"  Review: " + review +
				" User: " + user +
				" Role: " + role);
			return null;
		}
		AssignmentData data = new AssignmentData();
		data.initialize(review, user, role);
		return loadEngineObjectById(Assignment.class, createHelper(data));
	}

	public List<Assignment> assignmentsFind(int maxResults, Review review, User user)
	{
		return assignmentsFind(maxResults, review, user, null);
	}

	List<Assignment> assignmentsFind(int maxResults, Review review, User user, AssignmentState actionCode)
	{
		return assignmentsFind(maxResults, review, user, actionCode, false);
	}

	List<Assignment> assignmentsFind(int maxResults, Review review, User user, AssignmentState actionCode, boolean newestFirst)
	{
		Map<String, Object> criteria = engineImpl.createMap();
		if (review != null)
			criteria.put("reviewId", getId(review));

		if (user != null)
			criteria.put("userId", getId(user));

		if (actionCode != null)
			criteria.put("actionCode", actionCode.toCharacter());

		if (newestFirst)
			criteria.put("sort1-desc", 0);

		// Illegal assignments are dropped after the limit is applied, so fewer than maxResults may
		// come back even when more legal ones exist. Removal happens on a copy, which leaves the
		// queried list untouched.
		List<Assignment> assignments = queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxResults);

		// filter out assignments that are not legal

		ArrayList<Assignment> result = new ArrayList<Assignment>(assignments);
		Iterator<Assignment> iter = result.iterator();
		while (iter.hasNext())
			if (!iter.next().isLegalAssignment())
				iter.remove();

		return result;
	}

	public List<Assignment> assignmentsFindByPhase(int maxResults, Phase phase, User user, AssignmentState actionCode)
	{
		// Without a phase, the simple criteria query is used. That path also works client-side,
		// unlike assignmentsFindGeneral.
		if (phase == null)
			return assignmentsFind(maxResults, null, user, actionCode);
		else
			return assignmentsFindGeneral(maxResults, phase, user, actionCode, false, null, null, false);
	}

	/**Finds stalled assignments.*/
	public List<Assignment> assignmentsFindStalled(int maxResults, Phase phase, AssignmentState actionCode,
			boolean onlyHoldsUpReview, Date noCommentsSince, Date noNotificationsSince, boolean sortOldestFirst)
	{
		return assignmentsFindGeneral(maxResults, phase, null, actionCode, onlyHoldsUpReview, noCommentsSince, noNotificationsSince, sortOldestFirst);
	}

	private List<Assignment> assignmentsFindGeneral(int maxResults, Phase phase, User user, AssignmentState actionCode,
			boolean onlyHoldsUpReview, Date noCommentsSince, Date noNotificationsSince, boolean sortOldestFirst)
	{
		if (engineData == null)
		{
			log.error("calling complex assignmentsFind() from client not supported!");
			return Collections.emptyList();
		}

		ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
		IQueryResultStream queryResults = storedProcedures.queryAssignments(maxResults,
				phase == null ? null : Integer.valueOf(phase.getDbCode()),
				user == null ? null : user.getId(),
				actionCode, onlyHoldsUpReview,
				noCommentsSince, noNotificationsSince, sortOldestFirst);

		List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);

		ArrayList<Assignment> result = new ArrayList<Assignment>(rows.size());
		for (Object[] row : rows)
		{
			// Column 0 of each row is the assignment id. Each assignment is then loaded one by
			// one.
			int id = ((Number)row[0]).intValue();
			result.add(loadEngineObjectById(Assignment.class, Integer.valueOf(id)));
		}

		return result;
	}

	List<Assignment> assignmentsFindForActionItems(int maxResults, User user)
	{
		if (getImplData() == null)
			throw new IllegalStateException("assignmentsFindForActionItems() can only be called on the server");

		return queryObjectsByIds(AssignmentData.class,
				QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryAssignmentDataForActionItems(maxResults, user.getId())));
	}

	public List<Pair<Role, User>> assignmentsRecent(int maxResults, User user, ReviewTemplate template, GroupDescription group)
	{
		List<Object[]> rows;
		if (getImplProxy() != null)
		{
			rows = getImplProxy().assignmentsRecentIds(maxResults, user, template, group);
		}
		else
		{
			// The server path reads user.getId(), so user must not be null here.
			ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
			IQueryResultStream queryResults = sp.queryAssignmentsRecent(maxResults, user.getId(), template, group);
			rows = QueryResultStreamUtils.resultsToList(queryResults);
		}

		List<Pair<Role, User>> results = new ArrayList<Pair<Role, User>>(rows.size());
		// Column 0 holds the role id and column 1 the user id.
		for (Object[] row : rows)
			results.add(Pair.of(loadEngineObjectById(Role.class, Integer.valueOf(((Number)row[0]).intValue())),
					loadEngineObjectById(User.class, Integer.valueOf(((Number)row[1]).intValue()))));

		return results;
	}

	//-------------------------------------------------------------------------
	//  changelists
	//-------------------------------------------------------------------------

	public Changelist changelistCreate(String scmIdentifier, Scm scm, String localGuid, Date date, String author, String comment)
	{
		return changelistCreate(scmIdentifier, scm, localGuid, date, author, comment, null);
	}

	public Changelist changelistCreate(String scmIdentifier, Scm scm, String localGuid, Date date, String author, String comment, String hostGuid)
	{
		if (hostGuid == null)
			hostGuid = engineImpl.getHostGuid();
		// The comment is cut to 16384 characters before it is stored or used to match an existing
		// changelist.
		comment = Strings.getLimitedLengthString(comment, 16384);

		ChangelistData data = new ChangelistData();
		data.initialize(scmIdentifier, scm, localGuid, date, author, comment, hostGuid);

		if (engineProxy != null)
		{
			Changelist changelist = loadEngineObjectById(Changelist.class, engineProxy.changelistCreate(
				data.scmIdentifier,
				data.scmId,
				data.localGuid,
				data.date,
				data.author,
				data.comment,
				data.hostGuid));
			// refresh() is called so the object reflects what the proxy stored, not local data.
			changelist.refresh();
			return changelist;
		}
		else
		{
			// reuse an existing matching changelist if there is one

			List<Changelist> changelists;
			// With an SCM identifier and no local guid, the date is left out of the match, so the
			// same changelist is reused even when its date differs.
			if (!StringUtils.isBlank(data.scmIdentifier) && StringUtils.isBlank(data.localGuid))
				changelists = changelistsFind(1, scm, data.scmIdentifier, data.localGuid, null, data.author, data.comment);
			else
				changelists = changelistsFind(1, scm, data.scmIdentifier, data.localGuid, data.date, data.author, data.comment);
			if (!changelists.isEmpty())
			{
				Changelist changelist = changelists.get(0);
				// A stored date-only value is replaced by the more precise new date, but an
				// existing time is never overwritten.
				if (SmartBearUtils.hasTimeComponentAnyTimezone(data.date) && !SmartBearUtils.hasTimeComponentAnyTimezone(changelist.getDate()))
				{
					changelist.setDate(data.date);
					changelist.save(true);
				}
				return changelist;
			}
			else
			{
				return loadEngineObjectById(Changelist.class, createHelper(data));
			}
		}
	}

	public Iterable<Changelist> changelistsFind(String scmIdentifier)
	{
		return getObjectIterable(this, ChangelistData.class, Collections.singletonMap("scmIdentifier", scmIdentifier));
	}

	public List<Changelist> changelistsFind(int maxResults, Scm scm, String scmIdentifier, String localGuid, Date date,
			String author, String comment)
	{
		if (scm == null && StringUtils.isBlank(localGuid))
			log.warn("changelistsFind called with neither scm nor local guid.  Results are ambiguous.");

		// Null arguments are left out of the criteria, so they match anything rather than only
		// nulls.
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

		return queryObjectsSimpleCorrectMap(ChangelistData.class, criteria, maxResults);
	}

	public Changelist changelistByLocalGuid(String localGuid)
	{
		List<Changelist> hits = changelistsFind(1, null, null, localGuid, null, null, null);
		// Returns null when no changelist has this local guid.
		return hits.size() == 1 ? hits.get(0) : null;
	}

	//-------------------------------------------------------------------------
	//  members
	//-------------------------------------------------------------------------

	private static final Log log = LogFactory.getLog(Engine.class);

	private final IEngineImplementation engineImpl;
	private final IEngineImplementationProxy engineProxy;
	private final IEngineImplementationDataStore engineData;
	private SystemGlobals systemGlobals;
	private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;

}

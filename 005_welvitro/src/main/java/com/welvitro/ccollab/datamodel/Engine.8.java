package com.welvitro.ccollab.datamodel;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;
import com.welvitro.collections.Pair;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryIn;
import com.welvitro.database.query.QueryList;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;
import com.welvitro.util.commons.ObjectUtils;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Engine
{

	private static final Log log = LogFactory.getLog(Engine.class);
	
	private final int engineId;

	private final IEngineImplementation engineImpl;

	static final Map<Class, DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();
	static final Map<Class, IDataObjectMapper> DATA_OBJECT_FIELD_MAPPERS = initializeDataObjectFieldMappers();

	/**
	 * Constructs a cache for the given data and engine classes.
	 */
	private <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> DataObjectCache<E, D> createDataObjectCache(
	        Class<D> dataClass, Class<E> engineClass, boolean isDynamic)
	{
		return new DataObjectCache<E, D>(dataClass, engineClass, isDynamic);
	}

	/**
	 * Per-class cache mapping each id to a single engine object. savedDataCache keeps the field
	 * values as they were last loaded or saved, and save() compares against them to decide what to
	 * write.
	 */
	private class DataObjectCache<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
	{

		public DataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic)
		{
			this.isDynamic = isDynamic;
			this.dataClass = dataClass;
			this.engineClass = engineClass;
			this.fieldInfo = DATA_OBJECT_FIELDS.get(dataClass);
			this.dataFieldMapper = DATA_OBJECT_FIELD_MAPPERS.get(dataClass);

			try
			{
				this.dataClassConstructor = dataClass.getConstructor(ArrayUtils.EMPTY_CLASS_ARRAY);
				try
				{
					this.engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass);
				}
				catch(NoSuchMethodException nsme)
				{
					// Fall back to a constructor taking the data superclass
					this.engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass.getSuperclass());
				}

				if(this.fieldInfo == null)
				{
					throw new AssertionError("DataObjectCache created without field info: " + dataClass.getName());
				}

				// The map is sized at twice the field count, for example 12 fields give 20 slots
				// plus headroom, so it does not rehash while being filled.
				this.dataMapInitialCapacity = fieldInfo.length * 2;

				try
				{
					Map<String, Comparable> modifiableDefaultData = new HashMap<String, Comparable>();

					D object = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataFieldMapper.toMap(object, modifiableDefaultData);
				}
				catch(InstantiationException ie)
				{
					log.fatal("Creating default data " + engineClass.getName(), ie);
				}
				catch(IllegalAccessException iae)
				{
					log.fatal("Creating default data " + engineClass.getName(), iae);
				}
				catch(IllegalArgumentException iae)
				{
					log.fatal("Creating default data " + engineClass.getName(), iae);
				}
				catch(InvocationTargetException e)
				{
					log.fatal("Creating default data " + engineClass.getName(), e);
				}
			}
			catch(NoSuchMethodException e)
			{
			}

		}

		/**
		 * Dynamic caches clear on every purge. Static ones clear only when includeStatic is true.
		 */
		public void purge(boolean includeStatic)
		{
			// Static caches are only cleared when explicitly requested
			if(isDynamic || includeStatic)
			{
				cache.clear();
				savedDataCache.clear();
			}
		}

		/**
		 * Removing the id from both maps means a later load reloads it and a later save writes
		 * every field.
		 */
		public void purge(Integer id)
		{
			cache.remove(id);
			savedDataCache.remove(id);
		}

		public DataFieldInfo[] getFields()
		{
			return fieldInfo;
		}

		public Query createQuerySimple(Map<String, Object> criteria)
		{
			Query query = new Query();
			IQueryExpression[] columns = query.appendColumns(fieldInfo);

			for(Map.Entry<String, Object> pair : criteria.entrySet())
			{
				String key = pair.getKey();
				Object value = pair.getValue();

				// Null criteria are ignored, so they do not add an IS NULL style condition.
				if(value == null)
				{
					continue;
				}

				String field = null;
				CriteriaType criteriaType = null;

				// EQUALS is excluded because its empty suffix would match every key. Types are
				// tried in declaration order and the first match wins. For example,
				// "size-greaterthan" gives field "size" and GREATER_THAN.
				for(CriteriaType type : CriteriaType.NON_TRIVIAL_TYPES)
				{
					if(key.endsWith(type.suffix))
					{
						field = key.substring(0, key.length() - type.suffix.length());
						criteriaType = type;

						break;
					}
				}

				if(criteriaType == null)
				{
					field = key;
					criteriaType = CriteriaType.EQUALS;
				}

				// columns is indexed in step with fieldInfo. A key naming no known field is
				// dropped without error.
				for(int k = 0; k < fieldInfo.length; k++)
				{
					if(fieldInfo[k].getName().equals(field))
					{
						criteriaType.addWhereClauses(query, columns[k], fieldInfo[k], value);

						break;
					}
				}
			}

			// The sort values are indexes into columns, i.e. positions in fieldInfo, not field
			// names. Ascending takes precedence when both are given.
			Integer sort1_asc_column = (Integer)criteria.get("sort1-asc");
			Integer sort1_desc_column = (Integer)criteria.get("sort1_desc");

			if(sort1_asc_column != null)
			{
				query.appendOrderByAsc(columns[sort1_asc_column]);
			}
			else if(sort1_desc_column != null)
			{
				query.appendOrderByDesc(columns[sort1_desc_column]);
			}

			return query;
		}

		/**
		 * Reconstitutes the underlying <code>dataClass</code> and
		 * <code>engineClass</code> objects.
		 * 
		 * @param id
		 *            ID of object to load
		 * @return the loaded object, or null if it cannot be loaded
		 */
		public E loadObjectById(Integer id)
		{
			// A cache hit returns the same instance every time. Nothing is cached when the row is
			// missing, empty or invalid.
			E obj = cache.get(id);

			if(obj != null)
			{
				return obj;
			}

			try
			{
				D data = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
				Map map = engineImpl.loadById(data.getClass().getName(), id);

				/* Safely handle being asked to load a nonexistent or deleted object */
				if((map == null) || map.isEmpty())
				{
					return null;
				}

				data.fromMap(map, dataFieldMapper);

				if(!data.isValid())
				{
					return null;
				}

				obj = engineClassConstructor.newInstance(Engine.this, data);
				store(obj);
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}

			return obj;
		}

		/**
		 * Loads objects corresponding to the <code>ids</code> collection,
		 * specified by <code>dataClass</code>
		 * 
		 * @param ids
		 *            IDs to load
		 * @return id :: obj map
		 */
		public Map<Integer, E> loadObjectsByIds(Collection<Integer> ids)
		{
			HashSet<Integer> idsToLoad = new HashSet<Integer>();
			HashMap<Integer, E> result = new HashMap<Integer, E>();

			// Cached ids are returned as is. Only the misses go to the database, in one query that
			// does not go through this cache.
			for(Integer id : ids)
			{
				E obj = cache.get(id);

				if(obj != null)
				{
					result.put(id, obj);
				}
				else
				{
					idsToLoad.add(id);
				}
			}

			if(!idsToLoad.isEmpty())
			{
				List<? extends IEngineObject> objs = queryObjectsByIdsNoCache(dataClass, idsToLoad);

				for(IEngineObject obj : objs)
				{
					((HashMap)result).put(obj.getId(), (EngineObjectBase)obj);
				}
			}

			return result;
		}

		public boolean refresh(EngineObjectBase<E, D> obj)
		{
			// This is an exact class match, so subclasses of engineClass are rejected too.
			if(!obj.getClass().equals(engineClass))
			{
				throw new IllegalArgumentException("Asked to refresh the wrong sort of object.  Object is type '"
				        + obj.getClass() + "' but this cache handles '" + engineClass + "'");
			}

			@SuppressWarnings("unchecked")
			D data = (D)obj.getRawData();
			Map map = engineImpl.loadById(data.getClass().getName(), obj.getId());

			// The row no longer exists, so the object is dropped from both caches.
			if((map == null) || map.isEmpty())
			{
				purge(obj.getId());

				return false;
			}
			else
			{
				data.fromMap(map, dataFieldMapper);

				if(!data.isValid())
				{
					log.error("Data loaded from engineImpl for object '" + obj.getId() + "' is invalid");

					return false;
				}

				store((E)obj);

				return true;
			}
		}

		/**
		 * Loads and POJO-izes the data objects for the collection of
		 * <code>Map<String, Object></code>es.
		 * 
		 * @param data
		 *            maps representing data objects which have already been
		 *            loaded
		 * @return entity objects corresponding to the supplied data, in the
		 *         same order
		 */
		public final List<E> loadObjectsByData(List<? extends Map<String, Object>> data)
		{
			try
			{
				List<E> engineObjects;

				if(data == null)
				{
					log.error("loadObjectsByData called with null array.");
					engineObjects = Collections.emptyList();
					data = Collections.emptyList();
				}
				else
				{
					engineObjects = new ArrayList<E>(data.size());
				}

				List<E> objectsToStore = new ArrayList<E>(engineObjects.size());

				for(Map<String, Object> map : data)
				{
					Object mappedId = map.get("id");

					if(mappedId == null)
					{
						log.error("Attempt to load object from data with no id: " + Strings.getDebugString(map));
					}
					else if(!(mappedId instanceof Number))
					{
						log.error("Attempt to load object from data with bad id type: "
						        + mappedId.getClass().getName() + "  " + Strings.getDebugString(map));
					}

					// An already cached object keeps its in-memory state. The incoming map is not
					// applied to it and is only compared when debug logging is on.
					E obj = cache.get(mappedId);

					if(obj == null)
					{
						D dataObject = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
						dataObject.fromMap(map, dataFieldMapper);
						obj = engineClassConstructor.newInstance(Engine.this, dataObject);

						objectsToStore.add(obj);
					}
					else
					{
						if(log.isDebugEnabled())
						{
							// Compare in-memory object with incoming data - if
							// different, we may be blasting in-memory changes.
							// Only built when debug logging is enabled.
							Map<String, Comparable> currMap = new HashMap<String, Comparable>();
							obj.getRawData().toMap(currMap);

							if(!isEqualForRawDataModelValues(currMap, map))
							{
								log.debug("BLASTING IN-MEMORY CHANGES: " + ObjectUtils.identityToString(obj)
								        + "\n\nCurrent:\n" + Strings.getDebugString(currMap) + "\n\nNew:\n"
								        + Strings.getDebugString(map) + "\n",
								        new Exception("look at this loverly stack trace!"));
							}
						}
					}

					// The result keeps the input order and reuses cached instances where they
					// exist.
					engineObjects.add(obj);
				}

				// New objects are stored in one batch after the loop, so overrides such as
				// MetaDataValueCache can load related data in a single query.
				store(objectsToStore);

				return engineObjects;
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
		}

		public E[] copyObjects(E[] objs)
		{
			try
			{
				@SuppressWarnings("unchecked")
				E[] results = (E[])Array.newInstance(engineClass, objs.length);

				// One map is reused for every object and cleared each time. The copies are fresh
				// instances and are not put into the cache.
				Map map = engineImpl.createMap(dataMapInitialCapacity);

				for(int k = 0; k < results.length; k++)
				{
					map.clear();
					dataFieldMapper.toMap(objs[k].getRawData(), map);

					D dataObject = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataObject.fromMap(map, dataFieldMapper);
					results[k] = engineClassConstructor.newInstance(Engine.this, dataObject);
				}

				return results;
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
		}

		public void save(EngineObjectBase<E, D> obj)
		{
			if(obj == null)
			{
				return;
			}

			int numFields = fieldInfo.length;

			Comparable[] currData = new Comparable[numFields];

			dataFieldMapper.toFieldArray(obj.getRawData(), currData);

			Comparable[] storedData = savedDataCache.get(obj.getId());

			boolean saveAll = true;
			Set<DataFieldInfo> modifiedFields = new HashSet<DataFieldInfo>();

			// With no snapshot nothing can be compared, so every field is written.
			if(storedData == null)
			{
				getLog().warn("Don't have stored data for object ID " + obj.getId() + " of " + obj.getClass());
			}
			else
			{
				boolean hasChanged = false;

				// A partial save is the default once a snapshot exists. It is upgraded to a full
				// save only by a changed field that is not looselyConsistent.
				saveAll = false;
				// Field 0 is the id, so comparison starts at 1
				for(int f = 1; f < fieldInfo.length; f++)
				{
					DataFieldInfo field = fieldInfo[f];
					// A field counts as modified when this condition holds. Only those fields are
					// collected, and any one that is not looselyConsistent forces a full-row save.
					if(storedData[f] != currData[f] || CompareUtils.compareObjects(storedData[f], currData[f]) != 0)
					{
						hasChanged = true;

						modifiedFields.add(field);
						if(!field.looselyConsistent)
						{
							saveAll = true;
						}
					}
				}

				// Nothing differs from the snapshot, so nothing is written and hadChange is left
				// as it was.
				if(!hasChanged)
				{
					return;
				}
			}

			Map currDataMap = engineImpl.createMap(dataMapInitialCapacity);
			dataFieldMapper.toMap(obj.getRawData(), currDataMap);

			if(saveAll)
			{
				engineImpl.save(dataClass.getName(), currDataMap);
			}
			else
			{
				Map saveMap = engineImpl.createMap(dataMapInitialCapacity);
				for(DataFieldInfo field : modifiedFields)
				{
					saveMap.put(field.getName(), currDataMap.get(field.getName()));
				}

				// The partial map carries only changed fields, so the id is added for the engine
				// to know which row to update.
				saveMap.put("id", currDataMap.get("id"));

				engineImpl.save(dataClass.getName(), saveMap);
			}

			hadChange = true;

			// The snapshot is replaced after writing, so the next save compares against what was
			// just written.
			savedDataCache.put(obj.getId(), currData);
		}

		public void saveAll()
		{
			Iterator<E> iterObj = cache.values().iterator();

			while(iterObj.hasNext())
			{
				E obj = iterObj.next();
				save(obj);
			}

			// Everything cached has been saved, so clear the change flag
			hadChange = false;
		}

		public int getNumCachedObjects()
		{
			return cache.size();
		}

		public Collection<E> getCachedObjects()
		{
			return cache.values();
		}

		/**
		 * The cache entry is dropped before the engine delete.
		 */
		public void deleteShallow(EngineObjectBase<E, D> obj)
		{
			purge(obj.getId());
			engineImpl.delete(dataClass.getName(), obj.getId());

			hadChange = true;
		}

		/**
		 * Adds an object to the cache
		 * 
		 * @param obj
		 *            object to cache
		 */
		protected void store(E obj)
		{
			if(obj.getId() == null)
			{
				getLog().error(
				        "Attempt to cache object instance with no id:  " + dataClass.getName() + " "
				                + obj.getRawData().toString(), new Exception());
			}

			cache.put(obj.getId(), obj);

			// This array becomes the save() baseline. Index 0 is the id, which is why save()
			// starts comparing at 1.
			Comparable[] data = new Comparable[fieldInfo.length];

			this.dataFieldMapper.toFieldArray(obj.getRawData(), data);

			if(data[0] == null)
			{
				getLog().error(
				        "Attempt to cache object data with no id:  " + dataClass.getName() + " "
				                + obj.getRawData().toString() + "\nMap is: " + Strings.getDebugString(data),
				        new Exception());
			}

			this.savedDataCache.put(obj.getId(), data);
		}

		/**
		 * Adds objects to the cache
		 * 
		 * @param objs
		 *            objects to cache
		 */
		protected void store(Collection<E> objs)
		{
			for(E obj : objs)
			{
				store(obj);
			}
		}

		private void logDebug_unused(String message)
		{
			log.info(engineId + ": " + message);
		}

		private final HashMap<Integer, E> cache = new HashMap<Integer, E>();
		private final HashMap<Integer, Comparable<?>[]> savedDataCache = new HashMap<Integer, Comparable<?>[]>();
		private final Class<D> dataClass;
		private final Class<E> engineClass;
		private Constructor<D> dataClassConstructor;
		private Constructor<E> engineClassConstructor;

		private final DataFieldInfo[] fieldInfo;

		private final IDataObjectMapper dataFieldMapper;
		private int dataMapInitialCapacity;

		private final boolean isDynamic;
		boolean hadChange = false;
	}

	private final class MetaDataValueCache<D extends MetaDataValueDataBase<D, T>, T> extends
	        DataObjectCache<MetaDataValue<D, T>, D>
	{
		public MetaDataValueCache(Class<D> dataClass, Class<MetaDataValue<D, T>> engineClass)
		{
			super(dataClass, engineClass, true);
		}

		/**
		 * Also clears the by-target index so it never refers to purged objects.
		 */
		@Override
		public void purge(boolean includeStatic)
		{
			super.purge(includeStatic);

			cacheByTarget.clear();
		}

		@Override
		public void purge(Integer id)
		{
			super.purge(id);

			Iterator<Set<MetaDataValue<D, T>>> cacheItr = cacheByTarget.values().iterator();

			while(cacheItr.hasNext())
			{
				Set<MetaDataValue<D, T>> targetCache = cacheItr.next();
				Iterator<MetaDataValue<D, T>> mdvItr = targetCache.iterator();

				while(mdvItr.hasNext())
				{
					if(mdvItr.next().getId().equals(id))
					{
						// Removes the whole target entry rather than leaving an empty set behind.
						// It returns after the first match, so an id is expected to belong to only
						// one target set.
						if(targetCache.size() > 1)
						{
							mdvItr.remove();
						}
						else
						{
							cacheItr.remove();
						}

						return;
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void purgeTarget(EngineObjectBase target)
		{
			purgeTarget(target == null ? null : target.getId(), target == null ? null : target.getClass());
		}

		public void purgeTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

			if(cacheByTarget.containsKey(target))
			{
				for(MetaDataValue<D, T> mdv : cacheByTarget.get(target))
				{
					// The whole cacheByTarget entry is removed below
					super.purge(mdv.getId());
				}

				cacheByTarget.remove(target);
			}
		}

		@SuppressWarnings("unchecked")
		public void saveTarget(EngineObjectBase target)
		{
			saveTarget(target == null ? null : target.getId(), target == null ? null : target.getClass());
		}

		/**
		 * Saves only the values already cached for this target. A target with no entry does
		 * nothing.
		 */
		public void saveTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

			if(cacheByTarget.containsKey(target))
			{
				for(MetaDataValue<D, T> mdv : cacheByTarget.get(target))
				{
					super.save(mdv);
				}
			}
		}

		/**
		 * Indexes the value by its target id and the target type taken from its description. This
		 * costs one description lookup per value.
		 */
		@Override
		protected void store(MetaDataValue<D, T> mdv)
		{
			super.store(mdv);

			MetaDataDescription mdd = (MetaDataDescription)loadById(MetaDataDescriptionData.class,
			        mdv.getMetaDataDescriptionId());
			// If the description cannot be loaded, the value is filed under a target with a null
			// type.
			MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(), (mdd == null) ? null : mdd
			        .getTargetType());

			if(!cacheByTarget.containsKey(target))
			{
				cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
			}

			cacheByTarget.get(target).add(mdv);
		}

		@Override
		protected void store(Collection<MetaDataValue<D, T>> mdvs)
		{
			// Calls the base store directly so the per-object override, which loads one
			// description each, is skipped. The descriptions are then fetched in a single
			// loadByIds call below.
			for(MetaDataValue mdv : mdvs)
			{
				super.store(mdv);
			}

			Set<Integer> descriptionIds = new HashSet<Integer>(mdvs.size());

			for(MetaDataValue mdv : mdvs)
			{
				descriptionIds.add(mdv.getMetaDataDescriptionId());
			}

			Map<Integer, ? extends IEngineObject<MetaDataDescriptionData>> mdds = loadByIds(
			        MetaDataDescriptionData.class, descriptionIds);

			for(MetaDataValue mdv : mdvs)
			{
				MetaDataDescription mdd = (MetaDataDescription)mdds.get(mdv.getMetaDataDescriptionId());
				MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(), (mdd == null) ? null : mdd
				        .getTargetType());

				if(!cacheByTarget.containsKey(target))
				{
					cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
				}

				cacheByTarget.get(target).add(mdv);
			}
		}

		private final Map<MetaDataValueTarget, Set<MetaDataValue<D, T>>> cacheByTarget = new HashMap<MetaDataValueTarget, Set<MetaDataValue<D, T>>>();
	};

	private static final class MetaDataValueTarget extends Pair<Integer, Class<? extends EngineObjectBase>>
	{
		public MetaDataValueTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			super(targetId, targetType);
		}
	}

	/**
	 * For every {@link User} created, insert a group membership for the
	 * built-in 'all users' group.
	 */
	static final class BuiltInGroupsTriggers extends TriggersAdapter
	{
		@Override
		public void userCreated(User user)
		{
			GroupDescription allUsers = user.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);

			GroupUsersData data = new GroupUsersData();
			data.initialize(allUsers, user);

			user.getEngine().createHelper(data);
		}
	}

	private enum CriteriaType
	{
		GREATER_THAN("-greaterthan")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.GREATER_THAN, fieldInfo.getType() == String.class));
			}
		},
		LESS_THAN("-lessthan")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.LESS_THAN, fieldInfo.getType() == String.class));
			}
		},
		IN("-in")
		{
			@SuppressWarnings("unchecked")
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				Iterable values;

				// Accepts an Object[] or an Iterable. A primitive array or any other type throws
				// ClassCastException from the casts.
				if(value.getClass().isArray())
				{
					values = Arrays.asList((Object[])value);
				}
				else
				{
					values = (Iterable<?>)value;
				}

				QueryList inList = new QueryList();

				for(Object v : values)
				{
					inList.append(Query.getConstant(v, fieldInfo));
				}

				query.appendWhereClause(new QueryIn(column, inList));
			}
		},
		EQUALS("")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.EQUAL, fieldInfo.getType() == String.class));
			}
		};

		final String suffix;

		CriteriaType(String suffix)
		{
			this.suffix = suffix;
		}

		abstract void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value);

		/**
		 * Built once from values() without EQUALS, keeping declaration order for the suffix scan.
		 */
		private static CriteriaType[] getNonTrivialTypes()
		{
			CriteriaType[] types = CriteriaType.values();
			types = (CriteriaType[])ArrayUtils.removeElement(types, CriteriaType.EQUALS);

			return types;
		}

		static final CriteriaType[] NON_TRIVIAL_TYPES = getNonTrivialTypes();
	}
}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.internal.DynamicDataObjectMapper;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Engine {
	private static final Log log = LogFactory.getLog(Engine.class);
	
	private final IEngineImplementation engineImpl;
	private final int engineId;
	
	
	/**
	 * Null-valued defaults are dropped, so fromMap only receives fields that have a default set.
	 */
	public void saveDefaultReviewCustomFields(final Review review) {
		MetaDataObject customFieldsDefault = review.getTemplate().getUserDefinedReviewFieldDefaults();
		Map<String, Object> allFields = new HashMap<String,Object>();
		Map<String, Object> validDefaults = new HashMap<String,Object>();
		
		customFieldsDefault.toMap(allFields);
		for(String key : allFields.keySet()) {
			if(allFields.get(key)!=null) {
				validDefaults.put(key, allFields.get(key));
			}
		}
		
		review.getUserDefinedFields().fromMap(validDefaults);
	}
	
	public void saveDefaultParticipantCustomFields(final Review review, final User participant) {
		MetaDataObject defaults = review.getTemplate().getUserDefinedParticipantFields(review);
		Map<String,Object> map = new HashMap<String,Object>();
		
		defaults.toMap(map);
		// For each key, a non-null per-user value for this participant is written back through
		// setPerUserObject on the same defaults object.
		for(String key : map.keySet()) {
			Object mdd = defaults.getPerUserObject(key, participant);
			if(mdd !=null) {
				defaults.setPerUserObject(key, mdd, participant);
			}
		}
	}
	
	public void saveDefaultDefectCustomFields(final Defect defect) {
		MetaDataObject defaults = defect.getReview().getTemplate().getUserDefinedDefectFieldDefaults();
		Map<String, Object> allFields = new HashMap<String,Object>();
		Map<String, Object> validDefaults = new HashMap<String,Object>();
		
		defaults.toMap(allFields);
		for(String key : allFields.keySet()) {
			if(allFields.get(key)!=null && !validDefaults.containsKey(key)) {
				validDefaults.put(key, allFields.get(key)); 
			}
		}
		
		defect.getUserDefinedFields().fromMap(validDefaults);
	}
	
	private boolean modeSaveImmediate = true;
	
	private String externalUrl;
	
	private final Map<Class<? extends DataObjectBase>,DataObjectCache> objectCaches;
	private final Map<Class<? extends MetaDataValueDataBase>,MetaDataValueCache> metaDataValueCaches;
	
	private static final AtomicInteger nextGlobalEngineId = new AtomicInteger(1);
	private static final Map<GroupDescription.GroupType,Integer> builtInGroupIdCache = new ConcurrentHashMap<GroupDescription.GroupType, Integer>();
	private static final ConcurrentHashMap<Integer,Object> pageCoordinateLockMap = new ConcurrentHashMap<Integer,Object>();
	
	public static final Date MIN_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), Calendar.JANUARY, 1);
	public static final Date MAX_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(2020), Calendar.JANUARY, 1);

	static final Character CHAR_N = 'N';
	static final Character CHAR_Y = 'Y';
	
	private static final int ALL_ROWS = 0;
	
	private static final String QUERY_CRITERIA_SUFFIX_GREATER_THAN = "-greaterthan";
	private static final String QUERY_CRITERIA_SUFFIX_LESS_THAN = "-lessthan";
	private static final String QUERY_CRITERIA_SUFFIX_IN = "-in";
	private static final String QUERY_CRITERIA_SUFFIX_NOT_IN = "-notin";
	private static final String QUERY_CRITERIA_SUFFIX_LIKE = "-like";
	/**
	 * These exact strings must be used as keys. Note that ascending uses "-" and descending uses
	 * "_".
	 */
	private static final String QUERY_CRITERIA_SORT_ASC = "sort1-asc";
	private static final String QUERY_CRITERIA_SORT_DESC = "sort1_desc";
	
	
	
	/**
	 * Regular means legal and having a user; the next predicate drops the user requirement.
	 */
	private static final  Predicate<Assignment> PREDICATE_IS_REGULAR_ASSIGNMENT = new Predicate<Assignment>(){

		@Override
		public boolean apply(Assignment assignment) {
			return assignment.isLegalAssignment() && assignment.getUser() != null;
		}
		
	};
	
	private static final  Predicate<Assignment> PREDICATE_IS_LEGAL_ASSIGNMENT = new Predicate<Assignment>(){
		@Override
		public boolean apply(Assignment assignment) {
			return assignment.isLegalAssignment();
		}
	};
	
	private Integer createHelper(DataObjectBase data) {
		Map map = engineImpl.createMap(40);
		data.toMap(map);
		return engineImpl.create(data.getClass().getName(), map);
	}
	
	/**
	 * A null or invalid object yields 0, never null.
	 */
	private static Integer getId(IEngineObject<?> obj) {
		if (obj!=null && obj.getRawData().isValid()) {
			return obj.getId();
		} else {
			return 0;
		}
	}

	/**
	 * This is a live Guava view. Ids are read on each access, so later changes to objs show
	 * through, and a null element fails only when it is read.
	 */
	public static Collection<Integer> getIds(Collection<? extends IEngineObject<?>> objs) {
		return Collections2.transform(objs, new Function<IEngineObject<?>, Integer>(){
			@Override
			public Integer apply(IEngineObject<?> from) {
				return from.getId();
			}
		});
	}
	
	private static final Map<Class, DataFieldInfo[]> initializeDataObjectFields() {
		final Map<Class, DataFieldInfo[]> result = new HashMap<Class, DataFieldInfo[]>();
		for (Class dataClass : ALL_DATA_CLASSES) {
			final Field[] dataFields = dataClass.getFields();
			DataObjectBase dataObject = createDataObject(dataClass);
			Map<String, DataValidator> fieldValidators=new HashMap<String, DataValidator>();
			dataObject.getValidators(fieldValidators);

			// This counts every public field, serialized or not. A class with 21 fields throws
			// here, which fails Engine's static initialization.
			if (dataFields.length>20) {
				throw new IllegalArgumentException("Increase Engine.MAX_NUM_DATA_FIELDS to at least: "+dataFields.length);
			}
			final ArrayList<DataFieldInfo>fieldInfos=new ArrayList<DataFieldInfo>(dataFields.length);
			for (Field dataField : dataFields) {
				// Only serialized fields get an entry, so fieldInfo can be shorter than
				// dataFields.
				if (DataObjectBase.isSerializedField(dataField)) {
					try {
						fieldInfos.add(new DataFieldInfo(dataClass, dataField, fieldValidators.get(dataField.getName()), dataField.get(dataObject), dataField.isAnnotationPresent(LooseConsistency.class)));
					} catch (IllegalAccessException e) {
						log.fatal("Got exception loading default value from data bean",e);
					}
				}
			}
			DataFieldInfo[] fieldInfo=fieldInfos.toArray(new DataFieldInfo[fieldInfos.size()]);

			boolean hasId=false;
			for (Field dataField : dataFields) {
				if (dataField.getName().equals("id")) {
					hasId=true;
					break;
				}
			}
			// A missing id is only logged. No swap happens, and index 0 then holds some other
			// field that save() never compares.
			if (!hasId) {
				log.error("Data class has no id, so it cannot be cached: "+dataClass.getName());
			}
			
			// Move the "id" field to the first position
			for(int f = 1; f < fieldInfo.length; ++f) {
				// save() and store() treat index 0 as the id, so this swap must run before the
				// array is published.
				if(fieldInfo[f].getName().equals("id")) {
					DataFieldInfo tem = fieldInfo[0];
					fieldInfo[0] = fieldInfo[f];
					fieldInfo[f] = tem;
					break;
				}
			}
			
			result.put(dataClass, fieldInfo);
		}
		return UnmodifiableFastFactory.unmodifiableMap(result);
	}
	
	private static final Map<Class, IDataObjectMapper> initializeDataObjectFieldMappers() {
		final Map<Class, IDataObjectMapper> result = new HashMap<Class, IDataObjectMapper>();
		for (Class dataClass : ALL_DATA_CLASSES) {
			result.put(dataClass, DynamicDataObjectMapper.createSingletonMapper(dataClass, DATA_OBJECT_FIELDS.get(dataClass)));
		}
		return UnmodifiableFastFactory.unmodifiableMap(result);
	}
	
	/**
	 * This must stay declared before DATA_OBJECT_FIELD_MAPPERS. Static fields initialize in text
	 * order, and the mapper setup reads this map.
	 */
	static final Map<Class,DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();
	static final Map<Class, IDataObjectMapper> DATA_OBJECT_FIELD_MAPPERS = initializeDataObjectFieldMappers();
	
	private <D extends DataObjectBase<E, D>,E extends EngineObjectBase<E,D>> DataObjectCache<E,D> createDataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic) {
		return new DataObjectCache<E,D>(dataClass, engineClass, isDynamic);
	}
	
	/**
	 * Keeps one instance per id in cache, plus in savedDataCache a field-array snapshot from the
	 * last load or save, which save() diffs against.
	 */
	private class DataObjectCache<E extends EngineObjectBase<E,D>,D extends DataObjectBase<E,D>> {
	
		public DataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic) {
			this.isDynamic = isDynamic;
			this.dataClass = dataClass;
			this.engineClass = engineClass;
			fieldInfo = DATA_OBJECT_FIELDS.get(dataClass);
			dataFieldMapper = DATA_OBJECT_FIELD_MAPPERS.get(dataClass);
			try {
				dataClassConstructor = dataClass.getConstructor(ArrayUtils.EMPTY_CLASS_ARRAY);
				try {
					engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass);
				} catch (NoSuchMethodException nsme) {
					/*
					 * Its ok if this doesn't work, it must be an EngineObject
					 * that does not have it's own data class
					 */
					engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass.getSuperclass());
				}

				if (fieldInfo==null) {
					throw new AssertionError("DataObjectCache created without field info: "+dataClass.getName());
				}
				// Twice the field count, so 10 fields gives an initial capacity of 20.
				dataMapInitialCapacity = fieldInfo.length * 2;

				Map<String, Comparable> modifiableDefaultData = new HashMap<String, Comparable>();
				try {
					D object = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataFieldMapper.toMap(object, modifiableDefaultData);
				} catch (InstantiationException ie) {
					log.fatal("Creating default data " + engineClass.getName(), ie);
				} catch (IllegalAccessException iae) {
					log.fatal("Creating default data " + engineClass.getName(), iae);
				} catch (IllegalArgumentException iae) {
					log.fatal("Creating default data " + engineClass.getName(), iae);
				} catch (InvocationTargetException e) {
					log.fatal("Creating default data " + engineClass.getName(), e);					
				}
			} catch (NoSuchMethodException e) {
				// A missing constructor is ignored here
			}
		}
		
		/**
		 * Static caches survive unless includeStatic is true; dynamic ones are always cleared.
		 */
		public void purge(boolean includeStatic) {
			if (isDynamic || includeStatic) {
				cache.clear();
				savedDataCache.clear();
			}
		}
		public void purge(Integer id) {
			cache.remove(id);
			savedDataCache.remove(id);
		}

		public DataFieldInfo[] getFields() {
			return fieldInfo;
		}
		
		public Query createQuerySimple(Map<String,Object> criteria) {
			Query query=new Query();
			IQueryExpression[] columns = query.appendColumns(fieldInfo);
			for (Map.Entry<String, Object> pair: criteria.entrySet()) {
				String key=pair.getKey();
				Object value=pair.getValue();
				// Null criteria values add no clause at all, not an IS NULL test.
				if (value==null) {
					continue;
				}
				String field=null;
				CriteriaType criteriaType=null;
				// The first type in NON_TRIVIAL_TYPES whose suffix ends the key wins. The rest of
				// the key is the field name.
				for (CriteriaType type: CriteriaType.NON_TRIVIAL_TYPES) {
					if (key.endsWith(type.suffix)) {
						field=key.substring(0,key.length()-type.suffix.length());
						criteriaType=type;
						break;
					}
				}
				if (criteriaType==null) {
					field=key;
					criteriaType=CriteriaType.EQUALS;
				}
				// A key naming no known field is silently ignored. This includes the sort keys,
				// which reach here as EQUALS on a field that doesn't exist.
				for(int k=0;k<fieldInfo.length;k++) {
					if(fieldInfo[k].getName().equals(field)) {
						criteriaType.addWhereClauses(query, columns[k], fieldInfo[k], value);
						break;
					}
				}
			}

			// Sort values are Integer indexes into columns, which follow fieldInfo order with id
			// at 0 when present. Ascending wins if both keys are set. A non-Integer value throws
			// ClassCastException, and an out-of-range index throws ArrayIndexOutOfBoundsException.
			Integer sort1_asc_column=(Integer)criteria.get(QUERY_CRITERIA_SORT_ASC);
			Integer sort1_desc_column=(Integer)criteria.get(QUERY_CRITERIA_SORT_DESC);
			if (sort1_asc_column!=null) {
				query.appendOrderByAsc(columns[sort1_asc_column.intValue()]);
			} else if (sort1_desc_column!=null) {
				query.appendOrderByDesc(columns[sort1_desc_column.intValue()]);
			}
			return query;
		}

		@SuppressWarnings("unchecked")
		public E loadObjectById(Integer id) {
			// Cached instances are returned as is, without reloading. Null means the row is
			// missing or empty, the data is invalid, or construction failed.
			E obj=cache.get(id);
			if (obj!=null) {
				return obj;
			}
			try {
				D data = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);

				Map map=engineImpl.loadById(data.getClass().getName(), id);
				if (map==null || map.isEmpty() ) {
					return null;
				}
				data.fromMap(map, dataFieldMapper);
				if (!data.isValid()) {
					return null;
				}
				obj=engineClassConstructor.newInstance(Engine.this,data);
				store(obj);
				return obj;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}

		public Map<Integer,E> loadObjectsByIds(Collection<Integer> ids) {
			HashSet<Integer> idsToLoad=new HashSet<Integer>();
			HashMap<Integer,E> result=new HashMap<Integer, E>();
			// Duplicate ids are collapsed. Ids with no row are simply absent from the result.
			for (Integer id: ids) {
				E obj=cache.get(id);
				if (obj!=null) {
					result.put(id, obj);
				} else {
					idsToLoad.add(id);
				}
			}
			
			if (!idsToLoad.isEmpty()) {
				List<? extends IEngineObject>objs=queryObjectsByIdsNoCache(dataClass, idsToLoad);
				for (IEngineObject obj: objs) {
					result.put(obj.getId(), (E)obj);
				}
			}
			return result;
		}
		
		
		/**
		 * Reload an engine object from the underlying engine implementation.
		 * If the object is not in the database, returns false.
		 * @return <code>true</code> if refresh successful
		 */
		public boolean refresh(EngineObjectBase<E,D> obj) {
			// Only the exact engine class is accepted, so subclasses are rejected.
			if (!obj.getClass().equals(engineClass)) {
				throw new IllegalArgumentException("Asked to refresh the wrong sort of object.  Object is type '"+obj.getClass()+"' but this cache handles '"+engineClass+"'");
			}
			D data=obj.getRawData();
			Map map=engineImpl.loadById(data.getClass().getName(), obj.getId());
			// A row missing from the database also drops the object and its snapshot from this
			// cache.
			if (map==null || map.isEmpty() ) {
				purge(obj.getId());
				return false;
			}
			data.fromMap(map, dataFieldMapper);
			// Invalid data returns false without purging the object or storing a new snapshot.
			if (!data.isValid()) {
				log.error("Data loaded from engineImpl for object '"+obj.getId()+"' is invalid");
				return false;
			}
			store((E) obj);
			return true;
		}

		public final List<E> loadObjectsByData(List<? extends Map<String,Object>> data) {
			try {
				List<E> engineObjects;
				// A null list gives an empty list; the error is only logged.
				if (data==null) {
					log.error("loadObjectsByData called with null array.");
					engineObjects=Collections.emptyList();
					data=Collections.emptyList();
				} else {
					engineObjects=new ArrayList<E>(data.size());
				}
				ArrayList<E>objectsToStore=new ArrayList<E>(engineObjects.size());
				for (Map<String,Object> map: data) {
					Object mappedId=map.get("id");
					if (mappedId==null) {
						log.error("Attempt to load object from data with no id: "+Strings.getDebugString(map));
					} else if (!(mappedId instanceof Number)) {
						log.error("Attempt to load object from data with bad id type: "+mappedId.getClass().getName()+"  "+Strings.getDebugString(map));
					}
					// A null id or a non-Integer Number (such as a Long) finds no cache entry, so
					// a fresh object is built from the map.
					E obj=cache.get(mappedId);
					/**
					 * Prefer to use the previously loaded data over the new data.
					 */
					if (obj==null) {
						D dataObject=dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
						dataObject.fromMap(map, dataFieldMapper);
						obj=engineClassConstructor.newInstance(Engine.this,dataObject);
						
						objectsToStore.add(obj);
					} else {
						if (log.isDebugEnabled()) {
							Map<String, Comparable> currMap = new HashMap<String, Comparable>();
							obj.getRawData().toMap(currMap);
						}
					}
					engineObjects.add(obj);
				}
				// Objects are cached only after the loop. If the same uncached id appears twice in
				// one list, two instances are returned and the later one wins in the cache.
				store(objectsToStore);
				return engineObjects;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}
		
		/**
		 * The copies are new instances that are never stored in this cache. One map is reused and
		 * cleared for each element.
		 */
		public E[] copyObjects(E[] objs) {
			try {
				E[] results = (E[]) Array.newInstance(engineClass, objs.length);
				Map map = engineImpl.createMap(dataMapInitialCapacity);
				for (int k = 0; k < results.length; ++k) {
					map.clear();
					dataFieldMapper.toMap(objs[k].getRawData(), map);
					D dataObject=dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY); 
					dataObject.fromMap(map, dataFieldMapper);
					results[k]=engineClassConstructor.newInstance(Engine.this,dataObject);
				}
				return results;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}
		
		public void save(EngineObjectBase<E,D> obj) {
			if (obj==null) {
				return;
			}
			
			int numFields=fieldInfo.length;
			Comparable[] currData=new Comparable[numFields];
			dataFieldMapper.toFieldArray(obj.getRawData(), currData);
			Comparable[] storedData=savedDataCache.get(obj.getId());
			boolean saveAll = true;
			Set<DataFieldInfo> modifiedFields = new HashSet<DataFieldInfo>();
			// With no snapshot (object never stored, or purged), saveAll stays true and the whole
			// row is written without any comparison.
			if (storedData==null) {
				getLog().warn("Don't have stored data for object ID "+obj.getId()+" of "+obj.getClass());
			} else {
				saveAll = false;
				boolean hasChanged = false;
// 1st field has always "id" name and there is no need to compare it
				for(int f = 1; f < fieldInfo.length; ++f) {
					DataFieldInfo field = fieldInfo[f];
					if(
							storedData[f]!=currData[f] || 
							CompareUtils.compareObjects(storedData[f], currData[f])!=0) {
						hasChanged = true;
						modifiedFields.add(field);
						// If only loosely consistent fields changed, saveAll stays false and just
						// those fields plus id are written. One changed strict field forces a
						// full-row save.
						if(!field.looselyConsistent) {
							saveAll = true;
						}
					}
				}

				// Nothing changed: nothing is written, and neither hadChange nor the snapshot is
				// touched.
				if (!hasChanged) {
					return;
				}
			}
			
			Map currDataMap = engineImpl.createMap(dataMapInitialCapacity);
			dataFieldMapper.toMap(obj.getRawData(), currDataMap);

			if (saveAll) {
				obj.data.htmlEscapingFields();
				engineImpl.save(dataClass.getName(), currDataMap);
			} else {
				Map saveMap = engineImpl.createMap(dataMapInitialCapacity);
				for (DataFieldInfo field: modifiedFields) {
					saveMap.put(field.getName(), currDataMap.get(field.getName()));
				}
				// The id is always included so a partial save still identifies its row.
				saveMap.put("id", currDataMap.get("id"));
				obj.data.htmlEscapingFields();
				engineImpl.save(dataClass.getName(), saveMap);
			}
			
			hadChange = true;
			
			// Store the full version of the data regardless of what we saved.
			savedDataCache.put(obj.getId(),currData);
		}
		
		public void saveAll() {
			Iterator<E> iterObj=cache.values().iterator();
			while(iterObj.hasNext()) {
				E obj=iterObj.next();
				save(obj);
			}
			// Cleared only after every cached object has gone through save(), each of which may
			// set it again.
			hadChange=false;
		}
		
		public int getNumCachedObjects() {
			return cache.size();
		}
		public Collection<E> getCachedObjects() {
			return cache.values();
		}

		/**
		 * This purges the local cache before deleting, and only this object's own row is removed.
		 */
		public void deleteShallow(EngineObjectBase<E,D> obj) {
			purge(obj.getId());
			engineImpl.delete(dataClass.getName(), obj.getId());
			hadChange = true;
		}
		
		/**
		 * This replaces any cached instance for the id and takes the snapshot that save() later
		 * compares against. A null id is logged but still used as the key.
		 */
		protected void store(E obj) {
			if (obj.getId()==null) {
				getLog().error("Attempt to cache object instance with no id:  "+dataClass.getName()+" "+obj.getRawData().toString(),new Exception());
			}
			cache.put(obj.getId(), obj);
			Comparable[] data=new Comparable[fieldInfo.length];
			dataFieldMapper.toFieldArray(obj.getRawData(), data);
			if (data[0]==null) {
				getLog().error("Attempt to cache object data with no id:  "+dataClass.getName()+" "+obj.getRawData().toString()+"\nMap is: "+Strings.getDebugString(data),new Exception());
			}			
			savedDataCache.put(obj.getId(),data);
		}
		
		protected void store (Collection<E>objs) {
			for (E obj: objs) {
				store(obj);
			}
		}
		
		private void logDebug_unused(String message) {
			log.info(engineId+": "+ message);
		}
				
		private final HashMap<Integer,E> cache=new HashMap<Integer, E>();
		private final HashMap<Integer,Comparable<?>[]> savedDataCache=new HashMap<Integer, Comparable<?>[]>();
		private final Class<D> dataClass;
		private final Class<E> engineClass;
		private Constructor<D> dataClassConstructor;
		private Constructor<E> engineClassConstructor;
		private final DataFieldInfo[] fieldInfo;
		private final IDataObjectMapper dataFieldMapper;
		private int dataMapInitialCapacity;
		private final boolean isDynamic;
		
		/**
		 * Set this field to "true" when any changes are made to the underlying data.
		 */
		boolean hadChange=false;
	}

}

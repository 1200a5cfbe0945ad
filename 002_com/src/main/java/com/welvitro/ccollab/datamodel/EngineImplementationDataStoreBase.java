/*
 * Provides shared data store logic: the engine builds a query from a data class and a criteria
 * map, the subclass's query method runs it, and each result row becomes a map keyed by field name.
 * It also resolves and caches the system administrator's user id and offers field metadata lookups
 * by class name. setEngine must be called before any query or administrator lookup, because these
 * go through the stored engine.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryVisitorDisplay;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for IEngineImplementationDataStore implementations.
 */
public abstract class EngineImplementationDataStoreBase implements IEngineImplementationDataStore {
	
	private static Log log = LogFactory.getLog(EngineImplementationDataStoreBase.class);
	/**
	 * Read once at class load; when the system property is true, each query and row is logged at
	 * info level.
	 */
	private static final boolean dumpDebuggingInfo = BooleanUtils.toBoolean(System.getProperty("smartbear.datastore.verbose"));
	
    @Override
	public final void setEngine(Engine engine) {
		this.engine = engine;
		// Hands both the engine and this store to the stored procedures so that they work against
		// the same engine.
		getStoredProcedures().setEngine(engine, this);
	}
	
    public final Engine getEngine() {
		return engine;
	}
    
    @Override
	public Map loadById(String clazz, Integer id) {
		Map criteria = new HashMap();
		criteria.put("id", id);
		// Asks for at most one row; a null or empty result yields null.
		List datas = queryObjectsSimple(clazz, criteria, 1);
		if (datas==null || datas.size()==0)
			return null;
		return (Map)datas.get(0);
	}
    
    @Override
	public List queryObjectsSimple(String clazz, Map criteria, int maxResults) {
		
		Class<? extends DataObjectBase<?, ?>> javaClass = Engine.getDataObjectClass(clazz);
		DataFieldInfo[] fields = Engine.getFields(javaClass);
		
		Query query = engine.createQuerySimple(javaClass, criteria);
		
		// A maxResults of -99999 turns the query into an unordered count with no row limit, and
		// the result is then one map whose "n" entry holds the count.
		if (maxResults == -99999) {
			query.clearOrderBy();
			query.setCountOf(true);
			maxResults = Integer.MAX_VALUE;
		}
		if (dumpDebuggingInfo)
			log.info("executing: " + QueryVisitorDisplay.getDebuggingDisplay(query));
		List<Object[]> rows = query(maxResults, query);
		if (rows != null) {

			if (query.isCountOf()) {
				HashMap row = new HashMap();
				row.put("n", rows.get(0)[0]);
				ArrayList results = new ArrayList(1);
				results.add(row);
				return results;
			}

			ArrayList<HashMap> results = new ArrayList<HashMap>(rows.size());
			for (Object[] row : rows) {
				if (dumpDebuggingInfo)
					log.info("row: " + Strings.getDebugString(row));
				HashMap data = new HashMap(row.length*2);
				// Columns line up with the class's field array, so column f is stored under
				// fields[f].name; the loop runs from the last column to the first.
				for (int f=row.length; f-->0;) {
					data.put(fields[f].name, row[f]);
				}
				// A missing or non-numeric id is only logged, and the row is still returned.
				if (!(data.get("id") instanceof Number)) {
					if (data.get("id") == null)
						log.error("Object loaded by query has no id.  Data: " + Strings.getDebugString(row) + "  Fields: " + Strings.getDebugString(fields));
					else
						log.error("Object loaded by query has bad id type:  " + data.get("id").getClass().getName() + " Data: " + Strings.getDebugString(row) + "  Fields: " + Strings.getDebugString(fields));
				}
				
				results.add(data);
			}
			return results;
		}
		return Collections.emptyList();

	}
    
    @Override
	public Integer getSystemAdministratorId() {
		// Resolved once per store; later calls return the cached id without reading the
		// configuration again.
		if (cacheSystemAdminId == null) {
			String administratorLogin = CollabConfig.instance.getSystemAdministrator();
			User administrator = engine.userByLogin(administratorLogin);
			if (administrator != null) {
				cacheSystemAdminId = administrator.getId();
			} else {
				// When a login is configured but no such user exists and
				// isCollaboratorAuthentication is false, the user is created and saved at once;
				// otherwise the lowest stored user id is used.
				if (StringUtils.isNotEmpty(administratorLogin) && !CollabConfig.instance.isCollaboratorAuthentication()) {
					administrator = engine.userCreate(administratorLogin);
					engine.saveAll();
					cacheSystemAdminId = administrator.getId();
				} else {
					cacheSystemAdminId = getStoredProcedures().queryMinId(UserData.class.getName()).intValue();
				}
			}
			log.trace("System administrator ID is being cached as: " + cacheSystemAdminId);
		}
		return cacheSystemAdminId;
	}

	private Integer cacheSystemAdminId = null;
	private Engine engine;

    @Override
	public String getHostGuid() {
		return engine.getSystemGlobals().getServerGuid();
	}

	protected final DataFieldInfo getField(String clazz, String fieldName) {
		return Engine.getField(Engine.getDataObjectClass(clazz), fieldName);
	}

	protected final DataFieldInfo[] getFields(String clazz) {
		return Engine.getFields(Engine.getDataObjectClass(clazz));
	}
}

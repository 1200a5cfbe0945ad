/*
 * Base data store that keeps the Engine, passes it to the stored procedures, and turns simple
 * engine queries into lists of field-name maps. queryObjectsSimple maps each returned row to a map
 * by position, using the engine's field list for the class, and loadById builds on it with an id
 * criterion. getSystemAdministratorId resolves the administrator's user id once and caches it for
 * later calls.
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
 * This data store implements several helper methods required by a data store, and passes the engine on
 * to its stored procedures implementation.
 */
public abstract class EngineImplementationDataStoreBase implements IEngineImplementationDataStore
{
	/**
	 * Must be called before any query or lookup, since all of them use the engine field; it also
	 * passes the engine and this store to the stored procedures.
	 */
	public final void setEngine(Engine engine)
	{
		this.engine = engine;
		this.getStoredProcedures().setEngine(engine, this);
	}
	
	public final Engine getEngine()
	{
		return this.engine;
	}
	
	
    public Map loadById(String className, Integer id)
    {
        Map<String,Object> criteria = new HashMap<String,Object>();
        criteria.put("id", id);

        // Limited to one row; null is returned when the query yields nothing.
        List dataList = this.queryObjectsSimple(className, criteria, 1);
        if ((dataList == null) || (dataList.size() == 0))
            return null;
        else
            return (Map) dataList.get(0);
    }
	
	
    @SuppressWarnings("unchecked")
    public List queryObjectsSimple(final String sourceClazz, Map criteria, final int maxResults)
    {
    	// The class name is resolved to its data object class, so its field list and the query
    	// refer to the same class.
    	Class<? extends DataObjectBase> javaClass = Engine.getDataObjectClass(sourceClazz);

    	DataFieldInfo[] fields = this.engine.getFields(javaClass);
        Query query = this.engine.createQuerySimple(javaClass, criteria);

        // this special limit requests only the row count
        int maxQueryResults = maxResults;
        // -99999 is a special limit: order-by is cleared, a count is requested and the row limit
        // is lifted, and the result is one map whose key "n" holds the count.
        if (maxResults == -99999) {
        	query.clearOrderBy();
        	query.setCountOf(true);
        	maxQueryResults = Integer.MAX_VALUE;
        }
        
        if (dumpDebuggingInfo)
        	log.info("executing: " + QueryVisitorDisplay.getDebuggingDisplay(query));

        List<Object[]> rows = this.query(maxQueryResults, query);
        
        // A null result from query is returned as an immutable empty list.
        if (rows == null)
        	return Collections.emptyList();

        if (query.isCountOf()) {
    		Map<String,Object> map = new HashMap<String,Object>();
    		map.put("n", rows.get(0)[0]);
    		List<Map<String,Object>> srcList = new ArrayList<Map<String,Object>>(1);
    		srcList.add(map);
    		return srcList;
    	}
        
        List<Map<String,?>> srcList = new ArrayList<Map<String,?>>(rows.size());
        for (Object[] row : rows)
        {
            if (dumpDebuggingInfo)
            	log.info( "row: " + Strings.getDebugString(row) );
            
            Map<String,Object> data = new HashMap<String,Object>(row.length * 2);
            // Maps columns to fields by position, walking from the last column down; the row's
            // column order must match the field order from getFields.
            for (int f=row.length; f-- > 0;)
            	data.put(fields[f].name, row[f]);
            
            // A row whose id is missing or not a Number is logged as an error but still added to
            // the result.
            if (!(data.get("id") instanceof Number)) {
            	if (data.get("id") == null)
            		log.error( "Object loaded by query has no id.  Data: " + Strings.getDebugString(row) + "  Fields: " + Strings.getDebugString(fields));
                else
                	log.error( "Object loaded by query has bad id type:  " + data.get("id").getClass().getName() + " Data: " + Strings.getDebugString(row) + "  Fields: " + Strings.getDebugString(fields));
            }
            
            srcList.add(data);
        }
        return srcList;
    }
    
    
	public String getHostGuid()
	{
		return this.engine.getSystemGlobals().getServerGuid();
	}
	
    public Integer getSystemAdministratorId()
    {
    	// Resolved once per instance. The configured login's user id is used if that user exists.
    	// Otherwise, if a login is configured and Collaborator authentication is off, a user with
    	// that login is created. Failing both, the lowest user id is used.
    	if (this.cacheSystemAdminId == null)
    	{
        	String administratorLogin = CollabConfig.instance.getSystemAdministrator();
        	User administrator = this.engine.userByLogin(administratorLogin);
        	if ( administrator != null )
    		{
        		// found system administrator, done with resolution
        		this.cacheSystemAdminId = administrator.getId();
    		}
        	else if (StringUtils.isNotEmpty(administratorLogin) && !CollabConfig.instance.isCollaboratorAuthentication())
			{
        		// system admin login defined that does not point to a user, and Collaborator authentication is disabled
        		// create new system administrator
        		administrator = this.engine.userCreate(administratorLogin);
        		// Saves everything before reading the new user's id into the cache.
        		this.engine.saveAll();
        		this.cacheSystemAdminId = administrator.getId();
			}
        	else
			{
        		// Falls back to the lowest UserData id when the configured login does not exist
        		// and a user cannot be created for it.
        		this.cacheSystemAdminId = getStoredProcedures().queryMinId(UserData.class.getName()).intValue();
			}
	        log.trace("System administrator ID is being cached as: " + this.cacheSystemAdminId);
    	}
        return this.cacheSystemAdminId;
    }
    
    private Integer cacheSystemAdminId = null;

    
    
    protected final DataFieldInfo getField(String clazz, String fieldName)
    {
    	return this.engine.getField(Engine.getDataObjectClass(clazz), fieldName);
    }
    

    
    protected final DataFieldInfo[] getFields(String clazz)
    {
    	return this.engine.getFields(Engine.getDataObjectClass(clazz));
    }
    

	
	private Engine engine;
	private static Log log = LogFactory.getLog(EngineImplementationDataStoreBase.class);
	
	/**
	 * Read once when the class loads, from the system property smartbear.datastore.verbose; when
	 * true, each query and each row is logged.
	 */
	private static final boolean dumpDebuggingInfo = 
		BooleanUtils.toBoolean( System.getProperty("smartbear.datastore.verbose") );

}

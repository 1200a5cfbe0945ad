/*
 * Adds data-store lifecycle to the basic engine operations: binding an Engine, schema creation,
 * raw Query execution returning Object[] rows, flushing, closing, validity checks and stored
 * procedure access.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.database.query.Query;

import java.util.List;

/**
 * @exclude
*/
public interface IEngineImplementationDataStore extends IEngineImplementation
{
	void setEngine(Engine engine);
	void close(boolean flush);
	void flush();
	boolean isValid();

	void initializeDataStore() throws Exception;
	void createDataClass(String className, int dataTypeIdAndVersion) throws Exception;

	List<Object[]> query(int maxResults, Query query);

	void setLoggingSqlErrors( boolean b);

	ICollaboratorStoredProcedures getStoredProcedures();
}

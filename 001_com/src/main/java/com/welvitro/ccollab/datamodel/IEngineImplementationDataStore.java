package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.query.Query;

import java.util.List;

/**
 * Adds storage lifecycle, creation of data classes and raw queries to the basic engine operations.
 */
public interface IEngineImplementationDataStore extends IEngineImplementation {
    // lifecycle
    void setEngine(Engine engine);

    void close(boolean shutdown);

    void flush();

    boolean isValid();

    void initializeDataStore() throws Exception;

    /**
     * Create object description for data class (table) with given name.
     * @param dataClassName data class name
     * @param version data class data version
     */
    void createDataClass(String dataClassName, int version) throws Exception;

    /**
     * Create search object description for data class (table) with given name.
     * @param dataClassName data class name
     * @param version data class data version
     */
    void createDataClass(String dataClassName, int version, SearchSettings searchSettings) throws Exception;

    /**
     * numRows caps the result, and each row comes back as an Object array.
     */
    List<Object[]> query(int numRows, Query query);
    /**
     * types gives the expected Java class of each column for the raw SQL.
     */
    List<Object[]> querySql(int numRows, String sql, Class<?>[] types);

    void setLoggingSqlErrors(boolean loggingSqlErrors);

    ICollaboratorStoredProcedures getStoredProcedures();

    IDatabaseDialect getDatabaseDialect();
}

package com.welvitro.ccollab.datamodel;

import java.util.List;
import java.util.Map;

/**
 * Storage operations addressed by data class name, with field values passed as maps.
 */
public interface IEngineImplementation {
    /**
     * Negative, so it cannot be mistaken for a real result count.
     */
    int MAX_RESULTS_COUNT_OF = -99999;
    String COUNT_OF_KEY = "n";

    Map createMap(int resultsCount);

    Map createMap();

    Map correctMap(Map map);

    void getInfo(Map<String, Object> info);

    Map loadById(String dataClassName, Integer id);

    Integer create(String dataClassName, Map values);

    /**
     * Imports the given records of a data class.
     * @param dataClassName name of data class we are about to import
     * @param rows list of maps with key-value pairs of data object fields
     */
    void importData(String dataClassName, List<? extends Map<?, ?>> rows);

    void save(String dataClassName, Map values);

    void delete(String dataClassName, Integer id);

    /**
     * resultsLimit caps how many matching objects are returned.
     */
    List queryObjectsSimple(String dataClassName, Map criteria, int resultsLimit);

    Integer getSystemAdministratorId();

    String getHostGuid();
}

package com.welvitro.ccollab.datamodel;

import java.util.List;
import java.util.Map;

/**
 * @exclude
 * This interface defines the commands that can be sent to a manager implementation. These are the low
 * level commands that directly manipulate data objects. The commands are either managed by a client side
 * proxy, a server side proxy, or a datastore handler that reads data directly.
 */
public interface IEngineImplementation
{
	/**
	 * A negative value, so it cannot be confused with a real positive result limit.
	 */
	public static final int MAX_RESULTS_COUNT_OF = -99999;
	/**
	 * A one-letter map key; callers have to use this exact string.
	 */
	public static final String COUNT_OF_KEY = "n";

	Map createMap(int count);

	Map createMap();

	Map correctMap(Map map);

	/**
	 * Get general information about the state of this instance of the application.
	 *
	 * @param info the map to be filled with information.
	 */
	void getInfo(Map<String, Object> info);

	Map loadById(String className, Integer id);

	Integer create(String className, Map properties);

	void createMulti(String className, List<? extends Map<?, ?>> propertiesList);

	void save(String className, Map properties);

	void delete(String className, Integer id);

	/**
	 * maxResults limits how many objects the query returns.
	 */
	List queryObjectsSimple(String className, Map criteria, int maxResults);

	Integer getSystemAdministratorId();

	/**
	 * Get an identifier that is unique to the application instance.
	 *
	 * @return an identifier that is unique to the application instance. Or null.
	 */
	String getHostGuid();
}

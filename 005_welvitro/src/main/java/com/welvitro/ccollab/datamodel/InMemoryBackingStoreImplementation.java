/*
 * Keeps each data class's rows in memory as a map from integer id to a field map, with a second
 * map holding each class's next id to assign. create, save and delete edit these maps directly.
 * query walks a Query tree with an inner visitor that builds every combination of rows from the
 * named tables, keeps the combinations whose where clause holds, and collects their select tuples;
 * query then counts, sorts, removes duplicates and caps them. getEngineState and setEngineState
 * snapshot and restore the rows, rebuilding the counters from the largest stored ids. close drops
 * both maps, so the store must not be used after it.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.IQueryVisitor;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryBooleanAnd;
import com.welvitro.database.query.QueryBooleanOr;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantDate;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.database.query.QueryConstantString;
import com.welvitro.database.query.QueryField;
import com.welvitro.database.query.QueryIntegerExpr;
import com.welvitro.database.query.QueryLike;
import com.welvitro.database.query.QueryList;
import com.welvitro.database.query.QueryOrdering;
import com.welvitro.database.query.QueryTable;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements a backing-store for the data-model in memory.  
 *
 */
public final class InMemoryBackingStoreImplementation extends EngineImplementationDataStoreBase {
	
	private static final Log log = LogFactory.getLog(InMemoryBackingStoreImplementation.class);
	
	// == life-cycle ==

	public InMemoryBackingStoreImplementation() {
		// Field initializers have already created both maps, so initializeDataStore can fill them
		// here with an empty row map and a next id of 1 for each registered class.
		initializeDataStore();
	}
	
	public void close(boolean successful) {
		//
		//	remove the in-memory storage
		classNameToIdMap = null;
		classNameToNextIdMap = null;
	}
	
	public void flush() {
	}

	public boolean isValid() {
		//
		//	the in-memory store is always valid
		//
		return true;
	}

	public void getInfo(Map m) {
		m.put("type", "In-memory backing store");
		m.put("on-disk", Boolean.FALSE);
		// Summed over the row maps of all classes.
		m.put("num-objects", new Integer(getNumObjects()));
	}
	
	// == direct (backing store maintained) data storage management ==
	
	public void initializeDataStore() {
		Class [] dataClasses = Engine.getAllDataClasses();
		for (int k = 0; k < dataClasses.length; k++) {
			// Keyed by the class's fully qualified name, which is the key create, save, delete and
			// the query table names must use.
			classNameToIdMap.put(dataClasses[k].getName(), new HashMap());
			classNameToNextIdMap.put(dataClasses[k].getName(), new Integer(1));
		}
	}

	public Object getEngineState() {
		// Copies two levels: a new outer map and a clone of each class's id map. The row maps
		// themselves are shared, so replacing a row later leaves the snapshot alone but editing a
		// row map in place does not.
		return classMapCopy(classNameToIdMap);
	}

	public void setEngineState(Object state) {
		classNameToIdMap = classMapCopy((HashMap) state);
		resetNextIdMap();
	}
	
	/**
	 * Sets each counter to one past the largest id in the restored rows, e.g. ids {3, 7} give 8
	 * and an empty class gives 1. Only classes already in the counter map are visited, and each of
	 * them must have an entry in the restored state.
	 */
	private void resetNextIdMap() {
		for (Iterator iterClassData = classNameToNextIdMap.entrySet().iterator(); iterClassData.hasNext(); ) {
			Map.Entry el = (Map.Entry) iterClassData.next();
			// Ids are positive, so 0 serves as the floor for the search.
			Integer biggestKey = 0;
			for (Iterator iter = ((Map)classNameToIdMap.get(el.getKey())).keySet().iterator(); iter.hasNext(); ) {
				Integer key = (Integer) iter.next();
				if (key.compareTo(biggestKey) > 0)
					biggestKey = key;
			}
			classNameToNextIdMap.put(el.getKey(), new Integer(biggestKey.intValue() + 1));
		}
	}
	
	private static HashMap classMapCopy(HashMap map) {
		HashMap result = new HashMap(map.size());
		for (Iterator iterClassData = map.entrySet().iterator(); iterClassData.hasNext(); ) {
			Map.Entry classData = (Map.Entry) iterClassData.next();
			HashMap data = (HashMap) classData.getValue();
			result.put(classData.getKey(), data.clone());
		}
		return result;
	}
	
	/**
	 * Calling this again for an existing name discards that class's rows and restarts its ids at
	 * 1.
	 */
	public void createDataClass(String dataClass) {
		classNameToIdMap.put(dataClass, new HashMap());
		classNameToNextIdMap.put(dataClass, new Integer(1));
	}

	public void addField(String dataClass, String fieldName, Object defaultValue) {
		// InMemoryDatabase is the schema, so there is nothing to do here.
	}

	public void modifyField(String dataClass, String fieldName) {
		// InMemoryDatabase is the schema, so there is nothing to do here.
	}

	public void deleteField(String dataClass, String fieldName) {
		// InMemoryDatabase is the schema, so there is nothing to do here.
	}

	// == data storage access ==
	
	public Map createMap() {
		return new HashMap();
	}

	public Map createMap(int initialSize) {
		return new HashMap(initialSize);
	}

    /**
     * Returns null and stores nothing if the class is unknown. The caller's map is copied, so
     * later edits to it do not reach the stored row.
     */
    public Integer create(String clazz, Map initialData) {
        Map map = (Map) classNameToIdMap.get(clazz);
        if (map == null)
            return null;
        
        Map data = new HashMap(initialData);
		Integer id = (Integer) data.get("id");
		// Without an id, the row takes the class counter and the counter moves on by one. With an
		// id, the counter only rises to stay above it, e.g. counter 5 and id 9 give 10, while id 2
		// leaves it at 5. An explicit id that is already in use replaces that row.
		if (id == null) {
			id = (Integer) classNameToNextIdMap.get(clazz);
			data.put("id", id);
			classNameToNextIdMap.put(clazz, new Integer(id.intValue() + 1));
		}
		else {
			classNameToNextIdMap.put(clazz, new Integer(Math.max(((Integer)classNameToNextIdMap.get(clazz)).intValue(), id.intValue() + 1)));
		}
		
		// Truncates the copy, not the caller's map, before it is stored.
		cleanInputData(clazz, data);
		
		map.put(id, data);
		return id;
	}
	
	public void createMulti(String clazz, List<Map> data) {
		for (Iterator iter = data.iterator(); iter.hasNext(); ) {
			Map row = (Map) iter.next();
			create(clazz, row);
		}
	}

	/**
	 * Stores the caller's own map under its "id" after truncating it in place. The id counter is
	 * not updated, and an unknown class is ignored.
	 */
	public void save(String clazz, Map data) {
        Map map = (Map) classNameToIdMap.get(clazz);
        if (map == null)
            return;
        
        cleanInputData(clazz, data);
        map.put(data.get("id"), data);
	}

	/**
	 * An unknown class or an absent id is ignored.
	 */
	public void delete(String clazz, Integer id) {
        Map map = (Map) classNameToIdMap.get(clazz);
        if (map == null)
            return;
        map.remove(id);
	}
	
	// == data querying ==
	
	public List queryObjectsByIds(String clazz, Integer [] ids) {
		//
		//	in-memory database can't do this stuff dynamically, so we just re-use the simple method here
		//
		HashSet idSet = new HashSet();
		idSet.addAll(Arrays.asList(ids));
		// Fetches up to 100000 rows of the class with an empty criteria map, then removes each row
		// whose "id" is not among the requested ids.
		List allResults = queryObjectsSimple(clazz, new HashMap(), 100000);
		for (Iterator iter = allResults.iterator(); iter.hasNext(); ) {
			Map item = (Map) iter.next();
			if (!idSet.contains(item.get("id")))
				iter.remove();
		}
		return allResults;
	}
	
	public List query(int maxResults, Query query) {
		// Counting, sorting and removing duplicates all need every matching row, so the visitor is
		// capped only when none of them applies. The final cap below still applies in every case.
		int maxRawResults = ((query.isDistinct()) || (query.isCountOf()) || (query.getOrderByClauses().getList().size() > 0)) ? Integer.MAX_VALUE : maxResults; 
		QueryVisitor visitor = new QueryVisitor(maxRawResults);
		List result = (List) visitor.visit(query);
		if (query.isCountOf()) {
			ArrayList count = new ArrayList();
			// A count comes back as one row holding a one-element array.
			count.add(new Object[] {new Integer(result.size())});
			return count;
		}
		
		if (query.getOrderByClauses().getList().size() > 0) {
			Collections.sort(result, new QueryResultsComparator(query));
		} else if (query.isDistinct()) {
			// With no order-by, the rows are sorted on the whole tuple so that equal tuples sit
			// next to each other for the pass below.
			Collections.sort(result, noSortComparator);
		}
		
		if (query.isDistinct()) {
			// Compares pairs from the end, (size-2, size-1) down to (0, 1), removing the later one
			// of each equal pair so that index i stays valid. For example, [a, a, b] keeps a and b
			// at i=1, then drops index 1 at i=0, giving [a, b]. Strings compare ignoring case, so
			// "Ab" and "ab" count as equal.
			int i = result.size() - 1;
			while (i > 0) {
				i--;
				if (compareArrays((Object[])result.get(i), (Object[])result.get(i + 1)) == 0) {
					result.remove(i + 1);
				}
			}
		}
	
		if (result.size() > maxResults) {
			// Keeps the first maxResults rows as a subList view.
			result = result.subList(0, maxResults);
		}
	
		return result;
	}
	
	// == stored-procs ==

	public ICollaboratorStoredProcedures getStoredProcedures() {
		// Built on first use and then reused for the life of this store.
		if (myStoredProcedures == null)
			myStoredProcedures = new QueryCollaboratorStoredProcedures(getEngine(), this);
		return myStoredProcedures;
	}
	
	public void setLoggingSqlErrors(boolean loggingErrors) {
		this.loggingErrors = loggingErrors;
	}
	
	// == internal implementation details ==
	
	private boolean loggingErrors = true;
	private ICollaboratorStoredProcedures myStoredProcedures = null;

	/**
	 * Maps class-name strings -> HashMap (which maps integers -> data-maps).
	 */
	private HashMap classNameToIdMap = new HashMap();
	
	/**
	 * Maps class-name strings -> integers (which indicate the *NEXT* ID to assign
	 * to new objects).
	 */
	private HashMap classNameToNextIdMap = new HashMap();
    
    private int getNumObjects() {
    	int total = 0;
    	for (Iterator iter = classNameToIdMap.values().iterator(); iter.hasNext(); ) {
    		Map idMap = (Map) iter.next();
    		total += idMap.size();
    	}
        return total;
    }
    
	/**
	 * Truncates string fields in the input data to the maximum length allowed
	 * by their validators.
	 */
	private void cleanInputData(String clazz, Map data) {
		// Only values that are present, non-null and belong to String-typed fields whose validator
		// has a max above 0 are cut to that max. All other values stay as they are.
		Class dataObjectClass = Engine.getDataObjectClass(clazz);
		DataFieldInfo[] fields = getEngine().getFields(dataObjectClass);
		for (int f = 0; f < fields.length; f++) {
			DataFieldInfo field = fields[f];
			DataValidator validator = field.getValidator();
			String key = field.getName();
			if (data.containsKey(key) && (data.get(key) != null)) {
				if ((validator != null) && (field.getType() == String.class) && (validator.max > 0))
					data.put(key, Strings.getLimitedLengthString(data.get(key).toString(), validator.max));
			}
		}
	}

	/**
	 * Stateless, so one instance serves every query.
	 */
	private static final QueryResultsNoSortComparator noSortComparator = new QueryResultsNoSortComparator();

	private static class QueryResultsNoSortComparator implements Comparator {
		public int compare(Object a, Object b) {
			return compareArrays((Object[])a, ((Object[])b));
		}
	}
	
	/**
	 * Each order-by field is turned into its position in the select list with indexOfSelect, so an
	 * ordered field must also be selected.
	 */
	private static class QueryResultsComparator implements Comparator {
		private int [] fieldOrder;
		private boolean [] isAscending;
		
		public QueryResultsComparator(Query query) {
			List extantSorts = query.getOrderByClauses().getList();
            fieldOrder = new int[extantSorts.size()];
            isAscending = new boolean[extantSorts.size()];
            for (int k = 0; k < fieldOrder.length; k++) {
            	QueryOrdering ordering = (QueryOrdering) extantSorts.get(k);
            	fieldOrder[k] = query.indexOfSelect(ordering.getField());
            	isAscending[k] = ordering.isAscending();
            }
		}

		public int compare(Object a, Object b) {
			Object [] x = (Object []) a;
			Object [] y = (Object []) b;
			int cmp = 0;
			for (int k = 0; (cmp == 0) && (k < fieldOrder.length); k++) {
				cmp = compareObjects(x[fieldOrder[k]], y[fieldOrder[k]]);
				if (!isAscending[k])
					cmp = -cmp;
			}
			// Ties on all order-by fields fall back to comparing the whole tuple. This gives a
			// fixed order and keeps equal tuples adjacent for the duplicate pass.
			if (cmp == 0)
				cmp = compareArrays(x, y);
			return cmp;
		}
	}
		
	/**
	 * Holds the state of one query: its tables, the current row of each table and the results.
	 * Create a new visitor for each query.
	 */
	private class QueryVisitor extends IQueryVisitor {
		private static final boolean displayProcessing = false;

		public QueryVisitor(int maxResults) {
			this.maxResults = maxResults;
		}
		
		public Object visit(QueryConstantString expr) {
			return expr.getObject();
		}

		public Object visit(QueryConstantInteger expr) {
			return expr.getInteger();
		}

		public Object visit(QueryConstantDate expr) {
			return expr.getDate();
		}

		/**
		 * Returns Boolean.TRUE or Boolean.FALSE using the operator codes noted below. An unknown
		 * code throws IllegalArgumentException.
		 */
		public Object visit(QueryComparison expr) {
			Comparable a = (Comparable)visitGeneric(expr.getFirst());
			Comparable b = (Comparable)visitGeneric(expr.getSecond());
			int cmp = compareObjects(a, b);
			boolean result = false;
			// operators: 0 ==, 1 !=, 2 >, 3 <, 4 >=, 5 <=
			switch (expr.getOperator()) {
			case 0:
				result = (cmp == 0);
				break;
				
			case 1:
				result = (cmp != 0);
				break;
				
			case 2:
				result = (cmp > 0);
				break;
				
			case 3:
				result = (cmp < 0);
				break;
				
			case 4:
				result = (cmp >= 0);
				break;
				
			case 5:
				result = (cmp <= 0);
				break;
				
			default:
				throw new IllegalArgumentException("SQL Query comparison object not one of the known operator types");
			}
			return (result ? Boolean.TRUE : Boolean.FALSE);
		}

		public Object visit(QueryBooleanAnd expr) {
			for (Iterator iter = expr.getOperands().iterator(); iter.hasNext(); ) {
				IQueryExpression op = (IQueryExpression) iter.next();
				// Stops at the first false operand. A null operand counts as true.
				if (!convertToBoolean(visitGeneric(op), true))
					return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}

		public Object visit(QueryBooleanOr expr) {
			for (Iterator iter = expr.getOperands().iterator(); iter.hasNext(); ) {
				IQueryExpression op = (IQueryExpression) iter.next();
				// Stops at the first true operand. A null operand counts as false.
				if (convertToBoolean(visitGeneric(op), false))
					return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}

		/**
		 * The first operand seeds the total, and each later one is folded in from the left with
		 * the single operator. For example, 10, 3, 2 with "-" gives 5. An empty operand list gives
		 * 0, and dividing by an operand of 0 throws ArithmeticException.
		 */
		public Object visit(QueryIntegerExpr expr) {
			int total = 0;
			int count = 0;
			for (Iterator iter = expr.getOperands().iterator(); iter.hasNext(); ) {
				IQueryExpression y = (IQueryExpression) iter.next();
				int x = convertToInteger(visitGeneric(y));
				if (count == 0)
					total = x;
				else {
					// operators: 1 +, 2 -, 3 *, 4 /, 5 %
					switch (expr.getOperator()) {
					case 1:
						total += x;
						break;
					case 2:
						total -= x;
						break;
					case 3:
						total *= x;
						break;
					case 4:
						total /= x;
						break;
					case 5:
						total %= x;
						break;
					default:
						throw new IllegalArgumentException("SQL Query Operator object not one of the known operator types");
					}
				}
				count++;
			}
			return total;
		}

		public Object visit(QueryLike expr) {
			// Matches when the pattern text appears anywhere in the base text, case-sensitively.
			// Pattern characters are taken literally, with no wildcards.
			return convertToString(visitGeneric(expr.getBase())).indexOf(convertToString(visitGeneric(expr.getPattern()))) >= 0 ? Boolean.TRUE : Boolean.FALSE;
		}

		public Object visit(QueryList expr) {
			ArrayList list = new ArrayList(expr.getList().size());
			for (Iterator iter = expr.getList().iterator(); iter.hasNext(); ) {
				IQueryExpression el = (IQueryExpression) iter.next();
				list.add(visitGeneric(el));
			}
			return list;
		}
		
		public Object[] visitArray(QueryList expr) {
			List data = expr.getList();
			Object[] result = new Object[data.size()];
			for (int k = 0; k < result.length; k++)
				result[k] = visitGeneric((IQueryExpression) data.get(k));
			return result;
		}

		public Object visit(QueryTable expr) {
			for (int t = 0; t < tables.length; t++)
				if (tables[t].getTableName().equals(expr.getTableName()))
					return new Integer(t);
			return null;
		}

		/**
		 * Reads the field from the current row of the matching table. An unknown table, a missing
		 * field or a null value all give Engine.integerZero, so they compare like 0.
		 */
		public Object visit(QueryField expr) {
			for (int t = 0; t < tables.length; t++)
				if (tables[t].getTableName().equals(expr.getTable().getTableName())) {
					Object result = fields[t].get(expr.getFieldName());
					if (result == null)
						return Engine.integerZero;
					return result;
				}
            return Engine.integerZero;
		}

		public Object visit(QueryOrdering order) {
            return null;
		}

		public Object visit(Query query) {
			this.query = query;
			results = new ArrayList();
			// Tables are scanned in the order of the table clauses, and each table name must be a
			// class key in classNameToIdMap.
			tables = (QueryTable[])query.getTableClauses().getList().toArray(new QueryTable[query.getTableClauses().getList().size()]);
			fields = new Map[tables.length];
			scanTables(0);
			return results;
		}
		
		/**
		 * Nested loops with one level per table. For example, tables of 3 and 4 rows give up to 12
		 * combinations. Scanning stops once the results reach the cap.
		 */
		private void scanTables(int tableIdx) {
			//
			//	walk every row of this table, recursing into the following tables
			//	until results are capped
			Map mapIdToData = (Map) classNameToIdMap.get(tables[tableIdx].getTableName());
			Collection maps = mapIdToData.values();
			Iterator iterMaps = maps.iterator();
			while (iterMaps.hasNext() && (results.size() < maxResults)) {
				Map data = (Map) iterMaps.next();
				// Set before going deeper so that the where and select clauses see the current row
				// of every outer table.
				fields[tableIdx] = data;
				if (tableIdx + 1 >= fields.length) {
					processTables();
				} else {
					scanTables(tableIdx + 1);
				}
			}
		}
		
		private void processTables() {
			// The where result goes through convertToBoolean with a default of true, so a null or
			// non-boolean result keeps the row.
			if (convertToBoolean(visit(query.getWhereClauses()), true)) {
				results.add(visitArray(query.getSelectClauses()));
			}
		}
		
		private int maxResults;
		private QueryTable [] tables;
		private Map [] fields;
		private List results;
		private Query query;
	}
	
	// type conversion utility functions:
	
	private static boolean convertToBoolean(Object x, boolean defaultValue) {
		// Numbers are true when non-zero and Strings when non-empty. Null and any other type give
		// defaultValue.
		if (x == null)
			return defaultValue;
		if (x instanceof Boolean)
			return ((Boolean)x).booleanValue();
		if (x instanceof Number)
			return (((Number)x).intValue() != 0);
		if (x instanceof String)
			return (((String)x).length() != 0);
		return defaultValue;
	}
	
	/**
	 * Null and any value that is neither a Number nor a Boolean give 0.
	 */
	private static int convertToInteger(Object x) {
		if (x instanceof Number)
			return ((Number)x).intValue();
		if (x instanceof Boolean)
			return (((Boolean)x).booleanValue() ? 1 : 0);
		return 0;
	}

	private static String convertToString(Object x) {
		return x.toString();
	}
	
	/**
	 * Dates compare by time, Numbers by the difference of their int values (5 vs 3 gives 2), and
	 * Strings ignoring case. Other values of the same class use compareTo. Mixed types compare
	 * their toString text, e.g. Integer 10 vs "9" compares "10" with "9" and gives a negative
	 * result.
	 */
	private static int compareObjects(Object x, Object y) {
		int cmp;
		if ((x instanceof Date) && (y instanceof Date))
			cmp = (((Date)x).getTime() < ((Date)y).getTime() ? -1 : (((Date)x).getTime() > ((Date)y).getTime() ? 1 : 0));
		else
		if ((x instanceof Number) && (y instanceof Number))
			cmp = (((Number)x).intValue() - ((Number)y).intValue());
		else
		if ((x instanceof String) && (y instanceof String))
			cmp = ((String)x).compareToIgnoreCase((String)y);
		else
		if (x.getClass().equals(y.getClass()))
			cmp = ((Comparable)x).compareTo(y);
		else
			cmp = x.toString().compareTo(y.toString());
    	return cmp;
	}
	
	/**
	 * Compares element by element until one differs. Only the common length is checked, so [a] and
	 * [a, b] compare as equal.
	 */
	private static int compareArrays(Object [] x, Object [] y) {
		int cmp = 0;
		int k = 0;
		while ((cmp == 0) && (k < x.length) && (k < y.length)) {
			cmp = compareObjects(x[k], y[k]);
			k++;
		}
		return cmp;
	}
}

package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for stored procedures and upgrade procedures
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	protected DatabaseConnection connection;
	protected Engine engine;

	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

	public void upgradeDatabaseVersion511ToVersion512() {
		IDatabaseDialect dialect = connection.getDialect();

		// Collects every description row that step 2 replaces, so they are all deleted in one
		// statement at the end.
		HashSet<Integer> metaDataDescriptionIdsToDelete = new HashSet<Integer>();

		/*
		 * Step 1: Delete assigned drop-down values that do not reference a "DataTypes" item
		 */
		
		String tableMdd = dialect.getNormalizedTableName("metadatadescription");
		// Column names are the normalized table name for fields plus a suffix, so each one follows
		// the dialect's naming.
		String fieldMddType = dialect.getNormalizedTableNameForFields("metadatadescription") + "_type";
		String fieldMddId = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		String fieldMddRelated = dialect.getNormalizedTableNameForFields("metadatadescription") + "_related";
		String fieldMddTitle = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";
		String fieldMddDescription = dialect.getNormalizedTableNameForFields("metadatadescription") + "_description";
		String fieldMddSeq = dialect.getNormalizedTableNameForFields("metadatadescription") + "_seq";
		String fieldMddCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";
		
		String tableMdvs = dialect.getNormalizedTableName("metadatavaluestring");
		String fieldMdvsId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_id";
		String fieldMdvsValue = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_value";
		String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_fieldid";
		
		String tableItem = dialect.getNormalizedTableName("metadataselectitem");
		String fieldItemId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
		String fieldItemSeq = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_seq";
		String fieldItemEnabled = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_enabled";
		String fieldItemTitle = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_title";
		String fieldItemDescription = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_description";
		String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";

		// 'B' marks drop-down field definitions and 'S' marks their items in the description
		// table, as the queries in step 2 use them.
		String sqlConstantB = dialect.getStringConstant('B');
		String sqlConstantS = dialect.getStringConstant('S');

		// Selects non-empty values of 'B' fields whose text matches no item ID of any category
		// listed under "DataTypes". Item IDs are cast to varchar because the value column holds
		// strings.
		String mdvsToDeleteQuery = " SELECT mdvs." + fieldMdvsId + " FROM " + tableMdvs + " mdvs " +
				" JOIN " + tableMdd + " mdd " +
				" ON mdvs." + fieldMdvsFieldId + " = mdd." + fieldMddId +
				" WHERE mdd." + fieldMddType + " = " + sqlConstantB  + " AND " +
				dialect.getSqlLengthFunction("mdvs." + fieldMdvsValue) + " > " + dialect.getIntegerConstant(0) +
				" AND mdvs." + fieldMdvsValue + " NOT IN ( " +
				" SELECT " + dialect.getCastIntToVarchar("item." + fieldMddId) + " FROM " + tableMdd + " mdf " +
				" JOIN " + tableMdd + " item " +
				" ON mdf." + fieldMddTitle + " = item." + fieldMddCategory +
				" WHERE mdf." + fieldMddCategory + " = " + dialect.getStringConstant("DataTypes") + " ) ";

		List<Integer> mdvsIdsToDelete;
		try {
			List<Object[]> rows = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 0, mdvsToDeleteQuery));
			mdvsIdsToDelete = new ArrayList<Integer>(rows.size());
			for (Object[] row : rows) {
				// The query returns a single column, the value row ID.
				mdvsIdsToDelete.add(dialect.convertSqlToInteger(row[0]));
			}
			log.info(Strings.substitute("Deleting {0} MetaDataValueString objects: {1}", new String[] { String.valueOf(mdvsIdsToDelete.size()), mdvsIdsToDelete.toString() }));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}
		// The placeholder {0} receives the collected IDs as the IN list.
		updateOrDeleteRowsByIds(" DELETE FROM " + tableMdvs +
				" WHERE " + fieldMdvsId + " IN ( {0} ) ", mdvsIdsToDelete);

		// Step 1 runs before this check, so its deletions also happen when the upgrade stops here
		// because the table already exists.
		if (!createNewTable(MetaDataSelectItem.class, false, 512)) {
			log.warn("Not running upgrade 511 -> 512 because the select item table already exists.");
			return;
		}
		
		/*
		 * Step 2: Resolve drop-down items as actual items
		 */
		List<Object[]> dropDownFieldDefinitions;
		try {
			// Query for drop down field definitions
			String query = Strings.substitute("SELECT {3},{4},{5} FROM {0} WHERE {1}={2}", new String[] { tableMdd, fieldMddType, sqlConstantB, fieldMddId, fieldMddRelated, fieldMddTitle });
			dropDownFieldDefinitions = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 10000, query));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}
		for (Object[] dropDownFieldDefinition : dropDownFieldDefinitions) {
			// Column order follows the SELECT: ID, related ID, title.
			int dropDownFieldId = dialect.convertSqlToInteger(dropDownFieldDefinition[0]);
			int dropDownFieldRelatedId = dialect.convertSqlToInteger(dropDownFieldDefinition[1]);
			String dropDownFieldTitle = dialect.convertSqlToString(dropDownFieldDefinition[2], true);
			// The related category row is deleted with the items once all definitions are
			// converted, not here.
			metaDataDescriptionIdsToDelete.add(dropDownFieldRelatedId);
			log.info("Converting drop-down definition ID " + dropDownFieldId + ": " + dropDownFieldTitle);

			String dropDownItemCategory;
			try {
				// Query for drop down item category
				String query = Strings.substitute("SELECT {3} FROM {0} WHERE {1}={2}", new String[] { tableMdd, fieldMddId, dialect.getIntegerConstant(dropDownFieldRelatedId), fieldMddTitle });
				// Assumes the related description row exists. An empty result makes get(0) throw
				// IndexOutOfBoundsException rather than CollaboratorDatabaseException.
				Object[] dropDownRelated = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 1, query)).get(0);
				dropDownItemCategory = dialect.convertSqlToString(dropDownRelated[0]);
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}
			log.info("Converting drop-down definition ID " + dropDownFieldId + ": Loaded category: " + dropDownItemCategory);

			List<Object[]> dropDownItemInfos;
			try {
				// Query for drop down items
				String query = Strings.substitute("SELECT {5},{6},{7},{8} FROM {0} WHERE {1}={2} AND {3}={4}", new String[] { tableMdd, fieldMddCategory, dialect.getStringConstant(dropDownItemCategory), fieldMddType, sqlConstantS, fieldMddId, fieldMddTitle, fieldMddDescription, fieldMddSeq });
				dropDownItemInfos = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 10000, query));
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}

			// Maps old IDs to new IDs
			HashMap<Integer, Integer> itemIdTranslation = new HashMap<Integer, Integer>();
			for (Object[] dropDownItemInfo : dropDownItemInfos) {
				// Query the current item
				int itemMetaFieldId = dialect.convertSqlToInteger(dropDownItemInfo[0]);
				String itemTitle = dialect.convertSqlToString(dropDownItemInfo[1], true);
				String itemDescription = dialect.convertSqlToString(dropDownItemInfo[2], true);
				int itemSeq = dialect.convertSqlToInteger(dropDownItemInfo[3]);
				// A sequence of 99999 or more is carried over as a disabled item.
				boolean itemEnabled = itemSeq < 99999;

				// Insert values from current item
				String query = Strings.substitute("INSERT INTO {0} ( {1},{2},{3},{4},{5} ) VALUES ( {6},{7},{8},{9},{10} )",
						new String[] { tableItem, fieldItemSeq, fieldItemTitle, fieldItemDescription, fieldItemEnabled, fieldItemFieldId,
								dialect.getIntegerConstant(itemSeq),
								dialect.getStringConstant(itemTitle),
								dialect.getStringConstant(itemDescription),
								dialect.getStringConstant(itemEnabled ? 'Y' : 'N'),
								dialect.getIntegerConstant(dropDownFieldId) });
				executeQueryIgnoreResult(connection.getConnection(), query);

				// Query ID of newly-inserted item
				query = Strings.substitute("SELECT {4} FROM {0} WHERE {1}={2} AND {3}",
						new String[] { tableItem, fieldItemFieldId, dialect.getIntegerConstant(dropDownFieldId), dialect.getStringComparisonExpression(fieldItemTitle, "=", dialect.getStringConstant(itemTitle)), fieldItemId });
				int itemId = dialect.convertSqlToInteger(executeQueryScalar(connection.getConnection(), query, -1));
				
				// Keep track of translation
				itemIdTranslation.put(itemMetaFieldId, itemId);
				metaDataDescriptionIdsToDelete.add(itemMetaFieldId);
				
				log.info("Created new ID " + itemId + " from old ID " + itemMetaFieldId + ": " + itemTitle);
			}
			
			// A definition with no items has nothing to translate, and Collections.max would throw
			// on the empty sets.
			if (!itemIdTranslation.isEmpty()) {
				// Old and new IDs can overlap, so the values are rewritten in two passes through a
				// range no ID can reach. For example, with old IDs {5,7} mapped to new IDs {3,5},
				// a direct rewrite of 7 to 5 could later be caught by the rewrite of 5 to 3. The
				// offset here is 7+5+100=112, so the values move to 117 and 119 first and only
				// then to 3 and 5.
				final int safeOffset = Collections.max(itemIdTranslation.keySet()) + Collections.max(itemIdTranslation.values()) + 100;
				log.info("Safe offset for value translation: " + safeOffset);

				// Offset current values
				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					// The count is only logged and does not affect the update.
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									new String[] { tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(pair.getKey().toString()), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }), -1);
					log.info("Offsetting (inc) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());

					// Offset old IDs
					executeQueryIgnoreResult(connection.getConnection(),
								Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									new String[] { tableMdvs, fieldMdvsValue,
											dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), dialect.getStringConstant(pair.getKey().toString()),
											fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }));
				}

				// Change the IDs
				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					// Counts rows still holding the offset value, which should match the count
					// logged in the first pass.
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									new String[] { tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }), -1);
					log.info("Offsetting (dec) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());

					// Replace offset old IDs with new IDs
					executeQueryIgnoreResult(connection.getConnection(), 
							Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									new String[] { tableMdvs, fieldMdvsValue, dialect.getStringConstant(pair.getValue().toString()), dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId) }));
							
					log.info("Updated values for " + pair.getKey() + " -> " + pair.getValue());
				}
			}
		}
		// Remove all leftovers
		int numRowsDeleted = updateOrDeleteRowsByIds("DELETE FROM " + tableMdd + " WHERE " + fieldMddId + " IN ( {0} )", new ArrayList<Integer>(metaDataDescriptionIdsToDelete));
		log.info("Deleted " + numRowsDeleted + ", expected: " + metaDataDescriptionIdsToDelete.size());
		// The "related" column is dropped only after every definition's related ID has been read
		// above.
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(tableMdd, "related"));
	}
	
	public void upgradeDatabaseVersion512ToVersion513() {
		IDatabaseDialect dialect = connection.getDialect();
		String tableMdvs = dialect.getNormalizedTableName("metadatavaluestring");
		String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_fieldid";
		String fieldMdvsTargetId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_targetid";
		String fieldMdvsValue = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_value";
		String tableMdvi = dialect.getNormalizedTableName("metadatavalueinteger");
		String fieldMdviFieldId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_fieldid";
		String fieldMdviTargetId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_targetid";
		String fieldMdviValue = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_value";
		String tableItem = dialect.getNormalizedTableName("metadataselectitem");
		String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";
		String fieldItemId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
		// Copies only string values on fields that have select items, with a positive target ID, a
		// non-empty value and text equal to one of that field's item IDs. DISTINCT keeps duplicate
		// string rows from becoming duplicate integer rows.
		String sqlSelectValues = Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 AND {8}={9}",
				new String[] { fieldMdvsFieldId, fieldMdvsTargetId, dialect.getCastVarcharToInt(fieldMdvsValue),
						tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue),
						dialect.getCastIntToVarchar(fieldItemId), fieldMdvsValue });
		String sqlInsert = Strings.substitute("INSERT INTO {0} ( {1},{2},{3} ) {4}", new String[] { tableMdvi, fieldMdviFieldId, fieldMdviTargetId, fieldMdviValue, sqlSelectValues });
		executeQueryIgnoreResult(connection.getConnection(), sqlInsert);
		try {
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					new String[] { fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue, tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue) });
			// A failed debug query is only logged and never stops the upgrade.
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w/o): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			log.info("Error executing debug query.", e);
		}
		try {
			// The fourth column is the item's field ID, shown next to the value for comparison
			// with the query above.
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2},{6} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					new String[] { fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue, tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId, dialect.getSqlLengthFunction(fieldMdvsValue) });
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			log.info("Error executing debug query.", e);
		}
		// Removes every string value with a positive target ID on any field that has select items,
		// whether or not the insert above copied it.
		String sqlDelete = Strings.substitute("DELETE FROM {0} WHERE {4}>0 AND {1} IN ( SELECT DISTINCT {2} FROM {3} )",
				new String[] { tableMdvs, fieldMdvsFieldId, fieldItemFieldId, tableItem, fieldMdvsTargetId });
		executeQueryIgnoreResult(connection.getConnection(), sqlDelete);
	}
	
	public void upgradeDatabaseVersion513ToVersion514() {
		deleteColumnIfExists("scmconfig", "restrictionExecutable");
		upgradeDatabaseVersion507ToVersion508();
	}

	public void upgradeDatabaseVersion514ToVersion515() {
		IDatabaseDialect dialect = connection.getDialect();
		final String locatorTypeFieldName = "locatorType";
		final String lineNumberFieldName = "lineNumber";
		for (String table : new String[] {"comment", "defect"}) {
			// New rows start at '?'. Only line numbers above 0, equal to -1 or equal to 0 are
			// reassigned below, so any other line number keeps '?'.
			final String[] sql = dialect.getSqlAddColumn(table, locatorTypeFieldName, Character.class, null, '?');
			executeQueryIgnoreResult(connection.getConnection(), sql);
			final String tableName = dialect.getNormalizedTableName(table);
			final String fieldTableName = dialect.getNormalizedTableNameForFields(table);
			final String fieldLocatorType = fieldTableName + "_" + locatorTypeFieldName;
			final String fieldLineNumber = fieldTableName + "_" + lineNumberFieldName;

			//noinspection ConstantConditions
			final String locatorType = dialect.getStringConstant(LocatorType.LINE.getCode());
			final String lineNumberThreshold = dialect.getIntegerConstant(0);
			final String sqlUpdateLineNumbers = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} > {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType, lineNumberThreshold});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers);

			final String locatorType1 = dialect.getStringConstant(LocatorType.ANNOTATION.getCode());
			final String annotationLineNumber = dialect.getIntegerConstant(-1);
			final String sqlUpdateLineNumbers1 = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType1, annotationLineNumber});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers1);

			final String locatorType2 = dialect.getStringConstant(LocatorType.OVERALL.getCode());
			final String overallLineNumber = dialect.getIntegerConstant(0);
			final String sqlUpdateLineNumbers2 = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}", new String[] { tableName, fieldLocatorType, fieldLineNumber, locatorType2, overallLineNumber});
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers2);
		}
	}

	public void upgradeDatabaseVersion515ToVersion516() {
		try {
			engine.getImplData().createDataClass(PageCoordinate.class.getName()+"Data",516);
		} catch (Exception e) {
			// The failure is logged as fatal and then rethrown, so the upgrade stops.
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}	
}

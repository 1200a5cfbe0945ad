/*
 * Upgrades the database schema from version 511 to 517, one method per version step. Each step
 * gets SQL names from the connection's dialect: table names, and column names formed from the
 * table prefix plus a suffix such as "_id". It then builds statements with Strings.substitute and
 * runs them through executeQuery, executeQueryScalar, executeQueryIgnoreResult and
 * updateOrDeleteRowsByIds. The connection and engine fields are shared by every step and must be
 * set before any step runs. The 512→513 step reads the metadataselectitem table, which the 511→512
 * step creates and fills.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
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
 * The upgrade steps hold no state between calls beyond the connection and engine, so each step
 * rebuilds its table and column names locally.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {
	/**
	 * Supplies both the dialect and the JDBC connection that every statement runs on.
	 */
	protected DatabaseConnection connection;
	/**
	 * Used only by the 515→516 step, to create a data class.
	 */
	protected Engine engine;

	private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);


	/**
	 * Deletes string values of drop-down ('B') fields that point to no existing item, then creates
	 * the select-item table. For each drop-down field it turns the 'S' descriptions of its
	 * category into select-item rows, remaps stored values from old description ids to new item
	 * ids, deletes the replaced descriptions and drops the related column.
	 */
	@Override
	public void upgradeDatabaseVersion511ToVersion512() {
		IDatabaseDialect dialect = connection.getDialect();

		// Collects the related and item description ids across all drop-down fields, so one DELETE
		// at the end removes them; the set drops duplicates.
		HashSet<Integer> metaDataDescriptionIdsToDelete = new HashSet<>();

		// Each field name is the dialect's field prefix for the table plus a fixed suffix, so
		// every statement below follows the dialect's naming.
		String tableMdd         = dialect.getNormalizedTableName("metadatadescription");
		String fieldMddType     = dialect.getNormalizedTableNameForFields("metadatadescription") + "_type";
		String fieldMddId       = dialect.getNormalizedTableNameForFields("metadatadescription") + "_id";
		String fieldMddRelated  = dialect.getNormalizedTableNameForFields("metadatadescription") + "_related";
		String fieldMddTitle    = dialect.getNormalizedTableNameForFields("metadatadescription") + "_title";
		String fieldMddDescription = dialect.getNormalizedTableNameForFields("metadatadescription") + "_description";
		String fieldMddSeq      = dialect.getNormalizedTableNameForFields("metadatadescription") + "_seq";
		String fieldMddCategory = dialect.getNormalizedTableNameForFields("metadatadescription") + "_category";

		String tableMdvs        = dialect.getNormalizedTableName("metadatavaluestring");
		String fieldMdvsId      = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_id";
		String fieldMdvsValue   = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_value";
		String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields("metadatavaluestring") + "_fieldid";

		String tableItem        = dialect.getNormalizedTableName("metadataselectitem");
		String fieldItemId      = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
		String fieldItemSeq     = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_seq";
		String fieldItemEnabled = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_enabled";
		String fieldItemTitle   = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_title";
		String fieldItemDescription = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_description";
		String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";

		// 'B' marks drop-down field definitions and 'S' marks their item descriptions in the type
		// column.
		String sqlConstantB = dialect.getStringConstant('B');
		String sqlConstantS = dialect.getStringConstant('S');

		// Find unused MDVS items of drop-down fields
		String mdvsToDeleteQuery =
				" SELECT mdvs." + fieldMdvsId // mdvs.id
						+ " FROM " + tableMdvs + " mdvs " // metadatavaluestring as mdvs
						+ " JOIN " + tableMdd + " mdd " // join metadatadescription as mdd
						+ " ON mdvs." + fieldMdvsFieldId + " = mdd." + fieldMddId  // mdvs.fieldid  = mdd.id
						+ " WHERE mdd." + fieldMddType + " = " + sqlConstantB // mdd.type = 'B'
						+ " AND " + dialect.getSqlLengthFunction("mdvs." + fieldMdvsValue) // length mdvs.value
						+ " > " + dialect.getIntegerConstant(0) // 0
						+ " AND mdvs." + fieldMdvsValue + " NOT IN ( " // mdvs.value NOT IN
						+ " SELECT " + dialect.getCastIntToVarchar("item." + fieldMddId) // item.id
						+ " FROM " + tableMdd + " mdf " // metadatadescription as mdf
						+ " JOIN " + tableMdd + " item " // join metadatadescription as item
						+ " ON mdf." + fieldMddTitle + " = item." + fieldMddCategory // mdf.title = item.category
						+ " WHERE mdf." + fieldMddCategory + " = " + dialect.getStringConstant("DataTypes") // mdf.category = 'DataTypes'
						+ " ) ";

		// delete unused MDVS items
		List<Integer> mdvsIdsToDelete;
		try {
			// The query keeps non-empty values of 'B' fields whose text is not the id (cast to
			// varchar) of any description whose category equals the title of a 'DataTypes'
			// description.
			List<Object[]> rows = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 0, mdvsToDeleteQuery));
			mdvsIdsToDelete = new ArrayList<>(rows.size());
			for (Object[] row : rows) {
				// Only one column is selected, so row[0] holds the value id.
				mdvsIdsToDelete.add(dialect.convertSqlToInteger(row[0]));
			}
			log.info(Strings.substitute("Deleting {0} MetaDataValueString objects: {1}", String.valueOf(mdvsIdsToDelete.size()), mdvsIdsToDelete.toString()));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}

		// Runs before the table-existence check, so the orphan cleanup happens even when the rest
		// of the upgrade is skipped.
		updateOrDeleteRowsByIds(" DELETE FROM " + tableMdvs + " WHERE " + fieldMdvsId + " IN ( {0} ) ", mdvsIdsToDelete);

		// If the select item table already exists, then it's likely this upgrade has already been run.
		if (!createNewTable(MetaDataSelectItem.class, false, 512)) {
			// Returning here also skips the description deletion and the column drop at the end of
			// the method.
			log.warn("Not running upgrade 511 -> 512 because the select item table already exists.");
			return;
		}

		// Convert dropdown definition to one-by-one items and remap values
		List<Object[]> dropDownFieldDefinitions;
		try {
			// Loads id, related id and title of every drop-down field definition.
			String query = Strings.substitute("SELECT {3},{4},{5} FROM {0} WHERE {1}={2}",
					tableMdd, fieldMddType, sqlConstantB,
					fieldMddId, fieldMddRelated, fieldMddTitle);
			dropDownFieldDefinitions = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 10000, query));
		} catch (IOException e) {
			throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
		}
		for (Object[] dropDownFieldDefinition : dropDownFieldDefinitions) {
			int dropDownFieldId = dialect.convertSqlToInteger(dropDownFieldDefinition[0]);
			int dropDownFieldRelatedId = dialect.convertSqlToInteger(dropDownFieldDefinition[1]);
			String dropDownFieldTitle = dialect.convertSqlToString(dropDownFieldDefinition[2], true);
			// The related description only carries the category name, so it is queued for deletion
			// once its title has been read.
			metaDataDescriptionIdsToDelete.add(dropDownFieldRelatedId);

			log.info("Converting drop-down definition ID " + dropDownFieldId + ": " + dropDownFieldTitle);

			// Load the title of the related description, which names the item category
			String dropDownItemCategory;
			try {
				String query = Strings.substitute("SELECT {3} FROM {0} WHERE {1}={2}",
						tableMdd, fieldMddId, dialect.getIntegerConstant(dropDownFieldRelatedId),
						fieldMddTitle);
				// The lookup is by id. If no row matches, get(0) throws IndexOutOfBoundsException
				// and the upgrade stops.
				Object[] dropDownRelated = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 1, query)).get(0);
				dropDownItemCategory = dialect.convertSqlToString(dropDownRelated[0]);
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}
			log.info("Converting drop-down definition ID " + dropDownFieldId + ": Loaded category: " + dropDownItemCategory);

			// Get all MetaDataDescription items for this category
			List<Object[]> dropDownItemInfos;
			try {
				// Selects id, title, description and sequence of the 'S' descriptions whose
				// category equals the related title.
				String query = Strings.substitute("SELECT {5},{6},{7},{8} FROM {0} WHERE {1}={2} AND {3}={4}",
						tableMdd, fieldMddCategory, dialect.getStringConstant(dropDownItemCategory),
						fieldMddType, sqlConstantS,
						fieldMddId, fieldMddTitle, fieldMddDescription, fieldMddSeq);
				dropDownItemInfos = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), 10000, query));
			} catch (IOException e) {
				throw new CollaboratorDatabaseException("Exception occurred executing query.", e);
			}

			// Maps old description id to new select-item id for the current drop-down field only;
			// it is rebuilt for each field.
			HashMap<Integer, Integer> itemIdTranslation = new HashMap<Integer, Integer>();
			for (Object[] dropDownItemInfo : dropDownItemInfos) {
				int itemMetaFieldId = dialect.convertSqlToInteger(dropDownItemInfo[0]);
				String itemTitle = dialect.convertSqlToString(dropDownItemInfo[1], true);
				String itemDescription = dialect.convertSqlToString(dropDownItemInfo[2], true);

				int itemSeq = dialect.convertSqlToInteger(dropDownItemInfo[3]);
				// A sequence of 99999 or more marks an item as disabled. For example, seq 5 gives
				// 'Y' and seq 99999 gives 'N'.
				boolean itemEnabled = itemSeq < 99999;

				// Create a MetaDataSelectItem row for this item
				String query = Strings.substitute("INSERT INTO {0} ( {1},{2},{3},{4},{5} ) VALUES ( {6},{7},{8},{9},{10} )",
						tableItem, fieldItemSeq, fieldItemTitle, fieldItemDescription, fieldItemEnabled, fieldItemFieldId,
						dialect.getIntegerConstant(itemSeq), dialect.getStringConstant(itemTitle), dialect.getStringConstant(itemDescription), dialect.getStringConstant(itemEnabled ? 'Y' : 'N'), dialect.getIntegerConstant(dropDownFieldId));
				// The insert names no id column, so the id is read back by the query that follows.
				executeQueryIgnoreResult(connection.getConnection(), query);

				// Look up the ID of the new MetaDataSelectItem
				query = Strings.substitute("SELECT {4} FROM {0} WHERE {1}={2} AND {3}",
						tableItem, fieldItemFieldId, dialect.getIntegerConstant(dropDownFieldId),
						dialect.getStringComparisonExpression(fieldItemTitle, "=", dialect.getStringConstant(itemTitle)),
						fieldItemId);
				// The new row is found by its drop-down field id plus its title, compared through
				// the dialect's string comparison expression.
				int itemId = dialect.convertSqlToInteger(executeQueryScalar(connection.getConnection(), query, -1));

				// Remap old -> new
				itemIdTranslation.put(itemMetaFieldId, itemId);
				// The old item description is replaced by the new row, so it is queued for
				// deletion.
				metaDataDescriptionIdsToDelete.add(itemMetaFieldId);

				log.info("Created new ID " + itemId + " from old ID " + itemMetaFieldId + ": " + itemTitle);
			}

			// Skipping an empty map also avoids Collections.max, which throws
			// NoSuchElementException on an empty collection.
			if (!itemIdTranslation.isEmpty()) {
				// Update all MetaDataValueString objects for this dropdown to reflect new values
				int safeOffset = Collections.max(itemIdTranslation.keySet()) + Collections.max(itemIdTranslation.values()) + 100; // Add wiggle room to ensure old and new mappings never collide!
				log.info("Safe offset for value translation: " + safeOffset);

				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					// The count is only logged; it does not change the update.
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(pair.getKey().toString()), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId)),
							-1);
					log.info("Offsetting (inc) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());
					// First pass: moves each old value to old id + offset, only within this
					// drop-down field.
					executeQueryIgnoreResult(connection.getConnection(),
							Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									tableMdvs, fieldMdvsValue, dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), dialect.getStringConstant(pair.getKey().toString()),
									fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId))
					);
				}
				// Second pass: moves each offset value to its new item id. This starts only after
				// all of the first pass is done.
				for (Map.Entry<Integer, Integer> pair : itemIdTranslation.entrySet()) {
					Object result = executeQueryScalar(connection.getConnection(),
							Strings.substitute("SELECT {1} FROM {0} WHERE {2}={3} AND {4}={5}",
									tableMdvs, dialect.getSqlCountFunction(fieldMdvsId), fieldMdvsValue, dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)), fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId)),
							-1);
					log.info("Offsetting (dec) " + result + " fields for field mapping " + pair.getKey() + " -> " + pair.getValue());

					executeQueryIgnoreResult(connection.getConnection(),
							Strings.substitute("UPDATE {0} SET {1}={2} WHERE {1}={3} AND {4}={5}",
									tableMdvs, fieldMdvsValue, dialect.getStringConstant(pair.getValue().toString()), dialect.getStringConstant(String.valueOf(pair.getKey() + safeOffset)),
									fieldMdvsFieldId, dialect.getIntegerConstant(dropDownFieldId))
					);
					log.info("Updated values for " + pair.getKey() + " -> " + pair.getValue());
				}
			}
		}

		// Removes both the related descriptions and the old item descriptions. A mismatch between
		// deleted and expected counts is only logged.
		int numRowsDeleted = updateOrDeleteRowsByIds("DELETE FROM " + tableMdd + " WHERE " + fieldMddId + " IN ( {0} )", new ArrayList<>(metaDataDescriptionIdsToDelete));
		log.info("Deleted " + numRowsDeleted + ", expected: " + metaDataDescriptionIdsToDelete.size());

		// Drop the 'related' column from MDD
		executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(tableMdd, "related"));
	}


	/**
	 * Copies drop-down selections from the string value table into the integer value table, logs
	 * two diagnostic listings, and then deletes the string values of fields that have select
	 * items.
	 */
	@Override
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

		// copy metadata string values for select box-type fields into new metadatavalueinteger table
		String sqlSelectValues =
				Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 AND {8}={9}",
						fieldMdvsFieldId, fieldMdvsTargetId, dialect.getCastVarcharToInt(fieldMdvsValue),
						tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId,
						dialect.getSqlLengthFunction(fieldMdvsValue), dialect.getCastIntToVarchar(fieldItemId), fieldMdvsValue);
		// The SELECT joins values to items on field id and keeps rows with a positive target id
		// and a non-empty value equal to an item id as varchar. It casts that value to int for the
		// insert.
		String sqlInsert = Strings.substitute("INSERT INTO {0} ( {1},{2},{3} ) {4}",
				tableMdvi, fieldMdviFieldId, fieldMdviTargetId, fieldMdviValue,
				sqlSelectValues);
		// INSERT … SELECT copies the rows in one statement, without reading them into Java.
		executeQueryIgnoreResult(connection.getConnection(), sqlInsert);

		// Debug: Query for dropdown field values
		try {
			// Unlike the copy query, this listing has no value-to-item match, so it shows every
			// non-empty targeted value of fields that have items. DISTINCT collapses the per-item
			// join rows.
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue,
					tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId,
					dialect.getSqlLengthFunction(fieldMdvsValue));
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w/o): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			// Diagnostic failures are logged and do not stop the upgrade.
			log.info("Error executing debug query.", e);
		}

		// Debug: Query for dropdown field values and selections
		try {
			// Same listing, with the item field id added as a fourth column.
			String debugQuery = Strings.substitute("SELECT DISTINCT {0},{1},{2},{6} FROM {3},{4} WHERE {5}={6} AND {1}>0 AND {7}>0 ",
					fieldMdvsFieldId, fieldMdvsTargetId, fieldMdvsValue,
					tableMdvs, tableItem, fieldMdvsFieldId, fieldItemFieldId,
					dialect.getSqlLengthFunction(fieldMdvsValue));
			List<Object[]> debugResults = TypedInputStreamUtils.readAllAndCloseAlways(executeQuery(connection.getConnection(), Integer.MAX_VALUE, debugQuery));
			for (Object[] result : debugResults) {
				log.info("DEBUG: Dropdown field found (w): " + Arrays.toString(result));
			}
		} catch (IOException e) {
			log.info("Error executing debug query.", e);
		}

		// delete metadata string values with a target ID that correspond to drop-down fields
		String sqlDelete = Strings.substitute("DELETE FROM {0} WHERE {4}>0 AND {1} IN ( SELECT DISTINCT {2} FROM {3} )",
				tableMdvs, fieldMdvsFieldId, fieldItemFieldId, tableItem, fieldMdvsTargetId);
		executeQueryIgnoreResult(connection.getConnection(), sqlDelete);
	}

	/**
	 * Removes the scmconfig column, then repeats the 507→508 step.
	 */
	@Override
	public void upgradeDatabaseVersion513ToVersion514() {
		deleteColumnIfExists("scmconfig", "restrictionExecutable");

		upgradeDatabaseVersion507ToVersion508();
	}

	@Override
	public void upgradeDatabaseVersion514ToVersion515() {
		IDatabaseDialect dialect = connection.getDialect();

		final String locatorTypeFieldName = "locatorType";
		final String lineNumberFieldName = "lineNumber";

		for (String table : new String[]{"comment", "defect"}) {

			// The column must exist before the three UPDATEs below can set it.
			String[] sql = dialect.getSqlAddColumn(table, locatorTypeFieldName, Character.class,
					null, '?');
			executeQueryIgnoreResult(connection.getConnection(), sql);

			String tableName = dialect.getNormalizedTableName(table);
			String fieldTableName = dialect.getNormalizedTableNameForFields(table);
			// Field names carry the table's field prefix, so the same pattern works for both
			// tables.
			String fieldLocatorType = fieldTableName + "_" + locatorTypeFieldName;
			String fieldLineNumber = fieldTableName + "_" + lineNumberFieldName;
			String locatorType = dialect.getStringConstant(LocatorType.LINE.getCode().charValue());
			String lineNumberThreshold = dialect.getIntegerConstant(0);
			String sqlUpdateLineNumbers = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} > {4}",
					tableName,
					fieldLocatorType, fieldLineNumber,
					locatorType, lineNumberThreshold);
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers);

			locatorType = dialect.getStringConstant(LocatorType.ANNOTATION.getCode().charValue());
			String annotationLineNumber = dialect.getIntegerConstant(-1);
			// The -1 and 0 updates use equality, so they do not overlap with the "> 0" update
			// above.
			sqlUpdateLineNumbers = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}",
					tableName,
					fieldLocatorType, fieldLineNumber,
					locatorType, annotationLineNumber);
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers);

			locatorType = dialect.getStringConstant(LocatorType.OVERALL.getCode().charValue());
			String overallLineNumber = dialect.getIntegerConstant(0);
			sqlUpdateLineNumbers = Strings.substitute("UPDATE {0} SET {1} = {3} WHERE {2} = {4}",
					tableName,
					fieldLocatorType, fieldLineNumber,
					locatorType, overallLineNumber);
			executeQueryIgnoreResult(connection.getConnection(), sqlUpdateLineNumbers);
		}
	}

	/**
	 * Registers the PageCoordinate data class, named with the class name plus "Data", at version
	 * 516. Any failure is logged as fatal and rethrown as CollaboratorDatabaseException.
	 */
	@Override
	public void upgradeDatabaseVersion515ToVersion516() {
		// Create the data class for PageCoordinate
		try {
			engine.getImplData().createDataClass(PageCoordinate.class.getName() + "Data", 516);
		} catch (Exception e) {
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}

	/**
	 * Replaces the restrictExe column of scmconfig with enforceAccessPerm, a string column added
	 * with "N" and a DataValidator marked since version 517.
	 */
	@Override
	public void upgradeDatabaseVersion516ToVersion517() {
		// Replace the restrictExe column with enforceAccessPerm
		deleteColumnIfExists("scmconfig", "restrictExe");
		DataValidator validator = new DataValidator(1, 1).setSince(517);
		addColumnIfNotAlreadyExists("scmconfig", "enforceAccessPerm", String.class, validator, "N");
	}

}

/*
 * Seeds the WebUI theme tables with the built-in theme data by building literal INSERT statements
 * through the connection's dialect. Part-info rows are either inserted fresh or matched to rows
 * already stored, and either way a static map is filled from the ids used in the built-in
 * declarations to the ids the database holds. Themes are then inserted one at a time, each
 * followed by its parts, whose info ids are translated through that map. The map must therefore be
 * filled before any part row is written, which initBuiltInWebUIThemes does as its first step; any
 * failure is logged as fatal and rethrown as CollaboratorDatabaseException.
 */
package com.welvitro.ccollab.datamodel.themes.dbo.init;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementation;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeInitializer;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfoDataAccess;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfoData;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Provides a way to initialize database tables of WebUI Themes with built-in WebUI Themes data.
 */
public class WebUIThemesDatabaseInitializer
{
	/**
	 * DB table name for the <code>WebUITheme</code> object.
	 */
	public static final String WEB_UI_THEME_NAME = "WebUITheme";

	/**
	 * DB table name for the <code>WebUIThemePart</code> object.
	 */
	public static final String WEB_UI_THEME_PART_NAME = "WebUIThemePart";

	/**
	 * DB table name for the <code>WebUIThemePartInfo</code> object.
	 */
	public static final String WEB_UI_THEME_PART_INFO_NAME = "WebUIThemePartInfo";

	/**
	 * Keys are the ids carried by the built-in part info declarations; values are the ids the
	 * database assigned or already stores for the same part info. A new map is created by each
	 * fill or mapping call.
	 */
	private static Map<Integer, Integer> partInfoIdToRealId;

	/**
	 * Values are inlined into the SQL text, so quoting and escaping of every literal come from the
	 * dialect's constant formatting.
	 */
	private static String getString(IDatabaseDialect dialect, String strValue)
	{
		return dialect.getStringConstant(strValue);
	}

	private static String getInteger(IDatabaseDialect dialect, int intValue)
	{
		return dialect.getIntegerConstant(intValue);
	}

	/**
	 * Booleans are stored as a one-character string built from Engine's Y/N constants, e.g. true
	 * becomes the dialect's string literal of CHAR_Y.
	 */
	private static String getBoolChar(IDatabaseDialect dialect, boolean boolValue)
	{
		Character result = boolValue ? Engine.CHAR_Y : Engine.CHAR_N;
		return dialect.getStringConstant(result.charValue());
	}

	/**
	 * Inserts one row per built-in part info declaration and records declared id to generated id
	 * for the later part inserts.
	 */
	private static void fillPartInfoTable(DatabaseConnection connection, Log log)
	{
		IDatabaseDialect dialect = connection.getDialect();

		// Table and column names go through the dialect so the SQL matches how this database names
		// identifiers; the id column is resolved only to read back the generated key and is left
		// out of the column list.
		String uiThemePartInfoTable = dialect.getNormalizedTableName(WEB_UI_THEME_PART_INFO_NAME);
		String uiThemePartInfoTable_field_id = dialect.getNormalizedFieldName(uiThemePartInfoTable, "id");
		String uiThemePartInfoTable_field_CssPropertyType = dialect.getNormalizedFieldName(uiThemePartInfoTable, "cssPropertyType");
		String uiThemePartInfoTable_field_ElementType = dialect.getNormalizedFieldName(uiThemePartInfoTable, "elementType");
		String uiThemePartInfoTable_field_group = dialect.getNormalizedFieldName(uiThemePartInfoTable, "group");
		String uiThemePartInfoTable_field_name = dialect.getNormalizedFieldName(uiThemePartInfoTable, "name");
		String uiThemePartInfoTable_field_title = dialect.getNormalizedFieldName(uiThemePartInfoTable, "title");
		String uiThemePartInfoTable_field_description = dialect.getNormalizedFieldName(uiThemePartInfoTable, "description");

		Collection<IWebUIThemePartInfoDataAccess> partInfoDataList = BaseThemeInitializer.enumThemePartInfo();
		partInfoIdToRealId = new HashMap<Integer, Integer>(partInfoDataList.size());

		for(IWebUIThemePartInfoDataAccess partInfo : partInfoDataList)
		{
			String createPartInfoSqlQuery = "INSERT INTO " + uiThemePartInfoTable + " (" +
					uiThemePartInfoTable_field_CssPropertyType + "," +
					uiThemePartInfoTable_field_ElementType + "," +
					uiThemePartInfoTable_field_group + "," +
					uiThemePartInfoTable_field_name + "," +
					uiThemePartInfoTable_field_title + "," +
					uiThemePartInfoTable_field_description + ") VALUES (" +
					getString(dialect, partInfo.getCssPropertyTypeRawData()) + "," +
					getString(dialect, partInfo.getElementTypeRawData()) + "," +
					getString(dialect, partInfo.getGroupRawData()) + "," +
					getString(dialect, partInfo.getNameRawData()) + "," +
					getString(dialect, partInfo.getTitleRawData()) + "," +
					getString(dialect, partInfo.getDescriptionRawData()) + ")";

			try
			{
				// The returned value is the generated id of the new row, which becomes the map
				// value for this declaration's id.
				int partInfoId = connection.executeInsertStatement(uiThemePartInfoTable, uiThemePartInfoTable_field_id, createPartInfoSqlQuery, false);
				partInfoIdToRealId.put(partInfo.getId(), partInfoId);
			}
			catch(Exception e)
			{
				// The first failing row stops the loop, so later declarations are neither inserted
				// nor mapped.
				log.fatal(e);
				throw new CollaboratorDatabaseException(e);
			}
		}
	}

	/**
	 * Used when the part info rows already exist: declaration and stored row are linked by name.
	 * Example: a declaration with id 3 and name X, and a stored row named X with id 17, give the
	 * entry 3 to 17.
	 */
	private static void mapPartInfoIdToRealId(Engine engine)
	{
		Collection<IWebUIThemePartInfoDataAccess> partInfoDataList = BaseThemeInitializer.enumThemePartInfo();
		Map<String, Integer> initNameToId = new HashMap<String, Integer>(partInfoDataList.size());
		for(IWebUIThemePartInfoDataAccess initPartInfo : partInfoDataList)
		{
			initNameToId.put(initPartInfo.getNameRawData(), initPartInfo.getId());
		}

		partInfoIdToRealId = new HashMap<Integer, Integer>(partInfoDataList.size());
		IEngineImplementation engineImpl = engine.getImpl();
		Iterable<WebUIThemePartInfo> partInfoIterator = Engine.getObjectIterable(engine, WebUIThemePartInfoData.class, engineImpl.createMap());

		for(WebUIThemePartInfo dbPartInfo : partInfoIterator)
		{
			// A stored row whose name matches no declaration gets a null key from initNameToId.
			partInfoIdToRealId.put(initNameToId.get(dbPartInfo.getName()), dbPartInfo.getId());
		}
	}

	/**
	 * Loads the built-in WebUI themes and their parts from the IWebUIThemeInitializer declarations into the
	 * corresponding DB tables, after filling the part info table or mapping its existing rows.
	 */
	public static void initBuiltInWebUIThemes(Engine engine, DatabaseConnection connection, boolean initPartInfoTable, Log log)
	{
		// Either branch leaves partInfoIdToRealId filled, which the part inserts below depend on.
		if(initPartInfoTable)
		{
			fillPartInfoTable(connection, log);
		}
		else
		{
			mapPartInfoIdToRealId(engine);
		}

		IDatabaseDialect dialect = connection.getDialect();

		String uiThemeTable = dialect.getNormalizedTableName(WEB_UI_THEME_NAME);
		String uiThemeTable_field_id = dialect.getNormalizedFieldName(uiThemeTable, "id");
		// The "key" column receives the theme key from the theme data.
		String uiThemeTable_field_SchemaGuid = dialect.getNormalizedFieldName(uiThemeTable, "key");
		String uiThemeTable_field_title = dialect.getNormalizedFieldName(uiThemeTable, "title");
		String uiThemeTable_field_description = dialect.getNormalizedFieldName(uiThemeTable, "description");
		String uiThemeTable_field_builtin = dialect.getNormalizedFieldName(uiThemeTable, "builtin");

		String uiThemePartTable = dialect.getNormalizedTableName(WEB_UI_THEME_PART_NAME);
		String uiThemePartTable_field_id = dialect.getNormalizedFieldName(uiThemePartTable, "id");
		String uiThemePartTable_field_info_id = dialect.getNormalizedFieldName(uiThemePartTable, "infoId");
		String uiThemePartTable_field_theme_id = dialect.getNormalizedFieldName(uiThemePartTable, "themeId");
		String uiThemePartTable_field_linked_info_id = dialect.getNormalizedFieldName(uiThemePartTable, "linkedInfoId");
		String uiThemePartTable_field_value = dialect.getNormalizedFieldName(uiThemePartTable, "value");

		try
		{
			// One try block covers all themes, so the first failure stops every remaining theme
			// and part insert.
			Collection<IWebUIThemeInitializer> themeInitializers = BuiltInWebUIThemesRepository.getInstance().enumThemeInitializers();
			for(IWebUIThemeInitializer themeInitializer : themeInitializers)
			{
				IWebUIThemeDataAccess themeData = themeInitializer.getThemeData();
				String createThemeSqlQuery = "INSERT INTO " + uiThemeTable + " (" +
						uiThemeTable_field_SchemaGuid + "," +
						uiThemeTable_field_title + "," +
						uiThemeTable_field_description + "," +
						uiThemeTable_field_builtin + ") VALUES (" +
						getString(dialect, themeData.getThemeKeyRawData()) + "," +
						getString(dialect, themeData.getTitleRawData()) + "," +
						getString(dialect, themeData.getDescriptionRawData()) + "," +
						getBoolChar(dialect, themeData.isBuiltInRawData()) + ")";

				// The generated theme id is written as themeId on each of this theme's parts, so
				// the parts are inserted only after their theme.
				int themeId = connection.executeInsertStatement(uiThemeTable, uiThemeTable_field_id, createThemeSqlQuery, false);
				Collection<IWebUIThemePartDataAccess> themeParts = themeInitializer.enumThemePartData();
				for(IWebUIThemePartDataAccess partDataAccess : themeParts)
				{
					Integer tempInfoId = partDataAccess.getInfoIdRawData();
					// The assert checks only when assertions are enabled; otherwise an unmapped id
					// yields null and intValue throws NullPointerException, which the catch below
					// logs and wraps.
					assert partInfoIdToRealId.containsKey(tempInfoId);
					Integer realInfoId = partInfoIdToRealId.get(tempInfoId);

					// linkedInfoId is written as this same constant for every part, without
					// reading anything from the part data.
					Integer realLinkedInfoId = -1;

					String createThemePartSqlQuery = "INSERT INTO " + uiThemePartTable + " (" +
							uiThemePartTable_field_info_id + "," +
							uiThemePartTable_field_theme_id + "," +
							uiThemePartTable_field_linked_info_id + "," +
							uiThemePartTable_field_value + ") VALUES (" +
							getInteger(dialect, realInfoId.intValue()) + "," +
							getInteger(dialect, themeId) + "," +
							getInteger(dialect, realLinkedInfoId.intValue()) + ","+
							getString(dialect, partDataAccess.getValueRawData()) + ")";

					connection.executeInsertStatement(uiThemePartTable, uiThemePartTable_field_id, createThemePartSqlQuery, false);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged as fatal before being rethrown as the unchecked database
			// exception for the caller.
			log.fatal(e);
			throw new CollaboratorDatabaseException(e);
		}
	}
}

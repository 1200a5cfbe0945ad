/*
 * Upgrades a database schema and its data step by step through eleven private converters. Each
 * converter extends BaseVersionConverter with a number and a release string, and does its work in
 * doConvert. createConverters hands each converter this object as its IConverterProps, and the
 * steps take the shared connection and SQL dialect from it. The steps mix raw SQL, built from the
 * dialect's normalized table and column names, with data model calls through the Engine such as
 * find, save, saveAll and delete. Where a step both adds a column and fills it, the add comes
 * first, since the filling code reads or writes that column.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.ResultSetQueryResultIterator;
import com.welvitro.ccollab.database.helpers.DatabaseHelper;
import com.welvitro.ccollab.datamodel.CommentData;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.DefectData;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupDescriptionData;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteUserMapping;
import com.welvitro.ccollab.datamodel.RemoteUserMappingData;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUITheme;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.highlighting.IHighlightingManagerInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatabaseConverter12 extends BaseDatabaseConverter
{
	/**
	 * Release strings that the converters pass to their base along with their numbers; several
	 * converters share the same one.
	 */
	private static final String RELEASE_VERSION_12_000 = "12.0.12000";

	private static final String RELEASE_VERSION_12_200 = "12.2.12200";

	private static final String RELEASE_VERSION_12_300 = "12.2.12300";

	private static final String RELEASE_VERSION_12_400 = "12.2.12400";

	private static final String RELEASE_VERSION_12_500 = "12.2.12500";

	public DatabaseConverter12( DatabaseConnection aConnection, ICollaboratorStoredProcedures atoredProcedures )
	{
		super( aConnection, atoredProcedures );
	}

	/**
	 * Returns a new list with one converter per number from 869 to 879, in ascending order, each
	 * built with this object as its IConverterProps.
	 */
	@Override
	protected List<IDatabaseConverter> createConverters()
	{
		List<IDatabaseConverter> converters = new ArrayList<IDatabaseConverter>();

		converters.add( new Version869Converter( this ) );
		converters.add( new Version870Converter( this ) );
		converters.add( new Version871Converter( this ) );
		converters.add( new Version872Converter( this ) );
		converters.add( new Version873Converter( this ) );
		converters.add( new Version874Converter( this ) );
		converters.add( new Version875Converter( this ) );
		converters.add( new Version876Converter( this ) );
		converters.add( new Version877Converter( this ) );
		converters.add( new Version878Converter( this ) );
		converters.add( new Version879Converter( this ) );

		return converters;
	}

	private static class Version869Converter extends BaseVersionConverter
	{
		Version869Converter( IConverterProps converterProps )
		{
			super( converterProps, 869, RELEASE_VERSION_12_000 );
		}

		// add the GroupDescription.source column, mark LDAP groups, and move the SSO configuration to MetaData
		@Override
		protected void doConvert( Engine aDatabase )
		{
			SystemGlobals systemGlobals = aDatabase.getSystemGlobals();

			String groupDescriptionRawTableName = GroupDescription.class.getSimpleName();
			// The new source column starts as 'N' on every existing row, and the loop below
			// overrides it only for groups whose LDAP DN is non-empty.
			DatabaseHelper.addColumnIfNotAlreadyExists( converterProps.getConnection(), groupDescriptionRawTableName,
					"source", Character.class,
					GroupDescriptionData.Validators.SOURCE, 'N' );

			// StringUtils.isEmpty treats both null and "" as empty, so groups with either keep the
			// default source.
			for( GroupDescription group : aDatabase.groupsFind() )
			{
				if( !StringUtils.isEmpty( group.getLdapDN() ) )
				{
					group.setSource( GroupDescription.GroupSource.LDAP );
				}
			}
			// Stores the changed groups before the SSO step starts.
			aDatabase.saveAll();

			// try to convert the SSO configuration from the old SystemGlobals to MetaData
			if( (systemGlobals.isSSOEnabled() || !StringUtils.isEmpty( systemGlobals.getSSOIssuerURL() ))
					&& StringUtils.isEmpty( systemGlobals.getSsoSamlConfig() ) )
			{
				// The block runs only when SSO was enabled or an issuer URL was stored, and only
				// if no SAML config exists yet, so a second run leaves an existing config alone.
				// The JSON is built by hand, with each value appended inside quotes as it is. A
				// null getter result becomes the text null, and the boolean LDAP lookup flag ends
				// up as the string "true" or "false". For example, issuer "abc" gives
				// {"serviceProvider":"abc",...}.
				StringBuilder sbSamlConfig = new StringBuilder();
				sbSamlConfig.append( "{" );
				sbSamlConfig.append( "\"serviceProvider\":\"" );
				sbSamlConfig.append( systemGlobals.getSSOIssuerURL() );
				sbSamlConfig.append( "\"," );
				sbSamlConfig.append( "\"loginEndpoint\":\"" );
				sbSamlConfig.append( systemGlobals.getSSOLoginURL() );
				sbSamlConfig.append( "\"," );
				sbSamlConfig.append( "\"logoutEndpoint\":\"" );
				sbSamlConfig.append( systemGlobals.getSSOLogoutURL() );
				sbSamlConfig.append( "\"," );
				sbSamlConfig.append( "\"x509Certificate\":\"" );
				sbSamlConfig.append( systemGlobals.getX509Certificate() );
				sbSamlConfig.append( "\"," );
				sbSamlConfig.append("\"samlNameIdFormat\": \"");
                sbSamlConfig.append(systemGlobals.getSamlNameIdFormat());
                sbSamlConfig.append("\",");
				sbSamlConfig.append( "\"enableLdapLookup\":\"" );
				sbSamlConfig.append( systemGlobals.isSSOLdapLookupEnabled() );
				sbSamlConfig.append( "\"," );
				sbSamlConfig.append( "\"usernameParam\":\"" );
				sbSamlConfig.append( systemGlobals.getSSOUsernameParam() );
				sbSamlConfig.append( "\"}" );

				// Creates two descriptions under "System": a big-string field for the config and a
				// plain-string field for the token. It then creates one metadata object over both
				// fields and fills it, setting the token to "SAML".
				MetaDataDescription descSsoSaml = aDatabase.metaDataDescriptionCreate( "System", "sso_saml_config",
						MetaDataDescription.Type.STRINGBIG, null );
				MetaDataDescription descSsoActiveToken = aDatabase.metaDataDescriptionCreate( "System", "sso_active_token",
						MetaDataDescription.Type.STRING, null );
				MetaDataObject metaData = MetaDataObject.createFromFields( aDatabase, Arrays.asList( descSsoSaml,
						descSsoActiveToken ), null );
				metaData.setString( "sso_saml_config", sbSamlConfig.toString() );
				metaData.setString( "sso_active_token", "SAML" );
			}
		}
	}

	private static class Version870Converter extends BaseVersionConverter
	{
		Version870Converter( IConverterProps converterProps )
		{
			super( converterProps, 870, RELEASE_VERSION_12_000 );
		}

		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();
			IDatabaseDialect dialect = converterProps.getDialect();

			String reviewRawTableName = Review.class.getSimpleName();
			// Adds the integer column with default 0 before the UPDATE below writes to it; the
			// validator allows 0 up to Integer.MAX_VALUE.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, reviewRawTableName,
					"lastPhaseChangeDateInSecs", Integer.class,
					new DataValidator( 0, Integer.MAX_VALUE, false ), 0 );

			// Each table and column name goes through the dialect, so the raw SQL uses the
			// dialect's form of every name.
			String reviewTableName = dialect.getNormalizedTableName( reviewRawTableName );
			String activityTable = dialect.getNormalizedTableName( "activity" );
			String reviewTableNameForFields = dialect.getNormalizedTableNameForFields( reviewTableName );
			String reviewLastPhaseChangeDateColumn =
					dialect.getNormalizedFieldName( reviewTableNameForFields, "lastPhaseChangeDateInSecs" );
			String reviewIdColumn = dialect.getNormalizedFieldName( reviewTableNameForFields, "id" );
			String activityReviewIdCol =
					dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields( "activity" ), "reviewid" );
			String activityStartSecsIdCol =
					dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields( "activity" ), "startsecs" );
			String activityDurationSecsIdCol =
					dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields( "activity" ),
							"durationsecs" );

			// For each review, a correlated subquery takes the largest startsecs + durationsecs
			// over its activity rows, which is the end of its latest activity. The dialect's
			// null-value function turns the NULL for a review with no activity into 0. For
			// example, activities (100, 20) and (150, 5) give max(120, 155) = 155.
			String query =
					"UPDATE " + reviewTableName + " SET " + reviewLastPhaseChangeDateColumn + " = "
							+ dialect.getSqlNullValueFunction( "(SELECT max(" + activityStartSecsIdCol + " + "
									+ activityDurationSecsIdCol + ") FROM " + activityTable + " WHERE " + reviewIdColumn
									+ "=" + activityReviewIdCol + ")", "0" );
			DatabaseHelper.executeQueryIgnoreResult( connection, query );
		}
	}

	private static class Version871Converter extends BaseVersionConverter
	{
		Version871Converter( IConverterProps converterProps )
		{
			super( converterProps, 871, RELEASE_VERSION_12_200 );
		}

		/* remove MetaData for extra-Link-Name */
		@Override
		protected void doConvert( Engine aDatabase )
		{
			// The field is looked up in the system globals' metadata; when no such field exists,
			// nothing is deleted.
			MetaDataDescription metaDataDescription =
					aDatabase.getSystemGlobals().getSystemGlobals().getField( "extra-Link-Name" );
			if( metaDataDescription != null )
			{
				List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>();
				descriptions.add( metaDataDescription );
				// The values are deleted before their description, because they are fetched by
				// that description.
				DataModelUtils.delete( aDatabase.metaDataValuesGet( descriptions, null ).values() );
				DataModelUtils.delete( descriptions );
			}
		}
	}

	private static class Version872Converter extends BaseVersionConverter
	{
		Version872Converter( IConverterProps converterProps )
		{
			super( converterProps, 872, RELEASE_VERSION_12_200 );
		}

		/**
		 * add the "checkindate" column
		 */
		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();

			// Adds the column to the "version" table with no validator; existing rows get
			// Engine.MIN_DATABASE_DATE rather than NULL.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, "version", "checkindate", Date.class, null,
					Engine.MIN_DATABASE_DATE );

		}
	}

	private static class Version873Converter extends BaseVersionConverter
	{
		Version873Converter( IConverterProps converterProps )
		{
			super( converterProps, 873, RELEASE_VERSION_12_200 );
		}

		/**
		 * Convert to 12.2
		 */
		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();

			// Existing RemoteSystem rows get groupId 0, and the validator allows 0 up to
			// Integer.MAX_VALUE.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, "RemoteSystem", "groupId", Integer.class,
					new DataValidator( 0, Integer.MAX_VALUE, true ), 0 );
		}
	}

	private static class Version874Converter extends BaseVersionConverter
	{
		Version874Converter( IConverterProps converterProps )
		{
			super( converterProps, 874, RELEASE_VERSION_12_200 );
		}

		/**
		 * Convert to 12.2
		 */
		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();
			IDatabaseDialect dialect = converterProps.getDialect();

			// Add new field: remoteSystemServer
			String remoteUserMappingRawTableName = RemoteUserMapping.class.getSimpleName();
			String remoteUserMappingTableName = dialect.getNormalizedTableName( remoteUserMappingRawTableName );
			String remoteUserMappingTableNameForFields =
					dialect.getNormalizedTableNameForFields( remoteUserMappingTableName );
			String remoteUserMappingRemoteSystemIdColumn =
					dialect.getNormalizedFieldName( remoteUserMappingTableNameForFields, "remoteSystemId" );
			// The new column holds up to 255 characters and starts as an empty string; it must
			// exist before the loop below saves server values into it.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, remoteUserMappingTableName,
					"remotesystemserver", String.class,
					new DataValidator( 0, 255, false ), "" );

			// Iterate over all active PR remote systems, in order to fill remoteSystemServer
			List<RemoteSystem> activePrRemoteSystems =
					aDatabase.remoteSystemsFind( 0, null, null, RemoteSystemType.PR.name(), true );
			// For each PR-type system from remoteSystemsFind, the mappings are collected first and
			// only saved afterward.
			for( RemoteSystem remoteSystem : activePrRemoteSystems )
			{
				// Find all RemoteUser mappings for this remote system
				String query =
						"Select * FROM " + remoteUserMappingTableName + " WHERE " + remoteUserMappingRemoteSystemIdColumn
								+ " = " + remoteSystem.getId();
				// Load the mappings
				List<RemoteUserMapping> remoteUserMappings = new ArrayList<RemoteUserMapping>();
				// Mappings are found by raw SQL on the remoteSystemId column, which this method
				// drops at its end. The first column of each row serves as the id for loading the
				// full object, and an id with no object is skipped. The try-with-resources block
				// closes the iterator before any mapping is saved.
				try( ResultSetQueryResultIterator remoteSystemMapping =
						DatabaseHelper.executeQuery( connection, Integer.MAX_VALUE, query ); )
				{
					// read() returns null after the last row, which ends the loop.
					Object[] remoteSystemMappingData = remoteSystemMapping.read();
					while( remoteSystemMappingData != null )
					{
						Map<String, Object> criteria = new HashMap<String, Object>();
						criteria.put( "id", remoteSystemMappingData[ 0 ] );

						List<RemoteUserMapping> remoteMappingById =
								aDatabase.queryObjectsSimple( RemoteUserMappingData.class, criteria, 1 );
						if( !remoteMappingById.isEmpty() )
							remoteUserMappings.addAll( remoteMappingById );

						remoteSystemMappingData = remoteSystemMapping.read();
					}
				}

				// Set the server in the mappings
				for( RemoteUserMapping remoteUserMapping : remoteUserMappings )
				{
					// Every collected mapping gets its system's server and is saved one at a time.
					String remoteSystemServer = remoteSystem.getServer();
					remoteUserMapping.setRemoteSystemServer( remoteSystemServer );
					remoteUserMapping.save();
				}
			}

			// Delete non-unique remote user mappings
			for( RemoteSystem remoteSystem : activePrRemoteSystems )
			{
				// This second pass runs only after all servers are set, because the uniqueness
				// check is keyed on the server value that the first pass wrote.
				List<RemoteUserMapping> remoteUserMappings = aDatabase.getRemoteUserMappings( remoteSystem );
				for( RemoteUserMapping remoteUserMapping : remoteUserMappings )
				{
					if( !aDatabase.checkRemoteUserUniquiness( remoteUserMapping.getRemoteSystemServer(),
							remoteUserMapping.getRemoteUsername(), remoteUserMapping.getUserId() ) )
					{
						// A mapping for which the check returns false is deleted.
						remoteUserMapping.delete();
					}
				}
			}

			// Remove remote system id field
			DatabaseHelper.deleteColumnIfExists( connection, remoteUserMappingTableName, "remotesystemid" );
		}
	}

	private static class Version875Converter extends BaseVersionConverter
	{
		Version875Converter( IConverterProps converterProps )
		{
			super( converterProps, 875, RELEASE_VERSION_12_300 );
		}

		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();

			// The type column starts empty for every relation, and only relations resolved below
			// get a value.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, "RemoteSystemReviewRelation", "type",
					String.class, new DataValidator( 0, 255 ), "" );
			List<RemoteSystemReviewRelation> relations =
					aDatabase.remoteSystemReviewRelationFind( 0, null, null, null, null, null, null );
			for( RemoteSystemReviewRelation relation : relations )
			{
				RemoteSystem remoteSystem = relation.getRemoteSystem();
				// Relations with no remote system, or whose system has no type, are skipped and
				// keep the empty type.
				if( remoteSystem != null && remoteSystem.getType() != null )
				{
					// valueOf needs the stored type to match a constant name exactly; otherwise it
					// throws IllegalArgumentException.
					RemoteSystemType remoteSystemType = RemoteSystemType.valueOf( remoteSystem.getType() );
					RemoteSystemReviewRelation.Type relationType = pickRelationType( remoteSystemType );
					relation.setRelationType( relationType );
					relation.save();
				}
			}
		}

		/**
		 * Maps PR to PR, and both WORKITEM and NONE to WORKITEM. Any other constant yields null,
		 * which is passed to setRelationType as it is.
		 */
		private RemoteSystemReviewRelation.Type pickRelationType( RemoteSystemType remoteSystemType )
		{
			switch( remoteSystemType )
			{
			case PR:
				return RemoteSystemReviewRelation.Type.PR;
			case WORKITEM:
			case NONE:
				return RemoteSystemReviewRelation.Type.WORKITEM;
			default:
				return null;
			}
		}

	}

	private static class Version876Converter extends BaseVersionConverter
	{
		Version876Converter( IConverterProps converterProps )
		{
			super( converterProps, 876, RELEASE_VERSION_12_300 );
		}

		// Escape angle brackets in comment and defect texts
		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();
			IDatabaseDialect dialect = converterProps.getDialect();

			// For both comments and defects, the table and column names are derived from the data
			// classes through the dialect.
			String commentTableName = DataObjectBase.getSqlTableName( CommentData.class, dialect );
			String commentTextFieldName = DataObjectBase.getSqlFieldName( CommentData.class, "text", dialect );
			updateBrackets( connection, dialect, commentTableName, commentTextFieldName );

			String defectTableName = DataObjectBase.getSqlTableName( DefectData.class, dialect );
			String defectTextFieldName = DataObjectBase.getSqlFieldName( DefectData.class, "text", dialect );
			updateBrackets( connection, dialect, defectTableName, defectTextFieldName );
		}

		/**
		 * For example, "a<b>" becomes "a&lt;b&gt;". Neither replacement adds the other bracket, so
		 * the two updates can run in either order. Running them again does not escape twice,
		 * because no '<' or '>' is left. The LIKE filter limits the writes to rows that contain
		 * the bracket.
		 */
		private void updateBrackets( DatabaseConnection connection, IDatabaseDialect dialect, String tableName,
				String textFieldName )
		{
			// Update opening brackets
			String updateOpenBracket =
					"UPDATE " + tableName + " SET " + textFieldName + " = REPLACE(" + textFieldName + ", '<', '&lt;') "
							+ "WHERE " + textFieldName + " LIKE '%<%'";

			// Update closing brackets
			String updateCloseBracket =
					"UPDATE " + tableName + " SET " + textFieldName + " = REPLACE(" + textFieldName + ", '>', '&gt;') "
							+ "WHERE " + textFieldName + " LIKE '%>%'";

			DatabaseHelper.executeQueryIgnoreResult( connection, updateOpenBracket );
			DatabaseHelper.executeQueryIgnoreResult( connection, updateCloseBracket );
		}
	}

	private static class Version877Converter extends BaseVersionConverter
	{
		Version877Converter( IConverterProps converterProps )
		{
			super( converterProps, 877, RELEASE_VERSION_12_400 );
		}

		// Add the new fields to role table and set them to the allowedToModifyReviewData value
		@Override
		protected void doConvert( Engine aDatabase )
		{
			DatabaseConnection connection = converterProps.getConnection();
			IDatabaseDialect dialect = converterProps.getDialect();

			// Both new columns start as 'Y' on every row, and the UPDATE below replaces that
			// value, so the columns must be added first.
			DatabaseHelper.addColumnIfNotAlreadyExists( connection, "Role", "allowedToModifyChecklist",
					Character.class, new DataValidator( 0, 255 ), 'Y' );

			DatabaseHelper.addColumnIfNotAlreadyExists( connection, "Role", "allowedToModifyParticipants",
					Character.class, new DataValidator( 0, 255 ), 'Y' );

			String roleTableName = dialect.getNormalizedTableName( Role.class.getSimpleName() );
			String roleTableNameForFields = dialect.getNormalizedTableNameForFields( roleTableName );

			String roleAllowedToModifyChecklistColumn =
					dialect.getNormalizedFieldName( roleTableNameForFields, "allowedToModifyChecklist" );

			String roleAllowedToModifyParticipantsColumn =
					dialect.getNormalizedFieldName( roleTableNameForFields, "allowedToModifyParticipants" );

			String roleAllowedToModifyReviewDataColumn =
					dialect.getNormalizedFieldName( roleTableNameForFields, "allowedToModifyReviewData" );

			// Copies allowedToModifyReviewData into both new columns on every role row, since
			// there is no WHERE clause. For example, a role with 'N' there ends with 'N' in all
			// three columns.
			String sqlUpdate =
					"UPDATE " + roleTableName + " SET " + roleAllowedToModifyChecklistColumn + " = "
							+ roleAllowedToModifyReviewDataColumn + ", " + roleAllowedToModifyParticipantsColumn
							+ " = " + roleAllowedToModifyReviewDataColumn;
			DatabaseHelper.executeQueryIgnoreResult( connection, sqlUpdate );
		}
	}

	private static class Version878Converter extends BaseVersionConverter
	{
		Version878Converter( IConverterProps converterProps )
		{
			super( converterProps, 878, RELEASE_VERSION_12_400 );
		}

		// add the "_" extra keyword char to existing highlighting schemas that lack it
		@Override
		protected void doConvert( Engine engine )
		{
			( ( IHighlightingManagerInternal ) engine.getHighlightingSchemasManager() ).enumSchemasDataAccess().stream()
					.filter( s -> !StringUtils.contains( s.getExtraKeywordChars(), "_" ) )
					.forEach( s -> s.getHighlightingSchemaDataAccess().setExtraKeywordCharsRawData(
							s.getExtraKeywordChars() == null ? "_" : s.getExtraKeywordChars() + "_" ) );
			// The cast to IHighlightingManagerInternal gives access to each schema's raw data.
			// StringUtils.contains returns false for a null string, so a schema with null extra
			// chars gets "_", and "$" becomes "$_". Schemas that already contain "_" are left
			// alone, so a rerun adds nothing. saveAll is then called to store the changes.
			engine.saveAll();
		}
	}

	private static class Version879Converter extends BaseVersionConverter
	{
		Version879Converter( IConverterProps aConverterProps )
		{
			super( aConverterProps, 879, RELEASE_VERSION_12_500 );
		}

		// set the highlighting inner border width of the "Dark" theme
		@Override
		protected void doConvert( Engine engine )
		{
			DatabaseConnection connection = converterProps.getConnection();
			IDatabaseDialect dialect = converterProps.getDialect();

			String themeRawTableName = WebUITheme.class.getSimpleName();
			String themeTableName = dialect.getNormalizedTableName( themeRawTableName );
			String themeTableNameForFields = dialect.getNormalizedTableNameForFields( themeRawTableName );
			String themeTitleColumn = dialect.getNormalizedFieldName( themeTableNameForFields, "title" );
			String themeIdColumn = dialect.getNormalizedFieldName( themeTableNameForFields, "id" );

			// Finds the theme by its title "Dark". The query is read with a one-row limit, so with
			// several matches only the first returned row is used.
			String darkThemeIdSelectQuery =
					"SELECT " + themeIdColumn + " FROM " + themeTableName + " WHERE " + themeTitleColumn + " = 'Dark'";

			Number darkThemeId;

			try( ResultSetQueryResultIterator iter =
					DatabaseHelper.executeQuery( connection, 1, darkThemeIdSelectQuery ); )
			{
				Object[] row = iter.read();
				// The id is cast to Number rather than a specific boxed type, and an empty result
				// gives null.
				darkThemeId = row == null ? null : ( Number )row[ 0 ];
			}

			// Without a Dark theme there is nothing to update, so the method returns with no
			// changes.
			if( darkThemeId == null )
				return;

			String themePartInfoRawTableName = WebUIThemePartInfo.class.getSimpleName();
			String themePartInfoTableName = dialect.getNormalizedTableName( themePartInfoRawTableName );
			String themePartInfoTableNameForFields = dialect.getNormalizedTableNameForFields( themePartInfoRawTableName );
			// The part info is matched on its name column against 'Highlighting_InnerBorderWidth'.
			String themePartInfoCssPropTypeColumn = dialect.getNormalizedFieldName( themePartInfoTableNameForFields,
					"name" );
			String themePartInfoIdColumn = dialect.getNormalizedFieldName( themePartInfoTableNameForFields,
					"id" );

			String borderWidthInfoIdSelectQuery = "SELECT " + themePartInfoIdColumn + " FROM " + themePartInfoTableName
					+ " WHERE " + themePartInfoCssPropTypeColumn + " = 'Highlighting_InnerBorderWidth'";
			Number borderWidthInfoId;

			try( ResultSetQueryResultIterator iterPartInfo =
					DatabaseHelper.executeQuery( connection, 1, borderWidthInfoIdSelectQuery ); )
			{
				Object[] row = iterPartInfo.read();
				borderWidthInfoId = row == null ? null : ( Number )row[ 0 ];
			}

			// Likewise returns unchanged when that part info row is missing.
			if( borderWidthInfoId == null )
				return;

			String themePartRawTableName = WebUIThemePart.class.getSimpleName();
			String themePartTableName = dialect.getNormalizedTableName( themePartRawTableName );
			String themePartTableNameForFields = dialect.getNormalizedTableNameForFields( themePartRawTableName );
			String themePartValueColumn = dialect.getNormalizedFieldName( themePartTableNameForFields,
					"value" );
			String themePartIdColumn = dialect.getNormalizedFieldName( themePartTableNameForFields,
					"infoid" );
			String themePartThemeIdColumn = dialect.getNormalizedFieldName( themePartTableNameForFields,
					"themeid" );

			String updateSqlPart = "UPDATE " + themePartTableName + " SET " + themePartValueColumn + " = ";
			// Narrows the UPDATE to theme parts whose infoid and themeid match both ids, for
			// example infoid = 7 AND themeid = 3. Both ids are appended as numbers, without
			// quotes.
			String whereSqlPart =
					" WHERE " + themePartIdColumn + " = " + borderWidthInfoId + " AND " + themePartThemeIdColumn + " = "
							+ darkThemeId;

			// Writes the four-value width '2px 0px 2px 0px' as a quoted string literal into the
			// value column.
			String updateBorderWidthSql = new StringBuilder( updateSqlPart ).append( "'2px 0px 2px 0px'" )
					.append( whereSqlPart ).toString();

			DatabaseHelper.executeQueryIgnoreResult( connection, updateBorderWidthSql );
		}
	}
}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.diff.EngineDiffCache;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.query.Query;
import com.welvitro.util.commons.ArrayUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.collections.FastQueue;
import com.welvitro.collections.IterableIterator;
import com.welvitro.collections.Pair;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import com.google.common.collect.Iterators;
import com.welvitro.diffs.Diff;
import com.welvitro.util.commons.CollectionUtils;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.Validate;
import com.welvitro.ccollab.datamodel.GroupDescription.GroupType;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.GroupInfo;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.Member;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.func.Lambda;
import com.welvitro.util.UtcDateUtils;
import java.util.Calendar;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.AntExpression;
import com.welvitro.util.commons.ObjectUtils;
import java.util.Arrays;
import org.apache.commons.lang.builder.HashCodeBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.internal.DynamicDataObjectMapper;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.collections.UnmodifiableFastFactory;
import java.lang.reflect.Field;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryIn;
import com.welvitro.database.query.QueryList;
import com.welvitro.util.CompareUtils;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * An engine that creates, loads, and saves EngineObject instances.
 * <p>
 * Every engine has an internal {@link com.welvitro.ccollab.datamodel.IEngineImplementation} that
 * handles the backend work. There also must be a {@link ILargeObjectStore} where large objects
 * like contents of binaries are stored.
 * <p>
 * If the engine is a proxy, its backend is an instance of IEngineImplementationProxy. Otherwise the
 * backend may be an instance of IEngineImplementationDataStore.
 */
public final class Engine {
	private final IEngineImplementation engineImpl;
	/**
	 * Non-null exactly when the backend is an IEngineImplementationProxy. engineData follows the
	 * same rule for IEngineImplementationDataStore. A backend may implement both.
	 */
	private final IEngineImplementationProxy engineProxy;
	private final IEngineImplementationDataStore engineData;
	private final ILargeObjectStore largeObjectStore;
	/**
	 * Not final, because setNotifier may replace it after construction.
	 */
	private INotifier notifier;
	private DocumentProvider documentProvider;
	private final int engineId;
	private String externalUrl;

	/**
	 * Maps data classes (e.g., UserData) to the object cache for those objects.
	 */
	private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;
	/**
	 * Meta data value caches need additional handling when saving or purging
	 */
	private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;

	/**
	 * Starts at 1 and is shared by all engines in the JVM. The atomic counter gives concurrently
	 * built engines distinct IDs.
	 */
	private static final AtomicInteger nextGlobalEngineId = new AtomicInteger( 1 );

	private static final Log log = LogFactory.getLog( Engine.class );
	/**
	 * The logger name is public so logging configuration can enable or silence data format
	 * warnings apart from the main log.
	 */
	public static final String LOG_CLASS_DATAMODEL_FORMAT_WARNINGS = "com.welvitro.ccollab.datamodel.data.format";
	private static final Log dataFormatLog = LogFactory.getLog( LOG_CLASS_DATAMODEL_FORMAT_WARNINGS );

	public Engine( IEngineImplementation dataEngine, ILargeObjectStore largeContentStore ) {
		// Starts without a notifier or document provider.
		this( dataEngine, largeContentStore, null, null );
	}

	public Engine( IEngineImplementation dataEngine, ILargeObjectStore largeContentStore,
			INotifier notifier, DocumentProvider documentProvider ) {
		engineImpl = dataEngine;

		if( dataEngine instanceof IEngineImplementationProxy ) {
			engineProxy = (IEngineImplementationProxy)dataEngine;
		} else {
			engineProxy = null;
		}

		if( dataEngine instanceof IEngineImplementationDataStore ) {
			engineData = (IEngineImplementationDataStore)dataEngine;
			// The data store receives this engine before the constructor has assigned the caches,
			// largeObjectStore and engineId. setEngine must only keep the reference and must not
			// call back into the engine.
			engineData.setEngine( this );
		} else {
			engineData = null;
		}

		largeObjectStore = largeContentStore;
		engineId = nextGlobalEngineId.getAndIncrement();

		// Built before objectCaches because objectCaches copies these entries. Both maps then hold
		// the same MetaDataValueCache instances. ImmutableMap.Builder.build() throws on a
		// duplicate key, so listing a class twice fails construction.
		metaDataValueCaches = new ImmutableMap.Builder<Class<? extends MetaDataValueDataBase>, MetaDataValueCache>()
				.put( MetaDataValueStringData.class, 
						new MetaDataValueCache<>( MetaDataValueStringData.class, MetaDataValue.class ) )
				.put( MetaDataValueCharacterData.class, 
						new MetaDataValueCache<>( MetaDataValueCharacterData.class, MetaDataValue.class ) )
				.put( MetaDataValueIntegerData.class, 
						new MetaDataValueCache<>( MetaDataValueIntegerData.class, MetaDataValue.class ) )
				.put( MetaDataValueStringBigData.class, 
						new MetaDataValueCache<>( MetaDataValueStringBigData.class, MetaDataValue.class ) )
				.put( MetaDataValueDateData.class, 
						new MetaDataValueCache<>( MetaDataValueDateData.class, MetaDataValue.class ) )
				.build();

		// Must hold a cache for every class in ALL_DATA_CLASSES. Lookups for a missing class log
		// "invalid class" and return null. A class put here and also in metaDataValueCaches would
		// make build() throw.
		objectCaches = new ImmutableMap.Builder<Class<? extends DataObjectBase>, DataObjectCache>()
				.put( ActivityData.class, createDataObjectCache( ActivityData.class, Activity.class, true ) )
				.put( AppStateData.class, createDataObjectCache( AppStateData.class, AppState.class, true ) )
				.put( AssignmentData.class, createDataObjectCache( AssignmentData.class, Assignment.class, true ) )
				.put( ChangelistData.class, createDataObjectCache( ChangelistData.class, Changelist.class, false ) )
				.put( CommentData.class, createDataObjectCache( CommentData.class, Comment.class, true ) )
				.put( DefectData.class, createDataObjectCache( DefectData.class, Defect.class, true ) )
				.put( DiffElData.class, createDataObjectCache( DiffElData.class, DiffEl.class, false ) )
				.put( DiffPairData.class, createDataObjectCache( DiffPairData.class, DiffPair.class, false ) )
				.put( ExternalLinkData.class, createDataObjectCache( ExternalLinkData.class, ExternalLink.class, true ) )
				.put( FileMetricsData.class, createDataObjectCache( FileMetricsData.class, FileMetrics.class, false ) )
				.put( GroupDescriptionData.class, createDataObjectCache( GroupDescriptionData.class, GroupDescription.class, true ) )
				.put( GroupGroupsData.class, createDataObjectCache( GroupGroupsData.class, GroupGroups.class, false ) )
				.put( GroupAncestryData.class, createDataObjectCache( GroupAncestryData.class, GroupAncestry.class, false ) )
				.put( GroupUsersData.class, createDataObjectCache( GroupUsersData.class, GroupUsers.class, false ) )
				.put( GroupAdminsData.class, createDataObjectCache( GroupAdminsData.class, GroupAdmins.class, false ) )
				.put( SubscriptionData.class, createDataObjectCache( SubscriptionData.class, Subscription.class, false ) )
				.put( FunFactData.class, createDataObjectCache( FunFactData.class, FunFact.class, false ) )
				.put( JoinReviewChangelistData.class, createDataObjectCache( JoinReviewChangelistData.class, JoinReviewChangelist.class, false ) )
				.put( LabeledLocationData.class, createDataObjectCache( LabeledLocationData.class, LabeledLocation.class, false ) )
				.put( LoginTicketData.class, createDataObjectCache( LoginTicketData.class, LoginTicket.class, true ) )
				.put( MetaDataDescriptionData.class, createDataObjectCache( MetaDataDescriptionData.class, MetaDataDescription.class, false ) )
				.put( MetaDataSelectItemData.class, createDataObjectCache( MetaDataSelectItemData.class, MetaDataSelectItem.class, false ) )
				.put( NotificationData.class, createDataObjectCache( NotificationData.class, Notification.class, false ) )
				.put( NotificationTemplateData.class, createDataObjectCache( NotificationTemplateData.class, NotificationTemplate.class, true ) )
				.put( PageCoordinateData.class, createDataObjectCache( PageCoordinateData.class, PageCoordinate.class, false ) )
				.put( ReportCategoryData.class, createDataObjectCache( ReportCategoryData.class, ReportCategory.class, false ) )
				.put( ReportFilterData.class, createDataObjectCache( ReportFilterData.class, ReportFilter.class, false ) )
				.put( ReportTemplateData.class, createDataObjectCache( ReportTemplateData.class, ReportTemplate.class, false ) )
				.put( ReviewData.class, createDataObjectCache( ReviewData.class, Review.class, true ) )
				.put( ReviewEventData.class, createDataObjectCache( ReviewEventData.class, ReviewEvent.class, true ) )
				.put( ReviewTemplateData.class, createDataObjectCache( ReviewTemplateData.class, ReviewTemplate.class, false ) )
				.put( RoleData.class, createDataObjectCache( RoleData.class, Role.class, false ) )
				.put( ScmData.class, createDataObjectCache( ScmData.class, Scm.class, false ) )
				.put( ScmConfigData.class, createDataObjectCache( ScmConfigData.class, ScmConfig.class, false ) )
				.put( TodoData.class, createDataObjectCache( TodoData.class, Todo.class, true ) )
				.put( UserData.class, createDataObjectCache( UserData.class, User.class, true ) )
				.put( VersionData.class, createDataObjectCache( VersionData.class, Version.class, false ) )
				.putAll( metaDataValueCaches )
				.build();

		// This is a static, JVM-wide setting made on every construction. It always installs the
		// same INSTANCE, so repeated engines leave it unchanged.
		VersionDiffCache.setPersistentCache( EngineDiffCache.INSTANCE );

		this.notifier = notifier;
		this.documentProvider = documentProvider;
	}

	private static final int MAX_NUM_DATA_FIELDS = 20;

	/**
	 * This is the single, central registry of all data objects used by the engine layer.
	 */
	private static final List<Class<? extends DataObjectBase<?, ?>>> ALL_DATA_CLASSES = new ImmutableList.Builder<Class<? extends DataObjectBase<?, ?>>>()
		.add( ActivityData.class )
		.add( AppStateData.class )
		.add( AssignmentData.class )
		.add( ChangelistData.class )
		.add( CommentData.class )
		.add( DefectData.class )
		.add( DiffElData.class )
		.add( DiffPairData.class )
		.add( ExternalLinkData.class )
		.add( FileMetricsData.class )
		.add( GroupDescriptionData.class )
		.add( GroupGroupsData.class )
		.add( GroupAncestryData.class )
		.add( GroupUsersData.class )
		.add( GroupAdminsData.class )
		.add( SubscriptionData.class )
		.add( FunFactData.class )
		.add( JoinReviewChangelistData.class )
		.add( LabeledLocationData.class )
		.add( LoginTicketData.class )
		.add( MetaDataDescriptionData.class )
		.add( MetaDataSelectItemData.class )
		.add( MetaDataValueStringData.class )
		.add( MetaDataValueCharacterData.class )
		.add( MetaDataValueIntegerData.class )
		.add( MetaDataValueStringBigData.class )
		.add( MetaDataValueDateData.class )
		.add( NotificationData.class )
		.add( NotificationTemplateData.class )
		.add( PageCoordinateData.class )
		.add( ReportCategoryData.class )
		.add( ReportFilterData.class )
		.add( ReportTemplateData.class )
		.add( ReviewData.class )
		.add( ReviewEventData.class )
		.add( ReviewTemplateData.class )
		.add( RoleData.class )
		.add( ScmData.class )
		.add( ScmConfigData.class )
		.add( TodoData.class )
		.add( UserData.class )
		.add( VersionData.class )
		.build();

	/**
	 * This index is thread safe because the ALL_DATA_CLASSES and thus the keys are immutable and no
	 * value is ever mutated
	 */
	private static final Map<String, Class<? extends DataObjectBase<?, ?>>> DATA_CLASSES_BY_NAME =
				Maps.uniqueIndex( ALL_DATA_CLASSES, new Function<Class<?>, String>() {
					@Override
					public String apply( Class<?> from ) {
						// Keys are binary class names. Maps.uniqueIndex throws on duplicate keys,
						// so a class listed twice in ALL_DATA_CLASSES fails class initialization.
						return from.getName();
					}
				});

	private static final int DEFAULT_ITERATOR_QUEUE_SIZE = 300;

	/**
	 * Calls the matching "visitX" method of the {@link IEngineDataClassVisitor} for every data class.
	 *
	 * @param visitor the visitor to call
	 */
	public static void visitAllDataClasses( IEngineDataClassVisitor visitor ) {
		// @formatter:off
		visitor.visitActivity( ActivityData.class );
		// A new data class needs a call here as well as entries in ALL_DATA_CLASSES and in the
		// objectCaches map built by the constructor. This order differs from ALL_DATA_CLASSES.
		visitor.visitAppState( AppStateData.class );
		visitor.visitAssignment( AssignmentData.class );
		visitor.visitChangelist( ChangelistData.class );
		visitor.visitComment( CommentData.class );
		visitor.visitDefect( DefectData.class );
		visitor.visitDiffEl( DiffElData.class );
		visitor.visitDiffPair( DiffPairData.class );
		visitor.visitExternalLink( ExternalLinkData.class );
		visitor.visitFileMetrics( FileMetricsData.class );
		visitor.visitFunFact( FunFactData.class );
		visitor.visitGroupAncestry( GroupAncestryData.class );
		visitor.visitGroupDescription( GroupDescriptionData.class );
		visitor.visitGroupGroups( GroupGroupsData.class );
		visitor.visitGroupUsers( GroupUsersData.class );
		visitor.visitGroupAdmins( GroupAdminsData.class );
		visitor.visitJoinReviewChangelist( JoinReviewChangelistData.class );
		visitor.visitLabeledLocation( LabeledLocationData.class );
		visitor.visitLoginTicket( LoginTicketData.class );
		visitor.visitMetaDataDescription( MetaDataDescriptionData.class );
		visitor.visitMetaDataSelectItem( MetaDataSelectItemData.class );
		visitor.visitMetaDataValueCharacter( MetaDataValueCharacterData.class );
		visitor.visitMetaDataValueDate( MetaDataValueDateData.class );
		visitor.visitMetaDataValueInteger( MetaDataValueIntegerData.class );
		visitor.visitMetaDataValueString( MetaDataValueStringData.class );
		visitor.visitMetaDataValueStringBig( MetaDataValueStringBigData.class );
		visitor.visitNotification( NotificationData.class );
		visitor.visitNotificationTemplate( NotificationTemplateData.class );
		visitor.visitPageCoordinate( PageCoordinateData.class );
		visitor.visitReportCategory( ReportCategoryData.class );
		visitor.visitReportFilter( ReportFilterData.class );
		visitor.visitReportTemplate( ReportTemplateData.class );
		visitor.visitReview( ReviewData.class );
		visitor.visitReviewEvent( ReviewEventData.class );
		visitor.visitReviewTemplate( ReviewTemplateData.class );
		visitor.visitRole( RoleData.class );
		visitor.visitScm( ScmData.class );
		visitor.visitScmConfig( ScmConfigData.class );
		visitor.visitSubscription( SubscriptionData.class );
		visitor.visitTodo( TodoData.class );
		visitor.visitUser( UserData.class );
		visitor.visitVersion( VersionData.class );
		// @formatter:on
	}

	/**
	 * Returns an array of all data classes managed by the engine.
	 */
	@SuppressWarnings ( "unchecked" )
	public static Class<? extends DataObjectBase<?, ?>>[] getAllDataClasses() {
		// ImmutableList.toArray fills a freshly sized array, so callers may change the result
		// without affecting the registry. The cast is unchecked because generic arrays cannot be
		// created directly.
		return (Class<? extends DataObjectBase<?, ?>>[])ALL_DATA_CLASSES.toArray( new Class[ALL_DATA_CLASSES.size()] );
	}

	@Override
	public String toString() {
		// For example, the third engine created in the JVM prints as "Engine#3".
		return "Engine#" + engineId;
	}

	/**
	 * The external URL of this engine instance. An external URL is used to generate absolute URLs to
	 * the CodeCollaborator installation, which is needed when generating links for issue tracking
	 * tools etc.
	 *
	 * @return external URL of the engine
	 */
	public String getExternalUrl() {
		if( engineProxy != null ) {
			// A proxied engine takes the URL from its proxy and falls back to the system globals
			// when the proxy has none. A non-proxied engine returns null until setExternalUrl is
			// called.
			String result = engineProxy.getExternalUrl();
			if( result == null ) {
				result = getSystemGlobals().getUrlExternal( false );
			}
			return result;
		} else {
			return externalUrl;
		}
	}

	/**
	 * Set the external URL for this engine. The external URL is the top URL to access the
	 * CodeCollaborator installation, e.g:
	 * <code>https://server.example:8443/</code>. An external URL is used to
	 * generate absolute URLs to the CodeCollaborator installation, which is needed when generating
	 * links for issue tracking tools etc.
	 * <p>
	 * Note: passing <code>null</code> will remove the install URL from the engine if the installation
	 * URL was already set previously. If it was already <code>null</code> then nothing happens.
	 *
	 * @param url The CCollab installation URL
	 */
	public void setExternalUrl( String url ) {
		if( engineProxy != null ) {
			// The getter never reads the local field on a proxied engine, so a value set here
			// would be ignored.
			throw new IllegalStateException( "Setting external URL not allowed on proxied engine." );
		}

		externalUrl = url;
	}

	/**
	 * Creates an underlying DAO instance from its class.
	 *
	 * @param dataObjectClass An implementation of DataObjectBase
	 * @return the instance created or NULL if failed
	 */
	private static <D extends DataObjectBase<?, D>> DataObjectBase<?, D> createDataObject(
			Class<D> dataObjectClass ) {
		try {
			// getConstructor only finds a public no-argument constructor. Any failure is logged
			// and the method returns null.
			return dataObjectClass.getConstructor( ArrayUtils.EMPTY_CLASS_ARRAY )
					.newInstance( ArrayUtils.EMPTY_OBJECT_ARRAY );
		} catch( Exception e ) {
			log.warn( "creating data object of type " + dataObjectClass.getName(), e );
		}
		return null;
	}

	public static Class<? extends DataObjectBase<?, ?>> getDataObjectClass( String dataObjectClass ) {
		// doing a map lookup instead of Class.forName
		Class<? extends DataObjectBase<?, ?>> clazz = DATA_CLASSES_BY_NAME.get( dataObjectClass );

		// Null and unregistered names both end up here: a warning is logged and null is returned.
		if( clazz == null ) {
			log.warn( "No data class found for " + dataObjectClass );
		}

		return clazz;
	}

	void setNotifier( INotifier notifier ) {
		this.notifier = notifier;
	}

	public boolean isValid() {
		// Engines without a data store, such as proxies, always report valid.
		if ( engineData == null ) {
			return true;
		} else {
			return engineData.isValid();
		}
	}

	public boolean isDatabaseTrialOnly() {
		// No data store gives an exception. A data store that is not a
		// DatabaseEngineImplementation reports true.
		if ( engineData == null ) {
			throw new UnsupportedOperationException("Validating database is only allowed on server.");
		} else if ( engineData instanceof DatabaseEngineImplementation ) {
			DatabaseEngineImplementation impl = (DatabaseEngineImplementation) engineData;
			return impl.getDatabaseConnection().getDialect().isTrialOnly();
		}

		return true;
	}

	/**
	 * Tells the database to checkpoint immediately, if the backend is a database. Failures are
	 * logged.
	 */
	public void checkpointDatabase() {
		// Non-database data stores are left untouched. Checkpoint failures are logged, not
		// rethrown.
		if ( engineData == null ) {
			throw new UnsupportedOperationException("Checkpointing database is only allowed on server.");
		} else if ( engineData instanceof DatabaseEngineImplementation ) {
			try {
				DatabaseEngineImplementation impl = (DatabaseEngineImplementation) engineData;
				impl.getDatabaseConnection().getDialect().checkpoint( impl.getDatabaseConnection() );
			} catch ( Exception e ) {
				log.error( "Could not checkpoint database.", e );
			}
		}
	}

	/**
	 * Uses the field information stored in <code>DATA_OBJECT_FIELDS</code> to fetch information about
	 * all fields in <code>dataObjectClass</code>.
	 *
	 * @param dataObjectClass The class to fetch field information for.
	 * @return The field information for <code>dataObjectClass</code> or <code>null</code> if that class is unknown.
	 */
	public static DataFieldInfo[] getFields( Class<? extends DataObjectBase> dataObjectClass ) {
		// The stored array is returned as is, so callers must not modify it.
		return DATA_OBJECT_FIELDS.get( dataObjectClass );
	}

	/**
	 * Returns the details about <code>fieldName</code> on <code>dataObjectClass</code> or
	 * <code>null</code> if either the field or the class is unknown.
	 */
	public static DataFieldInfo getField( Class<? extends DataObjectBase<?, ?>> dataObjectClass, String fieldName ) {
		DataFieldInfo[] fields = getFields( dataObjectClass );

		if( fields == null ) {
			return null;
		}

		for( int f = 0; f < fields.length; ++f ) {
			// Linear scan with an exact, case-sensitive match. The first match wins.
			if( fields[f].getName().equals( fieldName ) ) {
				return fields[f];
			}
		}

		return null;
	}

	/**
	 * Returns the object with the specified ID whose data class is <code>daoClass</code>, using the
	 * object cache for that class.
	 *
	 * @param daoClass The data class of the requested object
	 * @param id Primary key of the requested object
	 * @return a reference to the requested object or null if the class or ID is invalid
	 */
	public IEngineObject<?> loadById( Class<?> daoClass, Integer id ) {
		if( daoClass == null ) {
			return null;
		}

		// Zero and negative IDs are treated as "no object" without consulting a cache or logging.
		if( id == null || id.intValue() <= 0 ) {
			return null;
		}

		// daoClass must be the data class, e.g. UserData.class. Passing an engine class such as
		// User.class logs an error.
		DataObjectCache cache = objectCaches.get( daoClass );
		if( cache != null ) {
			return cache.loadObjectById( id );
		} else {
			getLog().error( "loadById: invalid class: " + daoClass );
			return null;
		}
	}

	/**
	 * Returns the object with the specified ID and the specified engine class.
	 *
	 * @param clazz The engine class of the object (e.g., User.class, not UserData.class)
	 * @param id Primary key of the requested object
	 * @return a reference to the requested object or null if there's none
	 * @exception ClassCastException if the object that matches the ID is not an object of the
	 *            specified class
	 */
	@SuppressWarnings ( "unchecked" )
	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> E loadEngineObjectById(
			Class<E> clazz, Integer id ) {
		@SuppressWarnings ( "rawtypes" )
		Class<? extends DataObjectBase<?, ?>> dao = DATA_CLASSES_BY_NAME.get( clazz.getName() + "Data" );
		if( dao == null ) {
			return null;
		}

		IEngineObject<?> obj = loadById( dao, id );
		// If loadById returned null, cast(null) yields null. An object of another type throws
		// ClassCastException.
		return (E)clazz.cast( obj );
	}

	/**
	 * Loads a set of objects through the object cache of the given data class.
	 *
	 * @param engineDataClass The data class. This MUST be the concrete data class (e.g. ScmData.class)
	 *            of the objects you are expecting to get back.
	 * @param ids The set of IDs of the objects you want.
	 * @return A map which maps the IDs to the objects, or null if the class or IDs are invalid.
	 */
	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> Map<Integer, E> loadByIds(
			Class<D> engineDataClass, Collection<Integer> ids ) {
		if( engineDataClass == null || ids == null ) {
			return null;
		}

		// An empty collection gets a new mutable map without touching the cache. A null class or
		// null IDs give null instead.
		if( ids.isEmpty() ) {
			return new HashMap<Integer, E>();
		}

		DataObjectCache<E, D> cache = objectCaches.get( engineDataClass );

		if( cache == null ) {
			getLog().error( "loadById: invalid class: " + engineDataClass );
			return null;
		}

		return cache.loadObjectsByIds( ids );
	}

	/**
	 * Loads objects of the given data class from the given data into the cache.
	 *
	 * @param data The data to load into the cache.
	 * @return The objects built from the given data, or null if the class is invalid.
	 */
	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> loadByData(
			Class<D> engineDataClass, List<Map<String, Object>> data ) {
		DataObjectCache<E, D> cache = objectCaches.get( engineDataClass );
		if( cache == null ) {
			getLog().error( "loadByData: invalid class: " + engineDataClass );
			return null;
		}

		return cache.loadObjectsByData( data );
	}

	/**
	 * Create an object with the specified initial value and return its new ID.<br/>
	 *
	 * See {@link #loadByData},{@link #loadById} to map this ID to the newly created object.
	 */
	public Integer createFromRemote( Class engineDataClass, Map initialData ) {
		// Only engines whose getImplData() is non-null can create objects. All others fail with
		// DataModelException.
		if( getImplData() == null ) {
			throw new DataModelException( "Called Engine.createFromRemote() with a non-proxied back end" );
		}

		// engineDataClass needs a public no-argument constructor.
		DataObjectBase dataObject = createDataObject( engineDataClass );
		dataObject.fromMap( initialData );
		return createHelper( dataObject );
	}

	/**
	 * Creates an object of the given data class in the underlying data engine from the given data,
	 * which already carries the object's ID.
	 *
	 * @param engineDataClass the object's data class
	 * @param initialData A map representing the data you wish to initialize the object with.
	 */
	public void createWithId( Class engineDataClass, Map initialData ) {
		// The map is created by the implementation, with room for twice the number of entries,
		// e.g. 10 entries give 20. initialData is copied into it rather than passed through.
		final Map map = engineImpl.createMap( initialData.size() * 2 );
		map.putAll( initialData );
		getImpl().create( engineDataClass.getName(), map );
	}

	public void createWithIdMulti( Class engineDataClass, List<? extends Map<?, ?>> initialData ) {
		getImpl().createMulti( engineDataClass.getName(), initialData );
	}

	/**
	 * Saves the object through its object cache, together with the meta data values attached to it.
	 * Does nothing unless the save is immediate or the engine is in save-immediate mode.
	 */
	<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void save(
			EngineObjectBase<E, D> obj, boolean immediate ) {
		if( obj == null ) {
			getLog().warn( "save: no object specified to save" );
			return;
		}

		// A non-immediate save is a no-op unless the engine is in save-immediate mode.
		if( !immediate && !isInSaveImmediateMode() ) {
			return;
		}

		DataObjectCache<E, D> cache = objectCaches.get( obj.getRawData().getClass() );

		if( cache == null ) {
			getLog().error( "save: invalid class: " + obj.getRawData().getClass() );
			return;
		}

		// The object is saved before its meta data values. Every meta data value cache is asked,
		// since the object may carry values of any of the five types.
		cache.save( obj );

		// meta data values are saved along with the object they belong to
		for( MetaDataValueCache<?, ?> mdvCache : metaDataValueCaches.values() ) {
			mdvCache.saveTarget( obj );
		}
	}

	/**
	 * Reinitialize the data of this object. All pending changes are saved first.
	 */
	<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void refresh(
			EngineObjectBase<E, D> obj ) {
		if( obj == null ) {
			getLog().warn( "refresh: no object specified to refresh" );
			return;
		}

		// The save comes first so that reloading the object does not overwrite changes that have
		// not been written yet.
		saveAll(); // don't lose any pending changes

		DataObjectCache<E, D> cache = objectCaches.get( obj.getRawData().getClass() );

		if( cache == null ) {
			getLog().error( "save: invalid class: " + obj.getRawData().getClass() );
			return;
		}

		// Meta data values are purged before the object is reloaded, so the refreshed object will
		// not pick up stale cached values.
		purgeMetaDataCachesForTarget( obj );

		cache.refresh( obj );
	}

	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void purgeFromCache(
			List<E> objs ) {
		if( objs != null ) {
			for( E obj : objs ) {
				if( obj != null ) {
					DataObjectCache<E, D> cache = objectCaches.get( obj.getRawData().getClass() );

					if( cache == null ) {
						getLog().warn( "No object cache found for " + obj.getRawData().getClass() );
					} else {
						// Objects are purged by ID. Their meta data values are purged even when no
						// object cache is found.
						cache.purge( obj.getId() );
					}

					purgeMetaDataCachesForTarget( obj );
				}
			}
		}
	}

	/**
	 * Refresh multiple IEngineObject<?> objects. This method simply invokes #refresh() on each item.
	 *
	 * @param objs The objects to refresh. Can be null or contain null elements, which are skipped.
	 */
	public static void refresh( List<? extends IEngineObject<?>> objs ) {
		if( objs != null ) {
			for( IEngineObject<?> obj : objs ) {
				if( obj != null ) {
					obj.refresh();
				}
			}
		}
	}

	/**
	 * Deletes an object through its object cache.
	 *
	 * @param obj the object to delete
	 */
	<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void deleteShallow(
			EngineObjectBase<E, D> obj ) {
		if( obj == null ) {
			getLog().warn( "deleteShallow: no object specified to delete" );
			return;
		}

		DataObjectCache<E, D> cache = objectCaches.get( obj.getRawData().getClass() );

		if( cache == null ) {
			getLog().warn( "No object cache found for " + obj.getRawData().getClass() );
			return;
		}

		cache.deleteShallow( obj );
	}

	/**
	 * Creates copies of the given objects through the object cache of the first object's data class.
	 *
	 * @param obj the objects to copy
	 */
	<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> E[] createDisconnectedCopy(
			E... obj ) {
		if( obj == null || obj.length == 0 ) {
			return obj;
		}

		// The cache is chosen from the first element only, so every element must share that
		// element's data class. A null or empty array is returned unchanged.
		DataObjectCache<E, D> cache = objectCaches.get( obj[0].getRawData().getClass() );

		if( cache == null ) {
			getLog().warn(
					"createDisconnectedCopy: No object cache found for " + obj[0].getRawData().getClass() );
			return null;
		}

		return cache.copyObjects( obj );
	}

	@SuppressWarnings ( "unchecked" )
	List queryData( int maxResults, Query query ) {
		// maxResults caps the number of rows returned.
		return getImplData().query( maxResults, query );
	}

	@SuppressWarnings ( "unchecked" )
	Object[] queryDataSingleton( Query query ) {
		// Asks for at most one row. Each row comes back as an Object[].
		List list = queryData( 1, query );
		if( list.size() == 0 ) {
			return null;
		} else {
			return (Object[])list.get( 0 );
		}
	}

	Object queryDataScalar( Query query ) {
		Object[] row = queryDataSingleton( query );
		// Gives the first column of the first row. The result is null both when there is no row
		// and when that column holds null.
		if( row == null || row.length == 0 ) {
			return null;
		} else {
			return row[0];
		}
	}

	/** Loads the objects with the given IDs through the object cache of the given data class. */
	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsByIds(
			Class<D> engineDataClass, Collection<Integer> ids ) {
		DataObjectCache<E, D> cache = objectCaches.get( engineDataClass );

		if( cache == null ) {
			getLog().error( "loadByData: invalid class: " + engineDataClass );
			return null;
		}

		// The result follows the iteration order of the map the cache returns, not the order of
		// ids.
		Map<Integer, E> objects = cache.loadObjectsByIds( ids );

		return new ArrayList<E>( objects.values() );
	}

	/** Same as {@link #queryObjectsByIds(Class, Collection)}, but runs a query instead of using the cache. */
	private <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsByIdsNoCache(
			Class<D> engineDataClass, Collection<Integer> ids ) {
		Map<String,Object> criteria = Collections.singletonMap("id-in", ids );
		// The result limit is one more than the number of ids, e.g. 3 ids give a limit of 4. ids
		// must not be null.
		return queryObjectsSimple( engineDataClass, criteria, ids.size() + 1 );
	}
	//-------------------------------------------------------------------------
	//  functionality
	//-------------------------------------------------------------------------

	public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsSimple(Class<D> engineDataClass, Map<?, ?> criteria, final int maxResults)
	{
		Map<String, ?> implCriteria = engineImpl.correctMap(criteria);
		return queryObjectsSimpleCorrectMap(engineDataClass, implCriteria, maxResults);
	}

	private <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> queryObjectsSimpleCorrectMap(Class<D> engineDataClass, Map criteria, final int maxResults)
	{
		return loadByData(engineDataClass, queryObjectsSimpleWithLogging(
				engineDataClass.getName(),
				criteria,
				maxResults));
	}

	private List<Map<String, Object>> queryObjectsSimpleWithLogging(String clazz, Map<?, ?> criteria, final int maxResults)
	{
		List<Map<String, Object>> result = getImpl().queryObjectsSimple(clazz, criteria, maxResults);
		// The warning only applies to limits of 100 or more. Small limits such as 1 are treated as
		// deliberate lookups, and hitting them is not logged.
		if (result != null && maxResults >= 100)
		{
			if (result.size() >= maxResults)
				log.warn("Limiting database result to " + maxResults + " records for query on " + clazz + " of " + Strings.getDebugString(criteria));
		}

		return result;
	}

	/**
	 * maxResults caps the number of distinct values, not the number of rows scanned. A null column
	 * value counts as one distinct value.
	 */
	private Set queryDistinctColumnCorrectMap(Class engineDataClass, Map criteria, String column, int maxResults)
	{
		Iterator<Map<String, Object>> iter = getObjectDataIterator(engineDataClass, criteria);
		HashSet hits = new HashSet();
		while (hits.size() < maxResults && iter.hasNext())
		{
			Map<String, Object> data = iter.next();
			hits.add(data.get(column));
		}
		return hits;
	}

	/**
	 * This scans every matching row with no limit and holds all distinct values in memory.
	 */
	private int queryDistinctColumnCountCorrectMap(Class engineDataClass, Map criteria, String column)
	{
		Iterator iter = getObjectDataIterator(engineDataClass, criteria);
		HashSet hits = new HashSet();

		while (iter.hasNext()) {
			Map data = (Map) iter.next();
			hits.add(data.get(column));
		}

		return hits.size();
	}

	Query createQuerySimple(Class engineDataClass, Map criteria)
	{
		DataObjectCache cache = objectCaches.get(engineDataClass);
		// An unregistered class is logged and yields null, not an exception.
		if (cache == null)
		{
			log.fatal("unknown class for createQuerySimple: " + engineDataClass.getName());
			log.info(Strings.getDebugString(objectCaches.keySet()));
			return null;
		}
		return cache.createQuerySimple(criteria);
	}

	public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass, Map criteria)
	{
		// on the server, ask for a single count row ("n") instead of
		// iterating over whole rows with getObjectDataIterator()
		if (getImplData() != null)
		{
			try
				{
				List result = getImpl().queryObjectsSimple(
					engineDataClass.getName(),
					criteria,
					-99999 /* request a count */);
				if (result == null || result.size() == 0)
					throw new Exception("Illegal result: " + Strings.getDebugString(result));

				Map row = (Map)result.get(0);

				Number count = (Number)row.get("n");
				if (count == null)
					throw new Exception("Illegal result: " + Strings.getDebugString(result));

				return count.intValue();
			}
			catch (Exception e)
			{
				log.error("cannot load rows in " + engineDataClass.getName() +
					" with " + Strings.getDebugString(criteria), e);

				return 0;
			}
		}

		// This is the client-side fallback. It counts by paging through every matching row, one
		// query per 300 rows.
		Iterator iter = getObjectDataIterator(engineDataClass, criteria);
		int numRows = 0;
		while (iter.hasNext())
		{
			iter.next();
			++numRows;
		}
		return numRows;
	}

	public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass)
	{
		return getObjectDataCount(engineDataClass, new HashMap());
	}

	public Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria)
	{
		return getObjectDataIterator(engineDataClass, criteria, Engine.ObjectIdOrdering.ASCENDING);
	}

	Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria, ObjectIdOrdering ordering)
	{
		// each iterator gets its own copy of the criteria, since it adds paging filters to it
		Map implCriteria = engineImpl.createMap(criteria.size() * 2);
		implCriteria.putAll(criteria);

		return new ObjectDataIterator(this,
			engineDataClass.getName(),
			implCriteria,
			ordering);
	}

	enum ObjectIdOrdering
	{
		ASCENDING {
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				// For ascending order the first page uses "id-greaterthan" 0, so the filter is
				// always present.
				criteria.put("id-greaterthan", lastId);
				criteria.put("sort1-asc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				return Math.max(currentLatest, proposedLatest);
			}
		},

		DESCENDING {
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				// A lastId of 0 means the first page, which has no upper bound. Later pages ask
				// for ids below the smallest id seen so far.
				if (lastId > 0)
					criteria.put("id-lessthan", lastId);

				criteria.put("sort1_desc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				// order-specific fencepost handling
				if (currentLatest == 0)
					return proposedLatest;

				return Math.min(currentLatest, proposedLatest);
			}
		};

		abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);
		abstract int getLatestId(int currentLatest, int proposedLatest);
	}

	/**
	 * A lazy, paged walk over raw rows. Each page is the next block of ids beyond the last one
	 * seen, in the chosen order, so rows are not repeated as long as ids are unique.
	 */
	private static class ObjectDataIterator implements Iterator<Map<String, Object>>
	{
		private final FastQueue<Map<String, Object>> mapQueue;
		private final Engine engine;
		private final String engineDataClass;
		private final Map criteriaCorrectMap;
		private int lastId;
		private final ObjectIdOrdering ordering;

		public ObjectDataIterator(Engine engine, String engineDataClass, Map criteriaCorrectMap, ObjectIdOrdering ordering)
		{
			this.engine = engine;
			this.engineDataClass = engineDataClass;
			this.criteriaCorrectMap = criteriaCorrectMap;
			this.mapQueue = new FastQueue<Map<String, Object>>(300);
			this.ordering = ordering;
		}

		public boolean hasNext()
		{
			refillQueue();
			return mapQueue.size() > 0;
		}

		public Map<String, Object> next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			return mapQueue.dequeue();
		}

		public void remove()
		{
			throw new UnsupportedOperationException(ObjectDataIterator.class.getName() + ".remove()");
		}

		/**
		 * The criteria map is rewritten before each page with the ordering's id bound and sort
		 * key. A page is only fetched once the queue is empty, and iteration ends when a fetch
		 * adds no rows. Each hasNext() on an exhausted iterator runs the query again.
		 */
		private void refillQueue()
		{
			if (mapQueue.size() == 0)
			{
				ordering.setFilterAndOrder(criteriaCorrectMap, lastId);

				// Asking for exactly the queue capacity of 300 rows means one fetch fills the
				// queue at most once.
				List rows = engine.getImpl().queryObjectsSimple(engineDataClass,
					criteriaCorrectMap,
					mapQueue.capacity());
				Iterator iterRow = rows.iterator();
				while (mapQueue.size() < mapQueue.capacity() && iterRow.hasNext())
				{
					Map<String, Object> row = (Map<String, Object>)iterRow.next();
					Number rowId = (Number)row.get("id");
					// Only enqueued rows advance lastId, so any rows past the queue's capacity
					// come back on the next page. For example, an ascending page of ids 1..300
					// leaves lastId at 300, and the next query asks for "id-greaterthan" 300.
					// Every row must carry a non-null "id".
					lastId = ordering.getLatestId(lastId, rowId.intValue());
					mapQueue.enqueue(row);
				}
			}
		}
	}

	private static <D extends DataObjectBase<E,D>, E extends EngineObjectBase<E, D>> Iterator<E> getObjectIterator(Engine engine, Class<D> engineDataClass, Map criteria, Engine.ObjectIdOrdering ordering)
	{
		// The criteria are copied for the same reason as in getObjectDataIterator: the paging
		// iterator writes into the map.
		Map implCriteria = engine.engineImpl.createMap(criteria.size() * 2);
		implCriteria.putAll(criteria);
		return new ObjectFromDataIterator<D,E>(engine, engineDataClass, implCriteria, ordering);
	}

	private static <D extends DataObjectBase<E,D>, E extends EngineObjectBase<E, D>> Iterable<E> getObjectIterable(Engine engine, Class<D> engineObjectClass, Map criteria)
	{
		Iterator<E> objectIterator = getObjectIterator(engine, engineObjectClass, criteria, Engine.ObjectIdOrdering.ASCENDING);
		return new IterableIterator<E>(objectIterator);
	}

	private static class ObjectFromDataIterator<D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> implements Iterator<E>
	{
		private final Engine engine;
		private final ObjectDataIterator iter;
		private final Class<D> engineDataClass;

		protected ObjectFromDataIterator(Engine engine, Class<D> engineDataClass, Map criteria, Engine.ObjectIdOrdering ordering)
		{
			this.engine = engine;
			this.engineDataClass = engineDataClass;
			this.iter = new ObjectDataIterator(engine, engineDataClass.getName(), criteria, ordering);
		}

		/**
		 * Each row is turned into an object with its own loadByData call, one row at a time.
		 */
		public E next()
		{
			Map<String, Object> data = iter.next();
			List<E> objs = engine.loadByData(engineDataClass, Collections.singletonList(data));
			if (objs.isEmpty())
				throw new AssertionError("loadByData didn't return any values");
			E obj = objs.get(0);
			return obj;
		}

		public boolean hasNext()
		{
			return iter.hasNext();
		}

		public void remove()
		{
			// This delegates to ObjectDataIterator, which always throws, so remove() is never
			// supported here.
			iter.remove();
		}
	}

	public Iterator<Map<String, Object>> getObjectDataIterator(IEngineObject[] objects)
	{
		return new ObjectDataArrayIterator(objects);
	}

	private static class ObjectDataArrayIterator implements Iterator<Map<String, Object>>
	{
		private final IEngineObject[] objects;
		private int nextIdx;

		public ObjectDataArrayIterator(IEngineObject[] objects)
		{
			this.objects = objects;
			nextIdx = 0;
		}

		public boolean hasNext()
		{
			return nextIdx < objects.length;
		}

		public Map<String, Object> next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			IEngineObject obj = objects[nextIdx++];
			// Each call builds a fresh map from the object's raw data, so callers may modify the
			// result.
			HashMap<String, Object> data = new HashMap<String, Object>();
			obj.getRawData().toMap(data);

			return data;
		}

		public void remove()
		{
			throw new UnsupportedOperationException(ObjectDataArrayIterator.class.getName() + ".remove()");
		}
	}

	public void purgeCaches(boolean includeStatics)
	{
		getLog().debug("purgeCaches(" + includeStatics + ")");

		// dump all content to the database, for safety

		this.saveAll();

		// flush singletons

		this.systemGlobals = null;

		// bust static caches

		if (includeStatics)
		{
			purgeVersionCaches();
			purgeMetaDataCaches();
			purgeScmCache();
		}

		// flush each object cache

		Iterator iter = objectCaches.values().iterator();
		while (iter.hasNext())
		{
			DataObjectCache cache = (DataObjectCache)(iter.next());
			cache.purge(includeStatics);
		}
	}

	public boolean hasChangedStaticObject()
	{
		// Only static (non-dynamic) caches that saw a change are counted.
		for (DataObjectCache cache : objectCaches.values())
			if (!cache.isDynamic && cache.hadChange)
				return true;

		return false;
	}

	public int getNumCachedObjects()
	{
		int total = 0;
		for (DataObjectCache cache : objectCaches.values())
			total += cache.getNumCachedObjects();

		return total;
	}

	public void refreshViews()
	{
		if (getImplData() != null)
			getImplData().getStoredProcedures().refreshViews();
		else
			throw new IllegalStateException("refreshViews() is not supported client-side");
	}

	public void saveAll()
	{
		getLog().debug("save all");

		for (DataObjectCache cache : objectCaches.values())
			cache.saveAll();

		if (engineData != null)
			engineData.flush();
	}

	public void close(boolean successful)
	{
		getLog().debug("close");

		if (engineData != null)
			engineData.close(successful);
	}

	public Map getConnectionInfo()
	{
		Map result = engineImpl.createMap();
		engineImpl.getInfo(result);

		return result;
	}

	public DatabaseCondition getDatabaseCondition()
	{
		// if no engine data, then not applicable -- can only happen from the client
		if (engineData == null)
		{
			return DatabaseCondition.NOT_APPLICABLE;
		}

		// A version below 1 means the store was never set up. Any other value except 614, higher
		// or lower, reports an upgrade. The license decides which upgrade state is returned.
		int dbVersion = SystemGlobals.getDataVersion(this);
		if (dbVersion < 1)
			return DatabaseCondition.NOT_INITIALIZED;
		else if (dbVersion != 614)
		{
			LicenseCode license = LicenseManager.getStoredLicenseCodeBootstrapped(this);
			if (license != null && license.checkIllegalUpgrade() != null)
				return DatabaseCondition.NEEDS_UPGRADE_BUT_NOT_LICENSED;
			else
				return DatabaseCondition.NEEDS_UPGRADE;
		}
		else
			return DatabaseCondition.READY;
	}

	public boolean upgradeDataStore(boolean fromScratch) throws Exception
	{
		getLog().info("upgradeDataStore(" + fromScratch + ")");

		// purge mappings

		this.purgeCaches(true);

		if (engineData != null)
			return SystemGlobals.upgradeSystem(this, fromScratch);
		else
			return engineProxy.upgradeDataStore(fromScratch);
	}

	//-------------------------------------------------------------------------
	//  activities
	//-------------------------------------------------------------------------

	Activity activityCreate(Review review, User user, int startSecs, int initialDuration, Character code)
	{
		ActivityData data = new ActivityData();
		data.initialize(review, user, startSecs, initialDuration, code);
		return loadEngineObjectById(Activity.class, createHelper(data));
	}

	public Long activityTotalDuration(Date startDate, Date endDate, Character code)
	{
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		return sp.queryActivityTotalDuration(startDate, endDate, code);
	}

	public List<Activity> activitiesFind(int maxResults, Review review, User user, Character code)
	{
		Map<String, Object> criteria = engineImpl.createMap();
		if (review != null)
			criteria.put("reviewId", getId(review));
		if (user != null)
			criteria.put("userId", getId(user));
		if (code != null)
			criteria.put("code", code);
		return queryObjectsSimpleCorrectMap(ActivityData.class, criteria, maxResults);
	}

	//-------------------------------------------------------------------------
	//  application state
	//-------------------------------------------------------------------------

	public void appStateLogCurrentState()
	{
		if (getImplData() == null)
			throw new IllegalStateException("cannot invoke client-side");

		AppStateData data = new AppStateData();
		data.initializeFromCurrentManagerSettings();
		createHelper(data);
	}

	//-------------------------------------------------------------------------
	//  assignments
	//-------------------------------------------------------------------------

	Assignment assignmentCreate(Review review, User user, Role role)
	{
		// Missing arguments are logged and give null, so callers must check the result.
		if (review == null || user == null || role == null)
		{
			getLog().warn("assignmentCreate: invalid arguments." +
				"  Review: " + review +
				" User: " + user +
				" Role: " + role);
			return null;
		}
		AssignmentData data = new AssignmentData();
		data.initialize(review, user, role);
		return loadEngineObjectById(Assignment.class, createHelper(data));
	}

	public List<Assignment> assignmentsFind(int maxResults, Review review, User user)
	{
		return assignmentsFind(maxResults, review, user, null);
	}

	List<Assignment> assignmentsFind(int maxResults, Review review, User user, AssignmentState actionCode)
	{
		return assignmentsFind(maxResults, review, user, actionCode, false);
	}

	List<Assignment> assignmentsFind(int maxResults, Review review, User user, AssignmentState actionCode, boolean newestFirst)
	{
		Map<String, Object> criteria = engineImpl.createMap();
		if (review != null)
			criteria.put("reviewId", getId(review));

		if (user != null)
			criteria.put("userId", getId(user));

		if (actionCode != null)
			criteria.put("actionCode", actionCode.toCharacter());

		if (newestFirst)
			criteria.put("sort1_desc", 0);

		// Illegal assignments are dropped after the limit is applied, so fewer than maxResults may
		// come back even when more legal ones exist. Removal happens on a copy, which leaves the
		// queried list untouched.
		List<Assignment> assignments = queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxResults);

		// filter out assignments that are not legal

		ArrayList<Assignment> result = new ArrayList<Assignment>(assignments);
		Iterator<Assignment> iter = result.iterator();
		while (iter.hasNext())
			if (!iter.next().isLegalAssignment())
				iter.remove();

		return result;
	}

	public List<Assignment> assignmentsFindByPhase(int maxResults, Phase phase, User user, AssignmentState actionCode)
	{
		// Without a phase, the simple criteria query is used. That path also works client-side,
		// unlike assignmentsFindGeneral.
		if (phase == null)
			return assignmentsFind(maxResults, null, user, actionCode);
		else
			return assignmentsFindGeneral(maxResults, phase, user, actionCode, false, null, null, false);
	}

	/**Finds stalled assignments.*/
	public List<Assignment> assignmentsFindStalled(int maxResults, Phase phase, AssignmentState actionCode,
			boolean onlyHoldsUpReview, Date noCommentsSince, Date noNotificationsSince, boolean sortOldestFirst)
	{
		return assignmentsFindGeneral(maxResults, phase, null, actionCode, onlyHoldsUpReview, noCommentsSince, noNotificationsSince, sortOldestFirst);
	}

	private List<Assignment> assignmentsFindGeneral(int maxResults, Phase phase, User user, AssignmentState actionCode,
			boolean onlyHoldsUpReview, Date noCommentsSince, Date noNotificationsSince, boolean sortOldestFirst)
	{
		if (engineData == null)
		{
			log.error("calling complex assignmentsFind() from client not supported!");
			return Collections.emptyList();
		}

		ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
		IQueryResultStream queryResults = storedProcedures.queryAssignments(maxResults,
				phase == null ? null : Integer.valueOf(phase.getDbCode()),
				user == null ? null : user.getId(),
				actionCode, onlyHoldsUpReview,
				noCommentsSince, noNotificationsSince, sortOldestFirst);

		List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);

		ArrayList<Assignment> result = new ArrayList<Assignment>(rows.size());
		for (Object[] row : rows)
		{
			// Column 0 of each row is the assignment id. Each assignment is then loaded one by
			// one.
			int id = ((Number)row[0]).intValue();
			result.add(loadEngineObjectById(Assignment.class, Integer.valueOf(id)));
		}

		return result;
	}

	List<Assignment> assignmentsFindForActionItems(int maxResults, User user)
	{
		if (getImplData() == null)
			throw new IllegalStateException("assignmentsFindForActionItems() can only be called on the server");

		return queryObjectsByIds(AssignmentData.class,
				QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryAssignmentDataForActionItems(maxResults, user.getId())));
	}

	public List<Pair<Role, User>> assignmentsRecent(int maxResults, User user, ReviewTemplate template, GroupDescription group)
	{
		List<Object[]> rows;
		if (getImplProxy() != null)
		{
			rows = getImplProxy().assignmentsRecentIds(maxResults, user, template, group);
		}
		else
		{
			// The server path reads user.getId(), so user must not be null here.
			ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
			IQueryResultStream queryResults = sp.queryAssignmentsRecent(maxResults, user.getId(), template, group);
			rows = QueryResultStreamUtils.resultsToList(queryResults);
		}

		List<Pair<Role, User>> results = new ArrayList<Pair<Role, User>>(rows.size());
		// Column 0 holds the role id and column 1 the user id.
		for (Object[] row : rows)
			results.add(Pair.of(loadEngineObjectById(Role.class, Integer.valueOf(((Number)row[0]).intValue())),
					loadEngineObjectById(User.class, Integer.valueOf(((Number)row[1]).intValue()))));

		return results;
	}

	//-------------------------------------------------------------------------
	//  changelists
	//-------------------------------------------------------------------------

	public Changelist changelistCreate(String scmIdentifier, Scm scm, String localGuid, Date date, String author, String comment)
	{
		return changelistCreate(scmIdentifier, scm, localGuid, date, author, comment, null);
	}

	public Changelist changelistCreate(String scmIdentifier, Scm scm, String localGuid, Date date, String author, String comment, String hostGuid)
	{
		if (hostGuid == null)
			hostGuid = engineImpl.getHostGuid();
		// The comment is cut to 16384 characters before it is stored or used to match an existing
		// changelist.
		comment = Strings.getLimitedLengthString(comment, 16384);

		ChangelistData data = new ChangelistData();
		data.initialize(scmIdentifier, scm, localGuid, date, author, comment, hostGuid);

		if (engineProxy != null)
		{
			Changelist changelist = loadEngineObjectById(Changelist.class, engineProxy.changelistCreate(
				data.scmIdentifier,
				data.scmId,
				data.localGuid,
				data.date,
				data.author,
				data.comment,
				data.hostGuid));
			// refresh() is called so the object reflects what the proxy stored, not local data.
			changelist.refresh();
			return changelist;
		}
		else
		{
			// reuse an existing matching changelist if there is one

			List<Changelist> changelists;
			// With an SCM identifier and no local guid, the date is left out of the match, so the
			// same changelist is reused even when its date differs.
			if (!StringUtils.isBlank(data.scmIdentifier) && StringUtils.isBlank(data.localGuid))
				changelists = changelistsFind(1, scm, data.scmIdentifier, data.localGuid, null, data.author, data.comment);
			else
				changelists = changelistsFind(1, scm, data.scmIdentifier, data.localGuid, data.date, data.author, data.comment);
			if (!changelists.isEmpty())
			{
				Changelist changelist = changelists.get(0);
				// A stored date-only value is replaced by the more precise new date, but an
				// existing time is never overwritten.
				if (SmartBearUtils.hasTimeComponentAnyTimezone(data.date) && !SmartBearUtils.hasTimeComponentAnyTimezone(changelist.getDate()))
				{
					changelist.setDate(data.date);
					changelist.save(true);
				}
				return changelist;
			}
			else
			{
				return loadEngineObjectById(Changelist.class, createHelper(data));
			}
		}
	}

	public Iterable<Changelist> changelistsFind(String scmIdentifier)
	{
		return getObjectIterable(this, ChangelistData.class, Collections.singletonMap("scmIdentifier", scmIdentifier));
	}

	public List<Changelist> changelistsFind(int maxResults, Scm scm, String scmIdentifier, String localGuid, Date date,
			String author, String comment)
	{
		if (scm == null && StringUtils.isBlank(localGuid))
			log.warn("changelistsFind called with neither scm nor local guid.  Results are ambiguous.");

		// Null arguments are left out of the criteria, so they match anything rather than only
		// nulls.
		Map criteria = engineImpl.createMap();
		if (scm != null)
			criteria.put("scmId", scm.getId());
		if (scmIdentifier != null)
			criteria.put("scmIdentifier", scmIdentifier);
		if (localGuid != null)
			criteria.put("localGuid", localGuid);
		if (date != null)
			criteria.put("date", date);
		if (author != null)
			criteria.put("author", author);
		if (comment != null)
			criteria.put("comment", comment);

		return queryObjectsSimpleCorrectMap(ChangelistData.class, criteria, maxResults);
	}

	public Changelist changelistByLocalGuid(String localGuid)
	{
		List<Changelist> hits = changelistsFind(1, null, null, localGuid, null, null, null);
		// Returns null when no changelist has this local guid.
		return hits.size() == 1 ? hits.get(0) : null;
	}
	private SystemGlobals systemGlobals;

    /**
     * Cached ids of the built-in groups, by group type.
     */
    private final static Map<GroupDescription.GroupType, Integer> builtInGroupIdCache =
            new ConcurrentHashMap<GroupDescription.GroupType, Integer>();

    /**
     * Only changelists whose SCM is associated with this SCM's server-side configuration are
     * re-pointed. Changelists that share oldScmId under other configurations keep it.
     */
    public void changelistScmIdentifierUpdate(final Scm exemplarScm, final String oldScmId, final String newScmId)
    {
        if (null != getImplProxy())
        {
            getImplProxy().changelistScmIdentifierUpdate(exemplarScm, oldScmId, newScmId);
            return;
        }
        final ScmConfig scmConfig = exemplarScm.getScmConfig();
        if (null == scmConfig)
        {
            throw new DataModelException("The provided SCM (" + exemplarScm.getConfigurationSummary() + ") does not have a matching Server Side SCM Configuration");
        }

        // Every match is changed in memory before any of them is saved.
        final List<Changelist> updatedChanges = new ArrayList<Changelist>();

        for (final Changelist change : changelistsFind(oldScmId))
        {
            if (change.getScm().isAssociatedWith(scmConfig))
            {
                change.setScmIdentifier(newScmId);
                updatedChanges.add(change);
                log.info("Updated scmIdentifier from '" + oldScmId + "' to '" + newScmId + "' on " + change);
            }
        }

        for (final Changelist change : updatedChanges)
        {
            change.save(true);
        }

        // Cached copies are dropped only after all the saves are done.
        purgeFromCache(updatedChanges);
    }

    PageCoordinate pageCoordinateCreate(final Version version, final Integer page, final Integer xPos, final Integer yPos)
    {
        final PageCoordinateData data = new PageCoordinateData();
        data.initialize(version, page, xPos, yPos);
        return loadEngineObjectById(PageCoordinate.class, createHelper(data));
    }

    /**
     * A null argument adds no criterion, so it matches any value. When several rows match, the
     * first returned wins.
     */
    PageCoordinate pageCoordinateFind(final Version version, final Integer page, final Integer xPos, final Integer yPos)
    {
        final Map criteria = engineImpl.createMap();
        if (version != null)
        {
            criteria.put("version", version.getId());
        }
        if (page != null)
        {
            criteria.put("page", page);
        }
        if (xPos != null)
        {
            criteria.put("xPos", xPos);
        }
        if (yPos != null)
        {
            criteria.put("yPos", yPos);
        }

        final List<PageCoordinate> results = queryObjectsSimpleCorrectMap(PageCoordinateData.class, criteria, 1);
        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    LabeledLocation labeledLocationCreate(final Version version, final String label)
    {
        final LabeledLocationData data = new LabeledLocationData();
        data.initialize(version, label);

        return loadEngineObjectById(LabeledLocation.class, createHelper(data));
    }

    /**
     * A null argument adds no criterion, so it matches any value. Only the first match is
     * returned.
     */
    LabeledLocation labeledLocationFind(final Version version, final String label)
    {
        final Map criteria = engineImpl.createMap();
        if (version != null)
        {
            criteria.put("versionId", version.getId());
        }
        if (label != null)
        {
            criteria.put("label", label);
        }

        final List<LabeledLocation> results = queryObjectsSimpleCorrectMap(LabeledLocationData.class, criteria, 1);
        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    public LoginTicket loginTicketFindById(final String ticketId)
    {
        if (null == ticketId)
        {
            return null;
        }
        final Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUid(ticketId).build();

        final List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }

    public LoginTicket loginTicketFindByUser(final User user)
    {
        if (null == user)
        {
            return null;
        }
        final Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUsername(user.getLogin()).build();

        final List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return (LoginTicket) SmartBearUtils.getFirstObject(results);
    }

    /**
     * There is at most one ticket per login. An existing ticket is re-initialised and saved rather
     * than a second one being created. The user must not be null, because its login is read in
     * both paths.
     */
    public LoginTicket loginTicketCreate(final User user, final int timeToLiveSeconds)
    {
        // The local data store is required. Without it, for example on a client, creation is
        // refused.
        if (null == engineData)
        {
            throw new UnsupportedOperationException("Creating login tickets not supported remotely.");
        }
        LoginTicket persisted = loginTicketFindByUser(user);
        if (null != persisted)
        { // recycle existing login ticket
            final LoginTicketData data = (LoginTicketData) persisted.getRawData();
            data.initialize(user.getLogin(), timeToLiveSeconds);
            save(persisted, true); // re-schedule ticket death
            return persisted;
        }

        final LoginTicketData data = new LoginTicketData();
        data.initialize(user.getLogin(), timeToLiveSeconds);
        persisted = loadEngineObjectById(LoginTicket.class, createHelper(data));

        return persisted;
    }

    Comment commentCreate(final Review review, final User user, final Version version, final ILocator locator, final CommentType type, final String text)
    {
        final CommentData data = new CommentData();
        data.initialize(this, user, review, version, locator, type, text);
        return loadEngineObjectById(Comment.class, createHelper(data));
    }

    /**
     * Null review or creator means no filter. The sort runs after the query, so it orders only the
     * first maxResults rows, not the whole set.
     */
    public List<Comment> commentsFind(final int maxResults, final Review review, final User creator)
    {
        final Map criteria = engineImpl.createMap();
        if (null != review)
        {
            criteria.put("reviewId", review.getId());
        }
        if (null != creator)
        {
            criteria.put("userId", creator.getId());
        }
        final List<Comment> results = queryObjectsSimpleCorrectMap(CommentData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    /**
     * Server-side only. A null version or line number is passed to the stored procedure as 0.
     */
    Comment commentGetLast(final Review review, final Version version, final Integer lineNumber)
    {
        if (getImplData() == null)
        {
            throw new DataModelNotSupportedException("Engine.commentGetLast() not supported from clients.");
        }
        else
        {
            final Integer mostRecentCommentId = getImplData().getStoredProcedures().queryLastCommentInConversation(review.getId(),
                    version == null ? 0 : version.getId().intValue(),
                    lineNumber == null ? 0 : lineNumber.intValue());
            return loadEngineObjectById(Comment.class, mostRecentCommentId);
        }
    }

    /**
     * Returns the defect count for the entire Engine.
     *
     * @return the defect count
     */
    public int defectCount()
    {
        return getObjectDataCount(DefectData.class, engineImpl.createMap());
    }

    Defect defectCreate(final Review review, final User user, final Version version, final ILocator locator, final String text)
    {
        final DefectData data = new DefectData();
        data.initialize(this, user, review, version, locator, text);
        return loadEngineObjectById(Defect.class, createHelper(data));
    }

    /**
     * Null review or user means no filter. The sort covers only the maxResults rows returned.
     */
    public List<Defect> defectsFind(final int maxResults, final Review review, final User user)
    {
        final Map criteria = engineImpl.createMap();
        if (null != review)
        {
            criteria.put("reviewId", review.getId());
        }
        if (null != user)
        {
            criteria.put("userId", user.getId());
        }
        final List<Defect> results = queryObjectsSimpleCorrectMap(DefectData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    public List<ExternalLink> externalLinksGetAll()
    {
        // At most 1000 links are returned.
        return queryObjectsSimple(ExternalLinkData.class, Collections.<String, Object>emptyMap(), 1000);
    }

    public ExternalLink externalLinkCreate(final String title, final String regex, final boolean caseSensitive,
                                           final String urlFormat, final String tooltip)
    {
        final ExternalLinkData data = new ExternalLinkData();
        data.initialize(title, regex, caseSensitive, urlFormat, tooltip);
        final Integer id = createHelper(data);
        final ExternalLink externalLink = loadEngineObjectById(ExternalLink.class, id);
        return externalLink;
    }

    public DiffPair diffPairFind(final String previousMd5, final String currentMd5)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", previousMd5);
        criteria.put("currentMd5", currentMd5);
        final List<DiffPair> results = queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 1);
        // With a limit of 1, a match yields exactly one row; anything else is reported as null.
        if (results.size() == 1)
        {
            return results.get(0);
        }
        else
        {
            return null;
        }
    }

    public List<DiffPair> diffPairFind(final String previousMd5, final Collection<String> currentMd5s)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", previousMd5);
        criteria.put("currentMd5-in", currentMd5s.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

        // The result limit equals the number of md5 values, one pair per current md5. Duplicate
        // values in the collection raise the limit without adding matches.
        return queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, currentMd5s.size());
    }

    public DiffPair diffPairCreate(final String previousMd5, final String currentMd5, final Diff[] diffs)
    {
        final DiffPairData pairData = new DiffPairData();
        pairData.initialize(previousMd5, currentMd5);

        // The pair is created first so that each element can reference it.
        final DiffPair pair = loadEngineObjectById(DiffPair.class, createHelper(pairData));

        for (final Diff diff : diffs)
        {
            final DiffElData elData = new DiffElData();
            elData.initialize(pair, diff);
            createHelper(elData);
        }

        // This persists every dirty object in the engine, not only this pair and its elements.
        saveAll(); // save all dirty objects

        return pair;
    }

    public List<DiffEl> diffElGet(final Collection<DiffPair> pairs)
    {
        final Map criteria = Collections.singletonMap("diffPairId-in", getIds(pairs));
        // At most 1,000,000 elements are returned across all the given pairs.
        final List<DiffEl> result = queryObjectsSimple(DiffElData.class, criteria, 1000000);
        return result;
    }

    FileMetrics fileMetricsCreate(final Version version)
    {
        final FileMetricsData data = new FileMetricsData();
        data.initialize(version);
        return loadEngineObjectById(FileMetrics.class, createHelper(data));
    }

    /**
     * Retrieves all defined FunFacts.
     *
     * @return the fun facts in this engine
     */
    public List<FunFact> funFactsGet()
    {
        final int maxResults = 1000;
        final Map criteria = engineImpl.createMap();
        final List<FunFact> funFacts = queryObjectsSimpleCorrectMap(FunFactData.class, criteria, maxResults);
        Collections.sort(funFacts);
        return funFacts;
    }

    public FunFact funFactCreate(final String text)
    {
        final FunFactData data = new FunFactData();
        data.initialize(text);
        return loadEngineObjectById(FunFact.class, createHelper(data));
    }

    public int funFactsCount()
    {
        return getObjectDataCount(FunFactData.class);
    }

    /**
     * Local-only helper that goes straight to the stored procedures. The new group is recorded as
     * its own ancestor.
     */
    GroupDescription groupCreate(final String guid, final GroupDescription.GroupType type)
    {
        final GroupDescriptionData data = new GroupDescriptionData();
        data.initialize(guid, type);
        final GroupDescription group = loadEngineObjectById(GroupDescription.class, createHelper(data));
        engineData.getStoredProcedures().addGroupAncestry(group.getId(), group.getId());
        return group;
    }

    public GroupDescription groupCreateAdmin(final String guid)
    {
        if (null != getImplProxy())
        {
            return loadEngineObjectById(GroupDescription.class, getImplProxy().groupCreateAdmin(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.ADMIN);
    }

    public GroupDescription groupCreateSync(final String guid)
    {
        if (null != getImplProxy())
        {
            return loadEngineObjectById(GroupDescription.class, getImplProxy().groupCreateSync(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.SYNC);
    }

    public void groupDelete(final GroupDescription group, final User actor)
    {
        // A blank reason means the actor may delete the group.
        final String whyNot = group.getWhyCanNotDelete(actor);
        if (!StringUtils.isBlank(whyNot))
        {
            throw new IllegalArgumentException("Can not delete Group: " + whyNot);
        }

        group.delete();
    }

    /**
     * Register one Group as a member of another.
     *
     * @param parent group, may be null
     * @param child  existing group to be added to parent, may be null
     */
    public void groupMemberAdd(final GroupDescription parent, final GroupDescription child)
    {
        // Null arguments and membership of a group in itself are silently ignored.
        if (null == parent || null == child || parent.getId().equals(child.getId()))
        { // degenerate case
            return;
        }
        // The built-in check runs before proxy delegation, so it applies both locally and
        // remotely.
        Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        if (null != getImplProxy())
        {
            getImplProxy().groupMemberAdd(parent, child);
            return;
        }
        // A direct child that is already present is an error, not a no-op.
        for (final GroupDescription childGroup : groupsByParentGroup(parent))
        {
            if (childGroup.equals(child))
            {
                throw new DataModelException("Group '" + parent.getGuid() + "' already has Group member '" + child.getGuid() + "'");
            }
        }
        final GroupGroupsData data = new GroupGroupsData();
        data.initialize(parent, child);
        createHelper(data);
        // The membership row is created first, then the ancestry is updated to match.
        engineData.getStoredProcedures().addGroupAncestry(parent.getId(), child.getId());
    }

    /**
     * Remove a Group from being a member of another.  No-op if this Group does not exist beneath parent.
     *
     * @param parent group, may be null
     * @param child  existing group to be removed from parent, may be null
     */
    public void groupMemberRemove(final GroupDescription parent, final GroupDescription child)
    {
        if (null == parent || null == child || parent.getId().equals(child.getId()))
        { // degenerate case
            return;
        }
        Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        if (null != getImplProxy())
        {
            getImplProxy().groupMemberRemove(parent, child);
            return;
        }
        // Ancestry is removed before the membership rows are deleted. At most 100 matching rows
        // are deleted.
        engineData.getStoredProcedures().removeGroupAncestry(parent.getId(), child.getId());
        final Map criteria = engineImpl.createMap();
        criteria.put("parentId", getId(parent));
        criteria.put("childId", getId(child));
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupGroupsData.class, criteria, 100));
    }

    /**
     * Register an existing User as a member of the specified group.
     *
     * @param group new parent, may be null
     * @param user  existing child, may be null
     */
    public void groupMemberAdd(final GroupDescription group, final User user)
    {
        if (null == group || null == user)
        { // trivial case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Duplicate detection scans the user's groups. Unlike group-to-group membership, this path
        // is never forwarded to a proxy.
        for (final GroupDescription userGroup : groupsByUser(user))
        {
            if (userGroup.equals(group))
            {
                throw new DataModelException("Group '" + group.getGuid() + "' already has User member '" + user.getLogin() + "'");
            }
        }
        final GroupUsersData data = new GroupUsersData();
        data.initialize(group, user);
        createHelper(data);
    }

    /**
     * Remove a User from being a member of a Group.  No-op if User does not belong to group.
     *
     * @param group existing parent, may be null
     * @param user  existing child, may be null
     */
    public void groupMemberRemove(final GroupDescription group, final User user)
    {
        if (null == group || null == user)
        { // trivial case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        final Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("userId", getId(user));
        // At most 100 matching rows are deleted. No match means nothing happens.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupUsersData.class, criteria, 100));
    }

    /**
     * Register a User as an Administrative member of a Group.
     *
     * @param group group, may be null
     * @param admin user become an administrator on the group, may be null
     */
    public void groupMemberAdminAdd(final GroupDescription group, final User admin)
    {
        if (null == group || null == admin)
        { // degenerate case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // An existing admin membership of this group is an error, not a no-op.
        for (final GroupDescription adminGroup : groupsByAdmin(admin))
        {
            if (adminGroup.equals(group))
            {
                throw new DataModelException("Group '" + group.getGuid() + "' already has Group Admin member '" + admin.getLogin() + "'");
            }
        }
        final GroupAdminsData data = new GroupAdminsData();
        data.initialize(group, admin);
        createHelper(data);
    }

    /**
     * Remove a User from being a member of a Group as an Administrator.  No-op if User is not a member of the Group.
     *
     * @param group existing parent, may be null
     * @param admin existing child, may be null
     */
    public void groupMemberAdminRemove(final GroupDescription group, final User admin)
    {
        if (null == group || null == admin)
        { // degenerate case
            return;
        }
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        final Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("adminUserId", getId(admin));
        // At most 100 matching rows are deleted. No match means nothing happens.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupAdminsData.class, criteria, 100));
    }

    /**
     * Retrieve complete set of defined Groups.
     *
     * @return iterable for ordered set complete of all groups, empty if none are defined.
     */
    public Iterable<GroupDescription> groupsFind()
    {
        return getObjectIterable(this, GroupDescriptionData.class, engineImpl.createMap());
    }

    public GroupDescription groupByGuid(final String guid)
    {
        final Map criteria = Collections.singletonMap("guid", guid);
        // Two rows are requested so that a duplicated guid can be detected instead of hidden by a
        // limit of 1.
        final List<GroupDescription> matches = queryObjectsSimple(GroupDescriptionData.class, criteria, 2);
        if (matches.size() > 1)
        {
            throw new RuntimeException("More than one group with guid '" + guid + "'");
        }
        if (matches.size() < 1)
        {
            return null;
        }
        return matches.get(0);
    }

    /**
     * @param type the static type of group that is to be returned
     * @return zero or more Groups of the specified type
     */
    public Iterable<GroupDescription> groupsByType(final GroupDescription.GroupType type)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("type", String.valueOf(type.getCode()));
        return getObjectIterable(this, GroupDescriptionData.class, criteria);
    }

    /**
     * @param builtInGroupType a built-in group type
     * @return the built-in GroupDescription of the specified type
     */
    public GroupDescription groupFindBuiltIn(final GroupDescription.GroupType builtInGroupType)
    {
        // The cache is static and shared by every Engine instance. Only built-in types reach it,
        // because the validation below throws for the others before anything is stored. Two
        // threads filling it at once store the same id.
        if (builtInGroupIdCache.containsKey(builtInGroupType))
        {
            return loadEngineObjectById(GroupDescription.class, builtInGroupIdCache.get(builtInGroupType));
        }
        Validate.isTrue(builtInGroupType.isBuiltIn(), "Group type is not 'built-in'");
        final Map criteria = Collections.singletonMap("type", builtInGroupType.getCode());
        final List<GroupDescription> groups = queryObjectsSimple(GroupDescriptionData.class, criteria, 1);
        // Exactly one group of each built-in type must exist. Zero is an error, not a null result.
        if (groups.size() != 1)
        {
            throw new RuntimeException("Unexpected number of built-in groups of type '" + builtInGroupType + "': " + groups.size());
        }
        builtInGroupIdCache.put(builtInGroupType, groups.get(0).getId());
        return groups.get(0);
    }

    /**
     * Value of the reportingOnly criterion that excludes reporting-only groups.
     */
    final static Character CHAR_N = Character.valueOf('N');

    /**
     * Existence test. It fetches at most one non-built-in group, optionally ignoring
     * reporting-only ones.
     */
    public boolean groupsUserConfiguredExist(final boolean includeReportingOnly)
    {
        final Map criteria = engineImpl.createMap();
        final Set<Character> groupTypes = new HashSet<Character>();
        for (final GroupDescription.GroupType groupType : GroupDescription.GroupType.values())
        {
            if (!groupType.isBuiltIn())
            {
                groupTypes.add(groupType.getCode());
            }
        }
        criteria.put("type-in", groupTypes);
        if (!includeReportingOnly)
        {
            criteria.put("reportingOnly", CHAR_N);
        }
        return !CollectionUtils.isEmpty(queryObjectsSimpleCorrectMap(GroupDescriptionData.class, criteria, 1));
    }

    /**
     * The stored procedure yields the user's groups plus their ancestors. The set removes ids that
     * appear more than once.
     */
    public Set<GroupDescription> groupsUserCanAssociateWithReviews(final User user)
    {
        final List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(
                engineData.getStoredProcedures().queryGroupsAndAncestorsByUser(user.getId()));
        final Set<GroupDescription> groups = new HashSet<GroupDescription>();
        for (final Integer groupId : groupIds)
        {
            groups.add(loadEngineObjectById(GroupDescription.class, groupId));
        }
        return groups;
    }

    /**
     * Predicate to determine if the given group can be associated with reviews by the given user.
     *
     * @param user  the actor being queried
     * @param group the group that the actor wishes to associate reviews with
     * @return true if the user is allowed to associate reviews with the provided group
     */
    public boolean groupCanBeAssociatedWithReviewByUser(final User user, final GroupDescription group)
    {
        if (null != getImplProxy())
        {
            return getImplProxy().groupCanBeAssociatedWithReviewByUser(user, group);
        }
        // Administrators pass without the membership query.
        return user.isAdministrator() || groupsUserCanAssociateWithReviews(user).contains(group);
    }

    /**
     * @param user user being tested for group membership
     * @return zero or more Groups of which user is a member!
     */
    public Iterable<GroupDescription> groupsByUser(final User user)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("userId", getId(user));

        // The result is lazy: each group is loaded by id only as the iteration reaches its
        // membership row, in ascending row id order.
        final Iterator<GroupUsers> groupUsersIterator = getObjectIterator(this, GroupUsersData.class, criteria, ObjectIdOrdering.ASCENDING);
        final Transformer transform = new Transformer()
        {
            public GroupDescription transform(final Object groupUserObject)
            {
                final GroupUsers groupUser = (GroupUsers) groupUserObject;
                return loadEngineObjectById(GroupDescription.class, ((GroupUsersData) groupUser.data).groupId);
            }
        };
        final Iterator groupItr = IteratorUtils.transformedIterator(groupUsersIterator, transform);
        return new IterableIterator<GroupDescription>(groupItr);
    }

    public Iterable<GroupDescription> groupsByAdmin(final User groupAdmin)
    {
        final Map criteria = engineImpl.createMap();
        criteria.put("adminUserId", getId(groupAdmin));

        // The result is lazy and walks admin rows in ascending id order, loading each group on
        // demand.
        final Iterator<GroupAdmins> groupAdminsIterator = getObjectIterator(this, GroupAdminsData.class, criteria, ObjectIdOrdering.ASCENDING);
        final Iterator groupItr = Iterators.transform(groupAdminsIterator, new Function<GroupAdmins, GroupDescription>()
        {
            public GroupDescription apply(final GroupAdmins groupAdmin)
            {
                return loadEngineObjectById(GroupDescription.class, ((GroupAdminsData) groupAdmin.data).groupId);
            }
        });

        return new IterableIterator<GroupDescription>(groupItr);
    }

    /**
     * @param parent group expected to have immediate children.
     * @return zero or more groups
     */
    public List<GroupDescription> groupsByParentGroup(final GroupDescription parent)
    {
        final Map criteria = Collections.singletonMap("parentId", getId(parent));
        // Only immediate children are returned, capped at 100,000.
        final List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        final ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (final GroupGroups groupGroup : groupGroups)
        {
            groups.add(groupGroup.getChild());
        }
        return groups;
    }

    /**
     * @param child group expected to have one or more immediate parents
     * @return zero or more groups
     */
    public List<GroupDescription> groupsByChildGroup(final GroupDescription child)
    {
        final Map criteria = Collections.singletonMap("childId", getId(child));
        // Only immediate parents are returned, capped at 100,000.
        final List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        final ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (final GroupGroups groupGroup : groupGroups)
        {
            groups.add(groupGroup.getParent());
        }
        return groups;
    }

    /**
     * @param groups collection of Group objects whose relation is desired
     * @return iterable for all of the group-group relations for which both parent and child groups are in the specified set of groups
     */
    private Iterable<GroupGroups> groupsRelate(final Collection<GroupDescription> groups)
    {
        // Both parent and child must be in the given set, so relations that leave the set are
        // excluded.
        final Collection<Integer> groupIds = getIds(groups);
        final Map criteria = engineImpl.createMap();
        criteria.put("parentId-in", groupIds);
        criteria.put("childId-in", groupIds);
        return getObjectIterable(this, GroupGroupsData.class, criteria);
    }

    /**
     * Determine how the specified groups are related by membership of one to another
     *
     * @param groups collection in which relation is expressed and returned
     * @return Map, keys are the Groups, values are the Groups among groups of which each key is a member.
     */
    public Map<GroupDescription, Set<GroupDescription>> groupsRelateParents(final Collection<GroupDescription> groups)
    {
        final Map<GroupDescription, Set<GroupDescription>> parentsMap = new HashMap<GroupDescription, Set<GroupDescription>>();
        for (final GroupGroups groupGroup : groupsRelate(groups))
        {
            final GroupDescription parentGroup = groupGroup.getParent();
            final GroupDescription childGroup = groupGroup.getChild();
            if (!parentsMap.containsKey(childGroup))
            {
                parentsMap.put(childGroup, new HashSet<GroupDescription>());
            }
            parentsMap.get(childGroup).add(parentGroup);
        }
        // Every key in parentsMap is a child from groups, so the disjunction is exactly the groups
        // with no parent inside the set. For example, with {A, B, C} and A as parent of B, the map
        // is B→{A}, A→{}, C→{}.
        for (final GroupDescription group : CollectionUtils.disjunction(groups, parentsMap.keySet()))
        { // add groups with no parents
            // The empty sets are immutable, so callers cannot add parents to them.
            parentsMap.put(group, Collections.<GroupDescription>emptySet());
        }
        return parentsMap;
    }

    /**
     * Maps each parent group found for the given groups to its set of child groups.
     * Given groups that are not a parent of any group are mapped to an empty set.
     *
     * @param groups the groups to relate
     * @return map from group to its child groups
     */
    public Map<GroupDescription, Set<GroupDescription>> groupsRelateChildren(Collection<GroupDescription> groups) {
        Map<GroupDescription, Set<GroupDescription>> childrenMap = new HashMap<GroupDescription, Set<GroupDescription>>();

        for (GroupGroups groupGroup : groupsRelate(groups)) {
            GroupDescription parentGroup = groupGroup.getParent();
            GroupDescription childGroup = groupGroup.getChild();

            // The child set is created on the first relation seen for a parent.
            if (! childrenMap.containsKey(parentGroup)) {
                childrenMap.put(parentGroup, new HashSet<GroupDescription>());
            }
            childrenMap.get(parentGroup).add(childGroup);
        }

        // Groups that got no children above are given the shared immutable empty set; callers must
        // copy before adding to any set in the returned map.
        for (GroupDescription group : (Iterable<GroupDescription>)CollectionUtils.disjunction(groups, childrenMap.keySet()))
            childrenMap.put(group, (Set<GroupDescription>)Collections.EMPTY_SET);

        return childrenMap;
    }

    /**
     * Synchronize the 'sync' groups with the groups described by the XML.
     * <p/>
     * <p>This method will create 'sync' groups for those described by <tt>xml</tt>.  Existing 'sync' groups
     * not described by <tt>xml</tt> will be deleted if <tt>deleteDeadGroups</tt> is set (a
     * {@link GroupSyncException} is thrown if such a group cannot be deleted by <tt>actor</tt>).
     * If <tt>deleteDeadGroups</tt> is not set, the group will be marked as inactive instead.</p>
     * <p/>
     *
     * @param xml              the groups XML; @see GroupSyncXMLParser
     * @param deleteDeadGroups true if the groups no longer described by `xml` should be
     *                         physically deleted, false if we should deactivate the group instead.
     * @param allowCreateUsers true to create member users that don't exist yet; otherwise they are ignored
     * @param actor            the user to perform the operation on behalf of
     * @throws GroupSyncException if the xml can't be read or parsed, or the groups can't be changed as described
     */
    public void groupSync(InputSource xml, boolean deleteDeadGroups, boolean allowCreateUsers, User actor)
            throws GroupSyncException {
        // delegate to the implementation proxy when there is one
        if (getImplProxy() != null) {
            // The proxy receives raw bytes, so the whole XML is read into memory. The byte stream
            // is preferred; a character stream is encoded by IOUtils with the platform default
            // charset.
            byte[] xmlAsBytes;
            try {
                InputStream inputStream = xml.getByteStream();
                if (inputStream != null) {
                    xmlAsBytes = IOUtils.toByteArray(inputStream);
                } else {
                    xmlAsBytes = IOUtils.toByteArray(xml.getCharacterStream());
                }
            } catch (IOException e) {
                throw new GroupSyncException("Problem reading xml: " + e.getMessage(), e);
            }
            getImplProxy().groupSync(xmlAsBytes, deleteDeadGroups, allowCreateUsers);
            // The proxy performs the whole sync, so nothing is done locally.
            return;
        }



        Map<GroupInfo, List<Member>> newGroupData;
        try {
            newGroupData = GroupSyncXMLParser.parse(xml);
        } catch (IOException e) {
            throw new GroupSyncException("Problem reading xml to sync to: " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new GroupSyncException("Problem parsing xml to sync to: " + e.getMessage(), e);
        }

        // get some existing data to verify against
        GroupDescription allUsersGroup = groupFindBuiltIn(GroupType.ALL_USERS);
        // Snapshot of all-users membership taken before any change; both the carry-over test and
        // the later add/remove of the all-users group compare against this pre-sync state. A newly
        // created group is never in it, so it gets the all-users group only if its flag is set.
        Set<GroupDescription> groupsWithAllUsers = new HashSet<GroupDescription>(groupsByChildGroup(allUsersGroup));

        // The next two steps determine which groups are to be created and which need internal data changes.
        // we count up the number of groups that are to be carried over as-is so that we can then delete
        // all extra groups
        Set<GroupDescription> carryoverGroups = new HashSet<GroupDescription>(newGroupData.size());

        // groups to be created get a group description passed directly to a create method
        Set<GroupInfo> groupsToCreate = new HashSet<GroupInfo>(newGroupData.size());

        // groups that need to be updated are collected here first so that they can be updated by property later
        Map<GroupDescription, GroupInfo> groupsToUpdate = new HashMap<GroupDescription, GroupInfo>(newGroupData.size());

        // Every guid in the XML, including groups that will only be created later in this run, so
        // members may refer to groups the sync itself creates.
        Set<String> futureGroupGuids = new HashSet<String>(newGroupData.size());
        // All validation happens before the first database write, so any GroupSyncException thrown
        // from here until the removal loop leaves the data untouched.
        for (GroupInfo groupInfo : newGroupData.keySet()) {
            futureGroupGuids.add(groupInfo.guid);
            GroupDescription g = groupByGuid(groupInfo.guid);

            if (g == null) {
                groupsToCreate.add(groupInfo);
                continue;
            }
            if (g.getType() != GroupType.SYNC) {
                throw new GroupSyncException("Error: Can't update group with guid '" + groupInfo.guid + "' because it wasn't originally created by a sync operation.");
            }

            // A group is rewritten if its properties differ or its all-users membership must
            // change; otherwise it is kept unchanged. Either way it is not removed.
            if (!groupInfo.correctFor(g) || groupInfo.includesAllUsers != groupsWithAllUsers.contains(g)) {
                groupsToUpdate.put(g, groupInfo);
            } else {
                carryoverGroups.add(g);
            }
        }

        // Any existing sync group that is neither carried over nor updated is to be
        // either deleted or de-activated.
        Set<GroupDescription> groupsToRemove = new HashSet<GroupDescription>(30);
        // Every sync group not named in the XML is removed or deactivated; groups of other types
        // are never touched here.
        for (GroupDescription g : groupsByType(GroupType.SYNC)) {
            if (!carryoverGroups.contains(g) && !groupsToUpdate.containsKey(g)) {
                String deleteFailureMessage = g.getWhyCanNotDelete(actor);
                // The delete check matters only when deleting; deactivation proceeds even if the
                // actor could not delete the group.
                if (deleteDeadGroups && deleteFailureMessage != null) {
                    throw new GroupSyncException("Error: Can't delete group '" + g.getDisplayName() + "': " + deleteFailureMessage);
                }
                groupsToRemove.add(g);
            }
        }

        // next we have to eliminate all the parent-group and user-membership connections that are to be removed...

        // this set collects the members that need to be added to create the new active groups
        Map<GroupInfo, List<Member>> membersToAdd = new HashMap<GroupInfo, List<Member>>(newGroupData.size());

        // for each group, this set represents the user members that need to be removed from the group
        Map<GroupDescription, Set<User>> usersToRemove = new HashMap<GroupDescription, Set<User>>(newGroupData.size());

        // this list represents the new users that need to be created
        Set<Member> usersToCreate = new HashSet<Member>(300);

        // per-group set of groups that are going to be removed from the group
        Map<GroupDescription, Set<GroupDescription>> subgroupsToRemove =
                new HashMap<GroupDescription, Set<GroupDescription>>(newGroupData.size());

        // count of member users ignored because users may not be created; logged once at the end
        int ignoredUsers = 0;

        for (Map.Entry<GroupInfo, List<Member>> entry : newGroupData.entrySet()) {
            GroupInfo groupInfo = entry.getKey();
            List<Member> memberInfo = entry.getValue();
            List<Member> newMembers = new ArrayList<Member>(memberInfo.size());
            Set<User> usersToRemoveFromThisGroup = new HashSet<User>();
            Set<GroupDescription> groupsToRemoveFromThisGroup = new HashSet<GroupDescription>();

            GroupDescription g = groupByGuid(groupInfo.guid);
            if (g != null) {
                if (g.getType() != GroupType.SYNC)
                    throw new GroupSyncException("Error: Can't update group '" + groupInfo.guid + "' since it wasn't originally created by sync.");

                // if we're here, then it's a sync group that already exists; start with the assumption that we're
                // removing all sub-users and sub-groups from it.  Exclude the built in 'all users' group since
                // we handle that one later.
                //
                usersToRemoveFromThisGroup.addAll(usersByGroup(g));
                // Start by assuming every current user and subgroup will be removed; each one
                // named in the XML is taken off these sets below and so kept.
                groupsToRemoveFromThisGroup.addAll(groupsByParentGroup(g));
                // The built-in all-users group is controlled only by the includesAllUsers flag,
                // never by listed members.
                groupsToRemoveFromThisGroup.remove(allUsersGroup);
            }

            for (Member member : memberInfo) {
                switch (member.type) {
                    case USER:
                        User u = userByLogin(member.name);
                        if (u == null) {
                            if (!allowCreateUsers) {
                                // Counted once per group membership, so a missing login listed in
                                // three groups adds three.
                                ignoredUsers++;
                            } else {
                                usersToCreate.add(member);
                                newMembers.add(member);
                            }
                        } else if (usersToRemoveFromThisGroup.contains(u)) {
                            // if we're here, then it's one that already exists in the group
                            usersToRemoveFromThisGroup.remove(u);
                        } else {
                            newMembers.add(member);
                        }
                        break;

                    case GROUP:
                        GroupDescription sub = groupByGuid(member.name);
                        if (sub == null) {
                            // A guid that is unknown now but present in the XML is a group created
                            // in this run; it is linked only after the second saveAll, once it can
                            // be found by guid.
                            if (!futureGroupGuids.contains(member.name)) {
                                // no point in adding the group to a list if it ain't there
                                throw new GroupSyncException("Error: Can't set non-existent group '" + member.name + "' as child group");
                            }
                            // future group: add it to the new members list but don't make database changes yet
                            newMembers.add(member);
                        } else {
                            if (groupsToRemoveFromThisGroup.contains(sub)) {
                                groupsToRemoveFromThisGroup.remove(sub);
                            } else {
                                // An existing group that is not yet a child may be added, except a
                                // sync group absent from the XML, which is about to be deleted or
                                // deactivated. Non-sync groups can be added freely.
                                if (!futureGroupGuids.contains(member.name) && sub.getType() == GroupType.SYNC) {
                                    throw new GroupSyncException("Error: Can't set group '" + member.name + "' as child group because it's scheduled for removal.");
                                }
                                newMembers.add(member);
                            }
                        }
                        break;
                }
            }

            membersToAdd.put(groupInfo, newMembers);
            // For a group that will be created, g is null here, so both maps get a null key with
            // an empty set. Each new group overwrites that entry, which is harmless because the
            // set is always empty and the removal loops below then make no calls with a null
            // group.
            usersToRemove.put(g, usersToRemoveFromThisGroup);
            subgroupsToRemove.put(g, groupsToRemoveFromThisGroup);
        }

        // report on how many users (per group-member) we ignored above
        if (ignoredUsers > 0) {
            // Logged once for all ignored users instead of once per member.
            log.info("Error: Ignoring " + ignoredUsers + " member-users due to lack of the create-users flag.");
        }

        // remove all groups that need to be removed from the database
        for (GroupDescription group : groupsToRemove) {
            if (deleteDeadGroups) {
                groupDelete(group, actor);
            } else {
                group.setActive(false);
            }
        }

        // create all groups that need to be created
        for (GroupInfo groupInfo : groupsToCreate) {
            GroupDescription newGroup = groupCreateSync(groupInfo.guid);
            // New groups join the update map so their title, description and flags are set in the
            // same loop as existing groups.
            groupsToUpdate.put(newGroup, groupInfo);
        }

        // must call saveAll() since we'll later be using groupByGuid to retrieve objects
        saveAll();

        // update the group properties that need it
        for (Map.Entry<GroupDescription, GroupInfo> entry : groupsToUpdate.entrySet()) {
            GroupDescription group = entry.getKey();
            GroupInfo info = entry.getValue();
            group.setTitle(info.title);
            group.setDescription(info.description);
            group.setReportingOnly(info.reportingOnly);
            group.setActive(info.enabled);

            // if needed, add or remove all users to/from the group
            if (info.includesAllUsers != groupsWithAllUsers.contains(group)) {
                if (info.includesAllUsers) {
                    groupMemberAdd(group, allUsersGroup);
                } else {
                    groupMemberRemove(group, allUsersGroup);
                }
            }
        }

        // now remove all existing sub-memberships that aren't being re-used
        for (Map.Entry<GroupDescription, Set<GroupDescription>> entry : subgroupsToRemove.entrySet()) {
            GroupDescription group = entry.getKey();
            Set<GroupDescription> subgroups = entry.getValue();
            for (GroupDescription subgroup : subgroups) {
                groupMemberRemove(group, subgroup);
            }
        }

        // creat everyone who needs to be created
        for (Member userInfo : usersToCreate) {
            // Users are created before the second saveAll so userByLogin can find them when
            // memberships are added.
            userCreate(userInfo.name);
        }

        // remove any users that need to be removed from their groups
        for (Map.Entry<GroupDescription, Set<User>> entry : usersToRemove.entrySet()) {
            GroupDescription group = entry.getKey();
            Set<User> users = entry.getValue();
            for (User user : users)
                groupMemberRemove(group, user);
        }

        // must flush again to look up groups by their guids.
        saveAll();

        // finally, we get to do the membership add.  Before saveAll, it was too early,
        // because we had sub-groups (members) that weren't yet added.  Now it's okay.
        for (Map.Entry<GroupInfo, List<Member>> entry : membersToAdd.entrySet()) {
            // By now removals, creations and updates have already been made; a failure here throws
            // DataModelException rather than GroupSyncException and leaves those earlier changes
            // in place.
            GroupDescription group = groupByGuid(entry.getKey().guid);
            if (group == null) {
                log.error("Error finding group '" + entry.getKey().guid + "'; groups are in an inconsistent state");
                throw new DataModelException("Error finding group; groups are in an inconsistent state");
            }

            List<Member> members = entry.getValue();
            for (Member member : members) {
                if (member.type == Member.Type.USER) {
                    User user = userByLogin(member.name);
                    if (user == null) {
                        log.error("Error finding user '" + member.name + "'; groups are in an inconsistent state");
                        throw new DataModelException("Error finding user; groups are in an inconsistent state");
                    }
                    groupMemberAdd(group, user);
                } else if (member.type == Member.Type.GROUP) {
                    GroupDescription subgroup = groupByGuid(member.name);
                    if (subgroup == null) {
                        log.error("Error finding subgroup '" + member.name + "'; groups are in an inconsistent state");
                        throw new DataModelException("Error finding subgroup; groups are in an inconsistent state");
                    }
                    groupMemberAdd(group, subgroup);
                }
            }
        }
    }

    public void joinReviewChangelistCreate(Review review, Changelist changelist, User user) {
        // A null review, changelist or user makes this a silent no-op rather than an error.
        if (review == null || changelist == null || user == null)
            return;
        JoinReviewChangelistData data = new JoinReviewChangelistData();
        data.initialize(review, changelist, user);
        createHelper(data);
    }

    /////////////////////////////////
    //
    // Meta Data Description
    //
    /////////////////////////////////

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreateSelectField(category, prompt, description, sequence, false, targetType);
    }

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param editable    true if the list is editable by users, false if it is read-only.
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, boolean editable, Class<? extends EngineObjectBase<?, ?>> targetType) {
        // The field is not per-user by default.
        return this.metaDataDescriptionCreateSelectField(category, prompt, description, sequence, editable, targetType, false);
    }

    /**
     * Create a single-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param editable    true if the list is editable by users, false if it is read-only.
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser     true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateSelectField(String category,
            String prompt, String description, int sequence, boolean editable, Class<? extends EngineObjectBase<?, ?>> targetType,
            boolean perUser) {
        // For selection fields the validator slot carries the editable flag as the text "true" or
        // "false", not a regular expression; code reading the validator of a SELECTION field must
        // parse it that way.
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.SELECTION,
                null, null, Boolean.toString(editable), targetType, perUser);
    }

    /**
     * Create a multi-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType) {
        // Multi-selection fields carry no editable flag; the validator slot stays null.
        return this.metaDataDescriptionCreateMultiSelectField(category, prompt, description, sequence, targetType, false);
    }

    /**
     * Create a multi-selection meta data description by category, description, sequence.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser     true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category,
            String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType,
            boolean perUser) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.MULTI_SELECTION,
                null, null, null, targetType, perUser);
    }

    /**
     * Create a meta data description by category, description, type.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        // Delegates with an empty description, sequence 0 and no bounds or validator.
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                null, null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, type, minimum.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param min         the minimum value for numeric types, or minimum number of text characters for text type
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            int min, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                Integer.valueOf(min), null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, type, minimum, maximum.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param type        the type of field (int, text, selection...)
     * @param min         the minimum value for numeric types, or minimum number of text characters for text type
     * @param max         the maximum value for numeric types, or maximum number of text characters for text type
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, MetaDataDescription.Type type,
            int min, int max, Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, "", 0, type,
                Integer.valueOf(min), Integer.valueOf(max), null, targetType);
    }

    /**
     * Create a meta data description by category, description, sequence, type.
     * <p/>
     * <p>If a field already exists for the same category & description, it will
     * have the other properties set to the same, and the object is returned.
     *
     * @param category    the field category
     * @param prompt      the field prompt
     * @param description the field description
     * @param sequence    the field sequence (position on the page relative to other fields on that category type)
     * @param type        the type of field (int, text, selection...)
     * @param targetType  the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, type,
                null, null, null, targetType);
    }

    /**
     * Create a meta data description by category, description, sequence, type, minimum, maximum, validator.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category     the field category
     * @param prompt       the field prompt
     * @param description  the field description
     * @param sequence     the field sequence (position on the page relative to other fields on that category type)
     * @param type         the type of field (int, text, selection...)
     * @param min          the minimum value for numeric types, or minimum number of text characters for text type
     * @param max          the maximum value for numeric types, or maximum number of text characters for text type
     * @param validator    regular expression
     * @param targetType   the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Integer min, Integer max, String validator,
            Class<? extends EngineObjectBase<?, ?>> targetType) {
        return this.metaDataDescriptionCreate(category, prompt, description, sequence, type, min, max,
                validator, targetType, false);
    }

    /**
     * Create a meta data description by category, description, sequence, type, minimum, maximum, validator.
     * <p/>
     * <p>If a field already exists for the same category & description, it will have the
     * other properties set to the same, and the object is returned.
     *
     * @param category     the field category
     * @param prompt       the field prompt
     * @param description  the field description
     * @param sequence     the field sequence (position on the page relative to other fields on that category type)
     * @param type         the type of field (int, text, selection...)
     * @param min          the minimum value for numeric types, or minimum number of text characters for text type
     * @param max          the maximum value for numeric types, or maximum number of text characters for text type
     * @param validator    regular expression
     * @param targetType   the type that this field will be used with (Changelist.class, Review.class, etc.)
     * @param perUser      true if the field is to be stored separately for each user
     * @return the new or existing object
     */
    public MetaDataDescription metaDataDescriptionCreate(String category,
            String prompt, String description, int sequence, MetaDataDescription.Type type,
            Integer min, Integer max, String validator,
            Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser) {
        // find existing fields of the same name
        List<MetaDataDescription> hits = this.metaDataDescriptionsFind(1, category, prompt);
        // At most one hit comes back, so a field with the same category and prompt but a different
        // type is never reused; a second field of the new type is created beside it.
        for (MetaDataDescription desc : hits) {
            // skip if type doesn't match
            if (!type.equals(desc.getType()))
                continue;

            // if the definition isn't exactly the same, update it.
            if (desc.getSequenceNumber() != sequence
                    || !desc.getDescription().equals(description)
                    || (min != null && desc.getMinimum() != min.intValue())
                    || (max != null && desc.getMaximum() != max.intValue())) {
                // go ahead and update the existing field.
                desc.setSequenceNumber(sequence);
                desc.setDescription(description);
                if (min != null)
                    desc.setMinimum(min);
                if (max != null)
                    desc.setMaximum(max);
                if (desc.isPerUser() != perUser)
                    desc.setPerUser(perUser);
                desc.save(true);
            }

            return desc;
        }

        // if we didn't find one, create that baby...
        MetaDataDescriptionData data = new MetaDataDescriptionData();
        data.initialize(category, prompt, description, sequence, type,
                min, max, validator, targetType, perUser);
        // Purge before creating, otherwise the cached category list would lack the new field, the
        // lookup at the top of this method would miss it next time and a duplicate field would be
        // created.
        purgeMetaDataCaches();
        return this.loadEngineObjectById(MetaDataDescription.class, createHelper(data));
    }

    /**
     * Get all the meta-data descriptions by category (in sort order).
     *
     * @param category the category to get descriptions for
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsForCategory(String category) {
        // Inactive descriptions are included by default.
        return this.metaDataDescriptionsForCategory(category, false);
    }

    /**
     * Get all the meta-data descriptions by category (in sort order).
     *
     * @param category   the category to get descriptions for
     * @param activeOnly true if only active descriptions are requested, false if inactive are also requested.
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsForCategory(String category, boolean activeOnly) {
        List<MetaDataDescription> result;
        // Goes through the cache, so the 1000 limit only bounds the first load of the category.
        result = this.metaDataDescriptionsFind(1000, category, null);
        if (activeOnly)
            result = MetaDataDescription.getActiveItems(result);
        return result;
    }

    /**
     * Find a set of meta data descriptions by category and/or description.
     *
     * @param maxResults the maximum number of entries to fetch from the database
     * @param category   the field category
     * @param prompt     the field description (must match exactly)
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsFind(int maxResults, String category, String prompt) {
        return this.metaDataDescriptionsFind(true, maxResults, category, prompt);
    }

    /**
     * Find a set of meta data descriptions by category and/or description.
     *
     * @param allowCaching if this is true and category is not null, the cached set of fields for the category
     *                     is used instead of going to the database.
     * @param maxResults   the maximum number of entries to fetch from the database
     * @param category     the field category
     * @param prompt       the field description (must match exactly)
     * @return the list of entries in the category
     */
    public List<MetaDataDescription> metaDataDescriptionsFind(boolean allowCaching, int maxResults,
            String category, String prompt) {
        // Only category-only lookups are cached, and the cached list object itself is returned and
        // later shared by every caller, so it must not be modified. maxResults is ignored on this
        // path; the list holds at most 1000 entries.
        if (allowCaching && category != null && prompt == null) {
            List<MetaDataDescription> result = cacheMetaDataDescriptionCategoryToFieldList.get(category);
            if (result == null) {
                // allowCaching is false on the inner call so it goes to the database instead of
                // recursing into the cache again.
                result = metaDataDescriptionsFind(false, 1000, category, null);
                cacheMetaDataDescriptionCategoryToFieldList.put(category, result);
            }
            return result;
        }

        // A category-plus-prompt lookup is answered from the cached category list and yields only
        // the first field whose title matches, whatever maxResults says.
        if (allowCaching && category != null && prompt != null) {
            List<MetaDataDescription> fields = metaDataDescriptionsFind(true, 1000, category, null);
            for (MetaDataDescription field : fields) {
                if (field.getTitle().equals(prompt))
                    return Collections.singletonList(field);
            }
            return Collections.emptyList();
        }

        // With both category and prompt null no criteria are set and any descriptions up to
        // maxResults are returned.
        Map criteria = engineImpl.createMap();
        if (category != null)
            criteria.put("category", category);
        if (prompt != null)
            criteria.put("title", prompt);
        List<MetaDataDescription> desc = this.queryObjectsSimpleCorrectMap(MetaDataDescriptionData.class, criteria, maxResults);
        // Sorted by the descriptions' natural order; on the cached path this is the order every
        // caller then sees.
        Collections.sort(desc);
        return desc;
    }

    /**
     * Drops every cached value tied to this target across all value types.
     */
    void purgeMetaDataCachesForTarget(EngineObjectBase<?, ?> target) {
        for (MetaDataValueCache cache : metaDataValueCaches.values())
            cache.purgeTarget(target);
    }

    /**
     * Clears only the description-by-category and default-value caches; per-target value caches
     * are purged separately by target.
     */
    void purgeMetaDataCaches() {
        cacheMetaDataDescriptionCategoryToFieldList.clear();
        metaDataDefaultValueCache.clear();
    }

    ///////////////////////////////////
    //
    // Meta data value
    //
    ///////////////////////////////////

    // meta data descriptions cached by category
    private final Map<String, List<MetaDataDescription>> cacheMetaDataDescriptionCategoryToFieldList = new HashMap<String, List<MetaDataDescription>>();

    /**
     * Create a new meta data value for the given field & target (object).
     * If desc is null, this method returns null.
     *
     * @param desc        the description of the meta-data value
     * @param target      the object that the value will be associated with
     * @param initialValue the initial value for the field
     * @param user        For per-user fields, the user to create a new per-user value for.
     *                    This value must be null for fields that are not per-user.
     * @return a new MetaDataValue<?>
     */
    MetaDataValue metaDataValueCreate(MetaDataDescription desc, IEngineObject target, Object initialValue, User user) {
        if (desc == null)
            return null;
        // A user may be given only for per-user fields; for other fields user must be null.
        if (user != null && !desc.isPerUser())
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");

        MetaDataValueDataBase data =
                MetaDataDescription.UnderlyingType.get(desc.getType()).getDataModuleValueInstance();
        data.initialize(desc, getId(target), getId(user));
        data.setValue(initialValue);
        // The new row is saved by createHelper and then reloaded by id so the returned value is
        // the persisted object.
        return (MetaDataValue) loadById(data.getClass(), createHelper(data));
    }

    /**
     * Get a set of meta data values for the given object.  This performs a single lookup per meta-data
     * value underlying type; the returned rows are matched to the requested fields in Java code.
     * <p/>
     * <p>If <code>fields</code> is empty, this method returns an empty map.
     *
     * @param fields ordered list of fields descriptions to retrieve values for
     * @param baseObject  the object that the values must be directly associated with
     */
    Map<MetaDataDescription, MetaDataValue> metaDataValuesGet(final List<MetaDataDescription> fields, final IEngineObject baseObject) {
        final int nFields = fields.size();
        final HashMap<MetaDataDescription, MetaDataValue> result = new HashMap<MetaDataDescription, MetaDataValue>(nFields);

        // When there is no base object, the default values are cached by field id.
        if (baseObject == null) {
            // Defaults are served from the cache only if every requested field is cached; one miss
            // queries all fields again, overwriting the cached entries already put into the
            // result.
            boolean cacheMiss = metaDataValueGetCachedDefaults(fields, result);
            if (!cacheMiss)
                return result;
        }

        // One query per underlying value type; types with no requested field are skipped without a
        // query.
        for (final MetaDataDescription.UnderlyingType underlyingType : MetaDataDescription.UnderlyingType.values()) {
            // query the values of this underlying type and add them to the results
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType,
                    new com.welvitro.func.Lambda<Void, MetaDataValue>() {
                        public Void f(MetaDataValue value) {
                            result.put(value.getMetaDataDescription(), value);
                            return null;
                        }
                    });
        }

        if (baseObject == null) {
            for (MetaDataDescription field : fields) {
                // A field with no default row is cached as null, so containsKey still reports a
                // hit and the database is not queried for it again.
                metaDataDefaultValueCache.put(field.getId(), result.get(field));
            }
        }

        return result;
    }

    Map<MetaDataDescription, Map<Integer, MetaDataValue>> metaDataValuesGetPerUser(final List<MetaDataDescription> fields, final IEngineObject baseObject) {

        final Map<MetaDataDescription, Map<Integer, MetaDataValue>> result = new HashMap<MetaDataDescription, Map<Integer, MetaDataValue>>(fields.size());

        for (final MetaDataDescription.UnderlyingType underlyingType : MetaDataDescription.UnderlyingType.values()) {
            // query the values of this underlying type and add them to the results, grouped by user id
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType,
                    new com.welvitro.func.Lambda<Void, MetaDataValue>() {
                        public Void f(MetaDataValue value) {
                            MetaDataDescription field = value.getMetaDataDescription();
                            Map<Integer, MetaDataValue> perUserValues = result.get(field);
                            if (perUserValues == null) {
                                perUserValues = new HashMap<Integer, MetaDataValue>();
                                result.put(field, perUserValues);
                            }
                            // Values are grouped by user id; a field with no stored value has no
                            // entry in the result at all.
                            perUserValues.put(value.getUserId(), value);
                            return null;
                        }
                    });
        }

        return result;
    }

    private boolean metaDataValueGetCachedDefaults(List<MetaDataDescription> fields, Map<MetaDataDescription, MetaDataValue> fieldValues) {
        boolean cacheMiss = false;
        for (MetaDataDescription field : fields) {
            Integer fieldId = field.getId();
            if (!metaDataDefaultValueCache.containsKey(fieldId)) {
                cacheMiss = true;
                break;
            } else {
                fieldValues.put(field, metaDataDefaultValueCache.get(fieldId));
            }
        }
        return cacheMiss;
    }

    /**
     * Default values keyed by field id; a null entry means the field has no default row.
     */
    private final HashMap<Integer, MetaDataValue> metaDataDefaultValueCache = new HashMap<Integer, MetaDataValue>(500);

    private void metaDataValuesGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject,
            MetaDataDescription.UnderlyingType underlyingType, com.welvitro.func.Lambda<Void, MetaDataValue> populateResult) {

        // Field ids map back to their descriptions so returned rows can be checked against the
        // request.
        Map<Integer, MetaDataDescription> fieldsToQuery = new HashMap<Integer, MetaDataDescription>(fields.size() * 2);
        for (MetaDataDescription field : fields) {
            if (underlyingType == MetaDataDescription.UnderlyingType.get(field.getType()))
                fieldsToQuery.put(field.getId(), field);
        }
        if (fieldsToQuery.size() == 0)
            return;

        Map criteria = new HashMap();
        criteria.put("targetId", getId(baseObject));
        // The ids go into a typed Integer array for the "in" criterion.
        criteria.put("fieldId-in", fieldsToQuery.keySet().toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY));
        // At most 1000 rows are read per underlying type; rows beyond that are not returned.
        List<MetaDataValue> rows =
                queryObjectsSimple(underlyingType.getDataModelValueClass(), criteria, 1000);

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();
            // Rows are matched to the requested fields here, and any row whose field is missing or
            // was not requested is dropped.
            if (field != null && fieldsToQuery.containsKey(field.getId()))
                populateResult.f(row);
        }
    }


    Set<MetaDataValue> metaDataValuesSetCreate(MetaDataDescription field, IEngineObject target,
        User user, Set<Integer> values, boolean isNew)
    {
        if (MetaDataDescription.UnderlyingType.get(field.getType()) !=
            MetaDataDescription.UnderlyingType.INTEGER_SET)
        {
            throw new IllegalArgumentException("Field storage type not a set: " + field.getTitle());
        }

        // A non-null user is rejected for a shared field. A null user on a per-user field is not
        // rejected here.
        if (user != null && !field.isPerUser()) {
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");
        }

        // The character-data row marks that the set exists. metaDataValuesSetGet uses it to return
        // an empty set instead of null when there are no values. Without it, a new set created
        // with no values would read back as absent.
        if (isNew) {
            // Mark the set as existing by storing its element type as character data.
            MetaDataValueCharacterData characterData = new MetaDataValueCharacterData();
            // The marker carries the same field, target and user as the values.
            characterData.initialize(field, getId(target), getId(user));
            characterData.setValue(MetaDataDescription.Type.INTEGER.getDatabaseChar());
            createHelper(characterData);
        }

        HashSet<MetaDataValue> result = new HashSet<MetaDataValue>(values.size());
        for (Integer value : values) {
            MetaDataValueIntegerData data = new MetaDataValueIntegerData();
            data.initialize(field, getId(target), getId(user));
            data.setValue(value);
            // Each value is stored and then reloaded by its new id, so the returned set holds the
            // persisted objects. An empty values set adds nothing beyond the marker.
            result.add((MetaDataValue) loadById(data.getClass(), createHelper(data)));
        }

        return result;
    }

    Map<MetaDataDescription, Set<MetaDataValue>> metaDataValuesSetGet(
        List<MetaDataDescription> fields, IEngineObject baseObject)
    {
        if (fields.isEmpty()) {
            return Collections.emptyMap();
        }

        final HashMap<MetaDataDescription, Set<MetaDataValue>> result =
            new HashMap<MetaDataDescription, Set<MetaDataValue>>(fields.size());

        // Our all-purpose "handle a row" function.  Basically, it adds a row to the value set
        // for the given field.
        Lambda<Void, MetaDataValue> valueHandler = new Lambda<Void, MetaDataValue>() {
            public Void f(MetaDataValue row) {
                MetaDataDescription desc = row.getMetaDataDescription();
                Set<MetaDataValue> fieldValueSet = result.get(desc);
                if (null == fieldValueSet) {
                    fieldValueSet = new HashSet<MetaDataValue>();  // Not Empty, since we add below
                    result.put(desc, fieldValueSet);
                }
                // Adding to an existing set merges all values of the same field.
                fieldValueSet.add(row);
                return null;
            }
        };

        // Called for every queried field.  A field without values gets an empty set if its
        // set marker exists, and null otherwise.
        Lambda<Void, MetaDataDescription> emptySetPopluator = new Lambda<Void, MetaDataDescription>() {
            public Void f(MetaDataDescription field) {
                Set<MetaDataValue> fieldResult = result.get(field);
                // A field that already has values keeps its set; the put below stores the same set
                // again.
                if (fieldResult == null) {
                    Map existCriteria = engineImpl.createMap();

                    // Look for the set marker of this field on the object.
                    existCriteria.put("targetId", getId(baseObject));
                    existCriteria.put("fieldId", getId(field));
                    List<MetaDataValue<MetaDataValueCharacterData, Character>> exists =
                        queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, existCriteria, 1);
                    if (exists.size() > 0) {
                        // This set is immutable. Callers that want to add to it must replace it
                        // first.
                        fieldResult = Collections.emptySet();
                    }
                }
                // A field without a marker is stored with a null value. The key is still present,
                // so containsKey returns true; callers must test the value, not the key.
                result.put(field, fieldResult);
                return null;
            }
        };

        // We just query for all values for the specified objects.  That should be minimal.
        metaDataValueSetGetSubsetByType(fields, baseObject, MetaDataDescription.UnderlyingType
            .INTEGER_SET, valueHandler, emptySetPopluator);

        return result;
    }

    Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> metaDataValuesSetGetPerUser(
        List<MetaDataDescription> setValueFields, IEngineObject target)
    {
        if (setValueFields.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> result
            = new HashMap<MetaDataDescription, Map<Integer, Set<MetaDataValue>>>(setValueFields.size());

        Lambda<Void, MetaDataValue> valueHandler = new Lambda<Void, MetaDataValue>() {
            public Void f(MetaDataValue value) {
                MetaDataDescription desc = value.getMetaDataDescription();
                Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(desc);
                if (fieldValuesByUser == null) {
                    fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                    result.put(desc, fieldValuesByUser);
                }

                // Values are grouped by user id, one set per user.
                Set<MetaDataValue> valuesForUser = fieldValuesByUser.get(value.getUserId());
                if (valuesForUser == null) {
                    valuesForUser = new HashSet<MetaDataValue>();
                    fieldValuesByUser.put(value.getUserId(), valuesForUser);
                }
                valuesForUser.add(value);
                return null;
            }
        };

        Lambda<Void, MetaDataDescription> emptySetPopluator = new Lambda<Void, MetaDataDescription>() {
            public Void f(MetaDataDescription field) {
                Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(field);

                // Every user with a set marker for this field but no values gets an empty set.
                Map fieldSetCriteria = engineImpl.createMap();
                fieldSetCriteria.put("targetId", getId(target));
                fieldSetCriteria.put("fieldId", getId(field));
                List<MetaDataValue<MetaDataValueCharacterData, Character>> exists =
                    queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, fieldSetCriteria, 1000);

                for (MetaDataValue<?, ?> value : exists) {

                    // The field map is created only when a marker exists. A field with neither
                    // values nor markers has no entry in the result at all.
                    if (fieldValuesByUser == null) {
                        fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                        result.put(field, fieldValuesByUser);
                    }
                    // Users who already have values keep their sets. Only users with a marker and
                    // no values get the immutable empty set.
                    if (!fieldValuesByUser.containsKey(value.getUserId())) {
                        Set<MetaDataValue> empty = Collections.emptySet();
                        fieldValuesByUser.put(value.getUserId(), empty);
                    }
                 }
                return null;
            }
        };

        // We just query for all values for the specified objects.  That should be minimal.
        metaDataValueSetGetSubsetByType(setValueFields, target, MetaDataDescription.UnderlyingType
            .INTEGER_SET, valueHandler, emptySetPopluator);

        return result;
    }

    /*
     * Shared query for the set getters.  Queries the values of the fields of the given set
     * type on the object, passes each value to valueHandler, and then passes every such
     * field to emptySetPopluator.
     */
    private void metaDataValueSetGetSubsetByType(List<MetaDataDescription> fields,
        IEngineObject baseObject, MetaDataDescription.UnderlyingType type,
        Lambda<Void, MetaDataValue> valueHandler,
        Lambda<Void, MetaDataDescription> emptySetPopluator)
    {
        HashSet<MetaDataDescription> fieldsToQuery = new HashSet<MetaDataDescription>();
        for (MetaDataDescription field : fields) {
            // Only query fields of the type we expect.
            if (type == MetaDataDescription.UnderlyingType.get(field.getType())) {
                fieldsToQuery.add(field);
            }
        }
        if (fieldsToQuery.isEmpty()) {
            return;
        }

        // First, we get all of the values, based on the target
        Map criteria = Collections.singletonMap("targetId", getId(baseObject));
        // Fetches every value of this type on the object, capped at 1000 rows, and filters to the
        // requested fields afterwards.
        List<MetaDataValue> rows = queryObjectsSimple(type.getDataModelValueClass(),
            criteria, 1000);

        // Use the values list to pre-populate our meta-data ID set.
        HashSet<Integer> descriptionIds = new HashSet<Integer>(rows.size());
        for (MetaDataValue row : rows) {
            descriptionIds.add(row.getMetaDataDescriptionId());
        }
        // Fetches all referenced descriptions by id in one call before the per-row lookups below.
        // The result is not kept here. The call is skipped when the rows reference at most one
        // description.
        if (descriptionIds.size() > 1) {
            queryObjectsByIds(MetaDataDescriptionData.class, descriptionIds);
        }

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();

            // Only hand on values of the fields that were asked for.
            if (fieldsToQuery.contains(field)) {
                valueHandler.f(row);
            }
        }

        // And now we populate our result with the empty lists.
        for (MetaDataDescription field : fieldsToQuery) {
            // Runs for every queried field, including fields that already received values. This
            // runs last so the populators can see which fields got values.
            emptySetPopluator.f(field);
        }
    }

    /**
     * Set the possible values for a drop-down MetaDataDescription
     * @param dropDown the description to modify to include the new values (if necessary)
     * @param titles the new possible values for the dropDown
     * @return the proxy's result, or an empty string when not running through a proxy.
     */
    public String metaDataSetSelectItems(MetaDataDescription dropDown, String[] titles)
    {
        // Without a proxy, the drop-down items are recomputed locally and "" is returned.
        if (getImplProxy() == null) {
            MetaDataUtilities.recomputeDropDownItems(titles, dropDown);
            return "";
        } else {
            return getImplProxy().metaDataSetSelectItems(dropDown, titles);
        }
    }

    /** returns a list of metadata items whose title matches the search string
     */
    public List<MetaDataSelectItem> metaDataSelectItemsByTitle(String title)
    {
        Map criteria = Collections.singletonMap("title", title);
        // Capped at 10000 matches.
        List<MetaDataSelectItem> items = queryObjectsSimple(MetaDataSelectItemData.class, criteria, 10000);
        return items;
    }

    /**
     * Select items associated with a meta data description
     * @param field the field whose items are selected
     * @param onlyEnabled whether or not we should only select enabled items, or all items.
     * @return the items, sorted.
     */
    public List<MetaDataSelectItem> metaDataSelectItemsForField(MetaDataDescription field,
                                                                boolean onlyEnabled)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("fieldId", getId(field));

        if (onlyEnabled) {
            // Enabled is stored as the flag "Y".
            criteria.put("enabled", "Y");
        }
        List<MetaDataSelectItem> items = queryObjectsSimpleCorrectMap(MetaDataSelectItemData.class, criteria, 10000);
        // Sorted by the items' natural order.
        Collections.sort(items);
        return items;
    }

    /**
     * Create a new select item on the given field
     * @param selectField the field to create the new select item on.
     * @param title the title of the item to create
     * @param description the description of the item to create
     * @param sequenceNumber the order on the field in which the select item should sort
     * @return the new select item
     */
    public MetaDataSelectItem metaDataSelectItemCreate(MetaDataDescription selectField,
                                                       String title, String description, int sequenceNumber)
    {
        MetaDataSelectItemData data = new MetaDataSelectItemData();
        data.initialize(selectField, sequenceNumber, true, title, description);
        MetaDataSelectItem item = (MetaDataSelectItem) loadById(MetaDataSelectItemData.class, createHelper(data));
        return item;
    }

    //
    //  Notifications
    //

    /**
     * Creates a notification from the given map of initialization data.
     * @param initializationData the data to be used to initialize the notification
     */
    public void notificationCreate(Map initializationData) {
        NotificationData data = new NotificationData();
        data.fromMap(initializationData);
        // The URL is computed again from the map data on the receiving side.
        data.computeUrl(this, false);
        Notification notif = (Notification) this.loadById(NotificationData.class, createHelper(data));
        // The notifier and triggers run only when the reload found the notification.
        if (notif != null) { notificationWasCreated(notif); }
    }

    /**
     * Create a new outgoing notification, to be delivered by the Notifier.
     * @param creator the User who is creating the notification
     * @param user the User who is to receive the notification
     * @param review the review to which the notification pertains
     * @param title the title of the email message
     * @param bodyText the body of the email message, in plain text
     */
    void notificationCreate(User creator, User user, Review review, String title, String bodyText) {
        notificationCreate(creator, user, review, title, bodyText, null, 0);
    }

    /**
     * Create a new outgoing notification, to be delivered by the Notifier.
     * @param creator the User who is creating the notification
     * @param user the User who is to receive the notification
     * @param review the review to which the notification pertains
     * @param title the title of the email message
     * @param bodyText the body of the email message, in plain text
     * @param bodyHtml the body of the email message, in HTML (may be null)
     * @param severity the severity of the message
     */
    public void notificationCreate(User creator, User user, Review review, String title,
                                   String bodyText, String bodyHtml, int severity)
    {
        NotificationData data = new NotificationData();
        data.initialize(creator, user, review, title, bodyText, bodyHtml, severity);
        data.computeUrl(this, false);

        // The client forwards the data as a map. The server then runs notificationCreate(Map),
        // which creates the notification, notifies and fires triggers there, not here.
        if (engineProxy != null) {
            Map map = engineProxy.createMap();
            data.toMap(map);
            engineProxy.notificationCreate(map);
        } else {
            Notification notif = (Notification) loadById(NotificationData.class, createHelper(data));
            notificationWasCreated(notif);
        }
    }

    private void notificationWasCreated(Notification notif) {
        // Triggers still fire when no notifier is set. A null notification does neither.
        if (notifier != null && notif != null) {
            notifier.sendNotification(notif, false);
        }
        if (notif != null) {
            TriggerFactory.getTriggers().notificationSent(notif);
        }
    }

    /**
     * Find all Notification objects matching the search criteria given.
     * @param creator the creator of the notifications to search for (may be null)
     * @param user the recipient of the notifications to search for (may be null)
     * @param review the referenced review of notifications to search for (may be null)
     * @return an Iterator over all Notifications which match the
     *          given criteria
     */
    public Iterator<Notification> notificationsFind(User creator, User user, Review review) {
        Map criteria = engineImpl.createMap();

        // Only non-null arguments filter. With all three null, every notification is returned,
        // newest id first.
        if (creator != null) { criteria.put("creatorId", creator.getId()); }
        if (user != null) { criteria.put("userId", user.getId()); }
        if (review != null) { criteria.put("reviewId", review.getId()); }

        return getObjectIterator(this, NotificationData.class, criteria, ObjectIdOrdering.DESCENDING);
    }

    public int notificationsDeleteOld() {
        final int MAX_NOTIFICATIONS_PER_USER = 30;
        final int MAX_NOTIFICATION_AGE_DAYS = 60;
        final int MAX_DELETES_PER_PASS = 4000;

        // At most 100000 users are examined per pass.
        List<User> users = usersFind(100000);
        Date now = UtcDateUtils.UTC();
        int deleteCounter = 0;

        for (User user: users) {
            List<Notification> notifications = new ArrayList<Notification>(user.getNotifications(1000));
            // Walks the copied list from the last index down to 0. The copy means deleting a
            // notification cannot change the list while the loop runs. Any index of 30 or more is
            // deleted, so only the first 30 entries in the order getNotifications returns can
            // survive.
            for (int i=notifications.size(); i-->0; ) {
                long msAge = now.getTime() - notifications.get(i).getCreationDate().getTime();
                // Whole days, truncated: 86,400,000 ms per day, so an age of 59.9 days counts as
                // 59 and is kept. 1000 * 60 * 60 * 24 fits in an int.
                long daysAge = msAge / (1000 * 60 * 60 * 24);
                // Inactive users lose every notification they have on every pass, whatever its age
                // or position.
                if (i >= MAX_NOTIFICATIONS_PER_USER || daysAge >= MAX_NOTIFICATION_AGE_DAYS
                    || !user.isActive() /* For inactive users, we will delete every time */)
                {
                    notifications.get(i).delete();
                    deleteCounter++;
                }
            }

            // Max number of records to delete reached ?
            if (deleteCounter >= MAX_DELETES_PER_PASS) break;
        }

        return deleteCounter;
    }

    //
    //  Public methods
    //

    public NotificationTemplate notificationTemplateByTemplateType(NotificationTemplate.TemplateType templateType) {
        Map criteria = Collections.singletonMap("templateCode", templateType.getTypeCode());
        List<NotificationTemplate> template = queryObjectsSimple(NotificationTemplateData.class, criteria, 1);
        // Only one template per type is read.
        return (NotificationTemplate) SmartBearUtils.getFirstObject(template);

    }

    public NotificationTemplate notificationTemplateCreate(NotificationTemplate.TemplateType templateType,
                                                           String titleTemplate,
                                                           String messageTemplate)
    {
        NotificationTemplateData data = new NotificationTemplateData();
        data.initialize(templateType, titleTemplate, messageTemplate);
        return loadEngineObjectById(NotificationTemplate.class, createHelper(data));
    }

    //
    //  Package-level methods
    //

    ReportCategory reportCategoryCreate(String title, String description, Integer order) {
        ReportCategoryData data = new ReportCategoryData();
        data.title       = title;
        data.description = description;
        data.order       = order;
        return loadEngineObjectById(ReportCategory.class, createHelper(data));
    }

    ReportTemplate reportTemplateCreate(String title, String description,
                                        ReportCategory category, String fileName,
                                        Boolean dateFiltered)
    {
        if (fileName == null ||
            title    == null ||
            description == null ||
            category == null)
        {
            // Invalid input is logged and null is returned rather than an exception being thrown.
            // Callers must check for null.
            getLog().warn("reportTemplateCreate: invalid argument(s).  "
                + "fileName: '" + fileName + "' "
                + "title: '" + title + "' "
                + "description: '" + description + "' "
                + "category: " + category);
            return null;
        }

        ReportTemplateData data = new ReportTemplateData();
        data.initialize(title, description, category.getId(), fileName, dateFiltered);
        return loadEngineObjectById(ReportTemplate.class, createHelper(data));
    }

    public List<ReportTemplate> reportTemplatesFind(int maxResults, String title, String category) {
        Map criteria = engineImpl.createMap();
        if (title != null) {
            criteria.put("title", title);
        }
        if (category != null) {
            criteria.put("category", category);
        }
        List<ReportTemplate> reportTemplates = queryObjectsSimpleCorrectMap(ReportTemplateData.class, criteria, maxResults);
        Collections.sort(reportTemplates);
        return reportTemplates;
    }

    public List<ReportTemplate> reportTemplatesGetAll() {
        // Integer.MAX_VALUE stands for no limit, and both filters are left out.
        return reportTemplatesFind(Integer.MAX_VALUE, null, null);
    }

    ReportFilter reportFilterCreate(ReportTemplate template, String title, String className, String defaultValue, String parameterName) {
        if ( template == null || title == null || className == null || defaultValue == null || parameterName == null) {
            getLog().warn("reportFilterCreate: invalid argument(s).  "
                + "template: " + template + " "
                + "title: '" + title + "' "
                + "className: '" + className + "' "
                + "defaultValue: '" + defaultValue + "' "
                + "parameterName: '" + parameterName + "'");
            return null;
        }
        
        ReportFilterData data = new ReportFilterData();
        data.title = title;
        data.className = className;
        data.defaultValue = defaultValue;
        data.parameterName = parameterName;
        data.reportTemplateId = template.getId();
        return loadEngineObjectById(ReportFilter.class, createHelper(data));        
    }

    public List<ReportFilter> reportFiltersFind(int maxResults, ReportTemplate template) {
        Map criteria;
        if (template != null) {
            criteria = Collections.singletonMap("reportTemplateId", template.getId());
        } else {
            // Without a template, filters of all templates are returned.
            criteria = Collections.emptyMap();
        }
        List<ReportFilter> reportFilters = queryObjectsSimple(ReportFilterData.class, criteria, maxResults);
        Collections.sort(reportFilters);
        return reportFilters;
    }

    //
    //  Reviews
    //

    /**
     * Creates a new Review, owned by the given User, with the given title.
     * Review names do not have to be unique.
     * @param owner the User who should own the new Review
     * @param title the title of the new Review
     * @return the newly-created Review object
     */
    public Review reviewCreate(User owner, String title)
    {
        if (owner == null) {
            // A null owner falls back to the system user, so the owner calls below always have a
            // target.
            owner = userGetSystem();
        }

        // Blank includes null and whitespace-only titles.
        if (StringUtils.isBlank(title)) {
            title = "Untitled Review";
        }

        Integer reviewId = null;
        if (engineProxy != null) {
            reviewId = engineProxy.reviewCreate(owner.getLogin(), title);
        }
        // This also covers a proxy that returned null: the review is then created locally.
        if (reviewId == null) {

            ReviewData data = new ReviewData();
            data.initialize(owner, title);
            data.customFieldTemplateId = owner.getDefaultTemplate().getId();
            // A value of 0 or below leaves the deadline unset. For example, 7 sets it 7 days from
            // now, using the Calendar default time zone.
            int days = getSystemGlobals().getReviewDeadlineDefault();
            if (days > 0) {
                Calendar rightNow = Calendar.getInstance();
                rightNow.add(Calendar.DATE, days);
                data.deadline = rightNow.getTime();
            }
            if (Product.getFeatures().supportsGroups()) {
                GroupDescription group = owner.getDefaultGroupToAssociateWithReview();
                if (group != null) {
                    data.groupId = group.getId();
                }
            }
            reviewId = createHelper(data);
        }
        
        Review review = loadEngineObjectById(Review.class, reviewId);

        // Subscriptions are applied only where the engine has no proxy and subscriptions are not
        // disabled.
        if (engineProxy == null &&
            review.getEngine().getSystemGlobals().getSubscriptionsMode() !=
                SystemGlobals.SubscriptionsMode.DISABLED)
        {
            // Apply the author's subscriptions to the new review
            review.applyAuthorSubscriptions();
        }

        // Fires on every path, whether the review was created through the proxy or locally.
        TriggerFactory.getTriggers().reviewCreated(review);
        return review;
    }

    /**
     * Returns the count of Reviews this system currently has.
     * @return the count of reviews on this system
     */
    public int reviewCount()
    {
        return getObjectDataCount(ReviewData.class, engineImpl.createMap());
    }

    /**
     * Returns the count of reviews - who have a least one defect.
     * @return int - count of reviews.
     */
    public int reviewCountWithDefects()
    {
        Map criteria = engineImpl.createMap();
        // Counts distinct review ids among defects. A review without defects is never counted.
        return queryDistinctColumnCountCorrectMap(DefectData.class, criteria, "reviewId");
    }

    /**
     * Returns the count of Reviews this system currently has in the named Phase.
     * @param phase the phase in which to count reviews
     * @return the count of reviews on this system which are in the given phase
     */
    public int reviewCountInPhase(Phase phase)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("phaseId", phase.getDbCode());
        return getObjectDataCount(ReviewData.class, criteria);
    }

    /**
     * Find all the Reviews that were made from a particular Changelist.
     * @param maxResults the maximum number of Reviews to return
     * @param changelist the Changelist
     * @return the Reviews associated with changelist
     */
    public Collection<Review> reviewsFind(int maxResults, Changelist changelist)
    {
        if (null == changelist) {
            return Collections.emptyList();
        }

        Map criteria = engineImpl.createMap();
        criteria.put("changelistId", changelist.getId());
        // Reads at most 1000 links; maxResults is not applied here.
        Set<Integer> reviewIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class,
            criteria, "reviewId", 1000);

        Map<Integer, Review> reviewsById = loadByIds(ReviewData.class, reviewIds);
        return reviewsById.values();
    }

    /**
     * Find the Reviews matching a title and/or a SCM changelist name.
     *
     * @param maxResults the maximum number of Reviews to return
     * @param title the review title to search for
     * @param scmChangelistName the SCM changelist name to search for
     * @param scmConfig the SCM configuration, or null to search in all SCM configurations.
     * @return the list of Found Reviews
     */
    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig)
    {
        return reviewsFind(maxResults, title, scmChangelistName, scmConfig, null, null);
    }

    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig,
                                    User creator, Phase phase)
    {
        return reviewsFind(maxResults, title, scmChangelistName, scmConfig, creator, phase, null);
    }

    public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig,
                                    User creator, Phase phase, GroupDescription group)
    {
        List<Integer> ids;
        if (engineProxy != null) {
            ids = engineProxy.reviewsFind(maxResults, title, scmChangelistName, scmConfig, creator, phase, group);
        } else {
            ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
            // A null argument is passed as null for that filter. The returned id order is kept in
            // the result list.
            IQueryResultStream queryResults = storedProcedures.queryReviews(maxResults, title, scmChangelistName,
                    (scmConfig == null) ? null : scmConfig.getId(), (creator == null) ? null : creator.getId(),
                    (phase == null) ? null : phase.getDbCode(), (group == null) ? null : group.getId());
            ids = QueryResultStreamUtils.queryToIdList(queryResults);
        }
        ArrayList<Review> reviews = new ArrayList<Review>(ids.size());
        for (Integer id : ids) {
            reviews.add(loadEngineObjectById(Review.class, id));
        }
        return reviews;
    }

    public int reviewsCount(String title, String scmChangelistName, ScmConfig scmConfig,
                            User creator, Phase phase, GroupDescription group)
    {
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        return storedProcedures.countReviews(title, scmChangelistName,
                (scmConfig == null) ? null : scmConfig.getId(),
                (creator == null) ? null : creator.getId(),
                (phase == null) ? null : phase.getDbCode(), (group == null) ? null : group.getId());
    }

    /**
     * Finds the reviews starting (creationDate) within the specific range, and (optionally)
     * those which are created by users whose logins match the creatorLike expression.
     * @param maxResults max number of results to return.
     * @param startDate the start date
     * @param endDate the end date
     * @param creatorLike a LIKE expression for matching user login or null
     * @return an array of the reviews, up to the max number, which match.
     */
    public Review[] reviewsFind(int maxResults, Date startDate, Date endDate, String creatorLike)
    {
        // Only the server has the data store. A client gets an empty array and a logged error
        // instead of an exception.
        if (engineData == null) {
            log.error("calling date-range reviewsFind() from client not supported!");
            return new Review[0];
        }
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        IQueryResultStream queryResults = storedProcedures.queryReviews(maxResults, startDate, endDate, creatorLike);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        Review[] result = new Review[rows.size()];
        for (int k = 0; k < result.length; ++k) {
            Object [] row = rows.get(k);
            // The first column is the review id. Casting through Number accepts any numeric type
            // the driver returns.
            int id = ((Number) row[0]).intValue();
            result[k] = loadEngineObjectById(Review.class, id);
        }
        return result;
    }

    /**
     * Find all Reviews, ordered by decreasing creation date.
     * @param maxResults the maximum number of Reviews to return
     * @param creator the User who created the reviews. If null, return all reviews
     * @param template the review template. If null, return all templates
     * @param includeInPlanning whether to include reviews in the planning phase in results
     * @return recent > old
     */
    public List<Review> reviewsFindRecent(int maxResults, User creator, ReviewTemplate template, boolean includeInPlanning)
    {
        // Eight entries is room for the at most four criteria below.
        Map criteria = engineImpl.createMap(8);
        if (creator != null) {
            criteria.put("creatorId", creator.getId());
        }
        if (template != null) {
            criteria.put("customFieldTemplateId", template.getId());
        }
        if (!includeInPlanning) {
            // Keeps only phases whose code is above PLANNING's. This depends on the ordering of
            // the phase codes.
            criteria.put("phaseId-greaterthan", Phase.PLANNING.getDbCode());
        }

        criteria.put("sort1_desc", 0);

        return queryObjectsSimpleCorrectMap(ReviewData.class, criteria, maxResults);
    }

    /**
     * Find reviews recently completed or cancelled for the specified user.
     * @param maxResults the maximum number of Reviews to return
     * @param user The user search condition
     * @return recent > old
     */
    public List<Review> reviewsFindUserFinishedRecently(int maxResults, User user)
    {
        // Each phase query may return up to maxResults, so up to twice that many assignments are
        // gathered before trimming.
        List<Assignment> assignments = new ArrayList<Assignment>(assignmentsFindByPhase(maxResults,
                                                            Phase.COMPLETED, user, null));
        assignments.addAll(assignmentsFindByPhase(maxResults, Phase.CANCELLED, user, null));
        // The set collapses reviews that have several matching assignments into one entry.
        HashSet<Review> reviews = new HashSet<Review>(assignments.size()*2);
        for (Assignment assignment : assignments) {
            Review review = assignment.getReview();
            reviews.add(review);
        }

        // Sort the reviews in reverse natural order
        List<Review> result = new ArrayList<Review>(reviews);
        Collections.sort(result);
        // Reversing the natural order puts the newest first, as the javadoc states.
        Collections.reverse(result);

        // Trim the result if it's longer than maxResults
        if (result.size() > maxResults) {
            // The sublist is copied so the returned list does not depend on the longer one.
            result = new ArrayList<Review>(result.subList(0, maxResults));
        }
        return result;
    }

    /**
     * Gets the ID of the biggest (in value) review ID in the system.
     * @return the max ID, or 0 in the client.
     */
    public Integer reviewGetBiggestId() {
        // Clients have no data store and receive 0 rather than an id.
        if (engineData == null) {
            log.error("calling reviewGetBiggestId() from client not supported!");
            return 0;
        }

        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        return sp.queryLargestReviewId();
    }

    public Iterator<Review> reviewsIterate(User creator, Phase phase, GroupDescription group) {
        // A null argument leaves its column unfiltered. Reviews are iterated in ascending id
        // order.
        Map<String, Object> criteria = new HashMap<String, Object>();
        if(creator != null)
            criteria.put("creatorId", creator.getId());
        if(phase != null)
            criteria.put("phaseId", phase.getDbCode());
        if(group != null)
            criteria.put("groupId", group.getId());

        return getObjectIterator(this, ReviewData.class, criteria, ObjectIdOrdering.ASCENDING);
    }

    public List<String> reviewLocalFilePaths(Review review, String hostGuid) {
        if (engineProxy != null) {
            // A proxied engine gets the paths from the server instead of the stored procedure.
            return Arrays.asList(engineProxy.reviewGetLocalFilePaths(review, hostGuid));
        }

        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        ArrayList<String> result = new ArrayList<String>();
        IQueryResultStream queryResults = sp.queryLocalFilePaths(100000, review.getId(), hostGuid);
        try {
            Object[] row;
            // Rows with blank paths are dropped. The stream is closed in finally, even when read
            // throws.
            while ((row = queryResults.read()) != null) {
                String content = (String) row[0];
                if (!StringUtils.isBlank(content)) {
                    result.add(content);
                }
            }
        } finally {
            queryResults.close();
        }
        return result;
    }

    public ReviewSummary reviewGetSummary(Review review) {
        // A null review is logged and gives null.
        if (review == null) {
            this.getLog().warn("reviewGetSummary: no review specified.");
            return null;
        }

        return new ReviewSummary(review);
    }

    public ReviewTemplate reviewTemplateCreate(String name, String description) {
        ReviewTemplateData data = new ReviewTemplateData();
        data.initialize(name, description);
        Integer id = this.createHelper(data);

        ReviewTemplate reviewTemplate = this.loadEngineObjectById(ReviewTemplate.class, id);
        // New templates take their review and defect field descriptions from these two metadata
        // categories.
        reviewTemplate.setReviewFieldDescriptions(this.metaDataDescriptionsForCategory("AdminReviewFields"));
        reviewTemplate.setDefectFieldDescriptions(this.metaDataDescriptionsForCategory("AdminDefectFields"));
        return reviewTemplate;
    }

    public ReviewEvent reviewEventCreate(Review review, EventType eventType, IHasId intField1Id, IHasId intField2Id) {
        ReviewEventData data = new ReviewEventData();
        data.initialize(review, eventType, intField1Id, intField2Id);
        Integer id = this.createHelper(data);

        ReviewEvent event = (ReviewEvent) loadById(ReviewEventData.class, id);
        return event;
    }

    public Iterator<ReviewEvent> reviewEventFind(Review review, EventType eventType, IHasId intField1Id, IHasId intField2Id, int thruEventId) {
        Map criteria = engineImpl.createMap();

        if (review != null)
            criteria.put("reviewId", review.getId());
        if (eventType != null)
            criteria.put("eventTypeId", eventType.getEventTypeId());
        if (intField1Id != null)
            criteria.put("ref1Id", intField1Id.getId());
        if (intField2Id != null)
            criteria.put("ref2Id", intField2Id.getId());

        // Only events with an id above thruEventId are returned. 0 or less returns all matching
        // events.
        if (thruEventId > 0) {
            criteria.put("id-greaterthan", thruEventId);
        }

        return getObjectIterator(this, ReviewEventData.class, criteria, ObjectIdOrdering.ASCENDING);
    }

    public ReviewTemplate reviewTemplateGetDefault() {
        if (!Product.getFeatures().supportsMultipleWorkflows()) {
            return ReviewTemplate.getSimpleTemplate(this);
        }

        // The first active template in sort1 ascending order is the default. This gives null when
        // no template is active.
        List<ReviewTemplate> templates = reviewTemplatesFind(true, 1);
        if (templates.isEmpty()) {
            return null;
        }

        return templates.get(0);
    }

    public List<ReviewTemplate> reviewTemplatesFind(boolean onlyActive, int maxResults) {
        Map criteria = engineImpl.createMap();
        if (onlyActive)
            criteria.put("active", CHAR_Y.toString());

        criteria.put("sort1-asc", 0);

        return queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, maxResults);
    }

    public ReviewTemplate reviewTemplateByName(String name) {
        // Only the first 1000 active templates are searched, and names are compared
        // case-sensitively.
        List<ReviewTemplate> templates = reviewTemplatesFind(true, 1000);
        for (ReviewTemplate template : templates) {
            if (template.getName().equals(name)) {
                return template;
            }
        }

        this.getLog().warn("reviewTemplateByName: no template found for name '" + name + "'.");
        return null;
    }

    public String roleStandardTemplateName() {
        return "Standard";
    }

    public Role roleCreate(String template, String name, String description,
                           int minRequired, int maxAllowed, boolean finishesReviews, boolean requiredToFinish,
                           Role.DefectPrivilege ownDefectPrivilege, Role.DefectPrivilege otherDefectPrivilege,
                           boolean forcedToReadComments,
                           boolean allowedToModifyReviewData) {
        // A null template or name is logged and gives null; no row is created.
        if (template == null || name == null) {
            this.getLog().warn("roleCreate: invalid argument(s).  template: '" + template + "' name: '" + name + "'");
            return null;
        }

        RoleData data = new RoleData();
        data.initialize(template, name, description, minRequired, maxAllowed,
                finishesReviews, requiredToFinish,
                ownDefectPrivilege, otherDefectPrivilege,
                forcedToReadComments, allowedToModifyReviewData);

        return loadEngineObjectById(Role.class, createHelper(data));
    }

    public List<Role> rolesFind(String templateName, boolean activeOnly) {
        // A null templateName matches roles of every template. At most 1000 roles are read.
        Map criteria = (templateName != null) ? Collections.singletonMap("template", templateName) : Collections.emptyMap();
        List<Role> roles = queryObjectsSimple(RoleData.class, criteria, 1000);
        // Sorted before filtering, so the active-only list keeps the sorted order.
        Collections.sort(roles);

        // Filter non-active roles out if necessary
        if (activeOnly) {
            ArrayList<Role> result = new ArrayList<Role>();
            for (Role role : roles) {
                if (role.isEnabled()) {
                    result.add(role);
                }
            }
            roles = result;
        }
        return roles;
    }

    public List<String> roleTemplates() {
        Set result = queryDistinctColumnCorrectMap(RoleData.class, engineImpl.createMap(), "template", 1000);
        List<String> names = new ArrayList<String>(result);
        Collections.sort(names);
        return names;
    }

    public void roleTemplateRename(String oldName, String newName) {
        // Needs the direct data store and throws on a remote engine.
        if (engineData == null) {
            throw new UnsupportedOperationException("Renaming templates not supported remotely.");
        }

        // Disabled roles are renamed too. Each role is saved, then saveAll flushes all changes.
        List<Role> roles = rolesFind(oldName, false);
        for (Role role : roles) {
            RoleData data = role.getRawData();
            data.template = newName;
            role.save();
        }

        saveAll();
    }

    public Scm scmNone() {
        return loadEngineObjectById(Scm.class, scmNoneGetId());
    }

     private Integer scmNoneGetId()
    {
        // The smallest ScmData id is cached on first lookup, and purgeScmCache does not clear it.
        if (scmNoneRowIdCache == null) {
            if (getImplData() == null) {
                // Not cached here, so without direct database access every call returns 1.
                return 1;   // no direct database access
            }
            scmNoneRowIdCache = (getImplData().getStoredProcedures()).queryMinId(ScmData.class.getName()).intValue();
        }
        return scmNoneRowIdCache;
    }
    private Integer scmNoneRowIdCache = null;

    public Scm scmForDiffs(IScmSystem scmSystem, IScmClientConfiguration scmClientConfig) {
        if (scmSystem != null) {
            if (scmClientConfig != null) {
                try {
                    Scm scm = scmByServerConfiguration(
                        scmSystem, scmClientConfig.getServerConfiguration(null, null, null));
                    if (scm != null)
                        return scm;
                }
                catch (ScmCommunicationException ex) {
                    //skip
                    Engine.log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
                }
                catch (ScmConfigurationException ex) {
                    //skip
                    Engine.log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
                }
            }
            // Also reached when an existing configuration lookup returns null. It builds
            // parameters from "diffs" and the system's token.
            return scmByServerConfiguration(ScmUtils.getScmSystemDiffs(),
                new ScmConnectionParameters("diffs", scmSystem.getToken()));
        }
        else
            return scmNone();
    }

    @Deprecated
    public Scm scmGenericScm()
    {
        // Falls back to scmNone when no row has id 2.
        Scm scm = loadEngineObjectById(Scm.class, 2);
        if (scm == null)
            scm = scmNone();
        return scm;
    }

    void purgeScmCache() {
        scmsCache.clear();
    }
    private final HashMap<ScmCacheKey, Scm> scmsCache = new HashMap<ScmCacheKey, Scm>();
    private static final class ScmCacheKey {
        private IScmConnectionParameters configParams;
        private String token;

        public ScmCacheKey(IScmConnectionParameters configParams, String token) {
            this.configParams = configParams;
            this.token = token;
        }

        /**
         * equals and hashCode must use the same two fields. Both fields may be null:
         * ObjectUtils.equals and HashCodeBuilder accept nulls.
         */
        public boolean equals(Object obj) {
            return obj instanceof ScmCacheKey
                && ObjectUtils.equals(((ScmCacheKey)obj).configParams, configParams)
                && ObjectUtils.equals(((ScmCacheKey)obj).token, token);
        }
        public int hashCode() {
            return new HashCodeBuilder()
                .append(configParams)
                .append(token)
                .toHashCode();
        }
    }
    public Scm scmByServerConfiguration(IScmSystem scmSystem, IScmConnectionParameters connectionParameters) {
        String targetProvider = scmSystem.getToken();
        ScmCacheKey scmCacheKey = new ScmCacheKey(connectionParameters, targetProvider);
        Scm scm = scmsCache.get(scmCacheKey);
        // A cached entry is returned only when it already has a server mapping; otherwise the
        // lookup runs again so a mapping added since can be picked up.
        if (scm != null) {
            if (scm.getScmConfig() != null)
                return scm;
        }

        // Dual Shot Caching: first, try looking up the SCM in our cache, although this
        // may give us wrong results if scm configs have been added or changed on the server
        // since the last cache purge.  If the scm lookup gives us a record with a real
        // scmconfig, then return it.

        boolean willRecalculateMappings = true;
        // A remote engine asks the server to find or create the row. If that yields no id it falls
        // back to the local query below, with mapping recalculation turned off.
        if (getImplProxy() != null) {
            Integer scmId = getImplProxy().scmFindOrCreate(scmSystem.getToken(), connectionParameters);
            // remote call cannot recalculate mappings
            if (scmId != null)
                return this.loadEngineObjectById(Scm.class, scmId);
            willRecalculateMappings = false;
        }

        Map criteria = engineImpl.createMap();
        // A match must agree on the provider and on all five connection fields; only the first
        // match is used.
        criteria.put("provider", targetProvider);

        criteria.put("configA", connectionParameters.getConfigA());
        criteria.put("configB", connectionParameters.getConfigB());
        criteria.put("configC", connectionParameters.getConfigC());
        criteria.put("configD", connectionParameters.getConfigD());
        criteria.put("configE", connectionParameters.getConfigE());

        scm = (Scm)SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(ScmData.class, criteria, 1));
        if (scm == null) {
            // scmCreate clears the whole SCM cache, so every other cached entry is dropped too.
            scm = scmCreate();
            scm.setProvider(scmSystem.getToken());
            scm.setConnectionParams(connectionParameters);
            String formattedConfig = scmSystem.formatClientConfiguration(connectionParameters);
            if (!StringUtils.isEmpty(formattedConfig)) {
                // The formatted configuration gets a ": " prefix only when non-empty, so a system
                // named "X" with config "h:1" gets the title "X: h:1", and with an empty config
                // just "X".
                formattedConfig = ": " + formattedConfig;
            }
            scm.setTitle(scmSystem.getName() + formattedConfig);
            if (willRecalculateMappings)
                ScmConfig.recalculateScmConfigMapping(scm);
            // Flushed at once so the new row is stored before the server mapping below is created.
            scm.save(true /* forceFlush */);
        }
        // Runs when the row has no server mapping: the freshly created one, one from the query, or
        // a cached one without a config. On a remote engine this step never runs.
        if (willRecalculateMappings && (scm.getScmConfig() == null)) {
            if (scmSystem.canMapToServer(scm.getConnectionParams())) {
                ScmConfig scmConfig = scmConfigCreate(scmSystem);
                scmSystem.initializeServer(scmConfig, scm.getConnectionParams());
                // Recalculates mappings for every Scm, not only this one; the refresh then reloads
                // this row so getScmConfig sees the new mapping.
                ScmConfig.recalculateScmConfigMappings(this);
                scm.refresh();
                if (scm.getScmConfig() == null) {
                    Engine.log.error("Error creating version control server mapping for " + scmSystem.getName()+ scm.getConnectionParams());
                }
            }
        }

        // Rows still lacking a config are cached too, but the check above ignores them, so the
        // next call retries the mapping.
        scmsCache.put(scmCacheKey, scm);
        return scm;
    }

    public Set<String> scmGetProviders() {
        Map criteria = engineImpl.createMap();
        Set<String> providers = queryDistinctColumnCorrectMap(ScmData.class, criteria, "provider", 100);
        // A null provider is reported as "", so callers never see null in the set. At most 100
        // providers are returned.
        if (providers.contains(null)) {
            providers.remove(null);
            providers.add("");
        }
        return providers;
    }

    public Scm scmByLocalCheckout(IScmLocalCheckout localCheckout) {
        try {
            return scmByServerConfiguration(
                localCheckout.getClientConfiguration().getScmSystem(),
                localCheckout.getClientConfiguration().getServerConfiguration(localCheckout, null, null));
        }
        catch (ScmConfigurationException ex) {
            // Configuration and communication failures are logged and give null, so callers must
            // handle a null Scm.
            Engine.log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(),
                ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(),
                ex);
            return null;
        }
    }

    public Scm scmByVersion(IScmVersion version) {
        try {
            IScmClientConfiguration clientConfig = version.getClientConfiguration();
            return scmByServerConfiguration(
                clientConfig.getScmSystem(),
                clientConfig.getServerConfiguration(null, version, null));
        }
        catch (ScmConfigurationException ex) {
            Engine.log.error("unable to load SCM by server path " + version.getDepotPath(), ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by server path " + version.getDepotPath(), ex);
            return null;
        }
    }

    public Scm scmByAtomicChange(IScmChangelist changelist) {
        try {
            return scmByServerConfiguration(
                changelist.getClientConfiguration().getScmSystem(),
                changelist.getClientConfiguration().getServerConfiguration(null, null, changelist));
        }
        catch (ScmConfigurationException ex) {
            Engine.log.error("unable to load SCM by atomic changelist " + changelist.getId(), ex);
            return null;
        }
        catch (ScmCommunicationException ex) {
            Engine.log.error("unable to load SCM by atomic changelist " + changelist.getId(), ex);
            return null;
        }
    }

    public Scm scmCreate() {
        purgeScmCache();
        ScmData data = new ScmData();
        return loadEngineObjectById(Scm.class, createHelper(data));
    }

    public List<Scm> scmFind(IScmSystem provider) {
        Map criteria = provider != null ? Collections.singletonMap("provider", (Object)provider.getToken()) : Collections.emptyMap();
        return queryObjectsSimple(ScmData.class, criteria, 0); // Passing 0 means unlimited
    }

    public ScmConfig scmConfigCreate(IScmSystem scmSystem) {
        ScmConfigData data = new ScmConfigData();
        data.initialize(scmSystem);
        // The row is created first, then takes its configuration and access enforcement flag from
        // the system's template.
        ScmConfig scmConfig = loadEngineObjectById(ScmConfig.class, createHelper(data));
        // Initialize from template
        ScmConfigTemplate template = ScmConfigTemplate.loadInstance(scmSystem, this);
        scmConfig.setConfiguration(template.getConfiguration());
        scmConfig.setEnforceAccessPermission(template.isEnforceAccessPermission());
        return scmConfig;
    }

    public List<ScmConfig> scmConfigsFind(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        final int MAX_CONFIGS = 1000;
        Map criteria = getScmConfigCriteria(scmSystem, allowAttachFromServer);
        List<ScmConfig> configs = queryObjectsSimpleCorrectMap(ScmConfigData.class, criteria, MAX_CONFIGS);
        Collections.sort(configs);
        return configs;
    }

    public int scmConfigsGetQuantity(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        // Uses the same criteria as scmConfigsFind, but the count is not capped at 1000.
        return getObjectDataCount(ScmConfigData.class, getScmConfigCriteria(scmSystem, allowAttachFromServer));
    }

    /**
     * A null scmSystem or null allowAttachFromServer leaves that column unfiltered. The Boolean
     * maps to 'Y' or 'N'.
     */
    private Map getScmConfigCriteria(IScmSystem scmSystem, Boolean allowAttachFromServer) {
        Map criteria = engineImpl.createMap();
        if (scmSystem != null) {
            criteria.put("provider", scmSystem.getToken());
        }
        if (allowAttachFromServer != null) {
            criteria.put("attachFromServer", allowAttachFromServer ? CHAR_Y : CHAR_N);
        }
        return criteria;
    }

    public SystemGlobals getSystemGlobals() {
        // Created on first use and reused for the life of this engine.
        if (systemGlobals == null) {
            systemGlobals = new SystemGlobals(this);
        }
        return systemGlobals;
    }

    public int getServerBuild() {
        // A remote engine reports the server's build; a direct one reports this product's build.
        if (getImplProxy() != null)
            return getImplProxy().getServerBuild();
        return Product.current.getProductBuild();
    }

    public void fixDatabaseData(IDiagnosticRunner runner) {
        if (getImplData() == null) {
            // The repair procedures run only with direct database access; a remote engine throws
            // here.
            throw new IllegalStateException(Engine.class+".fixDatabaseData() only available on direct database connections");
        }
        getImplData().getStoredProcedures().fixDatabaseData(runner);
    }

    public void fixUserLoginsDifferingByCase(IDiagnosticRunner runner) {
        if (getImplData() == null) {
            throw new IllegalStateException(Engine.class+".fixUserLoginsDifferingByCase() only available on direct database connections");
        }
        getImplData().getStoredProcedures().fixUserLoginsDifferingByCase(runner);
    }
    static final Character CHAR_Y = 'Y';

    public int getMinimumJavaClientBuild() {
        if (getImplProxy() != null)
            return getImplProxy().getMinimumJavaClientBuild(this);
        return getSystemGlobals().getMinimumJavaClientBuild();
    }

    public Subscription subscriptionCreate(User subscriber, Role role, User author, String filePattern) {
        SubscriptionData data = new SubscriptionData();
        data.initialize(subscriber, role, author, filePattern);
        return loadEngineObjectById(Subscription.class, createHelper(data));
    }

    public List<Subscription> subscriptionsFindBySubscriber(User subscriber) {
        // A null subscriber gives an empty list without querying. At most 1000 subscriptions are
        // returned, sorted.
        if(subscriber == null)
            return Collections.emptyList();

        final int MAX_SUBS = 1000;

        Map criteria = Collections.singletonMap("subscriberId", subscriber.getId());
        List<Subscription> subscriptions = queryObjectsSimple(SubscriptionData.class, criteria, MAX_SUBS);
        Collections.sort(subscriptions);
        return subscriptions;
    }

    /**
     * Find all of the subscriptions for the specified authors
     * @param authors of actual changes
     * @return subscriptions containing at least one of the authors
     */
    public List<Subscription> subscriptionsFindByAuthor(List<User> authors) {
        // Only a direct engine can run the query; a client throws.
        if (getImplProxy() != null) {
            throw new DataModelException("Can't query subscriptions from a client");
        }

        // A null or empty author list returns early, before the stored procedure is called.
        if (CollectionUtils.isEmpty(authors)) {
             return Collections.emptyList();
        }

        // Extract IDs
        Integer[] ids = new Integer[authors.size()];
        for (int i = 0; i < authors.size(); ++i) {
            ids[i] = authors.get(i).getId();
        }

        // Search the datastore
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        IQueryResultStream queryResults = sp.querySubscriptionsByAuthor(ids);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        List<Subscription> results = new ArrayList<Subscription>(rows.size());

        // Convert to Subscription objects
        for (Object[] row : rows) {
            // The first column of each row is the subscription id. Results keep row order and are
            // not sorted.
            int id = ((Number)row[0]).intValue();
            results.add(loadEngineObjectById(Subscription.class, id));
        }
        return results;
    }

    /**
     * Return all of the user subscriptions that match at least one of the added files
     * @param filesAdded files added to the repository
     * @return users subscribed to added files
     */
    public List<Subscription> subscriptionsFindByFilesAdded(String[] filesAdded) {
        if (getImplProxy() != null) {
            throw new DataModelException("Can't query subscriptions from a client");
        }

        // filesAdded must be non-null. An empty array returns an empty list without a query.
        if (filesAdded.length == 0) {
            // Returns subscriptions to none of the files
            return Collections.emptyList();
        }

        // Call to data stored procedures
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        IQueryResultStream queryResults = sp.querySubscriptionsByFilesAdded(filesAdded);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        List<Subscription> results = new ArrayList<Subscription>(rows.size());

        // Convert to Subscription objects
        for (Object[] row : rows) {
            int id = ((Number)row[0]).intValue();
            results.add(loadEngineObjectById(Subscription.class, id));
        }

        // Keep only subscriptions whose file pattern matches an added file
        Collections.sort(results);
        List subscriptions = new ArrayList();
        AntExpression pattern =  new AntExpression();
        for (Subscription subscription : results) {
            boolean match = false;
            // An invalid pattern is logged and its subscription is left out. One AntExpression is
            // reused for every subscription.
            if (pattern.setPattern(subscription.getFilePattern(), true, true)) {
                for (String file : filesAdded) {
                    match = pattern.matches(file);
                    // One matching file is enough, so the search stops at the first match.
                    if (match) break;
                }
            } else {
                Engine.log.warn(subscription.getSubscriber().getDisplayName() +
                                " has invalid subscription file pattern: "+subscription.getFilePattern());
            }
            if(match)
                subscriptions.add(subscription);
        }
        return subscriptions;
    }

    public Todo todoCreate(User user, Todo.Action action, Review review) {
        TodoData data = new TodoData();
        data.initialize(user, action, review);
        return loadEngineObjectById(Todo.class, createHelper(data));
    }

    public List<Todo> todoFind(User user, Review review, Todo.Status status, Todo.Action action, int maxResults) {
        Map criteria = engineImpl.createMap();
        if(user != null)
            criteria.put("userId", user.getId());
        if(review != null)
            criteria.put("reviewId", review.getId());
        // The status code is stored as a string, while the action code is stored as is. A null
        // argument leaves that column unfiltered.
        if(status != null)
            criteria.put("statusCode", status.getCode().toString());
        if(action != null)
            criteria.put("actionCode", action.getCode());
        return queryObjectsSimpleCorrectMap(TodoData.class, criteria, maxResults);
    }

//********************************************************
//**** User object management and queries
//********************************************************

    /**
     * @return the system administrator
     */
    public User userGetSystem() {
        return loadEngineObjectById(User.class, engineImpl.getSystemAdministratorId());
    }

    /**
     * Get a user associated with a particular guid.  If no user is found, <code>null</code> is returned.
     *
     * @param guid a valid guid to an existing user
     * @return the instance of User, otherwise null
     */
    public User userByGuid(String guid) {
        if (StringUtils.isBlank(guid)) {
            getLog().warn("userByGuid: no guid specified.");
            return null;
        }
        Map criteria = Collections.singletonMap("guid", guid);
        List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
        return (User) SmartBearUtils.getFirstObject(users);
    }

    /**
     * Get a user with a particular login name.  If no user is found, the method
     * returns <code>null</code>.
     *
     * @param login the login name to search for
     * @return the user, if found, otherwise returns <code>null</code>
     */
    public User userByLogin(String login) {
        if (StringUtils.isEmpty(login)) {
            getLog().warn("userByLogin: no login specified.");
            return null;
        }

        // search the cache first
        Collection<User> cachedUsers = objectCaches.get(UserData.class).getCachedObjects();
        for (User user : cachedUsers) {
            if (login.equalsIgnoreCase(user.getLogin())) {
                return user;
            }
        }

        Map criteria = Collections.singletonMap("login", login);
        List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
        return (User) SmartBearUtils.getFirstObject(users);
    }

    /**
     * Create a new user with the given login. The login must be provided.
     *
     * @param login must not be null
     * @return null if the login is empty or a user with the login already exists... otherwise the new user
     */
    public User userCreate(String login) {
        if (login == null || login.length() == 0) {
            log.warn("Attempt to create a user with no login.");
            return null;
        }

        if (getImplProxy() != null) {
            // have the delegate check
            User newUser = loadEngineObjectById(User.class, getImplProxy().userCreate(login));
            if (newUser != null) {
                return newUser;
            }
        }

        // check data store for existing user
        if (userByLogin(login) != null) {
            log.warn("Attempt to create a user with an existing login: " + login);
            return null;
        }

        UserData data = new UserData();
        data.initialize(login);
        User newUser = loadEngineObjectById(User.class, createHelper(data));
        if (newUser == null) {
            return newUser;
        }

        TriggerFactory.getTriggers().userCreated(newUser);
        return newUser;
    }

    /**
     * List all users in the system.  Order is unpredictable.
     *
     * @param maxResults Maximum number of users to return
     * @return List of all Users
     */
    public List<User> usersFind(int maxResults) {
        return queryObjectsSimple(UserData.class, Collections.emptyMap(), maxResults);
    }

    /**
     * Returns all users that are in the specified group
     *
     * @param group to search for
     * @return all the users in the given group
     */
    public List<User> usersByGroup(GroupDescription group) {
        Map criteria = Collections.singletonMap("groupId", getId(group));
        List<GroupUsers> groupUsers = queryObjectsSimple(GroupUsersData.class, criteria, 100000);
        List<User> users = new ArrayList<User>(groupUsers.size());
        for (GroupUsers groupUser : groupUsers) {
            users.add(loadEngineObjectById(User.class, ((GroupUsersData) groupUser.data).userId));
        }
        return users;
    }

    /**
     * Returns all group administrators for a given group
     *
     * @param group to search for
     * @return all the administrators for the given group
     */
    public List<User> usersGroupAdmins(GroupDescription group) {
        Map criteria = Collections.singletonMap("groupId", getId(group));
        List<GroupAdmins> groupAdmins = queryObjectsSimple(GroupAdminsData.class, criteria, 100000);
        List<User> users = new ArrayList<User>(groupAdmins.size());
        for (GroupAdmins groupAdmin : groupAdmins) {
            users.add(loadEngineObjectById(User.class, ((GroupAdminsData) groupAdmin.data).adminUserId));
        }
        return users;
    }

    /**
     * Returns the ids of some active users.
     *
     * @param maxResults Maximum number of users to return
     * @param includeSystemAdmin whether to include the system administrator in the result set
     * @param activeAfter consider a user active if their active time is >= this value
     * @param onlyCountLoggedIn if true, only consider users who have logged in
     * @return array of ids to users who are considered active
     */
    public Integer[] userFindIds(int maxResults, boolean includeSystemAdmin, Date activeAfter,
            boolean onlyCountLoggedIn) {
        if (log.isDebugEnabled()) {
            log.debug("userFindIds: maxResults=" + maxResults +
                    " | includesSystemAdmin=" + includeSystemAdmin +
                    " | activeAfter=" + activeAfter);
        }

        if (engineData == null) {
            log.error("Calling userFindIds not available from the client.");
            return null;
        }
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        List<Integer> ids = QueryResultStreamUtils.queryToIdList(
                sp.queryActiveUsers(maxResults, includeSystemAdmin, activeAfter, onlyCountLoggedIn));
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * Returns the total number of users in the system.
     *
     * @return total number of users in the system
     */
    public int usersNumTotal() {
        return getObjectDataCount(UserData.class);
    }

    /**
     * @return all the users who can participate in a review
     */
    @Deprecated
    public List<User> usersPossibleReviewParticipants() {
        return usersPossibleReviewParticipants(null);
    }

    /**
     * Tests if a user can access reviews because of a group membership.
     *
     * @param user to examine
     * @param group to search for within the deep group hierarchy
     * @return true if the user is found to be a member of the group (directly, or indirectly), else false
     */
    public boolean userCanAccessReviewsByGroup(User user, GroupDescription group) {
        if (getImplProxy() != null) {
            return getImplProxy().userCanAccessReviewsByGroup(user, group);
        }
        return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), group.getId());
    }

    public List<User> usersPossibleReviewParticipants(GroupDescription group) {
        // see if there is a ready made list that can be returned
        if (group == null) {
            if (possibleReviewParticipantsCache != null) {
                return new ArrayList<User>(Arrays.asList(possibleReviewParticipantsCache));
            }
        } else {
            if (group.equals(possibleReviewParticipantsInGroupCacheGroup) &&  possibleReviewParticipantsInGroupCache != null) {
                return new ArrayList<User>(Arrays.asList(possibleReviewParticipantsInGroupCache));
            }
        }

        List<User> users;
        if (group == null) {
            users = usersFind(10000);
        } else {
            users = new ArrayList<User>();
            for (Integer userId : QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures()
                    .queryUsersByGroupOrDescendants(getId(group)))) {
                User user = loadEngineObjectById(User.class, userId);
                if (user != null) {
                    users.add(user);
                }
            }
        }

        // Now go through the users and filter out users who are not allowed to review
        ArrayList<User> allowedUsers = new ArrayList<User>(users.size());
        for (User user : users) {
            if (user.isAllowedToReview()) {
                allowedUsers.add(user);
            }
        }
        users = allowedUsers;

        Collections.sort(users, User.getComparatorByDisplayName());
        User[] usersArray = users.toArray(User.EMPTY_ARRAY);
        if (group == null) {
            possibleReviewParticipantsCache = usersArray;
        } else {
            possibleReviewParticipantsInGroupCache = usersArray;
            possibleReviewParticipantsInGroupCacheGroup = group;
        }
        return users;
    }

    /**
     * Get all the users who have uploaded files to a particular changelist.
     *
     * @param changelist to search
     * @return all the users who uploaded files to the changelist
     */
    public List<User> uploadersFind(Changelist changelist) {
        if (changelist == null) {
            return Collections.emptyList();
        }

        Map criteria = engineImpl.createMap();
        criteria.put("changelistId", changelist.getId());

        Set<Integer> userIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class,
                criteria, "userId", 1000);
        List<User> result = new ArrayList<User>(userIds.size());
        result.addAll(loadByIds(UserData.class, userIds).values());
        return result;
    }

    /**
     * Rows for a participant dropdown: the user id and "displayName (login)", where the
     * display name falls back to the login if the user has no name.
     *
     * @param query search text
     * @param groupFilter if non-null, then users returned must be in this group.
     * @return array of rows: {userId (integer), "userDisplayName (login)"}
     */
    public Object[][] getParticipantDropdownData(String query, GroupDescription groupFilter) {
        if (getImplData() == null) {
            throw new IllegalStateException("getParticipantDropdownData() is not supported client-side");
        }

        ArrayList<Object[]> results = new ArrayList<Object[]>(30);
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        String sysadmin;
        if (getSystemGlobals().getAllowSysadminReviews()) {
            sysadmin = null;
        } else {
            sysadmin = userGetSystem().getLogin();
        }
        IQueryResultStream iterator = sp.queryAssignableUsersLike(
                10000,
                query,
                sysadmin,
                (groupFilter != null) ? groupFilter.getId().intValue() : 0);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                Object[] result = new Object[2];
                result[0] = sp.getDatabaseDialect().convertSqlToInteger(row[0]);
                result[1] = participantDropdownDisplayText((String) row[1], (String) row[2]);
                results.add(result);
            }
        } finally {
            iterator.close();
        }
        return results.toArray(new Object[results.size()][]);
    }

    private String participantDropdownDisplayText(String login, String name) {
        String displayName = StringUtils.isBlank(name) ? login : name;
        return displayName + " (" + login + ')';
    }

    private User[] possibleReviewParticipantsCache = null;
    private User[] possibleReviewParticipantsInGroupCache = null;
    private GroupDescription possibleReviewParticipantsInGroupCacheGroup = null;

//********************************************************
//**** Version object management and queries
//********************************************************

    /**
     * Create a new Version object.
     *
     * @param changelist the changelist that owns this version
     * @param scmFilePath path to file (AKA server path)
     * @param localFilePath local location of the file
     * @param scmVersionName optional
     * @param versionType Modification type code
     * @param localType Storage type
     * @return the new version, or an existing matching one
     */
    public Version versionCreate(Changelist changelist, String scmFilePath, String localFilePath,
                             String scmVersionName, ChangeType versionType, FileSource localType) {
        return versionCreate(changelist, null, scmFilePath, localFilePath, scmVersionName, versionType, localType);
    }

    /**
     * Create a new Version object.
     *
     * @param changelist the changelist that owns this version
     * @param changelistCommit changelist used when the version was committed, may be null
     * @param scmFilePath path to file (AKA server path)
     * @param localFilePath local location of the file
     * @param scmVersionName optional
     * @param versionType Modification type code
     * @param localType Storage type
     * @return the new version, or an existing matching one
     */
    public Version versionCreate(Changelist changelist, Changelist changelistCommit,
                             String scmFilePath, String localFilePath,
                             String scmVersionName, ChangeType versionType, FileSource localType) {
        purgeVersionCaches();

        VersionData data = new VersionData();
        data.initialize(changelist, changelistCommit, scmFilePath, localFilePath, scmVersionName,
                versionType.getCharCode(), localType.getCharCode());

        if (engineProxy != null) {
            return loadEngineObjectById(
                    Version.class,
                    engineProxy.versionCreate(
                            data.changelistId, data.changelistCommitId,
                            data.filePath, data.localFilePath, data.scmVersionName,
                            data.changeType, data.localType ));
        }

        if (!Product.getFeatures().supportsAttachUrl()) {
            if (FileSource.URL == localType) {
                throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
            }
        }

        // if there is already a version matching the one we want to create then return
        // that one
        List<Version> versions = versionsFind(1, changelist, data.filePath, scmVersionName);
        if (!versions.isEmpty()) {
            Version version = versions.get(0);
            if (changelistCommit != null && version.getCommitChangelist() == null) {
                // assign the commit changelist to the previously existing version
                version.setCommitChangelist(changelistCommit);
                version.save(true);
            }
            return version;
        }

        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Return specific Version's specified by the given changelists
     *
     * @param maxResults Maximum results. Use Integer.MAX_VALUE for unlimited.
     * @param changelists the List of changelists to search within
     * @return a List of Version's or an empty List if no changelists are given.
     */
    public List<Version> versionsFind(int maxResults, List<Changelist> changelists) {
        if (CollectionUtils.isEmpty(changelists)) {
            return Collections.emptyList();
        }
        List<Integer> changelistIds = Lists.transform(changelists, new Function<Changelist,Integer>() {
            public Integer apply(Changelist from) {
                return from.getId();
            }
        });
        Map criteria = Collections.singletonMap("changelistId" + QUERY_CRITERIA_SUFFIX_IN,
                changelistIds);
        List<Version> allVersions = queryObjectsSimple(VersionData.class, criteria, maxResults);

        // Pre-sort and partition the results by changelist into the cache.
        HashMap<Changelist, ArrayList<Version>> partitions = new HashMap<Changelist, ArrayList<Version>>();
        for (Version v : allVersions) {
            ArrayList<Version> partition = partitions.get(v.getChangelist());
            if (partition == null) {
                partition = new ArrayList<Version>(30);
                partitions.put(v.getChangelist(), partition);
            }
            partition.add(v);
        }
        for (Map.Entry<Changelist, ArrayList<Version>> partitionEntry : partitions.entrySet()) {
            ArrayList<Version> versions = partitionEntry.getValue();
            Collections.sort(versions);
            cacheChangelistIdToVersions.put(partitionEntry.getKey().getId(), versions);
        }

        return allVersions;
    }

    /**
     * Return specific Version's specified by the given changelist and/or scmFilePath's.
     * Implements a cache for the (changelist, null, null) case.
     *
     * @param maxResults Maximum results. Use Integer.MAX_VALUE for unlimited.
     * @param changelist the changelist to search within, may be null
     * @param scmFilePath the scmFilePath to search for, may be null
     * @param scmVersionName the scmVersionName to search for, may be null
     * @return a sorted List of the matching Version's.
     */
    public List<Version> versionsFind(int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        return versionsFind(true, maxResults, changelist, scmFilePath, scmVersionName);
    }
    
    private List<Version> versionsFind(boolean allowCaching, int maxResults, Changelist changelist,
                                      String scmFilePath, String scmVersionName) {
        if (allowCaching && (changelist != null) && (scmFilePath == null) && (scmVersionName == null)) {
            List<Version> result = cacheChangelistIdToVersions.get(changelist.getId());
            if (result == null) {
                // primary test is to hash on a changelist, go get all the versions
                // that match it and cache the results.

                result = versionsFind(false, 10000, changelist, null, null);
                cacheChangelistIdToVersions.put(changelist.getId(), result);
            }
            return result;
        } else {
            Map criteria = engineImpl.createMap();
            if (changelist != null) {
                criteria.put("changelistId", changelist.getId());
            }
            if (scmFilePath != null) {
                criteria.put("filePath", scmFilePath);
            }
            if (scmVersionName != null) {
                criteria.put("scmVersionName", scmVersionName);
            }
            List<Version> versions = queryObjectsSimpleCorrectMap(VersionData.class, criteria, maxResults);
            Collections.sort(versions);
            return versions;
        }
    }

    /**
     * @return the set of all version md5's where content is defined.
     */
    public Set versionsGetUniqueContentMD5() {
        Iterator<Map<String, Object>> iterVersion = getObjectDataIterator(VersionData.class, new HashMap());
        Set set = new HashSet(8000);
        while (iterVersion.hasNext()) {
            Map<String, Object> data = iterVersion.next();
            String md5 = (String) data.get("contentMd5");
            if (!StringUtils.isEmpty(md5)) {
                set.add(md5);
            }
        }
        return set;
    }

    /**
     * Count the stored content of versions that could be archived for a given date.
     * @param date to archive files created before
     * @return number of files found and their total size
     */
    public ArchiveResult versionsArchiveCount(Date date) {
        if (engineData == null) {
            log.error("Calling versionsArchiveCount not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (!"".equals(content)) {
                    try {
                        if (getLargeObjectStore().exists(content)) {
                            result.addSuccess(content, getLargeObjectStore().getBytes(content));
                        }
                    } catch (IOException ioe) {
                        log.debug("Exception counting " + content, ioe);
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }

    /**
     * Archive versions for a given date into a specified archive file.
     * @param date to archive files
     * @param path to the archive file
     * @return number of files successfully archived and their total size
     */
    public ArchiveResult versionsArchive(Date date, String path) {
        if (engineData == null) {
            log.error("Calling versionsArchive not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(path);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + path, ioe);
            return result;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            int counter = 0;
            Object[] row;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (StringUtils.isNotEmpty(content)) {
                    counter++;
                    if ((counter % 1000) == 0) {
                        log.info("Archived " + counter + " files.");
                    }

                    try {
                        getLargeObjectStore().archive(result, content, archive);
                    } catch (IOException ioe) {
                        log.info("Exception occurred archiving " + content, ioe);
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }

    private final Map<Integer, List<Version>> cacheChangelistIdToVersions = new HashMap<Integer, List<Version>>();

    /**
     * Purge Engine caches when any structural change is made to a Version.
     */
    void purgeVersionCaches() {
        cacheChangelistIdToVersions.clear();
    }

    /**
     * Turns the mode that saves immediately on or off. Turning it on saves
     * everything that is pending.
     *
     * @param on true to turn on the mode that saves immediately
     */
    public void setSaveImmediateMode(boolean on) {
        if (modeSaveImmediate != on) {
            modeSaveImmediate = on;
            if (on) {
                saveAll();
            }
        }
    }

    /**
     * Describes if the object is currently in the mode where all saves happen immediately.
     * @return true if saves are happening immediately
     */
    public boolean isInSaveImmediateMode() {
        return modeSaveImmediate;
    }

    public IEngineImplementation getImpl() {
        return engineImpl;
    }

    public IEngineImplementationProxy getImplProxy() {
        return engineProxy;
    }

    public IEngineImplementationDataStore getImplData() {
        return engineData;
    }

    public ILargeObjectStore getLargeObjectStore() {
        return largeObjectStore;
    }

    DocumentProvider getDocumentProvider() {
        return documentProvider;
    }

    
    public Log getLog() {
        return log;
    }
    
    public static Log getDataFormatLog() {
        return dataFormatLog;
    }

//********************************************************
//**** State
//********************************************************

    private boolean modeSaveImmediate = true;

    public final static Date MIN_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), 0, 1);
    public final static Date MAX_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(2020), 0, 1);

    /**
     * Key for special queries to treat criteria key as a GREATER THAN comparison
     */
    private static final String QUERY_CRITERIA_SUFFIX_GREATER_THAN = "-greaterthan";
    private static final String QUERY_CRITERIA_SUFFIX_LESS_THAN = "-lessthan";

    /**
     * Key for special queries to treat criteria key as an IN (containsXXX) comparison
     */
    private static final String QUERY_CRITERIA_SUFFIX_IN = "-in";

    /**
     * Sort criteria keys for the query criteria.
     */
    private static final String QUERY_CRITERIA_SORT_ASC = "sort1-asc";
    private static final String QUERY_CRITERIA_SORT_DESC = "sort1_desc";


    private Integer createHelper(DataObjectBase data) {
        Map map = engineImpl.createMap(40);
        data.toMap(map);
        return engineImpl.create(data.getClass().getName(), map);
    }

    /**
     * helper method used to convert from an engine object in client or server mode to an id
     * @param obj an object
     * @return if the object is not null and its data is valid the id, else 0
     */
    private static Integer getId(IEngineObject<?> obj) {
        if (obj != null && obj.getRawData().isValid()) {
            return obj.getId();
        } else {
            return 0;
        }
    }

    /**
     * Maps each object to its id.
     *
     * @param objs a collection of non-null objects
     * @return a view of the ids of the objects
     */
    public static Collection<Integer> getIds(Collection<? extends IEngineObject<?>> objs) {
        return Collections2.transform(objs, new Function<IEngineObject<?>,Integer>() {
            public Integer apply(IEngineObject<?> from) {
                return from.getId();
            }
        });
    }

//********************************************************
//**** Reflect through Data fields for fast and automatic bidirectional mappings
//********************************************************

    private static final Map<Class,DataFieldInfo[]> initializeDataObjectFields() {
        HashMap<Class,DataFieldInfo[]> result = new HashMap<Class, DataFieldInfo[]>();
        for (Class dataClass : ALL_DATA_CLASSES) {

            Field[] dataFields = dataClass.getFields();
            DataObjectBase dataObject = createDataObject(dataClass);

            //--- Pull any defined validators
            Map<String,DataValidator> fieldValidators = new HashMap<String,DataValidator>();
            dataObject.getValidators(fieldValidators);

            if (dataFields.length > 20) {
                throw new IllegalArgumentException("Increase Engine.MAX_NUM_DATA_FIELDS to at least: " + dataFields.length);
            }

            ArrayList<DataFieldInfo> fieldInfos = new ArrayList<DataFieldInfo>(dataFields.length);

            for (Field dataField : dataFields) {
                // skip fields that are not serialized
                if (DataObjectBase.isSerializedField(dataField)) {
                    try {
                        DataFieldInfo info = new DataFieldInfo(dataClass,
                                dataField,
                                fieldValidators.get(dataField.getName()),
                                dataField.get(dataObject),
                                dataField.isAnnotationPresent(LooseConsistency.class));

                        fieldInfos.add(info);
                    } catch (IllegalAccessException e) {
                        log.fatal("Got exception loading default value from data bean", e);
                    }
                }
            }

            DataFieldInfo[] fieldInfo = fieldInfos.toArray(new DataFieldInfo[fieldInfos.size()]);

            //--- Test if this data class has an id

            boolean hasId = false;
            for (Field dataField : dataFields) {
                if (dataField.getName().equals("id")) {
                    hasId = true;
                    break;
                }
            }
            if (!hasId) {
                log.error("Data class has no id, so it cannot be cached: " + dataClass.getName());
            }


            //--- Place the id field into slot 0!

            for (int f = 1; f < fieldInfo.length; f++) {
                DataFieldInfo fld = fieldInfo[f];

                if (fld.getName().equals("id")) {
                    DataFieldInfo tem = fieldInfo[0];
                    fieldInfo[0] = fld;
                    fieldInfo[f] = tem;
                    break;
                }
            }
            
            result.put(dataClass, fieldInfo);
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }

    private static final Map<Class,IDataObjectMapper> initializeDataObjectFieldMappers() {
        HashMap<Class,IDataObjectMapper> result = new HashMap<Class,IDataObjectMapper>();
        for (Class dataClass : ALL_DATA_CLASSES) {
            result.put(dataClass,
                    DynamicDataObjectMapper.createSingletonMapper(
                        dataClass,
                        DATA_OBJECT_FIELDS.get(dataClass)));
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }
    /**
     * Static fields are initialized in textual order, so this runs after log, ALL_DATA_CLASSES
     * and DATA_CLASSES_BY_NAME are assigned, and before DATA_OBJECT_FIELD_MAPPERS, which reads it.
     */
    static final Map<Class, DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();
    static final Map<Class,IDataObjectMapper> DATA_OBJECT_FIELD_MAPPERS  = initializeDataObjectFieldMappers();

//********************************************************
//**** Helper Methods
//********************************************************

    /**
     * There are roughly two kinds of Map's that are used.
     *  (1) Criteria Map and
     *  (2) A temporary intermediate result from a Database query.
     * This method is used when these two kinds need to be compared.
     *
     * Values that are not equal are compared again with Characters as Strings
     * and Numbers as ints.
     */
    private static <E1,E2> boolean isEqualForRawDataModelValues(Map<String,E1> expected, Map<String,E2> actual) {
        if (actual == expected) {
            return true;
        }

        if (actual.size() != expected.size()) {
            return false;
        }

        try {
            for (Iterator<Map.Entry<String,E1>> i=expected.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String,E1> e = i.next();
                String key = e.getKey();
                E1 e1 = e.getValue();
                if (e1 == null) {
                    if (actual.get(key) != null || !actual.containsKey(key))
                        return false;
                }
                else {
                    E2 e2 = actual.get(key);
                    if (!e1.equals(e2) && !normalizeForRawDataModelTypes(e1).equals(normalizeForRawDataModelTypes(e2))) {
                        return false;
                    }
                }
            }
        } catch(ClassCastException unused) {
            return false;
        } catch(NullPointerException unused) {
            return false;
        }

        return true;
    }

    private static Object normalizeForRawDataModelTypes(Object x) {
        if (x instanceof Character) {
            // compare a Character as a String
            return x.toString();
        }
        if (x instanceof Number) {
            // compare any Number as an int
            return ((Number)x).intValue();
        }
        return x;
    }

	/**
	 * Constructs a cache for the given data and engine classes.
	 */
	private <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> DataObjectCache<E, D> createDataObjectCache(
	        Class<D> dataClass, Class<E> engineClass, boolean isDynamic)
	{
		return new DataObjectCache<E, D>(dataClass, engineClass, isDynamic);
	}

	/**
	 * Per-class cache mapping each id to a single engine object. savedDataCache keeps the field
	 * values as they were last loaded or saved, and save() compares against them to decide what to
	 * write.
	 */
	private class DataObjectCache<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
	{

		public DataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic)
		{
			this.isDynamic = isDynamic;
			this.dataClass = dataClass;
			this.engineClass = engineClass;
			this.fieldInfo = DATA_OBJECT_FIELDS.get(dataClass);
			this.dataFieldMapper = DATA_OBJECT_FIELD_MAPPERS.get(dataClass);

			try
			{
				this.dataClassConstructor = dataClass.getConstructor(ArrayUtils.EMPTY_CLASS_ARRAY);
				try
				{
					this.engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass);
				}
				catch(NoSuchMethodException nsme)
				{
					// Fall back to a constructor taking the data superclass
					this.engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass.getSuperclass());
				}

				if(this.fieldInfo == null)
				{
					throw new AssertionError("DataObjectCache created without field info: " + dataClass.getName());
				}

				// The map is sized at twice the field count, for example 12 fields give 20 slots
				// plus headroom, so it does not rehash while being filled.
				this.dataMapInitialCapacity = fieldInfo.length * 2;

				try
				{
					Map<String, Comparable> modifiableDefaultData = new HashMap<String, Comparable>();

					D object = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataFieldMapper.toMap(object, modifiableDefaultData);
				}
				catch(InstantiationException ie)
				{
					log.fatal("Creating default data " + engineClass.getName(), ie);
				}
				catch(IllegalAccessException iae)
				{
					log.fatal("Creating default data " + engineClass.getName(), iae);
				}
				catch(IllegalArgumentException iae)
				{
					log.fatal("Creating default data " + engineClass.getName(), iae);
				}
				catch(InvocationTargetException e)
				{
					log.fatal("Creating default data " + engineClass.getName(), e);
				}
			}
			catch(NoSuchMethodException e)
			{
			}

		}

		/**
		 * Dynamic caches clear on every purge. Static ones clear only when includeStatic is true.
		 */
		public void purge(boolean includeStatic)
		{
			// Static caches are only cleared when explicitly requested
			if(isDynamic || includeStatic)
			{
				cache.clear();
				savedDataCache.clear();
			}
		}

		/**
		 * Removing the id from both maps means a later load reloads it and a later save writes
		 * every field.
		 */
		public void purge(Integer id)
		{
			cache.remove(id);
			savedDataCache.remove(id);
		}

		public DataFieldInfo[] getFields()
		{
			return fieldInfo;
		}

		public Query createQuerySimple(Map<String, Object> criteria)
		{
			Query query = new Query();
			IQueryExpression[] columns = query.appendColumns(fieldInfo);

			for(Map.Entry<String, Object> pair : criteria.entrySet())
			{
				String key = pair.getKey();
				Object value = pair.getValue();

				// Null criteria are ignored, so they do not add an IS NULL style condition.
				if(value == null)
				{
					continue;
				}

				String field = null;
				CriteriaType criteriaType = null;

				// EQUALS is excluded because its empty suffix would match every key. Types are
				// tried in declaration order and the first match wins. For example,
				// "size-greaterthan" gives field "size" and GREATER_THAN.
				for(CriteriaType type : CriteriaType.NON_TRIVIAL_TYPES)
				{
					if(key.endsWith(type.suffix))
					{
						field = key.substring(0, key.length() - type.suffix.length());
						criteriaType = type;

						break;
					}
				}

				if(criteriaType == null)
				{
					field = key;
					criteriaType = CriteriaType.EQUALS;
				}

				// columns is indexed in step with fieldInfo. A key naming no known field is
				// dropped without error.
				for(int k = 0; k < fieldInfo.length; k++)
				{
					if(fieldInfo[k].getName().equals(field))
					{
						criteriaType.addWhereClauses(query, columns[k], fieldInfo[k], value);

						break;
					}
				}
			}

			// The sort values are indexes into columns, i.e. positions in fieldInfo, not field
			// names. Ascending takes precedence when both are given.
			Integer sort1_asc_column = (Integer)criteria.get("sort1-asc");
			Integer sort1_desc_column = (Integer)criteria.get("sort1_desc");

			if(sort1_asc_column != null)
			{
				query.appendOrderByAsc(columns[sort1_asc_column]);
			}
			else if(sort1_desc_column != null)
			{
				query.appendOrderByDesc(columns[sort1_desc_column]);
			}

			return query;
		}

		/**
		 * Reconstitutes the underlying <code>dataClass</code> and
		 * <code>engineClass</code> objects.
		 * 
		 * @param id
		 *            ID of object to load
		 * @return the loaded object, or null if it cannot be loaded
		 */
		public E loadObjectById(Integer id)
		{
			// A cache hit returns the same instance every time. Nothing is cached when the row is
			// missing, empty or invalid.
			E obj = cache.get(id);

			if(obj != null)
			{
				return obj;
			}

			try
			{
				D data = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
				Map map = engineImpl.loadById(data.getClass().getName(), id);

				/* Safely handle being asked to load a nonexistent or deleted object */
				if((map == null) || map.isEmpty())
				{
					return null;
				}

				data.fromMap(map, dataFieldMapper);

				if(!data.isValid())
				{
					return null;
				}

				obj = engineClassConstructor.newInstance(Engine.this, data);
				store(obj);
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}

			return obj;
		}

		/**
		 * Loads objects corresponding to the <code>ids</code> collection,
		 * specified by <code>dataClass</code>
		 * 
		 * @param ids
		 *            IDs to load
		 * @return id :: obj map
		 */
		public Map<Integer, E> loadObjectsByIds(Collection<Integer> ids)
		{
			HashSet<Integer> idsToLoad = new HashSet<Integer>();
			HashMap<Integer, E> result = new HashMap<Integer, E>();

			// Cached ids are returned as is. Only the misses go to the database, in one query that
			// does not go through this cache.
			for(Integer id : ids)
			{
				E obj = cache.get(id);

				if(obj != null)
				{
					result.put(id, obj);
				}
				else
				{
					idsToLoad.add(id);
				}
			}

			if(!idsToLoad.isEmpty())
			{
				List<? extends IEngineObject> objs = queryObjectsByIdsNoCache(dataClass, idsToLoad);

				for(IEngineObject obj : objs)
				{
					((HashMap)result).put(obj.getId(), (EngineObjectBase)obj);
				}
			}

			return result;
		}

		public boolean refresh(EngineObjectBase<E, D> obj)
		{
			// This is an exact class match, so subclasses of engineClass are rejected too.
			if(!obj.getClass().equals(engineClass))
			{
				throw new IllegalArgumentException("Asked to refresh the wrong sort of object.  Object is type '"
				        + obj.getClass() + "' but this cache handles '" + engineClass + "'");
			}

			@SuppressWarnings("unchecked")
			D data = (D)obj.getRawData();
			Map map = engineImpl.loadById(data.getClass().getName(), obj.getId());

			// The row no longer exists, so the object is dropped from both caches.
			if((map == null) || map.isEmpty())
			{
				purge(obj.getId());

				return false;
			}
			else
			{
				data.fromMap(map, dataFieldMapper);

				if(!data.isValid())
				{
					log.error("Data loaded from engineImpl for object '" + obj.getId() + "' is invalid");

					return false;
				}

				store((E)obj);

				return true;
			}
		}

		/**
		 * Loads and POJO-izes the data objects for the collection of
		 * <code>Map<String, Object></code>es.
		 * 
		 * @param data
		 *            maps representing data objects which have already been
		 *            loaded
		 * @return entity objects corresponding to the supplied data, in the
		 *         same order
		 */
		public final List<E> loadObjectsByData(List<? extends Map<String, Object>> data)
		{
			try
			{
				List<E> engineObjects;

				if(data == null)
				{
					log.error("loadObjectsByData called with null array.");
					engineObjects = Collections.emptyList();
					data = Collections.emptyList();
				}
				else
				{
					engineObjects = new ArrayList<E>(data.size());
				}

				List<E> objectsToStore = new ArrayList<E>(engineObjects.size());

				for(Map<String, Object> map : data)
				{
					Object mappedId = map.get("id");

					if(mappedId == null)
					{
						log.error("Attempt to load object from data with no id: " + Strings.getDebugString(map));
					}
					else if(!(mappedId instanceof Number))
					{
						log.error("Attempt to load object from data with bad id type: "
						        + mappedId.getClass().getName() + "  " + Strings.getDebugString(map));
					}

					// An already cached object keeps its in-memory state. The incoming map is not
					// applied to it and is only compared when debug logging is on.
					E obj = cache.get(mappedId);

					if(obj == null)
					{
						D dataObject = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
						dataObject.fromMap(map, dataFieldMapper);
						obj = engineClassConstructor.newInstance(Engine.this, dataObject);

						objectsToStore.add(obj);
					}
					else
					{
						if(log.isDebugEnabled())
						{
							// Compare in-memory object with incoming data - if
							// different, we may be blasting in-memory changes.
							// Only built when debug logging is enabled.
							Map<String, Comparable> currMap = new HashMap<String, Comparable>();
							obj.getRawData().toMap(currMap);

							if(!isEqualForRawDataModelValues(currMap, map))
							{
								log.debug("BLASTING IN-MEMORY CHANGES: " + ObjectUtils.identityToString(obj)
								        + "\n\nCurrent:\n" + Strings.getDebugString(currMap) + "\n\nNew:\n"
								        + Strings.getDebugString(map) + "\n",
								        new Exception("look at this loverly stack trace!"));
							}
						}
					}

					// The result keeps the input order and reuses cached instances where they
					// exist.
					engineObjects.add(obj);
				}

				// New objects are stored in one batch after the loop, so overrides such as
				// MetaDataValueCache can load related data in a single query.
				store(objectsToStore);

				return engineObjects;
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
		}

		public E[] copyObjects(E[] objs)
		{
			try
			{
				@SuppressWarnings("unchecked")
				E[] results = (E[])Array.newInstance(engineClass, objs.length);

				// One map is reused for every object and cleared each time. The copies are fresh
				// instances and are not put into the cache.
				Map map = engineImpl.createMap(dataMapInitialCapacity);

				for(int k = 0; k < results.length; k++)
				{
					map.clear();
					dataFieldMapper.toMap(objs[k].getRawData(), map);

					D dataObject = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataObject.fromMap(map, dataFieldMapper);
					results[k] = engineClassConstructor.newInstance(Engine.this, dataObject);
				}

				return results;
			}
			catch(InvocationTargetException e)
			{
				log.warn("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(InstantiationException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
			catch(IllegalAccessException e)
			{
				log.fatal("loading underlying " + engineClass.getName(), e);

				return null;
			}
		}

		public void save(EngineObjectBase<E, D> obj)
		{
			if(obj == null)
			{
				return;
			}

			int numFields = fieldInfo.length;

			Comparable[] currData = new Comparable[numFields];

			dataFieldMapper.toFieldArray(obj.getRawData(), currData);

			Comparable[] storedData = savedDataCache.get(obj.getId());

			boolean saveAll = true;
			Set<DataFieldInfo> modifiedFields = new HashSet<DataFieldInfo>();

			// With no snapshot nothing can be compared, so every field is written.
			if(storedData == null)
			{
				getLog().warn("Don't have stored data for object ID " + obj.getId() + " of " + obj.getClass());
			}
			else
			{
				boolean hasChanged = false;

				// A partial save is the default once a snapshot exists. It is upgraded to a full
				// save only by a changed field that is not looselyConsistent.
				saveAll = false;
				// Field 0 is the id, so comparison starts at 1
				for(int f = 1; f < fieldInfo.length; f++)
				{
					DataFieldInfo field = fieldInfo[f];
					// A field counts as modified when this condition holds. Only those fields are
					// collected, and any one that is not looselyConsistent forces a full-row save.
					if(storedData[f] != currData[f] && CompareUtils.compareObjects(storedData[f], currData[f]) != 0)
					{
						hasChanged = true;

						modifiedFields.add(field);
						if(!field.looselyConsistent)
						{
							saveAll = true;
						}
					}
				}

				// Nothing differs from the snapshot, so nothing is written and hadChange is left
				// as it was.
				if(!hasChanged)
				{
					return;
				}
			}

			Map currDataMap = engineImpl.createMap(dataMapInitialCapacity);
			dataFieldMapper.toMap(obj.getRawData(), currDataMap);

			if(saveAll)
			{
				engineImpl.save(dataClass.getName(), currDataMap);
			}
			else
			{
				Map saveMap = engineImpl.createMap(dataMapInitialCapacity);
				for(DataFieldInfo field : modifiedFields)
				{
					saveMap.put(field.getName(), currDataMap.get(field.getName()));
				}

				// The partial map carries only changed fields, so the id is added for the engine
				// to know which row to update.
				saveMap.put("id", currDataMap.get("id"));

				engineImpl.save(dataClass.getName(), saveMap);
			}

			hadChange = true;

			// The snapshot is replaced after writing, so the next save compares against what was
			// just written.
			savedDataCache.put(obj.getId(), currData);
		}

		public void saveAll()
		{
			Iterator<E> iterObj = cache.values().iterator();

			while(iterObj.hasNext())
			{
				E obj = iterObj.next();
				save(obj);
			}

			// Everything cached has been saved, so clear the change flag
			hadChange = false;
		}

		public int getNumCachedObjects()
		{
			return cache.size();
		}

		public Collection<E> getCachedObjects()
		{
			return cache.values();
		}

		/**
		 * The cache entry is dropped before the engine delete.
		 */
		public void deleteShallow(EngineObjectBase<E, D> obj)
		{
			purge(obj.getId());
			engineImpl.delete(dataClass.getName(), obj.getId());

			hadChange = true;
		}

		/**
		 * Adds an object to the cache
		 * 
		 * @param obj
		 *            object to cache
		 */
		protected void store(E obj)
		{
			if(obj.getId() == null)
			{
				getLog().error(
				        "Attempt to cache object instance with no id:  " + dataClass.getName() + " "
				                + obj.getRawData().toString(), new Exception());
			}

			cache.put(obj.getId(), obj);

			// This array becomes the save() baseline. Index 0 is the id, which is why save()
			// starts comparing at 1.
			Comparable[] data = new Comparable[fieldInfo.length];

			this.dataFieldMapper.toFieldArray(obj.getRawData(), data);

			if(data[0] == null)
			{
				getLog().error(
				        "Attempt to cache object data with no id:  " + dataClass.getName() + " "
				                + obj.getRawData().toString() + "\nMap is: " + Strings.getDebugString(data),
				        new Exception());
			}

			this.savedDataCache.put(obj.getId(), data);
		}

		/**
		 * Adds objects to the cache
		 * 
		 * @param objs
		 *            objects to cache
		 */
		protected void store(Collection<E> objs)
		{
			for(E obj : objs)
			{
				store(obj);
			}
		}

		private void logDebug_unused(String message)
		{
			log.info(engineId + ": " + message);
		}

		private final HashMap<Integer, E> cache = new HashMap<Integer, E>();
		private final HashMap<Integer, Comparable<?>[]> savedDataCache = new HashMap<Integer, Comparable<?>[]>();
		private final Class<D> dataClass;
		private final Class<E> engineClass;
		private Constructor<D> dataClassConstructor;
		private Constructor<E> engineClassConstructor;

		private final DataFieldInfo[] fieldInfo;

		private final IDataObjectMapper dataFieldMapper;
		private int dataMapInitialCapacity;

		private final boolean isDynamic;
		boolean hadChange = false;
	}

	private final class MetaDataValueCache<D extends MetaDataValueDataBase<D, T>, T> extends
	        DataObjectCache<MetaDataValue<D, T>, D>
	{
		public MetaDataValueCache(Class<D> dataClass, Class<MetaDataValue<D, T>> engineClass)
		{
			super(dataClass, engineClass, true);
		}

		/**
		 * Also clears the by-target index so it never refers to purged objects.
		 */
		@Override
		public void purge(boolean includeStatic)
		{
			super.purge(includeStatic);

			cacheByTarget.clear();
		}

		@Override
		public void purge(Integer id)
		{
			super.purge(id);

			Iterator<Set<MetaDataValue<D, T>>> cacheItr = cacheByTarget.values().iterator();

			while(cacheItr.hasNext())
			{
				Set<MetaDataValue<D, T>> targetCache = cacheItr.next();
				Iterator<MetaDataValue<D, T>> mdvItr = targetCache.iterator();

				while(mdvItr.hasNext())
				{
					if(mdvItr.next().getId().equals(id))
					{
						// Removes the whole target entry rather than leaving an empty set behind.
						// It returns after the first match, so an id is expected to belong to only
						// one target set.
						if(targetCache.size() > 1)
						{
							mdvItr.remove();
						}
						else
						{
							cacheItr.remove();
						}

						return;
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void purgeTarget(EngineObjectBase target)
		{
			purgeTarget(target == null ? null : target.getId(), target == null ? null : target.getClass());
		}

		public void purgeTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

			if(cacheByTarget.containsKey(target))
			{
				for(MetaDataValue<D, T> mdv : cacheByTarget.get(target))
				{
					// The whole cacheByTarget entry is removed below
					super.purge(mdv.getId());
				}

				cacheByTarget.remove(target);
			}
		}

		@SuppressWarnings("unchecked")
		public void saveTarget(EngineObjectBase target)
		{
			saveTarget(target == null ? null : target.getId(), target == null ? null : target.getClass());
		}

		/**
		 * Saves only the values already cached for this target. A target with no entry does
		 * nothing.
		 */
		public void saveTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

			if(cacheByTarget.containsKey(target))
			{
				for(MetaDataValue<D, T> mdv : cacheByTarget.get(target))
				{
					super.save(mdv);
				}
			}
		}

		/**
		 * Indexes the value by its target id and the target type taken from its description. This
		 * costs one description lookup per value.
		 */
		@Override
		protected void store(MetaDataValue<D, T> mdv)
		{
			super.store(mdv);

			MetaDataDescription mdd = (MetaDataDescription)loadById(MetaDataDescriptionData.class,
			        mdv.getMetaDataDescriptionId());
			// If the description cannot be loaded, the value is filed under a target with a null
			// type.
			MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(), (mdd == null) ? null : mdd
			        .getTargetType());

			if(!cacheByTarget.containsKey(target))
			{
				cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
			}

			cacheByTarget.get(target).add(mdv);
		}

		@Override
		protected void store(Collection<MetaDataValue<D, T>> mdvs)
		{
			// Calls the base store directly so the per-object override, which loads one
			// description each, is skipped. The descriptions are then fetched in a single
			// loadByIds call below.
			for(MetaDataValue mdv : mdvs)
			{
				super.store(mdv);
			}

			Set<Integer> descriptionIds = new HashSet<Integer>(mdvs.size());

			for(MetaDataValue mdv : mdvs)
			{
				descriptionIds.add(mdv.getMetaDataDescriptionId());
			}

			Map<Integer, ? extends IEngineObject<MetaDataDescriptionData>> mdds = loadByIds(
			        MetaDataDescriptionData.class, descriptionIds);

			for(MetaDataValue mdv : mdvs)
			{
				MetaDataDescription mdd = (MetaDataDescription)mdds.get(mdv.getMetaDataDescriptionId());
				MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(), (mdd == null) ? null : mdd
				        .getTargetType());

				if(!cacheByTarget.containsKey(target))
				{
					cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
				}

				cacheByTarget.get(target).add(mdv);
			}
		}

		private final Map<MetaDataValueTarget, Set<MetaDataValue<D, T>>> cacheByTarget = new HashMap<MetaDataValueTarget, Set<MetaDataValue<D, T>>>();
	};

	private static final class MetaDataValueTarget extends Pair<Integer, Class<? extends EngineObjectBase>>
	{
		public MetaDataValueTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
		{
			super(targetId, targetType);
		}
	}

	/**
	 * For every {@link User} created, insert a group membership for the
	 * built-in 'all users' group.
	 */
	static final class BuiltInGroupsTriggers extends TriggersAdapter
	{
		@Override
		public void userCreated(User user)
		{
			GroupDescription allUsers = user.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);

			GroupUsersData data = new GroupUsersData();
			data.initialize(allUsers, user);

			user.getEngine().createHelper(data);
		}
	}

	private enum CriteriaType
	{
		GREATER_THAN("-greaterthan")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.GREATER_THAN, fieldInfo.getType() == String.class));
			}
		},
		LESS_THAN("-lessthan")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.LESS_THAN, fieldInfo.getType() == String.class));
			}
		},
		IN("-in")
		{
			@SuppressWarnings("unchecked")
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				Iterable values;

				// Accepts an Object[] or an Iterable. A primitive array or any other type throws
				// ClassCastException from the casts.
				if(value.getClass().isArray())
				{
					values = Arrays.asList((Object[])value);
				}
				else
				{
					values = (Iterable<?>)value;
				}

				QueryList inList = new QueryList();

				for(Object v : values)
				{
					inList.append(Query.getConstant(v, fieldInfo));
				}

				query.appendWhereClause(new QueryIn(column, inList));
			}
		},
		EQUALS("")
		{
			@Override
			void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
			{
				query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
				        QueryComparison.Operator.EQUAL, fieldInfo.getType() == String.class));
			}
		};

		final String suffix;

		CriteriaType(String suffix)
		{
			this.suffix = suffix;
		}

		abstract void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value);

		/**
		 * Built once from values() without EQUALS, keeping declaration order for the suffix scan.
		 */
		private static CriteriaType[] getNonTrivialTypes()
		{
			CriteriaType[] types = CriteriaType.values();
			types = (CriteriaType[])ArrayUtils.removeElement(types, CriteriaType.EQUALS);

			return types;
		}

		static final CriteriaType[] NON_TRIVIAL_TYPES = getNonTrivialTypes();
	}
}

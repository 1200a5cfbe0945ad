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

	/**
	 * Static fields are initialized in textual order, so this runs before log, ALL_DATA_CLASSES
	 * and DATA_CLASSES_BY_NAME are assigned. Anything initializeDataObjectFields reads from those
	 * is still null at this point. Compile-time constants such as MAX_NUM_DATA_FIELDS are already
	 * usable.
	 */
	static final Map<Class, DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();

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
}

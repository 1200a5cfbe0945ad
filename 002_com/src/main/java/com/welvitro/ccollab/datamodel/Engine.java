package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.diff.EngineDiffCache;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseDialectHypersonic;
import com.welvitro.database.DatabaseDialectMySQL;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.util.commons.ArrayUtils;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CodeCollaborator data engine.
 */
public final class Engine
{
	/** The actual engine implementation. */
	private final IEngineImplementation engineImpl;

	/** Engine implementation proxy instance if implementation is a proxy. */
	private final IEngineImplementationProxy engineProxy;

	/** Engine implementation data store instance if implementation is a data store. */
	private final IEngineImplementationDataStore engineData;

	/** The large object storage. */
	private final ILargeObjectStore largeObjectStore;

	/** The text lines counter. */
	private final ITextLinesCounter textLinesCounter;
	
	/** The file metrics provider. */
	private final IFileMetricsProvider fileMetricsProvider;

	/** Cache for parsed lines data of the files. */
	private ParseLinesCache parseLinesCache;

	/**
	 * A callback mechanism that is notified when data model objects are added or removed or their attributes are
	 * changed.
	 */
	private INotifier notifier;

	/** The handler of documents. */
	private DocumentProvider documentProvider;

	/** The handler of spreadsheet documents. */
	private SpreadsheetProvider spreadsheetProvider;

	/** The unique identifier assigned to each engine instance. */
	private final int engineId;

	/** external host URL */
	private String externalUrl;

	/** Cache containing all the data objects available for this engine object. */
	private final Map<Class<? extends DataObjectBase>, DataObjectCache> objectCaches;

	/** Cache containing all the Value Data info for the given Meta Data Value type. */
	private final Map<Class<? extends MetaDataValueDataBase>, MetaDataValueCache> metaDataValueCaches;

	/**
	 * Atomic integer is used to generate unique engine ID's.
	 */
	private static final AtomicInteger nextGlobalEngineId = new AtomicInteger(1);

	/**
	 * Static fields initialize in textual order, so this runs before ALL_DATA_CLASSES,
	 * DATA_CLASSES_BY_NAME, log and dataFormatLog are assigned, and they are still null for
	 * anything it calls. MAX_NUM_DATA_FIELDS is a compile-time constant, so it is already usable
	 * here.
	 */
	@SuppressWarnings("unchecked")
	static final Map<Class, DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();

	/** Max number of fields across all DO classes. */
	private static final int MAX_NUM_DATA_FIELDS = 20;

	/**
	 * Class logger.
	 */
	private static final Log log = LogFactory.getLog(Engine.class);

	/** Log category for possible data formatting warnings. **/
	public static final String LOG_CLASS_DATAMODEL_FORMAT_WARNINGS = "com.welvitro.ccollab.datamodel.data.format";

	/**
	 * A separate log category, so data format warnings can be enabled or silenced independently of
	 * the class logger.
	 */
	private static final Log dataFormatLog = LogFactory.getLog(LOG_CLASS_DATAMODEL_FORMAT_WARNINGS);


	/**
	 * Creates a new engine on top of the given engine implementation.
	 *
	 */
	private Engine(IEngineImplementation dataEngine, ILargeObjectStore largeContentStore,
			ITextLinesCounter textLinesCounter, INotifier notifier, DocumentProvider documentProvider,
			SpreadsheetProvider spreadsheetProvider, IFileMetricsProvider fileMetricsCache,
			ParseLinesCache parseLinesCache
	)
	{
		this.engineImpl = dataEngine;
		// An implementation may be a proxy, a data store, both or neither. Each narrowed view is
		// null exactly when the interface is not implemented, and later methods use that null to
		// choose their branch.
		if (dataEngine instanceof IEngineImplementationProxy)
			engineProxy = (IEngineImplementationProxy) dataEngine;
		else
			engineProxy = null;
		if (dataEngine instanceof IEngineImplementationDataStore)
		{
			engineData = (IEngineImplementationDataStore) dataEngine;
			// The implementation receives this engine before objectCaches, metaDataValueCaches,
			// the notifier and the document providers are assigned, so setEngine must not reach
			// any of them.
			engineData.setEngine(this);
		}
		else
		{
			engineData = null;
		}
		this.largeObjectStore = largeContentStore;
		this.textLinesCounter = textLinesCounter;
		this.fileMetricsProvider = fileMetricsCache;
		this.parseLinesCache = parseLinesCache;

		// assign a globally unique identifier to this engine so we can tell engines apart
		engineId = nextGlobalEngineId.getAndIncrement();

		// build() throws IllegalArgumentException on a duplicate key. No class may appear both in
		// the explicit list below and in metaDataValueCaches, which are added with putAll.
		ImmutableMap.Builder<Class<? extends DataObjectBase>, DataObjectCache> dataObjCacheBuilder = new ImmutableMap.Builder<Class<? extends DataObjectBase>, DataObjectCache>();

		// Built first because objectCaches copies these entries in. Both maps then hold the same
		// cache instances, so a meta data value class reaches one cache through either map.
		metaDataValueCaches = new ImmutableMap.Builder<Class<? extends MetaDataValueDataBase>, MetaDataValueCache>()
				.put(MetaDataValueStringData.class, new MetaDataValueCache<>(MetaDataValueStringData.class, MetaDataValue.class))
				.put(MetaDataValueCharacterData.class, new MetaDataValueCache<>(MetaDataValueCharacterData.class, MetaDataValue.class))
				.put(MetaDataValueIntegerData.class, new MetaDataValueCache<>(MetaDataValueIntegerData.class, MetaDataValue.class))
				.put(MetaDataValueStringBigData.class, new MetaDataValueCache<>(MetaDataValueStringBigData.class, MetaDataValue.class))
				.put(MetaDataValueDateData.class, new MetaDataValueCache<>(MetaDataValueDateData.class, MetaDataValue.class))
				.build();

		objectCaches = dataObjCacheBuilder
				.put(ActivityData.class, createDataObjectCache(ActivityData.class, Activity.class, true))
				.put(AppStateData.class, createDataObjectCache(AppStateData.class, AppState.class, true))
				.put(AssignmentData.class, createDataObjectCache(AssignmentData.class, Assignment.class, true))
				.put(ChangelistData.class, createDataObjectCache(ChangelistData.class, Changelist.class, false))
		.put(ChecklistData.class, createDataObjectCache(ChecklistData.class, Checklist.class, false))
		.put(ChecklistItemData.class, createDataObjectCache(ChecklistItemData.class, ChecklistItem.class, false))
		.put(CommentData.class, createDataObjectCache(CommentData.class, Comment.class, true))
		.put(ConversationData.class, createDataObjectCache(ConversationData.class, Conversation.class, false))
		.put(DefectData.class, createDataObjectCache(DefectData.class, Defect.class, true))
		.put(DiffElData.class, createDataObjectCache(DiffElData.class, DiffEl.class, false))
		.put(DiffPairData.class, createDataObjectCache(DiffPairData.class, DiffPair.class, false))
		.put(ExternalLinkData.class, createDataObjectCache(ExternalLinkData.class, ExternalLink.class, true))
		.put(FileMetricsData.class, createDataObjectCache(FileMetricsData.class, FileMetrics.class, false))
		.put(GitHubReviewRelationData.class, createDataObjectCache(GitHubReviewRelationData.class, GitHubReviewRelation.class, true))
		.put(GroupDescriptionData.class, createDataObjectCache(GroupDescriptionData.class, GroupDescription.class, true))
		.put(GroupGroupsData.class, createDataObjectCache(GroupGroupsData.class, GroupGroups.class, false))
		.put(GroupAncestryData.class, createDataObjectCache(GroupAncestryData.class, GroupAncestry.class, false))
		.put(GroupUsersData.class, createDataObjectCache(GroupUsersData.class, GroupUsers.class, false))
		.put(GroupAdminsData.class, createDataObjectCache(GroupAdminsData.class, GroupAdmins.class, false))
		.put(SubscriptionData.class, createDataObjectCache(SubscriptionData.class, Subscription.class, false))
		.put(FunFactData.class, createDataObjectCache(FunFactData.class, FunFact.class, false))
		.put(JiraAssignmentData.class, createDataObjectCache(JiraAssignmentData.class, JiraAssignment.class, true))
		.put(JoinReviewChangelistData.class, createDataObjectCache(JoinReviewChangelistData.class, JoinReviewChangelist.class, false))
		.put(LabeledLocationData.class, createDataObjectCache(LabeledLocationData.class, LabeledLocation.class, false))
		.put(LicenseCountReachedData.class, createDataObjectCache(LicenseCountReachedData.class, LicenseCountReached.class, true))
		.put(LoginTicketData.class, createDataObjectCache(LoginTicketData.class, LoginTicket.class, true))
		.put(MetaDataDescriptionData.class, createDataObjectCache(MetaDataDescriptionData.class, MetaDataDescription.class, false))
				.put(MetaDataSelectItemData.class, createDataObjectCache(MetaDataSelectItemData.class, MetaDataSelectItem.class, false))
				.put(NotificationData.class, createDataObjectCache(NotificationData.class, Notification.class, false))
				.put(NotificationTemplateData.class, createDataObjectCache(NotificationTemplateData.class, NotificationTemplate.class, true))
				.put(PageCoordinateData.class, createDataObjectCache(PageCoordinateData.class, PageCoordinate.class, false))
				.put(SpreadsheetCellData.class, createDataObjectCache(SpreadsheetCellData.class, SpreadsheetCell.class, false))
				.put(RemoteUserMappingData.class, createDataObjectCache(RemoteUserMappingData.class, RemoteUserMapping.class, false))
				.put(ReportCategoryData.class, createDataObjectCache(ReportCategoryData.class, ReportCategory.class, false))
				.put(ReportFilterData.class, createDataObjectCache(ReportFilterData.class, ReportFilter.class, false))
				.put(ReportTemplateData.class, createDataObjectCache(ReportTemplateData.class, ReportTemplate.class, false))
				.put(RemoteSystemData.class, createDataObjectCache(RemoteSystemData.class, RemoteSystem.class, true))
				.put(ReviewChecklistItemData.class, createDataObjectCache(ReviewChecklistItemData.class, ReviewChecklistItem.class, true))
		.put(ReviewChecklistEventData.class, createDataObjectCache(ReviewChecklistEventData.class, ReviewChecklistEvent.class, false))
				.put(ReviewData.class, createDataObjectCache(ReviewData.class, Review.class, true))
				.put(ReviewEventData.class, createDataObjectCache(ReviewEventData.class, ReviewEvent.class, true))
				.put(ReviewTemplateData.class, createDataObjectCache(ReviewTemplateData.class, ReviewTemplate.class, false))
				.put(RoleData.class, createDataObjectCache(RoleData.class, Role.class, false))
				.put(ScmData.class, createDataObjectCache(ScmData.class, Scm.class, false))
				.put(ScmConfigData.class, createDataObjectCache(ScmConfigData.class, ScmConfig.class, false))
				.put(TodoData.class, createDataObjectCache(TodoData.class, Todo.class, true))
				.put(UserData.class, createDataObjectCache(UserData.class, User.class, true))
				.put(UserVersionActionData.class, createDataObjectCache(UserVersionActionData.class, UserVersionAction.class, true))
				.put(VersionData.class, createDataObjectCache(VersionData.class, Version.class, false))
				.putAll(metaDataValueCaches)
				.build();
		// This is static state shared by every engine in the JVM. Each construction installs the
		// same instance again.
		VersionDiffCache.setPersistentCache(EngineDiffCache.INSTANCE);
		
		this.notifier = notifier;
		this.documentProvider = documentProvider;
		this.spreadsheetProvider = spreadsheetProvider;
	}

	/**
	 * All known data classes, listed by hand.
	 */
	private static final List<Class<? extends DataObjectBase<?, ?>>> ALL_DATA_CLASSES = new ImmutableList.Builder<Class<? extends DataObjectBase<?, ?>>>()
		.add(ActivityData.class)
		.add(AppStateData.class)
		.add(AssignmentData.class)
		.add(ChangelistData.class)
		.add(CommentData.class)
		.add(ConversationData.class)
		.add(ChecklistData.class)
		.add(ChecklistItemData.class)
		.add(DefectData.class)
		.add(DiffElData.class)
		.add(DiffPairData.class)
		.add(ExternalLinkData.class)
		.add(FileMetricsData.class)
		.add(GitHubReviewRelationData.class)
		.add(GroupDescriptionData.class)
		.add(GroupGroupsData.class)
		.add(GroupAncestryData.class)
		.add(GroupUsersData.class)
		.add(GroupAdminsData.class)
		.add(SubscriptionData.class)
		.add(FunFactData.class)
		.add(JiraAssignmentData.class)
		.add(JoinReviewChangelistData.class)
		.add(LabeledLocationData.class)
		.add(LicenseCountReachedData.class)
		.add(LoginTicketData.class)
		.add(MetaDataDescriptionData.class)
		.add(MetaDataSelectItemData.class)
		.add(MetaDataValueStringData.class)
		.add(MetaDataValueCharacterData.class)
		.add(MetaDataValueIntegerData.class)
		.add(MetaDataValueStringBigData.class)
		.add(MetaDataValueDateData.class)
		.add(NotificationData.class)
		.add(NotificationTemplateData.class)
		.add(PageCoordinateData.class)
		.add(SpreadsheetCellData.class)
		.add(RemoteUserMappingData.class)
		.add(ReportCategoryData.class)
		.add(ReportFilterData.class)
		.add(ReportTemplateData.class)
		.add(RemoteSystemData.class)
		.add(ReviewChecklistItemData.class)
		.add(ReviewChecklistEventData.class)
		.add(ReviewData.class)
		.add(ReviewEventData.class)
		.add(ReviewTemplateData.class)
		.add(RoleData.class)
		.add(ScmData.class)
		.add(ScmConfigData.class)
		.add(TodoData.class)
		.add(UserVersionActionData.class)
		.add(UserData.class)
		.add(VersionData.class)
	.build();

	/**
	 * Keyed by fully qualified name, for example "com.welvitro.ccollab.datamodel.ReviewData".
	 * uniqueIndex throws on a repeated name, and this must stay declared after ALL_DATA_CLASSES,
	 * which it reads during static initialization.
	 */
	private static final Map<String, Class<? extends DataObjectBase<?, ?>>> DATA_CLASSES_BY_NAME =
			Maps.uniqueIndex(ALL_DATA_CLASSES, new Function<Class<?>, String>() {
				@Override public String apply(Class<?> from) {
					return from.getName();
				}
			});

	/**
	 * Calls one typed method per data class, covering the same classes as ALL_DATA_CLASSES but in
	 * its own order. The class list, this method and the cache map in the constructor are each
	 * kept by hand, so a new data class has to be added to all three.
	 */
	public static void visitAllDataClasses(IEngineDataClassVisitor visitor)
	{
		visitor.visitActivity(ActivityData.class);
		visitor.visitAppState(AppStateData.class);
		visitor.visitAssignment(AssignmentData.class);
		visitor.visitChangelist(ChangelistData.class);
		visitor.visitChecklist(ChecklistData.class);
		visitor.visitChecklistItem(ChecklistItemData.class);
		visitor.visitComment(CommentData.class);
		visitor.visitConversation(ConversationData.class);
		visitor.visitDefect(DefectData.class);
		visitor.visitDiffEl(DiffElData.class);
		visitor.visitDiffPair(DiffPairData.class);
		visitor.visitExternalLink(ExternalLinkData.class);
		visitor.visitFileMetrics(FileMetricsData.class);
		visitor.visitFunFact(FunFactData.class);
		visitor.visitGitHubRelation(GitHubReviewRelationData.class);
		visitor.visitGroupAncestry(GroupAncestryData.class);
		visitor.visitGroupDescription(GroupDescriptionData.class);
		visitor.visitGroupGroups(GroupGroupsData.class);
		visitor.visitGroupUsers(GroupUsersData.class);
		visitor.visitGroupAdmins(GroupAdminsData.class);
		visitor.visitJiraAssignment(JiraAssignmentData.class);
		visitor.visitJoinReviewChangelist(JoinReviewChangelistData.class);
		visitor.visitLabeledLocation(LabeledLocationData.class);
		visitor.visitLicenseCountReached(LicenseCountReachedData.class);
		visitor.visitLoginTicket(LoginTicketData.class);
		visitor.visitMetaDataDescription(MetaDataDescriptionData.class);
		visitor.visitMetaDataSelectItem(MetaDataSelectItemData.class);
		visitor.visitMetaDataValueCharacter(MetaDataValueCharacterData.class);
		visitor.visitMetaDataValueDate(MetaDataValueDateData.class);
		visitor.visitMetaDataValueInteger(MetaDataValueIntegerData.class);
		visitor.visitMetaDataValueString(MetaDataValueStringData.class);
		visitor.visitMetaDataValueStringBig(MetaDataValueStringBigData.class);
		visitor.visitNotification(NotificationData.class);
		visitor.visitNotificationTemplate(NotificationTemplateData.class);
		visitor.visitPageCoordinate(PageCoordinateData.class);
		visitor.visitSpreadsheetCell(SpreadsheetCellData.class);
		visitor.visitRemoteUserMapping(RemoteUserMappingData.class);
		visitor.visitReportCategory(ReportCategoryData.class);
		visitor.visitReportFilter(ReportFilterData.class);
		visitor.visitReportTemplate(ReportTemplateData.class);
		visitor.visitReview(ReviewData.class);
		visitor.visitReviewChecklistEvent(ReviewChecklistEventData.class);
		visitor.visitReviewChecklistItem(ReviewChecklistItemData.class);
		visitor.visitReviewEvent(ReviewEventData.class);
		visitor.visitReviewTemplate(ReviewTemplateData.class);
		visitor.visitRole(RoleData.class);
		visitor.visitScm(ScmData.class);
		visitor.visitScmConfig(ScmConfigData.class);
		visitor.visitSubscription(SubscriptionData.class);
		visitor.visitTodo(TodoData.class);
		visitor.visitUser(UserData.class);
		visitor.visitUserVersionAction(UserVersionActionData.class);
		visitor.visitRemoteSystem(RemoteSystemData.class);
		visitor.visitVersion(VersionData.class);
	}

	/**
	 * Gets an array containing all the known data classes (data-objects) in the entire datamodel.
	 *
	 * @return the array containing all the known data classes (data-objects) in the entire datamodel.
	 */
	public static Class<? extends DataObjectBase<?, ?>>[] getAllDataClasses()
	{
		// toArray fills a freshly allocated array of exactly the right size, so callers can modify
		// the result without affecting ALL_DATA_CLASSES.
		@SuppressWarnings("unchecked") final Class<? extends DataObjectBase<?, ?>>[] result
				= ALL_DATA_CLASSES.toArray(new Class[ALL_DATA_CLASSES.size()]);

		return result;
	}

	/**
	 * Returns the string representation of this engine, built from its ID.
	 *
	 * @return returns the string representation of this engine.
	 */
	@Override
	public String toString() {
		// Two engines with the same id print identically, and the id is the only thing that tells
		// engines apart in logs.
		return "Engine#" + engineId;
	}

	/**
	 * @return the base URL for external resources
	 */
	public String getExternalUrl()
	{
		// A proxied engine asks the proxy first and falls back to the system globals when the
		// proxy has no value. Otherwise the local field is returned, which stays null until
		// setExternalUrl is called.
		if (engineProxy != null)
		{
			String result = engineProxy.getExternalUrl();
			if (result == null)
				result = getSystemGlobals().getUrlExternal(false);
			return result;
		}
		else
		{
			return externalUrl;
		}
	}

	/**
	 * Sets the base URL for external resources.
	 *
	 * @param url The base URL for external resources.
	 */
	public void setExternalUrl(String url)
	{
		// The getter never reads externalUrl on a proxied engine, so a value stored here would be
		// ignored. Rejecting it makes that visible to the caller.
		if (engineProxy != null)
			throw new IllegalStateException("Setting external URL not allowed on proxied engine.");

		externalUrl = url;
	}

   	/**
	 * Create a data object instance.
	 *
     * @param dataObjectClass The class of the data object to be created.
	 * @return The data object if successful, otherwise null.
	 */
	private static <D extends DataObjectBase<?, D>> DataObjectBase<?, D> createDataObject(Class<D> dataObjectClass)
	{
		try
		{
			// getConstructor finds only a public no-argument constructor. A missing one, an
			// abstract class or an exception thrown by the constructor all end in the catch below.
			final Constructor<D> constructor = dataObjectClass.getConstructor(ArrayUtils.EMPTY_CLASS_ARRAY);
			@SuppressWarnings("unchecked") final DataObjectBase<?, D> result = (DataObjectBase<?, D>) constructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
			return result;
		}
		catch (final Exception e)
		{
			log.warn("creating data object of type " + dataObjectClass.getName(), e);
			// Failures are logged and turned into null. Callers must expect null rather than an
			// exception.
			return null;
		}
	}

	/**
	 * Obtains the data object class corresponding to a certain name.
	 *
	 * @param dataObjectClass The data object class name.
	 * @return The data object class, or null if it is not valid.
	 */
	public static Class<? extends DataObjectBase<?, ?>> getDataObjectClass(String dataObjectClass)
	{
		// The lookup is an exact match on the fully qualified name. Unknown names are logged at
		// warn level and give null.
		final Class<? extends DataObjectBase<?, ?>> clazz = DATA_CLASSES_BY_NAME.get(dataObjectClass);
		if (clazz == null)
			log.warn("No data class found for " + dataObjectClass);
		return clazz;
	}

	/**
	 * Sets the current notifier.
	 *
	 * @param notifier The notifier to set.
	 */
	void setNotifier(INotifier notifier)
	{
		this.notifier = notifier;
	}

	/**
	 * Gets the current notifier.
	 *
	 * @return The currently set instance of the notifier.
	 */
	INotifier getNotifier()
	{
		return notifier;
	}

	/**
	 * Checks if the engine is in a valid state.
	 *
	 * @return true if the engine is valid, false if a fatal error has occurred.
	 */
	public boolean isValid() {
		// An engine without a data store has nothing that can fail fatally, so it always reports
		// valid.
		if (engineData == null) {
			return true;
		} else {
			return engineData.isValid();
		}
	}

    /**
     * Determines if we are using a MySQL database.
     *
     * @return Whether we are using a MySQL database.
     */
    public boolean isDatabaseMySQL()
    {
        if(engineData instanceof DatabaseEngineImplementation)
        {
            final DatabaseEngineImplementation impl = (DatabaseEngineImplementation)engineData;
            return impl.getDatabaseConnection().getDialect() instanceof DatabaseDialectMySQL;
        }
        return false;
    }

    /**
     * Determines if we are using a Hypersonic database.
     *
     * @return Whether we are using a Hypersonic database; true if the engine is not database backed.
     */
    public boolean isDatabaseHypersonic()
    {
        if(engineData instanceof DatabaseEngineImplementation)
        {
            final DatabaseEngineImplementation impl = (DatabaseEngineImplementation)engineData;
            return impl.getDatabaseConnection().getDialect() instanceof DatabaseDialectHypersonic;
        }
        // Any engine not backed by DatabaseEngineImplementation counts as Hypersonic here, while
        // isDatabaseMySQL reports false for the same engine.
        return true;
    }

    /**
     * Whether the database is restricted to trial use; always false.
     */
    public boolean isDatabaseTrialOnly()
    {
    	// This engine never restricts the database to trial use.
    	return false;
    }


    /**
     * Backs up the database, logging any failure.
     */
    public void backupDatabase()
    {
        // Engines without a database implementation skip the backup silently. Failures are only
        // logged, so the caller cannot tell from the call whether a backup was written.
        if(engineData instanceof DatabaseEngineImplementation)
        {
            try{
                final DatabaseEngineImplementation impl = (DatabaseEngineImplementation)engineData;
                impl.getDatabaseConnection().getDialect().backup(impl.getDatabaseConnection());

            } catch (Exception e)
            {
                log.error("Could not automatically backup the database.",e);
            }
        }
    }

    /**
	 * Get all data fields of a data object.
	 *
	 * @param dataObjectClass The class of the data object.
	 * @return The list of fields in the data object.
	 */
	public static DataFieldInfo[] getFields(Class<? extends DataObjectBase> dataObjectClass)
	{
		// Returns null for a class that has no entry. The stored array itself is returned, so
		// writing into it changes the shared field table.
		return DATA_OBJECT_FIELDS.get(dataObjectClass);
	}

	/**
	 * Finds a data field of a data object class by name.
	 *
	 * @param dataObjectClass The class of the data object.
	 * @param fieldName The internal name of the required field.
	 * @return The field info for the required field, null if not found.
	 */
	public static DataFieldInfo getField(Class<? extends DataObjectBase<?, ?>> dataObjectClass,
			String fieldName)
	{
		DataFieldInfo[] fields = getFields(dataObjectClass);
		if (fields == null)
			return null;
		// A linear scan with an exact, case-sensitive name match. The first matching field wins.
		for (int f = 0; f < fields.length; f++)
		{
			if (fields[f].getName().equals(fieldName))
				return fields[f];
		}
		return null;
	}

    /**
     * Loads an object using its unique identification (integer).
     *
     * @param daoClass data access object class used to instantiate the object.
     * @param id Unique object identification number (ID). Possible values are positive and valid numbers only.
     * @return the loaded object, or null if the object could not be loaded.
     */
	public <T extends DataObjectBase<?,?>> IEngineObject<?> loadById(final Class<T> daoClass, final Integer id)
	{
        // checking for valid class & ID.
		if (daoClass == null || id == null || id <= 0)
			return null;

        // find appropriate object cache.
		final DataObjectCache cache = objectCaches.get(daoClass);
        // A class with no registered cache is logged at error level. Ids that are null or not
        // positive were already turned away above without logging.
        if (cache  == null)
        {
            getLog().error("loadById: invalid class: " + daoClass);
            return null;
        }

        return cache.loadObjectById(id);
	}


    public IEngineObject<?> loadById(final String className, final Integer id) throws ClassNotFoundException
    {
        // Class.forName throws ClassNotFoundException for an unknown name and initializes the
        // class it finds. The cast is unchecked, so a loaded class outside the data model is only
        // rejected by the cache lookup, which returns null.
        @SuppressWarnings("unchecked") final Class<? extends DataObjectBase<?, ?>> klass = (Class<? extends DataObjectBase<?, ?>>) Class.forName(className);

        return loadById(klass, id);
	}

    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>  E loadEngineObjectById(Class<E> clazz, final Integer id) {
        // Derives the data class from the engine class by appending "Data": Review maps to
        // ReviewData. An engine class without such a counterpart in ALL_DATA_CLASSES yields null
        // rather than an exception.
        Class<? extends DataObjectBase<?, ?>> dao = DATA_CLASSES_BY_NAME.get(clazz.getName() + "Data");
        // cast() lets null through but throws ClassCastException if the cache returns an object of
        // another type.
        @SuppressWarnings("unchecked") final E result = null == dao ? null : (E) clazz.cast(loadById(dao, id));
        return result;
    }

    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> Map<Integer, E> loadByIds(Class<D> engineDataClass, Collection<Integer> ids)
    {
        // Null arguments give null. An empty id collection gives a new mutable empty map without
        // touching any cache.
        if (engineDataClass == null || ids == null) { return null; }
        if (ids.isEmpty()) { return new HashMap<Integer, E>(); }

        final DataObjectCache<E, D> cache = objectCaches.get(engineDataClass);
        if (cache == null)
        {
            getLog().error("loadById: invalid class: " + engineDataClass);
            return null;
        }

        return cache.loadObjectsByIds(ids);
    }


    /**
     * Loads a list of objects from column data.
     *
     * @param engineDataClass data access object class used to instantiate the objects.
     * @param data Data objects column data
     * @return list of objects, or null if the class is not valid.
     */
    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> List<E> loadByData(Class<D> engineDataClass, List<Map<String, Object>> data)
    {
        // A class without a cache, including a null class, is logged and gives null. Otherwise the
        // column data is passed straight to the cache.
        final DataObjectCache<E, D> cache = objectCaches.get(engineDataClass);
        if (cache == null)
        {
            getLog().error("loadByData: invalid class: " + engineDataClass);
            return null;
        }
        else
        {
            return cache.loadObjectsByData(data);
        }
    }

	/**
	 * Create a new data object from the data in an external format (string map).
	 *
	 * @param engineDataClass The class of the object to create.
	 * @param initialData A map containing the data fields that belong to this object.
	 * @return The id of the newly created data object.
	 */
	public Integer createFromRemote(Class engineDataClass, final Map initialData)
	{
		// Throws DataModelException when getImplData() is null, before any data object is created.
		if (getImplData() == null)
			throw new DataModelException("Called Engine.createFromRemote() with a non-proxied back end");

		// Depends on createDataObject succeeding, which returns null whenever reflection fails.
		DataObjectBase dataObject = createDataObject(engineDataClass);
		// load initial data from caller
		dataObject.fromMap(initialData);

		return createHelper(dataObject);
	}

	/**
	 * Create a new data object from a string map with a specific value for the ID field.
	 *
	 * @param engineDataClass The class of the object to create.
	 * @param initialData A map containing the data fields that belong to this object.
	 */
	public void createWithId(Class engineDataClass, final Map initialData)
	{
		// Sized at twice the number of entries, so 10 fields request a capacity of 20. The entries
		// are copied, so the caller's map itself is never handed to create.
		Map map = engineImpl.createMap(initialData.size() * 2);
		map.putAll(initialData);

		// The implementation gets the fully qualified data class name, the same key form that
		// DATA_CLASSES_BY_NAME uses.
		getImpl().create(engineDataClass.getName(), map);
	}

}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemGroupInfo;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemeData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfoData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUITheme;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfo;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import com.welvitro.database.DatabaseDialectOracle;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.ITextLinesCounter;
import org.apache.commons.lang3.ArrayUtils;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.collections.FastQueue;
import com.welvitro.collections.IterableIterator;
import com.welvitro.database.query.Query;
import com.welvitro.io.ContentBlob;
import com.welvitro.util.Strings;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.collections.Pair;
import com.welvitro.util.SmartBearUtils;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringUtils;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.diffs.Diff;
import org.apache.commons.lang.Validate;
import com.welvitro.ccollab.datamodel.GroupDescription.GroupType;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.GroupInfo;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.IMemberTypeVisitor;
import com.welvitro.ccollab.datamodel.GroupSyncXMLParser.Member;
import com.welvitro.ccollab.datamodel.MetaDataDescription.Type;
import com.welvitro.collections.ClosureReturn;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.func.Lambda;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import org.apache.commons.lang3.ObjectUtils;
import java.util.Arrays;
import java.util.Calendar;
import org.apache.commons.lang.builder.HashCodeBuilder;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.google.common.collect.Collections2;
import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.internal.DynamicDataObjectMapper;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryIn;
import com.welvitro.database.query.QueryLike;
import com.welvitro.database.query.QueryList;
import com.welvitro.database.query.QueryNot;
import com.welvitro.linecount.LineCountUtils;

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
				.put(RemoteSystemReviewRelationData.class, createDataObjectCache(RemoteSystemReviewRelationData.class, RemoteSystemReviewRelation.class, true))
				.put(RemoteSystemReviewTemplateRelationData.class, createDataObjectCache(RemoteSystemReviewTemplateRelationData.class, RemoteSystemReviewTemplateRelation.class, false))
				.put(ReviewTemplateChecklistsData.class, createDataObjectCache(ReviewTemplateChecklistsData.class, ReviewTemplateChecklists.class, false))
				.put(WebUIThemeData.class, createDataObjectCache(WebUIThemeData.class, WebUITheme.class, false))
				.put(WebUIThemePartData.class, createDataObjectCache(WebUIThemePartData.class, WebUIThemePart.class, false))
				.put(WebUIThemePartInfoData.class, createDataObjectCache(WebUIThemePartInfoData.class, WebUIThemePartInfo.class, false))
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
		.add(RemoteSystemReviewRelationData.class)
		.add(RemoteSystemReviewTemplateRelationData.class)
		.add(ReviewTemplateChecklistsData.class)
		.add(WebUIThemeData.class)
		.add(WebUIThemePartData.class)
		.add(WebUIThemePartInfoData.class)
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
		visitor.visitRemoteSystemReviewTemplateRelation(RemoteSystemReviewTemplateRelationData.class);
		visitor.visitReviewTemplateChecklists(ReviewTemplateChecklistsData.class);
		visitor.visitWebUITheme(WebUIThemeData.class);
		visitor.visitWebUIThemePart(WebUIThemePartData.class);
		visitor.visitWebUIThemePartInfo(WebUIThemePartInfoData.class);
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
     * Determines if we are using an Oracle database.
     *
     * @return Whether we are using an Oracle database.
     */
    public boolean isDatabaseOracle()
    {
        if(engineData instanceof DatabaseEngineImplementation)
        {
            final DatabaseEngineImplementation impl = (DatabaseEngineImplementation)engineData;
            return impl.getDatabaseConnection().getDialect() instanceof DatabaseDialectOracle;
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
        final E result = null == dao ? null : clazz.cast(loadById(dao, id));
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


    private HashMap<GroupDescription, List<User>> possibleReviewParticipantsCache = new HashMap<GroupDescription, List<User>>();
    private SystemGlobals systemGlobals;


	public void createWithIdMulti(Class engineDataClass, List<? extends Map<?, ?>> initialData) {
		getImpl().createMulti(engineDataClass.getName(), initialData);
	}


    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    void save(EngineObjectBase<E,D> obj, boolean immediate) {
        if (obj == null) {
            getLog().warn("save: no object specified to save");
            return;
        }
        // A non-immediate save writes nothing unless the engine is in save-immediate mode.
        if (!immediate && !isInSaveImmediateMode()) {
            return;
        }
        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().error("save: invalid class: "  + obj.getRawData().getClass());
            return;
        }

        // The object is written first; then every metadata value cache saves the values attached
        // to it.
        cache.save(obj);

        for (MetaDataValueCache<?, ?> mdvCache : metaDataValueCaches.values()) {
            mdvCache.saveTarget(obj);
        }
    }

    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E, D>> 
    void refresh(EngineObjectBase<E,D> obj) {
        if (obj == null) {
            getLog().warn("refresh: no object specified to refresh");
            return;
        }

        // Pending changes are written out first so the reload below reads current data instead of
        // discarding unsaved edits.
        saveAll();

        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().error("save: invalid class: "  + obj.getRawData().getClass());
            return;
        }

        // Metadata values for the object are dropped before the object itself is reloaded.
        purgeMetaDataCachesForTarget(obj);
        cache.refresh(obj);

    }
    
    
    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> void purgeFromCache(List<E> objs) {
        if (objs == null) {
            return;
        }
        
        // Null list entries are skipped. Metadata is purged even when no object cache matches the
        // class.
        for (E obj : objs) {
            if (obj == null) {
                continue;
            }
            
            DataObjectCache<E, D> cache = objectCaches.get(obj.getRawData().getClass());
            
            if (cache == null) {
                getLog().warn("No object cache found for " + obj.getRawData().getClass());
            } else {
                cache.purge(obj.getId());
            }
            
            purgeMetaDataCachesForTarget(obj);
        }
    }

    public static void refresh(List<? extends IEngineObject<?>> objs) {
        if (objs == null) {
            return;
        }
        
        for (IEngineObject<?> obj : objs) {
            if (obj == null) {
                continue;
            }
            
            obj.refresh();
        }
    }
    
    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    void deleteShallow(EngineObjectBase<E,D> obj) {
        if (obj == null) {
            getLog().warn("deleteShallow: no object specified to delete");
            return;
        }
        
        DataObjectCache<E,D> cache = objectCaches.get(obj.getRawData().getClass());
        if (cache == null) {
            getLog().warn("No object cache found for " + obj.getRawData().getClass());
        } else {
            cache.deleteShallow(obj);
        }
    }

    <E extends EngineObjectBase <E,D>, D extends DataObjectBase<E,D>>
    E[] createDisconnectedCopy(E ... obj) {
    	// Null or empty input is returned unchanged. A missing cache returns null instead.
    	if (obj == null || obj.length == 0) {
    		return obj;
    	}
    	// The cache is chosen from the first element alone, so all objects passed in must share
    	// one data class.
    	DataObjectCache<E,D> cache = objectCaches.get(obj[0].getRawData().getClass());
        if (cache == null) {
            getLog().warn("createDisconnectedCopy: No object cache found for " + obj[0].getRawData().getClass());
            return null;
        }
        return cache.copyObjects(obj);
    }

    List queryData(int maxResults, Query query) {
        return getImplData().query(maxResults, query);
    }

    Object[] queryDataSingleton(Query query) {
        List list = queryData(1, query);

        // Null means no row matched. Otherwise each row is expected to be an Object[].
        if (list.size() == 0) {
            return null;
        }

        return (Object[]) list.get(0);
    }

    Object queryDataScalar(Query query) {
        Object[] row = queryDataSingleton(query);
        // Null covers both no matching row and a row with no columns.
        if (row == null || row.length == 0) {
            return null;
        }
        return row[0];
    }

    public <E extends EngineObjectBase<E,D>, D extends DataObjectBase<E,D>>
    List<E> queryObjectsByIds(Class<D> engineDataClass, Collection<Integer> ids) {
        DataObjectCache<E,D> cache = objectCaches.get(engineDataClass);
        if (cache == null) {
            getLog().error("loadByData: invalid class: "  + engineDataClass);
            return null;
        }

        // The result follows the iteration order of the map from the cache, not the order of ids.
        // An unknown class yields null rather than an empty list.
        Map<Integer, E> objects = cache.loadObjectsByIds(ids);
        return new ArrayList<E>(objects.values());
    }

    private <E extends EngineObjectBase<E,D>, D extends DataObjectBase<E,D>>
    List<E> queryObjectsByIdsNoCache(Class<D> engineDataClass, Collection<Integer> ids) {
        Map<String, Object> criteria = Collections.singletonMap("id-in", (Object) ids);
        // The limit is one more than the number of ids. For example, with 150 ids the limit is
        // 151, so the truncation warning fires only if more rows came back than ids were asked
        // for.
        return queryObjectsSimple(engineDataClass, criteria, ids.size()+1);
    }

    /**
     * Finds the objects given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the list of objects found
     */
    public <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
    List<E> queryObjectsSimple(Class<D> engineDataClass, Map<?, ?> criteria, int maxResults) {
        Map<String, ?> implCriteria = engineImpl.correctMap(criteria);
        return queryObjectsSimpleCorrectMap(engineDataClass, implCriteria, maxResults);
    }

    /**
     * Finds the objects given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the list of objects found
     */
    private <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
    List<E> queryObjectsSimpleCorrectMap(Class<D> engineDataClass, Map criteria, int maxResults) {
        return loadByData(engineDataClass, queryObjectsSimpleWithLogging(engineDataClass.getName(), criteria, maxResults));
    }

    private List<Map<String, Object>> queryObjectsSimpleWithLogging(String clazz, Map<?, ?> criteria, int maxResults) {
        List<Map<String, Object>> result = getImpl().queryObjectsSimple(clazz, criteria, maxResults);
        // The warning fires only when the limit is at least 100 and the result filled it. Small
        // limits, such as the 1 used by queryDataSingleton, never log.
        if (result != null && maxResults >= 100 && result.size() >= maxResults) {
            log.warn("Limiting database result to " + maxResults + " records for query on " + clazz + " of " + Strings.getDebugString(criteria));
        }
        return result;
    }

    /**
     * Finds the distinct objects in the given column given the criteria provided.
     * @param engineDataClass whose implementation class is to be used to store the data for this class.
     * @param criteria search criteria to be applied to the query
     * @return the set of objects found
     */
    @SuppressWarnings("unused")
    private Set queryDistinctColumnCorrectMap(Class engineDataClass, Map criteria, String column, int maxResults) {
        Iterator<Map<String, Object>> iter = getObjectDataIterator(engineDataClass, criteria);

        HashSet hits = new HashSet();
        // maxResults caps the number of distinct values collected, not the number of rows read. A
        // missing column counts as a single null value.
        while (hits.size() < maxResults && iter.hasNext()) {
            Map<String, Object> data = iter.next();
            hits.add(data.get(column));
        }

        return hits;
    }

    @SuppressWarnings("unused")
    private int queryDistinctColumnCountCorrectMap(Class engineDataClass, Map criteria, String column) {
        Iterator iter = getObjectDataIterator(engineDataClass, criteria);

        HashSet hits = new HashSet();
        while (iter.hasNext()) {
            Map data = (Map) iter.next();
            hits.add(data.get(column));
        }
        return hits.size();
    }

    Query createQuerySimple(Class engineDataClass, Map criteria) {
        DataObjectCache cache = objectCaches.get(engineDataClass);
        if (cache == null) {
            log.fatal("unknown class for createQuerySimple: " + engineDataClass.getName());
            log.info(Strings.getDebugString(objectCaches.keySet()));
            return null;
        }

        return cache.createQuerySimple(criteria);
    }


    /**
     * Determines the count of the objects of the specified class satisfying the criteria. No object instances
     * are instantiated during this call.
     *
     * @param engineDataClass of the instances to count
     * @param criteria to restrict the number of objects counted.
     * @return the count of instances satisfying the criteria.
     */
    public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass, Map criteria) {
        if (getImplData() != null) {
            try {
                List result = getImpl().queryObjectsSimple(engineDataClass.getName(), criteria, -99999);
                // The count is read from the "n" entry of the first row. An empty result or a
                // missing "n" is turned into an exception and handled below.
                if (result != null && result.size() != 0) {
                    Map row = (Map) result.get(0);
                    Number count = (Number) row.get("n");
                    if (count != null) {
                        return count.intValue();
                    }
                }
                throw new Exception("Illegal result: " + Strings.getDebugString(result));
            } catch (Exception e) {
                log.error("cannot load rows in " + engineDataClass.getName() + " with " + Strings.getDebugString(criteria), e);
                return 0;
            }
        } else {
            // With no data store, the count is produced by paging through every matching row,
            // which costs one query per 300 rows.
            Iterator iter = getObjectDataIterator(engineDataClass, criteria);
            int numRows = 0;
            while (iter.hasNext()) {
                iter.next();
                numRows++;
            }
            return numRows;
        }
    }

    /**
     * Determines the count of the objects in the backing store of the specified class.
     * No object instances are instantiated during this call.
     *
     * @param engineDataClass of the instances to count
     * @return the count of instances
     */
    public int getObjectDataCount(Class<? extends DataObjectBase> engineDataClass) {
        return getObjectDataCount(engineDataClass, new HashMap());
    }

    /**
     * Retrieves an iterator for the object data of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     * @return iterator for object data of engineDataClass
     */
    public Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria) {
        return getObjectDataIterator(engineDataClass, criteria, ObjectIdOrdering.ASCENDING, 300);
    }

    enum ObjectIdOrdering {
        ASCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                criteria.put("id-greaterthan", lastId);
                criteria.put("sort1-asc", 0);
            }

            int getLatestId(int currentLatest, int proposedLatest) {
                return Math.max(currentLatest, proposedLatest);
            }
        },
        DESCENDING {
            void setFilterAndOrder(Map<String, Object> criteria, int lastId) {
                // A lastId of 0 means nothing has been read yet, so the first descending query has
                // no upper bound and starts at the highest id.
                if (lastId > 0) {
                    criteria.put("id-lessthan", lastId);
                }
                criteria.put("sort1_desc", 0);
            }

            int getLatestId(int currentLatest, int proposedLatest) {
                // The first row sets the bound. After that the smallest id seen wins. For example,
                // a batch of ids 900 down to 601 leaves lastId at 601, and the next query asks for
                // id < 601.
                if (currentLatest == 0) {
                    return proposedLatest;
                } else {
                    return Math.min(currentLatest, proposedLatest);
                }
            }
        };

        abstract void setFilterAndOrder(Map<String, Object> criteria, int lastId);

        abstract int getLatestId(int currentLatest, int proposedLatest);
    }

    /**
     * Retrieves an iterator for the object data of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     * @param batchFetchSize  the number of rows to fetch from the database at once.
     * @return iterator for object data of engineDataClass
     */
    Iterator<Map<String, Object>> getObjectDataIterator(Class engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
        // The caller's criteria are copied because the iterator overwrites its id and sort entries
        // on every refill.
        Map implCriteria = engineImpl.createMap(criteria.size() * 2);
        implCriteria.putAll(criteria);
        return new ObjectDataIterator(this, engineDataClass.getName(), implCriteria, ordering, batchFetchSize);
    }

    private static class ObjectDataIterator implements Iterator<Map<String, Object>> {

        private final FastQueue<Map<String, Object>> mapQueue;
        private final Engine engine;
        private final String engineDataClass;
        private final Map criteriaCorrectMap;
        private int lastId;
        private final ObjectIdOrdering ordering;

        public ObjectDataIterator(Engine engine, String engineDataClass, Map criteriaCorrectMap, ObjectIdOrdering ordering, int fetchSize) {
            this.engine = engine;
            this.engineDataClass = engineDataClass;
            this.criteriaCorrectMap = criteriaCorrectMap;

            this.mapQueue = new FastQueue<Map<String, Object>>(fetchSize);
            this.ordering = ordering;
        }

        public boolean hasNext() {
            refillQueue();
            return mapQueue.size() > 0;
        }

        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return mapQueue.dequeue();
        }

        public void remove() {
            throw new UnsupportedOperationException(ObjectDataIterator.class.getName() + ".remove()");
        }

        @SuppressWarnings("unchecked")
        private void refillQueue() {
            // The database is only hit once the queue has drained. A refill that returns no rows
            // leaves the queue empty, and that is what ends the iteration.
            if (mapQueue.size() == 0) {
                // queue empty, refill
                ordering.setFilterAndOrder(criteriaCorrectMap, lastId);

                // Paging works by id rather than by offset. Each query asks for at most one
                // queue's worth of rows past the last id seen. For example, with ascending order
                // and a batch size of 300, the first query asks for id > 0. If that returns ids
                // 1..300, lastId becomes 300 and the next query asks for id > 300.
                List rows = engine.getImpl().queryObjectsSimple(engineDataClass, criteriaCorrectMap, mapQueue.capacity());
                Iterator iterRow = rows.iterator();
                // lastId only advances for rows that are actually enqueued, so a row cut off by
                // the capacity check is fetched again by the next query rather than skipped.
                while (mapQueue.size() < mapQueue.capacity() && iterRow.hasNext()) {
                    Map<String, Object> row = (Map<String, Object>) iterRow.next();
                    // Every row must carry a numeric "id"; a row without one fails here with a
                    // NullPointerException.
                    Number rowId = (Number) row.get("id");
                    lastId = ordering.getLatestId(lastId, rowId.intValue());

                    mapQueue.enqueue(row);
                }
            }
        }
    }


    /**
     * Retrieves an iterator for the objects of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineDataClass whose implementation class is to be used to retrieve the data
     * @param criteria        to restrict the iterated objects are required to satisfy
     */
    static <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>>
    Iterator<E> getObjectIterator(Engine engine, Class<D> engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
        // Same copy as getObjectDataIterator, so the caller's map is never touched by paging.
        Map implCriteria = engine.engineImpl.createMap(criteria.size() * 2);
        implCriteria.putAll(criteria);
        return new ObjectFromDataIterator<D, E>(engine, engineDataClass, implCriteria, ordering, batchFetchSize);
    }

    /**
     * Retrieves an Iterable for the objects of the implementation class for <code>engineDataClass</code>.
     *
     * @param engineObjectClass the type of objects to iterate over
     * @param criteria          to restrict the iterated objects are required to satisfy
     */
    public static <D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>>
    Iterable<E> getObjectIterable(Engine engine, Class<D> engineObjectClass, Map criteria) {
        Iterator<E> objectIterator = Engine.getObjectIterator(engine, engineObjectClass, criteria, ObjectIdOrdering.ASCENDING, 300);
        return new IterableIterator<E>(objectIterator);
    }

    private static class ObjectFromDataIterator<D extends DataObjectBase<E, D>, E extends EngineObjectBase<E, D>> implements Iterator<E> {

        private final Engine engine;
        private final ObjectDataIterator iter;
        private final Class<D> engineDataClass;

        protected ObjectFromDataIterator(Engine engine, Class<D> engineDataClass, Map criteria, ObjectIdOrdering ordering, int batchFetchSize) {
            this.engine = engine;
            this.engineDataClass = engineDataClass;
            iter = new ObjectDataIterator(engine, engineDataClass.getName(), criteria, ordering, batchFetchSize);
        }

        public E next() {
            Map<String, Object> data = iter.next();
            // Each row is turned into an object one at a time. An empty load breaks the
            // expectation of one object per row.
            List<E> objs = engine.loadByData(engineDataClass, Collections.singletonList(data));
            if (objs.isEmpty()) {
                throw new AssertionError("loadByData didn't return any values");
            }
            return objs.get(0);
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public void remove() {
            // The underlying iterator does not support removal, so this always throws.
            iter.remove();
        }
    }

    /**
     * Creates an iterator for the data of the array of objects specified.
     *
     * @return iterator for data of objects specified
     */
    public Iterator<Map<String, Object>> getObjectDataIterator(IEngineObject[] objects) {
        return new ObjectDataArrayIterator(objects);
    }

    private static class ObjectDataArrayIterator implements Iterator<Map<String, Object>> {

        private final IEngineObject[] objects;
        private int nextIdx;

        public ObjectDataArrayIterator(IEngineObject[] objects) {
            this.objects = objects;
            nextIdx = 0;
        }

        public boolean hasNext() {
            return nextIdx < objects.length;
        }

        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            IEngineObject obj = objects[nextIdx++];
            // Each call builds a fresh map from the object's raw data, so changes to it do not
            // reach the object.
            Map<String, Object> data = new HashMap<String, Object>();
            obj.getRawData().toMap(data);
            return data;
        }

        public void remove() {
            throw new UnsupportedOperationException(ObjectDataArrayIterator.class.getName() + ".remove()");
        }
    }

    public void purgeCaches(boolean includeStatics) {
        getLog().debug("purgeCaches(" + includeStatics + ")");
        // Unsaved changes are written before the caches are cleared, so a purge does not lose
        // them.
        saveAll();
        // Clearing this forces the globals to be loaded again on next use.
        systemGlobals = null;
        if (includeStatics) {
            purgeVersionCaches();
            purgeMetaDataCaches();
            purgeScmCache();
            possibleReviewParticipantsCache.clear();
        }

        for (Iterator iter = objectCaches.values().iterator(); iter.hasNext();) {
            DataObjectCache cache = (DataObjectCache) iter.next();
            cache.purge(includeStatics);
        }
    }

    /**
     * Has any static object changed.
     *
     * @return <code>true</code> if a static object has changed, false otherwise
     */
    public boolean hasChangedStaticObject() {
        for (DataObjectCache cache : objectCaches.values()) {
            // Only non-dynamic caches count as static objects.
            if (cache.isDynamic) {
                continue;
            }
            if (cache.hadChange) {
                return true;
            }
        }
        return false;
    }

    public int getNumCachedObjects() {
        int total = 0;

        for (DataObjectCache cache : objectCaches.values()) {
            total += cache.getNumCachedObjects();
        }

        return total;
    }

    public void refreshViews() {
        // Views can only be refreshed where a local data store exists.
        if (getImplData() != null) {
            getImplData().getStoredProcedures().refreshViews();
            return;
        } else {
            throw new IllegalStateException("refreshViews() is not supported client-side");
        }
    }

    public void saveMulti(ContentBlob blob) throws IOException {
        // Through a proxy, the whole blob is uploaded in one call.
        if (getImplProxy() != null) {
            getImplProxy().uploadMulti(blob);
            return;
        }

        ILargeObjectStore store = getLargeObjectStore();

        // Content is keyed by md5, and keys already present in the store are not written again.
        for (String md5 : blob.keys()) {
            if (!store.exists(md5)) {
                store.save(md5, blob.stream(md5), new NullProgressMonitor());
            }
        }
    }

    private void forceLazyCalls() {
        if (getImplProxy() == null) {
            return;
        }
        getImplProxy().forceLazyCalls();
    }

    public void saveAll() {
        // Queued proxy calls are sent before the caches write, then the data store is flushed
        // last.
        forceLazyCalls();
        getLog().debug("save all");

        for (DataObjectCache cache : objectCaches.values()) {
            cache.saveAll();
        }

        if (engineData != null) {
            engineData.flush();
        }
    }

    public void close(boolean successful) {
        getLog().debug("close");

        if (engineData != null) {
            engineData.close(successful);
        }
    }

    public Map getConnectionInfo() {
        Map result = engineImpl.createMap();
        engineImpl.getInfo(result);
        return result;
    }

    public DatabaseCondition getDatabaseCondition() {

        if (engineData == null) {
            return DatabaseCondition.NOT_APPLICABLE;
        }

        int dbVersion = SystemGlobals.getDataVersion(this);
        // A version below 1 means the store was never set up. Any other version than the expected
        // one, older or newer, is reported as needing an upgrade.
        if (dbVersion < 1) {
            return DatabaseCondition.NOT_INITIALIZED;
        } else if (dbVersion != 829) {
            LicenseCode license = LicenseManager.getStoredLicenseCodeBootstrapped(this);
            // An upgrade the stored license does not allow is reported separately from a plain
            // upgrade.
            if (license != null && license.checkIllegalUpgrade() != null) {
                return DatabaseCondition.NEEDS_UPGRADE_BUT_NOT_LICENSED;
            }
            return DatabaseCondition.NEEDS_UPGRADE;
        } else {
            return DatabaseCondition.READY;
        }
    }

    public boolean upgradeDataStore(boolean fromScratch) throws Exception {
        getLog().info("upgradeDataStore(" + fromScratch + ")");

        // All caches, static ones included, are cleared before upgrading, so nothing cached from
        // the old layout survives.
        purgeCaches(true);

        if (engineData != null) {
            return SystemGlobals.upgradeSystem(this, fromScratch);
        } else {
            return engineProxy.upgradeDataStore(fromScratch);
        }
    }

    Activity activityCreate(Review review, User user, int startSecs, int initialDuration, Character code) {
        ActivityData data = new ActivityData();
        data.initialize(review, user, startSecs, initialDuration, code);
        return loadEngineObjectById(Activity.class, createHelper(data));
    }

    public Long activityTotalDuration(Date startDate, Date endDate, Character code) {
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        return sp.queryActivityTotalDuration(startDate, endDate, code);
    }

    public List<Activity> activitiesFind(int maxResults, Review review, User user, Character code) {
        Map<String, Object> criteria = engineImpl.createMap();
        // Null arguments add no filter; with all three null every activity matches up to
        // maxResults.
        if (review != null) {
            criteria.put("reviewId", getId(review));
        }
        if (user != null) {
            criteria.put("userId", getId(user));
        }
        if (code != null) {
            criteria.put("code", code);
        }
        return queryObjectsSimpleCorrectMap(ActivityData.class, criteria, maxResults);
    }

    public void appStateLogCurrentState() {
        // This runs only where a local data store exists.
        if (getImplData() == null) {
            throw new IllegalStateException("cannot invoke client-side");
        }

        AppStateData data = new AppStateData();
        data.initializeFromCurrentManagerSettings();

        createHelper(data);
    }

    Assignment assignmentCreate(Review review, User user, GroupDescription poolGroup, Role role) {
        // Every violated argument is collected into one message before throwing.
        if (review == null || (user == null && poolGroup == null) || role == null) {
            StringBuilder sb = new StringBuilder();
            if (review == null) {
                sb.append("Review must not be null");
            }
            if (user == null && poolGroup == null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("User and Review Pool Group must not both be null");
            }
            if (role == null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Role must not be null");
            }

            throw new IllegalArgumentException(sb.toString());
        }

        AssignmentData data = new AssignmentData();
        data.initialize(review, user, poolGroup, role);
        return loadEngineObjectById(Assignment.class, createHelper(data));
    }

    /**
     * Pool assignments, which have no user, and assignments that are not legal are excluded.
     */
    private static final Predicate<Assignment> PREDICATE_IS_REGULAR_ASSIGNMENT = new Predicate<Assignment>() {
        public boolean apply(Assignment assignment) {
            return assignment.isLegalAssignment() && (assignment.getUser() != null);
        }
    };

    public List<Assignment> assignmentsFind(
            int maxResults, Review review, User user) {
        // Filtering happens after the query limit is applied, so fewer than maxResults assignments
        // may be returned.
        return Lists.newArrayList(Iterables.filter(
                assignmentsFindRaw(maxResults, review, user, null, null, false),
                PREDICATE_IS_REGULAR_ASSIGNMENT
        ));
    }







    // ************************************************************************
    //
    //                      Assignments
    //
    // ************************************************************************

    /**
     * Find only legal assignment objects.
     */
    public List<Assignment> assignmentsFindExtended(int maxReturnSize, Review review, User user, AssignmentState actionCode, boolean sortNewestFirst)
    {
        // The legality filter runs after the query has applied maxReturnSize, so fewer than
        // maxReturnSize results can come back even when more legal assignments exist.
        return Lists.newArrayList(Iterables.filter(assignmentsFindRaw(maxReturnSize, review, user, actionCode, null, sortNewestFirst), PREDICATE_IS_LEGAL_ASSIGNMENT));
    }

    private List<Assignment> assignmentsFindRaw(int maxReturnSize, Review review, User user, AssignmentState actionCode, GroupDescription group, boolean sortNewestFirst)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        if (review != null)
            criteria.put("reviewId", getId(review));
        if (user != null)
            criteria.put("userId", getId(user));
        if (actionCode != null)
            criteria.put("actionCode", actionCode.toCharacter());
        if (group != null)
            criteria.put("poolGroupId", getId(group));
        if (sortNewestFirst)
            criteria.put(QUERY_CRITERIA_SORT_DESC, 0);

        return queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxReturnSize);
    }

    List<Assignment> assignmentsFindForSigning(User user, int maxReturnSize)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      Phase.COMPLETED,
                                      user,
                                      null,
                                      SignatureStatus.UNSIGNED,
                                      Todo.Action.SIGN_REVIEWED_MATERIALS,
                                      Todo.Status.OPEN,
                                      false,
                                      null,
                                      null,
                                      false);
    }

    public List<Assignment> assignmentsFindByPhase(int maxReturnSize, Phase phase, User user, AssignmentState assignmentTypeCode)
    {
        // With no phase, this uses the criteria query and keeps only legal assignments that have a
        // user. With a phase, it goes through the stored procedure, which works only on the
        // server, and no filter is applied here.
        if (phase == null)
        {
            return Lists.newArrayList(Iterables.filter(assignmentsFindRaw(maxReturnSize, null, user, assignmentTypeCode, null, false), PREDICATE_IS_REGULAR_ASSIGNMENT));
        }
        else
            return assignmentsFindGeneral(maxReturnSize, phase, user, assignmentTypeCode, null, false, null, null, false);
    }

    public List<Assignment> assignmentsFindStalled(int maxReturnSize, Phase phase, AssignmentState assignmentTypeCode,
                                                   boolean onlyHoldsUpReview, Date noCommentsSinceDate,
                                                   Date noNotificationsSinceDate, boolean listOldestFirst)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      phase,
                                      null,
                                      assignmentTypeCode,
                                      null,
                                      onlyHoldsUpReview,
                                      noCommentsSinceDate,
                                      noNotificationsSinceDate,
                                      listOldestFirst);
    }

    /**
     * Finds assignments, as assignmentsFindStalled does, of reviews whose deadline is still ahead
     * but at most <code>approachingMillis</code> away.
     */
    public List<Assignment> assignmentsFindApprochingDeadline(int maxReturnSize, Phase phase, AssignmentState assignmentTypeCode,
                                                              boolean onlyHoldsUpReview, Date noNotificationsSinceDate,
                                                              boolean listOldestFirst, long approachingMillis)
    {
        long now = System.currentTimeMillis();
        List<Assignment> result = new ArrayList<Assignment>();
        for (Assignment assignment : assignmentsFindGeneral(maxReturnSize, phase, null, assignmentTypeCode, null,
                onlyHoldsUpReview, null, noNotificationsSinceDate, listOldestFirst))
        {
            Date deadline = assignment.getReview().getDeadline();
            if (deadline != null && deadline.getTime() > now && deadline.getTime() - now <= approachingMillis)
            {
                result.add(assignment);
            }
        }
        return result;
    }

    // utility for assignmentsFindByPhase and assignmentsFindStalled
    private List<Assignment> assignmentsFindGeneral(int maxReturnSize,
                                                    Phase phase,
                                                    User user,
                                                    AssignmentState assignmentTypeCode,
                                                    SignatureStatus signatureStatus,
                                                    boolean onlyHoldsUpReview,
                                                    Date noCommentsSinceDate,
                                                    Date noNotificationsSinceDate,
                                                    boolean listOldestFirst)
    {
        return assignmentsFindGeneral(maxReturnSize,
                                      phase,
                                      user,
                                      assignmentTypeCode,
                                      null,
                                      null,
                                      null,
                                      onlyHoldsUpReview,
                                      noCommentsSinceDate,
                                      noNotificationsSinceDate,
                                      listOldestFirst);

    }

    // server-side assignment query through the stored procedures
    private List<Assignment> assignmentsFindGeneral(int maxReturnSize,
                                                    Phase phase,
                                                    User user,
                                                    AssignmentState assignmentTypeCode,
                                                    SignatureStatus signatureStatus,
                                                    Todo.Action todoAction,
                                                    Todo.Status todoStatus,
                                                    boolean onlyHoldsUpReview,
                                                    Date noCommentsSinceDate,
                                                    Date noNotificationsSinceDate,
                                                    boolean listOldestFirst)
    {
        // Without engineData (client side), this logs and returns an empty list instead of
        // throwing. assignmentsFindForActionItems throws in the same situation.
        if (engineData == null)
        {
            log.error("calling complex assignmentsFind() from client not supported!");
            return Collections.emptyList();
        }

        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        IQueryResultStream queryResults = storedProcedures.queryAssignments(maxReturnSize,
                                        phase == null ? null : phase.getDbCode(),
                                        user == null ? null : user.getId(),
                                        assignmentTypeCode,
                                        signatureStatus,
                                        todoAction,
                                        todoStatus,
                                        onlyHoldsUpReview,
                                        noCommentsSinceDate,
                                        noNotificationsSinceDate,
                                        listOldestFirst);
        List<Object[]> rows = QueryResultStreamUtils.resultsToList(queryResults);
        ArrayList<Assignment> result = new ArrayList<Assignment>(rows.size());
        for (Object[] row : rows)
        {
            // The first column is the assignment id. Going through Number accepts whatever numeric
            // type the stream returns. Each row loads its own Assignment.
            int id = ((Number) row[0]).intValue();
            result.add(loadEngineObjectById(Assignment.class, id));
        }

        return result;
    }

    /**
     * Used to populate action items. NOT a general query through assignments
     */
    List<Assignment> assignmentsFindForActionItems(int maxResults, User user)
    {
        if (getImplData() == null) {
            throw new IllegalStateException("assignmentsFindForActionItems() can only be called on the server");
        }
        if (user == null) {
            throw new IllegalArgumentException("assignmentsFindForActionItems() requires a non-null user");
        }
        return queryObjectsByIds(AssignmentData.class,
                QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryAssignmentDataForActionItems(maxResults, user.getId())));
    }

    /**
     * Finds recent role/user pairs.
     */
    public List<Pair<Role, User>> assignmentsRecent(int max, User otherUser, ReviewTemplate template, GroupDescription groupDescription)
    {
        // The all-users group is treated as no group filter at all.
        if (groupDescription != null && GroupDescription.GroupType.ALL_USERS == groupDescription.getType())
            groupDescription = null;

        List<Object[]> rows;
        // Each row holds a role id in column 0 and a user id in column 1. On the server path,
        // otherUser must be non-null because its id is read directly.
        if (getImplProxy() != null)
        {   // our code is running on the client
            rows = getImplProxy().assignmentsRecentIds(max, otherUser, template, groupDescription);
        }
        else
        {
            ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
            IQueryResultStream queryResults = sp.queryAssignmentsRecent(max, otherUser.getId(), template, groupDescription);
            rows = QueryResultStreamUtils.resultsToList(queryResults);
        }
        List<Pair<Role, User>> results = new ArrayList<Pair<Role, User>>(rows.size());
        for (Object[] row : rows)
        {
            results.add(Pair.of(Engine.this.loadEngineObjectById(Role.class, ((Number) row[0]).intValue()),
                    Engine.this.loadEngineObjectById(User.class, ((Number) row[1]).intValue())));
        }

        return results;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Review Pools
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * If 'group' != null, then find the assignments for that group, otherwise find all
     * If 'assigned' == true, find the assignments that are already assigned
     * Whereas, if the 'assigned' == false, find the assignments not yet assigned
     */
    public List<Assignment> assignmentsFindReviewPools(GroupDescription group,
                                                                 boolean assigned, int maxResults)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        // With no group, this matches any assignment whose pool group id is above 0, i.e. pooled
        // assignments of every group.
        if (group == null)
            criteria.put("poolGroupId-greaterthan", 0);
        else
            criteria.put("poolGroupId", getId(group));
        // A user id of 0 marks a pool assignment that nobody has taken yet.
        if (assigned)
            criteria.put("userId-greaterthan", 0);
        else
            criteria.put("userId", 0);
        criteria.put(QUERY_CRITERIA_SORT_DESC, 0);

        return queryObjectsSimpleCorrectMap(AssignmentData.class, criteria, maxResults);
    }

    //==============================================================================================================//
    //                                                                                                              //
    //              Checklist                                                                //
    //                                                                                                              //
    //==============================================================================================================//

    public List<ChecklistItem> getItemsForChecklist(Checklist checklist)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("checklistId", getId(checklist));
        // At most 1000 items are read. They are sorted by id so callers get a stable order.
        List<ChecklistItem> items = queryObjectsSimpleCorrectMap(ChecklistItemData.class, criteria, 1000);

        Collections.sort(items, new Comparator<ChecklistItem>()
        {
            public int compare(ChecklistItem o1, ChecklistItem o2)
            {
                return o1.getId().compareTo(o2.getId());
            }
        });
        return items;
    }

    public List<ReviewChecklistItem> getReviewChecklistItems(Review review)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("reviewId", getId(review));
        List<ReviewChecklistItem> items = queryObjectsSimpleCorrectMap(ReviewChecklistItemData.class, criteria, 1000);

        Collections.sort(items, new Comparator<ReviewChecklistItem>()
        {
            public int compare(ReviewChecklistItem o1, ReviewChecklistItem o2)
            {
                return o1.getId().compareTo(o2.getId());
            }
        });
        return items;
    }

    public List<ReviewChecklistEvent> getReviewChecklistEvents(Review review)
    {
        Map<String, Object> criteria = engineImpl.createMap();
        criteria.put("reviewId", getId(review));
        List<ReviewChecklistEvent> items = queryObjectsSimpleCorrectMap(ReviewChecklistEventData.class, criteria, 1000);

        // Events are ordered by modification time, oldest first.
        Collections.sort(items, new Comparator<ReviewChecklistEvent>()
        {
            public int compare(ReviewChecklistEvent o1, ReviewChecklistEvent o2)
            {
                return o1.getDateModified().compareTo(o2.getDateModified());
            }
        });
        return items;
    }

    public Checklist checklistCreate(String title, String description, List<String> checklistItems)
    {
        ChecklistData checklistData = new ChecklistData();
        checklistData.initialize(title, description);
        Integer checklistId = createHelper(checklistData);
        Checklist checklist = loadEngineObjectById(Checklist.class, checklistId);

        // The new checklist has no items yet, so the delete step inside setItemsForChecklist
        // removes nothing here. checklistItems must be non-null; an empty list leaves the
        // checklist with no items.
        setItemsForChecklist(checklist, checklistItems);
        return checklist;
    }

    public void setItemsForChecklist(Checklist checklist, List<String> checklistItems)
    {
        // This is a full replace: all existing items are deleted and one item is created per
        // string. Item ids therefore change on every call.
        List<ChecklistItem> oldItems = getItemsForChecklist(checklist);
        DataModelUtils.delete(oldItems);
        for (String item : checklistItems)
        {
            ChecklistItemData itemData = new ChecklistItemData();
            itemData.initialize(item, checklist.getId());
            createHelper(itemData);
        }
    }

    public void saveReviewChecklist(Review review)
    {
        // remove old items from DB
        List<ReviewChecklistItem> oldItems = review.getChecklistItems();
        if (null != oldItems)
            DataModelUtils.delete(oldItems);

        // create items from template's checklist
        Checklist checklist = review.getTemplate().getCheckList();

        // A template without a checklist leaves the review with an empty checklist name and no
        // items.
        if (checklist == null)
        {
            review.setChecklistName("");
            return;
        }

        review.setChecklistName(checklist.getTitle());

        List<ChecklistItem> checklistItems = getItemsForChecklist(checklist);
        for (ChecklistItem item : checklistItems)
        {
            ReviewChecklistItemData reviewItem = new ReviewChecklistItemData();
            reviewItem.initialize(review.getId(), item.getItemName());
            createHelper(reviewItem);
        }
    }

    public ReviewChecklistEvent createChecklistEvent(ReviewChecklistItem checklistItem, User actor)
    {
        ReviewChecklistEventData checklistEventData = new ReviewChecklistEventData();
        // An item that has never been modified is recorded with the current time.
        Date eventDate = checklistItem.getDateModified() != null ? checklistItem.getDateModified() : new Date();
        checklistEventData.initialize(checklistItem.getReview().getId(), checklistItem.isChecked(), eventDate, actor.getId(), checklistItem.getTitle());
        Integer checklistEventId = createHelper(checklistEventData);
        return loadEngineObjectById(ReviewChecklistEvent.class, checklistEventId);
    }

    public List<Checklist> checklistsFind(boolean activeOnly, int maxResults)
    {
        Map criteria = engineImpl.createMap();
        // Flags are stored as the one-character string "Y".
        if (activeOnly)
            criteria.put("enabled", CHAR_Y.toString());
        criteria.put("sort1-asc", 0);

        return queryObjectsSimpleCorrectMap(ChecklistData.class, criteria, maxResults);
    }

    public boolean doesEnabledChecklistNameAlreadyExist(String checklistName)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("enabled", CHAR_Y.toString());
        criteria.put("title", checklistName);

        // A limit of 1 is enough to test for existence.
        List<Checklist> checklists = queryObjectsSimpleCorrectMap(ChecklistData.class, criteria, 1);
        return !checklists.isEmpty();
    }

    public List<ReviewTemplate> getTemplatesUsingChecklist(boolean activeOnly, Checklist checklist)
    {
        Map criteria = engineImpl.createMap();
        if (activeOnly)
            criteria.put("active", CHAR_Y.toString());
        // The checklist id is passed as a string, and at most 100 templates are returned.
        criteria.put("checklistId", checklist.getId().toString());

        return queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, 100);
    }

    public Changelist changelistCreate(String scmIdentifier,
                                       Scm scm,
                                       String localGuid,
                                       Date date,
                                       String author,
                                       String comment)
    {
        return changelistCreate(scmIdentifier, scm, localGuid, date, author, comment, null);
    }

    public Changelist changelistCreate(String scmIdentifier,
                                       Scm scm,
                                       String localGuid,
                                       Date date,
                                       String author,
                                       String comment,
                                       String hostGuid)
    {
        // A missing host guid defaults to this engine's own.
        if (hostGuid == null)
            hostGuid = engineImpl.getHostGuid();

        // The comment is capped at 16384 by getLimitedLengthString before either path stores it.
        comment = Strings.getLimitedLengthString(comment, 16384);

        ChangelistData data = new ChangelistData();
        data.initialize(scmIdentifier, scm, localGuid, date, author, comment, hostGuid);
        // On the client, the record is created through the proxy from the fields that initialize()
        // set. refresh() then pulls the stored state into the loaded object.
        if (engineProxy != null)
        {
            Changelist changelist = loadEngineObjectById(Changelist.class,
                                      engineProxy.changelistCreate(data.scmIdentifier,
                                                           data.scmId,
                                                           data.localGuid,
                                                           data.date,
                                                           data.author,
                                                           data.comment,
                                                           data.hostGuid));
            changelist.refresh();
            return changelist;
        }

        return loadEngineObjectById(Changelist.class, createHelper(data));
    }

    // false if the date falls exactly on midnight in UTC or in the default time zone
    static boolean hasTimeComponentAnyTimezone(Date date)
    {
        // 86400000 is the number of milliseconds in a day. An instant that divides evenly by it is
        // exactly midnight UTC, for example 172800000 (two days).
        if (date.getTime() % 86400000L == 0)
            return false;
        // Adding the default zone's offset shifts the instant to local wall-clock time. With an
        // offset of -18000000, the instant 18000000 gives 0, which is local midnight, so this
        // returns false.
        if ((date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) % 86400000L == 0)
            return false;
        return true;
    }

// ------------------------------ FIELDS ------------------------------

    private static final ConcurrentHashMap<Integer, Object> pageCoordinateLockMap = new ConcurrentHashMap<Integer, Object>();

    /**
     * Stored as a string in criteria, never as a Character.
     */
    public static final Character CHAR_Y = 'Y';

    private static final Predicate<Assignment> PREDICATE_IS_LEGAL_ASSIGNMENT = new Predicate<Assignment>()
    {
        @Override
        public boolean apply(Assignment assignment)
        {
            return assignment.isLegalAssignment();
        }
    };

// ---------------------- Changelists

    /**
     *
     * @param scmIdentifier
     * @return all Changelist associated with a given scm identifier
     */
    public Iterable<Changelist> changelistsFind(String scmIdentifier) {
        // Unlike the overload below, there is no result limit here.
        return getObjectIterable(this, ChangelistData.class, Collections.singletonMap("scmIdentifier", scmIdentifier));
    }

    public List<Changelist> changelistsFind(int maxReturnSize,
                                            Scm scm,
                                            String scmIdentifier,
                                            String localGuid,
                                            Date date,
                                            String author,
                                            String comment)
    {
        // This only warns; the query still runs with whatever criteria are given.
        if (scm == null && StringUtils.isBlank(localGuid))
            log.warn("changelistsFind called with neither scm nor local guid.  Results are ambiguous.");

        // Only non-null arguments become criteria. With all of them null, any changelist matches.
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

        return queryObjectsSimpleCorrectMap(ChangelistData.class, criteria, maxReturnSize);
    }

    public Changelist changelistByLocalGuid(String localGuid)
    {
        // The query is capped at 1, so a size of 1 means at least one match, and this returns one
        // of them.
        List<Changelist> hits = changelistsFind(1, null, null, localGuid, null, null, null);
        return hits.size() == 1 ? hits.get(0) : null;
    }

    /**
     * Changes the scmIdentifier of the changelists that belong to the given SCM's configuration
     */
    public void changelistScmIdentifierUpdate(Scm exemplarScm, String oldScmId, String newScmId)
    {
        // On the client, the whole update is carried out by the server, and nothing is changed
        // locally.
        if (getImplProxy() != null) {
            getImplProxy().changelistScmIdentifierUpdate(exemplarScm, oldScmId, newScmId);
            return;
        }

        ScmConfig scmConfig = exemplarScm.getScmConfig();
        if (scmConfig == null)
            throw new DataModelException("The provided SCM (" + exemplarScm.getConfigurationSummary() + ") does not have a matching Server Side SCM Configuration");

        // Updating affected changelists
        List<Changelist> updatedChanges = new ArrayList<Changelist>();
        // Identifiers are changed while scanning, but saved only after the scan ends. Only
        // changelists whose SCM is associated with the exemplar's server configuration are
        // touched.
        for (Changelist change : changelistsFind(oldScmId)) {
            if (change.getScm().isAssociatedWith(scmConfig)) {
                change.setScmIdentifier(newScmId);
                updatedChanges.add(change);
                log.info("Updated scmIdentifier from '" + oldScmId + "' to '" + newScmId + "' on " + change);
            }
        }

        for (Changelist change : updatedChanges)
             change.save(true);

        // Saved changelists are dropped from the cache so that later loads read their new
        // identifier.
        purgeFromCache(updatedChanges);
    }

    public Integer getInitialVersion(Review review, Version version)
    {
        Integer initialVersionId = null;
        // A null review is logged, and null is returned instead of throwing.
        if (review != null)
        {
            LogicalFileHistory hx = review.getCanonicalLogicalFileHistory(version);
            initialVersionId = hx.getInitial().getId();
        }
        else
            log.error("Review is null while creating pageCoordinate record");
        return initialVersionId;
    }

    /**
     * Given the inital version Id , get the next pin number
     *
     * @param initialVersionId
     */
    private int getNextPinNumber(int initialVersionId) {
        // On the client this logs and returns 0, so a pin created there gets number 0.
        if (engineData == null)
        {
            log.error("calling pageCoordinateGetBiggestPinNumber() from client not supported!");
            return 0;
        }
        ICollaboratorStoredProcedures storedProcedures = engineData.getStoredProcedures();
        // No existing pin gives null, so the first pin becomes 1. A largest pin of 4 gives 5.
        Integer pinNumber = storedProcedures.queryLargestPinNumber(initialVersionId);
        if (pinNumber == null)
            pinNumber = 0;
        pinNumber += 1;

        return pinNumber;
    }

    PageCoordinate pageCoordinateCreate(Review review, Version version, Integer page,
                                                          Integer xPos, Integer yPos, Integer initialVersionId) {
        // initialVersionId must be non-null, because ConcurrentHashMap rejects null keys.
        // putIfAbsent keeps only the first lock object, so all callers for the same initial
        // version synchronize on the same object.
        pageCoordinateLockMap.putIfAbsent(initialVersionId, new Object());

        // Need to lock here to prevent the same pin number getting used twice
        // when pins are created simultaneously for the same initial version.
        synchronized (pageCoordinateLockMap.get(initialVersionId)) {

            // A null version is logged but not rejected; the record is still created with a null
            // version id.
            Integer versionId = null;
            if (version != null)
            {
                versionId = version.getId();
            }
            else
                log.error("Version is null while creating pageCoordinate record");

            // determine the next pin number
            int pinNumber = getNextPinNumber(initialVersionId);


            PageCoordinateData data = new PageCoordinateData();
            data.initialize(versionId, initialVersionId, page, xPos, yPos, pinNumber);
            return loadEngineObjectById(PageCoordinate.class, createHelper(data));
        }

    }

    /**
     * Versions that share an initial version map to a single key. Removing a key that is absent
     * has no effect.
     */
    void clearPageCoordinateLockMap(Review review)
    {
        for (Version version : review.getAllVersions())
        {
            Integer initialVersionId = getInitialVersion(review, version);
            if (initialVersionId != null)
                pageCoordinateLockMap.remove(initialVersionId);
        }
    }

    PageCoordinate pageCoordinateFind(Version version, Integer page, Integer xPos, Integer yPos, Integer initialVersionId)
    {
        // Each null argument widens the match. The first record found is returned, or null when
        // there is none.
        Map criteria = engineImpl.createMap();
        if (version != null)
            criteria.put("versionId", version.getId());
        if (page != null)
            criteria.put("page", page);
        if (xPos != null)
            criteria.put("xPos", xPos);
        if (yPos != null)
            criteria.put("yPos", yPos);
        if (initialVersionId != null)
            criteria.put("initialVersionId", initialVersionId);

        List<PageCoordinate> results = queryObjectsSimpleCorrectMap(PageCoordinateData.class, criteria, 1);
        if (results.isEmpty())
        return null;
        else
        return results.get(0);
    }

    SpreadsheetCell spreadsheetCellCreate(Version version, String sheet, int row, int column)
    {
        SpreadsheetCellData data = new SpreadsheetCellData();
        data.initialize(version, sheet, row, column);
        return loadEngineObjectById(SpreadsheetCell.class, createHelper(data));
    }

    SpreadsheetCell spreadsheetCellFind(Version version, String sheet, int row, int column)
    {
        Map criteria = engineImpl.createMap();
        // Version must be non-null here, unlike in the other find methods.
        criteria.put("versionId", version.getId());
        criteria.put("sheet", sheet);
        criteria.put("row", row);
        criteria.put("column", column);

        List<SpreadsheetCell> results = queryObjectsSimpleCorrectMap(SpreadsheetCellData.class, criteria, 1);
        if (results.isEmpty())
            return null;
        else
            return results.get(0);
    }

    LabeledLocation labeledLocationCreate(Version version, String label)
    {
        LabeledLocationData data = new LabeledLocationData();
        data.initialize(version, label);
        return loadEngineObjectById(LabeledLocation.class, createHelper(data));
    }

    LabeledLocation labeledLocationFind(Version version, String label)
    {
        Map criteria = engineImpl.createMap();
        if (version != null)
            criteria.put("versionId", version.getId());
        if (label != null)
            criteria.put("label", label);

        List<LabeledLocation> results = queryObjectsSimpleCorrectMap(LabeledLocationData.class, criteria, 1);
        if (results.isEmpty())
            return null;
        else
            return results.get(0);
    }

    /**
     * @param ticketId
     * @return the found login ticket, or null if none
     */
    public LoginTicket loginTicketFindById(String ticketId)
    {
        // A null ticket id returns null without querying.
        if (null == ticketId)
            return null;

        Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUid(ticketId).build();
        List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(results);
    }

    public LoginTicket loginTicketFindByUser(User user)
    {
        if (null == user)
            return null;

        Map<String, Object> criteria = LoginTicketData.newQueryCriteria().setUsername(user.getLogin()).build();
        List<LoginTicket> results = queryObjectsSimpleCorrectMap(LoginTicketData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(results);
    }

    /**
     * Static, so it is shared by every Engine instance. It maps each built-in group type to its
     * group id. Only types that passed the isBuiltIn check are ever stored.
     */
    private static final Map<GroupDescription.GroupType, Integer> builtInGroupIdCache = new ConcurrentHashMap<GroupDescription.GroupType, Integer>();

    public static final Character CHAR_N = 'N';

    public LoginTicket loginTicketCreate(User user, final int timeToLiveSeconds) {
        // Without engineData this engine cannot persist tickets directly, so the call fails
        // instead of creating a ticket.
        if (null == engineData) {
            throw new UnsupportedOperationException(
                "Creating login tickets not supported remotely.");
        }
        // There's a one-to-one relationship between LoginTicket and User,
        // so we start by looking for an existing LoginTicket for this User.
        LoginTicket persisted = loginTicketFindByUser(user);
        if (null != persisted) {
            // Re-initializing the existing ticket and saving it refreshes its login and lifetime
            // in place. This keeps at most one ticket per user.
            LoginTicketData data = persisted.getRawData();
            data.initialize(user.getLogin(), timeToLiveSeconds);
            save(persisted, true);
            return persisted;
        }

        // No existing LoginTicket, create one now.
        LoginTicketData data = new LoginTicketData();
        data.initialize(user.getLogin(), timeToLiveSeconds);
        return loadEngineObjectById(LoginTicket.class, createHelper(data));
    }

    Comment commentCreate(final Review review, final User user, final Version version,
                          final ILocator locator, final CommentType commentType,
                          final String text, final Conversation conversation) {
        CommentData data = new CommentData();
        data.initialize(this, user, review, version, locator, commentType, text, conversation);
        return loadEngineObjectById(Comment.class, createHelper(data));
    }

    public Conversation conversationFindOrCreate(
            Review review, Version originVersion, ILocator originLocator) {
        Map criteria = engineImpl.createMap();
        criteria.put("reviewId", review.getId());
        // A null origin version is stored and searched as id 0, so conversations without a version
        // still match each other.
        criteria.put("originVersionId", (originVersion != null) ? originVersion.getId() : 0);
        criteria.put("originLocatorHash", 
                originLocator.accept(ConversationData.LOCATOR_HASH_GENERATOR));
        // Only one row is needed to decide between reuse and creation.
        Conversation conversation = Iterables.getFirst(
            queryObjectsSimpleCorrectMap(ConversationData.class, criteria, 1), null);
        if (conversation == null) {
            log.debug("Could not find conversation for { review:" + review.getId() + ", " +
                "originVersion:" + originVersion + ", originLocator:" + originLocator + "). " +
                "Creating new Conversation");
            ConversationData data = new ConversationData();
            data.initialize(review, originVersion, originLocator);
            conversation = loadEngineObjectById(Conversation.class, createHelper(data));
        }
        return conversation;
    }

    public List<Comment> commentsFind(int maxResults, Review review, User creator,
            Date createdSince) {
        Map criteria = engineImpl.createMap();
        if (review != null) {
            criteria.put("reviewId", review.getId());
        }
        if (creator != null) {
            criteria.put("userId", creator.getId());
        }
        if (createdSince != null) {
            criteria.put("createdOn-greaterthan", createdSince);
        }
        List<Comment> results = queryObjectsSimpleCorrectMap(CommentData.class, criteria, maxResults);
        // Results come back in query order and are then put into natural order.
        Collections.sort(results);
        return results;
    }

    /**
     * Returns some or all of the comments. If the since parameter is given
     * then only the comments created since then will be
     * returned. The list is sorted from newest (highest Ids) to
     * oldest(lowest Ids)
     *
     * @param since    The date to restrict the return to, if present comments
     *                 posted since it will be returned.
     * @param textLike Will return Comment objects with text like the given string.
     * @return An iterator of comments, or an empty iterator if none match.
     */
    public Iterator<Comment> commentsFind(Date since, String textLike) {
        Map criteria = engineImpl.createMap();
        if (since != null) {
            criteria.put("createdOn-greaterthan", since);
        }
        if (textLike != null) {
            criteria.put("text-like", textLike);
        }
        // Newest comments come first. Rows are fetched lazily in pages of 3000, walking down by
        // id.
        return getObjectIterator(this, CommentData.class, criteria, ObjectIdOrdering.DESCENDING, 3000);
    }

    public Comment loadCommentById(int id) {
        return (Comment) loadById(CommentData.class, Integer.valueOf(id));
    }

    public int defectCount() {
        return getObjectDataCount(DefectData.class, engineImpl.createMap());
    }

    Defect defectCreate(final Review review, final User user, final Version version,
                        final ILocator locator, final String text,
                        final Conversation conversation) {
        DefectData data = new DefectData();
        data.initialize(this, user, review, version, locator, text, null, conversation);
        return loadEngineObjectById(Defect.class, createHelper(data));
    }

    /**
     * Returns zero, some or all of the defects, sorted by their natural order.
     *
     * @param maxResults The maximum number of defects to return
     * @param review     If this is not null, only defects related to the given review
     *                   are returned.
     * @param user       if this is not null, only defects created by this user are returned.
     * @return the matching defects
     */
    public List<Defect> defectsFind(int maxResults, Review review, User user) {
        Map criteria = engineImpl.createMap();
        if (review != null) {
            criteria.put("reviewId", review.getId());
        }
        if (user != null) {
            criteria.put("userId", user.getId());
        }
        // maxResults caps the rows fetched before sorting. The returned list is sorted in natural
        // order only within that cap.
        List<Defect> results = queryObjectsSimpleCorrectMap(DefectData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    public Defect loadDefectById(int id) {
        return (Defect) loadById(DefectData.class, Integer.valueOf(id));
    }

    public List<ExternalLink> externalLinksGetAll() {
        return queryObjectsSimple(ExternalLinkData.class, Collections.emptyMap(), 1000);
    }

    public ExternalLink externalLinkCreate(String title, String regexp, boolean caseSensitive, String urlFormat,
            String tooltip) {
        ExternalLinkData data = new ExternalLinkData();
        data.initialize(title, regexp, caseSensitive, urlFormat, tooltip);
        Integer id = createHelper(data);
        return loadEngineObjectById(ExternalLink.class, id);
    }

    public DiffPair diffPairFind(String prev, String next) {
        Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", prev);
        criteria.put("currentMd5", next);
        List<DiffPair> results = queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 1);
        // Limited to one row, so the result is either that row or null when nothing matches.
        if (results.size() == 1) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Returns a list containing all the matching DiffPairs for the given
     * previous and next checksums.
     * 
     * @param prev
     *            The checksum of the previous content.
     * @param nexts
     *            A list of checksums of the current content
     * @return a List of DiffPair objects, will be an empty list if no matches
     *         were found
     */
    public List<DiffPair> diffPairFind(String prev, Collection<String> nexts) {
        Map criteria = engineImpl.createMap();
        criteria.put("previousMd5", prev);
        // The checksums become a String array for the "in" filter. A null collection throws before
        // any query runs.
        criteria.put("currentMd5-in", nexts.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        return queryObjectsSimpleCorrectMap(DiffPairData.class, criteria, 0);
    }

    public DiffPair diffPairCreate(String prev, String next, Diff[] values) {
        DiffPairData pairData = new DiffPairData();
        pairData.initialize(prev, next);
        // The pair is created and loaded first so each element can be initialized against it.
        DiffPair pair = loadEngineObjectById(DiffPair.class, createHelper(pairData));
        for (Diff df : values) {
            DiffElData elData = new DiffElData();
            elData.initialize(pair, df);
            createHelper(elData);
        }
        // Persists the elements created in the loop above.
        saveAll();
        return pair;
    }

    public List<DiffEl> diffElGet(Collection<DiffPair> pairs) {
        // Fetches the elements of all given pairs in one query, up to 1000000 rows.
        Map criteria = Collections.singletonMap("diffPairId-in", getIds(pairs));
        return queryObjectsSimple(DiffElData.class, criteria, 1000000);
    }

    FileMetrics fileMetricsCreate(Version vers) {
        FileMetricsData data = new FileMetricsData();
        data.initialize(vers);
        return loadEngineObjectById(FileMetrics.class, createHelper(data));
    }

    public List<FunFact> funFactsGet() {
        int maxResults = 1000;
        Map criteria = engineImpl.createMap();
        List<FunFact> funFacts = queryObjectsSimpleCorrectMap(FunFactData.class, criteria, maxResults);
        Collections.sort(funFacts);
        return funFacts;
    }

    public FunFact funFactCreate(String statement) {
        FunFactData data = new FunFactData();
        data.initialize(statement);
        return loadEngineObjectById(FunFact.class, createHelper(data));
    }

    public int funFactsCount() {
        return getObjectDataCount(FunFactData.class);
    }

    public GitHubReviewRelation gitHubRelationCreate(final Integer reviewId,
            final Integer pullRqNumber,
            final Integer remoteSystemId, final String ref) {
        GitHubReviewRelationData data = new GitHubReviewRelationData();
        data.initialize(reviewId, pullRqNumber, remoteSystemId, ref);
        // With a proxy the relation is created remotely, and the locally initialized data is not
        // stored.
        if (engineProxy != null) {
            return loadEngineObjectById(GitHubReviewRelation.class, engineProxy.gitHubRelationCreate(reviewId, pullRqNumber, remoteSystemId, ref));
        }

        return loadEngineObjectById(GitHubReviewRelation.class, createHelper(data));
    }

    public List<GitHubReviewRelation> gitHubRelationFind(int maxResults, final Integer reviewId,
            final Integer pullRqNumber, final Integer remoteSystemId, final String ref) {
        Map criteria = engineImpl.createMap();
        if (reviewId != null) {
            criteria.put("reviewId", reviewId);
        }
        if (pullRqNumber != null) {
            criteria.put("pullRqNumber", pullRqNumber);
        }
        if (remoteSystemId != null) {
            criteria.put("remoteSystemId", remoteSystemId);
        }
        if (ref != null) {
            criteria.put("ref", ref);
        }
        List<GitHubReviewRelation> results = queryObjectsSimpleCorrectMap(GitHubReviewRelationData.class, criteria, maxResults);
        Collections.sort(results);
        return results;
    }

    GroupDescription groupCreate(String guid, final GroupDescription.GroupType groupType) {
        GroupDescriptionData data = new GroupDescriptionData();
        data.initialize(guid, groupType);
        GroupDescription group = loadEngineObjectById(GroupDescription.class, createHelper(data));
        // Keeps the group ancestry table in sync with the group table.
        engineData.getStoredProcedures().addGroupAncestry(group.getId(), group.getId());
        return group;
    }

    public GroupDescription groupCreateAdmin(String guid) {
        if (this.getImplProxy() != null) {
            return loadEngineObjectById(GroupDescription.class, this.getImplProxy().groupCreateAdmin(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.ADMIN);
    }

    public GroupDescription groupCreateSync(String guid) {
        if (this.getImplProxy() != null) {
            return loadEngineObjectById(GroupDescription.class, this.getImplProxy().groupCreateSync(guid));
        }
        return groupCreate(guid, GroupDescription.GroupType.SYNC);
    }

    public void groupDelete(final GroupDescription group, final User actor) {
        // A blank reason means deletion is allowed. Any other text becomes the exception message.
        String whyNot = group.getWhyCanNotDelete(actor);
        if (!StringUtils.isBlank(whyNot)) {
            throw new IllegalArgumentException("Can not delete Group: " + whyNot);
        }
        group.delete();
    }

    public void associateUserWithGroup(User user, GroupDescription groupDescription) {
        GroupUsersData data = new GroupUsersData();
        data.initialize(groupDescription, user);
        // Stores the link through the user's own engine. Unlike groupMemberAdd, it has no built-in
        // or duplicate check.
        user.getEngine().createHelper(data);
    }

    public void groupMemberAdd(final GroupDescription parent, final GroupDescription child) {
        // Null arguments, or adding a group to itself, are silently ignored.
        if (parent == null || child == null || parent.getId().equals(child.getId())) {
            return;
        } else {
            // The built-in check runs before the proxy hand-off, so it applies both locally and
            // remotely.
            Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually add members to built-in groups");
            if (this.getImplProxy() != null) {
                this.getImplProxy().groupMemberAdd(parent, child);
                return;
            }
            // A duplicate parent-child link is rejected before anything is written.
            for (GroupDescription childGroup : groupsByParentGroup(parent)) {
                if (childGroup.equals(child)) {
                    throw new DataModelException("Group '" + parent.getGuid() + "' already has Group member '" + child.getGuid()
                            + "'");
                }
            }
            GroupGroupsData data = new GroupGroupsData();
            data.initialize(parent, child);
            createHelper(data);
            // Keeps the group ancestry table in sync with the group table.
            engineData.getStoredProcedures().addGroupAncestry(parent.getId(), child.getId());
        }
    }

    public void groupMemberRemove(final GroupDescription parent, final GroupDescription child) {
        // Null arguments, or removing a group from itself, are silently ignored.
        if (parent == null || child == null || parent.getId().equals(child.getId())) {
            return;
        } else {
            Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
            if (this.getImplProxy() != null) {
                this.getImplProxy().groupMemberRemove(parent, child);
                return;
            }
            // Keeps the group ancestry table in sync with the group table.
            engineData.getStoredProcedures().removeGroupAncestry(parent.getId(), child.getId());
            Map criteria = engineImpl.createMap();
            criteria.put("parentId", getId(parent));
            criteria.put("childId", getId(child));
            // Deletes every matching link row, up to 100.
            DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupGroupsData.class, criteria, 100));
        }
    }

    public void groupMemberAdd(final GroupDescription group, final User user) {
        if (group == null || user == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Walks all of the user's groups to reject a duplicate membership before writing.
        for (GroupDescription userGroup : groupsByUser(user)) {
            if (userGroup.equals(group)) {
                throw new DataModelException("Group '" + group.getGuid() + "' already has User member '" + user.getLogin()
                        + "'");
            }
        }
        GroupUsersData data = new GroupUsersData();
        data.initialize(group, user);
        createHelper(data);
    }

    public void groupMemberRemove(final GroupDescription group, final User user) {
        if (group == null || user == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("userId", getId(user));
        // Deletes every matching membership row, up to 100. Nothing matching is a no-op.
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupUsersData.class, criteria, 100));
    }

    public void groupMemberAdminAdd(final GroupDescription group, final User admin) {
        if (group == null || admin == null)
            return;

        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        // Walks all groups the user administers to reject a duplicate admin link before writing.
        for (GroupDescription adminGroup : groupsByAdmin(admin)) {
            if (adminGroup.equals(group)) {
                throw new DataModelException("Group '" + group.getGuid() + "' already has Group Admin member '" + admin.getLogin()
                        + "'");
            }
        }
        GroupAdminsData data = new GroupAdminsData();
        data.initialize(group, admin);
        createHelper(data);
    }

    public void groupMemberAdminRemove(final GroupDescription group, final User admin) {
        if (group == null || admin == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually remove members from built-in groups");
        Map criteria = engineImpl.createMap();
        criteria.put("groupId", getId(group));
        criteria.put("adminUserId", getId(admin));
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(GroupAdminsData.class, criteria, 100));
    }

    public Iterable<GroupDescription> groupsFind() {
        return getObjectIterable(this, GroupDescriptionData.class, engineImpl.createMap());
    }

    public GroupDescription groupByGuid(String guid) {
        Map criteria = Collections.singletonMap("guid", guid);
        // Asks for two rows so duplicates can be detected. Two rows throws, none returns null, and
        // exactly one is returned.
        final List<GroupDescription> matches = queryObjectsSimple(GroupDescriptionData.class, criteria, 2);
        if (matches.size() > 1) {
            throw new RuntimeException("More than one group with guid '" + guid + "'");
        }
        if (matches.size() < 1) {
            return null;
        }
        return matches.get(0);
    }

    public Iterable<GroupDescription> groupsByType(GroupDescription.GroupType type) {
        Map criteria = engineImpl.createMap();
        // The type code is matched as a string here.
        criteria.put("type", String.valueOf(type.getCode()));
        return getObjectIterable(this, GroupDescriptionData.class, criteria);
    }

    /**
     * Finds the built-in group of a given type
     *
     * @param groupType The group type to find
     * @return The found group
     */
    public GroupDescription groupFindBuiltIn(GroupDescription.GroupType groupType) {
        // A cache hit skips both the isBuiltIn check and the query. Only built-in types can be
        // cached, because the check runs before any put.
        if (builtInGroupIdCache.containsKey(groupType)) {
            return loadEngineObjectById(GroupDescription.class, builtInGroupIdCache.get(groupType));
        }
        Validate.isTrue(groupType.isBuiltIn(), "Group type is not 'built-in'");
        final Map criteria = Collections.singletonMap("type", groupType.getCode());
        final List<GroupDescription> groups = queryObjectsSimple(GroupDescriptionData.class, criteria, 1);
        // Exactly one group must exist for each built-in type. Otherwise lookup fails and nothing
        // is cached.
        if (groups.size() != 1) {
            throw new RuntimeException("Unexpected number of built-in groups of type '" + groupType + "': " + groups.size());
        }

        // Concurrent first calls may each query and store, writing the same id.
        builtInGroupIdCache.put(groupType, groups.get(0).getId());
        return groups.get(0);
    }

    /**
     * Check if any user-configured groups exist
     *
     * @param includeReportingOnly if true, reporting-only groups will also be included in the check
     */
    public boolean groupsUserConfiguredExist(boolean includeReportingOnly) {
        Map criteria = engineImpl.createMap();
        Set<Character> groupTypes = new HashSet<Character>();
        // Collects the codes of every non-built-in group type as the "type-in" filter.
        for (GroupDescription.GroupType groupType : GroupDescription.GroupType.values()) {
            if (!groupType.isBuiltIn()) {
                groupTypes.add(groupType.getCode());
            }
        }
        criteria.put("type-in", groupTypes);
        if (!includeReportingOnly) {
            // When reporting-only groups are excluded, only groups whose reportingOnly value
            // equals CHAR_N match.
            criteria.put("reportingOnly", CHAR_N);
        }

        // One row is enough to prove existence.
        return !SmartBearUtils.isEmpty(queryObjectsSimpleCorrectMap(GroupDescriptionData.class, criteria, 1));
    }

    /**
     * Gets all the groups that the given user can associate with a review.
     *
     * @param user [not null]
     * @return [not null] groups that the given user can associate with a review
     */
    public Set<GroupDescription> groupsUserCanAssociateWithReviews(User user) {
        // The stored procedure returns the user's groups plus their ancestors. The administrator
        // flag is passed through to it.
        List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(engineData.getStoredProcedures().queryGroupsAndAncestorsByUser(user.getId(), user.isAdministrator()));
        Map<Integer, GroupDescription> groupMap = loadByIds(GroupDescriptionData.class, groupIds);
        // The set removes duplicate groups.
        return Sets.newHashSet(groupMap.values());
    }

    public Set<GroupDescription> groupsFind(User user) {
        // Each id is loaded on its own, and the set collapses repeated ids.
        List<Integer> groupIds = QueryResultStreamUtils.queryToIdList(engineData.getStoredProcedures().queryGroupsDeepByUser(user.getId()));
        final Set<GroupDescription> groups = new HashSet<GroupDescription>();
        for (Integer id : groupIds) {
            groups.add(loadEngineObjectById(GroupDescription.class, id));
        }
        return groups;
    }

    public boolean groupCanBeAssociatedWithReviewByUser(final User user, final GroupDescription group) {
        if (this.getImplProxy() != null) {
            return getImplProxy().groupCanBeAssociatedWithReviewByUser(user, group);
        }

        // Administrators are allowed without running the ancestry query.
        return user.isAdministrator() || groupsUserCanAssociateWithReviews(user).contains(group);
    }

    public Iterable<GroupDescription> groupsByUser(User user) {
        Map criteria = engineImpl.createMap();
        criteria.put("userId", getId(user));

        // Lazy: membership rows are read in ascending id pages of 300. Each group is loaded only
        // when the iterator reaches it.
        Iterator<GroupUsers> groupUsersIterator = getObjectIterator(this, GroupUsersData.class, criteria,
                ObjectIdOrdering.ASCENDING, 300);

        Function<GroupUsers, GroupDescription> transform = new Function<GroupUsers, GroupDescription>() {
            @Override
            public GroupDescription apply(GroupUsers groupUser) {
                return Engine.this.loadEngineObjectById(GroupDescription.class, groupUser.data.groupId);
            }
        };
        return new IterableIterator<GroupDescription>(Iterators.transform(groupUsersIterator, transform));
    }

    public Iterable<GroupDescription> groupsByAdmin(User user) {
        Map criteria = engineImpl.createMap();
        criteria.put("adminUserId", getId(user));

        // Same lazy paging as groupsByUser, over admin links instead of membership links.
        Iterator<GroupAdmins> groupAdminsIterator = getObjectIterator(this, GroupAdminsData.class, criteria,
                ObjectIdOrdering.ASCENDING, 300);

        Function<GroupAdmins, GroupDescription> transform = new Function<GroupAdmins, GroupDescription>() {
            @Override
            public GroupDescription apply(GroupAdmins groupAdmin) {
                return Engine.this
                        .loadEngineObjectById(GroupDescription.class, groupAdmin.data.groupId);
            }
        };
        Iterator groupItr = Iterators.transform(groupAdminsIterator, transform);

        return new IterableIterator<GroupDescription>(groupItr);
    }

    public List<GroupDescription> groupsByParentGroup(GroupDescription parent) {
        Map criteria = Collections.singletonMap("parentId", getId(parent));

        // Direct children only, up to 100000 links. Deeper descendants are not followed.
        List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (GroupGroups groupGroup : groupGroups) {
            groups.add(groupGroup.getChild());
        }

        return groups;
    }

    public List<GroupDescription> groupsByChildGroup(GroupDescription child) {
        Map criteria = Collections.singletonMap("childId", getId(child));

        // Direct parents only, up to 100000 links.
        List<GroupGroups> groupGroups = queryObjectsSimple(GroupGroupsData.class, criteria, 100000);
        ArrayList<GroupDescription> groups = new ArrayList<GroupDescription>(groupGroups.size());
        for (GroupGroups groupGroup : groupGroups) {
            groups.add(groupGroup.getParent());
        }

        return groups;
    }

	/**
	 * Given some groups, get all of the Parent:Child relationships in which both the parent and the child are among those groups.
	 * 
	 * @param groups
	 *            seed groups, must be valid objects
	 * @return an {@code Iterable} containing the parent:child relationships between the specified groups
	 */
	private Iterable<GroupGroups> groupsRelate(Collection<GroupDescription> groups)
	{
		// Duplicates in the input collapse here, and the HashSet result drops duplicate
		// relationships.
		Set<Integer> deDupGroups = new HashSet<>(getIds(groups));
		Set<GroupGroups> relatedGroupGroups = new HashSet<>();
		// for many groups, filter all relationships in memory instead of querying by id lists
		if (deDupGroups.size() > 3000)
		{
			for (GroupGroups gg : getObjectIterable(this, GroupGroupsData.class, engineImpl.createMap()))
			{
				Integer parentId = gg.getParentId();
				Integer childId = gg.getChildId();
				if (deDupGroups.contains(parentId) && deDupGroups.contains(childId))
					relatedGroupGroups.add(gg);
			}
		}
		else
		{
			// A relationship matches only when both its parent id and its child id are in the set.
			Map criteria = engineImpl.createMap();
			criteria.put("childId-in", deDupGroups);
			criteria.put("parentId-in", deDupGroups);
			Iterables.addAll(relatedGroupGroups, getObjectIterable(this, GroupGroupsData.class, criteria));
		}
		return relatedGroupGroups;
	}

	/**
	 * Given some groups, determine how each of those groups relates to its immediate parents
	 * 
	 * @param groups
	 *            seed groups
	 * @return map of the passed-in groups to their immediate parents among the passed-in groups; groups without such parents map to an empty set
	 */
	public Map<GroupDescription, Set<GroupDescription>> groupsRelateParents(Collection<GroupDescription> groups)
	{
		Map<GroupDescription, Set<GroupDescription>> parentsMap = new HashMap<GroupDescription, Set<GroupDescription>>();
		for (GroupGroups groupGroup : groupsRelate(groups))
		{
			GroupDescription parentGroup = groupGroup.getParent();
			GroupDescription childGroup = groupGroup.getChild();
			if (!parentsMap.containsKey(childGroup))
				parentsMap.put(childGroup, new HashSet<GroupDescription>());
			parentsMap.get(childGroup).add(parentGroup);
		}
		// groups without parents get an empty set
		for (GroupDescription group : Sets.symmetricDifference(Sets.newHashSet(groups), Sets.newHashSet(parentsMap.keySet())))
		{
			// Groups without parents get an immutable empty set. The other values are mutable
			// HashSets.
			parentsMap.put(group, Collections.<GroupDescription> emptySet());
		}
		return parentsMap;
	}

	/**
	 * Given some groups, determine how each of those groups relates to its immediate children
	 * 
	 * @param groups
	 *            seed groups
	 * @return map of the passed-in groups to their immediate children among the passed-in groups; groups without such children map to an empty set
	 */
	public Map<GroupDescription, Set<GroupDescription>> groupsRelateChildren(Collection<GroupDescription> groups)
	{
		Map<GroupDescription, Set<GroupDescription>> childrenMap = new HashMap<GroupDescription, Set<GroupDescription>>();
		for (GroupGroups groupGroup : groupsRelate(groups))
		{
			GroupDescription parentGroup = groupGroup.getParent();
			GroupDescription childGroup = groupGroup.getChild();
			if (!childrenMap.containsKey(parentGroup))
				childrenMap.put(parentGroup, new HashSet<GroupDescription>());
			childrenMap.get(parentGroup).add(childGroup);
		}
		// Iterating a copy keeps the view from being backed by childrenMap's live key set, which
		// the loop below modifies.
		Map<GroupDescription, Set<GroupDescription>> childrenMapCopy = new HashMap<GroupDescription, Set<GroupDescription>>();
		childrenMapCopy.putAll(childrenMap);
		// groups without children get an empty set
		for (GroupDescription group : Sets.symmetricDifference(Sets.newHashSet(groups), childrenMapCopy.keySet()))
		{
			// Groups without children get an immutable empty set.
			childrenMap.put(group, Collections.<GroupDescription> emptySet());
		}
		return childrenMap;
	}

	/**
	 * Sync a group XML file to the local group database
	 * 
	 * @param syncXml
	 *            group xml to sync
	 * @param deleteGroups
	 *            whether to delete or deactivate sync groups no longer present in the xml
	 * @param createUsers
	 *            set to true to create new users as needed when sync-ing groups
	 * @param actor
	 *            user performing the sync
	 * @throws GroupSyncException
	 * @throws DataModelException
	 *             if groups end up in an inconsistent state
	 */
	public void groupSync(InputSource syncXml, boolean deleteGroups, boolean createUsers, User actor) throws GroupSyncException
	{
		// With a proxy present the raw XML bytes are forwarded and nothing runs locally. actor is
		// not passed on. The byte stream takes precedence over the character stream.
		if (getImplProxy() != null)
		{
			byte[] syncXmlBytes;
			try
			{
				InputStream byteStream = syncXml.getByteStream();
				if (byteStream != null)
					syncXmlBytes = IOUtils.toByteArray(byteStream);
				else
					syncXmlBytes = IOUtils.toByteArray(syncXml.getCharacterStream());
			}
			catch (IOException e)
			{
				throw new GroupSyncException("Problem reading xml: " + e.getMessage(), e);
			}
			getImplProxy().groupSync(syncXmlBytes, deleteGroups, createUsers);
			return;
		}

		Map<GroupInfo, List<Member>> newGroupData;
		try
		{
			newGroupData = GroupSyncXMLParser.parse(syncXml);
		}
		catch (IOException e)
		{
			throw new GroupSyncException("Problem reading xml to sync to: " + e.getMessage(), e);
		}
		catch (SAXException e)
		{
			throw new GroupSyncException("Problem parsing xml to sync to: " + e.getMessage(), e);
		}

		// Captured before any change, so both the update decision and the add/remove of all-users
		// compare against the state at sync start.
		GroupDescription allUsersGroup = groupFindBuiltIn(GroupType.ALL_USERS);
		Set<GroupDescription> groupsWithAllUsers = new HashSet<GroupDescription>(groupsByChildGroup(allUsersGroup));

		// figure out which to create, which just need updating, and which we can carry over with no changes
		Set<GroupDescription> carryoverGroups = new HashSet<GroupDescription>(newGroupData.size());
		Set<GroupInfo> groupsToCreate = new HashSet<GroupInfo>(newGroupData.size());
		Map<GroupDescription, GroupInfo> groupsToUpdate = new HashMap<GroupDescription, GroupInfo>(newGroupData.size());

		Set<String> futureGroupGuids = new HashSet<String>(newGroupData.size());
		for (GroupInfo groupInfo : newGroupData.keySet())
		{
			futureGroupGuids.add(groupInfo.guid);
			GroupDescription g = groupByGuid(groupInfo.guid);
			if (g == null)
			{
				groupsToCreate.add(groupInfo);
			}
			else
			{
				// A guid owned by a non-SYNC group aborts the sync before anything is written.
				if (g.getType() != GroupType.SYNC)
					throw new GroupSyncException("Error: Can't update group with guid '" + groupInfo.guid + "' because it wasn't originally created by a sync operation.");
				// The membership flag counts as a change even when every stored field matches,
				// because all-users membership lives in the hierarchy and not on the group.
				// groupsWithAllUsers was captured before any change is made in this sync.
				if (!groupInfo.correctFor(g) || (groupInfo.includesAllUsers != null && groupInfo.includesAllUsers.booleanValue() != groupsWithAllUsers.contains(g)))
					groupsToUpdate.put(g, groupInfo);
				else
					carryoverGroups.add(g);
			}
		}

		// find the leftover groups -- they'll either be deleted or deactivated
		Set<GroupDescription> groupsToRemove = new HashSet<GroupDescription>(30);
		// SYNC groups neither carried over nor updated are absent from the XML. When deleting,
		// every such group must be deletable or the sync stops before any change.
		for (GroupDescription g : groupsByType(GroupType.SYNC))
		{
			if (!carryoverGroups.contains(g) && !groupsToUpdate.containsKey(g))
			{
				String deleteFailureMessage = g.getWhyCanNotDelete(actor);
				if (deleteGroups && deleteFailureMessage != null)
				{
					throw new GroupSyncException("Error: Can't delete group '" + g.getDisplayName() + "': " + deleteFailureMessage);
				}
				groupsToRemove.add(g);
			}
		}

		// gather the XML info for each group
		Map<GroupInfo, List<Member>> membersToAdd = new HashMap<GroupInfo, List<Member>>(newGroupData.size());
		Map<GroupDescription, Set<User>> usersToRemove = new HashMap<GroupDescription, Set<User>>(newGroupData.size());
		Set<Member> usersToCreate = new HashSet<Member>(300);
		Map<GroupDescription, Set<GroupDescription>> subgroupsToRemove = new HashMap<GroupDescription, Set<GroupDescription>>(newGroupData.size());
		Map<GroupDescription, Set<User>> groupAdminsToRemove = Maps.newHashMap();
		
		// A mutable holder is needed because the anonymous visitors can only capture effectively
		// final locals.
		final ClosureReturn<Integer> ignoredUsers = ClosureReturn.create(0);

		// Every check that can throw GroupSyncException runs before line 333. A rejected XML
		// therefore leaves the database untouched, and no group, user or membership is changed.
		for (Map.Entry<GroupInfo, List<Member>> entry : newGroupData.entrySet())
		{
			final GroupInfo groupInfo = entry.getKey();
			List<Member> memberInfo = entry.getValue();

			// setup local tracking vars
			final List<Member> newMembers = new ArrayList<Member>(memberInfo.size());
			final Set<User> usersToRemoveFromThisGroup = new HashSet<User>();
			final Set<User> groupAdminsToRemoveFromThisGroup = new HashSet<User>();
			final Set<GroupDescription> groupsToRemoveFromThisGroup = new HashSet<GroupDescription>();
			GroupDescription g = groupByGuid(groupInfo.guid);
			// The removal sets start as the group's current admins, users and subgroups. Each
			// member listed in the XML is struck from them or queued as new, so what is left is
			// exactly the membership the XML no longer lists. For a group not yet created they
			// stay empty.
			if (g != null)
			{
				if (g.getType() != GroupType.SYNC)
					throw new GroupSyncException("Error: Can't update group '" + groupInfo.guid + "' since it wasn't originally created by sync.");
				groupAdminsToRemoveFromThisGroup.addAll(usersGroupAdmins(g));
				usersToRemoveFromThisGroup.addAll(usersByGroup(g));
				groupsToRemoveFromThisGroup.addAll(groupsByParentGroup(g));
				// book keeping for the allUsersGroup membership handling below
				groupsToRemoveFromThisGroup.remove(allUsersGroup);
			}

			for (final Member member : memberInfo)
			{
				GroupSyncException exception = member.type.accept(new IMemberTypeVisitor<GroupSyncException>() {
					@Override
					public GroupSyncException visitGroupAdmin()
					{
						User u = userByLogin(member.name);
						if (u == null)
						{
							if (!createUsers)
								ignoredUsers.set(ignoredUsers.get() + 1);
							else
							{
								usersToCreate.add(member);
								newMembers.add(member);
							}
						}
						else if (groupAdminsToRemoveFromThisGroup.contains(u))
							groupAdminsToRemoveFromThisGroup.remove(u);
						else
							newMembers.add(member);
						
						return null;
					}
					
					@Override
					public GroupSyncException visitUser()
					{
						User u = userByLogin(member.name);
						if (u == null)
						{
							if (!createUsers)
								ignoredUsers.set(ignoredUsers.get() + 1);
							else
							{
								usersToCreate.add(member);
								newMembers.add(member);
							}
						}
						else if (usersToRemoveFromThisGroup.contains(u))
							usersToRemoveFromThisGroup.remove(u);
						else
							newMembers.add(member);
						
						return null;
					}
					
					@Override
					public GroupSyncException visitGroup()
					{
						GroupDescription sub = groupByGuid(member.name);
						if (sub == null)
						{
							// An unknown guid is accepted only if it is one of the groups this
							// sync will create. Its link is added after creation, when groupByGuid
							// can find it.
							if (!futureGroupGuids.contains(member.name))
								return new GroupSyncException("Error: Can't set non-existent group '" + member.name + "' as child group");
							else
								newMembers.add(member);
						}
						else
						{
							if (groupsToRemoveFromThisGroup.contains(sub))
								groupsToRemoveFromThisGroup.remove(sub);
							else
							{
								// An existing SYNC group missing from the XML will be deleted or
								// deactivated, so it may not become a child. Groups of other types
								// can be linked freely.
								if (!futureGroupGuids.contains(member.name) && sub.getType() == GroupType.SYNC)
									return new GroupSyncException("Error: Can't set group '" + member.name + "' as child group because it's scheduled for removal.");
								newMembers.add(member);
							}
						}

						return null;
					}
				});
				
				// The visitor returns the exception rather than throwing it, and it is thrown
				// here. The first bad member aborts the whole sync.
				if (exception != null)
					throw exception;
			}

			membersToAdd.put(groupInfo, newMembers);
			// For groups still to be created g is null, so these maps hold a null key with empty
			// sets. Several new groups overwrite the same entry harmlessly, and the removal loops
			// below do nothing for it.
			groupAdminsToRemove.put(g, groupAdminsToRemoveFromThisGroup);
			usersToRemove.put(g, usersToRemoveFromThisGroup);
			subgroupsToRemove.put(g, groupsToRemoveFromThisGroup);
		}
		
		if (ignoredUsers.get() > 0)
			log.info("Error: Ignoring " + ignoredUsers + " member-users due to lack of the create-users flag.");

		for (GroupDescription group : groupsToRemove)
		{
			if (deleteGroups)
				groupDelete(group, actor);
			else
				group.setActive(false);
		}

		for (GroupInfo groupInfo : groupsToCreate)
		{
			GroupDescription newGroup = groupCreateSync(groupInfo.guid);
			groupsToUpdate.put(newGroup, groupInfo);
		}

		// New groups must be saved before the removal and update passes below. The member-add pass
		// looks them up again by guid.
		saveAll();

		for (Map.Entry<GroupDescription, GroupInfo> entry : groupsToUpdate.entrySet())
		{
			GroupDescription group = entry.getKey();
			GroupInfo info = entry.getValue();
			// The title is always overwritten. The other attributes change only when the XML
			// supplies them.
			group.setTitle(info.title);
			if (info.description != null)
				group.setDescription(info.description);
			if (info.reportingOnly != null)
				group.setReportingOnly(info.reportingOnly);
			if (info.reviewPool != null)
				group.setReviewPool(info.reviewPool);
			if (info.enabled != null)
				group.setActive(info.enabled);
			// A null flag leaves all-users membership as it is. true adds the all-users group as a
			// child, and false removes it.
			if (info.includesAllUsers != null && info.includesAllUsers.booleanValue() != groupsWithAllUsers.contains(group))
			{
				if (info.includesAllUsers)
					groupMemberAdd(group, allUsersGroup);
				else
					groupMemberRemove(group, allUsersGroup);
			}
		}

		for (Map.Entry<GroupDescription, Set<GroupDescription>> entry : subgroupsToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<GroupDescription> subgroups = entry.getValue();
			for (GroupDescription subgroup : subgroups)
			{
				groupMemberRemove(group, subgroup);
			}
		}

		// Users are created before the second save so that userByLogin finds them when members are
		// added.
		for (Member userInfo : usersToCreate)
		{
			userCreate(userInfo.name);
		}

		for (Map.Entry<GroupDescription, Set<User>> entry : groupAdminsToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<User> groupAdmins = entry.getValue();
			for (User groupAdmin : groupAdmins)
			{
				groupMemberAdminRemove(group, groupAdmin);
			}
		}

		for (Map.Entry<GroupDescription, Set<User>> entry : usersToRemove.entrySet())
		{
			GroupDescription group = entry.getKey();
			Set<User> users = entry.getValue();
			for (User user : users)
			{
				groupMemberRemove(group, user);
			}
		}

		// Removals are saved before additions. The add pass resolves every member afresh by login
		// or guid.
		saveAll();

		for (Map.Entry<GroupInfo, List<Member>> entry : membersToAdd.entrySet())
		{
			// A failure here comes after earlier saves, so changes already made stay in place. The
			// DataModelException signals that the groups may be inconsistent.
			final GroupDescription group = groupByGuid(entry.getKey().guid);
			if (group == null)
			{
				log.error("Error finding group '" + entry.getKey().guid + "'; groups are in an inconsistent state");
				throw new DataModelException("Error finding group; groups are in an inconsistent state");
			}
			List<Member> members = entry.getValue();
			for (final Member member : members)
			{
				member.type.accept(new IMemberTypeVisitor<Void>() {
					
					@Override
					public Void visitGroupAdmin()
					{
						User groupAdmin = userByLogin(member.name);
						if (groupAdmin == null)
						{
							log.error("Error finding group admin user '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding group admin user; groups are in an inconsistent state");
						}
						groupMemberAdminAdd(group, groupAdmin);
						return null;
					}
					
					@Override
					public Void visitUser()
					{
						User user = userByLogin(member.name);
						if (user == null)
						{
							log.error("Error finding user '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding user; groups are in an inconsistent state");
						}
						groupMemberAdd(group, user);
						return null;
					}
					
					@Override
					public Void visitGroup()
					{
						GroupDescription subgroup = groupByGuid(member.name);
						if (subgroup == null)
						{
							log.error("Error finding subgroup '" + member.name + "'; groups are in an inconsistent state");
							throw new DataModelException("Error finding subgroup; groups are in an inconsistent state");
						}
						groupMemberAdd(group, subgroup);
						return null;
					}
				});
			}
		}

		return;
	}

	/**
	 * Join a review and a changelist to each other by creating a {@code JoinReviewChangelist} object connecting the two, associating the joining {@code User}.
	 * 
	 * @param review
	 *            review
	 * @param changelist
	 *            changelist
	 * @param user
	 *            user joining the review-changelist pair
	 */
	public void joinReviewChangelistCreate(Review review, Changelist changelist, User user)
	{
		// Any null argument makes this a silent no-op, and no join is created.
		if (review == null || changelist == null || user == null)
			return;

		JoinReviewChangelistData data = new JoinReviewChangelistData();
		data.initialize(review, changelist, user);
		createHelper(data);

		return;
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateSelectField(category, prompt, description, sequence, false, targetType);
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param typeIn
	 *            <code>true</code> if metadata description user input is expected to be "type in" to search fields, false o/w
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, boolean typeIn, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateSelectField(category, prompt, description, sequence, typeIn, targetType, false);
	}

	/**
	 * Create and save a new select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a single-select description for
	 * @param prompt
	 *            prompt to create a single-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param typeIn
	 *            <code>true</code> if metadata description user input is expected to be "type in" to search fields, false o/w
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateSelectField(String category, String prompt, String description, int sequence, boolean typeIn, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		// For selection fields the validator slot carries typeIn as the text "true" or "false".
		return metaDataDescriptionCreate(category, prompt, description, sequence, Type.SELECTION, null, null, Boolean.toString(typeIn), targetType, perUser);
	}

	/**
	 * Create and save a new multi-select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a multi-select description for
	 * @param prompt
	 *            prompt to create a multi-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreateMultiSelectField(category, prompt, description, sequence, targetType, false);
	}

	/**
	 * Create and save a new multi-select-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a multi-select description for
	 * @param prompt
	 *            prompt to create a multi-select description with
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreateMultiSelectField(String category, String prompt, String description, int sequence, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		return metaDataDescriptionCreate(category, prompt, description, sequence, MetaDataDescription.Type.MULTI_SELECTION, null, null, null, targetType, perUser);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		// These shorter overloads default the description to "" and the sequence to 0.
		return metaDataDescriptionCreate(category, prompt, "", 0, type, null, null, null, targetType);
	}

	/**
	 * Create and save a new int-field metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create an int-field description for
	 * @param prompt
	 *            prompt to create an int-input description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, int min, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, "", 0, type, min, null, null, targetType);
	}

	/**
	 * Create and save a new int-input metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create an int-input description for
	 * @param prompt
	 *            prompt to create an int-input description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, Type type, int min, int max, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, "", 0, type, min, max, null, targetType);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		return metaDataDescriptionCreate(category, prompt, description, sequence, type, null, null, null, targetType);
	}

	/**
	 * Create and save a new metadata description having the specified parameters
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param validator
	 *            expression to express how a string metadata description value should be validated
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Integer min, Integer max, String validator, Class<? extends EngineObjectBase<?, ?>> targetType)
	{
		// perUser defaults to false.
		return metaDataDescriptionCreate(category, prompt, description, sequence, type, min, max, validator, targetType, false);
	}

	/**
	 * Create and save a new metadata description having the specified parameters, or update and return an existing
	 * one with the same category, prompt and type
	 * 
	 * @param category
	 *            category to create a metadata description for
	 * @param description
	 *            tooltip description for the new metadata description
	 * @param sequence
	 *            sequence number for the new metadata description
	 * @param prompt
	 *            prompt to create a metadata description with
	 * @param type
	 *            Java data type of the metadata description
	 * @param max
	 *            maximum integer value a metadata description value may take for integer data types
	 * @param min
	 *            minimum integer value a metadata description value may take for integer data types
	 * @param validator
	 *            expression to express how a string metadata description value should be validated
	 * @param targetType
	 *            Java class type the metadata description applies to
	 * @param perUser
	 *            <code>true</code> if the metadata description applies to every user record, <code>false</code> if it only applies once globally
	 * @return the saved metadata description matching the passed parameters
	 */
	public MetaDataDescription metaDataDescriptionCreate(String category, String prompt, String description, int sequence, Type type, Integer min, Integer max, String validator, Class<? extends EngineObjectBase<?, ?>> targetType, boolean perUser)
	{
		// Only the first description with this category and prompt is examined. If its type
		// differs, a new description is created even when a later match would have the right type.
		final int FIND_CAP = 1;

		List<MetaDataDescription> hits = metaDataDescriptionsFind(FIND_CAP, category, prompt);
		for (MetaDataDescription desc : hits)
		{
			if (type.equals(desc.getType()))
			{
				// A null min or max is not compared and keeps the stored value. The validator and
				// targetType of an existing description are never changed.
				if (desc.getSequenceNumber() != sequence || !desc.getDescription().equals(description)
						|| (min != null && desc.getMinimum() != min.intValue()) || (max != null && desc.getMaximum() != max.intValue()))
				{
					desc.setSequenceNumber(sequence);
					desc.setDescription(description);
					if (min != null)
						desc.setMinimum(min);
					if (max != null)
						desc.setMaximum(max);
					// perUser is only reconciled when one of the fields above also differs. A
					// difference in perUser alone is not saved.
					if (desc.isPerUser() != perUser)
						desc.setPerUser(perUser);
					desc.save(true);
				}
				return desc;
			}
		}

		MetaDataDescriptionData data = new MetaDataDescriptionData();
		data.initialize(category, prompt, description, sequence, type, min, max, validator, targetType, perUser);

		// Cached metadata is purged so that later lookups see the new description.
		purgeMetaDataCaches();
		return loadEngineObjectById(MetaDataDescription.class, createHelper(data));
	}

	/**
	 * List all {@link MetaDataDescription}s for a category
	 * 
	 * @param category
	 *            category to list metadata descriptions for
	 * @return a list of all of the {@code category} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsForCategory(String category)
	{
		return metaDataDescriptionsForCategory(category, false);
	}

	/**
	 * List {@link MetaDataDescription}s for a category
	 * 
	 * @param category
	 *            category to list metadata descriptions for
	 * @param activeOnly
	 *            if true, won't include inactive items
	 * @return a list of all of the {@code category} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsForCategory(String category, boolean activeOnly)
	{
		// At most 1000 descriptions are returned for a category.
		final int LIST_CAP = 1000;
		List<MetaDataDescription> result = metaDataDescriptionsFind(LIST_CAP, category, null);
		return activeOnly ? MetaDataDescription.getActiveItems(result) : result;
	}

	/**
	 * Find {@link MetaDataDescription}s with the specified category and prompt
	 * 
	 * @param maxResults
	 *            maximum results to include
	 * @param category
	 *            category to find metadata descriptions for
	 * @param prompt
	 *            prompt to find metadata descriptions for
	 * @return a list of all of the {@code category} and {@code prompt} metadata descriptions
	 */
	public List<MetaDataDescription> metaDataDescriptionsFind(int maxResults, String category, String prompt)
	{
		return metaDataDescriptionsFind(true, maxResults, category, prompt);
	}

    /////////////// MetaData ////////////////////
    // MetaDataDescription retrieval methods
    public List<MetaDataDescription> metaDataDescriptionsFind(boolean allowCaching, int maxResults, String category, String prompt)
    {
        // Only category-only lookups are cached, with up to 1000 rows per category. The cached
        // list instance itself is returned, so changes a caller makes to it change the cache.
        if (allowCaching && category != null && prompt == null)
        {
            List<MetaDataDescription> result = cacheMetaDataDescriptionCategoryToFieldList.get(category);
            if (result == null)
            {
                result = metaDataDescriptionsFind(false, 1000, category, null);
                cacheMetaDataDescriptionCategoryToFieldList.put(category, result);
            }
            return result;
        }
        else if (allowCaching && category != null && prompt != null)
        {
            // We're not going to keep a redundant per-prompt cache, but we can reuse the per-category
            // cached data
            List<MetaDataDescription> fields = metaDataDescriptionsFind(true, 1000, category, null);
            for (MetaDataDescription field : fields)
                if (field.getTitle().equals(prompt))
                    return Collections.singletonList(field);
            return Collections.emptyList();
        }
        else
        {
            // The uncached path passes maxResults through and sorts by the descriptions' natural
            // order.
            Map criteria = engineImpl.createMap();

            if (category != null)
                criteria.put("category", category);
            if (prompt != null)
                criteria.put("title", prompt);

            List<MetaDataDescription> desc = queryObjectsSimpleCorrectMap(MetaDataDescriptionData.class, criteria, maxResults);

            Collections.sort(desc);
            return desc;
        }
    }

    /**
     * Clears only the per-target value caches. purgeMetaDataCaches below clears the description
     * and default caches and leaves these untouched.
     */
    void purgeMetaDataCachesForTarget(EngineObjectBase<?, ?> target)
    {
        for (MetaDataValueCache cache : metaDataValueCaches.values())
        {
            cache.purgeTarget(target);
        }
    }

    /**
     * Both caches are cleared together, because defaults are cached per field id and fields come
     * from the description cache.
     */
    void purgeMetaDataCaches()
    {
        cacheMetaDataDescriptionCategoryToFieldList.clear();
        metaDataDefaultValueCache.clear();
    }

    private final Map<String, List<MetaDataDescription>> cacheMetaDataDescriptionCategoryToFieldList = new HashMap<String, List<MetaDataDescription>>();

    /**
     * Returns a map between MetaDataDescription objects and the value for the baseObject, if any.
     * NOTE: only fields that have a corresponding value row are returned in the map.  When baseObject is
     * null, the default values are looked up and cached, with null cached for fields that have none.
     *
     * @param fields a list of the MetaDataDescription objects you want a value for
     * @param baseObject the object you want the value for, can be null (forces default values)
     * @return Map from MetaDataDescription to MetaDataValue for baseObject
     */
    Map<MetaDataDescription, MetaDataValue> metaDataValuesGet(List<MetaDataDescription> fields, final IEngineObject baseObject)
    {
        final int nFields = fields.size();
        final HashMap<MetaDataDescription, MetaDataValue> result = new HashMap<MetaDataDescription, MetaDataValue>(nFields);

        // Cached defaults are used only when every requested field is cached. A single miss
        // re-queries all the fields, and the query results overwrite any entries already copied
        // from the cache.
        if (baseObject == null)
        {
            boolean cacheMiss = metaDataValueGetCachedDefaults(fields, result);
            if (!cacheMiss)
                return result;
        }

        // One query per underlying type, because each type is stored in its own value class.
        for (MetaDataDescription.UnderlyingType underlyingType: MetaDataDescription.UnderlyingType.values())
        {
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType, new Lambda<Void, MetaDataValue>() {
                @Override public Void f(MetaDataValue value)
                {
                    result.put(value.getMetaDataDescription(), value);
                    return null;
                }
            });
        }

        // Defaults are cached per field id, and a field with no default row is cached as null. The
        // cache check uses containsKey, so a cached null means "no default" and is not treated as
        // a miss.
        if (baseObject == null)
        {
            for (MetaDataDescription field : fields)
            {
                metaDataDefaultValueCache.put(field.getId(), result.get(field));
            }
        }

        return result;
    }

    Map<MetaDataDescription, Map<Integer, MetaDataValue>> metaDataValuesGetPerUser(List<MetaDataDescription> fields, IEngineObject baseObject)
    {
        final Map<MetaDataDescription, Map<Integer, MetaDataValue>> result = new HashMap<MetaDataDescription, Map<Integer, MetaDataValue>>(fields.size());

        for (MetaDataDescription.UnderlyingType underlyingType: MetaDataDescription.UnderlyingType.values())
        {
            metaDataValuesGetSubsetByType(fields, baseObject, underlyingType, new Lambda<Void, MetaDataValue>() {
                @Override public Void f(MetaDataValue value)
                {
                    final MetaDataDescription field = value.getMetaDataDescription();
                    Map<Integer, MetaDataValue> perUserValues = result.get(field);

                    if (perUserValues == null)
                    {
                        perUserValues = new HashMap<Integer, MetaDataValue>();
                        result.put(field, perUserValues);
                    }
                    // One value per user and field. A later row for the same user replaces an
                    // earlier one.
                    perUserValues.put(value.getUserId(), value);
                    return null;
                }
            });
        }

        return result;
    }

    /**
     * Returns true at the first uncached field. The map then holds entries only for the fields
     * checked before it, which may include null values for fields cached without a default.
     */
    private boolean metaDataValueGetCachedDefaults(List<MetaDataDescription> fields, Map<MetaDataDescription, MetaDataValue> fieldValues)
    {
        boolean cacheMiss = false;
        for (MetaDataDescription field : fields)
        {
            Integer fieldId = field.getId();

            if (!metaDataDefaultValueCache.containsKey(fieldId))
            {
                cacheMiss = true;
                break;
            }

            fieldValues.put(field, metaDataDefaultValueCache.get(fieldId));
        }
        return cacheMiss;
    }
    /**
     * Default value per field id. A null value means the field has no default row.
     */
    private final HashMap<Integer, MetaDataValue> metaDataDefaultValueCache = new HashMap<Integer, MetaDataValue>(500);

    /**
     * Utility method that queries a subset of the meta data values of one underlying type into given result map
     */
    private void metaDataValuesGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject, MetaDataDescription.UnderlyingType underlyingType, Lambda<Void, MetaDataValue> populateResult)
    {
        // Keyed by field id so that returned rows can be matched to requested fields. Sized at
        // twice the field count.
        Map<Integer, MetaDataDescription> fieldsToQuery = new HashMap<Integer, MetaDataDescription>(fields.size() * 2);

        for (MetaDataDescription field: fields)
        {
            if (underlyingType == MetaDataDescription.UnderlyingType.get(field.getType()))
            {
                fieldsToQuery.put(field.getId(), field);
            }
        }

        // Skips the query entirely when no requested field has this type.
        if (fieldsToQuery.size() == 0)
            return;

        Map criteria = new HashMap();
        criteria.put("targetId", getId(baseObject));
        criteria.put("fieldId-in", fieldsToQuery.keySet().toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY));
        // Up to 1000 rows across all requested fields of this type. Rows beyond that are not
        // returned.
        List<MetaDataValue> rows = queryObjectsSimple(underlyingType.getDataModelValueClass(), criteria, 1000);

        for (MetaDataValue row : rows) {
            MetaDataDescription field = row.getMetaDataDescription();
            // Rows whose description cannot be resolved, or that belong to a field not requested,
            // are skipped.
            if (field != null && fieldsToQuery.containsKey(field.getId()))
                populateResult.f(row);
        }
    }

    /**
     * Creates a set of MetaDataValue instances with one row for each of the values passed in.  If isNew
     * is true, a master row (MetaDataValueCharacterData) is created first; if it is false it is assumed
     * that the master row already exists.
     */
    Set<MetaDataValue> metaDataValuesSetCreate(MetaDataDescription field, IEngineObject target, User user, Set<Integer> values, boolean isNew)
    {
        // Only INTEGER_SET fields can hold sets, and a user may be given only for per-user fields.
        if (MetaDataDescription.UnderlyingType.get(field.getType()) != MetaDataDescription.UnderlyingType.INTEGER_SET)
            throw new IllegalArgumentException("Field storage type not a set: " + field.getTitle());

        if (user != null && !field.isPerUser())
            throw new IllegalArgumentException("Field is not per-user, but user was specified.");

        // Create a master row
        if (isNew)
        {
            MetaDataValueCharacterData characterData = new MetaDataValueCharacterData();
            characterData.initialize(field, getId(target), getId(user));
            characterData.setValue(MetaDataDescription.Type.INTEGER.getDatabaseChar());
            createHelper(characterData);
        }
        final HashSet<MetaDataValue> result = new HashSet<MetaDataValue>(values.size());
        for (Integer value : values)
        {
            MetaDataValueIntegerData data = new MetaDataValueIntegerData();
            data.initialize(field, getId(target), getId(user));

            data.setValue(value);
            // Each value gets its own row, which is reloaded by its new id. values is a Set, so
            // the same value is never stored twice in one call.
            result.add((MetaDataValue) loadById(data.getClass(), createHelper(data)));
        }

        return result;
    }

    /**
     * Retrieves the set of selected values for each of the given set fields of a particular target object.
     * A field whose master row exists but has no values maps to an empty set.
     */
    Map<MetaDataDescription, Set<MetaDataValue>> metaDataValuesSetGet(final List<MetaDataDescription> fields, final IEngineObject baseObject)
    {
        // Returns an immutable empty map when no fields are given.
        if (fields.isEmpty())
            return Collections.emptyMap();

        final HashMap<MetaDataDescription, Set<MetaDataValue>> result = new HashMap<MetaDataDescription, Set<MetaDataValue>>(fields.size());

        metaDataValueSetGetSubsetByType(fields, baseObject, MetaDataDescription.UnderlyingType.INTEGER_SET, new Lambda<Void,MetaDataValue>() {
            @Override public Void f(MetaDataValue row)
            {
                MetaDataDescription desc = row.getMetaDataDescription();
                Set<MetaDataValue> fieldValueSet = result.get(desc);

                if (null == fieldValueSet)
                {
                    fieldValueSet = new HashSet<MetaDataValue>();
                    result.put(desc, fieldValueSet);
                }
                fieldValueSet.add(row);

                return null;
            }
        }, new Lambda<Void, MetaDataDescription>() {
                        @Override public Void f(MetaDataDescription field) {
                            Set<MetaDataValue> fieldResult = result.get(field);

                            // Now fetch empty sets
                            if (fieldResult == null)
                            {
                                Map existCriteria = engineImpl.createMap();
                                existCriteria.put("targetId", getId(baseObject));
                                existCriteria.put("fieldId", getId(field));
                                List<MetaDataValue<MetaDataValueCharacterData, Character>> exists = queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, existCriteria, 1);

                                // Matching CharacterData row was found, so we must have empty set:
                                if (exists.size() > 0)
                                    fieldResult = Collections.emptySet();
                            }

                            result.put(field, fieldResult);

                            return null;
                        }
                    });

        return result;
    }

    /**
     * The result holds an entry per user for each field that has value rows or master rows on the
     * target. A user with a master row but no values maps to an empty set, and fields with neither
     * are absent.
     */
    Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> metaDataValuesSetGetPerUser(List<MetaDataDescription> setValueFields, final IEngineObject target)
    {
        if (setValueFields.isEmpty())
            return Collections.emptyMap();

        final Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> result = new HashMap<MetaDataDescription, Map<Integer, Set<MetaDataValue>>>(setValueFields.size());

        // First, loop over all meta data integer set fields on this object and add a per-user map for each one present
        metaDataValueSetGetSubsetByType(setValueFields, target, MetaDataDescription.UnderlyingType.INTEGER_SET,
                new Lambda<Void, MetaDataValue>() {
                    @Override public Void f(MetaDataValue value)
                    {
                        MetaDataDescription desc = value.getMetaDataDescription();
                        Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(desc);

                        if (fieldValuesByUser == null)
                        {
                            fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                            result.put(desc, fieldValuesByUser);
                        }

                        Set<MetaDataValue> valuesForUser = fieldValuesByUser.get(value.getUserId());

                        if (valuesForUser == null)
                        {
                            valuesForUser = new HashSet<MetaDataValue>();
                            fieldValuesByUser.put(value.getUserId(), valuesForUser);
                        }

                        valuesForUser.add(value);
                        return null;
                    }
                }, new Lambda<Void, MetaDataDescription>() {
                    @Override public Void f(MetaDataDescription field) {
                        Map<Integer, Set<MetaDataValue>> fieldValuesByUser = result.get(field);

                        // Next, for each integer set field, handle cases having empty sets for some users
                        Map fieldSetCriteria = engineImpl.createMap();
                        fieldSetCriteria.put("targetId", getId(target));
                        fieldSetCriteria.put("fieldId", getId(field));
                        // Up to 1000 master rows, one per user who has stored this set on the
                        // target.
                        List<MetaDataValue<MetaDataValueCharacterData, Character>> exists = queryObjectsSimpleCorrectMap(MetaDataValueCharacterData.class, fieldSetCriteria, 1000);

                        for (MetaDataValue<?, ?> value : exists)
                        {
                            if (fieldValuesByUser == null)
                            {
                                fieldValuesByUser = new HashMap<Integer, Set<MetaDataValue>>();
                                result.put(field, fieldValuesByUser);
                            }

                            if (!fieldValuesByUser.containsKey(value.getUserId()))
                            {
                                // Collections.emptySet is immutable, so callers must not add to
                                // the set for a user whose master row has no values.
                                Set<MetaDataValue> empty = Collections.emptySet();
                                fieldValuesByUser.put(value.getUserId(), empty);
                            }
                        }
                        return null;
                    }
                });

        return result;
    }

    /**
     * Utility method for reading meta data values of a given type that support set values. A set is stored
     * as a master row (represented by MetaDataValueCharacterData) and value rows (represented by
     * MetaDataValueIntegerData).
     *
     * Values are looked up by target object only, so this method retrieves the relevant meta data values
     * for one target object at a time.
     */
    private void metaDataValueSetGetSubsetByType(List<MetaDataDescription> fields, IEngineObject baseObject, MetaDataDescription.UnderlyingType type, Lambda<Void, MetaDataValue> valueHandler, Lambda<Void, MetaDataDescription> emptySetPopluator)
    {
        // Initialize the set of fields we want
        HashSet<MetaDataDescription> fieldsToQuery = new HashSet<MetaDataDescription>();

        for (MetaDataDescription field: fields)
        {
            if (type == MetaDataDescription.UnderlyingType.get(field.getType()))
            {
                fieldsToQuery.add(field);
            }
        }

        if (fieldsToQuery.isEmpty())
            return;

        // Load all value rows of this type for the target; rows of unrequested fields are filtered out below.
        Map criteria = Collections.singletonMap("targetId", getId(baseObject));
        // Filters by target only, so the 1000-row limit is shared by every field of this type on
        // the target. Rows past the limit are not seen.
        List<MetaDataValue> rows = queryObjectsSimple(type.getDataModelValueClass(), criteria, 1000);

        // Load the descriptions referenced by the rows in one batch.
        HashSet<Integer> descriptionIds = new HashSet<Integer>(rows.size());
        // Collects the distinct description ids the rows refer to.
        for (MetaDataValue row : rows)
        {
            descriptionIds.add(row.getMetaDataDescriptionId());
        }
        if (descriptionIds.size() > 1)
        {
            queryObjectsByIds(MetaDataDescriptionData.class, descriptionIds);
        }

        // Now populate the lambda for all relevant rows
        for (MetaDataValue row : rows)
        {
            // Rows for fields of this type that were not requested are dropped here.
            if (fieldsToQuery.contains(row.getMetaDataDescription()))
                valueHandler.f(row);
        }

        // Now fill in the empty cases
        for (MetaDataDescription field : fieldsToQuery)
            emptySetPopluator.f(field);
    }

    /////////////// Select tree item handling  ////////////

    /**
     * Updates dropdown items to match that of the list. Adds new items or updates ones that have changed.
     *
     * @return String the result of this command. On success an empty string is returned. On error an error message is returned.
     */
    public String metaDataSetSelectItems(MetaDataDescription dropDown, final String[] titles)
    {
        // No proxy means a local engine. Remote connections delegate the whole operation,
        // including validation, to the proxy.
        if (getImplProxy() == null)
        {
            if (dropDown.getType() == MetaDataDescription.Type.TREE_SELECTION)
            {
                // Perform validation
                // Check that each item has the same number of levels.
                List<String> nonMatches = Lists.newArrayList();
                // Every item must have as many "|" separators as the dropdown title. For example,
                // title "A|B|C" has 2, so the item "x|y" is rejected.
                int expected = StringUtils.countMatches(dropDown.getTitle(), "|");
                for(String title : titles)
                    if (expected != StringUtils.countMatches(title, "|"))
                        nonMatches.add(title);

                // Validation failures return a message listing the bad items, and nothing is
                // changed.
                if (nonMatches.size() != 0)
                {
                    StringBuilder message = new StringBuilder();
                    message.append("The following selection items have an incorrect number of elements to match ").append(dropDown.getTitle());
                    for(String nonMatch : nonMatches)
                        message.append("\n").append(nonMatch);
                    return message.toString();
                }
            }

            // Caches are purged and views refreshed only when the item list actually changed.
            boolean needsUpdate = MetaDataUtilities.recomputeDropDownItems(titles, dropDown);
            if (needsUpdate)
            {
                purgeCaches(true);
                refreshViews();
            }
            return "";
        }
        else                   // Used for remote connections
            return getImplProxy().metaDataSetSelectItems(dropDown, titles);
    }

    // MetaDataSelectItem retrieval methods
    public List<MetaDataSelectItem> metaDataSelectItemsByTitle(String title)
    {
        Map criteria = Collections.singletonMap("title", title);
        // Searches every field and returns up to 10000 matches, unsorted.
        return queryObjectsSimple(MetaDataSelectItemData.class, criteria, 10000);
    }

    public List<MetaDataSelectItem> metaDataSelectItemsForField(MetaDataDescription field, boolean onlyEnabled)
    {
        Map criteria = engineImpl.createMap();
        criteria.put("fieldId", getId(field));
        if (onlyEnabled)
            criteria.put("enabled", "Y");
        List<MetaDataSelectItem> items = queryObjectsSimpleCorrectMap(MetaDataSelectItemData.class, criteria, 10000);
        // Sorted by the items' natural order.
        Collections.sort(items);
        return items;
    }

    // MetaDataSelectItem writing methods
    public MetaDataSelectItem metaDataSelectItemCreate(MetaDataDescription selectField,
                                                       String title, String description, int sequenceNumber)
    {
        MetaDataSelectItemData data = new MetaDataSelectItemData();

        // Always default to Enabled
        data.initialize(selectField, sequenceNumber, true, title, description);
        return (MetaDataSelectItem)loadById(MetaDataSelectItemData.class, createHelper(data));
    }

    // Notification methods
    /**
     * Creates a notification request.
     *
     * @param initializationData notification request consisting of fields as defined in
     * {@link com.welvitro.ccollab.datamodel.NotificationData#validateInitializationData}
     */
    public void notificationCreate(Map initializationData)
    {
        NotificationData data = new NotificationData();
        data.fromMap(initializationData);
        // The URL is computed before the row is created, so it is stored with the notification.
        data.computeUrl(this, false);
        Notification notif = (Notification)loadById(NotificationData.class, createHelper(data));
        // The notifier and triggers run only if the new row could be loaded back.
        if (notif != null)
            notificationWasCreated(notif);
    }

    /**
     * Create a new notification for user with the given title and body text.
     */
    void notificationCreate(User creator, User user, final Review review, String title, String bodyText)
    {
        notificationCreate(creator, user, null, review, title, bodyText, null, 0);
    }

    void notificationGroupCreate(User creator, GroupDescription group, final Review review, String title, String bodyText)
    {
        notificationCreate(creator, null, group, review, title, bodyText, null, 0);
    }

    public void notificationCreate(User creator, User user, Review review, String title, String bodyText, String bodyHtml, int severity)
    {
        notificationCreate(creator, user, null, review, title, bodyText, bodyHtml, severity);
    }

    public void notificationCreate(User creator, User user, GroupDescription group, Review review, String title, String bodyText, String bodyHtml, int severity)
    {
        NotificationData data = new NotificationData();
        data.initialize(creator, user, review, title, bodyText, bodyHtml, severity, group);
        data.computeUrl(this, false);

        // With a proxy, the notification is sent as a map to the remote side, and nothing is
        // created or sent locally.
        if (engineProxy != null)
        {
            Map map = engineProxy.createMap();
            data.toMap(map);
            engineProxy.notificationCreate(map);
            return;
        }

        Notification notif = (Notification)loadById(NotificationData.class, createHelper(data));
        notificationWasCreated(notif);
    }

    /**
     * The notifier is optional, but triggers run for every created notification even when there is
     * no notifier.
     */
    private void notificationWasCreated(Notification notif)
    {
        if (notifier != null && notif != null)
            notifier.sendNotification(notif, false);
        if (notif != null)
            TriggerFactory.getTriggers().notificationSent(notif);
    }

    /**
     * Return an iterator for notifications, filtered by any non-null parameters: creator, user,
     * and/or review.
     *
     * The Iterator is sorted by id, descending.
     */
    public Iterator<Notification> notificationsFind(User creator, User user, Review review)
    {
        return notificationsFind(creator, user, review, null);
    }

    public Iterator<Notification> notificationsFind(User creator, User user, Review review, GroupDescription group)
    {
        Map criteria = engineImpl.createMap();
        if (creator != null)
            criteria.put("creatorId", creator.getId());
        if (user != null)
            criteria.put("userId", user.getId());
        if (review != null)
            criteria.put("reviewId", review.getId());
        if (group != null)
            criteria.put("groupId", group.getId());

        // Newest first, read in pages of 300.
        return getObjectIterator(this, NotificationData.class, criteria, ObjectIdOrdering.DESCENDING, 300);
    }

    /**
     * Deletes old notifications through the stored procedures.  Only available on direct
     * database connections.
     */
    public int notificationsDeleteOld(IDiagnosticRunner runner) {
        // Fails unless the engine is connected directly to the database.
        if (getImplData() == null)
            throw new IllegalStateException(Engine.class + ".notificationsDeleteOld() only available on direct database connections");

        return getImplData().getStoredProcedures().deleteOldNotificationsData(runner);
    }

    public NotificationTemplate notificationTemplateByTemplateType(NotificationTemplate.TemplateType templateType)
    {
        Map criteria = Collections.singletonMap("templateCode", templateType.getTypeCode());
        // Looks up at most one template for the type code and returns the first, if any.
        List<NotificationTemplate> template = queryObjectsSimple(NotificationTemplateData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(template);
    }

    public NotificationTemplate notificationTemplateCreate(NotificationTemplate.TemplateType templateType, String titleTemplate, String messageTemplate)
    {
        NotificationTemplateData data = new NotificationTemplateData();
        data.initialize(templateType, titleTemplate, messageTemplate);
        return loadEngineObjectById(NotificationTemplate.class, createHelper(data));
    }

    ReportCategory reportCategoryCreate(String title, String description, Integer order)
    {
        ReportCategoryData data = new ReportCategoryData();
        data.title = title;
        data.description = description;
        data.order = order;
        return loadEngineObjectById(ReportCategory.class, createHelper(data));
    }

    ReportTemplate reportTemplateCreate(String title, String description, ReportCategory category, String fileName, Boolean dateFiltered)
    {
        // Missing required arguments are logged and yield null rather than an exception.
        // dateFiltered may be null.
        if (fileName == null || title == null || description == null || category == null)
        {
            getLog().warn("reportTemplateCreate: invalid argument(s)."
                + "  fileName: '" + fileName + "'"
                + " title: '" + title + "'"
                + " description: '" + description + "'"
                + " category: " + category);
            return null;
        }
        ReportTemplateData data = new ReportTemplateData();
        data.initialize(title, description, category.getId(), fileName, dateFiltered);
        return loadEngineObjectById(ReportTemplate.class, createHelper(data));
    }

    public List<ReportTemplate> reportTemplatesFind(int maxResults, String title, String category)
    {
        Map criteria = engineImpl.createMap();
        if (title != null)
            criteria.put("title", title);
        if (category != null)
            criteria.put("category", category);
        List<ReportTemplate> reportTemplates = queryObjectsSimpleCorrectMap(ReportTemplateData.class, criteria, maxResults);

        Collections.sort(reportTemplates);
        return reportTemplates;
    }

    public List<ReportTemplate> reportTemplatesGetAll()
    {
        // Integer.MAX_VALUE imposes no practical limit on the result count.
        return reportTemplatesFind(Integer.MAX_VALUE, null, null);
    }

	ReportFilter reportFilterCreate(ReportTemplate template, String title,
									String className, String defaultValue, String parameterName)
	{
		// Any null argument is logged and gives null, so callers must handle a null result.
		if (template == null || title == null || className == null || defaultValue == null || parameterName == null)
		{
			getLog().warn("reportFilterCreate: invalid argument(s).  template: " + template + " title: '" + title + "' className: '"
					+ className + "' defaultValue: '"+ defaultValue+"' parameterName: '"+parameterName+"'");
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

	public List<ReportFilter> reportFiltersFind(int maxResults, ReportTemplate template)
	{
		Map criteria;
		if (template != null)
		{
			// singletonMap and emptyMap are immutable, so the query must not add to this map.
			criteria = Collections.singletonMap("reportTemplateId", template.getId());
		}
		else
		{
			criteria = Collections.emptyMap();
		}
		List<ReportFilter> reportFilters = queryObjectsSimple(ReportFilterData.class, criteria, maxResults);
		// Sorted by ReportFilter's natural order, not by query order.
		Collections.sort(reportFilters);
		return reportFilters;
	}

	/**
	 * Create a new Review with the given title and owner.
	 *
	 * @param owner the owner of the review; the system user is used if null.
	 * @param title the title to be used for the review.
	 * @return the new Review object
	 */
	public Review reviewCreate(User owner, String title)
	{
		// Every review needs a valid owner; default to the system user
		// if the caller did not specify one.

		if (owner == null)
		{
			// This must happen before the owner's login, template or group are read below; those
			// calls need a non-null owner.
			owner = userGetSystem();
		}

		// A review must have a title, so supply a default one if missing.
		if (StringUtils.isBlank(title))
		{
			title = "Untitled Review";
		}

		// The remote side creates the review, so none of the local defaults, checklist, assignment
		// or trigger steps below run on this path.
		if (engineProxy != null)
		{
			Integer reviewId = engineProxy.reviewCreate(owner.getLogin(), title);
			return loadEngineObjectById(Review.class, reviewId);
		}
		else
		{
			ReviewData data = new ReviewData();
			data.initialize(owner, title);
			data.customFieldTemplateId = owner.getDefaultTemplate().getId();
			// A deadline is set only for a positive default; 0 or a negative value leaves it
			// unset. Example: a default of 7 gives a deadline seven days from now, at the current
			// time of day.
			int days = getSystemGlobals().getReviewDeadlineDefault();
			if (days > 0)
			{
				Calendar rightNow = Calendar.getInstance();
				rightNow.add(Calendar.DATE, days);
				data.deadline = rightNow.getTime();
			}
			// A group is linked only when groups are supported and the owner has a default group.
			if (Product.getFeatures().supportsGroups())
			{
				GroupDescription group = owner.getDefaultGroupToAssociateWithReview();
				if (group != null)
				{
					data.groupId = group.getId();
				}
			}

            // The order matters here. The review must exist and be reloaded by id before checklist
            // items, assignments and custom fields can be saved against it. The trigger fires
            // last, so listeners see a fully set up review.
            Integer reviewId = createHelper(data);
            // load the created review
            Review review = loadEngineObjectById(Review.class, reviewId);

            // add missing checklist items
            saveReviewChecklist(review);

            // assign assignments
            ArrayList<Review.AssignmentInfo> inputAssignments = new ArrayList<Review.AssignmentInfo>();
            review.setAssignments(owner, inputAssignments);

            saveDefaultReviewCustomFields(review);

            TriggerFactory.getTriggers().reviewCreated(review);
            return review;
		}
	}

    /**
     * @return Returns the number of non-deleted Reviews currently in the system.
     */
    public int reviewCount()
	{
		Map criteria = engineImpl.createMap();
		return getObjectDataCount(ReviewData.class, criteria);
	}

	/**
	 * @return Returns the number of Reviews currently in the system which have defects.
	 */
	public int reviewCountWithDefects()
	{
		Map criteria = engineImpl.createMap();
		// Counts distinct reviewId values among defects, so a review with several defects is
		// counted once.
		return queryDistinctColumnCountCorrectMap(DefectData.class, criteria, "reviewId");
	}

    /**
     * @param phase phase to restrict reviews from
	 *
     * @return Returns the number of non-deleted Reviews currently in the system that are in the given phase.
     */
    public int reviewCountInPhase(Phase phase)
	{
        Map criteria = engineImpl.createMap();
        // The phase is filtered by its db code.
        criteria.put("phaseId", Integer.valueOf(phase.getDbCode()));
        return getObjectDataCount(ReviewData.class, criteria);
    }

    /**
	 * Returns a collection of Reviews which are related to a given Changelist.
	 *
	 * @param maxResults not used; the lookup is limited to 1000 review ids.
	 * @param changelist the Changelist whose associated Reviews should be returned.
	 * @return A collection of Reviews which are associated with the passed changelist, never null.
	 */
	public Collection<Review> reviewsFind(int maxResults, Changelist changelist)
	{
		if (changelist == null)
		{
			// A null changelist gives an immutable empty list.
			return Collections.emptyList();
		}
		final Map criteria = engineImpl.createMap();

		criteria.put("changelistId", changelist.getId());

		// Distinct ids, so a review linked to the changelist more than once is returned once.
		Set<Integer> reviewIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class, criteria, "reviewId", 1000);

		Map<Integer, Review> reviewsById = loadByIds(ReviewData.class, reviewIds);

		return reviewsById.values();
	}

	/**
	 * Search/Filter entry point for reviews.
	 *
	 * @param maxResults the maximum number of reviews to return
	 * @param title The title of reviews to return.  If this parameter is the empty string, reviews with any title may be returned.
	 * @param scmChangelistName name of the changeset to find, or empty.
	 * @param scmServerConfig find reviews that relate to Changelists checked in against the specified configuration.
	 *		  If the parameter is null, find reviews regardless of configuration.
	 * @return Reviews matching this filter, never null.
	 */
	public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmServerConfig)
	{
		return reviewsFind(maxResults, title, scmChangelistName, scmServerConfig, null, null);
	}

	/**
	 * Search/Filter entry point for reviews.
	 *
	 * @param maxResults the maximum number of reviews to return
	 * @param title The title of reviews to return.  If this parameter is the empty string, reviews with any title may
	 *		be returned.
	 * @param scmChangelistName name of the changeset to find, or empty.
	 * @param scmServerConfig find reviews that relate to Changelists checked in against the specified configuration.
	 *		  If the parameter is null, find reviews regardless of configuration.
	 * @param creator the creator of the reviews that match the find criteria.
	 *		  If this parameter is null, the find does not filter on creatorId.
	 * @param phase the phase that reviews should be in.
	 *		  If this parameter is null, the find does not filter on phase.
     * @return Reviews matching this filter, never null.
	 */
	public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmServerConfig,
									User creator, Phase phase)
	{
		return reviewsFind(maxResults, title, scmChangelistName, scmServerConfig, creator, phase, null);
	}

	/**
	 * Search/Filter entry point for reviews.
	 *
	 * @param maxResults the maximum number of reviews to return
	 * @param title The title of reviews to return.  If this parameter is the empty string, reviews with any title may
	 *		be returned.
	 * @param scmChangelistName name of the changeset to find, or empty.
	 * @param scmServerConfig find reviews that relate to Changelists checked in against the specified configuration.
	 *		  If the parameter is null, find reviews regardless of configuration.
	 * @param creator the creator of the reviews that match the find criteria.
	 *		  If this parameter is null, the find does not filter on creatorId.
	 * @param phase the phase that reviews should be in.
	 *		  If this parameter is null, the find does not filter on phase.
	 * @param group the group that reviews should be in.
	 *		  If this parameter is null, the find does not filter on group.
	 * @return Reviews matching this filter, never null.
	 */
	public List<Review> reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmServerConfig,
													  User creator, Phase phase, GroupDescription group)
	{
		List<Integer> ids;
		if (engineProxy != null)
		{
			ids = engineProxy.reviewsFind(maxResults, title, scmChangelistName, scmServerConfig, creator, phase, group);
		}
		else
		{
			ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
			// A null filter value means that filter is not applied; the phase is passed as its db
			// code. Changelist ids are stored cut to their column's width (a git commit id is longer).
			IQueryResultStream rs = sp.queryReviews(maxResults, title,
					Strings.getLimitedLengthString(scmChangelistName, Changelist.SCM_ID_TRUNCATE_LENGTH), (scmServerConfig == null) ? null :
					scmServerConfig.getId(), (creator == null) ? null : creator.getId(),
					(phase == null) ? null :
					Integer.valueOf(phase.getDbCode()), (group == null) ? null : group.getId());

			ids = QueryResultStreamUtils.queryToIdList(rs);
		}

		ArrayList<Review> reviews = new ArrayList<Review>(ids.size());
		// Reviews are loaded one by one in the order the ids were returned.
		for (Integer id : ids)
		{
			reviews.add(loadEngineObjectById(Review.class, id));
		}
		return reviews;
	}

	/**
	 * Get ONLY a COUNT of Reviews with filters.	(Not Supported on Client Engine)
	 *
	 * @param title title filter
	 * @param scmChangelistName changeset name filter
	 * @param scmServerConfig configuration filter, or null
	 * @param creator creator filter, or null
	 * @param phase phase filter, or null
	 * @param group group filter, or null
	 * @return the count of reviews with the given filters
	 */
	public int reviewsCount(String title, String scmChangelistName, ScmConfig scmServerConfig,
							User creator, Phase phase, GroupDescription group)
	{
		// Uses the local data store directly, with no proxy branch, so a local data store is
		// required.
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		return sp.countReviews(title, scmChangelistName, (scmServerConfig == null) ? null :
				scmServerConfig.getId(), (creator == null) ? null : creator.getId(),
				(phase == null) ? null : Integer.valueOf(phase.getDbCode()), (group == null) ? null : group.getId());
	}

    /**
     * Search/Filter entry point for reviews, search by creation date range.
	 * Only available when the engine has a local data store; otherwise returns an empty array.
     *
     * @param maxResults the maximum number of revivews to return
     * @param startDate the date range start
     * @param endDate the date range end
     * @param creatorLike the entire or part of the text to search for in the creator's name
     * @return The array of reviews meeting this filter.
     */

    public Review[] reviewsFind(int maxResults, Date startDate, Date endDate, String creatorLike)
	{
		// Without a local data store this logs and returns an empty array instead of failing.
		if (engineData == null)
		{
			log.error("calling date-range reviewsFind() from client not supported!");
			return new Review[0];
		}
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		IQueryResultStream rs = sp.queryReviews(maxResults, startDate, endDate, creatorLike);
		List<Object[]> records = QueryResultStreamUtils.resultsToList(rs);
		Review[] result = new Review[records.size()];
		for (int k = 0; k < result.length; k++)
		{
			Object[] vals = records.get(k);
			// The first column of each row is the review id.
			int id = ((Number) vals[0]).intValue();

			result[k] = loadEngineObjectById(Review.class, Integer.valueOf(id));
		}
		return result;
	}

	/**
	 * Returns a List of recently created reviews.
	 *
	 * @param maxResults the maximum number of results to return.
	 * @param creator if not null, then the created reviews must have this as their creator. If null, not limiter.
	 * @param customTemplate if not null, then the created review must have this as their custom field template.  If null, no
	 *                       limitation will be placed on the result based on this criteria
	 * @param includeInPlanning should we also include reviews in planning and planning complete -- careful this could
	 *                          return a very large number of reviews.
	 * @return A list of reviews ordered by id with most recent first.
	 */
    @SuppressWarnings("serial")
	public List<Review> reviewsFindRecent(int maxResults, User creator, ReviewTemplate customTemplate,
                                          boolean includeInPlanning)
	{
		// build the criteria map
        Map criteria = engineImpl.createMap(8);
		if (creator != null)
		{
			criteria.put("creatorId", creator.getId());
		}
		if (customTemplate != null)
		{
			criteria.put("customFieldTemplateId", customTemplate.getId());
		}
		if (!includeInPlanning)
		{
			@SuppressWarnings("unchecked")
			List<Integer> planningPhaseIds = Lists.transform(Phase.PRE_INSPECTION_PHASES,
					new Function<Phase, Integer>()
					{
						public Integer apply(Phase phase)
						{
							return phase.getDbCode();
						}
					});
			// Planning phases are excluded by their db codes.
			criteria.put("phaseId-notin", planningPhaseIds);
		}
		// Descending sort so the most recent reviews come first.
		criteria.put("sort1_desc", 0);

		// execute the query
		return queryObjectsSimpleCorrectMap(ReviewData.class, criteria, maxResults);
	}


	/**
     * Return the latest created review ID --
     * @return the last review ID created
     */
    public Integer reviewGetBiggestId()
	{
		// only available with a local data store
		if (engineData == null)
		{
			log.error("calling reviewGetBiggestId() from client not supported!");
			// Without a local data store this returns 0 instead of failing.
			return Integer.valueOf(0);
		}
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		return sp.queryLargestReviewId();
	}

    /**
	 * @param creator can be null.
	 * @param targetPhase can be null.
	 * @param group can be null.
	 * @return Returns an iterator of objects which represent all Review(s) which are in the target phase.
	 */
	public Iterator<Review> reviewsIterate(User creator, Phase targetPhase, GroupDescription group)
	{
		final Map<String, Object> criteria = new HashMap<String, Object>();
		if (creator != null)
		{
			criteria.put("creatorId", creator.getId());
		}
		if (targetPhase != null)
		{
			criteria.put("phaseId", Integer.valueOf(targetPhase.getDbCode()));
		}
		if (group != null)
		{
			criteria.put("groupId", group.getId());
		}

		// Ascending order: each batch asks for ids above the last one read.
		return getObjectIterator(this, ReviewData.class, criteria, ObjectIdOrdering.ASCENDING, 300);
	}

	/**
	 * Return the list of paths of all the locally stored files for the review.
	 *
	 * @param review the review in question.
	 * @param storageCenterHostGuid identifies the host whose local paths are wanted
	 * @return the filenames
	 */
	public List<String> reviewLocalFilePaths(Review review, String storageCenterHostGuid)
	{
		if (engineProxy != null)
		{
			// Arrays.asList gives a fixed-size list backed by the proxy's array, so callers cannot
			// add to or remove from it.
			return Arrays.asList(engineProxy.reviewGetLocalFilePaths(review, storageCenterHostGuid));
		}
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		ArrayList<String> result = new ArrayList<String>();
		// At most 100000 paths are read for one review.
		IQueryResultStream rs = sp.queryLocalFilePaths(100000, review.getId(), storageCenterHostGuid);
		try
		{
			// read() returns null at the end of the stream. Blank paths are skipped, and the
			// stream is closed in the finally block even if a read throws.
			for (; ; )
			{
				Object[] columns = rs.read();
				if (columns == null)
				{
					break;
				}
				String content = (String) columns[0];
				if (!StringUtils.isBlank(content))
				{
					result.add(content);
				}
			}
		}
		finally
		{
			rs.close();
		}
		return result;
	}

	/**
	 * Creates a new ReviewSummary object for a given Review object.
	 *
	 * @param review a non-null review for which to get the summary
	 * @return the ReviewSummary object, or null if input is null.
	 */
	public ReviewSummary reviewGetSummary(Review review)
	{
		if (review == null)
		{
			getLog().warn("reviewGetSummary: no review specified.");
			return null;
		}
		return new ReviewSummary(review);
	}

	public ReviewTemplate reviewTemplateCreate(String name, String description)
	{
		ReviewTemplateData data = new ReviewTemplateData();
		data.initialize(name, description);
		Integer id = createHelper(data);
		ReviewTemplate reviewTemplate = loadEngineObjectById(ReviewTemplate.class, id);
		// The template must have an id before the admin review and defect field descriptions are
		// attached.
		reviewTemplate.setReviewFieldDescriptions(metaDataDescriptionsForCategory("AdminReviewFields"));
		reviewTemplate.setDefectFieldDescriptions(metaDataDescriptionsForCategory("AdminDefectFields"));
		return reviewTemplate;
	}

	/**
	 * This method creates event records and records those in the database.  They are never deleted from here
	 * automatically.
	 *
	 * @param review the review being manipulates.
	 * @param eventType the type of event -- these are public static references to avoid propogation of misspelled event types.
	 * @param referencedObjectData1 the first object being acted upon if applicable.  i.e. for a defectStateChanged,
	 *							defect; for a comment, the comment, for RoleForUserAdded, the role.
	 * @param referencedObjectData2 for state changes this is the new state type (defectState, etc).
	 * @return the created event
	 */
	public ReviewEvent reviewEventCreate(Review review, EventType eventType, IHasId referencedObjectData1,
										 IHasId referencedObjectData2)
	{
		ReviewEventData data = new ReviewEventData();
		data.initialize(review, eventType, referencedObjectData1, referencedObjectData2);
		Integer id;
		id = createHelper(data);
		return (ReviewEvent) loadById(ReviewEventData.class, id);
	}

    /**
     * @return a Set of Integers which represents the list of IDs for all review templates currently in use.
     */
    public Set<Integer> getInUseReviewTemplates()
	{
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		IQueryResultStream rs = sp.queryUsedReviewTemplates();
		List<Object[]> records = QueryResultStreamUtils.resultsToList(rs);
		HashSet<Integer> result = new HashSet<Integer>();
		try
		{
			for (int k = 0; k < records.size(); k++)
			{
				Object[] vals = records.get(k);
				// The set removes duplicate template ids; the first column of each row is the id.
				Integer id = Integer.valueOf(((Number) vals[0]).intValue());
				result.add(id);
			}
		}
		finally
		{
			rs.close();
		}
		return result;
	}

	/**
	 * @return list of Strings representing the identifier of each role template that is currently in use.
	 */
	public List<String> getInUseRoleTemplates()
	{
		ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
		IQueryResultStream rs = sp.queryUsedRoleTemplates();
		List<Object[]> records = QueryResultStreamUtils.resultsToList(rs);
		ArrayList<String> results = new ArrayList<String>();
		try
		{
			for (Object[] vals : records)
			{
				// Each row holds a role id, and its template name is added once per such role.
				// Duplicates are kept, so a name can appear more than once.
				Role definingRole = loadEngineObjectById(Role.class, ((Number) vals[0]).intValue());
				results.add(definingRole.getTemplate());
			}
		}
		finally
		{
			rs.close();
		}
		return results;
	}

	/**
	 * @param review review of interest
	 * @param eventType event type or null if all
	 * @param referencedObjectData1Ref possible identifier ref1 for the object
	 * @param referencedObjectData2Ref possible identifier ref2 for the object
	 * @param sinceTimestamp date since when the event occurred, or null if any.
	 * @return a list of objects related to the request.
	 */
	public Iterator<ReviewEvent> reviewEventFind(Review review, EventType eventType, IHasId referencedObjectData1Ref,
											 IHasId referencedObjectData2Ref, Date sinceTimestamp)
	{
		return reviewEventFind(review == null ? null :
				review.getId(), eventType, referencedObjectData1Ref, referencedObjectData2Ref, sinceTimestamp);
	}

	/**
	 * @param rid review id
	 * @param eventType event type or null if all
	 * @param referencedObjectData1Ref possible identifier ref1 for the object
	 * @param referencedObjectData2Ref possible identifier ref2 for the object
	 * @param sinceTimestamp date since when the event occurred, or null if any.
	 * @return a list of objects related to the request.
	 */

	public Iterator<ReviewEvent> reviewEventFind(Integer rid, EventType eventType, IHasId referencedObjectData1Ref,
												 IHasId referencedObjectData2Ref, Date sinceTimestamp)
	{
		Map criteria = engineImpl.createMap();
		if (rid != null)
		{
			criteria.put("reviewId", rid);
		}
		if (eventType != null)
		{
			criteria.put("eventTypeId", eventType.getEventTypeId());
		}
		if (referencedObjectData1Ref != null)
		{
			criteria.put("ref1Id", referencedObjectData1Ref.getId());
		}
		if (referencedObjectData2Ref != null)
		{
			criteria.put("ref2Id", referencedObjectData2Ref.getId());
		}
		if (sinceTimestamp != null)
		{
			// occurredAt is compared in whole seconds, so milliseconds are dropped by integer
			// division. Example: 12345 ms becomes 12, and because the test is strictly greater,
			// events stamped at second 12 are left out.
			criteria.put("occurredAt-greaterthan", sinceTimestamp.getTime() / 1000);
		}

		return getObjectIterator(this, ReviewEventData.class, criteria, ObjectIdOrdering.ASCENDING, 300);
	}

	public Iterator<ReviewEvent> reviewEventFindForFixFeed()
	{
		Map criteria = engineImpl.createMap();
		criteria.put("eventTypeId", EventType.DEFECT_STATE_CHANGED.getEventTypeId());
		criteria.put("ref2Id", DefectState.FIXED.getId());
		// Descending order, so the most recent transitions to FIXED are returned first.
		return getObjectIterator(this, ReviewEventData.class, criteria, ObjectIdOrdering.DESCENDING, 300);
	}

	/**
	 * @return a ReviewTemplate that is used by default for new Reviews.
	 */
	public ReviewTemplate reviewTemplateGetDefault()
	{
		// Without multiple workflow support there is only the simple template.
		if (!Product.getFeatures().supportsMultipleWorkflows())
		{
			return ReviewTemplate.getSimpleTemplate(this);
		}
		// Takes the first active template in ascending sort order, and returns null when none is
		// active.
		List<ReviewTemplate> templates = reviewTemplatesFind(true, 1);
		if (templates.isEmpty())
		{
			return null;
		}
		return templates.get(0);
	}

	/**
	 * Generic review template lookup used internally by the engine.
	 *
	 * @param activeOnly true if only active elements should be returned.
	 * @param maxCount maximum number of elements to return
	 * @return list of ReviewTemplate objects matching request
	 */
	public List<ReviewTemplate> reviewTemplatesFind(boolean activeOnly, int maxCount)
	{
		// build the criteria map
        Map criteria = engineImpl.createMap();
		if (activeOnly)
		{
			// Only templates flagged 'Y' count as active.
			criteria.put("active", CHAR_Y.toString());
		}
		criteria.put("sort1-asc", 0);

		// execute the query
		return queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, maxCount);
	}

	public ReviewTemplate reviewTemplateByName(String name)
	{
		// Only the first 1000 active templates are scanned. The match is exact and case-sensitive,
		// and the first match wins. A null name never matches, so it ends in the warning and null.
		List<ReviewTemplate> templates = reviewTemplatesFind(true, 1000);
		for (ReviewTemplate template : templates)
		{
			if (template.getName().equals(name))
			{
				return template;
			}
		}
		getLog().warn("reviewTemplateByName: no template found for name '" + name + "'.");
		return null;
	}

	/**
	 * @return a list of all the active templates with this name.
	 */
	public List<ReviewTemplate> reviewTemplatesByName(String name)
	{
		Map criteria = engineImpl.createMap();
		criteria.put("name", name);
		criteria.put("active", CHAR_Y.toString());
		criteria.put("sort1-asc", 0);

		// At most 3000 templates are returned.
		return queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, 3000);
	}

	/**
	 * @return a templated based on the given id -- null if no template is found.
	 */
	public ReviewTemplate reviewTemplateById(int id)
	{
		return (ReviewTemplate) loadById(ReviewTemplateData.class, Integer.valueOf(id));
	}

	public String roleStandardTemplateName()
	{
		return "Standard";
	}

	/**
	 * @param template Name of the template
	 * @param name Name of role - can be non-unique enables multiple roles of similar criteria.
	 * @param description Description of the role
	 * @param minRequired the lower bound on the number of users that are be assigned to this role for a particular review.
	 * @param maxAllowed the upper bound on the number of users that are be assigned to this role for a particular review.
	 * @param closesReviews can this role finish (close) a review?
	 * @param requiredToFinish does this role need to finish the review for the review to be closed?
	 * @param ownDefectPrivilege access rights for the user's own defects
	 * @param otherDefectPrivilege access rights for other users' defects
	 * @param forcedToReadComments Must the user read all the comments before being allowed to finish the review
	 * @param allowedToModifyReviewData allowed to modify review data
	 * @param minNumberToFinishReview the minimum number needed to finish the review
	 * @param requireElectronicSignature require electronic signature
	 * @return the created role, or null if template or name is null
	 */

	public Role roleCreate(String template, String name, String description, int minRequired, int maxAllowed,
						   boolean closesReviews, boolean requiredToFinish, Role.DefectPrivilege ownDefectPrivilege,
						   Role.DefectPrivilege otherDefectPrivilege, boolean forcedToReadComments,

						   boolean allowedToModifyReviewData,
						   int minNumberToFinishReview, boolean requireElectronicSignature)
	{
		if (template == null || name == null)
		{
			getLog().warn("roleCreate: invalid argument(s).  template: '" + template + "' name: '" + name + "'");
			return null;
		}
		RoleData data = new RoleData();
		data.initialize(template, name, description, minRequired, maxAllowed, closesReviews, requiredToFinish,
				ownDefectPrivilege, otherDefectPrivilege, forcedToReadComments, allowedToModifyReviewData, minNumberToFinishReview,
				requireElectronicSignature);
		return loadEngineObjectById(Role.class, createHelper(data));
	}

	/**
	 * Find all roles for a given template.
	 *
	 * @param template the template to find roles for.
	 * @param onlyActive whether to return just the active roles
	 * @return a list of the roles.
	 * @see #roleTemplates()
	 */
	public List<Role> rolesFind(String template, boolean onlyActive)
	{
		Map criteria;
		if (template != null)
		{
			criteria = Collections.singletonMap("template", template);
		}
		else
		{
			criteria = Collections.emptyMap();
		}
		// At most 1000 roles are read. They are sorted before filtering, so the active-only result
		// keeps the sorted order.
		List<Role> roles = queryObjectsSimple(RoleData.class, criteria, 1000);
		Collections.sort(roles);
		if (onlyActive)
		{
			ArrayList<Role> result = new ArrayList<Role>();
			for (Role role : roles)
			{
				if (role.isEnabled())
				{
					result.add(role);
				}
			}
			roles = result;
		}
		return roles;
	}

	/**
	 * Load a single role from a template matching the string to its system name.
	 *
	 * @param template the template for the role.
	 * @param roleSystemName the system version (not localizable) of the role name to find
	 * @return the role associated with this system role name in this template.  Null if not found.
	 */
	public Role roleBySystemName(ReviewTemplate template, String roleSystemName)
	{
		List<Role> roles = template.getRoles(true);
		for (Role role : roles)
		{
			// Case-insensitive and null-safe: a null name matches only a role whose system name is
			// null.
			if (StringUtils.equalsIgnoreCase(roleSystemName, role.getSystemName()))
			{
				return role;
			}
		}
		return null;
	}

	/**
	 * @return a sorted list of distinct 'template' names for Roles. If there are none, the list will be empty.
	 */
	public List<String> roleTemplates()
	{
		// At most 1000 distinct names; the sort is String natural order, which is case-sensitive.
		Set result = queryDistinctColumnCorrectMap(RoleData.class, engineImpl.createMap(), "template", 1000);
		List<String> names = new ArrayList<String>(result);
		Collections.sort(names);
		return names;
	}

	public Role loadRoleById(Integer roleId)
	{
		return (Role) loadById(RoleData.class, roleId);
	}

	/**
	 * Renames the old role template name to the new role template name.  This should only be called by admin utility code.
	 *
	 * @param oldName we're renaming from
	 * @param newName the new template name
	 */
	public void roleTemplateRename(String oldName, String newName)
	{
		// Requires a local data store; a remote engine throws instead.
		if (engineData == null)
		{
			throw new UnsupportedOperationException("Renaming templates not supported remotely.");
		}
		List<Role> roles = rolesFind(oldName, false);
		for (Role role : roles)
		{
			// Each role is changed through its raw data and saved on its own. saveAll runs once
			// after the loop.
			RoleData data = role.getRawData();
			data.template = newName;
			role.save();
		}
		saveAll();
	}

	public Scm scmNone()
	{
		return loadEngineObjectById(Scm.class, scmNoneGetId());
	}

	/**
	 * @return the id of the "none" SCM row, cached after the first lookup; 1 when there is no data store.
	 */
	private Integer scmNoneGetId()
	{
		// The "none" row is the one with the smallest id in the Scm table. The lookup runs once
		// and is then cached. Without a data store the method returns 1 and caches nothing, so
		// each later call checks again.
		if (scmNoneRowIdCache == null)
		{
			if (getImplData() == null)
			{
				return Integer.valueOf(1);
			}
			scmNoneRowIdCache = getImplData().getStoredProcedures().queryMinId(ScmData.class.getName()).intValue();

		}
		return scmNoneRowIdCache;
	}

	private Integer scmNoneRowIdCache = null;

	public Scm scmForDiffs(IScmSystem scmSystem, IScmClientConfiguration scmClientConfig)
	{
		Scm result = null;
		if (scmSystem != null)
		{
			if (scmClientConfig != null)
			{
				try
				{
					// The configured server is tried first. Communication or configuration
					// failures are only logged at debug level, and control falls through to the
					// diffs fallback below.
					result = scmByServerConfiguration(scmSystem, scmClientConfig.getServerConfiguration(null, null, null));
					if (result != null)
					{
						return result;
					}
				}
				catch (ScmCommunicationException e)
				{
					log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
				}
				catch (ScmConfigurationException e)
				{
					log.debug("doAttachScmDiffs: no existing " + scmSystem.getName() + " configuration found");
				}
			}
			// Fallback: the built-in diffs system with the connection name "diffs", keyed by the
			// token of the requested SCM system.
			result = scmByServerConfiguration(ScmUtils.getScmSystemDiffs(), new ScmConnectionParameters("diffs",
					scmSystem.getToken()));
		}
		else
		{
			result = scmNone();
		}
		return result;
	}

	/**
	 * Get the generic SCM with id 2, falling back to scmNone if it does not exist.
	 *
	 * @return the Scm (generic)
	 * @deprecated use scmNone for when there is no actual SCM
	 */
	@Deprecated
	public Scm scmGenericScm()
	{
		// A missing row 2 falls back to the "none" SCM, so this method never returns null on that
		// account.
		Scm scm = loadEngineObjectById(Scm.class, 2);
		if (scm == null)
		{
			scm = scmNone();
		}
		return scm;
	}

	void purgeScmCache()
	{
		// Drops every cached Scm, so later lookups rebuild their entries.
		scmsCache.clear();
	}

	private final HashMap<ScmCacheKey, Scm> scmsCache = new HashMap<ScmCacheKey, Scm>();

	/**
	 * Cache key for the Scm cache. Two keys are equal when both the connection parameters and the
	 * token are equal, with null equal to null. Neither field is changed after construction, and
	 * that must stay so while a key sits in the map, or lookups will miss it.
	 */
	private static final class ScmCacheKey
	{
		private IScmConnectionParameters configParams;
		private String token;

		public ScmCacheKey(IScmConnectionParameters configParams, String token)
		{
			this.configParams = configParams;
			this.token = token;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ScmCacheKey
					&& ObjectUtils.equals(((ScmCacheKey) obj).configParams, configParams)
					&& ObjectUtils.equals(((ScmCacheKey) obj).token, token);
		}

		@Override
		public int hashCode()
		{
			// Hashes the same two fields that equals compares, so equal keys always land in the
			// same bucket.
			return new HashCodeBuilder().append(configParams).append(token).toHashCode();
		}
	}

  public Scm scmByServerConfiguration(IScmSystem scmSystem, IScmConnectionParameters connectionParameters) {
    String targetProvider = scmSystem.getToken();
    ScmCacheKey scmCacheKey = new ScmCacheKey(connectionParameters, targetProvider);
    Scm scm = scmsCache.get(scmCacheKey);
    // An entry counts as a hit only once it has a server mapping. An Scm cached with a null
    // ScmConfig is looked up again on every call, which retries the mapping.
    if (scm != null && scm.getScmConfig() != null) {
      return scm;
    }
    boolean willRecalculateMappings = true;
    if (getImplProxy() != null) {
      Integer scmId = getImplProxy().scmFindOrCreate(scmSystem.getToken(), connectionParameters);
      if (scmId != null) {
        return loadEngineObjectById(Scm.class, scmId);
      }

      //The server returned no SCM; continue locally without recalculating mappings
      willRecalculateMappings=false;
    }

    Map criteria = engineImpl.createMap();
    criteria.put("provider", targetProvider);
    criteria.put("configA", connectionParameters.getConfigA());
    criteria.put("configB", connectionParameters.getConfigB());
    criteria.put("configC", connectionParameters.getConfigC());
    criteria.put("configD", connectionParameters.getConfigD());
    criteria.put("configE", connectionParameters.getConfigE());
    // Only the first row is fetched, so if several Scm rows share these six values, one of them is
    // reused.
    scm = SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(ScmData.class, criteria, 1));
    if (scm == null) {
      scm = scmCreate();
      scm.setProvider(scmSystem.getToken());
      scm.setConnectionParams(connectionParameters);
      String formattedConfig = scmSystem.formatClientConfiguration(connectionParameters);
      // The ": " separator is only added when there is something to separate. For example, name
      // "Git" with config "repo" gives "Git: repo", and an empty config gives just "Git".
      if (!StringUtils.isEmpty(formattedConfig)) {
        formattedConfig = ": " + formattedConfig;
      }
      scm.setTitle(scmSystem.getName() + formattedConfig);
      if (willRecalculateMappings) {
        // This recalculates the mapping for this Scm alone, before its first save. The block below
        // recalculates mappings for the whole engine.
        ScmConfig.recalculateScmConfigMapping(scm);
      }
      scm.save(true);
    }
    // A new server configuration is created only when the local path is used, no mapping exists
    // yet and the SCM system accepts these connection parameters.
    if (willRecalculateMappings && scm.getScmConfig() == null && scmSystem.canMapToServer(scm.getConnectionParams())) {
      ScmConfig scmConfig = scmConfigCreate(scmSystem);
      scmSystem.initializeServer(scmConfig, scm.getConnectionParams());
      ScmConfig.recalculateScmConfigMappings(this);
      //Reload to pick up the recalculated server mapping
      scm.refresh();
      if (scm.getScmConfig() == null) {
        // Failure is only logged; the unmapped Scm is still cached and returned.
        log.error("Error creating version control server mapping for " + scmSystem.getName() + scm.getConnectionParams());
      }
    }
    // The Scm is cached even when its ScmConfig is still null. The check above then keeps retrying
    // it on later calls.
    scmsCache.put(scmCacheKey, scm);
    return scm;
  }

  public Set<String> scmGetProviders() {
    Map criteria = engineImpl.createMap();
    // At most 100 distinct providers are read.
    Set<String> providers = queryDistinctColumnCorrectMap(ScmData.class, criteria, "provider", 100);
    if (providers.contains(null)) {
      providers.remove(null);
      providers.add("");        //null and the empty string are equivalent
    }
    return providers;
  }

  public Scm scmByLocalCheckout(IScmLocalCheckout localCheckout) {
    try {
      // Only the local checkout is passed; the version and changelist arguments are null.
      // Configuration or communication failures are logged and give null.
      return scmByServerConfiguration(localCheckout.getClientConfiguration().getScmSystem(),
                                      localCheckout.getClientConfiguration().getServerConfiguration(localCheckout, null, null));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by local check-out file " + localCheckout.getLocalPath().getAbsolutePath(), e);
    }
    return null;
  }

  public Scm scmByVersion(IScmVersion version) {
    try {
      IScmClientConfiguration clientConfig = version.getClientConfiguration();
      // Only the version is passed. Failures are logged and give null.
      return scmByServerConfiguration(clientConfig.getScmSystem(),
                                      clientConfig.getServerConfiguration(null, version, null));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by server path " + version.getDepotPath(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by server path " + version.getDepotPath(), e);
    }
    return null;
  }

  public Scm scmByAtomicChange(IScmChangelist changelist) {
    try {
      // Only the changelist is passed. Failures are logged and give null.
      return scmByServerConfiguration(changelist.getClientConfiguration().getScmSystem(),
                                      changelist.getClientConfiguration().getServerConfiguration(null, null, changelist));
    } catch (ScmConfigurationException e) {
      log.error("unable to load SCM by atomic changelist " + changelist.getId(), e);
    } catch (ScmCommunicationException e) {
      log.error("unable to load SCM by atomic changelist " + changelist.getId(), e);
    }
    return null;
  }

  public Scm scmCreate() {
    // This runs before scmByServerConfiguration stores its own entry, so that entry is added after
    // the purge.
    purgeScmCache();

    ScmData data = new ScmData();
    return loadEngineObjectById(Scm.class, createHelper(data));
  }

  public List<Scm> scmFind(IScmSystem provider) {
    Map criteria;
    if (provider != null) {
      // A null provider leaves the criteria empty, which returns Scm rows for every provider.
      criteria = Collections.singletonMap("provider", provider.getToken());
    } else {
      criteria = Collections.emptyMap();
    }
    return queryObjectsSimple(ScmData.class, criteria, 0);
  }

  public ScmConfig scmConfigCreate(IScmSystem scmSystem) {
    ScmConfigData data = new ScmConfigData();
    data.initialize(scmSystem);
    // The row is created first, and the template's defaults are applied to the loaded object
    // afterward.
    ScmConfig scmConfig = loadEngineObjectById(ScmConfig.class, createHelper(data));

    // initialize SCM configuration with default settings
    ScmConfigTemplate template = ScmConfigTemplate.loadInstance(scmSystem, this);
    scmConfig.setConfiguration(template.getConfiguration());
    scmConfig.setEnforceAccessPermission(template.isEnforceAccessPermission());
    return scmConfig;
  }

  public List<ScmConfig> scmConfigsFind(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    final int MAX_CONFIGS = 1000;
    
    // results are not paginated
    Map criteria = getScmConfigCriteria(scmSystem, allowAttachFromServer);
    // At most 1000 configurations are returned, while scmConfigsGetQuantity counts all matching
    // rows, so the count can exceed the list size.
    List<ScmConfig> configs = queryObjectsSimpleCorrectMap(ScmConfigData.class, criteria, MAX_CONFIGS);
    Collections.sort(configs);
    return configs;
  }

  public int scmConfigsGetQuantity(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    return getObjectDataCount(ScmConfigData.class, getScmConfigCriteria(scmSystem, allowAttachFromServer));
  }

  private Map getScmConfigCriteria(IScmSystem scmSystem, Boolean allowAttachFromServer) {
    Map criteria = engineImpl.createMap();
    if (scmSystem != null) {
      criteria.put("provider", scmSystem.getToken());
    }
    if (allowAttachFromServer != null) {
      // The flag is stored as 'Y' or 'N'. A null flag or SCM system leaves that column out of the
      // criteria, so both values and all providers match.
      criteria.put("attachFromServer", allowAttachFromServer.booleanValue() ? CHAR_Y : CHAR_N);
    }
    return criteria;
  }

  public SystemGlobals getSystemGlobals() {
    // SystemGlobals is created on first use and then reused.
    if (systemGlobals==null) {
      systemGlobals = new SystemGlobals(this);
    }
    return systemGlobals;
  }

  /**
   * Returns current build number of the server. This method will look up build number from remote server 
   * if current engine instance is running on a client side.
   * @see Product#getProductBuild() 
   */
  public int getServerBuild() {
    // A client reports the server's build, not its own.
    if (getImplProxy() != null) {
      return getImplProxy().getServerBuild();
    }
    return Product.current.getProductBuild();
  }

  /** Fixes database data; only available on direct database connections */
  public void fixDatabaseData(IDiagnosticRunner runner) {
    // Database repair is only allowed on a direct database connection; a client gets
    // IllegalStateException.
    if (getImplData() == null) throw new IllegalStateException(Engine.class + ".fixDatabaseData() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixDatabaseData(runner);
  }

  public void fixUserLoginsDifferingByCase(IDiagnosticRunner runner) {
    if (getImplData()==null) throw new IllegalStateException(Engine.class+".fixUserLoginsDifferingByCase() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixUserLoginsDifferingByCase(runner);
  }

  public void fixAllUsersMissingMembers(IDiagnosticRunner runner) {
    if (getImplData()==null) throw new IllegalStateException(Engine.class+".fixAllUsersMissingMembers() only available on direct database connections");
    ICollaboratorStoredProcedures storedProcedures = getImplData().getStoredProcedures();
    storedProcedures.fixAllUsersMissingMembers(runner);
  }

  public int getMinimumJavaClientBuild() {
    if (getImplProxy() != null) {
      // A client asks the server; a direct connection reads SystemGlobals.
      return getImplProxy().getMinimumJavaClientBuild(this);
    }
    return getSystemGlobals().getMinimumJavaClientBuild();
  }

  public Subscription subscriptionCreate(User subscriber, Role role, User creator, String filePattern) {
    // The subscriber is not checked. Only the author or a non-empty pattern is required.
    if (creator == null && StringUtils.isEmpty(filePattern)) {
      throw new DataModelException("Subscriptions must have an author to subscribe to or a file pattern to match");
    }
    SubscriptionData data = new SubscriptionData();
    data.initialize(subscriber, role, creator, filePattern);
    return loadEngineObjectById(Subscription.class, createHelper(data));
  }

  public List<Subscription> subscriptionsFindBySubscriber(User subscriber) {
    // A null subscriber returns an empty list instead of querying.
    if (subscriber == null) {
      return Collections.emptyList();
    }
    final int maxResults = 1000;
    Map criteria = Collections.singletonMap("subscriberId", subscriber.getId());
    // At most 1000 subscriptions are returned, sorted by their natural order.
    List<Subscription> subscriptions = queryObjectsSimple(SubscriptionData.class, criteria, maxResults);
    Collections.sort(subscriptions);
    return subscriptions;
  }

  /**
   * Given an author, returns list of subscriptions that are subscribed to the specified author.
   * Not available from a client.
   * 
   * @param author target author
   * @return List of subscriptions 
   */
  public List<Subscription> subscriptionsFindByAuthor(User author) {
    // This needs the stored procedures, so it only runs on a direct database connection.
    if (getImplProxy() != null) {
      throw new DataModelException("Can't query author subscriptions from a client");
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    IQueryResultStream queryResults = sp.querySubscriptionsByAuthor(author.getId());
    List<Integer> subscriptionIds = QueryResultStreamUtils.queryToIdList(queryResults);
    List<Subscription> results = new ArrayList<Subscription>(subscriptionIds.size());
    results.addAll(loadByIds(SubscriptionData.class, subscriptionIds).values());
    return results;
  }

  /**
   * Gets subscriptions that are matching given array of file paths.
   * 
   * @param filesAdded File paths to match subscriptions against
   * @return List of subscriptions that match given list of file paths
   */
  public List<Subscription> subscriptionsFindByFilesAdded(String[] filesAdded) {
    if (getImplProxy() != null) {
      throw new DataModelException("Can't query files added subscriptions from a client");
    }
    // An empty array returns without querying.
    if (filesAdded.length == 0) {
      return Collections.emptyList();
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    IQueryResultStream queryResults = sp.querySubscriptionsByFilesAdded(filesAdded);
    List<Integer> subscriptionIds = QueryResultStreamUtils.queryToIdList(queryResults);
    List<Subscription> results = new ArrayList<Subscription>(subscriptionIds.size());
    results.addAll(loadByIds(SubscriptionData.class, subscriptionIds).values());
    List<Subscription> subscriptions = new ArrayList<Subscription>();
    // The stored procedure returns candidates; matchesFiles then keeps only subscriptions that
    // match the given paths, so the result can be smaller than the query.
    for (Subscription subscription : results) {
      if (subscription.matchesFiles(filesAdded)) {
        subscriptions.add(subscription);
      }
    }
    return subscriptions;
  }

  /**
   * Create new ToDo assigned to User and Review with action set.
   */
  public Todo todoCreate(User user, Todo.Action action, Review review) {
    TodoData data = new TodoData();
    data.initialize(user, action, review);
    return loadEngineObjectById(Todo.class, createHelper(data));
  }

  /**
   * Find Todos for given parameters (null parameters are not used as criteria).
   */
  public List<Todo> todoFind(User user, Review review, Todo.Status status, Todo.Action action, int maxResults) {
    Map criteria = engineImpl.createMap();
    if (user != null)
      criteria.put("userId", user.getId());
    if (review != null)
      criteria.put("reviewId", review.getId());
    if (status != null)
      criteria.put("statusCode", status.getCode().toString());
    if (action != null)
      criteria.put("actionCode", action.getCode());
    return queryObjectsSimpleCorrectMap(TodoData.class, criteria, maxResults);
  }

  public User userGetSystem() {
    return loadEngineObjectById(User.class, engineImpl.getSystemAdministratorId());
  }

  public User userByGuid(String guid) {
    // Whitespace-only guids are rejected here, while userByLogin rejects only null or empty
    // logins.
    if (StringUtils.isBlank(guid)) {
      getLog().warn("userByGuid: no guid specified.");
      return null;
    }
    Map criteria = Collections.singletonMap("guid", guid);
    List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
    return SmartBearUtils.getFirstObject(users);
  }

  public User userByLogin(String login) {
    if (StringUtils.isEmpty(login)) {
      getLog().warn("userByLogin: no login specified.");
      return null;
    }
    // The cache is searched case-insensitively, but a miss falls through to an exact "login"
    // query. Whether a differently-cased login is found then depends on the database comparison.
    Collection<User> cachedUsers = objectCaches.get(UserData.class).getCachedObjects();
    for (User user : cachedUsers) {
      if (login.equalsIgnoreCase(user.getLogin())) {
        return user;
      }
    }
    Map criteria = Collections.singletonMap("login", login);
    List<User> users = queryObjectsSimple(UserData.class, criteria, 1);
    return SmartBearUtils.getFirstObject(users);
  }

  private static final Object userCreateLock = new Object();

  /**
   * Create a user.  
   *
   * @return the new User object, or <code>null</code> if the login is empty (null or 0 length)
   *         or already taken
   */
  public User userCreate(String login) {
    if (login == null || login.length() == 0) {
      log.warn("Attempt to create a user with no login.");
      return null;
    }
    // On a client, the server creates the user. If that yields no User, creation falls through to
    // the local path.
    if (getImplProxy() != null) {
      User newUser = loadEngineObjectById(User.class, getImplProxy().userCreate(login));
      if (newUser != null) {
        return newUser;
      }
    }
    User newUser;
    // The lock is static, so the duplicate-login check and the insert are atomic across every
    // Engine in this JVM, but not across processes.
    synchronized (userCreateLock) {
      // Refuse logins that are already taken.
      if (userByLogin(login) != null) {
        log.warn("Attempt to create a user with an existing login: " + login); 
        return null;
      }
      UserData data = new UserData();
      data.initialize(login);
      newUser = loadEngineObjectById(User.class, createHelper(data));
      // Flushing before the lock is released writes the new row before the next thread's
      // userByLogin check runs.
      engineData.flush();
    }
    if (newUser == null) {
      return newUser;
    }
    // Every new user joins the built-in ALL USERS group.
    GroupDescription allUsers = groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
    if (null != allUsers) {
      associateUserWithGroup(newUser, allUsers);
      log.info("User " + newUser.getLogin() + " associated with group " + allUsers.getDisplayName());
    } else {
      // By this point the user has already been created and flushed, so this exception leaves the
      // user in place without the group link or the userCreated trigger.
      throw new DataModelException("Could not associate user with built in group 'ALL USERS' because it doesn't exist");
    }
    // The trigger fires only after the group association succeeds.
    TriggerFactory.getTriggers().userCreated(newUser);
    return newUser;
  }

  public List<User> usersFind(int maxResults) {
    return queryObjectsSimple(UserData.class, Collections.<Object, Object>emptyMap(), maxResults);
  }

  /**
   * Queries database to find out users that are associated with review in any role.
   * 
   * @param review Target review to query users of 
   * @return List of users that are associated with review
   */
  public List<User> usersFindContributors(Review review) {
    // This calls the stored procedures, so it needs a direct database connection.
    return queryObjectsByIds(UserData.class, 
        QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryReviewContributors(review.getId())) 
    );
  }

  public List<User> usersByGroup(GroupDescription group) {
    Map criteria = Collections.singletonMap("groupId", getId(group));
    // Up to 100000 membership rows are read. Because the result comes from map values, duplicate
    // user ids collapse.
    List<GroupUsers> groupUsers = queryObjectsSimple(GroupUsersData.class, criteria, 100000);
    //noinspection Convert2Lambda
    List<Integer> userIds = Lists.transform(groupUsers, new Function<GroupUsers, Integer>() {
      @Override
      public Integer apply(GroupUsers groupUser) {
        return groupUser.data.userId;
      }
    });
    return Lists.newArrayList(loadByIds(UserData.class, userIds).values());
  }

  /**
   * Retrieves a list of users administering particular group.  
   * 
   * @param group Target group to get administrators of
   * @return Users that administer this group
   */
  public List<User> usersGroupAdmins(GroupDescription group) {
    Map criteria = Collections.singletonMap("groupId", getId(group));
    List<GroupAdmins> groupAdmins = queryObjectsSimple(GroupAdminsData.class, criteria, 100000);
    List<Integer> userIds = Lists.newArrayListWithCapacity(groupAdmins.size());
    for (GroupAdmins groupAdmin: groupAdmins) {
      userIds.add(groupAdmin.data.adminUserId);
    }
    Map<Integer, User> idToUser = loadByIds(UserData.class, userIds);
    return Lists.newArrayList(idToUser.values());
  }

  /**
   * Only available on direct database connections; returns null when called from a client.
   */
  public Integer[] userFindIds(int maxResults, boolean includeSystemAdmin, Date activeAfter, boolean loggedInOrder, boolean onlyCountLoggedIn) {
    if (log.isDebugEnabled()) {
      log.debug("userFindIds: maxResults=" + maxResults + " | includesSystemAdmin=" + includeSystemAdmin +
          " | activeAfter=" + activeAfter + " | loggedInOrder=" + loggedInOrder +
          " | onlyCountLoggedIn=" + onlyCountLoggedIn);
    }
    // On a client there is no data store, so this returns null instead of ids.
    if (engineData == null) {
      log.error("Calling userFindIds not available from the client.");
      return null;
    }

    ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
    List<Integer> ids = QueryResultStreamUtils.queryToIdList(sp.queryActiveUsers(maxResults, includeSystemAdmin, activeAfter, loggedInOrder, onlyCountLoggedIn));
    return ids.toArray(new Integer[ids.size()]);
  }

  /** Gets the total number of Users */
  public int usersNumTotal() {
    return getObjectDataCount(UserData.class);
  }

  /** Gets the list of all users that can be added to review. */
  @Deprecated
  public List<User> usersPossibleReviewParticipants() {
    return usersPossibleReviewParticipants(null);
  }

  boolean groupIsDescendant(GroupDescription ancestor, GroupDescription descendant) {
    return getImplData().getStoredProcedures().queryGroupDeepContainsGroup(ancestor.getId(), descendant.getId());
  }

  public boolean userCanAccessReviewsByGroup(User user, GroupDescription group) {
    if (getImplProxy() != null) {
      // Clients ask the server; only direct connections query the stored procedure.
      return getImplProxy().userCanAccessReviewsByGroup(user, group);
    }
    return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), group.getId(), true, true);
  }

  public boolean userCanTakeReviewPool(User user, GroupDescription poolGroup) {
    // Unlike userCanAccessReviewsByGroup, this has no client branch and always uses the stored
    // procedures.
    return getImplData().getStoredProcedures().queryUserGroupsDeepContainGroup(user.getId(), poolGroup.getId(), true, false);
  }

  /**
   * Get a list of allowed review participants in given group (null means everybody)
   */
  @SuppressWarnings({"unchecked"})
  public List<User> usersPossibleReviewParticipants(GroupDescription group) {
    // A null group is a valid key here and means all users.
    List<User> users = possibleReviewParticipantsCache.get(group);
    if (users == null) {
      if (group == null) {
        // The total is fetched first so the usersFind limit covers every user.
        int numUsersInSystem = usersNumTotal();
        users = usersFind(numUsersInSystem);
      } else {
        List<Integer> userIds = QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryUsersByGroupOrDescendants(getId(group)));
        Map<Integer, User> userMap = loadByIds(UserData.class, userIds);
        users = Lists.newArrayList(userMap.values());
      }
      // Keep only users that are allowed to review
      ArrayList<User> allowedUsers = new ArrayList<User>(users.size());
      for (User user : users) {
        if (user.isAllowedToReview()) {
          allowedUsers.add(user);
        }
      }
      users = (List<User>) allowedUsers;
      Collections.sort(users, User.getComparatorByDisplayName());
      // The cached list is shared by every caller, so it is sorted first and then made read-only.
      users = Collections.unmodifiableList(users);
      possibleReviewParticipantsCache.put(group, users);
    }
    return users;
  }

  /**
   * Get the users of the given pool group and its descendant groups.
   */
  public List<User> usersCanTakeReviewPool(GroupDescription poolGroup) {
    List<Integer> userIds = QueryResultStreamUtils.queryToIdList(getImplData().getStoredProcedures().queryUsersByGroupOrDescendants(getId(poolGroup)));
    Map<Integer, User> userMap = loadByIds(UserData.class, userIds);
    return Lists.newArrayList(userMap.values());
  }

  public Map<Integer,String> getUserRemoteUserMapping(User dmUser,RemoteSystem remoteSystem) {
    Map<Integer, String> remoteUserMap = new HashMap<Integer, String>();
    Map criteria = engineImpl.createMap();
    if (dmUser != null)
      criteria.put("userId", dmUser.getId());
    if (remoteSystem != null)
      criteria.put("remoteSystemId", remoteSystem.getId());
    List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, criteria, 1000);
    for (RemoteUserMapping rum : mappings) {
      // The map is keyed by remote system id. When dmUser is null, mappings of several users for
      // one system overwrite each other and the last one read wins.
      remoteUserMap.put(rum.getRemoteSystem().getId(), rum.getRemoteUsername());
    }
    return remoteUserMap;
  }

    /**
     * Starts on, so changes are saved as soon as save() is called until
     * setSaveImmediateMode(false).
     */
    private boolean modeSaveImmediate = true;

    /**
     * Deletes all RemoteUserMappings of the given RemoteSystem
     *
     * @param remoteSystem - RemoteSystem to delete mappings for; nothing is deleted if null
     */
    public void remoteUserMappingDelete(RemoteSystem remoteSystem) {
        // A null RemoteSystem deletes nothing.
        if (remoteSystem == null) return;
        Map<String, Object> m = engineImpl.createMap();
        if (remoteSystem != null) {
            m.put("remoteSystemId", remoteSystem.getId());
        }
        // At most 1000 mappings are fetched and deleted per call.
        List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
        if (!mappings.isEmpty()) {
            for (RemoteUserMapping rum : mappings) {
                rum.delete();
            }
            // saveAll() runs only when at least one mapping was deleted.
            saveAll();
        }
    }

    /**
     * Checks whether the uniqueness constraint on remote system id and remote user would be violated by
     * creating a remote user mapping with the provided parameters.
     *
     * @return true if the proposed mapping is unique, false if it would violate the constraint
     */
    public boolean checkRemoteUserUniquiness(Integer remoteSystemId, String remoteUsername, Integer userId) {
        Map<String, Object> m = engineImpl.createMap();
        if (remoteUsername != null) m.put("remoteUsername", remoteUsername);
        if (remoteSystemId != null) m.put("remoteSystemId", remoteSystemId);
        // The given user is passed in an exclusion list, so that user's own existing mapping does
        // not count as a conflict.
        if (userId != null) m.put("userId-notin", Arrays.asList(new Integer[]{userId}));
        // Only existence matters, so one row is enough.
        List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1);
        // A null argument drops its criterion; with all three null, any mapping at all makes the
        // result false.
        if (l.isEmpty()) return true;
        return false;
    }

    /**
     * Sets the remote service usernames of a user, given as a Map of remote system id to the username at that
     * remote service. A blank username deletes the user's mapping for that remote service; an empty Map deletes
     * all mappings of the user.
     *
     * @param dmUser  User to set the mappings for
     * @param mapping remote user mapping to set
     */
    public void setUserRemoteUserMapping(User dmUser, Map<Integer, String> mapping) {
        // A null user or null map does nothing; an empty map deletes every mapping of the user.
        if (dmUser == null || mapping == null) return;
        Map<String, Object> m = engineImpl.createMap();
        m.put("userId", dmUser.getId());
        if (mapping.isEmpty()) {
            // Locking on the User instance serializes concurrent mapping updates for callers
            // holding this same object, so the query and delete cannot interleave with another
            // thread doing the same.
            synchronized (dmUser) {
                List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
                DataModelUtils.delete(l);
            }
        } else {
            // The criteria map is reused: userId stays set, and remoteSystemId is overwritten on
            // each pass, so every query targets one user on one system.
            for (Integer remoteSystemId : mapping.keySet()) {
                m.put("remoteSystemId", remoteSystemId);
                // The query, delete, create and flush for one remote system all run under the
                // lock, so the new row is written before another thread holding this User can
                // query again.
                synchronized (dmUser) {
                    List<RemoteUserMapping> l = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
                    if (l.size() > 1)
                        log.error("Somehow user id " + dmUser.getId() + " had more than one mapping for service " + remoteSystemId + "?!");
                    // Every existing mapping for this system is removed first, even when more than
                    // one was found, so at most one is left after the create below.
                    DataModelUtils.delete(l);
                    String remoteUsername = mapping.get(remoteSystemId);
                    // A blank or null username leaves the mapping deleted and creates nothing.
                    if (!StringUtils.isBlank(remoteUsername)) {
                        RemoteUserMappingData rumData = new RemoteUserMappingData();
                        rumData.initialize(remoteSystemId, remoteUsername, dmUser.getId());
                        createHelper(rumData);
                    }
                    // The flush happens once per remote system, inside the lock.
                    engineData.flush();
                }
            }
        }
    }

    /**
     * Finds the CodeCollaborator users that correspond to a remote user at the matching RemoteSystems.
     *
     * @param remoteSystemId    id of the remote service to which the user belongs, optional
     * @param remoteSystemToken token of the remote services to which the user belongs, optional
     * @param remoteUsername    username at remote service
     * @return Map of remote system id to the mapped collaborator identity; empty if no mapping was found
     */
    public Map<Integer, User> findUserByRemoteSystemAndRemoteUser(Integer remoteSystemId, String remoteSystemToken, String remoteUsername) {
        Map<String, Object> m = engineImpl.createMap();
        if (remoteSystemToken != null) {
            // At most 100 systems with this token are considered.
            List<RemoteSystem> remoteSystems = remoteSystemsFind(100, remoteSystemToken);
            if (!remoteSystems.isEmpty()) {
                List<Integer> remoteSystemIds = new ArrayList<>(remoteSystems.size());
                for (RemoteSystem remoteSystem : remoteSystems) {
                    remoteSystemIds.add(remoteSystem.getId());
                }
                m.put("remoteSystemId-in", remoteSystemIds);
            }
        }
        if (remoteSystemId != null) {
            m.put("remoteSystemId", remoteSystemId);
        }
        // The username is always part of the criteria, even when null.
        m.put("remoteUsername", remoteUsername);
        List<RemoteUserMapping> mappings = queryObjectsSimple(RemoteUserMappingData.class, m, 1000);
        Map<Integer, User> remoteMap = new HashMap<>();
        for (RemoteUserMapping rum : mappings) {
            // Keyed by remote system id; if several mappings share a system, the last one read
            // wins.
            remoteMap.put(rum.getRemoteSystem().getId(), rum.getUser());
        }
        return remoteMap;
    }

    /**
     * Retrieves the users who uploaded a changelist.
     *
     * @param changelist Changelist to look for
     * @return List of User objects who uploaded a changelist. The list is not sorted.
     */
    public List<User> uploadersFind(Changelist changelist) {
        // A null changelist gives an empty, immutable list.
        if (changelist == null) return Collections.emptyList();
        Map<String, Object> m = engineImpl.createMap();
        m.put("changelistId", changelist.getId());
        // Distinct user ids only, so a user who uploaded the changelist to several reviews appears
        // once; capped at 1000.
        Set<Integer> uploaderIds = queryDistinctColumnCorrectMap(JoinReviewChangelistData.class, m, "userId", 1000);
        List<User> result = new ArrayList<>(uploaderIds.size());
        result.addAll(loadByIds(UserData.class, uploaderIds).values());
        return result;
    }

    /**
     * Gets data for the review participant dropdown. Queries the users that can be assigned to a review.
     *
     * @param query       String user name to search for
     * @param groupFilter GroupDescription user must belong to (optional)
     * @param maxResults  int maximum number of matches to return
     * @return Object[][] the resulting matches. Each result is an array of size 2: the first value is the user id
     *         (an Integer) and the second value is a display text (a String).
     */
    public Object[][] getParticipantDropdownData(String query, GroupDescription groupFilter, int maxResults) {
        // engineData is null client-side, so this is server-only and fails fast instead of
        // returning null.
        if (getImplData() == null)
            throw new IllegalStateException("getParticipantDropdownData() is not supported client-side");
        // maxResults must be at least 1.
        if (maxResults <= 0) throw new IllegalArgumentException("Invalid value for maxResults: " + maxResults);
        ArrayList<Object[]> results = new ArrayList<>(30);
        ICollaboratorStoredProcedures sp = engineData.getStoredProcedures();
        // the system user is left out unless sysadmin reviews are allowed; rows are {user id, login, name}
        String sysadmin;
        // With sysadmin reviews allowed, null is passed so no user is excluded; otherwise the
        // system user's login is passed to leave it out.
        if (getSystemGlobals().getAllowSysadminReviews()) {
            sysadmin = null;
        } else {
            sysadmin = userGetSystem().getLogin();
        }
        // A missing group filter is passed as group id 0.
        IQueryResultStream iterator = sp.queryAssignableUsersLike(maxResults, query, sysadmin, groupFilter != null ? groupFilter.getId() : 0);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                Object[] result = new Object[2];
                // The database dialect converts the raw id column value into an Integer.
                result[0] = sp.getDatabaseDialect().convertSqlToInteger(row[0]);
                result[1] = participantDropdownDisplayText((String) row[1], (String) row[2]);
                results.add(result);
            }
        } finally {
            // Closed in finally so the result stream is released even when reading or converting a
            // row throws.
            iterator.close();
        }
        return results.toArray(new Object[results.size()][]);
    }

    /**
     * The text that participant details fields put in their dropdown consists of the name (or the login if
     * the name is blank) and the login in parenthesis
     */
    private String participantDropdownDisplayText(String login, String name) {
        // For login "u1" and a blank name this gives "u1 (u1)"; with name "Ann" it gives "Ann
        // (u1)".
        String displayName = StringUtils.isBlank(name) ? login : name;
        return displayName + " (" + login + ')';
    }

    /**
     * Creates a new Version object and associates it with the provided Changelist object.
     *
     * @param changelist  The Changelist into which the new version should be placed, required
     * @param scmFilePath The path to the file in SCM, required
     * @param rfiPath     The local path of the file, required
     * @param versionName The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType                  The source type (the type of path data in the change)
     * @return Version The new Version object
     */
    public Version versionCreate(Changelist changelist, String scmFilePath, String rfiPath, String versionName, ChangeType versionType, FileSource localType) {
        // Same as the full form, with no commit changelist.
        return versionCreate(changelist, null, scmFilePath, rfiPath, versionName, versionType, localType);
    }

    /**
     * Creates a new Version object and associates it with the provided Changelist object.
     *
     * @param changelist  The Changelist into which the new version should be placed, required
     * @param changelistCommit The Changelist created by committing the enclosing changelist to the SCM
     * @param scmFilePath The path to the file in SCM, required
     * @param rfiPath     The local path of the file, required
     * @param versionName The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType                  The source type (the type of path data in the change)
     * @return Version The new Version object
     */
    public Version versionCreate(Changelist changelist, Changelist changelistCommit, String scmFilePath, String rfiPath, String versionName, ChangeType versionType, FileSource localType) {
        // The per-changelist version cache is cleared before creating, otherwise a cached list
        // would not contain the new version.
        purgeVersionCaches();
        VersionData data = new VersionData();
        // versionType and localType must not be null, since their char codes are read here.
        data.initialize(changelist, changelistCommit, scmFilePath, rfiPath, versionName, versionType.getCharCode(), localType.getCharCode());
        if (engineProxy != null) {
            return loadEngineObjectById(Version.class,
                    engineProxy.versionCreate(data.changelistId, data.changelistCommitId, data.filePath, data.localFilePath,
                            data.scmVersionName, data.changeType, data.localType));
        }
        // URL sources are refused when the product lacks the feature, before anything is stored.
        if (!Product.getFeatures().supportsAttachUrl() && FileSource.URL  == localType) {
            throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
        }
        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Creates a new version with a known content MD5 sum.
     *
     * @param changelistId ID of the Changelist into which the new version should be placed, required
     * @param changelistCommitId ID of the Changelist created by committing the enclosing changelist to the SCM
     * @param scmFilePath  The path to the file in SCM, required
     * @param rfiPath      The local path of the file, required
     * @param versionName  The version string as reported by the SCM, optional
     * @param versionType                The type of change (create, delete, modify, ...), required
     * @param localType       The source type (the type of path data in the change)
     * @param contentMd5   The MD5 of the version content
     * @return Version The new Version object
     */
    public Version versionCreateWithMd5(Integer changelistId,
                                               Integer changelistCommitId,
                                               String scmFilePath,
                                               String rfiPath,
                                               String versionName,
                                               ChangeType versionType,
                                               FileSource localType, String contentMd5) {
        // The per-changelist version cache is cleared before creating, otherwise a cached list
        // would not contain the new version.
        purgeVersionCaches();
        VersionData data = new VersionData();
        data.initializeWithMd5(contentMd5, changelistId, changelistCommitId, scmFilePath, rfiPath,
                versionName, versionType.getCharCode(), localType.getCharCode());
        if (engineProxy != null) {
            return loadEngineObjectById(Version.class,
                    engineProxy.versionCreate(data.changelistId, data.changelistCommitId, data.filePath, data.localFilePath,
                            data.scmVersionName, data.changeType, data.localType));
        }
        if (!Product.getFeatures().supportsAttachUrl() && FileSource.URL  == localType) {
            throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
        }
        return loadEngineObjectById(Version.class, createHelper(data));
    }

    /**
     * Retrieves a list of Version objects of the given changelists and caches the versions of each changelist.
     *
     * @param maxResults  The max number of results to return
     * @param changelists The versions must belong to the list of specified changelists
     * @return List of Version objects
     */
    public List<Version> versionsFind(int maxResults, List<Changelist> changelists) {
        // A null or empty list returns an empty list and leaves the cache untouched.
        if (SmartBearUtils.isEmpty(changelists)) {
            return Collections.emptyList();
        }
        // Lists.transform returns a lazy view, so getId() is called on each changelist when the
        // query reads the list, not here.
        List<Integer> changelistIds = Lists.transform(changelists, new Function<Changelist, Integer>() {
            @Override
            public Integer apply(Changelist input) {
                return input.getId();
            }
        });

        Map criteria = Collections.singletonMap("changelistId-in", changelistIds);
        List<Version> allVersions = queryObjectsSimple(VersionData.class, criteria, maxResults);

        //partition the queried versions into groups having the same changelist

        HashMap<Changelist, ArrayList<Version>> partitions = new HashMap<>();
        for (Version v : allVersions) {
            ArrayList<Version> partition = partitions.get(v.getChangelist());
            if (partition == null) {
                partition = new ArrayList<>(30);
                partitions.put(v.getChangelist(), partition);
            }
            partition.add(v);
        }

        //sort the versions in every group and then populate the cache
        for (Map.Entry<Changelist, ArrayList<Version>> partitionEntry : partitions.entrySet()) {
            ArrayList<Version> versions = partitionEntry.getValue();
            // Each partition is a new list sorted in place; allVersions itself is returned in
            // query order, unsorted.
            Collections.sort(versions);
            // These lists go into the same cache that the private versionsFind reads, so later
            // single-changelist lookups return them without a query.
            cacheChangelistIdToVersions.put(partitionEntry.getKey().getId(), versions);
        }
        return allVersions;
    }

    /**
     * Retrieves a list of Version objects based on a search criteria described by the arguments.
     * Not recommended to call inside a loop. Use {@link #versionsFind(int, java.util.List) versionsFind} instead
     *
     * @param maxResults  The max number of results to return
     * @param changelist  The changelist for the versions
     * @param scmFilePath The scm file path for the version
     * @param scmVersionName The SCM version name of the version
     * @return List of matching versions
     */
    public List<Version> versionsFind(int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        return versionsFind(true, maxResults, changelist, scmFilePath, scmVersionName);
    }

    /**
     * Retrieves a list of Version objects based on a search criteria described by the arguments.
     *
     * @param allowCaching should the value be retrieved from cache if possible
     * @param maxResults  The max number of results to return
     * @param changelist  The changelist for the versions
     * @param scmFilePath The scm file path for the version
     * @param scmVersionName The SCM version name of the version
     * @return List of matching versions
     */
    private List<Version> versionsFind(boolean allowCaching, int maxResults, Changelist changelist, String scmFilePath, String scmVersionName) {
        // The cache is used only when the search is by changelist alone; any path or version name
        // filter always queries the database.
        if (allowCaching && changelist != null && scmFilePath == null && scmVersionName == null) {
            List<Version> result = cacheChangelistIdToVersions.get(changelist.getId());
            if (result == null) {
                // On a cache miss the uncached query runs with a cap of 10000, so the caller's
                // maxResults has no effect on this path.
                result = versionsFind(false, 10000, changelist, null, null);
                cacheChangelistIdToVersions.put(changelist.getId(), result);
            }
            // The cached list itself is returned and shared with later callers, so modifying it
            // changes what those callers see.
            return result;
        }
        Map<String, Object> m = engineImpl.createMap();
        if (changelist != null) m.put("changelistId", changelist.getId());
        if (scmFilePath != null) m.put("filePath", scmFilePath);
        if (scmVersionName != null) m.put("scmVersionName", scmVersionName);

        List<Version> versions = queryObjectsSimpleCorrectMap(VersionData.class, m, maxResults);
        Collections.sort(versions);
        return versions;
    }

    /**
     * Creates a UserVersionAction to associate a User with a Version.
     *
     * @param userId    The User to associate
     * @param reviewId  The Review in which this action is occurring
     * @param versionId The Version being applied to
     * @return UserVersionAction with the given data
     */
    public UserVersionAction userVersionActionCreate(Integer userId, Integer reviewId, Integer versionId) {
        UserVersionActionData data = new UserVersionActionData();
        // The action is stamped with the current time when created.
        data.initialize(userId, reviewId, versionId, new Date());
        if (engineProxy != null) {
            return loadEngineObjectById(UserVersionAction.class, engineProxy.userVersionActionCreate(data.userId, data.reviewId, data.versionId));
        }
        return loadEngineObjectById(UserVersionAction.class, createHelper(data));
    }

    /**
     * Creates a JiraAssignment to associate a User, a Review and a JIRA issue.
     *
     * @param userId         The User to associate
     * @param reviewId       The Review in which this action is occurring
     * @param jiraIssueId    The JIRA issue id to associate
     * @param jiraIssueKey   The JIRA issue key to associate
     * @param remoteSystemId The JIRA remote system the assignment is referring to
     * @return JiraAssignment with the given data
     */
    public JiraAssignment jiraAssignmentCreate(Integer userId, Integer reviewId, Integer jiraIssueId, String jiraIssueKey, Integer remoteSystemId) {
        JiraAssignmentData data = new JiraAssignmentData();
        data.initialize(userId, reviewId, jiraIssueId, jiraIssueKey, remoteSystemId);
        if (engineProxy != null) {
            return loadEngineObjectById(JiraAssignment.class, engineProxy.jiraAssignmentCreate(data.userId, data.reviewId, data.issueId, data.issueKey, data.remoteSystemId));
        }
        return loadEngineObjectById(JiraAssignment.class, createHelper(data));
    }

    /**
     * Determines if a JIRA ticket can be created from this review. JIRA integration must be enabled and the
     * review's template must have a selection field titled 'JIRA Project'.
     *
     * @param rev Review to check
     * @return boolean if a ticket can be created
     */
    public boolean canCreateJiraTicket(Review rev) {
        // With JIRA integration off, the template is never inspected.
        boolean canCreateJiraTicket = getSystemGlobals().getEnableJiraIntegration();
        if (canCreateJiraTicket) {
            canCreateJiraTicket = false;
            for (MetaDataDescription metaDataDescription : rev.getTemplate().getReviewFieldDescriptions(true))
            {
                // The title match is exact and case-sensitive, and the field must be a selection
                // field.
                if ("JIRA Project".equals(metaDataDescription.getTitle()) && metaDataDescription.getType() == MetaDataDescription.Type.SELECTION)
                {
                    canCreateJiraTicket = true;
                    break;
                }
            }
        }
        return canCreateJiraTicket;
    }

    /**
     * Creates a RemoteSystem object. A RemoteSystem object represents an external service.
     *
     * @param token  token string associated with this service including kind and instance info
     * @param title  title where the user or plugin chooses how this service is referred to
     * @param config config string specific to the type of service
     * @return new RemoteSystem object
     */
    public RemoteSystem remoteSystemCreate(String token, String title, String config) {
        RemoteSystemData data = new RemoteSystemData();
        data.initialize(token, title, config, "", null, 0);
        if (engineProxy != null) {
            return loadEngineObjectById(RemoteSystem.class, engineProxy.remoteSystemCreate(data.token, data.title, data.config));
        }
        return loadEngineObjectById(RemoteSystem.class, createHelper(data));
    }

    /**
     * Queries a list of RemoteSystem objects.
     *
     * @param maxResults The maximum number of results to find
     * @param token      token string associated with this service including kind and instance info, optional
     * @param remoteSystemIdList comma separated ids of the remote systems, optional; ids that are no numbers are skipped
     * @return List of RemoteSystem
     */
    public List<RemoteSystem> remoteSystemsFind(int maxResults, String token, String remoteSystemIdList) {
        Map<String, Object> m = engineImpl.createMap();
        // A blank token adds no token criterion.
        if (StringUtils.isNotBlank(token)) {
            m.put("token", token);
        }
        if (StringUtils.isNotBlank(remoteSystemIdList)) {
            // Entries are not trimmed, so "1, 2" yields only 1 because " 2" is not a valid number;
            // "1,x,3" yields ids 1 and 3.
            String[] idStrings = remoteSystemIdList.split(",");
            List<Integer> idList = new ArrayList<>(idStrings.length);
            for (int i = 0; i < idStrings.length; i++) {
                try {
                    idList.add(Integer.valueOf(idStrings[i]));
                } catch (NumberFormatException nfe) {
                    log.warn("bad number in id list for engine.remoteSystemFind: " + idStrings[i]);
                }
            }
            m.put("id-in", idList.toArray());
        }
        List<RemoteSystem> remoteSystems = queryObjectsSimpleCorrectMap(RemoteSystemData.class, m, maxResults);
        Collections.sort(remoteSystems);
        return remoteSystems;
    }

    /**
     * Same as the full form, with no id filter.
     */
    public List<RemoteSystem> remoteSystemsFind(int maxResults, String token) {
        return remoteSystemsFind(maxResults, token, null);
    }

    /**
     * Retrieves a list of JiraAssignment objects.
     *
     * @param maxResults   The max number of results to return
     * @param userId       The User to associate, optional
     * @param reviewId     The Review in which this action is occurring, optional
     * @param jiraIssueId  The JIRA issue id to associate, optional
     * @param jiraIssueKey The JIRA issue key to associate, optional
     * @param remoteSystemId remote system to which the assignment belongs, optional
     * @return List of JiraAssignment objects with the given data
     */
    public List<JiraAssignment> jiraAssignmentFind(int maxResults, Integer userId, Integer reviewId, Integer jiraIssueId,
                                                   String jiraIssueKey, Integer remoteSystemId) {
        Map<String, Object> m = engineImpl.createMap();
        // Each null argument drops its criterion; results are sorted.
        if (userId != null) m.put("userId", userId);
        if (reviewId != null) m.put("reviewId", reviewId);
        if (jiraIssueId != null) m.put("issueId", jiraIssueId);
        if (jiraIssueKey != null) m.put("issueKey", jiraIssueKey);
        if (remoteSystemId != null) m.put("remoteSystemId", remoteSystemId);
        List<JiraAssignment> jiraAssignments = queryObjectsSimpleCorrectMap(JiraAssignmentData.class, m, maxResults);
        Collections.sort(jiraAssignments);
        return jiraAssignments;
    }

    /**
     * Retrieves a list of UserVersionAction objects matching the given criteria.
     *
     * @param maxResults The max number of results to return
     * @param userId     the users to associate, optional
     * @param reviewId   The Review in which this action is occurring, optional
     * @param versionId  The Version being applied to, optional
     * @return List of UserVersionAction objects with the given data
     */
    public List<UserVersionAction> userVersionActionsFind(int maxResults, Integer userId, Integer reviewId, Integer versionId) {
        Map<String, Object> m = engineImpl.createMap();
        // Each null argument drops its criterion; results are sorted.
        if (userId != null) m.put("userId", userId);
        if (reviewId != null) m.put("reviewId", reviewId);
        if (versionId != null) m.put("versionId", versionId);

        List<UserVersionAction> userVersionActions = queryObjectsSimpleCorrectMap(UserVersionActionData.class, m, maxResults);
        Collections.sort(userVersionActions);
        return userVersionActions;
    }

    /**
     * Gets a Set of Strings that represent unique versions content (the content MD5 sums)
     */
    public Set versionsGetUniqueContentMD5() {
        // Empty criteria, so every version is visited, one row map at a time.
        final Iterator<Map<String, Object>> iterVersion = getObjectDataIterator(VersionData.class, new HashMap());
        HashSet set = new HashSet(8000);
        while (iterVersion.hasNext()) {
            final Map<String, Object> data = iterVersion.next();
            final String md5 = (String) data.get("contentMd5");
            // Versions with a null or empty MD5 are not added.
            if (!StringUtils.isEmpty(md5)) {
                set.add(md5);
            }
        }
        return set;
    }

    /**
     * Deletes the stored content with the given MD5 when no version uses it. Every call counts as
     * visited; a delete that fails is added to the failures instead of being thrown.
     */
    public void deleteUnusedFile(String md5, List<String> failures, AtomicInteger numVisited, AtomicInteger numDeleted,
            ILargeObjectStore store) {
        numVisited.incrementAndGet();
        Map criteria = engineImpl.createMap();
        criteria.put("contentMd5", md5);
        if (!queryObjectsSimpleCorrectMap(VersionData.class, criteria, 1).isEmpty()) {
            return;
        }
        try {
            store.delete(md5);
            numDeleted.incrementAndGet();
        } catch (IOException e) {
            failures.add(md5 + ": " + e.getMessage());
        }
    }

    /**
     * Counts the content of the versions that are archivable before the given date, without archiving it.
     * Returns null when called client-side.
     */
    public ArchiveResult versionsArchiveCount(Date date) {
        // engineData is null client-side; this returns null instead of throwing.
        if (engineData == null) {
            log.error("Calling versionsArchiveCount not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();
        // Integer.MAX_VALUE puts no practical cap on the number of versions read.
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        try {
            Object[] row;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (!"".equals(content)) {
                    try {
                        // Only content still present in the store is counted. An IOException skips
                        // that item and is logged at debug level only.
                        if (getLargeObjectStore().exists(content))
                            result.addSuccess(content, getLargeObjectStore().getBytes(content));
                    } catch (IOException ioe) {
                        log.debug("Exception counting " + content, ioe);
                    }
                }
            }
        } finally {
            // Closed in finally so the stream is released even if the store throws unchecked.
            iterator.close();
        }
        return result;
    }

    /**
     * Archives the content of the versions that are archivable before the given date into the archive at the
     * given path. Returns null when called client-side.
     */
    public ArchiveResult versionsArchive(Date date, String idLabel) {
        if (engineData == null) {
            log.error("Calling versionsArchive not available from the client.");
            return null;
        }
        ArchiveResult result = new ArchiveResult();

        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(idLabel);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + idLabel, ioe);
            return result;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableVersions(Integer.MAX_VALUE, date);
        archiveQueryResults(result, archive, iterator);
        return result;
    }

    /**
     * Generate LicenseCountReached object
     */
    public LicenseCountReached licenseCountReachedCreate(Integer userId) {
        LicenseCountReachedData data = new LicenseCountReachedData();
        data.initialize(userId, new Date());
        if (engineProxy != null) {
            return loadEngineObjectById(LicenseCountReached.class, engineProxy.licenseCountReachedCreate(data.userId));
        }
        return loadEngineObjectById(LicenseCountReached.class, createHelper(data));
    }

    /**
     * Shared by versionsArchive and archiveAttachments. Only non-empty content ids are archived
     * and counted; progress is logged at every 1000th. An IOException on one item is logged and
     * the loop goes on. The stream is always closed.
     */
    private void archiveQueryResults(ArchiveResult result, ILargeObjectStore.IObjectStoreArchive archive, IQueryResultStream iterator) {
        try {
            Object[] row;
            int counter = 0;
            while ((row = iterator.read()) != null) {
                String content = (String) row[0];
                if (StringUtils.isNotEmpty(content)) {
                    counter++;
                    if (counter % 1000 == 0) {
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
    }

    /**
     * Keyed by changelist id and filled by both versionsFind methods. purgeVersionCaches() always
     * clears it as a whole, so entries for every changelist are dropped.
     */
    private final Map<Integer, List<Version>> cacheChangelistIdToVersions = new HashMap<Integer, List<Version>>();

    void purgeVersionCaches() {
        cacheChangelistIdToVersions.clear();
    }

    /**
     * The caller supplies the result, so attachment archiving can add to the same ArchiveResult as
     * version archiving. When called client-side, or when the archive cannot be initialized, this
     * returns without adding anything.
     */
    public void archiveAttachments(ArchiveResult result, Date date,String idLabel) {
        if (engineData == null) {
            log.error("Calling archiveAttachments not available from the client.");
            return;
        }
        ILargeObjectStore.IObjectStoreArchive archive;
        try {
            archive = getLargeObjectStore().initializeArchive(idLabel);
        } catch (IOException ioe) {
            log.error("Could not initialize content archive: " + idLabel, ioe);
            return;
        }
        IQueryResultStream iterator = engineData.getStoredProcedures().queryArchivableAttachments(date);
        archiveQueryResults(result, archive, iterator);
    }

    /**
     * Turning the mode on saves all pending changes at once; turning it off saves nothing, and
     * setting the current value does nothing.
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
     * When the engine is in save-immediate mode, calling save() on changes will immediately save them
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

    public ITextLinesCounter getTextLinesCounter() { return textLinesCounter; }

    public ParseLinesCache getParseLinesCache() { return parseLinesCache; }

    IFileMetricsProvider getFileMetricsProvider() { return fileMetricsProvider; }

    public DocumentProvider getDocumentProvider() { return documentProvider; }

    public SpreadsheetProvider getSpreadsheetProvider() {
        return spreadsheetProvider;
    }

    public Log getLog() {
        return log;
    }

    public static Log getDataFormatLog() {
        return dataFormatLog;
    }
	
	
	/**
	 * Null-valued defaults are dropped, so fromMap only receives fields that have a default set.
	 */
	public void saveDefaultReviewCustomFields(final Review review) {
		MetaDataObject customFieldsDefault = review.getTemplate().getUserDefinedReviewFieldDefaults();
		Map<String, Object> allFields = new HashMap<String,Object>();
		Map<String, Object> validDefaults = new HashMap<String,Object>();
		
		customFieldsDefault.toMap(allFields);
		for(String key : allFields.keySet()) {
			if(allFields.get(key)!=null) {
				validDefaults.put(key, allFields.get(key));
			}
		}
		
		review.getUserDefinedFields().fromMap(validDefaults);
	}
	
	public void saveDefaultParticipantCustomFields(final Review review, final User participant) {
		MetaDataObject defaults = review.getTemplate().getUserDefinedParticipantFields(review);
		Map<String,Object> map = new HashMap<String,Object>();
		
		defaults.toMap(map);
		// For each key, a non-null per-user value for this participant is written back through
		// setPerUserObject on the same defaults object.
		for(String key : map.keySet()) {
			Object mdd = defaults.getPerUserObject(key, participant);
			if(mdd !=null) {
				defaults.setPerUserObject(key, mdd, participant);
			}
		}
	}
	
	public void saveDefaultDefectCustomFields(final Defect defect) {
		MetaDataObject defaults = defect.getReview().getTemplate().getUserDefinedDefectFieldDefaults();
		Map<String, Object> allFields = new HashMap<String,Object>();
		Map<String, Object> validDefaults = new HashMap<String,Object>();
		
		defaults.toMap(allFields);
		for(String key : allFields.keySet()) {
			if(allFields.get(key)!=null && !validDefaults.containsKey(key)) {
				validDefaults.put(key, allFields.get(key)); 
			}
		}
		
		defect.getUserDefinedFields().fromMap(validDefaults);
	}
	
	public static final Date MIN_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), Calendar.JANUARY, 1);
	public static final Date MAX_DATABASE_DATE = UtcDateUtils.UTC(UtcDateUtils.createYear(2020), Calendar.JANUARY, 1);
	
	private static final int ALL_ROWS = 0;
	
	private static final String QUERY_CRITERIA_SUFFIX_GREATER_THAN = "-greaterthan";
	private static final String QUERY_CRITERIA_SUFFIX_LESS_THAN = "-lessthan";
	private static final String QUERY_CRITERIA_SUFFIX_IN = "-in";
	private static final String QUERY_CRITERIA_SUFFIX_NOT_IN = "-notin";
	private static final String QUERY_CRITERIA_SUFFIX_LIKE = "-like";
	/**
	 * These exact strings must be used as keys. Note that ascending uses "-" and descending uses
	 * "_".
	 */
	private static final String QUERY_CRITERIA_SORT_ASC = "sort1-asc";
	private static final String QUERY_CRITERIA_SORT_DESC = "sort1_desc";
	
	public Integer createHelper(DataObjectBase data) {
		Map map = engineImpl.createMap(40);
		data.toMap(map);
		return engineImpl.create(data.getClass().getName(), map);
	}
	
	/**
	 * A null or invalid object yields 0, never null.
	 */
	private static Integer getId(IEngineObject<?> obj) {
		if (obj!=null && obj.getRawData().isValid()) {
			return obj.getId();
		} else {
			return 0;
		}
	}

	/**
	 * Static fields initialize in textual order, so this stays declared after ALL_DATA_CLASSES,
	 * log, CHAR_Y/CHAR_N and MIN_DATABASE_DATE, which it and the data objects' defaults read.
	 */
	@SuppressWarnings("unchecked")
	static final Map<Class, DataFieldInfo[]> DATA_OBJECT_FIELDS = initializeDataObjectFields();

	/**
	 * This is a live Guava view. Ids are read on each access, so later changes to objs show
	 * through, and a null element fails only when it is read.
	 */
	public static Collection<Integer> getIds(Collection<? extends IEngineObject<?>> objs) {
		return Collections2.transform(objs, new Function<IEngineObject<?>, Integer>(){
			@Override
			public Integer apply(IEngineObject<?> from) {
				return from.getId();
			}
		});
	}
	
	private static final Map<Class, DataFieldInfo[]> initializeDataObjectFields() {
		final Map<Class, DataFieldInfo[]> result = new HashMap<Class, DataFieldInfo[]>();
		for (Class dataClass : ALL_DATA_CLASSES) {
			final Field[] dataFields = dataClass.getFields();
			DataObjectBase dataObject = createDataObject(dataClass);
			Map<String, DataValidator> fieldValidators=new HashMap<String, DataValidator>();
			dataObject.getValidators(fieldValidators);

			// This counts every public field, serialized or not. A class with 21 fields throws
			// here, which fails Engine's static initialization.
			if (dataFields.length>MAX_NUM_DATA_FIELDS) {
				throw new IllegalArgumentException("Increase Engine.MAX_NUM_DATA_FIELDS to at least: "+dataFields.length);
			}
			final ArrayList<DataFieldInfo>fieldInfos=new ArrayList<DataFieldInfo>(dataFields.length);
			for (Field dataField : dataFields) {
				// Only serialized fields get an entry, so fieldInfo can be shorter than
				// dataFields.
				if (DataObjectBase.isSerializedField(dataField)) {
					try {
						fieldInfos.add(new DataFieldInfo(dataClass, dataField, fieldValidators.get(dataField.getName()), dataField.get(dataObject), dataField.isAnnotationPresent(LooseConsistency.class)));
					} catch (IllegalAccessException e) {
						log.fatal("Got exception loading default value from data bean",e);
					}
				}
			}
			DataFieldInfo[] fieldInfo=fieldInfos.toArray(new DataFieldInfo[fieldInfos.size()]);

			boolean hasId=false;
			for (Field dataField : dataFields) {
				if (dataField.getName().equals("id")) {
					hasId=true;
					break;
				}
			}
			// A missing id is only logged. No swap happens, and index 0 then holds some other
			// field that save() never compares.
			if (!hasId) {
				log.error("Data class has no id, so it cannot be cached: "+dataClass.getName());
			}
			
			// Move the "id" field to the first position
			for(int f = 1; f < fieldInfo.length; ++f) {
				// save() and store() treat index 0 as the id, so this swap must run before the
				// array is published.
				if(fieldInfo[f].getName().equals("id")) {
					DataFieldInfo tem = fieldInfo[0];
					fieldInfo[0] = fieldInfo[f];
					fieldInfo[f] = tem;
					break;
				}
			}
			
			result.put(dataClass, fieldInfo);
		}
		return UnmodifiableFastFactory.unmodifiableMap(result);
	}
	
	private static final Map<Class, IDataObjectMapper> initializeDataObjectFieldMappers() {
		final Map<Class, IDataObjectMapper> result = new HashMap<Class, IDataObjectMapper>();
		for (Class dataClass : ALL_DATA_CLASSES) {
			result.put(dataClass, DynamicDataObjectMapper.createSingletonMapper(dataClass, DATA_OBJECT_FIELDS.get(dataClass)));
		}
		return UnmodifiableFastFactory.unmodifiableMap(result);
	}
	static final Map<Class, IDataObjectMapper> DATA_OBJECT_FIELD_MAPPERS = initializeDataObjectFieldMappers();
	
	private <D extends DataObjectBase<E, D>,E extends EngineObjectBase<E,D>> DataObjectCache<E,D> createDataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic) {
		return new DataObjectCache<E,D>(dataClass, engineClass, isDynamic);
	}
	
	/**
	 * Keeps one instance per id in cache, plus in savedDataCache a field-array snapshot from the
	 * last load or save, which save() diffs against.
	 */
	private class DataObjectCache<E extends EngineObjectBase<E,D>,D extends DataObjectBase<E,D>> {
	
		public DataObjectCache(Class<D> dataClass, Class<E> engineClass, boolean isDynamic) {
			this.isDynamic = isDynamic;
			this.dataClass = dataClass;
			this.engineClass = engineClass;
			fieldInfo = DATA_OBJECT_FIELDS.get(dataClass);
			dataFieldMapper = DATA_OBJECT_FIELD_MAPPERS.get(dataClass);
			try {
				dataClassConstructor = dataClass.getConstructor(ArrayUtils.EMPTY_CLASS_ARRAY);
				try {
					engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass);
				} catch (NoSuchMethodException nsme) {
					/*
					 * Its ok if this doesn't work, it must be an EngineObject
					 * that does not have it's own data class
					 */
					engineClassConstructor = engineClass.getConstructor(Engine.class, dataClass.getSuperclass());
				}

				if (fieldInfo==null) {
					throw new AssertionError("DataObjectCache created without field info: "+dataClass.getName());
				}
				// Twice the field count, so 10 fields gives an initial capacity of 20.
				dataMapInitialCapacity = fieldInfo.length * 2;

				Map<String, Comparable> modifiableDefaultData = new HashMap<String, Comparable>();
				try {
					D object = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
					dataFieldMapper.toMap(object, modifiableDefaultData);
				} catch (InstantiationException ie) {
					log.fatal("Creating default data " + engineClass.getName(), ie);
				} catch (IllegalAccessException iae) {
					log.fatal("Creating default data " + engineClass.getName(), iae);
				} catch (IllegalArgumentException iae) {
					log.fatal("Creating default data " + engineClass.getName(), iae);
				} catch (InvocationTargetException e) {
					log.fatal("Creating default data " + engineClass.getName(), e);					
				}
			} catch (NoSuchMethodException e) {
				// A missing constructor is ignored here
			}
		}
		
		/**
		 * Static caches survive unless includeStatic is true; dynamic ones are always cleared.
		 */
		public void purge(boolean includeStatic) {
			if (isDynamic || includeStatic) {
				cache.clear();
				savedDataCache.clear();
			}
		}
		public void purge(Integer id) {
			cache.remove(id);
			savedDataCache.remove(id);
		}

		public DataFieldInfo[] getFields() {
			return fieldInfo;
		}
		
		public Query createQuerySimple(Map<String,Object> criteria) {
			Query query=new Query();
			IQueryExpression[] columns = query.appendColumns(fieldInfo);
			for (Map.Entry<String, Object> pair: criteria.entrySet()) {
				String key=pair.getKey();
				Object value=pair.getValue();
				// Null criteria values add no clause at all, not an IS NULL test.
				if (value==null) {
					continue;
				}
				String field=null;
				CriteriaType criteriaType=null;
				// The first type in NON_TRIVIAL_TYPES whose suffix ends the key wins. The rest of
				// the key is the field name.
				for (CriteriaType type: CriteriaType.NON_TRIVIAL_TYPES) {
					if (key.endsWith(type.suffix)) {
						field=key.substring(0,key.length()-type.suffix.length());
						criteriaType=type;
						break;
					}
				}
				if (criteriaType==null) {
					field=key;
					criteriaType=CriteriaType.EQUALS;
				}
				// A key naming no known field is silently ignored. This includes the sort keys,
				// which reach here as EQUALS on a field that doesn't exist.
				for(int k=0;k<fieldInfo.length;k++) {
					if(fieldInfo[k].getName().equals(field)) {
						criteriaType.addWhereClauses(query, columns[k], fieldInfo[k], value);
						break;
					}
				}
			}

			// Sort values are Integer indexes into columns, which follow fieldInfo order with id
			// at 0 when present. Ascending wins if both keys are set. A non-Integer value throws
			// ClassCastException, and an out-of-range index throws ArrayIndexOutOfBoundsException.
			Integer sort1_asc_column=(Integer)criteria.get(QUERY_CRITERIA_SORT_ASC);
			Integer sort1_desc_column=(Integer)criteria.get(QUERY_CRITERIA_SORT_DESC);
			if (sort1_asc_column!=null) {
				query.appendOrderByAsc(columns[sort1_asc_column.intValue()]);
			} else if (sort1_desc_column!=null) {
				query.appendOrderByDesc(columns[sort1_desc_column.intValue()]);
			}
			return query;
		}

		@SuppressWarnings("unchecked")
		public E loadObjectById(Integer id) {
			// Cached instances are returned as is, without reloading. Null means the row is
			// missing or empty, the data is invalid, or construction failed.
			E obj=cache.get(id);
			if (obj!=null) {
				return obj;
			}
			try {
				D data = dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);

				Map map=engineImpl.loadById(data.getClass().getName(), id);
				if (map==null || map.isEmpty() ) {
					return null;
				}
				data.fromMap(map, dataFieldMapper);
				if (!data.isValid()) {
					return null;
				}
				obj=engineClassConstructor.newInstance(Engine.this,data);
				store(obj);
				return obj;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}

		public Map<Integer,E> loadObjectsByIds(Collection<Integer> ids) {
			HashSet<Integer> idsToLoad=new HashSet<Integer>();
			HashMap<Integer,E> result=new HashMap<Integer, E>();
			// Duplicate ids are collapsed. Ids with no row are simply absent from the result.
			for (Integer id: ids) {
				E obj=cache.get(id);
				if (obj!=null) {
					result.put(id, obj);
				} else {
					idsToLoad.add(id);
				}
			}
			
			if (!idsToLoad.isEmpty()) {
				List<? extends IEngineObject>objs=queryObjectsByIdsNoCache(dataClass, idsToLoad);
				for (IEngineObject obj: objs) {
					result.put(obj.getId(), (E)obj);
				}
			}
			return result;
		}
		
		
		/**
		 * Reload an engine object from the underlying engine implementation.
		 * If the object is not in the database, returns false.
		 * @return <code>true</code> if refresh successful
		 */
		public boolean refresh(EngineObjectBase<E,D> obj) {
			// Only the exact engine class is accepted, so subclasses are rejected.
			if (!obj.getClass().equals(engineClass)) {
				throw new IllegalArgumentException("Asked to refresh the wrong sort of object.  Object is type '"+obj.getClass()+"' but this cache handles '"+engineClass+"'");
			}
			D data=obj.getRawData();
			Map map=engineImpl.loadById(data.getClass().getName(), obj.getId());
			// A row missing from the database also drops the object and its snapshot from this
			// cache.
			if (map==null || map.isEmpty() ) {
				purge(obj.getId());
				return false;
			}
			data.fromMap(map, dataFieldMapper);
			// Invalid data returns false without purging the object or storing a new snapshot.
			if (!data.isValid()) {
				log.error("Data loaded from engineImpl for object '"+obj.getId()+"' is invalid");
				return false;
			}
			store((E) obj);
			return true;
		}

		public final List<E> loadObjectsByData(List<? extends Map<String,Object>> data) {
			try {
				List<E> engineObjects;
				// A null list gives an empty list; the error is only logged.
				if (data==null) {
					log.error("loadObjectsByData called with null array.");
					engineObjects=Collections.emptyList();
					data=Collections.emptyList();
				} else {
					engineObjects=new ArrayList<E>(data.size());
				}
				ArrayList<E>objectsToStore=new ArrayList<E>(engineObjects.size());
				for (Map<String,Object> map: data) {
					Object mappedId=map.get("id");
					if (mappedId==null) {
						log.error("Attempt to load object from data with no id: "+Strings.getDebugString(map));
					} else if (!(mappedId instanceof Number)) {
						log.error("Attempt to load object from data with bad id type: "+mappedId.getClass().getName()+"  "+Strings.getDebugString(map));
					}
					// A null id or a non-Integer Number (such as a Long) finds no cache entry, so
					// a fresh object is built from the map.
					E obj=cache.get(mappedId);
					/**
					 * Prefer to use the previously loaded data over the new data.
					 */
					if (obj==null) {
						D dataObject=dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY);
						dataObject.fromMap(map, dataFieldMapper);
						obj=engineClassConstructor.newInstance(Engine.this,dataObject);
						
						objectsToStore.add(obj);
					} else {
						if (log.isDebugEnabled()) {
							Map<String, Comparable> currMap = new HashMap<String, Comparable>();
							obj.getRawData().toMap(currMap);
						}
					}
					engineObjects.add(obj);
				}
				// Objects are cached only after the loop. If the same uncached id appears twice in
				// one list, two instances are returned and the later one wins in the cache.
				store(objectsToStore);
				return engineObjects;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}
		
		/**
		 * The copies are new instances that are never stored in this cache. One map is reused and
		 * cleared for each element.
		 */
		public E[] copyObjects(E[] objs) {
			try {
				E[] results = (E[]) Array.newInstance(engineClass, objs.length);
				Map map = engineImpl.createMap(dataMapInitialCapacity);
				for (int k = 0; k < results.length; ++k) {
					map.clear();
					dataFieldMapper.toMap(objs[k].getRawData(), map);
					D dataObject=dataClassConstructor.newInstance(ArrayUtils.EMPTY_OBJECT_ARRAY); 
					dataObject.fromMap(map, dataFieldMapper);
					results[k]=engineClassConstructor.newInstance(Engine.this,dataObject);
				}
				return results;
			} catch (InvocationTargetException e) {
				log.warn("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (InstantiationException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			} catch (IllegalAccessException e) {
				log.fatal("loading underlying " + engineClass.getName(), e);
				return null;
			}
		}
		
		public void save(EngineObjectBase<E,D> obj) {
			if (obj==null) {
				return;
			}
			
			int numFields=fieldInfo.length;
			Comparable[] currData=new Comparable[numFields];
			dataFieldMapper.toFieldArray(obj.getRawData(), currData);
			Comparable[] storedData=savedDataCache.get(obj.getId());
			boolean saveAll = true;
			Set<DataFieldInfo> modifiedFields = new HashSet<DataFieldInfo>();
			// With no snapshot (object never stored, or purged), saveAll stays true and the whole
			// row is written without any comparison.
			if (storedData==null) {
				getLog().warn("Don't have stored data for object ID "+obj.getId()+" of "+obj.getClass());
			} else {
				saveAll = false;
				boolean hasChanged = false;
// 1st field has always "id" name and there is no need to compare it
				for(int f = 1; f < fieldInfo.length; ++f) {
					DataFieldInfo field = fieldInfo[f];
					if(
							storedData[f]!=currData[f] && 
							CompareUtils.compareObjects(storedData[f], currData[f])!=0) {
						hasChanged = true;
						modifiedFields.add(field);
						// If only loosely consistent fields changed, saveAll stays false and just
						// those fields plus id are written. One changed strict field forces a
						// full-row save.
						if(!field.looselyConsistent) {
							saveAll = true;
						}
					}
				}

				// Nothing changed: nothing is written, and neither hadChange nor the snapshot is
				// touched.
				if (!hasChanged) {
					return;
				}
			}
			
			Map currDataMap = engineImpl.createMap(dataMapInitialCapacity);
			dataFieldMapper.toMap(obj.getRawData(), currDataMap);

			if (saveAll) {
				obj.data.htmlEscapingFields();
				engineImpl.save(dataClass.getName(), currDataMap);
			} else {
				Map saveMap = engineImpl.createMap(dataMapInitialCapacity);
				for (DataFieldInfo field: modifiedFields) {
					saveMap.put(field.getName(), currDataMap.get(field.getName()));
				}
				// The id is always included so a partial save still identifies its row.
				saveMap.put("id", currDataMap.get("id"));
				obj.data.htmlEscapingFields();
				engineImpl.save(dataClass.getName(), saveMap);
			}
			
			hadChange = true;
			
			// Store the full version of the data regardless of what we saved.
			savedDataCache.put(obj.getId(),currData);
		}
		
		public void saveAll() {
			Iterator<E> iterObj=cache.values().iterator();
			while(iterObj.hasNext()) {
				E obj=iterObj.next();
				save(obj);
			}
			// Cleared only after every cached object has gone through save(), each of which may
			// set it again.
			hadChange=false;
		}
		
		public int getNumCachedObjects() {
			return cache.size();
		}
		public Collection<E> getCachedObjects() {
			return cache.values();
		}

		/**
		 * This purges the local cache before deleting, and only this object's own row is removed.
		 */
		public void deleteShallow(EngineObjectBase<E,D> obj) {
			purge(obj.getId());
			engineImpl.delete(dataClass.getName(), obj.getId());
			hadChange = true;
		}
		
		/**
		 * This replaces any cached instance for the id and takes the snapshot that save() later
		 * compares against. A null id is logged but still used as the key.
		 */
		protected void store(E obj) {
			if (obj.getId()==null) {
				getLog().error("Attempt to cache object instance with no id:  "+dataClass.getName()+" "+obj.getRawData().toString(),new Exception());
			}
			cache.put(obj.getId(), obj);
			Comparable[] data=new Comparable[fieldInfo.length];
			dataFieldMapper.toFieldArray(obj.getRawData(), data);
			if (data[0]==null) {
				getLog().error("Attempt to cache object data with no id:  "+dataClass.getName()+" "+obj.getRawData().toString()+"\nMap is: "+Strings.getDebugString(data),new Exception());
			}			
			savedDataCache.put(obj.getId(),data);
		}
		
		protected void store (Collection<E>objs) {
			for (E obj: objs) {
				store(obj);
			}
		}
		
		private void logDebug_unused(String message) {
			log.info(engineId+": "+ message);
		}
				
		private final HashMap<Integer,E> cache=new HashMap<Integer, E>();
		private final HashMap<Integer,Comparable<?>[]> savedDataCache=new HashMap<Integer, Comparable<?>[]>();
		private final Class<D> dataClass;
		private final Class<E> engineClass;
		private Constructor<D> dataClassConstructor;
		private Constructor<E> engineClassConstructor;
		private final DataFieldInfo[] fieldInfo;
		private final IDataObjectMapper dataFieldMapper;
		private int dataMapInitialCapacity;
		private final boolean isDynamic;
		
		/**
		 * Set this field to "true" when any changes are made to the underlying data.
		 */
		boolean hadChange=false;
	}

    /**
     * Keeps a second index of cached values grouped by the object they describe, so that one
     * target's values can be purged or saved together. Every override keeps this index in step
     * with the base cache.
     */
    private final class MetaDataValueCache<D extends MetaDataValueDataBase<D, T>, T>
            extends DataObjectCache<MetaDataValue<D, T>, D>
    {
        public MetaDataValueCache(Class<D> dataClass, Class engineClass)
        {
            super(dataClass, engineClass, true);
        }

        @Override
        public void purge(boolean includeStatic)
        {
            super.purge(includeStatic);
            // The index is cleared as well, so that it never holds values the base cache has
            // dropped.
            cacheByTarget.clear();
        }

        @Override
        public void purge(Integer id)
        {
            super.purge(id);
            Iterator<Set<MetaDataValue<D,T>>> cacheItr = cacheByTarget.values().iterator();

            while (cacheItr.hasNext())
            {

                Set<MetaDataValue<D, T>> targetCache = cacheItr.next();
                Iterator<MetaDataValue<D,T>> mdvItr = targetCache.iterator();
                while (mdvItr.hasNext())
                {
                    // Stops at the first match, so an id is expected to sit under only one target.
                    // A set that would be left empty is dropped from the index together with its
                    // key.
                    if (mdvItr.next().getId().equals(id))
                    {
                        if (targetCache.size() > 1)
                            mdvItr.remove();
                        else
                            cacheItr.remove();
                        return;
                    }
                }
            }
        }

        public void purgeTarget(EngineObjectBase target)
        {
            // A null target is looked up under a key whose id and type are both null. Otherwise
            // the runtime class is used, so it must equal the description's target type for the
            // entry to be found.
            purgeTarget((target == null) ? null : target.getId(),
                    (target == null) ? null : target.getClass());
        }

        public void purgeTarget(Integer targetId,
                                Class<? extends EngineObjectBase> targetType)
        {
            MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

            if (cacheByTarget.containsKey(target))
            {
                for (MetaDataValue<D, T> mdv : cacheByTarget.get(target))
                {
                    // Calls the base purge directly rather than this class's override, so each
                    // value is not searched for again in the index. The whole entry is then
                    // removed once.
                    super.purge(mdv.getId());
                }
                cacheByTarget.remove(target);
            }
        }

        public void saveTarget(EngineObjectBase target)
        {
            saveTarget((target == null) ? null : target.getId(),
                    (target == null) ? null : target.getClass());
        }

        public void saveTarget(Integer targetId,
                               Class<? extends EngineObjectBase> targetType)
        {
            MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

            // Saves only the values currently cached for the target. If none are cached, nothing
            // is written.
            if (cacheByTarget.containsKey(target))
            {
                for (MetaDataValue<D, T> mdv : cacheByTarget.get(target))
                {
                    super.save(mdv);
                }
            }
        }

        @Override
        protected void store(MetaDataValue<D, T> mdv)
        {
            super.store(mdv);

            MetaDataDescription mdd = (MetaDataDescription)Engine.this.loadById(MetaDataDescriptionData.class,
                    mdv.getMetaDataDescriptionId());

            // The key pairs the value's target id with its description's target type. When the
            // description cannot be loaded the type is null, so such values share a bucket with
            // any others of the same target id and no type.
            MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(),
                    (mdd == null) ? null : mdd.getTargetType());

            if (!cacheByTarget.containsKey(target))
            {
                cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
            }
            cacheByTarget.get(target).add(mdv);
        }

        @Override
        protected void store(Collection<MetaDataValue<D, T>> mdvs)
        {
            for (MetaDataValue mdv : mdvs)
            {
                super.store(mdv);
            }
            Set<Integer> descriptionIds = new HashSet<Integer>(mdvs.size());
            for (MetaDataValue mdv : mdvs)
            {
                descriptionIds.add(mdv.getMetaDataDescriptionId());
            }

            // Loads every description the batch needs in one call instead of one lookup per value.
            // Values with the same description share the loaded object.
            Map<Integer, ? extends IEngineObject<MetaDataDescriptionData>> mdds =
                    Engine.this.loadByIds(MetaDataDescriptionData.class, descriptionIds);

            for (MetaDataValue mdv : mdvs)
            {
                MetaDataDescription mdd = (MetaDataDescription)mdds.get(mdv.getMetaDataDescriptionId());
                MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(),
                        (mdd == null) ? null : mdd.getTargetType());

                if (!cacheByTarget.containsKey(target))
                {
                    cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
                }
                cacheByTarget.get(target).add(mdv);
            }
        }

        final private Map<MetaDataValueTarget, Set<MetaDataValue<D, T>>> cacheByTarget =
                new HashMap<MetaDataValueTarget, Set<MetaDataValue<D, T>>>();
    }

    /**
     * Used as the key of the per-target index, so lookups depend on the equality and hash code of
     * the id and type pair.
     */
    private static final class MetaDataValueTarget
            extends Pair<Integer, Class<? extends EngineObjectBase>>
    {
        public MetaDataValueTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
        {
            super(targetId, targetType);
        }
    }

    private enum CriteriaType
    {
        GREATER_THAN("-greaterthan")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryComparison(
                        column, Query.getConstant(value, fieldInfo),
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
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryIn(column, QueryList.fromValues(fieldInfo, value)));
            }
        },
        NOTIN("-notin")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                // Matches rows whose value is not in the list, as the negation of the IN clause.
                query.appendWhereClause(new QueryNot(
                        new QueryIn(column, QueryList.fromValues(fieldInfo, value))));
            }
        },
        LIKE("-like")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryLike(column,
                        Query.getConstant(value, fieldInfo)));
            }
        },
        /**
         * The empty suffix makes this the plain form with no suffix. It is left out of
         * NON_TRIVIAL_TYPES.
         */
        EQUALS("")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryComparison(
                        column, Query.getConstant(value, fieldInfo),
                        QueryComparison.Operator.EQUAL, fieldInfo.getType() == String.class));
            }
        };

        final String suffix;

        abstract void addWhereClauses(Query query, IQueryExpression column,
                                      DataFieldInfo fieldInfo, Object value);

        /**
         * Every type except EQUALS. It is built after the constants exist, so values() is complete
         * here.
         */
        static final CriteriaType[] NON_TRIVIAL_TYPES = CriteriaType.getNonTrivialTypes();

        private CriteriaType(String suffix)
        {
            this.suffix = suffix;
        }

        private static CriteriaType[] getNonTrivialTypes()
        {
            CriteriaType[] types = CriteriaType.values();

            types = ArrayUtils.removeElement(types, CriteriaType.EQUALS);

            return types;
        }
    }

    public static class Builder
    {
        private IEngineImplementation dataEngine;

        private ILargeObjectStore largeContentStore;

        /**
         * The notifier and both providers stay null unless their setters are called.
         */
        private INotifier notifier = null;

        private DocumentProvider documentProvider = null;

        private SpreadsheetProvider spreadsheetProvider = null;

        private ITextLinesCounter textLinesCounter;

        /**
         * The default is the shared FileMetricsCache instance, so engines built without a provider
         * share its state.
         */
        private IFileMetricsProvider fileMetricsProvider = FileMetricsCache.INSTANCE;

        private ParseLinesCache parseLinesCache;

        /**
         * Constructs a new Builder for a Engine.
         * @param dataEngine           the data engine for storing short blobs and
         *                             stored procedures.
         * @param largeContentStore the large object store for long blobs.
         */
        public Builder(IEngineImplementation dataEngine, ILargeObjectStore largeContentStore)
        {
            this(dataEngine, largeContentStore, LineCountUtils.DEFAULT_COUNTER, new ParseLinesCache(30000));
        }

        /**
         * Constructs a new Builder for a Engine.
         * @param dataEngine           the data engine for storing short blobs and
         *                             stored procedures.
         * @param largeContentStore    the large object store for long blobs.
         */
        public Builder(IEngineImplementation dataEngine, ILargeObjectStore largeContentStore, ITextLinesCounter textLinesCounter, ParseLinesCache plc)
        {
            this.dataEngine = dataEngine;
            this.largeContentStore = largeContentStore;
            this.textLinesCounter = textLinesCounter;
            this.parseLinesCache = plc;
        }

        /**
         * Sets the notifier for the engine.
         * @param notifier The engine's notifier.
         * @return This Builder for chaining.
         */
        public Builder setNotifier(INotifier notifier)
        {
            this.notifier = notifier;

            return this;
        }

        /**
         * Sets the document provider for the engine.
         * @param documentProvider The document provider.
         * @return This Builder for chaining.
         */
        public Builder setDocumentProvider(DocumentProvider documentProvider)
        {
            this.documentProvider = documentProvider;

            return this;
        }

        /**
         * Sets the spreadsheet provider for the engine.
         * @param spreadsheetProvider The spreadsheet provider
         * @return This Builder for chaining.
         */
        public Builder setSpreadsheetProvider(SpreadsheetProvider spreadsheetProvider)
        {
            this.spreadsheetProvider = spreadsheetProvider;
            return this;
        }

        public Builder setFileMetricsProvider(IFileMetricsProvider fileMetricsProvider)
        {
            this.fileMetricsProvider = fileMetricsProvider;
            return this;
        }

        public Builder setParseLinesCache(ParseLinesCache parseLinesCache)
        {
            this.parseLinesCache = parseLinesCache;
            return this;
        }

        public Engine getEngine()
        {
            // Each call builds a new Engine from the current settings, so one Builder can produce
            // several engines.
            return new Engine(dataEngine, largeContentStore, textLinesCounter, notifier, documentProvider, spreadsheetProvider,
                    fileMetricsProvider, parseLinesCache);
        }
    }

    public Integer getLicenseCountReachedForDaysInterval(int days)
    {
        // Zero or negative intervals return 0 without querying the stored procedures.
        if(days <= 0)
        {
            return 0;
        }

        Date endDate = new Date();
        Calendar cal = Calendar.getInstance();
        // The window runs back by calendar days in the default time zone. For example, days = 30
        // covers from 30 calendar days before now up to now, which can differ from 30 × 24 hours
        // across a daylight-saving change.
        cal.add(Calendar.DATE, -1 * days);
        Date startDate = cal.getTime();
        return engineData.getStoredProcedures().getLicenseCountReachedForPeriod(startDate, endDate).intValue();
    }

    /**
     * Reviews that a remote system's webhook is still building, keyed and valued by review id; the
     * processor removes an entry once the review is complete.
     */
    private static final Cache<Integer, Integer> remoteSystemReviewsUnderConstruction = CacheBuilder.newBuilder().build();

    public static Cache<Integer, Integer> getRemoteSystemReviewsUnderConstructionCache() {
        return remoteSystemReviewsUnderConstruction;
    }

    /**
     * Creates a RemoteSystem for a repository.
     *
     * @param actor  the user who creates it
     * @param token  token string of the kind of service
     * @param title  title of the service
     * @param config config string specific to the type of service
     * @param repo   repository URI the service serves, "" if none
     * @param type   name of the RemoteSystemType
     * @return new RemoteSystem object
     */
    public RemoteSystem remoteSystemCreate(User actor, String token, String title, String config, String repo, String type) {
        RemoteSystemData data = new RemoteSystemData();
        data.initialize(token, title, config, repo, type, 0);
        return loadEngineObjectById(RemoteSystem.class, createHelper(data));
    }

    /**
     * @return the first remote system whose repository is exactly <code>repo</code>, null if none
     */
    public RemoteSystem remoteSystemByRepo(String repo) {
        Map criteria = engineImpl.createMap();
        criteria.put("repo", repo);
        return SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(RemoteSystemData.class, criteria, 1));
    }

    /**
     * @return the remote systems whose repository contains <code>repo</code>
     */
    public List<RemoteSystem> remoteSystemByRepoLike(String repo) {
        Map criteria = engineImpl.createMap();
        criteria.put("repo" + QUERY_CRITERIA_SUFFIX_LIKE, "%" + repo + "%");
        return queryObjectsSimpleCorrectMap(RemoteSystemData.class, criteria, 1000);
    }

    /**
     * Finds the links between reviews and remote system items; each null argument adds no criterion.
     *
     * @param remoteSystemType name of the RemoteSystemType of the linked remote systems
     * @param relationType     name of the RemoteSystemReviewRelation.Type
     */
    public List<RemoteSystemReviewRelation> remoteSystemReviewRelationFind(int maxResults, Integer reviewId, Integer remoteId,
            Integer remoteSystemId, String ref, String remoteSystemType, String relationType) {
        Map criteria = engineImpl.createMap();
        if (reviewId != null) {
            criteria.put("reviewId", reviewId);
        }
        if (remoteId != null) {
            criteria.put("remoteId", remoteId);
        }
        if (remoteSystemId != null) {
            criteria.put("remoteSystemId", remoteSystemId);
        }
        if (ref != null) {
            criteria.put("ref", ref);
        }
        if (relationType != null) {
            criteria.put("type", relationType);
        }
        if (remoteSystemType != null) {
            Map typeCriteria = engineImpl.createMap();
            typeCriteria.put("type", remoteSystemType);
            List<RemoteSystem> remoteSystems = queryObjectsSimpleCorrectMap(RemoteSystemData.class, typeCriteria, 0);
            if (remoteSystems.isEmpty()) {
                return new ArrayList<RemoteSystemReviewRelation>();
            }
            criteria.put("remoteSystemId" + QUERY_CRITERIA_SUFFIX_IN, getIds(remoteSystems).toArray());
        }
        return queryObjectsSimpleCorrectMap(RemoteSystemReviewRelationData.class, criteria, maxResults);
    }

    public List<RemoteSystemReviewRelation> remoteSystemReviewRelationFind(Integer reviewId, Integer remoteSystemId) {
        return remoteSystemReviewRelationFind(ALL_ROWS, reviewId, null, remoteSystemId, null, null, null);
    }

    public RemoteSystemReviewRelation remoteSystemReviewRelationCreate(Integer reviewId, Integer remoteId, Integer remoteSystemId,
            String ref, String title, String status, RemoteSystemReviewRelation.Type type) {
        RemoteSystemReviewRelationData data = new RemoteSystemReviewRelationData();
        data.initialize(reviewId, remoteId, remoteSystemId, ref, title, status, type.name());
        return loadEngineObjectById(RemoteSystemReviewRelation.class, createHelper(data));
    }

    /**
     * Deletes the links between review templates and the given remote system.
     */
    public void remoteSystemReviewTemplateRelationDelete(RemoteSystem remoteSystem) {
        Map criteria = engineImpl.createMap();
        criteria.put("remoteSystemId", remoteSystem.getId());
        DataModelUtils.delete(queryObjectsSimpleCorrectMap(RemoteSystemReviewTemplateRelationData.class, criteria, ALL_ROWS));
    }

    /**
     * Links the review to every remote system work item that an automatic link of a remote system
     * finds in <code>text</code>; the key is the link's second group where it has one (as
     * "(^|[^a-zA-Z])(KEY-\d+)"), else the whole match. Items already linked are skipped.
     */
    public void remoteSystemAutomaticLinking(Review review, String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        for (ExternalLink link : externalLinksGetAll()) {
            Integer remoteSystemId = link.data.remoteSystemId;
            if (remoteSystemId == null || StringUtils.isEmpty(link.getRegex())) {
                continue;
            }
            Pattern pattern = Pattern.compile(link.getRegex(), link.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String key = matcher.groupCount() >= 2 ? matcher.group(2) : matcher.group();
                if (!remoteSystemReviewRelationFind(1, review.getId(), null, remoteSystemId, key, null, null).isEmpty()) {
                    continue;
                }
                try {
                    loadEngineObjectById(RemoteSystem.class, remoteSystemId).getWorkitemProcessor().createWorkItem(review, key);
                } catch (Exception e) {
                    log.warn("Could not link review " + review.getId() + " to work item " + key, e);
                }
            }
        }
    }

    /**
     * @param remoteSystemId remote system the links belong to, null for all links
     */
    public List<ExternalLink> externalLinksFind(int maxResults, Integer remoteSystemId) {
        Map criteria = engineImpl.createMap();
        if (remoteSystemId != null) {
            criteria.put("remoteSystemId", remoteSystemId);
        }
        return queryObjectsSimpleCorrectMap(ExternalLinkData.class, criteria, maxResults);
    }

    public ExternalLink externalLinkCreate(String title, String regexp, boolean caseSensitive, String urlFormat,
            String tooltip, Integer remoteSystemId) {
        ExternalLinkData data = new ExternalLinkData();
        data.initialize(title, regexp, caseSensitive, urlFormat, tooltip);
        data.remoteSystemId = remoteSystemId;
        return loadEngineObjectById(ExternalLink.class, createHelper(data));
    }

    /**
     * @return the group whose distinguished name is <code>ldapDn</code>, null if none
     */
    public GroupDescription getGroupByLdapDn(String ldapDn) {
        Map criteria = engineImpl.createMap();
        criteria.put("ldapDN", ldapDn);
        return SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(GroupDescriptionData.class, criteria, 1));
    }

    public int getGroupsCountByTitle(String title) {
        Map criteria = engineImpl.createMap();
        criteria.put("title", title);
        return getObjectDataCount(GroupDescriptionData.class, criteria);
    }

    /**
     * @return the remote system's parent group (its groupId) and that group's child groups
     */
    public RemoteSystemGroupInfo groupsByRemoteSystem(RemoteSystem remoteSystem) {
        if (remoteSystem.getGroupId() <= 0) {
            return new RemoteSystemGroupInfo();
        }
        GroupDescription parent = loadEngineObjectById(GroupDescription.class, remoteSystem.getGroupId());
        return new RemoteSystemGroupInfo(parent, groupsByParentGroup(parent));
    }

    /**
     * Adds a group to a group; <code>checked</code> tells that the caller has already made sure the
     * child is no member yet, so the members are not searched again.
     */
    public void groupMemberAdd(final GroupDescription parent, final GroupDescription child, boolean checked) {
        if (!checked) {
            groupMemberAdd(parent, child);
            return;
        }
        if (parent == null || child == null || parent.getId().equals(child.getId())) {
            return;
        }
        Validate.isTrue(!parent.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        GroupGroupsData data = new GroupGroupsData();
        data.initialize(parent, child);
        createHelper(data);
        engineData.getStoredProcedures().addGroupAncestry(parent.getId(), child.getId());
    }

    /**
     * Adds a user to a group; <code>checked</code> as above.
     */
    public void groupMemberAdd(final GroupDescription group, final User user, boolean checked) {
        if (!checked) {
            groupMemberAdd(group, user);
            return;
        }
        if (group == null || user == null)
            return;
        Validate.isTrue(!group.getType().isBuiltIn(), "Can not manually add members to built-in groups");
        GroupUsersData data = new GroupUsersData();
        data.initialize(group, user);
        createHelper(data);
    }

    /**
     * Creates a review for a remote system's pull request or push.
     */
    public Review reviewCreate(User owner, String title, RemoteSystem remoteSystem) {
        return reviewCreate(owner, title);
    }

    public ReviewTemplateChecklists reviewTemplateChecklistsFind(Integer templateId, Integer checklistId) {
        Map criteria = engineImpl.createMap();
        criteria.put(ReviewTemplateChecklistsData.FIELD_REVIEWTEMPLATE_ID, templateId);
        criteria.put(ReviewTemplateChecklistsData.FIELD_CHECKLIST_ID, checklistId);
        return SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(ReviewTemplateChecklistsData.class, criteria, 1));
    }

    /**
     * @param activeOnly true finds active users only
     * @return the first user with this email address, null if none
     */
    public User userByEmail(String email, boolean activeOnly) {
        if (StringUtils.isEmpty(email)) {
            return null;
        }
        Map criteria = engineImpl.createMap();
        criteria.put("email", email);
        if (activeOnly) {
            criteria.put("active", CHAR_Y.toString());
        }
        return SmartBearUtils.getFirstObject(queryObjectsSimpleCorrectMap(UserData.class, criteria, 1));
    }

    /**
     * @param activeOnly true finds an active user only
     */
    public User userByLogin(String login, boolean activeOnly) {
        User user = userByLogin(login);
        return user != null && activeOnly && !user.isActive() ? null : user;
    }

    public Map<Integer, User> findUserByRemoteSystemAndRemoteUser(Integer remoteSystemId, String remoteUsername) {
        return findUserByRemoteSystemAndRemoteUser(remoteSystemId, null, remoteUsername);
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

    public GroupDescription groupById(Integer id) {
        return loadEngineObjectById(GroupDescription.class, id);
    }

    public ReportCategory reportCategoryById(Integer id) {
        return loadEngineObjectById(ReportCategory.class, id);
    }

    public Review reviewById(int id) {
        return loadEngineObjectById(Review.class, Integer.valueOf(id));
    }

    public Version versionById(int id) {
        return loadEngineObjectById(Version.class, Integer.valueOf(id));
    }
}

package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.commons.ObjectUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entry point for creating, finding and counting data-model objects. When engineProxy is set,
 * calls go through it. Otherwise they use the local data store and its stored procedures, and some
 * methods work only in that mode.
 */
public final class Engine
{
	private static final Log log = LogFactory.getLog(Engine.class);

	/**
	 * Direction in which objects are iterated by id: sets the filter and ordering for each batch and tracks the
	 * latest id seen.
	 */
	enum ObjectIdOrdering
	{
		ASCENDING
		{
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				criteria.put("id-greaterthan", lastId);
				criteria.put("sort1-asc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				// Each batch only returns ids above the last one seen, so the largest id seen is
				// the next lower bound. Example: batches ending at 300 and then 600 move the
				// latest id from 300 to 600.
				return Math.max(currentLatest, proposedLatest);
			}

		},
		DESCENDING
                {
			@Override
			void setFilterAndOrder(Map<String, Object> criteria, int lastId)
			{
				// lastId 0 means nothing has been read yet, so no upper bound is set and the first
				// batch starts from the highest ids.
				if (lastId > 0)
				{
					criteria.put("id-lessthan", lastId);
				}
				criteria.put("sort1_desc", 0);
			}

			@Override
			int getLatestId(int currentLatest, int proposedLatest)
			{
				// A current value of 0 means no batch has been read yet. Taking the minimum would
				// keep 0 forever, so the proposed id is taken as is. Example: current 0 and
				// proposed 950 give 950; then current 950 and proposed 651 give 651.
				if (currentLatest == 0)
				{
					return proposedLatest;
				}
				else
				{
					return Math.min(currentLatest, proposedLatest);
				}
			}

		};

		/**
		 * Set a filter to get objects starting with the given id and order into the map
		 *
		 * @param map map to apply filter too
		 * @param oldLastId old value of id
		 */
		abstract void setFilterAndOrder(Map<String, Object> map, int oldLastId);

		/**
		 * Given the last id that was used and the id from this latest request, get the new current one (as defined by the method).
		 *
		 * @param oldLastId last id to use
		 * @param newLastId new last id
		 * @return the which one should be used as the current based on the direction of traversal.
		 */
		abstract int getLatestId(int oldLastId, int newLastId);
	}

	private final IEngineImplementation engineImpl;

	private final IEngineImplementationProxy engineProxy;
	private final IEngineImplementationDataStore engineData;

	/**
	 * A flag is stored as 'Y'; criteria compare against its string form.
	 */
	static final Character CHAR_Y = Character.valueOf('Y');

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
        // The phase is filtered by its db code narrowed to int.
        criteria.put("phaseId", Integer.valueOf((int) phase.getDbCode()));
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
			// code.
			IQueryResultStream rs = sp.queryReviews(maxResults, title, scmChangelistName, (scmServerConfig == null) ? null :
					scmServerConfig.getId(), (creator == null) ? null : creator.getId(),
					(phase == null) ? null :
					Integer.valueOf((int) phase.getDbCode()), (group == null) ? null : group.getId());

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
				(phase == null) ? null : Integer.valueOf((int) phase.getDbCode()), (group == null) ? null : group.getId());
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
		ReviewEvent event = (ReviewEvent) loadById(ReviewEventData.class, id);
		return event;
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
		List<ReviewTemplate> result = queryObjectsSimpleCorrectMap(ReviewTemplateData.class, criteria, maxCount);

		return result;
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
}

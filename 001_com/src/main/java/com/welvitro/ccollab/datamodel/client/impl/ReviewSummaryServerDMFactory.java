/*
 * Builds the client-side summary data model of one review for the current user, client GUID and
 * client build. build() gathers general info, participants, the defect log, the overall
 * conversation, per-SCM materials, moving-on text, checklists and remote-system items into
 * DMReviewSummary.InitData; buildMaterials() builds only the materials. When the inherited
 * updateMemento is set, several parts are left null unless the new event or comment types since
 * that memento show they changed. One defect-log map is seeded with defect ids and then filled in
 * as the overall and file conversations are built. Each SCM's consolidation method comes from the
 * per-request override map and falls back to the user's preferred method.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.JiraAssignment;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.ParticipantConstraintViolation;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemItemService;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReviewSummaryServerDMFactory extends AbstractReviewSummaryServerDMFactory
{
	private static final Log LOG = LogFactory.getLog(ReviewSummaryServerDMFactory.class);
	/**
	 * Keyed by SCM materials id, the same key newMaterials uses. It is also compared with the
	 * memento's map in newReviewSummaryChangelistInitData, so changing an override forces
	 * changelist init data to be sent again.
	 */
	protected final Map<String, ScmConsolidationMethod> consolidationMethods;
	/**
	 * Created with the client build so custom-field descriptions and values match what that client
	 * build expects.
	 */
	private final CustomFieldServerDMFactory customFieldFactory;

	/**
	 * Constructs a new instance based on specified review.
	 *
	 * @param review Review to create a factory for.
	 * @param consolidationMethods the list of SCMs reviewed for which the current user selected not to use the
	 * user's preferred consolidation method
	 */
	public ReviewSummaryServerDMFactory(Review review, Map<String, ScmConsolidationMethod> consolidationMethods, User currentUser,
		String clientGuid, int clientBuild, String updateToken)
	{
		super(review, currentUser, clientGuid, clientBuild, updateToken);
		this.consolidationMethods = consolidationMethods;
		customFieldFactory = new CustomFieldServerDMFactory(clientBuild);
	}

	//======================================================================
	// Public properties
	//======================================================================
	public Map<String, ScmConsolidationMethod> getConsolidationMethods() {
		// Read-only view, so callers cannot change the per-SCM overrides held by this factory.
		return Collections.unmodifiableMap(consolidationMethods);
	}

	/**
	 * Resolves the method for one SCM. For example, with overrides {"scmA" -> CONSOLIDATE_NONE},
	 * "scmA" gives CONSOLIDATE_NONE, and any other id (or a null value under the key) gives the
	 * current user's preferred method.
	 */
	protected ScmConsolidationMethod getEffectiveConsolidationMethod(String scmMaterialsId) {
		ScmConsolidationMethod consolidationMethod = consolidationMethods.get(scmMaterialsId);
		if (consolidationMethod == null)
			consolidationMethod = currentUser.getPreferredScmConsolidationMethod();
		return consolidationMethod;
	}

	//======================================================================
	// DMReviewSummary
	//======================================================================
	private Map<Integer, DMReviewChecklist> newReviewChecklists()
	{
		// LinkedHashMap keeps the order in which review.getChecklists() returns the checklists,
		// and the inner map below keeps item order the same way.
		Map<Integer, DMReviewChecklist> reviewChecklistMap = new LinkedHashMap<Integer, DMReviewChecklist>();
		// Maps each template checklist id to its mandatory flag. Collectors.toMap throws
		// IllegalStateException if the template lists the same checklist id twice, and a review
		// checklist missing from the template gets null from this map at the constructor call
		// below.
		Map<Integer, Boolean> checklistIdToMandatory = review.getTemplate()
				.getReviewTemplateChecklists(false).stream()
				.collect(Collectors.toMap(ReviewTemplateChecklists::getChecklistId, ReviewTemplateChecklists::isChecklistMandatory));

		for (Checklist checklist : review.getChecklists())
		{
			List<ReviewChecklistItem> items = review.getChecklistItems(checklist.getId());
			List<MetaDataDescription> checklistCustomFields = checklist.getMetaDataFieldDescriptions(true);
			List<DMCustomField> dmChecklistCustomFields = customFieldFactory.create(currentUser, checklist.getMetaDataFieldDescriptions(true));


			Map<Integer, DMChecklistItem> checklistItems = new LinkedHashMap<Integer, DMChecklistItem>();

			for (ReviewChecklistItem item : items)
			{
				// The item receives its checklist's field descriptions before its custom-field
				// values are read on the next line.
				item.setChecklistItemFieldDescriptions(checklistCustomFields);
				// Builds the field-to-values map for this item; the null argument is the user
				// parameter, which newReviewParticipant fills with the participant.
				HashMap<String, HashSet<String>> customFieldValues = customFieldFactory.getValues(checklistCustomFields, item.getChecklistItemCustomFields(), null);
				// Items are keyed by their id; an item with no actor reports actor id 0.
				checklistItems.put(item.getId(), new DMChecklistItem(item.getId(),
																	 item.getTitle(),
																	 item.isChecked(),
																	 item.getDateModified(),
																	 item.getActor() != null ? item.getActor().getId() : 0,
																	 customFieldValues));
			}

			reviewChecklistMap.put(checklist.getId(), new DMReviewChecklist(checklist.getId(),
																			checklist.getTitle(),
																			checklistIdToMandatory.get(checklist.getId()),
																			checklistItems,
																			dmChecklistCustomFields));
		}
		return reviewChecklistMap;
	}

	private Map<Integer, DMTemplateChecklist> newTemplateChecklists()
	{
		// Checklists already attached to the review are excluded below, so the map holds only
		// template checklists the review does not yet have.
		List<Checklist> currentReviewChecklists = review.getChecklists();

		List<ReviewTemplateChecklists> items = review.getTemplate()
				.getReviewTemplateChecklists(true)
				.stream()
				.filter(reviewTemplateChecklist -> !currentReviewChecklists.contains(reviewTemplateChecklist.getChecklist()))
				.collect(Collectors.toList());

		// With nothing left after filtering, an immutable empty map is returned instead of a new
		// HashMap.
		if (CollectionUtils.isEmpty(items))
		{
			return Collections.emptyMap();
		}
		else
		{
			Map<Integer, DMTemplateChecklist> checklists = new HashMap<Integer, DMTemplateChecklist>();
			for (ReviewTemplateChecklists item : items)
			{
				DMTemplateChecklist dmTemplateChecklist = ServerDMFactory.newChecklist(item);
				// Template checklists that ServerDMFactory.newChecklist cannot convert are skipped
				// rather than stored as null.
				if (dmTemplateChecklist == null)
					continue;

				checklists.put(item.getChecklistId(), dmTemplateChecklist);
			}
			return checklists;
		}
	}

	private HashMap<Integer, DMRemoteSystemItem> newRemoteSystemItems(boolean refreshStatus)
	{
		List<RemoteSystemReviewRelation> items = review.getRemoteSystemItems();

		// Status polling happens only when the caller asks for it; getReviewSummaryInitData asks
		// only on update requests, so the first load never contacts remote systems.
		if (refreshStatus)
		{
			for (RemoteSystemReviewRelation item : items)
			{
				RemoteSystem rs = item.getRemoteSystem();
				// A relation whose remote system is gone is logged and skipped for polling, but it
				// still gets an entry in the map built below.
				if (rs == null)
				{
					String errorMessage = String.format("Remote system with ID %d does not exist in database.", item.getRemoteSystemId());
					LOG.error(errorMessage);
					continue;
				}

				// Systems whose token uses webhooks are not polled here, and items whose last
				// status check is null are not polled either.
				RemoteSystemToken token = RemoteSystemToken.valueOf(rs.getToken());
				if (token.isUseWebhooks())
				{
					// do nothing
				}
				else if (item.getLastStatusCheck() != null)
				{
					// Elapsed milliseconds since the last check, compared directly with the
					// service's update interval. For example, a check 600000 ms ago against an
					// interval of 300000 triggers a refresh; one 100000 ms ago does not.
					long duration = System.currentTimeMillis() - item.getLastStatusCheck().getTime();
					try
					{
						RemoteSystemItemService service = new RemoteSystemItemService(item);
						if (duration > service.getStatusUpdateInterval())
						{
							service.refreshRemoteSystemItemStatus();
						}
					}
					catch (Exception e)
					{
						// Any failure while building the service or refreshing is logged and
						// swallowed, so one failing remote system does not stop the summary from
						// being built.
						LOG.error(e, e);
					}
				}
			}
		}

		HashMap<Integer, DMRemoteSystemItem> remoteSystemItems = new HashMap<Integer, DMRemoteSystemItem>();
		if (items != null)
		{
			for (RemoteSystemReviewRelation item : items)
			{
				// Entries are keyed by the relation id, not by the remote system id.
				remoteSystemItems.put(item.getId(), ServerDMFactory.newRemoteSystemItem(item));
			}
		}
		return remoteSystemItems;
	}


	protected DMReviewSummary.InitData getReviewSummaryInitData()
	{
		// The superclass conversation-provider data is collected first and passed through as the
		// first argument of the summary's init data.
		AbstractDMConversationProvider.InitData superInitData = getAbstractConversationProviderInitData();


		String name = review.getDisplayText(false);
		DMReviewGeneralInfo generalInfo = newReviewGeneralInfo();
		HashMap<Integer, DMReviewParticipant> participants = newParticipants();
		HashMap<Integer, DMDefectLogEntry> defectLogAccumulator = newDefectLogAccumulator();
		DMConversation overallConversation = null;
		// The overall conversation is built on the first request, or when new overall comments,
		// redactions, edits, deletions or a move to the completed phase are found since the
		// memento; otherwise it stays null.
		if (updateMemento == null || isNewOverallComment() || isNewOverallCommentRedact() || isNewOverallCommentEdit()
				|| isNewOverallCommentDelete() || isNewReviewCompletedPhaseChange())
		{
			// A review with no overall thread still gets an overall conversation, built from a
			// null thread.
			ChatThread thread = review.getChatThread(null, OverallLocator.INSTANCE);
			if (thread != null)
			{
				overallConversation = newOverallConversation(thread, defectLogAccumulator);
			}
			else
			{
				overallConversation = newOverallConversation(null, defectLogAccumulator);
			}
		}

		HashMap<String, DMScmMaterials> materials = newMaterials(defectLogAccumulator);
		DMReviewMovingOn movingOn = newReviewMovingOn();
		boolean isCommitTodo = true;
		Todo commitTodo = (Todo) SmartBearUtils.getFirstObject(review.getEngine()
				.todoFind(currentUser, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1));
		if (commitTodo == null)
		{
			isCommitTodo = false;
		}

		boolean hasOpenDefects = review.hasOpenDefects();

		Map<Integer, DMTemplateChecklist> templateChecklists = newTemplateChecklists();
		Map<Integer, DMReviewChecklist> reviewChecklists = newReviewChecklists();
		// Passing updateMemento != null means remote item statuses are refreshed only on update
		// requests.
		HashMap<Integer, DMRemoteSystemItem> remoteSystemItems = newRemoteSystemItems(updateMemento != null);


		// The new memento records the newest comment creation date, the newest event timestamp and
		// the current overrides; its string form is returned to the client with the summary.
		UpdateMemento newUpdateMemento = new UpdateMemento(getNewLastCommentCreationDate(), getNewLastReviewEventTimestamp(), consolidationMethods);

		// The review counts as under construction exactly when its id is present in the
		// engine-wide cache.
		boolean reviewIsUnderConstruction = Engine.getRemoteSystemReviewsUnderConstructionCache().getIfPresent(review.getId()) != null;

		return new DMReviewSummary.InitData(superInitData, newUpdateMemento.toMementoString(), name, isCommitTodo, generalInfo, participants, defectLogAccumulator,
				overallConversation, materials, movingOn, templateChecklists, reviewChecklists, remoteSystemItems, hasOpenDefects, reviewIsUnderConstruction);
	}

	protected HashMap<Integer, DMDefectLogEntry> newDefectLogAccumulator()
	{
		HashMap<Integer, DMDefectLogEntry> defectLogAccumulator = null;
		// The defect log is rebuilt on the first request, after a changelist was added, or when
		// any new comment type is a defect-audit type; otherwise the method returns null.
		if (updateMemento == null
				|| getNewEventTypes().contains(EventType.CHANGELIST_ADDED)
				|| Iterables.any(getNewCommentTypes(), new Predicate<CommentType>()
						{
							@Override
							public boolean apply(CommentType commentType)
							{

								return CommentType.isDefectAudit(commentType);
							}
						}))
		{
			List<Defect> defects = review.getDefects();
			defectLogAccumulator = new HashMap<Integer, DMDefectLogEntry>(defects.size());
			for (Defect defect : defects)
			{
				// Each defect starts with a null placeholder; newOverallConversation and
				// getFileConvos replace it with a real entry, and a defect found in no
				// conversation keeps the null value.
				defectLogAccumulator.put(defect.getId(), null);
			}
		}
		return defectLogAccumulator;
	}

	protected HashMap<Integer, DMReviewParticipant> newParticipants()
	{
		List<Assignment> assignments = review.getUserAssignments();
		List<Assignment> reviewPoolAssignments;
		// Unassigned review-pool assignments are sent only to client builds 8000 and newer; older
		// builds get an empty list.
		if (clientBuild >= 8000)
		{
			reviewPoolAssignments = review.getUnassignedReviewPoolAssignments();
		}
		else
		{
			reviewPoolAssignments = Collections.emptyList();
		}
		HashMap<Integer, DMReviewParticipant> participants = new HashMap<Integer, DMReviewParticipant>(
				reviewPoolAssignments.size() + assignments.size());
		// Only the first assignment seen for a user id is kept. For example, two assignments for
		// user 7 yield one participant; and since a HashSet accepts null, only the first
		// assignment with no user is kept as well.
		Set<Integer> userIds = new HashSet<Integer>();
		for (Assignment assignment : assignments)
		{
			DMReviewParticipant participant = newReviewParticipant(assignment);
			if (!userIds.contains(participant.getUserId()))
			{
				participants.put(assignment.getId(), participant);
			}
			userIds.add(participant.getUserId());
		}
		// Pool assignments are added after user assignments without the user-id check, keyed by
		// their own assignment ids.
		for (Assignment assignment : reviewPoolAssignments)
		{
			DMReviewParticipant participant = newReviewParticipant(assignment);
			participants.put(assignment.getId(), participant);
		}
		return participants;
	}

	public DMReviewSummary build()
	{
		return new DMReviewSummary(getReviewSummaryInitData());
	}

	public DMReviewMaterials buildMaterials()
	{
		// A fresh map is passed so materials can collect defect entries, but this method drops the
		// map after use.
		Map<Integer, DMDefectLogEntry> defectLogAccumulator = Maps.newHashMap();
		HashMap<String, DMScmMaterials> materials = newMaterials(defectLogAccumulator);

		DMReviewMaterials reviewSummaryFiles = new DMReviewMaterials(materials);
		return reviewSummaryFiles;
	}

	//======================================================================
	// DMReviewSummaryGeneralInfo methods
	//======================================================================

	private DMReviewGeneralInfo newReviewGeneralInfo()
	{
		String title = review.getTitle();
		// The overview text is read from the review's "Overview" custom field, not from a
		// dedicated property.
		String overview = review.getUserDefinedFields().getString("Overview");

		DMReviewTemplate reviewTemplate = null;
		// The JIRA Project default below is applied only on this first-request path as well.
		if (updateMemento == null)  // only send the template the first time; the client shouldn't need to request it in a refresh
		{

			// With legacy Jira integration on and a default project for the user, an empty or zero
			// "JIRA Project" selection is set to that default and saved at once, so building the
			// summary can write to the database.
			if (currentUser.getEngine().getSystemGlobals().getEnableJiraLegacyIntegration() && currentUser.getJiraDefaultProject() != null)
			{
				MetaDataObject obj = review.getUserDefinedFields();
				Integer selectInt = obj.getSelect("JIRA Project");
				if (selectInt == null || selectInt == 0)
				{
					obj.setSelect("JIRA Project", currentUser.getJiraDefaultProject());
					review.getEngine().saveAll();
				}
			}
			reviewTemplate = ServerDMFactory.newReviewTemplate(currentUser, review.getTemplate(), false, clientBuild);
		}
		DMGroup group = ServerDMFactory.getNewGroup(review, currentUser);
		Date deadline = review.getDeadline();
		String deadlineText = review.getLongDeadlineDescription(currentUser);
		Date creationDate = null;
		// Creation date is sent only on the first request; updates leave it null.
		if (updateMemento == null)
		{

			creationDate = review.getCreationDate();
		}
		Phase phase = review.getPhase();
		Date completionDate;
		// For terminal phases the last activity time stands in as the completion date; other
		// phases send null.
		if (phase.isTerminal())
		{
			completionDate = review.getLastActivity();
		}
		else
		{
			completionDate = null;
		}
		ReviewAccess reviewAccess = review.getReviewAccess();
		boolean uploadRestricted = review.isUploadRestricted();

		// Each why* value comes from a Review check for the current user and is passed to the
		// client unchanged.
		String whyNotAllowedToCancel = review.whyIsNotAllowedToCancelReview(currentUser);
		String whyNotAllowedToUnCancel = review.whyIsNotAllowedToUncancelReview(currentUser);

		String whyNotAllowedToModifyGeneralInfo = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);
		String whyNotAllowedToModifyReview = review.whyIsNotAllowedToModify(currentUser);
		String whyNotAllowedToModifyChecklistIgnoreCompleted = review.whyIsNotAllowedToModifyChecklistIgnoreCompleted(currentUser);
		String whyNotAllowedToModifyChecklist = review.whyIsNotAllowedToModifyChecklist(currentUser);
		String whyNotAllowedToModifyParticipants = review.whyIsNotAllowedToModifyParticipants(currentUser);
		String whyNotAllowedToAddReviewPoolParticipant = review.whyIsNotAllowedToCreateReviewPoolAssignment(currentUser);
		String whyNotAllowedToReopen = review.whyIsNotAllowedToReopenReview(currentUser);
		String whyNotAllowedToReject = review.whyIsNotAllowedToRejectReview(currentUser);
		String whyNotAllowedToArchive = review.whyIsNotAllowedToArchiveReview(currentUser);
		String rejectDescription = review.getRejectEventText();

		// Both report access and archive-in-any-phase come from system-wide settings, not from the
		// review.
		boolean isAllowedToAccessDetailedReportPage = review.getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(currentUser);
		boolean isAllowedToArchiveReviewInAnyPhase = review.getEngine().getSystemGlobals().getAllowToArchiveReviewInAnyPhase();

		// Only review fields that pass the user-visible predicate are sent.
		HashMap<String, HashSet<String>> customFieldValues =
				customFieldFactory.getValues(Iterables.filter(review.getTemplate().getReviewFieldDescriptions(true), MetaDataUtilities.USER_VISIBLE_PREDICATE),
											 review.getUserDefinedFields(),
											 null);

		int reviewCreatorID = review.getCreator().getId();

		return new DMReviewGeneralInfo(title, overview, reviewTemplate, group, deadline, deadlineText, creationDate, completionDate, whyNotAllowedToCancel,
									   whyNotAllowedToUnCancel, whyNotAllowedToModifyGeneralInfo, whyNotAllowedToModifyReview,
									   whyNotAllowedToModifyChecklistIgnoreCompleted, whyNotAllowedToModifyChecklist, whyNotAllowedToModifyParticipants,
									   whyNotAllowedToAddReviewPoolParticipant, whyNotAllowedToReopen, whyNotAllowedToReject, whyNotAllowedToArchive,
									   rejectDescription, isAllowedToAccessDetailedReportPage, isAllowedToArchiveReviewInAnyPhase, reviewAccess, customFieldValues,
									   reviewCreatorID, uploadRestricted);
	}

	//======================================================================
	// DMReviewSummaryParticipant methods
	//======================================================================

	private DMReviewParticipant newReviewParticipant(Assignment assignment)
	{
		// An assignment with no user sends null id, email and phone.
		Integer userId = null;
		String userEmail = null;
		String userPhone = null;
		User user = assignment.getUser();
		if (user != null)
		{
			userId = user.getId();
			userEmail = user.getEmail();
			userPhone = user.getPhone();
		}
		List<MetaDataDescription> participantCustomFields;
		// Participant custom fields are used only when the product supports them; otherwise an
		// empty description list yields no values.
		if (Product.getFeatures().supportsParticipantCustomFields())
		{
			participantCustomFields = review.getTemplate().getParticipantFieldDescriptions(true);
		}
		else
		{
			participantCustomFields = Collections.emptyList();
		}
		HashMap<String, HashSet<String>> customFieldValues =
				customFieldFactory.getValues(participantCustomFields, review.getParticipantFields(), user);
		// The signature status comes from the assignment itself, while the review-level status is
		// sent separately by newReviewMovingOn.
		SignatureStatus signatureStatus = assignment.getSignatureStatus();
		String whyIsNotAllowedToCreateJiraTicket = null;
		String jiraTicketLink = null;

		// Jira checks apply only to a non-author user with an assignment; assignments with no user
		// and author assignments get the generic "cannot be created" reason.
		if (user != null && !review.getAssignmentForUser(user).getRole().isAuthor())
		{
			if (assignment.getEngine().canCreateJiraTicket(review) == false)
			{
				whyIsNotAllowedToCreateJiraTicket = "JIRA integration is disabled or JIRA Project custom field is absent in review template";
			}
			else if (!user.getEngine().jiraAssignmentFind(1, user.getId(), review.getId(), null, null, null).isEmpty())
			{
				whyIsNotAllowedToCreateJiraTicket = "JIRA ticket is already created for this user";
				List<JiraAssignment> assignments = user.getEngine().jiraAssignmentFind(1, user.getId(), review.getId(), null, null, null);
				JiraLegacyConfigJson jiraLegacyConfigJson = new JiraService().checkConfiguration(user.getEngine());
				if (jiraLegacyConfigJson != null)
				{
					jiraTicketLink = jiraLegacyConfigJson.getJiraTicketLink(assignments.get(0).getIssueKey());
				}
			}
		}
		else
		{
			whyIsNotAllowedToCreateJiraTicket = "JIRA ticket cannot be created for this user";
		}

		// A pool group is converted only if present, and Strings.emptyToNull turns empty email and
		// phone strings into null.
		return new DMReviewParticipant(userId, assignment.getPoolGroup() == null ? null : ServerDMFactory.newGroup(assignment.getPoolGroup()), assignment.getRole().getId(),
									   assignment.getState(), Strings.emptyToNull(userEmail), Strings.emptyToNull(userPhone), assignment.whyIsNotAllowedToBePokedBy(currentUser),
									   assignment.whyIsNotAllowedToRemove(currentUser), assignment.whyIsNotAllowedToBeTakenBy(currentUser),
									   assignment.whyIsNotAllowedToChangeRole(currentUser), assignment.whyIsNotAllowedToAccessContent(),
									   whyIsNotAllowedToCreateJiraTicket, customFieldValues, signatureStatus, jiraTicketLink);
	}

	//======================================================================
	// DMSummaryFileProvider methods
	//======================================================================

	protected final HashMap<String, DMScmMaterials> newMaterials(Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		// Changelists are grouped by SCM materials id; each group becomes one DMScmMaterials keyed
		// by that id.
		Map<String, List<Changelist>> changelistsById = ServerDMFactory.groupChangelists(review.getChangelists(false));
		HashMap<String, DMScmMaterials> materials = Maps.newHashMapWithExpectedSize(changelistsById.size());
		for (Map.Entry<String, List<Changelist>> changelistsEntry : changelistsById.entrySet())
		{
			String scmMaterialsId = changelistsEntry.getKey();
			materials.put(scmMaterialsId,
					newScmMaterials(changelistsEntry.getValue(), getEffectiveConsolidationMethod(scmMaterialsId), defectLogAccumulator));
		}
		return materials;
	}

	private DMScmMaterials newScmMaterials(List<Changelist> serverChangelists, final ScmConsolidationMethod consolidationMethod,
			final Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		DMScm.InitData superInitData;
		// SCM init data is sent on the first request or after a changelist was added, and is taken
		// from the SCM of the group's first changelist; otherwise it is null.
		if (updateMemento == null || getNewEventTypes().contains(EventType.CHANGELIST_ADDED))
		{
			superInitData = getScmInitData(serverChangelists.get(0).getScm());
		}
		else
		{
			superInitData = null;
		}
		// Client builds before 7025 use the deprecated path that precomputes every consolidation
		// method at once.
		if (clientBuild < 7025)
		{
			return newScmMaterialsAllConsolidationMethods(superInitData, serverChangelists, defectLogAccumulator);
		}
		else
		{
			ScmConsolidationMethod defaultConsolidationMethod = currentUser.getPreferredScmConsolidationMethod();
			// getEffectiveConsolidationMethod already applied the fallback, but a null argument
			// still falls back to the user's preferred method here.
			ScmConsolidationMethod methodToUseForThisScm = consolidationMethod == null ? defaultConsolidationMethod : consolidationMethod;
			final Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(methodToUseForThisScm, serverChangelists);

			// Get the canonical consolidated changelist, which represents in a compressed form what every logical
			// changelist is encoding.
			LogicalChangelist canonicalLogicalChangelist = getCanonicalLogiclChangelist(serverChangelists, methodToUseForThisScm, logicalChangelists);
			// Shared by every changelist built for this SCM, so the thread set of a canonical file
			// history is built once even when several logical changelists contain that file.
			final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache = Maps.newHashMap();
			// Builds the per-changelist map for the chosen method: NONE keys every logical
			// changelist by its last server changelist id in order; ALL returns an empty map
			// because everything is in the consolidated changelist; NONATOMIC keeps only atomic
			// ones, keyed by their first server changelist id.
			Map<Integer, DMReviewSummaryChangelist> changelists = methodToUseForThisScm.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Map<Integer, DMReviewSummaryChangelist>>()
					{
						@Override
						public Map<Integer, DMReviewSummaryChangelist> visitNone()
						{
							Map<Integer, DMReviewSummaryChangelist> changelists = new LinkedHashMap<Integer, DMReviewSummaryChangelist>(logicalChangelists.size());
							for (LogicalChangelist logicalChangelist : logicalChangelists)
							{
								// key each entry by the last server changelist of the logical changelist
								Changelist changelist = logicalChangelist.getChangelists().get(logicalChangelist.getChangelists().size() - 1);
								Integer changelistId = changelist.getId();
								DMReviewSummaryChangelist summaryChangelist = newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
								changelists.put(changelistId, summaryChangelist);
							}
							return changelists;
						}

						@Override
						public Map<Integer, DMReviewSummaryChangelist> visitAll()
						{
							return Collections.emptyMap();
						}

						@Override
						public Map<Integer, DMReviewSummaryChangelist> visitNonAtomic()
						{
							HashMap<Integer, DMReviewSummaryChangelist> changelists = Maps.newHashMapWithExpectedSize(logicalChangelists.size());
							for (LogicalChangelist logicalChangelist : logicalChangelists)
							{
								Changelist changelist = logicalChangelist.getChangelists().get(0);
								if (!changelist.isAtomic())
									continue;

								changelists.put(changelist.getId(), newReviewSummaryChangelist(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator));
							}
							return changelists;
						}
					});

			// Chooses the consolidated changelist: none for NONE, the single logical changelist
			// for ALL (getOnlyElement throws unless there is exactly one), and the first
			// non-atomic one for NONATOMIC, or null when all are atomic.
			LogicalChangelist logicalConsolidatedChangelist = methodToUseForThisScm.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<LogicalChangelist>()
					{
						@Override
						public LogicalChangelist visitNone()
						{
							return null;
						}

						@Override
						public LogicalChangelist visitAll()
						{
							return Iterables.getOnlyElement(logicalChangelists);
						}

						@Override
						public LogicalChangelist visitNonAtomic()
						{
							for (LogicalChangelist logicalChangelist : logicalChangelists)
							{
								Changelist changelist = logicalChangelist.getChangelists().get(0);
								if (!changelist.isAtomic())
									return logicalChangelist;
							}
							return null;
						}
					});
			LogicalChangelist consolidatedLogicalChangelist = logicalConsolidatedChangelist;
			DMReviewSummaryChangelist consolidatedChangelist;
			Set<Integer> consolidatedChangelistIds;
			if (consolidatedLogicalChangelist != null)
			{
				consolidatedChangelist = newReviewSummaryChangelist(consolidatedLogicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);

				if (consolidatedChangelist == null)
				{
					consolidatedChangelistIds = null;
				}
				else
				{
					// Only ids of valid component changelists are listed as consolidated.
					consolidatedChangelistIds = new HashSet<Integer>();
					for (Changelist changelist : consolidatedLogicalChangelist.getChangelists())
					{
						if (changelist.isValid())
							consolidatedChangelistIds.add(changelist.getId());
					}

					// Invisible changes are removed from the consolidated changelist just as from
					// the individual ones below.
					filterChangelists(consolidatedChangelist);
				}

			}
			else
			{
				// Without a consolidated changelist the id set is empty, not null.
				consolidatedChangelistIds = Collections.emptySet();
				consolidatedChangelist = null;
			}

			if (changelists != null)
			{

				// do correct filtering for changelists
				for (Iterator<DMReviewSummaryChangelist> iter = changelists.values().iterator(); iter.hasNext(); )
				{
					DMReviewSummaryChangelist changelist = iter.next();
					if (changelist == null) continue;
					filterChangelists(changelist);

					List<IReviewSummaryChange> changes = changelist.getChanges();
					if (changes != null)
					{
						if (changes.isEmpty())
							iter.remove();
					}
				}

			}


			// The map and id set are copied into new collections before they go into the
			// materials.
			return new DMScmMaterials(superInitData,
					defaultConsolidationMethod,
					changelists == null ? null : Maps.newLinkedHashMap(changelists),
					consolidatedChangelistIds == null ? null : Sets.newHashSet(consolidatedChangelistIds),
					consolidatedChangelist);
		}
	}

	/**
	 * Returns the CONSOLIDATE_ALL view, reusing the given logical changelists when they already
	 * use that method; getOnlyElement throws unless exactly one logical changelist results.
	 */
	private LogicalChangelist getCanonicalLogiclChangelist(List<Changelist> serverChangelists, ScmConsolidationMethod consolidationMethod, Collection<LogicalChangelist> logicalChangelists)
	{
		Collection <LogicalChangelist> consolidateAllChangelists;

		if (consolidationMethod == ScmConsolidationMethod.CONSOLIDATE_ALL)
			consolidateAllChangelists = logicalChangelists;
		else
			consolidateAllChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, serverChangelists);

		LogicalChangelist canonicalLogicalChangelist = Iterables.getOnlyElement(consolidateAllChangelists);
		return canonicalLogicalChangelist;

	}

	/**
	 * Changes in place: invisible entries are removed through the iterator from the changelist's
	 * own change list; a null changelist or change list is left alone.
	 */
	protected void filterChangelists(DMReviewSummaryChangelist changelist)
	{
		if (changelist != null && changelist.getChanges() != null)
		{
			for (Iterator<IReviewSummaryChange> iter = changelist.getChanges().iterator(); iter.hasNext(); )
			{
				IReviewSummaryChange change = iter.next();
				if (!change.isVisible())
					iter.remove();
			}
		}
	}

	/**
	 * Path for client builds before 7025: every consolidation method is computed and all views are
	 * returned together. Only the ALL view passes the defect log, so entries come from that pass.
	 */
	@Deprecated
	private DMScmMaterials newScmMaterialsAllConsolidationMethods(DMScm.InitData superInitData, List<Changelist> changelists,
			Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		ScmConsolidationMethod defaultConsolidationMethod = currentUser.getPreferredScmConsolidationMethod();
		final LogicalChangelist canonicalLogicalChangelist = Iterables.getOnlyElement(new LogicalChangelistFactory().createLogicalChangelists(
				ScmConsolidationMethod.CONSOLIDATE_ALL, changelists));
		final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache = Maps.newHashMap();
		final ClosureReturn<HashMap<Integer, DMReviewSummaryChangelist>> allChangelists = ClosureReturn.create();
		final ClosureReturn<HashMap<Integer, DMReviewSummaryChangelist>> atomicChangelists = ClosureReturn.create();
		final ClosureReturn<DMReviewSummaryChangelist> rolledUpNonAtomicChangelist = ClosureReturn.create();
		final ClosureReturn<DMReviewSummaryChangelist> rolledUpAllChangelist = ClosureReturn.create();
		// Each visitor branch writes its own ClosureReturn; after the loop over all enum values
		// every holder has been set.
		for (ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values())
		{
			consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Void>()
					{
						@Override
						public Void visitNone()
						{
							final Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(
									ScmConsolidationMethod.CONSOLIDATE_NONE, changelists);
							allChangelists.set(Maps.<Integer, DMReviewSummaryChangelist>newHashMapWithExpectedSize(logicalChangelists.size()));
							for (LogicalChangelist logicalChangelist : logicalChangelists)
							{
								// Unlike the newer path, NONE entries here are keyed by the first
								// server changelist id of each logical changelist.
								Changelist changelist = logicalChangelist.getChangelists().get(0);
								allChangelists.get().put(changelist.getId(), newReviewSummaryChangelist(
										logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
							}
							return null;
						}

						@Override
						public Void visitNonAtomic()
						{
							final Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(
									ScmConsolidationMethod.CONSOLIDATE_NONATOMIC, changelists);
							atomicChangelists.set(Maps.<Integer, DMReviewSummaryChangelist>newHashMapWithExpectedSize(logicalChangelists.size()));
							rolledUpNonAtomicChangelist.set(null);
							for (LogicalChangelist logicalChangelist : logicalChangelists)
							{
								Changelist changelist = logicalChangelist.getChangelists().get(0);
								if (changelist.isAtomic())
								{
									atomicChangelists.get().put(changelist.getId(), newReviewSummaryChangelist(
											logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
								}
								else if (rolledUpNonAtomicChangelist.get() == null)
								{
									rolledUpNonAtomicChangelist.set(newReviewSummaryChangelist(
											logicalChangelist, canonicalLogicalChangelist, fileConvosCache, null));
								}
								else
								{
									throw new RuntimeException("More than one rolled-up non-atomic changelist found");
								}
							}
							return null;
						}

						@Override
						public Void visitAll()
						{
							// The canonical changelist is passed as both the changelist to show
							// and its canonical reference.
							rolledUpAllChangelist.set(newReviewSummaryChangelist(
									canonicalLogicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator));
							return null;
						}
					});
		}
		return new DMScmMaterials(superInitData,
				defaultConsolidationMethod,
				allChangelists.get(),
				rolledUpAllChangelist.get(),
				atomicChangelists.get(),
				rolledUpNonAtomicChangelist.get());
	}

	protected final DMReviewSummaryChangelist.InitData newReviewSummaryChangelistInitData(LogicalChangelist logicalChangelist)
	{
		// Init data is built on the first request, when the overrides differ from the memento's,
		// after a changelist was added or removed, or when the last component changelist is
		// invalid; otherwise it is null.
		if (updateMemento == null
				|| !consolidationMethods.equals(updateMemento.getConsolidationMethods())
				|| getNewEventTypes().contains(EventType.CHANGELIST_ADDED)
				|| getNewEventTypes().contains(EventType.CHANGELIST_REMOVED)
				|| !Iterables.getLast(logicalChangelist.getChangelists()).isValid())
		{
			List<Changelist> componentChangelists = logicalChangelist.getChangelists();
			String scmId;
			// The SCM identifier is sent only when the logical changelist wraps exactly one server
			// changelist; consolidated ones send null.
			if (componentChangelists.size() == 1)
				scmId = componentChangelists.get(0).getScmIdentifier();
			else
				scmId = null;
			return new DMReviewSummaryChangelist.InitData(scmId,
					logicalChangelist.getLongChangeId(),
					Lists.newArrayList(logicalChangelist.getAuthors()),
					logicalChangelist.getDate(),
					logicalChangelist.getDescription(),
					logicalChangelist.getReviewSummaryChangelists());
		}
		else
		{
			return null;
		}
	}

	protected final Collection<DMReviewSummaryFile> newReviewSummaryChangelistFiles(LogicalChangelist logicalChangelist,
			final LogicalChangelist canonicalLogicalChangelist, final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			final Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		// Only the non-canonical file histories of this logical changelist are shown; histories
		// without a valid version are skipped.
		final List<LogicalFileHistory> fileHistories = logicalChangelist.getNonCanonicalFileHistories();
		final Collection<DMReviewSummaryFile> files = Lists.newArrayListWithCapacity(fileHistories.size());
		for (LogicalFileHistory fileHistory : fileHistories)
		{
			if (!fileHistory.hasValidVersions())
				continue;

			// Get the logical file history with the corresponding file path so we get *its* latest version.
			DMReviewSummaryFile canonicalFileHistory =
					newReviewSummaryFile(fileHistory, canonicalLogicalChangelist.getFileHistory(fileHistory), fileConvosCache, defectLogAccumulator);
			files.add(canonicalFileHistory);
		}
		return files;
	}

	protected DMReviewSummaryChangelist newReviewSummaryChangelist(LogicalChangelist logicalChangelist,
			final LogicalChangelist canonicalLogicalChangelist, final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			final Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		DMReviewSummaryChangelist.InitData initData = newReviewSummaryChangelistInitData(logicalChangelist);
		Collection<DMReviewSummaryFile> files = newReviewSummaryChangelistFiles(logicalChangelist, canonicalLogicalChangelist, fileConvosCache, defectLogAccumulator);
		return new DMReviewSummaryChangelist(initData, files);
	}

	/**
	 * Constructs a DMReviewSummaryFile object.
	 *
	 * @param file                 Summary file to create data model from.
	 * @param canonicalFile        Original LogicalFileHistory we could do comparisons for convos.
	 * @param fileConvosCache      cache of conversations per canonical file history
	 * @param defectLogAccumulator collects defect log entries, may be null
	 * @return a new DMReviewSummaryFile object based on specified summary file.
	 */
	private DMReviewSummaryFile newReviewSummaryFile(LogicalFileHistory file, LogicalFileHistory canonicalFile,
			final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache, final Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		// The summary shows the current valid version of the file history.
		LogicalVersion logicalVersion = file.getCurrentValid();
		Version version = logicalVersion.getRealVersion();
		int versionId = version.getId();
		boolean hidden = version.isHidden();
		String path = version.getFilePath();
		String localFilePath;
		// StringUtils.equals is null-safe, so a null client GUID matches a changelist whose host
		// GUID is also null.
		if (StringUtils.equals(clientGuid, version.getChangelist().getHostGuid()))
		{
			// only send local file path if the user has the same client GUID as us
			localFilePath = version.getLocalFilePath();
		}
		else
		{
			localFilePath = null;
		}
		FileSource fileSource = version.getFileSource();
		LogicalFileHistory history = logicalVersion.getHistory();
		ChangeType changeType = history.getChangeType(logicalVersion);
		int[] versionMetrics = history.getMetrics();
		// Metrics are read by position: 0 added, 1 modified, 2 deleted; a value of -1 is sent as
		// null.
		Integer linesAdded = versionMetrics[0] == -1 ? null : versionMetrics[0];
		Integer linesModified = versionMetrics[1] == -1 ? null : versionMetrics[1];
		Integer linesDeleted = versionMetrics[2] == -1 ? null : versionMetrics[2];
		String statusText = file.getStatusMessage(logicalVersion);
		int numReworks = file.getNumReworks(logicalVersion);

		ChatThreadSet convos = null;
		String annotation = "";
		ArrayList<DMConversationSummary> dmConvos = new ArrayList<DMConversationSummary>();
		Integer processedPages = null;
		Integer progress = null;

		DocumentProvider documentProvider = version.getEngine().getDocumentProvider();
		try
		{
			// For documents, progress is the processed share as a truncated percent. For example,
			// 3 of 8 pages gives (int) 37.5 = 37; a null or zero total leaves progress null.
			if (documentProvider.isDocument(version))
			{
				processedPages = documentProvider.getPageProcessed(version);
				if (processedPages != null)
				{
					Integer pageProcessedTotal = documentProvider.getPageProcessedTotal(version);
					if (pageProcessedTotal != null && pageProcessedTotal != 0)
					{
						progress = (int) (((double)processedPages) / pageProcessedTotal * 100);
					}
				}
			}
		}
		catch (IOException | BinaryFileConversionException e)
		{
			LOG.error("Progress is not available for version=" + version.getId(), e);
		}

		// Conversations are loaded when no processed-page count is known or the history has
		// exactly one real version; otherwise the file is sent with an empty annotation and no
		// conversations.
		if (processedPages == null || history.getRealVersions().size() == 1)
		{
			convos = getFileConvos(canonicalFile, fileConvosCache, defectLogAccumulator);
		}

		if (convos != null)
		{
			// When the provider reports the first access after finishing, the restore-comment flag
			// is set and a DOCUMENT_CONVERSION_COMPLETED event is recorded for the review.
			if (documentProvider.isFirstAccessAfterFinishAndSet(version, false))
			{
				setRestoreComment(true);
				version.getEngine().reviewEventCreate(review, EventType.DOCUMENT_CONVERSION_COMPLETED);
			}

			ChatThread annotationConvo = convos.getAnnotationForVersion(logicalVersion);
			Comment annotationComment = annotationConvo == null ? null : annotationConvo.getMostRecentComment();
			// The annotation is the HTML text of the most recent comment in the version's
			// annotation thread, or an empty string when there is none.
			annotation = annotationComment == null ? "" : annotationComment.getHTMLText();

			List<ILocator> locators = convos.getLocatorsForVersion(logicalVersion);
			dmConvos = Lists.newArrayListWithCapacity(locators.size());
			// One summary is added for every thread at every locator of this version.
			for (ILocator locator : locators)
			{
				for (ChatThread chatThread : convos.getThreads(logicalVersion, locator))
				{
					dmConvos.add(newConversationSummary(logicalVersion, chatThread));
				}
			}
		}

		return new DMReviewSummaryFile(versionId, path, localFilePath, changeType, fileSource, linesAdded, linesModified,
				linesDeleted, statusText, numReworks, annotation, dmConvos, hidden, progress);
	}

	protected ChatThreadSet getFileConvos(LogicalFileHistory canonicalFileHistory, final Map<LogicalFileHistory, ChatThreadSet> fileConvosCache,
			final Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		// Cached per canonical file history; on a cache hit the defect log is not touched again,
		// so each history adds its defects at most once per call tree.
		ChatThreadSet fileConvos = fileConvosCache.get(canonicalFileHistory);
		if (fileConvos == null)
		{
			// Threads are matched using the user's ignore-whitespace, sequence-number and
			// capitalization settings.
			DMDiffViewerOptions diffViewerOptions = DMDiffViewerOptions.create(currentUser.getIgnoreWhitespace(),
					   currentUser.getIgnoreSequenceNumber(),
					   currentUser.getIgnoreCapitalization());
			fileConvos = new ChatThreadSetFactory(review).getThreadSet(canonicalFileHistory, diffViewerOptions);
			fileConvosCache.put(canonicalFileHistory, fileConvos);

			if (defectLogAccumulator != null)
			{
				// Defects are collected from the threads at the locators of the history's current
				// version; each entry overwrites the null placeholder for that defect id.
				LogicalVersion latestVersion = canonicalFileHistory.getCurrent();
				for (ILocator locator : fileConvos.getLocatorsForVersion(latestVersion))
				{
					for (ChatThread thread : fileConvos.getThreads(latestVersion, locator))
					{
						for (Defect defect : thread.getDefects())
						{
							DMDefect dmDefect = newDefect(defect);
							DMDefectLogEntry defectLogEntry = new DMDefectLogEntry(dmDefect, locator, latestVersion.getId(),
									defect.getLocator(), defect.getVersionId(), latestVersion.getRealVersion().getFilePath());
							defectLogAccumulator.put(defect.getId(), defectLogEntry);
						}
					}
				}
			}
		}
		return fileConvos;
	}

	//======================================================================
	// DMReviewSummaryOverall and DMConversationSummary methods
	//======================================================================

	protected DMConversation newOverallConversation(ChatThread thread, Map<Integer, DMDefectLogEntry> defectLogAccumulator)
	{
		// Every defect in the overall conversation is logged with the overall locator and no file
		// version, locator or path.
		DMConversation convo = super.newConversation(thread, false);
		if (defectLogAccumulator != null)
		{
			for (DMDefect defect : convo.defects.values())
			{
				defectLogAccumulator.put(defect.getId(), new DMDefectLogEntry(defect, OverallLocator.INSTANCE, null, null, null, null));
			}
		}
		return convo;
	}

	protected DMConversationSummary newConversationSummary(LogicalVersion fileVersion, ChatThread conversation)
	{
		ILocator locator = conversation.getAllLocators().get(fileVersion.getId());
		// Unread state and the current user's state are computed for the current user; the
		// per-user map below covers each assigned user.
		boolean isUnread = conversation.isUnread(currentUser);

		boolean containsUserComment = false;
		for (Comment comment : conversation.getComments())
		{
			if (comment.getType() == CommentType.USER_COMMENT)
			{
				containsUserComment = true;
				break;
			}
		}

		// True only when every comment is a document-conversion comment; a thread with no comments
		// also stays true.
		boolean conversionCommentsOnly = true;
		for (Comment comment : conversation.getComments())
		{
			if (comment.getType() != CommentType.DOCUMENT_CONVERSION)
			{
				conversionCommentsOnly = false;
				break;
			}
		}

		List<Assignment> assignments = review.getUserAssignments();
		LogicalFileHistory history = fileVersion.getHistory();
		LogicalChangelist changelist = history.getChangelist();
		boolean isConsolidated = changelist.isConsolidated();
		// The current user's state is read with false as the second argument, while the
		// per-assignee states below use true.
		UserThreadState state = conversation.getUserState(currentUser, false, isConsolidated);
		HashMap<Integer, UserThreadState> states = new HashMap<Integer, UserThreadState>(assignments.size());
		for (Assignment assignment : assignments)
		{
			User user = assignment.getUser();
			if (user != null)
			{
				states.put(user.getId(), conversation.getUserState(user, true, isConsolidated));
			}
		}
		return new DMConversationSummary(getAbstractConversationInitData(conversation), locator, isUnread, containsUserComment, conversionCommentsOnly, state, states,
				conversation.getFirstEntryId());
	}

	//======================================================================
	// DMReviewMovingOn methods
	//======================================================================

	private DMReviewMovingOn newReviewMovingOn()
	{
		Phase phase = review.getPhase();
		// Both texts come from phase visitors, so each phase returns its own explanation and
		// approve caption.
		String explanation = phase.accept(new ExplanationGenerator(review, currentUser));
		String approveText = phase.accept(new ApproveTextGenerator(review, currentUser));
		Assignment assignment = review.getAssignmentForUser(currentUser);
		HashMap<ActivityType, String> whyNotAllowedToWait = Maps.newHashMap();
		// Every waiting assignment state gets an entry keyed by its activity type; the value is
		// null when the review gives no reason against waiting.
		for (AssignmentState assignmentState : AssignmentState.values())
		{
			if (assignmentState.isWaiting())
			{
				String whyNot = null;
				Review.ReasonNotAllowedToWaitOnReview whyNotReason = review.whyIsNotAllowedToWaitOnReview(currentUser, assignmentState);
				if (whyNotReason != null)
				{
					whyNot = whyNotReason.getReasonText(currentUser.getEngine().getSystemGlobals());
				}
				whyNotAllowedToWait.put(assignmentState.getActivityType(), whyNot);
			}
		}
		HashMap<ActivityType, String> whyNotAllowedToFinish = Maps.newHashMap();
		// In pre-inspection, a participant-constraint violation takes precedence over the review's
		// own reason, and the same reason is stored for every activity type.
		if (phase.isPreInspection())
		{
			String whyNot;
			ParticipantConstraintViolation violation =
					(ParticipantConstraintViolation) SmartBearUtils.getFirstObject(Workflow.verifyParticipantContraints(review, false));
			if (violation != null)
			{
				whyNot = violation.getMessage();
			}
			else
			{
				whyNot = review.whyIsNotAllowedToFinishPreinspection(currentUser);
			}
			for (ActivityType activityType : ActivityType.values())
			{
				whyNotAllowedToFinish.put(activityType, whyNot);
			}
		}
		else if (phase == Phase.INSPECTING)
		{
			// The caption shows the target: when it is not "Send to Rework", only finished states
			// get entries; otherwise only reworked states do.
			boolean toCompleted = !ApproveTextGenerator.SEND_TO_REWORK_CAPTION.equals(approveText);
			for (AssignmentState assignmentState : AssignmentState.values())
			{
				if (toCompleted && assignmentState.isFinished() || !toCompleted && assignmentState.isReworked())
				{
					String whyNot = null;
					Review.ReasonNotAllowedToFinishReview whyNotReason = review.whyIsNotAllowedToFinishReview(currentUser, assignmentState);
					if (whyNotReason != null)
					{
						whyNot = whyNotReason.getReasonText(currentUser.getEngine().getSystemGlobals());
					}
					whyNotAllowedToFinish.put(assignmentState.getActivityType(), whyNot);
				}
			}
		}
		String whyNotAllowedToAnnotate = review.whyIsNotAllowedToAnnotateReview(currentUser);
		// The current user is treated as author only with an assignment whose role is author.
		boolean authorRole = assignment != null && assignment.getRole().isAuthor();
		String authorRoleName = null;
		// The author role's display name is sent only on the first request; later updates leave it
		// null.
		if (updateMemento == null) // only needed the first time
		{
			Role author = Role.findAuthor(review.getPossibleRoles());
			if (author != null)
				authorRoleName = author.getDisplayName();
		}
		// Signatures are required only when electronic signatures are enabled system-wide and the
		// review itself requires one.
		boolean needsSignatures = review.getEngine().getSystemGlobals().getEnableESigs() && review.requiresSignature();
		return new DMReviewMovingOn(explanation, phase, whyNotAllowedToWait, whyNotAllowedToFinish, whyNotAllowedToAnnotate, authorRole,
									authorRoleName, needsSignatures, review.getSignatureStatus()).withApplyText(approveText);
	}

	/**
	 * Produces the explanation text for each phase; only the inspecting and rework phases depend
	 * on the review's defects or the current user's role.
	 */
	private static class ExplanationGenerator implements Phase.IPhaseVisitor<String>
	{

		private final Review review;
		private final User currentUser;

		public ExplanationGenerator(Review review, User currentUser)
		{
			this.review = review;
			this.currentUser = currentUser;
		}

		@Override
		public String visitCancelled()
		{
			return "This review has been cancelled.";
		}

		@Override
		public String visitCompleted()
		{
			return "This review has been completed.";
		}

		@Override
		public String visitRejected()
		{
			return "This review has been rejected.";
		}

		@Override
		public String visitInspecting()
		{
			// The state to check follows the defects: with open defects finishing means rework,
			// otherwise it means completion.
			AssignmentState assignmentState = review.hasOpenDefects() ? AssignmentState.REWORKED_UNTIL_ANY : AssignmentState.FINISHED_UNTIL_ANY;
			Review.ReasonNotAllowedToFinishReview finishReason = review.whyIsNotAllowedToFinishReview(currentUser, assignmentState);
			SystemGlobals systemGlobals = review.getEngine().getSystemGlobals();
			String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
			StringBuilder explanation = new StringBuilder();
			if (finishReason != null)
			{
				explanation.append(finishReason.getReasonText(systemGlobals));
			}
			else if (review.getDefects().size() == 0)
			{
				explanation.append("No ").append(defectsLabelPlural).append(" have been opened.\n").append(
					"If you select 'Send to Completed', you are accepting the changes as-is.");
			}
			else if (review.hasOpenDefects())
			{
				explanation.append("This review has open ").append(defectsLabelPlural).append(".\n").append('\n')
					.append("If you select 'Send to Rework', you are instructing the author to fix these ").append(defectsLabelPlural).append(".");
			}
			else
			{
				explanation.append("All ").append(defectsLabelPlural).append(" have been fixed.\n").append('\n')
					.append("If you select 'Send to Completed', you are accepting the changes as-is.");
			}
			return explanation.toString();
		}

		@Override
		public String visitPlanning()
		{
			return "When you have finished preparing the review, you may start the " + Phase.INSPECTING.getName()
				+ " phase. To invite selected participants to comment and add materials before " + Phase.INSPECTING.getName()
				+ ", start the " + Phase.ANNOTATING.getName() + " phase.";
		}

		@Override
		public String visitAnnotating()
		{
			return "When participants have completed annotating the review, start the " + Phase.INSPECTING.getName() + " phase.";
		}

		@Override
		public String visitRework()
		{
			// The rework text depends on the user: not assigned, author, or another participant.
			Assignment assignment = review.getAssignmentForUser(currentUser);
			StringBuilder explanation = new StringBuilder();
			if (assignment == null)
			{
				explanation.append("Because you are not assigned to this review, you cannot take any action here.");
			}
			else if (assignment.getRole().isAuthor())
			{
				explanation.append("Upload your fixes.\n");
				explanation.append('\n');
				explanation.append(
					"When you are finished, proceed to verification.  The other participants will be invited back to verify your fixes.");
			}
			else
			{
				explanation.append("The author is responsible for uploading fixes for the ")
					.append(review.getEngine().getSystemGlobals().getDefectsLabelPlural()).append(".\n");
				explanation.append("When this happens, you will get a notification and the review will become active again for you.");
			}
			return explanation.toString();
		}
	}

	/**
	 * Produces the approve-button caption for each phase; only inspecting and rework have one, and
	 * newReviewMovingOn compares the caption with SEND_TO_REWORK_CAPTION.
	 */
	private static class ApproveTextGenerator implements Phase.IPhaseVisitor<String>
	{

		public static final String SEND_TO_INSPECTION_CAPTION = "Send to Inspection";
		public static final String SEND_TO_REWORK_CAPTION = "Send to Rework";
		public static final String SEND_TO_COMPLETED_CAPTION = "Send to Completed";

		private final Review review;
		private final User currentUser;

		public ApproveTextGenerator(Review review, User currentUser)
		{
			this.review = review;
			this.currentUser = currentUser;
		}

		@Override
		public String visitCancelled()
		{
			return "";
		}

		@Override
		public String visitCompleted()
		{
			return "";
		}

		@Override
		public String visitRejected()
		{
			return "";
		}

		/**
		 * A user without an assignment on the review is not an author.
		 */
		public boolean isAuthor(User user)
		{
			Assignment assignment = review.getAssignmentForUser(user);
			if (assignment != null)
			{
				return assignment.getRole().isAuthor();
			}
			return false;
		}

		@Override
		public String visitInspecting()
		{
			// Inspecting offers rework while any defect is open, and completion otherwise.
			return review.hasOpenDefects() ? SEND_TO_REWORK_CAPTION : SEND_TO_COMPLETED_CAPTION;
		}

		@Override
		public String visitPlanning()
		{
			return "";
		}

		@Override
		public String visitAnnotating()
		{
			return "";
		}

		@Override
		public String visitRework()
		{
			// In rework the author sends the review back to inspection, while any other user sees
			// the rework caption.
			if (isAuthor(currentUser))
			{
				return SEND_TO_INSPECTION_CAPTION;
			}
			return SEND_TO_REWORK_CAPTION;
		}
	}
}

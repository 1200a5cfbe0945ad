/*
 * Converts server data model objects into the DM* value objects sent to clients: action items,
 * users, groups, recent participants, review templates, system globals, and a client's changelists
 * with their files and defects. Most builders read the server object, gather values into an
 * InitData or constructor arguments, and hand nested pieces to other static builders here; for
 * example newClientActionItem goes through groupChangelists, newClientScmMaterials,
 * getClientFiles, newClientFile and newClientFileDefect. The document methods fetch forward and
 * backward diff lists from a DocumentProvider, turn a page's text rectangles into coordinate
 * boxes, pick the boxes covered by diffs, and map each character position to the other version.
 * Every method is static, and the logger is the only field.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.collections.Pair;
import com.welvitro.collections.PathTree;
import com.welvitro.collections.SortedLists;
import com.welvitro.diffs.Diff;
import com.welvitro.index.IPagedDocTextMap;
import com.welvitro.index.TextRect;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.HashMaps;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerDMFactory {

	/**
	 * Used for a warning when an action item URL cannot be parsed, and for debug tracing of the
	 * page diff and navigation steps.
	 */
	private static final Log LOG = LogFactory.getLog(ServerDMFactory.class); 
	
	/**
	 * Gathers the values shared by plain and client action items. A missing review leaves reviewId
	 * and reviewText null. A missing user, assignment or role leaves the role text as an empty
	 * string, never null.
	 */
	public static DMActionItem.InitData getActionItemInitData(ActionItem actionItem) {
		ActionItemType type = actionItem.getItemType();
		URL url;
		try {
			// A malformed URL does not abort the build: it is logged with the item and raw text,
			// and the item is built with a null URL.
			url = actionItem.getUrl() == null ? null : new URL(actionItem.getUrl());
		} catch (MalformedURLException e) {
			LOG.warn("Could not parse URL for action item " + actionItem + ": " + actionItem.getUrl(), e);
			url = null;
		}
		Review review = actionItem.getReview();
		Integer reviewId = review == null ? null : review.getId();
		String reviewText = review == null ? null : review.getDisplayText(true);
		
		String nextActionText = null;
		
		//this is a hack.. and yes, there should be a strategy pattern for the diff action item types
		// if it has to be done at all. 
		if(ActionItemType.USER_NOT_CONFIGURED != actionItem.getItemType() ) {
			nextActionText = actionItem.getNextActionText();
			
		}else {
			nextActionText = actionItem.getBodyPlainText();
		}
		
		String roleText = null;
		// The role lookup needs a review, a user, that user's assignment in the review, and a role
		// on that assignment; the first null in the chain stops it.
		if(review != null) {
			User user = actionItem.getUser();
			if(user != null) {
				Assignment assignment = review.getAssignmentForUser(user);
				if(assignment != null) {
					Role role = assignment.getRole();
					if(role != null) {
						roleText = role.getDisplayName();
					}
				}
			}
		}
		roleText = Strings.nullToEmpty(roleText);
		
		return new DMActionItem.InitData(type, url, actionItem.getRelativeUrl(), reviewId, reviewText, nextActionText, roleText);
	}

	public static DMActionItem newActionItem(ActionItem actionItem) {
		return new DMActionItem(getActionItemInitData(actionItem));
	}

	/**
	 * Extends the base action item data with SCM materials keyed by SCM group id. The materials
	 * are built only from review changelists whose host GUID equals clientGuid. A missing review,
	 * no content access for currentUser, a null clientGuid or no matching changelist all give an
	 * empty map.
	 */
	public static DMClientActionItem newClientActionItem(ActionItem actionItem, String clientGuid, User currentUser) {
		com.welvitro.ccollab.datamodel.client.impl.DMActionItem.InitData superInitData = getActionItemInitData(actionItem);
		Review review = actionItem.getReview();
		
		HashMap<String, DMClientScmMaterials> scmMaterials;
		if(review != null && review.canAccessContent(currentUser)) {
			List<Changelist> changelists = Lists.newArrayList();
			if(clientGuid != null) {
				for(Changelist changelist : review.getChangelists()) {
					if(clientGuid.equals(changelist.getHostGuid())) {
						changelists.add(changelist);
					}
				}
			}
			if(changelists.isEmpty()) {
				scmMaterials = HashMaps.emptyHashMap();
			} else {
				// Each key is "Scm<id>" or "ScmConfig<id>" from getScmMaterialsId, and each group
				// becomes one DMClientScmMaterials.
				Map<String, List<Changelist>> changelistsByScmGroup = groupChangelists(changelists);
				scmMaterials = Maps.newHashMapWithExpectedSize(changelistsByScmGroup.size());
				for(Map.Entry<String, List<Changelist>> entry : changelistsByScmGroup.entrySet()) {
					scmMaterials.put(entry.getKey(), newClientScmMaterials(review, entry.getValue()));
				}
			}
		} else {
			scmMaterials = HashMaps.emptyHashMap();
		}
		return new DMClientActionItem(superInitData, scmMaterials);
	}

	public static DMClientSystemGlobals newClientSystemGlobals(User currentUser) {
		return new DMClientSystemGlobals(getClientSystemGlobalsInitData(currentUser));
	}

	/**
	 * Snapshots system-wide settings and the current user's profile. Empty warning and message
	 * strings become null through emptyToNull. Group selection is shown only when the product
	 * supports groups and the user has a default group.
	 */
	protected static DMClientSystemGlobals.InitData getClientSystemGlobalsInitData(User currentUser) {
		boolean showGroupSelect = Product.getFeatures().supportsGroups() && (currentUser.getDefaultGroupToAssociateWithReview() != null);

		SystemGlobals systemGlobals = currentUser.getEngine().getSystemGlobals();
		String createBugUrlTemplate = systemGlobals.getBugCreateUrlTemplate();
		String systemWideWarnings = Strings.emptyToNull(systemGlobals.getSystemWideWarnings());
		String systemWideMessage = Strings.emptyToNull(systemGlobals.getSystemWideMessage());
		String defectLabelSingular = systemGlobals.getDefectLabelSingular();
		String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
		String groupLabelSingular = systemGlobals.getGroupLabelSingular();
		String groupsLabelPlural = systemGlobals.getGroupsLabelPlural();
		String selectGroupPrompt = systemGlobals.getSelectGroupPrompt();
		int reviewDeadlineDefault = systemGlobals.getReviewDeadlineDefault();
		boolean allowMarkAllRead = systemGlobals.getAllowMarkAllRead();
		String serverGuid = systemGlobals.getServerGuid();
		
		DMUser self = ServerDMFactory.newUser(currentUser);
		String fullName = currentUser.getRealName();
		String phone = currentUser.getPhone();
		String email = currentUser.getEmail();
		boolean tutorialMode = currentUser.wantTutorials();
		VersionOrder defaultVersionOrder = currentUser.getPreferredVersionOrder();
		PathTree.ChildrenStyle defaultTreeView = currentUser.getPreferredView();
		List<Subscription> subscriptions = currentUser.getSubscriptions();
		// Each list is sized to the total subscription count because any one of them could receive
		// every subscription.
		ArrayList<Integer> moderatorAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		ArrayList<String> moderatorFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		ArrayList<Integer> reviewerAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		ArrayList<String> reviewerFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		ArrayList<Integer> observerAuthorSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		ArrayList<String> observerFileSubscriptions = Lists.newArrayListWithCapacity(subscriptions.size());
		// Each subscription lands in exactly one of six lists, by kind (author or file) and by
		// role. Roles are tested in order: moderator, then reviewer, then observer. A subscription
		// that fits no kind or no role throws a RuntimeException, and no globals are returned.
		for(Subscription subscription : subscriptions) {
			if(subscription.isAuthorSubscription()) {
				if(subscription.isModerator()) {
					moderatorAuthorSubscriptions.add(subscription.getAuthor().getId());
				} else if(subscription.isReviewer()) {
					reviewerAuthorSubscriptions.add(subscription.getAuthor().getId());
				} else if(subscription.isObserver()) {
					observerAuthorSubscriptions.add(subscription.getAuthor().getId());
				} else {
					throw new RuntimeException("Unrecognized author subscription type");
				}
			} else if(subscription.isFileSubscription()) {
				if(subscription.isModerator()) {
					moderatorFileSubscriptions.add(subscription.getFilePattern());
				} else if(subscription.isReviewer()) {
					reviewerFileSubscriptions.add(subscription.getFilePattern());
				} else if(subscription.isObserver()) {
					observerFileSubscriptions.add(subscription.getFilePattern());
				} else {
					throw new RuntimeException("Unrecognized file subscription type");
				}
			} else {
				throw new RuntimeException("Unrecognized subscription type");
			}
		}
		boolean eSigsEnabled = systemGlobals.getEnableESigs();
		String eSigsSignPrompt = systemGlobals.getESigsSignPrompt();
		String eSigsDeclinePrompt = systemGlobals.getESigsDeclinePrompt();
		return new DMClientSystemGlobals.InitData(showGroupSelect, createBugUrlTemplate, systemWideWarnings, systemWideMessage, 
				defectLabelSingular, defectsLabelPlural, groupLabelSingular, groupsLabelPlural, selectGroupPrompt, reviewDeadlineDefault,
				allowMarkAllRead, serverGuid, self, fullName, phone, email, tutorialMode, defaultVersionOrder, defaultTreeView, 
				moderatorAuthorSubscriptions, moderatorFileSubscriptions, reviewerAuthorSubscriptions, reviewerFileSubscriptions,
				observerAuthorSubscriptions, observerFileSubscriptions, eSigsEnabled, eSigsSignPrompt, eSigsDeclinePrompt);
	}

	/**
	 * The client user view keeps only the id and display name.
	 */
	protected static DMUser.InitData getUserInitData(User user) {
		return new DMUser.InitData(user.getId(), user.getDisplayName());
	}
	
	public static DMUser newUser(int id, String displayName) {
		return new DMUser(new DMUser.InitData(id, displayName));
	}
	
	public static DMUser newUser(User user) {
		return new DMUser(getUserInitData(user));
	}

	/**
	 * The link is passed through unchanged to the client wrapper.
	 */
	protected static DMAutomaticLink newAutomaticLink(ExternalLink link) {
		return new DMAutomaticLink(link);
	}

	/**
	 * Expects a non-empty list from one groupChangelists bucket. Only the first changelist's Scm
	 * is read for the token, connection parameters and matching patterns. A null SCM system falls
	 * back to NoneSystem's token. The connection parameters and patterns are taken through their
	 * copy methods, and the patterns are null when the Scm has no ScmConfig.
	 */
	private static DMClientScmMaterials newClientScmMaterials(Review review, List<Changelist> changelists) {
		Scm scm = SmartBearUtils.getFirstObject(changelists).getScm();
		String token = ObjectUtils.defaultIfNull(scm.getScmSystem(), NoneSystem.INSTANCE).getToken();
		ScmConnectionParameters serverConfig = ScmConnectionParameters.copy(scm.getConnectionParams());
		ScmMatchingPatterns serverMatchingPatterns;
		ScmConfig scmConfig = scm.getScmConfig();
		if(scmConfig != null) {
			serverMatchingPatterns = ScmMatchingPatterns.copy(scmConfig.getScmMatchingPatterns());
		} else {
			serverMatchingPatterns = null;
		}
		
		// With CONSOLIDATE_NONATOMIC, non-atomic changelists are expected to roll up into one
		// logical changelist; finding a second one throws. Atomic ones are keyed by the SCM
		// identifier of their first underlying changelist, so a repeated identifier replaces the
		// earlier entry.
		Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC, changelists);
		HashMap<String, DMClientAtomicChangelist> atomicChangelists = new HashMap<String, DMClientAtomicChangelist>(logicalChangelists.size());
		LogicalChangelist rolledUpNonAtomicChangelist = null;
		for(LogicalChangelist logicalChangelist : logicalChangelists) {
			// The first underlying changelist decides whether the whole logical changelist counts
			// as atomic.
			Changelist changelist = logicalChangelist.getChangelists().get(0);
			if(!changelist.isAtomic()) {
				if(rolledUpNonAtomicChangelist != null) {
					throw new RuntimeException("More than one rolled-up non-atomic changelist found");
				}
				rolledUpNonAtomicChangelist = logicalChangelist;
			} else {
				atomicChangelists.put(changelist.getScmIdentifier(), newClientAtomicChangelist(review, logicalChangelist));
			}
			
		}
		
		// Top-level client files come only from the rolled-up non-atomic changelist; atomic
		// changelists carry their own file maps.
		HashMap<String, DMClientFile> clientFiles;
		if(rolledUpNonAtomicChangelist == null) {
			clientFiles = HashMaps.emptyHashMap();
		} else {
			clientFiles = getClientFiles(review, rolledUpNonAtomicChangelist.getFileHistories());
		}
		return new DMClientScmMaterials(token, serverConfig, serverMatchingPatterns, clientFiles, atomicChangelists);
	}

	private static DMClientAtomicChangelist newClientAtomicChangelist(Review review, LogicalChangelist changelist) {
		// The scm identifier comes from the first underlying changelist, as in the atomic branch
		// above.
		String scmId = changelist.getChangelists().get(0).getScmIdentifier();
		HashMap<String, DMClientFile> clientFiles = getClientFiles(review, changelist.getFileHistories());
		return new DMClientAtomicChangelist(scmId, clientFiles);
	}

	/**
	 * For each file history, the local path is the first non-blank local path among its real
	 * versions, in the order getRealVersions returns them. Histories with no such path are left
	 * out. Two histories with the same path keep only the later one.
	 */
	private static HashMap<String, DMClientFile> getClientFiles(Review review, List<LogicalFileHistory> files) {
		HashMap<String, DMClientFile> clientFiles = new HashMap<String, DMClientFile>(files.size());
		for(LogicalFileHistory file : files) {
			String localFilePath = null;
			for(Version version : file.getRealVersions()) {
				if(StringUtils.isNotBlank(version.getLocalFilePath())) {
					localFilePath = version.getLocalFilePath();
					break;
				}
			}
			if(StringUtils.isNotBlank(localFilePath)) {
				clientFiles.put(localFilePath, newClientFile(review, file, localFilePath));
			}
		}
		return clientFiles;
	}

	/**
	 * Collects the ids of every real version in the history, asks the review for defects on any of
	 * those versions, and keys them by defect id. A file with no defects still gets an entry with
	 * an empty map.
	 */
	private static DMClientFile newClientFile(Review review, LogicalFileHistory fileHistory, String localFilePath) {
		Set<Integer> versionIds = new HashSet<Integer>();
		for(Version version : fileHistory.getRealVersions()) {
			versionIds.add(version.getId());
		}
		List<Defect> serverDefects = review.getDefectsForVersions(versionIds);
		HashMap<Integer, DMClientFileDefect> defects = new HashMap<Integer, DMClientFileDefect>(serverDefects.size());
		for(Defect defect : serverDefects) {
			defects.put(defect.getId(), newClientFileDefect(defect));
		}
		return new DMClientFile(localFilePath, defects);
	}
	
	/**
	 * Records the defect's origin version id and that version's content MD5 alongside its locator,
	 * text and state.
	 */
	private static DMClientFileDefect newClientFileDefect(Defect defect) {
		int defectId = defect.getId();
		Version version = defect.getVersion();
		int originVersionId = version.getId();
		String originVersionContentMd5 = version.getContentMD5();
		ILocator originLocator = defect.getLocator();
		String text = defect.getText();
		DefectState state = defect.getState();
		return new DMClientFileDefect(defectId, originVersionId, originVersionContentMd5, originLocator, text, state);
	}

	/**
	 * The editable flag is the inverse of reporting-only, and the last flag is true only for
	 * groups whose source is REMOTE_SYSTEM.
	 */
	static DMGroup.InitData getGroupInitData(GroupDescription group) {
		return new DMGroup.InitData(group.getGuid(), group.getTitle(), group.getDescription(), 
				!group.isReportingOnly(), group.isReviewPool(), group.isActive(),
				group.getSource() == GroupDescription.GroupSource.REMOTE_SYSTEM);
	}
	
	public static DMGroup newGroup(GroupDescription group) {
		return new DMGroup(getGroupInitData(group));
	}
	
	/**
	 * Child groups are reduced to their GUIDs through GroupDescription.TO_GUID and collected into
	 * a new HashSet, so repeated GUIDs collapse.
	 */
	public static DMGroupNode newGroupNode(GroupDescription group, Set<GroupDescription> childGroups, boolean userDefault, boolean member) {
		return new DMGroupNode(getGroupInitData(group), userDefault, member, 
				Sets.newHashSet(Collections2.transform(childGroups, GroupDescription.TO_GUID)));
	}

	/**
	 * Asks the engine for recent role and user pairs, filtered by template and group, using the
	 * fixed argument 13. Each user goes into the list for its role, keeping the engine's order. A
	 * role that is none of moderator, author, reviewer or observer throws.
	 */
	public static DMRecentParticipants newRecentParticipants(User currentUser, ReviewTemplate templateFilter, GroupDescription groupFilter) {
		Engine engine = currentUser.getEngine();
		List<Pair<Role, User>> recentAssignments = engine.assignmentsRecent(13, currentUser, templateFilter, groupFilter);
		ArrayList<DMUser> moderators = Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<DMUser> authors = Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<DMUser> reviewers = Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<DMUser> observers = Lists.newArrayListWithCapacity(recentAssignments.size());
		for(Pair<Role, User> assignment : recentAssignments) {
			Role role = assignment.getA();
			DMUser user = newUser(assignment.getB());
			if(role.isModerator()) {
				moderators.add(user);
			} else if(role.isAuthor()) {
				authors.add(user);
			} else if(role.isReviewer()) {
				reviewers.add(user);
			} else if(role.isObserver()) {
				observers.add(user);
			} else {
				throw new RuntimeException("Unrecognized role type: " + role);
			}
		}
		return new DMRecentParticipants(moderators, authors, reviewers, observers);
	}

	/**
	 * The signing requirement is resolved through SystemGlobals using the role's own engine.
	 */
	private static DMRole newRole(Role role) {
		return new DMRole(role.getId(), role.getSystemName(), role.getDisplayName(), 
							role.getDescription(), 
							role.getMinimumRequiredInReview(), role.getMaximumAllowedInReview(), 
							SystemGlobals.isRequiredToSign(role.getEngine(), role));
	}

	/**
	 * Roles and all three custom field sets come from the template's active entries (the true
	 * argument). Review fields are further limited to those passing USER_VISIBLE_PREDICATE.
	 * Participant fields are produced only when the product supports them; otherwise an empty list
	 * is sent. clientBuild is passed to the custom field factory.
	 */
	public static DMReviewTemplate newReviewTemplate(User currentUser, ReviewTemplate template, boolean userDefault, int clientBuild) {
		String name = template.getName();
		String description = template.getDescription();
		
		List<Role> serverRoles = template.getRoles(true);
		ArrayList<DMRole> roles = Lists.newArrayListWithCapacity(serverRoles.size());
		for(Role serverRole : serverRoles) {
			roles.add(newRole(serverRole));
		}
		
		CustomFieldServerDMFactory customFieldFactory = new CustomFieldServerDMFactory(clientBuild);
		List<MetaDataDescription> activeReviewCustomFields = template.getReviewFieldDescriptions(true);
		ArrayList<DMCustomField> reviewCustomFields = customFieldFactory.create(currentUser, Iterables.filter(activeReviewCustomFields, MetaDataUtilities.USER_VISIBLE_PREDICATE));
		
		ArrayList<String> reviewRejectReasons = template.getReviewRejectReason();

		final ArrayList<DMCustomField> participantCustomFields; 
		if(Product.getFeatures().supportsParticipantCustomFields()) {
			participantCustomFields = customFieldFactory.create(currentUser, template.getParticipantFieldDescriptions(true));
		} else {
			participantCustomFields = new ArrayList<DMCustomField>();
		}

		ArrayList<DMCustomField> defectCustomFields = customFieldFactory.create(currentUser, template.getDefectFieldDescriptions(true));
		
		// Automatic links are every engine link except those the template disables. removeAll
		// edits the returned list in place, so that list must be modifiable.
		List<ExternalLink> links = template.getEngine().externalLinksGetAll();
		links.removeAll(template.getDisabledExternalLinks());
		ArrayList<DMAutomaticLink> automaticLinks = Lists.newArrayListWithCapacity(links.size());
		for(ExternalLink link : links) {
			automaticLinks.add(newAutomaticLink(link));
		}
		
		return new DMReviewTemplate(template.getId(), name, description, userDefault, roles, reviewCustomFields, reviewRejectReasons, participantCustomFields, 
				defectCustomFields, automaticLinks, template.isActive());
	}
	
	/**
	 * Buckets changelists by getScmMaterialsId and keeps input order inside each bucket; the order
	 * of the buckets follows HashMap order. For example, changelists a and b on ScmConfig 5 and c
	 * on an Scm 7 without a config give ScmConfig5 to [a, b] and Scm7 to [c].
	 */
	public static Map<String, List<Changelist>> groupChangelists(Collection<Changelist> changelists) {
		Map<String, List<Changelist>> byId = Maps.newHashMap();
		for (Changelist changelist : changelists) {
			String id = getScmMaterialsId(changelist);
			if (!byId.containsKey(id)) {
				byId.put(id, Lists.newArrayList(changelist));
			} else {
				byId.get(id).add(changelist);
			}
		}
		return byId;
	}

	/**
	 * The two prefixes keep the id spaces apart, so Scm 3 and ScmConfig 3 produce different keys.
	 */
	public static String getScmMaterialsId(Changelist changelist) {
		Scm scm = changelist.getScm();
		ScmConfig scmConfig = scm.getScmConfig();
		if (scmConfig == null) {
			return "Scm" + scm.getId();
		} else {
			return "ScmConfig" + scmConfig.getId();
		}
	}

	/**
	 * Computes the diff pair once and builds both sides from it. The before page uses forward=true
	 * with before as the source map, and the after page swaps the maps and uses forward=false.
	 */
	public static Pair<IDocumentPageDiff, IDocumentPageDiff> newDocumentPageDiffs(
			DocumentProvider docP, IPagedDocTextMap before, IPagedDocTextMap after,
			int beforePage, int afterPage) {
		Pair<List<Diff>, List<Diff>> diffs = docP.getDiffs(before, after);
		List<Diff> forwardDiffs = diffs.getA();
		List<Diff> backwardDiffs = diffs.getB();
		boolean forward = true;
		IDocumentPageDiff beforeDiff = newDocumentPageDiff(before, after, beforePage, forwardDiffs, backwardDiffs, forward);
		IDocumentPageDiff afterDiff = newDocumentPageDiff(after, before, afterPage, forwardDiffs, backwardDiffs, !forward);
		return Pair.of(beforeDiff, afterDiff);
	}
	
	/**
	 * Builds one side only. isForward picks which map supplies the page rectangles, and the other
	 * map becomes the target for position mapping.
	 */
	public static DMDocumentPageDiff newDocumentPageDiff(
			DocumentProvider docP, IPagedDocTextMap before, IPagedDocTextMap after,
			int page, boolean isForward) {
		Pair<List<Diff>, List<Diff>> diffs = docP.getDiffs(before, after);
		List<Diff> forwardDiffs = diffs.getA();
		List<Diff> backwardDiffs = diffs.getB();
		if(isForward){
			return newDocumentPageDiff(before, after, page, forwardDiffs, backwardDiffs, isForward);
		}else{
			return newDocumentPageDiff(after, before, page, forwardDiffs, backwardDiffs, isForward);
		}
	}
	
	/**
	 * The page bounds give the first global character position and the rectangle count, so the
	 * page covers [start, start+size). For start 120 and size 40 that is positions 120..159,
	 * stored in coords[0..39]. The diff boxes are always derived from forwardDiffs, while position
	 * mapping uses forward or backward diffs depending on direction.
	 */
	private static DMDocumentPageDiff newDocumentPageDiff(
			IPagedDocTextMap map, IPagedDocTextMap otherMap, int page, 
			List<Diff> forwardDiffs, List<Diff> backwardDiffs,
			boolean isForward)
	{
		// coords[i] must stand for global position start+i, so the loop relies on the iterator
		// giving at most size rectangles in position order. Float geometry is truncated by the int
		// casts.
		Iterator<TextRect> rects = map.iterPageRects(page);
		Pair<Integer, Integer> bounds = map.getTextRectBounds(page);
		int size = bounds.getB();
		int start = bounds.getA();
		int end = start + size;
		IPagedCoordinateBox[] coords = new IPagedCoordinateBox[size];
		int[] xs = new int[size];
		int[] ys = new int[size];
		int[] ws = new int[size];
		int[] hs = new int[size];
		int i = 0;
		LOG.debug("begin -- generating coords for page " + page + " from " + map.getMD5() + "-->" + otherMap.getMD5());
		while(rects.hasNext()) {
			TextRect t = rects.next();
			xs[i] = (int)t.getX();
			ys[i] = (int)t.getY();
			ws[i] = (int)t.getW();
			hs[i] = (int)t.getH();
			coords[i] = new DMPagedCoordinateBox(page, xs[i], ys[i], ws[i], hs[i], 0);
			i++;
		}
		LOG.debug("begin -- generating diff boxes for page " + page + " from " + map.getMD5() + "-->" + otherMap.getMD5());
		// Passing forwardDiffs in both directions works because getDiffBoxes reverses them when
		// isForward, which puts this map on the diff's current side.
		ArrayList<IPagedCoordinateBox> diffBoxes = getDiffBoxes(forwardDiffs, start, end, coords, isForward);
		LOG.debug("begin -- calculating map positions for page " + page + " from " + map.getMD5() + "-->" + otherMap.getMD5());
		HashMap<IPagedCoordinateBox, IPagedCoordinateBox> positions = calculateMapPositions(isForward ? forwardDiffs : backwardDiffs, start, end, coords, otherMap);
		LOG.debug("end -- returning page diff for page " + page + " from " + map.getMD5() + "-->" + otherMap.getMD5());
		
		return new DMDocumentPageDiff(page, diffBoxes, xs, ys, ws, hs, positions);
	}

	/**
	 * Reverses each diff when isForward so its current side indexes this map, then keeps only the
	 * diffs Diff.span returns for [start, end). Each diff's range is clipped to the page. With
	 * start 100 and end 140, a diff at 90 with count 20 gives startI 10 and endI 20, which is
	 * coords 0..9. A diff at 130 with count 30 gives startI 0 and endI 10, which is coords 30..39.
	 */
	private static ArrayList<IPagedCoordinateBox> getDiffBoxes(
			List<Diff> diffs, int start, int end, IPagedCoordinateBox[] coords,
			final boolean isForward) {
		List<Diff> diffSpan = Diff.span(Lists.transform(diffs, new Function<Diff, Diff>() {
			@Override
			public Diff apply(Diff diff) {
				return isForward ? diff.getReverse() : diff;
			}
		}), start, end);
		
		ArrayList<IPagedCoordinateBox> diffBoxes = Lists.newArrayListWithCapacity(diffSpan.size());
		for(Diff diff : diffSpan) {
			int startI = 0;
			if(start > diff.currStartIdx){
				startI = start - diff.currStartIdx;
			}
			int endI = diff.currCount;
			if(end < endI + diff.currStartIdx) {
				endI = end - diff.currStartIdx;
			}
			for(int i = startI; i < endI; i++) {
				diffBoxes.add(coords[diff.currStartIdx + i - start]);
			}
		}
		return diffBoxes;
	}
	
	/**
	 * Finds the next diff after relativeTo, or the previous one when forward is false, optionally
	 * stopping at bound. It returns a locator at the centre of that diff's first character
	 * rectangle in the after document, or null if there is none. Only forward diffs are used;
	 * their current start index is a position in the after map.
	 */
	public static QualifiedLocator getDocDiffRelativeTo(
			DocumentProvider docP, IPagedDocTextMap before, IPagedDocTextMap after, QualifiedLocator relativeTo, QualifiedLocator bound,
			boolean forward, int afterVersionId) {
		Pair<List<Diff>, List<Diff>> diffs = docP.getDiffs(before, after);
		
		//only consider forward diffs
		List<Diff> forwardDiffs = diffs.getA();
		diffs = null;
		
		LOG.debug("begin -- calculating nav boxes " + after.getMD5());
		// One ordering compares diffs by start index and the other by end index (start plus
		// count); the probe diffs below set only the current start index.
		Ordering<Diff> diffOrdering = Ordering.natural().onResultOf(new Function<Diff, Integer>() {
				public Integer apply(Diff input) {
					return input.currStartIdx;
				}
			});
			Ordering<Diff> diffEndOrdering = Ordering.natural().onResultOf(new Function<Diff, Integer>() {
				public Integer apply(Diff input) {
					return input.currStartIdx + input.currCount;
				}
			});
		
		// For backward navigation the list and both orderings are reversed together, so the same
		// greater-than and less-than searches find earlier diffs.
		if(!forward) {
			forwardDiffs = Lists.reverse(forwardDiffs);
			diffOrdering = diffOrdering.reverse();
			diffEndOrdering = diffEndOrdering.reverse();
		}
		
		
		// convert to the after index - defaulting to either before start or beyond the end, depending on direction
		int startIndex = -1;
		// A null or non-coordinate relativeTo leaves -1. A coordinate that lookup cannot place
		// defaults to -1 going forward, before every index, or to size+1 going backward, past
		// every index.
		if(relativeTo != null && relativeTo.getLocator().getType() == LocatorType.COORDINATE) {
			startIndex = locatorToAfterIndex(after, (CoordinateLocator)relativeTo.getLocator(), forward ? -1 : after.size()+1);
		}
		
		//get the diffs, keeping only ones ahead of start
		List<Diff> relative = SortedLists.subListGreaterThan(forwardDiffs, new Diff(0, 0, startIndex, 0), diffOrdering);
		if(bound != null){
			int end = -1;
			// A bound that cannot be placed defaults to past the end in the travel direction; a
			// non-coordinate bound stays at -1. Diffs are then trimmed by their end index against
			// it.
			if(bound.getLocator().getType() == LocatorType.COORDINATE) {
				end = locatorToAfterIndex(after, (CoordinateLocator)bound.getLocator(), forward ? after.size()+1 : -1);
			}
			
			//get the diffs, keeping only ones before end
			relative = SortedLists.subListLessThan(relative, new Diff(0, 0, end, 0), diffEndOrdering);
		}
		
		Diff diff = null;
		Iterator<Diff> relIterator = relative.iterator();
		if(relIterator.hasNext()) {
			diff = relIterator.next();
			// If the first remaining diff starts exactly at startIndex, the caller is already on
			// it, so the one after it is taken, or nothing if it was the last.
			if(diff.currStartIdx == startIndex) {
				if(relIterator.hasNext()) {
					diff = relIterator.next();
				} else {
					diff = null;
				}
			}
		}
		
		LOG.debug("end -- returning next locator " + after.getMD5());
		
		if(diff != null){
			//get the index -- this can equal the size because of the way we iterate over diff boxes (if all folded)
			// in that case, back off by one
			int index = diff.currStartIdx;
			// A diff may start at size when every box is folded, so the index is pulled back to
			// the last character; the assert only rejects values beyond size when assertions are
			// enabled.
			if(index >= after.size()) {
				assert index == after.size();
				index = after.size() - 1;
			}
			TextRect t = after.textRectForPosition(index);
			int page = after.pageForPosition(index);
			
			//TODO: this could be much more accurate
			CoordinateLocator locator = new CoordinateLocator(page, (int)(t.getX() + t.getW() / 2.0F), (int)(t.getY() + t.getH() / 2.0F), 0);
			// The same locator fills both slots of the qualified locator, tagged with the after
			// version id.
			return new QualifiedLocator(locator, locator, afterVersionId);
		}
		return null;
	}

	/**
	 * A negative lookup result means no rectangle contains the point, and the caller's
	 * direction-dependent default is used instead.
	 */
	private static int locatorToAfterIndex(IPagedDocTextMap after, CoordinateLocator locator, int defaultIfRectNotFound) {
		int index = after.lookupPosition(locator.getPage(), locator.getX(), locator.getY());
		if(index < 0) {
			index = defaultIfRectNotFound;
		}
		return index;
	}

	/**
	 * Maps each position in [startIndex, end) through the diffs to a character in otherMap and
	 * records the box of that character for the matching page box. With start 100, position 103
	 * mapping to 57 puts coords[3] in the map with the box of character 57 on its own page.
	 * Unmapped positions get no entry.
	 */
	private static HashMap<IPagedCoordinateBox, IPagedCoordinateBox> calculateMapPositions(List<Diff> diffs, int startIndex, int end, IPagedCoordinateBox[] coords,
			IPagedDocTextMap otherMap) {
		HashMap<IPagedCoordinateBox, IPagedCoordinateBox> positions = Maps.newHashMapWithExpectedSize(coords.length);
		int i = 0;
		// The closed-open range viewed as a list yields startIndex through end-1 in order,
		// matching coords index for index.
		for(int mappedIndex : Diff.mapPositions(diffs, ContiguousSet.create(Range.closedOpen(startIndex, end), DiscreteDomain.integers()).asList())){
			// the mapped index can equal the size because of the way we iterate over diff boxes (if all folded)
			// to be robust, we just map to the last char in the size equals
			if(mappedIndex >= otherMap.size()) {
				assert mappedIndex == otherMap.size();
				mappedIndex = otherMap.size() - 1;
			}
			if(mappedIndex < 0) { //was deleted or otherwise unmapped
				// i still advances for skipped positions so coords[i] stays aligned with position
				// startIndex+i.
				i++;
				continue;
			}
			TextRect t = otherMap.textRectForPosition(mappedIndex);
			assert(t != null);
			int page = otherMap.pageForPosition(mappedIndex);
			
			//TODO: we could use much better project geometry here - right now it just works with fixed char ascii fonts
			IPagedCoordinateBox mappedCoord = new DMPagedCoordinateBox(page, (int)t.getX(), (int)t.getY(), (int)t.getW(), (int)t.getH(), 0);
			positions.put(coords[i], mappedCoord);
			i++;
		}
		return positions;
	}
}

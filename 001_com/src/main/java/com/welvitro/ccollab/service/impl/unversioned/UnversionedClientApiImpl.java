/*
 * Serves the web client's remote calls for one bound user against one Engine. It covers login and
 * account flows, the dashboard and review summaries, file content with text, document and
 * spreadsheet diffs, uploads, participants, checklists, remote-system links, themes and first-run
 * setup. Each instance holds the Engine, the current User and an IServerDelegate, all fixed at
 * construction. The delegate does the server-bound work: session login and logout, HTML rendering
 * of diffs and text, file-content permission checks, user-init flags and tracking of in-progress
 * upload changelists. Most review calls begin with requireReview, then narrow with requireVersion
 * or a requireReviewCan... check before reading or changing data. Uploads from the browser must go
 * startFileUpload, then endFileUpload, with removeVersion allowed in between, all against the same
 * pending changelist id.
 */
package com.welvitro.ccollab.service.impl.unversioned;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.welvitro.beans.NullAskUser;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.NonDocumentException;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.CommonClientApiImpl;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FeatureUnavailableException;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.NotificationICal;
import com.welvitro.ccollab.datamodel.NotificationMessageFactory;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelationData;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewTemplateRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueProjectInfo;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewFileContentAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystem;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.AddParticipantsData;
import com.welvitro.ccollab.datamodel.client.unversioned.ColoredSafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentSearchResult;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueData;
import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileNotCorrectException;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.TextDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DocumentSearchResult;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.TextContextSpec;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewFileServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedServerDMFactory;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.filter.actionItemsFilter.IActionItemsFilter;
import com.welvitro.ccollab.datamodel.images.IImageManager;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.ccollab.datamodel.init.IInitManager;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIssueMeta;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraApi;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraDMTransformer;
import com.welvitro.ccollab.datamodel.remotesystem.jira.domain.JiraIssueMeta;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemItemService;
import com.welvitro.ccollab.datamodel.search.ISearchManager;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.datamodel.utils.LocalFileVersion;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter;
import com.welvitro.ccollab.statistic.MixPanelStatisticCollectionSystemHelper;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemHelper;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.index.IPagedDocTextMap;
import com.welvitro.index.TextRect;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.newp4.P4Changelist;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UnversionedClientApiImpl extends Collab7001 implements IUnversionedClientApi, IUnversionedClientDebugApi {
	
	/**
	 * Always null. It is passed as the client GUID to every CommonClientApiImpl built by
	 * getCommonClientApi and to every summary and file factory built here.
	 */
	protected static final String CLIENT_GUID = null;

	private static final Log LOG = LogFactory.getLog(UnversionedClientApiImpl.class);

	/**
	 * Upper bound on users, and on filtered review pools, returned by one add-participants query.
	 * A result that reaches it is flagged as partial in AddParticipantsData.
	 */
	private static final int MAX_PARTICIPANTS_PER_QUERY = 1000;
	/**
	 * MessageFormat pattern whose {0} is replaced with the login passed to resetPassword. It is
	 * the text the caller receives whenever the reset feature is enabled.
	 */
	private static final String PASSWORD_RESET_MESSAGE = "A password reset e-mail should have been sent to the " +
																	   "e-mail address on record for login {0}. " +
																	   "For further assistance, contact your " +
																	   "system administrator.";
	/**
	 * String.format pattern taking the user's display name for %s and the review id for %d. It is
	 * shared by participantAssign, remoteSystemItemAdd and remoteSystemItemRemove.
	 */
	private static final String USER_NOT_ALLOWED_TO_PARTICIPATE_IN_REVIEW_PATTERN = "User '%s' is not allowed to participate in Review %d.";
	private static final String ERROR_APPLY_SEARCH_SETTINGS = "Unable to apply search settings.\n";

	/**
	 * The user that every call acts for and whose permissions the checks use. Code here tolerates
	 * null in requireTicketedUser, which throws NotAuthorizedException, and in getWebUITheme,
	 * which returns null.
	 */
	protected final User currentUser;
	protected final Engine engine;
	/**
	 * Parses the start and end strings given to sendICal. The format expects a three-letter
	 * weekday, month/day/year, a 12-hour time and an AM/PM marker, and the US locale makes weekday
	 * names and markers parse in English.
	 */
	private SimpleDateFormat iCalDateFormat = new SimpleDateFormat("EEE MM/dd/yyyy hh:mm aaa", Locale.US);
	/**
	 * Receives everything that depends on the hosting server: session login and logout, password
	 * checks, client logs, HTML for diffs and text, file-content permission, user-init flags and
	 * pending upload requests.
	 */
	private final IServerDelegate serverDelegate;
	
	/**
	 * Nothing is checked here. A null currentUser is only caught later by the paths that test for
	 * it.
	 */
	public UnversionedClientApiImpl(IServerDelegate serverDelegate, Engine engine, User currentUser){
		this.serverDelegate = serverDelegate;
		this.engine = engine;
		this.currentUser = currentUser;
	}
	
	@Override
	protected Engine getEngine(){
		return engine;
	}

	/**
	 * Inherited Collab7001 operations call this when they need a user. It throws
	 * NotAuthorizedException instead of returning null when no user is bound.
	 */
	@Override
	@Deprecated
	protected User requireTicketedUser() {
		if (currentUser == null) {
			throw new NotAuthorizedException();
		}
		return currentUser;
	}

	/**
	 * The login result from the delegate is discarded and no ticket is created, so callers always
	 * get null back.
	 */
	@Override
	public String getLoginTicket(String login, String password) throws ServerNotInitializedException {
		login(login, password);
		return null;
	}
		
	@Override
	public void initializeServer() {
		serverDelegate.initializeServer();
	}

	@Override
	public void initUser(UserNotInitializedReason reason) {
		serverDelegate.initUser(currentUser, reason);
	}

	@Override
	public void log(ArrayList<AlignedLogRecord> logRecords) {
		serverDelegate.log(logRecords);
	}

	@Override
	public void clearLog() {
		serverDelegate.clearLog();
	}

	@Override
	public String uploadFilesAndGenerateUrlForErrorReport(String userName, String userEmail, Integer reviewId, boolean obfuscate) {
		return serverDelegate.uploadFilesAndGenerateUrlForErrorReport(userName, userEmail, reviewId, obfuscate);
	}
	
	@Override
	public boolean login(String username, String password) {
		return serverDelegate.login(username, password);
	}
	
	@Override
	protected String checkPassword(String password){
		return serverDelegate.checkPassword(currentUser, password);
	}
		
	@Override
	public void logout() throws ServerNotInitializedException {
		serverDelegate.logout();
	}
	
	/**
	 * Both flags are read from live configuration on each call. Creating an account needs
	 * isCollaboratorAuthentication and the front-page create-user option in SystemGlobals, while
	 * resetting a password needs only isCollaboratorAuthentication.
	 */
	@Override
	public ILoginData getLoginData(){
		SystemGlobals systemGlobals = engine.getSystemGlobals();
		boolean allowCreateUser = CollabConfig.instance.isCollaboratorAuthentication() &&
				systemGlobals.getShowCreateUserOnFrontPage();
		boolean allowResetPassword = CollabConfig.instance.isCollaboratorAuthentication();
		return UnversionedServerDMFactory.newLoginData(systemGlobals.getUserLoginPromptText(),
															   allowCreateUser, allowResetPassword);
	}
	
	/**
	 * Returns null on success and a user-facing message otherwise. The rules run in a fixed order
	 * and the first failing one decides the message: feature enabled, login unused, full name,
	 * email, then creation by the engine.
	 */
	@Override
	public String createAccount(String login, String fullName, String emailAddress){
		if(getLoginData().isAllowCreateNewUser()){
			// An existing login is refused before the name or email is looked at. An attempt with
			// a taken login and a bad email reports only the login.
			if(engine.userByLogin(login) != null){
				return "Username '" + login + "' already taken.";
			}
			// The full name must be non-empty and pass isAtLeastTwoWordsWithWhitespace. For
			// example, "Ann Lee" passes and "Ann" is refused.
			if(!Strings.isNullOrEmpty(fullName) && com.welvitro.util.Strings.isAtLeastTwoWordsWithWhitespace(fullName)){
				// The email rule is loose: at least one character on each side of an @. For
				// example, "a@b" passes while "@b" and "a@" fail.
				if(!Strings.isNullOrEmpty(emailAddress) && emailAddress.matches("^.+@.+$")){
					User user = engine.userCreate(login);
					// userCreate can return null for a login it will not accept, and that case is
					// reported as an invalid username.
					if(user == null){
						return "Username is invalid";
					}
					user.setRealName(fullName);
					user.setEmail(emailAddress);
					LOG.info("Created new user '" + login + "' with full name '" +
							fullName + "' and email '" + emailAddress + "'");
					return null;
				} else {
					return "A valid email address is required.";
				}
			} else {
				return "Full name must contain at least two words separated by a whitespace.";
			}
		} else {
			LOG.warn("createAccount(...) called when UI shouldn't be showing 'create user' option");
			return "'Create Account' function is disabled";
		}
	}

	/**
	 * Whenever the feature is enabled, the caller gets PASSWORD_RESET_MESSAGE filled with the
	 * login, whatever the outcome. An unknown login, a missing email or an error text from the
	 * delegate is only written, with the system user's contact details appended, to a debug log
	 * entry.
	 */
	@Override
	public String resetPassword(String login){		
		if(getLoginData().isAllowResetPassword()){
			final String msg = MessageFormat.format(PASSWORD_RESET_MESSAGE, login);

			String errorMessage = null;
			User user = engine.userByLogin(login);
			if (user == null) {
				errorMessage = "Could not find user with login: " + login;
			}

			// user is non-null here because errorMessage is still null only when the lookup found
			// a user.
			if (errorMessage == null && Strings.isNullOrEmpty(user.getEmail())) {
				errorMessage = "Cannot reset your password because your account has no configured email address.";
			}
			
			if (errorMessage == null) {
				// A non-null return from the delegate is treated as an error text.
				errorMessage = serverDelegate.resetPassword(user);
			}

			if (errorMessage != null) {
				// The system user's display name, email and phone fill the three placeholders.
				// Each is turned into an empty string when null, so MessageFormat never prints
				// "null".
				User admin = engine.userGetSystem();
				String adminName = Strings.nullToEmpty(admin.getDisplayName());
				String adminEmailAddress = Strings.nullToEmpty(admin.getEmail());
				String adminPhoneNumber = Strings.nullToEmpty(admin.getPhone());
				errorMessage = errorMessage + MessageFormat.format("  Contact your system administrator for assistance ( {0}, {1}, {2}).", adminName, adminEmailAddress, adminPhoneNumber);
				LOG.debug("Could not reset password for user " + login + ". Error message was " + errorMessage);
			}

			return msg;
		} else {
			LOG.warn("resetPassword(...) called when UI shouldn't be showing 'reset password' option");
			return "'Reset Password' function is not available";
		}
	}
	
	/**
	 *  @return the instance for Client's system globals
	 */
	@Override
	public IUnversionedClientSystemGlobals getClientSystemGlobals(){
		return UnversionedServerDMFactory.newUnversionedClientSystemGlobals(currentUser);
	}
	
	/**
	 * Records license use and activity for the dashboard, passing the active flag through. It then
	 * pairs the user's action items with up to ten finished reviews. Candidates come from the
	 * user's assignments in every terminal phase. Reviews that still carry an action item are
	 * removed, as are reviews whose content the user can no longer access.
	 */
	@Override
	public IDashboardData getDashboardData(final boolean active, boolean checkConvos) {
		getCommonClientApi().handleLicenseAndActivity(null, "Web UI dashboard", active);

		List<ActionItem> actionItems = currentUser.getActionItems(checkConvos);		

		List<Assignment> assignments = Lists.newArrayList();
		for (Phase phase : Phase.values()) {
			if (phase.isTerminal()) {
				// Each terminal phase is queried with a limit of 10 plus the number of action
				// items, which leaves room for ten results after reviews with action items are
				// removed. For example, with 3 action items each query asks for up to 13
				// assignments.
				assignments.addAll(engine.assignmentsFindByPhase(10+actionItems.size(), phase, this.currentUser, null));
			}
		}

		// Several assignments can point at the same review, so the ids are collected into a set
		// first. The reviews are then loaded in one reviewsFind call.
		HashSet<Integer> reviewIds = Sets.newHashSet(Collections2.transform(assignments, new Function<Assignment, Integer>(){
				@Override
				public Integer apply(Assignment assignment) {
					return assignment.getReviewId();
				}
		}));
		HashSet<Review> reviews = new HashSet<Review>(getEngine().reviewsFind(new ArrayList<Integer>(reviewIds)));
		// Removal relies on Review equality, so a review with an action item is dropped even if it
		// was loaded as a separate object.
		for (ActionItem actionItem: actionItems) {
			reviews.remove(actionItem.getReview());
		}
		List<Review> finishedReviews = Lists.newArrayList(Sets.filter(reviews, new Predicate<Review>(){
			@Override
			public boolean apply(Review review) {
				return review.canAccessContent(currentUser);
			}
		}));
		// Reviews are sorted in reverse natural order and cut to the first ten. A list of 4 stays
		// at 4, and a list of 25 keeps its first 10 after sorting.
		Collections.sort(finishedReviews, Ordering.natural().reverse());
		finishedReviews = finishedReviews.subList(0, Math.min(10, finishedReviews.size()));
		return UnversionedServerDMFactory.newDashboardData(currentUser, actionItems, finishedReviews);
	}
	
	@Override
	public INewsData getNewsData() {
		return UnversionedServerDMFactory.newNewsData(currentUser);
	}
	
	@Override
	public IFunFactData getFunFactData(String refreshMomento) {
		return UnversionedServerDMFactory.newFunFactData(currentUser, refreshMomento);
	}
	
	/**
	 * Builds a new CommonClientApiImpl on each call from the current user, the null CLIENT_GUID
	 * and the engine's server build. Nothing is carried over between calls.
	 */
	protected CommonClientApiImpl getCommonClientApi(){
			return new CommonClientApiImpl(currentUser, CLIENT_GUID, engine.getServerBuild());
	}
	
	/**
	 * Gets the review through assertReviewSummary with the caller's active flag. The summary
	 * factory then builds the full summary from the per-SCM consolidation methods, the changelist
	 * table width and the update token.
	 */
	@Override
	public DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth, String updateToken, boolean active)
			throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
		Review review = getCommonClientApi().assertReviewSummary(reviewId,active);
		UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerDMFactory(review, consolidationMethods, changelistTableCharWidth, currentUser, CLIENT_GUID, updateToken);
		return factory.build();
	}

	/**
	 * Calls assertReviewSummary with active fixed to true. It passes no consolidation methods and
	 * no update token, and builds everything except the file list.
	 */
	@Override
	public DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId, float changelistTableCharWidth )
			throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
		Review review = getCommonClientApi().assertReviewSummary(reviewId, true);
		UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerDMFactory(review, Collections.<String, ScmConsolidationMethod>emptyMap(), changelistTableCharWidth, currentUser, CLIENT_GUID, null);
		return factory.buildEverythingButFiles();
	}

	/**
	 * Sets one user-defined field on a checklist item. The caller must pass
	 * requireReviewCanModify, and the item must belong to the same review.
	 */
	@Override
	public void reviewChecklistItemSetCustomField(int reviewId, int reviewChecklistItemId, CustomField customField) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReviewCanModify(reviewId);
		ReviewChecklistItem reviewChecklistItem = engine.loadEngineObjectById(ReviewChecklistItem.class, reviewChecklistItemId);
		// The item's own review id must equal reviewId, so an item id taken from another review is
		// refused with ServiceRuntimeException.
		if (reviewId == reviewChecklistItem.getReview().getId()) {
			MetaDataObject mdo = review.getTemplate().getUserDefinedChecklistItemsFields(reviewChecklistItem);
			// The single CustomField is converted against the item's metadata object.
			// getOnlyElement throws if the conversion does not yield exactly one value, so the
			// write below always stores one value under the field's key.
			final Map<String, Object> metaData = Collab7001DMConverter.convert(review, ArrayLists.singletonArrayList(customField), mdo);
			Object customFieldValue = Iterables.getOnlyElement(metaData.values());
			mdo.setObject(customField.getKey(), customFieldValue);
		} else {
			throw new ServiceRuntimeException("The checklist item is not associated with this review");
		}
	}
	
	/**
	 * Builds only the review materials, through the standard summary factory with no consolidation
	 * methods and no update token.
	 */
	@Override
	public DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float changelistTableCharWidth)
			throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException {
		Review review = requireReview(reviewId);
		UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerDMFactory(review, Collections.<String, ScmConsolidationMethod>emptyMap(), changelistTableCharWidth, currentUser, CLIENT_GUID, null);
		return factory.buildMaterials();
	}
	
	/**
	 * Works like the overload above, but uses the plain-text comments factory and the caller's
	 * consolidation methods. Edit mode is switched on only when editMode is true, otherwise the
	 * factory default stays.
	 */
	@Override
	public DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float changelistTableCharWidth, boolean editMode, HashMap<String, ScmConsolidationMethod> consolidationMethods)
			throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException {
		Review review = requireReview(reviewId);
		// The edit page uses the plain-text comments factory
		UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerPlainTextCommentsDMFactory(
				review, consolidationMethods, changelistTableCharWidth, currentUser, CLIENT_GUID, null);
		if (editMode) factory.setEditMode(true);
		return factory.buildMaterials();
	}
	
	/**
	 * Lists the file version ids shown in the summary. Only content access to the review is
	 * checked.
	 */
	@Override
	public ArrayList<Integer> getReviewSummaryFileVersions(int reviewId)
			throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException {
		Review review = requireReview(reviewId);
		return UnversionedReviewSummaryServerDMFactory.getFileVersions(review);
	}

	/**
	 * The order is fixed: the review and version are validated, the canonical file history is
	 * computed, a hidden version yields null, and only then is license use recorded and the file
	 * view built. A request for a hidden file therefore records no license activity.
	 */
	@Override
	public DMUnversionedReviewFile getReviewFile(int reviewId, int versionId, ILocator initialLocator, boolean promote, boolean fromCommentLocationLinks, boolean overlayMode)
			throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, ServiceRuntimeException, ReviewFileNotCorrectException {
		Review review = requireReview(reviewId);
		Version version = requireVersion(review, versionId);
		LogicalFileHistory history;
		try {
			history = review.getCanonicalLogicalFileHistory(version);
		} catch (Throwable e) {
			throw new ReviewFileNotCorrectException(versionId);
		}

		if(version.isHidden()) return null;
		getCommonClientApi().handleLicenseAndActivity(review, "Review File", true);
		
 		// Whitespace, sequence-number and capitalization options come from the user's stored
 		// preferences, not from the request.
 		IDiffViewerOptions diffViewerOptions = DMDiffViewerOptions.create(
				currentUser.getIgnoreWhitespace(),
				currentUser.getIgnoreSequenceNumber(),
				currentUser.getIgnoreCapitalization()
				);

		
		// In overlay mode, a view that is not already promoted and that was opened from a comment
		// location link or with an overall locator takes the user's default for comparing versions
		// from comment links. For example, with overlayMode true, promote false and an
		// OverallLocator, promote becomes getDefaultVersionCompareCommentLocationLinks().
		if(overlayMode && !promote && (fromCommentLocationLinks || (initialLocator instanceof OverallLocator))) {
			promote = currentUser.getDefaultVersionCompareCommentLocationLinks();
		}

		// A promoted view uses the user's default version preference. Otherwise the view is shown
		// in COMMITS mode.
		DiffViewerDisplayMode diffViewerDisplayMode = promote ? currentUser.getDefaultVersionPreference() : DiffViewerDisplayMode.COMMITS;
		return new UnversionedReviewFileServerDMFactory(currentUser, review, version, initialLocator, promote, history, CLIENT_GUID, diffViewerOptions, diffViewerDisplayMode).build();
	}
	
		

	/**
	 * Refresh path. Unlike getReviewFile, it takes diff options and display mode from the caller,
	 * passes the update token to the factory and does not test hidden state. History failures
	 * propagate unchanged instead of becoming ReviewFileNotCorrectException.
	 */
	@Override
	public DMUnversionedReviewFile getReviewFileRefresh(int reviewId, int versionId, String updateToken, boolean active, IDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode diffViewerDisplayMode)
			throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
		Review review = requireReview(reviewId);
		Version version = requireVersion(review, versionId);
		LogicalFileHistory history = review.getCanonicalLogicalFileHistory(version);
		getCommonClientApi().handleLicenseAndActivity(review, "Review File", active);
		return new UnversionedReviewFileServerDMFactory(currentUser, review, version, history, CLIENT_GUID, updateToken, diffViewerOptions, diffViewerDisplayMode).build();
	}

	/**
	 * Asks the document provider how far it has processed this version. Conversion failures become
	 * ServiceException carrying the provider's message, and IO failures become a generic one.
	 */
	@Override
	public Integer getProgressPage(int reviewId, int versionId) throws ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException{
		Review review = requireReview(reviewId);
		Version version = requireVersion(review, versionId);

		try {
			return getEngine().getDocumentProvider().getPageProcessed(version);
		} catch (BinaryFileConversionException e) {
			throw new ServiceException("Error process document " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ServiceException("Error emitting diff", e);
		}
	}

	/**
	 * Single-user form of reviewParticipantsPoke, with an empty list of review pools.
	 */
	@Override
	public void reviewParticipantPoke(int reviewId, int participantUserId) {
		reviewParticipantsPoke(reviewId, ArrayLists.singletonArrayList(participantUserId), ArrayLists.<String>emptyArrayList());
	}

	/**
	 * Every user id is resolved before anyone is poked, so one unknown id aborts the call before
	 * any poke is sent. Individual users are poked first, then each review pool in GUID list
	 * order.
	 */
	@Override
	public void reviewParticipantsPoke(int reviewId, ArrayList<Integer> participantUserIds, ArrayList<String> reviewPoolGuids)
			throws NotAuthorizedException, ServerNotInitializedException {
		final List<User> participants = Lists.newArrayListWithExpectedSize(participantUserIds.size());
		for (Integer participantUserId : participantUserIds) {
			User participant = getEngine().loadEngineObjectById(User.class, participantUserId);
			if (null == participant) {
				throw new ServiceException("User ID '" + participantUserId + "' not found.");
			}
			participants.add(participant);
		}
		doReviewParticipantsPoke(reviewId, participants);
		for (String groupGuid : reviewPoolGuids) {
			pokeReviewPoolParticipant(reviewId, groupGuid);
		}

	}

	@Override
	public void dismissCommitTodo(final int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		final Review review = requireReview(reviewId);
		final Todo commitTodo = SmartBearUtils.getFirstObject(engine.todoFind(currentUser, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1));
		if (commitTodo == null) throw new ServiceException("There are no open commit Action Items for this Review");
		commitTodo.markClosed();
	}
	
	/**
	 * Maps the engine's database condition to a client reason. READY, and any condition not
	 * listed, both give OTHER.
	 */
	@Override
	public ServerNotInitializedReason getWhyServerNotInitialized() {
		DatabaseCondition databaseCondition = getEngine().getDatabaseCondition();
		if (databaseCondition != DatabaseCondition.READY) {
			switch (databaseCondition) {
			case NEEDS_UPGRADE:
				return ServerNotInitializedReason.UPDGRADE;
			case NEEDS_UPGRADE_BUT_NOT_LICENSED:
				return ServerNotInitializedReason.NEEDS_UPGRADE_BUT_NOT_LICENSED;
			case NOT_INITIALIZED:
				return ServerNotInitializedReason.INITIALIZE;
			default:
				return ServerNotInitializedReason.OTHER;
			}
		}
		return ServerNotInitializedReason.OTHER;
	}

	/**
	 * Returns the first reason, in enum declaration order, that the delegate reports as set. OTHER
	 * is returned when none is set.
	 */
	@Override
	public UserNotInitializedReason getWhyUserNotInitialized() {
		for (UserNotInitializedReason reason : UserNotInitializedReason.values()) {
			if (serverDelegate.isUserInitStatus(reason)) {
				return reason;
			}
		}
		return UserNotInitializedReason.OTHER;
	}

	/**
	 * The server setting is checked once before any conversation is touched. When allowed, ids are
	 * marked in list order, and an exception from one of them stops the rest.
	 */
	@Override
	public void markConversationsRead(ArrayList<Integer> convoIds){
		if(engine.getSystemGlobals().getAllowMarkAllRead()){
			for (int convoId : convoIds) {
				markConversationRead(convoId);
			}
		} else {
			throw new ServiceException("Server configuration does not allow 'Mark All Read'");
		}
	}
	
	/**
	 * Loads the comment and moves its whole conversation. A null result from the load makes
	 * moveConvo return without changes, after its setting check.
	 */
	@Override
	public void moveConvoByCommentId(int reviewId, int versionId, int commentId, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException {
		final Comment comment = engine.loadCommentById(commentId);
		moveConvo(reviewId, versionId, comment, location);
	}

	/**
	 * Defect form of moveConvoByCommentId, with the same rules.
	 */
	@Override
	public void moveConvoByDefectId(final int reviewId, final int versionId, final int defectId, final Location location) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException {
		final Defect defect = engine.loadDefectById(defectId);
		moveConvo(reviewId, versionId, defect, location);
	}

	/**
	 * Moves the conversation of a comment or defect to a new coordinate on the given version. The
	 * server setting is checked first, even before a null object is noticed. A null object or null
	 * location changes nothing, and any location other than CoordLocation is ignored.
	 */
	private void moveConvo(final int reviewId, final int versionId, final VersionLocatableEngineObjectBase<?, ?> locatable, final Location location) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException {
		if(!engine.getSystemGlobals().getAllowMovingComments()){
			throw new ServiceException("Server configuration does not allow to move comments");
		}
		if (locatable == null) return;
		if (location != null) {
			//currently only handling coord locations.
			if (location instanceof CoordLocation) {
				CoordLocation coord = (CoordLocation) location;
				Review review = requireReview(reviewId);
				Version version = requireVersion(review, versionId);
				ChatThread convo = review.getChatThread(locatable);
				CoordinateLocator oldLocator = (CoordinateLocator) convo.getLocator();
				// The new locator keeps the old pin number and takes page, x and y from the
				// request. The cast above assumes the thread is already placed with a
				// CoordinateLocator.
				CoordinateLocator newLocator = new CoordinateLocator(coord.getPage(), coord.getX(), coord.getY(), oldLocator.getPinNumber());

				Conversation conversation = convo.getConversation();
				// Holding the review's monitor keeps the conversation lookup or creation, the move
				// and the re-saving of every comment and defect together. No other synchronized
				// block on the same Review object can interleave with it.
				synchronized(review) {
					// A chat thread may not have a stored Conversation yet. One is found or
					// created from its origin version and location, and attached to the thread
					// before moving.
					if (conversation == null) {
						conversation = engine.conversationFindOrCreate(review, convo.getOriginVersion(), convo.getOriginLocation());
						convo.setConversation(conversation);
					} 
					conversation.moveTo(version, newLocator);
					conversation.save();
					for (final Comment comment : convo.getComments()) {
						comment.setLocator(version, newLocator);
						// A conversation id of zero or less means the comment is not yet linked,
						// so it is linked to this conversation. Existing links are left as they
						// are.
						if (comment.getConversationId() <= 0) 
							comment.setConversationId(conversation.getId());
						comment.save();
					}
					for (final Defect defect : convo.getDefects()) { 
						defect.setLocator(version, newLocator);
						// Defects follow the same linking rule as comments.
						if (defect.getConversationId() <= 0)
							defect.setConversationId(conversation.getId());
						defect.save();
					}
					review.refresh();
					Workflow.addCommentMoved(review, currentUser, version, newLocator, conversation);
				}
			}
		}
	}
	
	/**
	 * The content-access check runs for both versions before availability is checked for either.
	 * An access denial is therefore reported ahead of missing content.
	 */
	private void assertCanDiff(Version afterVersion, Version beforeVersion) throws ReviewFileContentAccessException, VersionContentNotAvailableException {
		assertCanAccessFileContent(afterVersion);
		assertCanAccessFileContent(beforeVersion);
		assertContentAvailable(afterVersion);
		assertContentAvailable(beforeVersion);
	}

	/**
	 * A null name yields a null Charset, which is passed as is to the diff and text builders. An
	 * illegal or unsupported name becomes ServiceException that quotes the name.
	 */
	private Charset requireCharset(String charsetName) {
		Charset charset;
		if (charsetName == null) {
			charset = null;
		} else {
			try {
				charset = Charset.forName(charsetName);
			} catch (IllegalCharsetNameException e) {
				throw new ServiceException("Illegal charset name: '" + charsetName + "'", e);
			} catch (UnsupportedCharsetException e) {
				throw new ServiceException("Unsupported charset: '" + charsetName + "'", e);
			}
		}
		return charset;
	}
	
	/**
	 * Computes line diffs with the requested ignore options, has the delegate render them as one
	 * HTML block, and returns the raw diffs together with that HTML.
	 */
	@Override
	public TextDiff<ColoredSafeHtml> getTextDiff(int reviewId,
			int afterVersionId, int beforeVersionId, DiffOrientation type,
			String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			boolean skipUnchanged, DisplayOrder displayOrder,
			int numLinesContext, boolean syntaxColoring, int tabWidth,
			boolean wrapLines) throws ReviewFileDoesNotExistException,
			NotAuthorizedException, ServerNotInitializedException,
			ServiceException, ReviewDoesNotExistException,
			ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);

		Diff[] diffs;
		try {
			diffs = VersionDiffUtils.versionDiffs(beforeVersion, afterVersion, charset, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
		} catch (IOException ioe) {
			throw new ServiceException("Error diffing", ioe);
		}
		
		ColoredSafeHtml html = null;
		try {
			html = serverDelegate.buildDiff(afterVersion, beforeVersion,
					charset, diffs, 0, 0, null, Collections.<Integer>emptyList(),
					type, syntaxColoring, wrapLines, tabWidth, skipUnchanged,
					displayOrder, numLinesContext);
		} catch (IOException e) {
			throw new ServiceException("Error emitting diff", e);
		}
		return new TextDiff<ColoredSafeHtml>(Lists.newArrayList(diffs), html);
	}

	/**
	 * Unwrapped side-by-side view. One diff computation feeds two renderings: the first with
	 * displayOrder and the second with its reverse. They are returned as the left and right panes.
	 */
	@Override
	public TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId,
			int afterVersionId, int beforeVersionId, String charsetName,
			boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, boolean skipUnchanged,
			DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth)
			throws ReviewFileDoesNotExistException, NotAuthorizedException,
			ServerNotInitializedException, ServiceException,
			ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);

		Diff[] diffs = null;
		ColoredSafeHtml left = null, right = null;

		try {
			diffs = VersionDiffUtils.versionDiffs(beforeVersion, afterVersion, charset, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber);
		} catch (IOException ioe) {
			throw new ServiceException("Error diffing", ioe);
		}

		try {
			DisplayOrder side = displayOrder;
			left = serverDelegate.buildDiff(afterVersion, beforeVersion, charset, diffs, 0, 0, null, Collections.<Integer>emptyList(), DiffOrientation.SIDE_BY_SIDE, syntaxColoring, false, tabWidth, skipUnchanged, side, numLinesContext);
			// reverse() flips the display order for the second pane, so the same diffs are
			// rendered for the opposite side.
			side = side.reverse();
			right = serverDelegate.buildDiff(afterVersion, beforeVersion, charset, diffs, 0, 0, null, Collections.<Integer>emptyList(), DiffOrientation.SIDE_BY_SIDE, syntaxColoring, false, tabWidth, skipUnchanged, side, numLinesContext);
		} catch (IOException e) {
			throw new ServiceException("Error emitting diff", e);
		}
		return new TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>(Lists.newArrayList(diffs), Pair.of(left, right));
	}

	/**
	 * Renders one version's content as HTML after the access and availability checks. IO failures
	 * become ServiceException.
	 */
	@Override
	public ColoredSafeHtml getTextContent(int reviewId, int versionId,
			String charsetName, boolean syntaxColoring, int tabWidth,
			boolean wrapLines) throws NotAuthorizedException,
			ServerNotInitializedException, ServiceException,
			ReviewDoesNotExistException, ReviewAccessException,
			ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Review review = requireReview(reviewId);
		Version version = requireVersion(review, versionId);
		assertCanAccessFileContent(version);
		assertContentAvailable(version);

		Charset charset = requireCharset(charsetName);

		try {
			return serverDelegate.buildTextContent(version, charset, syntaxColoring, wrapLines, tabWidth);
		} catch (IOException e) {
			throw new ServiceException("Error emitting file content", e);
		}
	}

	/**
	 * Validates the review and both versions, then hands the resolved objects and charset to the
	 * private overload.
	 */
	@Override
	public ColoredSafeHtml getTextDiffContext(int reviewId,
			int afterVersionId, int beforeVersionId, int startCurrLine,
			int startPrevLine, int numLines, DiffOrientation type,
			String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth,
			boolean wrapLines) throws ReviewFileDoesNotExistException,
			NotAuthorizedException, ServerNotInitializedException,
			ServiceException, ReviewDoesNotExistException,
			ReviewAccessException, NoLicenseAvailableException,
			ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);
		return getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines, type, charset, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber,
				displayOrder, syntaxColoring, tabWidth, wrapLines);
	}

	/**
	 * Renders context lines on demand. It passes an empty diff array, both start lines and
	 * numLines to the delegate, with skipUnchanged false and zero lines of extra context. IO
	 * failures become ServiceException.
	 */
	private ColoredSafeHtml getTextDiffContext(Version afterVersion,
			Version beforeVersion, int startCurrLine, int startPrevLine,
			int numLines, DiffOrientation type, Charset charset,
			boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, DisplayOrder displayOrder,
			boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ReviewFileDoesNotExistException,
			NotAuthorizedException, ServerNotInitializedException,
			ServiceException, ReviewDoesNotExistException,
			ReviewAccessException, NoLicenseAvailableException,
			ReviewFileContentAccessException, VersionContentNotAvailableException {


		Diff[] diffs = Diff.EMPTY_DIFF_ARRAY;
		try {
			return serverDelegate.buildDiff(afterVersion, beforeVersion,
					charset, diffs, startCurrLine, startPrevLine, numLines, Collections.<Integer>emptyList(),
					type, syntaxColoring, wrapLines, tabWidth, false,
					displayOrder, 0);
		} catch (IOException e) {
			throw new ServiceException("Error emitting context lines", e);
		}
	}

	/**
	 * Two context renderings for the side-by-side panes, the second using the reversed display
	 * order. Line wrapping is always off for both.
	 */
	@Override
	public Pair<ColoredSafeHtml, ColoredSafeHtml> getSideBySideNonWrappedTextDiffContext(
			int reviewId, int afterVersionId, int beforeVersionId,
			int startCurrLine, int startPrevLine, int numLines,
			String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth)
			throws ReviewFileDoesNotExistException, NotAuthorizedException,
			ServerNotInitializedException, ServiceException,
			ReviewDoesNotExistException, ReviewAccessException,
			NoLicenseAvailableException, ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);
		DisplayOrder side = displayOrder;
		ColoredSafeHtml leftHtml = getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines, DiffOrientation.SIDE_BY_SIDE, charset, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber, side, syntaxColoring, tabWidth, false);
		side = side.reverse();
		ColoredSafeHtml rightHtml = getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines, DiffOrientation.SIDE_BY_SIDE, charset, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber, side,  syntaxColoring, tabWidth, false);
		return Pair.of(leftHtml, rightHtml);
	}



	/**
	 * Runs the same review, version and diff checks as the other text calls, then renders one
	 * context block per encoded spec.
	 */
	@Override
	public ArrayList<ColoredSafeHtml> getTextDiffContexts(int reviewId,
			int afterVersionId, int beforeVersionId, DiffOrientation type,
			String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth, boolean wrapLines,
			String encodedTextContextSpecs) throws ReviewFileDoesNotExistException,
			NotAuthorizedException, ServerNotInitializedException,
			ServiceException, ReviewDoesNotExistException,
			ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);
		return getTextDiffContexts(afterVersion, beforeVersion, charset, type, displayOrder, numLinesContext,
			syntaxColoring, tabWidth, wrapLines, encodedTextContextSpecs);
	}

	/**
	 * The encoded string is decoded into specs. Each spec's start lines, maximum lines and lines
	 * of interest drive one buildDiff call, and the results keep the spec order. Unlike the
	 * single-context path, skipUnchanged is true here. An IO failure on any spec aborts the whole
	 * list.
	 */
	private ArrayList<ColoredSafeHtml> getTextDiffContexts(Version afterVersion,
			Version beforeVersion, Charset charset, DiffOrientation type,
			DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth, boolean wrapLines,
			String encodedTextContextSpecs) {

		Diff[] diffs = Diff.EMPTY_DIFF_ARRAY;

		List<TextContextSpec> specs = Lists.newArrayList(TextContextSpec.decodeMulti(encodedTextContextSpecs));

		ArrayList<ColoredSafeHtml> htmls = Lists.newArrayListWithCapacity(specs.size());
		for (TextContextSpec spec : specs) {
			ColoredSafeHtml html;
			try {
				html = serverDelegate.buildDiff(afterVersion, beforeVersion,
						charset, diffs, spec.getStartAfterLine(), spec.getStartBeforeLine(),
						spec.getMaxLines(), spec.getLinesOfInterest(),
						type, syntaxColoring, wrapLines, tabWidth, true,
						displayOrder, numLinesContext);
			} catch (IOException e) {
				throw new ServiceException("Error emitting context lines", e);
			}
			htmls.add(html);
		}
		return htmls;
	}

	/**
	 * The spec string is decoded and rendered once per pane, with the display order reversed for
	 * the right pane and wrapping off for both.
	 */
	@Override
	public Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> getSideBySideNonWrappedTextDiffContexts(
			int reviewId, int afterVersionId, int beforeVersionId,
			String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth, String encodedTextContextSpecs)
			throws ReviewFileDoesNotExistException, NotAuthorizedException,
			ServerNotInitializedException, ServiceException,
			ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {

		Review review = requireReview(reviewId);
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);

		Charset charset = requireCharset(charsetName);

		DisplayOrder side = displayOrder;
		ArrayList<ColoredSafeHtml> leftHtmls = getTextDiffContexts(afterVersion, beforeVersion, charset, DiffOrientation.SIDE_BY_SIDE, side, numLinesContext, syntaxColoring, tabWidth, false, encodedTextContextSpecs);
		side = side.reverse();
		ArrayList<ColoredSafeHtml> rightHtmls = getTextDiffContexts(afterVersion, beforeVersion, charset, DiffOrientation.SIDE_BY_SIDE, side, numLinesContext, syntaxColoring, tabWidth, false, encodedTextContextSpecs);
		return Pair.of(leftHtmls, rightHtmls);
	}

	@Override
	public String getSupportEmail() {
		return engine.getSystemGlobals().getSupportEmailAddress();
	}
	
	/**
	 * Returns true once both versions exist in the review, pass the access and availability checks
	 * and are images. Every failure throws instead of returning false.
	 */
	@Override
	public boolean checkImageDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Review review = requireReview(reviewId);
		requireImage(review, afterVersionId);
		requireImage(review, beforeVersionId);

		// TODO: anything else to check?  determine if we can diff?

		return true;
	}
	
	
	/**
	 * requireDocumentMaps returns (after, before). The factory is given the before map first and
	 * the before page ahead of the after page.
	 */
	@Override
	public Pair<IDocumentPageDiff, IDocumentPageDiff> getDocumentPageDiffs(int reviewId, int afterVersionId, int beforeVersionId,
			int afterPage, int beforePage) throws ServiceRuntimeException, ReviewFileDoesNotExistException,
			ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);

		return ServerDMFactory.newDocumentPageDiffs(engine.getDocumentProvider(), maps.getB(), maps.getA(), beforePage, afterPage);
	}

	/**
	 * versionId must equal one of the two compared ids, otherwise Preconditions throws
	 * IllegalArgumentException. forward is true when the page belongs to the before version, and
	 * also when both ids are equal.
	 */
	@Override
	public IDocumentPageDiff getDocumentPageDiff(int reviewId,
			int afterVersionId, int beforeVersionId, int versionId, int page) throws ServiceRuntimeException, ReviewFileDoesNotExistException,
			ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Preconditions.checkArgument(versionId == afterVersionId || versionId == beforeVersionId);
		Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);

		boolean forward = versionId == beforeVersionId;
		return ServerDMFactory.newDocumentPageDiff(engine.getDocumentProvider(), maps.getB(), maps.getA(), page, forward);
	}

	/**
	 * Loads the paged text maps for both documents. When the two ids are equal, the after map is
	 * reused instead of loading the same document twice. The finally block clears each loaded
	 * map's cache on every exit, the normal return included. NonDocument, IO and conversion
	 * failures are all wrapped in ServiceException.
	 */
	private Pair<IPagedDocTextMap, IPagedDocTextMap> requireDocumentMaps(int reviewId, int afterVersionId, int beforeVersionId) throws ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Review r = requireReview(reviewId);
		Version after = requireDocument(r, afterVersionId);
		Version before = requireDocument(r, beforeVersionId);

		DocumentProvider docp = engine.getDocumentProvider();
		IPagedDocTextMap afterMap = null;
		IPagedDocTextMap beforeMap = null;

		try {
			afterMap = docp.loadPDTM(after);
			beforeMap = (afterVersionId == beforeVersionId) ? afterMap : docp.loadPDTM(before);

			return Pair.of(afterMap, beforeMap);
		} catch (NonDocumentException e) {
			throw new ServiceException(e);
		} catch (IOException e) {
			throw new ServiceException(e);
		} catch (BinaryFileConversionException e) {
			throw new ServiceException(e);
		} finally {
			if (afterMap != null)
				afterMap.clearCache();
			if (beforeMap != null)
				beforeMap.clearCache();
		}
	}

	/**
	 * Starts a browser upload. It creates an empty changelist with no SCM, a fresh GUID, the
	 * current UTC time, the user's login and an empty description, then one version per file name.
	 * The delegate records the pending request so that endFileUpload and removeVersion can check
	 * it later. The returned map goes from file name to version id, and a repeated name keeps only
	 * its last id.
	 */
	@Override
	public Pair<Integer,HashMap<String,Integer>> startFileUpload(int reviewId,
			ArrayList<String> fileNames) throws NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {

		Review review = requireUploadToReview(reviewId);
		Changelist changelist = engine.changelistCreate(null, engine.scmNone(), Hashing.getGuid(), UtcDateUtils.UTC(), currentUser.getLogin(), "");
		HashMap<String, Integer> versionIds = Maps.newHashMap();

		for (String fileName : fileNames) {
			// Looks up the previous version of the same path in this review. When one exists, the
			// new version is chained to it below.
			Version baseVersion = LocalFileVersion.findPreviousFileVersion(review, fileName);

			// Each version is created with revision "unversioned", change type UPLOADED and source
			// LOCAL.
			Version version = engine.versionCreate(changelist, fileName, null, "unversioned", ChangeType.UPLOADED, FileSource.LOCAL);
			versionIds.put(fileName, version.getId());
			if(baseVersion != null) {
				version.setPreviousVersion(baseVersion);
			}
		}
		serverDelegate.createSaveChangelistRequest(currentUser, review, changelist);
		return new Pair<Integer,HashMap<String,Integer>>(changelist.getId(), versionIds);
	}

	/**
	 * Attaches the pending changelist only if the delegate still accepts the request. A non-null
	 * message from addChangelist means failure and is rethrown. completeChangelistRequest runs
	 * only after a successful attach, so a failed attach leaves the request open.
	 */
	@Override
	public void endFileUpload(int reviewId, int changelistId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
		Review review = requireUploadToReview(reviewId);
		
		String errorMsg;
		if (serverDelegate.isValidSaveChangelistRequest(changelistId)) {
			Changelist changelist = engine.loadEngineObjectById(Changelist.class, changelistId);
			if( (errorMsg = review.addChangelist(changelist, currentUser)) != null ){
				throw new ServiceException( errorMsg + " Try to upload one more time. ");
			}
			serverDelegate.completeChangelistRequest(changelistId);
		}else{
			throw new ServiceException("Attempt to end a file upload for a different review than the one it was created for");	
		}
	}

	/**
	 * Removal goes through the delegate's pending request. Nothing is removed when the delegate
	 * rejects the changelist id.
	 */
	@Override
	public void removeVersion(int reviewId, int changelistId, int versionId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
		requireUploadToReview(reviewId);
		if(serverDelegate.isValidSaveChangelistRequest(changelistId))
			serverDelegate.removeVersionFromChangelistRequest(changelistId,versionId);
		else
			throw new ServiceException("Attempt to remove a version for a different review than the one it was created for");	
	}

	/**
	 * Requires content access plus a null reason from getNoChangelistAttachMessage. A non-null
	 * reason is raised as ReviewUploadPermissionException.
	 */
	private Review requireUploadToReview(int id) throws ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
		Review r = requireReview(id);
		String why = r.getNoChangelistAttachMessage(currentUser, null);
		if (why != null)
			throw new ReviewUploadPermissionException(why);
		return r;
	}

	/**
	 * Base check for most calls. A missing review raises ReviewDoesNotExistException, and a
	 * non-null reason from whyIsNotAllowedToAccessContent raises ReviewAccessException with that
	 * reason.
	 */
	private Review requireReview(int id) throws ReviewDoesNotExistException, ReviewAccessException {
		Review r = engine.loadEngineObjectById(Review.class, id);
		if (r == null)
			throw new ReviewDoesNotExistException(id);

		String why = r.whyIsNotAllowedToAccessContent(currentUser);
		if (why != null)
			throw new ReviewAccessException(why);

		return r;
	}

	/**
	 * Checks run in order: the version belongs to the review, content access, content
	 * availability, then type. A version that is not a document raises ServiceException.
	 */
	private Version requireDocument(Review review, int id) throws ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Version v = requireVersion(review, id);
		assertCanAccessFileContent(v);
		assertContentAvailable(v);

		if (!v.isDocument())
			throw new ServiceException("invalid argument" + v + ": must be a document");
		return v;
	}
	
	/**
	 * Same order as requireDocument, but requires an image.
	 */
	private Version requireImage(Review review, int id) throws ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Version v = requireVersion(review, id);
		assertCanAccessFileContent(v);
		assertContentAvailable(v);

		if (!v.isImage())
			throw new ServiceException("invalid argument" + v + ": must be an image");
		return v;
	}

	/**
	 * The version must exist and validateVersion must accept it for this review. The validated
	 * object it returns is used from here on, so callers must work with the returned version. Both
	 * failures raise ReviewFileDoesNotExistException.
	 */
	private Version requireVersion(Review review, int versionId) throws ReviewFileDoesNotExistException {
		Version version = engine.loadEngineObjectById(Version.class, versionId);
		if (version == null)
			throw new ReviewFileDoesNotExistException(review.getId(), versionId);

		// note that this version might not be the version we gave it
		Version checkedVersion = review.validateVersion(version);
		if (checkedVersion != null)
			return checkedVersion;

		throw new ReviewFileDoesNotExistException(review.getId(), versionId);
	}

	/**
	 * A null or empty reason from the delegate means access is allowed.
	 */
	private void assertCanAccessFileContent(Version version) throws ReviewFileContentAccessException {
		String whyNot = serverDelegate.getWhyNotAllowedToAccessFileContent(version);
		if (!Strings.isNullOrEmpty(whyNot))
			throw new ReviewFileContentAccessException(whyNot);
	}

	/**
	 * The exception carries the file path and the content MD5, so the client can identify which
	 * content is missing.
	 */
	private static void assertContentAvailable(Version version) throws VersionContentNotAvailableException {
		if (!version.isContentAvailable()) {
			throw new VersionContentNotAvailableException(version.getFilePath(), version.getContentMD5());
		}
	}
	
	/**
	 * The stored license infos are read as a list of at least two entries. Entries 0 and 1 become
	 * the two DMLicenseInfo values.
	 */
	@Override
	public DMLicenseInfo getServerLicenseInfos() throws ServiceException {
		ArrayList<String> licenseInfos = LicenseManager.getStoredServerLicenseInfosBootstrapped(engine);
		DMLicenseInfo dmLicenseInfo = new DMLicenseInfo(licenseInfos.get(0), licenseInfos.get(1));
		return dmLicenseInfo;
	}
	
	/**
	 * A null result from the license manager is returned as an empty string.
	 */
	@Override
	public String setLicenseCodes(String companyKey, String licenseCodeList) {
		String result = LicenseManager.setLicenseCodesWhenUpgrade(engine, companyKey, licenseCodeList);
		return result == null ? "" : result;
	}
	
	/**
	 * Finds every case-insensitive occurrence of needle and returns one result per match, with one
	 * box per rectangle of the match. Each search restarts one position after the previous match
	 * start, so overlapping matches count: "aa" in "aaa" matches at 0 and at 1.
	 */
	@Override
	public ArrayList<IDocumentSearchResult> searchDocument(int reviewId, int versionId, String needle) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException {
		Review review = requireReview(reviewId);
		Version version;
		try {
			version = requireDocument(review, versionId);
		} catch (VersionContentNotAvailableException e) {
			// Missing content is rethrown as ServiceException because this method does not declare
			// VersionContentNotAvailableException.
			throw new ServiceException(e);
		}

		DocumentProvider docp = engine.getDocumentProvider();

		ArrayList<IDocumentSearchResult> results = Lists.newArrayList();

		IPagedDocTextMap pdtm = null;
		try {
			pdtm = docp.loadPDTM(version);

			for (int imatch = pdtm.indexOfIgnoreCase(needle, 0); imatch >= 0; imatch = pdtm.indexOfIgnoreCase(needle, imatch + 1)) {
				ArrayList<IPagedCoordinateBox> boxes = Lists.newArrayListWithCapacity(needle.length());
				int ineedle = 0;
				for (TextRect t : pdtm.matchesAtIgnoreCase(needle, imatch)) {
					// The page of the k-th rectangle is taken from position imatch + k, with k
					// counting up from 0. A match that crosses a page break therefore gets boxes
					// on both pages.
					int page = pdtm.pageForPosition(imatch + ineedle++);
					DMPagedCoordinateBox box = new DMPagedCoordinateBox(page, (int)t.getX(), (int)t.getY(), (int)t.getW(), (int)t.getH(), /*lineNumber*/0);
					boxes.add(box);
				}

				// Matches with no rectangles add no result.
				if (!boxes.isEmpty()) {
					results.add(new DocumentSearchResult(boxes));
				}
			}
		} catch (NonDocumentException e) {
			throw new ServiceException(e);
		} catch (IOException e) {
			throw new ServiceException(e);
		} catch (BinaryFileConversionException e) {
			throw new ServiceException(e);
		} finally {
			if (pdtm != null)
				pdtm.clearCache();
		}

		return results;
	}

	/**
	 * An unknown GUID raises ServiceRuntimeException, worded with the server's configured singular
	 * group label.
	 */
	private GroupDescription requireGroup(String groupGuid) {
		GroupDescription group = engine.groupByGuid(groupGuid);
		if (group == null) {
			final String groupLabelSingular = engine.getSystemGlobals().getGroupLabelSingular();
			throw new ServiceRuntimeException("No " + groupLabelSingular + " with GUID '" + groupGuid + "'");
		}
		return group;
	}
	
	/**
	 * Applies file subscriptions for the paths of each attached changelist. A missing or
	 * inaccessible review is ignored silently, and the call then does nothing.
	 */
	@Override
	public void addParticipantFromFileSubscriptions(int reviewId) {
		try {
			Review review = requireReview(reviewId);
			List<Changelist> changelists = review.getChangelists();
			for(Changelist changelist: changelists){
				Workflow.applySubscriptions(review, engine.findSubscriptionsByFilesAdded(changelist.getFilePaths(), review));
			}

		} catch (ReviewDoesNotExistException e) {
		} catch (ReviewAccessException e) {
		}
	}	
	
	@Override
	public AddParticipantsData getAddParticipantsData(int templateId, String filterText, String groupGuid) {

		ReviewTemplate template = requireTemplate(templateId);
		return getAddParticipantsDataHelper(template, filterText, groupGuid);
	}

	/**
	 * A null groupGuid means no group scope. Users are capped at MAX_PARTICIPANTS_PER_QUERY and
	 * flagged partial when exactly that many come back. All groups are loaded and the pool list
	 * keeps only active review pools. It is narrowed by filterText, and flagged partial, only when
	 * the total group count exceeds the cap.
	 */
	private AddParticipantsData getAddParticipantsDataHelper(ReviewTemplate template, String filterText, String groupGuid) {
		GroupDescription group = groupGuid == null ? null : requireGroup(groupGuid);
		DMRecentParticipants recent = ServerDMFactory.newRecentParticipants(currentUser, template, group);
		ArrayList<DMUser> users = getCommonClientApi().getPossibleParticipantUsers(filterText, groupGuid, MAX_PARTICIPANTS_PER_QUERY);
		boolean isPartialUsers = (users.size()== MAX_PARTICIPANTS_PER_QUERY);

		Predicate<GroupDescription> include = new Predicate<GroupDescription>() {
			@Override
			public boolean apply(GroupDescription group) {
				return group.isActive() && group.isReviewPool();
			}
		};
		Set<GroupDescription> groups = Sets.newHashSet(engine.groupsFind());
		// This count includes inactive and non-pool groups. For example, 1001 groups of any kind
		// trigger filtering even if few of them are review pools.
		boolean isPartialGroups = (groups.size() > MAX_PARTICIPANTS_PER_QUERY);

		GroupsList pools = buildGroupsList(groups,include,true);

		if(isPartialGroups) {
			pools = new GroupsList(getFilteredNodes(filterText, pools), pools.getLevels());
		}
				
		return new AddParticipantsData(users, isPartialUsers, pools, isPartialGroups, recent);
		
	}

	/**
	 * Keeps nodes in list order. With an empty filter it keeps the first 1000. Otherwise it keeps
	 * nodes whose title contains the filter, ignoring case, up to 1000. filterText must be
	 * non-null, and null nodes or titles are skipped only when filtering.
	 */
	private ArrayList<IGroup> getFilteredNodes(String filterText, GroupsList pools) {
		ArrayList<IGroup> filteredNodes = new ArrayList<IGroup>();
		int count = 0;

		for (IGroup groupEl : pools.getNodes()) {
			if (!filterText.isEmpty()) {
				if(groupEl!=null && groupEl.getTitle()!=null && groupEl.getTitle().toLowerCase().contains(filterText.toLowerCase())) {
					filteredNodes.add(groupEl);
					count++;
					if(count == MAX_PARTICIPANTS_PER_QUERY) {
						break;
					}
				}
			} else {
				filteredNodes.add(groupEl);
				count++;
				if(count == MAX_PARTICIPANTS_PER_QUERY) {
					break;
				}
			}
		}

		return filteredNodes;
	}
	
	/**
	 * A missing template is reported as ServiceException with its id.
	 */
	private ReviewTemplate requireTemplate(int templateId) throws ServiceException {
		ReviewTemplate template = engine.loadEngineObjectById(ReviewTemplate.class, templateId);
		if (template == null) {
			throw new ServiceException("No template with ID " + templateId);
		}
		return template;
	}

	/**
	 * A missing user is reported as ServiceException with its id.
	 */
	private User requireUser(int userId) throws ServiceException {
		User user = engine.loadEngineObjectById(User.class, userId);
		if (user == null) {
			throw new ServiceException("No user with ID " + userId);
		}
		return user;
	}


	/**
	 * Matches a role by system name, ignoring case, among the template's roles from
	 * getRoles(false). No match raises ServiceRuntimeException, and a disabled role raises
	 * ServiceException naming the role and the template.
	 */
	Role requireRole(Review review, final String systemName) {
		// TODO: identify role, make sure it can be used
		// TODO: support either system name or id here
		Role role = Iterables.tryFind(review.getTemplate().getRoles(false), new Predicate<Role>() {
			@Override
			public boolean apply(Role role) {
				return role.getSystemName().equalsIgnoreCase(systemName);
			}
		}).orNull();
		if (role == null)
			throw new ServiceRuntimeException("No Role with system name '" + systemName + "'");
		if (!role.isEnabled()){
			throw new ServiceException("Role '" + role.getDisplayName() + "' is not enabled in Template '" + review.getTemplate().getName() + "'");
		}
		return role;
	}

	/**
	 * Title, custom field, deadline, access, upload restriction and group changes pass only when
	 * whyIsNotAllowedToModifyGeneralInfo returns null or empty. Otherwise its reason is thrown as
	 * ServiceException.
	 */
	private Review requireReviewCanModifyGeneralInfo(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		Review review = requireReview(reviewId);
		String whyNot = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);

		if (!Strings.isNullOrEmpty(whyNot))
			throw new ServiceException(whyNot);
		return review;
	}

	/**
	 * General modification check, used before writing checklist-item fields and as the first stage
	 * of the participant check.
	 */
	private Review requireReviewCanModify(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		Review review = requireReview(reviewId);
		String whyNot = review.whyIsNotAllowedToModify(currentUser);

		if (!Strings.isNullOrEmpty(whyNot))
			throw new ServiceException(whyNot);
		return review;
	}

	/**
	 * Uses whyIsNotAllowedToModifyIgnoreCompleted instead of the plain modify check.
	 * participantSetCustomField is the caller.
	 */
	private Review requireReviewCanModifyIgnoreCompleted(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		Review review = requireReview(reviewId);
		String whyNot = review.whyIsNotAllowedToModifyIgnoreCompleted(currentUser);

		if (!Strings.isNullOrEmpty(whyNot))
			throw new ServiceException(whyNot);
		return review;
	}
	
	/**
	 * Two checks in turn: general modify rights through requireReviewCanModify, then
	 * participant-specific rights.
	 */
	private Review requireReviewCanModifyParticipants(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		Review review = requireReviewCanModify(reviewId);
		String whyNot = review.whyIsNotAllowedToModifyParticipants(currentUser);

		if (!Strings.isNullOrEmpty(whyNot))
			throw new ServiceException(whyNot);
		return review;
	}

	/**
	 * Checks only content access and checklist rights, not general modify rights.
	 */
	private Review requireReviewCanModifyChecklist(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
		Review review = requireReview(reviewId);
		String whyNot = review.whyIsNotAllowedToModifyChecklist(currentUser);

		if (!Strings.isNullOrEmpty(whyNot))
			throw new ServiceException(whyNot);
		return review;
	}

	/**
	 * Adds a user in a role after four checks: participant-edit rights, that the user exists and
	 * may take part, and that the role exists and is enabled. The role is resolved before the lock
	 * is taken.
	 */
	@Override
	public void participantAssign(int reviewId, int userId, String roleSystemName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		final Review review = requireReviewCanModifyParticipants(reviewId);
		final User user = requireUser(userId);
		
		if (!review.isAllowedToParticipate(user)) {
			final String errorMessage = String.format(USER_NOT_ALLOWED_TO_PARTICIPATE_IN_REVIEW_PATTERN, user.getDisplayName(),
					review.getId());
			throw new ServiceException(errorMessage);
		}
		
		final Role role = requireRole(review, roleSystemName);
		// The already-assigned check and the add happen under the review's monitor. Two threads
		// holding the same Review object cannot both add the same user.
		synchronized(review) {
			// make sure user must be added only one time
			Assignment assignment = review.getAssignmentForUser(user);
			if (assignment != null) {
				throw new ServiceException("User '" + user.getDisplayName() + "' is already a '" + assignment.getRole().getDisplayName() + "' in Review " + review.getId());
			}
			
			Workflow.assignmentAdd(currentUser, review, user, role, true);
		}
	}

	private Assignment requireAssignment(Review review, int userId) throws ServiceException {
		User user = requireUser(userId);
		return requireAssignment(review, user);
	}

	/**
	 * Searches only the review's unassigned pool assignments. The first one whose pool group and
	 * role both match is returned, and no match raises ServiceException.
	 */
	private Assignment requireAssignment(Review review, String poolGroupGuid, String roleSystemName) throws ServiceException {
		GroupDescription pool = requireGroup(poolGroupGuid);
		Role role = requireRole(review, roleSystemName);

		for (Assignment assignment : review.getUnassignedReviewPoolAssignments()) {
			if (pool.equals(assignment.getPoolGroup()) && role.equals(assignment.getRole())) {
				return assignment;
			}
		}
		throw new ServiceException("Review Pool '" + pool.getTitle() + "' with Role '" + role.getDisplayName() + "' is not a participant in Review " + review.getId());
	}

	@Override
	public void participantChangeRole(int reviewId, int userId, String roleSystemName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReviewCanModifyParticipants(reviewId);
		Assignment assignment = requireAssignment(review, userId);
		participantChangeRole(review, assignment, roleSystemName);
	}

	/**
	 * Pool variant: the current role name picks which of the pool's assignments is changed to the
	 * new role.
	 */
	@Override
	public void participantChangeRole(int reviewId, String poolGroupGuid, String currentRoleSystemName, String newRoleSystemName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReviewCanModifyParticipants(reviewId);
		Assignment assignment = requireAssignment(review, poolGroupGuid, currentRoleSystemName);
		participantChangeRole(review, assignment, newRoleSystemName);
	}

	/**
	 * Workflow.assignmentChange reports whether the role actually changed. Only then is review
	 * completion rechecked.
	 */
	private void participantChangeRole(Review review, Assignment assignment, String roleSystemName) {
		Role role = requireRole(review, roleSystemName);
		boolean roleChanged = Workflow.assignmentChange(currentUser, review, assignment, role);
		if (roleChanged) {
			// Changing the role might allow review to complete.
			Workflow.checkForReviewComplete(review);
		}
	}

	/**
	 * Workflow is given the review taken from the assignment itself.
	 */
	@Override
	public void participantRemove(int reviewId, int userId) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReviewCanModifyParticipants(reviewId);
		Assignment assignment = requireAssignment(review, userId);
		Workflow.assignmentRemove(currentUser, assignment.getReview(), assignment);
	}

	/**
	 * Sets one participant custom field for the target user. The single CustomField is converted
	 * against the template's participant metadata, and getOnlyElement throws unless exactly one
	 * value results.
	 */
	@Override
	public void participantSetCustomField(int reviewId, int targetUserId, CustomField customField) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		final Review review = requireReviewCanModifyIgnoreCompleted(reviewId);
		final User targetUser = requireUser(targetUserId);

		final MetaDataObject mdo = review.getTemplate().getUserDefinedParticipantFields(review);
		final Map<String, Object> metaData = Collab7001DMConverter.convert(review, ArrayLists.singletonArrayList(customField), mdo);
		final Object customFieldValue = Iterables.getOnlyElement(metaData.values());

		Workflow.saveParticipantCustomField(review, targetUser, currentUser, customField.getKey(), customFieldValue);
	}

	/**
	 * Works in three phases: fetch and vet every requested changelist from the SCM, check
	 * ownership when enforced, then upload all and attach them. Nothing is uploaded until every id
	 * has passed the first two phases.
	 */
	@Override
	public void uploadCheckedInChangelists(int reviewId, int scmConfigId, ArrayList<String> changelistScmIds) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ReviewUploadPermissionException {
		final Review review = requireUploadToReview(reviewId);
		final ScmConfig scmConfig = engine.loadEngineObjectById(ScmConfig.class, scmConfigId);
		if (!scmConfig.isAllowAttachFromServer()) {
			throw new ServiceException("This SCM Configuration is not allowed to attach changelists from the server.");
		}
		final IScmSystem scmSystem = scmConfig.getScmSystem();
		final ArrayList<IScmChangelist> scmChangelists = Lists.newArrayListWithCapacity(changelistScmIds.size());
		try {
			// NullAskUser and NullProgressMonitor mean the SCM client gets no prompts and reports
			// no progress.
			final IScmClientConfiguration scmClient = ScmUtils.requireScm(scmSystem, scmConfig.getConfiguration(), NullAskUser.INSTANCE, new NullProgressMonitor());
			for (String changelistScmId : changelistScmIds) {
				IScmChangelist scmChangelist = scmClient.getChangelist(changelistScmId, new NullProgressMonitor());
				if (scmChangelist == null) {
					throw new ServiceException(scmSystem.getSubmittedAtomicChangelistsText() + " " + changelistScmId + " does not exist in this " + scmSystem.getName() + " server.");
				}
				// Pending changelists are refused unless they are a P4Changelist with shelved
				// files and no local files. Each refusal names the changelist and points to the
				// client-side tools.
				if (scmChangelist.isPending()) {
					if (scmChangelist instanceof P4Changelist) {
						P4Changelist change = (P4Changelist)scmChangelist;
						if (!change.hasShelvedFiles()) {
							throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in and it does not contain any shelved files, " +
									"so you cannot upload it from this web interface.\nTry using one of the " + Product.current.getProductName() + " client-side tools.");
						}
						if (change.hasLocalFiles()) {
							throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in and contains local files, " +
									"so you cannot upload it from this web interface.\nTry using one of the " + Product.current.getProductName() + " client-side tools.");
						}
					} else {
						throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in, so you cannot upload it from this web interface.\n" +
								"Try using one of the " + Product.current.getProductName() + " client-side tools.");
					}
				}
				scmChangelists.add(scmChangelist);
			}
		} catch (ScmCommunicationException e) {
			throw new ServiceException(e);
		} catch (ScmConfigurationException e) {
			throw new ServiceException(e);
		}
		// Ownership is checked only when the configuration enforces access permission and the
		// product can restrict review content. Authors are compared with the login ignoring case,
		// and all offending ids are listed in one error.
		if (scmConfig.isEnforceAccessPermission() && Product.getFeatures().canRestrictAccessToReviewContent()) {
			final String login = currentUser.getLogin();
			final List<String> changelistsDontBelong = Lists.newArrayList();
			for (IScmChangelist change : scmChangelists) {
				if (!login.equalsIgnoreCase(change.getCommitInfo().getAuthor())) {
					changelistsDontBelong.add(change.getCommitInfo().getAtomicTransactionId());
				}
			}
			if (changelistsDontBelong.size() > 0) {
				throw new ServiceException("The following " + scmSystem.getSubmittedAtomicChangelistsText() + " can't be uploaded because " + login + " is not the owner:\n" + Joiner.on(", ").join(changelistsDontBelong));
			}
		}
		// On a failure midway, changelists already created are deleted in reverse creation order
		// and none is attached. For example, with three changelists where the second throws
		// IOException, the first is deleted and ServiceRuntimeException is thrown.
		final LinkedList<Changelist> uploadedChangelists = Lists.newLinkedList();
		ServiceException serviceException = null;
		ServiceRuntimeException serviceRuntimeException = null;
		try {
			for (IScmChangelist scmChangelist : scmChangelists) {
				Scm scm = engine.scmByAtomicChange(scmChangelist);
				Changelist changelist = scm.uploadChangelist(scmChangelist, new NullProgressMonitor());
				uploadedChangelists.add(changelist);
			}
		} catch (ScmEmptyChangelistException e) {
			serviceException = new ServiceException(e);
		} catch (ScmCommunicationException e) {
			serviceRuntimeException = new ServiceRuntimeException(e);
		} catch (DataModelException e) {
			serviceException = new ServiceException(e);
		} catch (IOException e) {
			serviceRuntimeException = new ServiceRuntimeException(e);
		} finally {
			// Uploaded changelists are attached only when no caught failure was recorded.
			// ServiceException is thrown in preference to ServiceRuntimeException, though one run
			// sets at most one of them.
			if (serviceRuntimeException == null && serviceException == null) {
				for (Changelist changelist : uploadedChangelists) {
					review.addChangelist(changelist, currentUser);
				}
			} else {
				for (Changelist toDelete : Lists.reverse(uploadedChangelists)) {
					toDelete.delete();
				}
				if (serviceException != null) {
					throw serviceException;
				} else {
					throw serviceRuntimeException;
				}
			}
		}
	}

	/**
	 * The feature check runs after the upload-permission check. The string must parse as a
	 * java.net.URL and is stored as URL.toString() returns it, with no upload comment.
	 */
	@Override
	public void uploadURL(int reviewId, String inputUrl) throws ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
		final Review review = requireUploadToReview(reviewId);
		if(!Product.getFeatures().supportsAttachUrl()){
			throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
		}
		URL url;
		try {
			url = new URL(inputUrl);
		} catch (MalformedURLException e) {
			throw new ServiceException(inputUrl + " is not a valid URL.");
		}
		String uploadComment = null;
		Workflow.addURLs(currentUser, review, ImmutableList.of(url.toString()), uploadComment);
	}

	/**
	 * Decides whether comments count as discussion. DOCUMENT_CONVERSION comments are skipped, and
	 * any type other than FILE_ANNOTATION counts at once. Otherwise the text of the last file
	 * annotation decides: annotations "note" then "" give false. A null or empty list, or one
	 * holding only conversion comments, gives false.
	 */
	private boolean hasValuableComments(List<Comment> comments){
		if(comments == null || comments.isEmpty()) return false;
		String notesText = null;
		for (Comment comment : comments){
			if (comment.getType() == CommentType.DOCUMENT_CONVERSION){
				continue;
			}
			if (comment.getType() != CommentType.FILE_ANNOTATION){
				return true;
			}
			notesText = comment.getText();
		}

		return (!StringUtils.isEmpty(notesText));
	}

	/**
	 * Every changelist is checked before any is removed. The first one with discussion stops the
	 * loop and the call throws, so either all are removed or none. The set's iteration order
	 * decides which changelist is checked first.
	 */
	@Override
	public void removeChangelists(int reviewId, Set<Integer> changelistIds) throws ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
		Review review = requireUploadToReview(reviewId);
		boolean hasChatted = false;
		List<Changelist> changelists = Lists.newArrayList();
		for(int changelistId : changelistIds){
			final Changelist changelist = engine.loadEngineObjectById(Changelist.class, changelistId);
			List<Comment> commentsForVersions = review.getCommentsForVersions(changelist.getVersions());
			hasChatted = hasValuableComments(commentsForVersions);
			if(hasChatted) break;
			changelists.add(changelist);
		}
		if(!hasChatted) {
			for(Changelist changelist : changelists) {
				review.removeChangelist(changelist, currentUser);
			}
		}else {
			throw new ServiceException("Cannot remove changelists because one or more have comments.");
		}
	}

	@Override
	public void setReviewTitle(int reviewId, String title) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
		Review review = requireReviewCanModifyGeneralInfo(reviewId);
		// The title must have between 1 and 255 characters, and a null or empty title is refused.
		if (Strings.isNullOrEmpty(title) || title.length() > 255) {
			throw new ServiceRuntimeException("Invalid review title, the title cannot be null or over " +
					"255characters long.");
		}
		review.setTitle(title);
	}

	/**
	 * The review returned by the check is not kept. The inherited updateReviewCustomFields reloads
	 * the review by id and writes the field.
	 */
	@Override
	public void setReviewCustomField(int reviewId, CustomField customField) throws ReviewAccessException,
			ReviewDoesNotExistException, ServiceException {
		requireReviewCanModifyGeneralInfo(reviewId);
		updateReviewCustomFields(reviewId, ArrayLists.singletonArrayList(customField));
	}

	@Override
	public void setReviewDeadLine(int reviewId, Date deadLine) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
		Review review  = requireReviewCanModifyGeneralInfo(reviewId);
		// A null deadline is refused, so a deadline cannot be cleared through this call.
		if(deadLine == null) throw new ServiceRuntimeException("Deadline cannot be null");
		review.setDeadline(deadLine);
	}

	@Override
	public void setReviewAccess(int reviewId, ReviewAccess access) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
		Review review = requireReviewCanModifyGeneralInfo(reviewId);
		if(access == null) throw new ServiceRuntimeException("Review access cannot be null");
		review.setReviewAccess(access);
	}

	@Override
	public void setReviewRestrictUpload(int reviewId, boolean restrictUpload) throws ReviewAccessException,
			ReviewDoesNotExistException, ServiceException {
		Review review = requireReviewCanModifyGeneralInfo(reviewId);
		review.setUploadRestricted(restrictUpload);
	}

	@Override
	public ArrayList<IReviewTemplate> getTemplateList(String guid, int reviewId) throws ServiceException {
		List<IReviewTemplate> templates = Lists.newArrayList(getCommonClientApi().getReviewTemplates(guid, reviewId));
		return Lists.newArrayList(Iterables.filter(templates, new Predicate<IReviewTemplate>() {
			@Override public boolean apply(IReviewTemplate reviewTemplate) {
				return reviewTemplate.isActive();
			}
		}));
	}

	/**
	 * Needs participant rights and general-info rights, and a general-info refusal is thrown as
	 * plain RuntimeException. Only an existing, active template is accepted.
	 */
	@Override
	public void setReviewTemplate(int reviewId, int templateId) throws ReviewAccessException,
			ReviewDoesNotExistException, ServiceException {
		Review review = requireReviewCanModifyParticipants(reviewId);
		String whyCanNotModify = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);
		if(!StringUtils.isEmpty(whyCanNotModify)) throw new RuntimeException(whyCanNotModify);
		ReviewTemplate template = engine.reviewTemplateById(templateId);
		if(template == null || !template.isActive()) {
			throw new ServiceException("An enabled template with id '" + templateId + "' does not exist.");
		}
		review.setTemplate(template, currentUser);
	}

	/**
	 * The group must exist, be active and not be reporting-only. The template is then replaced
	 * with the group's default template, or with the current user's default when the group has
	 * none.
	 */
	@Override
	public void setReviewGroup(int reviewId, String guid) throws ReviewAccessException, ReviewDoesNotExistException,
			ServiceException {
		Review review = requireReviewCanModifyGeneralInfo(reviewId);
		GroupDescription group = engine.groupByGuid(guid);
		if (group != null && group.isActive() && !group.isReportingOnly()){
			review.setGroup(group);
			ReviewTemplate defaultTemplate = group.getDefaultReviewTemplate();
			if(defaultTemplate == null) defaultTemplate  = currentUser.getDefaultTemplate();
			review.setTemplate(defaultTemplate, currentUser);
		}
		else {
			throw new ServiceException("Invalid GUID " + guid);
		}
	}

	/**
	 * The checklist must be one of the template's checklists. The review must keep at least one
	 * checklist, so removal is refused while it has fewer than two; with exactly one, the call
	 * fails.
	 */
	@Override
	public void removeReviewChecklist(int reviewId, int checklistId) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
		Review review = requireReview(reviewId);
		String whyCanNotModify = review.whyIsNotAllowedToModifyChecklist(currentUser);
		if(!StringUtils.isEmpty(whyCanNotModify)) throw new RuntimeException(whyCanNotModify);
		Checklist checklist = engine.checklistById(checklistId);
		if(checklist != null && review.getTemplate().getChecklists().contains(checklist)) {
			if(review.getChecklists().size() < 2) throw new ServiceException("Can't remove last checklist '"
					+ checklistId + "' in review " + reviewId );
			review.removeChecklist(checklist,currentUser);
		}
		else throw new ServiceException("Checklist with id '" + checklistId + "' does not exist in review " +
				reviewId);
	}

	/**
	 * Same checks as removal, without the minimum-count rule.
	 */
	@Override
	public void addReviewChecklist(int reviewId, int checklistId) throws ReviewAccessException, ReviewDoesNotExistException,
		   	ServiceException {
		Review review = requireReview(reviewId);
		String whyCanNotModify = review.whyIsNotAllowedToModifyChecklist(currentUser);
		if(!StringUtils.isEmpty(whyCanNotModify)) throw new RuntimeException(whyCanNotModify);
		Checklist checklist = engine.checklistById(checklistId);
		if(checklist != null && review.getTemplate().getChecklists().contains(checklist)) {
			review.addChecklist(checklist, currentUser);
		}
		else throw new ServiceException("Checklist with id '" + checklistId + "' does not exist in review " + reviewId);	
	}

	/**
	 * Changes an item's status through Workflow. The item must belong to this review, otherwise
	 * ServiceRuntimeException is thrown.
	 */
	@Override
	public void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReviewCanModifyChecklist(reviewId);
		ReviewChecklistItem reviewChecklistItem = engine.loadEngineObjectById(ReviewChecklistItem.class, checklistItemId);
		if (reviewId == reviewChecklistItem.getReview().getId()) {
			Workflow.changeChecklistItemStatus(review, currentUser, reviewChecklistItem, status);
		} else {
			throw new ServiceRuntimeException("The checklist item is not associated with this review");
		}
	}
	
	/**
	 * Shared loader for spreadsheet diffs. Both versions are validated and diff-checked, and equal
	 * ids reuse one loaded workbook. The pair is (after, before), and conversion or IO failures
	 * become ServiceException.
	 */
	private Pair<IWorkbook, IWorkbook> requireWorkbooksCanDiff(Review review, int afterVersionId, int beforeVersionId)
			throws ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Version afterVersion = requireVersion(review, afterVersionId);
		Version beforeVersion = requireVersion(review, beforeVersionId);
		assertCanDiff(afterVersion, beforeVersion);
		
		SpreadsheetProvider spreadsheetProvider = engine.getSpreadsheetProvider();
		IWorkbook afterWorkbook;
		IWorkbook beforeWorkbook;
		try {
			afterWorkbook = spreadsheetProvider.loadWorkbook(afterVersion);
			beforeWorkbook = (afterVersionId == beforeVersionId) ? afterWorkbook : spreadsheetProvider.loadWorkbook(beforeVersion);
		}
		catch (BinaryFileConversionException e) { throw new ServiceException("Error converting workbook: " + e.getMessage(), e); }
		catch (IOException e) {throw new ServiceException(e); }
		return Pair.of(afterWorkbook, beforeWorkbook);
	}
	/**
	 * The message starts with the SPREADSHEET_NOT_SUPPORTED_VERSION token, followed by the current
	 * product name.
	 */
	private void checkIfSpreadSheetSupport() throws ServiceRuntimeException {
		if(!Product.getFeatures().supportsSpreadsheetReview()) {
			final String errorMessageForNotEnterprise = "SPREADSHEET_NOT_SUPPORTED_VERSION " + Product.current.getProductName();
			throw new ServiceRuntimeException(errorMessageForNotEnterprise);
		}
	}

	/**
	 * Checks the spreadsheet feature, loads both workbooks and builds the workbook-level diff.
	 */
	@Override
	public IWorkbookDiff getWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId)
			throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
			ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		checkIfSpreadSheetSupport();
		Review review = requireReview(reviewId);
		Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
		return UnversionedServerDMFactory.newWorkbookDiff(workbooks.getA(), workbooks.getB());
	}
	
	/**
	 * Checks the spreadsheet feature, then builds the sheet pair for the named sheet with the
	 * empty-cell and formula options.
	 */
	@Override
	public Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(int reviewId, int afterVersionId, int beforeVersionId,
			String sheetName, boolean ignoreEmptyCells, boolean evaluateFormulas)
			throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
			ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		checkIfSpreadSheetSupport();
		Review review = requireReview(reviewId);
		Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
		return UnversionedServerDMFactory.newWorksheetDiffs(engine.getSpreadsheetProvider(), workbooks.getA(), workbooks.getB(),
				sheetName, ignoreEmptyCells, evaluateFormulas);
	}
	
	/**
	 * versionId must equal one of the compared ids. The matching workbook is passed as an extra
	 * argument to select one side of the comparison.
	 */
	@Override
	public IWorksheetDiff getWorksheetDiff(int reviewId, int afterVersionId, int beforeVersionId, int versionId,
			String sheetCodeName, boolean ignoreEmptyCells, boolean evaluateFormulas)
			throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
			ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Preconditions.checkArgument(versionId == afterVersionId || versionId == beforeVersionId);

		Review review = requireReview(reviewId);
		Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);

		IWorkbook afterWorkbook = workbooks.getA();
		IWorkbook beforeWorkbook = workbooks.getB();

		return UnversionedServerDMFactory.newWorksheetDiff(engine.getSpreadsheetProvider(), afterWorkbook, beforeWorkbook, sheetCodeName,
				(versionId == afterVersionId) ? afterWorkbook : beforeWorkbook, ignoreEmptyCells, evaluateFormulas);
	}

	/**
	 * Loads both workbooks and passes them to the spreadsheet provider with their version ids. The
	 * starting locator, bound and direction go through unchanged.
	 */
	@Override
	public QualifiedLocator findNextWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId,
			boolean ignoreEmptyCells, boolean evaluateFormulas, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward)
			throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
			ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
		Review review = requireReview(reviewId);

		Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
		IWorkbook afterWorkbook = workbooks.getA();
		IWorkbook beforeWorkbook = workbooks.getB();

		return engine.getSpreadsheetProvider().findNextDiff(afterVersionId, afterWorkbook, beforeVersionId, beforeWorkbook,
				ignoreEmptyCells, evaluateFormulas, relativeTo, bound, forward);
	}

	/**
	 * Document counterpart of findNextWorkbookDiff. As elsewhere, the before map goes first, and
	 * the after version id is passed as well.
	 */
	@Override
	public QualifiedLocator findNextDocumentDiff(int reviewId, int afterVersionId, int beforeVersionId,
			QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward) throws ServiceRuntimeException,
			ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException,
			ReviewFileContentAccessException, VersionContentNotAvailableException {
		Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);
		return ServerDMFactory.getDocDiffRelativeTo(engine.getDocumentProvider(), maps.getB(), maps.getA(), relativeTo, bound, forward, afterVersionId);
	}

	/**
	 * Any failure becomes ServiceRuntimeException carrying only the original message.
	 */
	@Override
	public String getVMOption(String vmoption) throws ServiceRuntimeException {
		try {
			return engine.getVmOption(vmoption);
		} catch (Exception exception) {
			throw new ServiceRuntimeException(exception.getMessage());
		}
	}
	
	/**
	 * Validates the review and creator, limits subject and location to 255 characters and parses
	 * the dates. The iCal model is serialized to JSON for each notification. The creator gets one
	 * copy with the cc list joined by ";", and each other listed user gets one without cc. Every
	 * failure, a missing review included, becomes ServiceRuntimeException.
	 */
	@Override
	public void sendICal(int reviewId, int creatorId, String subject, String location, 
			String startDateStr, String endDateStr, boolean allDayEvent, Set<Integer> userIds, Set<String> ccList, String description) throws ServiceRuntimeException {
		try {
			final Review review = requireReview(reviewId);
			final User creator = requireUser(creatorId);
			if(subject != null && subject.length() > 255) throw new IllegalArgumentException("Subject is longer than 255");
			if(location != null && location.length() > 255) throw new IllegalArgumentException("Location is longer than 255");
			NotificationICal iCalModel = new NotificationICal();
			iCalModel.setReviewId(reviewId);
			iCalModel.setCreatorId(creatorId);
			iCalModel.setSubject(subject);
			iCalModel.setLocation(location);
			iCalModel.setStartDate(iCalDateFormat.parse(startDateStr));
			// All-day events store no end date, and endDateStr is not parsed for them.
			if(!allDayEvent) {
				iCalModel.setEndDate(iCalDateFormat.parse(endDateStr));
			}
			iCalModel.setUserIds(userIds);
			iCalModel.setCcList(ccList);
			ObjectMapper mapper = new ObjectMapper();
			//CC all the people for the creator
			engine.notificationCreate(creator, creator, null, review, subject, 
					mapper.writeValueAsString(iCalModel), description, 0, true, 
					StringUtils.join(ccList, ";"));
			//Only send to addr in the TO field for each invitee
			for(Integer userId : userIds) {
				final User user = requireUser(userId);
				// A creator who also appears in userIds is skipped here, since the copy above
				// already went to them.
				if(!user.equals(creator)) {
					engine.notificationCreate(creator, user, null, review, subject, 
							mapper.writeValueAsString(iCalModel), description, 0, true, null);
				}
			}
		} catch (Exception e) {
			throw new ServiceRuntimeException("Got exception trying to send iCal event: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the title and message from the LIST_CALENDAR_INVITE template for the given user.
	 * Every failure is wrapped in ServiceRuntimeException.
	 */
	@Override
	public Pair<String, String> getICalTitleAndMessage(int reviewId, int userId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException {
		try {
			final Review review = requireReview(reviewId);
			final User user = requireUser(userId);
			final NotificationTemplate.TemplateType calendarTemplateType = NotificationTemplate.TemplateType.LIST_CALENDAR_INVITE;
			return NotificationMessageFactory.getTitleAndMessage(engine, review, null, user, null, calendarTemplateType);
		} catch (Exception e) {
			throw new ServiceRuntimeException("Got exception trying to get iCal title and message: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns three fixed keys: GROUP_NAME, TEMPLATE_NAME and RESTRICT_ACCESS. A value is "N/A"
	 * when the group, template or access setting is null.
	 */
	@Override
	public HashMap<String, String> getReviewGeneralInfo(int reviewId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException {
		final Review review = requireReview(reviewId);
		final HashMap<String, String> reviewGeneralInfo = new HashMap<String, String>();
		final GroupDescription group = review.getGroup();
		final String groupName = (group == null) ? "N/A" : group.getDisplayName();
		reviewGeneralInfo.put("GROUP_NAME", groupName);
		final ReviewTemplate template = review.getTemplate();
		final String templateName = (template == null) ? "N/A" : template.getDisplayName();
		reviewGeneralInfo.put("TEMPLATE_NAME", templateName);
		final ReviewAccess reviewAccess = review.getReviewAccess();
		final String reviewAccessName = (reviewAccess == null) ? "N/A" : reviewAccess.getDisplayName();
		reviewGeneralInfo.put("RESTRICT_ACCESS", reviewAccessName);
		return reviewGeneralInfo;
	}

	/**
	 * Only content access to the source review is checked here. The copy and its options are left
	 * to copyReview.
	 */
	@Override
	public Integer doCopyReview(int reviewId, int userId, String reviewTitle, boolean copyParticipant, boolean copyCustomFields,
			boolean copyParticipantCustomFields, boolean copyMaterials, boolean copyRemoteSystemLinks, boolean copySubscriptions)
			throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException {
		requireReview(reviewId);
		int targetReviewId = engine.copyReview(reviewId, userId, reviewTitle, copyParticipant, copyCustomFields,
				copyParticipantCustomFields, copyMaterials, copyRemoteSystemLinks, copySubscriptions);
		
		return targetReviewId;
	}

	/**
	 * versionsId is treated as the set of versions that should end up hidden. Returns "" on
	 * success, the admin message when hiding is not allowed, or CANNOT_BE_HIDDEN when a listed
	 * file has conversations; the other listed files are still hidden.
	 */
	@Override
	public String hideVersions(Set<Integer> versionsId, int reviewId) throws ServiceRuntimeException, ReviewDoesNotExistException,
			ReviewAccessException {
		String FORBIDDEN_DUE_TO_ADMIN_SETTINGS = "Hiding files functionality is restricted due to the admin config settings";
		String CANNOT_BE_HIDDEN = "You have selected files that have comments. Files with comments cannot be hidden.";
		Review review = requireReview(reviewId);
		String responseMessage = "";
		if(!engine.checkIfAllowedToHideFiles(review, currentUser)) {
			LOG.info(FORBIDDEN_DUE_TO_ADMIN_SETTINGS);
			return FORBIDDEN_DUE_TO_ADMIN_SETTINGS;
		}

		// Hide and unhide notes are added as overall comments to one conversation found or created
		// at review level.
		Conversation conversation = review.getEngine().conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
		Set<Integer> hiddenPreviousVersions = new HashSet<>();
		for(int id: versionsId) {
			Version version = engine.loadEngineObjectById(Version.class, id);
			// A listed version is skipped when it is unknown, not accepted by the review, or
			// already hidden.
			if(version != null && review.validateVersion(version) != null && !version.isHidden()) {
				if(review.getConversations().getThreadsForVersion(version).size() == 0) {
					version.setHidden(true);
					// Hiding a version also hides its whole predecessor chain, and those ids are
					// remembered. For example, hiding C with predecessors B and A hides all three
					// and stores B and A.
					for (Version prevVersion = version.getPreviousVersion(); prevVersion != null; prevVersion = prevVersion.getPreviousVersion()) {
						prevVersion.setHidden(true);
						hiddenPreviousVersions.add(prevVersion.getId());
					}
					Workflow.addComment(review, currentUser, null, OverallLocator.INSTANCE, "File: " + version.getFilePath() + " was hidden", conversation);
				} else {
					LOG.info("Version " + version.getFilePath() + " contains conversation, it is forbidden to hide files with the conversations");
					responseMessage = CANNOT_BE_HIDDEN;
				}
			}
		}

		// A hidden version that is neither listed nor remembered as a predecessor above is
		// unhidden, together with its predecessor chain, and an unhide note is added.
		for (Version version: review.getAllVersions()) {
			if(!versionsId.contains(version.getId()) && !hiddenPreviousVersions.contains(version.getId()) && version.isHidden()) {
				version.setHidden(false);
				for (Version prevVersion = version.getPreviousVersion(); prevVersion != null; prevVersion = prevVersion.getPreviousVersion()) {
					prevVersion.setHidden(false);
				}
				Workflow.addComment(review, currentUser, null, OverallLocator.INSTANCE, "File: " + version.getFilePath() + " was unhidden", conversation);
			}
		}
		return responseMessage;
	}

	/**
	 * Fetches at most 1000 WORKITEM remote systems and keeps those with integration enabled.
	 */
	@Override
	public ArrayList<IRemoteSystem> getWorkItemRemoteSystems() {
		List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(1000, null, null, RemoteSystemType.WORKITEM.name());
		ArrayList<IRemoteSystem> workItemRemoteSystems = new ArrayList<>(remoteSystems.size());
		for (RemoteSystem remoteSystem : remoteSystems) {
			if (remoteSystem.isIntegrationEnabled()) {
				workItemRemoteSystems.add(new DMRemoteSystem(remoteSystem.getId(),
						remoteSystem.getTitle(), remoteSystem.getType()));
			}
		}
		return workItemRemoteSystems;
	}

	/**
	 * Adds a work item link. The user given by userId must be allowed to take part, and the remote
	 * system must exist and be active. The same reference on the same system and review is
	 * refused, and only work-item configurations are accepted. Processor failures are wrapped in
	 * ServiceException.
	 */
	@Override
	public void remoteSystemItemAdd(int reviewId, int userId, int remoteSystemId, String ref) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReview(reviewId);
		User user = requireUser(userId);
		if (!review.isAllowedToParticipate(user)) {
			final String errorMessage = String.format(USER_NOT_ALLOWED_TO_PARTICIPATE_IN_REVIEW_PATTERN, user.getDisplayName(),
					review.getId());
			throw new ServiceException(errorMessage);
		}
		RemoteSystem rs = engine.loadById(RemoteSystemData.class, remoteSystemId);
		if (rs == null || !rs.isActive()) {
			String errorMessage = String.format("Remote system with ID %d does not exist.", remoteSystemId);
			throw new ServiceException(errorMessage);
		}

		// A limit of 1 is enough, since one existing match is all it takes to refuse the add.
		List<RemoteSystemReviewRelation> remoteSystemReviewRelations = engine.remoteSystemReviewRelationFind(1, reviewId, null, remoteSystemId, ref, null, null);
		if (!remoteSystemReviewRelations.isEmpty()) {
			String errorMessage = String.format("Remote system item with reference '%s' and remote system ID %d already exists.", ref, remoteSystemId);
			throw new ServiceException(errorMessage);
		}

		RemoteSystemConfig rsConfig = rs.getJsonConfig();
		if(rsConfig instanceof WorkItemRemoteSystemConfig) {
			try {
				WorkItemProcessor processor = rs.getWorkitemProcessor();
				processor.createWorkItem(review, ref);
			} catch (Exception e) {
				throw new ServiceException(e.getMessage(), e);
			}
		} else {
			throw new ServiceException("Pull request and commit links cannot be added manually");
		}
	}

	/**
	 * The relation must exist and be among this review's relations, so an id from another review
	 * is refused. A processor failure is only logged, and the relation is still deleted. Links
	 * that are not work items are refused.
	 */
	@Override
	public void remoteSystemItemRemove(int reviewId, int userId, int remoteSystemItemId) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
		Review review = requireReview(reviewId);
		User user = requireUser(userId);
		if (!review.isAllowedToParticipate(user)) {
			final String errorMessage = String.format(USER_NOT_ALLOWED_TO_PARTICIPATE_IN_REVIEW_PATTERN, user.getDisplayName(),
					review.getId());
			throw new ServiceException(errorMessage);
		}
		RemoteSystemReviewRelation remoteSystemItem = engine.loadById(RemoteSystemReviewRelationData.class, remoteSystemItemId);
		if (remoteSystemItem == null || engine.remoteSystemReviewRelationFind(0, reviewId, null, null, null, null, null).stream()
				.noneMatch(relation -> relation.getId() == remoteSystemItemId)) {
			String errorMessage = String.format("Remote system item with ID %d does not exist.", remoteSystemItemId);
			throw new ServiceException(errorMessage);
		}

		if(remoteSystemItem.isWorkItem()) {
			try {
				WorkItemProcessor processor = remoteSystemItem.getRemoteSystem().getWorkitemProcessor();
				processor.removeWorkItem(remoteSystemItem);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			remoteSystemItem.delete();
		} else {
			throw new ServiceException("Pull request and commit links cannot be removed from reviews.");
		}
	}

	/**
	 * A missing item or remote system raises ServiceException. Failures while refreshing the
	 * status are only logged.
	 */
	@Override
	public void remoteSystemItemRefresh(int remoteSystemItemId) {
		RemoteSystemReviewRelation remoteSystemItem = engine.loadById(RemoteSystemReviewRelationData.class, remoteSystemItemId);
		if (remoteSystemItem == null) {
			String errorMessage = String.format("Remote system item with ID %d does not exist.", remoteSystemItemId);
			throw new ServiceException(errorMessage);
		}
		RemoteSystem rs = remoteSystemItem.getRemoteSystem();
		if (rs == null) {
			String errorMessage = String.format("Remote system with ID %d does not exist.", remoteSystemItem.getRemoteSystemId());
			throw new ServiceException(errorMessage);
		}

		try {
			RemoteSystemItemService remoteSystemItemService = new RemoteSystemItemService(remoteSystemItem);
			remoteSystemItemService.refreshRemoteSystemItemStatus();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Any failure is reduced to a fixed message, with ": server unreachable" added for
	 * ConnectException. The original exception is not attached.
	 */
	@Override
	public String createExternalDefect(IExternalIssueData externalIssueData) throws ServiceRuntimeException {
		RemoteSystem rs = engine.loadById(RemoteSystemData.class, externalIssueData.getRemoteSystemId());
		if (rs == null) {
			String errorMessage = String.format("Remote system with ID %d does not exist.", externalIssueData.getRemoteSystemId());
			throw new ServiceException(errorMessage);
		}

		try {
			WorkItemProcessor processor = rs.getWorkitemProcessor();
			return processor.createExternalDefect(engine, externalIssueData);
		} catch (Exception e) {
			String msg = "Cannot create JIRA issue";
			if (e instanceof ConnectException) {
				msg += ": server unreachable";
			}
			throw new ServiceException(msg);
		}
	}

	/**
	 * Returns null when the template has remote-system links off, when it has no related remote
	 * system, or when JIRA metadata cannot be fetched. Only the first template relation is used,
	 * and the project list is filled only for systems whose token is JIRA.
	 */
	@Override
	public IExternalIssueInfo getRemoteSystemExternalIssueInfo(int defectId) throws ReviewDoesNotExistException, ReviewAccessException {
		Defect defect = engine.loadDefectById(defectId);
		if (defect == null) {
			throw new ServiceException("Cannot find defect with id=" + defectId);
		}
		Review review = requireReview(defect.getReviewId());
		ReviewTemplate template = review.getTemplate();
		if(!template.isRemoteSystemLinksEnabled()) {
			return null;
		}
		List<RemoteSystemReviewTemplateRelation> remoteSystemReviewTemplateRelations = review.getEngine().getRemoteSystemReviewTemplateRelations(0,
				template.getId(), null, true);
		if (!remoteSystemReviewTemplateRelations.isEmpty()) {
			RemoteSystemReviewTemplateRelation relation = remoteSystemReviewTemplateRelations.get(0);
			RemoteSystem remoteSystem = review.getEngine().loadEngineObjectById(RemoteSystem.class, relation.getRemoteSystemId());

			List<IExternalIssueProjectInfo> projects = new ArrayList<>();
			if (RemoteSystemToken.JIRA.name().equals(remoteSystem.getToken())) {
				// Issue metadata is cached by remote system id in an engine-wide cache. On a miss
				// it is fetched for the configured projects and stored. An IOException is logged,
				// nothing is cached and null is returned.
				Cache<Integer, RemoteSystemIssueMeta> remoteSystemIssueMetaCache = Engine.getRemoteSystemIssueMetaCache();
				RemoteSystemIssueMeta issueMeta;
				RemoteSystemIssueMeta cachedIssueMeta = remoteSystemIssueMetaCache.getIfPresent(remoteSystem.getId());

				if (cachedIssueMeta != null) {
					issueMeta = cachedIssueMeta;
				} else {
					JiraConfigJson config = (JiraConfigJson) remoteSystem.getJsonConfig();
					JiraApi api = JiraApi.build(config.getUsername(), config.getPassword(), config.getCleanUrl());

					try {
						issueMeta = api.getIssueMeta(config.getProjects());
						remoteSystemIssueMetaCache.put(remoteSystem.getId(), issueMeta);
					} catch (IOException e) {
						LOG.error("JIRA server " + config.getCleanUrl() + " is unreachable");
						return null;
					}
				}
				projects = JiraDMTransformer.transform((JiraIssueMeta) issueMeta);
			}
			return ServerDMFactory.newDmExternalIssueMeta(relation, projects);
		}

		return null;
	}

	/**
	 * Returns an empty DMPullRequestInfo when the review has open defects or at least two
	 * unfinished reviewer assignments. skip(1).findAny() finds something only when a second such
	 * assignment exists. Otherwise the first PR relation with a PR configuration supplies the
	 * merge info, and errors are logged.
	 */
	@Override
	public IPullRequestInfo getPullRequestInfoForMerge(int reviewId) {
		Review review = engine.loadEngineObjectById(Review.class, reviewId);
		if (review != null && review.hasOpenDefects()) {
			return new DMPullRequestInfo();
		}
		if (review != null && review.getAllAssignments().stream()
				.filter(assignment -> assignment.getRole().isReviewer() && !assignment.getState().isCompleted())
				.skip(1).findAny().isPresent()) {
			return new DMPullRequestInfo();
		}
		try {
			List<RemoteSystemReviewRelation> reviewRelations = engine.remoteSystemReviewRelationFind(0, reviewId, null, null, null, null, RemoteSystemReviewRelation.Type.PR.name());
			if (!reviewRelations.isEmpty()) {
				 RemoteSystemReviewRelation reviewRelation = reviewRelations.get(0);
				 RemoteSystemConfig rsConfig = reviewRelation.getRemoteSystem().getJsonConfig();
				 if (rsConfig instanceof PrRemoteSystemConfig)
				 	return reviewRelation.getRemoteSystem().getService().getPullRequestInfoForMerge(reviewRelation.getRemoteId());
			}
		} catch (Exception e) {
			LOG.error(e, e);
		}
		return new DMPullRequestInfo();
	}

	/**
	 * Same PR relation lookup as the merge case, without the defect and reviewer checks.
	 */
	@Override
	public IPullRequestInfo getPullRequestInfoForClose(int reviewId) {
		try {
			List<RemoteSystemReviewRelation> reviewRelations = engine.remoteSystemReviewRelationFind(0, reviewId, null, null, null, null, RemoteSystemReviewRelation.Type.PR.name());
			if (!reviewRelations.isEmpty()) {
				RemoteSystemReviewRelation reviewRelation = reviewRelations.get(0);
				RemoteSystemConfig rsConfig = reviewRelation.getRemoteSystem().getJsonConfig();
				if (rsConfig instanceof PrRemoteSystemConfig)
				return reviewRelation.getRemoteSystem().getService().getPullRequestInfoForClose(reviewRelation.getRemoteId());
			}
		} catch (Exception e) {
			LOG.error(e, e);
		}
		return new DMPullRequestInfo();
	}

	/**
	 * Keeps the order of the user's recent list. Reviews that are missing or fail the current
	 * user's access check are removed from that user's recent list instead of being returned.
	 */
	@Override
	public Map<Integer, String> getRecentReviewInfo(int userId) throws ServiceException {
		final User user = requireUser(userId);
		Map<Integer, String> recentReviewInfo = new LinkedHashMap<>();
		final List<Integer> recentReviewIds = user.getRecentReviewIds();

		for (int curReviewId : recentReviewIds) {
			try {
				final Review review = requireReview(curReviewId);
				recentReviewInfo.put(review.getId(), review.getTitle());
			} catch (ReviewDoesNotExistException | ReviewAccessException e) {
				user.removeRecentReviewId(curReviewId);
			}
		}

		return recentReviewInfo;
	}

	@Override
	public void addUserDashboardColumn(int userId, String columnTitle) throws ServiceRuntimeException {
		User user = requireUser(userId);
		user.addDashboardColumn(columnTitle);
	}

	@Override
	public void removeUserDashboardColumn(int userId, String columnTitle) throws ServiceRuntimeException {
		User user = requireUser(userId);
		user.removeDashboardColumn(columnTitle);
	}

	/**
	 * Returns the default theme's RPC form, or null when no default theme exists.
	 */
	@Override
	public IWebUITheme getDefaultWebUITheme() throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		final IWebUITheme defaultTheme = webUIThemesManager.getDefaultTheme();
		if(defaultTheme != null) {
			return defaultTheme.getRpcThis();
		}
		return null;
	}

	/**
	 * Returns null when no user is bound or when the user has no theme.
	 */
	@Override
	public IWebUITheme getWebUITheme() throws ServiceRuntimeException {
		if (currentUser != null) {
			IWebUITheme webUITheme = currentUser.getWebUITheme();
			if (webUITheme != null) {
				return webUITheme.getRpcThis();
			}
		}
		return null;
	}

	/**
	 * Sorts the manager's list in place: built-in themes first, then by title with
	 * String.compareTo. The comparison is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	@Override
	public List<IWebUITheme> enumWebUIThemes() throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		final List<IWebUITheme> themes = webUIThemesManager.enumThemes();
		Collections.sort(themes, new Comparator<IWebUITheme>() {
			@Override
			public int compare(IWebUITheme theme1, IWebUITheme theme2) {
				if (theme1.isBuiltIn() && !theme2.isBuiltIn()) {
					return -1;
				} else if (!theme1.isBuiltIn() && theme2.isBuiltIn()) {
					return 1;
				} else {
					final String theme1Title = theme1.getTitle();
					final String theme2Title = theme2.getTitle();
					return theme1Title.compareTo(theme2Title);
				}
			}
		});
		List<IWebUITheme> result = new ArrayList<IWebUITheme>(themes.size());
		for (IWebUITheme theme: themes) {
			result.add(theme.getRpcThis());
		}
		return result;
	}

	@Override
	public IWebUITheme createWebUITheme(String title, String description, IWebUITheme copyFrom) throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		final IWebUITheme theme = webUIThemesManager.createTheme(title, description, copyFrom);
		return theme.getRpcThis();
	}


	/**
	 * Built-in themes are refused. Other themes are deleted by the manager, which also supplies
	 * the result.
	 */
	@Override
	public boolean deleteWebUITheme(String themeGuid) throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		final IWebUITheme theme = webUIThemesManager.getTheme(themeGuid);
		if(theme.isBuiltIn()) {
			throw new ServiceException("Built-in theme cannot be deleted.");
		}
		return webUIThemesManager.deleteTheme(themeGuid);
	}

	/**
	 * Themes are saved one at a time, so a failure leaves the earlier ones saved.
	 */
	@Override
	public void saveWebUIThemes(Set<IWebUITheme> themes) throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		for(IWebUITheme theme : themes) {
			webUIThemesManager.saveTheme(theme);
		}
	}

	@Override
	public void restoreBuiltInWebUIThemes() throws ServiceRuntimeException {
		final IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		webUIThemesManager.restoreBuiltInThemes();
	}

	@Override
	public SearchSettings getSearchSettings() {
		final ISearchManager searchManager = engine.getSearchManager();
		return searchManager.getSearchSettings();
	}

	/**
	 * The error text is ERROR_APPLY_SEARCH_SETTINGS, then the exception message, then the cause's
	 * message on a new line when there is a cause. The original exception is not attached.
	 */
	@Override
	public void applySearchSettings(SearchSettings searchSettings) throws ServiceException {
		try {
			final ISearchManager searchManager = engine.getSearchManager();
			searchManager.applySearchSettings(searchSettings);
		} catch (Exception e) {
			final Throwable cause = e.getCause();
			final StringBuilder errorMessage = new StringBuilder(ERROR_APPLY_SEARCH_SETTINGS);
			errorMessage.append(e.getMessage());
			if (cause != null) {
				errorMessage.append("\n");
				errorMessage.append(cause.getMessage());
			}
			throw new ServiceException(errorMessage.toString());
		}
	}

	/**
	 * A null init manager raises ServiceException instead of returning null.
	 */
	@Override
	public ArrayList<ProductInfo> getProductList() throws ServiceException {
		ArrayList<ProductInfo> items = null;
		final IInitManager initManager = engine.getInitManager();
		if (initManager != null) {
			items = initManager.getProductItems();
		} else {
			throw new ServiceException(
					"Unable to retrieve product type information from the server. Please try again later or contact support");
		}
		return items;
	}

	@Override
	public void activateProductFirstRun(String productToken, String licenseCode) throws ServiceException {
		final IInitManager initManager = engine.getInitManager();
		if (initManager != null) {
			initManager.activateProductFirstRun(productToken, licenseCode);
		} else {
			throw new ServiceException(
					"Unable to activate product. Server is unavailable. Please try again later or contact support");
		}
	}

	@Override
	public String getInitializeDriftJavaScript() throws ServiceRuntimeException {
		try {
			return engine.getDriftJavaScriptContent();
		} catch (Exception exception) {
			throw new ServiceRuntimeException(exception.getMessage());
		}
	}

	/**
	 * Returns an empty string when statistic collection is disabled.
	 */
	@Override public String getInitializeMixPanelJavaScript() throws ServiceRuntimeException {
		return StatisticCollectionSystemHelper.isStatisticCollectionSystemEnabled() ? MixPanelStatisticCollectionSystemHelper
				.getInitializeScript() : "";
	}

	/**
	 * Maps the three known names to LogoType. Any other name returns "" without calling the image
	 * manager. Every failure, a missing manager or a null name included, becomes
	 * ServiceRuntimeException carrying only the message.
	 */
	@Override
	public String getLogoImageBase64(String logoType, boolean displaySettings) throws ServiceRuntimeException {
		final String IMAGE_MANAGER_GET_EXCEPTION = "Can't get imageManager";
		try {
			final IImageManager imageManager = getEngine().getImageManager();
			if (imageManager == null) {
				throw new ServiceRuntimeException(IMAGE_MANAGER_GET_EXCEPTION);
			} else {
				LogoType logoTypeEnum;
				switch (logoType) {
					case "LOGIN_LOGO":
						logoTypeEnum = LogoType.LOGIN_LOGO;
						break;

					case "CUSTOM_LOGO":
						logoTypeEnum = LogoType.CUSTOM_LOGO;
						break;

					case "NO_LOGO":
						logoTypeEnum = LogoType.NO_LOGO;
						break;

					default:
						return "";
				}
				return imageManager.getLogoImageBase64(logoTypeEnum, displaySettings);
			}
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex.getMessage());
		}
	}

	/**
	 * Action items come from getDashboardData for the bound current user, with active false. The
	 * filter, however, is given the user loaded for userId. Items that pass the filter keep their
	 * dashboard order.
	 */
	@Override
	public List<? extends IUnversionedActionItem> filterCurrentUserActionItems(int userId, String query)
			throws ServiceRuntimeException {
		final User user = requireUser(userId);
		final IDashboardData getDashboardData = getDashboardData(false, false);
		final IActionItemsFilter actionItemsFilter = getEngine().getFilterManager().getActionItemsFilter();
		final List<? extends IUnversionedActionItem> actionItems = getDashboardData.getActionItems();
		final List<IUnversionedActionItem> filteredActionItems = new ArrayList<>();
		for (IUnversionedActionItem actionItem : actionItems) {
			if (actionItemsFilter.filter(query, actionItem, user)) {
				filteredActionItems.add(actionItem);
			}
		}
		return filteredActionItems;
	}

	/**
	 * The server-side services that this class relies on. Each instance gets exactly one delegate
	 * at construction.
	 */
	public interface IServerDelegate {
		public boolean login(String username, String password);
		public String checkPassword(User user, String password);
		public void logout();
		public String resetPassword(User user);
		public void log(ArrayList<AlignedLogRecord> logRecords);
		public void clearLog();
		public String uploadFilesAndGenerateUrlForErrorReport(String userName, String userEmail, Integer reviewId, boolean obfuscate);
		public void initializeServer();
		public void initUser(User user, UserNotInitializedReason reason);

		/**
		 * Renders diffs as HTML. The start lines with numLines select a range, and the full-view
		 * callers pass null for numLines. linesOfInterest comes from context specs, and
		 * skipUnchanged with numLinesContext controls how unchanged lines are collapsed. Callers
		 * wrap IOException in ServiceException.
		 */
		public ColoredSafeHtml buildDiff(Version afterVersion, Version beforeVersion, Charset charset, Diff[] diffs,
				int startCurrLine, int startPrevLine, Integer numLines, List<Integer> linesOfInterest,
				DiffOrientation type, boolean syntaxColoring, boolean wrapLines,
				int tabWidth, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext) throws IOException;
		public ColoredSafeHtml buildTextContent(Version version, Charset charset, boolean syntaxColoring, boolean wrapLines, int tabWidth) throws IOException;
		public String getWhyNotAllowedToAccessFileContent(Version version);
		/**
		 * Records a pending upload keyed by the changelist id. startFileUpload is the only caller
		 * here.
		 */
		public void createSaveChangelistRequest(User user,Review review,Changelist changelist);
		/**
		 * Consulted by endFileUpload and removeVersion before they act on a changelist id.
		 */
		public boolean isValidSaveChangelistRequest(int changelistId);
		/**
		 * Read by getWhyUserNotInitialized for each reason in enum order.
		 */
		public boolean isUserInitStatus(UserNotInitializedReason reason);
		public void setUserInitStatus(UserNotInitializedReason reason, boolean status);
		public void completeChangelistRequest(int changelistId);
		public void removeVersionFromChangelistRequest(int changelistId,int versionId);
	}
}

/*
 * Serves the web client's server-side API. It turns review, version, user, role and group ids from
 * the client into engine objects, checks the current user's rights, and then reads or changes
 * reviews, participants, uploads and diffs. Most request methods start with a requireXxx helper
 * that loads an object and throws a typed exception when it is missing or the user may not use it,
 * so later steps can assume valid objects. Login, logging, diff HTML rendering, file-content
 * permission and pending-upload bookkeeping are handed to an IServerDelegate. The engine and
 * current user are fixed at construction and shared by every call. File uploads take three calls:
 * startFileUpload creates the changelist, then endFileUpload attaches it or cancelFileUpload drops
 * the request.
 */
package com.welvitro.ccollab.service.impl.unversioned;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.beans.NullAskUser;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.NonDocumentException;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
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
import com.welvitro.ccollab.datamodel.Product;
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
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewFileContentAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.AddParticipantsData;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentSearchResult;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.TextDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPagedCoordinateBox;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DocumentSearchResult;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.TextContextSpec;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewFileServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryFiles;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedServerDMFactory;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter;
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
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Extends the version-7001 service with the web-client and debug operations. Each instance is
 * bound to one engine and one user, both passed to the constructor, and every permission check
 * below is made against that user.
 */
public class UnversionedClientApiImpl extends Collab7001 implements IUnversionedClientApi, IUnversionedClientDebugApi {
  private static final Log LOG = LogFactory.getLog(UnversionedClientApiImpl.class);
  /**
   * Cap on users fetched for the add-participants list. Getting exactly this many back is reported
   * to the client as a possibly partial list.
   */
  private static final int MAX_PARTICIPANTS_PER_QUERY = 1000;
  /**
   * Returned by resetPassword for every request, whatever the outcome; MessageFormat fills {0}
   * with the login that was asked for.
   */
  private static final String PASSWORD_RESET_MESSAGE = "A password reset e-mail should have been sent to the e-mail address on record for login {0}. For further assistance, contact your system administrator.";

  /**
   * Client identifier; the Web UI does not distinguish between multiple clients.
   */
  protected static final String CLIENT_GUID = null;

  /**
   * Low-level operations delegated to the hosting server.
   */
  public interface IServerDelegate {

    /**
     * Called by login(); its boolean goes straight back to the client.
     */
    boolean login(String username, String password);

    /**
     * Receives the user bound to this API, so checkPassword always verifies against that user and
     * never against a login supplied by the client.
     */
    String checkPassword(User _user, String password);

    /**
     * Called by logout(); this class keeps no session state of its own, since all its fields are
     * final.
     */
    void logout();

    /**
     * @see IUnversionedClientApi#resetPassword(String)
     */
    String resetPassword(User user);

    /**
     * Receives the client's log records from the debug API unchanged.
     */
    void log(ArrayList<AlignedLogRecord> logRecords);

    void clearLog();

    /**
     * Backs the debug API's error report; the id it returns is passed to the client as is.
     */
    int submitErrorReport(String userName, String userEmail, Integer caseNumber, String scenario, String description, Integer reviewId, boolean truncateAndObfuscate) throws ServiceException;


    String getSingleServerErrorMessage();

    void initializeServer();


    SafeHtml buildDiff(Version after, Version before, Charset charset, Diff[] diffs, int startCurrLine,
                             int startPrevLine, Integer numLines, List<Integer> linesOfInterest, DiffOrientation type,
                       boolean syntaxColoring, boolean wrapLines, int tabWidth, boolean skipUnchanged,
                       DisplayOrder displayOrder, int linesOfContext) throws IOException;

    /**
     * Used by getTextContent only after the access and availability checks have passed; an
     * IOException from it is wrapped in ServiceException there.
     */
    SafeHtml buildTextContent(Version version, Charset charset, boolean syntaxColoring, boolean wrapLines, int tabWidth) throws IOException;

    /**
     * @return null or empty if we're allowed to access file content for this version else return
     *         the reason why we're not allowed to access the file content
     */
    String getWhyNotAllowedToAccessFileContent(Version version);

    /**
     * Called by startFileUpload once the changelist and all its versions exist. It records the
     * pending request that endFileUpload or cancelFileUpload later looks up by changelist id.
     */
    void createSaveChangelistRequest(User user, Review review, Changelist changelist);

    /**
     * Checked by both endFileUpload and cancelFileUpload before they act; a false result makes
     * either of them throw ServiceException.
     */
    boolean isValidSaveChangelistRequest(int changelistId);

    /**
     * Called by endFileUpload only after the changelist has been added to the review.
     */
    void completeChangelistRequest(int changelistId);
    
    /**
     * Called by cancelFileUpload; on this path the changelist is never attached to the review.
     */
    void cancelChangelistRequest(int changelistId);
  }

  /**
   * Takes all server work that this class does not do through the engine: login, logging, diff
   * rendering, content permission and pending upload requests.
   */
  private final IServerDelegate serverDelegate;

  /**
   * Used for every lookup. getEngine returns it, so inherited code works on the same engine.
   */
  protected final Engine engine;
  /**
   * The user that every permission check runs against. Most methods dereference it without a null
   * check.
   */
  protected final User currentUser;

  /**
   * Stores the three collaborators without checking them. A null currentUser is turned into
   * NotAuthorizedException only by requireTicketedUser.
   */
  public UnversionedClientApiImpl(IServerDelegate serverDelegate, Engine engine, User currentUser) {
    this.serverDelegate = serverDelegate;
    this.engine = engine;
    this.currentUser = currentUser;
  }

  /**
   * Hands the injected engine to the inherited service code.
   */
  @Override
  protected Engine getEngine() {
    return engine;
  }

  /**
   * Inherited code asks for the logged-in user through this method. Here it is the constructor's
   * user, and null becomes NotAuthorizedException.
   */
  @Override
  @Deprecated
  protected User requireTicketedUser() {
    if (currentUser == null)
      throw new NotAuthorizedException();

    return currentUser;
  }

  /**
   * Logs in through login(), but the boolean from that call is not passed on and no ticket is
   * built, so callers always receive null.
   */
  @Override
  public String getLoginTicket(String login, String password) throws ServerNotInitializedException {
    login(login, password);
    return null;
  }


  // debug api

  @Override
  public void initializeServer() {
    // Each debug method in this block forwards to the delegate and adds no checks of its own.
    serverDelegate.initializeServer();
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
  public int submitErrorReport(String userName, String userEmail, Integer caseNumber, String scenario, String description, Integer reviewId, boolean obfuscate) throws ServiceException {
    return serverDelegate.submitErrorReport(userName, userEmail, caseNumber, scenario, description, reviewId, obfuscate);
  }

  // -- login


  @Override
  public boolean login(String username, String password) {
    // The result comes straight from the delegate; no engine state is touched here.
    return serverDelegate.login(username, password);
  }

  @Override
  protected String checkPassword(String password) {
    // The base class calls this with a password only; the user is always the one bound to this
    // instance.
    return serverDelegate.checkPassword(currentUser, password);
  }

  @Override
  public void logout() throws ServerNotInitializedException {
    serverDelegate.logout();
  }

  @Override
  public ILoginData getLoginData() {
    SystemGlobals systemGlobals = engine.getSystemGlobals();
    // Both options need the server's own authentication (isCollaboratorAuthentication). Account
    // creation also needs the system setting that shows it on the front page. Example: with own
    // authentication on and that setting off, password reset is offered but account creation is
    // not.
    boolean allowCreateUser = CollabConfig.instance.isCollaboratorAuthentication() && systemGlobals.getShowCreateUserOnFrontPage();
    boolean allowResetPassword = CollabConfig.instance.isCollaboratorAuthentication();
    return UnversionedServerDMFactory.newLoginData(systemGlobals.getUserLoginPromptText(), allowCreateUser, allowResetPassword);
  }

  @Override
  public String createAccount(String login, String fullName, String emailAddress) {
    // sanity check: the UI should only offer this when it is allowed
    if (!getLoginData().isAllowCreateNewUser()) {
      LOG.warn("createAccount(...) called when UI shouldn't be showing 'create user' option");
      return "'Create Account' function is disabled";
    }

    // Returns a message on failure and null on success, so each check stops at the first problem.
    // A taken login is rejected before the name and e-mail are looked at.
    if (engine.userByLogin(login) != null) {
      return "Username '" + login + "' already taken.";
    }

    // The name must start with a word, whitespace and another word. 'Ada Lovelace' passes; 'Ada'
    // fails, and so does ' Ada Lovelace' because of the leading space.
    if (Strings.isNullOrEmpty(fullName) || !fullName.matches("^\\w+\\s+\\w+.*")) {
      return "Full name is required.";
    }

    // Only checks for text on both sides of an '@'. 'a@b' passes; '@b' and 'a@' fail.
    if (Strings.isNullOrEmpty(emailAddress) || !emailAddress.matches("^.+@.+$")) {
        return "A valid email address is required.";
    }

    // The engine can still refuse the login when creating the user and return null. Name and
    // e-mail are set only on a user that was actually created.
    User user = engine.userCreate(login);
    if (user == null) {
      return "Username is invalid";
    }

    user.setRealName(fullName);
    user.setEmail(emailAddress);

    LOG.info("Created new user '" + login + "' with full name '" + fullName + "' and email '" + emailAddress + "'");

    return null;
  }

  @Override
  public String resetPassword(String login) {
    // sanity check that server is expected to be producing option for this. ui is always supposed to check
    // too, but "don't trust the ui" (even if it is the same codebase)
    if (!getLoginData().isAllowResetPassword()) {
      LOG.warn("resetPassword(...) called when UI shouldn't be showing 'reset password' option");
      return "'Reset Password' function is not available";
    }

    // The reply is built first and returned whatever happens below. The caller sees the same text
    // for an unknown login, an account without e-mail and a delegate failure.
    String msg = MessageFormat.format(PASSWORD_RESET_MESSAGE, login);

    // Each later check runs only while no error has been found. The first problem wins, and later
    // steps, including the delegate call, are skipped.
    String errorMessage = null;
    User user = engine.userByLogin(login);
    if (user == null) {
      errorMessage = "Could not find user with login: " + login;
    }

    if (errorMessage == null && Strings.isNullOrEmpty(user.getEmail())) {
      errorMessage = "Cannot reset your password because your account has no configured email address.";
    }

    if (errorMessage == null) {
      // The delegate reports failure as a non-null message and success as null.
      errorMessage = serverDelegate.resetPassword(user);
    }

    // On failure the system user's name, e-mail and phone are appended, with nulls turned into
    // empty strings. The full text goes only to the debug log and never to the caller.
    if (errorMessage != null) {
      User admin = engine.userGetSystem();
      errorMessage += MessageFormat.format("  Contact your system administrator for assistance ( {0}, {1}, {2}).",
          Strings.nullToEmpty(admin.getDisplayName()), Strings.nullToEmpty(admin.getEmail()), Strings.nullToEmpty(admin.getPhone()));

      LOG.debug("Could not reset password for user " + login + ". Error message was " + errorMessage);
    }

    return msg;
  }

  // -- dashboard

  @Override
  public IUnversionedClientSystemGlobals getClientSystemGlobals() {
    // Built fresh for the current user on every call.
    return UnversionedServerDMFactory.newUnversionedClientSystemGlobals(currentUser);
  }

  @Override
  public IDashboardData getDashboardData(String refreshMemento, boolean active) throws NoLicenseAvailableException {
    // Only an active request goes through license and activity handling, which can throw
    // NoLicenseAvailableException; passive refreshes skip it.
    if (active) {
      getCommonClientApi().handleLicenseAndActivity(null, "Web UI dashboard");
    }

    List<ActionItem> actionItems = currentUser.getActionItems();

    // Collects assignments in terminal phases only. Each phase query is capped at 10 plus the
    // number of action items, because reviews that have action items are dropped below. With 3
    // action items the cap is 13 per phase, which leaves room for 10 after removal.
    final List<Assignment> assignments = Lists.newArrayList();
    for (Phase phase : Phase.values()) {
      if (phase.isTerminal()) {
        assignments.addAll(engine.assignmentsFindByPhase(10 + actionItems.size(), phase, currentUser, null));
      }
    }

    // Kept as a set, so a review reached through several assignments counts once.
    HashSet<Review> reviews = Sets.newHashSet(Collections2.transform(assignments, new Function<Assignment, Review>() {
      @Override
      public Review apply(Assignment assignment) {
        return assignment.getReview();
      }
    }));

    // remove reviews with action items
    for (ActionItem actionItem : actionItems) {
      reviews.remove(actionItem.getReview());
    }

    // remove reviews user can't see
    List<Review> finishedReviews = Lists.newArrayList(Sets.filter(reviews, new Predicate<Review>() {
      @Override
      public boolean apply(Review review) {
        // Reviews whose content the user may not open are dropped before the top-10 cut, so they
        // never take a slot.
        return review.canAccessContent(currentUser);
      }
    }));

    // newest first
    Collections.sort(finishedReviews, Ordering.natural().reverse());

    // pick top 10
    finishedReviews = finishedReviews.subList(0, Math.min(10, finishedReviews.size()));

    // With fewer than 10 finished reviews all of them are kept; the sublist view is passed
    // straight to the factory.
    return UnversionedServerDMFactory.newDashboardData(currentUser, actionItems, finishedReviews, refreshMemento);
  }

  @Override
  public INewsData getNewsData() {
    return UnversionedServerDMFactory.newNewsData(currentUser);
  }

  //-- review summary page

  protected CommonClientApiImpl getCommonClientApi() {
    // A new helper is built on each call from the current user, the null client GUID and the
    // engine's server build, so nothing carries over between calls.
    return new CommonClientApiImpl(this.currentUser, CLIENT_GUID, engine.getServerBuild());
  }

  @Override
  public DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth, String updateToken, boolean active) throws
      ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {

    // assertReviewSummary is the gate for this page and is told whether the request is active. The
    // factory then builds the whole page, file list included, from the client's consolidation
    // choices, width and update token.
    Review review = getCommonClientApi().assertReviewSummary(reviewId, active);

    UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerDMFactory(
        review, consolidationMethods, changelistTableCharWidth, currentUser, CLIENT_GUID,
        updateToken);
    return factory.build();
  }

  @Override
  public DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId, float changelistTableCharWidth) throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
    // Always passes active as true. It gives the factory no consolidation choices and no update
    // token, because the file part is not built.
    Review review = getCommonClientApi().assertReviewSummary(reviewId, true);
    UnversionedReviewSummaryServerDMFactory factory = new UnversionedReviewSummaryServerDMFactory(
      review, Collections.<String, ScmConsolidationMethod>emptyMap(), changelistTableCharWidth, currentUser, CLIENT_GUID, null);
    return factory.buildEverythingButFiles();
  }

  
  @Override
  public UnversionedReviewSummaryFiles getReviewSummaryFiles(int reviewId, final float changelistTableCharWidth) throws ReviewDoesNotExistException, ReviewAccessException,
      ServiceRuntimeException {
    // Checked with requireReview only; no license or activity step runs for the file list.
    final Review review = requireReview(reviewId);
    return new UnversionedReviewSummaryServerDMFactory(review, Collections.<String, ScmConsolidationMethod>emptyMap(),
                                                       changelistTableCharWidth, currentUser, CLIENT_GUID, null).buildFiles();
  }
  
  @Override
  public ArrayList<Integer> getReviewSummaryFileVersions(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException,
      ServiceRuntimeException {
    final Review review = requireReview(reviewId);
    return UnversionedReviewSummaryServerDMFactory.getFileVersions(review);
  }
  
  @Override
  public DMUnversionedReviewFile getReviewFile(int reviewId, int versionId, ILocator initialLocator, boolean promote) throws ReviewDoesNotExistException,
      ReviewFileDoesNotExistException, ReviewAccessException, ServiceRuntimeException, NoLicenseAvailableException {
    // The version must exist and belong to this review before the history or license are touched.
    Review review = requireReview(reviewId);
    Version version = requireVersion(review, versionId);

    LogicalFileHistory history = review.getCanonicalLogicalFileHistory(version);

    // License and activity are handled on every full load; the refresh variant handles them only
    // when active is true.
    getCommonClientApi().handleLicenseAndActivity(review, "Review File");

    // initialLocator and promote reach the factory only on this path; the refresh path builds with
    // an update token instead.
    return new UnversionedReviewFileServerDMFactory(currentUser, review, version, initialLocator, promote, history, CLIENT_GUID).build();
  }

  @Override
  public DMUnversionedReviewFile getReviewFileRefresh(int reviewId, int versionId, String updateToken, boolean active
      ) throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
    Review review = requireReview(reviewId);
    Version version = requireVersion(review, versionId);

    LogicalFileHistory history = review.getCanonicalLogicalFileHistory(version);

    if (active) {
      getCommonClientApi().handleLicenseAndActivity(review, "Review File");
    }

    return new UnversionedReviewFileServerDMFactory(currentUser, review, version, history, CLIENT_GUID, updateToken).build();
  }


  @Override
  public void reviewParticipantPoke(int reviewId, int participantUserId) {
    // A single poke is the list form with one user and no review pools.
    reviewParticipantsPoke(reviewId, ArrayLists.singletonArrayList(participantUserId), ArrayLists.<String>emptyArrayList());
  }

  @Override
  public void reviewParticipantsPoke(int reviewId, ArrayList<Integer> participantUserIds, ArrayList<String> reviewPoolGuids)
      throws NotAuthorizedException, ServerNotInitializedException {
    List<User> participants = Lists.newArrayListWithExpectedSize(participantUserIds.size());
    // All user ids are resolved before anyone is poked. An unknown id throws ServiceException and
    // no poke is sent.
    for (Integer participantUserId : participantUserIds) {
      User participant = getEngine().loadEngineObjectById(User.class, participantUserId);
      if (null == participant)
        throw new ServiceException("User ID '" + participantUserId + "' not found.");
      participants.add(participant);
    }

    doReviewParticipantsPoke(reviewId, participants);


    // Review pools are poked one at a time after the users. A failure here leaves the earlier
    // pokes already sent.
    for (String groupGuid : reviewPoolGuids) {
      pokeReviewPoolParticipant(reviewId, groupGuid);
    }
  }

  @Override
  public void dismissCommitTodo(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
    Review review = requireReview(reviewId);
    // Asks the engine for at most one open commit action item of the current user on this review.
    // When none is left, ServiceException is thrown.
    Todo commitTodo = SmartBearUtils.getFirstObject(engine.todoFind(currentUser, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1));

    if( commitTodo == null)
    	throw new ServiceException( "There are no open commit Action Items for this Review" );
    commitTodo.markClosed();
  }

  @Override
  public ServerNotInitializedReason getWhyServerNotInitialized() {
    // A ready database gives no database reason, so it maps to OTHER. Any condition not listed in
    // the switch also ends at OTHER.
    DatabaseCondition databaseCondition = getEngine().getDatabaseCondition();
    if (databaseCondition == DatabaseCondition.READY) {
      return ServerNotInitializedReason.OTHER;
    } else {
      switch (databaseCondition) {
        case NEEDS_UPGRADE:
          return ServerNotInitializedReason.UPDGRADE;
        case NEEDS_UPGRADE_BUT_NOT_LICENSED:
          return ServerNotInitializedReason.NEEDS_UPGRADE_BUT_NOT_LICENSED;
        case NOT_INITIALIZED:
          return ServerNotInitializedReason.INITIALIZE;
      }
    }

    return ServerNotInitializedReason.OTHER;
  }
  
  @Override
  public void markConversationsRead(ArrayList<Integer> convoIds) {
    // The setting is checked once, before the loop. With it off no conversation is marked;
    // otherwise ids are marked in order, and an exception stops the rest.
    if (!engine.getSystemGlobals().getAllowMarkAllRead()) {
      throw new ServiceException("Server configuration does not allow 'Mark All Read'");
    }

    for (int convoId :convoIds) {
      markConversationRead(convoId);
    }
  }

  
  @Override
  public void moveConvoByCommentId(int reviewId, int versionId, int commentId, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileDoesNotExistException {
    // The comment is loaded without a review check here. moveConvo checks the review and version
    // only when it actually moves something.
    Comment comment = engine.loadCommentById(commentId);
    moveConvo(reviewId, versionId, comment, location);

  }

  
  @Override
  public void moveConvoByDefectId(int reviewId, int versionId, int defectId, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileDoesNotExistException {
    Defect defect = engine.loadDefectById(defectId);
    moveConvo(reviewId, versionId, defect, location);
  }
  
  private void moveConvo(int reviewId, int versionId, VersionLocatableEngineObjectBase<?,?> locatable, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileDoesNotExistException {
    // The server setting is checked first, so a disabled setting throws even when the comment or
    // defect id matched nothing.
    if (!engine.getSystemGlobals().getAllowMovingComments()) {
      throw new ServiceException("Server configuration does not allow to move comments");
    }
    
    // An id that loaded nothing makes the call return without doing anything.
    if (locatable == null) {
      return;
    }
    
    // Only coordinate locations are handled; a null Location or any other Location type does
    // nothing.
    if (location != null && location instanceof CoordLocation) {
      CoordLocation coord = (CoordLocation)location;
      Review review = requireReview(reviewId);
      Version version = requireVersion(review, versionId);
      ChatThread convo = review.getConversation(locatable);
      // The thread's current locator is cast to a coordinate locator. Its pin number is copied
      // into the new locator, so the moved conversation keeps its pin.
      CoordinateLocator oldLocator = (CoordinateLocator)convo.getLocator();
      CoordinateLocator newLocator = new CoordinateLocator(coord.getPage(), coord.getX(), coord.getY(), oldLocator.getPinNumber());
      Conversation conversation = convo.getConversation();
      // Holds the Review object's monitor while the conversation, its comments and its defects are
      // rewritten. Other code locking the same object waits until the move and its workflow record
      // are done.
      synchronized (review) {
        // A thread with no stored conversation yet gets one found or created from its original
        // version and location, and the thread is pointed at it.
        if (conversation == null) {
          conversation = engine.conversationFindOrCreate(review, convo.getOriginVersion(), convo.getOriginLocation());
          convo.setConversation(conversation);
        }
        conversation.moveTo(version, newLocator);
        conversation.save();  // need before comments and defects otherwise convoId is zero
        // Every comment takes the new locator and version. One with a conversation id of zero or
        // less is joined to the conversation just saved.
        for (Comment comment : convo.getComments()) {
          comment.setLocator(newLocator);
          comment.setVersionId(versionId);
          if (comment.getConversationId() <= 0) {
            //comment did not have optional conversation
            comment.setConversationId(conversation.getId());
          }
          comment.save();
        }
        // Defects follow the same rules as comments.
        for (Defect defect: convo.getDefects()) {
          defect.setLocator(newLocator);
          defect.setVersionId(versionId);
          if (defect.getConversationId() <= 0) {
            //defect did not have optional conversation
            defect.setConversationId(conversation.getId());
          }
          defect.save();
        }
        
        // Runs after all saves and before the workflow record, so the review is reloaded with the
        // moved items.
        review.refresh();

        // Records the move as done by the current user, with the target version and locator.
        Workflow.addCommentMoved(review, currentUser, version, newLocator, conversation);
      }
    }
  }
  
  private void assertCanDiff(Version afterVersion, Version beforeVersion) throws ReviewFileContentAccessException,
    VersionContentNotAvailableException {
    // Both permission checks run before either availability check. A file the user may not see
    // raises ReviewFileContentAccessException even when its content is also missing.
    assertCanAccessFileContent(afterVersion);
    assertCanAccessFileContent(beforeVersion);
  
    assertContentAvailable(afterVersion);
    assertContentAvailable(beforeVersion);
  }
  
  private Charset requireCharset(String charsetName) {
    Charset charset;
    // A null name gives a null Charset, which is passed on as is to diffing and rendering.
    if (charsetName == null) {
      charset = null;
    } else {
      // A malformed name and an unknown charset both become ServiceException, with the name in the
      // message.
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
  
  @Override
  public TextDiff<SafeHtml> getTextDiff(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation type, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ReviewFileDoesNotExistException,
      NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException, ReviewAccessException,
      ReviewFileContentAccessException, VersionContentNotAvailableException {
    // Both versions must exist and belong to the review before permission and availability are
    // checked.
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);
    
    assertCanDiff(afterVersion, beforeVersion);
    
    Charset charset = requireCharset(charsetName);
    
    final Diff[] diffs;
    
    try {
      // The diff runs from the before version to the after version. The whitespace and
      // capitalization options are applied here only; rendering does not receive them.
      diffs = VersionDiffUtils.versionDiffs(beforeVersion, afterVersion, charset, ignoreWhitespace, ignoreCapitalization);
    } catch (IOException ioe) {
      throw new ServiceException("Error diffing", ioe);
    }
    
    try {
      SafeHtml html = serverDelegate.buildDiff( afterVersion, beforeVersion, charset, diffs, 0, 0, null, 
          Collections.<Integer>emptyList(), type, syntaxColoring, wrapLines, tabWidth, skipUnchanged,
          displayOrder, numLinesContext);
      return new TextDiff<SafeHtml>(Lists.newArrayList(diffs), html);
    } catch (IOException e) {
      throw new ServiceException("Error emitting diff", e);
    }
  }
  
  /**
   * Renders both panes from one computed Diff array: the left pane with the given display order,
   * the right pane with its reverse, and both without line wrapping.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  public TextDiff<Pair<SafeHtml,SafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId,
    int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace,
    boolean ignoreCapitalization, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext,
    boolean syntaxColoring, int tabWidth) throws ReviewFileDoesNotExistException, NotAuthorizedException,
    ServerNotInitializedException, ServiceException, ReviewDoesNotExistException, ReviewAccessException,
    ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);
    
    assertCanDiff(afterVersion, beforeVersion);

    Charset charset = requireCharset(charsetName);
    
    final Diff[] diffs;
    SafeHtml left;
    SafeHtml right;
    
    try {
      diffs = VersionDiffUtils.versionDiffs(beforeVersion, afterVersion, charset, ignoreWhitespace, ignoreCapitalization); 
      left = null;
      right = null;
    } catch (IOException ioe) {
      throw new ServiceException("Error diffing", ioe);
    }
    
    try {
      DisplayOrder side = displayOrder;
      left = serverDelegate.buildDiff(afterVersion, beforeVersion, charset, diffs, 0, 0, null, 
          Collections.<Integer>emptyList(), DiffOrientation.SIDE_BY_SIDE, syntaxColoring,
          false, tabWidth, skipUnchanged, side, numLinesContext);
      // The second call uses the reversed order to produce the opposite pane from the same diffs.
      side = side.reverse();
      right = serverDelegate.buildDiff(afterVersion, beforeVersion, charset, diffs, 0, 0, null, 
          Collections.<Integer>emptyList(), DiffOrientation.SIDE_BY_SIDE, syntaxColoring,
          false, tabWidth, skipUnchanged, side, numLinesContext);
    } catch (IOException e) {
      throw new ServiceException("Error emitting diff", e);
    }
    
    return new TextDiff<Pair<SafeHtml,SafeHtml>>(Lists.newArrayList(diffs), Pair.of(left, right));
  }

  @Override
  public SafeHtml getTextContent(int reviewId, int versionId, String charsetName, boolean syntaxColoring,
    int tabWidth, boolean wrapLines) throws NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version version = requireVersion(review, versionId);

    // Access is checked before availability, the same order assertCanDiff uses.
    assertCanAccessFileContent(version);
    assertContentAvailable(version);

    Charset charset = requireCharset(charsetName);
    
    try {
      return serverDelegate.buildTextContent(version, charset, syntaxColoring, wrapLines, tabWidth);
    } catch (IOException e) {
      throw new ServiceException("Error emitting file content", e);
    }
  }

  @Override
  public SafeHtml getTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine, int numLines, 
      DiffOrientation type,
      String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
      DisplayOrder displayOrder,
      boolean syntaxColoring, int tabWidth,
      boolean wrapLines) throws ReviewFileDoesNotExistException, NotAuthorizedException, ServerNotInitializedException, ServiceException,
          ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException,
          ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);
    
    assertCanDiff(afterVersion, beforeVersion);
    
    Charset charset = requireCharset(charsetName);
    
    // Hands over to the private overload once ids, access and charset are settled.
    return getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines, type, charset, ignoreWhitespace, ignoreCapitalization, displayOrder, syntaxColoring, tabWidth, wrapLines);
  }
  
  private SafeHtml getTextDiffContext(Version afterVersion, Version beforeVersion, int startCurrLine, int startPrevLine, int numLines, 
      DiffOrientation type, Charset charset, boolean ignoreWhitespace, boolean ignoreCapitalization, DisplayOrder displayOrder,
      boolean syntaxColoring, int tabWidth,
      boolean wrapLines) throws ReviewFileDoesNotExistException, NotAuthorizedException, ServerNotInitializedException, ServiceException,
          ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException,
          ReviewFileContentAccessException, VersionContentNotAvailableException {
    
    // No diff is computed for context. An empty Diff array is passed with the explicit start lines
    // and line count, skipUnchanged false and zero context lines.
    final Diff[] diffs = Diff.EMPTY_DIFF_ARRAY;

    try {
      return serverDelegate.buildDiff(afterVersion,  beforeVersion, charset, diffs, startCurrLine, startPrevLine, numLines, Collections.<Integer>emptyList(), 
          type, syntaxColoring, wrapLines, tabWidth, false, displayOrder, 0);
    } catch (IOException e) {
      throw new ServiceException("Error emitting context lines", e);
    }
  }
  
  @Override
  public Pair<SafeHtml,SafeHtml> getSideBySideNonWrappedTextDiffContext(int reviewId,
    int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine, int numLines,
    String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
    DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth) throws ReviewFileDoesNotExistException,
      NotAuthorizedException, ServerNotInitializedException, ServiceException,
      ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException,
      ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);

    assertCanDiff(afterVersion, beforeVersion);
    
    Charset charset = requireCharset(charsetName);

    DisplayOrder side = displayOrder;
    // Both panes use the same start lines and line count; only the display order differs, reversed
    // for the right pane, and wrapping is off for both.
    SafeHtml leftHtml = getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines,
        DiffOrientation.SIDE_BY_SIDE, charset, ignoreWhitespace, ignoreCapitalization, side, syntaxColoring, tabWidth, false);
    side = side.reverse();
    SafeHtml rightHtml = getTextDiffContext(afterVersion, beforeVersion, startCurrLine, startPrevLine, numLines,
        DiffOrientation.SIDE_BY_SIDE, charset, ignoreWhitespace, ignoreCapitalization, side, syntaxColoring, tabWidth, false);
    return Pair.of(leftHtml, rightHtml);
  }

  @Override
  public ArrayList<SafeHtml> getTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation type, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, DisplayOrder displayOrder,
      int numLinesContext,
      boolean syntaxColoring, int tabWidth,
      boolean wrapLines, String encodedTextContextSpecs) throws ReviewFileDoesNotExistException, NotAuthorizedException, ServerNotInitializedException, ServiceException,
          ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);
    
    assertCanDiff(afterVersion, beforeVersion);
    
    Charset charset = requireCharset(charsetName);

    return getTextDiffContexts(afterVersion, beforeVersion, charset, type, displayOrder, numLinesContext, syntaxColoring, tabWidth, wrapLines, encodedTextContextSpecs);
  }
  
  private ArrayList<SafeHtml> getTextDiffContexts(Version afterVersion, Version beforeVersion, Charset charset, DiffOrientation type, DisplayOrder displayOrder,
      int numLinesContext,
      boolean syntaxColoring, int tabWidth,
      boolean wrapLines, String encodedTextContextSpecs) {
    
    // As with a single context, no diff is computed and an empty Diff array is passed.
    final Diff[] diffs = Diff.EMPTY_DIFF_ARRAY;

    // The encoded string is decoded into one spec per fragment. The result has one HTML entry per
    // spec, in the same order.
    List<TextContextSpec> specs = Lists.newArrayList(TextContextSpec.decodeMulti(encodedTextContextSpecs));
    ArrayList<SafeHtml> htmls = Lists.newArrayListWithCapacity(specs.size());
    for (TextContextSpec spec : specs) {
      SafeHtml html;
      try {
        // Each spec supplies its own start lines, maximum lines and lines of interest.
        // skipUnchanged is true here, unlike the single-context call.
        html = serverDelegate.buildDiff(afterVersion, beforeVersion, charset, diffs, spec.getStartAfterLine(), spec.getStartBeforeLine(),
            spec.getMaxLines(), spec.getLinesOfInterest(), 
            type, syntaxColoring, wrapLines, tabWidth, true, displayOrder,
            numLinesContext);
      } catch (IOException e) {
        // One failing spec aborts the whole request, and no partial list is returned.
        throw new ServiceException("Error emitting context lines", e);
      }
      htmls.add(html);
    }
    return htmls;
  }
  
  @Override
  public Pair<ArrayList<SafeHtml>,ArrayList<SafeHtml>> getSideBySideNonWrappedTextDiffContexts(int reviewId,
    int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
    DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth,
    String encodedTextContextSpecs) throws ReviewFileDoesNotExistException, NotAuthorizedException, ServerNotInitializedException, ServiceException,
          ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    Review review = requireReview(reviewId);
    Version afterVersion = requireVersion(review, afterVersionId);
    Version beforeVersion = requireVersion(review, beforeVersionId);

    assertCanDiff(afterVersion, beforeVersion);
    
    Charset charset = requireCharset(charsetName);

    DisplayOrder side = displayOrder;
    // The spec string is decoded and rendered twice, once per pane, with the display order
    // reversed for the right pane.
    ArrayList<SafeHtml> leftHtmls = getTextDiffContexts(afterVersion, beforeVersion, charset,
        DiffOrientation.SIDE_BY_SIDE, side, numLinesContext, syntaxColoring, tabWidth, /* wrapLines */false, encodedTextContextSpecs);
    side = side.reverse();
    ArrayList<SafeHtml> rightHtmls = getTextDiffContexts(afterVersion, beforeVersion, charset,
        DiffOrientation.SIDE_BY_SIDE, side, numLinesContext, syntaxColoring, tabWidth, /* wrapLines */false, encodedTextContextSpecs);
    return Pair.of(leftHtmls, rightHtmls);
  }

  @Override
  public String getSupportEmail() {
	  return engine.getSystemGlobals().getSupportEmailAddress();
  }

  @Override
  public Pair<IDocumentPageDiff, IDocumentPageDiff> getDocumentPageDiffs(int reviewId, int afterVersionId, int beforeVersionId,
    int afterPage, int beforePage) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileContentAccessException {
    Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);
    // requireDocumentMaps returns (after, before). The factory gets the before map and page first,
    // then the after map and page.
    return ServerDMFactory.newDocumentPageDiffs(engine.getDocumentProvider(), maps.getB(), maps.getA(), beforePage, afterPage);
  }
  
  @Override
  public IDocumentPageDiff getDocumentPageDiff(int reviewId, int afterVersionId, int beforeVersionId,
      int versionId, int page) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
        ReviewAccessException, ReviewFileContentAccessException {
    // versionId selects whose page is wanted and must equal one of the two ids. Otherwise Guava
    // throws IllegalArgumentException before anything is loaded.
    Preconditions.checkArgument(versionId == afterVersionId || versionId == beforeVersionId);
    Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);
    // forward is true when the page belongs to the before version. If both ids are equal, forward
    // is also true.
    boolean forward = versionId == beforeVersionId;
    return ServerDMFactory.newDocumentPageDiff(engine.getDocumentProvider(), maps.getB(), maps.getA(), page, forward);
  }
  
  /**
   * @return the pair (after map, before map)
   */
  private Pair<IPagedDocTextMap, IPagedDocTextMap> requireDocumentMaps(int reviewId, int afterVersionId,
      int beforeVersionId) throws ReviewDoesNotExistException, ReviewAccessException,
        ReviewFileDoesNotExistException, ReviewFileContentAccessException {
    final Review r = requireReview(reviewId);
    Version after;
    Version before;
    try {
      // Unavailable content becomes a plain ServiceException here instead of
      // VersionContentNotAvailableException.
      after = requireDocument(r, afterVersionId);
      before = requireDocument(r, beforeVersionId);
    } catch (VersionContentNotAvailableException e) {
      throw new ServiceException(e);
    }

    DocumentProvider docp = engine.getDocumentProvider();
    try {
      final IPagedDocTextMap beforeMap;
      final IPagedDocTextMap afterMap = docp.loadPDTM(after);
      // When both ids name the same version, the loaded map is reused and the document is loaded
      // once.
      if (afterVersionId == beforeVersionId) {
        beforeMap = afterMap;
      } else {
        beforeMap = docp.loadPDTM(before);
      }
      return Pair.of(afterMap, beforeMap);
    } catch (NonDocumentException e) {
      throw new ServiceException(e);
    } catch (IOException e) {
      throw new ServiceException(e);
    } catch (BinaryFileConversionException e) {
      throw new ServiceException(e);
    }
  }

  @Override
  public Pair<Integer, HashMap<String, Integer>> startFileUpload(int reviewId, ArrayList<String> fileNames)
      throws NotAuthorizedException, ServerNotInitializedException, ServiceException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewUploadPermissionException {
    // The user must be allowed to attach changelists to the review before anything is created.
    final Review review = requireUploadToReview(reviewId);
    // Creates a changelist outside any SCM (scmNone), stamped with a new GUID, the current UTC
    // time and the user's login.
    final Changelist changelist = engine.changelistCreate(null, engine.scmNone(), Hashing.getGuid(), UtcDateUtils.UTC(), currentUser.getLogin(), "");
    final HashMap<String, Integer> versionIds = Maps.newHashMap();
    // One uploaded version is created per file name. A repeated name creates two versions, but the
    // map keeps only the later id.
    for (String fileName : fileNames) {
      Version version = engine.versionCreate(changelist, fileName, null, "unversioned", ChangeType.UPLOADED, FileSource.LOCAL);
      versionIds.put(fileName, version.getId());
    }
    // The changelist is not in the review yet; endFileUpload attaches it if the request is still
    // valid. The client gets the changelist id and the map from file name to version id.
    serverDelegate.createSaveChangelistRequest(currentUser, review, changelist);
    return new Pair<Integer, HashMap<String, Integer>>(changelist.getId(), versionIds);
  }

  @Override
  public void endFileUpload(int reviewId, int changelistId) throws NotAuthorizedException, ServerNotInitializedException,
      ServiceException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
    // Upload permission is checked again at the end, so a user who lost it since startFileUpload
    // cannot finish.
    final Review review = requireUploadToReview(reviewId);
    
    // Only a request the delegate still accepts goes ahead. The changelist is attached first and
    // the request completed after, so an attach that throws leaves the request not completed.
    if (serverDelegate.isValidSaveChangelistRequest(changelistId)) {
      final Changelist changelist = engine.loadEngineObjectById(Changelist.class, changelistId);
      review.addChangelist(changelist, currentUser);
      serverDelegate.completeChangelistRequest(changelistId);
    } else {
      throw new ServiceException("Attempt to end a file upload for a different review than the one it was created for");
    }
  }
  
  @Override
  public void cancelFileUpload(int reviewId, int changelistId) throws NotAuthorizedException, ServerNotInitializedException,
      ServiceException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException {
    // The review is loaded only for the permission check; this method deletes nothing and only
    // asks the delegate to drop the request.
    requireUploadToReview(reviewId);    
    
    if (serverDelegate.isValidSaveChangelistRequest(changelistId)) {
      serverDelegate.cancelChangelistRequest(changelistId);
    } else {
      throw new ServiceException("Attempt to cancel a file upload for a different review than the one it was created for");
    }
  }
  
  private Review requireUploadToReview(int id) throws ReviewDoesNotExistException, ReviewAccessException,
    ReviewUploadPermissionException {
    // Existence and read access are checked first. Then the review's attach rule for this user
    // must return no message.
    Review r = requireReview(id);
    String why = r.getNoChangelistAttachMessage(currentUser, null);
    if (why != null) {
      throw new ReviewUploadPermissionException(why);
    }
    return r;
  }
  
  private Review requireReview(int id) throws ReviewDoesNotExistException, ReviewAccessException {
    Review r = engine.loadEngineObjectById(Review.class, id);
    if (r == null) {
      throw new ReviewDoesNotExistException(id);
    }
    
    // Any non-null reason, even an empty one, counts as denial here, whereas the modify helpers
    // below treat an empty reason as allowed.
    String why = r.whyIsNotAllowedToAccessContent(currentUser);
    if (why != null) {
      throw new ReviewAccessException(why);
    }
    return r;
  }
  
  private Version requireDocument(Review review, int id) throws ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    // Checks run in this order: the version is in the review, its content may be accessed, its
    // content is available, and it is a document. The first failure throws.
    Version v = requireVersion(review, id);
    assertCanAccessFileContent(v);
    assertContentAvailable(v);
    if (!v.isDocument()) {
      throw new ServiceException("invalid argument" + v + ": must be a document");
    }
    return v;
  }

  private Version requireVersion(Review review, int versionId) throws ReviewFileDoesNotExistException {
    // A missing id and a version from another review both throw ReviewFileDoesNotExistException,
    // with different messages.
    Version version = engine.loadEngineObjectById(Version.class, versionId);
    if (version == null) {
      throw new ReviewFileDoesNotExistException("Version does not exist", review.getId(), versionId);
    }
    if (!review.contains(version)) {
      throw new ReviewFileDoesNotExistException("Version not in Review", review.getId(), versionId);
    }
    return version;
  }

  private void assertCanAccessFileContent(Version version) throws ReviewFileContentAccessException {
    // The delegate signals permission with a null or empty reason. Any other text is the denial
    // message sent to the client.
    String whyNot = serverDelegate.getWhyNotAllowedToAccessFileContent(version);
    if (!Strings.isNullOrEmpty(whyNot)) {
      throw new ReviewFileContentAccessException(whyNot);
    }
  }

  private static void assertContentAvailable(Version version) throws VersionContentNotAvailableException {
    if (!version.isContentAvailable()) {
      // The exception carries the version's formatted SCM version and content MD5.
      throw new VersionContentNotAvailableException(version.getFormattedScmVersion(), version.getContentMD5());
    }
  }

  @Override
  public DMLicenseInfo getServerLicenseInfos() throws ServiceException {
    // Only the first two entries are used, so the stored list must hold at least two.
    ArrayList<String> licenseInfos = LicenseManager.getStoredServerLicenseInfosBootstrapped(engine);
    DMLicenseInfo dmLicenseInfo = new DMLicenseInfo(licenseInfos.get(0), licenseInfos.get(1));
    return dmLicenseInfo;
  }

  @Override
  public String setLicenseCodes(String companyKey, String licenseCodeList) {
    // A null result from the license manager becomes an empty string for the client.
    String result = LicenseManager.setLicenseCodesWhenUpgrade(engine, companyKey, licenseCodeList);
    return result == null ? "" : result;
  }

  @Override
  public ArrayList<IDocumentSearchResult> searchDocument(int reviewId, int versionId, String needle) throws ServiceRuntimeException,
      ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException {
    final Review review = requireReview(reviewId);
    final Version version;
    try {
      // Unavailable content is wrapped as ServiceException, as in requireDocumentMaps.
      version = requireDocument(review, versionId);
    } catch (VersionContentNotAvailableException e) {
      throw new ServiceException(e);
    }
    final DocumentProvider docp = engine.getDocumentProvider();
    ArrayList<IDocumentSearchResult> results = Lists.newArrayList();
    try {
      IPagedDocTextMap pdtm = docp.loadPDTM(version);
      // Finds every case-insensitive match, restarting one position after the previous start, so a
      // match may overlap the one before it. A needle of 'aa' in text 'aaa' gives starts 0 and 1.
      for (int imatch = pdtm.indexOfIgnoreCase(needle, 0); imatch >= 0; imatch = pdtm.indexOfIgnoreCase(needle, imatch + 1)) {
        ArrayList<IPagedCoordinateBox> boxes = Lists.newArrayListWithCapacity(needle.length());
        int ineedle = 0;
        // Rectangles are paired with text positions one step at a time: the k-th rectangle gets
        // the page of position imatch + k, which lets one match cross a page break.
        for (TextRect t : pdtm.matchesAtIgnoreCase(needle, imatch)) {
          int page = pdtm.pageForPosition(imatch + ineedle++);
          // The casts cut the coordinates to int, and the last box argument is always 0.
          IPagedCoordinateBox box = new DMPagedCoordinateBox(page, (int) t.getX(), (int) t.getY(), (int) t.getW(), (int) t.getH(), 0);
          boxes.add(box);
        }
        // A match with no rectangles adds no result.
        if (!boxes.isEmpty()) {
          results.add(new DocumentSearchResult(boxes));
        }
      }
      return results;
    } catch (NonDocumentException e) {
      throw new ServiceException(e);
    } catch (IOException e) {
      throw new ServiceException(e);
    } catch (BinaryFileConversionException e) {
      throw new ServiceException(e);
    }
  }

  //-- collections changes

  private GroupDescription requireGroup(String groupGuid) {
    // An unknown GUID throws ServiceRuntimeException; the message uses the configured singular
    // label for groups.
    final GroupDescription group = engine.groupByGuid(groupGuid);
    if (group == null)
      throw new ServiceRuntimeException("No " + engine.getSystemGlobals().getGroupLabelSingular() + " with GUID '" + groupGuid + "'");
    return group;
  }

  /**
   * Adds participants to a review based on the file subscriptions of the review's changelists.
   * 
   * @param reviewId ID of Review to add participant(s) to
   */
  @Override
  public void addParticipantFromFileSubscriptions(int reviewId) {
    // A missing or inaccessible review makes this method do nothing; both exceptions are caught
    // and dropped.
    try {
      Review review = requireReview(reviewId);
      List<Changelist> changelists = review.getChangelists();
      for (Changelist changelist : changelists) {
        // Subscriptions are looked up and applied separately for each changelist's file paths.
        Workflow.applySubscriptions(review, engine.subscriptionsFindByFilesAdded(changelist.getFilePaths()));
      }
    } catch (ReviewDoesNotExistException e) {
      // squelch
    } catch (ReviewAccessException e) {
      // squelch
    }
  }

  /**
   * Returns a list of potential review participants.
   * 
   * @param templateId ReviewTemplate ID to compute possible participants for
   * @param filterText Text to filter results to
   * @param groupGuid GUID of Group to use as filter
   */
  @Override
  public AddParticipantsData getAddParticipantsData(int templateId, String filterText, String groupGuid) {
    // An unknown template id throws ServiceException before any participant lookup.
    ReviewTemplate template = requireTemplate(templateId);
    return getAddParticipantsDataHelper(template, filterText, groupGuid);
  }

  private AddParticipantsData getAddParticipantsDataHelper(ReviewTemplate template, String filterText, String groupGuid) {
    // A null GUID means no group filter; a non-null GUID must name an existing group.
    GroupDescription group = (null == groupGuid) ? null : requireGroup(groupGuid);

    DMRecentParticipants recent = ServerDMFactory.newRecentParticipants(currentUser, template, group);

    ArrayList<DMUser> users = getCommonClientApi().getPossibleParticipantUsers(filterText, groupGuid, MAX_PARTICIPANTS_PER_QUERY);
    // The query is capped at 1000 users, so a result of exactly 1000 is flagged as possibly
    // partial, while 999 counts as the full list.
    boolean isPartialUsers = users.size() == MAX_PARTICIPANTS_PER_QUERY;

    // Only groups that are both active and review pools pass; the filter is applied while building
    // the pools list from every group the engine returns.
    Predicate<GroupDescription> include = new Predicate<GroupDescription>() {
      @Override
      public boolean apply(GroupDescription group) {
        return group.isActive() && group.isReviewPool();
      }};
    Set<GroupDescription> groups = Sets.newHashSet(engine.groupsFind());
    // Groups are never reported as partial here.
    boolean isPartialGroups = false;
    final GroupsList pools = buildGroupsList(groups, include);
    return new AddParticipantsData(users, isPartialUsers, pools, isPartialGroups, recent);
  }

  private ReviewTemplate requireTemplate(int templateId) throws ServiceException {
    ReviewTemplate template = engine.loadEngineObjectById(ReviewTemplate.class, templateId);
    if (template == null) {
      throw new ServiceException("No template with ID " + templateId);
    }
    return template;
  }

  private User requireUser(int userId) throws ServiceException {
    User user = engine.loadEngineObjectById(User.class, userId);
    if (user == null) {
      throw new ServiceException("No user with ID " + userId);
    }
    return user;
  }

  /**
   * Finds an enabled role by system name in the review's template.
   */
  /*package*/ Role requireRole(Review review, final String systemName) {
    // Searches the roles of the review's template for a system name equal ignoring case, and takes
    // the first match.
    final Role role = Iterables.tryFind(review.getTemplate().getRoles(false), new Predicate<Role>() {
      @Override
      public boolean apply(Role role) {
        return role.getSystemName().equalsIgnoreCase(systemName);
      }
    }).orNull();
    // An unknown name throws ServiceRuntimeException; a role that exists but is disabled throws
    // ServiceException.
    if (role == null)
      throw new ServiceRuntimeException("No Role with system name '" + systemName + "'");

    if (!role.isEnabled()) {
      throw new ServiceException("Role '" + role.getDisplayName() + "' is not enabled in Template '" + review.getTemplate().getName() + "'");
    }

    return role;
  }

  private Review requireReviewCanModifyGeneralInfo(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
    Review review = requireReview(reviewId);
    String whyNot = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);
    // The review's own rule supplies the reason. Null or empty means allowed; any other text
    // becomes ServiceException. The two helpers below follow the same pattern with other rules.
    if (!Strings.isNullOrEmpty(whyNot)) {
      throw new ServiceException(whyNot);
    } else {
      return review;
    }
  }
  
  private Review requireReviewCanModify(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
    Review review = requireReview(reviewId);
    String whyNot = review.whyIsNotAllowedToModify(currentUser);
    if (!Strings.isNullOrEmpty(whyNot)) {
      throw new ServiceException(whyNot);
    } else {
      return review;
    }
  }

  private Review requireReviewCanModifyIgnoreCompleted(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
    Review review = requireReview(reviewId);
    String whyNot = review.whyIsNotAllowedToModifyIgnoreCompleted(currentUser);
    if (!Strings.isNullOrEmpty(whyNot)) {
      throw new ServiceException(whyNot);
    } else {
      return review;
    }
  }

  private Review requireReviewCanModifyParticipants(int reviewId) throws ReviewDoesNotExistException, ReviewAccessException {
    // Both the general modify rule and the participant rule must pass, in that order.
    Review review = requireReviewCanModify(reviewId);
    String whyNot = review.whyIsNotAllowedToModifyParticipants(currentUser);
    if (!Strings.isNullOrEmpty(whyNot)) {
      throw new ServiceException(whyNot);
    } else {
      return review;
    }
  }

  @Override
  public void participantAssign(int reviewId, int userId, String roleSystemName) throws ServiceRuntimeException,
      ReviewAccessException, ReviewDoesNotExistException {
    // Checks run in this order: participants may be changed, the user exists and may take part,
    // the role exists and is enabled, and the user has no assignment yet.
    final Review review = requireReviewCanModifyParticipants(reviewId);
    final User user = requireUser(userId);
    if (!review.isAllowedToParticipate(user)) {
      throw new ServiceException("User '" + user.getDisplayName() + "' is not allowed to participate in Review " + review.getId());
    }
    final Role role = requireRole(review, roleSystemName);
    final Assignment assignment = review.getAssignmentForUser(user);
    if (assignment != null) {
      // A user already assigned is rejected with their current role named in the error; this
      // method never changes an existing role.
      throw new ServiceException("User '" + user.getDisplayName() + "' is already a '" + assignment.getRole().getDisplayName() +
          "' in Review " + review.getId());
    }
    Workflow.assignmentAdd(currentUser, review, user, role);
  }

  private Assignment requireAssignment(Review review, int userId) throws ServiceException {
    final User user = requireUser(userId);
    // An unknown user id fails in requireUser, before the assignment lookup.
    return requireAssignment(review, user);
  }

  private Assignment requireAssignment(Review review, String poolGroupGuid, String roleSystemName) throws ServiceException {
    final GroupDescription pool = requireGroup(poolGroupGuid);
    final Role role = requireRole(review, roleSystemName);
    // Only unassigned pool assignments are searched, and the first one with the same pool and role
    // is returned.
    for (Assignment assignment : review.getUnassignedReviewPoolAssignments()) {
      if (pool.equals(assignment.getPoolGroup()) && role.equals(assignment.getRole())) {
        return assignment;
      }
    }
    throw new ServiceException("Review Pool '" + pool.getTitle() + "' with Role '" + role.getDisplayName() + 
        "' is not a participant in Review " + review.getId());
  }

  @Override
  public void participantChangeRole(int reviewId, int userId, String roleSystemName) throws ServiceRuntimeException,
      ReviewAccessException, ReviewDoesNotExistException {
    Review review = requireReviewCanModifyParticipants(reviewId);
    final Assignment assignment = requireAssignment(review, userId);
    participantChangeRole(review, assignment, roleSystemName);
  }

  @Override
  public void participantChangeRole(int reviewId, String poolGroupGuid, String currentRoleSystemName, String newRoleSystemName)
      throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
    Review review = requireReviewCanModifyParticipants(reviewId);
    final Assignment assignment = requireAssignment(review, poolGroupGuid, currentRoleSystemName);
    participantChangeRole(review, assignment, newRoleSystemName);
  }

  private void participantChangeRole(Review review, Assignment assignment, String roleSystemName) {
    final Role role = requireRole(review, roleSystemName);
    // The review is checked for completion only when the role actually changed.
    boolean roleChanged = Workflow.assignmentChange(currentUser, review, assignment, role);
    if (roleChanged) {
      Workflow.checkForReviewComplete(review);
    }
  }

  @Override
  public void participantRemove(int reviewId, int userId) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException {
    Review review = requireReviewCanModifyParticipants(reviewId);
    final Assignment assignment = requireAssignment(review, userId);
    Workflow.assignmentRemove(currentUser, assignment.getReview(), assignment);
  }

  @Override
  public void participantSetCustomField(int reviewId, CustomField customField) throws ServiceRuntimeException,
    ReviewAccessException, ReviewDoesNotExistException {
    Review review = requireReviewCanModifyIgnoreCompleted(reviewId);
    // Only a participant of the review may set a participant field, and the value is stored for
    // the current user alone.
    requireAssignment(review, currentUser);
    MetaDataObject mdo = review.getTemplate().getUserDefinedParticipantFields(review);
    // The single field is converted with the template's participant-field metadata. getOnlyElement
    // then requires exactly one converted value and throws otherwise.
    Map<String,Object> metaData = Collab7001DMConverter.convert(ArrayLists.singletonArrayList(customField), mdo);

    Object customFieldValue = Iterables.getOnlyElement(metaData.values());
    review.getParticipantFields().setPerUserObject(customField.getKey(), customFieldValue, currentUser);
  }

  @Override
  public void uploadCheckedInChangelists(int reviewId, int scmConfigId, ArrayList<String> changelistScmIds) throws ServiceRuntimeException,
      ReviewAccessException, ReviewDoesNotExistException, ReviewUploadPermissionException {
    Review review = requireUploadToReview(reviewId);
    final ScmConfig scmConfig = engine.loadEngineObjectById(ScmConfig.class, scmConfigId);
    
    // The SCM configuration must allow attaching from the server before the SCM is contacted.
    if (!scmConfig.isAllowAttachFromServer()) {
      throw new ServiceException("This SCM Configuration is not allowed to attach changelists from the server.");
    }
    
    final IScmSystem scmSystem = scmConfig.getScmSystem();
    final ArrayList<IScmChangelist> scmChangelists = Lists.newArrayListWithCapacity(changelistScmIds.size());

    // do sanity / consistency checks before acting on any no-compensation operation
    // -- changelists that can't be submitted cancel all of them
    try {
      // Every changelist id is fetched and checked before anything is uploaded, so one bad id
      // fails the whole request with nothing stored.
      final IScmClientConfiguration scmClient = ScmUtils.requireScm(scmSystem, scmConfig.getConfiguration(), NullAskUser.INSTANCE, new NullProgressMonitor());
      for (String changelistScmId : changelistScmIds) {
        IScmChangelist scmChangelist = scmClient.getChangelist(changelistScmId, new NullProgressMonitor());
        // An id the SCM does not know fails with a message in the SCM's own wording for
        // changelists.
        if (scmChangelist == null) throw new ServiceException(scmSystem.getSubmittedAtomicChangelistsText() + " " + changelistScmId 
            + " does not exist in this " + scmSystem.getName() + " server.");

        // A pending changelist is accepted only if it is a P4Changelist that has shelved files and
        // no local files; any other pending changelist is refused.
        if( scmChangelist.isPending() )
        {
        	if( !(scmChangelist instanceof P4Changelist) )
        		throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in, so you cannot upload it from this web interface.\n" +
                "Try using one of the " + Product.current.getProductName() + " client-side tools.");
        	
        	P4Changelist change = (P4Changelist)scmChangelist;
        	
        	if( !change.hasShelvedFiles() )
        		throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in and it does not contain any shelved files, so you cannot upload it from this web interface.\n" +
                    "Try using one of the " + Product.current.getProductName() + " client-side tools.");

        	if( change.hasLocalFiles() )
        		throw new ServiceException(scmSystem.getLocalAtomicChangelistsText() + " " + changelistScmId + " is still pending check-in and contains local files, so you cannot upload it from this web interface.\n" +
                    "Try using one of the " + Product.current.getProductName() + " client-side tools.");
        }
        
        scmChangelists.add(scmChangelist);
      }
    } catch (ScmCommunicationException e) {
      throw new ServiceException(e);
    } catch (ScmConfigurationException e) {
      throw new ServiceException(e);
    }

    // make sure we don't try to upload on behalf of someone else's name
    if (scmConfig.isEnforceAccessPermission() && Product.getFeatures().canRestrictAccessToReviewContent()) {
      // Each changelist's author must equal the user's login, ignoring case. Every failing id is
      // collected so one error lists them all.
      String login = currentUser.getLogin();
      List<String> changelistsDontBelong = Lists.newArrayList();
      for (IScmChangelist change : scmChangelists) {
        if (!login.equalsIgnoreCase(change.getCommitInfo().getAuthor())) {
          changelistsDontBelong.add(change.getCommitInfo().getAtomicTransactionId());
        }
      }
      if (changelistsDontBelong.size() > 0) {
        throw new ServiceException("The following " + scmSystem.getSubmittedAtomicChangelistsText() + " can't be uploaded because " +
            login + " is not the owner:\n" + Joiner.on(", ").join(changelistsDontBelong));
      }
    }

    // at this point all should be valid.. actually perform upload
    final LinkedList<Changelist> uploadedChangelists = Lists.newLinkedList();
    // Caught failures are kept in these variables so the finally block can remove partial uploads
    // before throwing.
    ServiceException serviceException = null;
    ServiceRuntimeException serviceRuntimeException = null;
    try {
      for (IScmChangelist scmChangelist : scmChangelists) {
        // Each upload goes through the Scm the engine picks for that changelist.
        final Scm scm = engine.scmByAtomicChange(scmChangelist);
        final Changelist changelist = scm.uploadChangelist(scmChangelist, new NullProgressMonitor());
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
      // delete uploadedChangelists if any error
      if (serviceRuntimeException != null || serviceException != null) {
        // On failure the changelists uploaded so far are deleted, newest first, and the stored
        // exception is then thrown.
        for (Changelist toDelete : Lists.reverse(uploadedChangelists)) {
          toDelete.delete();
        }
        if (serviceException != null) {
          throw serviceException;
        } else {
          throw serviceRuntimeException;
        }
      } else {
        // otherwise add the uploaded changelists to the review
        for (Changelist changelist : uploadedChangelists) {
          // Changelists are added to the review only after every upload succeeded, in upload
          // order.
          review.addChangelist(changelist, currentUser);
        }
      }
    }
  }

  /**
   * Attaches a URL to a Review.
   */
  @Override
  public void uploadURL(int reviewId, String inputUrl) throws ReviewDoesNotExistException, ReviewAccessException,
      ReviewUploadPermissionException {
    // Upload permission is checked before the feature check.
    Review review = requireUploadToReview(reviewId);
    if (!Product.getFeatures().supportsAttachUrl()) {
      throw new FeatureUnavailableException("Does not support the capability to attach URLs.");
    }

    URL url;
    try {
      // A malformed URL is reported with the text the client sent. A parsed URL is passed on in
      // its toString form, with no upload comment.
      url = new URL(inputUrl);
    } catch (MalformedURLException e) {
      throw new ServiceException(inputUrl + " is not a valid URL.");
    }

    String uploadComment = null;
    Workflow.addURLs(currentUser, review, ImmutableList.of(url.toString()), uploadComment);
  }

  @Override
  public void detachChangelists(int reviewId, HashSet<Integer> changelistIds) throws ReviewDoesNotExistException,
      ReviewAccessException, ReviewUploadPermissionException {
    Review review = requireUploadToReview(reviewId);

    // First make sure that no comments exist that correspond with this changelist.  Otherwise we would orphan the comments.
    boolean hasChatted = false;
    List<Changelist> changelists = Lists.newArrayList();
    // Stops at the first changelist that has comments on any of its versions. Removal only starts
    // after the loop, so one such changelist means none are detached.
    for (Integer changelistId : changelistIds) {
      Changelist changelist = engine.loadEngineObjectById(Changelist.class, changelistId);
      hasChatted = !review.getCommentsForVersions(changelist.getVersions()).isEmpty();
      if (hasChatted) {
        break;
      }
      changelists.add(changelist);
    }

    if (!hasChatted) {
      for (Changelist changelist : changelists) {
        review.removeChangelist(changelist, currentUser);
      }
    } else {
      throw new ServiceException("Cannot remove changelists because one or more have comments.");
    }
  }

  @Override
  public void setReviewTitle(int reviewId, String title) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    Review review = requireReviewCanModifyGeneralInfo(reviewId);
    // Permission is checked first. The title must then have 1 to 255 characters, so a
    // 256-character title fails.
    if (Strings.isNullOrEmpty(title) || title.length() > 255) {
      throw new ServiceRuntimeException("Invalid review title, the title cannot be null or over 255characters long.");
    }
    review.setTitle(title);
  }

  @Override
  public void setReviewCustomField(int reviewId, CustomField customField) throws ReviewAccessException,
      ReviewDoesNotExistException, ServiceException {
    // Checks the general-info rule here; updateReviewCustomFields then gets the review id and the
    // field as a one-item list.
    requireReviewCanModifyGeneralInfo(reviewId);
    updateReviewCustomFields(reviewId, ArrayLists.singletonArrayList(customField));
  }

  @Override
  public void setReviewDeadLine(int reviewId, Date deadLine) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    Review review = requireReviewCanModifyGeneralInfo(reviewId);
    if (deadLine == null) {
      throw new ServiceRuntimeException("Deadline cannot be null");
    }
    review.setDeadline(deadLine);
  }

  @Override
  public void setReviewAccess(int reviewId, ReviewAccess access) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    Review review = requireReviewCanModifyGeneralInfo(reviewId);
    if (access == null) {
      throw new ServiceRuntimeException("Review access cannot be null");
    }
    review.setReviewAccess(access);
  }

  @Override
  public void setReviewRestrictUpload(int reviewId, boolean restrictUpload) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    Review review = requireReviewCanModifyGeneralInfo(reviewId);
    review.setUploadRestricted(restrictUpload);
  }

  @Override
  public ArrayList<IReviewTemplate> getTemplateList() throws ServiceException {
    // Copies the helper's templates into an ArrayList for the client.
    return Lists.newArrayList(getCommonClientApi().getReviewTemplates());
  }

  @Override
  public void setReviewTemplate(int reviewId, int templateId) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    // A template change needs the modify, participant and general-info rules. A general-info
    // refusal is thrown as a plain RuntimeException rather than ServiceException.
    Review review = requireReviewCanModifyParticipants(reviewId);
    String whyCanNotModify = review.whyIsNotAllowedToModifyGeneralInfo(currentUser);
    if (!StringUtils.isEmpty(whyCanNotModify)) {
      throw new RuntimeException(whyCanNotModify);
    }
    final ReviewTemplate template = engine.reviewTemplateById(templateId);
    // The template must exist and be active.
    if (template == null || !template.isActive()) {
      throw new ServiceException("An enabled template with id '" + templateId + "' does not exist.");
    }
    review.setTemplate(template);
  }

  @Override
  public void setReviewGroup(int reviewId, String guid) throws ReviewAccessException, ReviewDoesNotExistException, ServiceException {
    Review review = requireReviewCanModifyGeneralInfo(reviewId);
    GroupDescription group = engine.groupByGuid(guid);
    // review groups can't be report-only and must be associable by the current user
    if (group == null || !group.isActive() || group.isReportingOnly()
        || !currentUser.getGroupsCanAssociateWithReviews().contains(group)) {
      // Every failing case gives the same message, containing the GUID.
      throw new ServiceException("Invalid GUID " + guid);
    }
    review.setGroup(group);
  }

  @Override
  public void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status) throws ServiceRuntimeException,
      ReviewAccessException, ReviewDoesNotExistException {
    final Review review = requireReviewCanModify(reviewId);
    ReviewChecklistItem reviewChecklistItem = engine.loadEngineObjectById(ReviewChecklistItem.class, checklistItemId);
    // The item is loaded by id and must belong to the review named in the request; its review id
    // is compared as an int.
    if (reviewId == reviewChecklistItem.getReview().getId().intValue()) {
      Workflow.changeChecklistItemStatus(review, currentUser, reviewChecklistItem, status);
    } else {
      throw new ServiceRuntimeException("The checklist item is not associated with this review");
    }
  }


  private Pair<IWorkbook, IWorkbook> requireWorkbooksCanDiff(Review review, int afterVersionId, int beforeVersionId) throws ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    // Both versions are resolved and pass assertCanDiff before any workbook is loaded.
    final Version afterVersion = requireVersion(review, afterVersionId);
    final Version beforeVersion = requireVersion(review, beforeVersionId);

    assertCanDiff(afterVersion, beforeVersion);

    IWorkbook afterWorkbook;
    IWorkbook beforeWorkbook;
    SpreadsheetProvider spreadsheetProvider = engine.getSpreadsheetProvider();
    try {
      afterWorkbook = spreadsheetProvider.loadWorkbook(afterVersion);
      // Equal ids reuse the workbook already loaded instead of loading it twice.
      beforeWorkbook = afterVersionId == beforeVersionId ? afterWorkbook : spreadsheetProvider.loadWorkbook(beforeVersion);
    } catch (BinaryFileConversionException e) {
      // Conversion errors keep their message in the ServiceException; I/O errors are wrapped as
      // they are.
      throw new ServiceException("Error converting workbook: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new ServiceException(e);
    }
    return Pair.of(afterWorkbook, beforeWorkbook);
  }

  @Override
  public IWorkbookDiff getWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    final Review review = requireReview(reviewId);
    Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
    // Workbooks are passed in (after, before) order.
    return UnversionedServerDMFactory.newWorkbookDiff(workbooks.getA(), workbooks.getB());
  }

  @Override
  public Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(final int reviewId,
                                                                final int afterVersionId, final int beforeVersionId,
                                                                final String sheetName,
                                                                final boolean ignoreEmptyCells,
                                                                final boolean evaluateFormulas)
      throws ServiceRuntimeException, ReviewDoesNotExistException,
      ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    final Review review = requireReview(reviewId);
    Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
    return UnversionedServerDMFactory.newWorksheetDiffs(engine.getSpreadsheetProvider(), workbooks.getA(), workbooks.getB(), sheetName, ignoreEmptyCells, evaluateFormulas);
  }

  @Override
  public IWorksheetDiff getWorksheetDiff(int reviewId, int afterVersionId, int beforeVersionId, int versionId, String sheetCodeName, boolean ignoreEmptyCells, boolean evaluateFormulas) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    // versionId must equal one of the two ids, or Guava throws IllegalArgumentException before the
    // review is loaded.
    Preconditions.checkArgument(versionId == beforeVersionId || versionId == afterVersionId);
    final Review review = requireReview(reviewId);
    Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
    IWorkbook afterWorkbook = workbooks.getA();
    IWorkbook beforeWorkbook = workbooks.getB();
    // The workbook for versionId is also passed. When both ids are equal it is the before
    // workbook, which is then the same object as the after one.
    return UnversionedServerDMFactory.newWorksheetDiff(engine.getSpreadsheetProvider(), afterWorkbook, beforeWorkbook, sheetCodeName, versionId == beforeVersionId ? beforeWorkbook : afterWorkbook,
                            ignoreEmptyCells, evaluateFormulas);
  }

  @Override
  public QualifiedLocator findNextWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId,
                                               boolean ignoreEmptyCells, boolean evaluateFormulas,
                                               QualifiedLocator relativeTo, QualifiedLocator bound,
                                               boolean forward) throws ServiceRuntimeException,
      ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    final Review review = requireReview(reviewId);
    Pair<IWorkbook, IWorkbook> workbooks = requireWorkbooksCanDiff(review, afterVersionId, beforeVersionId);
    IWorkbook afterWorkbook = workbooks.getA();
    IWorkbook beforeWorkbook = workbooks.getB();
    // Each version id is passed next to its own workbook, after side first, along with the start
    // and bound locators and the search direction.
    return engine.getSpreadsheetProvider().findNextDiff(afterVersionId, afterWorkbook, beforeVersionId, beforeWorkbook, ignoreEmptyCells, evaluateFormulas, relativeTo, bound, forward);
  }

  @Override
  public QualifiedLocator findNextDocumentDiff(int reviewId, int afterVersionId, int beforeVersionId,
                                               QualifiedLocator relativeTo, QualifiedLocator bound,
                                               boolean forward) throws ServiceRuntimeException,
      ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException {
    Pair<IPagedDocTextMap, IPagedDocTextMap> maps = requireDocumentMaps(reviewId, afterVersionId, beforeVersionId);
    // The before map is passed before the after map, as in the page-diff calls; afterVersionId is
    // passed as well.
    return ServerDMFactory.getDocDiffRelativeTo(engine.getDocumentProvider(), maps.getB(), maps.getA(), relativeTo, bound, forward, afterVersionId);
  }

  @Override
  public String getVMOption(String vmoption) throws ServiceRuntimeException {
    try {
      // An unset property returns the empty string. A null name makes getProperty throw
      // NullPointerException and an empty one IllegalArgumentException; these, like any exception
      // here, become ServiceRuntimeException with only the message kept.
      return System.getProperty(vmoption, "");
    } catch (Exception e) {
      throw new ServiceRuntimeException("Got exception trying to get a vm option: " + e.getMessage());
    }
  }
  
}

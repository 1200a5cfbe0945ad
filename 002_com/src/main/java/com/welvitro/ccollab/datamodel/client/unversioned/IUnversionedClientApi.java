/*
 * Declares the GWT RPC service contract the browser client calls to work with reviews: comments
 * and defects placed at locations, review lifecycle and settings, participants, file and
 * changelist upload, and text, document and spreadsheet diffs. It inherits every method of the
 * extended service interface and adds its own, so the server implementation must answer both sets.
 * GWT's RPC generator builds the client proxy from these signatures, so each parameter, return
 * value and declared exception must be serializable by GWT. Marker annotations flag the calls that
 * may run without authentication, server initialization or a license, and the diff-producing calls
 * carry @Cache.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewFileContentAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryFiles;
import com.welvitro.ccollab.service.api.NoAuthRequired;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.NoLicenseRequired;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.DisplayChangeListAsSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * GWT resolves this path against the module base URL, so the endpoint sits two directory levels
 * above the module folder; moving the module or the servlet mapping means changing this value with
 * it.
 */
@RemoteServiceRelativePath("../../gwt")
public interface IUnversionedClientApi extends CodeCollaborator, RemoteService
{
  /**
   * Interface fields are implicitly public static final, so the differing modifier order across
   * these constants has no effect.
   */
  public final static String UNVERSIONED = "unversioned";
  /**
   * Only the string values of HTTP header names are fixed here; HTTP matches header names
   * case-insensitively, so code reading them should not rely on exact case.
   */
  public static final String VERBOSE_LOG_HEADER = "X-SmartBear-Debug";
  public final static String LOG_ALIGNMENT_MARKER_HEADER = "X-SmartBear-LogAlignmentMarker";
  public final static String WINDOW_ID_HEADER = "X-SmartBear-WindowId";
  public final static String SERVER_PROCESSING_TIME_HEADER = "X-SmartBear-ServerProcessingTime";
  
  void accept(int conversationId) throws ServiceRuntimeException, ServiceException;

  /**
   * The two acceptAt overloads differ only by a trailing Integer; being boxed, convoId can be
   * passed as null, which an int parameter could not carry.
   */
  void acceptAt(Location location) throws ServiceRuntimeException, ServiceException;

  void acceptAt(Location location, Integer convoId) throws ServiceRuntimeException, ServiceException;

  void acceptConversation(int conversationId) throws ServiceRuntimeException, ServiceException;

  /**
   * Collections are declared as ArrayList, HashMap and HashSet rather than interfaces because GWT
   * RPC emits serializers for every subtype a declared type could hold; naming the concrete class
   * keeps that set small, so new methods should follow the same pattern.
   */
  void addReviewURLs(int reviewId, ArrayList<String> urls, String description) throws ServiceRuntimeException;

  void cancelReview(int reviewId) throws ServiceRuntimeException, ServiceException;

  boolean checkLoginTicket() throws ServiceRuntimeException;

  /**
   * Unlike the void review actions around it, the create methods return an int result to the
   * caller.
   */
  int createComment(int reviewId, String text) throws ServiceRuntimeException, ServiceException;

  int createCommentAt(Location location, String text) throws ServiceRuntimeException, ServiceException;

  /**
   * As with acceptAt, GWT RPC tells overloads apart by their full parameter types, so this
   * three-argument form and the two-argument one above are separate remote methods.
   */
  int createCommentAt(Location location, String text, Integer convoId) throws ServiceRuntimeException, ServiceException;

  int createDefect(int reviewId, String text, ArrayList<CustomField> customFields) throws ServiceRuntimeException, ServiceException;

  int createDefectAt(Location location, String text, ArrayList<CustomField> customFields) throws ServiceRuntimeException, ServiceException;

  /**
   * The defect creators take the same custom-field list type that updateDefect and
   * updateReviewCustomFields accept.
   */
  int createDefectAt(Location location, String text, ArrayList<CustomField> customFields, Integer convoId) throws ServiceRuntimeException, ServiceException;

  int createReview(String title) throws ServiceRuntimeException, ServiceException;

  void deleteDefect(int defectId) throws ServiceRuntimeException;

  void deleteReview(int reviewId) throws ServiceRuntimeException, ServiceException;

  int findLatestVersion(int reviewId, String path) throws ServiceRuntimeException, ServiceException;

  void finishReviewPhase(int reviewId, ActivityTypeSpec typeSpec) throws ServiceRuntimeException, ServiceException;

  ArrayList<ActionItem> getActionItems() throws ServiceRuntimeException;

  User getCurrentUser() throws ServiceRuntimeException;

  String getLoginTicket(String username, String password) throws ServiceRuntimeException;

  String getProductVersion() throws ServiceRuntimeException;

  void markConversationRead(int commentId) throws ServiceRuntimeException, ServiceException;

  void markDefectExternal(int defectId, String bugId) throws ServiceRuntimeException;

  void markDefectFixed(int defectId) throws ServiceRuntimeException;

  void markDefectNotExternal(int defectId) throws ServiceRuntimeException;

  void markDefectOpen(int defectId) throws ServiceRuntimeException;

  void pokeReviewParticipant(int reviewId, String message) throws ServiceRuntimeException;

  void redactComment(int commentId) throws ServiceRuntimeException, ServiceException;

  void rejectReview(int reviewId, String reason) throws ServiceRuntimeException, ServiceException;

  void reopenReview(int reviewId) throws ServiceRuntimeException, ServiceException;

  void setAnnotation(int reviewId, int versionId, String annotation) throws ServiceRuntimeException, ServiceException;

  void startAnnotatingPhase(int reviewId) throws ServiceRuntimeException, ServiceException;

  void uncancelReview(int reviewId) throws ServiceRuntimeException, ServiceException;

  void updateDefect(int id, String title, ArrayList<CustomField> customFields) throws ServiceRuntimeException, ServiceException;

  /**
   * Every review setting travels in one call here; the setReview methods further down change one
   * setting each through separate remote calls.
   */
  void updateReview(int reviewId, String creator, String title, Date deadline, DisplayChangeListAsSpec displayChangeListAs, ReviewAccessSpec accessSpec, String groupName) throws ServiceRuntimeException, ServiceException;

  void updateReviewCustomFields(int id, ArrayList<CustomField> customFields) throws ServiceRuntimeException, ServiceException;

  void waitReview(int reviewId, ActivityTypeSpec typeSpec) throws ServiceRuntimeException, ServiceException;

  /**
   * Signing and declining both take a username and password with each call rather than relying
   * only on the session.
   */
  void signReview(int reviewId, String username, String password) throws ServiceRuntimeException, ServiceException;

  void declineReviewSignOff(int reviewId, String username, String password) throws ServiceRuntimeException, ServiceException;

  /**
   * Interface methods are implicitly public, so this modifier changes nothing.
   */
  public String[] createJiraTicket(int reviewId, String summary, int[] defectIds) throws ServiceRuntimeException, ServiceException;

  @NoAuthRequired
  @NoInitRequired
  void initializeServer() throws ServiceRuntimeException;

  @NoAuthRequired
  boolean login(String input, String password) throws ServiceRuntimeException;

  @NoAuthRequired
  void logout() throws ServiceRuntimeException;

  @NoAuthRequired
  ILoginData getLoginData() throws ServiceRuntimeException;

  @NoAuthRequired
  String createAccount(String loginName, String email, String password) throws ServiceRuntimeException;

  @NoAuthRequired
  String resetPassword(String emailOrLoginName) throws ServiceRuntimeException;

  @NoAuthRequired
  @NoInitRequired
  ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceRuntimeException;

  IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceRuntimeException;

  /**
   * The reviews to fetch are passed as one String, so the server side must parse it; the boolean
   * asks the call to also change read and viewed state, which makes this fetch not side-effect
   * free.
   */
  @NoLicenseRequired
  IDashboardData getDashboardData(String reviewsToDownloadJson, boolean markConversationsReadAndActionItemsViewed) throws ServiceRuntimeException, NoLicenseAvailableException;

  @NoLicenseRequired
  INewsData getNewsData() throws ServiceRuntimeException;

  /**
   * includeFiles selects whether file data comes back in one response; the next two methods split
   * the same summary into a part without files and a separate files part, and dbVersion is passed
   * only in this form.
   */
  @NoLicenseRequired
  DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float timeZoneOffset, String dbVersion, boolean includeFiles) throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException, NoLicenseAvailableException;

  DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId, float timeZoneOffset) throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException, NoLicenseAvailableException;

  UnversionedReviewSummaryFiles getReviewSummaryFiles(int id, float timeZoneOffset) throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException;

  /**
   * Returns only the version ids as Integers, a lighter call than fetching the full files part.
   */
  ArrayList<Integer> getReviewSummaryFileVersions(int id) throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException;

  DMUnversionedReviewFile getReviewFile(int id, int fileId, ILocator locator, boolean includeTextAnnotations) throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, ServiceRuntimeException, NoLicenseAvailableException;

  @NoLicenseRequired
  DMUnversionedReviewFile getReviewFileRefresh(int id, int fileId, String dbVersion, boolean includeTextAnnotations) throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, ServiceRuntimeException, NoLicenseAvailableException;

  void reviewParticipantPoke(int reviewId, int participantId) throws ServiceRuntimeException;

  /**
   * Participants are passed as a list of ids with a list of messages, the batch form of
   * reviewParticipantPoke.
   */
  void reviewParticipantsPoke(int id, ArrayList<Integer> participantIds, ArrayList<String> singleMessage) throws ServiceRuntimeException;

  void dismissCommitTodo(int id) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException;

  void markConversationsRead(ArrayList<Integer> convoIds) throws ServiceRuntimeException;

  /**
   * The two move methods locate a conversation either by comment id or by defect id; both take the
   * target Location and the file id.
   */
  void moveConvoByCommentId(int reviewId, int fileId, int commentId, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException;

  void moveConvoByDefectId(int reviewId, int fileId, int defectId, Location location) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException;

  /**
   * TextDiff is generic over its line payload: here each line is a SafeHtml, whose contract
   * requires the HTML to be escaped already when built, so implementations must escape file text
   * before wrapping it.
   */
  @Cache
  TextDiff<SafeHtml> getTextDiff(int reviewId, int fileId, int diffType, DiffOrientation diffOrientation, String encoding, boolean ignoreWhitespace, boolean ignoreCase, boolean highlight, DisplayOrder displayOrder, int contextLines, boolean diffWholeFile, int diffWholeFileMaxBytes, boolean highlightLineWrap) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  /**
   * The side-by-side non-wrapped variant returns a left and right SafeHtml per line as a Pair and,
   * unlike getTextDiff, takes no DiffOrientation or line-wrap flag.
   */
  @Cache
  TextDiff<Pair<SafeHtml, SafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId, int fileId, int diffType, String encoding, boolean ignoreWhitespace, boolean ignoreCase, boolean highlight, DisplayOrder displayOrder, int contextLines, boolean diffWholeFile, int diffWholeFileMaxBytes) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  /**
   * diffType is a String here, while the other diff methods take an int, so callers cannot pass
   * the same value straight through.
   */
  @Cache
  SafeHtml getTextContent(int reviewId, int fileId, String diffType, boolean highlight, int highlightStartLine, boolean showLineNumbers) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  /**
   * Fetches one extra range of context between startLine and endLine for the side named by
   * reqSide, and unlike getTextDiff it also declares NoLicenseAvailableException.
   */
  @Cache
  public SafeHtml getTextDiffContext(int reviewId, int fileId, int diffType, int startLine, int endLine, int reqSide, DiffOrientation diffOrientation, String encoding, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder displayOrder, boolean diffWholeFile, int diffWholeFileMaxBytes, boolean highlightLineWrap) throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  @Cache
  Pair<SafeHtml, SafeHtml> getSideBySideNonWrappedTextDiffContext(int reviewId, int fileId, int diffType, int startLine, int endLine, int reqSide, String encoding, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder displayOrder, boolean diffWholeFile, int diffWholeFileMaxBytes) throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;


  /**
   * The plural form returns both sides of one page as a Pair; the singular form below returns a
   * single page diff for the same left and right diff types.
   */
  @Cache
  Pair<IDocumentPageDiff, IDocumentPageDiff> getDocumentPageDiffs(int reviewId, int fileId, int leftDiffType, int rightDiffType, int page) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException;

  @Cache
  IDocumentPageDiff getDocumentPageDiff(int reviewId, int fileId, int leftDiffType, int rightDiffType, int pageNumber) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException;


  /**
   * The plural context calls take a single specs String in place of the start, end and side
   * numbers, and return one SafeHtml per requested context in a list.
   */
  @Cache
  ArrayList<SafeHtml> getTextDiffContexts(int reviewId, int fileId, int diffType, DiffOrientation diffOrientation, String encoding, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder displayOrder, int contextLines, boolean diffWholeFile, int diffWholeFileMaxBytes, boolean highlightLineWrap, String specs) throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  Pair<ArrayList<SafeHtml>, ArrayList<SafeHtml>> getSideBySideNonWrappedTextDiffContexts(int reviewId, int fileId, int diffType, String encoding, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder displayOrder, int contextLines, boolean diffWholeFile, int diffWholeFileMaxBytes, String specs) throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException, ServiceException;

  /**
   * Only this upload call takes the paths; its result pairs an Integer with a String-to-Integer
   * map, and endFileUpload and cancelFileUpload then take an int uploadId instead of paths.
   */
  Pair<Integer, HashMap<String, Integer>> startFileUpload(int reviewId, ArrayList<String> paths) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException, ServiceException;

  void endFileUpload(int reviewId, int uploadId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException, ServiceException;

  void cancelFileUpload(int reviewId, int uploadId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException, ServiceException;

  /**
   * The license calls need neither authentication nor initialization so that a server without a
   * valid license can still be configured.
   */
  @NoAuthRequired
  @NoInitRequired
  DMLicenseInfo getServerLicenseInfos() throws ServiceRuntimeException, ServiceException;

  @NoAuthRequired
  @NoInitRequired
  String setLicenseCodes(String licenseCodesString, String fowardTarget) throws ServiceRuntimeException;

  /**
   * Search results come back as a list of IDocumentSearchResult for one file; an empty list is a
   * possible result type-wise rather than an exception.
   */
  ArrayList<IDocumentSearchResult> searchDocument(int reviewId, int fileId, String query) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException;

  /**
   * Participant lookup filters by a type string and a filter string, both passed as plain text.
   */
  AddParticipantsData getAddParticipantsData(int reviewId, String filterType, String filter) throws ServiceRuntimeException;
  void addParticipantFromFileSubscriptions(int reviewId) throws ServiceRuntimeException;
  void participantAssign(int reviewId, int participantId, String protoName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;
  void participantChangeRole(int reviewId, int participantId, String role) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;
  /**
   * This overload is chosen by its String second argument; the one above takes an int
   * participantId and a role name.
   */
  void participantChangeRole(int reviewId, String userToAdd, String targetName, String protoName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;
  void participantRemove(int reviewId, int participantId) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;
  void participantSetCustomField(int reviewId, CustomField customField) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;

  void uploadCheckedInChangelists(int reviewId, int scmId, ArrayList<String> changelists) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ReviewUploadPermissionException;
  void uploadURL(int id, String text) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException;
  /**
   * Changelists to detach come as a HashSet, so duplicate ids collapse before the call, while
   * uploadCheckedInChangelists takes a list of strings.
   */
  void detachChangelists(int reviewId, HashSet<Integer> changelists) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException;

  /**
   * Each setReview method changes one review setting per call and declares both
   * ReviewAccessException and ReviewDoesNotExistException for the review id.
   */
  void setReviewTitle(int reviewId, String value) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;
  void setReviewCustomField(int reviewId, CustomField customField) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;
  void setReviewDeadLine(int reviewId, Date date) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;
  void setReviewAccess(int reviewId, ReviewAccess reviewAccess) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;
  void setReviewRestrictUpload(int reviewId, boolean restrict) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;

  /**
   * Templates listed here are applied with setReviewTemplate by their int id.
   */
  ArrayList<IReviewTemplate> getTemplateList() throws ServiceRuntimeException, ServiceException;
  void setReviewTemplate(int reviewId, int templateId) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;
  void setReviewGroup(int reviewId, String groupName) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ServiceException;

  /**
   * The boolean sets the checklist item to completed or not completed; it is not a toggle.
   */
  void setChecklistItemStatus(int reviewId, int itemId, boolean completed) throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException;

  /**
   * The workbook diff is the whole-file view; the worksheet calls below narrow to one sheet by
   * name.
   */
  public @Cache IWorkbookDiff getWorkbookDiff(int reviewId, int fileId, int diffType) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;
  /**
   * Returns both sides for one diffType, while getWorksheetDiff below takes two separate diff
   * types for a single result.
   */
  @Cache Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(int reviewId, int fileId, int diffType, String worksheetName, boolean ignoreCase, boolean showFormulas) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
          ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;
  public @Cache IWorksheetDiff getWorksheetDiff(int reviewId, int fileId, int diffType1, int diffType2, String worksheetName, boolean ignoreCase, boolean showFormulas) throws ServiceRuntimeException, ReviewDoesNotExistException, 
          ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

  /**
   * Searches between the start and end locators in the direction set by reverse and returns the
   * locator found; includeValues and locateFormulas select what counts as a difference.
   */
  public QualifiedLocator findNextWorkbookDiff(int reviewId, int fileId, int diffType, boolean reverse, boolean includeValues, QualifiedLocator start, QualifiedLocator end, boolean locateFormulas) throws ServiceRuntimeException,
          ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

  /**
   * The document variant takes an oldVersion number instead of a diffType and offers no value or
   * formula filters.
   */
  public QualifiedLocator findNextDocumentDiff(int reviewId, int fileId, int oldVersion, QualifiedLocator start, QualifiedLocator end, boolean reverse) throws ServiceRuntimeException, ReviewDoesNotExistException,
          ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

  /**
   * Returns the server's value for the named option as a String.
   */
  String getVMOption(String name) throws ServiceRuntimeException;
}

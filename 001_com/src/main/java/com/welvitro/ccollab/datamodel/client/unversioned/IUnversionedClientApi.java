/*
 * Declares the GWT RPC contract between the browser client and the server. Each method is a remote
 * call whose arguments and results GWT serializes, and the inherited service API adds its own
 * members. Calls go through a proxy built from this interface, which posts to the servlet at the
 * path set by RemoteServiceRelativePath. Interface-level XsrfProtect makes every call carry a
 * valid XSRF token, except methods marked NoXsrfProtect. The project annotations NoAuthRequired,
 * NoInitRequired, NoLicenseRequired and Cache mark single methods, and each method's declared
 * checked exceptions are the failures the client can receive as typed objects.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.google.gwt.user.server.rpc.XsrfProtect;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewFileContentAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.NoLicenseRequired;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.DisplayChangeListAsSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;
import com.welvitro.collaborator.json.services.NoAuthRequired;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GWT resolves "../../gwt" against the module base URL, so moving the module or the servlet
 * mapping changes where calls land. GWT RPC also needs an Async companion interface whose methods
 * mirror these with a trailing AsyncCallback. Any change to a signature here has to be made there
 * too, or the GWT compile reports the mismatch.
 */
@RemoteServiceRelativePath("../../gwt")
@XsrfProtect
public interface IUnversionedClientApi extends CodeCollaborator, RemoteService
{
    /**
     * Interface fields are implicitly public, static and final, so the modifiers here are
     * redundant. These are compile-time constants, which javac inlines into every class that reads
     * them. Changing a value therefore needs those classes rebuilt as well, not just this file.
     */
    public static final String UNVERSIONED = "unversioned";
    public static final String VERBOSE_LOG_HEADER = "X-SmartBear-Debug";
    public static final String LOG_ALIGNMENT_MARKER_HEADER = "X-SmartBear-LogAlignmentMarker";
    public static final String WINDOW_ID_HEADER = "X-SmartBear-WindowId";
    public static final String SERVER_PROCESSING_TIME_HEADER = "X-SmartBear-ServerProcessingTime";

    /**
     * Like most mutators here, it returns nothing, so a caller learns of failure only through the
     * thrown ServiceRuntimeException reaching its failure callback.
     */
    void accept(int conversationId) throws ServiceRuntimeException;

    /**
     * A location-based twin of accept, taking a Location instead of a conversation id.
     */
    void acceptAt(Location location) throws ServiceRuntimeException;

    /**
     * The conversation id is a boxed Integer, so a caller may pass null. The interface itself does
     * not fix what null selects.
     */
    void acceptAt(Location location, Integer conversationId) throws ServiceRuntimeException;

    void acceptConversation(int conversationId) throws ServiceRuntimeException;

    void addReviewURLs(int reviewId, ArrayList<String> urls, String comment) throws ServiceRuntimeException;

    void cancelReview(int reviewId) throws ServiceRuntimeException;

    boolean checkLoginTicket() throws ServiceRuntimeException;

    /**
     * Returns the new comment's id as an int. The two createCommentAt overloads below differ only
     * in the optional boxed conversation id, mirroring acceptAt.
     */
    int createComment(int conversationId, String text) throws ServiceRuntimeException;
    int createCommentAt(Location location, String text) throws ServiceRuntimeException;
    int createCommentAt(Location location, String text, Integer conversationId) throws ServiceRuntimeException;

    /**
     * Unlike the other comment methods, the id here is a boxed Integer, so the client may send
     * null.
     */
    void editComment(Integer commentId, String commentText) throws ServiceRuntimeException;

    /**
     * Custom field values travel as a concrete ArrayList. The defect overloads follow the same id,
     * location, and optional conversation pattern as comments and return the new defect id.
     */
    int createDefect(int conversationId, String text, ArrayList<CustomField> customFields) throws ServiceRuntimeException;
    int createDefectAt(Location location, String text, ArrayList<CustomField> customFields) throws ServiceRuntimeException;
    int createDefectAt(Location location, String text, ArrayList<CustomField> customFields, Integer conversationId) throws ServiceRuntimeException;

    int createReview(String title) throws ServiceRuntimeException;

    void deleteDefect(int defectId) throws ServiceRuntimeException;

    void deleteReview(int reviewId) throws ServiceRuntimeException;

    /**
     * Takes a path string rather than a file id and returns an int version number.
     */
    int findLatestVersion(int reviewId, String path) throws ServiceRuntimeException;

    void finishReviewPhase(int reviewId, ActivityTypeSpec activity) throws ServiceRuntimeException;

    /**
     * Returns the action items for the calling session's user; no user id is passed.
     */
    ArrayList<ActionItem> getActionItems() throws ServiceRuntimeException;

    User getCurrentUser() throws ServiceRuntimeException;

    /**
     * Exchanges a username and password for a String ticket. checkLoginTicket above reports with a
     * boolean, and takes no argument.
     */
    String getLoginTicket(String username, String password) throws ServiceRuntimeException;

    String getProductVersion() throws ServiceRuntimeException;

    void markConversationRead(int conversationId) throws ServiceRuntimeException;

    void markDefectExternal(int defectId, String externalName) throws ServiceRuntimeException;

    void markDefectFixed(int defectId) throws ServiceRuntimeException;

    void markDefectNotExternal(int defectId) throws ServiceRuntimeException;

    void markDefectOpen(int defectId) throws ServiceRuntimeException;

    /**
     * Identifies the participant by login string. reviewParticipantPoke further down identifies
     * one by numeric id instead.
     */
    void pokeReviewParticipant(int reviewId, String login) throws ServiceRuntimeException;

    /**
     * redactComment and deleteComment take the same comment id but are separate calls.
     */
    void redactComment(int commentId) throws ServiceRuntimeException;

    void deleteComment(int commentId) throws ServiceRuntimeException;

    void rejectReview(int reviewId, String reason) throws ServiceRuntimeException;

    void reopenReview(int reviewId) throws ServiceRuntimeException;

    void setAnnotation(int reviewId, int changelistId, String annotation) throws ServiceRuntimeException;

    void startAnnotatingPhase(int reviewId) throws ServiceRuntimeException;

    void uncancelReview(int reviewId) throws ServiceRuntimeException;

    void updateDefect(int defectId, String text, ArrayList<CustomField> customFields) throws ServiceRuntimeException;

    /**
     * Sets seven review properties in one call, so a client changing one field still has to supply
     * all the others. The deadline is a java.util.Date, which GWT RPC sends as an instant in
     * milliseconds.
     */
    void updateReview(int reviewId, String title, String overview, Date deadline, DisplayChangeListAsSpec displayChangelistsAs, ReviewAccessSpec accessPolicy, String templateName)
            throws ServiceRuntimeException;
    void updateReviewCustomFields(int reviewId, ArrayList<CustomField> customFields) throws ServiceRuntimeException;

    void waitReview(int reviewId, ActivityTypeSpec activity) throws ServiceRuntimeException;

    /**
     * Credentials travel with each signing call instead of relying only on the session.
     * declineReviewSignOff below takes the same three arguments.
     */
    void signReview(int reviewId, String username, String password) throws ServiceRuntimeException;

    void declineReviewSignOff(int reviewId, String username, String password) throws ServiceRuntimeException;

    /**
     * Defect ids go as a primitive int array, and the result is a String array whose length the
     * signature does not tie to the input.
     */
    String[] createJiraTicket(int reviewId, String summary, int [] defectIds) throws ServiceRuntimeException;

    /**
     * initializeServer, getWhyServerNotInitialized, getServerLicenseInfos and setLicenseCodes are
     * the only methods carrying both NoAuthRequired and NoInitRequired.
     */
    @NoAuthRequired
    @NoInitRequired
    void initializeServer() throws ServiceRuntimeException;

    /**
     * Takes the reason value of the kind getWhyUserNotInitialized returns.
     */
    void initUser(UserNotInitializedReason reason) throws ServiceRuntimeException;

    /**
     * Marked NoAuthRequired but not NoXsrfProtect. Under the interface-level XsrfProtect, even
     * this call must carry an XSRF token, so a client has to obtain one before logging in. The
     * same holds for logout, getLoginData, createAccount, resetPassword and getDefaultWebUITheme.
     */
    @NoAuthRequired
    boolean login(String username, String password) throws ServiceRuntimeException;

    @NoAuthRequired
    void logout() throws ServiceRuntimeException;

    @NoAuthRequired
    ILoginData getLoginData() throws ServiceRuntimeException;

    /**
     * Returns a String result instead of throwing a distinct exception type; only
     * ServiceRuntimeException is declared.
     */
    @NoAuthRequired
    String createAccount(String username, String email, String password) throws ServiceRuntimeException;

    @NoAuthRequired
    String resetPassword(String username) throws ServiceRuntimeException;

    /**
     * Pairs with initializeServer: both are callable without authentication or initialization, so
     * a client can ask why the server is not ready and then act.
     */
    @NoAuthRequired
    @NoInitRequired
    ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceRuntimeException;

    UserNotInitializedReason getWhyUserNotInitialized() throws ServiceRuntimeException;

    IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceRuntimeException;

    /**
     * getDashboardData, getNewsData, getFunFactData, getReviewSummary and getReviewFileRefresh are
     * the five methods marked NoLicenseRequired.
     */
    @NoLicenseRequired
    IDashboardData getDashboardData(boolean forceRefresh, boolean showAll) throws ServiceRuntimeException;

    @NoLicenseRequired
    INewsData getNewsData() throws ServiceRuntimeException;

    /**
     * The locale is passed as a plain string; the signature does not constrain its format.
     */
    @NoLicenseRequired
    IFunFactData getFunFactData(String locale) throws ServiceRuntimeException;

    /**
     * Keys in consolidationMethods are strings mapped to a ScmConsolidationMethod each.
     * includeFiles lets the caller leave files out of the summary. Missing reviews and access
     * denial come back as the typed ReviewDoesNotExistException and ReviewAccessException rather
     * than the generic runtime error.
     */
    @NoLicenseRequired
    DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float version, String windowId, boolean includeFiles)
            throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException;
    /**
     * Has no consolidation map or windowId parameter, unlike getReviewSummary, and takes a single
     * float.
     */
    DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId, float browserRunningInMb) throws ReviewDoesNotExistException,
            ReviewAccessException, ServiceRuntimeException;

    /**
     * The shorter overload has no includeFiles flag or consolidation map. The longer one below
     * adds both in the same shape getReviewSummary uses.
     */
    DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float version) throws ReviewDoesNotExistException,
            ReviewAccessException, ServiceRuntimeException;

    DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float version, boolean includeFiles, HashMap<String, ScmConsolidationMethod> consolidationMethods)
            throws ReviewDoesNotExistException, ReviewAccessException, ServiceRuntimeException;

    ArrayList<Integer> getReviewSummaryFileVersions(int reviewId) throws ReviewDoesNotExistException,
            ReviewAccessException, ServiceRuntimeException;

    /**
     * The only method here that also declares ReviewFileNotCorrectException. A client handling
     * failures of this call needs a branch for it beyond the usual review, file and access
     * exceptions.
     */
    DMUnversionedReviewFile getReviewFile(int reviewId, int fileId, ILocator locator, boolean showComments, boolean showAllVersions, boolean showDefects)
            throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException,
            ServiceRuntimeException, ReviewFileNotCorrectException;

    /**
     * A second way to load a review file, keyed by path plus diff viewer options and display mode
     * instead of a locator and flags. Unlike getReviewFile, it is marked NoLicenseRequired and
     * does not declare ReviewFileNotCorrectException.
     */
    @NoLicenseRequired
    DMUnversionedReviewFile getReviewFileRefresh(int reviewId, int fileId, String path, boolean refresh, IDiffViewerOptions options,
                                                 DiffViewerDisplayMode displayMode) throws ReviewDoesNotExistException, ReviewFileDoesNotExistException,
            ReviewAccessException, ServiceRuntimeException;

    /**
     * The Integer result is boxed, so the server can return null to the client.
     */
    Integer getProgressPage(int reviewId, int fileId) throws ReviewDoesNotExistException, ReviewAccessException,
            ReviewFileDoesNotExistException, ServiceRuntimeException;

    void reviewParticipantPoke(int reviewId, int participantId) throws ServiceRuntimeException;

    /**
     * Participant ids and extra messages come as two separate lists. Nothing in the signature ties
     * their lengths together.
     */
    void reviewParticipantsPoke(int reviewId, ArrayList<Integer> participantId , ArrayList<String> extraMessages) throws ServiceRuntimeException;

    void dismissCommitTodo(int reviewId) throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException;

    /**
     * Batch form of markConversationRead, taking a list of conversation ids.
     */
    void markConversationsRead(ArrayList<Integer> conversationIds) throws ServiceRuntimeException;

    /**
     * Moves the conversation that holds the given comment to a new Location. moveConvoByDefectId
     * does the same starting from a defect id.
     */
    void moveConvoByCommentId(int reviewId, int fileId, int commentId, Location location) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException;

    void moveConvoByDefectId(int reviewId, int fileId, int defectId, Location location) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException;

    /**
     * Renders a text diff between two version ids into ColoredSafeHtml, with the rendering
     * switches passed one by one. Each call therefore carries its complete view settings, and two
     * calls with equal arguments ask for the same output. The content and version exceptions let
     * the client tell unreadable or missing content apart from a missing file.
     */
    @Cache
    TextDiff<ColoredSafeHtml> getTextDiff(int reviewId, int leftVersionId, int rightVersionId, DiffOrientation orientation, String version,
                                          boolean ignoreWhitespace, boolean ignoreCase, boolean showLineNumbers, boolean wrapLines, DisplayOrder displayOrder, int contextLines, boolean syntaxHighlighting, int tabWidth, boolean showAllLines)
            throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Side-by-side variant that returns a Pair of rendered values per result instead of one. It
     * has no DiffOrientation or showAllLines parameter.
     */
    @Cache
    TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId, int leftVersionId, int rightVersionId, String version,
                                                                                     boolean ignoreWhitespace, boolean ignoreCase, boolean showLineNumbers, boolean wrapLines, DisplayOrder displayOrder, int contextLines, boolean syntaxHighlighting, int tabWidth)
            throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Renders a single version's content, with no second version to compare against.
     */
    @Cache
    ColoredSafeHtml getTextContent(int reviewId, int versionId, String version, boolean showLineNumbers, int tabWidth, boolean syntaxHighlighting)
            throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
            ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Fetches lineCount lines starting from separate left and right start lines. That lets a
     * client expand one gap in a diff it already shows. Here and in the side-by-side variant
     * below, the diff calls also declare NoLicenseAvailableException.
     */
    @Cache
    ColoredSafeHtml getTextDiffContext(int reviewId, int leftVersionId, int rightVersionId, int leftStartLine, int rightStartLine, int lineCount, DiffOrientation orientation, String version, boolean ignoreWhitespace,
                                       boolean ignoreCase, boolean showLineNumbers, DisplayOrder displayOrder, boolean syntaxHighlighting, int tabWidth, boolean showAllLines) throws ReviewFileDoesNotExistException,
            ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException,
            ReviewFileContentAccessException, VersionContentNotAvailableException;

    @Cache
    Pair<ColoredSafeHtml, ColoredSafeHtml> getSideBySideNonWrappedTextDiffContext(int reviewId, int leftVersionId, int rightVersionId, int leftStartLine, int rightStartLine, int lineCount,
                                                                                  String version, boolean ignoreWhitespace, boolean ignoreCase, boolean showLineNumbers, DisplayOrder displayOrder, boolean syntaxHighlighting, int tabWidth)
            throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, NoLicenseAvailableException, ReviewFileContentAccessException,
            VersionContentNotAvailableException;

    /**
     * Unlike the text diff calls, it takes no reviewId, only changelist, file and version ids plus
     * a page number. It returns a Pair of page diffs; getDocumentPageDiff below returns a single
     * one for the same arguments.
     */
    @Cache
    Pair<IDocumentPageDiff, IDocumentPageDiff> getDocumentPageDiffs(int leftChangelistId, int fileId, int leftVersionId,
                                                                    int fileIdRight, int pageNumber) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    @Cache
    IDocumentPageDiff getDocumentPageDiff(int leftChangelistId, int fileId, int leftVersionId,
                                          int fileIdRight, int pageNumber) throws ServiceRuntimeException, ReviewFileDoesNotExistException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Batch form of getTextDiffContext: the ranges to render are packed into the contextRanges
     * string, and one ColoredSafeHtml comes back per range. The string parameter that holds
     * "version" in the other diff calls is named path here.
     */
    @Cache
    ArrayList<ColoredSafeHtml> getTextDiffContexts(int reviewId, int leftVersionId, int rightVersionId, DiffOrientation orientation, String path, boolean ignoreWhitespace,
                                                   boolean ignoreCase, boolean showLineNumbers, DisplayOrder displayOrder, int contextLines, boolean syntaxHighlighting, int tabWidth, boolean showAllLines, String contextRanges)
            throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Side-by-side batch form, returning a Pair of parallel lists. Unlike the other text diff
     * methods above, it carries no Cache annotation.
     */
    Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> getSideBySideNonWrappedTextDiffContexts(int reviewId, int leftVersionId, int rightVersionId,
                                                                                                         String version, boolean ignoreWhitespace, boolean ignoreCase, boolean showLineNumbers, DisplayOrder displayOrder, int contextLines, boolean syntaxHighlighting, int tabWidth,
                                                                                                         String contextRanges) throws ReviewFileDoesNotExistException, ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Sends the file names as a list and returns a Pair: an Integer, and a map from String keys to
     * Integers. endFileUpload and uploadCheckedInChangelists take an int upload id alongside the
     * review id. The upload methods declare ReviewUploadPermissionException for a denied upload.
     */
    Pair<Integer, HashMap<String, Integer>> startFileUpload(int reviewId, ArrayList<String> fileNames) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewUploadPermissionException;
    void endFileUpload(int reviewId, int uploadId) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewUploadPermissionException;

    /**
     * Removes one version, identified by review, changelist and version id together.
     */
    void removeVersion(int reviewId, int changelistId, int versionId) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewUploadPermissionException;

    /**
     * Callable before authentication and initialization, like setLicenseCodes below, which takes a
     * code and a key and returns a String.
     */
    @NoAuthRequired
    @NoInitRequired
    DMLicenseInfo getServerLicenseInfos() throws ServiceRuntimeException;

    @NoAuthRequired
    @NoInitRequired
    String setLicenseCodes(String licenseCode, String licenseKey) throws ServiceRuntimeException;


    /**
     * The final modifiers on interface parameters have no effect on callers or implementers.
     */
    ArrayList<IDocumentSearchResult> searchDocument(final int reviewId, final int versionId, final String searchText) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException,
            ReviewFileContentAccessException;

    /**
     * The search string parameter may be paired with a group name; the signature says nothing of
     * how the two combine.
     */
    AddParticipantsData getAddParticipantsData(int reviewId, String groupName,  String searchString	) throws ServiceRuntimeException;

    void addParticipantFromFileSubscriptions(int reviewId) throws ServiceRuntimeException;

    /**
     * Assigns a role by user id and role string. The second participantChangeRole overload
     * identifies the user by login and needs the old role as well as the new one.
     */
    void participantAssign(int reviewId, int userId, String role) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void participantChangeRole(int reviewId, int userId, String role) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void participantChangeRole(int reviewId, String login, String oldRole, String newRole) throws ServiceRuntimeException,
            ReviewAccessException, ReviewDoesNotExistException;

    void participantRemove(int reviewId, int userId) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void participantSetCustomField(int reviewId, int userId, CustomField field) throws ServiceRuntimeException,
            ReviewAccessException, ReviewDoesNotExistException;

    /**
     * Takes an upload id plus a list of changelist identifiers as strings.
     */
    void uploadCheckedInChangelists(int reviewId, int uploadId, ArrayList<String> checkedInChangelists)
            throws ServiceRuntimeException, ReviewAccessException, ReviewDoesNotExistException, ReviewUploadPermissionException;

    void reviewChecklistItemSetCustomField(int reviewId, int checklistItemId, CustomField field) throws ServiceRuntimeException,
            ReviewAccessException, ReviewDoesNotExistException;

    void uploadURL(int reviewId, String path) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewUploadPermissionException;

    /**
     * Changelist ids arrive as a Set, so duplicates cannot be sent.
     */
    void removeChangelists(int reviewId, Set<Integer> changelistIds) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewUploadPermissionException;

    void setReviewTitle(int reviewId, String title) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void setReviewCustomField(int reviewId, CustomField field) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    /**
     * The Date is sent as an instant. Which calendar day it falls on depends on the time zone the
     * receiver uses to read it.
     */
    void setReviewDeadLine(int reviewId, Date date) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void setReviewAccess(int reviewId, ReviewAccess access) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void setReviewRestrictUpload(int reviewId, boolean restrict) throws ServiceRuntimeException,
            ReviewAccessException, ReviewDoesNotExistException;

    /**
     * Takes both a path string and a review id and returns a list of templates.
     */
    ArrayList<IReviewTemplate> getTemplateList(String path, int reviewId) throws ServiceRuntimeException;

    void addReviewChecklist(int reviewId, int checklistId) throws ReviewAccessException, ReviewDoesNotExistException,
            ServiceRuntimeException;

    void removeReviewChecklist(int reviewId, int checklistId) throws ReviewAccessException, ReviewDoesNotExistException,
            ServiceRuntimeException;

    void setReviewTemplate(int reviewId, int templateId) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void setReviewGroup(int reviewId, String groupName) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void setChecklistItemStatus(int reviewId, int checklistItemId, boolean checked) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    /**
     * Workbook and worksheet diffs follow the same pattern as the text ones. The plural
     * getWorksheetDiffs returns a Pair, while getWorksheetDiff returns one worksheet diff chosen
     * by the int side argument.
     */
    @Cache
    IWorkbookDiff getWorkbookDiff(int reviewId, int leftVersionId, int rightVersionId) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException, ReviewFileDoesNotExistException, ReviewFileContentAccessException,
            VersionContentNotAvailableException;

    @Cache
    Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(int reviewId, int leftVersionId, int rightVersionId, String worksheetName, boolean ignoreWhitespace, boolean ignoreCase)
            throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
            ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    @Cache
    IWorksheetDiff getWorksheetDiff(int reviewId, int leftVersionId, int rightVersionId, int side, String worksheetName, boolean ignoreWhitespace, boolean ignoreCase)
            throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException,
            ReviewFileDoesNotExistException, ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * Navigation step: given the current locator, a next locator and a direction flag, it returns
     * the QualifiedLocator of a neighbouring difference. findNextDocumentDiff below does the same
     * for documents, keyed by file ids and a difference count instead of review and version ids.
     */
    QualifiedLocator findNextWorkbookDiff(int reviewId, int leftVersionId, int rightVersionId, boolean ignoreWhitespace, boolean ignoreCase,
                                          QualifiedLocator currentLocator, QualifiedLocator nextLocator, boolean forward) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException,
            ReviewFileContentAccessException, VersionContentNotAvailableException;

    QualifiedLocator findNextDocumentDiff(int fileId, int leftFileId, int differenceCount, QualifiedLocator currentLocator, QualifiedLocator nextLocator, boolean forward) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException, ReviewFileDoesNotExistException,
            ReviewFileContentAccessException, VersionContentNotAvailableException;

    String getVMOption(String name) throws ServiceRuntimeException;

    /**
     * Recipients come from two Sets, participant ids and manual email strings, so each set is free
     * of duplicates, though an address could appear in both. isHtml selects how message is
     * treated, and the time zone travels as a string.
     */
    void sendICal(int reviewId, int senderUserId, String senderEmail, String senderDisplayName, String message, String description, boolean isHtml, Set<Integer> participantIdsToSendTo, Set<String> manualEmails, String timeZone)
            throws ServiceRuntimeException;

    Pair<String, String> getICalTitleAndMessage(int reviewId, int userId) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException;

    HashMap<String, String> getReviewGeneralInfo(int reviewId) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException;

    /**
     * Each include flag selects one kind of data to copy. The boxed Integer result lets the server
     * return null.
     */
    Integer doCopyReview(int reviewId, int projectId, String copiedReviewTitle, boolean includeFiles,
                         boolean includeDefects, boolean includeParticipants, boolean includeChecklists,
                         boolean includeCustomFields, boolean includeComments)
            throws ServiceRuntimeException, ReviewDoesNotExistException, ReviewAccessException;

    /**
     * Takes the version ids as a Set and returns a String.
     */
    String hideVersions(Set<Integer> versionIds, int reviewId) throws ServiceRuntimeException, ReviewDoesNotExistException,
            ReviewAccessException;

    ArrayList<IRemoteSystem> getWorkItemRemoteSystems() throws ServiceRuntimeException;

    /**
     * itemType is an int code and itemKey a string; remoteSystemItemRemove identifies the item by
     * an int id instead.
     */
    void remoteSystemItemAdd(int reviewId, int remoteSystemId, int itemType, String itemKey) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void remoteSystemItemRemove(int reviewId, int remoteSystemId, int itemId) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    void remoteSystemItemRefresh(int reviewId) throws ServiceRuntimeException, ReviewAccessException,
            ReviewDoesNotExistException;

    String createExternalDefect(IExternalIssueData issueData) throws ServiceRuntimeException;

    IExternalIssueInfo getRemoteSystemExternalIssueInfo(int defectId) throws ServiceRuntimeException,
            ReviewDoesNotExistException, ReviewAccessException;

    IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws ServiceRuntimeException;

    IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws ServiceRuntimeException;


    /**
     * Takes the same file, left file and difference count arguments as findNextDocumentDiff, and
     * returns a boolean instead of a locator.
     */
    boolean checkImageDiff(int fileId, int leftFileId, int differenceCount) throws ServiceRuntimeException,
            ReviewFileDoesNotExistException, ReviewDoesNotExistException, ReviewAccessException,
            ReviewFileContentAccessException, VersionContentNotAvailableException;

    /**
     * The count caps how many entries are requested; the map keys are integers mapped to strings.
     */
    Map<Integer, String> getRecentReviewInfo(int count) throws ServiceRuntimeException;


    /**
     * Dashboard columns are addressed by both position and name on add and remove.
     */
    void addUserDashboardColumn(int position, String columnName)
            throws ServiceRuntimeException;

    void removeUserDashboardColumn(int position, String columnName) throws ServiceRuntimeException;

    /**
     * The only theme call marked NoAuthRequired, so a theme can be fetched before login.
     */
    @NoAuthRequired
    IWebUITheme getDefaultWebUITheme() throws ServiceRuntimeException;

    IWebUITheme getWebUITheme() throws ServiceRuntimeException;

    List<IWebUITheme> enumWebUIThemes() throws ServiceRuntimeException;

    IWebUITheme createWebUITheme(String themeName, String themeDescription, IWebUITheme baseTheme)
            throws ServiceRuntimeException;

    boolean deleteWebUITheme(String themeName) throws ServiceRuntimeException;

    /**
     * Themes are sent as a Set, so its elements' equality decides which entries count as
     * duplicates.
     */
    void saveWebUIThemes(Set<IWebUITheme> themes) throws ServiceRuntimeException;

    void restoreBuiltInWebUIThemes() throws ServiceRuntimeException;

    SearchSettings getSearchSettings() throws ServiceRuntimeException;

    void applySearchSettings(SearchSettings searchSettings) throws ServiceRuntimeException;

    /**
     * getProductList, activateProductFirstRun, getInitializeDriftJavaScript,
     * getInitializeMixPanelJavaScript and getLogoImageBase64 are the five calls exempt from the
     * interface-wide XSRF check.
     */
    @NoXsrfProtect
    ArrayList<ProductInfo> getProductList() throws ServiceRuntimeException;

    @NoXsrfProtect
    void activateProductFirstRun(String productCode, String productName) throws ServiceRuntimeException;

    @NoXsrfProtect
    String getInitializeDriftJavaScript() throws ServiceRuntimeException;

    /**
     * Needs neither authentication nor an XSRF token, so a page can call it before any session or
     * token exists. getLogoImageBase64 below is marked the same way.
     */
    @NoAuthRequired
    @NoXsrfProtect
    String getInitializeMixPanelJavaScript() throws ServiceRuntimeException;

    @NoAuthRequired
    @NoXsrfProtect
    String getLogoImageBase64(String logoSize, boolean isLargeLogo) throws ServiceRuntimeException;

    /**
     * Takes an explicit userId and a filter string. The wildcard List return type makes GWT
     * consider every serializable subtype of IUnversionedActionItem it can reach.
     */
    List<? extends IUnversionedActionItem> filterCurrentUserActionItems(final int userId, String filter)
            throws ServiceRuntimeException;
}

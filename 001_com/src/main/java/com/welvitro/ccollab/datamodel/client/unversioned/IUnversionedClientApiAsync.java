/*
 * Declares the client's asynchronous calls to the server in GWT RPC form: each method returns void
 * and hands its result or failure to the trailing AsyncCallback, whose type argument is the result
 * type, or Void when there is none. GWT pairs each method with a same-named method on the
 * synchronous service interface minus the callback, so a signature changed here must change there
 * too. Calls cover login and setup, dashboard data, review summaries and materials, text, document
 * and workbook diffs, participants, review settings, uploads, themes, licensing and search
 * settings. Responses are not ordered against each other, so a call that needs another call's
 * result must be started from that call's callback.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IUnversionedClientApiAsync extends CodeCollaboratorAsync
{
    public void initializeServer(AsyncCallback<Void> callback);
    /**
     * Takes the same UserNotInitializedReason type that getWhyUserNotInitialized delivers, so a
     * reason read there can be passed back here; the full package name names the same type in this
     * package.
     */
    public void initUser(com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason why, AsyncCallback<Void> callback);
    /**
     * The Boolean reaches onSuccess; a call that cannot reach the server ends in onFailure instead
     * and delivers no Boolean.
     */
    public void login(String login, String password, AsyncCallback<Boolean> callback);
    public void getLoginData(AsyncCallback<ILoginData> callback);
    public void getWhyServerNotInitialized(AsyncCallback<ServerNotInitializedReason> callback);
    public void getWhyUserNotInitialized(AsyncCallback<UserNotInitializedReason> callback);
    public void logout(AsyncCallback<Void> callback);
    public void createAccount(String email, String password, String confirmPassword, AsyncCallback<String> callback);
    public void resetPassword(String email, AsyncCallback<String> callback);
    public void getClientSystemGlobals(AsyncCallback<IUnversionedClientSystemGlobals> callback);
    public void getDashboardData(boolean refresh, boolean filter, AsyncCallback<IDashboardData> callback);
    public void getNewsData(AsyncCallback<INewsData> asyncCallback);
    public void getFunFactData(String locale, AsyncCallback<IFunFactData> callback);
    /**
     * timeZoneOffset is a float, so an offset that is not a whole number, such as 5.5, fits
     * without rounding. consolidationMethods maps a String key to a ScmConsolidationMethod, and
     * the longer getReviewMaterials overload takes the same map type.
     */
    public void getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float timeZoneOffset, String resolutionId, boolean showPubs, AsyncCallback<DMUnversionedReviewSummary> callback);
    /**
     * Takes no consolidation map, resolutionId or showPubs, unlike getReviewSummary, yet delivers
     * the same DMUnversionedReviewSummary type.
     */
    public void getReviewSummaryEverythingButFiles(int reviewId, float timeZoneOffset, AsyncCallback<DMUnversionedReviewSummary> callback);
    /**
     * Short overload of getReviewMaterials taking only the review id and time zone offset; the
     * next overload adds expandAll and the consolidation map.
     */
    public void getReviewMaterials(int reviewId, float timeZoneOffset, AsyncCallback<DMUnversionedReviewMaterials> asyncCallback);
    public void getReviewMaterials(int reviewId, float timeZoneOffset, boolean expandAll, HashMap<String, ScmConsolidationMethod> consolidationMethods, AsyncCallback<DMUnversionedReviewMaterials> asyncCallback);
    public void getReviewSummaryFileVersions(int reviewId, AsyncCallback<ArrayList<Integer>> asyncCallback);
    /**
     * Picks its content by ILocator; getReviewFileRefresh delivers the same
     * DMUnversionedReviewFile type but takes a resolutionId, showPubs and diff viewer options in
     * place of a locator.
     */
    public void getReviewFile(int reviewId, int fileId, ILocator locator, boolean showAdded, boolean showRemovedVersion, boolean showConvos, AsyncCallback<DMUnversionedReviewFile> asyncCallback);
    public void getProgressPage(int reviewId, int fileId, AsyncCallback<Integer> asyncCallback);
    public void getReviewFileRefresh(int reviewId, int fileId, String resolutionId, boolean showPubs, IDiffViewerOptions pDiffOrientation, DiffViewerDisplayMode pViewMode, AsyncCallback <DMUnversionedReviewFile> callback);
    public void reviewParticipantPoke(int reviewId, int participantId, AsyncCallback<Void> callback);
    /**
     * Recipients travel as two lists, user ids and plain email Strings; sendICal splits its
     * recipients the same way, but into Sets.
     */
    public void reviewParticipantsPoke(int reviewId, ArrayList<Integer> userIds, ArrayList<String> userEmails, AsyncCallback<Void> callback);
    public void dismissCommitTodo(int phaseId, AsyncCallback<Void> callback);
    public void markConversationsRead(ArrayList<Integer> conversationIds, AsyncCallback<Void> callback);
    /**
     * This call and moveConvoByDefectId differ only in whether the conversation is chosen by
     * comment id or by defect id; both take the target virtual file, a comboIndex and a Location.
     */
    public void moveConvoByCommentId(int virtualFileId, int commentId, int comboIndex, Location location, AsyncCallback<Void> callback);
    public void moveConvoByDefectId(int virtualFileId, int defectId, int comboIndex, Location location, AsyncCallback<Void> callback);
    /**
     * Declared in CodeCollaboratorAsync and repeated here. newConvoId is a boxed Integer, so a
     * caller may pass null, which an int parameter would not allow.
     */
    @Override
    public void createCommentAt(Location location, String text, Integer newConvoId, AsyncCallback<Integer> async);
    @Override
    public void editComment(Integer id, String fullName, AsyncCallback<Void> async);

    /**
     * Same shape as createCommentAt, with a list of CustomField values added before newConvoId.
     */
    @Override
    public void createDefectAt(Location location, String text, ArrayList<CustomField> customFields, Integer newConvoId, AsyncCallback<Integer> async);
    /**
     * useHighlighting appears only in this call. Parameter order differs among the text diff
     * calls: here linePadding comes before byWord, while getSideBySideNonWrappedTextDiff puts
     * byWord first. Because many neighbours share a type, arguments must be matched by name, not
     * copied positionally from one call to another.
     */
    public void getTextDiff(int reviewId, int fileId, int leftVersionId, DiffOrientation diffOrientation, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, boolean wrap, DisplayOrder displayOrder, int tabSpace, boolean useHighlighting, int linePadding, boolean byWord, AsyncCallback<TextDiff<ColoredSafeHtml>> async);
    /**
     * The result's TextDiff holds a Pair of two ColoredSafeHtml values where getTextDiff holds
     * one. This call takes no DiffOrientation and no useHighlighting.
     */
    public void getSideBySideNonWrappedTextDiff(int reviewId, int fileId, int versionId, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, boolean wrap, DisplayOrder displayOrder, int tabSpace, boolean byWord, int linePadding, AsyncCallback<TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>> async);
    public void getTextContent(int reviewId, int fileId, String charSet, boolean ignoreWhitespace, int tabSpace, boolean byWord, AsyncCallback<ColoredSafeHtml> async);
    /**
     * Single-range form bounded by startLine and endLine. getTextDiffContexts is the batched form:
     * it takes its ranges as one String and delivers an ArrayList. Note that wrap sits after
     * displayOrder here but last in the batched form.
     */
    public void getTextDiffContext(int reviewId, int fileId, int versionId, int startLine, int endLine, int linePadding, DiffOrientation whichSide, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, DisplayOrder displayOrder, boolean wrap, int tabSpace, boolean byWord, AsyncCallback<ColoredSafeHtml> async);
    public void getTextDiffContexts(int reviewId, int fileId, int versionId, DiffOrientation whichSide, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, DisplayOrder displayOrder, int tabSpace, boolean byWord, int linePadding, boolean wrap, String ranges, AsyncCallback<ArrayList<ColoredSafeHtml>> async);
    public void getSideBySideNonWrappedTextDiffContext(int reviewId, int fileId, int versionId, int startLine, int endLine,int linePadding, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, DisplayOrder displayOrder, boolean byWord, int tabSpace, AsyncCallback<Pair<ColoredSafeHtml, ColoredSafeHtml>> async);
    /**
     * Batched side-by-side form; it delivers a Pair of two lists, not a list of pairs.
     */
    public void getSideBySideNonWrappedTextDiffContexts(int reviewId, int fileId, int versionId, String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreBlankLines, DisplayOrder displayOrder, int tabSpace, boolean byWord, int linePadding, String ranges, AsyncCallback<Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>>> async);

    /**
     * Takes two page numbers and delivers a Pair of page diffs. getDocumentPageDiff on the next
     * line takes one page plus a pageWidth.
     */
    public void getDocumentPageDiffs(int reviewId, int fileId, int versionId, int beforePage, int afterPage, AsyncCallback<Pair<com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff,com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff>> async);
    public void getDocumentPageDiff(int reviewId, int fileId, int versionId, int pageNumber, int pageWidth, AsyncCallback<com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff> async);
    /**
     * Delivers a Pair of an Integer and a map whose String keys have the same type as the
     * submitted paths. endFileUpload takes the same reviewPhaseId together with an int uploadID.
     */
    public void startFileUpload(int reviewPhaseId, ArrayList<String> paths, AsyncCallback<Pair<Integer, HashMap<String, Integer>>> async);
    public void endFileUpload(int reviewPhaseId, int uploadID, AsyncCallback<Void> async);
    public void removeVersion(int reviewId, int phaseId, int fileId, AsyncCallback<Void> async);
    public void getServerLicenseInfos(AsyncCallback<DMLicenseInfo> async);
    public void setLicenseCodes(String licenseCode, String upgradeCode, AsyncCallback<String> async);
    public void searchDocument(int virtualFileId, int phaseVersionId, String query, AsyncCallback<ArrayList<IDocumentSearchResult>> async);
    public void getGroupsList(int phaseId, AsyncCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList> async);
    public void getGroupsListForReviewSummary(int reviewId, AsyncCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList> async);
    /**
     * Both the group names and the returned emails are Sets, so duplicates collapse on the way in
     * and on the way out.
     */
    public void getGroupEmails(Set<String> groupNames, AsyncCallback<Set<String>> async);
    public void getPoolGroupsList(AsyncCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList> async);
    public void getAddParticipantsData(int phaseId, String user, String group, AsyncCallback<AddParticipantsData> async);
    public void addParticipantFromFileSubscriptions(int fileId, AsyncCallback<Void> async);
    public void participantAssign(int phaseId, int participantId, String assignInfo, AsyncCallback<Void> async);
    /**
     * Overloaded: this form picks the participant by participantId and roleId. The next form picks
     * by phaseId plus user and group Strings.
     */
    public void participantChangeRole(int participantId, int roleId, String role, AsyncCallback<Void> async);
    public void participantChangeRole(int phaseId, String user, String group, String role, AsyncCallback<Void> async);
    public void participantRemove(int phaseId, int participantId, AsyncCallback<Void> async);
    public void participantSetCustomField(int versionId, int participantId, CustomField field, AsyncCallback<Void> async);
    public void reviewChecklistItemSetCustomField(int phaseId, int itemId, CustomField field, AsyncCallback<Void> async);
    public void uploadCheckedInChangelists(int pageId, int pathCount, ArrayList<String> paths, AsyncCallback<Void> async);
    public void uploadURL(int pageId, String urlString, AsyncCallback<Void> async);
    /**
     * fileIds is a Set, so the same file id cannot be sent twice in one call.
     */
    public void removeChangelists(int pageId, Set<Integer> fileIds, AsyncCallback<Void> async);
    public void setReviewTitle(int reviewId, String title, AsyncCallback<Void> async);
    public void setReviewCustomField(int reviewId, CustomField field, AsyncCallback<Void> async);
    public void setReviewDeadLine(int reviewId, Date deadline, AsyncCallback<Void> async);
    public void setReviewAccess(int reviewId, ReviewAccess access, AsyncCallback<Void> async);
    public void setReviewRestrictUpload(int reviewId, boolean checked, AsyncCallback<Void> async);
    public void getTemplateList(String sortOrder, int type, AsyncCallback<ArrayList<IReviewTemplate>> async);
    public void setReviewTemplate(int reviewId, int id, AsyncCallback<Void> async);
    public void addReviewChecklist(int reviewId, int checklistId, AsyncCallback<Void> async);
    public void removeReviewChecklist(int reviewId, int checklistId, AsyncCallback<Void> async);
    public void setReviewGroup(int reviewId, String group, AsyncCallback<Void> async);
    public void setChecklistItemStatus(int reviewId, int item, boolean status, AsyncCallback<Void> async);
    public void getWorkbookDiff(int reviewId, int fileId, int versionId, AsyncCallback<IWorkbookDiff> async);
    /**
     * Delivers a Pair of worksheet diffs for one sheet index. getWorksheetDiff takes an extra
     * cropEveryCell int and delivers a single diff.
     */
    public void getWorksheetDiffs(int reviewId, int fileId, int sheetIndexLeft, String leftCharSet, boolean ignoreWhitespace, boolean ignoreCase, AsyncCallback<Pair<IWorksheetDiff, IWorksheetDiff>> async);
    public void getWorksheetDiff(int reviewId, int fileId, int sheetIndexLeft, int cropEveryCell, String charSet, boolean ignoreWhitespace, boolean ignoreCase, AsyncCallback<IWorksheetDiff> async);
    /**
     * Takes the current and selected QualifiedLocator and delivers one QualifiedLocator back.
     * findNextDocumentDiff instead chooses its direction with the isNext flag.
     */
    public void findNextWorkbookDiff(int reviewId, int fileId, int worksheet, boolean scrap1, boolean showAdded, QualifiedLocator current, QualifiedLocator selected, boolean scrap2, AsyncCallback<QualifiedLocator> async);
    public void findNextDocumentDiff(int reviewId, int fileId, int pageNumber, QualifiedLocator currentLocator, QualifiedLocator selectedLocator, boolean isNext, AsyncCallback<QualifiedLocator> async);

    public void createUserVersionAction(int pageId, int userId, AsyncCallback<Integer> async);
    public void getVMOption(String optionName, AsyncCallback<String> async);
    /**
     * Recipients come as a Set of user ids and a Set of email Strings, so repeated entries in
     * either set collapse.
     */
    public void sendICal(int phaseId, int creatorId, String title, String objectText, String from, String location, boolean isReminder, Set<Integer> userIds, Set<String> emails, String note, AsyncCallback<Void> async);
    public void getICalTitleAndMessage(int reviewId, int meetingId, AsyncCallback<Pair<String,String>> async);
    public void getReviewGeneralInfo(int pReviewId, AsyncCallback<HashMap<String, String>> asynccallback);

    /**
     * The six copy flags are adjacent booleans, so swapping two of them at a call site still
     * compiles. The Integer result arrives through the callback.
     */
    public void doCopyReview(int reviewId, int targetProjectId, String reviewName,
                              boolean copyFiles, boolean copyParticipants, boolean copyItems, boolean copyDueDate,
                              boolean copyAccessLevel, boolean copyCustomFields, AsyncCallback<Integer> async);

    /**
     * Interface methods are public even without the modifier. The final markers on the parameters
     * do not bind callers or implementations.
     */
    void hideVersions(final Set<Integer> files, final int inverted_selected, final AsyncCallback<String> callback);
    public void getWorkItemRemoteSystems(AsyncCallback<ArrayList<IRemoteSystem>> async);
    /**
     * The argument order differs between add and remove: add takes workItemID before
     * remoteSystemID, remove takes remoteSystemID first. All are ints, so a swapped call compiles
     * without error.
     */
    public void remoteSystemItemAdd(int workItemPhaseID, int workItemID, int remoteSystemID, String remoteIDs, AsyncCallback<Void> async);
    public void remoteSystemItemRemove(int workItemPhaseID, int remoteSystemID, int workItemID, AsyncCallback<Void> async);
    public void remoteSystemItemRefresh(int workItemPhaseID, AsyncCallback<Void> async);
    public void createExternalDefect(IExternalIssueData info, AsyncCallback<String> async);
    public void getPullRequestInfoForMerge(int phaseId, AsyncCallback<IPullRequestInfo> async);
    public void getPullRequestInfoForClose(int phaseId, AsyncCallback<IPullRequestInfo> async);
    public void checkImageDiff(int reviewId, int fileId, int versionId, AsyncCallback<Boolean> async);
    public void getRecentReviewInfo(int reviewSummaryRequestId, AsyncCallback<Map<Integer, String>> async);

    /**
     * Besides failures reported to the callback, this method and removeUserDashboardColumn declare
     * ServiceException in their throws clause. If that type is checked, every call site must catch
     * or declare it.
     */
    public void addUserDashboardColumn(int fieldId, String reportUrl, final AsyncCallback<Void> callback) throws ServiceException;
    public void removeUserDashboardColumn(int fieldId, String reportUrl, final AsyncCallback<Void> callback) throws ServiceException;

    public void getDefaultWebUITheme(AsyncCallback<IWebUITheme> async);
    public void getWebUITheme(AsyncCallback<IWebUITheme> async);
    public void enumWebUIThemes(AsyncCallback<List<IWebUITheme>> async);
    public void deleteWebUITheme(String themeName, AsyncCallback<Boolean> async);
    /**
     * Delivers the created IWebUITheme through the callback. saveWebUIThemes takes a Set, so
     * duplicate themes collapse before sending.
     */
    public void createWebUITheme(String themeName, String themeDescription, IWebUITheme theme, final AsyncCallback<IWebUITheme> callback);
    public void saveWebUIThemes(Set<IWebUITheme> themes, final AsyncCallback<Void> callback);
    public void restoreBuiltInWebUIThemes(final AsyncCallback<Void> callback);

    public void getSearchSettings(AsyncCallback<SearchSettings> async);
    public void applySearchSettings(SearchSettings settings, AsyncCallback<Void> async);
    public void getProductList(AsyncCallback<ArrayList<ProductInfo>> async);
    public void activateProductFirstRun(String serialNumber, String cicNumber, AsyncCallback<Void> async);

    void getInitializeDriftJavaScript(AsyncCallback<String> async);
    void getInitializeMixPanelJavaScript(AsyncCallback<String> async);
    void getRemoteSystemExternalIssueInfo(int systemId, AsyncCallback<IExternalIssueInfo> async);

    public void getLogoImageBase64(String themeName, boolean loginScreen, AsyncCallback<String> async);

    /**
     * The wildcard lets the implementation deliver a list of any IUnversionedActionItem subtype,
     * but callers can only read elements from it, not add to it.
     */
    public void filterCurrentUserActionItems(int phaseId, String keyword, AsyncCallback<List<? extends IUnversionedActionItem>> async);
}

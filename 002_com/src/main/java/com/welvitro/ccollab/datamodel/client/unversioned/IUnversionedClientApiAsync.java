/*
 * Declares the callback-based form of a client service: each method returns void and hands its
 * result to the AsyncCallback passed last, whose onSuccess or onFailure GWT calls once the remote
 * call completes. The calls cover login and accounts, dashboard and review summary data, review
 * files, diffs of text, documents and worksheets, file uploads, participants and review settings.
 * Because results arrive later, any work that depends on a result must run inside its callback,
 * not after the call returns. Two methods override declarations inherited from
 * CodeCollaboratorAsync.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedReviewSummaryFiles;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Client-side API for getting information about the server (preferences, etc.), creating a review, getting info
 * about the user's reviews, etc.
 * 
 */
public interface IUnversionedClientApiAsync extends CodeCollaboratorAsync {

  // Server/Auth calls
  void initializeServer(AsyncCallback<Void> async);

  /**
   * The Boolean outcome is only available in onSuccess, so code that needs the login result has to
   * run from there.
   */
  void login(String username, String password, AsyncCallback<Boolean> async);

  void getLoginData(AsyncCallback<ILoginData> async);

  void getWhyServerNotInitialized(AsyncCallback<ServerNotInitializedReason> async);

  void logout(AsyncCallback<Void> async);

  /**
   * The String result comes back through the callback; the signature alone gives it no fixed
   * meaning.
   */
  void createAccount(String username, String fullName, String password, AsyncCallback<String> async);

  void resetPassword(String username, AsyncCallback<String> async);

  // Session calls
  void getClientSystemGlobals(AsyncCallback<IUnversionedClientSystemGlobals> async);

  /**
   * lastUpdateTime travels as a String rather than a Date, so callers must pass it in the text
   * form the server side expects; forceRefresh is sent alongside it.
   */
  void getDashboardData(String lastUpdateTime, boolean forceRefresh, AsyncCallback<IDashboardData> async);

  void getNewsData(AsyncCallback<INewsData> async);

  /**
   * The only summary call that takes the SCM label to consolidation method map and a filter; the
   * filter string and the isFilterPositive flag are always sent together.
   */
  void getReviewSummary(int reviewID, HashMap<String, ScmConsolidationMethod> scmConfigLabelToMethod, float actualDpi,
      String filter, boolean isFilterPositive, AsyncCallback<DMUnversionedReviewSummary> async);

  /**
   * Yields the same DMUnversionedReviewSummary type as getReviewSummary, but it takes only the
   * review ID and DPI, with no SCM map or filter.
   */
  void getReviewSummaryEverythingButFiles(int reviewID, float actualDpi,
      AsyncCallback<DMUnversionedReviewSummary> async);

  /**
   * Returns a separate UnversionedReviewSummaryFiles object for the same review ID and DPI pair
   * that the call above takes.
   */
  void getReviewSummaryFiles(final int reviewID, final float actualDpi,
      AsyncCallback<UnversionedReviewSummaryFiles> async);

  /**
   * Unlike the other summary calls this one takes no DPI and yields a list of Integer values.
   */
  void getReviewSummaryFileVersions(final int reviewID, final AsyncCallback<ArrayList<Integer>> async);

  /**
   * startingLocator is an ILocator, and lazyLoad is a separate flag sent with it.
   */
  void getReviewFile(int reviewID, int fileID, ILocator startingLocator, boolean lazyLoad,
      AsyncCallback<DMUnversionedReviewFile> async);

  /**
   * The base version is named by a String, not an int ID as in most other calls here.
   */
  void getReviewFileRefresh(int reviewID, int fileID, String baseVersionName,
      boolean compareAgainstPreviousRound, AsyncCallback<DMUnversionedReviewFile> async);

  void reviewParticipantPoke(int participantID, int reviewID, AsyncCallback<Void> async);

  /**
   * Participants can be given as integer IDs and as group ID strings in two separate lists.
   */
  void reviewParticipantsPoke(int reviewID, ArrayList<Integer> participantIds, ArrayList<String> groupIds,
      AsyncCallback<Void> async);

  void dismissCommitTodo(int reviewID, AsyncCallback<Void> async);

  void markConversationsRead(ArrayList<Integer> convoIds, AsyncCallback<Void> async);

  /**
   * Location is the service type that LocationConverter.convert builds from an ILocator plus
   * review and version IDs.
   */
  void moveConvoByCommentId(int reviewID, int versionID, int commentID, Location loc, AsyncCallback<Void> async);

  void moveConvoByDefectId(int reviewID, int versionID, int defectID, Location loc, AsyncCallback<Void> async);

  /**
   * commentID is a boxed Integer, so a caller may pass null; an Integer result comes back through
   * the callback.
   */
  @Override
  void createCommentAt(Location loc, String text, Integer commentID, final AsyncCallback<Integer> async);

  @Override
  void createDefectAt(Location loc, String text, ArrayList<CustomField> customFields, Integer defectID,
      AsyncCallback<Integer> async);

  /**
   * Produces a single TextDiff of SafeHtml, while the side-by-side non-wrapped variants below
   * produce a Pair of SafeHtml for each entry instead.
   */
  void getTextDiff(int leftVersionID, int rightVersionID, int reviewFileID, DiffOrientation diffOrientation,
      String charSet, boolean ignoreWhitespace, boolean ignoreCase, boolean showUnchangedLines,
      DisplayOrder displayDiffOrder, int numContextLines, boolean includeLineNumbers, int tabWidth, boolean wrapLines,
      AsyncCallback<TextDiff<SafeHtml>> async);

  ///side by side non-wrap version
  void getSideBySideNonWrappedTextDiff(int leftVersionID, int rightVersionID, int reviewFileID, String charSet,
      boolean ignoreWhitespace, boolean ignoreCase, boolean showUnchangedLines, DisplayOrder displayDiffOrder,
      int numContextLines, boolean includeLineNumbers, int tabWidth,
      AsyncCallback<TextDiff<Pair<SafeHtml, SafeHtml>>> asyncCallback);

  /**
   * Returns the rendered content of a single version as SafeHtml, not a diff.
   */
  void getTextContent(int versionID, int reviewFileID, String charSet, boolean ignoreWhitespace, int tabWidth,
      boolean showLineNumbers, AsyncCallback<SafeHtml> async);

  /**
   * Returns one SafeHtml block for the given left and right line numbers, whereas
   * getTextDiffContexts returns a list and also takes a query string.
   */
  void getTextDiffContext(int leftVersionID, int rightVersionID, int reviewFileID, int leftLineNumber,
      int rightLineNumber, int numContextLines, DiffOrientation diffOrientation, String charSet,
      boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder order, boolean includeContinuations, int tabWidth,
      boolean includeLineNumbers, AsyncCallback<SafeHtml> async);

  void getTextDiffContexts(int leftVersionID, int rightVersionID, int reviewFileID, DiffOrientation orientation,
      String charSet, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder order, int numContextLines,
      boolean includeLineNumbers, int tabWidth, boolean wrapLines, String query,
      AsyncCallback<ArrayList<SafeHtml>> async);

  ///side by side non-wrap version
  void getSideBySideNonWrappedTextDiffContext(int leftVersionID, int rightVersionID, int reviewFileID,
      int leftLineNumber, int rightLineNumber, int numContextLines, String charSet, boolean ignoreWhitespace,
      boolean ignoreCase, DisplayOrder order, boolean includeContinuations, int tabWidth,
      AsyncCallback<Pair<SafeHtml, SafeHtml>> async);

  ///side by side non-wrap version
  void getSideBySideNonWrappedTextDiffContexts(int leftVersionID, int rightVersionID, int reviewFileID,
      String charSet, boolean ignoreWhitespace, boolean ignoreCase, DisplayOrder order, int numContextLines,
      boolean wrapLines, int tabWidth, String query,
      AsyncCallback<Pair<ArrayList<SafeHtml>, ArrayList<SafeHtml>>> async);

  /**
   * Returns a Pair of page diffs for a left and a right page number, where getDocumentPageDiff
   * takes a single pageNum.
   */
  void getDocumentPageDiffs(int leftVersionID,
                            int rightVersionID,
                            int docFileID,
                            int leftPage,
                            int rightPage,
                            AsyncCallback<Pair<IDocumentPageDiff, IDocumentPageDiff>> async
  );

  void getDocumentPageDiff(int leftVersionID, int rightVersionID, int docFileID, int pageNum, int existingBoxingApiPort,
      AsyncCallback<IDocumentPageDiff> async);

  /**
   * The result Pair holds an Integer and a map from String to Integer; endFileUpload and
   * cancelFileUpload each take an int uploadID together with the review ID.
   */
  void startFileUpload(int reviewId, ArrayList<String> filePaths,
      AsyncCallback<Pair<Integer, HashMap<String, Integer>>> async);

  void endFileUpload(int reviewId, int uploadID, AsyncCallback<Void> async);

  void cancelFileUpload(int reviewID, int uploadID, AsyncCallback<Void> async);

  void getServerLicenseInfos(AsyncCallback<DMLicenseInfo> async);

  /**
   * Both codes are sent as Strings, and a String result comes back.
   */
  void setLicenseCodes(String licenseCode, String serialNum, AsyncCallback<String> async);

  void searchDocument(int reviewID, int reviewFileID, String query,
      AsyncCallback<ArrayList<IDocumentSearchResult>> async);

  void getGroupsList(final int reviewID,
      final AsyncCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList> async);
  
  /**
   * Takes and returns a Set, so repeated group names in the input collapse to one entry.
   */
  void getGroupEmails(Set<String> groupNames, final AsyncCallback<Set<String>> async);

  void getPoolGroupsList(final AsyncCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList> async);

  void getAddParticipantsData(int reviewID, String roleName, String groupName, AsyncCallback<AddParticipantsData> async);

  void addParticipantFromFileSubscriptions(int reviewID, AsyncCallback<Void> async);

  void participantAssign(int participantID, int reviewID, String pool_name, AsyncCallback<Void> async);

  /**
   * Two overloads exist: this one names the participant by ID, the next by username and full name.
   */
  void participantChangeRole(int reviewID, int participantID, String participantRole, AsyncCallback<Void> async);

  void participantChangeRole(int reviewID, String username, String fullName, String participantRole, AsyncCallback<Void> async);

  void participantRemove(int participantID, int reviewID, AsyncCallback<Void> async);

  void participantSetCustomField(int reviewID, CustomField customField, AsyncCallback<Void> async);

  void uploadCheckedInChangelists(int reviewID, int repositoryID, ArrayList<String> changelistIDs,
      AsyncCallback<Void> async);

  void uploadURL(int reviewID, String url, AsyncCallback<Void> async);

  /**
   * Takes a HashSet, so a repeated changelist ID in the input is sent only once.
   */
  void detachChangelists(int reviewID, HashSet<Integer> changelistIDs, AsyncCallback<Void> async);

  void setReviewTitle(int reviewID, String title, AsyncCallback<Void> async);

  void setReviewCustomField(int reviewID, CustomField customField, AsyncCallback<Void> async);

  /**
   * The deadline is sent as a java.util.Date.
   */
  void setReviewDeadLine(int reviewID, Date date, AsyncCallback<Void> async);

  void setReviewAccess(int reviewID, ReviewAccess review_Access, AsyncCallback<Void> async);

  void setReviewRestrictUpload(int reviewID, boolean restrictUploadByAuthors, AsyncCallback<Void> async);

  void getTemplateList(AsyncCallback<ArrayList<IReviewTemplate>> async);

  void setReviewTemplate(int reviewID, int templateID, AsyncCallback<Void> async);

  void setReviewGroup(int reviewID, String poolGroup, AsyncCallback<Void> async);

  void setChecklistItemStatus(int reviewID, int checklistitem_id, boolean bChecked, AsyncCallback<Void> async);
  
  void getWorkbookDiff(int leftVersionID, int rightVersionID, int fileID, AsyncCallback<IWorkbookDiff> async);

  /**
   * Returns a Pair of worksheet diffs; getWorksheetDiff instead picks one sheet by sheetIndex.
   * Both calls take the workbook password and the whitespace and case flags.
   */
  void getWorksheetDiffs(int leftVersionID,
                         int rightVersionID,
                         int fileID,
                         String workbookPassword,
                         boolean ignoreWhitespace,
                         boolean ignoreCase,
                         AsyncCallback<Pair<IWorksheetDiff, IWorksheetDiff>> async);

  void getWorksheetDiff(int leftVersionID,
                        int rightVersionID,
                        int fileID,
                        int sheetIndex,
                        String workbookPassword,
                        boolean ignoreWhitespace,
                        boolean ignoreCase,
                        AsyncCallback<IWorksheetDiff> async);

  /**
   * Both the start and the continue location are QualifiedLocator values, the same type as the
   * result; preferPrevious, includeCurrent and wrap are sent as separate flags.
   */
  void findNextWorkbookDiff(int leftVersionID,
                            int rightVersionID,
                            int fileID,
                            boolean preferPrevious,
                            boolean includeCurrent,
                            QualifiedLocator startLocation,
                            QualifiedLocator continueLocation,
                            boolean wrap,
                            AsyncCallback<QualifiedLocator> async
  );

  /**
   * Direction is given by b_forward here, not by the preferPrevious flag used in
   * findNextWorkbookDiff.
   */
  void findNextDocumentDiff(int review_iid,
                            int left_version_iid,
                            int right_version_iid,
                            QualifiedLocator anchor_location,
                            QualifiedLocator continue_location,
                            boolean b_forward,
                            AsyncCallback<QualifiedLocator> async
  );

  /**
   * An Integer result comes back through the callback.
   */
  void createUserVersionAction(int review_iid, int version_iid, AsyncCallback<Integer> asyncCallback);

  /**
   * Looks up an option by name and yields its value as a String.
   */
  void getVMOption(String name, AsyncCallback<String> async);
}

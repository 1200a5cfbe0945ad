package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.func.Lambda;
import com.welvitro.func.Promise;
import com.welvitro.io.ContentBlob;
import com.welvitro.scm.IScmConnectionParameters;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Engine implementation interface proxying the calls to the back-end implementation (engine core).
 */
public interface IEngineImplementationProxy extends IEngineImplementation {
    // database initialization and upgrade
    boolean upgradeDataStore(boolean recreate) throws Exception;

    // database/engine object API
    List actionItemsGet(User currentUser);

    /**
     * scmIdentifier limits the result to reviews accepting changelists from that SCM.
     */
    List reviewsCanUploadChangelists(User currentUser, String scmIdentifier);

    /**
     * n caps how many ids are returned, and the template and group arguments act as filters.
     */
    List assignmentsRecentIds(int n, User author, ReviewTemplate reviewTemplateFilter, GroupDescription groupFilter);

    /**
     * Prefer the overloads that name the importing user.
     */
    @Deprecated
    void reviewAddChangelist(Review review, Changelist changelist);

    void reviewAddChangelist(Review review, Changelist changelist, User importer);

    /**
     * forcePhaseReset is passed through to the back end as given.
     */
    void reviewAddChangelist(Review review, Changelist changelist, User importer, boolean forcePhaseReset);

    void notificationCreate(Map values);

    boolean versionSetContent(Version version, byte[] content);

    boolean versionIsDocument(Version version);

    boolean versionIsSpreadsheet(Version version);

    /**
     * resultsLimit caps the number of reviews found, and the remaining arguments narrow the
     * search.
     */
    List reviewsFind(int resultsLimit, String searchExpr, String expectedAuthorName, ScmConfig expectedTemplateScm, User author, Phase phase, GroupDescription assignedInGroup);

    void workflowChangeReviewPhase(User user, Review review, Phase phase);

    String metaDataSetSelectItems(MetaDataDescription description, String[] items);

    /**
     * The Finish variants and the Wait variants each come in four conditions: any activity, author
     * activity, file activity, and poke.
     */
    void workflowFinishReviewUntilAnyActivity(Assignment assignment);

    void workflowFinishReviewUntilAuthorActivity(Assignment assignment);

    void workflowFinishReviewUntilFileActivity(Assignment assignment);

    void workflowFinishReviewUntilPoked(Assignment assignment);

    void workflowWaitForAnyActivity(Assignment assignment);

    void workflowWaitForAuthorActivity(Assignment assignment);

    void workflowWaitForFileActivity(Assignment assignment);

    void workflowWaitForPoke(Assignment assignment);

    void workflowAddComment(Review review, User user, Version version, ILocator locator, String comment);

    void workflowAnnotateVersion(Review review, User user, Version version, String wholeFile);

    /**
     * @param review  context
     * @param user    comment author
     * @param version commented version
     * @param target  comment's target or null if annotation is target of comment
     */
    void workflowAddCommentAccept(Review review, User user, Version version, ILocator target);

    void workflowMarkConversationRead(Review review, User user, Version version, ILocator target);

    void workflowAddDefect(Review review, User user, Version version, ILocator target, String title, Map<String, Object> extendedProperties);

    public void workflowChangeDefect(User user, Defect defect, String title, Map<String, Object> extendedProperties);

    public void workflowMarkDefectFixed(User user, Defect defect);

    public void workflowMarkDefectOpen(User user, Defect defect);

    public void workflowMarkDefectExternal(User user, Defect defect, String externalId);

    public void workflowMarkDefectNotExternal(User user, Defect defect);

    public void workflowDeleteDefect(User user, Defect defect);

    /**
     * Returns the id of the new changelist.
     */
    public Integer changelistCreate(String scmIdentifier, Integer scmConfigId, String scmPath, Date revisionTime, String revisionAuthor, String revisionMessage, String revision);

    public Integer reviewCreate(String name, String description);

    /**
     * The boolean flags are passed through positionally, so their order must match the back end.
     */
    public Integer copyReview(int reviewToBeCopiedId, int copyReviewId, String reused, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, boolean includeConversations, boolean includeChecklists);

    /**
     * @param changelistId a changelist a version belongs to
     * @param deploymentDir version deployment directory
     * @param relativePath version relative path
     * @param type         version type
     */
    @Deprecated
    public Integer versionCreate(Integer changelistId, String deploymentDir, String relativePath, Character type);

    /**
     * @param changelistId a changelist a version belongs to
     * @param content      the content of the version
     * @param contentType  the content type of the version
     */
    @Deprecated
    public Integer versionCreate(Integer changelistId, String deploymentDir, String relativePath, String content, Character contentType);

    /**
     * @param changelistId a changelist a version belongs to
     * @param flag         a flag of the version
     * @param content      the content of the version
     * @param contentType  the content type of the version
     */
    public Integer versionCreate(Integer changelistId, String deploymentDir, String relativePath, String content, Character contentType, Character flag);

    /**
     * @param changelistId          a changelist a version belongs to
     * @param libraryVersionToAttach version will be attached to existing LibraryVersion
     * @param deploymentDir         version deployment directory
     * @param relativePath          version relative path
     * @param content               the content of the version
     * @param contentType           the content type of the version
     * @param flag                  a flag of the version
     */
    public Integer versionCreate(Integer changelistId, Integer libraryVersionToAttach, String deploymentDir, String relativePath, String content, Character contentType, Character flag);

    /**
     * Returns local paths of the review's files resolved through the named review template.
     */
    public String[] reviewGetLocalFilePaths(Review review, String reviewTemplateName);

    /**
     * Takes an SCM type together with its connection parameters and returns an SCM id.
     */
    public Integer scmFindOrCreate(String type, IScmConnectionParameters scmConnectionParameters);

    /**
     * The create methods here return primitive int ids, while most others return Integer.
     */
    public int userCreate(String name);

    public int groupCreateAdmin(String name);

    public int groupCreateSync(String name);

    /**
     * Sets content by its MD5 rather than from the bytes passed to versionSetContent.
     */
    boolean versionSetContentByMd5(Version version, String contentMD5);

    String reviewSetAssignments(Review review, User participant, User[] reviewers, Role[] roles);

    String getExternalUrl();

    int getServerBuild();

    int getMinimumJavaClientBuild(Engine engine);

    /**
     * Works with the lazy methods below, whose results arrive as Promise values.
     */
    void forceLazyCalls();

    /**
     * The answer is not available when the call returns; read it from the Promise.
     */
    Promise<Boolean> lazyLobExists(String uid);

    /**
     * Takes the version id and content uid rather than objects, and reports failures through the
     * given handler.
     */
    Promise<Boolean> lazyVersionSetContentByMD5(int versionId, String contentUid, Lambda<Void, Boolean> exceptionHandler);

    void uploadMulti(ContentBlob blob) throws IOException;

    void groupMemberAdd(GroupDescription group, GroupDescription friend);

    void groupMemberRemove(GroupDescription group, GroupDescription friend);

    boolean groupCanBeAssociatedWithReviewByUser(User user, GroupDescription group);

    /**
     * Sync data is raw bytes, and failures are thrown as GroupSyncException.
     */
    List<String> groupSync(byte[] data, boolean override, boolean checkOnly) throws GroupSyncException;

    boolean userCanAccessReviewsByGroup(User self, GroupDescription group);

    void changelistScmIdentifierUpdate(Scm scm, String previousIdentifier, String newIdentifier);

    Integer userVersionActionCreate(Integer userId, Integer versionId, Integer actionType);

    Integer jiraAssignmentCreate(Integer userAssignmentId, Integer versionId, Integer userId, String jiraId, Integer scmId);

    Integer remoteSystemCreate(String name, String url, String typeName, String login, String credentials);

    /**
     * Returns a primitive int, unlike remoteSystemCreate, which returns Integer.
     */
    int remoteSystemReviewRelationCreate( Integer remoteSystemId, Integer assignmentId, Integer reviewId, String context, String assocTypeCode, String extensionData);

    /**
     * host is passed as an Integer id.
     */
    Integer licenseCountReachedCreate(Integer host);
}

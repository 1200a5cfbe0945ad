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
 * Proxy implementation interface
 */
public interface IEngineImplementationProxy extends IEngineImplementation
{
	boolean upgradeDataStore( boolean flushCaches ) throws Exception;

	List actionItemsGet( User user );

	List reviewsCanUploadChangelists( User user, String targetVersion );

	List assignmentsRecentIds( int maxReviews, User skip, ReviewTemplate filterByTemplate, GroupDescription filterByGroup );

	/**
	 * This overload is deprecated. The overloads below also take the acting engineUser, and one of
	 * them takes an explicit canEditReview flag.
	 */
	@Deprecated
	void reviewAddChangelist( Review review, Changelist changelist );

	void reviewAddChangelist( Review review, Changelist changelist, User engineUser );

	void reviewAddChangelist( Review review, Changelist changelist, User engineUser, boolean canEditReview );

	void notificationCreate( Map jsonValues );

	boolean versionSetContent( Version version, byte[] slice );

	boolean versionIsDocument( Version version );

	boolean versionIsSpreadsheet( Version version );

	List reviewsFind(int userId, String filterByTitle, String filterByText, ScmConfig filterByScmPath,
					 User filterByParticipant, Phase filterByPhase, GroupDescription filterByGroup);

	void workflowChangeReviewPhase(User actor, Review review, Phase phase);
	
	String metaDataSetSelectItems( final MetaDataDescription metaData, String[] selectItems );
	//Assignment Workflow Methods
	void workflowFinishReviewUntilAnyActivity(Assignment assignment);
	void workflowFinishReviewUntilAuthorActivity(Assignment assignment);
	void workflowFinishReviewUntilFileActivity(Assignment assignment);
	void workflowFinishReviewUntilPoked(Assignment assignment);
	void workflowWaitForAnyActivity(Assignment assignment);
	void workflowWaitForAuthorActivity(Assignment assignment);
	void workflowWaitForFileActivity(Assignment assignment);
	void workflowWaitForPoke(Assignment assignment);
	//Review Workflow methods
	void workflowAddComment(final Review review, final User engineUser, final Version version,
			final ILocator ILocator, final String text);
	void workflowAnnotateVersion(final Review review, final User engineUser,
			final Version version, final String annotation);
	void workflowAddCommentAccept(final Review review, final User engineUser,
			final Version version, final ILocator ILocator);
	void workflowMarkConversationRead(final Review review, final User engineUser,
			final Version version, final ILocator ILocator);
	void workflowAddDefect(final Review review, final User engineUser,
			final Version version, final ILocator ILocator, final String text, final Map<String,Object> defectValues);
	//Defect related workflow methods
	void workflowChangeDefect(User engineUser, Defect defect, String text, Map<String,Object> defectValues);
	void workflowMarkDefectFixed(User engineUser, Defect defect);
	void workflowMarkDefectOpen(User engineUser, Defect defect);
	void workflowMarkDefectExternal(User engineUser, Defect defect, String externalDefectId);
	void workflowMarkDefectNotExternal(User engineUser, Defect defect);
	void workflowDeleteDefect(User engineUser, Defect defect);
    //  new methods which return IDs
    Integer changelistCreate(String id, Integer scmId, String description, Date dateTimestamp, String userName, String properties, String url);
    Integer reviewCreate(String name, String description);
    /**
     * Both deprecated overloads omit changelistAction, and the first also omits originalMd5. New
     * code should use one of the two full overloads below.
     */
    @Deprecated
    Integer versionCreate(Integer changelistId, String name, String localPath, Character type);
    @Deprecated
    Integer versionCreate(Integer changelistId, String name, String localPath, String originalMd5, Character type);
    Integer versionCreate(Integer changelistId, String name, String localPath, String originalMd5, Character type, Character changelistAction);
    /**
     * Same as the overload above, with an explicit scmId added as the first parameter.
     */
    Integer versionCreate(Integer scmId, Integer changelistId, String name, String localPath, String originalMd5, Character type, Character changelistAction);
    /**
     * Returns a temporary file location from the Review. This method is only useful when the server
     * is running on the local machine.
     *
     * @param review The review to obtain a temp file location from. This review must be associated
     *        with a particular changelist, that in turn is associated with a valid version for the
     *        |versionFullPathOrName| parameter.
     * @param versionFullPathOrName The full path or name of the version in the given review. Either
     *        one can be used, but having the full path helps in less ambiguity in finding the version.
     * @return An array of strings, where the first file is the absolute write location for the file
     * and the second file is the absolute path location of the target version in Review. The second
     * path can result differently from |versionFullPathOrName| in case a matching version was not
     * found in the given review.
     */
	String[] reviewGetLocalFilePaths(Review review, String versionFullPathOrName);

    Integer scmFindOrCreate( String name, IScmConnectionParameters scmConnectionParameters );

	/**
	 * These creators return a primitive int, so unlike the Integer-returning creators they can
	 * never yield null.
	 */
	int userCreate(String userName);
	int groupCreateAdmin(String name);
	int groupCreateSync(String name);

	boolean versionSetContentByMd5( Version version, String md5 );

    String reviewSetAssignments( Review review, User assignerData, User[] userData, Role[] roleData );

    String getExternalUrl();

	int getServerBuild();
	int getMinimumJavaClientBuild( Engine engine );
	
	//Support for fully lazy calls by the adapter
	void forceLazyCalls();
	/**
	 * The lazy variants return a Promise instead of a value, so results are available only once
	 * the promise completes. The MD5 variant takes the version by ID and also reports through
	 * contentCompleteCallback.
	 */
	Promise<Boolean> lazyLobExists( String md5 );
	Promise<Boolean> lazyVersionSetContentByMD5( final int versionId, String md5, final Lambda<Void, Boolean> contentCompleteCallback );

	/**
	 * Any I/O failure while sending the blob reaches the caller as an IOException.
	 */
	void uploadMulti( final ContentBlob blob ) throws IOException;

	/**
	 * The member being added or removed is a GroupDescription, not a User, so groups can contain
	 * other groups.
	 */
	void groupMemberAdd( GroupDescription groupDescription, GroupDescription members );

	void groupMemberRemove( GroupDescription groupDescription, GroupDescription members );

	boolean groupCanBeAssociatedWithReviewByUser( User user, GroupDescription groupDescription );

	/**
	 * The group data arrives as compressed CSV bytes. allowCreates and allowDeletes control
	 * whether the sync may add or remove groups. Failures are reported as GroupSyncException.
	 */
	void groupSync( byte[] compressedCsv, boolean allowCreates, boolean allowDeletes ) throws GroupSyncException;

	boolean userCanAccessReviewsByGroup( User user, GroupDescription groupDescription );

	/**
	 * Replaces oldIdentifier with newIdentifier for changelists of the given Scm only.
	 */
	void changelistScmIdentifierUpdate( Scm scm, String oldIdentifier, String newIdentifier );

    Integer userVersionActionCreate( Integer userId, Integer versionId, Integer action);
    Integer jiraAssignmentCreate( Integer reviewId, Integer defectId, Integer versionId, String issueKey, Integer integrationUserId);

    Integer remoteSystemCreate(String systemName, String systemUrl, String systemType);

	int gitHubRelationCreate( Integer gitRepoId, Integer reviewId, Integer commentId, String hash );

	Integer licenseCountReachedCreate( Integer count );
}

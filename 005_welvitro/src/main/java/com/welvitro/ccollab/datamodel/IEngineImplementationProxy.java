/*
 * Extends the basic engine implementation with higher-level operations. These create changelists,
 * reviews, versions, users, groups and SCM records, attach changelists to reviews, and set
 * assignments and custom field select items. Workflow steps cover comments, defects and assignment
 * waits. Most methods take engine objects such as User, Review or Version instead of raw ids,
 * while the create methods return an integer rather than an object. Several operations come in
 * overloads, with the older ones marked deprecated.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.scm.IScmConnectionParameters;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 */
public interface IEngineImplementationProxy extends IEngineImplementation
{
	/**
	 * Declares plain Exception rather than a narrower type, so callers must handle any checked
	 * exception.
	 */
	boolean upgradeDataStore( boolean _p1 ) throws Exception;

	List actionItemsGet( User _id);
	List reviewsCanUploadChangelists( User _id, String _name);
	List assignmentsRecentIds( int _count, User _id, ReviewTemplate _id1, GroupDescription _id2);

	Integer changelistCreate( String _name, Integer _id1, String _name1, Date _date, String _name2, String _name3);
	/**
	 * The overload below takes the same pair plus a User.
	 */
	@Deprecated
	void reviewAddChangelist( Review _id, Changelist _id1);
	void reviewAddChangelist( Review _id, Changelist _id1, User _id2);

	void notificationCreate( Map _map);

	boolean versionSetContent( Version _id, byte[] _bin);
	boolean versionIsDocument( Version _id);

	List reviewsFind( int _count, String _name, String _name1, ScmConfig _id, User _id1, Phase _id2, GroupDescription _id3);

	void workflowChangeReviewPhase( User _id, Review _id1, Phase _id2);

    String metaDataSetSelectItems( MetaDataDescription _id, String[] _el);

	/**
	 * These eight workflow calls each take one Assignment. The FinishReviewUntil and WaitFor
	 * families each have any-activity, author, file and poke variants.
	 */
	void workflowFinishReviewUntilAnyActivity( Assignment _id);
    void workflowFinishReviewUntilAuthorActivity( Assignment _id);
    void workflowFinishReviewUntilFileActivity( Assignment _id);
   	void workflowFinishReviewUntilPoked( Assignment _id);
   	void workflowWaitForAnyActivity( Assignment _id);
   	void workflowWaitForAuthorActivity( Assignment _id);
   	void workflowWaitForFileActivity( Assignment _id);
   	void workflowWaitForPoke( Assignment _id);

	/**
	 * This call and the comment and defect calls that take an ILocator position their target on a
	 * Version through it, for example a LabelLocator.
	 */
	void workflowAddComment(Review _id, User _id1, Version _id2, ILocator loc, String _html);
	void workflowAnnotateVersion(Review _id, User _id1, Version _id2, String _image);

	void workflowAddCommentAccept(Review _id, User _id1, Version _id2, ILocator loc);
	void workflowMarkConversationRead(Review _id, User _id1, Version _id2, ILocator _id5);
	void workflowAddDefect(Review _id, User _id1, Version _id2, ILocator loc, String _html, Map<String, Object> media);
	void workflowChangeDefect(User _id1, Defect _id5, String _html, Map<String, Object> media);
	void workflowMarkDefectFixed(User _id, Defect _id1);
	void workflowMarkDefectOpen(User _id, Defect _id1);
	void workflowMarkDefectExternal(User _id, Defect _id1, String _url);
	void workflowMarkDefectNotExternal(User _id, Defect _id1);
	void workflowDeleteDefect(User _id, Defect _id1);

	/**
	 * Overloads the six-argument changelistCreate above with a trailing configId.
	 */
	Integer changelistCreate(String scmChangelistId, Integer changeListNumber, String name, Date date, String authorName, String scmId, String configId);
    Integer reviewCreate( String _name, String _html);
	/**
	 * Two deprecated versionCreate overloads precede the current ones. Each newer signature adds a
	 * parameter: md5, then hashAlgorithm, then changelistId before versionName.
	 */
	@Deprecated
	Integer versionCreate(Integer reviewId, String versionName, String path, Character type);
    @Deprecated
	Integer versionCreate(Integer reviewId, String versionName, String path, String md5, Character type);
    Integer versionCreate(Integer reviewId, String versionName, String path, String md5, Character type, Character hashAlgorithm);
    Integer versionCreate(Integer reviewId, Integer changelistId, String versionName, String path, String md5, Character type, Character hashAlgorithm);

	String[] reviewGetLocalFilePaths(Review review, String userId);

    Integer scmFindOrCreate(String _name, IScmConnectionParameters scmConnectionParameters);

	int userCreate(String userName);

	int groupCreateAdmin(String groupName);
	int groupCreateSync(String groupName);

	boolean versionSetContentByMd5(Version versionId, String md5Value);

	String reviewSetAssignments(Review reviewId, User authorId, User[] userIds, Role[] roleIds);
	String getExternalUrl();
	int getServerBuild();
    int getMinimumJavaClientBuild(Engine engine);

	void groupMemberAdd(GroupDescription groupId, GroupDescription memberId);
	void groupMemberRemove(GroupDescription groupId, GroupDescription memberId);

	boolean groupCanBeAssociatedWithReviewByUser(User userId, GroupDescription groupId);
	/**
	 * This is the only method here declaring GroupSyncException, and the group data arrives as raw
	 * bytes.
	 */
	void groupSync(byte[] groupData, boolean addOnly, boolean syncWithSubgroups) throws GroupSyncException;
	boolean userCanAccessReviewsByGroup(User userId, GroupDescription groupId);

	void changelistScmIdentifierUpdate(Scm _id, String name, String scmChangelistId);
}

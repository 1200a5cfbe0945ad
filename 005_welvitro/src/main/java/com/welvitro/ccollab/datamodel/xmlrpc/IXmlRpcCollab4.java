/*
 * Declares the calls served under the "ccollab4" handler name, which
 * CollaboratorRequestProcessorFactory maps to XmlRpcServerCollab4. It can also serve as the
 * interface for a client proxy built by XmlRpcClientFactory.getInstance. Parameters and results
 * use types that XML-RPC carries: int, boolean, String, Date, byte[], and Hashtable and Vector for
 * structs and arrays.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public interface IXmlRpcCollab4
{
	int getServerVersion();
	int getMinimumJavaClientBuild();
	/**
	 * loadById, create, save, delete and the two query methods pick the kind of object through
	 * their leading type string, rather than having one method per kind.
	 */
	Hashtable loadById(String loadType, int objectId);
	int create(String createType, Hashtable args);
	boolean save(String saveType, Hashtable attributes);
	boolean delete(String deleteType, int objectId);
	Vector queryObjectsByIds(String queryType, Vector ids);
	Vector queryObjectsSimple(String queryType, Hashtable params, int limit);
	int getSystemAdministratorId();
	/**
	 * The only method here declared to throw any Exception; the lob* methods declare only
	 * IOException.
	 */
	boolean upgradeDataStore(boolean backup) throws Exception;
	Vector actionItemsGet(int userId);
	Vector reviewsCanUploadChangelists(int userId, String arg1);
	Vector assignmentsRecentIds(int reviewId, int sort_category, int sort_column, int limit);
	/**
	 * The two changelistCreate overloads differ only by a trailing String, so a call is told apart
	 * by its argument count.
	 */
	int changelistCreate(String reviewTitle, int repositoryId, String arg1, Date date, String arg2, String arg3);
	int changelistCreate(String reviewTitle, int repositoryId, String arg1, Date date, String arg2, String arg3, String arg4);
	int reviewCreate(String arg1, String arg2);

	/** @deprecated Use the {@link #reviewAddChangelist(int, int, int)} method instead.  */
	@Deprecated
	boolean reviewAddChangelist(int reviewId, int changelistId);

	boolean reviewAddChangelist(int reviewId, int changelistId, int position);
	String reviewSetAssignments(int arg0, int arg1, Vector arg2, Vector arg3);
	/**
	 * The six-argument reviewsFind is kept alongside the seven-argument form below.
	 */
	@Deprecated
	Vector reviewsFind(int arg0, String arg1, String arg2, int arg3, int arg4, int arg5);
	Vector reviewsFind(int arg0, String arg1, String arg2, int arg3, int arg4, int arg5, int arg6);
	boolean notificationCreate(Hashtable arg0);
	String getExternalUrl();
	/**
	 * The three deprecated versionCreate forms start with reviewId; the current form below takes a
	 * userId before it.
	 */
	@Deprecated
	int versionCreate(int reviewId, String arg1, String arg2, String arg3);
	@Deprecated
	int versionCreate(int reviewId, String arg1, String arg2, String arg3, String arg4);
	@Deprecated
	int versionCreate(int reviewId, String arg1, String arg2, String arg3, String arg4, String arg5);
	int versionCreate(int userId, int reviewId, String arg1, String arg2, String arg3, String arg4, String arg5);

	/**
	 * The content is sent as a byte[], which XML-RPC carries as base64.
	 */
	boolean versionSetContent(int versionId, byte[] version_content);

	/**
	 * The workflow* calls each return a boolean, and most take a review ID first.
	 */
	boolean workflowChangeReviewPhase(int arg1, int arg2, int arg3);
	boolean workflowFinishReviewUntilAnyActivity(int reviewId);
	boolean workflowFinishReviewUntilAuthorActivity(int reviewId);
	boolean workflowFinishReviewUntilFileActivity(int reviewId);
	boolean workflowFinishReviewUntilPoked(int reviewId);
	boolean workflowWaitForAnyActivity(int reviewId);
	boolean workflowWaitForAuthorActivity(int reviewId);
	boolean workflowWaitForFileActivity(int reviewId);
	boolean workflowWaitForPoke(int reviewId);
	boolean workflowAddComment(int reviewId, int arg1, int arg2, String arg3, Hashtable arg4, String arg5);

	boolean workflowAnnotateVersion(int reviewId, int arg1, int arg2, String arg3);

	boolean workflowAddCommentAccept(int reviewId, int arg0, int arg1, String arg2, Hashtable arg3);
	boolean workflowMarkConversationRead(int arg0, int arg1, int arg2, String arg3, Hashtable arg4);
	boolean workflowAddDefect(int reviewId, int arg1, int arg2, String arg3, Hashtable arg4, String arg5, Hashtable arg6);
	boolean workflowChangeDefect(int arg1, int arg2, String arg3, Hashtable arg4);
	boolean workflowMarkDefectFixed(int reviewId, int arg1);
	boolean workflowMarkDefectOpen(int reviewId, int arg1);
	boolean workflowMarkDefectExternal(int reviewId, int arg1, String arg2);
	boolean workflowMarkDefectNotExternal(int reviewId, int arg1);
	boolean workflowDeleteDefect(int reviewId, int arg1);

	int userCreate(String arg1);
	int groupCreateAdmin(String arg1);
	int groupCreateSync(String name);

	String metaDataSetSelectItems(int arg0, Vector<String> arg1);

	/**
	 * Each lob* call is keyed by a String and may throw IOException.
	 */
	boolean lobInitialize() throws IOException;
	boolean lobDelete(String arg1) throws IOException;
	boolean lobExists(String arg1) throws IOException;
	byte[] lobLoad(String arg1) throws IOException;
	boolean lobSave(String arg1, byte[] arg2) throws IOException;

	Vector reviewGetLocalFilePaths(int reviewId, String absolute_path);
	int scmFindOrCreate(String repositoryType, Vector params);

	boolean versionSetContentByMd5(int id, String md5);

	boolean groupMemberAdd(int groupId, int memberId);
	boolean groupMemberRemove(int groupId, int memberId);
	boolean groupCanBeAssociatedWithReviewByUser(int groupId, int reviewId);
	boolean userCanAccessReviewsByGroup(int userId, int groupId);

	/**
	 * Takes a boxed Integer for the changelist, unlike the int IDs used elsewhere in this
	 * interface.
	 */
	String changelistScmIdentifierUpdate(Integer changelistId, String oldScmIdentifier, String newScmIdentifier);

	String groupSync(byte[] groupSyncData, boolean existingGroupsOnly, boolean clearExisting);
	
	/**
	 * Declares a generic Hashtable, unlike the raw Hashtable results elsewhere.
	 */
	Hashtable<String, Object> getLicensedFeatures();
	
	boolean versionIsDocument(int versionId);
}

package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Methods exposed by the Collaborator XML-RPC API, via the "ccollab4" handler.
 */
public interface IXmlRpcCollab4
{
	/**
	 * Handler name both ends must use. Changing it moves every method below to a different XML-RPC
	 * address.
	 */
	public static final String ENDPOINT = "ccollab4";


	// standard XML-RPC protocol routines based on classname

	public int getServerVersion();

	/**
	 * A plain int build number. IXmlRpcCollabII has its own getServerBuild and
	 * getMinimumClientBuild.
	 */
	public int getMinimumJavaClientBuild();

	/**
	 * The returned Hashtable likewise holds no null values.
	 */
	public Hashtable loadById( String classname, int id );

	/**
	 * Hashtable accepts no null keys or values, so a property meant to be unset must be left out
	 * of values rather than mapped to null.
	 */
	public int create( String classname, Hashtable values );

	public boolean save( String classname, Hashtable values );

	public boolean delete( String classname, int id );

	/**
	 * Unlike the routines above, this declares a checked Exception. Callers must handle a thrown
	 * failure as well as the returned Vector.
	 */
	public Vector execMulti( Vector calls ) throws Exception;


	// oddball XML-RPC protocol routines

	public Vector queryObjectsByIds( String classname, Vector ids );

	/**
	 * props is a Hashtable, so no property can be given as null.
	 */
	public Vector queryObjectsSimple( String classname, Hashtable props, int max );

	public int getSystemAdministratorId();

	// ADMIN methods

	public boolean upgradeDataStore( boolean validate_only ) throws Exception;


	// review-oriented routines

	public Vector actionItemsGet( int rid );

	public Vector reviewsCanUploadChangelists( int uid, String purpose );

	public Vector assignmentsRecentIds( int uid, int filter, int max, int offset );

	/**
	 * Two overloads; the second adds url. The Date travels as an XML-RPC dateTime, which carries
	 * no time zone.
	 */
	public int changelistCreate( String summary, int review_id, String revision, Date report_date, String rp_email, String rp_full_name );

	public int changelistCreate( String summary, int review_id, String revision, Date report_date, String rp_email, String rp_full_name, String url );

	public int reviewCreate( String name, String owner_email );

	/**
	 * Deprecated form without location. The overloads below add location, then
	 * create_missing_fileversions.
	 */
	@Deprecated
	public boolean reviewAddChangelist( int rid, int clid );

	public boolean reviewAddChangelist( int rid, int clid, int location );

	public boolean reviewAddChangelist( int rid, int clid, int location, boolean create_missing_fileversions );

	public String reviewSetAssignments( int rid, int phase, Vector rids, Vector roles );

	// older API; equivalent to full version below but without behaviors
	@Deprecated
	public Vector reviewsFind( int uid, String pattern, String filter, int start, int max, int order );

	public Vector reviewsFind( int uid, String pattern, String filter, int start, int max, int order, int behaviors );

	public boolean notificationCreate( Hashtable params );

	/**
	 * Three deprecated overloads. The current one takes review_id and fid together, plus
	 * content_digest and version_state.
	 */
	@Deprecated
	public int versionCreate( int review_id, String version_name, String version_type, String file_path );

	@Deprecated
	public int versionCreate( int fid, String ver_label, String version_type, String file_path, String content_digest );

	@Deprecated
	public int versionCreate( int fid, String ver_label, String version_type, String file_path, String content_digest, String version_state );

	public int versionCreate( int review_id, int fid, String ver_label, String version_type, String file_path, String content_digest, String version_state );

	/**
	 * The whole content is sent as one byte array, base64-encoded by XML-RPC, so the request grows
	 * with the file size. versionSetContentByMd5 names content by digest instead.
	 */
	public boolean versionSetContent( int vid, byte[] data );


	// people are allowed to move a POKEd review into another phase directly

	public boolean workflowChangeReviewPhase( int rid, int phase, int tag );


	// flow control routines

	public boolean workflowFinishReviewUntilAnyActivity( int rid );

	public boolean workflowFinishReviewUntilAuthorActivity( int rid );

	public boolean workflowFinishReviewUntilFileActivity( int rid );

	public boolean workflowFinishReviewUntilPoked( int rid );

	/**
	 * These wait routines mirror the FinishReviewUntil routines above, one per activity kind, and
	 * take only rid.
	 */
	public boolean workflowWaitForAnyActivity( int rid );

	public boolean workflowWaitForAuthorActivity( int rid );

	public boolean workflowWaitForFileActivity( int rid );

	public boolean workflowWaitForPoke( int rid );


	// data-collection routines
	// each data-collection routine has the same prefix parameters rid, role

	public boolean workflowAddComment( int rid, int role, int vid, String vll, Hashtable loc, String txt );

	public boolean workflowAnnotateVersion( int rid, int role, int vid, String txt );

	public boolean workflowAddCommentAccept( int rid, int role, int vid, String vll, Hashtable loc );

	public boolean workflowMarkConversationRead( int rid, int role, int conversation_id, String vll, Hashtable loc );

	public boolean workflowAddDefect( int rid, int role, int vid, String round, Hashtable loc, String cat, Hashtable embellished );

	/**
	 * From here the defect routines take rid and did but no role, unlike the rid, role routines
	 * above.
	 */
	public boolean workflowChangeDefect( int rid, int did, String sev, Hashtable embellished );

	public boolean workflowMarkDefectFixed( int rid, int did );

	// REsets defect status back to open
	public boolean workflowMarkDefectOpen( int rid, int did );

	public boolean workflowMarkDefectExternal( int rid, int did, String ext );

	public boolean workflowMarkDefectNotExternal( int rid, int did );

	// right now, we don't try hard to "fix up" any threads associated with the defect
	// in any way. the caller is expected to handle those threads on their own.
	public boolean workflowDeleteDefect( int rid, int did );


	// creates a user account and returns the new user's id
	// NASTY GOTCHA: works even if user account already exists.
	public int userCreate( String email );

	// group-oriented routines

	public int groupCreateAdmin( String name );

	public int groupCreateSync( String name );


	// change the select items for a metadata select field
	// this returns the old list as a string
	public String metaDataSetSelectItems( int field_id, Vector<String> items );

	// lob interface for debugging

	// initializes and returns true if LOB storage supports put/get ops
	// you can delete objects with lobDelete
	public boolean lobInitialize() throws IOException;

	// deletes single object. "key" should be SHA1 of object data.
	// returns error if anything went wrong
	public boolean lobDelete( String key ) throws IOException;

	// returns whether client should upload given key
	public boolean lobExists( String key ) throws IOException;

	// load single object. "key" should be SHA1 of object data.
	// be careful about memory allocation if your objects are large!
	public byte[] lobLoad( String key ) throws IOException;

	// save single object. "key" should be SHA1 of object data.
	// returns whether or not save had an error
	public boolean lobSave( String key, byte[] data ) throws IOException;


	// IDE-ORIENTED METHODS

	public Vector reviewGetLocalFilePaths( int rid, String purpose );


	// EXTERNAL VERSION CONTROL METHODS

	public int scmFindOrCreate( String type, Vector data );


	// EXTERNAL CONTENT INTERFACE

	// sets version content by its MD5 digest
	public boolean versionSetContentByMd5( int vid, String md5 );

	// returns root URL of initial frame for clients like CCForge to call into
	// may return null or blank string if no such URL is available
	public String getExternalUrl();

	/**
	 * Adds another user to a group
	 */
	public boolean groupMemberAdd(int groupId, int userId);

	/**
	 * deletes a user from a group
	 */
	public boolean groupMemberRemove(int groupId, int userId);

	/**
	 * Checks whether a user may associate the group with reviews
	 * @return true when user is allowed
	 */
	public boolean groupCanBeAssociatedWithReviewByUser(int groupId, int userId);

	/**
	 * Checks whether a user may access reviews through the group membership
	 * @return true when user allowed to access reviews by group
	 */
	public boolean userCanAccessReviewsByGroup(int userId, int groupId);

	// Changelist management
	public String changelistScmIdentifierUpdate(Integer changelistId, String oldExternalId, String newExternalId);

	/**
	 * Sync a list of groups extracted from an external repository
	 * (e.g. Active Directory) with the corresponding local groups
	 * @param group_nodes A XML DOM document with a list of external groups
	 * @param delete_groups A boolean value indicating when to serve SCN_ACTION_DELETE SCNs
	 * @param test A boolean value indicating when to run the sync in test mode
	 * @return Result of the sync delivered back to the client via a series of SCNs
	 */
	public String groupSync(byte[] group_nodes, boolean delete_groups, boolean test);

	/**
	 * The same signature is declared on IXmlRpcCollabII, where it also throws
	 * CollabClientServerConnectivityException. Hashtable values cannot be null.
	 */
	public Hashtable<String, Object> getLicensedFeatures();

	/**
	 * Determines if CodeCollaborator treats this file as a document.
	 * @param version_id ID of the version to check.
	 * @return True if the file is formatted as a document.
	 */
	public boolean versionIsDocument(int version_id);

	/**
	 * Determines if CodeCollaborator treats this file as a spreadsheet.
	 * @param version_id ID of the version to check.
	 * @return True if the file is a spreadsheet.
	 */
	public boolean versionIsSpreadsheet(int version_id);

	/**
	 * Stores a user version action report for the given user and version.
	 * @param user_id ID of the user the report belongs to.
	 * @param version_id The ID of the version to document the action for.
	 * @param viewed zero means no action, 1 means viewed, 2 means static diff, 3 means interactive diff
	 * @return The new report's ID
	 */

	public int userVersionActionCreate( int user_id, int version_id, int viewed);

	/**
	 * Links a JIRA issue to a Review.
	 * @param user_id User ID of the technical user.
	 * @param conversation_id rid, user_id of review. Issue + rid must be unique.
	 * @param project_id Project being reviewed.
	 * @param key The JIRA issue identifier.
	 * @param activity 0 for general comments and 1 to create a new JIRA issue for each defect.
	 * @return the new JIRA relationship ID
	 */
	public int jiraAssignmentCreate( int user_id, int conversation_id, int project_id, String key, int activity );

	public int remoteSystemCreate(String repository_type, String name, String purpose);

	/* Creates a relation between a review and a GitHub repository.
	 * @param gp_user_id User ID of the technical user.
	 * @param github_access_token An access token with which we can reach the GitHub API
	 */
	public int gitHubRelationCreate( int review_id, int gp_user_id, int github_id, String github_access_token );

	public int licenseCountReachedCreate(int user_id);
}

package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public interface IXmlRpcApi {
	/**
	 * Get the date model version number
	 * @return Version build number
	 */
	public int getServerVersion();

	/**
	 * Load a single object by ID
	 * @param clazz Class of object to load
	 * @param id Id of object to load
	 * @return Object, or null if there's no such ID
	 */
	public Hashtable loadById(String clazz,int id);

	/**
	 * Create a new object
	 * @param clazz Class of object to create
	 * @param data Initialization data for object
	 * @return Newly-created ID
	 */
	public int create(String clazz,Hashtable data);

	/**
	 * Save changes to an object that has already been loaded earlier
	 * @param clazz Class of object to save
	 * @param data Data to initialize object with, must contain 'id' field
	 */
	public void save(String clazz,Hashtable data);

	/**
	 * Delete an object
	 * @param clazz Class of object to delete
	 * @param id Id of object to delete
	 */
	public void delete(String clazz,int id);

	/**
	 * Perform a simple query of the database
	 * @param clazz Class of object to query for
	 * @param criteria Simple attribute match criteria
	 * @param limit Maximum number of values to return
	 * @return Vector of results
	 */
	public Vector queryObjectsSimple(String clazz,Hashtable criteria,int limit);

	/**
	 * Get the ID of the system administrator
	 * @return Administrator ID
	 */
	public int getSystemAdministratorId();

	/**
	 * Initialize database schema
	 * @param fromScratch If true, reset all data in the datastore
	 * @return True if currently used private patches were found; may indicate false-positive if questionable
	 * patches are being used
	 * @throws Exception If an error occurred while upgrading datastore
	 */
	public boolean upgradeDataStore(boolean fromScratch) throws Exception;

	/**
	 * Get action items associated with user
	 * @param userId ID of user to get action items for
	 * @return Vector of action items; see IXmlRpcApi for format
	 */
	public Vector actionItemsGet(int userId);

	/**
	 * Get a list of review IDs and names for reviews that have folders selected for entry by user
	 * @param userId ID of user to find reviews for
	 * @return Array containing two sparse arrays; first is IDs, second is names (indexed by IDs)
	 */
	public Vector reviewsCanUploadChangelists(int userId);

	/**
	 * Get a list of recent assignments for a given user, most recent first
	 * @param limit Max number of assignments to return
	 * @param userId ID of user to get assignments for
	 * @return Array of interleaved review ids and assignment ids
	 */
	public Vector assignmentsRecentIds(int limit,int userId);

	/**
	 * Create a new Changelist object and return its ID
	 * @param scmIdentifier Short code for type of SCM
	 * @param scmFolderId SCM identifier (as assigned by SCM) of folder
	 * @param scmChangelistName SCM identifier (as assigned by SCM) of changelist
	 * @param scmDate Scm date of changelist
	 * @param scmAuthor Author of changelist
	 * @param scmDescription Description of changelist
	 * @return ID of new folder
	 */
	public int changelistCreate(String scmIdentifier,int scmFolderId,String scmChangelistName,Date scmDate,String scmAuthor,String scmDescription);

	/**
	 * Create a new Changelist object and return its ID, sets the host GUID
	 * @param scmIdentifier Short code for type of SCM
	 * @param scmFolderId SCM identifier (as assigned by SCM) of folder
	 * @param scmChangelistName SCM identifier (as assigned by SCM) of changelist
	 * @param scmDate Scm date of changelist
	 * @param scmAuthor Author of changelist
	 * @param scmDescription Description of changelist
	 * @return ID of new folder
	 */
	public int changelistCreate(String scmIdentifier,int scmFolderId,String scmChangelistName,Date scmDate,String scmAuthor,String scmDescription,String hostGuid);

	/**
	 * Add a changelist to a review by IDs
	 * @param reviewId ID of review to add to
	 * @param folderId ID of Changelist to add
	 */
	public void reviewAddChangelist(int reviewId,int folderId);

	/**
	 * Get an array of review IDs that involve a particular changelist, most recent first
	 * @param limit Max results to return
	 * @param scmFolderName SCM folder name
	 * @return Array of review IDs
	 */
	public Vector reviewsFindByScmChangelist(int limit,String scmFolderName);

	/**
	 * Create a new notification for a user
	 * @param initializationData Initialization data for object
	 */
	public void notificationCreate(Hashtable initializationData);

	/**
	 * Create a new version linked to a Changelist; returns real version ID
	 * @param folderId Real numeric ID of Changelist
	 * @param scmFileName File name in SCM system
	 * @param scmVersion Version in SCM system
	 * @param versionType Code for type of version
	 * @return VERSION_Id of new version in database
	 */
	public int versionCreate(int folderId,String scmFileName,String scmVersion,String versionType);

	/**
	 * Create a new version linked to a Changelist; returns real version ID
	 * @param folderId Real numeric ID of Changelist
	 * @param scmFileName File name in SCM system
	 * @param localFileName File name on local drive (only needed for local diffs)
	 * @param scmVersion Version in SCM system
	 * @param versionType Code for type of version
	 * @return VERSION_Id of new version in database
	 */
	public int versionCreate(int folderId,String scmFileName,String localFileName,String scmVersion,String versionType);

	/**
	 * Set the file content of a Version, if that version was loaded using the SCM method
	 * Version can only be loaded once, and will only be saved if its Changelist is linked to at least one Review
	 * @param versionId Version to load (from its VERSION_Id)
	 * @param data Binary data to set (will be treated as text)
	 */
	public void versionSetContent(int versionId,byte[] data);

	/**
	 * Change review phase
	 * @param assignmentId
	 * @param reviewId Review id
	 * @param phaseId Assignment id of new phase
	 */
	public void workflowChangeReviewPhase(int assignmentId,int reviewId,int phaseId);

	/**
	 * Finish review (top-level review is closed)
	 * @param assignmentId Assignment making change
	 */
	public void workflowFinishReview(int assignmentId);

	/**
	 * Add a comment to version in review
	 * @param reviewId Id of Review
	 * @param assignmentId ID of user making comment
	 * @param versionId ID of Version being commented
	 * @param lineNumber Line number commented
	 * @param comment New comment
	 */
	public void workflowAddComment(int reviewId,int assignmentId,int versionId,int lineNumber,String comment);

	/**
	 * Add a defect to version in review
	 * @param reviewId Id of Review
	 * @param assignmentId ID of user making comment
	 * @param versionId ID of Version being commented
	 * @param lineNumber Line number commented
	 * @param comment New comment
	 * @param defectData Data to set for new defect
	 */
	public void workflowAddDefect(int reviewId,int assignmentId,int versionId,int lineNumber,String comment,Hashtable defectData);

	/**
	 * Initialize large object store (called internally by server)
	 * @throws IOException I/O Error
	 */
	public void lobInitialize() throws IOException;

	/**
	 * Delete a single large object
	 * @param md5sum MD5 sum of object to delete
	 * @throws IOException I/O Error
	 */
	public void lobDelete(String md5sum) throws IOException;

	/**
	 * Check if a single large object is present
	 * @param md5sum MD5 sum of object to check
	 * @return True if exists
	 * @throws IOException I/O Error
	 */
	public boolean lobExists(String md5sum) throws IOException;

	/**
	 * Load object from server as a byte array
	 * @param md5sum MD5 sum of object to load
	 * @return Array of bytes of object
	 * @throws IOException I/O Error
	 */
	public byte[] lobLoad(String md5sum) throws IOException;

	/**
	 * Save a single object to server
	 * @param md5sum MD5 sum of object to save
	 * @param data Content of object to save
	 * @throws IOException I/O Error
	 */
	public void lobSave(String md5sum,byte[] data) throws IOException;

	/**
	 * Get a list of filenames corresponding to a review's local tagged and untagged files
	 * @param reviewId Id of Review
	 * @param hostGuid client's GUID
	 * @return A Vector of file names
	 */
	public Vector reviewGetLocalFilePaths(int reviewId, String hostGuid);

	/**
	 * Load a Version from the server using its MD5 content hash
	 * Only returns true if a file had already been loaded into the server using the MD5 sum
	 *
	 * @param versionId Id of Version to load content into
	 * @param contentMd5Sum MD5 hash of content
	 * @return True if server was able to find local (cached) file with matching MD5 sum
	 */
	public boolean versionSetContentByMd5(int versionId, String contentMd5Sum);
}

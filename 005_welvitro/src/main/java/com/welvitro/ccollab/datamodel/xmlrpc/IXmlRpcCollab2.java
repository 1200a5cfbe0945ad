package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A generic Collab library which can be invoked via an XML-RPC proxy.
 */
public interface IXmlRpcCollab2 {

	/**
	 * Returns the version number of the server.
	 * 
	 * @return the version number of the server
	 */
	int getServerVersion();
	
	/**
	 * Loads the fully hydrated values for the specified object
	 * 
	 * @param objectType the type of object
	 * @param id the id of the object
	 * @return null if the object could not be found
	 */
	Hashtable loadById(String objectType, int id);

	/**
	 * Creates a new object of the specified type
	 * 
	 * @param objectType the type of object to create
	 * @param values the values for the new object
	 * @return the new object's id
	 */
	int create(String objectType, Hashtable values);
	
	/**
	 * Saves the modified properties of the specified object
	 * 
	 * @param objectType
	 * @param values
	 */
	void save(String objectType, Hashtable values);
	
	/**
	 * Deletes the specified object
	 * 
	 * @param objectType
	 * @param objectId
	 */
	void delete(String objectType, int objectId);

	/**
	 * Executes a data-store specific preloadQuery. 
	 * <br><br>
	 * A 'simple' query is defined as batch query which can be executed by calling the
	 * getter method of this object on each object of the criteria, i.e. the
	 * criteria field name must refer to a getter method on the object.
	 * 
	 * @param objectType the object type to query
	 * @param criteria the simple query condition to use
	 * @return a corresponding set of result values.
	 */
	Vector queryObjectsSimple(String objectType, Hashtable criteria, int limit);
	
	/**
	 * Returns the system administrator's ID.
	 */
	int getSystemAdministratorId();

	/**
	 * Upgrades the datastore to minimum version the backup is compatible with
	 */
	boolean upgradeDataStore(boolean noShutdown) throws Exception;

	/**
	 * Returns a list of action items for this user
	 */
	Vector actionItemsGet(int userId);

	/**
	 * List of Reviews that belong to this user that can still have changelists added to them
	 */
	Vector reviewsCanUploadChangelists(int userId);

	/**
	 * Returns a list of ids for assignments assigned to this user.
	 * 
	 * @param userId
	 * @param limit
	 */
	Vector assignmentsRecentIds(int userId, int limit);

	/**
	 * Creates a new changelist object in this a review context. It represents
	 * the data associated with a set of changes which make contain one or more
	 * files.
	 * <br><br>
	 * A changelist must belong to a project and NOT a review. For it to be
	 * associated with a review it must be attached to that review, via the
	 * <code>reviewAddChangelist</code> method. A changelist may be
	 * associated with multiple reviews.
	 * 
	 * @param projectId
	 *            the id of the project which owns the changelist
	 * @param localGuid
	 *            a client generated identifier which is globally unique
	 *            override all changelists created by this user
	 * @param createdDate
	 *            the GMT time when the changelist was generated at the client
	 * @param author
	 *            a string representing the author of the changelist
	 * @param overviewText
	 *            an optional description which applies to the entire changelist
	 * @return the id that the new changelist has been allocated
	 */
	
	int changelistCreate(String name, int projectId, String localGuid, Date createdDate, String author, String overviewText);

	/**
	 * Attaches the specified changelist to the specified review.
	 * 
	 * @param reviewId
	 *            the review to attach to the CL
	 * @param changelistId
	 *            the changelist to attach to the CL
	 */
	void reviewAddChangelist(int reviewId, int changelistId);
	
	/**
	 * Returns the ids of the reviews the specified changelist in it.
	 * 
	 * @param changelistId
	 *            the changelist to find the reviews for
	 */
	Vector reviewsFindByScmChangelist(int changelistId, String scmPath);
	
	/**
	 * Creates any notifications which need to be queued
	 */
	void notificationCreate(Hashtable values);
	
	/**
	 * Creates a new version object in a review context. A Version represents
	 * either a new file, a modified file, or a deleted file
	 * <br><br>
	 * Version content is not uploaded as a part of this call; instead, it is
	 * uploaded via a call to the versionSetContent(...) method.
	 * 
	 * @param reviewId
	 *            the review to add the version to
	 * @param path
	 *            the original repository filename/path
	 * @param revision
	 *            the delta/revision number used by the repository
	 * @param localPath
	 *            the path to the file on the client
	 * @return the ID the new version is stamped with
	 */
	int versionCreate(int reviewId, String path, String revision, String localPath);

	/**
	 * Sets the content of the specified version.
	 * 
	 * @param versionId
	 * @param content
	 */
	void versionSetContent(int versionId, byte[] content);

	/**
	 * Changes the phase of a review
	 * 
	 * @param reviewId
	 * @param numericPhase
	 */
	void workflowChangeReviewPhase(int reviewId, int recorderVersion, int numericPhase);

	/**
	 * Closes the review as 'finished', despite the current Review Phase
	 * 
	 * @param reviewId
	 */
	void workflowFinishReview(int reviewId);

	/**
	 * Adds a comment
	 * 
	 * @param reviewId
	 * @param versionId
	 * @param lineNumber
	 * @param columnNumber
	 * @param commentText
	 */
	void workflowAddComment(int reviewId, int versionId, int lineNumber, int columnNumber, String commentText);
	
	/**
	 * Adds a defect
	 * 
	 * @param reviewId
	 * @param versionId
	 * @param lineNumber
	 * @param columnNumber
	 * @param commentText
	 * @param defectValues
	 */
	void workflowAddDefect(int reviewId, int versionId, int lineNumber, int columnNumber, String commentText, Hashtable defectValues);
	
	/**
	 * Initializes the LOB store
	 */
	void lobInitialize() throws IOException;
	
	/**
	 * Deletes a LOB
	 * @param key
	 */
	void lobDelete(String key) throws IOException;
	
	/**
	 * Checks if a LOB exists
	 * @param key
	 */
	boolean lobExists(String key) throws IOException;
	
	/**
	 * Loads the value of a LOB
	 * @param key
	 */
	byte[] lobLoad(String key) throws IOException;
	
	/**
	 * Saves the value of a LOB
	 * @param key
	 * @param content
	 */
	void lobSave(String key, byte[] content) throws IOException;

	/**
	 * The second argument is named userId but is a String, unlike the int user ids taken by the
	 * other methods of this interface. The result is an untyped Vector.
	 */
	Vector reviewGetLocalFilePaths(int reviewId, String userId);
}

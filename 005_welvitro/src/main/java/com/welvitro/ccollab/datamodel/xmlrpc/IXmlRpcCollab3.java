package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A generic Collab library which can be invoked via an XML-RPC proxy.
 */
public interface IXmlRpcCollab3 {
    /**
     * Returns the version number of the server.
     *
     * @return the version number of the server
     */
    int getServerVersion();

    /**
     * Returns the minimum Java client build that the server supports.
     */
    int getMinimumJavaClientBuild();

    /**
     * Loads the fully hydrated values for the specified object
     *
     * @param objectType the type of object
     * @param id         the id of the object
     * @return null if the object could not be found
     */
    Hashtable loadById(String objectType, int id);

    /**
     * Creates a new object of the specified type
     *
     * @param objectType the type of object to create
     * @param values     the values for the new object
     * @return the new object's id
     */
    int create(String objectType, Hashtable values);

    /**
     * Saves the modified properties of the specified object.
     *
     * @param objectType
     * @param values
     * @return true if the object could be found and the save completed
     */
    boolean save(String objectType, Hashtable values);

    /**
     * Deletes the specified object.
     *
     * @param objectType
     * @param objectId
     * @return true if the delete succeeded, else this should be "false"
     */
    boolean delete(String objectType, int objectId);

    /**
     * Executes a data-store specific queries for a set of object ids. Each id in the set should be queried against the
     * objectType specified.
     *
     * @param objectType the object type to query
     * @param ids        a set containing each of the ids to query
     * @return a corresponding set of result values. Each vector element is a hashtable which corresponds to an object
     *         returned. Elements which could not be found are returned as null values.
     */
    Vector queryObjectsByIds(String objectType, Vector ids);

    /**
     * Executes a data-store specific query where each element of the criteria is matched against the object. A simple
     * query is defined as batch query which can be executed by calling the getter method of this object on each object
     * of the criteria, i.e. the criteria field name must refer to a getter method on the object.
     *
     * @param objectType the object type to query
     * @param criteria   the simple query condition to use
     * @return a corresponding set of result values.
     */
    Vector queryObjectsSimple(String objectType, Hashtable criteria, int limit);

    /**
     * Returns the system administrator's ID.
     *
     * @return the id of the system administrator
     */
    int getSystemAdministratorId();

    /**
     * Upgrades the data-store to minimum version required by this engine
     *
     * @param noShutdown if true, prevents any shutdown during the upgrade.  Could theoretically corrupt the database if
     *                   another engine accesses the data at the same time.
     * @return true if the upgrade succeeded, or if the upgrade failed, this should be "false"
     */
    boolean upgradeDataStore(boolean noShutdown) throws Exception;

    /**
     * Returns a list of action items for this user.
     *
     * @return Vector(Hashtable())
     */
    Vector actionItemsGet(int userId);

    /**
     * List of Reviews that belong to this user that can still have changelists added to them
     * <p>
     * Note: Continuous Integration users get restricted only to reviews that match the scmPath value,
     * otherwise this value is ignored.
     *
     * @param scmPath client scm path
     */
    Vector reviewsCanUploadChangelists(int userId, String scmPath);

    /**
     * Returns a list of ids for assignments assigned to this user.
     *
     * @param limit  total number of assignments to return
     */
    Vector assignmentsRecentIds(int userId, int limit);

    /**
     * Creates a new changelist object in this a review context. It represents the data associated with a set of changes
     * which make contain one or more files. <br><br> A changelist must belong to a project and NOT a review. For it to
     * be associated with a review it must be attached to that review, via the <code>reviewAddChangelist</code> method.
     * A changelist may be associated with multiple reviews.
     *
     * @param name         A display name for the ChangeList
     * @param projectId    the id of the project which owns the changelist
     * @param localGuid    a client generated identifier which is globally unique override all changelists created by this
     *                     user
     * @param createdDate  the GMT time when the changelist was generated at the client
     * @param author       a string representing the author of the changelist
     * @param overviewText an optional description which applies to the entire changelist
     * @return the id that the new changelist has been allocated
     */
    int changelistCreate(String name, int projectId, String localGuid, Date createdDate, String author, String overviewText);

    /**
     * Like the other changelistCreate function, but also allows passing in an SCM path value.  We pass null SCM -
     * identical to the other call - except for CI use cases
     *
     * @param name         A display name for the ChangeList
     * @param projectId    the id of the project which owns the changelist
     * @param localGuid    a client generated identifier which is globally unique override all changelists created by
     *                     this user
     * @param createdDate  the GMT time when the changelist was generated at the client
     * @param author       a string representing the author of the changelist
     * @param overviewText an optional description which applies to the entire changelist
     * @param scmPath      client scm path
     * @return plain integer or an exception
     */
    int changelistCreate(String name, int projectId, String localGuid, Date createdDate, String author, String overviewText, String scmPath);

    /**
     * Creates a review.
     * <p>
     * Allows the CI client or creator of the review to set metadata that will be placed on the review
     *
     * @param name        The review's name
     * @param description textual description of the review
     * @return plain integer or an exception
     */
    int reviewCreate(String name, String description);

    /**
     * Attaches the specified changelist to the specified review.
     *
     * @param reviewId     the review to attach to the CL
     * @param changelistId the changelist to attach to the CL
     */
    boolean reviewAddChangelist(int reviewId, int changelistId);

    /**
     * Attaches the specified changelist to the specified review.
     *
     * @param reviewId     the review to attach to the CL
     * @param changelistId the changelist to attach to the CL
     * @param versionId    If set to a non-zero value, will automatically select the version specified when the review is
     *                     first displayed.
     */
    boolean reviewAddChangelist(int reviewId, int changelistId, int versionId);

    /**
     * Sets reviewer assignments for all reviewers in the specified phase. The roles list has to be consistent with
     * the users list.
     *
     * @param reviewId One of the human-friendly review ids
     * @param phase    0 for planning, 1 for review and 2 for final approval
     * @param roles    Vector of role-name strings, in the order that corresponds with the list users.  If omitted, we
     *                 will assume all roles should be set to null, or that the list matches 1 to 1 with the users list.
     * @return string error which is null if code is successful
     */
    String reviewSetAssignments(int reviewId, int phase, Vector roles, Vector users);

    /**
     * Returns the ids of the reviews the specified changelist in it.
     *
     * @param changelistId the changelist to find the reviews for
     */
    Vector reviewsFindByScmChangelist(int changelistId, String scmPath);

    /**
     * Creates email notifications in Collab that will ultimately get sent to users
     */
    boolean notificationCreate(Hashtable param);

    /**
     * Creates a new version object in a review context. A Version represents either a new file, a modified file, or a
     * deleted file <br><br> Version content is not uploaded as a part of this call; instead, it is uploaded via a call
     * to the versionSetContent(...) method.
     *
     * @param reviewId   the review to add the version to
     * @param schmPath   the original repository filename/path
     * @param revision   the delta/revision number used by the repository
     * @param clientPath path to the file on the client
     * @return the ID the new version is stamped with
     */
    int versionCreate(int reviewId, String schmPath, String revision, String clientPath);

    /**
     * Creates a new version in the specified review.  This is basically the same as the call above, except that
     * creating the Version allows you to pass in a scmPath, distinct from the original schmPath.
     *
     * @param reviewId   the review to add the version to
     * @param schmPath   the original repository filename/path
     * @param revision   the delta/revision number used by the repository
     * @param clientPath path to the file on the client
     * @param scmPath    If provided, the value of scmPath which will be be used as the key to the persisted version.
     * @return the ID the new version is stamped with
     */
    int versionCreate(int reviewId, String schmPath, String revision, String clientPath, String scmPath);

    /**
     * Creates a new version in the specified review.  This is basically the same as the call above, except that
     * it also takes the md5 checksum of the file.
     *
     * @param reviewId   the review to add the version to
     * @param schmPath   the original repository filename/path
     * @param revision   the delta/revision number used by the repository
     * @param clientPath path to the file on the client
     * @param scmPath    If provided, used as the scmPath to find the file. If not provided, the schmPath + revision will
     *                   be used.
     * @param md5        The md5 checksum of the file.
     */
    int versionCreate(int reviewId, String schmPath, String revision, String clientPath, String scmPath, String md5);

    /**
     * Sets the content of the specified version.
     *
     * @param versionId
     * @param content
     */
    boolean versionSetContent(int versionId, byte[] content);

    /**
     * Changes the phase of a review.
     *
     * @param reviewId     Internal Id for the review to change
     * @param fromPhaseNum the current phase of the review, as numeric.
     * @param toPhaseNum   the target phase of the review, as numeric
     */
    boolean workflowChangeReviewPhase(int reviewId, int fromPhaseNum, int toPhaseNum);

    /**
     * Closes the review as 'finished', despite the current Review Phase
     *
     * @param reviewId
     */
    boolean workflowFinishReview(int reviewId);


    /**
     * Adds a comment
     *
     * @param reviewId
     * @param versionId    An internal id for a Version that refers to a specific file
     * @param lineNumber
     * @param columnNumber
     * @param commentText
     */
    boolean workflowAddComment(int reviewId, int versionId, int lineNumber, int columnNumber, String commentText);

    /**
     * Adds a comment by the specified author
     *
     * @param reviewId
     * @param versionId    An internal id for a Version that refers to a specific file
     * @param lineNumber
     * @param columnNumber
     * @param commentText
     * @param author
     */
    boolean workflowAddComment(int reviewId, int versionId, int lineNumber, int columnNumber, String commentText, String author);


    /**
     * Adds a defect
     *
     * @param reviewId     Internal Id for the review to change
     * @param versionId    Refers to a specific file
     * @param lineNumber
     * @param commentText
     * @param defectValues
     */
    boolean workflowAddDefect(int reviewId, int versionId, int lineNumber, int columnNumber, String commentText, Hashtable defectValues);

    /**
     * Caters for the Perforce concept whereby the same user in two different workspaces wishes to have their changes
     * attached to the reviews as different users.
     *
     * @param username the name of the user to create
     * @return The ID of the user created
     */
    int userCreate(String username);

    /**
     * Manages a string for the 'selectitem' custom data fields. <br><br> If operation is 'set', parses a list into a
     * single string the semicolon-delimited list of selectable values for fields of type SelectItem.  If operation is
     * 'get', Returns null if either the operation is set or if the Collab Custom Field can't be found by the ID
     * specified
     *
     * @param collabId Collab's numerical ID for a SelectItem which contains custom values
     * @param items    A Vector of string items, where each element of the list represents a selectable item.  If
     *                 unpopulated, return the current values.
     * @return String the semicolon-delimited list of selectable values for fields of type SelectItem
     */
    String metaDataSetSelectItems(int collabId, Vector<String> items);

    /**
     * Initializes the LOB store
     */
    boolean lobInitialize() throws IOException;

    /**
     * Deletes a LOB
     *
     * @param key of the LOB to delete
     * @return "false" if the key could not be deleted, or true on success
     */
    boolean lobDelete(String key) throws IOException;

    /**
     * Checks if a LOB exists
     *
     * @param key of the LOB to check
     * @return boolean "true" if the LOB Exists
     */
    boolean lobExists(String key) throws IOException;

    /**
     * Loads the value of a LOB
     *
     * @param key of the LOB to load
     * @return byte array
     */
    byte[] lobLoad(String key) throws IOException;

    /**
     * Saves the value of a LOB
     *
     * @param key     of the LOB to save
     * @param content byte array to save
     * @return "false" the LOB could not be saved, or true on success
     */
    boolean lobSave(String key, byte[] content) throws IOException;

    /**
     * Returns the local file paths for a review
     *
     * @param reviewId
     * @param localPath
     */
    Vector reviewGetLocalFilePaths(int reviewId, String localPath);

    /**
     * Finds or creates the node that represents the specified scm path
     *
     * @param scmPath
     * @param names   values used to create SCM names for the SCM folder
     * @return id of the node used to represent the scm path
     */
    int scmFindOrCreate(String scmPath, Vector names);

    /**
     * Sets the content of a version using the content already available in this datastore on the server by using an
     * identical file having the same checksum.
     *
     * @param versionId
     * @param md5
     */
    boolean versionSetContentByMd5(int versionId, String md5);

    /**
     * Returns the external URL to the engine, as specified by the administrator in the repository
     *
     * @return the URL to the engine as specified by the admin. Returns "" if the admin never set this, so be sure to
     *         handle this.
     */
    String getExternalUrl();
}

/*
 * Declares the client side of an older remote manager API. It gives connection details and has
 * calls that affirm a session and create, fetch, delete or link users, reviews, changelists and
 * versions, and fetch assignments, defects, comments and enumerations. Results come back as
 * loosely typed Hashtable or Vector values, plain int ids, booleans or raw bytes. Every call from
 * sessionAffirm onward declares DataModelException.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.DataModelException;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public interface ICollabManagerProxy {
	String getConnectionString();

	URL getUrlToServer();

	int getServerBuildNumber();
	/**
	 * Takes login credentials and an activity table and returns session data as a Hashtable.
	 * XmlRpcLegacyClient has a method with the same arguments that returns a Map.
	 */
	public Hashtable sessionAffirm(String username, String password, Hashtable activity) throws DataModelException;	
	public int userCreate(int adminSession, String userGuid) throws DataModelException;	
	public Hashtable userGetById(int session) throws DataModelException;	
	public int userGetByLogin(String login) throws DataModelException;	
	public Vector userGetAll() throws DataModelException;	
	public boolean userSetInfo(int session, String login, String password, String name, boolean activated) throws DataModelException;	
	public Vector userGetActionItems(int session) throws DataModelException;	
	public int reviewCreate(int session) throws DataModelException;	
	public Hashtable reviewGetById(int session) throws DataModelException;	
	public Vector reviewGetByScmChangelist(int session) throws DataModelException;	
	public int reviewGetByScmLocalGuid(String scmLocalGuid) throws DataModelException;	
	public boolean reviewDelete(int session) throws DataModelException;	
	public String reviewCanAttachChangelist(int changelistID, int reviewID) throws DataModelException;	
	public boolean reviewOverviewTextSet(int reviewID, String overviewText, String filter, String filterType) throws DataModelException;	
	public boolean reviewChangelistAttach(int changeListID, int reviewID) throws DataModelException;	
	public int changelistCreate(int changelistId, String localGuid, Date createdGmt, String author, String overviewText) throws DataModelException;	
	/**
	 * Takes the same arguments as changelistCreate plus six capture metadata strings, each passed
	 * in a fixed position.
	 */
	public int changelistCreate2(int changelistId, String localGuid, Date createdGmt, String author, String overviewText, String captureMetadata0, String captureMetadata1, String captureMetadata2, String captureMetadata3, String captureMetadata4, String captureMetadata5) throws DataModelException;	
	public Hashtable changelistGetById(int session) throws DataModelException;	
	/**
	 * Unlike the other create calls, this one carries the file's bytes in the same call, along
	 * with the owning review and changelist ids.
	 */
	public int versionCreate(int reviewID, int changelistID, String path, String revision, String localPath, byte[] data) throws DataModelException;	
	public Hashtable versionGetById(int session) throws DataModelException;	
	public int versionGetByPath(String path, String changelistID) throws DataModelException;	
	/**
	 * Returns a version's stored content as raw bytes, the counterpart of the data passed to
	 * versionCreate.
	 */
	public byte[] versionGetContent(int versionID) throws DataModelException;	
	public Hashtable assignmentGetById(int session) throws DataModelException;	
	public Hashtable defectGetById(int session) throws DataModelException;	
	public Hashtable commentGetById(int session) throws DataModelException;	
	public Hashtable enumerationsGet() throws DataModelException;
	
}

package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Second XML-RPC interface, reached under its own handler. It returns List and Map where
 * IXmlRpcCollab4 uses Vector and Hashtable. Every method declares
 * CollabClientServerConnectivityException, so each call site must handle it. getLicensedFeatures
 * appears on both interfaces with the same return type; only this version declares the exception.
 */
public interface IXmlRpcCollabII 
{
	/**
	 * Distinct from the "ccollab4" name, so each interface is addressed separately. Client and
	 * server must agree on this string, or no call in this interface reaches its handler.
	 */
	public static final String ENDPOINT = "ccollab-ii";

	// Returns global system settings
	public Map<String, ?> getClientSystemGlobals() throws CollabClientServerConnectivityException;

	// Returns a list of Action Items for the user

	// The definition of an action item depends on who is asking and how
	// important that action item is. It may also vary depending on your
	// role

	public List<Map<String, ?>> getActionItems() throws CollabClientServerConnectivityException;

	// Returns toplevel Action Items for the user
	public List<Map<String, ?>> getClientActionItems() throws CollabClientServerConnectivityException;

	// Obtain complete information about a review and a version of a file within it
	public abstract Map<String, ?> getReviewFile (int reviewId, int fileId, String whatRole, boolean detailedResponse)
			throws CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewFileDoesNotExistException,
					ReviewAccessException, NoLicenseAvailableException;

	// Return summary about a review
	public Map<String, ?> getReviewSummary(int reviewId, Map<String, ScmConsolidationMethod> consolidationMethods,
										   String whatRole, boolean detailedResponse)
			throws CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewAccessException,
					NoLicenseAvailableException;

	/**
	 * @deprecated - use getReviewSummary(int reviewId, Map&lt;String,
	 *             ScmConsolidationMethod&gt; consolidationMethods, String
	 *             whatRole, boolean detailedResponse)
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public Map<String, ?> getReviewSummary(int reviewId, String whatRole, boolean detailedResponse)
			throws CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewAccessException,
			NoLicenseAvailableException;

	// Returns the server build for use to check against the minimum client build
	public int getServerBuild() throws CollabClientServerConnectivityException;

	// Returns the minimum client build the server will allow
	public int getMinimumClientBuild() throws CollabClientServerConnectivityException;

	// Gets the server's licensed feature set
	public Hashtable<String, Object> getLicensedFeatures() throws CollabClientServerConnectivityException;

	// Returns all groups available in a Collaborator installation
	public List<Map<String, ?>> getGroups() throws CollabClientServerConnectivityException;

	// Returns review templates (global and accessible by the current user)
	public List<Map<String, ?>> getReviewTemplates() throws CollabClientServerConnectivityException;

	// Retrieves a list of participants (along with their phases) who match (in
	// the full name or in the email) the provided query string
	public List<Map<String, ?>> getPossibleParticipants(String query) throws CollabClientServerConnectivityException;
	
	/**
	 * Retrieves a list of participants that a given user frequently associates with when
	 * creating review. 
	 * @return List of "user" and "phase" maps matching the ChangeReviewParticipantsSCN format
	 */
	Map<String, ?> getRecentParticipants(String userName, String projectName) throws CollabClientServerConnectivityException;

	/**
	 * Retrieves a list of participants that a given user frequently associates with when
	 * creating review. 
	 * @return List of "user" and "phase" maps matching the ChangeReviewParticipantsSCN format
	 */
	Map<String, ?> getRecentParticipants(int id, String projectName) throws CollabClientServerConnectivityException;
}

package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface IXmlRpcCollabII {

	Map<String, ?> getClientSystemGlobals() throws CollabClientServerConnectivityException;
	List<Map<String, ?>> getActionItems() throws CollabClientServerConnectivityException;
	List<Map<String, ?>> getClientActionItems() throws CollabClientServerConnectivityException;
	Map<String, ?> getReviewFile(int reviewId, int fileVersionId, String filePath, boolean asJpeg) throws CollabClientServerConnectivityException, ReviewDoesNotExistException,
	ReviewFileDoesNotExistException, ReviewAccessException;
	
	/**
	 * Returns details about a review given a specific user.  If the user does not have permission to access the
	 * review, a ReviewAccessException is thrown.
	 * @param userId user Id
	 * @param externalReviewToken external review token (if available)
	 * @param asSummary if true, only a summary is returned, otherwise a full
	 * XML-RPC representation of the review is returned.
	 * @return A map representing a review.
	 * @throws CollabClientServerConnectivityException
	 * @throws ReviewDoesNotExistException
	 * @throws ReviewAccessException
	 */
	Map<String, ?> getReviewSummary(int userId, String externalReviewToken, boolean asSummary) throws CollabClientServerConnectivityException,
	ReviewDoesNotExistException, ReviewAccessException;
	
	int getServerBuild() throws CollabClientServerConnectivityException;
	
	int getMinimumClientBuild() throws CollabClientServerConnectivityException;
	
	Hashtable<String, Object> getLicensedFeatures() throws CollabClientServerConnectivityException;
	
	List<Map<String, ?>> getGroups() throws CollabClientServerConnectivityException;
	
	List<Map<String, ?>> getReviewTemplates() throws CollabClientServerConnectivityException;
	
	List<Map<String, ?>> getPossibleParticipants(String groupIds) throws CollabClientServerConnectivityException;
	
	Map<String, ?> getRecentParticipants(String recentReviewIds, String reviewTitle) throws CollabClientServerConnectivityException;
}

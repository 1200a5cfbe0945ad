package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.collaborator.client.ssl.IUserConfirmation;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Interface that a ClientConfig object receives from one of the Collaborator clients. This interface MUST ONLY be
 * implemented in the UI hosting project, because only those projects run inside the client workflow and can interact
 * with the user.
 */
public interface ICollabClientInterface extends IUserConfirmation {

	/**
	 * Sets the options to be offered to the user on the Collaborator web server during uploads.
	 */
	public void setOptions( IGlobalOptions options );
	
	/**
	* Returns the options to be offered to the user on the Collaborator web server during uploads.
	*/
	public IGlobalOptions getOptions();

	/**
	* Asks the user for a string to put into the dialog.
	* @param prompt        The name of the thing being asked for.
	* @param defaultValue  The optional default value.
	* @return The user's entered value or the default if the user canceled.
	*/
	public String askUser( String prompt, String defaultValue ) throws CollabClientAskIOException, OperationCanceledException;
		
	
	/**
	* Asks the user for a string to put into the dialog.
	* @param prompt        The name of the thing being asked for.
	* @return The user's entered value
	*/
	public String askUserPassword( String prompt ) throws CollabClientAskIOException, OperationCanceledException;
	
	/**
	* Asks the user for a multiline string to put into the dialog.
	* @param prompt        The name of the thing being asked for.
	* @param defaultValue  The optional default value.
	* @return The user's entered value or the default if the user canceled.
	*/
	public String askUserMultiLine ( String prompt, String defaultValue ) throws CollabClientException, OperationCanceledException;

	/**
	* Passes back the authorization response info to the client code so it can decide to show a warning/error message,
	* show a "start a review?" dialog, or do nothing (just continue).
	* @param authorizationResponseInfo The authorization info returned by collaborator.
	*/
	public void handleAuthorizationResponse( AuthorizationResponseInfo authorizationResponseInfo );

	/**
	* If the client creates and returns a new review, a call to this method lets the client pop up the review.
	* @param engine The engine that contains the specified review.
	* @param reviewId The id of the created review.
	*/
	public void openReview( Engine engine, int reviewId ) throws CollabClientException;
	
	/**
	* If the client creates and returns a new review, a call to this method lets the client pop up the review.
	* @param info The reviewInfo of the created review
	*/
	public void openReview(ReviewInfo info) throws CollabClientException;
	
	/**
	 * Asks client to pick files that will be submitted.
	 * @return null/empty if canceled
	 */
	public Set<IScmLocalCheckout> selectFiles( IScmClientConfiguration clientConfig, Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor ) throws CollabClientException;
	
	/**
	 * Asks client to edit changelist.
	 */
	public ScmChangeset editChangelist( ScmMultiVersionChange changelist, IProgressMonitor monitor ) throws CollabClientException;

}

package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.ssl.IUserConfirmation;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Implement this in order to support interactive operations like retrieving username and password,
 * as well as opening the browser to display to the user.
 */
public interface ICollabClientInterface extends IUserConfirmation {
	/**
	 * @param options options that could be used by the client infrastructure, for example the proxy
	 *            settings that need to be applied.
	 */
	void setOptions( IGlobalOptions options );

	/**
	 * Declares no default: what is returned before setOptions has been called is left to the
	 * implementation.
	 */
	IGlobalOptions getOptions();

	/**
	 * Asks user for some information during actualization process
	 * 
	 * @param message - question text
	 * @param title - dialog title
	 * @return asked data
	 */
	String askUser( String message, String title ) throws CollabClientAskIOException, OperationCanceledException;

	/**
	 * Asks user for password
	 * 
	 * @param login
	 * @throws CollabClientAskIOException
	 */
	String askUserPassword( String login ) throws CollabClientAskIOException, OperationCanceledException;

	/**
	 * Handles the result of an authorization attempt
	 * 
	 * @param responseInfo
	 */
	void handleAuthorizationResponse( AuthorizationResponseInfo responseInfo );

	/**
	 * Opens a review in the GUI (standalone GUI client or Eclipse).
	 * 
	 * @param engine
	 * @param reviewId
	 * @throws CollabClientException
	 */
	void openReview( Engine engine, int reviewId ) throws CollabClientException;
	
	/**
	 * Opens a review in the GUI (standalone GUI client or Eclipse).
	 * 
	 * @param reviewInfo
	 * @throws CollabClientException
	 */
	void openReview( ReviewInfo reviewInfo ) throws CollabClientException;

	/**
	 * Asks the user to choose files from the given file set (or to choose files using dir chooser, if fileSet is null).
	 * 
	 * @param configuration the configuration of the scm
	 * @param fileSet
	 * @return the user's choice (files from the fileSet or files and folders from dir chooser)
	 * @throws CollabClientException
	 */
	Set<IScmLocalCheckout> selectFiles( IScmClientConfiguration configuration, Set<IScmLocalCheckout> fileSet, IProgressMonitor monitor ) throws CollabClientException;

	/**
	 * Asks user to edit changelist.
	 */
	ScmChangeset editChangelist( ScmMultiVersionChange change, IProgressMonitor monitor ) throws CollabClientException;

    /**
     * Asks the user to provide some information with a multi-line string, which could be an empty string.
     *
     * @param title     the title of the dialog
     * @param message   the message of the dialog
     * @return          the input of the user
     * @throws CollabClientException
     */
    String askUserMultiLine(String title, String message) throws CollabClientException, OperationCanceledException;
}

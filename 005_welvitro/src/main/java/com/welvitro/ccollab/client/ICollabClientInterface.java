package com.welvitro.ccollab.client;

import com.welvitro.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.ssl.IUserConfirmation;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * User interface for client systems.
 */
public interface ICollabClientInterface extends IUserConfirmation {
    /**
     * Sets the global options this user interface works with; getOptions below is the matching
     * reader. Implementations must also provide the confirmation methods of IUserConfirmation,
     * which this interface extends.
     */
    void setOptions(IGlobalOptions options);

    IGlobalOptions getOptions();

    /**
     * Asks user for maybe some information.
     *
     * @param caption Caption to be displayed in user dialog
     * @param message Question to be displayed in user dialog
     * @return Answer provided by user
     * @throws CollabClientAskIOException
     */
    String askUser(String caption, String message) throws CollabClientAskIOException;

    /**
     * Asks user for some sensitive information. Information should be hidden from not intended to see it.
     *
     * @param message Question to be displayed in user dialog
     * @return Answer provided by user
     * @throws CollabClientAskIOException
     */
    String askUserPassword(String message) throws CollabClientAskIOException;

    /**
     * Handles authorization error.
     * In fact, it goes through list of available authorization urls and presents user with choice.
     *
     * @param authorizationInfo contains name, message and list of possible urls for authorization.
     */
    void handleAuthorizationResponse(AuthorizationResponseInfo authorizationInfo);

    /**
     * UI method to open web browser having created review in it.
     *
     * @param engine
     * @param reviewId
     * @throws CollabClientException
     */
    void openReview(Engine engine, int reviewId) throws CollabClientException;

    /**
     * Shows selection dialog to user. Allows user to select files belonging to a particular changeset
     * (from a list of all available changes)
     * and choose one of them.
     *
     * @param scmClientConfiguration allows to get an original names of files.
     * @param scmLocalCheckouts      set of file contexts, one of which should be selected by user.
     * @param progress               used to check if user cancel operation.
     * @return set, all of whose files are belong to one changeset and are selected by user.
     * @throws CollabClientException
     */
    Set<IScmLocalCheckout> selectFiles(IScmClientConfiguration scmClientConfiguration, Set<IScmLocalCheckout> scmLocalCheckouts, IProgressMonitor progress) throws CollabClientException;

    /**
     * Shows dialog box unsing a which user is able to modify changeset info.
     *
     * @param init     Initial change info to be modifyable
     * @param progress Used for cancel check and showing progress dialog
     * @return modified change info, containing user modifications
     * @throws CollabClientException
     */
    ScmChangeset editChangelist(ScmMultiVersionChange init, IProgressMonitor progress) throws CollabClientException;

    /**
     * Multi-line variant of askUser with the same caption and message roles. Unlike askUser and
     * askUserPassword, it declares the broader CollabClientException rather than
     * CollabClientAskIOException, so callers have to handle that wider type.
     */
    String askUserMultiLine(String caption, String message) throws CollabClientException;
}

/*
 * Base for review commands that need an electronic signature. Validation rejects non-interactive
 * runs. Execute then prompts for a login and password and passes them, with the review's id, to
 * the subclass's four-argument execute.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.Review;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractElectronicSignatureCommand extends AbstractExistingReviewCommand
{
    @Override
    public void validate() throws ValidateBean.ValidationException
    {
        super.validate();

        // This check runs after the inherited checks. The credentials are prompted for at execute
        // time, so in non-interactive mode there would be no user to answer.
        if( getGlobalOptions().isNonInteractive() )
        {
            throw new ValidateBean.ValidationException( "Electronic signatures cannot be set non-interactively" );
        }
    }

    @Override
    protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException
    {
        String login = getClient().askUser( "Please enter your login", null );
        String password = getClient().askUserPassword( "Please enter your password" );

        execute( review.getId(), login, password, monitor );
    }

    protected abstract void execute( int reviewID, String login, String password, IProgressMonitor monitor ) throws CollabClientException;
}

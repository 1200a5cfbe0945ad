/*
 * Deletes a user's existing subscription to a review author. The user, author and any existing
 * subscription arrive as arguments to execute. A missing subscription is rejected with an input
 * error before anything is changed, and on success a progress sub-task line records the deletion.
 */
package com.welvitro.ccollab.client.commands.admin.user.authorsubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandAuthorSubscriptionDelete extends AbstractAuthorSubscriptionCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandAuthorSubscriptionDelete.class,
            "delete", "Delete a Subscription to a Review Author", null, Collections.emptySet() );

    
    @Override
    protected void execute( User user, User author, Subscription existingSubscription, IProgressMonitor monitor) throws CollabClientException {
        // Null means there is nothing to delete, so this reports an input error naming both
        // logins.
        if( existingSubscription == null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' does not have an existing Subscription to Author '" 
            		+ author.getLogin()
            		+ "'" );
        }

        
        // delete() is called with no save afterwards, and the message that follows is sent only if
        // delete returns without throwing.
        existingSubscription.delete();
        monitor.subTask( "User '" + user.getLogin() + "' Subscription to Author '" + author.getLogin() + "' deleted" );
    }
    
    @Override
    protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
        // This is the same check as create and edit: it throws unless userRef resolves to the
        // current user.
        if ( !userRef.resolvesTo( getCurrentUser() ) ) {
            throw new CollabClientMustBeAdminException("Cannot delete a Subscription for another User");
        }
    }
}

/*
 * Deletes a user's subscription to a file pattern. execute receives the existing subscription for
 * the filePattern argument and throws an input error if there is none. Otherwise it deletes the
 * subscription and reports the deletion through the monitor.
 */
package com.welvitro.ccollab.client.commands.admin.user.filesubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandFileSubscriptionDelete extends AbstractFileSubscriptionCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandFileSubscriptionDelete.class,
            "delete", "delete a Subscription to a file pattern", null, Collections.emptySet() );
    
    @Override
    protected void execute( User user, Subscription existingSubscription, IProgressMonitor monitor) throws CollabClientException {
        // Null means no subscription matches this pattern for the user. The message names the
        // pattern as given.
        if( existingSubscription == null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' does not have a Subscription for file pattern '" 
                    + filePattern
                    + "'." );
        }
        
        // No save follows delete, and the message is sent only if delete returns normally.
        existingSubscription.delete();
        // The login and pattern are read from the subscription object after delete, not from the
        // arguments.
        monitor.subTask( "User '" 
                + existingSubscription.getSubscriber().getLogin()
                + "'"
                + " Subscription to "
                + "file pattern '"
                + existingSubscription.getFilePattern()
                + "'"
                + " deleted" );
    }
    
    @Override
    protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
        // Throws unless userRef resolves to the current user.
        if ( !userRef.resolvesTo( getCurrentUser() ) ) {
            throw new CollabClientMustBeAdminException("Cannot delete a subscription for another User");
        }
    }
}

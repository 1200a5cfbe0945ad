/*
 * Creates a new author subscription for a user by reusing the edit command's flow. Edit's execute
 * resolves the role, calls getSubscription, reports progress and saves. This class changes only
 * getSubscription, so that it builds a fresh subscription instead of changing an existing one.
 */
package com.welvitro.ccollab.client.commands.admin.user.authorsubscription;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

public class CommandAuthorSubscriptionCreate extends CommandAuthorSubscriptionEdit {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandAuthorSubscriptionCreate.class,
            "create", "Create a Subscription to a Review Author", null, Collections.emptySet() );

    @Override
    protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
        // Throws unless userRef resolves to the current user.
        if ( !userRef.resolvesTo( getCurrentUser() ) ) {
            throw new CollabClientMustBeAdminException( "Cannot create a subscription for another User" );
        }
    }

    @Override
    protected final Subscription getSubscription( 
            User user, Role role, User reviewCreator, Subscription existingSubscription ) throws CollabClientInvalidInputException {
        // A subscription already found for this user and author is an error, so creation never
        // replaces an existing one.
        if( existingSubscription != null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' already has a Subscription for Author '" 
                    + reviewCreator.getLogin()
                    + "'." );
        }
        
        // Passes the author with a null file pattern, the reverse of the file-pattern create
        // command. The result is saved by Edit's execute after this returns, not here.
        return user.getEngine().subscriptionCreate(user, role, reviewCreator, null);
    }    
}

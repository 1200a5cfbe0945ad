/*
 * Changes the role of a user's existing subscription to a review author, and also serves as the
 * base for the author create command. execute resolves the role argument, asks getSubscription for
 * the subscription to store, reports the new state through the monitor, then saves. Subclasses
 * change only getSubscription: here it edits the existing subscription, while the create command
 * overrides it to build a new one. The role lookup, message and save are shared.
 */
package com.welvitro.ccollab.client.commands.admin.user.authorsubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandAuthorSubscriptionEdit extends AbstractAuthorSubscriptionCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandAuthorSubscriptionEdit.class,
            "edit", "edit a Subscription to a Review Author", null, Collections.emptySet() );
    
    /**
     * Set by the role argument, third in ordering. execute dereferences it without a null check.
     */
    protected IRoleRef roleRef;
    
    @Command.Argument 
    @ValidateBean.Ordering( 3 )
    @ValidateBean.Token( "role" )
    @ValidateBean.Description( "Role in Review" )
    public void setRoleRef( IRoleRef roleRef ) { this.roleRef = roleRef; }
    public IRoleRef getRoleRef() { return roleRef; }

    @Override
    protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
        if ( !userRef.resolvesTo( getCurrentUser())) {
            throw new CollabClientMustBeAdminException("Cannot edit a Subscription for another User");
        }
    }    
    
    @Override
    protected void execute( User user, User author, Subscription existingSubscription, IProgressMonitor monitor ) throws CollabClientException {
        
        // The role is resolved before getSubscription runs, so a bad role argument fails before
        // the existence check.
        Role role = roleRef.getRole( getEngine(), null, monitor );

        Subscription subscription = getSubscription(user, role, author, existingSubscription);
        
        
        // The message is sent before save, so it states the intended subscription and role ahead
        // of storing them.
        monitor.subTask( "User '" 
                + user.getLogin()
                + "' is now subscribed to Author '" 
                + author.getLogin()
                + "' with Role '"
                + role.getSystemName()
                + "'" );
        subscription.save(true);
    }
    
    /**
     * Returns the subscription that execute will save. Subclasses may override it, and here a null
     * existingSubscription is an input error.
     */
    protected Subscription getSubscription( User user, Role role, User reviewCreator, Subscription existingSubscription ) throws CollabClientInvalidInputException {
        // Does not handle subscription creation
        if( existingSubscription == null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' does not have a Subscription for Author '" 
                    + reviewCreator.getLogin()
                    + "'." );
        }

        // Nothing is saved here; execute calls save(true) on the returned object.
        existingSubscription.setRole(role);
        existingSubscription.setAuthor(reviewCreator);
        
        return existingSubscription;        
    }
}

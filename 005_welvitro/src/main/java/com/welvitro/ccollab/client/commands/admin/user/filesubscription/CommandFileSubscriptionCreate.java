/*
 * Creates a file-pattern subscription for a user with a given role. execute resolves the role and
 * rejects the request if a subscription for the same file pattern already exists. Otherwise it has
 * the user's engine create one with no author and the pattern taken from filePattern, saves it,
 * and reports the stored values through the monitor.
 */
package com.welvitro.ccollab.client.commands.admin.user.filesubscription;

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

public class CommandFileSubscriptionCreate extends AbstractFileSubscriptionCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandFileSubscriptionCreate.class,
            "create", "Create a Subscription to a file Pattern", null, Collections.emptySet() );

    /**
     * Set by the role argument. execute uses it without a null check.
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
        // Throws unless userRef resolves to the current user.
        if ( !userRef.resolvesTo( getCurrentUser() ) ) {
            throw new CollabClientMustBeAdminException( "Cannot create a subscription for another User" );
        }
    }
    
    @Override
    protected void execute( User user, Subscription existingSubscription, IProgressMonitor monitor ) throws CollabClientException {
        // The role lookup comes first, so an unknown role fails before the duplicate check.
        Role role = roleRef.getRole( getEngine(), null, monitor );
        

        if( existingSubscription != null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' already has a Subscription for file pattern '" 
                    + filePattern
                    + "'." );
        }
        
        // The third argument, the author, is null and the fourth is the pattern, the reverse of
        // the author create command.
        final Subscription newSubscription = user.getEngine().subscriptionCreate( 
        		user, 
        		role, 
        		null,
        		filePattern );
        
        // Unlike the author create command, this command saves the new subscription itself.
        newSubscription.save( true );
        
        // The message reads its values back from the new subscription rather than from the
        // arguments.
        monitor.subTask( "Created new Subscription for User '" 
                + newSubscription.getSubscriber().getLogin()
                + "'"
                + " with "
                + "file pattern '"
                + newSubscription.getFilePattern()
                + "'"
                + " and "
                + "Role '"
                + newSubscription.getRole().getSystemName()
                + "'" );
    }
}

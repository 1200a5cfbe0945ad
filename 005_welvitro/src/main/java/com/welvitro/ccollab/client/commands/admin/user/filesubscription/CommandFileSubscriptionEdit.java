/*
 * Edits a user's existing file-pattern subscription, changing its role, its pattern, or both. The
 * filePattern argument picks the subscription, and the optional role and new-pattern arguments
 * each apply only when given. Each change sends its own sub-task line, then the subscription is
 * saved and its stored state reported. With neither option given, the subscription is still saved
 * unchanged and reported.
 */
package com.welvitro.ccollab.client.commands.admin.user.filesubscription;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandFileSubscriptionEdit extends AbstractFileSubscriptionCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandFileSubscriptionEdit.class,
            "edit", "edit a Subscription to a file pattern", null, Collections.emptySet() );
    
    /**
     * Optional replacement pattern; null leaves the current pattern in place.
     */
    protected String newFilePattern;
    /**
     * Optional; null leaves the role unchanged.
     */
    protected IRoleRef roleRef;

    @ValidateBean.Optional
    @ValidateBean.Description( "new file pattern to match" )
    public void setNewFilePattern( String newFilePattern ) { this.newFilePattern = newFilePattern; }
    public String getNewFilePattern() { return newFilePattern; }

    @ValidateBean.Optional
    @ValidateBean.Token( "role" )
    @ValidateBean.Description( "Role in Review" )
    public void setRoleRef( IRoleRef roleRef ) { this.roleRef = roleRef; }
    public IRoleRef getRoleRef() { return roleRef; }

    @Override
    protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
        if ( !userRef.resolvesTo( getCurrentUser())) {
            throw new CollabClientMustBeAdminException("Cannot edit a subscription for another User");
        }
    }
    
    @Override
    protected void execute( User user, Subscription existingSubscription, IProgressMonitor monitor ) throws CollabClientException {
        // The subscription must already exist, so edit never creates one.
        if( existingSubscription == null )
        {
            throw new CollabClientInvalidInputException( 
                    "User '" 
                    + user.getLogin()
                    + "' does not have a Subscription for file pattern '" 
                    + filePattern
                    + "'." );
        }

        if( roleRef != null )
        {
            // The role is resolved only when asked for, so no lookup runs when only the pattern
            // changes.
            Role role = roleRef.getRole( getEngine(), null, monitor );
            existingSubscription.setRole(role);
            
            monitor.subTask( "Role for file pattern Subscription '" 
                    + filePattern
                    + "' set to "
                    + "'"
                    + role.getSystemName()
                    + "'" );
        }
        if( newFilePattern != null )
        {
            // The per-change messages keep using the old filePattern to name the subscription.
            // With filePattern '*.c' and newFilePattern '*.h', this reports '*.c' set to '*.h'.
            existingSubscription.setFilePattern(newFilePattern);
            monitor.subTask( "File pattern for file pattern Subscription '" 
                    + filePattern
                    + "' set to "
                    + "'"
                    + newFilePattern
                    + "'" );
        }
        
        // A single save covers both changes.
        existingSubscription.save(true);
        
        
        // Reads the stored values, so after the example above it shows '*.h' and the role the
        // subscription now has, whether or not the role was changed.
        monitor.subTask( "User '" 
                + existingSubscription.getSubscriber().getLogin()
                + "'"
                + " is now subscribed to "
                + "file pattern '"
                + existingSubscription.getFilePattern()
                + "'"
                + " with "
                + "Role '"
                + existingSubscription.getRole().getSystemName()
                + "'" );
    }
}

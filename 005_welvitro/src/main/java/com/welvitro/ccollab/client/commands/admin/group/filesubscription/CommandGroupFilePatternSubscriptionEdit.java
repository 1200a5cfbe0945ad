/*
 * Edits a group's file-pattern subscription. The existing subscription is identified by group
 * GUID, pattern and role, and optional new pattern, role and count carry the changes.
 * executeCommand resolves the GUID, role and new role, fills a FilePatternSubscriptionEditRequest
 * with old and new values, and shows a message built from them. It then sends the request through
 * the file subscriptions API. The message reports the values the subscription should have after
 * the edit, taking each new value where given and the old one otherwise.
 */
package com.welvitro.ccollab.client.commands.admin.group.filesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.Strings;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupFilePatternSubscriptionEdit
    extends AbstractFilePatternSubscriptionGroupCommand
{
    private static final String COMMAND_NAME = "edit";
    private static final String SHORT_DESCRIPTION =
        "Edit an existing group subscription to a file pattern, where group participants have a specified role.";

    private static final String LONG_DESCRIPTION =
        "Edit an existing group subscription to a file pattern.\n"
            + "File pattern review pool subscriptions allow group to be automatically included in reviews where particular files are under review.\n"
            + "Select an Ant-style expression as the pattern to match the file(s) of interest. The expression will be matched to the file path alone; "
            + "it will not look for matches in the complete repository path with URL and other server descriptions. Ant-style expressions can include \"*\" to match any "
            + "substring within a given directory, or \"**\" to match any substring of any length, ignoring directory separators. If possible, avoid beginning the "
            + "pattern with wildcard characters as it can significantly decrease the performance of subscription processing.\n"
            + "Select the desired role type of group members (Reviewer, Observer, or Moderator) and specify how many participants with this role type to add to the the review. "
            + "Keep in mind that actual role names may vary depending on your role configuration.";

    public static final ICommandDescriptor DESCRIPTOR =
        new SimpleCommandDescriptor( CommandGroupFilePatternSubscriptionEdit.class, COMMAND_NAME,
            SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet() );

    private static final String NEW_FILE_PATTERN_TOKEN = "new-file-pattern";
    private static final String NEW_ROLE_TOKEN = "new-role";
    private static final String NEW_COUNT_TOKEN = "new-count";
    private static final String NEW_FILE_PATTERN_DESCRIPTION = "New file pattern";
    private static final String NEW_ROLE_DESCRIPTION = "New role type for group participants";
    private static final String NEW_COUNT_DESCRIPTION = "New number of assignments";
    private static final String SUBSCRIPTION_EDITED_SUCCESS_PATTERN =
        "Group with GUID '%s' is now subscribed to reviews containing the '%s' file pattern . Group members will have the '%s' role and '%s' group members will be added as participants.";
    /**
     * Empty by default; an empty new pattern makes the message show the old pattern.
     */
    private String newFilePattern = "";
    /**
     * Unresolved role argument; initializeNewRole turns it into newRole.
     */
    private IRoleRef newRoleRef;
    private Integer newCount;
    /**
     * Resolved form of newRoleRef; it is null until initializeNewRole runs, and stays null when no
     * new role was given.
     */
    private Role newRole;

    public String getNewFilePattern()
    {
        return newFilePattern;
    }

    /**
     * The three new-value setters are optional and carry no ordering or argument annotation,
     * unlike the identifying arguments.
     */
    @ValidateBean.Optional
    @ValidateBean.Token( NEW_FILE_PATTERN_TOKEN )
    @ValidateBean.Description( NEW_FILE_PATTERN_DESCRIPTION )
    public void setNewFilePattern( String newFilePattern )
    {
        this.newFilePattern = newFilePattern;
    }

    public IRoleRef getNewRoleRef()
    {
        return newRoleRef;
    }

    @ValidateBean.Optional
    @ValidateBean.Token( NEW_ROLE_TOKEN )
    @ValidateBean.Description( NEW_ROLE_DESCRIPTION )
    public void setNewRoleRef( IRoleRef newRoleRef )
    {
        this.newRoleRef = newRoleRef;
    }

    public Integer getNewCount()
    {
        return newCount;
    }

    @ValidateBean.Optional
    @ValidateBean.Token( NEW_COUNT_TOKEN )
    @ValidateBean.Description( NEW_COUNT_DESCRIPTION )
    public void setNewCount( Integer newCount )
    {
        this.newCount = newCount;
    }

    @Override
    protected void executeCommand( IProgressMonitor monitor )
        throws CollabClientException
    {
        FilePatternSubscriptionEditRequest request =
            JsonUtils.create( FilePatternSubscriptionEditRequest.class );

        initializeGuid();
        request.setGuid( getGuid() );

        request.setFilePattern( getFilePattern() );

        initializeRole();
        request.setRole( getRole() );

        // The new pattern is sent even when empty; only the message treats empty as unchanged.
        request.setNewFilePattern( newFilePattern );

        // Must run before getSuccessMessage, because hasNewValues and the message both read
        // newRole. It can propagate CollabClientException from AbstractUserCommand.getRole.
        initializeNewRole();

        request.setNewRole( newRole );
        // A null newCount is sent as null, the same as the other absent new values.
        request.setNewCount( newCount );

        // Shown before the edit call, so the text describes the requested values, not the server's
        // outcome.
        monitor.subTask( getSuccessMessage() );

        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.systemAdminApi().groupsApi().fileSubscriptionsApi().edit( request );
    }

    protected String getSuccessMessage()
    {
        // Both the identifying data and at least one new value are required. With only a new count
        // of 3, for example, the text shows the old pattern and old role with 3 members.
        if( isNotEmptyMainData() && hasNewValues() )
        {
            String filePattern =
                Strings.containsData( newFilePattern ) ? newFilePattern : getFilePattern();
            Role role = newRole != null ? newRole : getRole();

            return String.format( SUBSCRIPTION_EDITED_SUCCESS_PATTERN, getGuid(), filePattern, role,
                newCount );
        }
        else
        {
            return "Subscription was not updated.";
        }
    }

    private void initializeNewRole()
        throws CollabClientException
    {
        // An absent role argument leaves newRole null, which hasNewValues and the message treat as
        // no role change.
        newRole = newRoleRef != null ? AbstractUserCommand.getRole( newRoleRef ) : null;
    }

    private boolean hasNewValues()
    {
        // Any one of the three new values is enough to count as an edit.
        return Strings.containsData( newFilePattern ) || newRole != null || newCount != null;
    }
}

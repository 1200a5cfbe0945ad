/*
 * Creates a subscription that adds a group's members to reviews touching a file pattern.
 * executeCommand fills a FilePatternSubscriptionCreateRequest with the group GUID, pattern, role
 * and count, and shows a message describing the subscription on the monitor. It then sends the
 * request through the file subscriptions API. The message is built from the arguments alone and is
 * set before the server is contacted.
 */
package com.welvitro.ccollab.client.commands.admin.group.filesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionCreateRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupFilePatternSubscriptionCreate
    extends AbstractFilePatternSubscriptionGroupCommand
{
    private static final int COUNT_ORDER = 4;
    static final String COUNT_TOKEN = "count";

    private static final String COMMAND_NAME = "create";
    private static final String SHORT_DESCRIPTION = "Create a group subscription to a file pattern";

    private static final String LONG_DESCRIPTION =
        "File pattern review pool subscriptions allow group to be automatically included in reviews where particular files are under review.\n"
            + "Select an Ant-style expression as the pattern to match the file(s) of interest. The expression will be matched to the file path alone; "
            + "it will not look for matches in the complete repository path with URL and other server descriptions. Ant-style expressions can include \"*\" to match any "
            + "substring within a given directory, or \"**\" to match any substring of any length, ignoring directory separators. If possible, avoid beginning the "
            + "pattern with wildcard characters as it can significantly decrease the performance of subscription processing.\n"
            + "Select the desired role type of group members (Reviewer, Observer, or Moderator) and specify how many participants with this role type to add to the the review. "
            + "Keep in mind that actual role names may vary depending on your role configuration.";

    public static final ICommandDescriptor DESCRIPTOR =
        new SimpleCommandDescriptor( CommandGroupFilePatternSubscriptionCreate.class, COMMAND_NAME, SHORT_DESCRIPTION,
            LONG_DESCRIPTION, Collections.emptySet() );

    private static final String COUNT_DESCRIPTION = "Number of assignments";

    private static final String SUBSCRIPTION_CREATED_SUCCESS_PATTERN =
        "Group with GUID '%s' is now subscribed to reviews containing the '%s' file pattern . Group members will have the '%s' role and '%s' group members will be added as participants.";

    /**
     * Boxed, so an omitted count stays null; it is still sent as is, and it makes the message fall
     * back to the not-created text.
     */
    private Integer count;

    public Integer getCount()
    {
        return count;
    }

    @Command.Argument
    @ValidateBean.Ordering( COUNT_ORDER )
    @ValidateBean.Token( COUNT_TOKEN )
    @ValidateBean.Description( COUNT_DESCRIPTION )
    public void setCount( Integer count )
    {
        this.count = count;
    }

    @Override
    protected void executeCommand( IProgressMonitor monitor )
        throws CollabClientException
    {
        FilePatternSubscriptionCreateRequest request =
            JsonUtils.create( FilePatternSubscriptionCreateRequest.class );

        // Both initialize calls must come before the getters, which return cached values, and
        // before getSuccessMessage, which reads the same values.
        initializeGuid();
        request.setGuid( getGuid() );
        request.setFilePattern( getFilePattern() );

        initializeRole();
        request.setRole( getRole() );
        // The count goes into the request unchecked; a null count is not rejected here.
        request.setCount( count );

        // The label reflects the arguments rather than the server's answer, because the request is
        // sent only after this line.
        monitor.subTask( getSuccessMessage() );

        CollaboratorJsonApi jsonApi = createJsonApi();
        // Any CollabClientException from the create call propagates out of executeCommand after
        // the label has been shown.
        jsonApi.systemAdminApi().groupsApi().fileSubscriptionsApi().create( request );
    }

    private String getSuccessMessage()
    {
        if( isNotEmptyMainData() && count != null )
        {
            return String.format( SUBSCRIPTION_CREATED_SUCCESS_PATTERN, getGuid(), getFilePattern(), getRole(),
                count );
        }
        else
        {
            return "Subscription was not created.";
        }
    }
}

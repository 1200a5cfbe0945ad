/*
 * Deletes a group's file-pattern subscription, identified by group GUID, pattern and role.
 * executeCommand resolves the GUID and role, fills a FilePatternSubscriptionDeleteRequest, and
 * shows a message built from those arguments. It then sends the request through the file
 * subscriptions API.
 */
package com.welvitro.ccollab.client.commands.admin.group.filesubscription;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupFilePatternSubscriptionDelete
    extends AbstractFilePatternSubscriptionGroupCommand
{
    private static final String COMMAND_NAME = "delete";
    private static final String SHORT_DESCRIPTION = "Delete a group subscription to a file pattern";

    private static final String LONG_DESCRIPTION =
        "Delete an existing subscription to a file pattern.";

    public static final ICommandDescriptor DESCRIPTOR =
        new SimpleCommandDescriptor( CommandGroupFilePatternSubscriptionDelete.class, COMMAND_NAME,
            SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet() );

    private static final String SUBSCRIPTION_DELETED_SUCCESS_PATTERN =
        "Deleted a subscription of group with GUID '%s' to '%s' file pattern, where group participants had a '%s' role.";

    @Override
    protected void executeCommand( IProgressMonitor monitor )
        throws CollabClientException
    {
        FilePatternSubscriptionDeleteRequest request =
            JsonUtils.create( FilePatternSubscriptionDeleteRequest.class );

        // GUID and role must be initialized here, because getSuccessMessage reads them through
        // getGuid and getRole.
        initializeGuid();
        request.setGuid( getGuid() );
        request.setFilePattern( getFilePattern() );

        initializeRole();
        request.setRole( getRole() );

        // Set before the delete call, so the text reflects the arguments rather than the server's
        // result.
        monitor.subTask( getSuccessMessage() );

        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.systemAdminApi().groupsApi().fileSubscriptionsApi().delete( request );
    }

    protected String getSuccessMessage()
    {
        // Unlike create, no count is involved: complete main data alone selects the descriptive
        // text, and otherwise the fixed not-deleted text is returned.
        if( isNotEmptyMainData() )
        {
            return String.format( SUBSCRIPTION_DELETED_SUCCESS_PATTERN, getGuid(), getFilePattern(),
                getRole() );
        }
        else
        {
            return "Subscription was not deleted.";
        }
    }
}

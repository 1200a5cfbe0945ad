/*
 * Command that removes a group's subscription to reviews that use a given template, for a given
 * role. It follows the create command's flow without a count. It resolves the GUID, the template
 * name and the role, fills a delete request, reports a progress message, and then sends the
 * request through the system-admin groups template-subscription API. The success message reads the
 * resolved values, so it must be built after the initializers have run.
 */
package com.welvitro.ccollab.client.commands.admin.group.templatesubscription;

import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupTemplateSubscriptionDelete extends AbstractTemplateSubscriptionGroupCommand {
    private static final String COMMAND_NAME = "delete";
    private static final String SHORT_DESCRIPTION =
            "Delete an existing group subscription to reviews having a particular template";
    private static final String LONG_DESCRIPTION = "Specify GUID of the group, the template name and the role type " +
            "assigned for group participants.\n\nKeep in mind that actual role names may vary depending on role configuration.";
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(CommandGroupTemplateSubscriptionDelete.class, COMMAND_NAME,
                    SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet());
    /**
     * Placeholders take the GUID, the template as "id N" or "name 'X'", and the role.
     */
    private static final String MESSAGE_SUBSCRIPTION_DELETED_SUCCESS_FORMAT =
            "Deleted a subscription of group with GUID '%s' to reviews having the '%s' template, " +
                    "where group participants had a '%s' role.";

    public String getSuccessMessage() {
        // Only the inherited main-data check decides the message, because delete has no extra
        // argument to test.
        if (isNotEmptyMainData()) {
            return String.format(MESSAGE_SUBSCRIPTION_DELETED_SUCCESS_FORMAT,
                    getGuid(), getTemplateNameOrIdName(), getRole());
        }
        return "Subscription was not deleted.";
    }

    @Override
    protected void executeCommand(IProgressMonitor monitor) throws CollabClientException {
        TemplateSubscriptionDeleteRequest request = JsonUtils.create(TemplateSubscriptionDeleteRequest.class);
        initializeGuid();
        request.setGuid(getGuid());
        initializeTemplateName();
        // The template is set through CommandUtils with the raw ref text, as in the create and
        // edit commands.
        CommandUtils.setTemplateInRequest(request, getTemplateName());
        initializeRole();
        request.setRole(getRole());
        // The message is computed after every initializer and before the request is sent.
        monitor.subTask(getSuccessMessage());

        CollaboratorJsonApi jsonApi = createJsonApi();
        // A CollabClientException from this call leaves the command, and the progress text has
        // already been set by then.
        jsonApi.systemAdminApi().groupsApi().templateSubscriptionsApi().delete(request);
    }
}

/*
 * Command that subscribes a group to reviews that use a given template, with a role for the
 * group's members and a number of participants to add. executeCommand resolves the GUID, the
 * template name and the role through the inherited initializers and copies them, with the count,
 * into a create request. It then reports a progress message and sends the request through the
 * system-admin groups template-subscription API. Each initializer runs before its value is read,
 * and the message comes after all of them because it reads those values.
 */
package com.welvitro.ccollab.client.commands.admin.group.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionCreateRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupTemplateSubscriptionCreate extends AbstractTemplateSubscriptionGroupCommand {
    private static final String COMMAND_NAME = "create";
    private static final String SHORT_DESCRIPTION = "Create a group subscription to a template";
    private static final String LONG_DESCRIPTION = "Template review pool subscriptions allow group to be " +
            "automatically included in reviews having a particular template.\n" +
            "Specify GUID of the group, the template name, the role type to be assigned for group participants " +
            "and how many participants to add.\n" +
            "Keep in mind that actual role names may vary depending on role configuration.";
    /**
     * Descriptor that registers this class under the command name "create", together with its help
     * texts.
     */
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(CommandGroupTemplateSubscriptionCreate.class, COMMAND_NAME,
                    SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet());
    /**
     * Count follows the template argument, which has ordering position 2.
     */
    private static final int COUNT_ORDER = 4;
    static final String COUNT_TOKEN = "count";
    private static final String COUNT_DESCRIPTION = "Number of assignments";
    /**
     * Filled in order with the GUID, the template as "id N" or "name 'X'", the role, and the
     * count.
     */
    private static final String MESSAGE_SUBSCRIPTION_CREATED_SUCCESS_FORMAT =
            "Group with GUID '%s' is now subscribed to reviews having the '%s' template. " +
                    "Group members will have the '%s' role and '%s' group members will be added as participants.";
    /**
     * Boxed, so a count that was never supplied stays null instead of becoming zero.
     */
    private Integer count;

    public Integer getCount() {
        return count;
    }

    @Command.Argument
    @ValidateBean.Ordering(COUNT_ORDER)
    @ValidateBean.Token(COUNT_TOKEN)
    @ValidateBean.Description(COUNT_DESCRIPTION)
    public void setCount(Integer count) {
        this.count = count;
    }

    public String getSuccessMessage() {
        // Without full main data or a count this returns the fixed failure text. For example, GUID
        // "g1", template "7" and count 2 give "...having the 'id 7' template... '2' group members
        // will be added...".
        if (isNotEmptyMainData() && count != null) {
            return String.format(MESSAGE_SUBSCRIPTION_CREATED_SUCCESS_FORMAT,
                    getGuid(), getTemplateNameOrIdName(), getRole(), getCount());
        }
        return "Subscription was not created.";
    }

    @Override
    protected void executeCommand(IProgressMonitor monitor) throws CollabClientException {
        TemplateSubscriptionCreateRequest request = JsonUtils.create(TemplateSubscriptionCreateRequest.class);
        initializeGuid();
        request.setGuid(getGuid());
        initializeTemplateName();
        // The template goes in through CommandUtils as raw ref text, not through a setter on the
        // request.
        CommandUtils.setTemplateInRequest(request, getTemplateName());
        initializeRole();
        request.setRole(getRole());
        // Passed through unchanged, so a missing count reaches the request as null.
        request.setCount(getCount());
        // The progress text is set before the API call, so it describes the intended change, not a
        // confirmed result.
        monitor.subTask(getSuccessMessage());

        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.systemAdminApi().groupsApi().templateSubscriptionsApi().create(request);
    }
}

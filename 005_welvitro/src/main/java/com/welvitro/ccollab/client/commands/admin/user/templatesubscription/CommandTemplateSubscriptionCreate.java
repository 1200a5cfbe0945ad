/*
 * Subscribes a user to reviews that use a given template, with a given role in those reviews. The
 * permission hook refuses to act for any user other than the current one. executeJson then builds
 * a create request from the login, the template text (set through the shared CommandUtils helper)
 * and the role resolved from the role argument. It reports a progress message and sends the
 * request through the JSON API's template-subscriptions endpoint.
 */
package com.welvitro.ccollab.client.commands.admin.user.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.user.request.CreateTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandTemplateSubscriptionCreate extends AbstractTemplateSubscriptionCommand
{
    private static final String COMMAND_NAME = "create";
    private static final String SHORT_DESCRIPTION = "Create a subscription to reviews having a particular template";

    /**
     * Descriptor that registers this command under the name "create" with its short description.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandTemplateSubscriptionCreate.class, COMMAND_NAME, SHORT_DESCRIPTION, null,
            Collections.emptySet());

    private IRoleRef roleRef;

    public IRoleRef getRoleRef()
    {
        return roleRef;
    }

    /**
     * The role is argument 3, so it follows the template, which the base class places at order 2.
     */
    @Command.Argument
    @ValidateBean.Ordering(3)
    @ValidateBean.Token("role")
    @ValidateBean.Description(value = "Role in review")
    public void setRoleRef(IRoleRef roleRef)
    {
        this.roleRef = roleRef;
    }

    @Override
    protected void throwIfRequireAdminJson() throws CollabClientMustBeAdminException
    {
        // Creating a subscription on behalf of another user is refused by throwing the
        // must-be-admin exception.
        if (!userRef.resolvesTo(getCurrentUserInfo()))
        {
            throw new CollabClientMustBeAdminException("Cannot create any subscriptions for another user");
        }
    }

    @Override
    protected void executeJson(String login, IProgressMonitor monitor) throws CollabClientException
    {
        CreateTemplateSubscriptionRequest request = JsonUtils.create(CreateTemplateSubscriptionRequest.class);

        request.setLogin(login);
        String templateName = getTemplateRef().getRef();
        CommandUtils.setTemplateInRequest(request, templateName);

        // getRole turns the role argument into the request's Role enum, and the enum's name() is
        // reused in the progress message.
        Role role = getRole(roleRef);
        request.setRole(role);

        // The message is reported before create is sent, so it appears even if the call then
        // fails.
        monitor.subTask(getSuccessMessage(login, templateName, role.name()));
        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.userApi().settingsApi().templateSubscriptionsApi().create(request);
    }

    private String getSuccessMessage(String login, String templateName, String role)
    {
        String ending;

        // isNumeric chooses the wording: "42" reads as "id 42" and "Standard" reads as "name
        // 'Standard'". An empty string would also count as numeric, but validation has already
        // rejected blank refs.
        if (StringUtils.isNumeric(templateName))
        {
            ending = "id " + templateName;
        }
        else
        {
            ending = "name '" + templateName + "'";
        }

        return "User '" + login + "' is now subscribed to reviews having the template " + ending + ". User's role will be '" + role + "'.";
    }
}

/*
 * Removes a user's subscription to reviews that use a given template. It follows the same flow as
 * the create command but without a role. The permission hook refuses other users, and executeJson
 * fills a delete request with the login and the template text. It then reports a message and calls
 * the JSON API's delete.
 */
package com.welvitro.ccollab.client.commands.admin.user.templatesubscription;

import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandTemplateSubscriptionDelete extends AbstractTemplateSubscriptionCommand
{
    private static final String COMMAND_NAME = "delete";
    private static final String SHORT_DESCRIPTION = "Delete a subscription to reviews having a particular template";

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandTemplateSubscriptionDelete.class, COMMAND_NAME, SHORT_DESCRIPTION, null,
            Collections.emptySet());

    @Override
    protected void throwIfRequireAdminJson() throws CollabClientMustBeAdminException
    {
        // Deleting a subscription that belongs to another user is refused with the must-be-admin
        // exception.
        if (!userRef.resolvesTo(getCurrentUserInfo()))
        {
            throw new CollabClientMustBeAdminException("Cannot delete any subscriptions for another user");
        }
    }

    @Override
    protected void executeJson(String login, IProgressMonitor monitor) throws CollabClientException
    {
        DeleteTemplateSubscriptionRequest request = JsonUtils.create(DeleteTemplateSubscriptionRequest.class);

        request.setLogin(login);

        IReviewTemplateRef templateRef = getTemplateRef();
        // The ref text is non-blank here because the inherited validate rejects null and blank
        // template refs.
        String templateName = templateRef.getRef();
        CommandUtils.setTemplateInRequest(request, templateName);

        // The progress text is set before delete is sent, so it is shown whether or not the call
        // then succeeds.
        monitor.subTask(getSuccessMessage(login, templateName));
        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.userApi().settingsApi().templateSubscriptionsApi().delete(request);
    }

    private String getSuccessMessage(String login, String templateName)
    {
        String ending;

        // A numeric ref is worded as an id ("7" gives "id 7"); any other ref becomes a quoted
        // name.
        if (StringUtils.isNumeric(templateName))
        {
            ending = "id " + templateName;
        }
        else
        {
            ending = "name '" + templateName + "'";
        }

        return "A subscription of a user '" + login + "' to reviews having the template " + ending + " was deleted.";
    }
}

/*
 * Changes an existing template subscription. The current template is required, while a new role
 * and a new template are optional. Each optional value has two setters that write the same field:
 * one for the current token and an undocumented deprecated one. Whichever setter runs last decides
 * the value. After the permission hook refuses other users, executeJson sets only the parts that
 * were supplied, reports a message naming the resulting template and role, and sends an edit
 * request.
 */
package com.welvitro.ccollab.client.commands.admin.user.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.user.request.EditTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandTemplateSubscriptionEdit extends AbstractTemplateSubscriptionCommand
{
    private static final String COMMAND_NAME = "edit";
    private static final String SHORT_DESCRIPTION = "Edit a subscription to reviews having a particular template";

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandTemplateSubscriptionEdit.class, COMMAND_NAME, SHORT_DESCRIPTION, null,
            Collections.emptySet());

    private static final String DEPRECATED_NEW_TEMPLATE_TOKEN = "new-template-ref";

    private static final String NEW_TEMPLATE_TOKEN = "new-template";
    private static final String NEW_TEMPLATE_DESCRIPTION = "New template name";

    /**
     * The deprecated token for the new role is "role", the same word the create command uses for
     * its role argument.
     */
    private static final String DEPRECATED_NEW_ROLE_TOKEN = "role";

    private static final String NEW_ROLE_TOKEN = "new-role";
    private static final String NEW_ROLE_DESCRIPTION = "New role in review";

    /**
     * Both fields stay null unless an argument supplies them, and executeJson leaves a null part
     * out of the request.
     */
    private IReviewTemplateRef newTemplateRef;
    private IRoleRef roleRef;

    /**
     * Getter for the deprecated template token; it reads the same field as getNewTemplateRef.
     */
    public IReviewTemplateRef getDeprecatedNewTemplateRef()
    {
        return getNewTemplateRef();
    }

    @Deprecated
    @ValidateBean.Undocumented
    @ValidateBean.Optional
    @ValidateBean.Token(value = DEPRECATED_NEW_TEMPLATE_TOKEN)
    @ValidateBean.Description(value = NEW_TEMPLATE_DESCRIPTION)
    public void setDeprecatedNewTemplateRef(IReviewTemplateRef newTemplateRef)
    {
        this.newTemplateRef = newTemplateRef;
    }

    public IReviewTemplateRef getNewTemplateRef()
    {
        return newTemplateRef;
    }

    @ValidateBean.Optional
    @ValidateBean.Token(value = NEW_TEMPLATE_TOKEN)
    @ValidateBean.Description(value = NEW_TEMPLATE_DESCRIPTION)
    public void setNewTemplateRef(IReviewTemplateRef newTemplateRef)
    {
        this.newTemplateRef = newTemplateRef;
    }

    /**
     * Getter for the deprecated role token; it reads the same field as getRoleRef.
     */
    public IRoleRef getDeprecatedRoleRef()
    {
        return getRoleRef();
    }

    @Deprecated
    @ValidateBean.Undocumented
    @ValidateBean.Optional
    @ValidateBean.Token(value = DEPRECATED_NEW_ROLE_TOKEN)
    @ValidateBean.Description(value = NEW_ROLE_DESCRIPTION)
    public void setDeprecatedRoleRef(IRoleRef roleRef)
    {
        this.roleRef = roleRef;
    }

    public IRoleRef getRoleRef()
    {
        return roleRef;
    }

    @ValidateBean.Optional
    @ValidateBean.Token(value = NEW_ROLE_TOKEN)
    @ValidateBean.Description(value = NEW_ROLE_DESCRIPTION)
    public void setRoleRef(IRoleRef roleRef)
    {
        this.roleRef = roleRef;
    }

    @Override
    protected void throwIfRequireAdminJson() throws CollabClientMustBeAdminException
    {
        // Editing a subscription that belongs to another user is refused with the must-be-admin
        // exception.
        if (!userRef.resolvesTo(getCurrentUserInfo()))
        {
            throw new CollabClientMustBeAdminException("Cannot edit any subscriptions for another user");
        }
    }

    @Override
    protected void executeJson(String login, IProgressMonitor monitor) throws CollabClientException
    {
        EditTemplateSubscriptionRequest request = JsonUtils.create(EditTemplateSubscriptionRequest.class);

        request.setLogin(login);
        String templateName = getTemplateRef().getRef();
        CommandUtils.setTemplateInRequest(request, templateName);

        // roleName stays null when no new role is given, which makes the success message skip its
        // role sentence.
        String roleName = null;
        if (roleRef != null)
        {
            Role role = getRole(roleRef);
            request.setRole(role);
            roleName = role.name();
        }

        // When a new template is given, templateName is overwritten so the message names the new
        // template rather than the one being edited. For example, editing "A" to "B" reports "name
        // 'B'".
        if (newTemplateRef != null)
        {
            String newTemplateName = getNewTemplateRef().getRef();
            templateName = newTemplateName;

            CommandUtils.setNewTemplateInRequest(request, templateName);
        }

        monitor.subTask(getSuccessMessage(login, templateName, roleName));
        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.userApi().settingsApi().templateSubscriptionsApi().edit(request);
    }

    private String getSuccessMessage(String login, String templateName, String roleName)
    {
        String ending;

        if (StringUtils.isNumeric(templateName))
        {
            ending = "id " + templateName;
        }
        else
        {
            ending = "name '" + templateName + "'";
        }

        String message = "User '" + login + "' is now subscribed to reviews having the template " + ending + ".";
        // isNotBlank is false for null, so an edit that changes only the template prints just the
        // subscription sentence.
        if (StringUtils.isNotBlank(roleName))
        {
            message += " User's role will be '" + roleName + "'.";
        }

        return message;
    }
}

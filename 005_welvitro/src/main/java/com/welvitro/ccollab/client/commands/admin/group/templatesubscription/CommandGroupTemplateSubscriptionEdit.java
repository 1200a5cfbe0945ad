/*
 * Command that changes an existing group template subscription, which is identified by GUID,
 * template and role. Optional new template, new role and new count may each replace part of it.
 * executeCommand resolves the identifying values and then the new ones, writes them all into an
 * edit request, reports a progress message, and sends the request through the system-admin groups
 * API. getSuccessMessage reads newRole and newTemplateName, which are set only inside
 * executeCommand, so the message is meaningful only after those initializers have run.
 */
package com.welvitro.ccollab.client.commands.admin.group.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.user.AbstractUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.Strings;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupTemplateSubscriptionEdit extends AbstractTemplateSubscriptionGroupCommand {
    private static final String COMMAND_NAME = "edit";
    private static final String SHORT_DESCRIPTION = "Edit an existing group subscription to reviews having a particular template";
    private static final String LONG_DESCRIPTION = "Template review pool subscriptions allow group to be " +
            "automatically included in reviews having a particular template.\n" +
            "Specify GUID of the group, the template name, the role type to be assigned for group participants " +
            "and how many participants to add.\n" +
            "Keep in mind that actual role names may vary depending on role configuration.";
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(CommandGroupTemplateSubscriptionEdit.class, COMMAND_NAME,
                    SHORT_DESCRIPTION, LONG_DESCRIPTION, Collections.emptySet());
    private static final String MESSAGE_SUBSCRIPTION_EDITED_SUCCESS_FORMAT =
            "Group with GUID '%s' is now subscribed to reviews having the '%s' template. " +
                    "Group members will have the '%s' role%s.";
    /**
     * Appended to the main message only when a new count was given.
     */
    private static final String MESSAGE_APPENDIX_NEW_COUNT_PARTICIPANTS_FORMAT =
            " and %s group members will be added as participants";
    private static final String NEW_TEMPLATE_TOKEN = "new-template";
    private static final String NEW_ROLE_TOKEN = "new-role";
    private static final String NEW_COUNT_TOKEN = "new-count";
    private static final String NEW_TEMPLATE_DESCRIPTION = "New template name";
    private static final String NEW_ROLE_DESCRIPTION = "New role type for group participants";
    private static final String NEW_COUNT_DESCRIPTION = "New number of assignments";

    /**
     * Raw optional arguments as supplied; the two fields below hold their resolved forms.
     */
    private IReviewTemplateRef newTemplateRef;
    private IRoleRef newRoleRef;
    private Integer newCount;

    /**
     * Derived in executeCommand from newRoleRef and newTemplateRef; null and empty before that.
     */
    private Role newRole;
    private String newTemplateName;

    public IReviewTemplateRef getNewTemplateRef() {
        return newTemplateRef;
    }

    /**
     * Optional and without an Ordering annotation, unlike the inherited template argument.
     */
    @ValidateBean.Optional
    @ValidateBean.Token(NEW_TEMPLATE_TOKEN)
    @ValidateBean.Description(NEW_TEMPLATE_DESCRIPTION)
    public void setNewTemplateRef(IReviewTemplateRef newTemplate) {
        this.newTemplateRef = newTemplate;
    }

    public IRoleRef getNewRoleRef() {
        return newRoleRef;
    }

    @ValidateBean.Optional
    @ValidateBean.Token(NEW_ROLE_TOKEN)
    @ValidateBean.Description(NEW_ROLE_DESCRIPTION)
    public void setNewRoleRef(IRoleRef newRoleRef) {
        this.newRoleRef = newRoleRef;
    }

    public Integer getNewCount() {
        return newCount;
    }

    @ValidateBean.Optional
    @ValidateBean.Token(NEW_COUNT_TOKEN)
    @ValidateBean.Description(NEW_COUNT_DESCRIPTION)
    public void setNewCount(Integer newCount) {
        this.newCount = newCount;
    }

    protected String getSuccessMessage() {
        // At least one new value must be present; otherwise the fixed "not updated" text is
        // returned.
        if (isNotEmptyMainData() && hasNewValues()) {
            // When no new role is given, the message repeats the current role.
            Role role = newRole == null ? getRole() : newRole;
            // For example, newCount 3 adds " and 3 group members will be added as participants",
            // and a null count adds nothing.
            String newCountMessage = newCount == null ? StringUtils.EMPTY :
                    String.format(MESSAGE_APPENDIX_NEW_COUNT_PARTICIPANTS_FORMAT, newCount);
            // The template shown is the current one from getTemplateNameOrIdName, not the new
            // template.
            return String.format(MESSAGE_SUBSCRIPTION_EDITED_SUCCESS_FORMAT,
                    getGuid(), getTemplateNameOrIdName(), role, newCountMessage
            );
        }
        return "Subscription was not updated.";
    }

    @Override
    protected void executeCommand(IProgressMonitor monitor) throws CollabClientException {
        TemplateSubscriptionEditRequest request = JsonUtils.create(TemplateSubscriptionEditRequest.class);
        initializeGuid();
        request.setGuid(getGuid());
        initializeTemplateName();
        CommandUtils.setTemplateInRequest(request, getTemplateName());
        initializeRole();
        request.setRole(getRole());
        // New values are resolved after the identifying ones and before getSuccessMessage, which
        // needs them for hasNewValues.
        initializeNewTemplateName();
        CommandUtils.setNewTemplateInRequest(request, newTemplateName);
        initializeNewRole();
        request.setNewRole(newRole);
        // Passed as is, so a null count reaches the request when no new count was given.
        request.setNewCount(newCount);
        monitor.subTask(getSuccessMessage());

        CollaboratorJsonApi jsonApi = createJsonApi();
        jsonApi.systemAdminApi().groupsApi().templateSubscriptionsApi().edit(request);
    }

    private void initializeNewTemplateName() {
        // Mirrors initializeTemplateName: a missing argument gives an empty name, not null.
        newTemplateName = newTemplateRef == null ? StringUtils.EMPTY : newTemplateRef.getRef();
    }

    private void initializeNewRole() throws CollabClientException {
        // A role is resolved only when a new role argument was given; the lookup's
        // CollabClientException leaves executeCommand.
        newRole = newRoleRef == null ? null : AbstractUserCommand.getRole(newRoleRef);
    }

    private boolean hasNewValues() {
        // True when any one of the three new values is present, for example only a new count of 5.
        return Strings.containsData(newTemplateName) || newRole != null || newCount != null;
    }
}

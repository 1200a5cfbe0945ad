/*
 * Runs the remove subcommand: it sends the group GUID and one template name to the template API's
 * remove call and reports the result on the progress monitor. Its steps match the add and default
 * commands, differing only in the request type, the API call and the message texts.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.adminsettings.groups.TemplateApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation of "remove" command for groups template.
 */
public class RemoveCommand extends AbstractSingleCommand {
  private static final String COMMAND_NAME = "remove";
  private static final String SHORT_DESCRIPTION = "Remove template form a group";
  private static final String LONG_DESCRIPTION = "Remove template from a group long description";
  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(RemoveCommand.class, COMMAND_NAME, SHORT_DESCRIPTION, LONG_DESCRIPTION);

  private static final String MESSAGE_FORMAT_TEMPLATE_REMOVED_SUCCESS = "Template '%s' was removed from group with GUID '%s'.";
  private static final String MESSAGE_FORMAT_TEMPLATE_REMOVED_FAIL = "Template '%s' can not be removed from group with GUID '%s'.";

  @Override
  protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
    TemplateRemoveRequest request = JsonUtils.create(TemplateRemoveRequest.class);

    // Initialize before reading, since the guid field starts as an empty string.
    initializeGuid();
    String guid = getGuid();
    request.setGuid(guid);

    // The template name comes from the template argument's reference; without that argument it
    // stays empty.
    initializeTemplateName();
    String templateName = getTemplateName();
    CommandUtils.setTemplateInRequest(request, templateName);

    TemplateApi templateApi = getTemplateApi();
    SuccessResponse successResponse = templateApi.remove(request);

    // With template 'T' and GUID 'g1', a failed call gives "Template 'T' can not be removed from
    // group with GUID 'g1'."
    String messageOperationResult = getMessageOperationResult(
      successResponse,
      MESSAGE_FORMAT_TEMPLATE_REMOVED_SUCCESS,
      MESSAGE_FORMAT_TEMPLATE_REMOVED_FAIL
    );

    // Shown as subtask text only.
    monitor.subTask(messageOperationResult);
  }
}

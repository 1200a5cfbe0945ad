/*
 * Runs the add subcommand: it fills a request with the group GUID and one template name, sends it
 * to the template API's add call, and shows the success or failure message on the progress
 * monitor.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.adminsettings.groups.TemplateApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation of "add" command for groups template.
 */
public class AddCommand extends AbstractSingleCommand {
  private static final String COMMAND_NAME = "add";
  private static final String SHORT_DESCRIPTION = "Add template to a group";
  private static final String LONG_DESCRIPTION = "Add template to a group long description";
  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(AddCommand.class, COMMAND_NAME, SHORT_DESCRIPTION, LONG_DESCRIPTION);

  private static final String MESSAGE_FORMAT_TEMPLATE_ADDED_SUCCESS = "Template '%s' was added to group with GUID '%s'.";
  private static final String MESSAGE_FORMAT_TEMPLATE_ADDED_FAIL = "Template '%s' can not be added to group with GUID '%s'.";

  @Override
  protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
    TemplateAddRequest request = JsonUtils.create(TemplateAddRequest.class);

    // The GUID and the template name are both read from the parsed arguments here; each is empty
    // if its argument was not set.
    initializeGuid();
    String guid = getGuid();
    request.setGuid(guid);

    initializeTemplateName();
    String templateName = getTemplateName();
    // CommandUtils places the template name into the request; the GUID was set directly above.
    CommandUtils.setTemplateInRequest(request, templateName);

    TemplateApi templateApi = getTemplateApi();
    SuccessResponse successResponse = templateApi.add(request);

    // Uses the single-template formatter, so the message names the template first and the group
    // GUID second.
    String messageOperationResult = getMessageOperationResult(
      successResponse,
      MESSAGE_FORMAT_TEMPLATE_ADDED_SUCCESS,
      MESSAGE_FORMAT_TEMPLATE_ADDED_FAIL
    );

    // Reported as subtask text only; a failure response does not stop the command or make it
    // throw.
    monitor.subTask(messageOperationResult);
  }
}

/*
 * Runs the remove-all subcommand: it sends a request holding only the group GUID to the template
 * API's removeAll call and reports the result on the progress monitor. No template argument is
 * taken, since the operation covers every template of the group.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.adminsettings.groups.TemplateApi;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveAllRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation of "remove-all" command for groups template.
 */
public class RemoveAllCommand extends AbstractAllCommand {
  private static final String COMMAND_NAME = "remove-all";
  private static final String SHORT_DESCRIPTION = "Remove all templates from a group";
  private static final String LONG_DESCRIPTION = "Remove all templates from a group long description";
  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(RemoveAllCommand.class, COMMAND_NAME, SHORT_DESCRIPTION, LONG_DESCRIPTION);

  private static final String MESSAGE_FORMAT_ALL_TEMPLATES_REMOVED_SUCCESS = "All templates were removed from group with GUID '%s'.";
  private static final String MESSAGE_FORMAT_ALL_TEMPLATES_REMOVED_FAIL = "All templates can not be removed from group with GUID '%s'.";

  @Override
  protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
    TemplateRemoveAllRequest request = JsonUtils.create(TemplateRemoveAllRequest.class);

    // initializeGuid fills the GUID from the group argument before it is read and placed in the
    // request.
    initializeGuid();
    String guid = getGuid();
    request.setGuid(guid);

    TemplateApi templateApi = getTemplateApi();
    SuccessResponse successResponse = templateApi.removeAll(request);

    // The group-wide formatter only inserts the GUID, e.g. GUID 'g1' gives "All templates were
    // removed from group with GUID 'g1'."
    String messageOperationResult = getMessageOperationResult(
      successResponse,
      MESSAGE_FORMAT_ALL_TEMPLATES_REMOVED_SUCCESS,
      MESSAGE_FORMAT_ALL_TEMPLATES_REMOVED_FAIL
    );

    // Reported as subtask text; a failure response is not turned into an exception.
    monitor.subTask(messageOperationResult);
  }
}

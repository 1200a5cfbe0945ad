/*
 * Turns a server response for a group-wide template operation into a user-facing message that
 * names only the group GUID.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;

/**
 * Abstract abstract class for all "all" commands
 */
abstract class AbstractAllCommand extends AbstractCommand {

  String getMessageOperationResult(SuccessResponse successResponse, String messageFormatSuccess, String messageFormatFail) {
    String guid = getGuid();
    // A null response or a null success flag counts as failure, so the fail format is used.
    final boolean isSuccess = isSuccess(successResponse);
    final String resultMessage;
    if (isSuccess) {
      resultMessage = String.format(messageFormatSuccess, guid);
    } else {
      resultMessage = String.format(messageFormatFail, guid);
    }

    return resultMessage;
  }
}

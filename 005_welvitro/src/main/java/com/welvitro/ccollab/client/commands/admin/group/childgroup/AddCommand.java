/*
 * Implements the childgroup add subcommand. It resolves both GUIDs from the arguments, sends them
 * in a ChildAddRequest through the groups API, and reports the outcome as text on the progress
 * monitor. Whether the success or failure text is shown depends only on the success flag of the
 * returned response.
 */
package com.welvitro.ccollab.client.commands.admin.group.childgroup;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.adminsettings.groups.GroupsApi;
import com.welvitro.collaborator.json.interfaces.group.request.ChildAddRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddCommand extends AbstractSingleCommand {
  private static final String COMMAND_NAME = "add";
  private static final String SHORT_DESCRIPTION = "Add children group to a group";
  private static final String LONG_DESCRIPTION = "Add children group to a group long description";
  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( AddCommand.class, COMMAND_NAME, SHORT_DESCRIPTION, LONG_DESCRIPTION );

  private static final String MESSAGE_FORMAT_CHILDREN_GROUP_ADDED_SUCCESS = "Children group with GUID '%s' was added to group with GUID '%s'.";
  private static final String MESSAGE_FORMAT_CHILDREN_GROUP_ADDED_FAIL = "Children group with GUID '%s' can not be added to group with GUID '%s'.";

  @Override
  protected void executeJson( IProgressMonitor monitor ) throws CollabClientException {
    ChildAddRequest request = JsonUtils.create( ChildAddRequest.class );

    // initializeGuid must come first; otherwise getGuid returns the empty default and the request
    // carries an empty GUID.
    initializeGuid();
    String guid = getGuid();
    request.setGuid( guid );

    // The same ordering rule applies to the child GUID.
    initializeChildGuid();
    String childGuid = getChildGuid();
    request.setChildGuid( childGuid );
    GroupsApi groupsApi = getGroupsApi();

    // The returned response decides the message; a null response or a null flag is reported as
    // failure rather than thrown.
    SuccessResponse successResponse = groupsApi.addChild( request );

    String messageOperationResult = getMessageOperationResult( successResponse, MESSAGE_FORMAT_CHILDREN_GROUP_ADDED_SUCCESS, MESSAGE_FORMAT_CHILDREN_GROUP_ADDED_FAIL );
    // The result only becomes a subtask label, so a failed add produces failure text and no
    // exception.
    monitor.subTask( messageOperationResult );
  }
}

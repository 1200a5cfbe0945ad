/*
 * Holds the group argument shared by the group template commands, plus the helpers their
 * executeJson methods call: initializeGuid copies the GUID from the group reference,
 * getTemplateApi reaches the template endpoint of the JSON API, and isSuccess reads the response
 * flag. initializeGuid must run before getGuid, or the GUID stays empty.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.SystemAdminApi;
import com.welvitro.collaborator.json.api.adminsettings.groups.GroupsApi;
import com.welvitro.collaborator.json.api.adminsettings.groups.TemplateApi;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Abstract class for all "template" commands
 */
public abstract class AbstractCommand extends Command {
  public static final String SUB_COMMAND_NAME = "template";
  public static final String SHORT_DESCRIPTION = "Administer template of a group.";
  public static final String LONG_DESCRIPTION = "Template review allow for a group.";

  /**
   * Ordering value for the GUID argument; the template argument in AbstractSingleCommand uses 2,
   * so the group comes first.
   */
  private static final int GUID_ORDER = 1;

  private static final String GUID_TOKEN = "guid";
  private static final String GUID_DESCRIPTION = "GUID (Globally Unique IDentifier) of the group";

  private IGroupRef groupRef;
  private String guid = "";

  public IGroupRef getGroupRef() {
    return groupRef;
  }

  @Command.Argument
  @ValidateBean.Ordering(GUID_ORDER)
  @ValidateBean.Token(GUID_TOKEN)
  @ValidateBean.Description(GUID_DESCRIPTION)
  public void setGroupRef(IGroupRef groupRef) {
    this.groupRef = groupRef;
  }

  @Override
  protected abstract void executeJson(IProgressMonitor monitor) throws CollabClientException;

  String getGuid() {
    return guid;
  }

  void initializeGuid() {
    guid = (groupRef == null) ? "" : groupRef.getGuid();
  }

  TemplateApi getTemplateApi() {
    // A new JSON API object is created on each call, then narrowed through the system admin and
    // groups APIs to the template API.
    CollaboratorJsonApi jsonApi = createJsonApi();

    SystemAdminApi systemAdminApi = jsonApi.systemAdminApi();
    GroupsApi groupsApi = systemAdminApi.groupsApi();
    return groupsApi.templateApi();
  }

  boolean isSuccess(SuccessResponse successResponse){
    // A missing response or a null flag is treated as failure; this check also keeps the unboxing
    // below from throwing.
    if(successResponse == null || successResponse.isSuccess() == null) return false;
    boolean isSuccess = successResponse.isSuccess();
    return isSuccess;
  }
}

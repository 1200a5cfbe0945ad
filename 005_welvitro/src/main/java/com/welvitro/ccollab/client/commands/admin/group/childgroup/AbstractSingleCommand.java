/*
 * Adds the child group argument next to the parent group from AbstractCommand. It builds a result
 * message that names both GUIDs, picking the success or failure format from the response flag.
 * Both initializeGuid and initializeChildGuid must run before getMessageOperationResult, or the
 * message shows empty GUIDs.
 */
package com.welvitro.ccollab.client.commands.admin.group.childgroup;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;

public class AbstractSingleCommand extends AbstractCommand {
  private static final int CHILDREN_GUID_ORDER = 2;
  private static final String CHILDREN_GUID_TOKEN = "childGuid";
  private static final String CHILDREN_GUID_DESCRIPTION = "Children guid of a group.";

  private IGroupRef childGroupRef;
  private String childGuid = "";

  public IGroupRef getChildGroupRef() {
    return childGroupRef;
  }

  @Command.Argument
  @ValidateBean.Ordering( CHILDREN_GUID_ORDER )
  @ValidateBean.Token( CHILDREN_GUID_TOKEN )
  @ValidateBean.Description( CHILDREN_GUID_DESCRIPTION )
  public void setChildGroupRef( IGroupRef childGroupRef ) {
    this.childGroupRef = childGroupRef;
  }

  String getChildGuid() {
    return childGuid;
  }

  void initializeChildGuid() {
    // Follows the same null rule as the parent GUID: no child argument gives an empty string.
    childGuid = childGroupRef == null ? "" : childGroupRef.getGuid();
  }

  String getMessageOperationResult( SuccessResponse successResponse, String messageFormatSuccess, String messageFormatFail ) {
    String guid = getGuid();
    String childGuid = getChildGuid();

    boolean isSuccess = isSuccess( successResponse );
    String resultMessage;

    if ( isSuccess ) {
      // The child GUID fills the first placeholder and the parent GUID the second. For child C1
      // and group G1, the add success format reads "Children group with GUID 'C1' was added to
      // group with GUID 'G1'."
      resultMessage = String.format( messageFormatSuccess, childGuid, guid );
    } else {
      resultMessage = String.format( messageFormatFail, childGuid, guid );
    }

    return resultMessage;
  }
}

/*
 * Carries the plain ActionItem list that UserService.getActionItems returns, unlike
 * ClientActionItemResponse, which holds the ClientActionItem subtype.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.ActionItem;

import java.util.List;

public interface GetActionItemsResponse
{
  void setActionItems( List<ActionItem> actionItems );

  List<ActionItem> getActionItems();
}

/*
 * Holds the ClientActionItem list that UserService.getClientActionItems returns, as one getter and
 * setter pair.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public interface ClientActionItemResponse
{
  List<ClientActionItem> getClientActionItems();

  void setClientActionItems( List<ClientActionItem> clientActionItems );
}

/*
 * Extends ActionItem with a settable list of ClientScmMaterials, each of which carries its own
 * files and atomic changelists.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.ActionItem;

import java.util.List;

public interface ClientActionItem extends ActionItem
{
  List<ClientScmMaterials> getClientScmMaterials();

  void setClientScmMaterials( List<ClientScmMaterials> clientScmMaterials );
}

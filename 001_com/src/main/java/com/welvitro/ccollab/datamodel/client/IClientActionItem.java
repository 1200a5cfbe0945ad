/*
 * Extends an action item with the SCM materials the client holds for it.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

public interface IClientActionItem extends IActionItem {
  ArrayList<? extends IClientScmMaterials> getClientScmMaterials();
}

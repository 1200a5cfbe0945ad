/*
 * Supplies a list of action items, with no ordering or filtering fixed.
 */
package com.welvitro.ccollab.datamodel;

import java.util.List;

public interface IActionItemsManager {
    List<ActionItem> getActionItems();
}

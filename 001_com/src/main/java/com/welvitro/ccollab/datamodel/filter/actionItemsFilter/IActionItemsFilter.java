/*
 * Contract for testing whether one action item matches a search query as seen by a given user.
 */
package com.welvitro.ccollab.datamodel.filter.actionItemsFilter;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;

public interface IActionItemsFilter {

    boolean filter(String queryStr, IUnversionedActionItem actionItem, User user);

}

/*
 * Declares the factory that supplies action-item search filters to callers.
 */
package com.welvitro.ccollab.datamodel.filter;

import com.welvitro.ccollab.datamodel.filter.actionItemsFilter.IActionItemsFilter;

public interface IFilterManager
{

    IActionItemsFilter getActionItemsFilter();

}

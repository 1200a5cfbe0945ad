/*
 * Hands out action-item filters through one shared instance, and builds a fresh ActionItemsFilter
 * on every request.
 */
package com.welvitro.ccollab.datamodel.filter;

import com.welvitro.ccollab.datamodel.filter.actionItemsFilter.ActionItemsFilter;
import com.welvitro.ccollab.datamodel.filter.actionItemsFilter.IActionItemsFilter;

public class FilterManager implements IFilterManager
{
	private FilterManager()
	{
	}

	public static IFilterManager getInstance()
	{
		return filterManager;
	}

    @Override
    public IActionItemsFilter getActionItemsFilter() {
        return new ActionItemsFilter();
    }

	/**
	 * Set when the class is initialized, so getInstance never returns null.
	 */
	private static final FilterManager filterManager = new FilterManager();
}

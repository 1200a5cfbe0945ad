/*
 * Data record for a report category, with an empty title and description and order 0 by default.
 * initialize overwrites only the fields whose arguments are not null, so passing null keeps the
 * current value.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class ReportCategoryData extends DataObjectBase<ReportCategory, ReportCategoryData>
{
	public ReportCategoryData()
	{
		title = "";
		description = "";
		order = 0;
	}

	@Override
	public void getValidators(Map<String,DataValidator> validators)
	{
		super.getValidators(validators);
	}


	public void initialize(String _title, String _description, Integer _order)
	{
		if (_title != null)
		{
			title = _title;
		}
		if (_description != null)
		{
			description = _description;
		}
		if (_order != null)
		{
			order = _order;
		}
	}

	public String title;
	public String description;
	public Integer order;
}

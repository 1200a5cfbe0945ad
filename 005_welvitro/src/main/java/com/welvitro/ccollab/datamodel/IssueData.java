/*
 * Field holder for an issue, holding its name, which starts empty, and registering a validator for
 * that name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Data class for an Issue
 */
@SuppressWarnings("hiding")
class IssueData extends DataObjectBase<Issue, IssueData>
{
	public String name = "";

	@Override
	public void getValidators( Map<String, DataValidator> validators )
	{
		super.getValidators( validators );
		// The name rule is added after the base class's rules, so both apply.
		validators.put( "name", new DataValidator( 0, 64, true ) );
	}

	public void initialize( String name )
	{
		this.name = name;
	}

	public IssueData()
	{
	}
}

/*
 * Field holder for a phase: a title and three help texts, all starting empty, with a validator
 * registered only for the title.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Data for phase
 */
@SuppressWarnings("hiding")
class PhaseData extends DataObjectBase
{
	public String title = "";
	public String help1 = "";
	public String help2 = "";
	public String help3 = "";

	@Override
	public void getValidators( Map validators )
	{
		super.getValidators( validators );

		// The three help fields get no rule of their own here.
		validators.put( "title", new DataValidator( 0, 32 ) );
	}

	public void initialize( String title )
	{
		this.title = title;
	}

	public PhaseData()
	{
	}
}

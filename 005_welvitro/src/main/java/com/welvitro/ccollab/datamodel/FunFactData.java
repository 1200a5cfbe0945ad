/*
 * Stores one fun-fact string whose length is capped at FunFact.MAX_CUSTOM_FUN_FACT_LENGTH by a
 * validator.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class FunFactData extends DataObjectBase<FunFact, FunFactData>
{
	public FunFactData()
	{
	}

	public String fact = "";

	@Override
	public void getValidators(final Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		validators.put("fact", new DataValidator(0, FunFact.MAX_CUSTOM_FUN_FACT_LENGTH));
	}

	public void initialize(final String fact)
	{
		// A null argument leaves the default empty string in place.
		if (fact != null)
			this.fact = fact;
	}
}

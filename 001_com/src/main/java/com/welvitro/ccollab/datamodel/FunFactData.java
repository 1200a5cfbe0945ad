/*
 * Stored text of one custom fun fact, with a 0 to 255 validator registered on fact; initialize
 * keeps the empty default when given null.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class FunFactData extends DataObjectBase<FunFact, FunFactData>
{
    public FunFactData() {}

    public String fact = "";

    @Override
    public void getValidators(Map<String, DataValidator> validatorMap)
    {
        super.getValidators(validatorMap);
        validatorMap.put("fact", new DataValidator(0, 255));
    }

    public void initialize(final String fact)
    {
        if (fact != null)
            this.fact = fact;
    }
}

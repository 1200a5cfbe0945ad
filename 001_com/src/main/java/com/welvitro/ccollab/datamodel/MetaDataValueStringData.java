/*
 * Holds a short text custom-field value of up to 255 characters, empty when unassigned. It matches
 * MetaDataValueStringBigData except for that length limit.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

public class MetaDataValueStringData extends MetaDataValueDataBase<MetaDataValueStringData, String> {
    private static final String DEFAULT_VALUE = "";

    public String value = DEFAULT_VALUE;

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        // The minimum of 0 lets the empty default pass validation.
        DataValidator valueFieldValidator = new DataValidator(0, 255);
        valueFieldValidator.setShouldCtxIndex(true);
        validators.put("value", valueFieldValidator);
    }

    @Override
    public String getValue() {
        return (value);
    }

    @Override
    public void setValue(String obj) {
        // Null becomes the empty string, so getValue returns "" rather than null after
        // setValue(null).
        value = (obj == null ? DEFAULT_VALUE : obj);
    }

    @Override
    public boolean isUnassigned() {
        return DEFAULT_VALUE.equals(value);
    }
}

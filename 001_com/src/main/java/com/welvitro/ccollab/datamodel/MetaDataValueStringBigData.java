/*
 * Holds a long text custom-field value, empty when unassigned.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

public class MetaDataValueStringBigData extends MetaDataValueDataBase<MetaDataValueStringBigData, String> {
    private final static String DEFAULT_VALUE = "";

    public String value = DEFAULT_VALUE;

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        // Allows values from 0 to 1048576 characters, with setShouldCtxIndex turned on. The length
        // range is the only difference from MetaDataValueStringData.
        DataValidator valueFieldValidator = new DataValidator(0, 1048576);
        valueFieldValidator.setShouldCtxIndex(true);
        validators.put("value", valueFieldValidator);
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    @Override
    public String getValue() {
        return (value);
    }

    @Override
    public void setValue(String obj) {
        // Null is stored as the empty string, so isUnassigned treats null and "" alike.
        value = (obj == null ? DEFAULT_VALUE : obj);
    }

    @Override
    public boolean isUnassigned() {
        return DEFAULT_VALUE.equals(value);
    }

}

/*
 * Holds one string metadata value. The setter turns null into an empty string. The validators are
 * the base class's plus a length rule on "value" of 0 to 1048576.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "PublicInnerClass", "PublicField" })
class MetaDataValueStringBigData
    extends MetaDataValueDataBase<MetaDataValueStringBigData, String> {
    public String value = "";

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        // The minimum of 0 lets the empty default pass validation.
        validators.put("value", new DataValidator(0, 1048576));
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String obj) {
        // Null becomes "", so this setter never stores null.
        value = (obj == null ? "" : obj);
    }

    public MetaDataValueStringBigData() {
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }
}

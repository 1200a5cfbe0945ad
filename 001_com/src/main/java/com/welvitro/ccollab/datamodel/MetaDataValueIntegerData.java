/*
 * Holds an integer custom-field value in which 0 means unassigned.
 */
package com.welvitro.ccollab.datamodel;

public class MetaDataValueIntegerData extends MetaDataValueDataBase<MetaDataValueIntegerData, Integer> {
    private static final Integer DEFAULT_VALUE = 0;

    public Integer value = DEFAULT_VALUE;

    @Override
    public Integer getValue() {
        return (value);
    }

    @Override
    public void setValue(Integer obj) {
        // Null becomes 0, so isUnassigned cannot tell a stored zero from no value at all.
        value = (obj == null ? DEFAULT_VALUE : obj);
    }

    @Override
    public boolean isUnassigned() {
        return DEFAULT_VALUE.equals(value);
    }

}

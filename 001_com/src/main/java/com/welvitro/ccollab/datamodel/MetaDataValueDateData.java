/*
 * Holds a date custom-field value, using a fixed default date as its no-value marker.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Set;

class MetaDataValueDateData extends MetaDataValueDataBase<MetaDataValueDateData, Date> {
    // 1990/1/1
    private static final Date DEFAULT_VALUE = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), 0, 1);

    public Date value = DEFAULT_VALUE;

    public MetaDataValueDateData() {}

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    @Override
    public Date getValue() {
        return (value);
    }

    @Override
    public void setValue(Date obj) {
        // A null date is replaced by the default. Since isUnassigned compares with equals, any
        // date equal to that instant counts as unassigned.
        value = (obj == null ? DEFAULT_VALUE : obj);
    }

    @Override
    public boolean isUnassigned() {
        return DEFAULT_VALUE.equals(value);
    }
}

package com.welvitro.ccollab.datamodel;

import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Set;

/**
 * You can't define a type as 'private', so this is package accessible. But it's not meant to be used elsewhere.
 */
@SuppressWarnings({ "PublicInnerClass", "PublicField" })
class MetaDataValueDateData
    extends MetaDataValueDataBase<MetaDataValueDateData, Date> {
    // This can refer to defaultDate, declared below, because static fields are initialized when
    // the class loads, before any instance exists.
    public Date value = defaultDate;
    private static final Date defaultDate = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), 0, 1);

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    public void setValue(Date obj) {
        // Null maps to 1 January 1990 UTC, so getValue never returns null.
        value = (obj == null ? defaultDate : obj);
    }

    public MetaDataValueDateData() {
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }
}

package com.welvitro.ccollab.datamodel;

import java.util.Set;

/**
 * You can't define a type as 'private', so this is package accessible. But it's not meant to be used elsewhere.
 */
@SuppressWarnings({ "PublicInnerClass", "PublicField" })
class MetaDataValueStringData
    extends MetaDataValueDataBase<MetaDataValueStringData, String> {
    public String value = "";

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String obj) {
        // Null is stored as "". This class adds no validators beyond those it inherits.
        value = (obj == null ? "" : obj);
    }

    public MetaDataValueStringData() {
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }
}

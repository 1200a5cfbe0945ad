/*
 * Holds a single-character custom-field value, with '?' marking no value.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Set;

class MetaDataValueCharacterData extends MetaDataValueDataBase<MetaDataValueCharacterData, Character> {
    private static final Character DEFAULT_VALUE = '?';

    public Character value = DEFAULT_VALUE;

    public MetaDataValueCharacterData() {}

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    @Override
    public Character getValue() {
        return (value);
    }

    @Override
    public void setValue(Character obj) {
        // A null argument falls back to '?', so setValue(null) makes isUnassigned true. A real '?'
        // is read as unassigned too.
        value = (obj == null ? DEFAULT_VALUE : obj);
    }

    @Override
    public boolean isUnassigned() {
        return DEFAULT_VALUE.equals(value);
    }

}

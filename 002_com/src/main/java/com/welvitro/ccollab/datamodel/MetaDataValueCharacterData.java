package com.welvitro.ccollab.datamodel;

import java.util.Set;

/**
 * You can't define a type as 'private', so this is package accessible. But it's not meant to be used elsewhere.
 */
@SuppressWarnings({ "PublicInnerClass", "PublicField" })
class MetaDataValueCharacterData
    extends MetaDataValueDataBase<MetaDataValueCharacterData, Character> {

    /** Arbitrary, see {@link #value}. */
    private static final Character QUESTION = '?';

    /** Never null; defaults to {@link #QUESTION}. */
    public Character value = QUESTION;

    @Override
    public Character getValue() {
        return value;
    }

    @Override
    public void setValue(Character obj) {
        // Null is stored as '?', so getValue never returns null.
        if (obj == null) {
            value = QUESTION;
        } else {
            value = obj;
        }
    }

    public MetaDataValueCharacterData() {
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }
}

/*
 * Character value data that stores '?' in place of null, both as the starting value and whenever
 * setValue receives null.
 */
package com.welvitro.ccollab.datamodel;

class MetaDataValueCharacterData
    extends MetaDataValueDataBase<MetaDataValueCharacterData, Character>
{
    private static final Character QUESTION = '?';
    public Character value = QUESTION;

    @Override public Character getValue()
    {
        return value;
    }

    @Override public void setValue( Character obj )
    {
        if ( obj == null )
            value = QUESTION;
        else
            value = obj;
    }
}

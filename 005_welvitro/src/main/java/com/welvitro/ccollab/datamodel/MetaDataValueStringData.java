/*
 * String value data that stores "" for null, initially and in setValue, and registers no validator
 * for value.
 */
package com.welvitro.ccollab.datamodel;

class MetaDataValueStringData
    extends MetaDataValueDataBase<MetaDataValueStringData, String>
{
    public String value = "";

    @Override public String getValue()
    {
        return value;
    }

    @Override public void setValue( String obj )
    {
        value = ( obj == null ) ? "" : obj;
    }
}

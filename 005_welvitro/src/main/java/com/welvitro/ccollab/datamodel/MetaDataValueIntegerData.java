/*
 * Integer value data that stores 0 in place of null, both initially and in setValue.
 */
package com.welvitro.ccollab.datamodel;

class MetaDataValueIntegerData
    extends MetaDataValueDataBase<MetaDataValueIntegerData, Integer>
{
    public Integer value = 0;

    @Override public Integer getValue()
    {
        return value;
    }

    @Override public void setValue( Integer obj )
    {
        if ( obj == null )
            value = 0;
        else
            value = obj;
    }
}

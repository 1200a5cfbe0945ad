/*
 * String value data for long text. Like the short variant it stores "" for null, but it also
 * registers a validator on value.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class MetaDataValueStringBigData
    extends MetaDataValueDataBase<MetaDataValueStringBigData, String>
{
    public String value = "";

    @Override public void getValidators( Map<String, DataValidator> validators )
    {
        super.getValidators(validators);
        // Bounds value from 0 up to 1048576, the same min/max form used for other string fields.
        validators.put( "value", new DataValidator( 0, 1048576 ) );
    }

    @Override public String getValue()
    {
        return value;
    }

    @Override public void setValue( String obj )
    {
        value = ( obj == null ) ? "" : obj;
    }
}

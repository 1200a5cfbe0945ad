/*
 * Date value data that falls back to one fixed UTC date, built once in the static block, when no
 * date is set or setValue receives null.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.UtcDateUtils;

import java.util.Date;

class MetaDataValueDateData
    extends MetaDataValueDataBase<MetaDataValueDateData, Date>
{
    /**
     * Referring to defaultDate here works because static initialization finishes before any
     * instance field initializer runs.
     */
    public Date value = defaultDate;
    private static final Date defaultDate;
    static
    {
        defaultDate = UtcDateUtils.UTC( UtcDateUtils.createYear(1990), 0, 1 );
    }

    @Override public Date getValue()
    {
        return value;
    }

    @Override public void setValue( Date obj )
    {
        value = ( obj == null ) ? defaultDate : obj;
    }
}

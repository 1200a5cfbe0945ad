/*
 * Shared data behind each typed metadata value: the ids that tie a value to its field, target and
 * user, their validators, and abstract typed accessors that subclasses back with their own value
 * field.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public abstract class MetaDataValueDataBase<D extends MetaDataValueDataBase<D,T>, T>
    extends DataObjectBase<MetaDataValue<D,T>, D>
{
    public Integer targetId = 0;
    public Integer fieldId = 0;
    public Integer userId = 0;

    @Override public void getValidators( Map<String, DataValidator> validators )
    {
        super.getValidators( validators );
        validators.put( "targetId", DataValidator.getIndexedId() );
        validators.put( "fieldId",  DataValidator.getIndexedId() );
        validators.put( "userId",   MetaDataValue.USER_ID_VALIDATOR );
    }

    /**
     * Reads the field id from desc, so desc must be non-null; targetId and userId are stored
     * exactly as given, null included.
     */
    public void initialize( MetaDataDescription desc, Integer targetId, Integer userId )
    {
        this.fieldId = desc.getId();
        this.targetId = targetId;
        this.userId = userId;
    }

    public abstract T getValue();

    public abstract void setValue( T obj );
}

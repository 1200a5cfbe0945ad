/*
 * Engine object for one stored metadata value. It reads the field, target and user ids from its
 * data object and passes value reads and writes to that data's typed accessors.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

public final class MetaDataValue<D extends MetaDataValueDataBase<D,T>, T>
    extends EngineObjectBase<MetaDataValue<D,T>, D>
{
    public static final MetaDataValue<?,?>[] EMPTY_ARRAY = new MetaDataValue[0];
    /**
     * MetaDataValueDataBase registers this validator for its userId field, which links that field
     * to UserData as a foreign key.
     */
    public static final DataValidator USER_ID_VALIDATOR = DataValidator.getObjectId().
            setForeignKey( UserData.class, true ).setSince( 601 );

    public MetaDataValue( Engine engine, D data )
    {
        super( engine, data );
    }

    public MetaDataDescription getMetaDataDescription()
    {
        // Looks the description up through the engine on each call, by the field id that the data
        // holds.
        return getEngine().loadEngineObjectById( MetaDataDescription.class, data.fieldId );
    }

    public Integer getMetaDataDescriptionId()
    {
        return data.fieldId;
    }

    public Integer getTargetId()
    {
        return data.targetId;
    }

    /** @return User id, or 0 if none was stored.
     */
    public Integer getUserId()
    {
        return data.userId;
    }

    public T getValue()
    {
        return data.getValue();
    }

    public void setValue( T obj )
    {
        data.setValue( obj );
    }
}

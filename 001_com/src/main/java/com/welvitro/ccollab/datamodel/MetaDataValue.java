/*
 * Wraps one stored custom-field value so engine code can use it without knowing its type. The
 * typed data object D holds the field, target and user ids plus the value. Every value call here
 * is forwarded to it.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

public final class MetaDataValue<D extends MetaDataValueDataBase<D, T>, T> extends EngineObjectBase<MetaDataValue<D, T>, D> {
    /**
     * MetaDataValueDataBase also uses this validator, registering it for its userId column.
     */
    public static final DataValidator USER_ID_VALIDATOR = DataValidator.getObjectId().setForeignKey(UserData.class, true).setSince(601);

    public MetaDataValue(Engine engine, D data) {
        super(engine, data);
    }

    public MetaDataDescription getMetaDataDescription() {
        return getEngine().loadEngineObjectById(MetaDataDescription.class, data.fieldId);
    }

    public Integer getMetaDataDescriptionId() {
        return data.fieldId;
    }

    public Integer getTargetId() {
        return data.targetId;
    }

    public Integer getUserId() {
        return data.userId;
    }

    public T getValue() {
        return data.getValue();
    }

    public void setValue(T value) {
        data.setValue(value);
    }

    public boolean isUnassigned() {
        return data.isUnassigned();
    }
}

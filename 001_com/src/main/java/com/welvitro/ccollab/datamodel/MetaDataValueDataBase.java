/*
 * Common base for the stored value rows of each custom-field type. It keeps the ids linking a
 * value to its field, target and user, and registers their validators. Each subclass supplies the
 * value, its default and the unassigned test.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public abstract class MetaDataValueDataBase<D extends MetaDataValueDataBase<D, T>, T> extends DataObjectBase<MetaDataValue<D, T>, D> {
    public Integer targetId = 0;

    public Integer fieldId = 0;

    public Integer userId = 0;

    public abstract T getValue();

    public abstract void setValue(T obj);

    public abstract boolean isUnassigned();

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        validators.put("targetId", DataValidator.getIndexedId());
        validators.put("fieldId", DataValidator.getIndexedId());
        validators.put("userId", MetaDataValue.USER_ID_VALIDATOR);
    }

    /**
     * This sets only the ids. The value keeps the subclass default, so isUnassigned stays true
     * until setValue stores something else.
     */
    public void initialize(MetaDataDescription desc, Integer targetId, Integer userId) {
        this.fieldId = desc.getId();
        this.targetId = targetId;
        this.userId = userId;
    }
}

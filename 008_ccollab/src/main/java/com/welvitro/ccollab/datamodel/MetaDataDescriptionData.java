/*
 * Holds the stored columns of a custom-field definition as public mutable fields with defaults,
 * and registers length and range validators for them. initialize fills in the fields in bulk,
 * keeping the current value wherever an argument is null. clampRange then trims min and max to the
 * limits of the stored type.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class MetaDataDescriptionData extends DataObjectBase
{
    @Override
    public void getValidators(Map<String, DataValidator> validators)
    {
        super.getValidators(validators);
        validators.put(FIELD_CATEGORY, new DataValidator(0, 255, true));
        validators.put(FIELD_TITLE, new DataValidator(0, 255));
        validators.put(FIELD_DESCRIPTION, new DataValidator(0, 255));
        // Sequence values are allowed from -99999 to 99999, so the inactive sentinel is the
        // largest value allowed.
        validators.put(FIELD_SEQ, new DataValidator(-MetaDataDescription.INACTIVE_SEQ, MetaDataDescription.INACTIVE_SEQ));
        validators.put(FIELD_VALIDATOR, new DataValidator(0, 255));
        // The target type name is limited to 30 characters; setSince(510) is chained onto this
        // validator only.
        validators.put(FIELD_TARGET_TYPE, new DataValidator(0, 30).setSince(510));
    }

    public String category = "";
    public String title = "";
    public String description = "";
    /**
     * The default sequence of 1 differs from INACTIVE_SEQ, so a new field starts active.
     */
    public Integer seq = 1;
    public Character type = IMetaDataDescription.Type.STRING.getDatabaseChar();
    public Integer min = IMetaDataDescription.MIN_DATABASE_INTEGER;
    public Integer max = IMetaDataDescription.MAX_DATABASE_INTEGER;
    public String validator = "";
    public String targetType = "";

    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_SEQ = "seq";
    private static final String FIELD_VALIDATOR = "validator";
    private static final String FIELD_TARGET_TYPE = "targetType";

    public void initialize(String category, String prompt, String description, Integer sequence, IMetaDataDescription.Type type, Integer min, Integer max, String validator, Class<? extends EngineObjectBase<?,?>> targetClass)
    {
        if (category != null)
        {
            this.category = category;
        }
        if (prompt != null)
        {
            this.title = prompt;
        }
        if (description != null)
        {
            this.description = description;
        }
        if (sequence != null)
        {
            this.seq = sequence;
        }
        if (type != null)
        {
            this.type = type.getDatabaseChar();
        }
        if (min != null)
        {
            this.min = min;
        }
        if (max != null)
        {
            this.max = max;
        }
        if (validator != null)
        {
            this.validator = validator;
        }
        // Unlike the other arguments, targetType is always overwritten: when the class maps to
        // null, the field is set to the empty string.
        this.targetType = StringUtils.defaultString(MetaDataUtilities.toTargetTypeString(targetClass));
        // Clamping runs last, so the bounds come from the newly set type and not the default one.
        clampRange();
    }

    public void clampRange()
    {
        // If a type's smallest minimum were 0, a stored min of -5 would become 0; max is lowered
        // to the type's largest maximum in the same way.
        IMetaDataDescription.Type t = IMetaDataDescription.Type.fromDatabaseChar(type);
        min = Math.max(min, t.getSmallestMinimum());
        max = Math.min(max, t.getLargestMaximum());
    }
}

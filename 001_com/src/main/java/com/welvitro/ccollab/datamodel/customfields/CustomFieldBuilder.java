/*
 * One-shot fluent builder for custom field definitions. The static factories choose the category
 * and target class, the setters record options, and build passes them all to
 * engine.metaDataDescriptionCreate. build marks the builder used, so any later setter or build
 * call throws IllegalStateException. The nested Type enum maps its constants to metadata storage
 * types and supports the reverse lookup.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Review;

import java.util.EnumMap;

import org.apache.commons.lang.StringUtils;

@NotThreadSafe
public class CustomFieldBuilder
{
    /**
     * Reverse lookup from storage type to Type, filled in by the enum constructor; it lives in the
     * outer class because an enum constructor cannot touch the enum's own static fields.
     */
    private static final EnumMap<MetaDataDescription.Type, Type> STORAGE_TYPE_MAP = new EnumMap<MetaDataDescription.Type, Type>(MetaDataDescription.Type.class);

    public enum Type
    {
        BIG_STRING(MetaDataDescription.Type.STRINGBIG),

        CHARACTER(MetaDataDescription.Type.CHARACTER),

        INTEGER(MetaDataDescription.Type.INTEGER),

        @SuppressWarnings("unused") DATE(MetaDataDescription.Type.DATE),

        MULTI_SELECTION(MetaDataDescription.Type.MULTI_SELECTION),

        SELECTION(MetaDataDescription.Type.SELECTION),

        @SuppressWarnings("unused") TREE_SELECTION(MetaDataDescription.Type.TREE_SELECTION),

        STRING(MetaDataDescription.Type.STRING),;

        private MetaDataDescription.Type metadataType;

        private Type(MetaDataDescription.Type metadataType)
        {
            // Each constant registers itself as it is created; if two constants ever shared a
            // storage type, the later one would win.
            STORAGE_TYPE_MAP.put(metadataType, this);
            this.metadataType = metadataType;
        }

        public static Type byStorageType(MetaDataDescription.Type storageType)
        {
            // Returns null for a storage type that no constant maps to.
            return STORAGE_TYPE_MAP.get(storageType);
        }
    }

    public static CustomFieldBuilder reviewField(String fieldName, Type type)
    {
        // These category names are the ones CustomFieldUtils reads back by index, so fields built
        // here appear in those lists.
        return new CustomFieldBuilder("AdminReviewFields",
                fieldName, type.metadataType, Review.class);
    }

    public static CustomFieldBuilder reviewParticipantField(String fieldName, Type type)
    {
        return new CustomFieldBuilder("AdminReviewParticipantFields",
                fieldName, type.metadataType, Review.class).setPerUser(true);
    }

    public static CustomFieldBuilder reviewString(String category, String key)
    {
        // A string field in any category, limited to lengths 0 through 255 and shared by all
        // users.
        return new CustomFieldBuilder(category, key, MetaDataDescription.Type.STRING, Review.class)
                .setMin(0)
                .setMax(255)
                .setPerUser(false);
    }

    public static CustomFieldBuilder defectField(String fieldName, Type type)
    {
        return new CustomFieldBuilder("AdminDefectFields",
                fieldName, type.metadataType, Defect.class);
    }

    public static CustomFieldBuilder checklistField(String fieldName, Type type)
    {
        return new CustomFieldBuilder("AdminChecklistFields", fieldName,
                type.metadataType, Checklist.class);
    }

    private String category;
    private String prompt;
    private MetaDataDescription.Type type;
    private Class<? extends EngineObjectBase<?, ?>> targetType;
    private String description;
    private boolean perUser;
    /**
     * min and max stay null unless set, and are passed to the engine as null.
     */
    private Integer min;
    private Integer max;
    private int sequence = 0;

    /**
     * Null means not set; once set, it takes the place of validator in build.
     */
    private Boolean typeIn = null;
    private String validator;

    private boolean built = false;

    /**
     * Category, name and target type are checked; the storage type is not, so a null type reaches
     * the engine.
     */
    public CustomFieldBuilder(String category, String fieldName, MetaDataDescription.Type type, Class<? extends EngineObjectBase<?, ?>> targetType)
    {
        if (StringUtils.isBlank(category))
            throw new IllegalArgumentException("The category must be specified.");
        if (StringUtils.isBlank(fieldName))
            throw new IllegalArgumentException("The field name must be specified.");
        if (targetType == null) throw new IllegalArgumentException("The target type must be specified.");

        this.category = category;
        this.prompt = fieldName;
        this.type = type;
        this.targetType = targetType;
    }

    public CustomFieldBuilder setDescription(String description)
    {
        checkState();
        this.description = description;
        return this;
    }

    public CustomFieldBuilder setPerUser(boolean perUser)
    {
        checkState();
        this.perUser = perUser;
        return this;
    }

    public CustomFieldBuilder setMin(int min)
    {
        checkState();
        this.min = min;
        return this;
    }

    public CustomFieldBuilder setMax(int max)
    {
        checkState();
        this.max = max;
        return this;
    }

    public CustomFieldBuilder setSequence(int sequence)
    {
        checkState();
        this.sequence = sequence;
        return this;
    }

    public CustomFieldBuilder setTypeIn(boolean typeIn)
    {
        checkState();
        // typeIn is accepted only for SELECTION fields and validator only for other types, so at
        // most one of the two is ever set.
        if (this.type != MetaDataDescription.Type.SELECTION)
        {
            throw new UnsupportedOperationException("Type in only supported for selection custom fields.");
        }
        this.typeIn = typeIn;
        return this;
    }

    public CustomFieldBuilder setValidator(String validator)
    {
        checkState();
        if (this.type == MetaDataDescription.Type.SELECTION)
        {
            throw new UnsupportedOperationException("Validator not allowed on selection custom fields.");
        }
        this.validator = validator;
        return this;
    }

    public MetaDataDescription build(Engine engine)
    {
        checkState();

        // Set before the engine call, so the builder cannot be reused even if creation throws.
        built = true;
        String validatorString;
        if (typeIn != null)
        {
            // The type-in flag is stored in the validator slot as text, for example "true".
            validatorString = Boolean.toString(typeIn);
        }
        else
        {
            validatorString = validator;
        }

        return engine.metaDataDescriptionCreate(category, prompt, description, sequence, type,
                min, max, validatorString, targetType, perUser);
    }

    private void checkState()
    {
        if (built) throw new IllegalStateException("Custom field has already been built.");
    }
}

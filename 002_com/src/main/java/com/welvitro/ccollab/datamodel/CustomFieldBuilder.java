package com.welvitro.ccollab.datamodel;

import com.welvitro.annotations.NotThreadSafe;

import java.util.EnumMap;

import org.apache.commons.lang.StringUtils;

/**
 * Builder for adding a custom field to a Review or Defect. Not thread safe;
 * a builder should only be used in a single thread.
 */
@NotThreadSafe
public class CustomFieldBuilder {
    /**
     * Reverse map from storage type to custom field type. It is filled by the Type constructors,
     * so every constant registers itself.
     */
    private static final EnumMap<MetaDataDescription.Type, Type> STORAGE_TYPE_MAP = new EnumMap<MetaDataDescription.Type, Type>(MetaDataDescription.Type.class);

    /**
     * Custom field types, each mapped to its metadata storage type.
     */
    public enum Type {
        BIG_STRING(MetaDataDescription.Type.STRINGBIG), CHARACTER(MetaDataDescription.Type.CHARACTER), INTEGER(MetaDataDescription.Type.INTEGER), DATE(MetaDataDescription.Type.DATE), MULTI_SELECTION(MetaDataDescription.Type.MULTI_SELECTION), SELECTION(MetaDataDescription.Type.SELECTION), TREE_SELECTION(MetaDataDescription.Type.TREE_SELECTION), STRING(MetaDataDescription.Type.STRING);

        private MetaDataDescription.Type metadataType;

        Type(MetaDataDescription.Type metadataType) {
            // If two constants shared one storage type, the later one would replace the earlier in
            // the reverse map.
            STORAGE_TYPE_MAP.put(metadataType, this);

            this.metadataType = metadataType;
        }

        public static Type byStorageType(MetaDataDescription.Type storageType) {
            // Returns null for storage types that no constant maps to.
            return STORAGE_TYPE_MAP.get(storageType);
        }
    }

    /**
     * @param fieldName Field name of the new custom field
     * @param type      custom field usage type
     * @return a builder for a new administrator review field
     */
    public static CustomFieldBuilder reviewField(String fieldName, Type type) {
        return new CustomFieldBuilder("AdminReviewFields", fieldName, type.metadataType, Review.class);
    }

    /**
     * @param fieldName Field name of the new custom field
     * @param type      custom field usage type
     * @return a builder for a new administrator review participant field
     */
    public static CustomFieldBuilder reviewParticipantField(String fieldName, Type type) {
        // Participant fields always start per-user, one value per participant rather than one per
        // review.
        return new CustomFieldBuilder("AdminReviewParticipantFields", fieldName, type.metadataType, Review.class).setPerUser(true);
    }

    /**
     * @param category Metadata category.
     * @param key      Field name of the new custom field
     * @return a builder for a new string review field
     */
    public static CustomFieldBuilder reviewString(String category, String key) {
        // Length is bounded to 0..255, and the field is global to the review.
        return new CustomFieldBuilder(category, key, MetaDataDescription.Type.STRING, Review.class).setMin(0).setMax(255).setPerUser(false);
    }

    /**
     * @param fieldName Field name of the new custom field
     * @param type      custom field usage type
     * @return a builder for a new admin defect field
     */
    public static CustomFieldBuilder defectField(String fieldName, Type type) {
        return new CustomFieldBuilder("AdminDefectFields", fieldName, type.metadataType, Defect.class);
    }

    private String category, prompt, description, validator;
    private MetaDataDescription.Type type;
    private Class<? extends EngineObjectBase<?, ?>> targetType;
    private int sequence = 0;
    private boolean perUser;
    /**
     * Null unless set, and passed as null to the engine in that case.
     */
    private Integer min, max;
    /**
     * Null means never set, which is distinct from false. Once set, it replaces the validator
     * string in build.
     */
    private Boolean typeIn = null;
    /**
     * Once true, every setter and build throw, so a builder creates at most one description.
     */
    private boolean built = false;

    /**
     * @see #reviewField
     * @see #reviewParticipantField
     * @see #reviewString
     * @see #defectField
     */
    CustomFieldBuilder(String category, String fieldName, MetaDataDescription.Type type, Class<? extends EngineObjectBase<?, ?>> targetType) {
        if (StringUtils.isBlank(category))
            throw new IllegalArgumentException("The category must be specified.");
        if (StringUtils.isBlank(fieldName))
            throw new IllegalArgumentException("The field name must be specified.");
        if (targetType == null)
            throw new IllegalArgumentException("The target type must be specified.");

        this.category = category;
        // The field name is stored as the prompt.
        this.prompt = fieldName;
        this.type = type;
        this.targetType = targetType;
    }

    /**
     * @param description The description of the field
     * @return this builder
     */
    public CustomFieldBuilder setDescription(String description) {
        checkState();
        this.description = description;
        return this;
    }

    /**
     * @param perUser Is the field per-user, or global to the entity
     * @return this builder
     */
    public CustomFieldBuilder setPerUser(boolean perUser) {
        checkState();
        this.perUser = perUser;
        return this;
    }

    /**
     * @param min The minimum length of the field
     * @return this builder
     */
    public CustomFieldBuilder setMin(int min) {
        checkState();
        this.min = min;
        return this;
    }

    /**
     * @param max The maximum length of the field
     * @return this builder
     */
    public CustomFieldBuilder setMax(int max) {
        checkState();
        this.max = max;
        return this;
    }

    /**
     * Set the sequence in which the field will be displayed in its category.
     *
     * @param sequence The field's sequence
     * @return this builder
     */
    public CustomFieldBuilder setSequence(int sequence) {
        checkState();
        this.sequence = sequence;
        return this;
    }

    /**
     * Only valid for SELECTION type fields.
     *
     * @param typeIn Whether or not users can type in values directly.
     * @return this builder
     */
    public CustomFieldBuilder setTypeIn(boolean typeIn) {
        checkState();
        // Only plain SELECTION is accepted; MULTI_SELECTION and TREE_SELECTION are rejected.
        if (type != MetaDataDescription.Type.SELECTION)
            throw new UnsupportedOperationException("Type in only supported for selection custom fields.");

        this.typeIn = typeIn;
        return this;
    }

    /**
     * Only valid for non-selection fields.
     *
     * @param validator The validator for this field.
     * @return this builder
     */
    public CustomFieldBuilder setValidator(String validator) {
        checkState();
        // Since this rejects SELECTION and setTypeIn requires it, a builder never holds both a
        // validator and a type-in flag.
        if (type == MetaDataDescription.Type.SELECTION)
            throw new UnsupportedOperationException("Validator not allowed on selection custom fields.");

        this.validator = validator;
        return this;
    }

    /**
     * Construct the {@link MetaDataDescription} described by this builder, and
     * store it into the engine.
     *
     * @param engine The engine to store the metaDataDescription into
     * @return The newly created metaDataDescription object
     */
    public MetaDataDescription build(Engine engine) {
        checkState();
        // Set before the engine call, so the builder is spent even if creation throws.
        built = true;

        String validatorString;
        // The type-in flag travels in the validator column as "true" or "false".
        if (typeIn != null)
            validatorString = Boolean.toString(typeIn);
        else
            validatorString = validator;

        return engine.metaDataDescriptionCreate(category, prompt, description, sequence, type, min, max, validatorString, targetType, perUser);
    }

    private void checkState() {
        if (built)
            throw new IllegalStateException("Custom field has already been built.");
    }
}

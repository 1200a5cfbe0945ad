package com.welvitro.ccollab.datamodel;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.func.Lambda;
import com.welvitro.func.Lambdas;

import java.util.EnumMap;

import org.apache.commons.lang.StringUtils;

/**
 * A class used to build a Custom Field controlled by Collaborator.
 * Instances of this class are not thread-safe.
 */
@NotThreadSafe
public class CustomFieldBuilder {

	/**
	 * Each public field type maps one-to-one onto a storage type.
	 */
	public static enum Type {
		BIG_STRING(MetaDataDescription.Type.STRINGBIG),
		CHARACTER(MetaDataDescription.Type.CHARACTER),
		INTEGER(MetaDataDescription.Type.INTEGER),
		DATE(MetaDataDescription.Type.DATE),
		MULTI_SELECTION(MetaDataDescription.Type.MULTI_SELECTION),
		SELECTION(MetaDataDescription.Type.SELECTION),
		STRING(MetaDataDescription.Type.STRING);
		private MetaDataDescription.Type metadataType;
		private Type(MetaDataDescription.Type metadataType) {
			this.metadataType = metadataType;
		}
		private static final EnumMap<MetaDataDescription.Type, Type> STORAGE_TYPE_MAP = new EnumMap<MetaDataDescription.Type, Type>(MetaDataDescription.Type.class);
		static {
			for (Type rType : values()) {
				STORAGE_TYPE_MAP.put(rType.metadataType, rType);
			}
		}
		/**
		 * Returns null for storage types without a matching constant here.
		 */
		public static Type byStorageType(MetaDataDescription.Type storageType) {
			return STORAGE_TYPE_MAP.get(storageType);
		}
	}

	/**
	 * Creates a CustomFieldBuilder for a Review Field
	 *
	 * @param fieldName The name of the field. This will be used as the default prompt as well.
	 * @return The new builder.
	 */
	public static CustomFieldBuilder reviewField(String fieldName, Type type) {
		// Each factory passes a callback that adds the new field to the default review template.
		CustomFieldBuilder result = new CustomFieldBuilder(
				"AdminReviewFields",
				fieldName,
				type.metadataType,
				Review.class,
				new Lambda<Void, MetaDataDescription>() {
					@Override
					public Void f(MetaDataDescription field) {
						ReviewTemplate.updateDefaultTemplateReviewFields(field.getEngine(), field);
						return null;
					}
				});
		return result;
	}

	/**
	 * Creates a CustomFieldBuilder for a ReviewParticipant Field
	 *
	 * @param fieldName The name of the field. This will be used as the default prompt as well.
	 * @return The new builder.
	 */
	public static CustomFieldBuilder reviewParticipantField(String fieldName, Type type) {
		CustomFieldBuilder result = new CustomFieldBuilder(
				"AdminReviewParticipantFields",
				fieldName,
				type.metadataType,
				Review.class,
				new Lambda<Void, MetaDataDescription>() {
					@Override
					public Void f(MetaDataDescription field) {
						ReviewTemplate.updateDefaultTemplateParticipantFields(field.getEngine(), field);
						return null;
					}
				}).setPerUser(true);
		return result;
	}

	/**
	 * Creates a CustomFieldBuilder for a Defect Field
	 *
	 * @param fieldName The name of the field. This will be used as the default prompt as well.
	 * @return The new builder.
	 */
	public static CustomFieldBuilder defectField(String fieldName, Type type) {
		CustomFieldBuilder result = new CustomFieldBuilder(
				"AdminDefectFields",
				fieldName,
				type.metadataType,
				Defect.class,
				new Lambda<Void, MetaDataDescription>() {
					@Override
					public Void f(MetaDataDescription field) {
						ReviewTemplate.updateDefaultTemplateDefectFields(field.getEngine(), field);
						return null;
					}
				});
		return result;
	}

	private String category;
	private String prompt;
	private MetaDataDescription.Type type;
	private Class<? extends EngineObjectBase<?, ?>> targetType;

	private String description;
	private boolean perUser;
	private Integer min;
	private Integer max;
	/**
	 * Unset min, max and typeIn stay null and are passed as null. Sequence defaults to 0.
	 */
	private int sequence = 0;
	private Boolean typeIn = null;
	private String validator;

	private Lambda<Void, ? super MetaDataDescription> buildCallback = Lambdas.nop();

	private boolean built = false;

	/**
	 * Category, name and target type are checked, but type is not. The factories read
	 * type.metadataType first, so a null type throws NullPointerException there.
	 */
	CustomFieldBuilder(String category, String fieldName, MetaDataDescription.Type type, Class<? extends EngineObjectBase<?, ?>> targetType, Lambda<Void, ? super MetaDataDescription> buildCallback) {
		if (StringUtils.isBlank(category)) {
			throw new IllegalArgumentException("The category must be specified.");
		}
		if (StringUtils.isBlank(fieldName)) {
			throw new IllegalArgumentException("The field name must be specified.");
		}
		if (targetType == null) {
			throw new IllegalArgumentException("The target type must be specified.");
		}
		this.category = category;
		this.prompt = fieldName;
		this.type = type;
		this.targetType = targetType;
		this.buildCallback = buildCallback;
	}

	/**
	 * Sets the description of this field.
	 *
	 * @param description The description for this field.
	 * @return This builder.
	 */
	public CustomFieldBuilder setDescription(String description) {
		checkState();
		this.description = description;
		return this;
	}

	/**
	 * Sets the per-user property of this field.
	 *
	 * @param perUser Whether to make this a per user field.
	 * @return This builder.
	 */
	public CustomFieldBuilder setPerUser(boolean perUser) {
		checkState();
		this.perUser = perUser;
		return this;
	}

	/**
	 * Sets the minimum value of this field.
	 *
	 * @param min The minimum value.
	 * @return This builder.
	 */
	public CustomFieldBuilder setMin(int min) {
		checkState();
		this.min = min;
		return this;
	}

	/**
	 * Sets the maximum value of this field.
	 *
	 * @param max The maximum value.
	 * @return This builder.
	 */
	public CustomFieldBuilder setMax(int max) {
		checkState();
		this.max = max;
		return this;
	}

	/**
	 * Sets the sequence number of this field.
	 *
	 * @param sequence The sequence value.
	 * @return This builder.
	 */
	public CustomFieldBuilder setSequence(int sequence) {
		checkState();
		this.sequence = sequence;
		return this;
	}

	/**
	 * Sets the type in property on a selection custom field.
	 * WARNING: only works for selection custom fields.
	 *
	 * @param typeIn The new value of type in.
	 * @return This builder.
	 */
	public CustomFieldBuilder setTypeIn(boolean typeIn) {
		checkState();
		// Only SELECTION qualifies; MULTI_SELECTION is rejected too.
		if (type != MetaDataDescription.Type.SELECTION) {
			throw new UnsupportedOperationException("Type in only supported for selection custom fields.");
		}
		this.typeIn = typeIn;
		return this;
	}

	/**
	 * Sets the validator on a custom field.
	 * WARNING: not allowed on selection custom fields.
	 *
	 * @param validator The new value of the validator on a custom field.
	 * @return This builder.
	 */
	public CustomFieldBuilder setValidator(String validator) {
		checkState();
		// Non-selection types, including MULTI_SELECTION, accept a validator.
		if (type == MetaDataDescription.Type.SELECTION) {
			throw new UnsupportedOperationException("Validator not allowed on selection custom fields.");
		}
		this.validator = validator;
		return this;
	}

	public MetaDataDescription build(Engine engine) {
		checkState();
        // Marked built before the create call, so even a failed create leaves the builder
        // unusable. Each builder yields at most one field.
        built = true;
		String validatorString;
		// Type-in and the validator share one stored string. The setters allow typeIn only on
		// SELECTION and the validator only elsewhere, so at most one is set. A selection field
		// stores "true" or "false".
		if (typeIn != null) {
			validatorString = Boolean.toString(typeIn);
		} else {
			validatorString = validator;
		}
		MetaDataDescription result = engine.metaDataDescriptionCreate(
				category,
				prompt,
				description,
				sequence,
				type,
				min,
				max,
				validatorString,
				targetType,
				perUser
		);
		// Runs after the field is created. An exception from the callback propagates with the
		// field already existing.
		if (buildCallback != null) {
			buildCallback.f(result);
		}
		return result;
	}

	/**
	 * Every setter and build call this. After build they all throw IllegalStateException.
	 */
	private void checkState() {
		if (built) {
			throw new IllegalStateException("Custom field has already been built.");
		}
	}

}

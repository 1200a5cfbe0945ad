package com.welvitro.ccollab.datamodel.internal;

import java.lang.reflect.Field;

/*
 * Data class to hold information about a data field.
 */
public final class DataFieldInfo {
	/**
	 * Create a data field description.
	 * @param dataClass   the data class that owns the field
	 * @param field       the field that this field description represents
	 * @param validator   the validator that validates the data for this field, or null
	 * @param defaultValue the default value for this field, or null if no default value is known
	 */
	public DataFieldInfo(Class dataClass, Field field, DataValidator validator, Object defaultValue) {
		// Field must be non-null. Its name and type are read once here and cached in final
		// members.
		this.clazz = dataClass;
		this.field = field;
		this.name = field.getName();
		this.type = field.getType();
		this.validator = validator;
		this.defaultValue = defaultValue;
	}
	
	public String toString() {
		// Class.toString adds a "class " or "interface " prefix, so this yields text like "class
		// a.B.name".
		return clazz + "." + name;
	}
	
	/**
	 * The data class that owns this field
	 */
	public final Class clazz;
	
	/**
	 * Get the class that owns this field
	 */
	public Class getDataClass() {
		return clazz;
	}
	
	/**
	 * The name of this field
	 */
	public final String name;
	
	/**
	 * Get the name of this field 
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * The type of this field
	 */
	public final Class type;
	
	/**
	 * Get the type of this field
	 */
	public Class getType() {
		return type;
	}
	
	/**
	 * The validator, if one exists. If there is no validator for this field,
	 * this member is null.
	 */
	public final DataValidator validator;
	
	/**
	 * Get the validator, or null if no validation should be applied to this field.
	 */
	public DataValidator getValidator() {
		return validator;
	}
	
	/**
	 * The fully mapped field for this field description.
	 */
	public final Field field;
	
	/**
	 * Get the Java field object for this field 
	 */
	public Field getField() {
		return field;
	}
	
	/**
	 * The default value for this field. This is null, if no default value exists.
	 */
	private final Object defaultValue;
	
	/**
	 * Get the default value for this field, or null if no default value is known.
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * <code>true</code> when this field is present according to the rules
	 * defined in the DataValidator and the given database version.
	 * 
	 * Fields that do not have a version set or are without a validators are always present.
	 * Fields with a version set are only present when the current database version is
	 * equal or higher than the version set for the field.
	 */
	public boolean isPresentWhen(int databaseVersion) {
		// A field with no validator, or with a since version of 0 or less (the default is -1), is
		// present in every database version.
		if (validator == null) 
			return true;
		if (validator.getSince() <= 0)
			return true;
		// Example: a field with since 5 is absent at version 4 and present from version 5 on.
		return databaseVersion >= validator.getSince(); 
	}
}

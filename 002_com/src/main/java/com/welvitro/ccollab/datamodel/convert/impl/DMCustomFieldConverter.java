/*
 * Turns a map received for the abstract DMCustomField type into the matching concrete subclass.
 * The handler claims only the exact base class and reads the map's "type" entry as a
 * DMCustomFieldType. That type's visitor then hands the same map back to the parent converter,
 * with the concrete subclass as the target, so the parent builds the real object from the map's
 * fields.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldString;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldType;
import com.welvitro.convert.Converter;
import com.welvitro.convert.ConverterHandler;

import java.util.Map;

/**
 * This class handles the ugly truth of the CustomField class hierachy.
 */
public class DMCustomFieldConverter implements ConverterHandler<Object> {

	/**
	 * Converter that builds the concrete subclass; XmlRpcConverter passes itself here, so its own
	 * lookups do that work.
	 */
	private Converter<?> parentConverter;
	
	public DMCustomFieldConverter(Converter<?> parent) {
		this.parentConverter = parent;
	}

	public boolean canConvert(Class<?> klass) {
		// Exact equality, not assignability, so a request for a concrete subclass such as
		// DMCustomFieldString is not matched by this handler.
		return klass != null && klass.equals(DMCustomField.class);
	}

	public Object convert(Object convertible) {
		// Only deconversion is offered; converting through this handler always throws.
		throw new UnsupportedOperationException("Cannot convert an abstract instance!?");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object deconvert(final Class originalType, final Object value, final int sourceVersion) {
		// We have a "type" field that identifies the actual type of the object.
		if (!(value instanceof Map)) {
			throw new RuntimeException("Excpected a map value.");
		}
		Map<String, ?> map = (Map<String, ?>)value;
		Object type = map.get("type");
		if (type == null) {
			throw new RuntimeException("Missing value for key 'type'.");
		}
		// The exact String class is required before the name is passed to
		// DMCustomFieldType.valueOf.
		if (type.getClass() != String.class) {
			throw new RuntimeException("Expected 'type' value to be a String.");
		}
		DMCustomFieldType fieldType = DMCustomFieldType.valueOf((String) type);
		return fieldType.accept(new DMCustomFieldType.IDMCustomFieldTypeVisitor<DMCustomField>() {
			public DMCustomField visitMultiSelection() {
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldMultiSelection.class, value, sourceVersion);
			}
			public DMCustomField visitSelection() {
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldSelection.class, value, sourceVersion);
			}
			public DMCustomField visitTreeSelection() {
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldTreeSelection.class, value, sourceVersion);
			}
			public DMCustomField visitString() {
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldString.class, value, sourceVersion);
			}
			public DMCustomField visitStringBig() {
				return (DMCustomField)parentConverter.deconvert(DMCustomFieldStringBig.class, value, sourceVersion);
			}
		});
	}

}

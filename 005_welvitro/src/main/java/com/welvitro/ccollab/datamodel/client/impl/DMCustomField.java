package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Description of a single review custom field. Instances are immutable.
 */
@Convertible
public abstract class DMCustomField implements ICustomField {
	@Convert
	private final DMCustomFieldType type;
	@Convert
	private final String title;
	@Convert
	private final String description;
	@Convert
	private final Set<Phase> visiblePhases;

	/**
	 * Constructor
	 */
	public DMCustomField(MetaDataDescription mdd, DMCustomFieldType expectedType) {
		// Resolves the field type from the description before the subclass fills its own fields.
		type = DMCustomFieldType.get(mdd.getType());
		// Throws IllegalArgumentException when a subclass gets a description of another type.
		Validate.isTrue(type.equals(expectedType), "Invalid custom field type");
		title = mdd.getTitle();
		description = mdd.getDescription();
		visiblePhases = new ReviewCustomFieldProperties(mdd).getVisiblePhases();
	}

	/**
	 * convert library constructor
	 */
	@SuppressWarnings("unused")
	protected DMCustomField() { 
		// Convert library constructor; the library fills these fields after construction.
		type = null;
		title = null;
		description = null;
		visiblePhases = null;
	}

	// We're hiding this from clients. Sub-classes are free to keep this constraint or make this public also
	DMCustomFieldType getType() {
		return type;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<Phase> getVisiblePhases() {
		return visiblePhases;
	}

	public abstract Set<String> getValues(MetaDataObject metaData, User user);

	/**
	 * Extracts custom field values from MDO and returns as the map of custom field titles to their values
	 * @param fields fields to get values for
	 * @param metaData the MDO to get values from. Must not be <code>null</code>
	 * @return map of custom field titles to their values
	 */
	public static Map<String,Set<String>> getValues(List<DMCustomField> fields, MetaDataObject metaData, User user) {
		Map<String, Set<String>> values = Maps.newHashMap();
		for (DMCustomField field : fields) {
			// Values are keyed by title, so a later field with the same title replaces an earlier
			// one.
			values.put(field.getTitle(), field.getValues(metaData, user));
		}
		return values;
	}

	/**
	 * Creates a DMCustomField for the appropriate field type
	 * @param mdd The meta data description from which to get the type and title
	 * @return A new field
	 */
	public static DMCustomField create(MetaDataDescription mdd) {
		// Each type maps to the subclass whose constructor checks that same type, so the check in
		// the base constructor passes.
		return DMCustomFieldType.get(mdd.getType()).accept(new DMCustomFieldType.IDMCustomFieldTypeVisitor<DMCustomField>() {
			@Override
			public DMCustomField visitString() {
				return new DMCustomFieldString(mdd);
			}
			@Override
			public DMCustomField visitStringBig() {
				return new DMCustomFieldStringBig(mdd);
			}
			@Override
			public DMCustomField visitSelection() {
				return new DMCustomFieldSelection(mdd);
			}
			@Override
			public DMCustomField visitMultiSelection() {
				return new DMCustomFieldMultiSelection(mdd);
			}
		});
	}

	public static List<DMCustomField> create(List<MetaDataDescription> descs) {
		// Keeps the order of descs.
		List<DMCustomField> defectCustomFields = Lists.newArrayListWithCapacity(descs.size());
		for (MetaDataDescription desc : descs) {
			defectCustomFields.add(create(desc));
		}
		return defectCustomFields;
	}
}

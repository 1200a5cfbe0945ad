/*
 * Reference to a custom field: a title naming the field, and the values to store for a given field
 * type.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.MetaDataDescription;

import java.util.Set;

/**
 * Reference to a custom field.
 *
 */
public interface ICustomFieldRef {
	public static final ICustomFieldRef EMPTY_ARRAY[] = new ICustomFieldRef[0];

	String getTitle();

	Set<String> getValues(MetaDataDescription.Type type);
}

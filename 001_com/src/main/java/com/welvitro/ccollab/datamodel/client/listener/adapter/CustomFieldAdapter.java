package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.Collection;
import java.util.HashSet;

/**
 * See {@link ICustomFieldListener} for documentation on each method
 */
public class CustomFieldAdapter implements ICustomFieldListener {
	/**
	 * Left empty; the field value arrives as a set of strings.
	 */
	@Override
	public void customFieldChanged(ICustomFieldTarget target,ICustomField definition, HashSet<String> value) {
	}

	/**
	 * Initializes a property change listener for a single custom field by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param target the object being listened to
	 * @param customField the custom field to get the info for
	 * @param listener the listener to populate
	 */
	public static void init(ICustomFieldTarget target, ICustomField customField, ICustomFieldListener listener)
	{
		// Reports only this one field; other fields of the target fire nothing.
		listener.customFieldChanged(target, customField, target.getCustomFieldValue(customField));
	}
	
	/**
	 * Initializes a property change listener for a collection of custom fields by firing each property.  This gives
	 * the listener the initial starting state of the object.
	 *
	 * @param target the object being listened to
	 * @param customFields the collection of custom fields to get the info for
	 * @param listener the listener to populate
	 */
	public static void init(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener)
	{
		// Fires one event per field in the collection's iteration order; an empty collection fires
		// nothing.
		for (ICustomField customField : customFields)
		{
			init(target, customField, listener);
		}
	}
	
	/**
	 * Adds the listener to listen to each of the custom fields in the list.
	 *
	 * @param target object whose custom fields to listen to
	 * @param customFields the list of custom fields to listen to
	 * @param listener the listener to be added to the custom fields
	 */
	public static void addListener(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener)
	{
		for(ICustomField customField : customFields)
		{
			// Registration is per field, so the listener hears only the fields in this collection.
			// Passing the same collection to removeListener detaches it from all of them.
			target.addCustomFieldListener(customField, listener);
		}
	}
	
	/**
	 * Removes the listener from listening to each of the custom fields in the list.
	 *
	 * @param target object whose custom fields to stop listening to
	 * @param customFields the list of custom fields to stop listening to
	 * @param listener the listener to be removed from the custom fields
	 */
	public static void removeListener(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener)
	{
		for(ICustomField customField : customFields)
		{
			// Removes the listener field by field; fields outside this collection keep it.
			target.removeCustomFieldListener(customField, listener);
		}
	}
}

/*
 * Keeps per-field listeners for one custom-field target and works out change notifications when
 * that target's values are replaced. The listenerFields map ties each field title to the field
 * object that listeners were registered under. This lets update, which works on title-keyed value
 * maps, find whom to notify. update changes the values map at once but only queues notifications,
 * returning them as IUpdate objects for the caller to run later.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.util.ListenerMultiMap;
import org.apache.commons.lang3.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CustomFieldTargetHelper {
	private final ListenerMultiMap<ICustomField, ICustomFieldListener> customFieldListeners = new ListenerMultiMap<ICustomField, ICustomFieldListener>();
	/**
	 * Holds only titles whose field has, or had, a listener. A second field object with the same
	 * title replaces the earlier entry.
	 */
	private final Map<String, ICustomField> listenerFields = new HashMap<String, ICustomField>();
	private final ICustomFieldTarget target;

	public CustomFieldTargetHelper(ICustomFieldTarget target) {
		this.target = target;
	}

	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
		customFieldListeners.put(customField, listener);
		String customFieldTitle = customField.getTitle();
		listenerFields.put(customFieldTitle, customField);
	}

	/**
	 * The title entry is dropped only once the field has no listeners left, so other listeners of
	 * the same field are still found by title.
	 */
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
		customFieldListeners.remove(customField, listener);
		List<ICustomFieldListener> otherListeners = customFieldListeners.getListeners(customField);
		if(otherListeners.size() == 0) {
			listenerFields.remove(customField.getTitle());
		}
	}

	/**
	 * Visits only titles already in values; titles present only in otherValues are ignored.
	 * Example: with values {Severity={Major}} and otherValues {Severity={Minor}}, values becomes
	 * {Severity={Minor}} and one update is returned. If otherValues has no Severity entry, the new
	 * value is an empty set.
	 */
	List<IUpdate> update(Map<String, HashSet<String>> values, Map<String, HashSet<String>> otherValues) {
		List<IUpdate> updates = Lists.newArrayList();
		
		for (Map.Entry<String, HashSet<String>> entry : values.entrySet()) {
			final String title = entry.getKey();
			HashSet<String> value = entry.getValue();
			HashSet<String> otherValue = otherValues.get(title);
			// ObjectUtils.equals is null-safe, so a missing entry compares equal only to a null
			// value.
			if(!ObjectUtils.equals(value, otherValue)) {
				if(otherValue == null) {
					otherValue = new HashSet<String>();
				} else {
					// Copies the set so values does not share a mutable set with otherValues.
					otherValue = new HashSet<String>(otherValue);
				}
				// Only an existing key is overwritten during the loop, so the map's key set stays
				// the same while its entries are being iterated.
				values.put(title, otherValue);
				// The field is looked up now, but its listener list is read only when the update
				// runs, so listeners added or removed in between are honoured.
				final ICustomField customField = listenerFields.get(title);
				final HashSet<String> finalOtherValue = otherValue;
				updates.add(new IUpdate() {
					public void run() {
						for (ICustomFieldListener listener : customFieldListeners.getListeners(customField)) {
							listener.customFieldChanged(target, customField, finalOtherValue);
						}
					}
				});
			}
		}
		
		return updates;
	}
}

/*
 * Holds a client-side snapshot of a defect: its id, text, state, the review's explanations of why
 * the current user may not modify or delete it, and its custom field values keyed by field title.
 * updateFrom merges a newer snapshot into this one. It changes fields at once but returns deferred
 * IUpdate callbacks that notify listeners only when the caller runs them. Custom field changes and
 * their listeners are handled by CustomFieldTargetHelper. The id serves as both the identity token
 * and the sort key.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.DefectState;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
class DMDefect extends AbstractDMVersionLocatable implements IDefect, IUpdateable<DMDefect> {

	@NoToString
	private final ListenerList<IDefectListener> listeners = new ListenerList<IDefectListener>();
	@NoToString
	private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

	@Convert
	private final Integer id;
	@Convert
	private String text;
	@Convert
	private DefectState state;

	@Convert
	private String whyNotAllowedToModify;
	@Convert
	private String whyNotAllowedToDelete;
	@Convert
	private Map<String, Set<String>> customFieldValues;

	/**
	 * The permission explanations are worked out by the review for currentUser when this object is
	 * built, and they stay fixed until updateFrom replaces them.
	 */
	public DMDefect(User currentUser, Defect defect, List<DMCustomField> customFields) {
		super(defect);
		Review review = defect.getReview();
		id = defect.getId();
		text = defect.getText();
		state = defect.getState();
		customFieldValues = new HashMap<String, Set<String>>();
		whyNotAllowedToModify = review.whyIsNotAllowedToModifyDefect(currentUser, defect);
		whyNotAllowedToDelete = review.whyIsNotAllowedToDeleteDefect(currentUser, defect);
		// The resulting map is keyed by custom field title, which is how getCustomFieldValue looks
		// values up.
		customFieldValues = DMCustomField.getValues(customFields, defect.getUserDefinedFields(), null);
	}

	/**
	 * Leaves id null, so getId, isBefore, getIdentityToken and getDebugName throw
	 * NullPointerException on unboxing while id is unset.
	 */
	private DMDefect() {
		id = null;
	}

	/**
	 * Orders defects by ascending id; for example, defect 4 is before defect 7.
	 */
	public boolean isBefore(DMDefect otherDefect) {
		return getId() < otherDefect.getId();
	}

	/**
	 * Changed fields are copied from other straight away. The returned runnables read the field
	 * when they run, so they report whatever value is current at that time. Updates are queued in
	 * this order: text, state, modify reason, delete reason, then custom fields. For example, text
	 * "a" merged with "b" sets text to "b" and queues one textChanged(this, "b") call.
	 */
	public List<IUpdate> updateFrom(DMDefect other) {
		List<IUpdate> updates = Lists.newArrayList();

		// The comparison is null-safe, so a null text in other replaces a non-null one and is
		// reported.
		if (!StringUtils.equals(text, other.text)) {
			text = other.text;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectListener listener : listeners.getListeners()) {
						listener.textChanged(DMDefect.this, text);
					}
				}
			});
		}
		// States are enum constants, so the identity comparison is exact.
		if (state != other.state) {
			this.state = other.state;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectListener listener : listeners.getListeners()) {
						listener.stateChanged(DMDefect.this, state);
					}
				}
			});
		}
		if (!StringUtils.equals(other.whyNotAllowedToModify, whyNotAllowedToModify)) {
			whyNotAllowedToModify = other.whyNotAllowedToModify;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToModifyChanged(DMDefect.this, whyNotAllowedToModify);
					}
				}
			});
		}
		if (!StringUtils.equals(other.whyNotAllowedToDelete, whyNotAllowedToDelete)) {
			whyNotAllowedToDelete = other.whyNotAllowedToDelete;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectListener listener : listeners.getListeners()) {
						listener.whyNotAllowedToDeleteChanged(DMDefect.this, whyNotAllowedToDelete);
					}
				}
			});
		}

		// A null map in other leaves the custom field values untouched and queues no custom field
		// updates.
		if (other.customFieldValues != null) {
			updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));
		}

		return updates;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public DefectState getState() {
		return state;
	}

	@Override
	public String getWhyNotAllowedToModify() {
		return whyNotAllowedToModify;
	}

	@Override
	public String getWhyNotAllowedToDelete() {
		return whyNotAllowedToDelete;
	}

	/**
	 * The copy is shallow. It shares the listener list, the custom field map, and the helper,
	 * which still points at this instance.
	 */
	@Override
	public DMDefect clone() {
		try {
			DMDefect newDefect = (DMDefect) super.clone();
			return newDefect;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Error cloning DMDefect");
		}
	}

	@Override
	public Integer getIdentityToken() {
		return getId();
	}

	@Override
	public void addDefectListener(IDefectListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDefectListener(IDefectListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getDebugName() {
		return "Defect " + getId();
	}

	@Override
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
		customFieldsHelper.addCustomFieldListener(customField, listener);
	}

	@Override
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
		customFieldsHelper.removeCustomFieldListener(customField, listener);
	}

	@Override
	public Set<String> getCustomFieldValue(ICustomField customField) {
		// Returns null for a field title that has no entry in the map.
		return customFieldValues.get(customField.getTitle());
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}

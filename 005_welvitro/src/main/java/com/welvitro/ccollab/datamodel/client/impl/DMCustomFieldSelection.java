/*
 * Models a single-choice custom field built from a metadata description. The constructor copies
 * the titles of the drop-down items and turns the stored integer default key into the title of the
 * matching item. getErrorMessage checks only the first submitted value, and accepts a blank one
 * when a default exists. getValues reads the current selection from a metadata object, per user
 * when a user is given, and returns it as a set of zero or one display names.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Preconditions;
import com.welvitro.ccollab.datamodel.IDropDownItem;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMCustomFieldSelection extends DMCustomField implements ICustomFieldSelection {
	private static final DMCustomFieldType TYPE = DMCustomFieldType.SELECTION;

	@Convert
	private final String defaultValue;
	@Convert
	private final List<String> items;

	public DMCustomFieldSelection(MetaDataDescription mdd) throws IllegalArgumentException {
		super(mdd, TYPE);
		// A metadata object built from this one description is read back under the field's title,
		// and the result is used as the default item key.
		MetaDataObject defaultMetaData = MetaDataObject.createFromFields(mdd.getEngine(), Collections.singletonList(mdd), null);
		int defaultValueKey = defaultMetaData.getInt(mdd.getTitle());
		String defaultValueTitle = null;
		List<MetaDataSelectItem> mddItems = mdd.getDropDownMetaItems(true);
		items = new ArrayList<String>(mddItems.size());
		for (MetaDataSelectItem mddItem : mddItems) {
			items.add(mddItem.getTitle());
			// Item values are strings, so a positive key is formatted before comparing. For
			// example, key 3 matches the item whose value is "3". A key of zero or below is taken
			// as no default. If more than one item matches, the last one wins.
			if (defaultValueKey > 0 && mddItem.getValue().equals(Integer.toString(defaultValueKey))) {
				defaultValueTitle = mddItem.getTitle();
			}
		}
		// A positive key with no matching item fails construction with IllegalStateException, and
		// the message names this field.
		Preconditions.checkState(defaultValueKey <= 0 || defaultValueTitle != null, "Could not find default value for %s",
				getTitle());
		defaultValue = defaultValueTitle;
	}

	private DMCustomFieldSelection() {
		this.defaultValue = null;
		this.items = null;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public List<String> getItems() {
		return items;
	}

	@Override
	public String getErrorMessage(Set<String> values) {
		// defaultString turns a null first value into "", so a missing value counts as blank.
		String value = StringUtils.defaultString(SmartBearUtils.getFirstObject(values));
		// A blank value is rejected only when the field has no default. For example, "  " with a
		// null default returns the message, and "  " with default "High" returns null.
		if (StringUtils.isBlank(value) && defaultValue == null) {
			return "Must select a value for '" + getTitle() + "'";
		}
		return null;
	}

	@Override
	public Set<String> getValues(MetaDataObject metaData, User user) {
		// A null user reads the selection that is not tied to a user. With no selection, the
		// result is an empty set instead of a set holding null.
		IDropDownItem selectItem = (user == null ? metaData.getSelectItem(getTitle()) : metaData.getSelectItem(user, getTitle()));
		return selectItem == null ? Collections.<String> emptySet() : Collections.singleton(selectItem.getDisplayName());
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}

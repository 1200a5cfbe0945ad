/*
 * A multi-selection custom field: it keeps the titles of the description's dropdown items in order
 * and reads the items chosen on a MetaDataObject back as a set of titles. The superclass
 * constructor checks that the description really is a multi-selection type before the items are
 * read.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMCustomFieldMultiSelection extends DMCustomField implements ICustomFieldMultiSelection {
	/**
	 * Passed to the superclass constructor, whose Validate.isTrue throws IllegalArgumentException
	 * if the description's type differs.
	 */
	private final static DMCustomFieldType TYPE = DMCustomFieldType.MULTI_SELECTION;

	@Convert
	private final List<String> items;

	/**
	 * Constructor
	 * 
	 * @param mdd
	 *            meta-data description to convert
	 */
	public DMCustomFieldMultiSelection(MetaDataDescription mdd) throws IllegalArgumentException {
		super(mdd, TYPE);
		List<MetaDataSelectItem> mddItems = mdd.getDropDownMetaItems(true);
		// Only titles are kept, in the order the description returns the items.
		items = new ArrayList<String>(mddItems.size());
		for (MetaDataSelectItem mddItem : mddItems) {
			items.add(mddItem.getTitle());
		}
	}

	/**
	 * convert library constructor
	 */
	@SuppressWarnings("unused")
	private DMCustomFieldMultiSelection() {
		super();
		items = null;
	}

	@Override
	public List<String> getItems() {
		return items;
	}

	/**
	 * @param value
	 *            the value to be validated
	 * @return <code>null</code> if value is valid
	 */
	public String getErrorMessage(Set<String> value) {
		// Returns null for any input, so every value set counts as valid.
		return null;
	}

	@Override
	public Set<String> getValues(MetaDataObject metaData, User user) {
		// With a null user the lookup is by field title alone; otherwise the user-specific
		// overload is used. Putting the titles into a HashSet merges duplicates and drops
		// ordering.
		return new HashSet<String>(MetaDataUtilities.convertDropDownItemsToTitles(user == null ? metaData
				.getMultiSelectItems(getTitle()) : metaData.getMultiSelectItems(user, getTitle())));
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder2 builder = new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE);
		return builder.toString();
	}
}

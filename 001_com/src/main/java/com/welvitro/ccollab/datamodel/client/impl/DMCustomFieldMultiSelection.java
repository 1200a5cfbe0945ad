/*
 * Multi-select custom field: it holds the selectable items, checks a set of chosen values against
 * the items that were valid at construction, and reports which values are no longer valid.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Joiner;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Set;

@Convertible
public class DMCustomFieldMultiSelection extends DMCustomField implements ICustomFieldMultiSelection, IsSerializable
{
	static final DMCustomFieldType TYPE = DMCustomFieldType.MULTI_SELECTION;

	@Convert
	private ArrayList<String> items;
	/**
	 * Snapshot of items taken when the field is built; items can then be changed through getItems,
	 * while validItems stays as it was.
	 */
	@Convert
	private ArrayList<String> validItems;
	
	public DMCustomFieldMultiSelection(
			com.welvitro.ccollab.datamodel.client.impl.DMCustomField.InitData superInitData, ArrayList<String> items)
	{
		super(superInitData);
		// A null item list becomes an empty one, so items is never null after this constructor.
		this.items = items != null ? items : new ArrayList<String>();
		validItems = new ArrayList<String>(this.items);
	}

	@SuppressWarnings("unused")
	private DMCustomFieldMultiSelection()
	{
	}
	/**
	 * Puts items back to the construction-time snapshot, removing anything added through getItems.
	 */
	@Override
	public void resetItems(){
		items.clear();
		items.addAll(validItems);
	}

	@Override
	public ArrayList<String> getItems()
		{
			return items;
		}
	/**
	 * Items present now but not in the snapshot. Example: items [a, b, c] with validItems [a, b]
	 * gives [c].
	 */
	@Override
	public ArrayList<String> getInvalidItems(){
		@SuppressWarnings("unchecked")
		final ArrayList<String> ret = (ArrayList<String>) items.clone();
		ret.removeAll(validItems);
		return ret;
	}

	private static final String ERROR_SOME_SELECTIONS_ARE_NO_LONGER_VALID = "Some selections are no longer valid: ";

	@Override
	public String getErrorMessage(Set<String> values, boolean isPhaseMandatory, boolean shouldCheckRequired)
	{
		// With no values, the phase rule comes before the required rule; if neither applies, empty
		// input passes.
		if (values == null || values.isEmpty())
		{
			if (isPhaseMandatory)
			{
				return "One or more values are required for this phase";
			}
			if (shouldCheckRequired && isRequired())
			{
				return "Must select one or more values";
			}
		}
		else
		{
			// Changes the caller's set: after this call it holds only the values that are not
			// valid. Example: {a, x} with validItems [a] leaves {x} and returns "Some selections
			// are no longer valid: x.".
			values.removeAll(validItems);
			if (!values.isEmpty())
			{
				String error = ERROR_SOME_SELECTIONS_ARE_NO_LONGER_VALID;
				error += Joiner.on(", ").join(values) + ".";
				return error;
			}
		}
		return null;
	}

	@Override
	public <T> T accept(ICustomFieldVisitor<T> visitor)
	{
		return visitor.visit(this);
	}
	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("items", items);
		return builder.toString();
	}
}

/*
 * Single-select custom field: it keeps a default value and the selectable items, and checks that
 * at most one chosen value is set and is among the items that were valid at construction.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Set;

@Convertible
public class DMCustomFieldSelection extends DMCustomField implements ICustomFieldSelection, IsSerializable
{
	static final DMCustomFieldType TYPE = DMCustomFieldType.SELECTION;
	final static String ERROR_VALUE_IS_NO_LONGER_A_VALID_SELECTION = " is no longer a valid selection.";

	@Convert
	private String defaultValue;
	@Convert
	private ArrayList<String> items;
	/**
	 * Snapshot of items taken by the constructor; getItems returns the live list, which can drift
	 * from this.
	 */
	@Convert(since = 9000)
	private ArrayList<String> validItems;

	public DMCustomFieldSelection(InitData superInitData, String defaultValue, ArrayList<String> items)
	{
		super(superInitData);
		// A null default becomes the empty string here; setDefaultValue stores its argument as
		// given.
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		this.items = items != null ? items : new ArrayList<String>();
		this.validItems = new ArrayList<String>(this.items);
	}

	@SuppressWarnings("unused")
	private DMCustomFieldSelection()
	{
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	public void setDefaultValue (String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Restores items to the construction-time snapshot.
	 */
	@Override
	public void resetItems()
	{
		items.clear();
		items.addAll(validItems);
	}
	
	@Override
	public ArrayList<String> getItems()
	{
		return items;
	}

	@Override
	public ArrayList<String> getInvalidItems()
	{
		// Returns a shallow copy of items minus the valid ones, leaving items itself unchanged.
		@SuppressWarnings("unchecked")
		ArrayList<String> ret = (ArrayList<String>) items.clone();
		ret.removeAll(validItems);
		return ret;
	}

	@Override
	public String getErrorMessage(Set<String> values, boolean isPhaseMandatory, boolean shouldCheckRequired)
	{
		// An empty set yields "", which becomes null, as does a single empty string. Guava's
		// getOnlyElement throws IllegalArgumentException if the set holds more than one value.
		String value = Strings.emptyToNull(Iterables.getOnlyElement(values, ""));
		if (value == null)
		{
			// The phase rule takes precedence over the field's own required flag.
			if (isPhaseMandatory)
			{
				return "A value is required for this phase";
			}
			if (shouldCheckRequired && isRequired())
			{
				return "Must select a value";
			}
		}
		else
		{
			// Only the construction-time snapshot counts, so items added later through getItems
			// are rejected. Example: "x" with validItems [a, b] gives "x is no longer a valid
			// selection.".
			if (!this.validItems.contains(value))
			{
				return value + ERROR_VALUE_IS_NO_LONGER_A_VALID_SELECTION;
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
		builder.append("defaultValue", defaultValue);
		builder.append("items", items);
		return builder.toString();
	}
}

/*
 * Single-choice custom field with a default value and an editable items list; validItems keeps the
 * list as built, so items added later can be reported as invalid and removed by resetItems.
 * Validation needs exactly one non-empty value that is in validItems.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Set;

@Convertible
public class DMCustomFieldSelection extends DMCustomField implements ICustomFieldSelection, IsSerializable {
    static final DMCustomFieldType TYPE = DMCustomFieldType.SELECTION;

    @Convert
    private String defaultValue;
    @Convert
    private ArrayList<String> items;
    @Convert(since = 9000)
    private ArrayList<String> validItems;

    public DMCustomFieldSelection(InitData superInitData, String defaultValue, ArrayList<String> items) {
        super(superInitData);
        // A null default becomes the empty string here, though setDefaultValue can still store
        // null later.
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        this.items = items == null ? new ArrayList<String>() : items;
        // A shallow copy of the list, so later edits to items never change validItems.
        validItems = (ArrayList<String>) this.items.clone();
    }

    private DMCustomFieldSelection() {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void resetItems()
    {
        items.clear();
        items.addAll(validItems);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public ArrayList<String> getInvalidItems() {
        // Works on a copy; items [Red, Blue, Green] with validItems [Red, Blue] returns [Green].
        ArrayList<String> ret = (ArrayList<String>) items.clone();
        ret.removeAll(validItems);
        return ret;
    }

    public <T> T accept(ICustomField.ICustomFieldVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("defaultValue", defaultValue);
        builder.append("items", items);
        return builder.toString();
    }

    @Override
    public String getErrorMessage(Set<String> values) {

        // An empty set yields "", which emptyToNull turns into null; a set with more than one
        // element makes getOnlyElement throw IllegalArgumentException. For example, {Green}
        // against validItems [Red, Blue] returns "Green is no longer a valid selection.", and
        // {Red} returns null.
        String value = Strings.emptyToNull(Iterables.getOnlyElement(values, ""));
        if (value == null) {
            return "Must select a value";
        } else if (value != null &&!validItems.contains(value)) {
            return value + " is no longer a valid selection.";
        }

        return null;
    }
}

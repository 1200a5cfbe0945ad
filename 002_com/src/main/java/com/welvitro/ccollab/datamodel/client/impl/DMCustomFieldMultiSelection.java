/*
 * Multi-choice custom field whose items list can be edited freely while validItems keeps the list
 * as it was at construction. Items added later count as invalid, getInvalidItems reports them, and
 * resetItems brings items back to the valid list.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Joiner;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Set;

@Convertible
public class DMCustomFieldMultiSelection extends DMCustomField implements ICustomFieldMultiSelection, IsSerializable {
   static final DMCustomFieldType TYPE = DMCustomFieldType.MULTI_SELECTION;

   @Convert
   private ArrayList<String> items;
   @Convert
   private ArrayList<String> validItems;

   public DMCustomFieldMultiSelection(InitData superInitData, ArrayList<String> items) {
      super(superInitData);
      // A null list becomes an empty one. The clone is a shallow copy of the list, so later edits
      // to items never reach validItems.
      this.items = items == null ? new ArrayList<String>() : items;
      validItems = (ArrayList<String>) this.items.clone();

   }

   private DMCustomFieldMultiSelection() {
   }

   @Override
   public void resetItems()
   {
      // Clears and refills the same list object, so any holder of the list returned by getItems
      // sees the reset.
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
      // Works on a copy so items is left untouched; for example, items [a, b, x] with validItems
      // [a, b] returns [x].
      ArrayList<String> ret = (ArrayList<String>)items.clone();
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
      builder.append("items", items);
      return builder.toString();

   }

    @Override
    public String getErrorMessage(Set<String> values) {
        String error = "Some selections are no longer valid: ";
        if (values != null) {
            // Removes valid entries from the caller's set itself, so the caller's set ends up
            // holding only the invalid ones. For example, {a, z} against validItems [a, b] gives
            // "Some selections are no longer valid: z." A null set, or one where every entry is
            // valid, returns null.
            values.removeAll(validItems);
            if (!values.isEmpty()) {
                //There are invalid entries
                error += Joiner.on(", ").join(values) + ".";
                return error;
            }
        }
        return null;
    }
}

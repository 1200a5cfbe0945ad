/*
 * Renders a multi-valued HTML select, or a plain list of names when read-only, and validates how
 * many items are chosen against configurable min/max bounds. The chosen items are never stored as
 * objects: the field keeps one string value, which getSelectedItems turns back into items from
 * getItems() through MetaDataUtilities. Every setter for values or defaults converts items into
 * that same string form. Until the form is submitted, the default value stands in for a missing
 * value, so rendering and validation both see the default selection.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Multi select box for picking multiple values from a list.
 * 
 */
public class InputMultiSelect<I extends IDropDownItem> extends AbstractInputItems<I> implements IInputMultiValued
{
   /** Maximum height for the select tag */
   private static final int DEFAULT_MAX_HEIGHT = 8;

   public InputMultiSelect()
   {
   }

   @Override
   public String validateImpl()
   {
      // The bounds are checked first, so a bad setup such as min 3 and max 2 is reported whatever
      // the user picked.
      if (minSelectedItems > maxSelectedItems)
         return "Invalid min/max selected items: " + minSelectedItems + ".." + maxSelectedItems;

      // The count comes from getSelectedItems, so before submission the default selection is what
      // gets counted.
      int numSelectedItems = getSelectedItems().size();
      if (numSelectedItems < minSelectedItems)
      {
         // A minimum of exactly one gets a singular message; a minimum of 3 with 1 picked gives
         // "Must select at least 3 items; you've selected 1".
         if (minSelectedItems == 1)
            return "Must select at least one item; you haven't selected any";
         else
            return "Must select at least " + minSelectedItems + " items; you've selected " + numSelectedItems;
      }

      if (numSelectedItems > maxSelectedItems)
      {
         return "Must not select more than " + maxSelectedItems + " items; you selected " + numSelectedItems + " items";
      }

      return null;
   }

   @Override
   public void printValidationJavascript(final HtmlWriter out) throws IOException
   {
      // Not currently supported.
   }

   @Override
   public void printFormElement(final FormContainer container, final HtmlWriter out) throws IOException
   {
      // In read-only mode no select tag is written, only the selected display names separated by
      // line breaks, so the field submits nothing.
      if (isReadOnly())
      {
         out.print("<div class=\"PromptTableText\">");
         for (I item : getSelectedItems())
         {
            out.print(ESAPI.encoder().encodeForHTML(getDisplayName(item)) + "<br/>");
         }
         out.println("</div>");
         return;
      }

      List<I> items = getItems();
      Set<I> selected = getSelectedItems();

      out.print("<select class=\"PlainText\" name=\"" + getName() + "\" id=\"" + getName() + "\"");

      // The visible row count is capped by getSelectTagHeight: 20 items with the default cap of 8
      // gives size 8, and 3 items gives size 3.
      out.print(" multiple size=\"" + getSelectTagHeight() + "\"");
      out.println(">");

      for (I item : items)
      {
         out.print("<option value=\"" + ESAPI.encoder().encodeForHTML(item.getValue()) + "\"");

         // contains relies on the items' equality, because the selected set is rebuilt from string
         // values on every call.
         if (selected.contains(item))
         {
            out.print(" selected");
         }

         out.print(">");
         out.print(ESAPI.encoder().encodeForHTML(getDisplayName(item)));
         out.println("</option>");
      }
      out.print("</select>");
   }

   /**
    * Convenience method for specifying the default value.
    */
   public void setDefaultValue(final I... items)
   {
      setDefaultValue(Arrays.asList(items));
   }

   /**
    * Convenience method for specifying the default value.
    */
   public void setDefaultValue(Collection<I> items)
   {
      setDefaultValue(MetaDataUtilities.convertItemSetToStringValue(items));
   }

   /**
    * Convenience method for specifying the selected values.
    */
   public void setValue(final Set<I> items)
   {
      setValue(MetaDataUtilities.convertItemSetToStringValue(items));
   }

   @Override
   public void setValueArray(final String[] values)
   {
      // Each chosen option arrives as a separate string, and they are joined with newlines into
      // the single stored value, e.g. {"a","b"} becomes "a\nb".
      setValue(StringUtils.join(values, '\n'));
   }

   public Set<I> getSelectedItems()
   {
      String list = getValue();

      // Fall back to the default value until the form has been submitted.
      if (list == null && !getForm().wasSubmitted())
      {
         list = getDefaultValue();
      }

      return MetaDataUtilities.convertStringValueToItemSet(list, getItems());
   }

   public void setMinSelectedItems(int min)
   {
      this.minSelectedItems = min;
   }

   public void setMaxSelectedItems(int max)
   {
      this.maxSelectedItems = max;
   }

   public void setMaxHeight(int max)
   {
      this.maxHeight = max;
   }

   protected int getSelectTagHeight()
   {
      return Math.min(maxHeight, getItems().size());
   }

   /**
    * The defaults put no lower bound and, in practice, no upper bound on the selection size.
    */
   private int minSelectedItems = 0;
   private int maxSelectedItems = Integer.MAX_VALUE;
   private int maxHeight = DEFAULT_MAX_HEIGHT;
}

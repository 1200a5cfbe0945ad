/*
 * Renders a two-column picker: an "available" select holding the items not chosen and a "current"
 * select holding the chosen ones, with four buttons between them that call a page-level
 * moveSelectOptions. Only the current list carries the field name, and printValidationJavascript
 * marks all of its options selected before submit, so every moved item reaches setValueArray. The
 * initialization script defines per-field browser functions whose names are built from getName():
 * an option comparator, a button-enablement updater and, when enabled, a text/checkbox filter over
 * the available list. Each id and function name comes from one private helper, so the markup,
 * click handlers and scripts stay consistent with each other.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.owasp.esapi.ESAPI;

/**
 * MultiSelect from which multiple items can be added/removed from another list.
 * 
 */
public class InputMultiSelectTwoPanel<I extends IDropDownItem> extends InputMultiSelect<I>
{
   /**
    * The same pixel height is written into the style of both select lists.
    */
   protected static final int DEFAULT_HEIGHT = 150;

   public InputMultiSelectTwoPanel( final String pluralItemLabel )
   {
      this.pluralItemLabel = pluralItemLabel;
   }

   /**
    * Set whether or not we show the available items filter
    * @param show if true, then show it (default false)
    */
   public void setShowAvailableFilter( final boolean show )
   {
      showAvailableFilter = show;
   }

   /**
    * Set whether we show the hide disabled filter
    * @param show whether to show the hide disabled filter (default false)
    */
   public void setShowHideDisabledfilter( final boolean show )
   {
      showHideDisabledFilter = show;
   }

   /** {@inheritDoc} */
   @Override
   public String getEncodedDisableScript(boolean disabled)
   {
      final StringBuilder script = new StringBuilder();

      // The current list and the available list are toggled together.
      script.append("Ext.getDom('").append(getName()).append("').disabled = ").append(disabled).append(';');
      script.append("Ext.getDom('").append(getAvailableItemsSelectId()).append("')").append(".disabled = ").append(disabled).append(
            ';');

      // The nesting here follows printAvailableItems: the filter box exists only when
      // showAvailableFilter is set, and the hide-disabled checkbox only when both flags are set.
      if (showAvailableFilter)
      {
         script.append("Ext.getDom('").append(getAvailableItemsFilterId()).append("')").append(".disabled = ").append(disabled)
               .append(';');
         if (showHideDisabledFilter)
         {
            script.append("Ext.getDom('").append(getHideDisabledFilterId()).append("')").append(".disabled = ").append(disabled)
                  .append(';');
         }
      }

      // On re-enabling, the buttons are not switched on wholesale; the update function recomputes
      // each one from the current selections and list sizes.
      if (disabled)
      {
         for (String buttonId : getButtonIds())
            script.append("Ext.getDom('").append(buttonId).append("')").append(".disabled = ").append(disabled).append(';');
      }
      else
      {
         script.append(getUpdateButtonsFunction()).append("();");
      }

      return script.toString();
   }

   /** {@inheritDoc} */
   @Override
   public String getEncodedInitializationScript()
   {
      final StringBuilder script = new StringBuilder();
      
      // The comparator orders options by the item index in their id; for the name "tags" the
      // prefix "tagsOption" is 10 characters long, so "tagsOption7" yields 7, which restores the
      // original item order after a move.
      script.append("document.").append(getOptionComparatorMethodName()).append(" = function(a,b) {\n")
            .append("   var aId = parseInt(a.id.substring(").append(getOptionIdPrefix().length()).append("));\n")
            .append("   var bId = parseInt(b.id.substring(").append(getOptionIdPrefix().length()).append("));\n")
            .append("   return aId - bId;\n").append("}\n;");

      // The generated updater enables Add or Remove only when at least one option in its source
      // list is selected, and Add All or Remove All only when the source list is not empty.
      script.append(getUpdateButtonsFunction()).append(" = function() {\n")
            .append("   var available = Ext.getDom('").append(getAvailableItemsSelectId()).append("');\n")
            .append("   var current = Ext.getDom('").append(getCurrentItemsSelectId()).append("');\n")
            .append("\n")
            .append("   var singleButtonDisabled = function(select) {\n")
            .append("      var i;\n")
            .append("      for (i=0;i<select.length;i++)\n")
            .append("         if (select.options[i].selected)\n")
            .append("            return false;\n")
            .append("      return true;\n")
            .append("      };\n")
            .append("   Ext.getDom('").append(getAddButtonId()).append("').disabled = singleButtonDisabled(available);\n")
            .append("   Ext.getDom('").append(getRemoveButtonId()).append("').disabled = singleButtonDisabled(current);\n")
            .append("   var multiButtonDisabled = function(select) {\n")
            .append("      return select.length == 0;\n")
            .append("      };\n")
            .append("   Ext.getDom('").append(getAddAllButtonId()).append("').disabled = multiButtonDisabled(available);\n")
            .append("   Ext.getDom('").append(getRemoveAllButtonId()).append("').disabled = multiButtonDisabled(current);\n")
            .append("};\n");
      // In read-only mode the buttons are rendered disabled, and running the updater here would
      // re-enable them.
      if (!isReadOnly()) {
         script.append(getUpdateButtonsFunction()).append("();\n");
      }

      // Give the available and current lists the same width, at least 100.
      script.append("var availableWidth = Ext.fly( '").append(getAvailableItemsSelectId()).append("').getWidth();\n");
      script.append("var selectedWidth = Ext.fly( '").append(getCurrentItemsSelectId()).append("').getWidth();\n");
      // Both lists get the wider of the two widths, with a floor of 100: widths 80 and 120 give
      // 120, and two widths of 60 give 100.
      script.append("var w = Math.max( 100, Math.max( availableWidth, selectedWidth ) );\n");
      script.append("Ext.fly( '").append(getAvailableItemsSelectId()).append("').setWidth(w);\n");
      script.append("Ext.fly( '").append(getCurrentItemsSelectId()).append("').setWidth(w);\n");

      // No additional fun if filter not enabled
      if (!showAvailableFilter)
         return script.toString();

      script.append(getUpdateAvailableItemsFunction()).append(" = function() {\n");

      // Decides whether an available option is filtered out
      script.append("   var filter = function(option) {\n");

      if (showHideDisabledFilter)
         script.append("      var checked = Ext.getDom('").append(getHideDisabledFilterId()).append("').checked;\n");
      else
         script.append("      var checked = false;\n");

      // The filter treats the placeholder text like empty input and matches the typed text as a
      // case-insensitive regular expression against the option text; when the checkbox is ticked,
      // options whose text ends in "[disabled]" are also filtered out.
      script.append("      var filterText = Ext.fly('").append(getAvailableItemsFilterId()).append("').getValue();\n")
      // If the filter text is set and doesn't match the current option, filter it out
      .append("      var filtered = filterText && filterText != '<Type to filter>' && option.text.search(new RegExp(filterText, \"i\"),'i') == -1;\n").append("      if (!checked)\n").append("         return filtered;\n").append("      else\n").append("         return filtered || option.text.search(/\\[disabled\\]$/) >= 0;\n").append("   };\n");

      //Filter available if necessary
      script.append("   var available = Ext.fly('").append(getAvailableItemsSelectId()).append("').dom;\n").append("   filterSelect(available, filter, document.").append(getFilteredItemsVariable())
            .append(",document.").append(getOptionComparatorMethodName()).append(");\n").append("   ").append(getUpdateButtonsFunction()).append("();\n").append("}\n");

      // The document-level array starts empty and is handed to filterSelect on every filter run,
      // so it persists between keystrokes.
      script.append("document.").append(getFilteredItemsVariable()).append(" = [];\n");

      // The Ext TextField shows the same placeholder the filter ignores, and it reruns the filter
      // on every key release.
      script.append("new Ext.form.TextField({\n").append("   applyTo: '").append(getAvailableItemsFilterId()).append("',\n").append("   emptyText: '<Type to filter>',\n").append("   enableKeyEvents: true,\n").append("   listeners: {\n").append("      'keyup': ").append(getUpdateAvailableItemsFunction()).append("\n")
            .append("   }\n").append("});");

      // The available list is shortened by the height of the filter controls so that its column
      // lines up with the current list.
      script.append("Ext.get('").append(getAvailableItemsSelectId()).append("')\n").append("   .setHeight(\n").append("      Ext.get('").append(getName()).append("').getHeight()\n").append("      -\n").append("      Ext.get('").append(getAvailableItemsFilterId()).append("').getHeight()\n");

      // Also subtract the height of the hide disabled filter, if shown
      if (showHideDisabledFilter)
         script.append("      -\n").append("      Ext.get('").append(getHideDisabledFilterId()).append("').getHeight()\n");

      script.append("   );\n");

      // Give the filter text box the same width as the lists
      script.append("Ext.fly('").append(getAvailableItemsFilterId()).append("').setWidth(w);\n");

      // The filter box follows the read-only state, because it is created enabled by the Ext
      // TextField.
      script.append("Ext.getDom('").append(getAvailableItemsFilterId()).append("').disabled = ").append(isReadOnly()).append(";\n");

      return script.toString();
   }

   /** {@inheritDoc} */
   @Override
   public void printValidationJavascript(final HtmlWriter out) throws IOException
   {
      // Selecting every option of the current list makes the browser submit all chosen items, not
      // just the ones highlighted when Submit is pressed.
      out.println("var select = form['" + getName() + "'];");
      out.println("for (var i=0; i< select.options.length; i++)");
      out.println("   select.options[i].selected = true;");
   }

   /** {@inheritDoc} */
   @Override
   public void printFormElement(FormContainer container, final HtmlWriter out) throws IOException
   {
      // The layout is a header row naming both lists, followed by one row of available list,
      // buttons and current list.
      out.println("<table class=\"Layout x-multi-select\">");
      out.println("<tr>");
      out.println("<td>Available " + pluralItemLabel + "</td><td>&nbsp;</td><td>Current " + pluralItemLabel + "</td>");
      out.println("</tr>");
      out.println("<tr>");
      out.println("<td>");
      printAvailableItems(out);
      out.println("</td>");
      out.println("<td>");
      printButtons(out);
      out.println("</td>");
      out.println("<td>");
      printCurrentItems(out);
      out.println("</td>");
      out.println("</tr>");
      out.println("</table>");
   }

   private final String getAddButtonId()
   {
      return getName() + "_add";
   }

   private final String getAddAllButtonId()
   {
      return getName() + "_addAll";
   }

   private final String getRemoveButtonId()
   {
      return getName() + "_remove";
   }

   private final String getRemoveAllButtonId()
   {
      return getName() + "_removeAll";
   }

   private final List<String> getButtonIds()
   {
      return Arrays.asList(getAddButtonId(), getAddAllButtonId(), getRemoveButtonId(), getRemoveAllButtonId());
   }

   private final String getUpdateButtonsFunction()
   {
      return "update" + getName() + "ButtonEnablement";
   }

   private final String getUpdateAvailableItemsFunction()
   {
      return "update" + getName() + "AvailableItems";
   }

   private final String getFilteredItemsVariable()
   {
      return getName() + "FilteredItems";
   }

   private final String getOptionIdPrefix()
   {
      return getName() + "Option";
   }

   private final String getOptionComparatorMethodName()
   {
      return getName() + "OptionComparator";
   }

   /**
    * The current list's id is the field name itself, which is why printCurrentItems and
    * printValidationJavascript can use getName() directly.
    */
   private final String getCurrentItemsSelectId()
   {
      return getName();
   }

   private final String getAvailableItemsSelectId()
   {
      return getName() + "_available";
   }

   private final String getAvailableItemsFilterId() {
      return getAvailableItemsSelectId() + "_filter";   
   }
   
   private final String getHideDisabledFilterId() {
      return getAvailableItemsSelectId() + "_disabled_filter";
   }

   protected void printAvailableItems(final HtmlWriter out) throws IOException
   {
      
      if (showAvailableFilter)
      {
         out.println("<input id='" + getAvailableItemsFilterId() + "' type='text'></input><br>");
         if (showHideDisabledFilter)
            out.println("<input id='" + getHideDisabledFilterId() + "' type='checkbox' onChange='" + getUpdateAvailableItemsFunction() + "();'>Hide Disabled " + pluralItemLabel + "</input><br>");
      }
      
      // The available items are the full list minus the selected items, kept in original item
      // order.
      List<I> availableItems = new ArrayList<I>(getItems());
      availableItems.removeAll(getSelectedItems());
      out.print("<select id=\"" + getAvailableItemsSelectId() + "\"");
      out.print(" multiple");
      if (isReadOnly())
         out.print(" disabled");
      out.print(" style=\"height:" + DEFAULT_HEIGHT + "\"");
      out.print(" onChange=\"" + getUpdateButtonsFunction() + "();\"");
      out.println(">");

      printOptions(out, availableItems);

      out.print("</select>");
   }

   private void printCurrentItems(final HtmlWriter out) throws IOException
   {
      // retainAll keeps the original item order, not the order in which items were chosen.
      List<I> currentItems = new ArrayList<I>(getItems());
      currentItems.retainAll(getSelectedItems());
      out.print("<select id=\"" + getName() + "\" name=\"" + getName() + "\"");
      out.print(" multiple");
      if (isReadOnly())
         out.print(" disabled");
      out.print(" style=\"height:" + DEFAULT_HEIGHT + "\"");
      out.print(" onChange=\"" + getUpdateButtonsFunction() + "();\"");
      out.println(">");

      printOptions(out, currentItems);

      out.print("</select>");
   }

   private void printOptions(HtmlWriter out, List<I> items) throws IOException
   {
      for (I item : items)
      {
         // The id suffix is the item's position in getItems(), which the comparator parses; an
         // item equal to an earlier one gets that earlier index.
         String id = getOptionIdPrefix() + getItems().indexOf(item);
         out.print("<option id=\"" + id + "\" value=\"" + ESAPI.encoder().encodeForHTML(item.getValue()) + "\">");
         out.print(ESAPI.encoder().encodeForHTML(getDisplayName(item)));
         out.println("</option>");
      }
   }

   private void printButtons(final HtmlWriter out) throws IOException
   {
      String current = getCurrentItemsSelectId();
      String available = getAvailableItemsSelectId();

      out.println("<table class=\"Layout\">");

      // The Add buttons move options from the available list to the current list, and the Remove
      // buttons move them back; the last argument selects all options instead of only the
      // highlighted ones.
      printMoveButtonRow(out, getAddButtonId(), "Add >", available, current, false);
      printMoveButtonRow(out, getAddAllButtonId(), "Add All >>", available, current, true);

      out.println("<tr><td>&nbsp;</td></tr>");

      printMoveButtonRow(out, getRemoveButtonId(), "< Remove", current, available, false);
      printMoveButtonRow(out, getRemoveAllButtonId(), "<< Remove All", current, available, true);

      out.println("</table>");
   }

   private void printMoveButtonRow(final HtmlWriter out, final String name, final String label,
			final String from, final String to, boolean moveAll) throws IOException
	{
		out.println("<tr><td>");
		out.print("<button type=\"button\" style=\"width:100%;\" id=\"" + name + "\"");

		if (isReadOnly())
			out.print(" disabled");

		out.print(" onClick=\"");
		// The click handler runs in a fixed order: it moves the options, reapplies the filter if
		// there is one, and then recomputes which buttons are enabled.
		out.print("moveSelectOptions('" + from + "', '" + to + "'" + ", " + Boolean.toString(moveAll) + ", document."
				+ getOptionComparatorMethodName() + ");");
		if (showAvailableFilter)
			out.print(getUpdateAvailableItemsFunction() + "();");
		out.print(getUpdateButtonsFunction() + "();");
		out.print("\"");

		out.println(">" + ESAPI.encoder().encodeForHTML(label) + "</button>");
		out.println("</td></tr>");
	}

   /** Minimum height for the select tag */
   private static final int MIN_HEIGHT = 10;

   @Override
   protected int getSelectTagHeight()
   {
      // The row count never drops below 10: with 3 items the parent gives min(8, 3) = 3, and this
      // raises it to 10.
      return Math.max(super.getSelectTagHeight(), MIN_HEIGHT);
   }

   /**
    * The label is used as given in the column headers and in the checkbox text.
    */
   private final String pluralItemLabel;
   private boolean showAvailableFilter = false;
   private boolean showHideDisabledFilter = false;
}

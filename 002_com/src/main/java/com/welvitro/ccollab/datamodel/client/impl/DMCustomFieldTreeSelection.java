/*
 * Single-choice custom field whose choices are given both as a flat items list and as a tree of
 * nodes reached from root. Validation only checks that a value is present when no default exists;
 * it does not check the value against the items or the tree. The nested node class holds a value
 * and its children and prints the subtree as indented text.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Set;

@Convertible
public class DMCustomFieldTreeSelection extends DMCustomField implements ICustomFieldTreeSelection, IsSerializable {
    static final DMCustomFieldType TYPE = DMCustomFieldType.TREE_SELECTION;

    @Convert
    private String defaultValue;

    @Convert
    private ArrayList<String> items;

    @Convert(since = 8002)
    private DMCustomFieldTreeSelectionNode root;

    public DMCustomFieldTreeSelection(InitData superInitData, String defaultValue, ArrayList<String> items, DMCustomFieldTreeSelectionNode root) {
        super(superInitData);
        this.defaultValue = defaultValue;
        // Items and root are stored as given and may be null; unlike the other selection fields,
        // this one keeps no copy of valid items.
        this.items = items;
        this.root = root;
    }

    private DMCustomFieldTreeSelection() {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public DMCustomFieldTreeSelectionNode getRoot() {
        return root;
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
        builder.append("root", root);
        return builder.toString();
    }

   @Override
   public String getErrorMessage(Set<String> values) 
   {
      // An empty selection is only valid when there is a default value
      String value = Strings.emptyToNull(Iterables.getOnlyElement(values, ""));
      // Only a null default counts as missing, so a default of "" still makes an empty selection
      // pass. With an empty set and a null default the result is "Must select a value"; with a
      // default of "X" it is null. More than one element makes getOnlyElement throw
      // IllegalArgumentException.
      if ((value == null) && (defaultValue == null))
      {
          return "Must select a value";
      }

      return null;
   }

   @Convertible
   static class DMCustomFieldTreeSelectionNode implements ICustomFieldTreeSelection.ICustomFieldTreeSelectionNode, IsSerializable {
        @Convert
        private String value;

        @Convert
        private ArrayList<DMCustomFieldTreeSelectionNode> children;

        DMCustomFieldTreeSelectionNode(String value, ArrayList<DMCustomFieldTreeSelectionNode> children) {
            this.value = value;
            this.children = children;
        }

        private DMCustomFieldTreeSelectionNode() {
        }

        public String getValue() {
            return value;
        }

        public ArrayList<DMCustomFieldTreeSelectionNode> getChildren() {
            return children;
        }

        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // Rendering starts at depth zero, so the node this is called on is not indented.
            appendToString(0, builder, this);
            return builder.toString();
        }

        private static void appendToString(int indent, StringBuilder builder, DMCustomFieldTreeSelectionNode node )
        {
            // Indents three spaces per level and puts each node on its own line; String.valueOf
            // turns a null value into "null" before trimming. A node "A" with one child " B"
            // renders as "A\n   B\n".
            builder.append(Strings.repeat("   ", indent)).append(String.valueOf(node.value).trim()).append('\n');

            if (node.children != null) {
                for (DMCustomFieldTreeSelectionNode child : node.children)
                    appendToString(1 + indent, builder, child);
            }
        }
    }
}

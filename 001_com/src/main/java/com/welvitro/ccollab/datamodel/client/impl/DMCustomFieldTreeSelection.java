/*
 * Tree-selection custom field: selectable paths are stored as '|'-joined strings, together with an
 * optional tree of nodes. The depth of a full path is taken from the first item. getErrorMessage
 * accepts either an empty selection or one whose number of '|'-separated parts equals that depth,
 * with messages that depend on whether a value is mandatory.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@Convertible
public class DMCustomFieldTreeSelection extends DMCustomField implements ICustomFieldTreeSelection, IsSerializable
{
	static final DMCustomFieldType TYPE = DMCustomFieldType.TREE_SELECTION;

	/**
	 * One node of the selection tree: a value and its child nodes, with a null child list treated
	 * as a leaf.
	 */
	@Convertible
	static class DMCustomFieldTreeSelectionNode implements ICustomFieldTreeSelection.ICustomFieldTreeSelectionNode, IsSerializable
	{
		@Convert
		private String value;
		@Convert
		private ArrayList<DMCustomFieldTreeSelectionNode> children;

		DMCustomFieldTreeSelectionNode(String value, ArrayList<DMCustomFieldTreeSelectionNode> children)
		{
			this.value = value;
			this.children = children;
		}

		@SuppressWarnings("unused")
		private DMCustomFieldTreeSelectionNode()
		{
		}

		/**
		 * Depth-first, writing three spaces per level before the trimmed value. Example: A with
		 * child B gives "A\n   B\n". A null value prints as "null".
		 */
		private static void appendToString(int indent, StringBuilder builder,
				DMCustomFieldTreeSelectionNode node)
		{
			builder.append(Strings.repeat("   ", indent))
					.append(String.valueOf(node.value).trim())
					.append('\n');
			if (node.children != null)
			{
				for (DMCustomFieldTreeSelectionNode child : node.children)
				{
					appendToString(indent + 1, builder, child);
				}
			}
		}

		@Override
		public String getValue()
		{
			return value;
		}

		@Override
		public ArrayList<DMCustomFieldTreeSelectionNode> getChildren()
		{
			return children;
		}

		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			appendToString(0, builder, this);
			return builder.toString();
		}

	}

	@Convert
	private String defaultValue;
	@Convert
	private ArrayList<String> items;
	/**
	 * Optional tree form of the choices; converted alongside the flat items list.
	 */
	@Convert(since = 8002)
	private DMCustomFieldTreeSelectionNode root;
	
	/**
	 * Number of parts in the first item, set by the public constructor; it stays 0 when items is
	 * null or empty.
	 */
	private int levelCount = 0;
	
	public DMCustomFieldTreeSelection(DMCustomField.InitData superInitData, String defaultValue,
			ArrayList<String> items, DMCustomFieldTreeSelectionNode root)
	{
		super(superInitData);
		this.defaultValue = defaultValue;
		this.items = items;
		this.root = root;
		if (items != null && items.size() > 0)
		{
			String sequence = items.get(0);
			this.levelCount = getLevelCount(sequence);
		}		
	}

	@SuppressWarnings("unused")
	private DMCustomFieldTreeSelection()
	{
	}
	
	/**
	 * Splitter keeps empty parts, so "a|b|c" and "a||" both count 3, while "a" counts 1.
	 */
	private int getLevelCount (String concatValues)
	{
		if (Strings.isNullOrEmpty(concatValues))
			return 0;
		
		Splitter splitter = Splitter.on('|');
		List<String> values = splitter.splitToList(concatValues);		
		return values.size();
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	public ArrayList<String> getItems()
	{
		return items;
	}

	@Override
	public DMCustomFieldTreeSelectionNode getRoot()
	{
		return root;
	}

	static final String ERROR_MUST_SELECT_FULL_SERIES_OR_LEAVE_EMPTY = "Must select full series or leave empty";
	static final String ERROR_MUST_SELECT_FULL_SERIES = "Must select full series";
    
    @Override
    public String getErrorMessage(Set<String> values, boolean isPhaseMandatory, boolean shouldCheckRequired)
	{
    	String selectedValues = Iterables.getOnlyElement(values, null);
		// Empty when nothing is selected; an empty selection skips the level check.
		boolean isValueEmpty = Strings.isNullOrEmpty(selectedValues);
		if (isValueEmpty)
		{
			if (isPhaseMandatory)
			{
				return "A value is required for this phase";
			}
			if (shouldCheckRequired && isRequired())
			{
				return ERROR_MUST_SELECT_FULL_SERIES;
			}
		}
		else
		{
			// Example: levelCount 3 and selection "a|b" give 2, so the selection counts as
			// incomplete. With levelCount 0, any non-empty selection counts as incomplete.
			int selectedValuesCount = getLevelCount(selectedValues);
			boolean isFullSeriesSelected = levelCount == selectedValuesCount;

			if (!isFullSeriesSelected)
			{
				// The message for an incomplete selection depends on whether empty would be
				// allowed: mandatory or required fields get the stricter message.
				if (isPhaseMandatory || (shouldCheckRequired && isRequired()))
				{
					return ERROR_MUST_SELECT_FULL_SERIES;
				}
				return ERROR_MUST_SELECT_FULL_SERIES_OR_LEAVE_EMPTY;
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
		builder.append("root", root);
		return builder.toString();
	}

}

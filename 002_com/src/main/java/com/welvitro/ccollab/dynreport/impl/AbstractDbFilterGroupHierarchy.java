/*
 * Filters report rows by a chosen group and by how far down that group's hierarchy to reach.
 * getFormInput lazily builds a GroupHierarchyInput holding a group selector and a depth selector.
 * The selected depth decides which of the three abstract SQL builders getSql calls, and
 * getHumanReadableValue words the same choice. Subclasses supply the SQL for the group alone, for
 * its children and for all its descendants, and can read the chosen group through
 * getSelectedGroupId and getSelectedGroupName. The selection readers use the input built by
 * getFormInput, so that method has to run before them.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.AbstractInputItems;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputGroupDescription;
import com.welvitro.html.form.InputSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractDbFilterGroupHierarchy implements IDbFilter
{
	/**
	 * Depth options: value is the form value posted for each option, and description is its label
	 * in the drop-down.
	 */
	protected enum GroupDepth implements IDropDownItem
	{
		NONE("Only this group", "0"),
		ONE("This group and its children", "1"),
		ALL("This group and all descendants", "all");

		private GroupDepth(String description, String value)
		{
			this.description = description;
			this.value = value;
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String getValue()
		{
			return value;
		}

		/**
		 * Linear search over the three constants; a value that matches none, including null, falls
		 * back to the default, so "1" gives ONE while "2" gives NONE.
		 */
		public static GroupDepth byValue(String value)
		{
			for (GroupDepth gd : values())
			{
				if (gd.value.equals(value))
				{
					return gd;
				}
			}

			return getDefault();
		}

		/**
		 * NONE is the default both for byValue lookups and for the depth selector's initial value.
		 */
		static GroupDepth getDefault()
		{
			return NONE;
		}

		@Override
		public String getDisplayName()
		{
			return getDescription();
		}

		@Override
		public String getHelpText()
		{
			return null; // This is ok
		}

		private String description;
		private String value;
	}

	protected static class GroupDepthInput extends InputSelect<GroupDepth>
	{
		/**
		 * Builds a ready selector with the three depths added in declaration order, not required,
		 * and defaulting to NONE's value.
		 */
		public static GroupDepthInput create()
		{
			return new GroupDepthInput().createInit();
		}

		private GroupDepthInput createInit()
		{
			addItem(GroupDepth.NONE);
			addItem(GroupDepth.ONE);
			addItem(GroupDepth.ALL);
			setValueRequired(false);
			setDefaultValue(GroupDepth.getDefault().getValue());
			return this;
		}

		/**
		 * Falls back to NONE when no item is selected, so callers never get null.
		 */
		public GroupDepth getSelectedDepth()
		{
			return (GroupDepth) ObjectUtils.defaultIfNull(getValueItem(), GroupDepth.getDefault());
		}
	}

	/**
	 * Composite input pairing the group selector, named groupFilter, with the depth selector,
	 * named groupDepth.
	 */
	protected static class GroupHierarchyInput extends AbstractFormInputContainer
	{
		public GroupHierarchyInput(Engine engine)
		{
			this.groupInput = InputGroupDescription.forAllGroups(engine);
			this.groupInput.setName("groupFilter");
			this.groupInput.setValueRequired(false);
			// Adds a first choice labelled -- Select --, so the form can be left with no group
			// chosen.
			this.groupInput.setIncludeNullItem(true);
			this.groupInput.setNullItemDisplayName("-- Select --");
			this.groupDepthInput = GroupDepthInput.create();
			this.groupDepthInput.setName("groupDepth");
		}

		@Override
		public List<IFormInput> getSub()
		{
			return Arrays.<IFormInput>asList(groupInput, groupDepthInput);
		}

		/**
		 * Wraps each sub-input in its own div; the spacer follows every element after the first,
		 * so with the two sub-inputs it is printed once, after the depth selector.
		 */
		@Override
		public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
		{
			int count = 0;
			for (IFormInput input : getSub())
			{
				out.print("<div class=\"x-block-to-inline\">");
				input.printFormElement(container, out);
				out.print("</div>");
				if (count++ > 0)
				{
					out.print("&nbsp;&nbsp;");
				}
			}
		}

		public AbstractInputItems getGroupInput()
		{
			return groupInput;
		}

		public GroupDepthInput getGroupDepthInput()
		{
			return groupDepthInput;
		}

		private InputGroupDescription groupInput;
		private GroupDepthInput groupDepthInput;
	}

	/**
	 * Takes the group from the column and uses the column's token as the filter title.
	 */
	@SuppressWarnings("UnusedDeclaration")
	protected AbstractDbFilterGroupHierarchy(IDbColumn attachedColumn)
	{
		this(attachedColumn.getGroup(), attachedColumn.getToken());
	}

	protected AbstractDbFilterGroupHierarchy(String group, String title)
	{
		this.group = group;
		this.title = title;
	}

	//--------------------------------------------------
	// IDbFilter Methods
	//--------------------------------------------------

	@Override
	public String getGroup()
	{
		return group;
	}

	@Override
	public String getToken()
	{
		return UNUSED_TOKEN;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	//--------------------------------------------------
	// IDbSelect Methods
	//--------------------------------------------------

	@Override
	public IDbColumn[] getReferencedColumns()
	{
		return columns.toArray(EMPTY_IDBCOLUMN_ARRAY);
	}

	@Override
	public IFormInput getFormInput(Engine engine)
	{
		// Built once and then reused, so later calls return the same input with its submitted
		// values.
		if (input == null)
		{
			this.input = new GroupHierarchyInput(engine);
			this.input.setName(getToken());
			this.input.setTitle(DataModelUtils.replaceCustomLabels(getTitle(), engine.getSystemGlobals()));
		}
		return this.input;
	}

	/**
	 * @return a plain-text serialization of the filter value
	 */
	@Override
	public String getHumanReadableValue(Engine engine)
	{
		// Assumes a group has been chosen, as isFilterSpecified checks; for example, group Design
		// at depth ONE reads Design and its children.
		String groupName = getSelectedGroupName();
		assert groupName != null;
		GroupDepth depth = getSelectedGroupDepth();
		switch (depth)
		{
			case NONE:
				return groupName;

			case ONE:
				return groupName + " and its children";

			case ALL:
				return groupName + " and all descendants";
		}
		// Java requires a return after a switch on an enum even when every constant has a case, so
		// this line exists for that reason alone.
		return groupName;
	}

	/**
	 * @param dialect
	 * @param engine
	 * @return the SQL to select filtered rows for the selected group depth
	 */
	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine)
	{
		GroupDepth depth = getSelectedGroupDepth();
		switch (depth)
		{
			case ONE:
				return getChildrenSql(dialect);

			case ALL:
				return getDescendantsSql(dialect);

			// NONE lands here and selects the group alone.
			default:
				return getGroupIdSql(dialect);
		}
	}

	abstract protected String getGroupIdSql(IDatabaseDialect dialect);

	abstract protected String getChildrenSql(IDatabaseDialect dialect);

	abstract protected String getDescendantsSql(IDatabaseDialect dialect);

	/**
	 * True once the group selector holds a non-empty value; the depth is not checked because its
	 * selector always yields a depth, NONE by default.
	 */
	@Override
	public boolean isFilterSpecified()
	{
		String val = input.getGroupInput().getValue();
		return StringUtils.isNotEmpty(val);
	}

	protected GroupDepth getSelectedGroupDepth()
	{
		return input.getGroupDepthInput().getSelectedDepth();
	}

	protected String getSelectedGroupName()
	{
		return input.getGroupInput().getValueItem().getDisplayName();
	}

	/**
	 * Returns null when the chosen item's value is empty or not an integer; for example "12" gives
	 * 12, but "abc" gives null.
	 */
	protected Integer getSelectedGroupId()
	{
		String idString = input.getGroupInput().getValueItem().getValue();
		if (StringUtils.isEmpty(idString))
		{
			return null;
		}

		try
		{
			return Integer.valueOf(idString);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	//--------------------------------------------------
	// Private Members
	//--------------------------------------------------

	private GroupHierarchyInput input;

	private String group;
	private String title;

	/**
	 * getReferencedColumns copies this list; the empty-array constant only fixes the array type,
	 * so an empty list yields a zero-length array.
	 */
	private List<IDbColumn> columns = new ArrayList<IDbColumn>();

	private static final IDbColumn[] EMPTY_IDBCOLUMN_ARRAY = new IDbColumn[0];

	/**
	 * The same for every instance; getFormInput uses it as the input's name.
	 */
	private static final String UNUSED_TOKEN = "unusedToken";
}

/*
 * Carries one worksheet's comparison for GWT RPC: its name, its row and column counts, three
 * pre-rendered HTML tables and a list of Diff objects. getDiffs builds its result lazily and
 * caches it. The result is either the stored list or a list of each diff's getReverse(), chosen by
 * the reverseDiffs flag. toString replaces all three HTML tables with fixed text.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.diffs.Diff;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

public class DMWorksheetDiff implements IWorksheetDiff, IsSerializable
{
	private String name;
	private int numRows;
	private int numCols;

	private SafeHtml rowHeaderTableHtml;
	private SafeHtml colHeaderTableHtml;
	private SafeHtml tableHtml;

	private ArrayList<Diff> diffs;
	private boolean reverseDiffs;

	/**
	 * Transient, so it is not serialized; it is rebuilt on the first getDiffs call after
	 * deserialization.
	 */
	private transient ArrayList<Diff> diffsCache;

	DMWorksheetDiff(String name, int numRows, int numCols,
		SafeHtml rowHeaderTableHtml, SafeHtml colHeaderTableHtml, SafeHtml tableHtml,
		ArrayList<Diff> diffs, boolean reverseDiff)
	{
		this.name = name;
		this.numRows = numRows;
		this.numCols = numCols;

		this.rowHeaderTableHtml = rowHeaderTableHtml;
		this.colHeaderTableHtml = colHeaderTableHtml;
		this.tableHtml = tableHtml;

		this.diffs = diffs;
		this.reverseDiffs = reverseDiff;
	}

	/**
	 * No-argument constructor for GWT serialization.
	 */
	private DMWorksheetDiff()
	{
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getNumRows()
	{
		return numRows;
	}

	@Override
	public int getNumCols()
	{
		return numCols;
	}

	@Override
	public SafeHtml getRowHeaderTableHtml()
	{
		return rowHeaderTableHtml;
	}

	@Override
	public SafeHtml getColHeaderTableHtml()
	{
		return colHeaderTableHtml;
	}

	@Override
	public SafeHtml getTableHtml()
	{
		return tableHtml;
	}

	@Override
	public ArrayList<Diff> getDiffs()
	{
		// Built once; later calls return the same list instance.
		if (diffsCache == null)
		{
			if (reverseDiffs)
			{
				// For diffs [a, b] this gives [a.getReverse(), b.getReverse()]. Lists.newArrayList
				// copies the lazy transform, so getReverse runs once per diff.
				diffsCache = Lists.newArrayList(Iterables.transform(diffs, new Function<Diff, Diff>()
				{
					@Override
					public Diff apply(Diff diff)
					{
						return diff.getReverse();
					}
				}));
			}
			else
			{
				// Without reversal, the cache is the stored list itself, not a copy.
				diffsCache = diffs;
			}
		}
		return diffsCache;
	}

	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("name", name);
		builder.append("numRows", numRows);
		builder.append("numCols", numCols);
		// The HTML tables are replaced with fixed text, while the diffs are still printed.
		builder.append("rowHeaderTableHtml", "(omitted - too long and contains customer data)");
		builder.append("colHeaderTableHtml", "(omitted - too long and contains customer data)");
		builder.append("tableHtml", "(omitted - too long and contains customer data)");
		builder.append("diffs", diffs);
		builder.append("reverseDiffs", reverseDiffs);
		return builder.toString();
	}
}

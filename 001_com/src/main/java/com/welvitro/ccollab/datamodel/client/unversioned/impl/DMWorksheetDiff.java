/*
 * Holds one worksheet's comparison result as plain data: its name, its row and column counts,
 * three prerendered HTML tables and a list of diffs. Since it implements IsSerializable, GWT RPC
 * can move it between server and client. Only getDiffs does any work: when the reverse flag is
 * set, it flips each stored diff once and keeps the result.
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

import java.util.List;

public class DMWorksheetDiff implements IWorksheetDiff, IsSerializable {

	private String name;
	private int numRows;
	private int numCols;
	private SafeHtml rowHeaderTableHtml;
	private SafeHtml colHeaderTableHtml;
	private SafeHtml tableHtml;
	private List<Diff> diffs;
	private boolean reverseDiffs;
	
	/**
	 * Holds the list getDiffs last built. GWT RPC does not serialize transient fields, so a copy
	 * arriving by RPC starts with null here and rebuilds the list on its first call.
	 */
	private transient List<Diff> diffsCache;

	/**
	 * Package-private, so only code in this package builds instances; the diffs list is stored as
	 * given, not copied.
	 */
	DMWorksheetDiff(final String name, final int numRows, final int numCols, final SafeHtml rowHeaderTableHtml,
			final SafeHtml colHeaderTableHtml, final SafeHtml tableHtml, final List<Diff> diffs, final boolean reverseDiff) {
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
	 * GWT RPC needs a no-argument constructor to create the object before filling its fields.
	 */
	@SuppressWarnings("unused")
	private DMWorksheetDiff() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumRows() {
		return numRows;
	}

	@Override
	public int getNumCols() {
		return numCols;
	}

	@Override
	public SafeHtml getRowHeaderTableHtml() {
		return rowHeaderTableHtml;
	}

	@Override
	public SafeHtml getColHeaderTableHtml() {
		return colHeaderTableHtml;
	}

	@Override
	public SafeHtml getTableHtml() {
		return tableHtml;
	}

	@Override
    public List<Diff> getDiffs() {
		// The list is built on the first call and then reused, so later changes to the reverse
		// flag or to the diffs list are not reflected.
		if (diffsCache == null) {
			if (reverseDiffs) {
				// Holds a new ArrayList of each diff's getReverse(), in the original order, so the
				// stored diffs are left as they were.
				diffsCache = Lists.newArrayList(Iterables.transform(diffs, new Function<Diff, Diff>() {
					@Override
					public Diff apply(Diff diff) {
						return diff.getReverse();
					}
				}));
			} else {
				// With no reversal, the stored list itself is returned, not a copy.
				diffsCache = diffs;
			}
		}
		return diffsCache;
	}

	@Override
	public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("name", name);
        builder.append("numRows", numRows);
        builder.append("numCols", numCols);
        // These three HTML fields are replaced with fixed text rather than printed.
        builder.append("rowHeaderTableHtml", "(omitted - too long and contains customer data)");
        builder.append("colHeaderTableHtml", "(omitted - too long and contains customer data)");
        builder.append("tableHtml", "(omitted - too long and contains customer data)");
        builder.append("diffs", diffs);
        builder.append("reverseDiffs", reverseDiffs);
        return builder.toString();
	}

}

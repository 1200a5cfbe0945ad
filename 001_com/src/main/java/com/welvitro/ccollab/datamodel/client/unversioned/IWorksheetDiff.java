/*
 * Exposes a named worksheet's row and column counts, its header and body tables as SafeHtml, and
 * Diff entries.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.diffs.Diff;

import java.util.List;

public interface IWorksheetDiff
{
	String getName();
	
	int getNumRows();

	int getNumCols();
	
	SafeHtml getRowHeaderTableHtml();

	SafeHtml getColHeaderTableHtml();
	
	SafeHtml getTableHtml();

	List<Diff> getDiffs();
}

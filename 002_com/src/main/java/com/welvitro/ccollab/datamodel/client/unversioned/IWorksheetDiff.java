package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.diffs.Diff;

import java.util.ArrayList;

/**
 * Represents a difference between two versions of an Excel Worksheet.
 * 
 */
public interface IWorksheetDiff {

  // Name of Worksheet.
  public String getName();

  /**
   * Row and column counts of the sheet as diffed.
   */
  public int getNumRows();

  public int getNumCols();

  // HTML of the row header table being displayed on left-side.
  public SafeHtml getRowHeaderTableHtml();

  // HTML of the column header table being displayed at top.
  public SafeHtml getColHeaderTableHtml();

  // HTML of the table
  public SafeHtml getTableHtml();

  /**
   * Gets an array of difference opcodes. This is a list of divs or spans representing a difference.
   * These differences will be in locator order and may be scrolled to when navigated to.
   */
  public ArrayList<Diff> getDiffs();
}

package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.Map;

/**
 * The cells of a worksheet; rows and columns count from zero.
 */
public interface ICells {

	int getMaxDataRow();

	int getMaxDataColumn();

	int getCount();

	int getRowHeightPixel(int row);

	int getColumnWidthPixel(int col);

	/**
	 * @return the cell at that position, or null when there is none
	 */
	ICell checkCell(int row, int col);

	/**
	 * @return for each merged area, "row,col" of a cell mapped to "rowSpan,colSpan" for its
	 *         top-left cell and to NONE for the cells it covers
	 */
	Map<String, String> getMergedCells();
}

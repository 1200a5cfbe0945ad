package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/**
 * A loaded spreadsheet: its worksheets, by position or name.
 */
public interface IWorkbook {

	Iterable<IWorksheet> getSheets();

	/**
	 * @return the sheet of that name, or null
	 */
	IWorksheet get(String sheetName);

	/**
	 * @return the sheet at that position, or null
	 */
	IWorksheet get(int index);

	int size();
}

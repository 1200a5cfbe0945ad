package com.welvitro.html.table;

/**
 * A row that starts a new section of a list; it shows the section's title.
 */
public class DataColumnDivider extends DataColumn {
	public DataColumnDivider(String title) {
		super(title);
	}

	@Override
	public boolean isHeader() {
		return true;
	}
}

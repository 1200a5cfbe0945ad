package com.welvitro.html.table;

/**
 * A row of a DataList that holds a nested DataTable, printed under the row's title.
 */
public class DataColumnDataTable extends DataColumn {
	public DataColumnDataTable(String title) {
		super(title);
	}
}

package com.welvitro.html.table;

/**
 * A row of a DataList that holds a nested DataList, printed under its own title.
 */
public class DataColumnDataList extends DataColumn {
	public DataColumnDataList(String title) {
		super(title);
	}
}

/*
 * Right-aligned column that formats its values with the duration data type instead of the string
 * type DataColumn uses.
 */
package com.welvitro.html.table;

import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;

public class DataColumnAge extends DataColumn {
	public DataColumnAge() {
		setAlignHoriz("right");
	}

	public DataColumnAge(String title) {
		super(title);
		setAlignHoriz("right");
	}

	@Override
	public IDataType getDataType() {
		return DataTypeUtils.dataTypeDuration;
	}
}

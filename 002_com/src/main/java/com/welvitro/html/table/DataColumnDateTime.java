package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.metadata.DataTypeDateTime;
import com.welvitro.metadata.IDataType;
import com.welvitro.util.DateFormats;

import java.util.TimeZone;

/**
 * A column of dates and times, shown in the time zone of the user who reads them.
 */
public class DataColumnDateTime extends DataColumn {
	private final IDataType dataType;

	public DataColumnDateTime(String title, User user) {
		this(title, user.getTimeZone(), DateFormats.DATETIME);
	}

	public DataColumnDateTime(String title, TimeZone timeZone, DateFormats dateFormats) {
		super(title);
		this.dataType = new DataTypeDateTime(timeZone, dateFormats);
	}

	@Override
	public IDataType getDataType() {
		return dataType;
	}
}

package com.welvitro.html.table;

/**
 * A column of text that may run long, so its cells wrap.
 */
public class DataColumnFormatted extends DataColumn {
	public DataColumnFormatted() {
	}

	public DataColumnFormatted(String title) {
		super(title);
	}

	@Override
	public boolean canWrap() {
		return true;
	}
}

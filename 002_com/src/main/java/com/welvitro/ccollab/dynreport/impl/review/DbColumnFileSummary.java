/*
 * Defines a numeric report column whose value is one field of the per-review file summary
 * subquery, grouped under the fixed heading "Files".
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnFileSummary extends AbstractDbColumn {
	private final String title;
	private final String fieldName;
	
	public DbColumnFileSummary(String token, String title, String fieldName) {
		super(token, "Files", DbTableFileSummary.SINGLETON);
		this.title = title;
		this.fieldName = fieldName;
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnNumeric(this.title);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// Qualifies the field with the alias of the column's table; for example, an alias
		// file_summary and a field numLines give file_summary.numLines.
		return this.getTable().getAlias() + "." + this.fieldName;
	}

}

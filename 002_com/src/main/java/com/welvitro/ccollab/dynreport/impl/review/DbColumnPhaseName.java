/*
 * Report column for a review's phase: it selects the review table's phase id and, after the query,
 * replaces a numeric code with the phase's name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.html.table.DataColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * The phase a review is in, shown by name.
 */
public class DbColumnPhaseName extends AbstractDbColumnReview {

	public DbColumnPhaseName() {
		super("reviewPhase");
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumn("Phase");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".review_phaseid";
	}

	@Override
	public Object postProcess(Object data) {
		// Only Number values go through Phase.fromDbCode; null and any other value are returned as
		// they came.
		return data instanceof Number ? Phase.fromDbCode(((Number) data).intValue()).getName() : data;
	}
}

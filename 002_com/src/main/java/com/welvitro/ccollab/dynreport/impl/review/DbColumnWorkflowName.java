/*
 * Report column for the title of the review template a review uses, fetched by a correlated
 * subquery on the template table.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.database.DialectTable;
import com.welvitro.html.table.DataColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * The title of the review template (workflow) of a review.
 */
public class DbColumnWorkflowName extends AbstractDbColumnReview {

	public DbColumnWorkflowName() {
		super("reviewWorkflow");
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumn("Workflow");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// DialectTable supplies the dialect's table and field names for ReviewTemplate; the
		// subquery matches the template id against the review's customfieldtemplateid, and by SQL
		// rules a review with no matching template gets NULL.
		DialectTable template = new DialectTable(dialect, ReviewTemplate.class);
		return "(SELECT " + template.getField("title") + " FROM " + template.getName() + " WHERE " + template.getField("id") + " = "
				+ getTable().getAlias() + ".review_customfieldtemplateid)";
	}
}

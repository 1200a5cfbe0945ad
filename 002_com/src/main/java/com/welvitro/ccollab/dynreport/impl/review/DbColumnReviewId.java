/*
 * Reports a review's id as a numeric column read from review_id under the column's table alias. In
 * HTML, each cell is shown as a link to the review display controller that carries that id.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.Browser;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;

public class DbColumnReviewId extends AbstractDbColumnReview {
	final public static class DataColumnReviewId extends DataColumnNumeric {
		public DataColumnReviewId(String name) {
			super(name);
		}

		@Override
		public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator stringDecorator, Browser browser) {
			String reviewId = this.getContent(data);
			// The same content string is used both as the reviewid parameter and as the visible
			// link text.
			return "<a href=\"" + CollabReusable.getUrlToControllerRelative("ReviewDisplay") + "&reviewid=" + reviewId + "\">" + reviewId + "</a>";
		}
	}

	
	public DbColumnReviewId() {
		this("reviewId");
	}

	public DbColumnReviewId(String token) {
		super(token);
	}

	@Override
	public IDataColumn getDataColumn() {
		// The column is headed "ID", and the nested column type supplies the linked rendering.
		return new DataColumnReviewId("ID");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return this.getTable().getAlias() + ".review_id";
	}
}

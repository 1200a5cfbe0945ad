/*
 * Builds WHERE-clause fragments that filter reviews by group, comparing the review's group id
 * column with the selected group id from the base class. There are three variants: the group
 * alone, the group plus its direct children from the group-to-group table, and all descendants
 * from the ancestry table. The column SQL comes from the injected column, so each fragment follows
 * whatever alias that column uses.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.GroupAncestry;
import com.welvitro.ccollab.datamodel.GroupGroups;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterGroupHierarchy;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

public class DbFilterReviewGroupHierarchy extends AbstractDbFilterGroupHierarchy {
	private IDbColumn groupIdCol;
	public DbFilterReviewGroupHierarchy(String group, String title, IDbColumn groupIdCol) {
		super(group, title);
		this.groupIdCol = groupIdCol;
	}

	@Override
	protected String getChildrenSql(IDatabaseDialect dialect) {
		String groupIdCol = this.getGroupIdCol(dialect);
		DialectTable groupGroup = new DialectTable(dialect, GroupGroups.class);
		
		StringBuilder sb = new StringBuilder();
		
		String groupId = dialect.getIntegerConstant(this.getSelectedGroupId());
		
		// Covers direct children only. For group 7 this gives a.review_groupid=7 OR
		// a.review_groupid IN ( SELECT child field FROM group table WHERE parent field=7 ), with
		// field names taken from the dialect table.
		sb.append(groupIdCol) // e.g. a.review_groupid
		  .append("=")
		  .append(groupId)
		  .append(" OR ")
		  .append(groupIdCol) // e.g. a.review_groupid
		  .append(" IN (")
		  .append(" SELECT ")
		  .append(groupGroup.getField("childId"))
		  .append(" FROM ").append(groupGroup)
		  .append(" WHERE ").append(groupGroup.getField("parentId")).append("=").append(groupId)
		  .append(")");
		
		return sb.toString();
	}

	@Override
	protected String getGroupIdSql(IDatabaseDialect dialect) {
		String groupIdCol = this.getGroupIdCol(dialect);
		String groupId = dialect.getIntegerConstant(this.getSelectedGroupId());
		
		return groupIdCol + "=" + groupId;
	}

	@Override
	protected String getDescendantsSql(IDatabaseDialect dialect) {
		String groupIdCol = this.getGroupIdCol(dialect);
		DialectTable groupAncestry = new DialectTable(dialect, GroupAncestry.class);
		StringBuilder sb = new StringBuilder();

		String groupId = dialect.getIntegerConstant(this.getSelectedGroupId());
		
		// No equality term is added here, so the selected group itself matches only if the
		// ancestry table lists it as its own descendant.
		sb.append(groupIdCol) // e.g. a.review_groupid
		  .append(" IN ( ")
		  .append("SELECT ")
		  .append(groupAncestry.getField("descendantId"))
		  .append(" FROM ")
		  .append(groupAncestry)
		  .append(" WHERE ")
		  .append(groupAncestry.getField("ancestorId")).append("=").append(groupId)
		  .append(")");
		
		return sb.toString();
	}
	
	protected String getGroupIdCol(IDatabaseDialect dialect) {
		return groupIdCol.getFieldSql(dialect);
	}

}

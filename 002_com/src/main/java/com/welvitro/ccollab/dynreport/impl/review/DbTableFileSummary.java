/*
 * Builds a two-level derived table, aliased file_summary, that gives each review its file count
 * and summed line metrics. The inner query maps each review to its file paths, with the highest
 * version id of each path across the review's changelists. The outer query matches those latest
 * versions to the file metrics table and sums the results per review, joined to the review table
 * through rid.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableFileSummary implements IDbTable {
	public final static IDbTable SINGLETON = new DbTableFileSummary();
	
	private DbTableFileSummary() {
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return "file_summary";
	}

	@Override
	public boolean isSubquery() {
		return true;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		String versionTable = dialect.getNormalizedTableName("version");
		String fileMetricsTable = dialect.getNormalizedTableName("filemetrics");
		String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");
		// The join table's name used as a field prefix may differ from its table name, so both
		// forms are fetched; the prefix builds jrc.<prefix>_reviewid and
		// jrc.<prefix>_changelistid.
		String jrcFieldTable = dialect.getNormalizedTableNameForFields("joinreviewchangelist");
		
		String sqlMaxVersionId = dialect.getSqlMaxFunction("v.version_id");

		
		StringBuilder sb = null;
		
		// Join the version table to the review/changelist join table.
		// Grouping by review and file path gives a distinct set of file paths per review;
		// the maximum version id selects the latest revision of each file.
		sb = new StringBuilder();
		sb.append("( SELECT v.version_filepath path, ")
			.append(sqlMaxVersionId)
			.append(" vid, ")
			.append(" jrc.").append(jrcFieldTable).append("_reviewid rid ")
			.append(" FROM ")
			.append(versionTable).append(" v, ")
			.append(jrcTable).append(" jrc ")
			.append(" WHERE v.version_changelistid = jrc.").append(jrcFieldTable).append("_changelistid")
			.append(" GROUP BY jrc.").append(jrcFieldTable).append("_reviewid, v.version_filepath ")
			.append(")");
		String sqlLatestFileList = sb.toString();
		
		sb = new StringBuilder();
		// The inner query has one row per review and path, so COUNT(*) counts distinct files. For
		// example, a review whose changelists touch a.c twice and b.c once gives numFiles 2. A
		// latest version with no filemetrics row drops out of both the count and the sums.
		sb.append("( ") // chain a subquery
			.append("SELECT files.rid,  ") // review id column
			.append("COUNT(*) numFiles, ")
			.append("SUM( metrics.filemetrics_lines ) numLines, ")
			.append("SUM( metrics.filemetrics_linesadded ) numLinesAdded, ")
			.append("SUM( metrics.filemetrics_linesremoved ) numLinesRemoved, ")
			.append("SUM( metrics.filemetrics_linesmodified ) numLinesModified, ")
			.append("SUM(  metrics.filemetrics_linesadded + metrics.filemetrics_linesremoved + metrics.filemetrics_linesmodified ) numLinesChurn, ")
			.append("SUM( metrics.filemetrics_linesdelta ) numLinesDelta ")
			.append("FROM ")
			.append(sqlLatestFileList)
			.append(" files, ")
			.append(fileMetricsTable)
			.append(" metrics ")
			.append("WHERE ")
			.append(" metrics.filemetrics_versionid = files.vid ") // metrics of the latest version only
			
			.append(" GROUP BY ")
			.append(" files.rid") // review id grouping
			.append(")"); // end subquery
		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getAlias())
		  .append(".rid = ")
		  .append(DbTableReview.SINGLETON.getAlias())
		  .append(".review_id");
		return sb.toString();
	}
}

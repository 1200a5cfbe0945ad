/*
 * Builds an HTML data table from a dynamic report. Visible report columns become table columns,
 * and then each result row is adjusted and added. Empty file values and zero locations are shown
 * as "[Overall]", and coordinate-type locations are replaced with page-coordinate text. In
 * permissions mode a trailing review id is removed and rows the current user cannot access are
 * skipped. Column titles are passed through the system's custom label replacement.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;

public class DynQueryTable extends DataTable {

	private final SystemGlobals systemGlobals;

	public DynQueryTable(Engine engine, AbstractDynReport report, int maxRows, boolean permsProcessing, User currentUser) {

		IDatabaseDialect dialect = engine.getImplData().getStoredProcedures().getDatabaseDialect();

		systemGlobals = engine.getSystemGlobals();

		int indexOfFile = -1;
		int indexOfLocation = -1;
		int indexOfLocationType = -1;
		// The index counts every report column, invisible ones included, because it locates values
		// in the raw result row.
		int index = 0;
		for (IDbColumn column : report.getColumns()) {
			if (!(column instanceof IDbColumnInvisible)) {
				addColumn(column.getDataColumn());
				if (column == DefectDbColumnSingletons.DEFECT_FILE)
					indexOfFile = index;
				else if (column == DefectDbColumnSingletons.DEFECT_LOCATION)
					indexOfLocation = index;
				else if (column == DefectDbColumnSingletons.DEFECT_LOCATOR_TYPE)
					indexOfLocationType = index;
			}
			index++;
		}

		IQueryResultStream iter = report.getData(engine, maxRows);
		try {
			Object[] row;
			while ((row = iter.read()) != null) {
				if (indexOfFile != -1 && row[indexOfFile] == null)
					row[indexOfFile] = "[Overall]";
				// A location value of 0 is shown as "[Overall]" rather than as a number.
				if (indexOfLocation != -1 && dialect.convertSqlToInteger(row[indexOfLocation]) == 0) {
					row[indexOfLocation] = "[Overall]";
				}
				// For coordinate locators, the location value is used as a PageCoordinate id and
				// replaced with that coordinate's locator text.
				if (indexOfLocationType != -1 && indexOfLocation != -1 && LocatorType.COORDINATE.getDisplayName().equalsIgnoreCase(dialect.convertSqlToString(row[indexOfLocationType]))) {
					int lineNumber = dialect.convertSqlToInteger(row[indexOfLocation]);
					row[indexOfLocation] = getCoordinateLocator(engine, lineNumber);
				}

				// Check permissions
				if (permsProcessing) {
					// In permissions processing mode, we're expecting an extra column with the Review ID
					int numColumns = row.length;
					// The review id is expected as the last value. The row is copied without it
					// before the access check, so rows that are kept do not carry the extra value.
					numColumns--;
					Integer reviewID = dialect.convertSqlToInteger(row[numColumns]);

					// Resize the row to not contain the extra column
					Object[] newRow = new Object[numColumns];
					System.arraycopy(row, 0, newRow, 0, numColumns);
					row = newRow;

					if (!canAccessReview(currentUser, reviewID)) {
						continue;
					}

				}

				addRow(row);
			}
		} finally {
			iter.close();
		}
	}

	private String getCoordinateLocator(Engine engine, int lineNumber) {
		PageCoordinate pc = engine.loadEngineObjectById(PageCoordinate.class, lineNumber);
		if (pc != null) {
			CoordinateLocator coordinateLocator = new CoordinateLocator(pc.getPage(), pc.getX(), pc.getY(), pc.getPinNumber());
			return coordinateLocator.toString();
		} else {
			// If no coordinate record loads for the id, a fixed first-page origin text is used
			// instead.
			return "Page 1[0,0]";
		}
	}

	private boolean canAccessReview(User currentUser, Integer reviewID) {
		boolean permitted = true;
		// A review that fails to load is treated as inaccessible, the same as one whose content
		// the user cannot access.
		Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewID);
		if (review == null || !review.canAccessContent(currentUser)) {
			permitted = false;
		}
		return permitted;
	}

	@Override
	protected String getColumnTitle(IDataColumn col) {
		return DataModelUtils.replaceCustomLabels(super.getColumnTitle(col), systemGlobals);
	}
}

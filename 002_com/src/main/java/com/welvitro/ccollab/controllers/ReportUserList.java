/*
 * Supplies AbstractDynReportController with what it needs for a user list report. Columns and
 * filters both come from UserDbColumnSingletons with no custom-field metadata, and a
 * UserListReport is created to run the report. The class also overrides permsProcessing to return
 * false.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.user.UserListReport;

import java.util.ArrayList;
import java.util.List;

/**
 * The ReportUserList controller.
 */
public final class ReportUserList extends AbstractDynReportController {
	protected List<IDbColumn> getAllColumns() {
        ArrayList<IDbColumn> result = new ArrayList<IDbColumn>();
        
        // Columns are built from the engine field directly, while getAllFilters goes through
        // getEngine().
        result.addAll(UserDbColumnSingletons.getAllColumns(this.engine));
        
        return result;
	}
	
	protected List<IDbFilter> getAllFilters() {
        ArrayList<IDbFilter> result = new ArrayList<IDbFilter>();
        
        // Filters come from the same singleton class as the columns, using the current user's time
        // zone, so userCurrent must be set.
        result.addAll(UserDbColumnSingletons.getAllFilters(getEngine(), userCurrent.getTimeZone()));
        
        return result;
	}
	
	protected AbstractDynReport createDynReport() {
		return new UserListReport();
	}

	/**
	 * Returns false for the base class's permsProcessing hook, unlike the defect and review
	 * reports, which leave it unchanged.
	 */
	protected boolean permsProcessing() {
    	return false;
    }
}

/*
 * Supplies AbstractDynReportController with what it needs for a defect list report: the defect
 * columns and filters, and a DefectListReport to run. Extra columns and filters built from defect
 * custom-field metadata are added only when the system globals say metrics are collected. That
 * metadata object is created lazily and then shared by the column and filter methods for the life
 * of the controller.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.MetaDataDynReportInfo;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbFilters;
import com.welvitro.ccollab.dynreport.impl.defect.DefectListReport;

import java.util.ArrayList;
import java.util.List;

/**
 * The ReportDefectList controller.
 */
public final class ReportDefectList extends AbstractDynReportController {
	protected List<IDbColumn> getAllColumns() {
        ArrayList<IDbColumn> result = new ArrayList<IDbColumn>();
        
        // The fixed defect columns always come first; metadata columns follow them, so existing
        // column positions do not move.
        result.addAll(DefectDbColumnSingletons.getAllColumns(getEngine()));
        
        // When getCollectMetrics() is false, no metadata columns are offered. getAllFilters
        // applies the same test, so columns and filters stay in step.
        if (getEngine().getSystemGlobals().getCollectMetrics())
        	result.addAll(getDefectMetaDataInfo().getColumns());
        
        return result;
	}
	
	protected List<IDbFilter> getAllFilters() {
        ArrayList<IDbFilter> result = new ArrayList<IDbFilter>();
        
        // Date-based filters are built in the current user's time zone, so userCurrent must
        // already be set when this is called.
        result.addAll(DefectDbFilters.getDefectFilters(getEngine(), userCurrent.getTimeZone()));
        
        if (getEngine().getSystemGlobals().getCollectMetrics())
        	result.addAll(getDefectMetaDataInfo().getFilters());
        
        return result;
	}
	
	protected AbstractDynReport createDynReport() {
		return new DefectListReport();
	}
	
	/**
	 * Built once per controller with the admin field set "AdminDefectFields" and the key column
	 * "d.defect_id", then reused by both getAllColumns and getAllFilters.
	 */
	private MetaDataDynReportInfo getDefectMetaDataInfo() {
		if (metaDataInfoCache == null) {
			metaDataInfoCache = new MetaDataDynReportInfo(getEngine(), "AdminDefectFields", "d.defect_id");
		}
		
		return metaDataInfoCache;
	}

	private MetaDataDynReportInfo metaDataInfoCache = null;
}

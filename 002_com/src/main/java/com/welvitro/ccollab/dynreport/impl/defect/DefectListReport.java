/*
 * Defines the defect list report by naming its base table defect, giving it the defect table's
 * alias d, and taking its columns from the shared defect column set for the given engine.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

/**
 * The dynamic report that lists defects.
 */
public class DefectListReport extends AbstractDynReport {

	@Override
	protected String getBaseTable() {
		return "defect";
	}

	@Override
	protected String getBaseAlias() {
		return DbTableDefect.SINGLETON.getAlias();
	}

	@Override
	protected List<IDbColumn> getAllColumns(Engine engine) {
		return DefectDbColumnSingletons.getAllColumns(engine);
	}
}

/*
 * Holds a report template's stored fields with non-null defaults and fills them from optional
 * arguments, where a null argument keeps the current value.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class ReportTemplateData extends DataObjectBase<ReportTemplate, ReportTemplateData> {


	public String title = "";
	public String description = "";
	public Integer categoryId = 0;
	public String fileName = "";
	/**
	 * Stored as Engine.CHAR_Y or CHAR_N, not a Boolean; ReportTemplate.isDateFiltered treats
	 * anything but CHAR_Y as false.
	 */
	public Character dateFiltered = Engine.CHAR_N;

	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
	}

	/**
	 * For example, initialize(null, null, null, null, true) changes only dateFiltered, to CHAR_Y.
	 */
	public void initialize(String title, String description, Integer categoryId, String filePath, Boolean dateFiltered) {
		if (title != null) {
			this.title = title;
		}
		if (description != null) {
			this.description = description;
		}
		if (categoryId != null) {
			this.categoryId = categoryId;
		}
		if (filePath != null) {
			this.fileName = filePath;
		}
		if (dateFiltered != null) {
			this.dateFiltered = dateFiltered ? Engine.CHAR_Y : Engine.CHAR_N;
		}
	}

	public ReportTemplateData() {
	}
}

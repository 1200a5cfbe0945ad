/*
 * Extends review materials with changelist column widths, a file-hiding switch with a hidden-file
 * count, and a defect log keyed by integer. Unlike the other classes here it has setters, so its
 * state can change after construction. The constructor sets only the file map (through the
 * superclass), the column widths and the defect log, so allowHideFiles stays false and
 * hidedFilesCount stays 0 until their setters run. Both maps are stored by plain assignment, so
 * they are shared with the caller, not copied.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewMaterials;
import com.welvitro.util.ToStringBuilder;

import java.util.Map;

public class DMUnversionedReviewMaterials extends DMReviewMaterials implements IUnversionedReviewMaterials, IsSerializable
{
	private AbstractChangelistPresenter.ColWidths colWidths;
	private boolean allowHideFiles;
	private int hidedFilesCount;
	private Map<Integer, DMDefectLogEntry> defectLog;

	public DMUnversionedReviewMaterials(Map<String, DMScmMaterials> files, Map<Integer, DMDefectLogEntry> defectLog, AbstractChangelistPresenter.ColWidths colWidths) {
		super(files);
		this.colWidths = colWidths;
		this.defectLog = defectLog;
	}

	/**
	 * GWT RPC needs a no-argument constructor to create the object when deserializing; this one
	 * assigns nothing, so every field keeps its Java default.
	 */
	@SuppressWarnings("unused")
	private DMUnversionedReviewMaterials()
	{
	}

	@Override
	public AbstractChangelistPresenter.ColWidths getColWidths() {
		return colWidths;
	}

	@Override
	public void setColWidths(AbstractChangelistPresenter.ColWidths colWidths) {
		this.colWidths = colWidths;
	}

	@Override
	public boolean isAllowHideFiles() {
		return allowHideFiles;
	}

	@Override
	public void setAllowHideFiles(boolean allowHideFiles) {
		this.allowHideFiles = allowHideFiles;
	}

	@Override
	public int getHidedFilesCount() {
		return hidedFilesCount;
	}

	@Override
	public void setHidedFilesCount(int hidedFilesCount) {
		this.hidedFilesCount = hidedFilesCount;
	}

	public Map<Integer, DMDefectLogEntry> getDefectLog() {
		return defectLog;
	}

	public void setDefectLog(Map<Integer, DMDefectLogEntry> defectLog) {
		this.defectLog = defectLog;
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("colWidths", colWidths);
		builder.append("defectLog", defectLog);
		return builder.toString();
	}
}

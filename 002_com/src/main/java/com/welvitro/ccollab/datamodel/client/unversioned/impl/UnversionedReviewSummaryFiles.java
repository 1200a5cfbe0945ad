/*
 * Bundles SCM materials keyed by string, the defect log keyed by integer, and column widths into
 * one GWT-serializable object, filled by the public constructor and read through public fields.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.util.ToStringBuilder;

import java.util.HashMap;

@SuppressWarnings("serial")
public class UnversionedReviewSummaryFiles implements IsSerializable
{

	public HashMap<String, DMScmMaterials> materials;

	public HashMap<Integer, DMDefectLogEntry> defectLog;

	public AbstractChangelistPresenter.ColWidths colWidths;

	/**
	 * Stores the given maps and widths by reference, so later changes to the caller's maps show
	 * through here; null arguments stay null.
	 */
	public UnversionedReviewSummaryFiles(
		HashMap<String, DMScmMaterials> files,
		HashMap<Integer, DMDefectLogEntry> defectLog,
		AbstractChangelistPresenter.ColWidths colWidths)
	{
		this.materials = files;
		this.defectLog = defectLog;
		this.colWidths = colWidths;
	}

	// Needed for serialization
	@SuppressWarnings("unused")
	private UnversionedReviewSummaryFiles()
	{

	}
	
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		
		// The materials map is labelled "files", matching the constructor parameter rather than
		// the field name.
		builder.append("files", materials);
		builder.append("defectLog", defectLog);
		builder.append("colWidths", colWidths);
		
		return builder.toString();
	}
}

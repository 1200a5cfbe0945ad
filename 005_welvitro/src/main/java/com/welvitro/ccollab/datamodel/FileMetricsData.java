/*
 * Holds line-count metrics for one version and registers validators that bound every count and
 * link versionId to a VersionData record.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class FileMetricsData extends DataObjectBase
{
	@SuppressWarnings("unused")
	public FileMetricsData()
	{
	}

	public Integer versionId = 0;
	public Integer lines = 0;
	public Integer linesAdded = 0;
	public Integer linesRemoved = 0;
	public Integer linesModified = 0;
	public Integer linesDelta = 0;

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		final int maxNumLines = 9999999;

		super.getValidators(validators);
		validators.put("versionId", DataValidator.getIndexedId().setForeignKey(VersionData.class, false));

		// One validator instance is shared by the four counts, each limited to 0 through 9999999.
		final DataValidator linesValidator = new DataValidator(0, maxNumLines);
		validators.put("lines", linesValidator);
		validators.put("linesAdded", linesValidator);
		validators.put("linesRemoved", linesValidator);
		validators.put("linesModified", linesValidator);
		// linesDelta may go below zero, so its range is mirrored: -9999999 to 9999999.
		validators.put("linesDelta", new DataValidator(-maxNumLines, maxNumLines));
	}

	/**
	 * Only the version link is set here; every count keeps its default of 0.
	 */
	public void initialize(final Version version)
	{
		versionId = version.getId();
	}
}

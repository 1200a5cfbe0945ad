/*
 * Builds a client-side record of one file under review that has a local copy: its local path, plus
 * the review's defects on any of the file's real versions, each wrapped as a DMClientFileDefect.
 * getClientFiles turns a list of file histories into these records, keyed by local path. It skips
 * any history in which no version has a non-blank local path. After construction or conversion,
 * initBackReferences points each defect's file field back at this object. The scmMaterials field
 * is set from outside, by the owning DMClientScmMaterials.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
@SuppressWarnings("UnusedDeclaration")
public class DMClientFile implements IClientFile
{
	@NoToString
	DMClientScmMaterials scmMaterials;

	@Convert
	private final String localFilePath;

	@Convert
	private Map<Integer, DMClientFileDefect> defects;	// defects shown on any version of this file, keyed by defect id

	public DMClientFile(Review review, LogicalFileHistory fileHistory, String localFilePath)
	{
		this.localFilePath = localFilePath;
		// The version ids go into a set so the review is asked once for all versions, and repeated
		// ids collapse.
		Set<Integer> versionIds = new HashSet<Integer>();
		for (Version version : fileHistory.getRealVersions())
			versionIds.add(version.getId());
		List<Defect> serverDefects = review.getDefectsForVersions(versionIds);
		// Insertion order keeps defects in the order the review returned them. A repeated defect
		// id keeps its first position but takes the later object.
		this.defects = new LinkedHashMap<Integer, DMClientFileDefect>(serverDefects.size());
		for (Defect defect : serverDefects)
			defects.put(defect.getId(), new DMClientFileDefect(defect));

		// This must run after defects is filled, or each defect's getFile returns null.
		initBackReferences();
	}

	/** default constructor used when instantiating during conversion */
	private DMClientFile()
	{
		// The defects map stays null until conversion fills it, and initBackReferences needs it to
		// be non-null.
		this.localFilePath = null;
	}

	@CallAfterConvert
	private void initBackReferences()
	{
		for (DMClientFileDefect defect : defects.values())
			defect.file = this;
	}

	@Override
	public DMClientScmMaterials getScmMaterials()
	{
		return scmMaterials;
	}

	@Override
	public File getLocalFile()
	{
		// Each call creates a new File. With the null path set by the default constructor, the
		// File constructor throws NullPointerException.
		return new File(localFilePath);
	}

	@Override
	public List<DMClientFileDefect> getDefects()
	{
		// The caller gets a fresh list, so changing it leaves the map untouched.
		return new ArrayList<DMClientFileDefect>(defects.values());
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

	static Map<String, DMClientFile> getClientFiles(Review review, List<LogicalFileHistory> files)
	{
		Map<String, DMClientFile> clientFiles = new HashMap<String, DMClientFile>(files.size());
		for (LogicalFileHistory file : files)
		{
			String localFilePath = null;
			// The first real version with a non-blank path wins. For example, paths null, "" and
			// "/src/a.c" yield "/src/a.c".
			for (Version version : file.getRealVersions())
			{
				if (StringUtils.isNotBlank(version.getLocalFilePath()))
				{
					localFilePath = version.getLocalFilePath();
					break;
				}
			}
			if (StringUtils.isNotBlank(localFilePath))
				clientFiles.put(localFilePath, new DMClientFile(review, file, localFilePath));
		}
		return clientFiles;
	}
}

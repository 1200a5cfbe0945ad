/*
 * Holds one atomic changelist within a client's SCM materials: its SCM id, taken from the first
 * underlying changelist, and its client files, built by DMClientFile.getClientFiles. The
 * scmMaterials back reference is package-private, so code in this package sets it.
 * initBackReferences copies that reference into every file, and it runs after construction and
 * after conversion.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.IClientAtomicChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMClientAtomicChangelist implements IClientAtomicChangelist {
	@NoToString DMClientScmMaterials scmMaterials;
	@Convert private final String scmId;
	@Convert private Map<String, DMClientFile> clientFiles;

	public DMClientAtomicChangelist(Review review, LogicalChangelist changelist) {
		// Requires at least one underlying changelist and casts the first one to Changelist to
		// read its SCM identifier.
		scmId = ((Changelist) changelist.getChangelists().get(0)).getScmIdentifier();
		clientFiles = DMClientFile.getClientFiles(review, changelist.getFileHistories());
		initBackReferences();
	}

	private DMClientAtomicChangelist() {
		scmId = null;
	}

	/**
	 * Copies whatever scmMaterials holds at the moment this runs into every file.
	 */
	@CallAfterConvert
	private void initBackReferences() {
		for (DMClientFile file : clientFiles.values()) {
			file.scmMaterials = scmMaterials;
		}
	}
	
	public DMClientScmMaterials getScmMaterials() {
		return scmMaterials;
	}

	public String getScmId() {
		return scmId;
	}

	/**
	 * Returns a new list of the map's values, in the map's iteration order.
	 */
	public List<DMClientFile> getClientFiles() {
		return new ArrayList<DMClientFile>(clientFiles.values());
	}
	
	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}

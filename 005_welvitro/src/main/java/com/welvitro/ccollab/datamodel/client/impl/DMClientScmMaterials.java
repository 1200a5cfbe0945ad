/*
 * Gathers what a client needs to work with one SCM for a review's changelists. That is the SCM
 * system token, the connection parameters and matching patterns, the atomic changelists keyed by
 * SCM identifier, and the local files of the single rolled-up non-atomic changelist keyed by path.
 * The constructor reads SCM settings from the first changelist alone, has LogicalChangelistFactory
 * consolidate the changelists, then sorts each result by whether its first changelist is atomic.
 * initBackReferences runs at the end of construction and after conversion; it points every file
 * and atomic changelist back at this object. actionItem is set from outside, and getReviewId
 * depends on it.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.client.IClientScmMaterials;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
@SuppressWarnings("UnusedDeclaration")
public class DMClientScmMaterials implements IClientScmMaterials
{
	@NoToString
	DMClientActionItem actionItem;

	@Convert
	private final String token;
	@Convert
	private final ScmConnectionParameters serverConfig;
	@Convert
	private final ScmMatchingPatterns serverMatchingPatterns;
	@Convert
	private Map<String, DMClientFile> clientFiles;
	@Convert
	private Map<String, DMClientAtomicChangelist> atomicChangelists;

	public DMClientScmMaterials(Review review, List<Changelist> changelists)
	{
		// get the token and SCM config from the first changelist object
		Scm scm = ((Changelist)SmartBearUtils.getFirstObject(changelists)).getScm();
		// When the SCM has no system, NoneSystem.INSTANCE supplies the token.
		this.token = ((IScmSystem)ObjectUtils.defaultIfNull(scm.getScmSystem(), NoneSystem.INSTANCE)).getToken();
		this.serverConfig = ScmConnectionParameters.copy(scm.getConnectionParams());
		ScmConfig scmConfig = scm.getScmConfig();
		// Without a ScmConfig the matching patterns stay null, and getServerMatchingPatterns then
		// returns null.
		if (scmConfig != null)
			this.serverMatchingPatterns = ScmMatchingPatterns.copy(scmConfig.getScmMatchingPatterns());
		else
			this.serverMatchingPatterns = null;

		// The loop below accepts at most one non-atomic logical changelist from this consolidation
		// and throws if it finds a second.
		Collection<LogicalChangelist> logicalChangelists = new LogicalChangelistFactory().createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC, changelists);
		this.atomicChangelists = new LinkedHashMap<String, DMClientAtomicChangelist>(logicalChangelists.size());
		LogicalChangelist rolledUpNonAtomicChangelist = null;
		for (LogicalChangelist logicalChangelist : logicalChangelists)
		{
			// Only the first underlying changelist decides whether the whole logical changelist
			// counts as atomic. A logical changelist with no changelists would make get(0) throw
			// IndexOutOfBoundsException.
			Changelist changelist = (Changelist)logicalChangelist.getChangelists().get(0);
			if (changelist.isAtomic())
				atomicChangelists.put(changelist.getScmIdentifier(), new DMClientAtomicChangelist(review, logicalChangelist));
			else
			{
				if (rolledUpNonAtomicChangelist != null)
					throw new RuntimeException("More than one rolled-up non-atomic changelist found");
				rolledUpNonAtomicChangelist = logicalChangelist;
			}
		}
		// With no non-atomic changelist, clientFiles is an empty immutable map. Files are then
		// reached only through the atomic changelists.
		if (rolledUpNonAtomicChangelist == null)
			this.clientFiles = Collections.emptyMap();
		else
			this.clientFiles = DMClientFile.getClientFiles(review, rolledUpNonAtomicChangelist.getFileHistories());

		// This must run after both maps are filled, so that every file and changelist gets the
		// back-reference.
		initBackReferences();
	}

	/**
	 * default constructor used when instantiating during conversion
	 */
	private DMClientScmMaterials()
	{
		this.token = null;
		this.serverConfig = null;
		this.serverMatchingPatterns = null;
	}

	@CallAfterConvert
	private void initBackReferences()
	{
		for (DMClientFile file : clientFiles.values())
			file.scmMaterials = this;
		for (DMClientAtomicChangelist changelist : atomicChangelists.values())
		{
			changelist.scmMaterials = this;
			// Files inside atomic changelists get the back-reference too, so getScmMaterials works
			// for them as well as for top-level files.
			for (DMClientFile file : changelist.getClientFiles())
				file.scmMaterials = this;
		}
	}

	@Override
	public DMClientActionItem getActionItem()
	{
		return actionItem;
	}

	@Override
	public int getReviewId()
	{
		// Neither constructor sets actionItem, so this throws NullPointerException until the owner
		// assigns it.
		return actionItem.getReviewId();
	}

	@Override
	public String getToken()
	{
		return token;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration()
	{
		return serverConfig;
	}

	@Override
	public IScmServer.IScmMatchingPatterns getServerMatchingPatterns()
	{
		return serverMatchingPatterns;
	}

	@Override
	public List<DMClientFile> getClientFiles()
	{
		// Both list getters return fresh lists, so changing them leaves the maps untouched.
		return new ArrayList<DMClientFile>(clientFiles.values());
	}

	@Override
	public List<DMClientAtomicChangelist> getClientAtomicChangelists()
	{
		return new ArrayList<DMClientAtomicChangelist>(atomicChangelists.values());
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}

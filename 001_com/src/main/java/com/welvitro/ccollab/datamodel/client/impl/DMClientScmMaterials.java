/*
 * Groups the SCM materials for one action item: a token, server connection parameters, matching
 * patterns, loose client files and atomic changelists, each held in a map keyed by string.
 * initBackReferences wires the whole tree. It records the owning action item, then makes this
 * object the owner of every loose file, every changelist and every file inside each changelist.
 * getReviewId delegates to the action item and so works only after that wiring.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientScmMaterials;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

@Convertible
public class DMClientScmMaterials implements IClientScmMaterials, IsSerializable
{
	/**
	 * Transient, so it is null after deserialization until DMClientActionItem.initAfterDeserialize
	 * calls initBackReferences.
	 */
	@GwtTransient private DMClientActionItem actionItem;

	@Convert private String token;
	@Convert private ScmConnectionParameters serverConfig;
	@Convert private ScmMatchingPatterns serverMatchingPatterns;
	@Convert private HashMap<String, DMClientFile> clientFiles;
	@Convert private HashMap<String, DMClientAtomicChangelist> atomicChangelists;

	public DMClientScmMaterials(String token, ScmConnectionParameters serverConfig,
			ScmMatchingPatterns serverMatchingPatterns, HashMap<String, DMClientFile> clientFiles,
			HashMap<String, DMClientAtomicChangelist> atomicChangelists)
	{
		this.token = token;
		this.serverConfig = serverConfig;
		this.serverMatchingPatterns = serverMatchingPatterns;
		this.clientFiles = clientFiles;
		this.atomicChangelists = atomicChangelists;
	}

	@SuppressWarnings("unused")
	private DMClientScmMaterials() { }

	protected void initBackReferences(DMClientActionItem actionItem)
	{
		this.actionItem = actionItem;
		// Both maps must be non-null here, or this throws NullPointerException.
		for (DMClientFile file : clientFiles.values())
			file.initBackReferences(this);
		for (DMClientAtomicChangelist changelist : atomicChangelists.values())
		{
			changelist.initBackReferences(this);
			// Changelist files receive the same owner as loose files, so getScmMaterials returns
			// this object for both kinds.
			for (DMClientFile file : changelist.getClientFiles())
				file.initBackReferences(this);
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
		// Throws NullPointerException while actionItem has not been set.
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
	public IScmMatchingPatterns getServerMatchingPatterns()
	{
		return serverMatchingPatterns;
	}

	@Override
	public ArrayList<DMClientFile> getClientFiles()
	{
		// Returns a copy of the values, so callers cannot change the map through it.
		return new ArrayList<>(clientFiles.values());
	}

	@Override
	public ArrayList<DMClientAtomicChangelist> getClientAtomicChangelists()
	{
		return new ArrayList<>(atomicChangelists.values());
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("token", token);
		builder.append("serverConfig", serverConfig);
		builder.append("serverMatchingPatterns", serverMatchingPatterns);
		builder.append("clientFiles", clientFiles);
		builder.append("atomicChangelists", atomicChangelists);
		return builder.toString();
	}
}

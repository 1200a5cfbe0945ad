/*
 * Represents one SCM changelist, identified by scmId, together with its client files keyed by
 * string. The owning materials reference is not sent over GWT RPC.
 * DMClientScmMaterials.initBackReferences sets it, and the same call passes that owner down to
 * every file in the changelist.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientAtomicChangelist;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

@Convertible
public class DMClientAtomicChangelist implements IClientAtomicChangelist, IsSerializable
{
	/**
	 * Null until initBackReferences runs.
	 */
	@GwtTransient private DMClientScmMaterials scmMaterials;
	
	@Convert private String scmId;
	@Convert private HashMap<String, DMClientFile> clientFiles;

	public DMClientAtomicChangelist(String scmId, HashMap<String, DMClientFile> clientFiles)
	{
		this.scmId = scmId;
		this.clientFiles = clientFiles;
	}

	@SuppressWarnings("unused")
	private DMClientAtomicChangelist() { }

	protected void initBackReferences(DMClientScmMaterials scmMaterials)
	{
		this.scmMaterials = scmMaterials;
		// Files are given the materials object rather than this changelist, so a file's owner is
		// the same whether it is loose or part of a changelist.
		for (DMClientFile file : clientFiles.values())
			file.initBackReferences(scmMaterials);
	}

	@Override
	public DMClientScmMaterials getScmMaterials()
	{
		return scmMaterials;
	}

	@Override
	public String getScmId()
	{
		return scmId;
	}

	@Override
	public ArrayList<DMClientFile> getClientFiles()
	{
		// Returns a fresh list built from the map values, in HashMap order.
		return new ArrayList<>(clientFiles.values());
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("scmId", scmId);
		builder.append("clientFiles", clientFiles);
		return builder.toString();
	}
}

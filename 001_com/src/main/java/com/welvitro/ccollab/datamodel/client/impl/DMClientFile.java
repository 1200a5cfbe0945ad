/*
 * Pairs a local file path with the defects recorded against it. initBackReferences records the
 * owning SCM materials and points each defect back at this file, so a defect's getFile returns
 * null until that call has run. Only copies of the defect collection are handed out.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@Convertible
public class DMClientFile implements IClientFile, IsSerializable
{
	/**
	 * Not sent over GWT RPC; set by initBackReferences.
	 */
	@GwtTransient private DMClientScmMaterials scmMaterials;

	@Convert private String localFilePath;
	/**
	 * Must be non-null for initBackReferences and getDefects; only the values are exposed.
	 */
	@Convert private HashMap<Integer, DMClientFileDefect> defects;

	public DMClientFile(String localFilePath, HashMap<Integer, DMClientFileDefect> defects)
	{
		this.localFilePath = localFilePath;
		this.defects = defects;
	}

	@SuppressWarnings("unused")
	private DMClientFile()
	{
		localFilePath = null;
	}

	protected void initBackReferences(DMClientScmMaterials scmMaterials)
	{
		this.scmMaterials = scmMaterials;
		for (DMClientFileDefect defect : defects.values())
			defect.initBackReference(this);
	}

	@Override
	public DMClientScmMaterials getScmMaterials()
	{
		return scmMaterials;
	}

	@Override
	public File getLocalFile()
	{
		// Creates a new File on each call; a relative path resolves against the working directory,
		// and a null path throws NullPointerException.
		return new File(localFilePath);
	}

	@Override
	public ArrayList<DMClientFileDefect> getDefects()
	{
		// Returns a fresh list of the map values, in HashMap order.
		return new ArrayList<>(defects.values());
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("localFilePath", localFilePath);
		builder.append("defects", defects);
		return builder.toString();
	}
}

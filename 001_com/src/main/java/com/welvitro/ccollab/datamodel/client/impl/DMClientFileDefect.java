/*
 * Carries one defect as the client sees it: its id, origin version id and content MD5, origin
 * locator, text and state. It also keeps a transient link to the DMClientFile that holds it, which
 * DMClientFile.initBackReferences sets. No setters exist, so every value except that link is fixed
 * once the defect has been constructed or deserialized.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import com.welvitro.ccollab.datamodel.client.IClientFileDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

@Convertible
public class DMClientFileDefect implements IClientFileDefect, IsSerializable
{
	/**
	 * Null until initBackReference runs, and skipped by GWT RPC.
	 */
	@GwtTransient private DMClientFile file;

	@Convert private int defectId;
	@Convert private int originVersionId;
	/**
	 * Stored exactly as given; nothing here checks its format.
	 */
	@Convert private String originVersionContentMd5;
	@Convert private ILocator originLocator;
	@Convert private String text;
	@Convert private DefectState state;

	public DMClientFileDefect(int defectId, int originVersionId, String originVersionContentMd5,
	                          ILocator originLocator, String text, DefectState state)
	{
		this.defectId = defectId;
		this.originVersionId = originVersionId;
		this.originVersionContentMd5 = originVersionContentMd5;
		this.originLocator = originLocator;
		this.text = text;
		this.state = state;
	}

	@SuppressWarnings("unused")
	private DMClientFileDefect()
	{
		// The same values Java would assign by default; deserialization then fills in the real
		// ones.
		defectId = 0;
		originVersionId = 0;
		originVersionContentMd5 = null;
	}

	protected void initBackReference(DMClientFile file)
	{
		this.file = file;
	}

	/**
	 * Returns the boxed defectId, so two instances for the same defect give equal tokens, for
	 * example both yield Integer 42 for defect 42.
	 */
	public Object getIdentityToken()
	{
		return defectId;
	}

	@Override
	public int getDefectId()
	{
		return defectId;
	}

	@Override
	public IClientFile getFile()
	{
		return file;
	}

	/**
	 * Boxes the int field, so the result is never null.
	 */
	@Override
	public Integer getOriginVersionId()
	{
		return originVersionId;
	}

	@Override
	public String getOriginVersionContentMD5()
	{
		return originVersionContentMd5;
	}

	@Override
	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public DefectState getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("defectId", defectId);
		builder.append("originVersionId", originVersionId);
		builder.append("originVersionContentMd5", originVersionContentMd5);
		builder.append("originLocator", originLocator);
		builder.append("text", text);
		builder.append("state", state);
		return builder.toString();
	}
}

/*
 * Holds a client-side copy of one review defect. It keeps the defect id, the id and content MD5 of
 * the version the defect was raised on, and the defect's locator, text and state. The public
 * constructor reads all of these once from the server Defect. The file field is left unset here;
 * the owning DMClientFile fills it in its initBackReferences. clone gives a shallow copy, and
 * getIdentityToken reports the defect id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.DefectState;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import com.welvitro.ccollab.datamodel.client.IClientFileDefect;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
@SuppressWarnings("UnusedDeclaration")
public class DMClientFileDefect implements IClientFileDefect
{
	@NoToString
	DMClientFile file;

	@Convert
	private final int defectId;
	@Convert
	private final int originVersionId;
	@Convert
	private final String originVersionContentMd5;
	@Convert
	private ILocator originLocator;
	@Convert
	private String text;
	@Convert
	private DefectState state;

	public DMClientFileDefect(Defect defect)
	{
		defectId = defect.getId();
		// The defect must have a version, because its id and MD5 are read directly with no null
		// check.
		final Version version = defect.getVersion();
		originVersionId = version.getId();
		originVersionContentMd5 = version.getContentMD5();
		originLocator = defect.getLocator();
		text = defect.getText();
		state = defect.getState();
	}

	/**
	 * default constructor used when instantiating during conversion
	 */
	private DMClientFileDefect()
	{
		// Every constructor must give the final fields a value. Locator, text and state stay null
		// until conversion fills them.
		defectId = 0;
		originVersionId = 0;
		originVersionContentMd5 = null;
	}

	@Override
	public DMClientFileDefect clone()
	{
		try
		{
			// super.clone copies fields shallowly, so the clone shares originLocator and the file
			// back-reference with this object.
			return (DMClientFileDefect)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The checked exception is rethrown unchecked, with the original kept as its cause.
			throw new RuntimeException("Could not clone " + getClass().getSimpleName(), e);
		}
	}

	@Override
	public Object getIdentityToken()
	{
		// The int is boxed to an Integer, so two defects with the same id give equal tokens.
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

	@Override
	public int getOriginVersionId()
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
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}

/*
 * Wraps a ClearCase CM API file so that its version, checked-out flag, comment, creation date and
 * creator are fetched together in one property read and then served from the cached proxy.
 * fromFile resolves a local path through the provider and reads the properties at once. As a
 * result, a path outside a web view fails there rather than in a later getter.
 */
package com.welvitro.scm.impl.clearcase;

import com.ibm.rational.wvcm.stp.cc.CcFile;
import com.ibm.rational.wvcm.stp.cc.CcProvider;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file of a ClearCase web view, read through the remote client.
 */
public class CcrcFile extends CcrcResourceProxy<CcFile>
{
	private CcrcFile(CcFile file)
	{
		super(file);
	}

	/**
	 * The file at the local path.
	 *
	 * @throws ScmCommunicationException if the path is not in a web view of the provider
	 */
	public static CcrcFile fromFile(CcProvider provider, File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			CcrcFile result = new CcrcFile(provider.ccFile(file));
			// This read makes the lookup fail early and fills the cache that the getters use.
			result.getProxy(monitor);
			return result;
		} catch (WvcmException e) {
			throw new ScmCommunicationException("Not a ClearCase web view file: " + file + " (" + e.getMessage() + ")", e);
		}
	}

	@Override
	public PropertyRequestItem.PropertyRequest getPropertyRequest()
	{
		return new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] { CcFile.VERSION, CcFile.IS_CHECKED_OUT, CcFile.COMMENT,
				CcFile.CREATION_DATE, CcFile.CREATOR_LOGIN_NAME });
	}

	public CcrcVersion getVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			// A WvcmException from the API is wrapped as a communication error, so callers handle
			// only one exception type.
			return new CcrcVersion(getProxy(monitor).getVersion());
		} catch (WvcmException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public boolean isCheckedOut(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			return getProxy(monitor).getIsCheckedOut();
		} catch (WvcmException e) {
			throw new ScmCommunicationException(e);
		}
	}
}

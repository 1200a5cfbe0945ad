/*
 * Wraps a CcVersion in CcrcResourceProxy so that callers get plain results and
 * ScmCommunicationException in place of WvcmException. The accessors read from the object returned
 * by getProxy(monitor). getContent downloads the version into a temp file, reads at most
 * maxContentSize bytes back and removes the file again.
 */
package com.welvitro.scm.impl.clearcase;

import com.ibm.rational.wvcm.stp.cc.CcVersion;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CcrcVersion extends CcrcResourceProxy<CcVersion>
{
	public CcrcVersion(CcVersion ccVersion)
	{
		super(ccVersion);
	}

	@Override
	public PropertyRequestItem.PropertyRequest getPropertyRequest()
	{
		// These are the version properties the proxy requests, including the predecessor that
		// getPredecessor reads.
		return new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] { CcVersion.CREATION_DATE, CcVersion.VERSION_NAME, CcVersion.PREDECESSOR,
				CcVersion.COMMENT, CcVersion.CREATOR_DISPLAY_NAME, CcVersion.CREATOR_LOGIN_NAME });
	}

	public String getVersionName(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try
		{
			return getProxy(monitor).getVersionName();
		}
		catch( WvcmException e )
		{
			throw new ScmCommunicationException(e);
		}
	}

	public CcVersion getPredecessor(IProgressMonitor monitor) throws ScmCommunicationException
	{
		try
		{
			// CcrcScmVersion.getHistory treats a null result as meaning there is no predecessor.
			return getProxy(monitor).getPredecessor();
		}
		catch( WvcmException e )
		{
			throw new ScmCommunicationException(e);
		}
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		FileOutputStream tempStream = null;
		File tempFile = null;
		try
		{
			// There are three units of work: creating the temp file, downloading the content and
			// reading it back through a sub-monitor.
			monitor.beginTask("Loading content of version", 3);

			tempFile = PathUtils.createTempFile("ccrc-", ".tmp");
			monitor.worked(1);

			tempStream = new FileOutputStream(tempFile);
			getProxy(monitor).doReadContent(tempStream, null);
			monitor.worked(1);

			// Streams.readFile caps the returned bytes with maxContentSize.
			byte[] content = Streams.readFile(tempFile, maxContentSize, new SubProgressMonitor(monitor, 1));
			monitor.done();

			return content;
		}
		catch( IOException e )
		{
			throw new ScmCommunicationException(e);
		}
		catch( WvcmException e )
		{
			throw new ScmCommunicationException(e);
		}
		finally
		{
			// This runs on success and on failure, and it closes the stream before the file is
			// deleted.
			IOUtils.closeQuietly(tempStream); // also OK if null
			FileUtils.deleteQuietly(tempFile); // also OK if null
		}
	}
}

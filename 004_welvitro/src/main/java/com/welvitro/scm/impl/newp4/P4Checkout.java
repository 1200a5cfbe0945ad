package com.welvitro.scm.impl.newp4;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.perforce.CommandReadLink;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class P4Checkout implements IScmLocalCheckout
{

	private P4Fstat fstat;

	private P4ClientConf conf;
	private IP4Conn conn;
	private String client;
	private String changeId;

	private boolean baseCalculated = false;
	private P4Version base;

	public P4Checkout(P4Fstat aFstat, String changeId, String client,
					  P4ClientConf conf, IP4Conn conn)
	{

		fstat = aFstat;
		this.changeId = changeId;
		this.client = client;
		this.conf = conf;
		this.conn = conn;

	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return conf;
	}

	public File getLocalPath()
	{
		// fstat keeps the escaped paths that p4 commands take; the local path is unescaped here
		return new File(replaceASCIISymbolsToTextSymbols(fstat.clientFile));
	}

	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// deleted files have no local content
		if (P4Fstat.Action.DELETE == fstat.action || P4Fstat.Action.MOVE_DELETE == fstat.action)
			return null;

		// outside Windows, symlinks are read through CommandReadLink
		if (!SystemUtils.IS_OS_WINDOWS && "symlink".equals(fstat.type)) {
			// getLocalPath() is called here so the path is unescaped before it is read.
			return CommandReadLink.readSymlinkAsBytes(getLocalPath(), monitor);
		}

		return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	}

	public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return replaceASCIISymbolsToTextSymbols(fstat.depotFile);
	}

	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return ObjectUtils.toString(fstat.haveRev);
	}

	public P4Version getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The flag caches a null base too, so the lookup runs at most once.
		if (baseCalculated)
			return base;
		setBase(P4Utils.getBaseVersion(conf, conn, changeId, client, fstat, true, P4Utils.ActionToCheck.OPEN_ACTION, null, monitor));
		return base;
	}

	private void setBase(P4Version aBase)
	{
		base = aBase;
		// caches the base; the flag is needed because the base may legitimately be null
		baseCalculated = true;
	}

	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException
	{

		SubMonitor progress = SubMonitor.convert(monitor, 10);
		IScmCommitInfo.State state = P4Utils.getState(conf, conn, changeId, client, fstat, P4Utils.ActionToCheck.OPEN_ACTION);
		progress.worked(10);
		return state;

	}

	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// no check is made; the file is always reported as modified
		return true;
	}

	/**
	 * @param path string having perforce ascii symbols
	 * @return string with text symbols instead of perforce ascii symbols
	 */

	private String replaceASCIISymbolsToTextSymbols(String path){
		Map<String,String> replaceMap = new HashMap<String,String>();
		replaceMap.put("%40","@");
		replaceMap.put("%23","#");
		// In a replaceAll replacement string "\\*" yields a literal "*".
		replaceMap.put("%2A","\\*");
		replaceMap.put("%25","%");

		for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
			path = path.replaceAll(entry.getKey(), entry.getValue());
		}

		return path;
	}
}

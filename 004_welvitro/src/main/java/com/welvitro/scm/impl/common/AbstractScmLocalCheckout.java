/*
 * Holds a local file and its client configuration and lazily fetches five checkout properties
 * through abstract load methods, caching each result. Each property keeps a value field and a
 * loaded flag. The first constructor leaves every flag false so each getter calls its loader once.
 * The second marks everything loaded, so no loader is ever called. Because the flag, not the
 * value, records loading, a null or false result is cached too and is not fetched again.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractScmLocalCheckout implements IScmLocalCheckout {
	/**
	 * Defers every property, so each one costs a load call on first access.
	 */
	public AbstractScmLocalCheckout(IScmClientConfiguration clientConfig, File localPath) {
		super();
		
		this.clientConfig = clientConfig;
		this.localPath = localPath;
		
		this.depotPath = null;
		loadedDepotPath = false;
		this.localVersionName = null;
		loadedLocalVersionName = false;
		this.modified = false;
		loadedModified = false;
		this.state = null;
		loadedState = false;
		this.baseVersion = null;
		loadedBaseVersion = false;
	}
	
	/**
	 * serverPath becomes the depot path. Every flag is set to true, so the values given here,
	 * including nulls, are returned as they are.
	 */
	public AbstractScmLocalCheckout(IScmClientConfiguration clientConfig,
			File localPath, String serverPath, String localVersionName,
			IScmCommitInfo.State state, boolean modified, IScmVersion baseVersion) {
		super();
		
		this.clientConfig = clientConfig;
		this.localPath = localPath;

		this.localVersionName = localVersionName;
		
		this.depotPath = serverPath;
		loadedDepotPath = true;
		loadedLocalVersionName = true;
		this.state = state;
		loadedState = true;
		this.modified = modified;
		loadedModified = true;
		this.baseVersion = baseVersion;
		loadedBaseVersion = true;
	}
	
	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}
	private final IScmClientConfiguration clientConfig;
	
	public final File getLocalPath() {
		return localPath;
	}
	private final File localPath;

	/**
	 * Returns null when the file is missing, so callers must handle a null array as well as
	 * content cut to maxContentSize.
	 */
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// A deleted file has no local content.
		if (!getLocalPath().exists())
			return null;
		return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	}

	public abstract String loadDepotPath(IProgressMonitor monitor) throws ScmCommunicationException;
	
	/**
	 * Calls loadDepotPath at most once per instance, for example when it returns null the null is
	 * kept and returned on later calls. The same pattern holds for the four getters below.
	 */
	public final String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!loadedDepotPath) {
			depotPath = loadDepotPath(monitor);
			loadedDepotPath = true;
		}
		return depotPath;
	}

	private String depotPath;
	private boolean loadedDepotPath;

	public abstract String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException;
	
	public final String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!loadedLocalVersionName) {
			localVersionName = loadLocalVersionName(monitor);
			loadedLocalVersionName = true;
		}
		return localVersionName;
	}
	private String localVersionName;
	private boolean loadedLocalVersionName;

	public abstract IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException;
	
	public final IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!loadedBaseVersion) {
			baseVersion = loadBaseVersion(monitor);
			loadedBaseVersion = true;
		}
		return baseVersion;
	}
	private IScmVersion baseVersion;
	private boolean loadedBaseVersion;

	public abstract IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException; 
	
	public final IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!loadedState) {
			state = loadState(monitor);
			loadedState = true;
		}
		return state;
	}
	private IScmCommitInfo.State state;
	private boolean loadedState;

	public abstract boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Only the first call reaches loadModified. Later calls return the cached flag or whatever
	 * setLocallyModified stored after that.
	 */
	public final boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!loadedModified) {		
			modified = loadModified(monitor);
			loadedModified = true;
		}
		return modified;
	}
	
	/**
	 * Leaves loadedModified untouched. A value set before the first isLocallyModified call is
	 * therefore overwritten by loadModified, while one set afterwards replaces the cached result.
	 */
	public void setLocallyModified(boolean modified) {
		this.modified = modified;
	}
	
	private boolean modified;
	private boolean loadedModified;
}

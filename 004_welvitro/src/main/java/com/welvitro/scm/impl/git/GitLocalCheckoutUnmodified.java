/*
 * Stands for a work-tree file taken to be unchanged, answering the local checkout interface
 * without running git. Depot path, version name and base version all come from the one GitVersion
 * given at construction, and content is read from the file on disk. The state is always CONTROLLED
 * and isLocallyModified always false. The monitors are ignored except when reading content.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file of the work tree that has no changes: its base is the version of the last commit that
 * touched it, and its content is read from the file.
 */
public class GitLocalCheckoutUnmodified implements IScmLocalCheckout {
  /**
   * Returned as given; none of the other methods use it.
   */
  private final GitClientConfiguration clientConfig;
  private final GitVersion base;
  private final File path;

  public GitLocalCheckoutUnmodified(GitClientConfiguration clientConfig, GitVersion base, File path) {
    this.clientConfig = clientConfig;
    this.base = base;
    this.path = path;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return clientConfig;
  }

  @Override
  public File getLocalPath() {
    return path;
  }

  @Override
  public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
    // Reads the file on disk, not the committed object, passing the size limit and the monitor on.
    return ScmUtils.getFileContent(path, maxContentSize, monitor);
  }

  @Override
  public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
    // No git call: the base version already carries the depot path.
    return base.getDepotPath();
  }

  @Override
  public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
    return base.getVersion();
  }

  @Override
  public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
    return base;
  }

  @Override
  public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
    // A fixed answer, not checked against the work tree; the same holds for isLocallyModified.
    return IScmCommitInfo.State.CONTROLLED;
  }

  @Override
  public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
    return false;
  }
}

/*
 * Presents an AccuRev version paired with a local file as a local checkout. The depot path, base
 * version and client configuration all come from the wrapped AccuRevVersion, and the content is
 * read from the file through ScmUtils. The state is derived from the status code of the version's
 * element via AccuRevStatus.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

final class AccuRevLocalCheckout implements IScmLocalCheckout
{
  private final File file;
  private final AccuRevVersion version;

  public AccuRevLocalCheckout(AccuRevVersion serverPath, File file)
  {
    this.file = file;
    this.version = serverPath;
  }

  public AccuRevClientConfiguration getClientConfiguration()
  {
    return this.version.getClientConfiguration();
  }

  public String toString()
  {
    return version.getDepotPath() + " mapped to " + getLocalPath();
  }

  public File getLocalPath()
  {
    return file;
  }

  public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
  {
    return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
  }

  public String getDepotPath(IProgressMonitor monitor)
  {
    return version.getDepotPath();
  }

  /**
   * No local version name is tracked, so null is returned.
   */
  public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException
  {
    return null;
  }

  public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException
  {
    return version;
  }

  public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException
  {
    return AccuRevStatus.getFileRevisionStateFromStatus(version.getElement().getStatus());
  }

  /**
   * Returns true unconditionally, without comparing the file against the version.
   */
  public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException
  {
    return true;
  }
}

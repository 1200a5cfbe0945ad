/*
 * Describes one version of an SCM item through its depot path, version strings, owning client
 * configuration and whether it is local. Commit info, content and history are fetched through
 * calls that take a progress monitor and may throw a communication exception.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents an immutable version snapshot of an item in an SCM.
 *
 */
public interface IScmVersion {
  public IScmClientConfiguration getClientConfiguration();

  public String getDepotPath();

  public String getVersion();

  public String getFullyQualifiedVersion();

  @Deprecated
  public File getLocalPath();

  boolean isLocalVersion();

  public IScmCommitInfo getCommitInfo(IProgressMonitor progress) throws ScmCommunicationException;

  public byte[] getContent(int maximumSize, IProgressMonitor progress) throws ScmCommunicationException;

  public List<IScmVersion> getHistory(int limit, IProgressMonitor progress) throws ScmCommunicationException;
}

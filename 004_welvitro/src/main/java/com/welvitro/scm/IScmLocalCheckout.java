/*
 * Represents one file in a local working copy, tied to the client configuration that owns it.
 * Every accessor apart from the configuration and path takes a progress monitor and may fail with
 * a communication exception.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IScmLocalCheckout {
  IScmClientConfiguration getClientConfiguration();

  File getLocalPath();

  byte[] getLocalContent(int maximumSize, IProgressMonitor progress) throws ScmCommunicationException;

  String getDepotPath(IProgressMonitor progress) throws ScmCommunicationException;

  String getLocalVersionName(IProgressMonitor progress) throws ScmCommunicationException;

  IScmVersion getBaseVersion(IProgressMonitor progress) throws ScmCommunicationException;

  IScmCommitInfo.State getState(IProgressMonitor progress) throws ScmCommunicationException;

  /**
   * Does the IScmLocalCheckout copy differ from the
   * base IScmVersion version?
   */
  boolean isLocallyModified(IProgressMonitor progress) throws ScmCommunicationException;
}

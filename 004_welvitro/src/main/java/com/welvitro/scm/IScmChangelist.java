package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A changelist represents a collection of files that need to be reviewed together.
 * Different data sources have different ways to represent this. In the case of the command line, it is whatever
 * the user selects as a changelist. That could be pending, submitted, or local changes.
 *
 */
public interface IScmChangelist extends Comparable {
  public IScmClientConfiguration getClientConfiguration();

  public String getId();

  public IScmCommitInfo getCommitInfo();

  /**
   * Is the changelist represented by the object atomic at the SCM level?
   *
   * @return true if it is atomic, false otherwise
   */
  public boolean isAtomic();

  /**
   * The class comment lists pending, submitted and local changes as possible kinds.
   */
  public boolean isPending();

  /**
   * Throws ScmAccessControlException when userName lacks the required rights.
   */
  public void checkAccessPermission(String userName, IProgressMonitor progress) throws ScmCommunicationException,
          ScmAccessControlException;

  /**
   * These calls may contact the SCM, hence the monitor and ScmCommunicationException.
   */
  public List<IScmVersion> getVersions(IProgressMonitor progress) throws ScmCommunicationException;

  public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor progress) throws ScmCommunicationException;

  /**
   * Unlike the list getters above, this takes no monitor and throws no checked exception.
   */
  public List<String> getChangelistLog();
}

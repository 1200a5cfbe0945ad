/*
 * Holds a changelist's identifier, its pending and atomic flags, and the client configuration it
 * belongs to. Each is a plain field, filled in through a setter and read back through the matching
 * IScmChangelist getter. Until a setter runs, its getter returns the field default: null for the
 * id and configuration, false for the flags.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmChangelistProxy implements IScmChangelist {

  /**
   * Set by setId and returned by getId; it stays null until setId is called.
   */
  private String changelistId;

  private boolean pending;

  private boolean atomic;

  /**
   * Set by setClientConfiguration and read only by getClientConfiguration.
   */
  private IScmClientConfiguration configuration;

  public int compareTo(Object o) {
      return 0;
   }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return configuration;
  }

  public void setClientConfiguration(IScmClientConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String getId() {
    return changelistId;
  }

  @Override
  public IScmCommitInfo getCommitInfo() {
    return null;
  }

  @Override
  public boolean isAtomic() {
    return atomic;
  }

  public void setAtomic(boolean value) {
    atomic = value;
  }

  @Override
  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean value) {
    pending = value;
  }

  @Override
  public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException,
      ScmAccessControlException {
  }

  @Override
  public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public List<String> getChangelistLog() {
    return null;
  }

  public void setId(String id) {
    this.changelistId = id;
  }
}

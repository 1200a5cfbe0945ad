/*
 * Carries an SCM system and a connection-parameter object, both set from outside and handed back
 * through IScmClientConfiguration. getServerConfiguration ignores its checkout, version and
 * changelist arguments. It returns whatever setServerConfiguration last stored, so one parameter
 * set answers for every file, version and change it is asked about. The SCM system is likewise
 * only stored by setScmSystem and returned by getScmSystem.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmClientConfigurationProxy implements IScmClientConfiguration {

  /**
   * Returned by getScmSystem; it stays null until setScmSystem is called.
   */
  private IScmSystem scmSystem;
  /**
   * Returned unchanged by getServerConfiguration; it stays null until setServerConfiguration is
   * called.
   */
  private IScmConnectionParameters connectParameters;

  @Override
  public String getDisplayableConfiguration() {
    return null;
  }

  @Override
  public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange)
      throws ScmConfigurationException, ScmCommunicationException {
    // The checkout, version and changelist arguments are never read, and neither declared
    // exception is thrown here.
    return connectParameters;
  }

  public void setServerConfiguration(IScmConnectionParameters config) {
    connectParameters = config;
  }

  @Override
  public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
  }

  @Override
  public String getUserName() {
    return null;
  }

  @Override
  public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
      throws ScmCommunicationException {
    return null;
  }

  @Override
  public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
    return null;
  }

  @Override
  public IScmSystem getScmSystem() {
    return scmSystem;
  }

  public void setScmSystem(IScmSystem system) {
    this.scmSystem = system;
  }
}

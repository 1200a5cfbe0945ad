/*
 * Declares one client's view of an SCM, which resolves local files, versions and changelists,
 * names its owning SCM system and reports status through a progress monitor. Most lookups can fail
 * with a communication exception.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IScmClientConfiguration {

  public String getDisplayableConfiguration();

  /**
   * Server settings are derived from a local checkout, a version and a changelist together, and
   * the lookup can fail for configuration or communication reasons.
   */
  public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist) throws ScmConfigurationException, ScmCommunicationException;

  public void logStatus(IProgressMonitor progress) throws ScmCommunicationException;

  public String getUserName();

  public IScmLocalCheckout getLocalCheckout(File fileName, IProgressMonitor progress) throws ScmCommunicationException;

  public IScmVersion getVersion(Tuple<String> scmChange, IProgressMonitor progress) throws ScmCommunicationException;


  public List<IScmLocalCheckout> getModifiedFiles(File file, IProgressMonitor progress) throws ScmCommunicationException;

  public IScmChangelist[] getLocalChangelists(IProgressMonitor progress) throws ScmCommunicationException;

  /* Gets a IScmChangeList with matching id */
  public IScmChangelist getChangelist(String changelistId, IProgressMonitor progress) throws ScmCommunicationException;

  public IScmSystem getScmSystem();

  /**
   * Builds a changeset from arguments handed to the SCM's own diff command; null where the SCM
   * does not support this.
   */
  public default ScmChangeset getChangesetFromDiffArguments(String[] arguments, IProgressMonitor monitor) throws ScmCommunicationException {
    // SCMs that cannot parse diff arguments keep this default, so callers get null and must check
    // for it.
    return null;
  }
}

package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.net.InetAddress;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/*
 * This is an SCM system abstraction that wraps all SCM-specific logic required by the command line client.
 */
public interface IScmSystem {
  public String getName();

  /**
   * Identifier for this system; getTokenAliases lists other identifiers for the same system.
   */
  public String getToken();

  public Set<String> getTokenAliases();

  public String getVendorName();

  public String getSubmittedAtomicChangelistsText();

  public String getLocalAtomicChangelistsText();

  /**
   * Capability flags; check them before asking for submitted or local atomic changelists, access
   * checks or diffs.
   */
  public boolean supportsSubmittedAtomicChangelists();

  public boolean supportsCheckingAccessPermission();

  public boolean supportsLocalAtomicChangelists();

  public boolean supportsDiffs();

  /**
   * Both variants receive an IAskUser for any questions and throw ScmConfigurationException when
   * no client configuration can be built; the second is tied to a given file.
   */
  public IScmClientConfiguration getClientConfiguration(IScmOptions scmOptions, IAskUser auth,
                                                        IProgressMonitor progress) throws ScmConfigurationException;

  public IScmClientConfiguration getClientConfiguration(File file, IScmOptions scmOptions, IAskUser auth,
                                                        IProgressMonitor progress) throws ScmConfigurationException;

  public String formatVersion(String version);

  /**
   * The parameter is named version but holds a changelist identifier to format.
   */
  public String formatChangelist(String version);

  public String formatClientConfiguration(IScmConnectionParameters serverConfig);

  public IScmConnectionParameterLabels getClientConfigurationLabels();

  /**
   * True when serverConfig can be mapped to a server of this system.
   */
  public boolean canMapToServer(IScmConnectionParameters serverConfig);

  public void initializeServer(IScmServer server, IScmConnectionParameters serverConfig);

  public Tuple<String> getNamedVersionDescription();

  /**
   * Validates the SCM user rights on the requested server
   *
   * @param serverName Server name
   * @throws ScmCommunicationException                  if server not available
   * @throws com.welvitro.scm.ScmAccessControlException if appropriate rights not granted
   */
  public void checkAccessPermission(IScmOptions options, IAskUser auth, String serverUser, String serverName,
                                    InetAddress userAddress, IProgressMonitor progress)
          throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException;
}

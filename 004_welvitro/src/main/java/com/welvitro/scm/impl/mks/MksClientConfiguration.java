/*
 * Holds one session's connection and the server facts learned at setup, and routes generic client
 * operations to command classes that each receive this object. fromOptions builds a usable
 * instance: it connects first, then runs the about query through that connection and records the
 * product title and the version numbers that is2009OrLater reads. Local checkout, version,
 * modified-file and changelist lookups each delegate to a command class, passing this
 * configuration along.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class MksClientConfiguration implements IScmClientConfiguration {

  private static final Log LOG = LogFactory.getLog(MksClientConfiguration.class);

  private final MksConnection connection = new MksConnection();
  private boolean expandKeywords = false;
  private String productTitle;
  /**
   * -1 means the about title gave no product number, which makes is2009OrLater fall back to
   * integrityPTCVersion.
   */
  private int productVersion = -1;
  /**
   * Digits of the reported version string run together; stays 0 when there is no version or the
   * digits do not form an int.
   */
  private int integrityPTCVersion = 0;

  @Override
  public String getDisplayableConfiguration() {
    // Example: user u on connection srv gives u@srv; a blank user gives srv alone, and both blank
    // give an empty string.
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isNotBlank(getUserName())) {
      sb.append(getUserName()).append('@');
    }
    if (StringUtils.isNotBlank(connection.getName())) {
      sb.append(connection.getName());
    }
    return sb.toString();
  }

  @Override
  public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion revision,
      IScmChangelist atomicChange) throws ScmConfigurationException {
    return new ScmConnectionParameters(connection.getName());
  }

  @Override
  public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("Logging MKS client status", 1);
    LOG.info(productTitle + " connection: " + getDisplayableConfiguration());
    monitor.worked(1);
    monitor.done();
  }

  @Override
  public String getUserName() {
    return connection.getUser();
  }

  @Override
  public MksLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
    List<IScmLocalCheckout> members = null;
    try {
      // Passes false where getModifiedFiles passes true; the first member returned becomes the
      // result.
      members = MksCommandViewSandbox.getMembers(this, path, false, monitor);
      return (MksLocalCheckout) SmartBearUtils.getFirstObject(members);
    } catch (ScmUncontrolledFileException e) {
      // An existing file outside source control yields null, while a missing path is logged and
      // the exception rethrown.
      if (path.exists()) {
        return null;
      }
      LOG.debug("File " + path + " does not exist");
      throw e;
    }
  }

  @Override
  public MksScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
    // The tuple holds the file path at index 0 and the revision at index 1.
    String revision = versionSpec.get(1);
    File file = new File(versionSpec.get(0));
    monitor.beginTask("Getting version " + revision + " for " + file, 2);
    // Directories and missing files are rejected before any server call; the two work units cover
    // the checkout lookup and the revision fetch.
    if (file.isDirectory()) {
      throw new ScmCommunicationException("MKS file " + file + " is a directory");
    }
    if (!file.exists()) {
      throw new ScmCommunicationException("MKS file " + file + " does not exist");
    }
    MksLocalCheckout checkout = getLocalCheckout(file, new SubProgressMonitor(monitor, 1));
    MksScmVersion scmVersion = MksScmVersion.getVersion(this,
        checkout.getMember(), revision, new SubProgressMonitor(monitor, 1));
    // A revision that cannot be resolved is reported as an error rather than returned as null.
    if (scmVersion == null) {
      throw new ScmCommunicationException("MKS revision " + revision + " not found for " + file);
    }
    monitor.done();
    return scmVersion;
  }

  @Override
  public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
      throws ScmCommunicationException {
    return MksCommandViewSandbox.getMembers(this, directory, true, monitor);
  }

  @Override
  public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
    return MksCommandViewCps.getPendingChangePackages(this, monitor);
  }

  @Override
  public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
    return MksCommandViewCp.getChangePackage(this, id, monitor);
  }

  @Override
  public IScmSystem getScmSystem() {
    return MksSystem.INSTANCE;
  }

  public static MksClientConfiguration fromOptions(IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException {
    MksClientConfiguration clientConfig = new MksClientConfiguration();
    monitor.beginTask("Connecting to MKS", 2);
    // The about query below runs through this configuration's connection, so connecting has to
    // happen first.
    clientConfig.connection.connect(options, new SubProgressMonitor(monitor, 1));
    clientConfig.expandKeywords = options.isMksExpandKeywords();
    MksCommandAbout.MksAbout about = MksCommandAbout.getMksAbout(clientConfig, new SubProgressMonitor(monitor, 1));
    if (about != null) {
      clientConfig.productTitle = about.title;
      clientConfig.productVersion = about.productVersion;
      if (about.version != null) {
        // Example: version "10.4" becomes "104" and so integrityPTCVersion 104; a version with no
        // digits leaves the scanner empty and the field at 0.
        Scanner scanner = new Scanner(about.version.replaceAll("\\D+", ""));
        if (scanner.hasNextInt()) {
          clientConfig.integrityPTCVersion = scanner.nextInt();
        }
      }
    }
    monitor.done();
    return clientConfig;
  }

  public MksConnection getConnection() {
    return connection;
  }

  public boolean isExpandKeywords() {
    return expandKeywords;
  }

  public boolean is2009OrLater() {
    // The title-derived product number is used when known; otherwise an integrityPTCVersion of at
    // least 10 counts, and the default 0 counts as earlier.
    if (productVersion != -1) {
      return productVersion >= 2009;
    }
    // Use PTC release number for legacy applications
    return integrityPTCVersion >= 10;
  }

}

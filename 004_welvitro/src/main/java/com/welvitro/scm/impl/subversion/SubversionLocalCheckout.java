/*
 * Presents one working-copy item, described by an Info, as a local checkout. Nearly every query is
 * delegated to a SubversionLocalVersion built on first use from the client configuration, the Info
 * and the context paths. An unmodified item is its own base version, while a modified one takes
 * the second entry of a two-item history, or null if there is none.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionLocalCheckout extends AbstractScmLocalCheckout {
  private final Info info;
  private final Iterable<IPathState> contextPaths;
  /**
   * Created lazily by getLocalVersion and then reused, so every loader shares one instance.
   */
  private SubversionLocalVersion localVersion;

  public SubversionLocalCheckout(final SubversionClientConfiguration clientConfig, final Info info, final Iterable<IPathState> contextPaths) {
    super(clientConfig, info.file);
    this.info = info;
    this.contextPaths = contextPaths;
	}

  private SubversionLocalVersion getLocalVersion() {
    if (localVersion == null) {
      localVersion = new SubversionLocalVersion(getClientConfiguration(), info, contextPaths);
    }
    return localVersion;
  }

  @Override
  public SubversionClientConfiguration getClientConfiguration() {
    // The cast holds because the constructor only accepts a SubversionClientConfiguration.
    return (SubversionClientConfiguration) super.getClientConfiguration();
  }

  @Override
  public String loadDepotPath(IProgressMonitor monitor) {
    return getLocalVersion().getDepotPath();
  }

  @Override
  public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
    // No local version name is provided, so this always returns null.
    return null;
  }

  @Override
  public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException {
    return isLocallyModified();
  }

  public boolean isLocallyModified() {
    return getLocalVersion().isModified();
  }

  @Override
  public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException {
    return getLocalVersion().getCommitInfo(monitor).getState();
  }

  @Override
  public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
    if (!getLocalVersion().isModified()) {
      return getLocalVersion();
    }
    // Asks for two entries, where index 0 is the local version itself and index 1 the revision
    // before it; a null or single-entry history yields null.
    List<IScmVersion> history = getLocalVersion().getHistory(2, monitor);
    if (history != null && history.size() > 1) {
      return history.get(1);
    }
    return null;
  }
}

/*
 * Represents one change package as both a changelist and its own commit info, built from fixed
 * header fields plus a per-path map of items that setItems must supply before versions or
 * checkouts are requested. The first call to getVersions or getLocalCheckouts runs loadChanges.
 * That pass walks each path's item list and resolves the newest revision and a base revision
 * through the static getVersion and MksScmVersion, then sorts the result into committed versions
 * or local checkouts. Both lists are cached in fields, so later calls return the same lists
 * without another lookup.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksChangePackage implements IScmChangelist, IScmCommitInfo {

  private final MksClientConfiguration clientConfig;
  /**
   * Parsed in the constructor, so an id that is not two colon-separated integers fails there with
   * IllegalArgumentException; getId returns the original text.
   */
  private final MksChangePackageNumber id;
  private final String user;
  private final String state;
  private final java.util.Date creationDate;
  private final String summary;
  private final String description;
  /**
   * Keyed by path; each list is read with its first item as the earliest change and its last as
   * the newest. Must be set before loadChanges runs.
   */
  private Map<String, List<MksCpItem>> itemsByPath;
  /**
   * Null until loadChanges first runs; versions doubles as the flag that the lazy load has
   * happened, and checkouts is filled in the same pass.
   */
  private List<IScmVersion> versions;
  private List<IScmLocalCheckout> checkouts;

  public MksChangePackage(MksClientConfiguration clientConfig, String id, String user, String state,
      java.util.Date creationDate, String summary, String description) {
    this.id = new MksChangePackageNumber(id);
    this.clientConfig = clientConfig;
    this.user = user;
    this.state = state;
    this.creationDate = creationDate;
    this.summary = summary;
    this.description = description;
  }

  @Override
  public MksClientConfiguration getClientConfiguration() {
    return clientConfig;
  }

  @Override
  public IScmCommitInfo getCommitInfo() {
    // The same object serves as the changelist's commit info.
    return this;
  }

  public String getSummary() {
    return summary;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getId() {
    return id.toString();
  }

  @Override
  public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
    // Closed or submitted packages are treated as content on the server and open to every user; in
    // any other state only the author, compared ignoring case, may access them.
    boolean isContentOnServer = "closed".equalsIgnoreCase(state) || "submitted".equalsIgnoreCase(state);
    if (!isContentOnServer && !user.equalsIgnoreCase(getAuthor())) {
      throw new ScmAccessControlException(MessageFormat.format(
          "You cannot access local content in {0} belonging to {1}", MksSystem.INSTANCE.formatChangelist(getId()),
          getAuthor()));
    }
  }

  @Override
  public boolean isAtomic() {
    return false;
  }

  @Override
  public boolean isPending() {
    return true;
  }

  @Override
  public int compareTo(Object o) {
    // Ordering uses the numeric package number, so 9:1 sorts before 10:1; passing any other type
    // fails with ClassCastException.
    MksChangePackage cp = (MksChangePackage) o;
    return getChangePackageNumber().compareTo(cp.getChangePackageNumber());
  }

  @Override
  public IScmCommitInfo.State getState() {
    return IScmCommitInfo.State.CONTROLLED;
  }

  @Override
  public String getAuthor() {
    return user;
  }

  @Override
  public Date getDate() {
    return creationDate;
  }

  @Override
  public String getComment() {
    // An empty or null summary falls back to the description.
    return StringUtils.isNotEmpty(summary) ? summary : description;
  }

  @Override
  public String getAtomicTransactionId() {
    return "";
  }

  public MksChangePackageNumber getChangePackageNumber() {
    return id;
  }

  @Override
  public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
    loadChanges(monitor);
    return versions;
  }

  @Override
  public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
    loadChanges(monitor);
    return checkouts;
  }

  private void loadChanges(IProgressMonitor monitor) throws ScmCommunicationException {
    if (versions == null) {
      versions = new ArrayList<>();
      checkouts = new ArrayList<>();
      // Each path is budgeted two work units, one for its newest revision and one for its base.
      monitor.beginTask("Enumerating changes in change package " + getId(), itemsByPath.size() * 2);
      for (List<MksCpItem> items : itemsByPath.values()) {
        if ((items == null) || items.isEmpty()) {
          monitor.worked(2);
          continue;
        }
        // Get latest revision
        MksCpItem latestItem = items.get(items.size() - 1);
        // The newest item decides the path's outcome; getVersion turns drops and uncontrolled
        // files into a deleting version instead of failing.
        MksScmVersion latest = getVersion(clientConfig, latestItem, new SubProgressMonitor(monitor, 1));
        if (latest == null) {
          ScmUtils.getLog().debug("Ignoring missing revision " + latestItem);
          monitor.worked(2);
          continue;
        }
        MksScmVersion base;
        // Only a newest item that is checked out and has a local path makes the path local; local
        // paths go to checkouts, all others to versions.
        boolean isLocal = latestItem.isCheckedOut() && (latestItem.member.getLocalPath() != null);
        // Example: a path whose sole item is a local checkout uses the newest version as its own
        // base and skips the base lookup.
        if (isLocal && (items.size() == 1)) {
          // If only local changes in CP, base is same as latest.
          base = latest;
          monitor.worked(1);
        } else {
          // Get base version
          MksCpItem earliest = items.get(0);
          String predecessor = earliest.getPredecessor();
          // The base is the predecessor of the earliest item, fetched only when the newest version
          // is controlled; a deleting newest version or an empty predecessor leaves base null,
          // which is passed on as is.
          if (StringUtils.isNotEmpty(predecessor) &&
              (latest.getState() == IScmCommitInfo.State.CONTROLLED)) {
            base = MksScmVersion.getVersion(clientConfig, earliest.member, predecessor, new SubProgressMonitor(monitor, 1));
          } else {
            // Couldn't find base version
            base = null;
            monitor.worked(1);
          }
        }
        if (ScmUtils.getLog().isDebugEnabled()) {
          StringBuilder sb = new StringBuilder();
          if (base == null) {
            sb.append("Found latest version with no base ").append(latest);
          } else {
            sb.append("Found latest version ").append(latest).append(" with base version ").append(base);
          }
          ScmUtils.getLog().debug(sb.toString());
        }
        if (isLocal) {
          MksLocalCheckout checkout = new MksLocalCheckout(getClientConfiguration(), latest.getLocalPath(),
              latest.getMember(), base, true);
          if (ScmUtils.getLog().isDebugEnabled()) {
            ScmUtils.getLog().debug(String.format("Adding checkout to change package %s: %s", getId(), checkout));
          }
          checkouts.add(checkout);
        } else {
          // A null base here means no earlier revision could be resolved for this path.
          ScmMultiVersionChange.ScmVersionWithBase version = new ScmMultiVersionChange.ScmVersionWithBase(latest, base);
          if (ScmUtils.getLog().isDebugEnabled()) {
            ScmUtils.getLog().debug(String.format("Adding committed version to change package %s: %s", getId(),
                version));
          }
          versions.add(version);
        }
      }
      monitor.done();
    }
  }

  /**
   * When the item is a drop, or the lookup throws ScmUncontrolledFileException, this builds a
   * deleting version from the item's member, revision and date, with empty strings for the last
   * two arguments.
   */
  static MksScmVersion getVersion(MksClientConfiguration clientConfig, MksCpItem item, IProgressMonitor monitor)
      throws ScmCommunicationException {
    if (!item.isDrop()) {
      try {
        return MksScmVersion.getVersion(clientConfig,
            item.member, item.getRevision(), monitor);
      } catch (ScmUncontrolledFileException e) {
        ScmUtils.getLog().debug("Ignoring " + e.getMessage());
      }
    }
    // File removed
    return new MksScmVersion(clientConfig, item.member, item.getRevision(),
        IScmCommitInfo.State.DELETING, item.date, "", "");
  }

  void setItems(Map<String, List<MksCpItem>> itemsByPath) {
    this.itemsByPath = itemsByPath;
  }

  Collection<List<MksCpItem>> getRevisionsByPath() {
    // Read-only view over the map's values; the lists inside are the same objects held in the map.
    return Collections.unmodifiableCollection(itemsByPath.values());
  }

  List<MksCpItem> getRevisionsByPath(String path) {
    // Returns null for a path with no entry.
    return itemsByPath.get(path);
  }

  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

  @Override
  public List<String> getChangelistLog() {
    return Collections.emptyList();
  }

}

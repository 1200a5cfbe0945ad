package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.commons.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Factory to create LogicalChangelist objects
 */
public class LogicalChangelistFactory {
  /**
   * Groups every changelist sharing the canonical version's Scm or Scm config. The first group is
   * returned, or null if the review has no changelists.
   */
  public LogicalChangelist createCanonicalChangelist(Review review, Version canonicalVersion) {
    Changelist canonicalChangelist = canonicalVersion.getChangelist();
    List<Changelist> allChangelists = review.getChangelists();
    List<Changelist> matchingChangelists = new ArrayList<Changelist>();
    if (!CollectionUtils.isEmpty(allChangelists)) {
      for (Changelist c: allChangelists) {
        if (SameLogicalChangelistVisitor.isSameScmOrScmConfig(canonicalChangelist, c))
          matchingChangelists.add(c);
      }
    }
    Collection<LogicalChangelist> changelists =
      createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, matchingChangelists);
    if (changelists.isEmpty())
      return null;
    else
      return changelists.toArray(LogicalChangelist.EMPTY_ARRAY)[0];
  }

  public Collection<LogicalChangelist> createLogicalChangelists(ScmConsolidationMethod method, Review review,
    Scm scm) {
    List<Changelist> allChangelists = review.getChangelists();
    if (CollectionUtils.isEmpty(allChangelists))
      return Collections.emptyList();

    List<Changelist> changelists;
    // A null scm keeps changelists from every Scm.
    if (scm == null) {
      changelists = new ArrayList<Changelist>(allChangelists);
    } else {
      changelists = new ArrayList<Changelist>();
      for (Changelist c: allChangelists) {
        if (scm.equals(c.getScm()))
          changelists.add(c);
      }
    }

    return createLogicalChangelists(method, changelists);
  }

  public Collection<LogicalChangelist> createLogicalChangelists(ScmConsolidationMethod method,
    List<Changelist> changelists) {
    // group the changelists based on the consolidation method.
    // Note: algorithm is O(n^2) as we don't know beforehand how many changelists will be consolidated together.
    LinkedHashSet<LogicalChangelist> result = new LinkedHashSet<LogicalChangelist>(30);
    LinkedHashSet<ArrayList<Changelist>> changelistGroups = new LinkedHashSet<ArrayList<Changelist>>(30);
    l1:
    for (Changelist c: changelists) {
      for (ArrayList<Changelist> group: changelistGroups) {
        // A changelist is tested only against the first member of each group. It joins the first
        // group that accepts it.
        if (method.accept(new SameLogicalChangelistVisitor(group.get(0), c))) {
          group.add(c);
          continue l1;
        }
      }

      // if we get here, then we didn't find a group to join.
      ArrayList<Changelist> group = new ArrayList<Changelist>(30);
      group.add(c);
      changelistGroups.add(group);
    }

    // now create each logical changelist from the group, and add it to the result
    for (ArrayList<Changelist> group: changelistGroups) {
      result.add(createLogicalChangelist(group));
    }

    return result;
  }

  public LogicalChangelist createLogicalChangelist(List<Changelist> group) {
    if (CollectionUtils.isEmpty(group))
      throw new IllegalArgumentException("Must have at least one changelist");

    Scm scm = group.get(0).getScm();
    // Sorts the caller's list in place, oldest first, which this changelist then keeps. The
    // per-file version lists and the revert check rely on this order.
    Collections.sort(group, Changelist.BY_DATE); // oldest changelists first
    LogicalChangelist result = new LogicalChangelist(scm, group);

    // Holds the latest atomic local changelist seen for each SCM identifier, so each one is
    // compared with the one before it.
    HashMap<String, Changelist> atomicLocalChangelists = new HashMap<String, Changelist>(30);

    HashSet<String> revertedVersions = new HashSet<String>();

    // collect the versions of each file in changelist order, so that each file's history
    // can be built once all the changelists have been processed
    HashMap<String, ArrayList<Version>> versionsByFileIdentifier = new HashMap<String, ArrayList<Version>>(30);

    for (Changelist changelist: group) {
      result.addAuthor(changelist.getAuthor());
      result.addDescription(changelist.getComment());
      result.setDateIfLater(changelist.getDate());

      String scmId = changelist.getScmIdentifier();
      if (StringUtils.isNotEmpty(scmId)) {
        // let the SCM system format the change ID for display
        scmId = scm.getScmSystem().formatChangelist(scmId);

        result.addChangeId(scmId);
      }

      HashSet<String> versionTokens = new HashSet<String>(30);

      for (Version v: changelist.getVersions()) {
        // The token is the file path, so versions of the same path from different changelists
        // merge into one history.
        String token = getVersionEquivalenceToken(v);

        // a file that shows up again in a later changelist is no longer considered reverted
        revertedVersions.remove(token);
        versionTokens.add(token);

        ArrayList<Version> versionsForFile = versionsByFileIdentifier.get(token);
        if (versionsForFile == null) {
          versionsForFile = new ArrayList<Version>();
          versionsByFileIdentifier.put(token, versionsForFile);
        }

        versionsForFile.add(v);
      }

      if (changelist.isAtomic() && changelist.isLocal()) {
        // For example, if the first changelist for an ID has files A and B and the next has only
        // A, then B is marked reverted. A later changelist containing B clears that mark again.
        Changelist previousChangelist = atomicLocalChangelists.get(changelist.getScmIdentifier());
        if (previousChangelist != null) {
          for (Version previousVersion: previousChangelist.getVersions()) {
            String versionEquivalenceToken = getVersionEquivalenceToken(previousVersion);

            if (!versionTokens.contains(versionEquivalenceToken)) {
              // if the file was in the previous atomic local changelist, but not this one, the file was reverted
              revertedVersions.add(versionEquivalenceToken);
            }
          }
        }

        atomicLocalChangelists.put(changelist.getScmIdentifier(), changelist);
      }
    }

    for (Map.Entry<String, ArrayList<Version>> versions : versionsByFileIdentifier.entrySet()) {
      LogicalFileHistory history =
        LogicalFileHistory.fromVersionList(result, versions.getValue(), revertedVersions.contains(versions.getKey()));

      result.addLogicalFileHistory(history);
    }

    return result;
  }

  private String getVersionEquivalenceToken(Version version) {
    return version.getFilePath();
  }

  protected static final class SameLogicalChangelistVisitor
    implements ScmConsolidationMethod.IScmConsolidationMethodVisitor<Boolean> {
    private final Changelist c1, c2;

    SameLogicalChangelistVisitor(Changelist c1, Changelist c2) {
      this.c1 = c1;
      this.c2 = c2;
    }

    /**
     * Never consolidates, so each changelist forms its own group.
     */
    public Boolean visitNone() {
      return false;
    }

    public Boolean visitNonAtomic() {
      // Only non-atomic changelists merge here; an atomic one always stays alone.
      if (isSameScmOrScmConfig(c1, c2)) {
        return !c1.isAtomic() && !c2.isAtomic();
      } else {
        return false;
      }
    }

    public Boolean visitAll() {
      return isSameScmOrScmConfig(c1, c2);
    }

    /**
     * Determines if two changelists are from the same Scm instance or share the same Scm configuration.
     */
    private static boolean isSameScmOrScmConfig(Changelist c1, Changelist c2) {
      Scm scm1 = c1.getScm();
      Scm scm2 = c2.getScm();

      if (scm1.equals(scm2))
        return true;

      ScmConfig config1 = scm1.getScmConfig();
      ScmConfig config2 = scm2.getScmConfig();

      // If either config is null, the changelists match only when their Scm objects are equal.
      if (config1 != null && config2 != null) {
        return config1.equals(config2);
      }

      return false;
    }
  }
}

/*
 * Commits the files of a completed review back to source control. execute checks that the review
 * is completed and needs checkin, then buildCommitLists keeps only the changelists that may be
 * committed from this machine. Local Perforce changelists are split off as atomic changes, and the
 * remaining versions' local files are grouped by SCM client configuration. If no comment was set,
 * the user is asked for one, and the shared comment field is then used to commit the atomic
 * changes first and the grouped file lists after. Progress is split as 20 units for building the
 * lists and 80 for committing.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.scm.IScmAtomicChange;
import com.welvitro.scm.IScmAtomicChangeWithCommitSupport;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Commit the changelists, fileLists included in the review.
 * Only Perforce supports atomic commit.
 *
 * @see com.welvitro.scm.IScmAtomicChange
 */
public class CommandCommit extends AbstractExistingReviewCommand {
  /**
   * SCMs whose local changelists are committed whole through the SCM's own changelist, not file by
   * file.
   */
  private static final List<IScmSystem> SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS =
      Arrays.asList(new IScmSystem[]{PerforceSystem.INSTANCE});
  /**
   * SCMs whose files are committed as lists of files through a client configuration with commit
   * support.
   */
  private static final List<IScmSystem> SCMS_WITH_COMMIT_FILE_SUPPORT =
      Arrays.asList(new IScmSystem[]{SubversionSystem.INSTANCE, TfsSystem.INSTANCE, ClearCaseSystem.INSTANCE, CvsSystem.INSTANCE});
  /**
   * Must stay after the two lists above, because static fields initialize in order; declared
   * earlier, both would still be null and addAll would throw.
   */
  private static final List<IScmSystem> SCMS_WITH_COMMIT_SUPPORT = getScmsWithCommitSupport();

  /**
   * Builds an unmodifiable union of the two lists, atomic-changelist SCMs first.
   */
  private static List<IScmSystem> getScmsWithCommitSupport() {
    List<IScmSystem> scmsWithCommit = new ArrayList<IScmSystem>();
    scmsWithCommit.addAll(SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS);
    scmsWithCommit.addAll(SCMS_WITH_COMMIT_FILE_SUPPORT);
    return Collections.unmodifiableList(scmsWithCommit);
  }

  /**
   * Passes SCMS_WITH_COMMIT_SUPPORT as the SCMs this command is described for.
   */
  public static final ICommandDescriptor DESCRIPTOR =
      new SimpleCommandDescriptor(
          CommandCommit.class, "commit", "Commit changes in the review",
          "Commit the changes from a pre-commit review to sourcecontrol. Be sure to include a relevant comment.",
          SCMS_WITH_COMMIT_SUPPORT, false);

  /**
   * Stays null until set or prompted for; both commit methods read it, so it must be filled before
   * either runs.
   */
  private String comment = null;

  /**
   * Optional: when left unset, execute asks the user for a comment before committing.
   */
  @ValidateBean.Optional
  @ValidateBean.Description("Comment for reviewed changes")
  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getComment() {
    return comment;
  }

  @Override protected void execute(CollabClientConnection client, Review review, IProgressMonitor monitor)
      throws CollabClientException {
    if (!review.getPhase().isCompleted())
      throw new CollabClientInvalidInputException("Cannot commit changes from an incomplete review");

    if (!review.requiresCheckin())
      throw new CollabClientInvalidInputException("None of the code associated with this review requires checkin");

    // Get commit lists
    CommitLists lists = buildCommitLists(client, review, new SubProgressMonitor(monitor, 20));

    // Validation can skip every changelist (other machine, unsupported SCM) even when
    // requiresCheckin is true, so an empty result is rejected here.
    if (lists.groupedFiles.size() + lists.atomicChanges.size() == 0)
      throw new CollabClientInvalidInputException("None of the code associated with this review requires checkin");

    // Ask for a commit comment
    promptForCommentIfNecessary(client, review, lists);

    // Commit
    int atomicChangeWork = 1 + ((78 * lists.atomicChanges.size()) / (lists.groupedFiles.size() + lists.atomicChanges.size()));
    // The 80 commit units are split by count: with 1 atomic change and 3 file groups,
    // atomicChangeWork = 1 + 78*1/4 = 20 and the file lists get 60; with no atomic changes it is 1
    // and 79. The two parts always add to 80.
    commitAtomicChanges(client, lists.atomicChanges, new SubProgressMonitor(monitor, atomicChangeWork));
    commitFileLists(client, lists.groupedFiles, new SubProgressMonitor(monitor, 80 - atomicChangeWork));
    monitor.done();
  }

  /**
   * Fills comment only when it is still null, offering a default text built from the commit lists.
   */
  private void promptForCommentIfNecessary(CollabClientConnection client,
                                           Review review,
                                           CommitLists lists)
      throws CollabClientException {
    // A comment set by the caller, even an empty one, is used as is and no prompt appears.
    if (comment == null) {
      StringWriter defaultComment = new StringWriter();

      PrintWriter writer = new PrintWriter(defaultComment);
      // The default text is the review's display text, then one line per atomic changelist, then
      // one line per client configuration, such as "<SCM name> - 3 files.".
      writer.println(review.getDisplayText(true));
      for (IScmAtomicChangeWithCommitSupport atomicChange : lists.atomicChanges) {
        IScmSystem scmSystem = atomicChange.getClientConfiguration().getScmSystem();
        writer.println(scmSystem.formatChangelist(atomicChange.getId()));
      }
      for (Map.Entry<IScmClientConfiguration, List<File>> entry : lists.groupedFiles.entrySet()) {
        IScmSystem scmSystem = entry.getKey().getScmSystem();
        List<File> files = entry.getValue();
        writer.println(scmSystem.getName() + " - " + files.size() + " files.");
      }

      // defaultString turns a null answer into an empty string, so comment is never null after a
      // prompt.
      comment = StringUtils.defaultString(
          client.getClientInterface().askUserMultiLine("Enter a commit comment", defaultComment.toString()));
    }
  }

  /**
   * Uses three progress units: validating, sorting atomic changes out, and grouping the remaining
   * files.
   */
  private static CommitLists buildCommitLists(CollabClientConnection client,
                                              Review review,
                                              IProgressMonitor monitor) throws CollabClientException {
    monitor.beginTask("Create lists of items to commit", 3);
    List<IScmAtomicChangeWithCommitSupport> atomicChanges = new ArrayList<IScmAtomicChangeWithCommitSupport>();
    List<Changelist> validatedChanges =
        getValidatedReviewContents(client, review, new SubProgressMonitor(monitor, 1));

    IProgressMonitor loopMon = new SubProgressMonitor(monitor, 1);
    loopMon.beginTask("Sort changes for commit", validatedChanges.size());
    // An explicit iterator lets atomic changelists be removed as they are found, so
    // validatedChanges then holds only file-based changes; without the removal their files would
    // also be committed as file lists.
    for (Iterator<Changelist> iter = validatedChanges.iterator(); iter.hasNext();) {
      Changelist change = iter.next();
      IScmAtomicChangeWithCommitSupport atomicChange =
          getScmAtomicChangelist(client, change, new SubProgressMonitor(loopMon, 1));
      if (atomicChange != null) {
        atomicChanges.add(atomicChange);
        iter.remove();
      }
    }
    loopMon.done();

    // Only the changelists left after the removal above reach the file grouping.
    Map<IScmClientConfiguration, List<File>> groupedFiles = getCommitFiles(client, validatedChanges, new
        SubProgressMonitor(monitor, 1));

    monitor.done();

    return new CommitLists(groupedFiles, atomicChanges);
  }

  /**
   * Resolves each version's local file to a client configuration, restricted to the changelist's
   * own SCM, and appends the file to that configuration's list. Files from different changelists
   * that resolve to an equal configuration share one list, so one commit covers them.
   */
  private static Map<IScmClientConfiguration, List<File>> getCommitFiles(CollabClientConnection client,
                                                                         List<Changelist> changes,
                                                                         IProgressMonitor monitor) throws
      CollabClientException {
    monitor.beginTask("Adding files in changelists to commit list", changes.size());
    Map<IScmClientConfiguration, List<File>> groupedFiles = new HashMap<IScmClientConfiguration, List<File>>();
    for (Changelist change : changes) {
      Version[] versions = change.getVersions();

      IProgressMonitor versionsMon = new SubProgressMonitor(monitor, 1);
      versionsMon.beginTask("Adding files in changelist to commit list", versions.length);
      for (Version version : versions) {
        IScmSystem scmSystem = change.getScm().getScmSystem();
        File localFile = new File(version.getLocalFilePath());
        IScmClientConfiguration clientConf =
            client.requireScm(localFile, new SubProgressMonitor(versionsMon, 1), Collections.singletonList(scmSystem));
        // Creates the list on first sight of a configuration; map lookup relies on the
        // configuration's equals and hashCode.
        if (!groupedFiles.containsKey(clientConf))
          groupedFiles.put(clientConf, new ArrayList<File>());
        groupedFiles.get(clientConf).add(localFile);
      }
      versionsMon.done();
    }
    monitor.done();
    return groupedFiles;
  }

  /**
   * Groups the review's most recent versions by their changelist, then keeps a changelist only if
   * it passes the changelist check and every one of its versions passes the version check. The
   * result follows HashMap key order, not the review's order.
   */
  private static List<Changelist> getValidatedReviewContents(CollabClientConnection client,
                                                             Review review,
                                                             IProgressMonitor monitor) {
    List<Changelist> validated = new ArrayList<Changelist>();
    Map<Changelist, List<Version>> changesToVersions = new HashMap<Changelist, List<Version>>();
    for (Version v : review.getMostRecentVersions()) {
      Changelist c = v.getChangelist();
      if (!changesToVersions.containsKey(c))
        changesToVersions.put(c, new ArrayList<Version>());
      changesToVersions.get(c).add(v);
    }
    monitor.beginTask("Getting review contents valid for commit", changesToVersions.size());
    for (Changelist changelist : changesToVersions.keySet()) {
      String whyChangeInvalid = whyChangelistInvalidForCommit(changelist);
      // A skipped changelist is logged with its reason and still counts as one unit of work.
      if (StringUtils.isNotBlank(whyChangeInvalid)) {
        client.logProgress("Changelist " + changelist.getId() + " skipped because: " + whyChangeInvalid);
        monitor.worked(1);
        continue;
      }
      boolean validVersions = true;
      for (Version version : changesToVersions.get(changelist)) {
        String whyVersionInvalid = whyVersionInvalidForCommit(version);
        // The first failing version rejects the whole changelist and stops checking its other
        // files.
        if (whyVersionInvalid != null) {
          client.logProgress("Changelist " + changelist.getId() + " skipped because of file '"
                             + version.getFilePath() + "': " + whyVersionInvalid);
          validVersions = false;
          break;
        }
      }

      if (validVersions) {
        validated.add(changelist);
      }
      monitor.worked(1);
    }
    monitor.done();
    return validated;
  }

  /**
   * Returns null when the changelist should be committed as files instead: no SCM, an SCM without
   * atomic changelists, a non-local changelist, or a blank SCM identifier. Throws when the SCM has
   * no system, or when the fetched changelist lacks commit support.
   */
  private static IScmAtomicChangeWithCommitSupport getScmAtomicChangelist(CollabClientConnection client,
                                                                          Changelist change,
                                                                          IProgressMonitor monitor)
      throws CollabClientException {
    Scm scm = change.getScm();
    if (scm == null)
      return null;

    IScmSystem scmSystem = scm.getScmSystem();
    if (scmSystem == null)
      throw new CollabClientException("Changelist belongs to no SCM.");

    // Checked before isLocal and the identifier so that SCMs like Subversion fall through to file
    // commits.
    if (!SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS.contains(scmSystem))
      return null;

    if (!change.isLocal())
      return null;

    if (StringUtils.isBlank(change.getScmIdentifier()))
      return null;

    IScmClientConfiguration clientConfig = client.requireScm(scmSystem);
    IScmAtomicChange atomicChange =
        clientConfig.getChangelist(change.getScmIdentifier(), monitor);
    // An SCM listed in SCMS_WITH_COMMITTABLE_ATOMIC_CHANGELISTS must return a commit-capable
    // changelist; anything else is treated as an internal inconsistency.
    if (atomicChange instanceof IScmAtomicChangeWithCommitSupport)
      return (IScmAtomicChangeWithCommitSupport) atomicChange;

    throw new CollabClientRuntimeException(scmSystem.getName()
                                           + " is listed as having commitable atomic changelists, but operation is unsupported.");
  }

  /**
   * Returns a reason text, or null when the changelist may be committed. Only changelists whose
   * host GUID equals this client's GUID are allowed.
   */
  private static String whyChangelistInvalidForCommit(Changelist changelist) {
    if (!ConfigUtils.getClientGuid().equals(changelist.getHostGuid()))
      return "was uploaded from a different machine.";

    Scm scm = changelist.getScm();
    if (scm == null || !SCMS_WITH_COMMIT_SUPPORT.contains(scm.getScmSystem()))
      return "belongs to a SCM without implemented commit support";

    return null;
  }

  private static String whyVersionInvalidForCommit(Version version) {
    return null;
  }

  /**
   * Gives each configuration 100 units. A configuration without commit support throws and stops
   * the loop, but groups committed before it stay committed.
   */
  private void commitFileLists(CollabClientConnection client,
                               Map<IScmClientConfiguration, List<File>> groupedFiles,
                               IProgressMonitor monitor) throws CollabClientException {
    monitor.beginTask("Commit lists of files", groupedFiles.size() * 100);
    for (Map.Entry<IScmClientConfiguration, List<File>> entry : groupedFiles.entrySet()) {
      IScmClientConfiguration clientConf = entry.getKey();
      List<File> files = entry.getValue();
      if (clientConf instanceof IScmClientConfigurationWithCommitSupport) {
        ((IScmClientConfigurationWithCommitSupport) clientConf).commit(files, comment, new SubProgressMonitor(monitor, 100));
        client.logProgress("Committed " + files.size() + " files to " + clientConf.getScmSystem().getName() + ".");
      } else
        throw new CollabClientException("Configuration not supported for commit operation");
    }
    monitor.done();
  }

  /**
   * Commits each atomic change with the shared comment, 100 units each, and logs its formatted
   * changelist id.
   */
  private void commitAtomicChanges(CollabClientConnection client,
                                   List<IScmAtomicChangeWithCommitSupport> atomicChanges,
                                   IProgressMonitor monitor) throws CollabClientException {
    monitor.beginTask("Commit atomic changelists", atomicChanges.size() * 100);
    for (IScmAtomicChangeWithCommitSupport atomicChange : atomicChanges) {
      IScmSystem scmSystem = atomicChange.getClientConfiguration().getScmSystem();
      atomicChange.commit(comment, new SubProgressMonitor(monitor, 100));
      client.logProgress(scmSystem.formatChangelist(atomicChange.getId()) + " has been committed to " + scmSystem.getName());
    }
    monitor.done();
  }

  @Override public void validate() throws ValidateBean.ValidationException {
    super.validate();
  }

  /**
   * Holds the two disjoint outputs of buildCommitLists: file lists keyed by client configuration,
   * and atomic changes.
   */
  private static class CommitLists {
    public final Map<IScmClientConfiguration, List<File>> groupedFiles;
    public final List<IScmAtomicChangeWithCommitSupport> atomicChanges;

    public CommitLists(Map<IScmClientConfiguration, List<File>> groupedFiles,
                       List<IScmAtomicChangeWithCommitSupport> atomicChanges) {
      this.groupedFiles = groupedFiles;
      this.atomicChanges = atomicChanges;
    }
  }
}

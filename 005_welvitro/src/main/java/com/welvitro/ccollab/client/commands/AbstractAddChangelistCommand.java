package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.CollabClientFilesNotManagedException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.impl.clearcase.ClearCaseChangelist;
import com.welvitro.scm.impl.mks.MksChangePackage;
import com.welvitro.scm.impl.newp4.P4ClientConf;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Abstract base class for commands that add one or more changelists to a review. This class takes
 * care of iterating over the changelists and provides several validation methods.
 */
public abstract class AbstractAddChangelistCommand extends AbstractCreateReviewCommand {

  // ===========================================================================
  // Command Properties
  // ===========================================================================
  /**
   * Returns the changelists to add to the review.
   */
  public abstract IChangelistRef[] getChangelists();

  // ===========================================================================
  // Overridden ValidateBean methods
  // ===========================================================================

  @Override
  public void validate() throws ValidationException {
    // The superclass checks run first; an empty list is rejected here because the upload loop
    // would otherwise finish without attaching anything.
    super.validate();
    if (getChangelists().length == 0) {
      throw new ValidationException("Specify one or more changelists to upload.");
    }
  }

  /**
   * Retrieves the SCM configuration for the changelists being added to the review.
   *
   * @param progressMonitor a progress monitor to update
   *
   * @return SCM configuration for the changelists being added to the review
   *
   * @throws ScmConfigurationException             if there is a configuration error with one of the
   *                                               changelists
   * @throws CollabClientInvalidInputException     if the changelists cannot be matched to an SCM
   *                                               configuration
   * @throws CollabClientAskIOException            if input cannot be received from the user
   * @throws CollabClientFilesNotManagedException  if the changelist does not correspond to an SCM
   *                                               configuration
   */
  protected abstract IScmClientConfiguration
      getClientConfiguration(final IProgressMonitor progressMonitor)
          throws ScmConfigurationException, CollabClientInvalidInputException,
          CollabClientAskIOException, CollabClientFilesNotManagedException;

  // ===========================================================================
  // Implementation of AbstractCreateReviewCommand
  // ===========================================================================

  @Override
  protected void execute(final Review review, final IProgressMonitor progressMonitor)
      throws CollabClientException {
    final Engine engine = review.getEngine();
    // The 100 units are split into 5 for resolving the SCM configuration and 95 for the changelist
    // loop.
    progressMonitor.beginTask("adding changelists", 100);
    progressMonitor.subTask("Attaching changelists to review");
    // The configuration is resolved once, and every changelist in the loop is fetched through it.
    final IScmClientConfiguration config = getClientConfiguration(new SubProgressMonitor(
        progressMonitor, 5));
    // This overview builds up across iterations, but only in the generic branch below; the other
    // branches replace the overview instead.
    String suggestedNewReviewOverview = "";

    for (IteratorWithProgress<IChangelistRef> itr = IteratorWithProgress.getIterator(Arrays
        .asList(getChangelists()), "Uploading and attaching changelists",
        new SubProgressMonitor(progressMonitor, 95)); itr.hasNext();) {
      IChangelistRef changelistRef = itr.next();
      IProgressMonitor subProgressMonitor = itr.getIterationProgressMonitor();
      // Each changelist gets 100 units: 5 fetch, 5 edit (multi-version changes only), 5
      // validation, 15 review check, 65 upload and 5 association.
      subProgressMonitor.beginTask("Uploading changelist", 100);
      final IScmChangelist changelist =
          changelistRef.getChangelist(config, new SubProgressMonitor(subProgressMonitor, 5));
      String changelistName =
          changelist.getClientConfiguration().getScmSystem().formatChangelist(changelist.getId());
      // Cancellation is checked between steps, so a cancel stops the run before the next upload or
      // review change starts.
      checkAbort(subProgressMonitor);

      // A null value means the changelist is uploaded as is; otherwise the user-edited changeset
      // is uploaded instead.
      ScmChangeset editedChangeset = null;
      if (changelist instanceof ScmMultiVersionChange) {
        // Let the user edit the changelist, e.g. to remove file versions.
        editedChangeset =
            getClient().editChangelist((ScmMultiVersionChange) changelist,
                new SubProgressMonitor(subProgressMonitor, 5));
      }

      validateChangelistForUpload(changelist, new SubProgressMonitor(subProgressMonitor, 5));
      checkAbort(subProgressMonitor);
      validateReviewForUploadTo(review, changelist.getId(), new SubProgressMonitor(
          subProgressMonitor, 15));
      checkAbort(subProgressMonitor);

      Scm scm = engine.scmByAtomicChange(changelist);
      progressMonitor.subTask("Uploading " + changelistName + " to "
          + Product.current.getProductName() + " Server");
      Changelist change;
      try {
        IProgressMonitor actualProgressMonitor = new SubProgressMonitor(subProgressMonitor, 65);
        if (editedChangeset == null) {
          try {
            change = scm.uploadChangelist(changelist, actualProgressMonitor);
          } catch (ScmEmptyChangelistException e) {
            throw new CollabClientInvalidInputException("Cannot add changelist "
                + changelist.getClientConfiguration().getScmSystem()
                    .formatChangelist(changelist.getId()) + " because it contains no changes", e);
          }
        } else {
          change = scm.uploadChangeset(new Scm.ChangesetParameters(editedChangeset), actualProgressMonitor);
        }
      } catch (IOException e) {
        // IO failures are rethrown as client exceptions and keep the original message and cause.
        throw new CollabClientException(e.getMessage(), e);
      }
      checkAbort(subProgressMonitor);

      progressMonitor.subTask("Associating " + changelistName + " with "
          + review.getDisplayText(false));
      // The changelist is attached to the review only after its upload succeeded.
      review.addChangelist(change, getCurrentUser());
      subProgressMonitor.worked(5);
      checkAbort(subProgressMonitor);

      // The suggested title is overwritten on every iteration, so the last changelist's title
      // wins. ClearCase and MKS replace the overview, RTC leaves it alone, and other systems
      // append to it.
      if (changelist instanceof ClearCaseChangelist) {
        setSuggestedReviewTitle(((ClearCaseChangelist) changelist).getComment());
        setSuggestedReviewOverview(((ClearCaseChangelist) changelist).getExtendedActivityName());
      } else if (changelist instanceof MksChangePackage) {
        // The change package title becomes the review title.
        setSuggestedReviewTitle(getTitleFromChangelist(changelist));
        setSuggestedReviewOverview(((MksChangePackage) changelist).getDescription());
      } else if (changelist.getClientConfiguration().getScmSystem() == RtcSystem.INSTANCE) {
        setSuggestedReviewTitle(changelist.getCommitInfo().getComment());
      } else {
        setSuggestedReviewTitle(getTitleFromChangelist(changelist));
        String changelistComment = changelist.getCommitInfo().getComment();
        if (StringUtils.isNotBlank(changelistComment)) {
          // A blank line goes in only between comments. For example, "Fix A" then "Fix B" gives
          // "Fix A", two line separators, then "Fix B", with no leading blank lines.
          if (StringUtils.isNotBlank(suggestedNewReviewOverview)) {
            suggestedNewReviewOverview =
                suggestedNewReviewOverview + SystemUtils.LINE_SEPARATOR
                    + SystemUtils.LINE_SEPARATOR;
          }
          suggestedNewReviewOverview = suggestedNewReviewOverview + changelistComment;
          setSuggestedReviewOverview(suggestedNewReviewOverview);
        }
      }
      progressMonitor.subTask(changelistName + " successfully attached to "
          + review.getDisplayText(true));
      // This also closes out the 5 edit units that are left unused when the change is not
      // multi-version.
      subProgressMonitor.done();
    }
    progressMonitor.done();
  }

  /**
   * The title is the formatted changelist id, followed by " - " and the first comment line when
   * that line is not blank; otherwise it is just the id.
   */
  private static String getTitleFromChangelist(final IScmChangelist changelist) {
    StringBuilder sb = new StringBuilder();
    sb.append(changelist.getClientConfiguration().getScmSystem()
        .formatChangelist(changelist.getId()));

    String title = Strings.getFirstLine(changelist.getCommitInfo().getComment());
    if (StringUtils.isNotBlank(title)) {
      sb.append(" - ").append(title);
    }
    return sb.toString();
  }

  // ===========================================================================
  // Private Methods
  // ===========================================================================
  /**
   * Validates that the changelist can be uploaded. This includes making sure that Perforce users
   * are not trying to upload a pending changelist while they have uncommitted changes in the
   * default user changelist.
   *
   * @param changelist          the changelist to validate
   * @param progressMonitor     a progress monitor to update
   * @throws CollabClientException if the changelist cannot be uploaded
   */
  private void
      validateChangelistForUpload(final IScmChangelist changelist,
          final IProgressMonitor progressMonitor) throws CollabClientException {
    // Two units: one for the access check and one for the Perforce default-changelist check, or a
    // plain worked(1) when that check is skipped.
    progressMonitor.beginTask("Validating Changelist", 2);
    progressMonitor.subTask("Ensuring changelist can be uploaded");
    final IScmClientConfiguration scmClientConfig = changelist.getClientConfiguration();
    final IScmSystem scmSystem = scmClientConfig.getScmSystem();

    // We need to check that the user has access to the relevant files
    changelist.checkAccessPermission(scmClientConfig.getUserName(), new SubProgressMonitor(
        progressMonitor, 1));

    // If the option requires it, a pending Perforce changelist can't be uploaded while files
    // are still open in the default changelist.
    if (changelist.isPending() &&
        getScmOptions().getP4RequireEmptyDefaultChangelist() && PerforceSystem.INSTANCE.equals(scmSystem)) {
      // The cast relies on a Perforce system's configuration being a P4ClientConf.
      int numFilesInDefault =
          ((P4ClientConf) scmClientConfig)
              .getNumFilesInDefaultChangelist(new SubProgressMonitor(progressMonitor, 1));
      if (numFilesInDefault > 0) {
        // The choice pattern gives "is still one file" for 1 and "are still N files" for more; the
        // count is always at least 1 here.
        throw new CollabClientInvalidInputException(
            MessageFormat
                .format(
                    "There {0,choice,1#is still one file|1<are still {0} files} in the default Perforce changelist.  You need to move or revert those files before you can upload a pending changelist to "
                        + Product.current.getProductName() + ".", numFilesInDefault));
      }
    } else {
        // This keeps the task at its declared total of 2 units when the Perforce check does not
        // apply.
        progressMonitor.worked(1);
    }

    progressMonitor.done();
  }
}

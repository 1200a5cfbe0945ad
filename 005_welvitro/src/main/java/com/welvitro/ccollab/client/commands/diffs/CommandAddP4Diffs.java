/*
 * Attaches Perforce diffs to a review. `execute` first resolves the Perforce client configuration
 * and checks that the review can take an upload. It then asks the server for a changeset built
 * from the user's p4 diff2 options, uploads that changeset as a changelist and links it to the
 * review. The options reach `execute` through `setUserDiffArgs`. They feed both the server query
 * and the default upload comment.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.newp4.P4ClientConf;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddP4Diffs extends AbstractCommandAddDiffs {

  private static final String HUMAN_READABLE_COMMAND_NAME = "p4 diff2";

  /**
   * Binds the command name addp4diffs, its help text, option list and examples to this class and
   * to the Perforce system. The alias below exposes the same descriptor under a second name
   * through `getUndocumentedAlias`.
   */
  public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(CommandAddP4Diffs.class,
                                                                                                 "addp4diffs",
                                                                                                 "Uploads diffs generated from p4 diff2 command.",
                                                                                                 Arrays.asList("-q", "-t", "-d<flag>", "-s<flag>"),
                                                                                                 "\nExamples:\n" +
                                                                                                     "\tccollab addp4diffs 698 //depot/file1 //depot/file2\n" +
                                                                                                     "\tccollab addp4diffs new //depot/...@1523 //depot/...\n" +
                                                                                                     "\tccollab addp4diffs 698 -b my-branch\n",
                                                                                                 HUMAN_READABLE_COMMAND_NAME,
                                                                                                 PerforceSystem.INSTANCE);

  public static final ICommandDescriptor DESCRIPTOR_ALIAS = SimpleCommandDescriptor.getUndocumentedAlias(DESCRIPTOR, "addperforcediffs");

  /**
   * Starts as an empty array so that `execute` can loop and pass the options even when the user
   * gives none. With no options the default comment is "Perforce Diffs( )".
   */
  private String[] diffArgs = ArrayUtils.EMPTY_STRING_ARRAY;

  /**
   * Stores the array reference as given, without copying it. The annotations register it as an
   * optional command-line argument with the token p4-diff-arg at ordering 2.
   */
  @Override
  @Command.Argument
  @Command.Consuming
  @ValidateBean.Ordering(2)
  @ValidateBean.Token("p4-diff-arg")
  @ValidateBean.Description("Options which should be passed to the p4 diff2 command")
  @ValidateBean.Optional
  public void setUserDiffArgs(String[] diffArgs) {
    this.diffArgs = diffArgs;
  }

  public String[] getUserDiffArgs() {
    return diffArgs;
  }

  @Override
  protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
    // The 100 units are spent as 5 and 5 on setup, 40 on the server query, 40 on the upload and a
    // final 10 after linking.
    monitor.beginTask("Attaching Diffs to Review", 100);

    // The cast relies on `requireScm` returning a `P4ClientConf` for the Perforce system. Any
    // other type fails here with a `ClassCastException`.
    P4ClientConf clientConfig =
        (P4ClientConf)requireScm(PerforceSystem.INSTANCE, new SubProgressMonitor(monitor, 5));
    // Validation runs before the server query, so an unusable review fails before any diff work is
    // done.
    validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));

    monitor.subTask("Querying Perforce server for diffs...");
    ScmChangeset changeset = clientConfig.getChangesetFromDiffArguments(diffArgs, new SubProgressMonitor(monitor, 40));

    // An empty changeset is reported as invalid input, so no empty changelist is ever uploaded.
    if (changeset.isEmpty()) {
      throw new CollabClientInvalidInputException("No differences were found.");
    }

    String uploadComment = getUploadComment();
    // A user-supplied upload comment wins. Otherwise each option is appended followed by a space,
    // so the options //depot/a and //depot/b give "Perforce Diffs( //depot/a //depot/b )".
    if (uploadComment == null) {
      StringBuilder sb = new StringBuilder(300);
      sb.append("Perforce Diffs( ");
      for (String diffArg : diffArgs)
        sb.append(diffArg).append(' ');
      sb.append(')');

      uploadComment = sb.toString();
    }

    Scm scmForDiffs = review.getEngine().scmForDiffs(PerforceSystem.INSTANCE, clientConfig);
    Changelist uploadedChangelist;
    try {
      uploadedChangelist = scmForDiffs.uploadChangeset(new Scm.ChangesetParameters(changeset, uploadComment), new SubProgressMonitor(monitor, 40));
    }
    catch (IOException e) {
      throw new CollabClientException(e.getMessage(), e);
    }
    monitor.subTask("Associating changes with review " + review.getId());
    // Linking happens only after the upload returns a changelist, and the changelist is recorded
    // against the current user.
    review.addChangelist(uploadedChangelist, getCurrentUser());

    monitor.worked(10);
    monitor.done();
  }
}

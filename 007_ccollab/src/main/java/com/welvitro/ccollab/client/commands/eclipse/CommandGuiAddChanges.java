/*
 * Defines the "addchanges" GUI command, which gathers local file specs, an optional upload comment
 * and an optional diff branch, then hands them to the standalone AddChanges UI application named
 * in the constructor. The argument binding fills the three fields through the annotated setters,
 * and getApplicationArguments later reads them back through the getters to build the argument map
 * passed on to the application.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandAddChanges;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CommandGuiAddChanges extends AbstractGuiCreateReviewCommand implements ICommandAddChanges {
  public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGuiAddChanges.class, "addchanges", "Add locally-modified files to a Review", null, null, true);

  private ILocalCheckoutsRef[] fileSpecs;

  @Command.Argument
  @ValidateBean.Ordering(2)
  @ValidateBean.Description("Local files or directories to scan for modified files")
  @ValidateBean.Token("file-spec")
  public void setFileSpecs(ILocalCheckoutsRef[] fileSpecs) {
    this.fileSpecs = fileSpecs;
  }

  public ILocalCheckoutsRef[] getFileSpecs() {
    return fileSpecs;
  }

  @ValidateBean.Optional
  @ValidateBean.Description("Comment used to upload files (default is \"Local changes\")")
  public void setUploadComment(String uploadComment) {
    this.uploadComment = uploadComment;
  }

  public String getUploadComment() {
    // Only null falls back to "Local changes"; an empty string supplied by the user is passed on
    // unchanged.
    return ObjectUtils.defaultIfNull(uploadComment, "Local changes");
  }

  private String uploadComment = null;

  @ValidateBean.Token("diffbranch")
  @ValidateBean.Optional
  @ValidateBean.Description("(ClearCase only) specify either branch-name or \"predecessor\" to determine the earlier version for upload")
  public void setDiffBranch(String diffBranch) {
    diffBranchName = diffBranch;
  }

  public String getDiffBranch() {
    return diffBranchName;
  }

  private String diffBranchName = null;

  public CommandGuiAddChanges() {
    super("com.welvitro.collaborator.ui.standalone.AddChanges");
  }

  @Override
  protected Map<?, ?> getApplicationArguments() {
    // Copying into a new HashMap lets the three entries below be added whether or not the
    // superclass's map accepts changes.
    Map<Object, Object> args = Maps.newHashMap(super.getApplicationArguments());

    List<File> files = Lists.newArrayList();
    // fileSpecs has no Optional marker, unlike the other setters, and this loop dereferences the
    // array directly, so it must have been set to a non-null array before this runs.
    for (ILocalCheckoutsRef fileSpec : getFileSpecs()) {
      // One spec can resolve to several paths, and each is added as an absolute file, so a
      // directory spec resolving to two files adds two entries.
      for (File resolvedPath : fileSpec.getResolvedPaths())
        files.add(resolvedPath.getAbsoluteFile());
    }
    args.put("<file-specs>", files);
    args.put("--upload-comment", getUploadComment());
    // The branch is put in the map even when null, so the key is always present.
    args.put("--diffbranch", getDiffBranch());

    return args;
  }
}

/*
 * Registers the addsvndiffs command for Subversion. The shim-based base class drives the work and
 * calls `getDiffCommand` to obtain the svn diff command line to run. That command is built from
 * the user's options, the stored Subversion executable and credentials, and the shim path and
 * arguments the base class hands in. `loadFileInfo` adds nothing from the command output.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.subversion.SubversionCommandDiff;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.util.PathUtils;

import java.util.Arrays;
import java.util.List;

public class CommandAddSvnDiffs extends AbstractCommandAddScmDiffsByShim {


  private static final String HUMAN_READABLE_COMMAND_NAME = "svn diff";

  /**
   * Binds the command name, help text, listed options and examples to this class and to the
   * Subversion system. The examples cover a revision range, a URL, a single change and a
   * comparison of two URLs.
   */
  public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(CommandAddSvnDiffs.class,
                                                                                                 "addsvndiffs",
                                                                                                 "Uploads diffs generated from the svn diff command.",
                                                                                                 Arrays.asList("--diff-cmd", "-x [--extensions]", "--summarize", "--non-interactive"),
                                                                                                 "\nExamples:\n" +
                                                                                                     "\tccollab addsvndiffs 698 -r 2:16\n" +
                                                                                                     "\tccollab addsvndiffs new -r PREV http://my.svn.server/svn/repo\n" +
                                                                                                     "\tccollab addsvndiffs 698 -c 10534 src/java\n" +
                                                                                                     "\tccollab addsvndiffs new OLDURL[@OLDREV] NEWURL[@NEWREV]\n",
                                                                                                 HUMAN_READABLE_COMMAND_NAME, SubversionSystem.INSTANCE);

  /**
   * Exposes the same descriptor under the second name addsubversiondiffs.
   */
  public static final ICommandDescriptor DESCRIPTOR_ALIAS = SimpleCommandDescriptor.getUndocumentedAlias(DESCRIPTOR, "addsubversiondiffs");

  @Override
  public IScmSystem getScmSystem() {
    return SubversionSystem.INSTANCE;
  }

  @Override
  public String getHumanReadableCommandName() {
    return HUMAN_READABLE_COMMAND_NAME;
  }

  @Override
  protected ICommandLine getDiffCommand(IScmOptions options, List<String> userArgs, String shimPath, List<String> shimArgs) {
    String clientCertPass = SubversionSystem.INSTANCE.getSslClientCertPass(options, getAskUser(),
                                                                           PathUtils.getDefaultWorkingDirectory().getAbsolutePath());

    return new SubversionCommandDiff(options.getSvnExe(), options.getSvnUser(), options.getSvnPasswd(), userArgs, shimPath, shimArgs, clientCertPass);
  }

  @Override
  protected void loadFileInfo(List<String> stdout, AbstractCommandAddScmDiffsByShim.DiffFile info) {
    // Intentionally empty.
  }
}

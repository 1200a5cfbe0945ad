/*
 * Registers the addstdiffs command for output of the StarTeam stcmd diff command. The inherited
 * diffs-only base class does the processing. This subclass supplies the SCM system and the name
 * shown to users.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.starteam.StarTeamDiffsOnlySystem;

import java.util.Arrays;

public class CommandAddStDiffs extends AbstractCommandAddScmDiffsFromDiffsOnly {

  private static final String HUMAN_READABLE_COMMAND_NAME = "stcmd diff";

  /**
   * Binds the command name, help text, listed options and examples to this class and to the
   * StarTeam diffs-only system. The same system is returned by `getScmSystem`, so the two must
   * stay in step.
   */
  public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(CommandAddStDiffs.class,
                                                                                                 "addstdiffs",
                                                                                                 "Uploads diffs generated from the stcmd diff command.",
                                                                                                 Arrays.asList("-c", "-e"),
                                                                                                 "\nExamples:\n" +
                                                                                                     "\tccollab addstdiffs 698 -p \"project\" -vl LABEL1 -vl LABEL2\n" +
                                                                                                     "\tccollab addstdiffs new -p \"project\" -vd \"2007-01-01\" *.cpp\n",
                                                                                                 HUMAN_READABLE_COMMAND_NAME,
                                                                                                 StarTeamDiffsOnlySystem.INSTANCE);
  /**
   * Exposes the same descriptor under the second name addstarteamdiffs, built through
   * `getUndocumentedAlias`.
   */
  public static final ICommandDescriptor DESCRIPTOR_ALIAS = SimpleCommandDescriptor.getUndocumentedAlias(DESCRIPTOR, "addstarteamdiffs");

  @Override
  public IScmSystem getScmSystem() {
    // Tells the base class which SCM system the diffs belong to. The value matches the system
    // passed to `DESCRIPTOR`.
    return StarTeamDiffsOnlySystem.INSTANCE;
  }

  @Override
  public String getHumanReadableCommandName() {
    // Returns "stcmd diff", the constant also passed to the descriptor.
    return HUMAN_READABLE_COMMAND_NAME;
  }
}

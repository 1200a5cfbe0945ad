/*
 * Registers the addvssdiffs command for the Visual SourceSafe ss diff command. The command-driven
 * base class receives two things from this subclass: the diff command built in `getDiffCommand`
 * and a chunk reader from `getDiffChunkReader`. `getDiffCommand` resolves the VSS client
 * configuration, adds the user's arguments and sends the command output to a fresh temporary file,
 * which it records in a static field. `getDiffChunkReader` wraps a line reader in `DiffParserVss`,
 * which turns ss diff lines into diff chunks.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParserVss;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.vss.VssClientConfiguration;
import com.welvitro.scm.impl.vss.VssCommandDiff;
import com.welvitro.scm.impl.vss.VssSystem;
import com.welvitro.streams.ITypedInputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandAddVssDiffs extends AbstractCommandAddScmDiffsByCommand {

  private static final String HUMAN_READABLE_COMMAND_NAME = "ss diff";

  /**
   * Binds the command name, help text, listed options and examples to this class and to the VSS
   * system. The option list includes the limits of width below 128 for -du and context below 10
   * for -dx.
   */
  public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor(CommandAddVssDiffs.class,
                                                                                                 "addvssdiffs",
                                                                                                 "Uploads diffs generated from 'ss diff' command.",
                                                                                                 Arrays.asList("-o", "-b", "-h", "-?", "-du<width> where width is less than 128", "-dx<context> where context is less than 10"),
                                                                                                 "\nExamples:\n" +
                                                                                                     "\tccollab addvssdiffs 698 HelloWorld.java -yusername,password\n" +
                                                                                                     "\tccollab addvssdiffs new HelloWorld.java -v2\n" +
                                                                                                     "\tccollab addvssdiffs 698 HelloWorld.java -v4~1\n" +
                                                                                                     "\tccollab addvssdiffs 698 $/Project/Status.java c:\\project\\Status.java\n",
                                                                                                 HUMAN_READABLE_COMMAND_NAME,
                                                                                                 VssSystem.INSTANCE);

  @Override
  public String getHumanReadableCommandName() {
    return HUMAN_READABLE_COMMAND_NAME;
  }

  @Override
  public IScmSystem getScmSystem() {
    return VssSystem.INSTANCE;
  }

  @Override
  protected ICommandLine getDiffCommand(List<String> userArgs) throws ScmCommunicationException {
    VssClientConfiguration clientConfig;
    try {
      // `requireScm` may ask the user for settings through `getAskUser`. A `NullProgressMonitor`
      // is passed, so no progress is reported during this lookup.
      clientConfig = (VssClientConfiguration)ScmUtils.requireScm(VssSystem.INSTANCE, getScmOptions(),
                                                                 getAskUser(), new NullProgressMonitor());
    }
    catch (ScmConfigurationException e) {
      // A configuration failure is rethrown as `ScmCommunicationException`, the only checked
      // exception this method declares.
      throw new ScmCommunicationException(e);
    }

    VssCommandDiff cmd = new VssCommandDiff(clientConfig);
    cmd.addUserArgs(userArgs);
    // The static field is cleared before a new file is made, so it stays null if temporary file
    // creation fails.
    diffsFile = null;
    try {
      // The file gets the prefix ccollab and the suffix .vssdiffs in the system temporary
      // directory, and `deleteOnExit` removes it when the JVM exits.
      diffsFile = File.createTempFile("ccollab", ".vssdiffs");
      diffsFile.deleteOnExit();
      cmd.setOutputFile(diffsFile);
    } catch (IOException e) {
      // A failure to create the output file becomes an unchecked `RuntimeException`, because the
      // method declares only `ScmCommunicationException`.
      throw new RuntimeException("Error creating diff output file", e);
    }
    return cmd;
  }

  /**
   * The field is static, so every instance shares it and each call to `getDiffCommand` replaces
   * the previous file reference.
   */
  private static File diffsFile;
  @Override
  protected ITypedInputStream<DiffChunk> getDiffChunkReader(ITypedInputStream<String> lineReader) throws IOException {
    // The raw cast lets the `DiffParserVss` instance be returned as an `ITypedInputStream` of
    // `DiffChunk`.
    return (ITypedInputStream)new DiffParserVss(lineReader);
  }

}

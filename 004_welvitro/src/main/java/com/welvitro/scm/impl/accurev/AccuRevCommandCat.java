/*
 * Runs accurev cat for an element id, at a given version when one is supplied, and reads all of
 * stdout as the element's raw bytes. The depot goes on the command line when configured; either a
 * depot or a workspace must be present.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AccuRevCommandCat extends AccuRevCommand<byte[]> implements IScmStreamCmd<byte[]> {
  private final int elementId;
  private final AccuRevVersionNumber version;
  private byte[] content;

  public AccuRevCommandCat(AccuRevClientConfiguration clientConfig, int elementId, AccuRevVersionNumber version) throws ScmCommunicationException {
    super(clientConfig);
    this.elementId = elementId;
    this.version = version;
  }

  @Override
  protected ConfigRequirement getConfigRequirement() {
    return ConfigRequirement.DepotOrWorkspace;
  }

  @Override
  public byte[] result() throws ScmCommunicationException {
    // Null until handleStdOut has run.
    return content;
  }

  @Override
  public List<String> getCommand() {
    List<String> args = Lists.newArrayList(getExe());
    args.add("cat");

    if (StringUtils.isNotEmpty(getDepotName())) {
      args.add("-p");
      args.add(getDepotName());
    }

    // With a null version, no -v is passed and accurev picks the version itself.
    if (version != null) {
      args.add("-v");
      args.add(version.toString());
    }

    args.add("-e");
    args.add(String.valueOf(elementId));

    return args;
  }

  @Override
  public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
    // Buffers the whole stream in memory; large elements produce equally large arrays.
    content = ByteStreams.toByteArray(stdout);
  }
}

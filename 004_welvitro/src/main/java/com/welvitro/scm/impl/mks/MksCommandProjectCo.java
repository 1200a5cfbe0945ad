/*
 * Fetches a member revision's bytes by checking it out into a temporary file and reading that file
 * back.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandProjectCo extends MksCommandSi {

  private MksCommandProjectCo(MksClientConfiguration clientConfig, MksMember member, String version, String exportPath) {
    super(clientConfig, "projectco");
    // Keyword expansion follows the configuration; the checkout writes to targetFile without
    // locking and overwrites any existing file.
    addOption(clientConfig.isExpandKeywords() ? "expand" : "unexpand");
    addOption("revision", version);
    addOption("lineTerminator", "native");
    addOption("noupdate");
    addOption("nolock");
    addOption("overwriteExisting");
    addOption("targetFile", exportPath);
    addMemberProjectOption(member);
    addSelection(member.getMember());
  }

  public static byte[] getContent(MksClientConfiguration clientConfig, MksMember member, String revision, int maxContentSize,
      IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("Getting content of MKS revision", 100);
    byte[] content = null;
    File tempFile = null;
    try {
      // Progress gives 80 units to the checkout and 20 to reading, with maxContentSize passed to
      // the read.
      tempFile = PathUtils.createTempFile("mksdata", null);
      MksCommandProjectCo cmd = new MksCommandProjectCo(clientConfig, member, revision, tempFile.getAbsolutePath());
      cmd.execute(new SubProgressMonitor(monitor, 80));
      content = Streams.readFile(tempFile, maxContentSize, new SubProgressMonitor(monitor, 20));
    } catch (IOException e) {
      throw new ScmCommunicationException(e);
    } finally {
      // The temporary file is deleted on success and failure alike; deleteQuietly also accepts the
      // null left when creating it failed.
      FileUtils.deleteQuietly(tempFile);
    }
    monitor.done();
    return content;
  }

}

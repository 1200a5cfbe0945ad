/*
 * Commits one file in a fresh Mercurial repository with a message whose body has a line starting
 * with "user:". It then checks that getCommitInfo for revision "0" still reports the author given
 * with -u.
 */
package com.welvitro.scm.impl.mercurial;

import static org.junit.Assert.assertEquals;

import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the commit information of a revision in a real Mercurial repository.
 */
public class MercurialCommitInfoTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs hg in dir and fails the test with the merged output when hg exits non-zero.
   */
  private void hg(File dir, String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "hg";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(new String(out, StandardCharsets.UTF_8), 0, p.waitFor());
  }

  @Test
  public void messageLinesDoNotReplaceTheAuthor() throws Exception {
    File repo = tmp.getRoot();
    hg(repo, "init");
    File file = new File(repo, "a.txt");
    Files.write(file.toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
    hg(repo, "add", "a.txt");
    // The blank line and the "user: ..." line make the message body look like a header. The author
    // is passed explicitly, so the result does not depend on a configured username.
    hg(repo, "commit", "-u", "Tester <tester@localhost>", "-m", "Rename the login field\n\nuser: now read from the form");

    MercurialClientConfiguration config = (MercurialClientConfiguration) ScmUtils.requireScm(file, new ScmOptions(),
        NullAskUser.INSTANCE, new NullProgressMonitor(), MercurialSystem.INSTANCE);
    // "0" is the revision number of the first and only commit.
    IScmCommitInfo info = config.getCommitInfo(file, "0", new NullProgressMonitor());

    assertEquals("Tester <tester@localhost>", info.getAuthor());
  }
}

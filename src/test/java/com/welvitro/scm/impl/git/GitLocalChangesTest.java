/*
 * Builds a real Git repository in a JUnit temporary folder, changes it, and reads the changes back
 * through the configuration that ScmUtils.requireScm detects, with Git as the only candidate
 * system. modifiedFiles keys each IScmLocalCheckout by its depot path, which here is the file name
 * relative to the repository root, such as "a.txt". With default options only staged changes are
 * listed. With the Git skip-index option set, an unstaged edit in the work tree is listed too.
 */
package com.welvitro.scm.impl.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the local changes of a real Git work tree the way the command-line client does: the SCM is
 * detected for the directory, then its modified files are listed with their base and local content.
 */
public class GitLocalChangesTest {

  /**
   * A fresh folder is created before each test and deleted after it, so no test sees another's
   * repository.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by makeRepository, which each test calls first; git() runs in it and write() writes into
   * it.
   */
  private File repo;

  private void git(String... args) throws Exception {
    // The five leading slots hold "git" and two "-c" settings for a committer name and email, so
    // commit works without a configured Git identity.
    String[] cmd = new String[args.length + 5];
    cmd[0] = "git";
    cmd[1] = "-c";
    cmd[2] = "user.name=Tester";
    cmd[3] = "-c";
    cmd[4] = "user.email=tester@localhost";
    System.arraycopy(args, 0, cmd, 5, args.length);
    Process p = new ProcessBuilder(cmd).directory(repo).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(new String(out, StandardCharsets.UTF_8), 0, p.waitFor());
  }

  private void write(String name, String content) throws Exception {
    Files.write(new File(repo, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Keeps null as null, for content that may be absent.
   */
  private static String text(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /** A repository with one commit holding a.txt ("one") and b.txt ("gone"). */
  private void makeRepository() throws Exception {
    repo = tmp.newFolder("work");
    git("init", "-q");
    write("a.txt", "one\n");
    write("b.txt", "gone\n");
    git("add", ".");
    git("commit", "-q", "-m", "first");
  }

  /**
   * Git is the only system offered to detection, and the assertion checks it was chosen before any
   * change is read.
   */
  private Map<String, IScmLocalCheckout> modifiedFiles(ScmOptions options) throws Exception {
    IScmClientConfiguration config = ScmUtils.requireScm(repo, options, NullAskUser.INSTANCE,
        new NullProgressMonitor(), Arrays.<IScmSystem> asList(GitSystem.INSTANCE));
    assertEquals(GitSystem.INSTANCE, config.getScmSystem());
    List<IScmLocalCheckout> checkouts = config.getModifiedFiles(repo, new NullProgressMonitor());
    Map<String, IScmLocalCheckout> byPath = new HashMap<String, IScmLocalCheckout>();
    for (IScmLocalCheckout checkout : checkouts) {
      byPath.put(checkout.getDepotPath(new NullProgressMonitor()), checkout);
    }
    return byPath;
  }

  @Test
  public void stagedChangesHaveBeforeAndAfterContent() throws Exception {
    makeRepository();
    write("a.txt", "two\n");
    write("c.txt", "new\n");
    git("add", "a.txt", "c.txt");
    // All three changes are staged: a.txt is modified, c.txt is new, and git rm removes b.txt from
    // both the index and the disk.
    git("rm", "-q", "b.txt");

    Map<String, IScmLocalCheckout> changes = modifiedFiles(new ScmOptions());
    NullProgressMonitor monitor = new NullProgressMonitor();
    // The message lists the paths found, so a failure shows which entries were missing or extra.
    assertEquals(changes.keySet().toString(), 3, changes.size());

    IScmLocalCheckout modified = changes.get("a.txt");
    // A modified tracked file is CONTROLLED, with the committed "one" as base and the staged "two"
    // as local content.
    assertEquals(IScmCommitInfo.State.CONTROLLED, modified.getState(monitor));
    assertEquals("one\n", text(modified.getBaseVersion(monitor).getContent(-1, monitor)));
    assertEquals("two\n", text(modified.getLocalContent(-1, monitor)));

    IScmLocalCheckout added = changes.get("c.txt");
    assertEquals(IScmCommitInfo.State.ADDING, added.getState(monitor));
    // A newly added file has no base version, so getBaseVersion gives null rather than empty
    // content.
    assertNull(added.getBaseVersion(monitor));
    assertEquals("new\n", text(added.getLocalContent(-1, monitor)));

    IScmLocalCheckout deleted = changes.get("b.txt");
    assertEquals(IScmCommitInfo.State.DELETING, deleted.getState(monitor));
    assertEquals("gone\n", text(deleted.getBaseVersion(monitor).getContent(-1, monitor)));
    // A deleted file keeps its committed content as base, and its local content is null.
    assertNull(deleted.getLocalContent(-1, monitor));
  }

  @Test
  public void skipIndexReadsUnstagedChangesFromTheWorkTree() throws Exception {
    makeRepository();
    write("a.txt", "unstaged\n");

    // Without the option, the unstaged edit of a.txt is not listed at all.
    assertEquals(0, modifiedFiles(new ScmOptions()).size());

    ScmOptions options = new ScmOptions();
    // With skip-index set, the same edit is found in the work tree, giving base "one" and local
    // "unstaged".
    options.setGitSkipIndex(Boolean.TRUE);
    Map<String, IScmLocalCheckout> changes = modifiedFiles(options);
    NullProgressMonitor monitor = new NullProgressMonitor();
    assertEquals(1, changes.size());
    IScmLocalCheckout modified = changes.get("a.txt");
    assertEquals("one\n", text(modified.getBaseVersion(monitor).getContent(-1, monitor)));
    assertEquals("unstaged\n", text(modified.getLocalContent(-1, monitor)));
  }
}

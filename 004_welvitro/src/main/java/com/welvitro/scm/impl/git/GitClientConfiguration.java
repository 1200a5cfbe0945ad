/*
 * Wraps a local git work tree and answers the SCM client queries by running git commands through a
 * shared command runner. Each query builds a command object, points it at the configured git
 * executable when one is set, runs it and reads its parsed result: diff parts, log entries, branch
 * lists, config lines or revision ids. These results are wrapped as local checkouts, changelists
 * or changeset versions that keep a reference back to this configuration. Upstream mappings are
 * fetched once and cached, and the choice between index and working-tree diffs is fixed at
 * construction.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class GitClientConfiguration implements IScmClientConfiguration {

  private static final Log LOG = LogFactory.getLog( GitClientConfiguration.class);

  /**
   * Runs every text and stream command; the one-argument constructor leaves it null, so command
   * methods rely on the four-argument constructor.
   */
  ScmCmdRunner scmRunner;

  public File checkout;

  /**
   * When true, diffs compare the working tree with HEAD; otherwise they compare the index
   * (--cached) with HEAD.
   */
  boolean skipIndex;

  /**
   * Filled on the first getUpstream call and reused for every later call.
   */
  Map<String, String> upstreams = null;

  /**
   * When set, its absolute path replaces the default executable name in each command run here.
   */
  File gitExe;

  public GitClientConfiguration(File checkout) {
    this.checkout = checkout;
  }


  public GitClientConfiguration(File checkout, ScmCmdRunner scmRunner, boolean skipIndex, File gitExe) {
    this.checkout = checkout;
    this.scmRunner = scmRunner;
    this.skipIndex = skipIndex;
    this.gitExe = gitExe;
  }

  /**
   * The top directory of the work tree.
   */
  public File getGitWorkingDir() {
    return checkout;
  }

  <R, C extends GitTextCmd<R>> R runTextCmd(C cmd) throws ScmCommunicationException {
    // Overrides the executable before running; without a configured path the command keeps its own
    // default.
    if (gitExe != null)
      cmd.exe = gitExe.getAbsolutePath();
    return scmRunner.run(cmd);
  }

  public <R, C extends GitStreamCmd<R>> R runStreamCmd(C cmd) throws ScmCommunicationException {
    if (gitExe != null) {
      cmd.exe = gitExe.getAbsolutePath();
    }
    return scmRunner.run(cmd);
  }

  @Override
  public String getDisplayableConfiguration() {
    return "GIT_DIR=" + checkout.getAbsolutePath();
  }

  @Override
  public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
      IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException,
      ScmCommunicationException
  {
    // Config A carries remote.origin.url, left null when reading it fails; config B carries the
    // first root commit listed for HEAD, and a failure of that second command propagates.
    ScmConnectionParameters connectionParams = new ScmConnectionParameters();
    String originUrl = null;
    try {
      originUrl =
          SmartBearUtils.getFirstObject(runTextCmd(new GitConfigCmd(
              Collections.singletonList("remote.origin.url"))));
    } catch (ScmCommunicationException e) {
      LOG.warn("Error reading 'remote.origin.url' from config", e);
      // ignore - origin url is not set
    }
    connectionParams.setConfigA(originUrl);
    String firstCommit =
        SmartBearUtils.getFirstObject(runTextCmd(new GitRevListCmd("--max-parents=0", "HEAD", "--")));
    connectionParams.setConfigB(firstCommit);
    return connectionParams;
  }

  @Override
  public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {}

  public List<String> listBranches(IProgressMonitor monitor) throws ScmCommunicationException {
    // Runs the branch listing on each call; the pair's B side is the branch list and its A side
    // the current branch, used by ambientBranch.
    return runTextCmd(new GitListBranchesCmd()).getB();
  }

  public String ambientBranch(IProgressMonitor monitor) throws ScmCommunicationException {
    return runTextCmd(new GitListBranchesCmd()).getA();
  }

  public String getUpstream(String branch, IProgressMonitor monitor)
      throws ScmCommunicationException
  {
    if (upstreams == null)
      upstreams = runTextCmd(new GitFindUpstreamsCmd());
    // Tries the bare name and then each ref prefix in order; for branch main the keys are main,
    // refs/main, refs/tags/main, refs/heads/main and refs/remotes/main, with
    // refs/remotes/main/HEAD as the last fallback.
    for (String prefix : Arrays.asList("", "refs/", "refs/tags/", "refs/heads/", "refs/remotes/")) {
      String upstream = upstreams.get(prefix + branch);
      if (upstream != null)
        return upstream;
    }
    return upstreams.get("refs/remotes/" + branch + "/HEAD");
  }

  @Override
  public String getUserName() {
    GitConfigCmd cmd = new GitConfigCmd(Collections.singletonList("user.name"));
    try {
      // If the config read fails the OS user name is used; otherwise the first output line is the
      // name.
      runTextCmd(cmd);
    } catch (ScmCommunicationException e) {
      // Cannot read name from config - so let's use OS user name
      return SystemUtils.USER_NAME;
    }
    return cmd.result().get(0);
  }

  @Override
  public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor)
      throws ScmCommunicationException
  {

    // Diffs just this path against HEAD or the index, according to skipIndex.
    List<String> diffSpec =
        ImmutableList.<String> builder().addAll(skipIndexDiffPrefix()).add(path.getPath()).build();
    List<DiffPart> parts = runTextCmd(new GitDiffCmd(diffSpec));

    // The last commit reachable from HEAD that touched this path.
    List<LogEntry> logEntries = runTextCmd(new GitLogCmd("HEAD", Collections.singletonList(path), 1));
    LogEntry log = SmartBearUtils.getFirstObject(logEntries);
    // Anything other than exactly one diff part is treated as unmodified: with no log entry there
    // is no history and null is returned; otherwise the path is matched against the versions of
    // its last commit.
    if (parts.size() != 1) {
      if (log == null) {
        return null;
      }
      GitChangelist changelist = new GitChangelist(this, log);
      GitVersion baseVersion = null;
      List<GitVersion> versions = changelist.getVersions();
      LOG.info("Path: " + path.getAbsolutePath() + "\n");
      for (GitVersion version : versions) {
        // Find the current version
        File pathTesterFull = new File(checkout.getAbsolutePath(), version.getDepotPath());
        LOG.debug("Potential Full Path: " + pathTesterFull);
        if (path.getAbsolutePath().equals(pathTesterFull.getAbsolutePath())) {
          LOG.debug("Found full path version: " + pathTesterFull.getAbsolutePath() + "\n");
          baseVersion = version;
          break;
        }
      }
      if (baseVersion == null) {
        throw new ScmCommunicationException("Unable to find path for: " + path);
      }
      return new GitLocalCheckoutUnmodified(this, baseVersion, path );
    }
    // Exactly one diff part means the file differs, so a modified checkout pairs it with its last
    // commit.
    return new GitLocalCheckout(this, parts.get(0), log);
  }
  
  @Override
  public IScmVersion getVersion( Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException
  {
    return null;
  }

  private List<String> skipIndexDiffPrefix() {
    // HEAD -- compares the working tree with HEAD; --cached -- compares the index with HEAD.
    if (skipIndex)
      return Arrays.asList("HEAD", "--");
    return Arrays.asList("--cached", "--");
  }

  @Override
  public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
    List<LogEntry> logEntries = runTextCmd(new GitLogCmd("HEAD", null, 1));
    LogEntry head = SmartBearUtils.getFirstObject(logEntries);
    List<String> diffSpec = skipIndexDiffPrefix();
    GitDiffCmd diff = new GitDiffCmd(diffSpec );
    // The directory argument is not part of the diff spec, so every changed file of the work tree
    // is listed, each paired with the HEAD log entry.
    List<DiffPart> parts = runTextCmd(diff);
    List<IScmLocalCheckout> modified = Lists.newArrayList();
    for (DiffPart part : parts)
    {
      modified.add(new GitLocalCheckout(this, part, head));
    }
    return modified;
  }
  
  
  
  @Override
  public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
      throws ScmCommunicationException
  {
    // Progress units: 10 for the current branch, 10 for its upstream, 10 for the revision list,
    // then one per changelist after setWorkRemaining.
    SubMonitor mon = SubMonitor.convert(monitor, 100);
    try {
      String head = ambientBranch(mon.newChild(10));
      // No current branch or no upstream gives null rather than an empty array.
      if (head == null)
        return null;
      String upstream = getUpstream(head, mon.newChild(10));
      if (upstream == null)
        return null;
      // upstream..head lists commits on the branch but not on its upstream, newest first;
      // reversing gives oldest first, so with three local commits c3, c2, c1 the result is c1, c2,
      // c3.
      List<String> revs = runTextCmd(new GitRevListCmd(upstream + ".." + head));
      revs = Lists.reverse(revs);
      mon.worked(10);

      IScmChangelist[] result = new IScmChangelist[revs.size()];
      mon.setWorkRemaining(revs.size());
      int i = 0;
      for (String rev : revs) {
        result[i++] = getChangelist(rev, mon.newChild(1));
      }

      return result;
    } finally {
      // Runs on every exit path, including thrown exceptions.
      mon.done();
    }
  }

  @Override
  public IScmChangelist getChangelist(String revspec, IProgressMonitor monitor)
      throws ScmCommunicationException
  {
    // Reads one log entry for the revspec and attaches the related commit list to the new
    // changelist.
    final GitLogCmd cmd = new GitLogCmd(revspec, null, 1);
    runTextCmd(cmd);
    LogEntry entry = SmartBearUtils.getFirstObject(cmd.result());
    List<String> commitsFromParentToHead = getCommitsFromParentToHead(entry);
    return new GitChangelist(this, entry, commitsFromParentToHead);
  }
  
  private List<String> getCommitsFromParentToHead(LogEntry entry) throws ScmCommunicationException {
    List<String> commits = new ArrayList<>();
    
    // Order of the list: the commits returned for this commit and HEAD, then the commit itself,
    // then its first parent when it has one.
    String currentCommit = entry.commit;
    List<String> commitsToHead = getCommitsToHead(currentCommit);
    commits.addAll(commitsToHead);
    commits.add(currentCommit);
    String parentCommit = SmartBearUtils.getFirstObject(entry.parents);
    if (!Strings.isNullOrEmpty(parentCommit)){
      commits.add(parentCommit);
    }
    return commits;
  }
  
  private List<String> getCommitsToHead(String commit) throws ScmCommunicationException {
    GitLogCmd cmdRange = new GitLogCmd(commit, "HEAD");
    runTextCmd(cmdRange);
    List<LogEntry> entriesRange = cmdRange.result();
    List<String> commits = new ArrayList<>();
    // An empty or null result leaves the list empty.
    if (CollectionUtils.isNotEmpty(entriesRange)) {
      for (LogEntry logEntry : entriesRange) {
        commits.add(logEntry.commit);
      }
    }
    return commits;
  }

  @Override
  public IScmSystem getScmSystem() {
    return GitSystem.INSTANCE;
  }

  public ScmChangeset getChangesetFromDiffs(String userLogin, List<String> userDiffArgs,
      IProgressMonitor monitor) throws ScmCommunicationException
  {
    // A changeset with no authors or comments, built only from diff output.
    ScmChangeset cs = new ScmChangeset() {

      @Override
      public Set<String> getAuthors() {
        return Collections.emptySet();
      }

      @Override
      public Set<String> getComments() {
        return Collections.emptySet();
      }

    };
    GitDiffCmd diffCmd = new GitDiffCmd(userDiffArgs );
    List<DiffPart> diffs = runTextCmd(diffCmd);
    // Each part yields an origin version when its op has origin content and a target version when
    // it has target content; an A part keeps a null origin, and a D part gets a delete marker
    // built from its origin as target.
    for (DiffPart part : diffs) {
      IScmVersion target = null;
      IScmVersion origin = null;
      if (part.hasOriginContent()) {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setState(IScmCommitInfo.State.CONTROLLED);
        origin = new GitDiffVersion(this, part.origin.path, part.origin.hash, info);
      }
      if (part.hasTargetContent()) {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setState(IScmCommitInfo.State.CONTROLLED);
        target = new GitDiffVersion(this, part.target.path, part.target.hash, info);
      } else {
        target = deleteOf(origin);
      }
      cs.addChange(origin, target);
    }
    return cs;
  }

  /**
   * Stands for a deleted file: it takes its depot path from the previous version and has an empty
   * version string, no local path, empty content and a DELETING state.
   */
  public IScmVersion deleteOf(final IScmVersion prev) {
    return new IScmVersion() {

      @Override
      public IScmClientConfiguration getClientConfiguration() {
        return GitClientConfiguration.this;
      }

      @Override
      public String getDepotPath() {
        return prev.getDepotPath();
      }

      @Override
      public String getVersion() {
        return "";
      }

      @Override
      public String getFullyQualifiedVersion() {
        return getVersion();
      }

      @Override
      public File getLocalPath() {
        return null;
      }

      @Override
      public boolean isLocalVersion() {
        return false;
      }

      @Override
      public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setState(IScmCommitInfo.State.DELETING);
        return info;
      }

      @Override
      public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        return new byte[0];
      }

      @Override
      public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor)
          throws ScmCommunicationException
      {
        // History lists the deletion first and then the version it removed.
        return Arrays.asList((IScmVersion)this, prev);
      }

    };
  }

  public String getMergeBase(String branch, String upstream) throws ScmCommunicationException {
    // Returns the first line the merge-base command yields for the branch and upstream.
    return SmartBearUtils.getFirstObject(runTextCmd(new GitShowBranchMergeBase(branch, upstream)));
  }



}

/*
 * Represents one git commit as a changelist built from a parsed log entry and an optional list of
 * related commit ids. The entry's first parent becomes the origin, and getVersions diffs origin
 * against the commit through the client configuration's runner, or uses the entry's own diffs when
 * there is no origin. Each diff part becomes a version that refers back to this changelist. Target
 * commit info is built lazily and cached, origin commit info is set while versions are listed, and
 * the LFS file list is fetched through a stream command and kept while non-empty.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.impl.git.lfs.GitLFSVerifyFileCmd;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitChangelist implements IScmChangelist {

  protected GitClientConfiguration clientConfig;
  protected LogEntry entry;
  protected List<String> changelistLog;
  protected String origin;
  protected ScmCommitInfoSimple targetCommitInfo = null;
  protected ScmCommitInfoSimple originCommitInfo = null;
  private String lfsFileList;

  public GitChangelist(GitClientConfiguration clientConfig, LogEntry entry,
      List<String> changelistLog)
  {
    this.clientConfig = clientConfig;
    this.entry = entry;
    this.changelistLog = changelistLog;
    // Only the first parent is kept, so a merge commit is diffed against that parent alone.
    this.origin = SmartBearUtils.getFirstObject(entry.parents);
  }

  public GitChangelist(GitClientConfiguration clientConfig, LogEntry entry) {
    this(clientConfig, entry, Collections.<String> emptyList());
  }

  @Override
  public int compareTo(Object compare) {
    // Orders by commit date; comparing with any other type fails on the cast.
    return getCommitInfo().getDate().compareTo(((GitChangelist) compare).getCommitInfo().getDate());
  }

  public GitClientConfiguration getGitClientConfiguration() {
    return this.clientConfig;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return getGitClientConfiguration();
  }

  @Override
  public String getId() {
    return entry.commit;
  }

  @Override
  public IScmCommitInfo getCommitInfo() {
    // Built from the log entry on first use and reused afterwards.
    if (targetCommitInfo == null)
      targetCommitInfo = entry.toCommitInfo();
    return targetCommitInfo;
  }

  @Override
  public boolean isAtomic() {
    return true;
  }

  @Override
  public boolean isPending() {
    return false;
  }

  @Override
  public void checkAccessPermission(String user, IProgressMonitor monitor)
      throws ScmCommunicationException,
      ScmAccessControlException
  {}

  @Override
  public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
    return Lists.<IScmVersion> newArrayList(getVersions());
  }

  @SuppressWarnings("unchecked")
  public List<GitVersion> getVersions() throws ScmCommunicationException {
    List<GitVersion> versions = Lists.newArrayList();
    List<DiffPart> parts;
    // With no origin, the entry's own diffs are used and the commit's own info serves as origin
    // info.
    if (origin != null) {
      List<String> diffSpec = Arrays.asList(origin, entry.commit);
      // Sets originCommitInfo as a side effect of listing versions.
      fillOriginCommitInfo(origin);
      GitDiffCmd diff = new GitDiffCmd(diffSpec);
      parts = clientConfig.runTextCmd(diff);
    } else {
      parts = entry.diffs;
      originCommitInfo = entry.toCommitInfo();
    }
    for (DiffPart part : parts)
      versions.add(new GitVersion(part, this, true));
    return versions;
  }

  @SuppressWarnings("unchecked")
  private void fillOriginCommitInfo(String commit) throws ScmCommunicationException {
    // A limit of 1 requests just the origin commit's own log entry.
    GitLogCmd originLogCmd = new GitLogCmd(commit, null, 1);
    LogEntry originLog =
        SmartBearUtils.getFirstObject((List<LogEntry>) clientConfig
            .runTextCmd(originLogCmd));
    originCommitInfo = originLog.toCommitInfo();
  }

  @Override
  public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
      throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public List<String> getChangelistLog() {
    return changelistLog;
  }
  
  /**
   * The path must equal a whole line of the list exactly, so separators and case must match the
   * list's form.
   */
  public boolean isUnderLFS(String fileRelativePath){
    // Checks the path against the lines of the LFS file list returned by getLfsFileList.
    return Arrays.asList(Strings.breakIntoLines(getLfsFileList())).contains(fileRelativePath);
  }

  public String getLfsFileList() {
    try {
      // The command runs only while the cached list is null or empty, so an empty result runs it
      // again on the next call; a failure yields an empty string and nothing is cached.
      if (Strings.isNullOrEmpty(lfsFileList)) {
        GitLFSVerifyFileCmd cmdCommand = new GitLFSVerifyFileCmd();
        clientConfig.runStreamCmd(cmdCommand);
        lfsFileList = cmdCommand.getLfsFileList();
      }
      return lfsFileList;
    } catch (ScmCommunicationException e) {
      // there are no LFS files
      return "";
    } 
  }

}

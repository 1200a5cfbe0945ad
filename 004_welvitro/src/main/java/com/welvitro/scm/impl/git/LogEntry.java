package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One commit as read from the log: its hash, tree, parents, author, committer, date, message and
 * the files it changed against its first parent (all files for a root commit).
 */
public class LogEntry {
  public String commit;
  public String tree;
  public List<String> parents = new ArrayList<String>();
  public String author;
  public String committer;
  public Date date;
  public String message;
  public List<DiffPart> diffs = new ArrayList<DiffPart>();

  /**
   * Commit info of this commit, with the hash as atomic transaction id and the CONTROLLED state.
   */
  public ScmCommitInfoSimple toCommitInfo() {
    ScmCommitInfoSimple info = new ScmCommitInfoSimple();
    info.setState(IScmCommitInfo.State.CONTROLLED);
    info.setAtomicTransactionId(commit);
    info.setAuthor(author);
    info.setDate(date);
    info.setComment(message);
    return info;
  }

  @Override
  public String toString() {
    return commit;
  }
}

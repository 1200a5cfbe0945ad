/*
 * Describes a commit by its state, author, date, comment and atomic transaction id, where the
 * state is one of the nested enum's values.
 */
package com.welvitro.scm;

import java.util.Date;

public interface IScmCommitInfo {
  public static enum State {
    REVERTED,
    INTEGRATING,
    BRANCHING,
    DELETING,
    ADDING,
    CONTROLLED,
    UNCONTROLLED,
    ADDEDDIRECTORY,
    ACCUREV_INCLUDE_DIR_ONLY,
    ACCUREV_INCLUDE_DIR,
    ACCUREV_EXCLUDE_DIR,
    ACCUREV_INCLUDE,
    ACCUREV_EXCLUDE,
    UNKNOWN;
  }

  public State getState();

  public String getAuthor();

  public Date getDate();

  public String getComment();

  public String getAtomicTransactionId();
}

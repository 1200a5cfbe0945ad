/*
 * Holds one entry of parsed git diff output: an operation code plus origin and target sides, each
 * with permissions, object hash and path. The code's first letter picks the target state and which
 * sides carry content.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableMap;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmCommitInfo.State;

public class DiffPart {

  public static class Side {
    public String perms;
    public String hash;
    public String path;
  }

  public String op;



  private static final ImmutableMap<Character, State> opChar0ToState = ImmutableMap
      .<Character, State> builder()
      .put('A', State.ADDING)
      .put('C', State.BRANCHING)
      .put('D', State.DELETING)
      .put('M', State.CONTROLLED)
      .put('R', State.BRANCHING)
      .put('T', State.CONTROLLED)
      .build();

  IScmCommitInfo.State getTargetState() {
    return opChar0ToState.get(op.charAt(0));
  }

  public boolean hasOriginContent() {
    // Only D lacks target content and only A lacks origin content; C, M, R and T have both.
    return "DCMRT".indexOf(op.charAt(0)) >= 0;
  }

  public boolean hasTargetContent() {
    return "ACMRT".indexOf(op.charAt(0)) >= 0;
  }

  public Side origin = new Side();
  public Side target = new Side();

}

package com.welvitro.scm.impl.git;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GitChangelistTest {

  @Test
  public void onlyAPathOnTheLfsListIsUnderLfs() {
    GitChangelist changelist = new GitChangelist(null, new LogEntry()) {
      @Override
      public String getLfsFileList() {
        // as "git lfs ls-files --all -n" prints it: one path a line
        return "assets/big.bin\nmedia/intro.mp4\n";
      }
    };

    assertTrue(changelist.isUnderLFS("assets/big.bin"));
    assertFalse(changelist.isUnderLFS("big.bin"));
  }
}

/*
 * Models one side of a DiffPart inside a GitChangelist, with the target flag choosing the target
 * or origin side for path and hash. Commit info comes from the changelist for the target side and
 * from its origin info otherwise, then gets stamped with that side's state. Content is streamed
 * from git show unless the hash is forty zeros, which gives null. getHistory links a target
 * version to a new origin-side GitVersion of the same part.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitVersion implements IScmVersion {
  /**
   * Supplies the client configuration used to run commands, and both sets of commit info.
   */
  public final GitChangelist changelist;
  public DiffPart part;
  public boolean target;

  public GitVersion(DiffPart part, GitChangelist changelist, boolean target) {
    this.part = part;
    this.changelist = changelist;
    this.target = target;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return changelist.clientConfig;
  }

  @Override
  public String getDepotPath() {
    if(target) {
      return part.target.path;
    } else {
      return part.origin.path;
    }
  }

  @Override
  public String getVersion() {
    if(target) {
      return part.target.hash;
    } else {
      return part.origin.hash;
    }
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
    ScmCommitInfoSimple info;

    if (target) {
      // Use the current changelist's full info
      info = new ScmCommitInfoSimple(changelist.getCommitInfo());
    } else {
      info = new ScmCommitInfoSimple(changelist.originCommitInfo);
      // Evaluated only when assertions are enabled.
      assert part.getTargetState() != IScmCommitInfo.State.ADDING
              : "Why are we the predecessor of an added version?";
    }

    // Replaces whatever state the wrapped info held, so an origin version always reports
    // CONTROLLED.
    info.setState(getState());
    return info;
  }

  IScmCommitInfo.State getState() {
    IScmCommitInfo.State state;
    if(target) {
      state = part.getTargetState();
    } else {
      state = IScmCommitInfo.State.CONTROLLED;
    }

    return state;
  }

  @Override
  public byte[] getContent(int maxContentSize, IProgressMonitor monitor)
          throws ScmCommunicationException {
    String content = getVersion();
    // SHA-1 for nonexistent file
    if(content.matches("0{40}")) {
      return null;
    }

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GitShowCmd show = new GitShowCmd(content, new UnsafeLambda<java.lang.Void, InputStream, IOException>() {
      @Override
      public java.lang.Void f(InputStream arg) throws IOException {
        ScmUtils.copy(arg, baos, maxContentSize);
        return null;
      }
    });

    changelist.clientConfig.runStreamCmd(show);
    return baos.toByteArray();
  }

  @Override
  public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor)
          throws ScmCommunicationException {
    if(!target) {
      return Collections.<IScmVersion>singletonList(this);
    } else if(part.op.equals("A")) {
      return Collections.<IScmVersion>singletonList(this);
    }

    // Newest first: this target version, then the origin side of the same part; numVersions is not
    // consulted, so the list has one or two entries.
    return Arrays.<IScmVersion>asList(this, new GitVersion(part, changelist, false));
  }
}

/*
 * Presents one DiffPart as a locally modified file in the checkout. The target side gives the
 * path, version name, state and content, and the origin side becomes a base GitDiffVersion that
 * carries the head entry's commit info. Content follows the same rule as GitDiffVersion: an
 * all-zero target hash reads the checkout file, and any other hash runs git show.
 * isLocallyModified answers true for every part.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitLocalCheckout implements IScmLocalCheckout {
  protected GitClientConfiguration clientConfig;
  /**
   * Cached base version; it stays null until getBaseVersion builds it, and stays null while the
   * origin has no content.
   */
  protected GitDiffVersion base = null;
  protected DiffPart part;
  protected LogEntry head;

  protected GitLocalCheckout(GitClientConfiguration clientConfig, DiffPart part, LogEntry head) {
    this.clientConfig = clientConfig;
    this.part = part;
    this.head = head;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return clientConfig;
  }

  @Override
  public File getLocalPath() {
    return new File(clientConfig.checkout, part.target.path);
  }

  @Override
  public byte[] getLocalContent(final int maxContentSize, IProgressMonitor monitor)
          throws ScmCommunicationException {
    // With no target content there is nothing to read, so callers get null rather than an empty
    // array.
    if (!part.hasTargetContent()) {
      return null;
    } else if (part.target.hash.matches("0{40}")) {
      return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
    } else {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      clientConfig.runStreamCmd(new GitShowCmd(part.target.hash, new UnsafeLambda<Void, InputStream, IOException>() {
        @Override
        public Void f(InputStream arg) throws IOException {
          ScmUtils.copy(arg, baos, maxContentSize);
          return null;
        }
      }));

      return baos.toByteArray();
    }
  }

  @Override
  public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
    return part.target.path;
  }

  @Override
  public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
    return part.target.hash;
  }

  @Override
  public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
    // Built at most once; a null head gives a base whose commit info is null rather than a
    // failure.
    if (base == null && part.hasOriginContent()) {
      base = new GitDiffVersion(clientConfig, part.origin.path, part.origin.hash, head == null ? null : head.toCommitInfo());
    }

    return base;
  }

  @Override
  public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
    return part.getTargetState();
  }

  @Override
  public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
    return true;
  }
}

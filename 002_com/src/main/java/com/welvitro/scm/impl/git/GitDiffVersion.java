/*
 * Describes one fixed Git file version by depot path, content hash and commit info, all given to
 * the constructor from this package. getContent gets the bytes in one of two ways: a hash of
 * exactly forty zeros reads the file from the checkout directory, and any other hash streams a git
 * show of that hash into memory. The version has no local file, its fully qualified version equals
 * the hash, and its history holds only itself.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitDiffVersion implements IScmVersion {
  protected GitClientConfiguration clientConfig;
  protected String path;
  protected String contentSHA1;
  protected IScmCommitInfo info;

  protected GitDiffVersion(GitClientConfiguration clientConfig, String path, String contentSHA1, IScmCommitInfo info) {
    this.clientConfig = clientConfig;
    this.path = path;
    this.contentSHA1 = contentSHA1;
    this.info = info;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration() {
    return clientConfig;
  }

  @Override
  public String getDepotPath() {
    return path;
  }

  @Override
  public String getVersion() {
    return contentSHA1;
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
    return info;
  }

  @Override
  public byte[] getContent(final int maxContentSize, IProgressMonitor monitor)
          throws ScmCommunicationException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // matches needs the whole string to be forty zeros, so a shorter or mixed hash goes to git
    // show; the file read here is clientConfig.checkout joined with path, limited to
    // maxContentSize.
    if (contentSHA1.matches("0{40}")) {
      return ScmUtils.getFileContent(new File(clientConfig.checkout, path), maxContentSize, monitor);
    } else {
      // baos is final so the anonymous callback can write into it, and copy stops at
      // maxContentSize.
      clientConfig.runStreamCmd(new GitShowCmd(contentSHA1, new UnsafeLambda<Void, InputStream, IOException>() {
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
  public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor)
          throws ScmCommunicationException {
    return Collections.<IScmVersion>singletonList(this);
  }
}

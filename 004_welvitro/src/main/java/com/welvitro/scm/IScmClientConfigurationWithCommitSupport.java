/*
 * A client configuration that can also commit a list of files with one message, reporting through
 * a progress monitor.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IScmClientConfigurationWithCommitSupport extends IScmClientConfiguration {
  public void commit(List<File> files, String message, IProgressMonitor progress) throws ScmCommunicationException;
}

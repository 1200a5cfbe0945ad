/*
 * Adds to a changelist a commit that takes a message, a progress monitor and a flag to keep files
 * checked out.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IScmChangeWithCommitSupport extends IScmChangelist {
  public void commit(String message, IProgressMonitor progress, boolean keepCheckedOut)
          throws ScmCommunicationException;
}

/*
 * Checks a path by running memberinfo on its absolute path, returning normally only if no error
 * arises while executing or reading the response.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandMemberInfo extends MksCommandSi {

  private MksCommandMemberInfo(MksClientConfiguration clientConfig, File path) {
    super(clientConfig, "memberinfo");
    addSelection(path.getAbsolutePath());
  }

  public static void validate(MksClientConfiguration clientConfig, File path, IProgressMonitor monitor)
      throws ScmCommunicationException {
    MksCommandMemberInfo cmd = new MksCommandMemberInfo(clientConfig, path);
    cmd.execute(monitor);
    try {
      WorkItemIterator iter = cmd.getResponse().getWorkItems();
      // Every work item is read so that a per-item failure surfaces here as an APIException; the
      // item contents are discarded.
      while (iter.hasNext()) {
        iter.next();
      }
    } catch (APIException e) {
      throw new ScmCommunicationException("Error validating " + path, e);
    }
  }

}

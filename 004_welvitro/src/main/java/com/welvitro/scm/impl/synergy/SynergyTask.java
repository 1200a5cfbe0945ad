/*
 * Represents one Synergy task as a changelist, wrapping its TaskInfo together with the shared
 * client configuration and a PathProvider. Its file versions and commit info are built lazily and
 * cached in transient fields. getVersions asks the client for the task's objects, loads each
 * file's path through the PathProvider and wraps each file as a SynergyVersion that points back to
 * this task. Pending state comes from the task's state string.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class SynergyTask implements IScmChangelist
{
  public static final SynergyTask[] EMPTY_ARRAY = new SynergyTask[0];
  private final SynergyClientConfiguration clientConfig;
  private final TaskInfo taskInfo;
  /**
   * Transient caches are left out of the reflection-based equals, hashCode and toString, which
   * therefore depend only on clientConfig and taskInfo.
   */
  private transient List<IScmVersion> versions;
  private transient SynergyTaskInfo commitInfo;
  private final transient PathProvider pathProvider;

  SynergyTask(SynergyClientConfiguration clientConfig, TaskInfo taskInfo, PathProvider pathProvider)
  {
    this.clientConfig = clientConfig;
    this.taskInfo = taskInfo;
    this.pathProvider = pathProvider;
  }

  public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException
  {
  }

  public SynergyClientConfiguration getClientConfiguration()
  {
    return clientConfig;
  }

  public SynergyTaskInfo getCommitInfo()
  {
    if(commitInfo == null)
      commitInfo = new SynergyTaskInfo(taskInfo, null);
    return commitInfo;
  }

  public String getId()
  {
    return taskInfo.taskId;
  }

  public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException
  {
    return null;
  }

  public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException
  {
    // The first call does the client query and path loading; later calls return the same cached
    // list and ignore the monitor.
    if(versions == null)
    {
      monitor.beginTask("Getting objects related to task", 10);
      List<SynergyObject> taskObjects = clientConfig.client.getTaskObjects(taskInfo, new SubProgressMonitor(monitor, 3));
      List<IScmVersion> result = new ArrayList<IScmVersion>(taskObjects.size());
      IProgressMonitor pathBuildMonitor = new SubProgressMonitor(monitor, 7);
      pathBuildMonitor.beginTask("Building paths for task objects", taskObjects.size());
      for (SynergyObject obj : taskObjects)
      {
        // Directories and projects are left out, so only file objects become versions.
        if (!obj.isDirectory() && !obj.isProject())
        {
          pathProvider.loadPath(obj, new SubProgressMonitor(pathBuildMonitor, 1));
          result.add(new SynergyVersion(clientConfig, obj, this, pathProvider));
        }
      }
      pathBuildMonitor.done();
      versions = result;
      monitor.done();
    }
    return versions;
  }

  public List<String> getChangelistLog()
  {
    return Collections.EMPTY_LIST;
  }

  public boolean isAtomic()
  {
    return !isPending();
  }

  public boolean isPending()
  {
    // Any state other than exactly "completed", including null, counts as pending; isAtomic is its
    // inverse.
    return !"completed".equals(taskInfo.state);
  }

  public int compareTo(Object other)
  {
    // Orders by task id string; an argument that is not a SynergyTask throws ClassCastException.
    return taskInfo.taskId.compareTo(((SynergyTask)other).taskInfo.taskId);
  }

  public String toString()
  {
    return ToStringBuilder.reflectionToString(this);
  }

  public int hashCode()
  {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  public boolean equals(Object o)
  {
    return EqualsBuilder.reflectionEquals(this, o);
  }
}

/*
 * One Synergy object exposed as a version, tied to the shared client configuration, an optional
 * context task and a PathProvider. Commit info, object history and the derived version list are
 * fetched from the client on first use and cached in transient fields. loadHistory walks the
 * object's linear history, loading each predecessor's path and wrapping those outside the related
 * task as versions that share the same history.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class SynergyVersion implements IScmVersion
{
  private final SynergyClientConfiguration clientConfig;
  private final SynergyObject obj;
  private final SynergyTask contextTask;
  /**
   * Transient fields are left out of reflection equals and hashCode, so identity rests on
   * clientConfig, obj and contextTask.
   */
  private transient SynergyTaskInfo commitInfo;
  private transient SynergyObjectHistory objectHistory;
  private transient List<SynergyVersion> versionHistory;
  private transient PathProvider pathProvider;

  public SynergyVersion(SynergyClientConfiguration clientConfig, SynergyObject obj, SynergyTask contextTask, PathProvider pathProvider)
  {
    this.clientConfig = clientConfig;
    this.obj = obj;
    this.contextTask = contextTask;
    this.pathProvider = pathProvider;
  }

  public SynergyClientConfiguration getClientConfiguration()
  {
    return clientConfig;
  }

	public SynergyTaskInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
  {
    // When there is no related task id, the commit info has empty author and comment but still
    // takes its date from the object.
    if(commitInfo == null)
	    commitInfo = new SynergyTaskInfo(getRelatedTaskInfo(monitor), obj);
    return commitInfo;
	}

  private TaskInfo getRelatedTaskInfo(IProgressMonitor monitor) throws ScmCommunicationException
  {
    String relatedTaskId = getRelatedTaskId();
    if (relatedTaskId == null)
      return null;
    return clientConfig.client.getTask(relatedTaskId, monitor);
  }

  public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
  {
    byte[] content = clientConfig.client.getContent(obj, monitor);
    return ScmUtils.truncateIfNeeded(maxContentSize, content);
  }

  public String getDepotPath()
  {
    String path = pathProvider.getPath(obj);
    if (path != null)
      return path;
    // Without a known path, a placeholder is built from type, instance and name, e.g.
    // "/path-not-available/ascii/1/foo.c".
    return "/path-not-available/" + obj.type + "/" + obj.instance + "/" + obj.name;
  }

  public String getFullyQualifiedVersion()
  {
    return obj.objectName;
  }

  private String getRelatedTaskId()
  {
    // The context task takes precedence over the task id recorded on the object.
    if (contextTask != null)
      return contextTask.getId();
    return obj.getTaskId();
  }

  public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException
  {
    loadHistory(monitor);
    // Returns a modifiable copy of the cached unmodifiable list, with this version first.
    return new ArrayList<IScmVersion>(versionHistory);
  }

  public File getLocalPath()
  {
    return null;
  }

  public String getVersion()
  {
    return obj.objectName;
  }

  public boolean isLocalVersion()
  {
    return obj.isWorking();
  }

  public void loadHistory(IProgressMonitor monitor) throws ScmCommunicationException
  {
    if (versionHistory != null)
      return;
    // Ten units: five for fetching the object history and five for loading paths.
    monitor.beginTask("Loading History", 10);
    if (objectHistory == null)
    {
      objectHistory = clientConfig.client.getHistory(obj, new SubProgressMonitor(monitor, 5));
    }
    Collection<SynergyObject> history = objectHistory.linearHistory(obj);
    List<SynergyVersion> result = new ArrayList<SynergyVersion>(history.size());
    Iterator<SynergyObject> iter = history.iterator();
    // linearHistory must return at least this object; an empty collection makes this call throw
    // NoSuchElementException.
    SynergyObject curr = iter.next();
    assert obj.equals(curr) : "this object should be first in it's own history";
    result.add(this);
    String relatedTaskId = getRelatedTaskId();
    IProgressMonitor loadPathMonitor = new SubProgressMonitor(monitor, 5);
    loadPathMonitor.beginTask("Loading Path Information", history.size());
    while (iter.hasNext())
    {
      curr = iter.next();
      pathProvider.loadPath(curr, new SubProgressMonitor(loadPathMonitor, 1));
      if (!curr.taskIds.contains(relatedTaskId)) // skip objects belonging to the related task
      {
        SynergyVersion version = new SynergyVersion(clientConfig, curr, null, pathProvider);
        // Sharing the history lets the predecessor's own loadHistory skip the client query, and
        // its null context task makes it use its own object's task id.
        version.objectHistory = objectHistory;
        result.add(version);
      }
    }
    loadPathMonitor.done();
    monitor.done();
    versionHistory = Collections.unmodifiableList(result);
  }

  public String toString()
  {
    return obj.objectName + " context task=" + contextTask;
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

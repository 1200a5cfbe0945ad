/*
 * Exposes one started Synergy session as a client configuration. Versions are looked up by (name,
 * version, type, instance), and tasks from the client are wrapped as SynergyTask changelists. The
 * constructor builds one PathProvider from the client, and every version and task handed out
 * shares it. getServerConfiguration returns the parameters given at construction, whatever
 * checkout, version or changelist is passed.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A started ccm session with its connection parameters and user. Tasks are the changelists:
 * pending ones are the user's assigned tasks. Work area files are not read through it.
 */
final class SynergyClientConfiguration implements IScmClientConfiguration
{
  final ISynergyClient client;
  private final IScmConnectionParameters configParams;
  private final String userName;
  /**
   * Marked transient. Built once per configuration from the same client and shared by the versions
   * and tasks created below.
   */
  private final transient PathProvider pathProvider;

  SynergyClientConfiguration(ISynergyClient client, IScmConnectionParameters configParams, String userName)
  {
    this.client = client;
    this.configParams = configParams;
    this.userName = userName;
    this.pathProvider = new PathProvider(client);
  }

  public String getDisplayableConfiguration()
  {
    return SynergySystem.INSTANCE.formatClientConfiguration(configParams);
  }

  public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist)
  {
    return configParams;
  }

  public void logStatus(IProgressMonitor monitor)
  {
    ScmUtils.getLog().debug("Synergy: " + getDisplayableConfiguration() + ", user " + userName);
  }

  public String getUserName()
  {
    return userName;
  }

  public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor)
  {
    return null;
  }

  /**
   * The spec is (name, version, type, instance), as SynergySystem describes a named version.
   */
  public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor) throws ScmCommunicationException
  {
    SynergyObject obj = client.getObject(spec.get(0), spec.get(1), spec.get(2), spec.get(3), monitor);
    // An unknown object gives null, and no path is loaded for it.
    if (obj == null)
      return null;
    // The object's path is loaded into the shared provider before the version that receives the
    // same provider is built.
    pathProvider.loadPath(obj, monitor);
    return new SynergyVersion(this, obj, null, pathProvider);
  }

  public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
  {
    return null;
  }

  public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
  {
    // Pending tasks of this configuration's user become one SynergyTask each, in list order. An
    // empty list gives an empty array.
    List<TaskInfo> tasks = client.getPendingTasks(userName, monitor);
    IScmChangelist[] result = new IScmChangelist[tasks.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = new SynergyTask(this, tasks.get(i), pathProvider);
    return result;
  }

  /**
   * Null when there is no task with that number.
   */
  public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
  {
    TaskInfo task = client.getTask(id, monitor);
    return task == null ? null : new SynergyTask(this, task, pathProvider);
  }

  public IScmSystem getScmSystem()
  {
    return SynergySystem.INSTANCE;
  }
}

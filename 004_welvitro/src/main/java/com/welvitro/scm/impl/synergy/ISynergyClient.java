package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmConnectionParameters;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A started ccm session and what is read through it.
 */
interface ISynergyClient
{
  IScmConnectionParameters getConfigParams(IProgressMonitor monitor) throws ScmCommunicationException;

  String getCurrentUserLogin(IProgressMonitor monitor) throws ScmCommunicationException;

  TaskInfo getTask(String taskId, IProgressMonitor monitor) throws ScmCommunicationException;

  /** The tasks assigned to the user and not yet completed. */
  List<TaskInfo> getPendingTasks(String user, IProgressMonitor monitor) throws ScmCommunicationException;

  List<SynergyObject> getTaskObjects(TaskInfo task, IProgressMonitor monitor) throws ScmCommunicationException;

  /** The object version of the given name, version, type and instance, or null. */
  SynergyObject getObject(String name, String version, String type, String instance, IProgressMonitor monitor) throws ScmCommunicationException;

  byte[] getContent(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException;

  SynergyObjectHistory getHistory(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException;

  /** The path of the object in a project that uses it, or null when none does. */
  String findPath(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException;
}

package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Looks up and keeps the project paths of objects, so each is asked for once.
 */
final class PathProvider
{
  private final ISynergyClient client;
  private final Map<SynergyObject, String> paths = new HashMap<SynergyObject, String>();

  PathProvider(ISynergyClient client)
  {
    this.client = client;
  }

  synchronized void loadPath(SynergyObject obj, IProgressMonitor monitor) throws ScmCommunicationException
  {
    if (!paths.containsKey(obj))
      paths.put(obj, client.findPath(obj, monitor));
    monitor.done();
  }

  /**
   * Null when the path was not loaded or the object is used in no project.
   */
  synchronized String getPath(SynergyObject obj)
  {
    return paths.get(obj);
  }
}

package com.welvitro.scm.impl.synergy;

import java.util.List;

/**
 * The attributes of one object version, as read by AbstractSynergyClient.OBJECT_FORMAT. Its
 * object name (name~version:type:instance) identifies it.
 */
final class SynergyObject
{
  final String objectName;
  final String name;
  final String version;
  final String type;
  final String instance;
  final String status;
  /** milliseconds since 1970, 0 when unknown */
  final long createTime;
  final List<String> taskIds;

  SynergyObject(String objectName, String name, String version, String type, String instance, String status, long createTime, List<String> taskIds)
  {
    this.objectName = objectName;
    this.name = name;
    this.version = version;
    this.type = type;
    this.instance = instance;
    this.status = status;
    this.createTime = createTime;
    this.taskIds = taskIds;
  }

  boolean isDirectory()
  {
    return "dir".equals(type);
  }

  boolean isProject()
  {
    return "project".equals(type);
  }

  boolean isWorking()
  {
    return "working".equals(status);
  }

  /**
   * The first task the object is associated with, or null.
   */
  String getTaskId()
  {
    return taskIds.isEmpty() ? null : taskIds.get(0);
  }

  public String toString()
  {
    return objectName;
  }

  public int hashCode()
  {
    return objectName.hashCode();
  }

  public boolean equals(Object o)
  {
    return o instanceof SynergyObject && ((SynergyObject)o).objectName.equals(objectName);
  }
}

/*
 * Holds the id, state, resolver and synopsis of one task. Equality and hashing use reflection over
 * these fields, so two TaskInfo objects with the same four values are equal and hash alike.
 */
package com.welvitro.scm.impl.synergy;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The attributes of one task, as read by AbstractSynergyClient.TASK_FORMAT.
 */
final class TaskInfo
{
  final String taskId;
  final String state;
  final String resolver;
  final String synopsis;

  TaskInfo(String taskId, String state, String resolver, String synopsis)
  {
    this.taskId = taskId;
    this.state = state;
    this.resolver = resolver;
    this.synopsis = synopsis;
  }

  public String toString()
  {
    // For example, id 12 in state completed prints as "task 12 (completed)".
    return "task " + taskId + " (" + state + ")";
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

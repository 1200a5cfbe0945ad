/*
 * Immutable commit details for a Synergy task and, optionally, one object: id, author and comment
 * come from the task, and the date comes from the object's creation time. Either part may be null.
 * A missing task gives a null id with empty author and comment, and a missing object gives a null
 * date.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.annotations.Immutable;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@Immutable
final class SynergyTaskInfo implements IScmCommitInfo {
  private final TaskInfo taskInfo;
  private final SynergyObject obj;

  SynergyTaskInfo(TaskInfo taskInfo, SynergyObject obj) {
    this.taskInfo = taskInfo;
    this.obj = obj;
  }

  public String getAtomicTransactionId() {
    if (taskInfo == null)
      return null;
    return taskInfo.taskId;
  }

  public String getAuthor() {
    return taskInfo == null ? "" : taskInfo.resolver;
  }

  public String getComment() {
    return taskInfo == null ? "" : taskInfo.synopsis;
  }

  public Date getDate() {
    if (obj == null)
      return null;
    // The creation time is passed through UtcDateUtils.UTC to build the Date.
    return UtcDateUtils.UTC(obj.createTime);
  }

  public State getState() {
    return State.CONTROLLED;
  }

  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  public boolean equals(Object o) {
    return EqualsBuilder.reflectionEquals(this, o);
  }
}

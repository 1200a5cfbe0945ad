/*
 * Builds a trigger list holding a JiraTrigger over a new JiraService, then a RemoteSystemTrigger,
 * added in that order.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.JiraTrigger;

public class RemoteSystemTriggers extends TriggerList {
  public RemoteSystemTriggers() {
    addTrigger(new JiraTrigger(new JiraService()));
    addTrigger(new RemoteSystemTrigger());
  }
}

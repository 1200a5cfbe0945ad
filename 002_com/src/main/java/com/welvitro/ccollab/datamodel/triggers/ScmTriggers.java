/*
 * Builds a trigger list holding one RtcTrigger over the shared RtcService.INSTANCE.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.rtc.RtcService;
import com.welvitro.ccollab.datamodel.rtc.RtcTrigger;

public class ScmTriggers extends TriggerList {
  public ScmTriggers() {
    addTrigger(new RtcTrigger(RtcService.INSTANCE));
  }
}

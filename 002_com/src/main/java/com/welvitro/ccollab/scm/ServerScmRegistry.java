package com.welvitro.ccollab.scm;

import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands out the server-side implementation of each SCM system the server can be configured for.
 */
public final class ServerScmRegistry {

  private ServerScmRegistry() {
  }

  /**
   * The systems the server can be configured for: the known SCM systems, and RTC.
   */
  public static Collection<IScmSystem> getScmSystemsWithServerScmImplementations() {
    List<IScmSystem> result = new ArrayList<IScmSystem>(ScmUtils.SCMS);
    if (!result.contains(RtcSystem.INSTANCE)) {
      result.add(RtcSystem.INSTANCE);
    }
    return result;
  }

  public static ServerSideScmImplementation getServerScmImplementation(final IScmSystem system) {
    if (system == null) {
      throw new IllegalArgumentException("No SCM system given");
    }
    final IServerSideScmBackEnd backend;
    if (system.equals(com.welvitro.scm.impl.clearcase.ClearCaseSystem.INSTANCE)) {
      backend = new ServerSideClearcase();
    } else if (system.equals(RtcSystem.INSTANCE)) {
      backend = new ServerSideRtc();
    } else {
      backend = new AbstractServerSideScmBackEnd() {
        @Override
        public IScmSystem getScmSystem() {
          return system;
        }
      };
    }
    return new ServerSideScmImplementation(backend);
  }
}

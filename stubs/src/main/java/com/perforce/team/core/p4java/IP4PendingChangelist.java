// Stand-in for P4Eclipse (Perforce plug-in) API (com.perforce.team.core.p4java.IP4PendingChangelist); only the members the project calls.
package com.perforce.team.core.p4java;

public interface IP4PendingChangelist extends IP4Changelist {
	boolean isOnClient();
}

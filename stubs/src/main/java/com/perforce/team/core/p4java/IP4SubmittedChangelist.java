// Stand-in for P4Eclipse (Perforce plug-in) API (com.perforce.team.core.p4java.IP4SubmittedChangelist); only the members the project calls.
package com.perforce.team.core.p4java;

public interface IP4SubmittedChangelist extends IP4Changelist {
}

// Stand-in for P4Eclipse (Perforce plug-in) API (com.perforce.team.core.p4java.IP4Connection); only the members the project calls.
package com.perforce.team.core.p4java;

import com.perforce.p4java.server.IServer;
import com.perforce.team.core.ConnectionParameters;

public interface IP4Connection {
	IServer getServer();

	ConnectionParameters getParameters();
}

// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.client.NotificationListener); only the members the project calls.
package org.tigris.subversion.subclipse.core.client;

import java.io.File;
import org.tigris.subversion.svnclientadapter.ISVNNotifyListener;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;

/** The listener through which the host plug-in follows the commands of its client adapters. */
public class NotificationListener implements ISVNNotifyListener {
	private static final NotificationListener INSTANCE = new NotificationListener();

	public static NotificationListener getInstance() {
		return INSTANCE;
	}

	public void setCommand(int command) {
	}

	public void logCommandLine(String commandLine) {
	}

	public void logMessage(String message) {
	}

	public void logError(String message) {
	}

	public void logRevision(long revision, String path) {
	}

	public void logCompleted(String message) {
	}

	public void onNotify(File path, SVNNodeKind kind) {
	}
}

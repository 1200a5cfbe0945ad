/*
 * Install action that deletes the ui/plugins folder under the installation directory if it exists,
 * showing indeterminate progress while it runs. A failed delete is only logged, and the action
 * reports success either way.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class RemoveOldPluginsAction extends AbstractInstallAction {
	public boolean install(InstallerContext context) throws UserCanceledException {
		ProgressInterface progress = context.getProgressInterface();
		progress.setStatusMessage("Removing previous version");
		
		File pluginsDir = new File(new File(context.getInstallationDirectory(), "ui"), "plugins");
		if (pluginsDir.exists()) {
			try {
				progress.setIndeterminateProgress(true);
				FileUtils.deleteDirectory(pluginsDir);
				return true;
			}
			catch (IOException e) {
				Util.logInfo(this, "Could not remove old ui/plugins directory: " + e.getMessage());
			}
			finally {
				// Runs on both the success return and the logged failure, so the progress bar
				// never stays in indeterminate mode.
				progress.setIndeterminateProgress(false);
			}
		}
		
		return true;
	}
}

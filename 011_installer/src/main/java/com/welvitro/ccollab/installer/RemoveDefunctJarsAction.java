/*
 * Install action that deletes a fixed list of outdated jars plus every file in lib whose name
 * starts with collab-, moving the progress bar forward for each entry. It then removes the
 * configuration folder under the preference directory. A jar that cannot be deleted is shown as a
 * failure, and a folder that cannot be removed is only logged. The action returns true in every
 * case.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.welvitro.beans.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RemoveDefunctJarsAction extends AbstractInstallAction {
	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		ProgressInterface progress = context.getProgressInterface();
		progress.setStatusMessage("Removing defunct jars");
		File installationDirectory = context.getInstallationDirectory();
		File libDirectory = new File(installationDirectory, "lib");
		File uiDirectory = new File(installationDirectory, "ui");

		List<File> defunctJars = new ArrayList<File>();
		defunctJars.add(new File(libDirectory, "httpclient-4.5.6.jar"));
		defunctJars.add(new File(uiDirectory, "startup.jar"));
		defunctJars.add(new File(libDirectory, "commons-collections-3.1.jar"));
		// Also delete any old collaborator jars.
		File[] allLibFiles = libDirectory.listFiles();
		// listFiles gives null when lib is missing or is not a directory. In that case only the
		// three fixed entries are handled.
		if (allLibFiles != null) {
			for (File libFile : allLibFiles) {
				String fileName = libFile.getName();
				if (fileName.startsWith("collab-")) {
					defunctJars.add(libFile);
				}
			}
		}
		// The list always holds the three fixed entries, so the divisor is never zero. Integer
		// division means the bar may stop short of 100: three files give 33 each and end at 99,
		// while five files give 20 each and reach 100.
		int progressIncrement = 100 / defunctJars.size();
		int percentCompleted = 0;
		for (File defunctJar : defunctJars) {
			if (defunctJar.exists()) {
				if (!defunctJar.delete())
					progress.showFailure("Could not delete defunct jar file '" + defunctJar + "'");
			}
			// Entries that do not exist still move the progress forward, so the total depends only
			// on the list size.
			percentCompleted += progressIncrement;
			progress.setPercentCompleted(percentCompleted);
		}
		
		// Also delete the config directory
		File prefConfigDirectory =new File(ConfigUtils.getPreferenceDirectory(), "configuration");
		if(prefConfigDirectory.exists())
		{
			try {
				FileUtils.deleteDirectory(prefConfigDirectory);
			} catch (IOException e) {
				Util.logInfo(this, "Can't delete config folder "+ prefConfigDirectory.toString()+": " + e.getMessage());
			}
		}
		
		return true;
	}
}

package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * EclipseLauncher runs an application in Equinox and hands back its code. Where the framework
 * cannot run the application (here: an install area with no bundles) the code is 13, and the
 * framework is stopped, so that no thread of it keeps the program from ending.
 */
public class EclipseLauncherTest {
	@Test(timeout = 120000)
	public void failedApplicationGivesErrorCodeAndStopsFramework() throws Exception {
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		System.setProperty("osgi.install.area", Files.createTempDirectory("ui").toString());

		int code;
		try {
			code = EclipseLauncher.main("com.welvitro.collaborator.ui.standalone.TrayNotifier", null);
		} finally {
			System.clearProperty("osgi.install.area");
		}

		assertEquals(13, code);
		assertTrue(System.getProperty("eclipse.exitdata"), System.getProperty("eclipse.exitdata").contains("application service"));
		// The framework's own threads end shortly after it stops
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!thread.isDaemon() && thread.getName().contains("Equinox"))
				thread.join(10000);
			assertTrue(thread.getName(), thread.isDaemon() || !thread.isAlive() || !thread.getName().contains("Equinox"));
		}
	}
}

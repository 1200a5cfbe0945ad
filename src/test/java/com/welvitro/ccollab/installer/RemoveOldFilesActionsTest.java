/*
 * Builds an install directory with old jars, a jar to keep, ui/startup.jar and an old plug-in
 * folder. It runs the pre-install, defunct-jar and old-plug-in actions on it in that order. It
 * then checks that only lib/keep.jar remains and ui is empty.
 */
package com.welvitro.ccollab.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.welvitro.ccollab.CollaboratorPreInstallAction;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The installer's clean-up actions, run as install4j runs them on an installation folder of an older
 * client: the old jars and plug-ins go, the other files stay.
 */
public class RemoveOldFilesActionsTest {

	@Test
	public void oldJarsAndPluginsAreRemoved() throws Exception {
		File installDir = Files.createTempDirectory("install").toFile();
		File lib = new File(installDir, "lib");
		File plugins = new File(installDir, "ui/plugins/com.example.old_1.0");
		plugins.mkdirs();
		lib.mkdirs();
		for (String name : new String[] { "lib/activation.jar", "lib/collab-9.4.jar", "lib/httpclient-4.5.6.jar", "lib/keep.jar",
				"ui/startup.jar", "ui/plugins/com.example.old_1.0/plugin.xml" })
			Files.createFile(new File(installDir, name).toPath());
		ProgressInterface progress = (ProgressInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProgressInterface.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		InstallerContext context = (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InstallerContext.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getInstallationDirectory" -> installDir;
					case "getProgressInterface" -> progress;
					default -> null;
				});

		// Each action must report success.
		assertTrue(new CollaboratorPreInstallAction().install(context));
		assertTrue(new RemoveDefunctJarsAction().install(context));
		assertTrue(new RemoveOldPluginsAction().install(context));

		assertEquals(Arrays.asList("keep.jar"), Arrays.asList(lib.list()));
		// startup.jar and the whole plug-in folder are gone, not just the plug-in's file.
		assertEquals(0, new File(installDir, "ui").list().length);
	}
}

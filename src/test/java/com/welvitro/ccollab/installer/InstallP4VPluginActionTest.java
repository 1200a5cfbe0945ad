/*
 * Each test builds a fake home with .p4qt/customtools.xml and an install directory holding the
 * shipped tools file. It points user.home at that home and runs the action's install with an
 * InstallerContext proxy that answers only getInstallationDirectory. The first test checks the
 * merged list. The second checks that a preference file that is not a tools list is refused and
 * left as it was.
 */
package com.welvitro.ccollab.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Merges the P4V custom tools shipped in the installation directory into the user's
 * ~/.p4qt/customtools.xml through the action's own install method.
 */
public class InstallP4VPluginActionTest {
	/**
	 * Read when the test instance is made, before any test changes user.home; restoreHome puts it
	 * back so other tests see the real home.
	 */
	private final String originalHome = System.getProperty("user.home");

	@After
	public void restoreHome() {
		System.setProperty("user.home", originalHome);
	}

	/**
	 * Builds one custom tool definition in which only the name and the command vary.
	 */
	private static String tool(String name, String command) {
		return "<CustomToolDef><Definition><Name>" + name + "</Name><Command>" + command
				+ "</Command><Arguments>%p</Arguments></Definition></CustomToolDef>";
	}

	@Test
	public void mergesToolsAndDropsOldOnes() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		File installDir = Files.createTempDirectory("install").toFile();
		File settings = new File(home, ".p4qt");
		settings.mkdirs();
		File customTools = new File(settings, "customtools.xml");
		// The user's list starts with one tool to keep and one that runs p4collab, which the merge
		// is expected to drop.
		Files.write(customTools.toPath(), ("<CustomToolDefList>" + tool("Diff it", "mydiff")
				+ tool("Old review tool", "p4collab") + "</CustomToolDefList>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(installDir, "P4V-Tools-Import.xml").toPath(), ("<CustomToolDefList>"
				+ tool("Add to review", "ccollabgui") + "</CustomToolDefList>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.home", home.getPath());
		InstallerContext context = (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InstallerContext.class },
				(proxy, method, args) -> "getInstallationDirectory".equals(method.getName()) ? installDir : null);

		assertTrue(new InstallP4VPluginAction().install(context));

		Document merged = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(customTools);
		NodeList commands = merged.getElementsByTagName("Command");
		// Two commands remain: the user's own tool first, then the installed one, with the
		// p4collab entry gone.
		assertEquals(2, commands.getLength());
		assertEquals("mydiff", commands.item(0).getTextContent());
		assertEquals("ccollabgui", commands.item(1).getTextContent());
	}

	@Test
	public void malformedPreferenceFileIsLeftAlone() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		File installDir = Files.createTempDirectory("install").toFile();
		File settings = new File(home, ".p4qt");
		settings.mkdirs();
		File customTools = new File(settings, "customtools.xml");
		Files.write(customTools.toPath(), "not a tools list".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(installDir, "P4V-Tools-Import.xml").toPath(), ("<CustomToolDefList>"
				+ tool("Add to review", "ccollabgui") + "</CustomToolDefList>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.home", home.getPath());
		InstallerContext context = (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InstallerContext.class },
				(proxy, method, args) -> "getInstallationDirectory".equals(method.getName()) ? installDir : null);

		assertFalse(new InstallP4VPluginAction().install(context));
		// Compared as the exact bytes written, so the action neither rewrote nor emptied the file.
		assertEquals("not a tools list", new String(Files.readAllBytes(customTools.toPath()), StandardCharsets.UTF_8));
	}
}

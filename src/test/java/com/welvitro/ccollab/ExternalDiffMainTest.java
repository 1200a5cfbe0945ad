/*
 * Builds a temporary install directory holding two shell scripts that record their arguments, and
 * configures both external diff kinds to run the first script. It writes a .collabdiff zip whose
 * manifest names versions r1 and r2 with matching entries. It then launches the viewer and polls
 * for the files the scripts write, because the tool and ccollabgui run as separate processes.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Opens a .collabdiff as ccollabexternaldiff does: the configured tool gets the before and after
 * files as separate arguments, and the prompt that follows is a command that ccollabgui takes,
 * started from the installation directory.
 */
public class ExternalDiffMainTest {
	@Test
	public void toolGetsBeforeAndAfterFilesThenPromptStarts() throws Exception {
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		File dir = Files.createTempDirectory("externaldiff").toFile();
		File toolOut = new File(dir, "tool.out");
		File guiOut = new File(dir, "gui.out");
		File tool = script(new File(dir, "difftool"), toolOut);
		script(new File(dir, "ccollabgui"), guiOut);
		System.setProperty("ccollab.install.dir", dir.getPath());
		// Both kinds are configured, so the tool runs whichever kind the viewer picks.
		for (String kind : new String[] { "single-file", "multiple-files" }) {
			ConfigUtils.saveConfig("external-diff-" + kind + "-command", tool.getPath());
			// One placeholder is quoted and one is not, and the assertions below still expect
			// exactly two arguments.
			ConfigUtils.saveConfig("external-diff-" + kind + "-command-args", "${before.local.path} \"${after.local.path}\"");
		}

		File collabDiff = new File(dir, "review.collabdiff");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(collabDiff))) {
			zip.putNextEntry(new ZipEntry("collabdiff.mf"));
			// The scmVersion values match the zip directories r1 and r2, which the assertions
			// check through the path endings.
			zip.write(("collab.diff.config.file.version=1.0.1\nexternal.diff.type=single file\nbefore.scmVersion=r1\n"
					+ "after.scmVersion=r2\nbefore.version.filePath=a.txt\nafter.version.filePath=a.txt\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("r1/a.txt"));
			zip.write("old\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("r2/a.txt"));
			zip.write("new\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			ExternalDiffMain.launchExternalDiffViewer(collabDiff);
		} finally {
			System.clearProperty("ccollab.install.dir");
		}

		List<String> toolArgs = await(toolOut);
		assertEquals(toolArgs.toString(), 2, toolArgs.size());
		assertTrue(toolArgs.get(0), toolArgs.get(0).endsWith("r1/a.txt"));
		assertTrue(toolArgs.get(1), toolArgs.get(1).endsWith("r2/a.txt"));
		List<String> guiArgs = await(guiOut);
		// The first argument ccollabgui gets must name a command that GuiMain's main command
		// knows.
		assertNotNull(guiArgs.toString(), GuiMain.getMainCommand().getCommand(guiArgs.get(0)));
	}

	/** A program that writes its arguments to out, one a line. */
	private static File script(File file, File out) throws Exception {
		// Writing to a .tmp file and then moving it means the reader never sees a half-written
		// file.
		Files.write(file.toPath(), ("#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > " + out + ".tmp && mv " + out + ".tmp " + out + "\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(file.setExecutable(true));
		return file;
	}

	private static List<String> await(File out) throws Exception {
		// The loop polls up to 100 times at 100 ms, about 10 seconds. If the file still does not
		// exist after that, readAllLines throws.
		for (int i = 0; i < 100 && !out.exists(); i++)
			Thread.sleep(100);
		return Files.readAllLines(out.toPath());
	}

	@Test
	public void argumentsAfterALeadingLineBreakStaySeparate() throws Exception {
		// A leading line break must not add an empty first argument.
		assertEquals(Arrays.asList("before.txt", "after.txt"), MacUtils.splitArgs("\nbefore.txt after.txt"));
	}
}

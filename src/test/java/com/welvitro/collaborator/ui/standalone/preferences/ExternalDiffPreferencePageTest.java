/*
 * The page is created in a throwaway shell under a temporary profile. The first two text fields
 * found, depth-first, are filled with a command path and an argument template, and performOk saves
 * them. The configuration files are then reloaded from disk and the global options must hold both
 * values.
 */
package com.welvitro.collaborator.ui.standalone.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;

/**
 * The preference page of "ccollabgui prefs" saves the external diff command where "ccollab set"
 * reads it. Needs a display (run under xvfb-run).
 */
public class ExternalDiffPreferencePageTest {
	@Test
	public void savesExternalDiffCommandToConfiguration() throws Exception {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		// A fresh profile directory is where the page saves and where loadConfigFiles later reads,
		// keeping the user's configuration untouched.
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		Shell shell = new Shell(Display.getDefault());
		try {
			ExternalDiffPreferencePage page = new ExternalDiffPreferencePage(new GlobalOptions());
			page.createControl(shell);
			// The first field is taken as the command and the second as its arguments, so this
			// relies on the page laying them out in that order.
			List<Text> fields = texts(shell, new ArrayList<Text>());
			fields.get(0).setText("/usr/bin/meld");
			fields.get(1).setText("${before.local.path} ${after.local.path}");

			assertTrue(page.performOk());
		} finally {
			// The shell is disposed before loading, so the assertions see what was written to the
			// configuration, not widget state.
			shell.dispose();
		}
		// The first element of the loaded pair holds the global options.
		GlobalOptions saved = (GlobalOptions) ConfigUtils.loadConfigFiles().getA();
		assertEquals(new File("/usr/bin/meld"), saved.getExternalDiffSingleFileCommand());
		assertEquals("${before.local.path} ${after.local.path}", saved.getExternalDiffSingleFileCommandArgs());
	}

	/**
	 * Appends every Text under parent to found in depth-first child order and returns the same
	 * list.
	 */
	private static List<Text> texts(Composite parent, List<Text> found) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text)
				found.add((Text) child);
			else if (child instanceof Composite)
				texts((Composite) child, found);
		}
		return found;
	}
}

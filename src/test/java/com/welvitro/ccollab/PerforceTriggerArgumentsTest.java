/*
 * Parses the argument arrays built by PerforceTrigger.toStdArgs and
 * PerforceIntegration.getStandardArgumentsFromRealArguments with CLI.parseGlobalOptionsAndCommand,
 * under the command tree of the named executable. The tests then check the p4 port, user and
 * client that land in ScmOptions. It also checks that a PerforceSpec form read, edited and written
 * back keeps its tab-indented multi-line fields. The parse helper keeps only the SCM settings; the
 * global options and leftover arguments it passes are thrown away.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.impl.perforce.PerforceSpec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The arguments that the Perforce trigger and P4V's p4collab pass on are read by the client's own
 * option parser into the p4 settings.
 */
public class PerforceTriggerArgumentsTest {

	private static ScmOptions parse(String exe, String[] args) throws Exception {
		ScmOptions scmOptions = new ScmOptions();
		// The command tree is chosen by executable name, so each test passes the name whose
		// arguments it is parsing.
		CLI.parseGlobalOptionsAndCommand(Main.getMainCommand(exe), args, new GlobalOptions(), scmOptions,
				new ArrayList<String>(), false, false);
		return scmOptions;
	}

	@Test
	public void perforceTriggerNamesPortUserAndAClientOfItsOwn() throws Exception {
		ScmOptions options = parse("perforcetrigger", PerforceTrigger.toStdArgs("ensurereviewed", "p4host:1666", "u1", "123"));
		assertEquals("p4host:1666", options.getP4Port());
		assertEquals("u1", options.getP4User());
		// The trigger is given no client name, so only the prefix of the one it ends up with is
		// checked.
		assertTrue(options.getP4Client(), options.getP4Client().startsWith("smartbear"));
	}

	@Test
	public void p4collabNamesPortUserAndClient() throws Exception {
		ScmOptions options = parse("p4collab",
				PerforceIntegration.getStandardArgumentsFromRealArguments("newreview", "p4host:1666", "u1", "ws", "123"));
		assertEquals("p4host:1666", options.getP4Port());
		assertEquals("u1", options.getP4User());
		assertEquals("ws", options.getP4Client());
	}

	@Test
	public void formInChangeFormKeepsItsIndentedDescriptionAndFiles() throws Exception {
		File form = File.createTempFile("change", ".txt");
		form.deleteOnExit();
		Files.write(form.toPath(), ("Change:\t12\n\nDescription:\n\tone\n\ttwo\n\nFiles:\n\t//depot/a.txt\t# edit\n"
				+ "\t//depot/b.txt\t# add\n").getBytes(StandardCharsets.UTF_8));
		// As update-changelist does on form-in: read the form, set the description, write it back.
		PerforceSpec spec = new PerforceSpec(form);
		spec.setProperty("Description", spec.getProperty("Description") + "\nReview: ID 1");
		spec.writeToFile(form);
		PerforceSpec back = new PerforceSpec(form);
		// The tab indentation is stripped on reading, and the appended line comes back as the
		// third line of the description.
		assertEquals("one\ntwo\nReview: ID 1", back.getProperty("Description"));
		assertEquals("//depot/a.txt\t# edit\n//depot/b.txt\t# add", back.getProperty("Files"));
	}

	@Test
	public void p4collabWithOnlyTheVersionOptionAsksForTheVersion() {
		assertArrayEquals(new String[] { "--version" }, PerforceIntegration.getStandardArgumentsFromRealArguments("--version"));
	}
}

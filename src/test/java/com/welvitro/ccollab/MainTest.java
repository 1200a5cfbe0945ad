/*
 * Drives the client's command tree through Main.doMain, as the client's entry point would, and
 * checks the exit status together with what was written to standard error. Covered cases: help for
 * a nested command, help for all commands, the refusal to store a password through set scmconfig,
 * and an unknown command. JUnit makes a new instance for each test, so each test gets its own
 * capture buffer. setUp also points the smartbear.profile property at a new temporary directory,
 * and tearDown puts back the original standard error stream.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the command-line client's command tree through Main.doMain, as bin/ccollab does, with the
 * preference directory in a fresh temporary profile.
 */
public class MainTest {
	/**
	 * Kept so tearDown can restore the stream that setUp replaces; otherwise later tests in the
	 * same JVM would keep writing into this test's buffer.
	 */
	private final PrintStream originalErr = System.err;
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		// Autoflush is on, so everything doMain printed is already in the buffer when the test
		// reads it.
		System.setErr(new PrintStream(err, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setErr(originalErr);
	}

	@Test
	public void helpOfNestedCommand() {
		int status = Main.doMain(Main.EXE_NAME, new String[] { "help", "admin", "review", "create" });

		String help = err.toString(StandardCharsets.UTF_8);
		assertEquals(help, 0, status);
		assertTrue(help, help.contains("ccollab [global-options] admin review create"));
		assertTrue(help, help.contains("Create a new Review"));
		assertTrue(help, help.contains("--title <value>"));
	}

	@Test
	public void helpOfAllCommandsBuildsEveryCommandsOptions() {
		int status = Main.doMain(Main.EXE_NAME, new String[] { "help", "all-commands" });

		String help = err.toString(StandardCharsets.UTF_8);
		assertEquals(help, 0, status);
		assertTrue(help, help.contains("review-pool"));
	}

	@Test
	public void setScmconfigRefusesThePassword() {
		int status = Main.doMain(Main.EXE_NAME, new String[] { "set", "scmconfig", "password", "secret" });

		String output = err.toString(StandardCharsets.UTF_8);
		assertNotEquals(output, 0, status);
		assertTrue(output, output.contains("Run 'ccollab login' to change your password."));
	}

	@Test
	public void unknownCommandIsAnError() {
		int status = Main.doMain(Main.EXE_NAME, new String[] { "nosuchcommand" });

		String output = err.toString(StandardCharsets.UTF_8);
		assertNotEquals(0, status);
		assertTrue(output, output.contains("nosuchcommand"));
	}
}

/*
 * Builds real Subversion and CVS repositories in temporary directories with the command-line
 * tools, then edits a working copy. ScmUtils.requireScm detects the configuration, which is cast
 * to IScmClientConfigurationWithCommitSupport to commit the files with a message. Success is
 * judged from the tool's own log output, which must show the new revision and the message. The
 * tests need svnadmin, svn and cvs runnable from the PATH.
 */
package com.welvitro.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The configurations of Subversion and CVS working copies, which `commit` lists as able to commit
 * files, commit them with the message.
 */
public class ScmCommitSupportTest {

	/**
	 * Merges stderr into stdout and reads all output before waitFor, so a chatty command cannot
	 * block on a full pipe. A non-zero exit fails the test, with that output as the message.
	 */
	private static String run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * The cast is unchecked, so a configuration without commit support would fail the test with a
	 * ClassCastException.
	 */
	private static void commit(File file, IScmSystem system) throws Exception {
		IScmClientConfiguration config = ScmUtils.requireScm(file, new ScmOptions(), NullAskUser.INSTANCE,
				new NullProgressMonitor(), system);
		((IScmClientConfigurationWithCommitSupport) config).commit(Arrays.asList(file), "Reviewed: #7",
				new NullProgressMonitor());
	}

	@Test
	public void subversionCommitsTheFiles() throws Exception {
		File tmp = Files.createTempDirectory("svn-commit").toFile();
		File wc = new File(tmp, "wc");
		run(tmp, "svnadmin", "create", "repo");
		run(tmp, "svn", "checkout", "-q", "file://" + new File(tmp, "repo").getAbsolutePath(), "wc");
		File file = new File(wc, "a.txt");
		Files.writeString(file.toPath(), "one\n");
		run(wc, "svn", "add", "-q", "a.txt");

		commit(file, SubversionSystem.INSTANCE);

		String log = run(wc, "svn", "log", "file://" + new File(tmp, "repo").getAbsolutePath());
		// The first commit of a fresh repository is r1, so "r1 " next to the message shows that
		// the commit call created it.
		assertTrue(log, log.contains("r1 ") && log.contains("Reviewed: #7"));
	}

	@Test
	public void cvsCommitsTheFiles() throws Exception {
		File tmp = Files.createTempDirectory("cvs-commit").toFile();
		String root = new File(tmp, "cvsroot").getAbsolutePath();
		run(tmp, "cvs", "-d", root, "init");
		File module = new File(tmp, "import");
		module.mkdir();
		Files.writeString(new File(module, "a.txt").toPath(), "one\n");
		// The import gives a.txt revision 1.1 in module mod. The checkout and the edit below make
		// the commit produce 1.2.
		run(module, "cvs", "-d", root, "-q", "import", "-m", "start", "mod", "vendor", "start");
		run(tmp, "cvs", "-d", root, "-q", "checkout", "-d", "wc", "mod");
		File file = new File(tmp, "wc/a.txt");
		Files.writeString(file.toPath(), "one\ntwo\n");

		commit(file, CvsSystem.INSTANCE);

		String log = run(new File(tmp, "wc"), "cvs", "-q", "log", "a.txt");
		assertTrue(log, log.contains("revision 1.2") && log.contains("Reviewed: #7"));
	}

	@Test
	public void cvsFilesOfTwoFoldersCommitTogether() throws Exception {
		File tmp = Files.createTempDirectory("cvs-commit2").toFile();
		String root = new File(tmp, "cvsroot").getAbsolutePath();
		run(tmp, "cvs", "-d", root, "init");
		File module = new File(tmp, "import/old");
		module.mkdirs();
		Files.writeString(new File(module, "a.txt").toPath(), "one\n");
		// Importing from the parent of old places a.txt under old/ inside mod.
		run(module.getParentFile(), "cvs", "-d", root, "-q", "import", "-m", "start", "mod", "vendor", "start");
		run(tmp, "cvs", "-d", root, "-q", "checkout", "-d", "wc", "mod");
		File wc = new File(tmp, "wc");
		File a = new File(wc, "old/a.txt");
		Files.writeString(a.toPath(), "one\ntwo\n");
		new File(wc, "new").mkdir();
		File b = new File(wc, "new/b.txt");
		Files.writeString(b.toPath(), "born\n");
		// Schedules the new folder and b.txt for addition, so one commit holds a modified file in
		// old and an added file in new.
		run(wc, "cvs", "-Q", "add", "new", "new/b.txt");

		IScmClientConfiguration config = ScmUtils.requireScm(a, new ScmOptions(), NullAskUser.INSTANCE, new NullProgressMonitor(), CvsSystem.INSTANCE);
		// Both files must resolve to an equal configuration before they are handed to a single
		// commit call.
		assertEquals(config, ScmUtils.requireScm(b, new ScmOptions(), NullAskUser.INSTANCE, new NullProgressMonitor(), CvsSystem.INSTANCE));
		((IScmClientConfigurationWithCommitSupport) config).commit(Arrays.asList(a, b), "Reviewed: #8", new NullProgressMonitor());

		// one cvs commit gives both revisions one commit id
		String log = run(wc, "cvs", "-q", "log", "-N", "-r", "old/a.txt", "new/b.txt");
		// With "-r" and no revision, cvs log shows only the latest revision of each file, so the
		// two matches belong to the two new revisions.
		Matcher ids = Pattern.compile("commitid: (\\w+);").matcher(log);
		assertTrue(log, ids.find() && log.contains("Reviewed: #8"));
		String id = ids.group(1);
		// The second find reads the other file's id. Separate commits per folder would give two
		// different ids.
		assertTrue(log, ids.find() && id.equals(ids.group(1)));
	}
}

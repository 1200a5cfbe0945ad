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

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The configurations of Subversion and CVS working copies, which `commit` lists as able to commit
 * files, commit them with the message.
 */
public class ScmCommitSupportTest {

	private static String run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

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
		run(module, "cvs", "-d", root, "-q", "import", "-m", "start", "mod", "vendor", "start");
		run(tmp, "cvs", "-d", root, "-q", "checkout", "-d", "wc", "mod");
		File file = new File(tmp, "wc/a.txt");
		Files.writeString(file.toPath(), "one\ntwo\n");

		commit(file, CvsSystem.INSTANCE);

		String log = run(new File(tmp, "wc"), "cvs", "-q", "log", "a.txt");
		assertTrue(log, log.contains("revision 1.2") && log.contains("Reviewed: #7"));
	}
}
